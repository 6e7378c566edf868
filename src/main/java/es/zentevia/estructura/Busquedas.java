package es.zentevia.estructura;

/**
 * Description: Registro de busqueda descargado del servidor (tabla busquedascodec).
 * All values are kept as the server text; estado is parsed by the caller. The parsers fill
 * filtro1 to filtro3 only, so filtro4 and filtro5 read null.
 */
public class Busquedas {

	private String filtro1;
	private String filtro2;
	private String filtro3;
	private String filtro4;
	private String filtro5;
	private String resultado;
	private String dato;
	private String latitud;
	private String longitud;
	private String estado;
	private String last_update;
	private String params;

	public String getFiltro1() {
		return filtro1;
	}

	public void setFiltro1(String filtro1) {
		this.filtro1 = filtro1;
	}

	public String getFiltro2() {
		return filtro2;
	}

	public void setFiltro2(String filtro2) {
		this.filtro2 = filtro2;
	}

	public String getFiltro3() {
		return filtro3;
	}

	public void setFiltro3(String filtro3) {
		this.filtro3 = filtro3;
	}

	public String getFiltro4() {
		return filtro4;
	}

	public String getFiltro5() {
		return filtro5;
	}

	public String getResultado() {
		return resultado;
	}

	public void setResultado(String resultado) {
		this.resultado = resultado;
	}

	public String getDato() {
		return dato;
	}

	public void setDato(String dato) {
		this.dato = dato;
	}

	public String getLatitud() {
		return latitud;
	}

	public void setLatitud(String latitud) {
		this.latitud = latitud;
	}

	public String getLongitud() {
		return longitud;
	}

	public void setLongitud(String longitud) {
		this.longitud = longitud;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getLast_update() {
		return last_update;
	}

	public void setLast_update(String last_update) {
		this.last_update = last_update;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}
}
