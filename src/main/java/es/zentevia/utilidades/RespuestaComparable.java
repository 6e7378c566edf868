/*
 * Orders answers by ascending orden, returning -1, 0 or 1. Equal orden values compare as 0, so a
 * stable sort keeps them in their incoming order.
 */
package es.zentevia.utilidades;

import es.zentevia.estructura.Respuesta;

import java.util.Comparator;

public class RespuestaComparable implements Comparator <Respuesta>{

	@Override
	public int compare(Respuesta value1,Respuesta value2) {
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
