/*
 * Plain mutable holder for one system message. Every field starts at Java's default, 0 or null,
 * and is read and written only through its getter and setter pair, with no checks or conversions.
 */
package es.zentevia.mensajes.sistema;

/**
 * Description: Mensaje del sistema (tabla mensajesistema).
 * idlocal is the local row id and idremoto the server's idmensaje.
 */
public class MensajeSistema {

	private int idlocal;
	/**
	 * Kept as text while idlocal is an int, so matching a local row to its server message needs a
	 * string comparison or a conversion.
	 */
	private String idremoto;
	private String title;
	private String body;
	private String timestamp;
	private int tipo;
	private int estado;
	private int mostrar;
	/**
	 * Both dates are stored as text exactly as set; this class neither parses them nor compares
	 * them.
	 */
	private String fechaini;
	private String fechafin;
	private int idusuario;

	public int getIdlocal() {
		return idlocal;
	}

	public void setIdlocal(int idlocal) {
		this.idlocal = idlocal;
	}

	public String getIdremoto() {
		return idremoto;
	}

	public void setIdremoto(String idremoto) {
		this.idremoto = idremoto;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public int getEstado() {
		return estado;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

	public int getMostrar() {
		return mostrar;
	}

	public void setMostrar(int mostrar) {
		this.mostrar = mostrar;
	}

	public String getFechaini() {
		return fechaini;
	}

	public void setFechaini(String fechaini) {
		this.fechaini = fechaini;
	}

	public String getFechafin() {
		return fechafin;
	}

	public void setFechafin(String fechafin) {
		this.fechafin = fechafin;
	}

	public int getIdusuario() {
		return idusuario;
	}

	public void setIdusuario(int idusuario) {
		this.idusuario = idusuario;
	}
}
