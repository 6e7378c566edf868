/*
 * Builds the HTML and popup script for a single-choice question rendered as a select list, from a
 * Campos_Encuesta and its map of Respuesta objects. Each constructor applies a stored value
 * through setValue, orders the answers once and caches that order on the field, and picks a
 * default selection. It then emits one option per visible answer, a text input for each free-text
 * answer, and any question multimedia, and passes the pieces to campo.formarHTML. Answer state
 * lives on the shared Respuesta objects, so construction, setValue and getValue all read and
 * change the same data, exchanging values in the form "key" or "key|text".
 */
package es.zentevia.preguntas;

import android.text.TextUtils;
import android.util.Log;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.utilidades.RespuestaComparable;
import es.zentevia.utilidades.RespuestaOrden;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class P_AutocompleteHTML {
	/**
	 * Log tag for the debug messages written by getValue and setValue.
	 */
	private static String tag="es.zentevia.preguntas.P_AutocompleteHTML";
	private String value;
	private String html;
	/**
	 * Produces the touch handler, autocomplete and popup-list snippets embedded in the markup.
	 */
	private P_GeneradorHTML_JS genHTML_JS;
	/**
	 * The question being rendered; its Respuesta objects are changed in place by construction and
	 * by setValue.
	 */
	private Campos_Encuesta campo;
	/**
	 * Popup-list script for the visible answer labels; stays null when the field is not visible,
	 * just as html stays empty.
	 */
	private String script;
	
	/**
	 * When campo is not visible nothing is rendered and getHtml returns "". valor must not be
	 * null, since its length is read before anything else.
	 */
	public P_AutocompleteHTML(String label, Campos_Encuesta campo, String valor){
		this.genHTML_JS=new P_GeneradorHTML_JS();
		this.html="";
		this.campo=campo;
		if(campo.isVisible()){

			// Applied before ordering and default selection, so a stored answer takes precedence
			// over the default chosen below.
			if(valor.length()>0){
				setValue(valor);
			}

			// Appends the text limits to the label, and only when both limits are non-null; e.g.
			// min "1" and max "5" give "Label (1-5)", min "1" with an empty max gives "Label (Min
			// 1)", and two empty limits add nothing.
			if(campo.getMaxtxt()!=null && campo.getMintxt()!=null){
				if(campo.getMaxtxt().length()>0 && campo.getMintxt().length()>0){
					label=label+" ("+campo.getMintxt()+"-"+campo.getMaxtxt()+")";
				} else if(campo.getMintxt().length()>0 && campo.getMaxtxt().length()==0){
					label=label+" (Min "+campo.getMintxt()+")";
				} else if(campo.getMintxt().length()==0 && campo.getMaxtxt().length()>0){
					label=label+" (Max "+campo.getMaxtxt()+")";
				}

			}

			List<Respuesta> lista_respuestas=null;
			// The order is computed once per field and cached through setRespsOrdenadas and
			// setOrdenado, so later renders of the same field reuse it instead of sorting again.
			// An explicit ordenrespuestas order takes priority over the comparator. The map values
			// are copied into a new list first, so sorting does not touch the map.
			if(!campo.isOrdenado()){
				lista_respuestas= new ArrayList<Respuesta>(campo.getRespuestas().values());
				if(campo.getOrdenrespuestas()!=null){
					RespuestaOrden ro= new RespuestaOrden();
					lista_respuestas=ro.reordenar(lista_respuestas, campo.getOrdenrespuestas());
				}else{
					Collections.sort(lista_respuestas, new RespuestaComparable());
				}
				campo.setRespsOrdenadas(lista_respuestas);
				campo.setOrdenado(true);
			}else{
				lista_respuestas=campo.getRespsOrdenadas();
			}

			String lista_opciones="";
			List<String> lista_respuestas_visibles= new ArrayList<String>();
			int anyadidaBlank=0;
			boolean empty=false;
			// Clears the answered flag on hidden answers so they cannot stay selected. It also
			// records whether any visible answer is already answered; empty ends up true in that
			// case, which switches off the default selection below.
			for(Respuesta r:lista_respuestas){
				if(!r.isVisible()){
					r.setContestada(false);
				}else{
					if(r.isContestada()){
						empty=true;
					}
				}
			}
			
			// Iterates the cached order, which after the block above holds the same answers as
			// lista_respuestas.
			for(Respuesta r: campo.getRespsOrdenadas()){
				if(r.isVisible()){
					if(r.isContestada()){
						lista_opciones=lista_opciones+"<option value=\""+r.getPubrr()+"\" selected=\"selected\" id=\""+r.getPubrr()+"\" class=\"respuestas\">"+r.getLabel()+"</option>";
					}else{
						// When no visible answer was answered, the first visible one in order
						// becomes the selected default and is marked answered, with its pubrr as
						// valor. For example, visible A, B, C with none answered yields A selected
						// and B, C plain. anyadidaBlank stops this after one answer.
						if(anyadidaBlank==0 && empty==false){
							r.setContestada(true);
							r.setValor(r.getPubrr());
							lista_opciones=lista_opciones+"<option value=\""+r.getPubrr()+"\" selected=\"selected\" id=\""+r.getPubrr()+"\" class=\"respuestas\">"+r.getLabel()+"</option>";
							anyadidaBlank++;
						}else{
							lista_opciones=lista_opciones+"<option value=\""+r.getPubrr()+"\" id=\""+r.getPubrr()+"\" class=\"respuestas\">"+r.getLabel()+"</option>";
						}
					}
					// Labels are collected in the same order as the options, so positions in the
					// popup list line up with the select.
					lista_respuestas_visibles.add(r.getLabel());
				}
			}

			// html serves here only as the opening wrapper div inside aux; it is overwritten with
			// the full formarHTML output at the end.
			html="<div id=\""+campo.getPubpr()+"\" class=\"row-fluid respuestas plantilla1_respuestas\" style=\"margin-top: 10px;\">";
			String aux="";

			// The select is rendered disabled. Choosing goes through the touch handler, which
			// opens the popup list built from the visible labels, and onChange passes the select
			// id and chosen value to the page's getValue.
			aux=html+genHTML_JS.genTouchStart()+genHTML_JS.genJQAutocomplete("n0"+campo.getPubpr())+"<div class=\"span8\"><select id=\"n0"+campo.getPubpr()+"\" name=\""+campo.getPubpr()+"\" class=\"inputs respuestas span12\" onChange=\"getValue(this.id, this.value)\" ontouchstart=\"showlist('"+campo.getPubpr()+"',"+genHTML_JS.genPopUpList(Integer.toString(campo.getPubpr()), "", lista_respuestas_visibles)+")\" disabled>"+lista_opciones+"</select></div>";

			
			// A free-text input is shown only for the answered answer and hidden for the rest. Its
			// stored text is HTML-encoded, so quotes in it cannot break out of the value
			// attribute.
			for(Respuesta r:campo.getRespsOrdenadas()){
				if(r.isVisible()){
					String display="";
					if(r.isContestada()){
						display="display:block";
					}else{
						display="display:none";
					}

					if(r.isOtros()){ //Creo campo text para completar en el caso de que tenga TipoOT
						aux=aux+"<div class=\"row-fluid\" style=\"margin-top: 10px;"+display+"\"><div class=\"span9\"><input type=\"text\" id=\"t-"+r.getPubrr()+"\" name=\""+r.getPubpr()+"\" value=\""+TextUtils.htmlEncode(String.valueOf(r.getTextoOtros()))+"\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" style=\""+display+"\"/></div></div>";

					}

				}

			}


			// MULTIMEDIA
			String div_multimediaP="";
			// Each item is rendered according to its format, compared case-insensitively. Formats
			// other than video, image and audio add nothing, and the wrapper div is omitted when
			// the list is empty.
			if(campo.multimediaP.size()>0){
				String multimediaP="";
				for(int i=0; i<campo.multimediaP.size(); i++){
					Multimedia m = campo.multimediaP.get(i);
					if(m.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML mVideoP = new P_MultimediaVideoHTML(m.getUrlLocal());
						multimediaP=multimediaP+mVideoP.getHtml();
					}else if(m.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML mImagenP = new P_MultimediaImagenHTML(m.getUrlLocal());
						multimediaP=multimediaP+mImagenP.getHtml();
					}else if(m.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML mAudioP = new P_MultimediaAudioHTML(m.getUrlLocal(), Integer.toString(campo.getPubpr()),"");
						multimediaP=multimediaP+mAudioP.getHtml();
					}
				}
				div_multimediaP="<div class=\"span12 fotoMult\">"+multimediaP+"</div>";
			}


			// Required fields get the wellOb style and all others wellNoOb; formarHTML uses it for
			// the surrounding box.
			String styleRequiredWell="";
			if(this.campo.isRequired()){
				styleRequiredWell="wellOb";
			}else{
				styleRequiredWell="wellNoOb";
			}
			// The same popup list that is embedded in ontouchstart, kept for callers through
			// getScript.
			this.script=genHTML_JS.genPopUpList(Integer.toString(campo.getPubpr()), "", lista_respuestas_visibles);

			// formarHTML combines the title, the style, the label with its limits, the answer
			// markup and the multimedia into the final block held in html.
			this.html=this.campo.formarHTML(campo.getTitulo(), styleRequiredWell, label, "", aux, div_multimediaP);	
		}		
	}

	/**
	 * Same flow and default-selection rules as the first constructor, but the markup uses row and
	 * col-* grid classes instead of span classes.
	 */
	public P_AutocompleteHTML(String label, Campos_Encuesta campo, String valor, int selectID){
		this.genHTML_JS=new P_GeneradorHTML_JS();
		this.html="";
		this.campo=campo;
		if(campo.isVisible()){

			if(valor.length()>0){
				setValue(valor);
			}

			if(campo.getMaxtxt()!=null && campo.getMintxt()!=null){
				if(campo.getMaxtxt().length()>0 && campo.getMintxt().length()>0){
					label=label+" ("+campo.getMintxt()+"-"+campo.getMaxtxt()+")";
				} else if(campo.getMintxt().length()>0 && campo.getMaxtxt().length()==0){
					label=label+" (Min "+campo.getMintxt()+")";
				} else if(campo.getMintxt().length()==0 && campo.getMaxtxt().length()>0){
					label=label+" (Max "+campo.getMaxtxt()+")";
				}

			}

			List<Respuesta> lista_respuestas=null;
			if(!campo.isOrdenado()){
				lista_respuestas= new ArrayList<Respuesta>(campo.getRespuestas().values());
				if(campo.getOrdenrespuestas()!=null){
					RespuestaOrden ro= new RespuestaOrden();
					lista_respuestas=ro.reordenar(lista_respuestas, campo.getOrdenrespuestas());
				}else{
					Collections.sort(lista_respuestas, new RespuestaComparable());
				}
				campo.setRespsOrdenadas(lista_respuestas);
				campo.setOrdenado(true);
			}else{
				lista_respuestas=campo.getRespsOrdenadas();
			}

			String lista_opciones="";
			List<String> lista_respuestas_visibles= new ArrayList<String>();
			int anyadidaBlank=0;
			boolean empty=false;
			for(Respuesta r:lista_respuestas){
				if(!r.isVisible()){
					r.setContestada(false);
				}else{
					if(r.isContestada()){
						empty=true;
					}
				}
			}
			
			for(Respuesta r: campo.getRespsOrdenadas()){
				if(r.isVisible()){
					if(r.isContestada()){
						lista_opciones=lista_opciones+"<option value=\""+r.getPubrr()+"\" selected=\"selected\" id=\""+r.getPubrr()+"\" class=\"respuestas\">"+r.getLabel()+"</option>";
					}else{
						if(anyadidaBlank==0 && empty==false){
							r.setContestada(true);
							r.setValor(r.getPubrr());
							lista_opciones=lista_opciones+"<option value=\""+r.getPubrr()+"\" selected=\"selected\" id=\""+r.getPubrr()+"\" class=\"respuestas\">"+r.getLabel()+"</option>";
							anyadidaBlank++;
						}else{
							lista_opciones=lista_opciones+"<option value=\""+r.getPubrr()+"\" id=\""+r.getPubrr()+"\" class=\"respuestas\">"+r.getLabel()+"</option>";
						}
					}
					lista_respuestas_visibles.add(r.getLabel());
				}
			}

			html="<div id=\""+campo.getPubpr()+"\" class=\"row respuestas plantilla1_respuestas\" style=\"margin-top: 10px;\">";
			String aux="";

			// Unlike the first constructor, no genJQAutocomplete snippet is placed before the
			// select here.
			aux=html+genHTML_JS.genTouchStart()+"<div class=\"col-xs-12 col-sm-12 col-md-12\"><select id=\"n0"+campo.getPubpr()+"\" name=\""+campo.getPubpr()+"\" class=\"respuestas form-control input-lg col-xs-12 col-sm-12 col-md-12\" onChange=\"getValue(this.id, this.value)\" ontouchstart=\"showlist('"+campo.getPubpr()+"',"+genHTML_JS.genPopUpList(Integer.toString(campo.getPubpr()), "", lista_respuestas_visibles)+")\" disabled>"+lista_opciones+"</select></div>";

			
			for(Respuesta r:campo.getRespsOrdenadas()){
				if(r.isVisible()){
					String display="";
					if(r.isContestada()){
						display="display:block";
					}else{
						display="display:none";
					}

					if(r.isOtros()){ //Creo campo text para completar en el caso de que tenga TipoOT
						aux=aux+"<div class=\"row\" style=\"margin-top: 10px;"+display+"\"><div class=\"col-xs-9 col-sm-9 col-md-9\"><input type=\"text\" id=\"t-"+r.getPubrr()+"\" name=\""+r.getPubpr()+"\" value=\""+TextUtils.htmlEncode(String.valueOf(r.getTextoOtros()))+"\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs form-control input-lg col-xs-12 col-sm-12 col-md-12\" style=\""+display+"\"/></div></div>";

					}

				}

			}


			// MULTIMEDIA
			String div_multimediaP="";
			if(campo.multimediaP.size()>0){
				String multimediaP="";
				for(int i=0; i<campo.multimediaP.size(); i++){
					Multimedia m = campo.multimediaP.get(i);
					if(m.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML mVideoP = new P_MultimediaVideoHTML(m.getUrlLocal());
						multimediaP=multimediaP+mVideoP.getHtml();
					}else if(m.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML mImagenP = new P_MultimediaImagenHTML(m.getUrlLocal());
						multimediaP=multimediaP+mImagenP.getHtml();
					}else if(m.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML mAudioP = new P_MultimediaAudioHTML(m.getUrlLocal(), Integer.toString(campo.getPubpr()),"");
						multimediaP=multimediaP+mAudioP.getHtml();
					}
				}
				div_multimediaP="<div class=\"col-xs-12 col-sm-12 col-md-12 fotoMult\">"+multimediaP+"</div>";
			}


			String styleRequiredWell="";
			if(this.campo.isRequired()){
				styleRequiredWell="wellOb";
			}else{
				styleRequiredWell="wellNoOb";
			}
			this.script=genHTML_JS.genPopUpList(Integer.toString(campo.getPubpr()), "", lista_respuestas_visibles);

			this.html=this.campo.formarHTML(campo.getTitulo(), styleRequiredWell, label, "", aux, div_multimediaP);	
		}		
	}


	/**
	 * Variant whose select is left enabled and turned into an autocomplete by page script. url is
	 * the stored value handed to setValue.
	 */
	public P_AutocompleteHTML(String label, Campos_Encuesta campo, String url, String custom){
		this.genHTML_JS=new P_GeneradorHTML_JS();
		this.html="";
		this.campo=campo;
		if(campo.isVisible()){

			if(url.length()>0){
				setValue(url);
			}

			if(campo.getMaxtxt()!=null && campo.getMintxt()!=null){
				if(campo.getMaxtxt().length()>0 && campo.getMintxt().length()>0){
					label=label+" ("+campo.getMintxt()+"-"+campo.getMaxtxt()+")";
				} else if(campo.getMintxt().length()>0 && campo.getMaxtxt().length()==0){
					label=label+" (Min "+campo.getMintxt()+")";
				} else if(campo.getMintxt().length()==0 && campo.getMaxtxt().length()>0){
					label=label+" (Max "+campo.getMaxtxt()+")";
				}

			}

			List<Respuesta> lista_respuestas=null;
			if(!campo.isOrdenado()){
				lista_respuestas= new ArrayList<Respuesta>(campo.getRespuestas().values());
				if(campo.getOrdenrespuestas()!=null){
					RespuestaOrden ro= new RespuestaOrden();
					lista_respuestas=ro.reordenar(lista_respuestas, campo.getOrdenrespuestas());
				}else{
					Collections.sort(lista_respuestas, new RespuestaComparable());
				}
				campo.setRespsOrdenadas(lista_respuestas);
				campo.setOrdenado(true);
			}else{
				lista_respuestas=campo.getRespsOrdenadas();
			}

			String lista_opciones="";
			List<String> lista_respuestas_visibles= new ArrayList<String>();
			int anyadidaBlank=0;
			boolean empty=false;
			for(Respuesta r:lista_respuestas){
				if(!r.isVisible()){
					r.setContestada(false);
				}else{
					if(r.isContestada()){
						empty=true;
					}
				}
			}
			
			for(Respuesta r: campo.getRespsOrdenadas()){
				if(r.isVisible()){
					String valor=r.getPubrr();
					// An answer whose pubrr is -1 gets an empty option value, while its id keeps
					// "-1". pubrr must parse as an integer, or parseInt throws
					// NumberFormatException and construction stops.
					if(Integer.parseInt(r.getPubrr())==-1){
						valor="";
					}
					if(r.isContestada()){
						lista_opciones=lista_opciones+"<option value=\""+valor+"\" selected=\"selected\" id=\""+r.getPubrr()+"\" class=\"respuestas\">"+r.getLabel()+"</option>";
					}else{
						if(anyadidaBlank==0 && empty==false){
							r.setContestada(true);
							r.setValor(r.getPubrr());
							lista_opciones=lista_opciones+"<option value=\""+valor+"\" selected=\"selected\" id=\""+r.getPubrr()+"\" class=\"respuestas\">"+r.getLabel()+"</option>";
							anyadidaBlank++;
						}else{
							lista_opciones=lista_opciones+"<option value=\""+valor+"\" id=\""+r.getPubrr()+"\" class=\"respuestas\">"+r.getLabel()+"</option>";
						}
					}
					lista_respuestas_visibles.add(r.getLabel());
				}
			}

			String aux="";

			// The hidden image's onload runs loadAutocomplete for the select id, so the
			// autocomplete is set up once this markup is loaded in the page. The genJQAutocomplete
			// snippet is appended after the select.
			aux= "<div class=\"row-fluid respuestas plantilla1_respuestas\" style=\"margin-top: 10px;\">"
			+"<img  onload=\"loadAutocomplete('n0"+campo.getPubpr()+"');\" src=\"img/video_64_azul.png\" height=\"32\" width=\"32\" style=\"display:none;\"/>"
			+"</div>"
			+"<div class=\"span12\">"
			+"<div class=\"ui-widget\">"
			+"<select id=\"n0"+campo.getPubpr()+"\" name=\""+campo.getPubpr()+"\" class=\"inputs respuestas span12\" onChange=\"getValue(this.id, this.value)\" >"
			+lista_opciones
			+"</select>"
			+"</div>"
			+"</div>"
			+this.genHTML_JS.genJQAutocomplete("n0"+campo.getPubpr());


			for(Respuesta r:campo.getRespsOrdenadas()){
				if(r.isVisible()){
					String display="";
					if(r.isContestada()){
						display="display:block";
					}else{
						display="display:none";
					}

					if(r.isOtros()){ //Creo campo text para completar en el caso de que tenga TipoOT
						aux=aux+"<div class=\"row-fluid\" style=\"margin-top: 10px;"+display+"\"><div class=\"span9\"><input type=\"text\" id=\"t-"+r.getPubrr()+"\" name=\""+r.getPubpr()+"\" value=\""+TextUtils.htmlEncode(String.valueOf(r.getTextoOtros()))+"\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" style=\""+display+"\"/></div></div>";

					}

				}

			}


			// MULTIMEDIA
			String div_multimediaP="";
			if(campo.multimediaP.size()>0){
				String multimediaP="";
				for(int i=0; i<campo.multimediaP.size(); i++){
					Multimedia m = campo.multimediaP.get(i);
					if(m.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML mVideoP = new P_MultimediaVideoHTML(m.getUrlLocal());
						multimediaP=multimediaP+mVideoP.getHtml();
					}else if(m.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML mImagenP = new P_MultimediaImagenHTML(m.getUrlLocal());
						multimediaP=multimediaP+mImagenP.getHtml();
					}else if(m.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML mAudioP = new P_MultimediaAudioHTML(m.getUrlLocal(), Integer.toString(campo.getPubpr()),"");
						multimediaP=multimediaP+mAudioP.getHtml();
					}
				}
				div_multimediaP="<div class=\"span12 fotoMult\">"+multimediaP+"</div>";
			}


			String styleRequiredWell="";
			if(this.campo.isRequired()){
				styleRequiredWell="wellOb";
			}else{
				styleRequiredWell="wellNoOb";
			}
			this.script=genHTML_JS.genPopUpList(Integer.toString(campo.getPubpr()), "", lista_respuestas_visibles);

			this.html=this.campo.formarHTML(campo.getTitulo(), styleRequiredWell, label, "", aux, div_multimediaP);	
		}		
	}

	/**
	 * Returns "" unless the field is visible and answered. Otherwise it scans every answer in the
	 * map's iteration order and keeps the last answered one. For example, an answered item with
	 * valor "12" and free text "abc" gives "12|abc", the form that setValue parses.
	 */
	public String getValue() {
		String value="";
		if(campo.isVisible() && campo.isContestada()){
			Collection<Respuesta> cr= campo.getRespuestas().values();
			Iterator<Respuesta> i = cr.iterator();
			while(i.hasNext()){
				Respuesta r=i.next();
				if(r.isContestada()){
					value=r.getValor();
					if(r.isOtros()){
						value=value+"|"+r.getTextoOtros();
					}
				}
			}
		}else{
			// Only the visibility and answered flags are logged; this branch leaves value as "".
			if (campo.isVisible())
				Log.d(tag, "auto visible "+campo.isVisible());
			if (campo.isVisible())
				Log.d(tag, "auto contestado "+campo.isContestada());			
		}
		return value;
	}

	/**
	 * Accepts "key" or "key|text", where the key must match a key of the answer map. On a match,
	 * every answer is cleared first so only that one stays answered, and the field itself is
	 * marked answered. An unknown key changes nothing.
	 */
	public void setValue(String value) {
		Log.d(tag, "auto setValue "+value);
		Respuesta r;
		if(value.contains("|")){
			// split takes a regex, hence the escaped bar. "12|abc" gives ["12","abc"], while "12|"
			// gives just ["12"] because trailing empty strings are dropped, so the free text keeps
			// its earlier value.
			String[] valores = value.split("\\|");
			r=campo.getRespuestas().get(valores[0]);
			if(r!=null){
				for(Respuesta otra: campo.getRespuestas().values()){
					otra.setContestada(false);
				}
				r.setValor(valores[0]);
				r.setContestada(true);
				campo.setContestada(true);	
				// Guards the "key|" case, where no text follows the bar.
				if(valores.length>1){
					r.setTextoOtros(valores[1]);
				}
			}
		}else{
			r=campo.getRespuestas().get(value);
			if(r!=null){
				for(Respuesta otra: campo.getRespuestas().values()){
					otra.setContestada(false);
				}
				r.setValor(value);
				r.setContestada(true);
				campo.setContestada(true);	
				
			}else{
				// Only the plain-key branch logs a missing answer; an unknown key that contains a
				// bar is ignored without a log line.
				Log.d(tag, "auto resp == null");
			}
		}
			
		
	}

	/**
	 * Empty when the field was not visible at construction.
	 */
	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * Null when the field was not visible at construction.
	 */
	public String getScript() {
		return this.script;
	}

	public void setScript(String script) {
		this.script = script;
	}


}
