/*
 * Builds the HTML for a single-choice survey question from a Campos_Encuesta and keeps that
 * question's answer state in step with a stored string. Each constructor checks that the field is
 * visible, applies the saved value through setValue, adds any min/max hint to the title, and
 * orders the answers once, caching the order on the field. It then renders every visible answer
 * with its optional media and passes the pieces to campo.formarHTML. The first constructor uses
 * span-based layouts chosen by the response template, the second uses a table layout with col-xs
 * classes, and the third renders clickable word spans. getValue and setValue read and write the
 * same "key" or "key|free text" format against the field's answer map.
 */
package es.zentevia.preguntas;

import android.util.Log;

import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.utilidades.RespuestaComparable;
import es.zentevia.utilidades.RespuestaOrden;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The markup is produced once, during construction, and stored in html. Later changes to the
 * field's answers do not update it unless the caller builds a new instance or calls setHtml.
 */
public class P_GroupButtonHTML {

	/**
	 * Log tag used by the Log.d calls for media entries and hidden fields.
	 */
	private static String tag="es.zentevia.preguntas.P_GroupButtonHTML";

	/**
	 * Starts empty so each builder can append to it. It stays empty when the field is hidden or
	 * when the four-argument constructor gets a typeq other than "selectword".
	 */
	private String html="";

	/**
	 * The question being rendered, shared by every method. The constructors write the cached
	 * answer order and the answered flags into it, and getValue and setValue read and write its
	 * answer map.
	 */
	private Campos_Encuesta campo;


	private String value;


	/**
	 * Span-based renderer. The layout comes from campo.getPlantillaresp(): null, empty or "13"
	 * gives one full-width row per answer, "33" gives side-by-side columns sized by getSpanSize,
	 * and "48" gives two tiles per flex row. For any other template value respuestaF stays empty,
	 * so no answer markup is added.
	 */
	public P_GroupButtonHTML(String titulo, Campos_Encuesta pubpr, String valor) {
		campo=pubpr;
		String mintxt = "Min";
		String maxtxt = "Max";
		String pregunta=titulo;
		// A hidden field renders nothing and only logs. Its stored value is not applied either.
		if(campo.isVisible()) {
			// The stored value is applied before rendering so the saved answer comes out checked.
			// valor must not be null; an empty string applies nothing.
			if (valor.length()>0)
				setValue(valor);
			// The hint is added only when display is enabled and both texts are non-null. For
			// example, min "1" and max "5" give "Title (1-5)", min "1" alone gives "Title (Min
			// 1)", and max "5" alone gives "Title (Max 5)". When both texts are empty, nothing is
			// added.
			if(pubpr.isMostrarMaxMin() && pubpr.getMaxtxt()!=null && pubpr.getMintxt()!=null) {
				if (pubpr.getMaxtxt().length()>0&&pubpr.getMintxt().length()>0) {
					pregunta = pregunta+ " ("+ pubpr.getMintxt()+"-"+pubpr.getMaxtxt()+")";
				}else if(pubpr.getMintxt().length()>0 && pubpr.getMaxtxt().length()==0) {
					pregunta = pregunta+" ("+mintxt+" "+pubpr.getMintxt()+")";
				}else if(pubpr.getMintxt().length()==0 && pubpr.getMaxtxt().length()>0) {
					pregunta = pregunta+ " ("+maxtxt+" "+pubpr.getMaxtxt()+")";
				}
			}
			// The "trigger" class is added to each radio's class list when the field is a trigger,
			// and otherwise leaves only "inputs".
			String isTrigger="";
			if(pubpr.isTrigger()) {
				isTrigger="trigger";
			}

			// ORENADOR DE LAS RESPUESTAS		
			List<Respuesta> listaOrdenada =null;
			// The order is computed only on the first render and cached on the field with the
			// isOrdenado flag. Every later render of the same field reuses that exact list instead
			// of re-sorting.
			if(!campo.isOrdenado()) {
				listaOrdenada = new ArrayList<Respuesta>(campo.getRespuestas().values());
				// An explicit answer order given by the field takes precedence over the natural
				// sort from RespuestaComparable.
				if(campo.getOrdenrespuestas()!=null) {
					RespuestaOrden or = new RespuestaOrden();
					listaOrdenada = or.reordenar(listaOrdenada, campo.getOrdenrespuestas());
				}else {
					Collections.sort(listaOrdenada, new RespuestaComparable());
				}
				campo.setRespsOrdenadas(listaOrdenada);
				campo.setOrdenado(true);
			}else {
				listaOrdenada = campo.getRespsOrdenadas();
			}

			String respuestaS ="";
			// Position counter for template "48" only. It advances only in that branch, so in
			// other templates it stays at 1 and the close after the loop never fires.
			int contador=1;
			for (Respuesta r: listaOrdenada) {               	
				// Hidden answers produce no markup, but they still count in listaOrdenada.size(),
				// which is what getSpanSize divides by.
				if(r.isVisible()) {
					String diagonal = r.getLabel();

					String active="";
					if(r.isContestada()) {
						active="checked";
					}
					String multiMedia="";
					String respuestaF="";
					// Media for a single answer is looked up by the answer's key. A media entry
					// whose format is not video, image or audio still produces an empty span3
					// wrapper.
					Multimedia multiR = (Multimedia)campo.getMultimediaR().get(r.getPubrr());
					if(multiR!=null) {
						Log.d(tag, "MultiR "+multiR.toString());
						if(multiR.getFormato().equalsIgnoreCase("video")) {
							multiMedia+=new P_MultimediaVideoHTML(multiR.getUrlLocal()).getHtml();								
						}else if(multiR.getFormato().equalsIgnoreCase("image")){
							multiMedia+=new P_MultimediaImagenHTML(multiR.getUrlLocal(), 90.0F).getHtml();
						}else if(multiR.getFormato().equalsIgnoreCase("audio")){
							multiMedia+=new P_MultimediaAudioHTML(multiR.getUrlLocal(), Integer.toString(campo.getPubpr()), r.getPubrr()).getHtml();
						}
						// Template "48" adds vcenter so the media centres vertically beside the
						// label in its tile.
						if(campo.getPlantillaresp()!=null && campo.getPlantillaresp().equalsIgnoreCase("48")){
							multiMedia = "<div class=\"span3 vcenter\">"+multiMedia+"</div>";
						}else{
							multiMedia = "<div class=\"span3\">"+multiMedia+"</div>";
						}

					}
					if(campo.getPlantillaresp()==null || campo.getPlantillaresp().length()==0 || campo.getPlantillaresp().equalsIgnoreCase("13")){
						if(!r.isOtros()) {
							// All radios share the question key as their name, so the browser lets
							// only one of them be checked. Clicking passes the answer key as both
							// id and value to the page's getValue.
							respuestaF =  "<div id=\""+campo.getPubpr()+"\" class=\"row-fluid\" style=\"margin-top: 0px;margin-left: 0;\">"+multiMedia+"<div class=\"span12\"><label class=\"radio\"><input id=\""+ r.getPubrr() +"\" type=\"radio\" name=\""+ r.getPubpr() +"\" class=\"inputs "+isTrigger+"\" value=\"" + r.getPubrr() +"\" "+active+"" + " onClick=\"getValue(this.id, this.value);\"></input>"+ diagonal + "</label></div></div>";					
						}else {
							respuestaF =  "<div id=\""+campo.getPubpr()+"\" class=\"row-fluid\" style=\"margin-top: 0px;margin-left: 0;\">"+multiMedia+"<div class=\"span12\"><label class=\"radio\"><input id=\""+ r.getPubrr() +"\" type=\"radio\" name=\""+ r.getPubpr() +"\" class=\"inputs "+isTrigger+"\" value=\"" + r.getPubrr() +"\" "+active+"" + " onClick=\"getValue(this.id, this.value);\"></input>"+ diagonal + "</label></div></div>";
							// An "other" answer gets an extra free-text box with id "t-" plus the
							// answer key, which keeps it apart from the radio whose id is the bare
							// key. The box and its wrapper are visible only when the answer is
							// already marked, and the saved text is escaped before going into the
							// value attribute.
							respuestaF+= "<div id=\"div1-"+r.getPubrr()+"\" class=\"row-fluid\" style=\"margin-top: 0px;margin-left: 0;"+(r.isContestada()?"display:block":"display:none")+"\"><div id=\"div2-"+r.getPubrr()+"\" class=\"span12\"><label>"+EnquestSurvey.applicationContext.getString(R.string.txt_otros_optional)+"<input type=\"text\" id=\"t-"+ r.getPubrr() +"\" name=\""+ r.getPubpr() +"\" value=\"" + escaparAtributo(r.getTextoOtros()) +"\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" style=\""+(r.isContestada()?"display:block":"display:none")+"\"/></label></div></div>";							
						}
					}else if(campo.getPlantillaresp() != null && campo.getPlantillaresp().equalsIgnoreCase("33")) {
						if(!r.isOtros()) {
							// Each answer becomes a column whose span is 12 divided by the answer
							// count. For example, 4 answers give span3 each.
							respuestaF =  "<div id=\""+campo.getPubpr()+"\" class=\"span"+getSpanSize(listaOrdenada.size())+"\" style=\"margin-top: 10px;margin-left: 0;min-width: 50px;\">"+multiMedia+"<div class=\"span12\"><label class=\"radio\"><input id=\""+ r.getPubrr() +"\" type=\"radio\" name=\""+ r.getPubpr() +"\" class=\"inputs "+isTrigger+"\" value=\"" + r.getPubrr() +"\" "+active+"" + " onClick=\"getValue(this.id, this.value);\"></input>"+ diagonal + "</label></div></div>";					
						}else {
							respuestaF =  "<div id=\""+campo.getPubpr()+"\" class=\"span"+getSpanSize(listaOrdenada.size())+"\" style=\"margin-top: 10px;margin-left: 0;min-width: 50px;\">"+multiMedia+"<div class=\"span12\"><label class=\"radio\"><input id=\""+ r.getPubrr() +"\" type=\"radio\" name=\""+ r.getPubpr() +"\" class=\"inputs "+isTrigger+"\" value=\"" + r.getPubrr() +"\" "+active+"" + " onClick=\"getValue(this.id, this.value);\"></input>"+ diagonal + "</label></div></div>";
							respuestaF+= "<div id=\"div1-"+r.getPubrr()+"\" class=\"span"+getSpanSize(listaOrdenada.size())+"\" style=\"margin-top: 10px;margin-left: 0;min-width: 50px;"+(r.isContestada()?"display:block":"display:none")+"\"><div id=\"div2-"+r.getPubrr()+"\" class=\"span12\"><input type=\"text\" id=\"t-"+ r.getPubrr() +"\" name=\""+ r.getPubpr() +"\" value=\"" + escaparAtributo(r.getTextoOtros()) +"\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" style=\""+(r.isContestada()?"display:block":"display:none")+"\"/></div></div>";							
						}
					}else if(campo.getPlantillaresp() != null && campo.getPlantillaresp().equalsIgnoreCase("33")) {
						if(!r.isOtros()) {
							respuestaF =  "<div id=\""+campo.getPubpr()+"\" class=\"span"+getSpanSize(listaOrdenada.size())+"\" style=\"margin-top: 10px;margin-left: 0;min-width: 75px;text-align: center;\">"+multiMedia+"<div class=\"span12\"><input id=\""+ r.getPubrr() +"\" style=\"margin: 0 auto;\" type=\"radio\" name=\""+ r.getPubpr() +"\" class=\"inputs "+isTrigger+"\" value=\"" + r.getPubrr() +"\" "+active+"" + " onClick=\"getValue(this.id, this.value);\"></input></div><div class=\"span12\" style=\"text-align:center;\" >"+ diagonal + "</div></div>";					
						}else {
							respuestaF =  "<div id=\""+campo.getPubpr()+"\" class=\"span"+getSpanSize(listaOrdenada.size())+"\" style=\"margin-top: 10px;margin-left: 0;min-width: 75px;text-align: center;\">"+multiMedia+"<div class=\"span12\"><input id=\""+ r.getPubrr() +"\" style=\"margin: 0 auto;\" type=\"radio\" name=\""+ r.getPubpr() +"\" class=\"inputs "+isTrigger+"\" value=\"" + r.getPubrr() +"\" "+active+"" + " onClick=\"getValue(this.id, this.value);\"></input></div><div class=\"span12\" style=\"text-align:center;\" >"+ diagonal + "</div></div>";
							respuestaF+= "<div id=\"div1-"+r.getPubrr()+"\" class=\"span"+getSpanSize(listaOrdenada.size())+"\" style=\"margin-top: 10px;margin-left: 0;min-width: 75px;text-align: center;"+(r.isContestada()?"display:block":"display:none")+"\"><div id=\"div2-"+r.getPubrr()+"\" class=\"span12\"><input type=\"text\" style=\"margin: 0 auto;\" id=\"t-"+ r.getPubrr() +"\" name=\""+ r.getPubpr() +"\" value=\"" + escaparAtributo(r.getTextoOtros()) +"\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" style=\""+(r.isContestada()?"display:block":"display:none")+"\"/></div></div>";							
						}						
					}else if(campo.getPlantillaresp()!=null && campo.getPlantillaresp().equalsIgnoreCase("48")) {
						// Dos respuestas por fila: se abre la fila en las impares y se cierra en las pares
						int mod = contador%2;
						// Odd positions open a new row. The matching close is at the following
						// even position, or after the loop for a last odd answer.
						if(mod!=0) {
							respuestaF = "<div class=\"row-fluid  flex-container\">";
						}
						// With media, the whole bordered tile is the click target: its onclick
						// calls marcarRespuestaColor and marcarRespuestaRadio with the answer and
						// question keys, and the radio inside is hidden. A marked answer gets the
						// tinted background.
						if(multiMedia.length()>0){
							String backGround = "";
							if(r.isContestada()){
								backGround = "background-color: #fadecc;";
							}
						if(!r.isOtros()) {
							respuestaF += "<div id=\"marca"+ r.getPubrr() +"\" class=\"span6 flex-item\" style=\"margin: 2px;min-width: 50px;border:1px solid #E55A00;padding: 2px;"+backGround+"\" onclick=\"marcarRespuestaColor();marcarRespuestaRadio('"+r.getPubrr()+"', '"+r.getPubpr()+"');\">"+multiMedia+"<div class=\"span9 vcenter\" style=\"margin-left: 0;\"><label class=\"radio\" style=\"font-size: 13px;margin-left: 0;line-height: 13px;text-align : left!important;padding-left:1px!important;\"><input id=\""+ r.getPubrr() +"\" type=\"radio\" name=\""+ r.getPubpr() +"\" class=\"inputs "+isTrigger+"\" value=\"" + r.getPubrr() +"\" "+active+"" +" style=\"display:none\"></input>"+ r.getLabel() + "</label></div></div>";
						}else {
							respuestaF += "<div id=\"marca"+ r.getPubrr() +"\" class=\"span6 flex-item\" style=\"margin: 2px;min-width: 50px;border:1px solid #E55A00;padding: 2px;"+backGround+"\" onclick=\"marcarRespuestaColor();marcarRespuestaRadio('"+r.getPubrr()+"', '"+r.getPubpr()+"');\">"+multiMedia+"<div class=\"span9 vcenter\" style=\"margin-left: 0;\"><label class=\"radio\" style=\"font-size: 13px;margin-left: 0;line-height: 13px;text-align : left!important;padding-left:1px!important;\"><input id=\""+ r.getPubrr() +"\" type=\"radio\" name=\""+ r.getPubpr() +"\" class=\"inputs "+isTrigger+"\" value=\"" + r.getPubrr() +"\" "+active+"" +" style=\"display:none\"></input>"+ r.getLabel() + "</label></div></div>";
							String display= "display:none";
							if(r.isContestada()){
								display= "display:block";
							}
							respuestaF+= "<div id=\"div1-"+r.getPubrr()+"\" class=\"span6\" style=\"margin-top: 10px;margin-left: 0;min-width: 50px;"+display+"\"><div id=\"div2-"+r.getPubrr()+"\" class=\"span12\"><input type=\"text\" id=\"t-"+ r.getPubrr() +"\" name=\""+ r.getPubpr() +"\" value=\"" + escaparAtributo(r.getTextoOtros()) +"\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" style=\""+display+"\"/></div></div>";							
						}
						}else {
							// Without media, template "48" falls back to a span6 column with a
							// visible radio that calls getValue directly.
							if(!r.isOtros()) {
								respuestaF += "<div id=\""+ campo.getPubpr() + "\" class=\"span6\" style=\"margin-top: 10px;margin-left: 0;min-width: 50px;\">"+multiMedia+"<div class=\"span12\"><label class=\"radio\"><input id=\""+ r.getPubrr() +"\" type=\"radio\" name=\""+ r.getPubpr() +"\" class=\"inputs "+isTrigger+"\" value=\"" + r.getPubrr() +"\" "+active+"" + " onClick=\"getValue(this.id, this.value);\"></input>"+ r.getLabel() + "</label></div></div>";					
							}else {
								respuestaF += "<div id=\""+ campo.getPubpr() + "\" class=\"span6\" style=\"margin-top: 10px;margin-left: 0;min-width: 50px;\">"+multiMedia+"<div class=\"span12\"><label class=\"radio\"><input id=\""+ r.getPubrr() +"\" type=\"radio\" name=\""+ r.getPubpr() +"\" class=\"inputs "+isTrigger+"\" value=\"" + r.getPubrr() +"\" "+active+"" + " onClick=\"getValue(this.id, this.value);\"></input>"+ r.getLabel() + "</label></div></div>";
								String display= "display:none";
								if(r.isContestada()){
									display= "display:block";
								}
								respuestaF+= "<div id=\"div1-"+r.getPubrr()+"\" class=\"span6\" style=\"margin-top: 10px;margin-left: 0;min-width: 50px;"+display+"\"><div id=\"div2-"+r.getPubrr()+"\" class=\"span12\"><label>"+EnquestSurvey.applicationContext.getString(R.string.txt_otros_optional)+"<input type=\"text\" id=\"t-"+ r.getPubrr() +"\" name=\""+ r.getPubpr() +"\" value=\"" + escaparAtributo(r.getTextoOtros()) +"\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" style=\""+display+"\"/></label></div></div>";							

							}
						}

						if(mod==0) {
							respuestaF +="</div>";
						}
						contador++;
					}
					// respuestaF is reset for every answer, so each pass appends only that
					// answer's fragment.
					respuestaS+=respuestaF;		

				}
			}

			// An odd number of answers in template "48" leaves the last row open.
			if(contador%2==0) {
				// For example, with three visible answers, positions 1 and 3 open rows and
				// position 2 closes one. contador ends at 4, which is even, so the third row is
				// closed here.
				respuestaS+="</div>";
			}

			String multiMedia="";
			// Question-level media goes above the answers. Images here use the single-argument
			// image builder, while answer images use the one that takes 90.0F.
			if(campo.multimediaP.size()>0) {
				String multiF="";
				for(int sc=0;sc<campo.multimediaP.size();sc++) {
					Multimedia multi = (Multimedia)campo.multimediaP.get(sc);
					Log.d(tag, "Multimedio "+multi.toString());
					if(multi.getFormato().equalsIgnoreCase("video")) {
						multiF+=new P_MultimediaVideoHTML(multi.getUrlLocal()).getHtml();								
					}else if(multi.getFormato().equalsIgnoreCase("image")){
						multiF+=new P_MultimediaImagenHTML(multi.getUrlLocal()).getHtml();
					}else if(multi.getFormato().equalsIgnoreCase("audio")){
						multiF+=new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(campo.getPubpr()), "").getHtml();
					}

				}
				multiMedia = "<div class=\"span12 fotoMult\">"+multiF+"</div>";
			}				
			// Required fields get the "wellOb" class and optional ones get "wellNoOb". The class
			// is passed to formarHTML, which builds the surrounding box.
			String obligatory= "wellNoOb";
			if(campo.isRequired()){
				obligatory = "wellOb";						
			}
			// formarHTML combines the title, class, title with hint, answer markup and media. Its
			// result is appended to html rather than assigned.
			html += campo.formarHTML(pubpr.getTitulo(),obligatory, pregunta, "", respuestaS, multiMedia);

		}else
		{
			Log.d(tag, campo.getType() +" "+ campo.getPubpr()+" not visible!");
		}
	}// end Constructor	
	/**
	 * Integer share of a 12-column grid, floored and then raised to at least 1. For example, 5
	 * answers give 12/5 = 2, and 13 answers give 0, which becomes 1. It is only called inside the
	 * answer loop, so size is at least 1 there.
	 */
	private int getSpanSize(int size) {
		int spanR =12/size;
		if(spanR<1){
			spanR=1;
		}
		return spanR;		
	}
	/**
	 * Table-based renderer using col-xs/col-sm/col-md classes. Each answer is a clickable row with
	 * the label on the left and the radio on the right. The flow is the same as in the first
	 * constructor: visibility check, saved value, hint, cached order, then formarHTML.
	 */
	public P_GroupButtonHTML(String titulo, Campos_Encuesta pubpr, String valor, int muestraOtros) {
		campo=pubpr;
		String mintxt = "Min";
		String maxtxt = "Max";
		String pregunta=titulo;
		if(campo.isVisible()) {
			if (valor.length()>0)
				setValue(valor);
			if(pubpr.isMostrarMaxMin() && pubpr.getMaxtxt()!=null && pubpr.getMintxt()!=null) {
				if (pubpr.getMaxtxt().length()>0&&pubpr.getMintxt().length()>0) {
					pregunta = pregunta+ " ("+ pubpr.getMintxt()+"-"+pubpr.getMaxtxt()+")";
				}else if(pubpr.getMintxt().length()>0 && pubpr.getMaxtxt().length()==0) {
					pregunta = pregunta+" ("+mintxt+" "+pubpr.getMintxt()+")";
				}else if(pubpr.getMintxt().length()==0 && pubpr.getMaxtxt().length()>0) {
					pregunta = pregunta+ " ("+maxtxt+" "+pubpr.getMaxtxt()+")";
				}
			}
			String isTrigger="";
			if(pubpr.isTrigger()) {
				isTrigger="trigger";
			}

			// ORENADOR DE LAS RESPUESTAS		
			List<Respuesta> listaOrdenada =null;
			if(!campo.isOrdenado()) {
				listaOrdenada = new ArrayList<Respuesta>(campo.getRespuestas().values());
				if(campo.getOrdenrespuestas()!=null) {
					RespuestaOrden or = new RespuestaOrden();
					listaOrdenada = or.reordenar(listaOrdenada, campo.getOrdenrespuestas());
				}else {
					Collections.sort(listaOrdenada, new RespuestaComparable());
				}
				campo.setRespsOrdenadas(listaOrdenada);
				campo.setOrdenado(true);
			}else {
				listaOrdenada = campo.getRespsOrdenadas();
			}

			String respuestaS ="";
			for (Respuesta r: listaOrdenada) {               	
				if(r.isVisible()) {
					String diagonal = r.getLabel();
					String active="";
					if(r.isContestada()) {
						active="checked";
					}
					String multiMedia="";
					// The label cell's width depends on whether media is shown. Label 11 plus
					// radio 1 fills 12 columns, and with media the split is media 2, label 9 and
					// radio 1.
					String colP="col-xs-11 col-sm-11 col-md-11";
					String respuestaF="";
					Multimedia multiR = (Multimedia)campo.getMultimediaR().get(r.getPubrr());
					if(multiR!=null) {
						Log.d(tag, "MultiR "+multiR.toString());
						if(multiR.getFormato().equalsIgnoreCase("video")) {
							multiMedia+=new P_MultimediaVideoHTML(multiR.getUrlLocal()).getHtml();								
						}else if(multiR.getFormato().equalsIgnoreCase("image")){
							multiMedia+=new P_MultimediaImagenHTML(multiR.getUrlLocal(), 90.0F).getHtml();
						}else if(multiR.getFormato().equalsIgnoreCase("audio")){
							multiMedia+=new P_MultimediaAudioHTML(multiR.getUrlLocal(), Integer.toString(campo.getPubpr()), r.getPubrr()).getHtml();
						}
						// When media markup was produced, it is placed in its own table cell ahead
						// of the label and the label cell is narrowed to 9 columns.
						if(multiMedia!="") {
							multiMedia = "<td class=\"col-xs-2 col-sm-2 col-md-2\"><div class=\"col-xs-12 col-sm-12 col-md-12\">"+multiMedia+"</div></td>";
							colP="col-xs-9 col-sm-9 col-md-9";
						}else {
							colP="col-xs-11 col-sm-11 col-md-11";
							multiMedia="";
						}

					}
					// A marked answer's row is drawn with a grey background and bold text. The
					// onclick on the row lets page script move this highlight.
					String escogido="";
					if(r.isContestada()) {
						escogido = "background-color: #E6E6E6 !important; font-weight: bold;";
					}else {
						escogido = "";
					}
					// Clicking anywhere on the row calls marcarRespuestaRadio and then
					// marcarRespuestaColor. The radio inside also has its own getValue handler.
					if(!r.isOtros()){
						respuestaF =  "<div class=\"row\" style=\""+escogido+"\" id=\"marca"+r.getPubrr()+"\" onclick=\"marcarRespuestaRadio('"+r.getPubrr()+"', '"+r.getPubpr()+"'); marcarRespuestaColor()\"><div class=\"col-xs-12 col-sm-12 col-md-12\" style=\"border-bottom: 1px solid #d7d7d7; padding-top: 10px; padding-bottom: 10px\"><div class=\"row\"><table><tr>"+ multiMedia +"<td valign=\"middle\" class=\""+colP+"\"><div class=\"col-xs-12 col-sm-12 col-md-12\"><div style=\"color: #808080 !important; font-family: nuevaFuente, Arial\">" + diagonal + "</div></div></td><td valign=\"middle\" class=\"col-xs-1 col-sm-1 col-md-1\"><div class=\"\"><input id=\""+ r.getPubrr() +"\" type=\"radio\" name=\""+ r.getPubpr() +"\" class=\"inputs "+isTrigger+"\" value=\"" + r.getPubrr() +"\" "+active+"" + " onClick=\"getValue(this.id, this.value);\"></input><label for=\""+ r.getPubrr() +"\" class=\"radioCheck\"></label></div></td></tr></table></div></div></div>";					
					}else {
						// Here the outer row and the column div are left open on purpose. The
						// free-text block that follows is nested inside the same clickable row,
						// and the trailing "</div></div>" closes both.
						respuestaF =  "<div class=\"row \" style=\""+escogido+"\" id=\"marca"+r.getPubrr()+"\" onclick=\"marcarRespuestaRadio('"+r.getPubrr()+"', '"+r.getPubpr()+"'); marcarRespuestaColor()\"><div class=\"col-xs-12 col-sm-12 col-md-12\" style=\"border-bottom: 1px solid #d7d7d7; padding-top: 10px; padding-bottom: 10px\"><div id=\""+campo.getPubpr()+"\" class=\"row\"><table><tr>"+ multiMedia +"<td valign=\"middle\" class=\""+colP+"\"><div class=\"col-xs-11 col-sm-11 col-md-11\"><div style=\"color: #808080 !important; font-family: nuevaFuente, Arial\">" + diagonal + "</div></div></td><td valign=\"middle\" class=\"col-xs-1 col-sm-1 col-md-1\"><div class=\"\"><input id=\""+ r.getPubrr() +"\" type=\"radio\" name=\""+ r.getPubpr() +"\" class=\"inputs "+isTrigger+"\" value=\"" + r.getPubrr() +"\" "+active+"" + " onClick=\"getValue(this.id, this.value);\"></input><label for=\""+ r.getPubrr() +"\" class=\"radioCheck\"></label></div></td></tr></table></div>";
						respuestaF+= "<div id=\"div1-"+r.getPubrr()+"\" class=\"row\" style=\"margin-top: 10px;"+(r.isContestada()?"display:block":"display:none")+"\"><div id=\"div2-"+r.getPubrr()+"\" class=\"col-xs-9 col-sm-9 col-md-9\" style=\"margin-top: 10px;\"><input type=\"text\" id=\"t-"+ r.getPubrr() +"\" name=\""+ r.getPubpr() +"\" value=\"" + escaparAtributo(r.getTextoOtros()) +"\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs form-control input-lg col-xs-12 col-sm-12 col-md-12\" style=\""+(r.isContestada()?"display:block":"display:none")+"\"/>\t\t</div>\t  </div>";
						respuestaF+="</div></div>";
					}

					respuestaS+=respuestaF;		
				}
			}

			String multiMedia="";
			if(campo.multimediaP.size()>0) {
				String multiF="";
				for(int sc=0;sc<campo.multimediaP.size();sc++) {
					Multimedia multi = (Multimedia)campo.multimediaP.get(sc);
					if(multi.getFormato().equalsIgnoreCase("video")) {
						multiF+=new P_MultimediaVideoHTML(multi.getUrlLocal()).getHtml();								
					}else if(multi.getFormato().equalsIgnoreCase("image")){
						multiF+=new P_MultimediaImagenHTML(multi.getUrlLocal()).getHtml();
					}else if(multi.getFormato().equalsIgnoreCase("audio")){
						multiF+=new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(campo.getPubpr()), "").getHtml();
					}

				}
				multiMedia = "<div class=\"col-xs-12 col-sm-12 col-md-12 fotoMult\">"+multiF+"</div>";
			}				
			String obligatory= "wellNoOb";
			if(campo.isRequired()){
				obligatory = "wellOb";						
			}
			html += campo.formarHTML(pubpr.getTitulo(),obligatory, pregunta, "", respuestaS, multiMedia);

		}else
		{
			Log.d(tag, campo.getType() +" "+ campo.getPubpr()+" not visible!");
		}
	}// end Constructor	

	/**
	 * Only "selectword" (any case) produces output. Any other typeq leaves html empty and does not
	 * apply valor.
	 */
	public P_GroupButtonHTML(String titulo, Campos_Encuesta pubpr, String valor, String typeq) {
		// campo is set before the type check so that getValue and setValue can use the field even
		// when nothing is rendered.
		campo=pubpr;

		if(typeq.equalsIgnoreCase("selectword")) {
			generateSelectWord(titulo, pubpr, valor);
		}
	}// end Constructor	

	/**
	 * Renders the answers as a run of inline spans in one paragraph, each span labelled and
	 * clickable. It follows the same order of steps as the other renderers: visibility check,
	 * saved value, hint, cached order, question media, and formarHTML.
	 */
	private void generateSelectWord(String titulo, Campos_Encuesta pubpr, String valor) {
		String mintxt = "Min";
		String maxtxt = "Max";
		String pregunta=titulo;
		if(campo.isVisible()) {
			if (valor.length()>0)
				setValue(valor);
			if(pubpr.isMostrarMaxMin() && pubpr.getMaxtxt()!=null && pubpr.getMintxt()!=null) {
				if (pubpr.getMaxtxt().length()>0&&pubpr.getMintxt().length()>0) {
					pregunta = pregunta+ " ("+ pubpr.getMintxt()+"-"+pubpr.getMaxtxt()+")";
				}else if(pubpr.getMintxt().length()>0 && pubpr.getMaxtxt().length()==0) {
					pregunta = pregunta+" ("+mintxt+" "+pubpr.getMintxt()+")";
				}else if(pubpr.getMintxt().length()==0 && pubpr.getMaxtxt().length()>0) {
					pregunta = pregunta+ " ("+maxtxt+" "+pubpr.getMaxtxt()+")";
				}
			}
			pubpr.isTrigger();

			// ORENADOR DE LAS RESPUESTAS
			List<Respuesta> listaOrdenada =null;
			if(!campo.isOrdenado()) {
				listaOrdenada = new ArrayList<Respuesta>(campo.getRespuestas().values());
				if(campo.getOrdenrespuestas()!=null) {
					RespuestaOrden or = new RespuestaOrden();
					listaOrdenada = or.reordenar(listaOrdenada, campo.getOrdenrespuestas());
				}else {
					Collections.sort(listaOrdenada, new RespuestaComparable());
				}
				campo.setRespsOrdenadas(listaOrdenada);
				campo.setOrdenado(true);
			}else {
				listaOrdenada = campo.getRespsOrdenadas();
			}

			String respuestaS ="";
			for (Respuesta r: listaOrdenada) {               	
				if(r.isVisible()) {
					// Answer media is wrapped in a span3 div only when a media entry exists for
					// the answer. A label without media is followed only by a space.
					String multiMedia="";
					Multimedia multiR = (Multimedia)campo.getMultimediaR().get(r.getPubrr());

					if(multiR!=null) {
						Log.d(tag, "MultiR "+multiR.toString());
						multiMedia="<div class=\"span3\">";
						if(multiR.getFormato().equalsIgnoreCase("video")) {
							multiMedia+=new P_MultimediaVideoHTML(multiR.getUrlLocal()).getHtml();								
						}else if(multiR.getFormato().equalsIgnoreCase("image")){
							multiMedia+=new P_MultimediaImagenHTML(multiR.getUrlLocal(), 90.0F).getHtml();
						}else if(multiR.getFormato().equalsIgnoreCase("audio")){
							multiMedia+=new P_MultimediaAudioHTML(multiR.getUrlLocal(), Integer.toString(campo.getPubpr()), r.getPubrr()).getHtml();
						}
						multiMedia+="</div>";
					}
					// A marked word is highlighted with a lime background. The span's id and class
					// are the answer key and the question key, and clicking passes the id twice to
					// getValue.
					if(r.isContestada())
					{
						respuestaS+="<span id=\""+r.getPubrr()+"\" style=\"background-color:lime;padding-left:5px;padding-right:5px;\" "
								+ "class=\""+r.getPubpr()+"\" onClick=\"getValue(this.id, this.id);\">"+r.getLabel()
								+" " + multiMedia +"</span>";
					}else
					{
						respuestaS+="<span id=\""+r.getPubrr()+"\" style=\"padding-left:5px;padding-right:5px;\" "
								+ "class=\""+r.getPubpr()+"\" onClick=\"getValue(this.id, this.id);\">"+r.getLabel()
								+" " + multiMedia +"</span>";
					}
				}
			}
			String multiMedia="";
			if(pubpr.multimediaP.size()>0) {
				String multiF="";
				for(int sc=0;sc<pubpr.multimediaP.size();sc++) {
					Multimedia multi = (Multimedia)pubpr.multimediaP.get(sc);
					if(multi.getFormato().equalsIgnoreCase("video")) {
						multiF+=new P_MultimediaVideoHTML(multi.getUrlLocal()).getHtml();								
					}else if(multi.getFormato().equalsIgnoreCase("image")){
						multiF+=new P_MultimediaImagenHTML(multi.getUrlLocal()).getHtml();
					}else if(multi.getFormato().equalsIgnoreCase("audio")){
						multiF+=new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(pubpr.getPubpr()), "").getHtml();
					}

				}
				multiMedia = "<div class=\"span12 fotoMult\">"+multiF+"</div>";
			}
			String obligatory= "wellNoOb";
			if(campo.isRequired()){
				obligatory = "wellOb";						
			}
			// The spans are wrapped in one paragraph so they flow as inline text inside the
			// formarHTML box.
			html += campo.formarHTML(pubpr.getTitulo(),obligatory, pregunta, "", "<p>"+respuestaS+"</p>", multiMedia);

		}else
		{
			Log.d(tag, campo.getType() +" "+ campo.getPubpr()+" not visible!");
		}
	}

	// Escapa el texto libre para usarlo dentro de un atributo HTML entre comillas dobles
	private static String escaparAtributo(String texto) {
		// "&" must be replaced first. Done last, the "&quot;" produced for a quote would turn into
		// "&amp;quot;". A null text becomes "".
		if (texto == null) return "";
		return texto.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}



	/**
	 * Returns "" unless the field is visible and marked as answered. Otherwise it returns the
	 * marked answer's valor, with "|" and its free text appended for an "other" answer, for
	 * example "12|blue". That is the same format setValue parses.
	 */
	public String getValue() {
		String result="";
		if(campo.isVisible()) {
			if (campo.isContestada()){
				// The map is scanned without stopping. If several answers are marked, the one met
				// last in the map's iteration order wins.
				for (Respuesta r: campo.getRespuestas().values()) {               	
					if(r.isContestada()) {
						result = r.getValor();
						if(r.isOtros()) {
							result+="|"+r.getTextoOtros();
						}

					}
				}
			}
		}
		return result;
	}

	/**
	 * Marks the answer whose map key equals the value, or equals the part before the first "|",
	 * together with the field. Answers that were already marked are not cleared. A key that is not
	 * in the map changes nothing. Must be called after campo is set.
	 */
	public void setValue(String result){
		// En el caso de que la respuesta este combinada es necesario hacer un split
		// para separar el dato del texto de otros

		Respuesta  r = null;

		if(result.contains("|")) {			
			// The pipe is escaped because split takes a regex. For example, "12|blue" gives key
			// "12" and text "blue", while "12|a|b" keeps only "a" as the text.
			String[] resultado = result.split("\\|");
			r =  (Respuesta)campo.getRespuestas().get(resultado[0]);		
			if(r != null){
				r.setValor(resultado[0]);
				r.setContestada(true);
				campo.setContestada(true);
				// split drops trailing empty strings, so "12|" gives a one-element array. In that
				// case the answer is marked and its existing free text is left unchanged.
				if (resultado.length>1) {
					r.setTextoOtros(resultado[1]);
				}
			}
		}
		else {
			// A plain key with no pipe marks that answer and leaves its free text untouched.
			r = (Respuesta)campo.getRespuestas().get(result);		
			if(r != null){
				r.setValor(result);
				r.setContestada(true);
				campo.setContestada(true);
			}
		}
	}

	/**
	 * Returns the markup built by the constructor, or "" when nothing was rendered.
	 */
	public String getHtml(){
		return html;
	}

	/**
	 * Replaces the built markup outright. The answer state on campo is not affected.
	 */
	public void setHtml(String html){
		this.html = html;
	}


}
