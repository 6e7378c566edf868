package es.zentevia.estructura;

/**
 * Description: Favorito de una publicacion (tabla bvaloraciones).
 * All values are text as exchanged with the server; estado is "1" (alta) or "0" (baja).
 */
public class Favoritos {

	private String alias;
	private String estado;
	private String gfk_id;
	private String timestamp;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getGfk_id() {
		return gfk_id;
	}

	public void setGfk_id(String gfk_id) {
		this.gfk_id = gfk_id;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
