/*
 * Builds the HTML for a countdown-timer question as two stickers: a collapsed one, hidden at
 * first, and an expanded one. Each sticker holds a stopwatch div whose data-timer attribute
 * carries the starting value. Clicking either sticker hides it and shows the other. The starting
 * value comes from the field config (default "60"), and a saved answer replaces it. Once the
 * question is answered, the expanded sticker leaves out its control buttons. The answer is kept in
 * the Respuesta stored under getPubrr(), and ids and the count class are suffixed with that key so
 * several timers on one page stay apart.
 */
package es.zentevia.preguntas;

import android.text.TextUtils;
import android.util.Log;

import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;

public class P_CountDownHTML {
	

	private static String tag = P_InfoHTML.class.getName();

	private String html = ""; 
	private String value;
	private Campos_Encuesta campo;
	

/**
 * Preconditions: val is non-null and the answer map has a non-null entry at getPubrr(). Because
 * setValue runs before the answered check, a non-empty val also counts as a saved answer. For
 * example, with config "90", val "" and no saved answer, data-timer is "90" and the buttons
 * appear; with val "45", data-timer is "45" and the buttons are omitted.
 */
public P_CountDownHTML(String titulo, Campos_Encuesta ce, String val){
	
	campo=ce;
	String fin = "60";
	
	if (ce.getConfig()!=null && ce.getConfig().length() > 0) {
		fin=ce.getConfig();
	}
	
	if(val.length()>0){
		setValue(val);
	}
	
	Respuesta r = (Respuesta) ce.getRespuestas().get(ce.getPubrr());
	
	// Con respuesta previa se muestra el tiempo guardado y sin botones de control
	boolean contestada = r.isContestada()&& r.getValor()!=null && r.getValor().length() != 0;
	if(contestada){
		fin = r.getValor();
	}
	// Encoded because fin is placed inside double-quoted data-timer attributes.
	fin = TextUtils.htmlEncode(fin);
	
	String min = "<div id=\"countdown_min"+ce.getPubrr()+"\" class=\"sticker\" " +
			"style=\"float:right;display:none;\" onClick=\"$('#countdown_max"+ce.getPubrr()+"').show();" +
				"$('#countdown_min"+ce.getPubrr()+"').hide();\"><img style=\"float:right;\" src=\"img/ic_fullscreen.png\"/>" +
					"<div style=\"width:10%;\"><div class=\"count"+ce.getPubrr()+" stopwatch\" style=\"width:100%;\" " +
						"data-timer=\""+fin+"\"></div></div></div>";
	
	String max;
	if(contestada){
		// The exit icon's onload calls countdown(pubrr), so the page's timer setup runs only after
		// this markup has loaded.
		max = "<div class=\"sticker\"><div id=\"countdown_max"+ce.getPubrr()+"\">"+
	    	"<div  style=\"float:left;\" onClick=\"$('#countdown_max"+ce.getPubrr()+"').hide();" +
	    		"$('#countdown_min"+ce.getPubrr()+"').show();\">" +
	    			"<img onload=\"countdown("+ce.getPubrr()+");\" src=\"img/ic_fullscreen_exit.png\"/></div>"+
	    "<div style=\"float:left;width:25%;\"  onClick=\"$('#countdown_max"+ce.getPubrr()+"').hide();" +
	    		"$('#countdown_min"+ce.getPubrr()+"').show();\"><div class=\"count"+ce.getPubrr()+" stopwatch\" " +
	    				"style=\"width:100%;\" data-timer=\""+fin+"\"></div></div>" +
		"</div></div><div class=\"clear\"></div>";
	}else{
		// Unanswered variant: adds start, pause, restart and finish buttons, with labels read from
		// string resources through the application context.
		max = "<div class=\"sticker\"><div id=\"countdown_max"+ce.getPubrr()+"\">"+
	    	"<div  style=\"float:left;\" onClick=\"$('#countdown_max"+ce.getPubrr()+"').hide();" +
	    		"$('#countdown_min"+ce.getPubrr()+"').show();\">" +
	    			"<img onload=\"countdown("+ce.getPubrr()+");\" src=\"img/ic_fullscreen_exit.png\"/></div>"+
	    "<div style=\"float:left;\"><button style=\"display:block;margin-left: auto;margin-right: auto;vertical-align: middle;\" " +
	    		"class=\"btn btn-success start\">"+ EnquestSurvey.applicationContext.getString(R.string.count_empezar)+
	    		"</button>"+
	    "<button style=\"display:block;margin-left: auto;margin-right: auto;vertical-align: middle;\" " +
	    		"class=\"btn btn-danger pause\">"+EnquestSurvey.applicationContext.getString(R.string.count_pausar)+"</button></div>"+
	    "<div style=\"float:left;width:25%;\"  onClick=\"$('#countdown_max"+ce.getPubrr()+"').hide();" +
	    		"$('#countdown_min"+ce.getPubrr()+"').show();\"><div class=\"count"+ce.getPubrr()+" stopwatch\" " +
	    				"style=\"width:100%;\" data-timer=\""+fin+"\"></div></div>" +
		"<div style=\"float:left;vertical-align: middle;\">"+
		"<button style=\"display:block;margin-left: auto;margin-right: auto;\" class=\"btn btn-info restart\">"+ EnquestSurvey.applicationContext.getString(R.string.count_reiniciar)+"</button>"+
		"<button style=\"display:block;margin-left: auto;margin-right: auto;\" class=\"btn btn-success stop\">"+EnquestSurvey.applicationContext.getString(R.string.count_finalizar)+"</button></div>"+
		"</div></div><div class=\"clear\"></div>";
	}
	
	// html starts empty, so it ends up holding the collapsed sticker followed by the expanded one.
	html += min + max;
	
}

	public String getHtml() {
		return html;
	}

	/**
	 * Marks both the answer and the field as answered, but only when an answer exists at
	 * getPubrr(); the value field is set either way.
	 */
	public void setValue(String v) {
		value = v;
		Respuesta r = (Respuesta) campo.getRespuestas().get(campo.getPubrr());
		if (r != null) {
			r.setValor(v);
			r.setContestada(true);
			campo.setContestada(true);
		}
	}

	/**
	 * Returns "" unless the field is visible and answered and its Respuesta is also flagged as
	 * answered.
	 */
	public String getValue() {
    	if (campo.isVisible() && campo.isContestada()) {
	    	Respuesta r = (Respuesta) campo.getRespuestas().get(campo.getPubrr());
	    	Log.d(tag, "getValue:" + r.getValor());
	    	if (r.isContestada()) {
	    		return r.getValor();
	    	}
    	}
		return "";
	}

}
