package es.zentevia.utilidades;

import es.zentevia.estructura.Respuesta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RespuestaOrden {
    private static String tag ="es.zentevia.utilidades.RespuestaOrden";
	/**
	 * Sorts the caller's list in place by orden. Only "ALEATORIO", in any case, shuffles the
	 * non-fixed answers; any other value keeps the sorted order. Fixed answers never leave their
	 * sorted slot.
	 */
	public List <Respuesta> reordenar(List<Respuesta> resp, String order) {
		// Collections reordenar los numerados fijos
		Collections.sort(resp, new RespuestaComparable());
		// componer arraylist
		List <Respuesta> aRespuesta = recogerNoFijos(resp);
		if (aRespuesta != null){
			if (order.equalsIgnoreCase("ALEATORIO")) {
				aRespuesta = ordenarListaAleatoriamente(aRespuesta);
			}	
			// sustituir en resp las respuestas ordenadas de aRespuesta
			resp = sustituirOrdenados(resp, aRespuesta);
		}
		return resp;
	}
	/**
	 * Busca en la lista de respuestas las que no tienen el indicador fija=1.
	 * @param resp lista de respuestas
	 * @return lista de aquellas respuestas que tienen fija=0
	 */
	private List<Respuesta> recogerNoFijos(List<Respuesta> resp) {
		List<Respuesta> aRespuesta = new ArrayList<Respuesta>();
		for(Respuesta mRespuesta: resp) {
			if (!mRespuesta.isFija()) {
				aRespuesta.add(mRespuesta);
			}
		}
		return aRespuesta;
	}
	
	private List<Respuesta> ordenarListaAleatoriamente(List<Respuesta> aRespuesta) {
		Collections.shuffle(aRespuesta);
		return aRespuesta;
	}
	private List<Respuesta> sustituirOrdenados(List<Respuesta> resp, List<Respuesta> aRespuesta) {
		// Recorrer lista resp y si fija=0, meter arespuesta
		List<Respuesta> aPregunta = new ArrayList<Respuesta>();
		int pos =0;
		for(Respuesta mRespuesta: resp) {
			//  si fija =0, meter arespuesta
			if (!mRespuesta.isFija()) {
				// pos never runs past the end, since aRespuesta has one entry per non-fixed answer
				// in resp.
				aPregunta.add(aRespuesta.get(pos));
				pos ++;
			}
			else
				aPregunta.add(mRespuesta);
		}
		return aPregunta;
	}
}
