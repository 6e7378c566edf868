/*
 * Renders a GPS question through campo.formarHTML as its title plus a fixed 60 by 60 GPS icon,
 * with no input fields and no visibility check.
 */
package es.zentevia.preguntas;

import es.zentevia.estructura.Campos_Encuesta;

/**
 * Pregunta de GPS
 */

public class P_GpsHTML {
	
	private static String tag=P_InfoHTML.class.getName();
	private String html="";
	private Campos_Encuesta campo;
	
	public P_GpsHTML(String pubrp, Campos_Encuesta campo){
		this.campo=campo;
		//Icono de GPS
		String mult="";
		P_MultimediaImagenHTML var=new P_MultimediaImagenHTML("img/gps.png",60,60);
		mult="<div class=\"span2\">"+var.getHtml()+"</div>";
		this.html=this.campo.formarHTML(campo.getTitulo(), "", pubrp, "", "", mult,"");
	}
	
	public String getHtml() {
		return html;
	}
}
