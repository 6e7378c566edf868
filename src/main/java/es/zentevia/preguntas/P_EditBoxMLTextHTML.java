/*
 * Builds the HTML for a multi-field text or number question. It produces one labelled input per
 * visible answer, optional media for each answer and for the question, and, for number questions
 * with template "2", a disabled total. The constructor first loads saved or default values through
 * setValue, then orders the answers once and caches that order on the Campos_Encuesta, then builds
 * the markup and passes it to campo.formarHTML. getValue and setValue share a "pubrr|valor;"
 * format, so setValue can read back a string that getValue produced.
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
import java.util.Collections;
import java.util.List;

public class P_EditBoxMLTextHTML {
	private static String tag = P_EditBoxMLTextHTML.class.getName();
	private String value;
	private Campos_Encuesta campo;
	private String html="";
	
	/**
	 * Markup is built only for a visible question; for a hidden one html stays empty.
	 */
	public P_EditBoxMLTextHTML(String pubrp, Campos_Encuesta campo, String valor_rp){
		this.campo=campo;
		String label;
		
		if(campo.isVisible()){
			String rp_Label="";
			// A non-empty saved value is applied first. The default from getRespdef is used only
			// if the question is still unanswered, because setValue marks it answered only when a
			// key matched.
			if(valor_rp.length()>0) setValue(valor_rp);
			if(!campo.isContestada())
				if(campo.getRespdef()!=null) setValue(campo.getRespdef());
			
			//Restriccion de PC simple o multiple;
			String type=null;
			boolean restriccionSuma=false;
			// Only "mltext" and "mlnum" set the input type, and the sum restriction needs both
			// "mlnum" and template "2".
			if(this.campo.getType().equalsIgnoreCase("mltext")) type="text";
			else if(this.campo.getType().equalsIgnoreCase("mlnum")){
				type="number";
				if(this.campo.getPlantillapreg()!=null)if(this.campo.getPlantillapreg().equalsIgnoreCase("2")) restriccionSuma=true;
			}
			
			//Ordenamos respuestas si no lo estan
			List <Respuesta> r;
			// The order is computed once and kept on the campo with setOrdenado(true), so later
			// renders reuse it. An explicit getOrdenrespuestas order takes priority over sorting
			// with RespuestaComparable.
			if(!this.campo.isOrdenado()){
				r=new ArrayList <Respuesta>(this.campo.getRespuestas().values());
				if(this.campo.getOrdenrespuestas()!=null) r=new RespuestaOrden().reordenar(r, this.campo.getOrdenrespuestas());
				else Collections.sort(r,new RespuestaComparable());
				this.campo.setRespsOrdenadas(r);
				this.campo.setOrdenado(true);
			}else r=this.campo.getRespsOrdenadas();
			
			// The same JavaScript call is placed in both onKeyUp and onblur of every input.
			String funcionSuma="getValue(this.id, this.value);";
			if(restriccionSuma) funcionSuma="getValueSum(this.id, this.value)";
			
			for ( Respuesta respuesta : r){
				//Mostramos multimedia+respuesta si esta visible
				if(respuesta.isVisible()){
					Log.d(tag,"Resp visible "+respuesta.getPubrr());
					String linkMultimedia="";
					// Answer media is looked up by the answer's pubrr. Images here are 100 by 100,
					// audio gets both the question and answer ids, and an unknown format leaves
					// only the empty span3 wrapper.
					Multimedia multimedia=campo.getMultimediaR().get(respuesta.getPubrr());
					if(multimedia!=null){
						linkMultimedia+="<div class=\"span3\">";
						if(multimedia.getFormato().equalsIgnoreCase("video")) {
							P_MultimediaVideoHTML var=new P_MultimediaVideoHTML(multimedia.getUrlLocal());
							linkMultimedia+=var.getHtml();
						}
						else if (multimedia.getFormato().equalsIgnoreCase("image")) {
							P_MultimediaImagenHTML var=new P_MultimediaImagenHTML(multimedia.getUrlLocal(),100,100);
							linkMultimedia+=var.getHtml();
						}
						else if(multimedia.getFormato().equalsIgnoreCase("audio")){
							P_MultimediaAudioHTML var=new P_MultimediaAudioHTML(multimedia.getUrlLocal(),Integer.toString(campo.getPubpr()),respuesta.getPubrr());
							linkMultimedia+=var.getHtml();
						}
						linkMultimedia+="</div>";
				    }
					
					// The range hint needs non-null min and max text. Min "1" and max "10" give "
					// (1-10)", min "1" with an empty max gives " (Min 1)", and two empty strings
					// add nothing.
					label=respuesta.getLabel();
					//Comprobamos si mostramos la ayuda.
					if(campo.isMostrarMaxMin() && respuesta.getMaxTxt()!=null && respuesta.getMinTxt()!=null)
						if(respuesta.getMaxTxt().length()>0 && respuesta.getMinTxt().length()>0) label+=" ("+respuesta.getMinTxt()+"-"+respuesta.getMaxTxt()+")";
						else if(respuesta.getMinTxt().length()>0 && respuesta.getMaxTxt().length()==0) label+=" (Min "+respuesta.getMinTxt()+")";
						else if(respuesta.getMinTxt().length()==0 && respuesta.getMaxTxt().length()>0) label+=" (Max "+respuesta.getMaxTxt()+")";
					
					 //Monto el edit text correspondiente segun el patron	
						if(respuesta.getPatron()==null){
							rp_Label+="<div id=\""+campo.getPubpr()+"\" class=\"row-fluid\" style=\"margin-top: 10px;\">";
							rp_Label+="<div class=\"span9\">";
							rp_Label+=linkMultimedia+"<label class=\"radio\">"+label+"</label>";
							rp_Label+="<input type=\""+type+"\" id=\""+respuesta.getPubrr()+"\" name=\""+respuesta.getPubpr()+"\" value=\""+TextUtils.htmlEncode(respuesta.getValor())+"\" placeholder=\"\" onKeyUp=\""+funcionSuma+";\" class=\"inputs span12\" onblur=\""+funcionSuma+";\"/>" +
								"</div></div>";
						}else{
							// A pattern containing a backslash followed by a comma forces type
							// "text"; every other branch uses the type chosen above. In all
							// branches the stored value is HTML-encoded before it goes into the
							// value attribute.
							if(respuesta.getPatron().length()>0){
								if(respuesta.getPatron().contains("\\,")){
									rp_Label+="<div id=\""+campo.getPubpr()+"\" class=\"row-fluid\" style=\"margin-top: 10px;\">";
									rp_Label+="<div class=\"span9\">";
									rp_Label+=linkMultimedia+"<label class=\"radio\">"+label+"</label>";
									rp_Label+="<input type=\"text\" id=\""+respuesta.getPubrr()+"\" name=\""+respuesta.getPubpr()+"\" value=\""+TextUtils.htmlEncode(respuesta.getValor())+"\" placeholder=\"\" onKeyUp=\""+funcionSuma+";\" class=\"inputs span12\" onblur=\""+funcionSuma+";\"/>" +
									"</div></div>";
							
								}else{
									rp_Label+="<div id=\""+campo.getPubpr()+"\" class=\"row-fluid\" style=\"margin-top: 10px;\">";
									rp_Label+="<div class=\"span9\">";
									rp_Label+=linkMultimedia+"<label class=\"radio\">"+label+"</label>";
									rp_Label+="<input type=\""+type+"\" id=\""+respuesta.getPubrr()+"\" name=\""+respuesta.getPubpr()+"\" value=\""+TextUtils.htmlEncode(respuesta.getValor())+"\" placeholder=\"\" onKeyUp=\""+funcionSuma+";\" class=\"inputs span12\" onblur=\""+funcionSuma+";\"/>" +
									"</div></div>";
								}
							}else{
								rp_Label+="<div id=\""+campo.getPubpr()+"\" class=\"row-fluid\" style=\"margin-top: 10px;\">";
								rp_Label+="<div class=\"span9\">";
								rp_Label+=linkMultimedia+"<label class=\"radio\">"+label+"</label>";
								rp_Label+="<input type=\""+type+"\" id=\""+respuesta.getPubrr()+"\" name=\""+respuesta.getPubpr()+"\" value=\""+TextUtils.htmlEncode(respuesta.getValor())+"\" placeholder=\"\" onKeyUp=\""+funcionSuma+";\" class=\"inputs span12\" onblur=\""+funcionSuma+";\"/>" +
									"</div></div>";
							}
						}
				}else Log.d(tag,"Resp NO visible "+respuesta.getPubrr());
			}
			//Sumamos los valores del total si se restringe
			if(restriccionSuma){
				double valores=0;
				for ( Respuesta respuesta2 : r){
					if(respuesta2.getValor().length()>0)
						try{
							// The starting total covers every answer in the ordered list, hidden
							// ones included. A decimal comma becomes a point, so "2,5" counts as
							// 2.5, and a value that still fails to parse is logged and skipped.
							if(respuesta2.getValor().contains(",")) valores+=Double.parseDouble(respuesta2.getValor().replace(",","."));
							else valores+=Double.parseDouble(respuesta2.getValor());
						}catch(NumberFormatException ex){
							Log.d(tag,ex.toString());
						}
				}
				rp_Label+="<div id=\""+campo.getPubpr()+"\" class=\"row-fluid\" style=\"margin-top: 10px;\">";
				rp_Label+="<div class=\"span9\">";
				rp_Label+="<label class=\"radio\">Total</label>";
				// The total is written as a double: "3" plus "2,5" shows "5.5", and "3" plus "2"
				// shows "5.0".
				rp_Label+="<input type=\"text\" id=\"total"+campo.getPubpr()+"\" name=\"total"+campo.getPubpr()+"\" value=\""+valores+"\" placeholder=\"\" disabled/>" +
				"</div></div>";
			}
		String mult="";
		String classWell="wellNoOb";
		
		if(this.campo.isRequired()) classWell="wellOb";
		// Question media follows the answer-media rules, except that images keep their default
		// size and audio gets an empty answer id.
		if(campo.multimediaP.size()>0){
			String var="";
			for(int i=0;i<campo.multimediaP.size();i++){
				
				Multimedia multimedia=campo.multimediaP.get(i);
				if(multimedia.getFormato().equalsIgnoreCase("video")) {
					P_MultimediaVideoHTML vid=new P_MultimediaVideoHTML(multimedia.getUrlLocal());
					var+=vid.getHtml();
				}
	    		else if (multimedia.getFormato().equalsIgnoreCase("image")) {
	    			P_MultimediaImagenHTML img=new P_MultimediaImagenHTML(multimedia.getUrlLocal());
	    			var+=img.getHtml();
	    		}
				else if (multimedia.getFormato().equalsIgnoreCase("audio")) {
	    			P_MultimediaAudioHTML aud=new P_MultimediaAudioHTML(multimedia.getUrlLocal(),Integer.toString(campo.getPubpr()),"");
	    			var+=aud.getHtml();
	    		} 
			}
			mult="<div class=\"span12 fotoMult\">"+var+"</div>";
		}
		this.html=this.campo.formarHTML(campo.getTitulo(), classWell, pubrp, "", rp_Label, mult);
		}
	}
	
	/**
	 * Returns "pubrr|valor;" for each answered answer with a non-empty value, for example
	 * "A1|3;A2|2,5;". A hidden or unanswered question gives an empty string.
	 */
	public String getValue() {
		String var="";
		if(campo.isVisible()){
			if(campo.isContestada()){
				for(Respuesta respuesta : campo.getRespuestas().values()){
					if(respuesta.isContestada())
						if(respuesta.getValor().length()>0) var+=respuesta.getPubrr()+"|"+respuesta.getValor()+";";
				}
			}
		}
		return var;
	}
	/**
	 * Splits on ';'. In each part that contains '|', the text after the bar becomes the value of
	 * the answer keyed by the text before it, so "A1|3" sets A1 to "3". Unknown keys are ignored,
	 * and any match marks both the answer and the question as answered.
	 */
	public void setValue(String value) {
		String vars[]=value.split("\\;");
		String val[];
		Respuesta r;
		for(int i=0;i<vars.length;i++){
			if(vars[i].contains("|")){
				val=vars[i].split("\\|");
				r=campo.getRespuestas().get(val[0]);
				if(r!=null){
					r.setValor(val[1]);
					r.setContestada(true);
					campo.setContestada(true);
				}
			}else{
				//valor antiguo
				r=campo.getRespuestas().get(vars[i]);
				if(r!=null){
					r.setValor(vars[i]);
					r.setContestada(true);
					campo.setContestada(true);
				}
			}
		}
	}
	public String getHtml() {
		return html;
	}
	public void setHtml(String html) {
		this.html = html;
	}
}
