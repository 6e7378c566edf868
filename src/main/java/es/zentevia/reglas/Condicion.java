package es.zentevia.reglas;

/**
 * Description: Condicion de una regla: expresion and the value it returns.
 * expresion starts as an empty string.
 */
public class Condicion {

	private int idregla;
	private String expresion = "";
	private String returnVal;

	public void setIdregla(int idregla) {
		this.idregla = idregla;
	}

	public String getExpresion() {
		return expresion;
	}

	public void setExpresion(String expresion) {
		this.expresion = expresion;
	}

	public String getReturnVal() {
		return returnVal;
	}

	public void setReturnVal(String returnVal) {
		this.returnVal = returnVal;
	}
}
