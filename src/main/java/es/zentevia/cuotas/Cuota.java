/*
 * Holds one quota of a survey and its rules; being Serializable, with ReglaCuota Serializable too,
 * the whole object serializes together with its rules.
 */
package es.zentevia.cuotas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: Cuota de una encuesta con sus reglas.
 * reglas_cuota starts as an empty ArrayList.
 */
public class Cuota implements Serializable {

	/**
	 * A fixed serialVersionUID; changing it makes Cuota objects serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String idcuota;
	private String texto;
	private List<ReglaCuota> reglas_cuota = new ArrayList<ReglaCuota>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIdcuota() {
		return idcuota;
	}

	public void setIdcuota(String idcuota) {
		this.idcuota = idcuota;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public List<ReglaCuota> getReglas_cuota() {
		return reglas_cuota;
	}

	/**
	 * This replaces the list itself, so passing null makes getReglas_cuota return null instead of
	 * the initial empty list.
	 */
	public void setReglas_cuota(List<ReglaCuota> reglas_cuota) {
		this.reglas_cuota = reglas_cuota;
	}
}
