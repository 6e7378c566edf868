/*
 * Builds the HTML for a single-choice survey question from a Campos_Encuesta field and its
 * Respuesta options, and keeps the field's answer state in step with what is rendered. Each
 * constructor first restores any saved answer through setValue, orders the options once and caches
 * that order on the field, and picks a default option when none is answered. It then emits a
 * select (or, in the word layout, clickable spans), 'other' text inputs and the question's media,
 * and hands everything to the field's formarHTML. getValue and setValue share a "code|otherText"
 * string format, and the popup list built for the select is kept for getScript.
 */
package es.zentevia.preguntas;

import android.text.TextUtils;
import android.util.Log;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.utilidades.RespuestaComparable;
import es.zentevia.utilidades.RespuestaOrden;
import es.zentevia.utilidades.Utilidades;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The object holds no answer of its own: every selection is written onto the Respuesta objects of
 * campo, so getValue reads the same state that the constructors and setValue wrote, and a later
 * render of the same field sees it too.
 */
public class P_PickOneHTML
{
	private static String tag = "es.zentevia.preguntas.P_PickOneHTML";
	/**
	 * Complete rendered markup; stays "" when the field is not visible, because each constructor
	 * only assigns it inside the visibility branch.
	 */
	private String html;
	/**
	 * Popup list built from the visible labels; left null when the field is hidden or the word
	 * layout is used.
	 */
	private String script;
	/**
	 * The field being rendered; it is changed here (ordering cache, answered flags), not only
	 * read.
	 */
	private Campos_Encuesta campo;
	private String value;
	private P_GeneradorHTML_JS genHTML_JS;

	/**
	 * Renders the touch-driven layout: a disabled select with span classes whose ontouchstart
	 * opens a popup list. Unlike the other constructors, the default option also marks the whole
	 * field answered unless its code is "-1".
	 */
	public P_PickOneHTML(String strtitulo, Campos_Encuesta campo, String stroriginal)
	{
		genHTML_JS = new P_GeneradorHTML_JS();
		Log.d(tag, "P_PickOneHTML :: contructor A");
		this.html = "";
		this.campo = campo;
		String titulo = strtitulo;
		// Hidden fields produce no markup: html stays "" and script stays null.
		if (this.campo.isVisible())
		{
			Log.d(tag, "P_PickOneHTML :: contructor A :: es visible :: valor :: " + ((stroriginal == null) ? "es nulo" : stroriginal));
			// Restoring the saved answer before the scan below matters: setValue marks that option
			// answered, so hayContestada becomes true and no default replaces it. A null or empty
			// string leaves the stored state as it is.
			if (stroriginal != null && stroriginal.length() > 0)
			{
				setValue(stroriginal);
			}

			// El texto por defecto sera el indicado en strtitulo

			if(campo.getMaxtxt()!=null && campo.getMintxt()!=null)
			{
				// Range suffix on the title: with title "Edad", mintxt "1" and maxtxt "5" the
				// result is "Edad (1-5)"; only mintxt gives "Edad (Min 1)"; both empty keep the
				// title unchanged. Both getters must be non-null for any suffix.
				if(campo.getMaxtxt().length()>0&&campo.getMintxt().length()>0)
				{
					titulo=strtitulo+" ("+campo.getMintxt()+"-"+campo.getMaxtxt()+")";
				}
				else if(campo.getMintxt().length()>0&&campo.getMaxtxt().length()==0)
				{
					titulo=strtitulo+" (Min "+campo.getMintxt()+")";
				}
				else if(campo.getMintxt().length()==0&&campo.getMaxtxt().length()>0)
				{
					titulo=strtitulo+" (Max "+campo.getMaxtxt()+")";
				}
			}
			// Ordering is done once per field: the list is built from the response map's values,
			// reordered by getOrdenrespuestas when it is set or otherwise sorted with
			// RespuestaComparable, then stored on campo with the ordered flag, so later renders
			// and the loops below all reuse that same list.
			List<Respuesta> respuestas;
			// Ordenamos las respuestas por campo orden
			if (!this.campo.isOrdenado())
			{
				// Creamos la lista de respuestas ordenada
				// No existe la lista de respuestas
				respuestas = new ArrayList<Respuesta>(this.campo.getRespuestas().values());
				// Si existe respuestas ordenas
				if (this.campo.getOrdenrespuestas() != null)
					respuestas = new RespuestaOrden().reordenar(respuestas, campo.getOrdenrespuestas());
				else
					Collections.sort(respuestas, new RespuestaComparable());
				// Guardamos la lista de las repuestas ordenadas en campo
				this.campo.setRespsOrdenadas(respuestas);
				// Indicamos que las respuestas estan ordenadas.
				// De esta forma no habra que volverlo a hacer para renderizarlar
				// posteriormente.
				this.campo.setOrdenado(true);
			}
			else
			{
				respuestas = this.campo.getRespsOrdenadas();
			}
			// Visible answered options set hayContestada; hidden options are forced unanswered, so
			// an answer left on an option that is now hidden can neither be shown as selected nor
			// returned by getValue.
			boolean hayContestada = false;
			for (Respuesta resp : respuestas)
			{
				if (resp.isVisible())
				{
					if (resp.isContestada())
					{
						hayContestada = true;
					}
				}
				else
				{
					resp.setContestada(false);
				}
			}
			Log.d(tag, "P_PickOneHTML :: hayContestada :: " + hayContestada);
			String codResp = "";
			
			// Builds the options in cached order, skipping hidden ones. With visible A, B, C and
			// none answered, A is marked answered, gets valor equal to its pubrr and is emitted
			// with selected, while B and C are plain options; if B was already answered only B
			// carries selected. j keeps the default to one option.
			Iterator<Respuesta> itResp = this.campo.getRespsOrdenadas().iterator();
			Respuesta resp;

			int j = 0;
			String contenidor="";
			List<String> litems = new ArrayList<String>();
			while (itResp.hasNext())
			{
				resp = (Respuesta) itResp.next();
				if (resp.isVisible())
				{
					if (resp.isContestada()) {
						contenidor += "<option value=\"" + resp.getPubrr() + "\" selected=\"selected\" id=\""
								+ resp.getPubrr() + "\" class=\"respuestas\">" + resp.getLabel() + "</option>";
					} else {
						// Sin respuesta contestada, se selecciona la primera visible
						if (j == 0 && !hayContestada) {
							Log.d(tag, "j == 0 && !hayContestada");
							Log.d(tag,
									"P_PickOneHTML :: pubpr " + resp.getPubpr() + "resp.getPubrr() :: "
											+ resp.getPubrr());

							resp.setContestada(true);
							resp.setValor(resp.getPubrr());
							// A default option whose code is "-1" is answered at option level but
							// leaves the field unanswered, so getValue returns "" for it.
							codResp = resp.getCodResp();
							if (!codResp.equalsIgnoreCase("-1"))
							{
								this.campo.setContestada(true);
							}

							contenidor += "<option value=\"" + resp.getPubrr() + "\" selected=\"selected\" id=\""
									+ resp.getPubrr() + "\" class=\"respuestas\">" + resp.getLabel() + "</option>";
							j++;
						} else {
							contenidor += "<option value=\"" + resp.getPubrr() + "\" id=\"" + resp.getPubrr()
									+ "\" class=\"respuestas\">" + resp.getLabel() + "</option>";
						}
					}
					// litems holds the labels of visible options in the same order as the options,
					// for the touch popup.
					litems.add(resp.getLabel());
				}
			}


			String claPadding;
			String atributos="";
			String plantillaresp;
			String claWell="";
			// Template "84" (case-insensitive) gets zero padding, the extra margin attributes and
			// no well class; any other or null template gets 10px, no extra attributes and a well
			// class chosen by whether the field is required. The padding value goes straight into
			// the wrapper div's style attribute.
			if (campo.getPlantillaresp()!=null
					&& (campo.getPlantillaresp()==null||campo.getPlantillaresp().equalsIgnoreCase("84")))
			{
				claPadding="0px";
				atributos="style=\"margin-top:0;margin-bottom:18px!important\"";
				plantillaresp="plantilla2_respuestas";
				claWell="";
			}
			else
			{
				if (campo.isRequired())
				{
					claWell="wellOb";
				}
				else
				{
					claWell="wellNoOb";
				}
				plantillaresp="plantilla1_respuestas";
				claPadding="10px";
				atributos="";
			}

			html = "<div class=\"row-fluid respuestas " + plantillaresp + "\" style=\"" + claPadding + "\">";
			// The select is named by the field's pubpr with the id prefix "n0", reports changes to
			// the page's getValue script function, and is rendered disabled; touching it calls
			// showlist with the popup list generated from litems.
			html += genHTML_JS.genTouchStart() +"<div class=\"\"><select id=\"n0" + campo.getPubpr()
					+ "\" name=\"" + campo.getPubpr()
							+ "\" class=\"inputs respuestas span12\" onChange=\"getValue(this.id, this.value)\" " + "ontouchstart=\"showlist('"
							+ campo.getPubpr() + "'," + genHTML_JS.genPopUpList(Integer.toString(campo.getPubpr()), "", litems) 
							+ ")\" disabled " + atributos + ">"
					+ contenidor + "</select></div>";
			// Each visible 'other' option gets a text input with id "t-" plus its pubrr, shown
			// only while that option is answered; the stored text goes through escapeAttr so
			// quotes or angle brackets cannot end the value attribute.
			for (Respuesta resp1 : this.campo.getRespsOrdenadas())
			{
				if (resp1.isVisible())
				{
					String disStyle;
					if(resp1.isContestada()) {
						disStyle="display:block";
					}
					else
					{
						disStyle="display:none";
					}
					if(resp1.isOtros())
					{
						html+="<div class=\"row-fluid\" style=\"margin-top: 10px;"+disStyle+"\"><div class=\"span9\"><input type=\"text\" id=\"t-"+resp1.getPubrr()+"\" name=\""+resp1.getPubpr()+"\" "+
								"value=\""+escapeAttr(resp1.getTextoOtros())+"\" " +
								"placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" " + "style=\""+disStyle+"\"/></div></div>";
					}
				}

			}

			String fotos="";
			// Si tenemos documentos los añadimos al final de html
			int h,size;
			// Question-level media: video, image and audio entries (format compared
			// case-insensitively) are rendered in list order inside one fotoMult div; entries with
			// another or null format are skipped, and an empty list leaves fotos as "".
			if (campo.multimediaP.size() > 0)
			{
				String contfoto = "";
				size = campo.multimediaP.size();
				for (h = 0; h < size; h++)
				{
					Multimedia m = campo.multimediaP.get(h);
					if (m.getFormato()!=null && m.getFormato().equalsIgnoreCase("video"))
					{
						// Si es video lo añadimos
						P_MultimediaVideoHTML vd = new P_MultimediaVideoHTML(m.getUrlLocal());
						contfoto += vd.getHtml();
					}
					else if (m.getFormato()!=null && m.getFormato().equalsIgnoreCase("image"))
					{
						// Si es imagen lo añadimos
						P_MultimediaImagenHTML vd = new P_MultimediaImagenHTML(m.getUrlLocal());
						contfoto += vd.getHtml();
					}
					else if (m.getFormato()!=null && m.getFormato().equalsIgnoreCase("audio"))
					{
						// Si es audio lo añadimos
						P_MultimediaAudioHTML vd = new P_MultimediaAudioHTML(m.getUrlLocal(),
								Integer.toString(campo.getPubpr()), "");
						contfoto += vd.getHtml();
					}
				}
				// Creamos el contenedor renderizable con todos los contenidos
				fotos = "<div class=\"span12 fotoMult\">" + contfoto + "</div>";

			}
			// The same popup list used in ontouchstart is stored for getScript.
			this.script=genHTML_JS.genPopUpList(Integer.toString(campo.getPubpr()), "", litems);
			// formarHTML wraps the answer markup with the title, well class and media; this
			// constructor passes the title through Utilidades.parseHtmlText first.
			html = this.campo.formarHTML(campo.getTitulo(), claWell, Utilidades.parseHtmlText(titulo), "", html, fotos);

		}
	}
	/**
	 * Same flow as the first constructor but with col-xs/col-sm/col-md grid classes and
	 * form-control inputs; the default option is marked answered without touching the field's
	 * answered flag, and the title reaches formarHTML without parseHtmlText.
	 */
	public P_PickOneHTML(String strtitulo, Campos_Encuesta campo, String stroriginal, int val)
	{
		genHTML_JS = new P_GeneradorHTML_JS();
		Log.d(tag, "P_PickOneHTML :: contructor A");
		this.html = "";
		this.campo = campo;
		String titulo = strtitulo;
		if (this.campo.isVisible())
		{
			// As in the first constructor, restoring before the scan keeps a saved answer from
			// being replaced by the default.
			if (stroriginal != null && stroriginal.length() > 0)
			{
				setValue(stroriginal);
			}

			// El texto por defecto sera el indicado en strtitulo

			if(campo.getMaxtxt()!=null && campo.getMintxt()!=null)
			{
				// The suffix follows the same min/max rules as the first constructor, with no
				// check of any show-min/max setting.
				if(campo.getMaxtxt().length()>0&&campo.getMintxt().length()>0)
				{
					titulo=strtitulo+" ("+campo.getMintxt()+"-"+campo.getMaxtxt()+")";
				}
				else if(campo.getMintxt().length()>0&&campo.getMaxtxt().length()==0)
				{
					titulo=strtitulo+" (Min "+campo.getMintxt()+")";
				}
				else if(campo.getMintxt().length()==0&&campo.getMaxtxt().length()>0)
				{
					titulo=strtitulo+" (Max "+campo.getMaxtxt()+")";
				}
			}
			// Shares the ordering cache on campo with every other render of this field.
			List<Respuesta> respuestas;
			// Ordenamos las respuestas por campo orden
			if (!this.campo.isOrdenado())
			{
				// Creamos la lista de respuestas ordenada
				// No existe la lista de respuestas
				respuestas = new ArrayList<Respuesta>(this.campo.getRespuestas().values());
				// Si existe respuestas ordenas
				if (this.campo.getOrdenrespuestas() != null)
					respuestas = new RespuestaOrden().reordenar(respuestas, campo.getOrdenrespuestas());
				else
					Collections.sort(respuestas, new RespuestaComparable());
				// Guardamos la lista de las repuestas ordenadas en campo
				this.campo.setRespsOrdenadas(respuestas);
				// Indicamos que las respuestas estan ordenadas.
				// De esta forma no habra que volverlo a hacer para renderizarlar
				// posteriormente.
				this.campo.setOrdenado(true);
			}
			else
			{
				respuestas = this.campo.getRespsOrdenadas();
			}
			// Hidden options are cleared so only visible answers decide whether a default is
			// needed.
			boolean hayContestada = false;
			for (Respuesta resp : respuestas)
			{
				if (resp.isVisible())
				{
					if (resp.isContestada())
					{
						hayContestada = true;
					}
				}
				else
				{
					resp.setContestada(false);
				}
			}
			
			Iterator<Respuesta> itResp = this.campo.getRespsOrdenadas().iterator();
			Respuesta resp;

			int j = 0;
			String contenidor="";
			List<String> litems = new ArrayList<String>();
			while (itResp.hasNext())
			{
				resp = (Respuesta) itResp.next();
				Log.d(tag, resp.getLabel() + " " + resp.getOrden());
				if (resp.isVisible())
				{
					if (resp.isContestada()) {
						contenidor += "<option value=\"" + resp.getPubrr() + "\" selected=\"selected\" id=\""
								+ resp.getPubrr() + "\" class=\"respuestas\">" + resp.getLabel() + "</option>";
					} else {
						// Sin respuesta contestada, se selecciona la primera visible
						if (j == 0 && !hayContestada) {
							Log.d(tag, "j == 0 && !hayContestada");

							// Only the option is marked here; campo's own answered flag keeps its
							// prior value, so getValue returns "" unless the field was already
							// answered, for example through setValue.
							resp.setContestada(true);
							resp.setValor(resp.getPubrr());

							contenidor += "<option value=\"" + resp.getPubrr() + "\" selected=\"selected\" id=\""
									+ resp.getPubrr() + "\" class=\"respuestas\">" + resp.getLabel() + "</option>";
							j++;
						} else {
							contenidor += "<option value=\"" + resp.getPubrr() + "\" id=\"" + resp.getPubrr()
									+ "\" class=\"respuestas\">" + resp.getLabel() + "</option>";
						}
					}
					litems.add(resp.getLabel());
				}
			}


			String claPadding;
			String atributos="";
			String plantillaresp;
			String claWell="";
			// Same template choice as the first constructor, including the empty well class for
			// "84".
			if (campo.getPlantillaresp()!=null
					&& (campo.getPlantillaresp()==null||campo.getPlantillaresp().equalsIgnoreCase("84")))
			{
				claPadding="0px";
				atributos="style=\"margin-top:0;margin-bottom:18px!important\"";
				plantillaresp="plantilla2_respuestas";
				claWell="";
			}
			else
			{
				if (campo.isRequired())
				{
					claWell="wellOb";
				}
				else
				{
					claWell="wellNoOb";
				}
				plantillaresp="plantilla1_respuestas";
				claPadding="10px";
				atributos="";
			}

			html = "<div class=\"row-fluid respuestas " + plantillaresp + "\" style=\"" + claPadding + "\">";
			// Same disabled select with a touch popup as the first constructor, laid out with grid
			// classes.
			html += genHTML_JS.genTouchStart() +"<div class=\"col-xs-12 col-sm-12 col-md-12\"><select id=\"n0" + campo.getPubpr()
					+ "\" name=\"" + campo.getPubpr()
							+ "\" class=\"respuestas form-control input-lg col-xs-12 col-sm-12 col-md-12\" onChange=\"getValue(this.id, this.value)\" " + "ontouchstart=\"showlist('"
							+ campo.getPubpr() + "'," + genHTML_JS.genPopUpList(Integer.toString(campo.getPubpr()), "", litems) 
							+ ")\" disabled " + atributos + ">"
					+ contenidor + "</select></div>";
			for (Respuesta resp1 : this.campo.getRespsOrdenadas())
			{
				if (resp1.isVisible())
				{
					String disStyle;
					if(resp1.isContestada()) {
						disStyle="display:block";
					}
					else
					{
						disStyle="display:none";
					}
					if(resp1.isOtros())
					{
						// 'Other' input in grid classes, hidden until its option is answered, with
						// the stored text escaped.
						html+="<div class=\"row\" style=\"margin-top: 10px;"+disStyle+"\"><div class=\"col-xs-9 col-sm-9 col-md-9\"><input type=\"text\" id=\"t-"+resp1.getPubrr()+"\" name=\""+resp1.getPubpr()+"\" "+
								"value=\""+escapeAttr(resp1.getTextoOtros())+"\" " +
								"placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs form-control input-lg col-xs-12 col-sm-12 col-md-12\" " + "style=\""+disStyle+"\"/></div></div>";
					}
				}

			}

			String fotos="";
			// Si tenemos documentos los añadimos al final de html
			int h,size;
			if (campo.multimediaP.size() > 0)
			{
				String contfoto = "";
				size = campo.multimediaP.size();
				for (h = 0; h < size; h++)
				{
					Multimedia m = campo.multimediaP.get(h);
					if (m.getFormato()!=null && m.getFormato().equalsIgnoreCase("video"))
					{
						// Si es video lo añadimos
						P_MultimediaVideoHTML vd = new P_MultimediaVideoHTML(m.getUrlLocal());
						contfoto += vd.getHtml();
					}
					else if (m.getFormato()!=null && m.getFormato().equalsIgnoreCase("image"))
					{
						// Si es imagen lo añadimos
						P_MultimediaImagenHTML vd = new P_MultimediaImagenHTML(m.getUrlLocal());
						contfoto += vd.getHtml();
					}
					else if (m.getFormato()!=null && m.getFormato().equalsIgnoreCase("audio"))
					{
						// Si es audio lo añadimos
						P_MultimediaAudioHTML vd = new P_MultimediaAudioHTML(m.getUrlLocal(),
								Integer.toString(campo.getPubpr()), "");
						contfoto += vd.getHtml();
					}
				}
				// Creamos el contenedor renderizable con todos los contenidos
				fotos = "<div class=\"col-xs-12 col-sm-12 col-md-12 fotoMult\">" + contfoto + "</div>";

			}
			this.script=genHTML_JS.genPopUpList(Integer.toString(campo.getPubpr()), "", litems);
			// The title with its range suffix goes to formarHTML as is.
			html = this.campo.formarHTML(campo.getTitulo(), claWell, titulo, "", html, fotos);

		}
	}

	/**
	 * "selectword" (case-insensitive) switches to the clickable word layout; any other value, null
	 * included, renders an enabled select in a span8 column without touch handlers.
	 */
	public P_PickOneHTML(String strtitulo, Campos_Encuesta campo, String stroriginal, String wordSelect)
	{
		genHTML_JS = new P_GeneradorHTML_JS();
		Log.d(tag, "P_PickOneHTML :: contructor B");
		this.html = "";
		this.campo = campo;
		String titulo = strtitulo;
		if (wordSelect != null && wordSelect.equalsIgnoreCase("selectword"))
		{
			// generateSelectWord gets the same campo both as its encuesta argument and as
			// this.campo, which was assigned just above.
			generateSelectWord(strtitulo, campo, stroriginal);
		}
		else
		{
			if (this.campo.isVisible())
			{
				if (stroriginal != null && stroriginal.length() > 0)
				{
					setValue(stroriginal);
				}

				// El texto por defecto sera el indicado en strtitulo

				if(campo.getMaxtxt()!=null && campo.getMintxt()!=null)
				{
					// Same range suffix rules as the other constructors.
					if(campo.getMaxtxt().length()>0&&campo.getMintxt().length()>0)
					{
						titulo=strtitulo+" ("+campo.getMintxt()+"-"+campo.getMaxtxt()+")";
					}
					else if(campo.getMintxt().length()>0&&campo.getMaxtxt().length()==0)
					{
						titulo=strtitulo+" (Min "+campo.getMintxt()+")";
					}
					else if(campo.getMintxt().length()==0&&campo.getMaxtxt().length()>0)
					{
						titulo=strtitulo+" (Max "+campo.getMaxtxt()+")";
					}
				}
				// Uses the shared ordering cache on campo.
				List<Respuesta> respuestas;
				// Ordenamos las respuestas por campo orden
				if (!this.campo.isOrdenado())
				{
					// Creamos la lista de respuestas ordenada
					// No existe la lista de respuestas
					respuestas = new ArrayList<Respuesta>(this.campo.getRespuestas().values());
					// Si existe respuestas ordenas
					if (this.campo.getOrdenrespuestas() != null)
						respuestas = new RespuestaOrden().reordenar(respuestas, campo.getOrdenrespuestas());
					else
						Collections.sort(respuestas, new RespuestaComparable());
					// Guardamos la lista de las repuestas ordenadas en campo
					this.campo.setRespsOrdenadas(respuestas);
					// Indicamos que las respuestas estan ordenadas.
					// De esta forma no habra que volverlo a hacer para renderizarlar
					// posteriormente.
					this.campo.setOrdenado(true);
				}
				else
				{
					respuestas = this.campo.getRespsOrdenadas();
				}
				boolean hayContestada = false;
				for (Respuesta resp : respuestas)
				{
					if (resp.isVisible())
					{
						if (resp.isContestada())
						{
							hayContestada = true;
						}
					}
					else
					{
						resp.setContestada(false);
					}
				}
				
				Iterator<Respuesta> itResp = this.campo.getRespsOrdenadas().iterator();
				Respuesta resp;

				int j = 0;
				String contenidor="";
				List<String> litems = new ArrayList<String>();
				while (itResp.hasNext())
				{
					resp = (Respuesta) itResp.next();
					Log.d(tag, resp.getLabel() + " " + resp.getOrden());
					if (resp.isVisible())
					{
						if (resp.isContestada()) {
							contenidor += "<option value=\"" + resp.getPubrr() + "\" selected=\"selected\" id=\""
									+ resp.getPubrr() + "\" class=\"respuestas\">" + resp.getLabel() + "</option>";
						} else {
							// Sin respuesta contestada, se selecciona la primera visible
							if (j == 0 && !hayContestada) {
								// The default is marked like in the second constructor, leaving
								// the field's flag alone.
								resp.setContestada(true);
								resp.setValor(resp.getPubrr());

								contenidor += "<option value=\"" + resp.getPubrr() + "\" selected=\"selected\" id=\""
										+ resp.getPubrr() + "\" class=\"respuestas\">" + resp.getLabel() + "</option>";
								j++;
							} else {
								contenidor += "<option value=\"" + resp.getPubrr() + "\" id=\"" + resp.getPubrr()
										+ "\" class=\"respuestas\">" + resp.getLabel() + "</option>";
							}
						}
						litems.add(resp.getLabel());
					}
				}


				String claPadding;
				String atributos="";
				String plantillaresp;
				String claWell="";
				// Template "84" here gets the well class "well84" instead of an empty one.
				if (campo.getPlantillaresp()!=null
						&& (campo.getPlantillaresp()==null||campo.getPlantillaresp().equalsIgnoreCase("84")))
				{
					claPadding="0px";
					atributos="style=\"margin-top:0;margin-bottom:18px!important\"";
					plantillaresp="plantilla2_respuestas";
					claWell="well84";
				}
				else
				{
					if (campo.isRequired())
					{
						claWell="wellOb";
					}
					else
					{
						claWell="wellNoOb";
					}
					plantillaresp="plantilla1_respuestas";
					claPadding="10px";
					atributos="";
				}

				html = "<div class=\"row-fluid respuestas " + plantillaresp + "\" style=\"" + claPadding + "\">";
				// Unlike the first two constructors, the select has no disabled attribute and no
				// ontouchstart popup, so the user picks directly and onChange reports the choice.
				html += "<div class=\"span8\"><select id=\"n0" + campo.getPubpr() +
						"\" name=\"" + campo.getPubpr() +
						"\" class=\"inputs respuestas span12\" onChange=\"getValue(this.id, this.value)\" " + atributos + ">"
						+ contenidor + "</select></div>";
				for (Respuesta resp1 : this.campo.getRespsOrdenadas())
				{
					if (resp1.isVisible())
					{
						String disStyle;
						if(resp1.isContestada()) {
							disStyle="display:block";
						}
						else
						{
							disStyle="display:none";
						}
						if(resp1.isOtros())
						{
							html+="<div class=\"row-fluid\" style=\"margin-top: 10px;"+disStyle+"\"><div class=\"span9\"><input type=\"text\" id=\"t-"+resp1.getPubrr()+"\" name=\""+resp1.getPubpr()+"\" "+
									"value=\""+escapeAttr(resp1.getTextoOtros())+"\" " +
									"placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" " + "style=\""+disStyle+"\"/></div></div>";
						}
					}

				}

				String fotos="";
				// Si tenemos documentos los añadimos al final de html
				int h,size;
				if (campo.multimediaP.size() > 0)
				{
					String contfoto = "";
					size = campo.multimediaP.size();
					for (h = 0; h < size; h++)
					{
						Multimedia m = campo.multimediaP.get(h);
						if (m.getFormato()!=null && m.getFormato().equalsIgnoreCase("video"))
						{
							// Si es video lo añadimos
							P_MultimediaVideoHTML vd = new P_MultimediaVideoHTML(m.getUrlLocal());
							contfoto += vd.getHtml();
						}
						else if (m.getFormato()!=null && m.getFormato().equalsIgnoreCase("image"))
						{
							// Si es imagen lo añadimos
							P_MultimediaImagenHTML vd = new P_MultimediaImagenHTML(m.getUrlLocal());
							contfoto += vd.getHtml();
						}
						else if (m.getFormato()!=null && m.getFormato().equalsIgnoreCase("audio"))
						{
							// Si es audio lo añadimos
							P_MultimediaAudioHTML vd = new P_MultimediaAudioHTML(m.getUrlLocal(),
									Integer.toString(campo.getPubpr()), "");
							contfoto += vd.getHtml();
						}
					}
					// Creamos el contenedor renderizable con todos los contenidos
					fotos = "<div class=\"span12 fotoMult\">" + contfoto + "</div>";

				}
				// The popup list is still built from litems and stored for getScript.
				this.script=genHTML_JS.genPopUpList(Integer.toString(campo.getPubpr()), "", litems);
				// The title goes through parseHtmlText, as in the first constructor.
				html = this.campo.formarHTML(campo.getTitulo(), claWell, Utilidades.parseHtmlText(titulo), "", html, fotos);

			}
		}
	}

	/**
	 * Returns "" for null so a missing 'other' text renders as an empty value; otherwise
	 * TextUtils.htmlEncode turns &, <, >, " and ' into entities.
	 */
	private static String escapeAttr(String texto)
	{
		return (texto == null) ? "" : TextUtils.htmlEncode(texto);
	}

	/**
	 * Word layout: each visible option becomes a span whose click sends its own id (pubrr) to the
	 * page's getValue; answered spans get a lime background. No default option is chosen here, and
	 * script is never assigned.
	 */
	private void generateSelectWord(String strtitulo, Campos_Encuesta encuesta, String stroriginal)
	{
		Log.d(tag, "generateSelectWord");
		String titulo = strtitulo;
		if (this.campo.isVisible())
		{
			if (stroriginal != null && stroriginal.length() > 0)
			{
				setValue(stroriginal);
			}
			// The range suffix is only added when the field asks for min/max display.
			if (encuesta.isMostrarMaxMin()) 
			{
				if (encuesta.getMaxtxt() != null && encuesta.getMintxt() != null)
				{
					if (encuesta.getMaxtxt().length() > 0 && encuesta.getMintxt().length() > 0)
					{
						titulo = strtitulo + " (" + encuesta.getMintxt() + "-" + encuesta.getMaxtxt() + ")";
					}
					else if (encuesta.getMintxt().length() > 0 && encuesta.getMaxtxt().length() == 0)
					{
						titulo = strtitulo + " (Min " + encuesta.getMintxt() + ")";
					}
					else if (encuesta.getMintxt().length() == 0 && encuesta.getMaxtxt().length() > 0)
					{
						titulo = strtitulo + " (Max " + encuesta.getMaxtxt() + ")";
					}
				}
			}

			encuesta.isTrigger();

			// Uses the same ordering cache on campo as the constructors.
			List<Respuesta> respuestas;
			// Ordenamos las respuestas por campo orden
			if (!this.campo.isOrdenado())
			{
				// Creamos la lista de respuestas ordenada
				// No existe la lista de respuestas
				respuestas = new ArrayList<Respuesta>(this.campo.getRespuestas().values());
				// Si existe respuestas ordenas
				if (this.campo.getOrdenrespuestas() != null)
					respuestas = new RespuestaOrden().reordenar(respuestas, campo.getOrdenrespuestas());
				else
					Collections.sort(respuestas, new RespuestaComparable());
				// Guardamos la lista de las repuestas ordenadas en campo
				this.campo.setRespsOrdenadas(respuestas);
				// Indicamos que las respuestas estan ordenadas.
				// De esta forma no habra que volverlo a hacer para renderizarlar
				// posteriormente.
				this.campo.setOrdenado(true);
			}
			else
			{
				respuestas = this.campo.getRespsOrdenadas();
			}
			String spans="";

			for (Respuesta resp : respuestas)
			{
				if (resp.isVisible())
				{
					String contFoto="";
					// Per-option media is looked up in getMultimediaR by the option's pubrr; a
					// miss gives no media column. Images here pass 90f as the second argument, and
					// audio is tagged with both the field and option codes.
					Multimedia mr= (Multimedia)encuesta.getMultimediaR().get(resp.getPubrr());

					if(mr!=null)
					{
						Log.d(tag,"MultiR "+mr.toString());
						contFoto+="<div class=\"span3\">";
						if(mr.getFormato()!=null&&mr.getFormato().equalsIgnoreCase("video"))
						{
							// Si es video lo añadimos
							P_MultimediaVideoHTML vd= new P_MultimediaVideoHTML(mr.getUrlLocal());
							contFoto+=vd.getHtml();
						}
						else if (mr.getFormato()!=null && mr.getFormato().equalsIgnoreCase("image"))
						{
							// Si es imagen lo añadimos
							P_MultimediaImagenHTML vd = new P_MultimediaImagenHTML(mr.getUrlLocal(), 90f);
							contFoto += vd.getHtml();
						}
						else if (mr.getFormato()!=null && mr.getFormato().equalsIgnoreCase("audio"))
						{
							// Si es audio lo añadimos
							P_MultimediaAudioHTML vd = new P_MultimediaAudioHTML(mr.getUrlLocal(),
									Integer.toString(encuesta.getPubpr()), resp.getPubrr());
							contFoto += vd.getHtml();
						}
						contFoto+="</div>";
					}

					// The highlight only reflects answered flags already set, for example by
					// setValue above.
					if (resp.isContestada()) {
						spans += "<span id=\"" + resp.getPubrr()
								+ "\" style=\"background-color:lime;padding-left:5px;padding-right:5px;\" class=\""
								+ resp.getPubpr() + "\" onClick=\"getValue(this.id, this.id);\">"
								+ resp.getLabel() + " "
								+ contFoto + "</span>";
					} else {
						spans += "<span id=\"" + resp.getPubrr() + "\" style=\"padding-left:5px;padding-right:5px;\""
								+ " class=\"" + resp.getPubpr()
								+ "\" onClick=\"getValue(this.id, this.id);\">" + resp.getLabel() + " "
								+ contFoto + "</span>";
					}
				}
			}

			// Question-level media follows the same rules as in the constructors.
			String fotos = "";
			// Si tenemos documentos los añadimos al final de html
			int h, size;
			if (encuesta.multimediaP.size() > 0)
			{
				String contfoto = "";
				size = encuesta.multimediaP.size();
				for (h = 0; h < size; h++)
				{
					Multimedia m = encuesta.multimediaP.get(h);
					if (m.getFormato()!=null && m.getFormato().equalsIgnoreCase("video"))
					{
						// Si es video lo añadimos
						P_MultimediaVideoHTML vd = new P_MultimediaVideoHTML(m.getUrlLocal());
						contfoto += vd.getHtml();
					}
					else if (m.getFormato()!=null && m.getFormato().equalsIgnoreCase("image"))
					{
						// Si es imagen lo añadimos
						P_MultimediaImagenHTML vd = new P_MultimediaImagenHTML(m.getUrlLocal());
						contfoto += vd.getHtml();
					}
					else if (m.getFormato()!=null && m.getFormato().equalsIgnoreCase("audio"))
					{
						// Si es audio lo añadimos
						P_MultimediaAudioHTML vd = new P_MultimediaAudioHTML(m.getUrlLocal(),
								Integer.toString(encuesta.getPubpr()), "");
						contfoto += vd.getHtml();
					}
				}
				// Creamos el contenedor renderizable con todos los contenidos
				fotos = "<div class=\"span12 fotoMult\">" + contfoto + "</div>";
			}
			// There is no template switch here: the well class depends only on whether the field
			// is required.
			String claWell;
			if (campo.isRequired())
			{
				claWell = "wellOb";
			}
			else
			{
				claWell = "wellNoOb";
			}
			// The spans are wrapped in one paragraph; the title is not passed through
			// parseHtmlText.
			html = campo.formarHTML(encuesta.getTitulo(), claWell, titulo, "", "<p>" + spans + "</p>", fotos);

		}
		else
		{
			// Hidden fields only log; html stays "".
			Log.d(tag, campo.getType() + " " + campo.getPubpr() + " not visible!");

		}
	}


	/**
	 * @return the value
	 */
	public String getValue()
	{
		// Returns "" unless the field is visible and answered. Otherwise each answered option
		// overwrites the result in map iteration order, so with several answered the last one
		// visited wins. An 'other' option appends "|" and its text: valor "12" with text "azul"
		// gives "12|azul", which setValue splits back.
		String respuestas = "";
		if (campo.isVisible())
		{
			if (campo.isContestada())
			{
				for (Respuesta resp : campo.getRespuestas().values())
				{
					if (resp.isContestada())
					{
						// Comprobamos si hay texto 'otros' para añadirlo
						respuestas = resp.getValor();
						if (resp.isOtros()) {
							respuestas += "|" + resp.getTextoOtros();
						}
					}
				}
			}
		}
		return respuestas;
	}

	/**
	 * @param valor
	 *            the valor to set
	 */
	public void setValue(String valor)
	{
		// valor must not be null, since contains would throw NullPointerException. The pipe is
		// escaped because split takes a regular expression: "12|azul" gives key "12" and text
		// "azul"; "12|" yields only "12" because split drops trailing empty strings, so the
		// existing 'other' text is kept; with "12|a|b" only "a" is stored.
		if (valor.contains("|")) {
			// Si se incluye un texto 'otros', deberemos diferenciarlo de la respuesta.
			String dato[] = valor.split("\\|");
			Respuesta rta = this.campo.getRespuestas().get(dato[0]);
			if (rta != null) {
				// All options are cleared so exactly one stays answered; this happens only when
				// the code exists in the map, so an unknown code changes nothing.
				for (Respuesta otra : this.campo.getRespuestas().values()) {
					otra.setContestada(false);
				}
				// The option's value becomes its map key, which is what getValue later returns.
				rta.setValor(dato[0]);
				rta.setContestada(true);
				campo.setContestada(true);

				if (dato.length > 1) {
					// Guardar el texto 'otros'
					rta.setTextoOtros(dato[1]);
				}
			}
		} else {
			Respuesta rta = this.campo.getRespuestas().get(valor);
			if (rta != null) {
				for (Respuesta otra : this.campo.getRespuestas().values()) {
					otra.setContestada(false);
				}
				rta.setValor(valor);
				rta.setContestada(true);
				campo.setContestada(true);
			}
		}
	}
	
	/**
	 * @return the html
	 */
	public String getHtml()
	{
		// Returns "" when the field was hidden at construction time.
		return html;
	}

	/**
	 * @param html
	 *            the html to set
	 */
	public void setHtml(String html)
	{
		// Replaces only the markup; campo's answer state is not affected.
		this.html = html;
	}
	/**
	 * @return the script
	 */
	public String getScript() {
		// null when the field was hidden or the word layout was used.
		return script;
	}
	/**
	 * @param script the script to set
	 */
	public void setScript(String script) {
		this.script = script;
	}

}
