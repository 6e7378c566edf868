/*
 * Builds the HTML for a date, time or datetime question: a calendar icon whose click calls
 * showDate with the format, bounds, answer key and shown value, plus a disabled text input that
 * shows the value. Both are wrapped with question and answer multimedia by campo.formarHTML. When
 * the field is not visible, html stays "". The shown value is the passed valor if there is one;
 * otherwise it is the stored answer or the respdef default, then pulled to min or max when today
 * lies outside them. setValue and getValue keep the answer in the Respuesta stored under
 * getPubrr().
 */
package es.zentevia.preguntas;

import android.text.TextUtils;
import android.util.Log;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class P_DatePickerHTML {
	private static String tag = "es.zentevia.preguntas.P_DatePickerHTML";
	
	private String html = "";
	private String value = "";
	private Campos_Encuesta campo;
	private P_GeneradorHTML_JS genHTML_JS = new P_GeneradorHTML_JS();
	

	/**
	 * Preconditions: valor is non-null and the answer map has a non-null Respuesta at getPubrr().
	 */
	public P_DatePickerHTML(String titulo,Campos_Encuesta ce,String valor) {
		
		campo=ce;
		if(campo.isVisible()){
			String defecto = ((Respuesta)campo.getRespuestas().get(campo.getPubrr())).getValor();
			
			if(valor.length()>0){
				setValue(valor);
				defecto=valor;
			}else{
				// The default answer is the text after the first '|'; a default with no '|' is used
				// whole.
				if(defecto.length()==0 && !ce.isContestada() && ce.getRespdef()!=null){
					// With limit -1, trailing empty parts are kept, so "x|" gives an empty second
					// part. setValue ignores that empty part, so defecto becomes "".
					String[] partes = ce.getRespdef().split("\\|", -1);
					setValue(partes.length > 1 ? partes[1] : partes[0]);
					defecto=value;
				}
				//Comprobamos que la fecha actual se encuentre dentro del rango especificado
				try{
					// Bounds must be yyyy-MM-dd. A bound that fails to parse is logged, and any
					// check after it in this block is skipped.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Calendar actual=Calendar.getInstance();
					Date ahora = new Date();
					actual.setTime(ahora);
					Calendar min;
					Calendar max;
					if(ce.getMin().length()>0){
						Date dmin = sdf.parse(ce.getMin());
						min=Calendar.getInstance();
						min.setTime(dmin);
						// This compares the current time against midnight of the bound and
						// overrides even a stored value. For example, if the max is today's date
						// and it is 10:00, actual is after max, so the max date is shown.
						if(actual.before(min))
							defecto=ce.getMin();
					}
					if(ce.getMax().length()>0){
						Date dmax = sdf.parse(ce.getMax());
						max=Calendar.getInstance();
						max.setTime(dmax);
						if(actual.after(max))
							defecto=ce.getMax();
					}
					
				}catch (ParseException e) {
					Log.e(tag, e.toString());
					e.printStackTrace();
				}
			}
			
			
			
			Log.d("P_EditBox", "multiP:"+ce.multimediaP.size());
			String etiqueta = titulo;
			String min="";
			String max="";
			// Only non-empty bounds are shown in the label and passed to showDate. For example,
			// min "2020-01-01" with an empty max gives "Title (Min 2020-01-01)".
			if(ce.getMax()!=null && ce.getMin()!=null){
				Log.d(tag, "(ce.getMax()!=null) && (ce.getMin()!=null)");
				if((ce.getMax().length()>0)&&(ce.getMin().length()>0)){
					etiqueta = etiqueta + " ("+ce.getMin()+" - "+ce.getMax()+")";
					min=ce.getMin();
					max=ce.getMax();
				} else if((ce.getMin().length()>0)&&(ce.getMax().length()==0)){
						etiqueta = etiqueta + " (Min "+ce.getMin()+")";
						min=ce.getMin();
				} else if((ce.getMin().length()==0)&&(ce.getMax().length()>0)){
						etiqueta = etiqueta + " (Max "+ce.getMax()+")";
						max=ce.getMax();
				}

			}
			Log.d(tag, "Min:"+min+" Max:"+max);
			
			//Multimedia pregunta
			String fotosMult = "";
			// Each question media item is rendered by its formato; items with other formats add
			// nothing.
			if(ce.multimediaP.size() > 0) {			
				String html_camp_foto_mult = "";
				for(int i=0;i<ce.multimediaP.size();i++){
					Multimedia mul = ce.multimediaP.get(i);
					
					if(mul.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML pv = new P_MultimediaVideoHTML(mul.getUrlLocal());
						html_camp_foto_mult+=pv.getHtml();
					}
					else if(mul.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML pi = new P_MultimediaImagenHTML(mul.getUrlLocal());
						html_camp_foto_mult+=pi.getHtml();
					}
					else if(mul.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML pa=new P_MultimediaAudioHTML(mul.getUrlLocal(),Integer.toString(campo.getPubpr()),"");
						html_camp_foto_mult+=pa.getHtml();
					}
				}//fin for
				fotosMult= "<div class=\"span12 fotoMult\">"+html_camp_foto_mult+"</div>";
			}//multimedia pregunta
			
			//Multimedia respuesta
			String fotoMultR="";
			if(ce.multimediaR.size()>0){
				// The answer media is the item stored under getPubrr(); images in it are drawn at
				// 40x40.
				Multimedia mulR = (Multimedia) ce.getMultimediaR().get(campo.getPubrr());
				if(mulR!=null){
					Log.d(tag, "MultiR "+mulR.toString());
					fotoMultR="<div class=\"span3\">";
					if(mulR.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML pv = new P_MultimediaVideoHTML(mulR.getUrlLocal());
						fotoMultR+=pv.getHtml();
					}
					else if(mulR.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML pi = new P_MultimediaImagenHTML(mulR.getUrlLocal(),40.0F,40.0F);
						fotoMultR+=pi.getHtml();
					}
					else if(mulR.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML pa = new P_MultimediaAudioHTML(mulR.getUrlLocal(),Integer.toString(campo.getPubpr()), campo.getPubrr());
						fotoMultR+=pa.getHtml();
					}
					fotoMultR+="</div>";
				}
			}//multimedia respuesta
			
			String dato="";
			if(ce.getDato()!=null)
				dato=ce.getDato();
			
			String url="img/calendario_64_azul.png";
			// A green icon means a value is shown; blue means it is empty.
			if(defecto.length()>0)
				url="img/calendario_64_verde.png";
			Log.d(tag, "Dato "+dato);
			String format="";
			// Any space in dato selects datetime, "hh:mm" in any case selects time, and anything
			// else selects date.
			if(dato.contains(" ")){
				format="datetime";
			}else{
				if(dato.equalsIgnoreCase("hh:mm"))
					format="time";
				else
					format="date";
			}
		
			Log.d(tag, "Valor datepicker "+ value+" val "+defecto);
			// The icon's name carries value, which is set only through setValue, while the input
			// shows defecto, which may be a clamped bound. Text values pass through jsAttr or
			// htmlEncode, but getPubrr() is inserted as is.
			String body = "<div id=\""+ce.getPubpr() +"\" class=\"row-fluid\" style=\"margin-top: 10px;\">"+
					"<img  id=\""+ce.getPubrr()+"\"  name=\""+TextUtils.htmlEncode(value)+"\" class=\"ui-state-default\""+
					 	" onclick=\"showDate('"+format+"' , '"+jsAttr(min)+"', '"+jsAttr(max)+"', '"+ce.getPubrr()+"', '"+jsAttr(defecto)+"')\" src=\""+url+"\"/>"+
							"<input style=\"margin-left:10px;\" type=\"text\" id=\"" + ce.getPubrr()+"\" name=\""+ce.getPubpr()+"\"" +
							" disabled value=\""+TextUtils.htmlEncode(defecto)+"\" placeholder=\"\" class=\"inputs span12\"/>" + fotoMultR +
						"</div>";
			String estilo="wellNoOb";
			// Required fields get the wellOb style; others get wellNoOb.
			if (campo.isRequired()) {
				estilo="wellOb";
			}
			html = campo.formarHTML(ce.getTitulo(), estilo, etiqueta, "", body, fotosMult);
		}
	}

	/**
	 * Returns "" unless the field is visible and answered and its Respuesta is also flagged as
	 * answered.
	 */
	public String getValue() {
    	if (campo.isVisible() && campo.isContestada()) {
	    	Respuesta r = (Respuesta) campo.getRespuestas().get(campo.getPubrr());
	    	Log.d(tag, "getValue:" + r.getValor());
	    	if (r.isContestada()) {
	    		return r.getValor();
	    	}
    	}
		return "";
	}

	public void setValue(String v) {
		// An empty value is ignored, so an empty default never marks the question as answered.
		if (v.length() > 0) {
			value = v;
			Respuesta r = (Respuesta)campo.getRespuestas().get(campo.getPubrr());
			r.setValor(value);
			r.setContestada(true);
			campo.setContestada(true);
		}
	}
	
	/**
	 * Makes s safe inside a single-quoted JS string in a double-quoted HTML attribute. Backslashes
	 * are doubled first so the escapes added after them are not doubled. For example, O'Neil
	 * becomes O\'Neil, and then O\&#39;Neil.
	 */
	private static String jsAttr(String s) {
		// Newlines and carriage returns are escaped so the value stays inside a single-line JS
		// string literal.
		String js = s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		return TextUtils.htmlEncode(js);
	}

	public String getHtml() {
		return html;
	}

	/**
	 * Replaces the markup built by the constructor; getHtml returns whatever was set last.
	 */
	public void setHtml(String html) {
		this.html = html;
	}

}
