package es.zentevia.estructura;

/**
 * Description: Estado de un elemento de niveles descargado del servidor, indexado por val.
 */
public class P_Niveles_Estado {

	private int estado;
	private String time;
	private String val;
	private String idunico;

	public int getEstado() {
		return estado;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getVal() {
		return val;
	}

	public void setVal(String val) {
		this.val = val;
	}

	public String getIdunico() {
		return idunico;
	}

	public void setIdunico(String idunico) {
		this.idunico = idunico;
	}
}
