/*
 * Builds the HTML fragment for a photo-style survey question from a Campos_Encuesta field and its
 * selected Respuesta, and keeps it in html for getHtml. Each constructor may first write incoming
 * answer text through setValue, then adds a min/max suffix to the title and wraps question-level
 * and answer-level multimedia in divs. It then builds the element markup and hands everything to
 * campo.formarHTML. The four-argument constructor picks markup by template code: "2" a signature
 * canvas, "3" an image for picking coordinates, "4" an audio recorder, anything else a photo
 * picker. The generated markup calls page-side JavaScript functions keyed by the answer's pubrr,
 * and nothing is built for a hidden field.
 */
package es.zentevia.preguntas;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.utilidades.Utilidades;

public class P_PhotographyHTML {
	
	
	/**
	 * Stays empty when the field is hidden, because both constructors assign it only inside the
	 * visibility check.
	 */
	private String html = "";
	/**
	 * Image source used while building markup; overwritten by resp.getValor() after setValue, and
	 * may be swapped for a placeholder path.
	 */
	private String value;
	private static String tag = P_PhotographyHTML.class.getName();
	/**
	 * Source field; getValue and setValue both look up its answer under campo.getPubrr().
	 */
	private Campos_Encuesta campo;
	/**
	 * Creación del Objeto P_PhotographyHTML
	 * @param title
	 * 		Texto de la prgunta
	 * @param campo
	 * 		Campo de la pregunta
	 * @param valores
	 * 		Cadena de respuesta
	 * @param galeria
	 * 		"false" para cargar la foto sin galería
	 */
	public P_PhotographyHTML (String title, Campos_Encuesta campo, String valores, String galeria){
		String titulo = title;
		this.campo = campo;
		// Inline CSS display value for the delete button; every template branch below sets it, but
		// only the photo-picker markup reads it.
		String borrar = "";
		if (campo.isVisible()){
			// Only non-empty input is stored, so an empty string never marks the answer as
			// answered.
			if (valores.length() > 0) {
				this.setValue(valores);
			}		
			// The answer is looked up by the field's pubrr and used without a null check, so the
			// field must already hold a response under that key.
			Respuesta resp = (Respuesta) campo.getRespuestas().get(campo.getPubrr());
			Log.d(tag, "Resp "+resp.toString());
			// Suffix examples: min "3" and max "10" give "Title (3-10)", only min gives "Title
			// (Min 3)", only max gives "Title (Max 10)"; both empty, or either null, leaves the
			// title as is.
			if ( campo.getMaxtxt() != null && campo.getMintxt() != null){
				if (campo.getMaxtxt().length() > 0 && campo.getMintxt().length() > 0) 
					titulo = title + " (" + campo.getMintxt() + "-" + campo.getMaxtxt() + ")";
				else {
					if (campo.getMintxt().length() > 0 && campo.getMaxtxt().length() == 0) 
						titulo = title + " (Min " + campo.getMintxt() + ")";
					if (campo.getMintxt().length() == 0 && campo.getMaxtxt().length() > 0) 
						titulo = title + " (Max " + campo.getMaxtxt() + ")";
				}
			}
			
			// Reread from the answer so a value just stored by setValue and one saved earlier go
			// through the same checks.
			this.value = resp.getValor();

			
			// In the audio template with an "other" option, a stored value that is not a .3gp
			// recording is text, so it is copied into the free-text slot shown in the textarea
			// later.
			if (campo.getPlantillapreg() != null && campo.getPlantillapreg().equalsIgnoreCase("4") && resp.isOtros() && value.length() > 0 && !value.contains(".3gp")){
				resp.setTextoOtros(value);
				borrar = "display:block;";
			} else if (campo.getPlantillapreg() == null || campo.getPlantillapreg().equalsIgnoreCase("2")){
				Log.d(tag, "Resp.valor "+this.value);
				borrar = "display:block;";
			} else {
				// With no photo yet, the picker shows the add-photo placeholder and hides the
				// delete button.
				if (value.length() == 0){
					value = "img/img_landscape_add.png";
					borrar = "display:none;";
				} else {
					borrar = "display:block;";
				}

			}
			
			String mult = "";
			// Every question-level item is rendered in list order, so one video and one image give
			// two fragments inside one fotoMult div; formats other than video, image or audio add
			// nothing.
			if (campo.multimediaP.size() > 0){
				
				for (int i = 0; i < campo.multimediaP.size(); i++) {
					Multimedia m = (Multimedia)campo.multimediaP.get(i);
					if (m.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML v = new P_MultimediaVideoHTML(m.getUrlLocal());
						mult = mult + v.getHtml();
					} else if (m.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML i1 = new P_MultimediaImagenHTML(m.getUrlLocal());
						mult = mult + i1.getHtml();
					} else if (m.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML a = new P_MultimediaAudioHTML(m.getUrlLocal(), Integer.toString(campo.getPubpr()), "");
						mult = mult + a.getHtml();
					}
				}
				mult = "<div class=\"span12 fotoMult\">" + mult + "</div>";
			}
			
			String multR = "";
			if (campo.multimediaR.size() > 0){
				// Answer-level media uses the same pubrr key as the answer; a missing entry leaves
				// multR empty, and an image is drawn at 40 by 40.
				Multimedia m = (Multimedia) campo.getMultimediaR().get(campo.getPubrr());
				if (m != null){
					Log.d(tag, "MultiR "+m.toString());
					multR = "<div class=\"span3\">";
					if (m.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML v = new P_MultimediaVideoHTML(m.getUrlLocal());
						multR = multR + v.getHtml();
					} else if (m.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML i = new P_MultimediaImagenHTML(m.getUrlLocal(), 40.0F, 40.0F);
						multR = multR + i.getHtml();
					} else if (m.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML a = new P_MultimediaAudioHTML(m.getUrlLocal(), Integer.toString(campo.getPubpr()), resp.getPubrr());
						multR = multR + a.getHtml();
					}
					multR = multR + "</div>";
				}
			}
			
			String element = "";
			if (campo.getPlantillapreg() != null && campo.getPlantillapreg().equalsIgnoreCase("2")){
				// Firma
				String imgfirma = "";
				// CSS class that marks the question as required or optional.
				String obligatoria = (campo.isRequired()) ? "wellOb" : "wellNoOb";
				// A saved signature is replayed onto the canvas through addImage when the hidden
				// zero-size image fires onload.
				if (value != null && value.length() > 0){
        			imgfirma = "addImage('"+resp.getPubrr()+"', '"+value+"');";
        		} 
        		
				// The zero-size bulb image exists only so its onload can call loadFirma after the
				// markup is inserted.
				element = multR + "<img onload=\"loadFirma('"+resp.getPubrr()+"');"+imgfirma+"\" src=\"img/bulb.png\" width=\"0\" height=\"0\"/>" +
							"<div id=\""+campo.getPubpr()+"\" class=\"span9\">" +
								"<canvas id=\""+resp.getPubrr()+"\" name=\""+resp.getPubpr()+"\" style=\"border: 1px solid blue;\"></canvas>" +
								"<button type=\"button\" onclick='$(\"#"+resp.getPubrr()+"\").data(\"jqScribble\").clear();clearFirma(\""+resp.getPubrr()+"\");'>Limpiar</button>"
		                    + "</div>";
		        
		        html = campo.formarHTML(campo.getTitulo(), obligatoria, titulo, "",
						element, mult);
			} else if (campo.getPlantillapreg() != null && campo.getPlantillapreg().equalsIgnoreCase("3")){
				// Coordenadas sobre imagen
				String imgfirma = "";
				String obligatoria = (campo.isRequired()) ? "wellOb" : "wellNoOb";
				if (value != null && value.length() > 0){
        			imgfirma = "addImage('"+resp.getPubrr()+"', '"+value+"');";
        		} 
        		
				// Empty div for the coordinate display plus an image whose onload calls
				// showImgCoordinates with the answer's pubpr.
				element = multR + "<div id=\""+campo.getPubpr()+"_div\"></div>" +
						  "<img id=\""+campo.getPubpr()+"_img\" onload=\"showImgCoordinates('"+resp.getPubpr()+"')\" src=\"http://www.nationalgeographic.it/static/wallpapers/2016/01/desktop/07.jpg\"/>";
		        
		        html = campo.formarHTML(campo.getTitulo(), obligatoria, titulo, "",
						element, mult);
			} else if (campo.getPlantillapreg() != null && campo.getPlantillapreg().equalsIgnoreCase("4")){
				// Grabación de audio
				String imgfirma = "";
				String obligatoria = (campo.isRequired()) ? "wellOb" : "wellNoOb";
				if (value != null && value.length() > 0){
					imgfirma = "addImage('"+resp.getPubrr()+"', '"+value+"');";
				} 
				
				// Recorder element ids are the pubrr plus the suffixes _div, _spinner, _countdown,
				// _playaudio and _audio_alert; recordStop, playRecord and loadPregAudio get the
				// pubrr unquoted.
				element = multR + "<div class=\"centrar-boton row-fluid\">\t\t\t<div class=\"span12\">            <div class=\"button-awesome\" id=\""
						+ resp.getPubrr() + "_div\" onclick=\"recordStop(" + resp.getPubrr()
						+ ")\">                <img src=\"img/microphone_black.png\"/>                <div id=\""
						+ resp.getPubrr() + "_spinner\" class=\"spinner\"></div>\t\t\t \t <div id=\""
						+ resp.getPubrr()
						+ "_countdown\" style=\"padding-left: 60px;width:110px;\"></div>            </div>\t\t\t <div id=\""
						+ resp.getPubrr() + "_playaudio\" onclick=\"playRecord(" + resp.getPubrr()
						+ ");\">                <img src=\"img/play_48.png\">            </div>           </div>        </div>\t\t <span id=\""
						+ resp.getPubrr()
						+ "_audio_alert\"></span>\t\t<img src=\"img/bulb.png\" width=\"0\" height=\"0\" onload=\"loadPregAudio("
						+ resp.getPubrr() + ")\"/>";
				// The textarea id is "t-" plus pubrr, its text is HTML-encoded in both the value
				// attribute and the body, and each key-up sends the text to getValue.
				if (resp.isOtros()){
					element = element + "<br>" + EnquestSurvey.applicationContext.getString(R.string.txt_audio_optional) + "<div id=\"div1-"+resp.getPubrr()+"\" class=\"row-fluid\" style=\"margin-top: 10px;margin-left: 0;\"><div id=\"div2-"+resp.getPubrr()+"\" class=\"span12\"><textarea cols=\"50\" rows=\"5\" id=\"t-"+resp.getPubrr()+"\" name=\""+resp.getPubpr()+"\" value=\""+encodeHtml(resp.getTextoOtros())+"\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"span12\" style=\"\">"+encodeHtml(resp.getTextoOtros())+"</textarea></div></div>";
				}
				
		        html = campo.formarHTML(campo.getTitulo(), obligatoria, titulo, "",
						element, mult);
			} else {
				
				
				Log.i(tag, "loadFoto java id "+ resp.getPubrr());
			
		        // Language comes from the "configuracion" preferences key "idioma"; an empty value
		        // falls back to Utilidades.getIdioma().
		        String idioma = EnquestSurvey.applicationContext.getSharedPreferences("configuracion", Context.MODE_PRIVATE).getString("idioma","");
		        if (idioma.length() == 0) {
		        	Utilidades utilidades = new Utilidades();
		            idioma = utilidades.getIdioma();
		        }
		        // The dialog labels are resolved in that language and placed inside single quotes
		        // in the loadFoto call.
		        String dialogo = Utilidades.getStringByLocal(EnquestSurvey.applicationContext,R.string.camera_select_image, idioma);
		        String dialogoFotografiar = Utilidades.getStringByLocal(EnquestSurvey.applicationContext,R.string.camera_take_photo, idioma);
		        
		        String dialog = "loadFoto("+resp.getPubrr()+", '" + dialogo + "', '" + dialogoFotografiar + "')";
		        
		        // With galeria "false", loadFotoSinGaleria is used, and its labels come from
		        // getString with no language override.
		        if (galeria.equalsIgnoreCase("false")){
		        	dialog = "loadFotoSinGaleria("+resp.getPubrr()+", '" + EnquestSurvey.applicationContext.getString(R.string.camera_select_image) + "', '" + EnquestSurvey.applicationContext.getString(R.string.camera_take_photo) + "')";
		        }
				// The photo img takes the pubrr as its id, and the delete div "b-" plus pubrr gets
				// its display style from borrar.
				element = multR + 	    	
			    		"<div id=\""+campo.getPubpr()+"\" class=\"span9\">" +
			        		"<div class=\"fotoDiv\" onclick=\""+dialog+"\">" +
			        			"<img class=\"imagen\" style=\"center;\" id=\""+resp.getPubrr()+"\" name=\""+resp.getPubpr()+"\" src=\""+encodeHtml(value) + "\"/>" +
			        		"</div>" + 
			        		"<div id=\"b-"+resp.getPubrr()+"\" class=\"borrarFotoDiv\" onclick=\"borrarFoto("+resp.getPubrr()+")\" style=\""+borrar+"\"><img class=\"imagen\" style=\"center;\" src=\"img/delete.png\"/></div>" + 
			        	"</div>" ;
				
				// When the config_pregs resource is "radar", the required marker is left empty.
				String basicOrRadar = EnquestSurvey.applicationContext.getString(R.string.config_pregs);
				String obligatoria = "";
				if (!basicOrRadar.equalsIgnoreCase("radar")){
					obligatoria = (campo.isRequired()) ? "wellOb" : "wellNoOb";
					
				}
				
		        html = campo.formarHTML(campo.getTitulo(), obligatoria, titulo, "",
						element, mult);
		        
			}
			
			
			
			
		}
	}
	
	/**
	 * Camera variant, for any template code: a takeFoto tile always, plus a loadFotoCustom tile
	 * when customcam is "true"; galeria is not read here.
	 */
	public P_PhotographyHTML (String title, Campos_Encuesta campo, String valores, String galeria, String customcam){
		String titulo = title;
		this.campo = campo;
		
		if (campo.isVisible()){
			if (valores.length() > 0) {
				this.setValue(valores);
			}		
			Respuesta resp = (Respuesta) campo.getRespuestas().get(campo.getPubrr());
			if ( campo.getMaxtxt() != null && campo.getMintxt() != null){
				if (campo.getMaxtxt().length() > 0 && campo.getMintxt().length() > 0) 
					titulo = title + " (" + campo.getMintxt() + "-" + campo.getMaxtxt() + ")";
				else {
					if (campo.getMintxt().length() > 0 && campo.getMaxtxt().length() == 0) 
						titulo = title + " (Min " + campo.getMintxt() + ")";
					if (campo.getMintxt().length() == 0 && campo.getMaxtxt().length() > 0) 
						titulo = title + " (Max " + campo.getMaxtxt() + ")";
				}
			}

			this.value = resp.getValor();
			
			// Here borrar holds an image source for the takeFoto tile, while borrarreal holds the
			// delete button's display style.
			String borrar = "";
			String borrarreal = "display:none;";
			// With no photo, the custom tile shows the landscape placeholder, the takeFoto tile
			// shows the camera icon, and the delete button stays hidden.
			if (value.length() == 0){
				value = "img/img_landscape_add.png";
				borrar = "img/camera-add-icon.png";

			} else {
				borrarreal = "display:block;";
				// Without the custom camera's image, this one shows the saved photo.
				borrar = customcam.equalsIgnoreCase("true") ? "" : value;
			}
			
			String mult = "";
			if (campo.multimediaP.size() > 0){
				
				for (int i = 0; i < campo.multimediaP.size(); i++) {
					Multimedia m = (Multimedia)campo.multimediaP.get(i);
					if (m.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML v = new P_MultimediaVideoHTML(m.getUrlLocal());
						mult = mult + v.getHtml();
					} else if (m.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML i1 = new P_MultimediaImagenHTML(m.getUrlLocal());
						mult = mult + i1.getHtml();
					} else if (m.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML a = new P_MultimediaAudioHTML(m.getUrlLocal(), Integer.toString(campo.getPubpr()), "");
						mult = mult + a.getHtml();
					}
				}
				mult = "<div class=\"span12 fotoMult\">" + mult + "</div>";
			}

			
			String multR = "";
			if (campo.multimediaR.size() > 0){
				Multimedia m = (Multimedia) campo.getMultimediaR().get(campo.getPubrr());
				if (m != null){
					multR = "<div class=\"span3\">";
					if (m.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML v = new P_MultimediaVideoHTML(m.getUrlLocal());
						multR = multR + v.getHtml();
					} else if (m.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML i = new P_MultimediaImagenHTML(m.getUrlLocal(), 40.0F, 40.0F);
						multR = multR + i.getHtml();
					} else if (m.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML a = new P_MultimediaAudioHTML(m.getUrlLocal(), Integer.toString(campo.getPubpr()), resp.getPubrr());
						multR = multR + a.getHtml();
					}
					multR = multR + "</div>";
				}
			}
			
			
			
			String customString = "";
			if (customcam.equalsIgnoreCase("true")){
				Log.i(tag, "loadFotocustom java id "+ resp.getPubrr());
				customString = "<div class=\"fotoDiv2\" onclick=\"loadFotoCustom("+resp.getPubrr()+");\"><img class=\"imagen\" style=\"center;\" id=\""+resp.getPubrr()+"\" name=\""+resp.getPubpr()+"\" src=\""+encodeHtml(value) + "\"/></div>";
			}

			
			Log.i(tag, "takefoto java id "+ resp.getPubrr());
		
			String element = multR + 			
					    	"<div id=\""+campo.getPubpr()+"\" class=\"span9\">" +
					    		"<div class=\"fotoDiv\">" +   
					    			customString +
					    		"<div class=\"fotoDiv2\" onclick=\"takeFoto("+resp.getPubrr()+");\"><img class=\"imagen\" style=\"center;\" id=\""+resp.getPubrr()+"\" name=\""+resp.getPubpr()+"\" src=\""+borrar + "\"/></div>" +
			        		"</div>" +
			        		"<div id=\"b-"+resp.getPubrr()+"\" class=\"borrarFotoDiv\" onclick=\"borrarFoto("+resp.getPubrr()+")\" style=\""+borrarreal+"\"><img class=\"imagen\" style=\"center;\" src=\"img/delete.png\"/></div>" +  
		        "</div>" ;
			
			// Unlike the other constructor, there is no radar check here, so the required marker
			// is always set.
			String obligatoria = (campo.isRequired()) ? "wellOb" : "wellNoOb";
		        html = campo.formarHTML(campo.getTitulo(), obligatoria, titulo, "",
						element, mult);
			
		}
	}
	
	/**
	 * Returns the stored answer value only when the field is visible and answered, otherwise "".
	 * Both template branches read the value the same way.
	 */
	public String getValue(){
		if (campo.isVisible() && campo.isContestada()){
			if (campo.getPlantillapreg() != null && campo.getPlantillapreg().equalsIgnoreCase("4")){
				Respuesta resp = (Respuesta) campo.getRespuestas().get(campo.getPubrr());
				return resp.getValor();
			} else {
				Respuesta resp = (Respuesta) campo.getRespuestas().get(campo.getPubrr());
				return resp.getValor();
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Stores s locally and, if the answer exists, writes it as the answer value and marks both
	 * answer and field as answered. For an audio "other" answer, text that is not .3gp also fills
	 * the free-text slot. With no answer, only the local value changes.
	 */
	public void setValue(String s){
		this.value = s;
		Respuesta res = (Respuesta) campo.getRespuestas().get(campo.getPubrr());
		if (res != null){
			if (campo.getPlantillapreg() != null && campo.getPlantillapreg().equalsIgnoreCase("4") && res.isOtros() && !s.contains(".3gp")){
				res.setTextoOtros(s);
				res.setValor(s);
			} else {
				res.setValor(s);
			}
			
			res.setContestada(true);
			campo.setContestada(true);
		}
	}

	/**
	 * Markup built by a constructor: "" for a hidden field, or whatever setHtml stored last.
	 */
	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * String.valueOf turns null into the text "null" before encoding, so a missing value shows as
	 * that word.
	 */
	private static String encodeHtml(String s) {
		return TextUtils.htmlEncode(String.valueOf(s));
	}

}
