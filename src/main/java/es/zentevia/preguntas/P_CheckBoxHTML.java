/*
 * Builds the HTML fragment for a multiple-choice survey question from its Campos_Encuesta model.
 * It also converts the question's answers to and from a semicolon-separated string. Each
 * constructor first applies any stored value through setValue, then renders every visible answer
 * in display order. It passes the pieces to campo.formarHTML and keeps the result in html for
 * getHtml. The display order is computed on the first render and cached on the shared question
 * object, so later renders reuse it. getValue rebuilds the stored string from the answers'
 * answered flags.
 */
package es.zentevia.preguntas;

import android.text.TextUtils;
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
import java.util.Iterator;
import java.util.List;


public class P_CheckBoxHTML {
	
	/**
	 * Log tag for the answer-media messages and for the hidden-question message in the select-word
	 * layout.
	 */
	private static String tag = "es.zentevia.preguntas.P_CheckBoxHTML";
	
	/**
	 * Rendered fragment. It stays empty when the question is hidden, and also when the kind-based
	 * constructor gets a kind other than selectword.
	 */
	private String 			html ="";
	/**
	 * Question model shared with the caller. Rendering and setValue change its answered flags, its
	 * cached answer order and its isOrdenado flag.
	 */
	private Campos_Encuesta campo;
	private String value;
	
	/**
	 * Renders the checkbox layout: each answer becomes a labelled checkbox, or a radio when the
	 * answer is marked clean. Any answer media goes above the answer, and a free-text box follows
	 * each 'other' answer. value must not be null, since its length is read; an empty value leaves
	 * the answer flags as they are.
	 */
	public P_CheckBoxHTML(String title, Campos_Encuesta encuesta, String value) {
		String titulo = title;
		this.campo = encuesta;
		
		if (this.campo.isVisible()){
			
			if (value.length()>0)
				setValue(value);
			
			Log.d("P_EditBox", "multiP:"+encuesta.multimediaP.size());
			
			// The allowed range is added to the title only when both bounds are non-null. For
			// example, min "1" and max "3" give "Title (1-3)", and min "2" with an empty max gives
			// "Title (Min 2)". Two empty bounds leave the title unchanged.
			if ((encuesta.isMostrarMaxMin()) && (encuesta.getMaxtxt()!=null) && (encuesta.getMintxt()!=null)){
				
				if ((encuesta.getMaxtxt().length() > 0) && (encuesta.getMintxt().length() > 0))
					titulo = title + " ("+encuesta.getMintxt()+"-"+encuesta.getMaxtxt()+")";
				else
	    	  		if ((encuesta.getMintxt().length() > 0) && (encuesta.getMaxtxt().length() == 0))
	    	  			titulo = title + " (Min "+encuesta.getMintxt()+")";
	    	  		else
	    	  			if ((encuesta.getMintxt().length() == 0) && (encuesta.getMaxtxt().length() > 0))
	    	  				titulo = title + " (Max "+encuesta.getMaxtxt()+")";
			}
			
			String script = "";
			// Triggering questions get an extra trigger CSS class on every input they render.
			if (encuesta.isTrigger())
				script = "trigger";
			
  	      	// Container for all answers, whose element id is the question id.
  	      	String respuestas = "<div id=\""+encuesta.getPubpr()+"\" class=\"row-fluid\" style=\"\">";
  	      	
  	      	List<Respuesta> listaR;
	        // Sorting happens only on the first render. An explicit answer order from the model
	        // wins, otherwise RespuestaComparable decides. The list and the isOrdenado flag are
	        // then stored on campo, so later constructor calls reuse that order and do not see
	        // answers added to the map afterwards unless the flag is cleared.
	        if (!campo.isOrdenado()) {
	    		listaR = new ArrayList<Respuesta>(campo.getRespuestas().values());
	    	
	    		if (campo.getOrdenrespuestas() != null) {
	    			listaR = new RespuestaOrden().reordenar(listaR, campo.getOrdenrespuestas());
	    		} else {
	    			Collections.sort(listaR, new RespuestaComparable());
	    		}
	    		campo.setRespsOrdenadas(listaR);
	    		campo.setOrdenado(true);
			} else
				listaR=campo.getRespsOrdenadas();
		
  	      	String well = "";
  	      	String estiloWell = "";
  	      	String plantilla = "";

  	      	// When plantillaresp is null or equals "84" ignoring case, answers get the
  	      	// plantilla3_respuestas class and no bottom border, and the well class stays empty.
  	      	// Any other template leaves the answer class empty and picks wellOb or wellNoOb from
  	      	// whether the question is required.
  	      	if (!( (encuesta.getPlantillaresp()!=null) && !(encuesta.getPlantillaresp().equalsIgnoreCase("84")) ) ){
  	      		plantilla = "plantilla3_respuestas";
				estiloWell = "style=\"border-bottom:none!important;\"";
  	      	} else {

  	  	      	if (this.campo.isRequired())
  	  	      		well = "wellOb";
  	  	      	  else
  	  	      		well = "wellNoOb";
  	      	}
  	      	
  	      	for (Respuesta respuesta:listaR){
					  
			  // Hidden answers produce no markup, but getValue still reports them when they are
			  // answered.
			  if (respuesta.isVisible()){
  			      String checked = "";
  			      if (respuesta.isContestada())
  			    	  checked = "checked";

  			      // Answer media is looked up by the answer id. Here a wrapper div is added for
  			      // any media, even when its format is not video, image or audio.
  			      Multimedia multimediaR = (Multimedia) encuesta.getMultimediaR().get(respuesta.getPubrr());
			      String multimediahtml = "";	    		    					    				    		    		
			      if (multimediaR!=null){
			        Log.d(tag, "MultiR "+multimediaR.toString());
			    		    						
			        multimediahtml = multimediahtml + "<div class=\""+"\">";
					  
				    if (multimediaR.getFormato().equalsIgnoreCase("video")){
				      multimediahtml = multimediahtml + new P_MultimediaVideoHTML(multimediaR.getUrlLocal()).getHtml();
				    } else {
				        if (multimediaR.getFormato().equalsIgnoreCase("image")){
				          // Answer images are 150 by 150 in this layout.
				          multimediahtml = multimediahtml + new P_MultimediaImagenHTML(multimediaR.getUrlLocal(), 150.0F, 150.0F).getHtml();
				        } else {
			        		if (multimediaR.getFormato().equalsIgnoreCase("audio")){
			        			multimediahtml = multimediahtml + new P_MultimediaAudioHTML(multimediaR.getUrlLocal(), Integer.toString(encuesta.getPubpr()), respuesta.getPubrr()).getHtml();
			        		}
				        }
				    }
				    multimediahtml = multimediahtml + "</div>";
				  }

  			      // Clean answers render as radios and all others as checkboxes. Both are named by
  			      // the question id and valued by the answer id, and the checked attribute follows
  			      // the answered flag. Only the checkbox form carries the checkmark span, and only
  			      // ordinary non-clean answers get the input_mult class.
  			      if (!(respuesta.isOtros())) {
  			      	if (!(respuesta.isClean()))
  			      	respuestas = respuestas + multimediahtml + "<div class=\""+plantilla+"\"><label "+estiloWell+" class=\"checkbox input_mult\"><input id=\"" + respuesta.getPubrr()
					  			      					+ "\" type=\"checkbox\" name=\"" + respuesta.getPubpr()
					  			      					+ "\" class=\"inputs "+script+"\" value=\"" + respuesta.getPubrr()
					  			      					+ "\" " + checked
					  			      					+ " onClick=\"getValue(this.id, this.value);\"></input>" 
					  			      					+ respuesta.getLabel()+"<span class=\"checkmark\"></span></label></div>";
  			      	else
  			      	respuestas = respuestas + multimediahtml + "<div class=\""+plantilla+"\"><label "+estiloWell+" class=\"radio\"><input id=\"" + respuesta.getPubrr()
					  			      					+ "\" type=\"radio\" name=\"" + respuesta.getPubpr()
					  			      					+ "\" class=\"inputs "+script+"\" value=\"" + respuesta.getPubrr()
					  			      					+ "\" " + checked
					  			      					+ " onClick=\"getValue(this.id, this.value);\"></input>" 
					  			      					+ respuesta.getLabel()+"</label></div>";
  			      } else {

  			      	if (!(respuesta.isClean()))
  			      	respuestas = respuestas + multimediahtml + "<div class=\""+plantilla+"\"><label "+estiloWell+" class=\"checkbox\"><input id=\"" + respuesta.getPubrr()
					  			      						+ "\" type=\"checkbox\" name=\"" + respuesta.getPubpr()
					  			      						+ "\" class=\"inputs "+script+"\" value=\"" + respuesta.getPubrr()
					  			      						+ "\" " + checked
					  			      						+ " onClick=\"getValue(this.id, this.value);\"></input>" 
					  			      						+ respuesta.getLabel()+"<span class=\"checkmark\"></span></label></div>";
					  	else
					  	respuestas = respuestas + multimediahtml + "<div class=\""+plantilla+"\"><label "+estiloWell+" class=\"radio\"><input id=\"" + respuesta.getPubrr()
					  			      						+ "\" type=\"radio\" name=\"" + respuesta.getPubpr()
					  			      						+ "\" class=\"inputs "+script+"\" value=\"" + respuesta.getPubrr()
					  			      						+ "\" " + checked
					  			      						+ " onClick=\"getValue(this.id, this.value);\"></input>" 
					  			      						+ respuesta.getLabel()+"</label></div>";

	  			      // The free-text box is shown only while its 'other' answer is answered. Its
	  			      // ids div1-, div2- and t- are all built from the answer id. Its stored text
	  			      // is HTML-encoded, so quotes in it cannot end the value attribute.
	  			      String display = "display:none";
	  			      
	  			      if (respuesta.isContestada())
	  			    	  display = "display:block";
	  			      
	  			      respuestas = respuestas + "<div id=\"div1-"+respuesta.getPubrr()+"\" class=\"row-fluid\" style=\" "+display+"\">"+
	    							"<div id=\"div2-"+respuesta.getPubrr()+"\" class=\"span9\" style=\""+display+"\">"+					  			      
					  			      					EnquestSurvey.applicationContext.getString(R.string.txt_otros_optional)					  			      					
					  			      					+"<input type=\"text\" id=\"t-"+respuesta.getPubrr()+"\" name=\""+ respuesta.getPubpr()
					  			      					+ "\" value=\""+ encodeAttr(respuesta.getTextoOtros())
					  			      					+ "\" placeholder=\"\""
					  			      					+ " onKeyUp=\"getValue(this.id, this.value);\"" 
					  			      					+ " class=\"inputs span12\"" 
					  			      					+ " style=\""+display+"\"/></div></div>";
  			      }
			      } // is visible?
  	      }
  	      
  	      String fotos = "";
    		// Question-level media is gathered into one fotoMult block after the answers. Videos
    		// and default-size images are added as is, and audio gets an empty answer id. Formats
    		// other than video, image and audio are skipped.
    		if (encuesta.multimediaP.size()>0){
    			String fotosMult = "";
    			for (int i = 0; i<encuesta.multimediaP.size(); i++){
    				Multimedia multimedia = encuesta.multimediaP.get(i);
    				
    				if (multimedia.getFormato().equalsIgnoreCase("video"))
		        				fotosMult = fotosMult + new P_MultimediaVideoHTML(multimedia.getUrlLocal()).getHtml();
		        			else
		        				if (multimedia.getFormato().equalsIgnoreCase("image"))			
		        					fotosMult = fotosMult + new P_MultimediaImagenHTML(multimedia.getUrlLocal()).getHtml();
		        					else if (multimedia.getFormato().equalsIgnoreCase("audio")){
			        					String idPR = "";	        	    			        					
			        					P_MultimediaAudioHTML pAudioHTML = new P_MultimediaAudioHTML(multimedia.getUrlLocal(), Integer.toString(encuesta.getPubpr()), idPR);
			        					fotosMult = fotosMult + pAudioHTML.getHtml();
	        			    		}
    				
				        			
    			}	    			
    			fotos = "<div class=\"span12 fotoMult\">"+fotosMult+"</div>";
    		}
    		
  	      // formarHTML gets the survey title, the well class, the decorated title, an empty fourth
  	      // section, the answers and the media block.
  	      this.html = campo.formarHTML(encuesta.getTitulo(), well, titulo, "", respuestas, fotos);
		}			
	}
	
	
	/**
	 * Renders the row layout: each answer is a full-width row, with its label in a table cell
	 * beside a disabled checkbox or radio. The row's onclick passes the answer id, the question id
	 * and the clean flag to marcarRespuestaCheck, then calls marcarRespuestaColor. The int
	 * argument is not read; it only picks this overload. value must not be null, as in the first
	 * constructor.
	 */
	public P_CheckBoxHTML(String title, Campos_Encuesta encuesta, String value, int nada) {
		String titulo = title;
		this.campo = encuesta;
		
		if (this.campo.isVisible()){
			
			if (value.length()>0)
				setValue(value);
			
			Log.d("P_EditBox", "multiP:"+encuesta.multimediaP.size());
			
			if ((encuesta.isMostrarMaxMin()) && (encuesta.getMaxtxt()!=null) && (encuesta.getMintxt()!=null)){
				
				if ((encuesta.getMaxtxt().length() > 0) && (encuesta.getMintxt().length() > 0))
					titulo = title + " ("+encuesta.getMintxt()+"-"+encuesta.getMaxtxt()+")";
				else
	    	  		if ((encuesta.getMintxt().length() > 0) && (encuesta.getMaxtxt().length() == 0))
	    	  			titulo = title + " (Min "+encuesta.getMintxt()+")";
	    	  		else
	    	  			if ((encuesta.getMintxt().length() == 0) && (encuesta.getMaxtxt().length() > 0))
	    	  				titulo = title + " (Max "+encuesta.getMaxtxt()+")";
			}
			
			String script = "";
			if (encuesta.isTrigger())
				script = "trigger";
			
			// Shares the cached order with the other constructors, so whichever of them renders
			// first fixes it.
			List<Respuesta> listaR;
	        if (!campo.isOrdenado()) {
	    		listaR = new ArrayList<Respuesta>(campo.getRespuestas().values());
	    	
	    		if (campo.getOrdenrespuestas() != null) {
	    			listaR = new RespuestaOrden().reordenar(listaR, campo.getOrdenrespuestas());
	    		} else {
	    			Collections.sort(listaR, new RespuestaComparable());
	    		}
	    		campo.setRespsOrdenadas(listaR);
	    		campo.setOrdenado(true);
			} else
			listaR=campo.getRespsOrdenadas();
		
  	      	String respuestas ="";
  	      	
  	      	for (Respuesta respuesta:listaR){

			  if (respuesta.isVisible()){
  			      String checked = "";
  			      if (respuesta.isContestada())
  			    	  checked = "checked";
  			      
  			      String multimediahtml = "";
  			      // The label cell spans 11 grid columns when there is no media. A 2-column media
  			      // cell narrows it to 9, so an image answer gives 2 + 9 + 1 for the checkbox
  			      // cell.
  			      String sombrearTd = "col-xs-11 col-sm-11 col-md-11";
  			      
  		          Multimedia multimediaR = (Multimedia) encuesta.getMultimediaR().get(respuesta.getPubrr());
			      if (multimediaR!=null){
			        Log.d(tag, "MultiR "+multimediaR.toString());
			    		    						
			        if (multimediaR.getFormato().equalsIgnoreCase("video"))
			          multimediahtml = multimediahtml + new P_MultimediaVideoHTML(multimediaR.getUrlLocal()).getHtml();
			        else{
				     if (multimediaR.getFormato().equalsIgnoreCase("image"))
					   multimediahtml = multimediahtml + new P_MultimediaImagenHTML(multimediaR.getUrlLocal(), 40.0F, 40.0F).getHtml();
				    else{ // AUDIO
					 if (multimediaR.getFormato().equalsIgnoreCase("audio")){
					  multimediahtml = multimediahtml + new P_MultimediaAudioHTML(multimediaR.getUrlLocal(), Integer.toString(encuesta.getPubpr()), respuesta.getPubrr()).getHtml();				    				    		    
					 }					
				    }
			      }
			      // Once a media block was built for this answer, it is wrapped in its own table
			      // cell and the label cell is narrowed.
			      if (multimediahtml!=""){
			    	  multimediahtml = "<td class=\"col-xs-2 col-sm-2 col-md-2\"><div class=\"col-xs-12 col-sm-12 col-md-12\">"+multimediahtml+"</div></td>";
			    	  sombrearTd = "col-xs-9 col-sm-9 col-md-9";
			      } else
			    	  sombrearTd = "col-xs-11 col-sm-11 col-md-11";
			   }				      
  			      
  			      // Answered rows start out shaded grey and bold.
  			      String sombrear = "";
  			      
  			      if (respuesta.isContestada())
  			    	sombrear = "background-color: #E6E6E6 !important; font-weight: bold;";

  			      
  			      // A non-clean ordinary answer gets a checkbox whose label has the cuadradoCheck
  			      // class; a clean one gets a radio with a plain label.
  			      if (!(respuesta.isOtros())) {	  			      				  			      					
  			    	  if (!(respuesta.isClean()))
	  			    	respuestas = respuestas + "<div style=\""+ sombrear + "\" class=\"row\" id=\"marca"+respuesta.getPubrr()+"\" onclick=\"marcarRespuestaCheck('"+respuesta.getPubrr()+"', '"+respuesta.getPubpr()+"', '"+respuesta.isClean()+"'); marcarRespuestaColor()\">"+
	  			    			"<div class=\"col-xs-12 col-sm-12 col-md-12\" style=\"border-bottom: 1px solid #d7d7d7; padding-top: 10px; padding-bottom: 10px\"><table><tr>"+multimediahtml+					  			    			
	  			    			"<td valign=\"middle\" class=\"" + sombrearTd + "\">" +
					  			    			"\t\t\t<div class=\"col-xs-12 col-sm-12 col-md-12\">" +
					  			    				"\t\t\t\t<div style=\"color: #808080 !important; font-family: nuevaFuente, Arial\">"+	    			
					  			    					respuesta.getLabel()+
					  			    				"\t\t\t\t</div>" +
					  			    			"\t\t\t</div></td><td valign=\"middle\" class=\"col-xs-1 col-sm-1 col-md-1\">" +
					  			    			"\t\t\t<div class=\"\">" +
					  			    				"\t\t\t\t<input disabled=\"disabled\" id=\"" + respuesta.getPubrr()+"\" type=\"checkbox\" name=\"" + respuesta.getPubpr() +
					  			    					"\t\t\t\t\t\" class=\"inputs "+script+"\" value=\"" + respuesta.getPubrr()+"\" " + checked+
					  			    					" onClick=\"getValue(this.id, this.value);\"></input><label for=\""+respuesta.getPubrr()+"\" class=\"cuadradoCheck\"></label>\t\t\t</div></td></tr></table>\t\t</div>  </div>";
  			    	  else
  			    		respuestas = respuestas + "<div style=\""+ sombrear + "\" class=\"row\" id=\"marca"+respuesta.getPubrr()+"\" onclick=\"marcarRespuestaCheck('"+respuesta.getPubrr()+"', '"+respuesta.getPubpr()+"', '"+respuesta.isClean()+"'); marcarRespuestaColor()\">"+
		  			    			"<div class=\"col-xs-12 col-sm-12 col-md-12\" style=\"border-bottom: 1px solid #d7d7d7; padding-top: 10px; padding-bottom: 10px\"><table><tr>"+multimediahtml+					  			    			
		  			    			"<td valign=\"middle\" class=\"" + sombrearTd + "\">" +
						  			    			"\t\t\t<div class=\"col-xs-12 col-sm-12 col-md-12\">" +
						  			    				"\t\t\t\t<div style=\"color: #808080 !important; font-family: nuevaFuente, Arial\">"+	    			
						  			    					respuesta.getLabel()+
						  			    				"\t\t\t\t</div>" +
						  			    			"\t\t\t</div></td><td valign=\"middle\" class=\"col-xs-1 col-sm-1 col-md-1\">" +
						  			    			"\t\t\t<div class=\"\">" +
						  			    				"\t\t\t\t<input disabled=\"disabled\" id=\"" + respuesta.getPubrr()+"\" type=\"radio\" name=\"" + respuesta.getPubpr() +
						  			    					"\t\t\t\t\t\" class=\"inputs "+script+"\" value=\"" + respuesta.getPubrr()+"\" " + checked+
						  			    					" onClick=\"getValue(this.id, this.value);\"></input><label for=\""+respuesta.getPubrr()+"\"></label>\t\t\t</div></td></tr></table>\t\t</div>  </div>";
  			    		  			      					
  			      } else {

  			    	// The hidden state is the default; it switches to shown below only when the
  			    	// 'other' answer is answered.
  			    	String display = "display:none";
  			    	  
			      	// 'Other' answers get the same row, with clean giving a radio and non-clean a
			      	// checkbox. A grey free-text row follows it.
			      	if (respuesta.isClean())
			      	respuestas = respuestas + "<div style=\""+ sombrear + "\" class=\"row\" id=\"marca"+respuesta.getPubrr()+"\" onclick=\"marcarRespuestaCheck('"+respuesta.getPubrr()+"', '"+respuesta.getPubpr()+"', '"+respuesta.isClean()+"'); marcarRespuestaColor()\">"+
					  			    			"<div class=\"col-xs-12 col-sm-12 col-md-12\" style=\"border-bottom: 1px solid #d7d7d7; padding-top: 10px; padding-bottom: 10px\"><table><tr>"+multimediahtml+					  			    			
					  			    			"<td valign=\"middle\" class=\"" + sombrearTd + "\">" +
									  			    			"\t\t\t<div class=\"col-xs-12 col-sm-12 col-md-12\">" +
									  			    				"\t\t\t\t<div style=\"color: #808080 !important; font-family: nuevaFuente, Arial\">"+	    			
									  			    					respuesta.getLabel()+
									  			    				"\t\t\t\t</div>" +
									  			    			"\t\t\t</div></td><td valign=\"middle\" class=\"col-xs-1 col-sm-1 col-md-1\">" +
									  			    			"\t\t\t<div class=\"\">" +
									  			    				"\t\t\t\t<input disabled=\"disabled\" id=\"" + respuesta.getPubrr()+"\" type=\"radio\" name=\"" + respuesta.getPubpr() +
									  			    					"\t\t\t\t\t\" class=\"inputs "+script+"\" value=\"" + respuesta.getPubrr()+"\" " + checked+
									  			    					" onClick=\"getValue(this.id, this.value);\"></input><label for=\""+respuesta.getPubrr()+"\"></label>\t\t\t</div></td></tr></table>\t\t</div>  </div>";
					  	else
					  	respuestas = respuestas + "<div style=\""+ sombrear + "\" class=\"row\" id=\"marca"+respuesta.getPubrr()+"\" onclick=\"marcarRespuestaCheck('"+respuesta.getPubrr()+"', '"+respuesta.getPubpr()+"', '"+respuesta.isClean()+"'); marcarRespuestaColor()\">"+
					  			    			"<div class=\"col-xs-12 col-sm-12 col-md-12\" style=\"border-bottom: 1px solid #d7d7d7; padding-top: 10px; padding-bottom: 10px\"><table><tr>"+multimediahtml+					  			    			
					  			    			"<td valign=\"middle\" class=\"" + sombrearTd + "\">" +
									  			    			"\t\t\t<div class=\"col-xs-12 col-sm-12 col-md-12\">" +
									  			    				"\t\t\t\t<div style=\"color: #808080 !important; font-family: nuevaFuente, Arial\">"+	    			
									  			    					respuesta.getLabel()+
									  			    				"\t\t\t\t</div>" +
									  			    			"\t\t\t</div></td><td valign=\"middle\" class=\"col-xs-1 col-sm-1 col-md-1\">" +
									  			    			"\t\t\t<div class=\"\">" +
									  			    				"\t\t\t\t<input disabled=\"disabled\" id=\"" + respuesta.getPubrr()+"\" type=\"checkbox\" name=\"" + respuesta.getPubpr() +
									  			    					"\t\t\t\t\t\" class=\"inputs "+script+"\" value=\"" + respuesta.getPubrr()+"\" " + checked+
									  			    					" onClick=\"getValue(this.id, this.value);\"></input><label for=\""+respuesta.getPubrr()+"\"></label>\t\t\t</div></td></tr></table>\t</div></div>";
					  	
	  			      if (respuesta.isContestada())
	  			    	  display = "display:block";
	  			      
	  			      // The text row and its inner div share the display rule. Each keystroke
	  			      // sends the box id and its current text to getValue.
	  			      respuestas = respuestas + "<div id=\"div1-"+respuesta.getPubrr()+"\" class=\"row\" style=\"padding: 10px; background-color: #E6E6E6; " + display + "\">"+
	  			    			"\t\t <div id=\"div2-"+respuesta.getPubrr()+"\" class=\"col-xs-9 col-sm-9 col-md-9\" style=\""+display+"\">" +				  			      					
						  			      					"\t\t\t<input type=\"text\" id=\"t-"+respuesta.getPubrr()+"\" name=\""+ respuesta.getPubpr()
						  			      					+ "\" value=\""+ encodeAttr(respuesta.getTextoOtros())
						  			      					+ "\" placeholder=\"\""
						  			      					+ " onKeyUp=\"getValue(this.id, this.value);\"" 
						  			      					+ " class=\"inputs form-control input-lg col-xs-12 col-sm-12 col-md-12\"" 
						  			      					+ " style=\""+display+"\"/>\t\t </div>\t  </div>";
			
  			      }
			      } // is visible?
  	      }  				

  	      String fotos = "";
    		if (encuesta.multimediaP.size()>0){
    			String fotosMult = "";
    			for (int i = 0; i<encuesta.multimediaP.size(); i++){
    				Multimedia multimedia = encuesta.multimediaP.get(i);
    				
    				if (multimedia.getFormato().equalsIgnoreCase("video"))
		        				fotosMult = fotosMult + new P_MultimediaVideoHTML(multimedia.getUrlLocal()).getHtml();
		        			else
		        				if (multimedia.getFormato().equalsIgnoreCase("image"))			
		        					fotosMult = fotosMult + new P_MultimediaImagenHTML(multimedia.getUrlLocal()).getHtml();
		        					else if (multimedia.getFormato().equalsIgnoreCase("audio")){
			        					String idPR = "";	        	    			        					
			        					P_MultimediaAudioHTML pAudioHTML = new P_MultimediaAudioHTML(multimedia.getUrlLocal(), Integer.toString(encuesta.getPubpr()), idPR);
			        					fotosMult = fotosMult + pAudioHTML.getHtml();
	        			    		}
    				
				        			
    			}	    			
    			fotos = "<div class=\"span12 fotoMult\">"+fotosMult+"</div>";
    		}  	      
  	       	
  	       	// Sent to formarHTML as the empty fourth section.
  	       	String maquinas = "";
  	      	String well = "";
  	      	// In this layout the well class depends only on whether the question is required.
  	      	if (!this.campo.isRequired()){
  	      		well = "wellNoOb";
  	      	} else {
  	      		well = "wellOb";
  	      	}
  	      	
  	       	this.html = this.campo.formarHTML(encuesta.getTitulo(), well, titulo, maquinas, respuestas, fotos);
		}			
	}
	
	

	
	/**
	 * Picks a layout by name, and only "selectword" (any case) renders. Any other kind leaves html
	 * empty and does not apply value. kindOfQuestion must not be null.
	 */
	public P_CheckBoxHTML(String title, Campos_Encuesta encuesta, String value, String kindOfQuestion) {
		
		this.campo = encuesta;
		
		if (kindOfQuestion.equalsIgnoreCase("selectword")){
			this.generateSelectWord(title, encuesta, value);
		}
	}
	
	/**
	 * Renders the answers as clickable inline spans inside one paragraph. An answered span has a
	 * lime background. Each click passes the span id, which is the answer id, as both arguments to
	 * getValue. Unlike the other layouts, a hidden question is logged here.
	 */
	private void generateSelectWord(String title, Campos_Encuesta encuesta, String value){
		
		String titulo = title;
		
		if (this.campo.isVisible()){
			
			// Stored answers are applied before rendering, so the lime highlight reflects them.
			if (value.length()>0)
				setValue(value);
			
			if ((encuesta.isMostrarMaxMin()) && (encuesta.getMaxtxt()!=null) && (encuesta.getMintxt()!=null)){
				
				if ((encuesta.getMaxtxt().length() > 0) && (encuesta.getMintxt().length() > 0))
					titulo = title + " ("+encuesta.getMintxt()+"-"+encuesta.getMaxtxt()+")";
				else
	    	  		if ((encuesta.getMintxt().length() > 0) && (encuesta.getMaxtxt().length() == 0))
	    	  			titulo = title + " (Min "+encuesta.getMintxt()+")";
	    	  		else
	    	  			if ((encuesta.getMintxt().length() == 0) && (encuesta.getMaxtxt().length() > 0))
	    	  				titulo = title + " (Max "+encuesta.getMaxtxt()+")";
			}
			
			String script = "";
			if (encuesta.isTrigger())
				script = "trigger";
			
			List<Respuesta> listaR;
	        if (!campo.isOrdenado()) {
	    		listaR = new ArrayList<Respuesta>(campo.getRespuestas().values());
	    	
	    		if (campo.getOrdenrespuestas() != null) {
	    			listaR = new RespuestaOrden().reordenar(listaR, campo.getOrdenrespuestas());
	    		} else {
	    			Collections.sort(listaR, new RespuestaComparable());
	    		}
	    		campo.setRespsOrdenadas(listaR);
	    		campo.setOrdenado(true);
			} else
			listaR=campo.getRespsOrdenadas();
		
  	      	String respuestas ="";
  	      	
  	      	for (Respuesta respuesta:listaR){
  	      		
				if (respuesta.isVisible()) {
					
					Multimedia multimediaR = (Multimedia) encuesta.getMultimediaR().get(respuesta.getPubrr());
					String multimediahtml = "";
					if (multimediaR != null) {
						Log.d(tag, "MultiR " + multimediaR.toString());

						// Answer media sits in a span3 wrapper inside the answer's span. Images
						// are sized 90 here; a format other than video, image or audio leaves only
						// the wrapper.
						multimediahtml = multimediahtml + "<div class=\"" + "span3\">";

						if (multimediaR.getFormato().equalsIgnoreCase("video")) {
							multimediahtml = multimediahtml + new P_MultimediaVideoHTML(multimediaR.getUrlLocal()).getHtml();
						} else {
							if (multimediaR.getFormato().equalsIgnoreCase("image")) {
								multimediahtml = multimediahtml + new P_MultimediaImagenHTML(multimediaR.getUrlLocal(), 90.0F).getHtml();
							} else {
								// AUDIO
								if (multimediaR.getFormato().equalsIgnoreCase("audio")) {
									multimediahtml = multimediahtml + new P_MultimediaAudioHTML(
											multimediaR.getUrlLocal(),
											Integer.toString(encuesta.getPubpr()),
											respuesta.getPubrr())
													.getHtml();
								}
							}
						}
						multimediahtml = multimediahtml + "</div>";
					}

					if (respuesta.isContestada()) {
						respuestas = respuestas 
								+ "<span id=\"" + respuesta.getPubrr() 
								+ "\" style=\"background-color:lime;padding-left:5px;padding-right:5px;\" class=\"mult" + respuesta.getPubpr() + "\" onClick=\"getValue(this.id, this.id);\">" 
								+ respuesta.getLabel()+" "+multimediahtml 
								+ "</span>";
					} else {
						respuestas = respuestas 
								+ "<span id=\"" + respuesta.getPubrr() 
								+ "\" style=\"padding-left:5px;padding-right:5px;\" class=\"mult" + respuesta.getPubpr() + "\" onClick=\"getValue(this.id, this.id);\">" 
								+ respuesta.getLabel()+" "+multimediahtml 
								+ "</span>";
					}
				
				}
			}
			
  	      	String fotos = "";
    		if (encuesta.multimediaP.size()>0){
    			String fotosMult = "";
    			for (int i = 0; i<encuesta.multimediaP.size(); i++){
    				Multimedia multimedia = encuesta.multimediaP.get(i);
    				
    				if (multimedia.getFormato().equalsIgnoreCase("video"))
		        				fotosMult = fotosMult + new P_MultimediaVideoHTML(multimedia.getUrlLocal()).getHtml();
		        			else
		        				if (multimedia.getFormato().equalsIgnoreCase("image"))			
		        					fotosMult = fotosMult + new P_MultimediaImagenHTML(multimedia.getUrlLocal()).getHtml();
		        					else if (multimedia.getFormato().equalsIgnoreCase("audio")){
			        					String idPR = "";	        	    			        					
			        					P_MultimediaAudioHTML pAudioHTML = new P_MultimediaAudioHTML(multimedia.getUrlLocal(), Integer.toString(encuesta.getPubpr()), idPR);
			        					fotosMult = fotosMult + pAudioHTML.getHtml();
	        			    		}
    				
				        			
    			}	    			
    			fotos = "<div class=\"span12 fotoMult\">"+fotosMult+"</div>";
    		}
  	      	
  	      	String well = "";
  	      	if (!this.campo.isRequired()){
  	      		well = "wellNoOb";
  	      	} else {
  	      		well = "wellOb";
  	      	}
  	      	// All spans are wrapped in a single paragraph so they flow as inline words.
  	      	this.html = this.campo.formarHTML(encuesta.getTitulo(), well, titulo, "", "<p>"+respuestas+"</p>", fotos); 
		} else 
			Log.d(tag, campo.getType()+" "+campo.getPubpr()+" not visible!");		
	}

	/**
	 * Rebuilds the stored answer string from the answered flags. Each answered answer adds its
	 * value and a ';'; an 'other' answer also adds '|' and its text before the ';'. For example,
	 * answers valued 3 (other, text abc) and 5 give "3|abc;5;" when the map returns them in that
	 * order. Iteration follows the answer map, not the display order. A hidden or unanswered
	 * question yields "".
	 */
	public String getValue(){
		String valor = "";
		
		// The question-level flag is checked first, so an unanswered question skips the loop even
		// if single answers carry flags.
		if ((this.campo.isVisible()) && (this.campo.isContestada())){
			Iterator it = this.campo.getRespuestas().values().iterator();
	        while (it.hasNext()){
	        	Respuesta r = (Respuesta) it.next();
				if (r.isContestada()){
					if (r.isOtros())
						valor = valor + r.getValor() + "|"+ r.getTextoOtros() + ";";
					else
						valor = valor + r.getValor() + ";";
				}
	        }
		}
       	Log.d(tag, "getValue "+valor);

		return valor;
	}
	
	public void setValue(String value){		
       	// Splits the stored string on ';' and marks each named answer as answered, together with
       	// the question. Names are matched against the answer map keys, and unknown names are
       	// skipped. For example, "2;7|abc" marks answer 2, and marks answer 7 with other text abc.
       	// Answers not named keep their current state.
       	String[] respuestas = value.split("\\;");
       	for (String r:respuestas){
       		// Text is cut at any further '|', and text holding ';' would be split into separate
       		// entries. "7|" yields one part, so the previous other text stays.
       		if (r.contains("|")){
       			String [] t = r.split(("\\|"));
       			Respuesta resp = (Respuesta)campo.getRespuestas().get(t[0]);
       			if (resp != null){
       				// The value becomes the map key itself, which getValue later writes back out.
       				resp.setValor(t[0]);
       				resp.setContestada(true);
       				campo.setContestada(true);
       				if (t.length>1) 
       					resp.setTextoOtros(t[1]);
       			} 
       		} else{
           		Respuesta resp = (Respuesta)campo.getRespuestas().get(r);
           		if (resp != null){
           			resp.setValor(r);
           			resp.setContestada(true);
           			campo.setContestada(true);
           		}
       		}
       	}
	}

	public String getHtml() {
		return html;
	}

	/**
	 * HTML-escapes text for use inside a double-quoted attribute; a null argument is returned as
	 * null.
	 */
	private static String encodeAttr(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Replaces the rendered fragment; getHtml returns whatever was set last.
	 */
	public void setHtml(String html) {
		this.html = html;
	}


}
