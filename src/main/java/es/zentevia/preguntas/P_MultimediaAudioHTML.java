package es.zentevia.preguntas;

/**
 * Clase P_MultimediaAudioHTML.java, clase que contiene en formato HTML el icono que abre el dialogo de audio.
 * 
 */
public class P_MultimediaAudioHTML {

	private String html;

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * Constructor utilizado para el audio, genera el icono que llama a showDialogAudio con sus datos.
	 * @param id_multimedia
	 * @param titulo
	 * @param descripcion
	 */
	public P_MultimediaAudioHTML (String id_multimedia, String titulo, String descripcion){

		this.html = "<div><img src='img/music.png' onclick=\"showDialogAudio(" + "'" + escapeJs(id_multimedia) + "', " + "'" + escapeJs(titulo) + "', " + "'" + escapeJs(descripcion) + "');\" height=\"32\" width=\"32\"/></div>";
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
