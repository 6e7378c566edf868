/*
 * Plain mutable holder for one premuestreo option: its own id, the idopcion and idpremuestreo it
 * links, a display name, and three integer counters, total, llevas and llevas_sin. Each field has
 * a matching getter and setter that stores the value as given, with no range or null checks.
 */
package es.zentevia.premuestreo;

public class OpcionPremuestreo {

	private int id;
	private int idopcion;
	private int idpremuestreo;
	private int llevas;
	private int llevas_sin;
	private String name;
	private int total;
	
	
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getLlevas() {
		return llevas;
	}
	public void setLlevas(int llevas) {
		this.llevas = llevas;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public int getIdpremuestreo() {
		return idpremuestreo;
	}
	public void setIdpremuestreo(int idpremuestreo) {
		this.idpremuestreo = idpremuestreo;
	}
	public int getIdopcion() {
		return idopcion;
	}
	public void setIdopcion(int idopcion) {
		this.idopcion = idopcion;
	}
	public int getLlevas_sin() {
		return llevas_sin;
	}
	public void setLlevas_sin(int llevas_sin) {
		this.llevas_sin = llevas_sin;
	}
	
	/**
	 * Prints every field on one line with the name in single quotes, so a null name shows as
	 * 'null' rather than failing.
	 */
	@Override
	public String toString() {
		return "OpcionPremuestreo{id=" + id + ", idopcion=" + idopcion + ", idpremuestreo=" + idpremuestreo
				+ ", name='" + name + "', total=" + total + ", llevas=" + llevas + ", llevas_sin=" + llevas_sin + "}";
	}
	
	
}
