package es.zentevia.utilidades;

import es.zentevia.estructura.Campos_Encuesta;

import java.util.Comparator;

public class PreguntaComparable implements Comparator <Campos_Encuesta>{

	@Override
	public int compare(Campos_Encuesta value1,Campos_Encuesta value2) {
	        // Sorts ascending by orden. Collections.sort is stable, so fields with equal orden
	        // keep their input order.
	        if(value1.getOrden() < value2.getOrden()) {
	        	return -1;
	        }
	        else if(value1.getOrden() == value2.getOrden()) {
	        	return 0;
	        }
	        else {
	            return 1;
	        }
	}
}
