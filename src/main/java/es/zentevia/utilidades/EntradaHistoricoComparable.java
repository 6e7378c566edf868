package es.zentevia.utilidades;

import es.zentevia.estructura.EntradaHistorico;

import java.util.Comparator;

public class EntradaHistoricoComparable implements Comparator <EntradaHistorico>{

	@Override
	public int compare(EntradaHistorico value1,EntradaHistorico value2) {
	        // Newest first: sorts descending by idc, the cuestionario id, which grows with each
	        // new cuestionario. The timestamp text is not used because callers format it in
	        // different ways. Entries of the same cuestionario keep their input order.
	        if(value1.getIdc() > value2.getIdc()) {
	        	return -1;
	        }
	        else if(value1.getIdc() == value2.getIdc()) {
	        	return 0;
	        }
	        else {
	            return 1;
	        }
	}
}
