/*
 * Carries one search item row as mutable fields with paired getters and setters and no logic;
 * nothing is validated, so any combination of nivel and dependencia, including one with no
 * matching parent, is accepted as given.
 */
package es.zentevia.estructura;

/**
 * Description: Elemento de una pregunta de busqueda (tabla busquedas).
 * nivel and dependencia chain the levels: an item of level n depends on the idbusq chosen at
 * level n-1.
 */
public class Busqueda {

	/**
	 * Two identifiers are kept: dependencia refers to idbusq, so id is not the value that items of
	 * the next level point to.
	 */
	private int id;
	private int idbusq;
	private String codigo;
	private int nivel;
	private int dependencia;
	private String tipo;
	private String nombre;
	private String descripcion;
	/**
	 * activo is a boolean here, whereas Usuario keeps its own activo as an int, so values move
	 * between them only through an explicit conversion.
	 */
	private boolean activo;
	private int pubpr;
	private int pubrr;
	private int orden;
	/**
	 * timestamp is kept as text, with no parsing or format check.
	 */
	private String timestamp;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIdbusq() {
		return idbusq;
	}

	public void setIdbusq(int idbusq) {
		this.idbusq = idbusq;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public int getNivel() {
		return nivel;
	}

	public void setNivel(int nivel) {
		this.nivel = nivel;
	}

	public int getDependencia() {
		return dependencia;
	}

	public void setDependencia(int dependencia) {
		this.dependencia = dependencia;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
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

	public boolean isActivo() {
		return activo;
	}

	public void setActivo(boolean activo) {
		this.activo = activo;
	}

	public int getPubpr() {
		return pubpr;
	}

	public void setPubpr(int pubpr) {
		this.pubpr = pubpr;
	}

	public int getPubrr() {
		return pubrr;
	}

	public void setPubrr(int pubrr) {
		this.pubrr = pubrr;
	}

	public int getOrden() {
		return orden;
	}

	public void setOrden(int orden) {
		this.orden = orden;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
