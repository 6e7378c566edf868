/*
 * Holds one community user row plus two counters filled in for display; every field has a getter
 * and setter, and nothing is computed here.
 */
package es.zentevia.estructura;

/**
 * Description: Usuario de la comunidad (tabla usuariocomunidad).
 * completo and contestadas are counts worked out on screen, not stored.
 */
public class UsuarioComunidad {

	private int id;
	private int idremoto;
	private String login;
	private String nombre;
	/**
	 * params is a single raw string; this class does not split or parse it.
	 */
	private String params;
	private int ider;
	private int idpuber;
	/**
	 * completo and contestadas start at 0, Java's default for int fields, and keep that value
	 * until a caller sets them.
	 */
	private int completo;
	private int contestadas;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIdremoto() {
		return idremoto;
	}

	public void setIdremoto(int idremoto) {
		this.idremoto = idremoto;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public int getIder() {
		return ider;
	}

	public void setIder(int ider) {
		this.ider = ider;
	}

	public int getIdpuber() {
		return idpuber;
	}

	public void setIdpuber(int idpuber) {
		this.idpuber = idpuber;
	}

	public int getCompleto() {
		return completo;
	}

	public void setCompleto(int completo) {
		this.completo = completo;
	}

	public int getContestadas() {
		return contestadas;
	}

	public void setContestadas(int contestadas) {
		this.contestadas = contestadas;
	}
}
