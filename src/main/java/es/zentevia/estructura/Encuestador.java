/*
 * Receives the server's login response for a surveyor; valida and activo have setters but no
 * getters, so within this class they are written and never read back.
 */
package es.zentevia.estructura;

/**
 * Description: Respuesta del servidor al login del encuestador.
 * motivo is the server's motivo_id; 1 means user and password are right.
 */
public class Encuestador {

	private int id_usuario;
	private int idgfk;
	private String user;
	private String password;
	private String url;
	private String timestamp;
	private String tipousuario;
	/**
	 * Only motivo == 1 marks correct credentials; other codes are stored unchanged and carry no
	 * meaning in this class.
	 */
	private int motivo;
	/**
	 * valida is an int and activo a boolean, unlike Usuario, where activo is an int and valida has
	 * a getter.
	 */
	private int valida;
	private boolean activo;

	public int getId_usuario() {
		return id_usuario;
	}

	public void setId_usuario(int id_usuario) {
		this.id_usuario = id_usuario;
	}

	public int getIdgfk() {
		return idgfk;
	}

	public void setIdgfk(int idgfk) {
		this.idgfk = idgfk;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTipousuario() {
		return tipousuario;
	}

	public void setTipousuario(String tipousuario) {
		this.tipousuario = tipousuario;
	}

	public int getMotivo() {
		return motivo;
	}

	public void setMotivo(int motivo) {
		this.motivo = motivo;
	}

	public void setValida(int valida) {
		this.valida = valida;
	}

	public void setActivo(boolean activo) {
		this.activo = activo;
	}
}
