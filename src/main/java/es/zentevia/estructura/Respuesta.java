package es.zentevia.estructura;

import java.util.ArrayList;
import java.util.List;

/**
 * One answer option of a question, with its display state, limits, free-text ("otros") value and
 * search data.
 */
public class Respuesta {
	protected int pubpr;//rl nodo id
	protected String pubrr;//Concatenación de r.rg y r.rl
	protected boolean contestada;//Si el filtro se ha contestado. Variable usada en Cargar los Items en el Layout
	
	protected String label;//r.rl concatenado con r.re
	protected String labelCopy;//Label original que sirve para realizar el PopUp de comprobación en Borrado por defecto
	protected int orden;//r.ord
	protected String valor;//r.vl
	protected String min;//-1 si no hay valor
	protected String max;//-1 si no hay valor
	protected String minTxt;
	protected String maxTxt;
	protected String textoOtros;//Recordamos cual fue el último texto grabado
	protected boolean otros;//Si la respuesta es la de otros (si r.fn es texto)
	protected boolean clean;//Indica si la respuesta permite realizar la opción de limpieza
	protected boolean visible;
	protected boolean fija;
	protected String valueOp;//R_DESC de r.fl
	protected String codResp;//R_CODE de r_flow
	
	protected List<Busqueda>busquedas;
	protected String patron;

	protected String respdef;

	/**
	 * Text fields start as "" rather than null. The exceptions are respdef, patron and labelCopy,
	 * which stay null. pubpr and orden start at -1. min and max start as "", not -1. visible
	 * starts true and every other flag false.
	 */
	public Respuesta(){
		this.busquedas=new ArrayList<Busqueda>();
		this.contestada=false;
		this.pubpr=-1;
		this.pubrr="";
		this.label="";
		this.orden=-1;
		this.valor="";
		this.min="";
		this.max="";
		this.minTxt="";
		this.maxTxt="";
		this.textoOtros="";
		this.otros=false;
		this.clean=false;
		this.visible=true;
		this.fija=false;
		this.respdef=null;
		this.valueOp="";
		this.codResp="";
	}
	
	

	/**
	 * Leaves out fija, valueOp, codResp, busquedas, patron, respdef and labelCopy.
	 */
	@Override
	public String toString() {
		return "Respuesta [pubpr=" + pubpr + ", pubrr=" + pubrr + ", contestada=" + contestada + ", label=" + label
				+ ", orden=" + orden + ", valor=" + valor + ", min=" + min + ", max=" + max + ", minTxt=" + minTxt
				+ ", maxTxt=" + maxTxt + ", textoOtros=" + textoOtros + ", otros=" + otros + ", clean=" + clean
				+ ", visible=" + visible + "]";
	}



	public int getPubpr() {
		return pubpr;
	}

	public void setPubpr(int pubpr) {
		this.pubpr = pubpr;
	}

	public String getPubrr() {
		return pubrr;
	}

	public void setPubrr(String pubrr) {
		this.pubrr = pubrr;
	}

	public boolean isContestada() {
		return contestada;
	}

	public void setContestada(boolean contestada) {
		this.contestada = contestada;
	}

	/**
	 * Prefixes codResp and a space: codResp "A3" with label "Sí" gives "A3 Sí". With the
	 * constructor's "" the result is " Sí". Only a null codResp returns the bare label.
	 */
	public String getLabel() {
		if(this.codResp!=null){
			return this.codResp+" "+label;
		}
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getOrden() {
		return orden;
	}

	public void setOrden(int orden) {
		this.orden = orden;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	public String getMin() {
		return min;
	}

	public void setMin(String min) {
		this.min = min;
	}

	public String getMax() {
		return max;
	}

	public void setMax(String max) {
		this.max = max;
	}

	public String getMinTxt() {
		return minTxt;
	}

	public void setMinTxt(String minTxt) {
		this.minTxt = minTxt;
	}

	public String getMaxTxt() {
		return maxTxt;
	}

	public void setMaxTxt(String maxTxt) {
		this.maxTxt = maxTxt;
	}
	
	public String getTextoOtros() {
		return textoOtros;
	}

	public void setTextoOtros(String textoOtros) {
		this.textoOtros = textoOtros;
	}

	public boolean isOtros() {
		return otros;
	}

	public void setOtros(boolean otros) {
		this.otros = otros;
	}

	public boolean isClean() {
		return clean;
	}

	public void setClean(boolean clean) {
		this.clean = clean;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isFija() {
		return fija;
	}

	public void setFija(boolean fija) {
		this.fija = fija;
	}



	/**
	 * Returns the live list, not a copy.
	 */
	public List<Busqueda> getBusquedas() {
		return busquedas;
	}



	public void setBusquedas(List<Busqueda> busquedas) {
		this.busquedas = busquedas;
	}



	public String getPatron() {
		return patron;
	}



	public void setPatron(String patron) {
		this.patron = patron;
	}



	public String getLabelCopy() {
		return labelCopy;
	}



	public void setLabelCopy(String labelCopy) {
		this.labelCopy = labelCopy;
	}



	public String getRespdef() {
		return respdef;
	}



	public void setRespdef(String respdef) {
		this.respdef = respdef;
	}



	public String getValueOp() {
		return valueOp;
	}



	public void setValueOp(String valueOp) {
		this.valueOp = valueOp;
	}



	public String getCodResp() {
		return codResp;
	}



	public void setCodResp(String codResp) {
		this.codResp = codResp;
	}
}
