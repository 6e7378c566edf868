package es.zentevia.cuotas;

import java.io.Serializable;

/**
 * Description: Regla de una cuota (tabla reglacuota): total to reach and how many there are.
 * llevas comes from the server, llevas_sin counts the local ones not sent yet.
 */
public class ReglaCuota implements Serializable {

	private static final long serialVersionUID = 1L;
	private int id;
	private int idcuota;
	private int idregla;
	private String codigo;
	private int total;
	private int llevas;
	private int llevas_sin;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIdcuota(int idcuota) {
		this.idcuota = idcuota;
	}

	public int getIdregla() {
		return idregla;
	}

	public void setIdregla(int idregla) {
		this.idregla = idregla;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getLlevas() {
		return llevas;
	}

	public void setLlevas(int llevas) {
		this.llevas = llevas;
	}

	public int getLlevas_sin() {
		return llevas_sin;
	}

	public void setLlevas_sin(int llevas_sin) {
		this.llevas_sin = llevas_sin;
	}
}
