/*
 * Holds one answer row of a questionnaire as mutable fields; id can be set but has no getter, so
 * once set it is never read through this class.
 */
package es.zentevia.estructura;

/**
 * Description: Respuesta de un cuestionario (tabla cr).
 */
public class CuestionarioRespuesta {

	private int id;
	private int idcat;
	private String valor;
	/**
	 * Both dates are kept as text, unparsed, so their format is whatever the writer supplies.
	 */
	private String fecha_inicio;
	private String fecha_contestada;
	/**
	 * The three times are floats with no unit fixed here; tpromedio is stored as given, not
	 * computed from tcontestacion and ttotal.
	 */
	private float tcontestacion;
	private float ttotal;
	private float tpromedio;
	private int vecescargada;

	public void setId(int id) {
		this.id = id;
	}

	public int getIdcat() {
		return idcat;
	}

	public void setIdcat(int idcat) {
		this.idcat = idcat;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	public String getFecha_inicio() {
		return fecha_inicio;
	}

	public void setFecha_inicio(String fecha_inicio) {
		this.fecha_inicio = fecha_inicio;
	}

	public String getFecha_contestada() {
		return fecha_contestada;
	}

	public void setFecha_contestada(String fecha_contestada) {
		this.fecha_contestada = fecha_contestada;
	}

	public float getTcontestacion() {
		return tcontestacion;
	}

	public void setTcontestacion(float tcontestacion) {
		this.tcontestacion = tcontestacion;
	}

	public float getTtotal() {
		return ttotal;
	}

	public void setTtotal(float ttotal) {
		this.ttotal = ttotal;
	}

	public float getTpromedio() {
		return tpromedio;
	}

	public void setTpromedio(float tpromedio) {
		this.tpromedio = tpromedio;
	}

	public int getVecescargada() {
		return vecescargada;
	}

	public void setVecescargada(int vecescargada) {
		this.vecescargada = vecescargada;
	}
}
