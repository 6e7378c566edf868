/*
 * Renders an information-only question. When the question is visible, it gathers the question's
 * media into one block and passes the title and the pubrp text to campo.formarHTML, with no answer
 * fields. getValue returns the question label, and setValue replaces it.
 */
package es.zentevia.preguntas;

import android.content.Context;
import android.text.Html;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.multimedia.Multimedia;

/**
 * Pregunta de informacion
 */

public class P_InfoHTML {
	
	private static String tag=P_InfoHTML.class.getName();
	private String html="";
	private Campos_Encuesta campo;
	
	public P_InfoHTML(Context c, String pubrp, Campos_Encuesta campo){
		this.campo=campo;
		//Solo si esta visible
		if(this.campo.isVisible()){
			String var="";
			String mult="";
			if(this.campo.multimediaP.size()>0){
				var="";
				Multimedia multimedia;
				for(int i=0;i<this.campo.multimediaP.size();i++){
					multimedia=this.campo.multimediaP.get(i);
					if(multimedia.getFormato().equalsIgnoreCase("video")) {
						P_MultimediaVideoHTML vid=new P_MultimediaVideoHTML(c,multimedia.getUrlLocal());
						var+=vid.getHtml();
					}
		    		else if (multimedia.getFormato().equalsIgnoreCase("image")) {
		    			P_MultimediaImagenHTML img=new P_MultimediaImagenHTML(multimedia.getUrlLocal());
		    			var+=img.getHtml();
		    		}
					else if (multimedia.getFormato().equalsIgnoreCase("audio")) {
		    			P_MultimediaAudioHTML aud=new P_MultimediaAudioHTML(multimedia.getUrlLocal(),Integer.toString(this.campo.getPubpr()),"");
		    			var+=aud.getHtml();
		    		}
				}
				// The media block carries the question id. Next, pubrp text that contains an
				// escaped id="code" attribute is decoded with Html.fromHtml, so entities such as
				// &lt; and &quot; become real characters; any other text is passed on unchanged.
				mult="<div id=\""+this.campo.getPubpr()+"\" class=\"span12 fotoMult\">"+var+"</div>";
			}
			//Si contiene un codigo de programacion
			if(pubrp.contains("id=&quot;code&quot;")) this.html=this.campo.formarHTML(campo.getTitulo(), "", Html.fromHtml(pubrp).toString(), "", "",mult,"");
			else this.html=this.campo.formarHTML(campo.getTitulo(), "", pubrp, "", "", mult,"");
		}
	}
	/**
	 * A hidden question gives an empty string instead of its label.
	 */
	public String getValue() {
		if(campo.isVisible()) return this.campo.getLabel();
		else return "";
	}
	public void setValue(String value) {
		this.campo.setLabel(value);
	}
	public String getHtml() {
		return html;
	}
	public void setHtml(String html) {
		this.html = html;
	}
}
