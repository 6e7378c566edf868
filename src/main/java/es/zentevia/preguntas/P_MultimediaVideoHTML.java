package es.zentevia.preguntas;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

/**
 * Clase P_MultimediaVideoHTML.java, clase que contiene en formato HTML el icono que reproduce el video.
 * 
 */
public class P_MultimediaVideoHTML {

	private String html;

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * Constructor utilizado para el video, genera el icono que llama a playVideo con su id.
	 * @param id_multimedia
	 */
	public P_MultimediaVideoHTML (String id_multimedia){

		this.html = "<div><img onload=\"showDialogTooltipVideo();\" onclick=\"playVideo('" + escapeJs(id_multimedia) + "');\" src=\"img/video_64_azul.png\" height=\"32\" width=\"32\"/></div>";
		
	}
	
	public P_MultimediaVideoHTML (Context contexto, String id_multimedia){
		
		WindowManager wm = (WindowManager) contexto.getSystemService(contexto.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = 0;    	
		if (Build.VERSION.SDK_INT >= 13) {
			//obtenemos el tamaño de la pantalla
			Point size = new Point();
			display.getSize(size);
			width = size.x;	    		
		}else{
			width = display.getWidth();
		}

		this.html = "<div><img  onload=\"showDialogTooltipVideo();\" onclick=\"playVideo('" + escapeJs(id_multimedia) + "');\" src=\"img/video_64_azul.png\" height=\"32\" width=\"32\"/></div>";
	}

	private static String escapeJs(String s){
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++){
			char c = v.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == ' ' || c == '.' || c == ',' || c == '-' || c == '_'){
				sb.append(c);
			}else{
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}
