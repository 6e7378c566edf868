/*
 * Orders answers by their valor, parsed as an integer, in ascending order. An empty valor is
 * overwritten with "-1" on the answer object itself and stays changed after sorting. Non-numeric
 * text makes parseInt throw.
 */
package es.zentevia.utilidades;

import es.zentevia.estructura.Respuesta;

import java.util.Comparator;

public class RespuestaComparableValor implements Comparator <Respuesta>{

	@Override
	public int compare(Respuesta value1,Respuesta value2) {
    		// un valor vacío cuenta como -1
    		if (value1.getValor().length() == 0)
    			value1.setValor("-1");
    		if (value2.getValor().length() == 0)
    			value2.setValor("-1");
	        if(Integer.parseInt(value1.getValor()) < Integer.parseInt(value2.getValor())) {
	        	return -1;
	        }
	        else if(Integer.parseInt(value1.getValor()) == Integer.parseInt(value2.getValor())) {
	        	return 0;
	        }
	        else {
	            return 1;
	        	
	        }
	}
}
