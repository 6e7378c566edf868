/*
 * Holds one time slot of a day as plain fields; HorarioListViewAdapter reads them to draw a row
 * and to build the slot key it passes to Flujo.
 */
package es.zentevia.horario;

/**
 * Description: Franja horaria (HH:mm) de un dia.
 */
public class Hora {

	private String horaIni;
	private String horaFin;
	/**
	 * Indexes COLORES and the estados_franja array in the adapter, so it must stay within 0 to 8;
	 * 0 and 5 show the reply button and only 4 can be selected.
	 */
	private int estado;
	private int num_contestaciones;
	/**
	 * Text starting with "aplazada=" carries the postponement reason up to a trailing ";"; when
	 * estado is 5 this is sent to Flujo as the slot's params.
	 */
	private String encuestaParams;

	public String getHoraIni() {
		return horaIni;
	}

	public void setHoraIni(String horaIni) {
		this.horaIni = horaIni;
	}

	public String getHoraFin() {
		return horaFin;
	}

	public void setHoraFin(String horaFin) {
		this.horaFin = horaFin;
	}

	public int getEstado() {
		return estado;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

	public int getNum_contestaciones() {
		return num_contestaciones;
	}

	public void setNum_contestaciones(int num_contestaciones) {
		this.num_contestaciones = num_contestaciones;
	}

	public String getEncuestaParams() {
		return encuestaParams;
	}

	public void setEncuestaParams(String encuestaParams) {
		this.encuestaParams = encuestaParams;
	}
}
