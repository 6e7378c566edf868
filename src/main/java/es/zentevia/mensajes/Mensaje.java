package es.zentevia.mensajes;

/**
 * Description: Mensaje del usuario (tabla mensaje).
 * date is a timestamp in milliseconds as text; estado 0 is unread, 1 read.
 */
public class Mensaje {

	private int id;
	private String title;
	private String body;
	private String date;
	private int estado;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getEstado() {
		return estado;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}
}
