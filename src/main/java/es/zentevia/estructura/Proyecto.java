/*
 * Plain project record with a getter and setter per field and no logic or validation.
 */
package es.zentevia.estructura;

/**
 * Description: Estructura de datos del proyecto.
 * idproy holds the local id (proyecto.id) and idproyR the remote one (proyecto.idproy).
 */
public class Proyecto {

	private int idproy;
	/**
	 * idproyR is the value to compare with ids coming from the server; idproy only matches rows in
	 * the local table.
	 */
	private int idproyR;
	private String codigo;
	private String nombre;
	private String descripcion;
	/**
	 * timestamp is plain text, stored without parsing.
	 */
	private String timestamp;

	public int getIdproy() {
		return idproy;
	}

	public void setIdproy(int idproy) {
		this.idproy = idproy;
	}

	public int getIdproyR() {
		return idproyR;
	}

	public void setIdproyR(int idproyR) {
		this.idproyR = idproyR;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
