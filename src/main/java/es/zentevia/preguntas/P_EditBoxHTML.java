/*
 * Renders one text or numeric survey field as an HTML fragment and keeps its typed answer in the
 * field's Respuesta entry keyed by getPubrr(). Either constructor does all the work at once: it
 * loads or seeds the answer, builds the title with any min/max hint, renders the question media
 * and the answer's own media, emits the input markup, and hands the pieces to campo.formarHTML.
 * getHtml then returns that result. The three-argument constructor emits row-fluid/span markup and
 * may emit a textarea, while the four-argument one emits Bootstrap row/col markup with input
 * elements only. setValue and getValue read and write the same Respuesta that the constructors
 * use.
 */
package es.zentevia.preguntas;

import android.text.TextUtils;
import android.util.Log;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;

public class P_EditBoxHTML {
	
	/**
	 * Stays empty when the field is not visible, since only the visible branch of a constructor
	 * assigns it.
	 */
	private String html = "";
	/**
	 * Answer text shown in the markup; after construction it mirrors the Respuesta's stored value,
	 * or the default seeded into it.
	 */
	private String value;
	private Campos_Encuesta campo;
	private static String tag="es.zentevia.preguntas.P_EditBoxHTML";

	/**
	 * valor must be non-null, because its length is read first. A non-empty valor is written into
	 * the Respuesta and marks the field answered, while an empty one keeps whatever answer is
	 * already stored.
	 */
	public P_EditBoxHTML(String titulo, Campos_Encuesta campo, String valor) {
		this.campo = campo;
		String url = "";
		String urlMultimedia = "";
		if (campo.isVisible()) {
			if (valor.length() > 0)
				setValue(valor);
			// Reads the answer back from the Respuesta rather than using the argument, so an empty
			// valor still shows a previously saved answer.
			this.value = ((Respuesta) campo.getRespuestas().get(campo.getPubrr())).getValor();
			// Runs only when the stored value is empty and nothing is answered yet. The default is
			// split on "|" and its second part is used, e.g. "2|Madrid" gives "Madrid". A default
			// with no "|" is used whole. Because it goes through setValue,
			// the default also marks the field answered.
			if (this.value.length()==0 && !campo.isContestada() && campo.getRespdef()!=null) {
				String[] partes = campo.getRespdef().split("\\|", -1);
				setValue(partes.length > 1 ? partes[1] : partes[0]);
			}
			Log.d("P_EditBox", "multiP:" + campo.multimediaP.size() +" patron "+ campo.getPatron());
					
			String titulo2 = titulo;
			
			// Appends the allowed range to the displayed title: min 1 and max 10 give "Title
			// (1-10)", only min 1 gives "Title (Min 1)", and only max 10 gives "Title (Max 10)".
			// Both empty leaves the title unchanged. titulo2 is passed to formarHTML separately
			// from campo.getTitulo().
			if (campo.isMostrarMaxMin() && campo.getMaxtxt()!=null && campo.getMintxt()!=null ){
				if (campo.getMaxtxt().length()>0 && campo.getMintxt().length()>0)
					titulo2 = titulo + " (" + campo.getMintxt() + "-" + campo.getMaxtxt() + ")";
				else if (campo.getMintxt().length()>0 && campo.getMaxtxt().length()==0)
					titulo2 = titulo + " (Min " + campo.getMintxt() + ")";
				else if (campo.getMintxt().length()==0 && campo.getMaxtxt().length()>0)
					titulo2 = titulo + " (Max " + campo.getMaxtxt() + ")";							
			}
			
			String val = null;
			// Maps the field type to the HTML input type; any other type leaves val null, which
			// string concatenation writes out as the text null.
			if (this.campo.getType().equalsIgnoreCase("text")) {
				val = "text";
			} else if (this.campo.getType().equalsIgnoreCase("numeric")) {
				val = "number";
			}

			// Question-level media: each item is rendered by its format in list order and
			// concatenated into one full-width block. Items whose format is not video, image or
			// audio are skipped, and audio players are keyed by the question id getPubpr().
			String multimediaP = "";
			/********* MULTIMEDIA P ************/
			if (campo.multimediaP.size() > 0) {
				String imgP = "";
				for (int j=0; j<campo.multimediaP.size(); j++){
					Multimedia multimedia = campo.multimediaP.get(j);
					if (multimedia.getFormato().equalsIgnoreCase("video"))
						imgP += (new P_MultimediaVideoHTML(multimedia.getUrlLocal())).getHtml();					
					else if (multimedia.getFormato().equalsIgnoreCase("image")	)
						imgP += (new P_MultimediaImagenHTML(multimedia.getUrlLocal())).getHtml();
					else if (multimedia.getFormato().equalsIgnoreCase("audio"))
						imgP += (new P_MultimediaAudioHTML(multimedia.getUrlLocal(), Integer.toString(campo.getPubpr()), "")).getHtml();
				}
				multimediaP =  "<div class=\"span12 fotoMult\">"+ imgP + "</div>";
			}
			
			/********* MULTIMEDIA R ************/
			if (campo.multimediaR.size()>0) {
				// Answer-level media is looked up by the answer id getPubrr(), so only the media
				// bound to this answer shows, placed before the input in a narrow span3 column;
				// images get the fixed 40x40 size.
				Multimedia multimedia = (Multimedia)this.campo.getMultimediaR().get(this.campo.getPubrr());
				if (multimedia != null) {
					Log.d(tag, "MultiR "+multimedia.toString());
					//el tamaño por defecto de las imagenes sera 40x40 px. para las que no se especifica el tamaño
					if (multimedia.getFormato().equalsIgnoreCase("video"))
						urlMultimedia += (new P_MultimediaVideoHTML(multimedia.getUrlLocal())).getHtml();					
					else if (multimedia.getFormato().equalsIgnoreCase("image")	)
						urlMultimedia += (new P_MultimediaImagenHTML(multimedia.getUrlLocal(), 40.0F, 40.0F)).getHtml();
					else if (multimedia.getFormato().equalsIgnoreCase("audio"))
						urlMultimedia +=  (new P_MultimediaAudioHTML(multimedia.getUrlLocal(), Integer.toString(campo.getPubpr()), campo.getPubrr() )).getHtml();
					urlMultimedia =  "<div class=\"span3\">"+ urlMultimedia + "</div>";
				}
			}
			
			/*** input ***/
			String value = TextUtils.htmlEncode(String.valueOf(this.value));
			// la plantilla 17 se muestra como textarea, el resto como input
			if (campo.getPlantillaresp()!=null && campo.getPlantillaresp().equalsIgnoreCase("17")) {
					
					// Branches on patron: a null patron gives the outer div the id getPubpr(), and
					// a patron containing a backslash followed by a comma also wires oncopy. Any
					// other patron, including an empty one, gives the same textarea without the
					// outer id. Every variant calls the page's getValue with the element id
					// getPubrr() on key up and blur. The answer text was HTML-escaped beforehand
					// so quotes and angle brackets cannot break the markup; a null answer appears
					// as null.
					if(campo.getPatron() ==null)
						url += "<div id=\"" + campo.getPubpr()+ "\" class=\"row-fluid\" style=\"margin-top: 10px;\"><div class=\"span12\">" + urlMultimedia + "<textarea cols=\"50\" rows=\"5\" id=\""+ campo.getPubrr() + "\" name=\"" + campo.getPubpr()
							
					+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" onblur=\"getValue(this.id, this.value);\" class=\"span12\">"+value+"</textarea></div></div>";
					else if (campo.getPatron().length()>0){
					
						if (campo.getPatron().contains("\\,")){					
							
							url += "<div class=\"row-fluid\" style=\"margin-top: 10px;\"><div class=\"span12\">" + urlMultimedia + "<textarea cols=\"50\" rows=\"5\" id=\""+ campo.getPubrr() + "\" name=\"" + campo.getPubpr()
									+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" oncopy=\"getValue(this.id, this.value);\"  onblur=\"getValue(this.id, this.value);\" class=\"span12\">"+value+"</textarea></div></div>";
						}
						else {
							
							url += "<div class=\"row-fluid\" style=\"margin-top: 10px;\"><div class=\"span12\">" + urlMultimedia + "<textarea cols=\"50\" rows=\"5\" id=\""+ campo.getPubrr()	+ "\" name=\"" + campo.getPubpr()
								+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" onblur=\"getValue(this.id, this.value);\" class=\"span12\">"+value+"</textarea></div></div>";
						}
					}
					else
						url += "<div class=\"row-fluid\" style=\"margin-top: 10px;\"><div class=\"span12\">" + urlMultimedia + "<textarea cols=\"50\" rows=\"5\" id=\""+ campo.getPubrr() 	+ "\" name=\"" + campo.getPubpr()
								+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" onblur=\"getValue(this.id, this.value);\" class=\"span12\">"+value+"</textarea></div></div>";
			
			
			
				}else{
					// Same patron branching for the single-line input. The backslash-comma patron
					// also forces type text regardless of the field type, and the answer goes in
					// the value attribute instead of the element body.
					if(campo.getPatron() ==null)
						
						url += "<div id=\"" + campo.getPubpr()+ "\" class=\"row-fluid\" style=\"margin-top: 10px;\"><div class=\"span12\">" + urlMultimedia + "<input type=\"" + val + "\" id=\""+ campo.getPubrr() + "\" name=\"" + campo.getPubpr()
								+ "\" value=\"" + value	+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" onblur=\"getValue(this.id, this.value);\" class=\"inputs span12\"/></div></div>";
					else if (campo.getPatron().length()>0){
						if (campo.getPatron().contains("\\,")){					
							
							url += "<div class=\"row-fluid\" style=\"margin-top: 10px;\"><div class=\"span12\">" + urlMultimedia + "<input type=\"text\" id=\""+ campo.getPubrr() + "\" name=\"" + campo.getPubpr()
									+ "\" value=\"" + value	+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" oncopy=\"getValue(this.id, this.value);\"  onblur=\"getValue(this.id, this.value);\" class=\"inputs span12\"/></div></div>";
						}
						else {
							
							url += "<div class=\"row-fluid\" style=\"margin-top: 10px;\"><div class=\"span12\">" + urlMultimedia + "<input type=\"" + val + "\" id=\""+ campo.getPubrr() 	+ "\" name=\"" + campo.getPubpr()
								+ "\" value=\"" + value	+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" onblur=\"getValue(this.id, this.value);\" class=\"inputs span12\"/></div></div>";
						}
					}
					else

						url += "<div class=\"row-fluid\" style=\"margin-top: 10px;\"><div class=\"span12\">" + urlMultimedia + "<input type=\"" + val + "\" id=\""+ campo.getPubrr() 	+ "\" name=\"" + campo.getPubpr()
								+ "\" value=\"" + value	+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" onblur=\"getValue(this.id, this.value);\" class=\"inputs span12\"/></div></div>";
				
				}
			
			// Required fields get the wellOb style class and optional ones wellNoOb. formarHTML
			// receives the field title, that class, the title with its range hint, an empty fourth
			// argument, the input markup and the question media.
			String wellTipe = this.campo.isRequired()? "wellOb":"wellNoOb";
			html = this.campo.formarHTML(campo.getTitulo(), wellTipe, titulo2, "", url, multimediaP);
				
		}
	}
	/**
	 * Same pipeline as the other constructor, but with Bootstrap col-* classes, input elements
	 * only and only a key-up handler. Its default comes from the Respuesta's own getRespdef and is
	 * written whole, without splitting on |.
	 */
	public P_EditBoxHTML(String titulo, Campos_Encuesta campo, String valor, int estilo) {
		String url = "";
		String urlMultimedia ="";
		this.campo = campo;
		if (campo.isVisible()) {
			if (valor.length() > 0)
				setValue(valor);
			this.value = ((Respuesta) campo.getRespuestas().get(campo.getPubrr())).getValor();		
			Log.d(tag, "Values "+this.value +" respdef "+ ((Respuesta) campo.getRespuestas().get(campo.getPubrr())).getRespdef());
			// Only a null stored value triggers the default here, not an empty string; setValue
			// then marks the answer as given.
			if (this.value == null && ((Respuesta) campo.getRespuestas().get(campo.getPubrr())).getRespdef()!=null)
				setValue(((Respuesta) campo.getRespuestas().get(campo.getPubrr())).getRespdef());// si la respuesta está por defecto	
			Log.d("P_EditBox", "multiP:" + campo.multimediaP.size());
			// The range hint is appended to titulo itself, which is what formarHTML later receives
			// as the display title.
			if (campo.isMostrarMaxMin()&& campo.getMaxtxt()!=null && campo.getMintxt()!=null ){
				if (campo.getMaxtxt().length()>0 && campo.getMintxt().length()>0)
					titulo = titulo + " (" + campo.getMintxt() + "-" + campo.getMaxtxt() + ")";
				else if (campo.getMintxt().length()>0 && campo.getMaxtxt().length()==0)
					titulo = titulo + " (Min " + campo.getMintxt() + ")";
				else if (campo.getMintxt().length()==0 && campo.getMaxtxt().length()>0)
					titulo = titulo + " (Max " + campo.getMaxtxt() + ")";							
			}
			
			String val = null;
			if (this.campo.getType().equalsIgnoreCase("text")) {
				val = "text";
			} else if (this.campo.getType().equalsIgnoreCase("numeric")) {
				val = "number";
			}

			String multimediaP = "";
			/********* MULTIMEDIA P ************/
			if (campo.multimediaP.size() > 0) {
				String imgP = "";
				for (int j=0; j<campo.multimediaP.size(); j++){
					Multimedia multimedia = campo.multimediaP.get(j);
					if (multimedia.getFormato().equalsIgnoreCase("video"))
						imgP += (new P_MultimediaVideoHTML(multimedia.getUrlLocal())).getHtml();					
					else if (multimedia.getFormato().equalsIgnoreCase("image")	)
						imgP += (new P_MultimediaImagenHTML(multimedia.getUrlLocal())).getHtml();
					else if (multimedia.getFormato().equalsIgnoreCase("audio"))
						imgP += (new P_MultimediaAudioHTML(multimedia.getUrlLocal(), Integer.toString(campo.getPubpr()), "")).getHtml();
				}
				multimediaP =  "<div class=\"span12 fotoMult\">"+ imgP + "</div>";
			}
			
			/********* MULTIMEDIA R ************/
			if (campo.multimediaR.size()>0) {
				Multimedia multimedia = (Multimedia)this.campo.getMultimediaR().get(this.campo.getPubrr());
				if (multimedia != null) {
					Log.d(tag, "MultiR "+multimedia.toString());
					//el tamaño por defecto de las imagenes sera 40x40 px. para las que no se especifica el tamaño
					if (multimedia.getFormato().equalsIgnoreCase("video"))
						urlMultimedia += (new P_MultimediaVideoHTML(multimedia.getUrlLocal())).getHtml();					
					else if (multimedia.getFormato().equalsIgnoreCase("image")	)
						urlMultimedia += (new P_MultimediaImagenHTML(multimedia.getUrlLocal(), 40.0F, 40.0F)).getHtml();
					else if (multimedia.getFormato().equalsIgnoreCase("audio"))
						urlMultimedia +=  (new P_MultimediaAudioHTML(multimedia.getUrlLocal(), Integer.toString(campo.getPubpr()), campo.getPubrr() )).getHtml();
					// Wraps answer media in a col-md-3 column placed ahead of the input inside the
					// full-width column.
					urlMultimedia =  "<div class=\"col-md-3\">"+ urlMultimedia + "</div>";
				}
			}
			/*** input ***/
			String value = TextUtils.htmlEncode(String.valueOf(this.value));
			// Unlike the other constructor, no patron selects a textarea or an oncopy handler.
			// Only the null-patron case puts the id getPubpr() on the outer row, and the
			// backslash-comma patron still forces type text.
			if(campo.getPatron() ==null)
				
				url += "<div id=\"" + campo.getPubpr()+ "\" class=\"row\" style=\"margin-top: 10px;\"><div class=\"col-xs-12 col-sm-12 col-md-12\">" + urlMultimedia + "<input type=\"" + val + "\" id=\""+ campo.getPubrr() + "\" name=\"" + campo.getPubpr()
						+ "\" value=\"" + value	+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs form-control input-lg col-xs-9 col-sm-9 col-md-9\"/></div></div>";
			else if (campo.getPatron().length()>0){
				if (campo.getPatron().contains("\\,")){					
					
					url += "<div class=\"row\" style=\"margin-top: 10px;\"><div class=\"col-xs-12 col-sm-12 col-md-12\">" + urlMultimedia + "<input type=\"text\" id=\""+ campo.getPubrr() + "\" name=\"" + campo.getPubpr()
							+ "\" value=\"" + value	+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs form-control input-lg col-xs-9 col-sm-9 col-md-9\"/></div></div>";
				}
				else {
					
					url += "<div class=\"row\" style=\"margin-top: 10px;\"><div class=\"col-xs-12 col-sm-12 col-md-12\">" + urlMultimedia + "<input type=\"" + val + "\" id=\""+ campo.getPubrr() 	+ "\" name=\"" + campo.getPubpr()
						+ "\" value=\"" + value	+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs form-control input-lg col-xs-9 col-sm-9 col-md-9\"/></div></div>";
				}
			}
			else

				url += "<div class=\"row\" style=\"margin-top: 10px;\"><div class=\"col-xs-12 col-sm-12 col-md-12\">" + urlMultimedia + "<input type=\"" + val + "\" id=\""+ campo.getPubrr() 	+ "\" name=\"" + campo.getPubpr()
					+ "\" value=\"" + value	+ "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs form-control input-lg col-xs-9 col-sm-9 col-md-9\"/></div></div>";
		
			String wellTipe = this.campo.isRequired()? "wellOb":"wellNoOb";
			html = this.campo.formarHTML(campo.getTitulo(), wellTipe, titulo, "", url, multimediaP);
		}
	}
	
	/**
	 * Returns the stored answer only when the field is visible and both the field and its
	 * Respuesta are marked answered. Otherwise, including for a hidden field, it returns the empty
	 * string. The Respuesta under getPubrr() must exist once the field is answered.
	 */
	public String getValue() {
		if (campo.isVisible() && campo.isContestada()) {
			Respuesta resp = ((Respuesta) campo.getRespuestas().get(
					campo.getPubrr()));
			if (resp.isContestada()) {
				return resp.getValor();
			}
		}
		return "";
	}
	/**
	 * Always updates the local value. When a Respuesta exists under getPubrr(), it also stores the
	 * text and marks both it and the field answered, even for an empty string; without one,
	 * nothing is marked.
	 */
	public void setValue(String value) {
		this.value = value;
		Respuesta resp = ((Respuesta) campo.getRespuestas().get(campo.getPubrr()));
		if (resp != null) {
			resp.setValor(value);
			resp.setContestada(true);
			campo.setContestada(true);
		}
	}
	
	/**
	 * Returns the fragment built by the constructor, or empty for a hidden field, unless setHtml
	 * has replaced it.
	 */
	public String getHtml() {
		return html;
	}
	public void setHtml(String html) {
		this.html = html;
	}
}
