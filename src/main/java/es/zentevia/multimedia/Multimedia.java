package es.zentevia.multimedia;

/**
 * Description: Elemento multimedia de una pregunta (pasociada) o respuesta (rasociada).
 * url is the remote address, urlLocal the downloaded copy.
 */
public class Multimedia {

	private String formato;
	private String url;
	private String urlLocal;
	private String pasociada;
	private String rasociada;

	public String getFormato() {
		return formato;
	}

	public void setFormato(String formato) {
		this.formato = formato;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrlLocal() {
		return urlLocal;
	}

	public void setUrlLocal(String urlLocal) {
		this.urlLocal = urlLocal;
	}

	public String getPasociada() {
		return pasociada;
	}

	public void setPasociada(String pasociada) {
		this.pasociada = pasociada;
	}

	public String getRasociada() {
		return rasociada;
	}

	public void setRasociada(String rasociada) {
		this.rasociada = rasociada;
	}
}
