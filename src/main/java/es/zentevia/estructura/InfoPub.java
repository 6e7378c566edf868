package es.zentevia.estructura;

import es.zentevia.cuotas.Cuota;
import es.zentevia.premuestreo.Premuestreo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable state of a published survey. Keep serialVersionUID as it is when adding fields so
 * that instances stored earlier still load. Writing succeeds only if the Cuota and Premuestreo
 * elements in the lists are themselves serializable.
 */
public class InfoPub implements Serializable {

	private static final long serialVersionUID = 3046061944674106172L;
	private Long id_encuesta;
	private Long id_pubencuesta;
	private String nombre;
	private String fecha_ini;
	private String fecha_fin;
	private int hayGPS=0;//por defecto no hay geolocalizacion
	private String params;
	private List<Cuota> cuotas;//lista de cuotas. La que estamos cumpliendo es la que aparece como Activa=True
	private List<Premuestreo> prems;//lista de premuestreos. El que estamos haciendo es el que aparece como Activo=True
	private int tipo;//1 telefonica, 2 autocompletada, 3 móvil
	private String multimedia;
	private String timestamp;
	
	/**
	 * This constructor starts cuotas and prems as empty lists and tipo at 1; the copy constructor
	 * copies them from its source. Code using the lists can iterate them without a null check.
	 */
	public InfoPub() {
		//por defecto no hay geolocalizacion
		this.hayGPS=0;
		this.cuotas=new ArrayList<Cuota>();
		this.prems=new ArrayList<Premuestreo>();
		this.tipo=1;
	}
	InfoPub(InfoPub pub){
		this.id_encuesta=pub.id_encuesta;
		this.id_pubencuesta=pub.id_pubencuesta;
		this.nombre=pub.nombre;
		this.fecha_ini=pub.fecha_ini;
		this.fecha_fin=pub.fecha_fin;
		this.hayGPS=pub.hayGPS;
		this.params=pub.params;
		this.cuotas=pub.cuotas!=null ? new ArrayList<Cuota>(pub.cuotas) : null;
		this.prems=pub.prems!=null ? new ArrayList<Premuestreo>(pub.prems) : null;
		this.tipo=pub.tipo;
		this.multimedia=pub.multimedia;
		this.timestamp=pub.timestamp;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public Long getId_encuesta() {
		return id_encuesta;
	}

	public void setId_encuesta(Long id_encuesta) {
		this.id_encuesta = id_encuesta;
	}

	public Long getId_pubencuesta() {
		return id_pubencuesta;
	}

	public void setId_pubencuesta(Long id_pubencuesta) {
		this.id_pubencuesta = id_pubencuesta;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public void setFecha_ini(String fecha_ini) {
		this.fecha_ini=fecha_ini;

	}

	public String getFecha_ini() {

		return this.fecha_ini;
	}

	public void setFecha_fin(String fecha_fin) {
		this.fecha_fin=fecha_fin;

	}

	public String getFecha_fin() {

		return this.fecha_fin;
	}

	public int getHayGPS() {
		return hayGPS;
	}

	public void setHayGPS(int hayGPS) {
		this.hayGPS = hayGPS;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	/**
	 * Returns the live list, so changes made by callers alter this object.
	 */
	public List<Cuota> getCuotas() {
		return cuotas;
	}

	public void setCuotas(List<Cuota> cuotas) {
		this.cuotas = cuotas;
	}

	public List<Premuestreo> getPrems() {
		return prems;
	}

	public void setPrems(List<Premuestreo> prems) {
		this.prems = prems;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public String getMultimedia() {
		return multimedia;
	}

	public void setMultimedia(String multimedia) {
		this.multimedia = multimedia;
	}
}
