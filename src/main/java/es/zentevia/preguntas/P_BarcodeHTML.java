/*
 * Renders a barcode-capture question as an HTML fragment and keeps its single answer in step with
 * the field's Respuesta. The constructor does all the rendering once. It applies any incoming
 * value through setValue and reads the stored answer back. It then adds a min/max hint to the
 * question text and builds the question and answer multimedia. Last come the text input and a
 * tappable row that calls launchQRScanner, all passed to formarHTML. getValue and setValue read
 * and write the same Respuesta, keyed by the field's getPubrr().
 */
package es.zentevia.preguntas;

import android.text.TextUtils;
import android.util.Log;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;

public class P_BarcodeHTML {
	/**
	 * Stays empty when the field is not visible, so hidden questions render as an empty string.
	 */
	private String html = "";
	private String value;
	private Campos_Encuesta campo;
	private static String tag = "es.zentevia.preguntas.P_BarcodeHTML";

	/**
	 * value must not be null because its length is read; an empty string leaves the stored answer
	 * untouched, a non-empty one overwrites it before rendering.
	 */
	public P_BarcodeHTML(String p, Campos_Encuesta c, String value) {
		campo = c;
		if (campo.isVisible()) {
			if (value.length() > 0) {
				setValue(value);
			}
			// Read back after setValue so the input shows the stored answer whether it came from
			// the argument or was already there.
			this.value = ((Respuesta) c.getRespuestas().get(c.getPubrr())).getValor();
			
			Log.d("P_EditBox", "multiP:" + c.multimediaP.size());
			p = añadirMaxMin(p,c);
			String htmlMultimediaPregunta= addMultimediaPregunta(c);
			
			String htmlMultimediaRespuesta = addMultimediaRespuesta(c);

			Respuesta respuesta = (Respuesta) c.getRespuestas().get(c.getPubrr());
			
			String input = crearInput(htmlMultimediaRespuesta, c, respuesta);
			// Ties the tappable row to this answer's id, the same id given to the barcode image.
			String onclick = "launchQRScanner("+respuesta.getPubrr()+")";
			input = input+"<div class=\"row\" style=\"margin-top: 10px\"> <div class=\"col-xs-3 col-sm-3 col-md-3\" style=\"padding: 10px; border-right: 1px solid #d7d7d7;\"><img class=\"imagen col-xs-12 col-sm-12 col-md-12\" src=\"img/codigoBarras.png\" style=\"center;\" id=\""+ respuesta.getPubrr() +"\" name=\""+ respuesta.getPubpr() +"\"></div><div class=\"col-xs-6 col-sm-6 col-md-6 \" onclick=\""+ onclick +"\"><p style=\"font-size: 1.5em; font-family: nuevaFuente, Arial\"> Captura el código de barras </p> </div></div>"; 
			
			String classOb = (c.isRequired()) ? "wellOb" : "wellNoOb";
			

			html =c.formarHTML(c.getTitulo(),classOb ,p,"",input,htmlMultimediaPregunta);
		}

	}
	
	/**
	 * A pattern containing a backslash followed by a comma gives a text input; any other pattern,
	 * empty included, gives a numeric one; a null pattern also gives numeric, plus an outer div
	 * with the field's getPubpr() as id and a form-control class.
	 */
	private String crearInput(String htmlMultimediaR,Campos_Encuesta c, Respuesta respuesta){
		String input;
		// Escaping keeps quotes or angle brackets in a scanned code from breaking the value
		// attribute; null becomes empty.
		String value = (this.value != null) ? TextUtils.htmlEncode(this.value) : "";
		if (respuesta.getPatron() != null) {
			if (respuesta.getPatron().length() > 0) {
				if(respuesta.getPatron().contains("\\,")){
					input = "<div class=\"row\" style=\"margin-top: 10px;\"><div class=\"col-xs-9 col-sm-9 col-md-9\">" + htmlMultimediaR +"<input type=\"text\" id=\"" + c.getPubrr()
							+ "\" name=\"" + c.getPubpr() + "\" value=\""
							+ value
							+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs col-xs-12 col-sm-12 col-md-12\"/></div></div>";
				}
				else{
					input = "<div class=\"row\" style=\"margin-top: 10px;\"><div class=\"col-xs-9 col-sm-9 col-md-9\">" + htmlMultimediaR +"<input type=\"numeric\" id=\"" + c.getPubrr()
							+ "\" name=\"" + c.getPubpr() + "\" value=\""
							+ value
							+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs col-xs-12 col-sm-12 col-md-12\"/></div></div>";
				}
			}
			else{
				input = "<div class=\"row\" style=\"margin-top: 10px;\"><div class=\"col-xs-9 col-sm-9 col-md-9\">" + htmlMultimediaR +"<input type=\"numeric\" id=\"" + c.getPubrr()
						+ "\" name=\"" + c.getPubpr() + "\" value=\""
						+ value
						+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs col-xs-12 col-sm-12 col-md-12\"/></div></div>";
			}
		}else {
			input = "<div id=\""
					+ c.getPubpr()
					+ "\" class=\"row\" style=\"margin-top: 10px;\"><div class=\"col-xs-9 col-sm-9 col-md-9\">" + htmlMultimediaR +"<input type=\"numeric\" id=\""
					+ c.getPubrr()
					+ "\" name=\""
					+ c.getPubpr()
					+ "\" value=\""
					+ value
					+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs form-control col-xs-12 col-sm-12 col-md-12\"/></div></div>";
		}
		return input;
	}

	/**
	 * Returns the answer only when the field is visible, the field is answered and its Respuesta
	 * is answered; otherwise empty.
	 */
	public String getValue() {
		String value = "";
		if (campo.isVisible()) {
			if (campo.isContestada()) {
				Respuesta r = (Respuesta) campo.getRespuestas().get(campo.getPubrr());
				if (r.isContestada()) {
					value = r.getValor();
				}
			}
		}
		return value;
	}

	/**
	 * Marks answer and field as answered even for an empty string; with no Respuesta under
	 * getPubrr() only the local copy changes.
	 */
	public void setValue(String i) {
		value = i;
		Respuesta r = (Respuesta) campo.getRespuestas().get(campo.getPubrr());
		if (r != null) {
			r.setValor(i);
			r.setContestada(true);
			campo.setContestada(true);
		}

	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * Formats are matched ignoring case and unknown ones are skipped, yet the wrapper div is
	 * emitted whenever the list is non-empty.
	 */
	private String addMultimediaPregunta(Campos_Encuesta c){
		String htmlMultimediaP="";
		if (c.multimediaP.size()>0) {
			String contentMuP="";
			for (int i=0;i<c.multimediaP.size();i++) {
				Multimedia m =	(Multimedia) c.multimediaP.get(i);
				if(m.getFormato().equalsIgnoreCase("video")){
					P_MultimediaVideoHTML multimediaHTML = new P_MultimediaVideoHTML(m.getUrlLocal());
					contentMuP+=multimediaHTML.getHtml();
				}else if(m.getFormato().equalsIgnoreCase("image")){
					P_MultimediaImagenHTML multimediaHTML = new P_MultimediaImagenHTML(m.getUrlLocal());
					contentMuP+=multimediaHTML.getHtml();
				}else if(m.getFormato().equalsIgnoreCase("audio")){
					P_MultimediaAudioHTML multimediaHTML = new P_MultimediaAudioHTML(m.getUrlLocal(),Integer.toString(c.getPubpr()),"");
					contentMuP+=multimediaHTML.getHtml();
				}
			}
			htmlMultimediaP="<div class=\"span12 fotoMult\">"+contentMuP+"</div>";
		}
		return htmlMultimediaP;
	}

	/**
	 * Uses only the item registered under this answer's getPubrr(); images are 40 by 40, and the
	 * wrapper appears only when that item exists.
	 */
	private String addMultimediaRespuesta(Campos_Encuesta c){
		String htmlMultimediaR="";

		if (c.multimediaR.size()>0) {

			Multimedia m =  (Multimedia) c.getMultimediaR().get(c.getPubrr());
			if (m!=null) {
				Log.d(tag, "MultiR "+m.toString());
				if(m.getFormato().equalsIgnoreCase("video")){
					P_MultimediaVideoHTML multimediaHTML = new P_MultimediaVideoHTML(m.getUrlLocal());
					htmlMultimediaR+=multimediaHTML.getHtml();
				}else if(m.getFormato().equalsIgnoreCase("image")){
					P_MultimediaImagenHTML multimediaHTML = new P_MultimediaImagenHTML(m.getUrlLocal(),40.0F,40.0F);
					htmlMultimediaR+=multimediaHTML.getHtml();
				}else if(m.getFormato().equalsIgnoreCase("audio")){
					P_MultimediaAudioHTML multimediaHTML = new P_MultimediaAudioHTML(m.getUrlLocal(),Integer.toString(c.getPubpr()),c.getPubrr());
					htmlMultimediaR+=multimediaHTML.getHtml();
				}
				htmlMultimediaR="<div class=\"span3\">"+htmlMultimediaR+"</div>";
			}
		}
		return htmlMultimediaR;
	}

	/**
	 * Needs the show flag and both bounds non-null: min 1 and max 10 give " (1-10)", only min
	 * gives " (Min 1)", only max gives " (Max 10)", both empty leave the text unchanged.
	 */
	private String añadirMaxMin(String p,Campos_Encuesta c){
		if(c.isMostrarMaxMin() && c.getMaxtxt()!=null && c.getMintxt()!=null ) {
			if(c.getMaxtxt().length()>0 && c.getMintxt().length()>0){
				p+=" ("+c.getMintxt()+"-"+ c.getMaxtxt()+")";	
			}
			else if(c.getMintxt().length()>0 && c.getMaxtxt().length()==0){
				p+=" (Min "+c.getMintxt()+")";	
			}
			else if(c.getMintxt().length()==0 && c.getMaxtxt().length()>0){
				p+=" (Max "+c.getMaxtxt()+")";	
			}
		}
		return p;
	}
}
