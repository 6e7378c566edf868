/*
 * Holds the state and display texts of a search listing. It stores an identifier, a timestamp, an
 * alias, a filter and a result, the searches both as typed objects and as plain strings, and a set
 * of text fields labelled by their trailing comments. It has no logic of its own: every member is
 * a field with a plain getter and setter, and callers fill and read it.
 */
package es.zentevia.estructura;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ListadoBusqueda {
	private String pid;
	private String timestamp;
	private String alias;
	private String filtro;
	private String resultado;
	/**
	 * Starts as an empty list, so a fresh instance can be iterated without a null check. The
	 * setter stores the caller's list itself, so that list and this object share later changes,
	 * and passing null undoes the empty default.
	 */
	private List<Busquedas> busquedas = new ArrayList<Busquedas>();
	/**
	 * Holds the searches as strings, separate from the typed list above; nothing here keeps the
	 * two in step. Vector's methods are synchronized, unlike the ArrayList above.
	 */
	private Vector<String> busquedasString = new Vector<String>();
	private String txttitdesc;//Búsqueda por descripción
	private String txtresultdefecto;// Item(s) por defecto
	private String txtpopup;// Área de texto vacía
	private String txtpopup2;// No se permite la busqueda
	private String txtpopupdel;//Borrado de búsqueda
	private String txtpopupdel2;//Borrado por defecto
	private String txtdefecto;//Recuperado por defecto
	private String txtcontdesc;//Nos permite rellenar una búsqueda mediante un nombre
	private String txtbtndesc;//Se oculta el área de texto
	private String txtanyadir;//Añadir aquí todo el texto a filtrar
	private String txtalias;//Buscando el Item por alias
	
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getFiltro() {
		return filtro;
	}

	public void setFiltro(String filtro) {
		this.filtro = filtro;
	}

	public String getResultado() {
		return resultado;
	}

	public void setResultado(String resultado) {
		this.resultado = resultado;
	}

	public List<Busquedas> getBusquedas() {
		return busquedas;
	}

	/**
	 * Replaces the reference and does not copy the list.
	 */
	public void setBusquedas(List<Busquedas> busquedas) {
		this.busquedas = busquedas;
	}
	
	public Vector<String> getBusquedasString() {
		return busquedasString;
	}
	
	/**
	 * Stores the given Vector as is, so the caller keeps a live handle to this object's contents.
	 */
	public void setBusquedasString(Vector<String> busquedasString) {
		this.busquedasString = busquedasString;
	}

	public String getTxttitdesc() {
		return txttitdesc;
	}

	public void setTxttitdesc(String txttitdesc) {
		this.txttitdesc = txttitdesc;
	}

	public String getTxtresultdefecto() {
		return txtresultdefecto;
	}

	public void setTxtresultdefecto(String txtresultdefecto) {
		this.txtresultdefecto = txtresultdefecto;
	}

	public String getTxtpopup() {
		return txtpopup;
	}

	public void setTxtpopup(String txtpopup) {
		this.txtpopup = txtpopup;
	}

	public String getTxtpopup2() {
		return txtpopup2;
	}

	public void setTxtpopup2(String txtpopup2) {
		this.txtpopup2 = txtpopup2;
	}

	public String getTxtpopupdel() {
		return txtpopupdel;
	}

	public void setTxtpopupdel(String txtpopupdel) {
		this.txtpopupdel = txtpopupdel;
	}

	public String getTxtpopupdel2() {
		return txtpopupdel2;
	}

	public void setTxtpopupdel2(String txtpopupdel2) {
		this.txtpopupdel2 = txtpopupdel2;
	}

	public String getTxtdefecto() {
		return txtdefecto;
	}

	public void setTxtdefecto(String txtdefecto) {
		this.txtdefecto = txtdefecto;
	}

	public String getTxtcontdesc() {
		return txtcontdesc;
	}

	public void setTxtcontdesc(String txtcontdesc) {
		this.txtcontdesc = txtcontdesc;
	}

	public String getTxtbtndesc() {
		return txtbtndesc;
	}

	public void setTxtbtndesc(String txtbtndesc) {
		this.txtbtndesc = txtbtndesc;
	}

	public String getTxtanyadir() {
		return txtanyadir;
	}

	public void setTxtanyadir(String txtanyadir) {
		this.txtanyadir = txtanyadir;
	}

	public String getTxtalias() {
		return txtalias;
	}

	public void setTxtalias(String txtalias) {
		this.txtalias = txtalias;
	}
}
