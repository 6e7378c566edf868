/*
 * Helpers that return JavaScript snippets, either wrapped in a script tag by genScriptJS or, for
 * lists, as a bare array expression.
 */
package es.zentevia.preguntas;

import es.zentevia.estructura.Campos_Encuesta;

import java.util.List;

public class P_GeneradorHTML_JS {

	private static final String tag=P_GeneradorHTML_JS.class.getName();	
	public P_GeneradorHTML_JS() {
	}

	public String genScriptJS(String texto){
		return "<script>"+texto+"</script>";
	}
	
	public String genTouchStart(){
		String texto="document.addEventListener('touchstart', onTouchStart, false);";
		return genScriptJS(texto);
	}
	
	public String genJSList(String nombreLista, String alfa, List<String> array){

		// alfa comes first, then each list element in order, each escaped and single-quoted. For
		// example, alfa "a" and list ["b'c"] give new Array('a','b\'c').
		String texto="new Array('"+escJS(alfa)+"'";
		for(String a:array)
			texto+=",'"+escJS(a)+"'";
		texto+=")";
		
		return texto;
	}

	private static String escJS(String s){
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again.
		if(s==null) return null;
		// The list goes inside a double-quoted ontouchstart attribute, so '"' is written as \x22.
		return s.replace("\\","\\\\").replace("'","\\'").replace("\"","\\x22");
	}
	
	public String genJQAutocomplete(String id){
		String texto="$(function() {"+
				"$( \"#"+id+"\" ).combobox();"+
				"});";
		return genScriptJS(texto);
	}

	public String genIndicePreguntas(List <Campos_Encuesta> camposEncuesta){
		return "";
	}
	
	public String genPopUpList(String nombreLista, String alfa, List<String> array){
		return genJSList(nombreLista, alfa, array);
	}
	
	public String genFooter(int numQ, String empresa){
		return "";
	}
}
