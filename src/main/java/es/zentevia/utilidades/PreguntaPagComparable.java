/*
 * Orders survey entries by page first and then by orden within the same page, returning -1, 0 or
 * 1, so PAGORDEN groups entries page by page.
 */
package es.zentevia.utilidades;

import es.zentevia.estructura.Campos_Encuesta;

import java.util.Comparator;

public class PreguntaPagComparable implements Comparator <Campos_Encuesta>{

	@Override
	public int compare(Campos_Encuesta value1,Campos_Encuesta value2) {
        if(value1.getPage() < value2.getPage())
        	return -1;
        if(value1.getPage() == value2.getPage() && value1.getOrden() < value2.getOrden())
        	return -1;
        if(value1.getPage() == value2.getPage() && value1.getOrden() == value2.getOrden())
        	return 0;
        else
            return 1;
	}

}
