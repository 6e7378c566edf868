package es.zentevia.premuestreo;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: Premuestreo de una encuesta con sus opciones.
 * orden is "aleatorio"/"3" or "rotativo"; opciones starts as an empty list.
 */
public class Premuestreo {

	private int id;
	private String orden;
	private String name;
	private List<OpcionPremuestreo> opciones = new ArrayList<OpcionPremuestreo>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOrden() {
		return orden;
	}

	public void setOrden(String orden) {
		this.orden = orden;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<OpcionPremuestreo> getOpciones() {
		return opciones;
	}

	public void setOpciones(List<OpcionPremuestreo> opciones) {
		this.opciones = opciones;
	}

	@Override
	public String toString() {
		return "Premuestreo{id=" + id + ", orden='" + orden + "', name='" + name + "', opciones=" + opciones + "}";
	}
}
