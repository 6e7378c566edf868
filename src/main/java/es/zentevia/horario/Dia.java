/*
 * Holds one calendar day and its time slots; every value is kept as text except estado, so no time
 * arithmetic happens here.
 */
package es.zentevia.horario;

import java.util.ArrayList;

/**
 * Description: Dia del calendario con su franja (horaIni-horaFin, HH:mm) y el intervalo en minutos.
 * horas starts as an empty list.
 */
public class Dia {

	private String dia;
	private String horaIni;
	private String horaFin;
	private String intervalo;
	private int estado;
	/**
	 * estado_texto may stay null; DiaListViewAdapter hides its status view in that case.
	 */
	private String estado_texto;
	/**
	 * horas has a getter but no setter: callers add slots to the returned list itself, which
	 * changes this Dia.
	 */
	private ArrayList<Hora> horas = new ArrayList<Hora>();

	public String getDia() {
		return dia;
	}

	public void setDia(String dia) {
		this.dia = dia;
	}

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

	public String getIntervalo() {
		return intervalo;
	}

	public void setIntervalo(String intervalo) {
		this.intervalo = intervalo;
	}

	public int getEstado() {
		return estado;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

	public String getEstado_texto() {
		return estado_texto;
	}

	public void setEstado_texto(String estado_texto) {
		this.estado_texto = estado_texto;
	}

	public ArrayList<Hora> getHoras() {
		return horas;
	}
}
