/*
 * Holds one survey rule as plain fields and owns the list of its Condicion entries, which callers
 * either fill through the list getter or replace through the setter.
 */
package es.zentevia.reglas;

import java.util.ArrayList;

/**
 * Description: Regla de la encuesta, ligada a una pregunta (pubpr) o a una respuesta (pubrr).
 * id is the local row id and idRegla the server's. condiciones starts as an empty list.
 */
public class Regla {

	/**
	 * Written only through setId; there is no getter, so the local id can't be read back from a
	 * Regla.
	 */
	private int id;
	private int idRegla;
	private String idenc;
	private String idpub;
	private String pubpr;
	private String pubrr;
	private String tipo;
	private String codigo;
	private String texto;
	private int numcont;
	/**
	 * Starts empty, so getCondiciones gives a usable list for a rule with no conditions unless
	 * setCondiciones stores null.
	 */
	private ArrayList<Condicion> condiciones = new ArrayList<Condicion>();

	public void setId(int id) {
		this.id = id;
	}

	public int getIdRegla() {
		return idRegla;
	}

	public void setIdRegla(int idRegla) {
		this.idRegla = idRegla;
	}

	public String getIdenc() {
		return idenc;
	}

	public void setIdenc(String idenc) {
		this.idenc = idenc;
	}

	public String getIdpub() {
		return idpub;
	}

	public void setIdpub(String idpub) {
		this.idpub = idpub;
	}

	public String getPubpr() {
		return pubpr;
	}

	public void setPubpr(String pubpr) {
		this.pubpr = pubpr;
	}

	public String getPubrr() {
		return pubrr;
	}

	public void setPubrr(String pubrr) {
		this.pubrr = pubrr;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public int getNumcont() {
		return numcont;
	}

	public void setNumcont(int numcont) {
		this.numcont = numcont;
	}

	/**
	 * Returns the list itself, not a copy, so conditions a caller adds become part of this rule.
	 */
	public ArrayList<Condicion> getCondiciones() {
		return condiciones;
	}

	/**
	 * Keeps the caller's list by reference; later changes to that list show up here.
	 */
	public void setCondiciones(ArrayList<Condicion> condiciones) {
		this.condiciones = condiciones;
	}
}
