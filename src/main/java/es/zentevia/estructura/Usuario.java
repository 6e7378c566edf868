/*
 * Holds the stored user record; pass and url are write-only here, with setters but no getters, so
 * nothing reads them through this class.
 */
package es.zentevia.estructura;

/**
 * Description: Estructura de datos del usuario (tabla usuario).
 * id is the local row id, idr the remote one.
 */
public class Usuario {

	private int id;
	private int idr;
	private int idGfk;
	private String login;
	private String pass;
	/**
	 * activo is an int, not a boolean, so callers compare it with a number rather than testing it
	 * directly.
	 */
	private int activo;
	private String url;
	/**
	 * idgcm is plain text and stays null until setIdgcm is called.
	 */
	private String idgcm;
	private String tipoUsuario;
	private int valida;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIdr() {
		return idr;
	}

	public void setIdr(int idr) {
		this.idr = idr;
	}

	public int getIdGfk() {
		return idGfk;
	}

	public void setIdGfk(int idGfk) {
		this.idGfk = idGfk;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public int getActivo() {
		return activo;
	}

	public void setActivo(int activo) {
		this.activo = activo;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIdgcm() {
		return idgcm;
	}

	public void setIdgcm(String idgcm) {
		this.idgcm = idgcm;
	}

	public String getTipoUsuario() {
		return tipoUsuario;
	}

	public void setTipoUsuario(String tipoUsuario) {
		this.tipoUsuario = tipoUsuario;
	}

	public int getValida() {
		return valida;
	}

	public void setValida(int valida) {
		this.valida = valida;
	}
}
