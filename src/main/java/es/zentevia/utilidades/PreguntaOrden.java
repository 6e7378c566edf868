/*
 * Reorders a survey question list so that fixed entries keep their positions while the other
 * entries are rearranged. reordenar first sorts the whole list in place with PreguntaComparable
 * and collects the non-fixed entries in that sorted order. It rearranges that sublist according to
 * the order keyword: by page then orden for PAGORDEN, or shuffled for ALEATORIO.
 * sustituirOrdenados then merges the sublist back into the non-fixed positions. The caller's list
 * stays sorted in place, and the merged result is a new list.
 */
package es.zentevia.utilidades;

import android.util.Log;

import es.zentevia.estructura.Campos_Encuesta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreguntaOrden {
    private static String tag ="es.zentevia.utilidades.PreguntaOrden";
	public List <Campos_Encuesta> reordenar(List<Campos_Encuesta> resp, String order) {
		// Collections reordenar los numerados fijos
		Collections.sort(resp, new PreguntaComparable());
		// componer arraylist
		List <Campos_Encuesta> aRespuesta = recogerNoFijos(resp);
		if (aRespuesta != null){
			// Keywords match case-insensitively, and order must not be null. Any keyword other
			// than PAGORDEN or ALEATORIO keeps the order from the first sort.
			if (order.equalsIgnoreCase("ORDEN")) {
				aRespuesta = ordenarListaPorOrden(aRespuesta);
			}
			else if (order.equalsIgnoreCase("PAGORDEN")) {
				aRespuesta = ordenarListaPorPagOrden(aRespuesta);
			}	
			else if (order.equalsIgnoreCase("ALEATORIO")) {
				aRespuesta = ordenarListaAleatoriamente(aRespuesta);
			}
			// sustituir en resp las respuestas ordenadas de aRespuesta
			resp = sustituirOrdenados(resp, aRespuesta);
			for(Campos_Encuesta mCamposEnc: resp) {
				Log.d(tag, "Final resp " + mCamposEnc.getPubpr() + " fija " + mCamposEnc.isFija());
			}			
		}
		return resp;
	}
	private List<Campos_Encuesta> recogerNoFijos(List<Campos_Encuesta> resp) {
		List<Campos_Encuesta> aRespuesta = new ArrayList<Campos_Encuesta>();
		for(Campos_Encuesta mCamposEnc: resp) {
			if (!mCamposEnc.isFija()) {
				Log.d(tag, "recogerNoFijos resp " + mCamposEnc.getPubpr() + " fija " + mCamposEnc.isFija());
				aRespuesta.add(mCamposEnc);
			}
		}
		return aRespuesta;
	}
	private List<Campos_Encuesta> ordenarListaPorOrden(List<Campos_Encuesta> aRespuesta) {
		// DEBE APARECER ORDENADO
		return aRespuesta;
	}
	private List<Campos_Encuesta> ordenarListaPorPagOrden(List<Campos_Encuesta> aRespuesta) {
		Collections.sort(aRespuesta, new PreguntaPagComparable());
		return aRespuesta;
	}
	private List<Campos_Encuesta> ordenarListaAleatoriamente(List<Campos_Encuesta> aRespuesta) {
		Log.d(tag, "PreguntaOrden.ordenarListaAleatoriamente");
		// The default random source is used, so each call can give a different order.
		Collections.shuffle(aRespuesta);
		return aRespuesta;
	}
	private List<Campos_Encuesta> sustituirOrdenados(List<Campos_Encuesta> resp, List<Campos_Encuesta> aRespuesta) {
		// Recorrer lista resp y si fija=0, meter arespuesta
		List<Campos_Encuesta> aPregunta = new ArrayList<Campos_Encuesta>();
		int pos =0;
		for(Campos_Encuesta mCamposEnc: resp) {
			Log.d(tag, "resp " + mCamposEnc.getPubpr() + " fija " + mCamposEnc.isFija());
			if (!mCamposEnc.isFija()) {
				// Each non-fixed slot takes the next rearranged entry in turn, while fixed entries
				// stay put. For example, sorted [A fixed, B, C fixed, D] with rearranged [D, B]
				// gives [A, D, C, B].
				aPregunta.add(aRespuesta.get(pos));
				pos ++;
			}
			else
				aPregunta.add(mCamposEnc);
		}
		return aPregunta;
	}
}
