/*
 * Holds one survey question: its configuration strings, rules, multimedia, responses and
 * subquestions, plus `obj`, the renderer object for the question's type. `getHtml`, `getData` and
 * `setData` choose a `P_*` class by comparing `type` case-insensitively, cast `obj` to it and
 * delegate. `setData` builds the renderer on first use, passing `this`. `getHtml` stamps
 * `fechaInicio` and counts a load. `setTimes` later measures from that stamp and keeps per-load,
 * total and average answer times, so the expected order is `getHtml` before `setTimes`.
 * `formarHTML` wraps a rendered answer block in question markup and caches the result in `html`.
 */
package es.zentevia.estructura;

import android.util.Log;

import es.zentevia.multimedia.Multimedia;
import es.zentevia.preguntas.P_AutocompleteHTML;
import es.zentevia.preguntas.P_BarcodeHTML;
import es.zentevia.preguntas.P_BusquedaHTML;
import es.zentevia.preguntas.P_CheckBoxHTML;
import es.zentevia.preguntas.P_CountDownHTML;
import es.zentevia.preguntas.P_DatePickerHTML;
import es.zentevia.preguntas.P_EditBoxHTML;
import es.zentevia.preguntas.P_EditBoxMLTextHTML;
import es.zentevia.preguntas.P_Gps;
import es.zentevia.preguntas.P_GpsHTML;
import es.zentevia.preguntas.P_GroupButtonHTML;
import es.zentevia.preguntas.P_InfoHTML;
import es.zentevia.preguntas.P_MatrizHTML;
import es.zentevia.preguntas.P_OrdenacionHTML;
import es.zentevia.preguntas.P_PhotographyHTML;
import es.zentevia.preguntas.P_PickOneHTML;
import es.zentevia.preguntas.P_RatingBar;
import es.zentevia.reglas.Regla;
import es.zentevia.utilidades.Utilidades;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class Campos_Encuesta {//javabean con los campos de la estructura de la encuesta

	/**
	 * Static, so `setTag` changes the log tag for every instance; it is used as the tag of the
	 * `Log.d` calls in `setTimes`.
	 */
	protected static String tag = "es.zentevia.estructura.Campos_Encuesta";

	protected String name;
	public String label;
	protected String labelCopy;
	protected String tituloCopy;
	/**
	 * Selects the branch in `getHtml`, `getData` and `setData`, compared case-insensitively. Those
	 * three methods call `equalsIgnoreCase` on it directly, so it must be set before any of them
	 * runs or they throw `NullPointerException`.
	 */
	protected String type;
	protected boolean required;
	protected boolean trigger;
	protected String options;
	protected String dato;
	protected int page;
	protected int numStars;
	protected float rating;
	protected boolean timepicker;
	protected String salto;

	protected int pubfr;
	protected int pubbr;
	protected int pubpr;
	/**
	 * For the "dummy" type, `setData` uses this as the key into `respuestas` to find the
	 * `Respuesta` that receives the value.
	 */
	protected String pubrr;

	protected int orden;
	protected String filtros;
	protected String resultado;
	protected String max;
	protected String min;
	protected String maxtxt;
	protected String mintxt;
    protected String tipolabelresp; // estilo de la etiqueta de la respuesta
    protected String tipolabelsubpreg; // estilo de la label de la subpregunta
	public Object obj; //contendra cualquiera de las clases de las preguntas q integran esta cabecera de js
	protected String idcat; //identificador de categoria para buscar texto de una bbdd
	protected String tipo;
	/**
	 * A string flag rather than a boolean, starting at "N".
	 * `getPreguntaDeMatriz`/`setPreguntaDeMatriz` and
	 * `getIsPreguntaDeMatriz`/`setIsPreguntaDeMatriz` both read and write this same field.
	 */
	protected String isPreguntaDeMatriz = "N";
	protected String tiposPreg;
	protected String valuesOp;
	protected String codPreg;
	protected String codResp;
	
	public ArrayList<Multimedia> multimediaP = new ArrayList<Multimedia>(); //multimedia de la pregunta
	/**
	 * Starts as an empty map, but `setMultimediaR` can replace it, including with null.
	 */
	public HashMap<String, Multimedia> multimediaR = new HashMap<>(); //multimedia de la respuestas de la pregunta
	public List<Busqueda> busquedas = new ArrayList<Busqueda>(); //preguntas de busqueda asociadas a esta primera
	/**
	 * Keyed by string; `setData` for the "dummy" type looks an entry up by `pubrr` and marks it
	 * answered.
	 */
	protected HashMap<String, Respuesta> respuestas = new HashMap<String, Respuesta>(); //almacena el valor de los labels e idres y obj
	protected ArrayList<Campos_Encuesta> preguntasMatriz = new ArrayList<Campos_Encuesta>(); //almacena campos de js para las subpreguntas si las hubiera
	public ArrayList<Campos_Encuesta> preguntasDelGrupo = new ArrayList <Campos_Encuesta>();
	protected String pregsGrupo;
	public ArrayList<Regla> reglasPreg = new ArrayList<Regla>();
	public ArrayList<Regla> reglasResp = new ArrayList<Regla>();
	protected boolean visible;
	protected int seleccion; //tipo seleccion
	protected String otros;
	protected String clean;
	protected String textodefecto;
	/**
	 * Unlike the other collections, this one has no initializer and stays null until
	 * `setRegistros` is called.
	 */
	public Vector <String> registros;
	protected String ordenrespuestas;
	protected String respuestasfijas;
	protected boolean ordenado; //si las respuestas deben siempre salir en el mismo orden
	/**
	 * `getSubpreguntaValue` walks this list in order, so its order decides the order of the joined
	 * values.
	 */
	protected List<Respuesta> respsOrdenadas = new ArrayList<Respuesta>();
	protected boolean fija; // si esta pregunta de pickone va fija si esta en botonera o no
	protected String patron; //para las respuestas de pregunta numerica (5 -15 o 5,15,20, etc)
	protected String titulo; //nombre del grupo para los groupbutton
	protected boolean mostrarMaxMin; //si se tiene q mostrar los textos de las restricciones para las preguntas numericas
	protected int ddtipoe;
	protected String ordenpreguntas;
	protected String preguntasfijas;
	/**
	 * Written by `formarHTML` and `setHtml`; `getHtml` does not read it and instead asks `obj` for
	 * fresh markup.
	 */
	protected String html;
	protected boolean contestada = false;
	protected int nummaxelem;
	protected String avisonocont;
	protected boolean permitiratras;
	protected String ayuda;
	protected String ayudares;
	protected String respdef;
	protected String minotros;
	protected String maxotros;
	protected String plantillaresp;
	protected String plantillapreg;
	protected String ordcopia;
	protected String config;
	protected boolean contestadaIndice = false; // por si esta pregunta debe contar como contestada en el indice de navegacion
	/**
	 * Held as the decimal text of `System.currentTimeMillis()`, because `setTimes` parses it back
	 * with `Long.valueOf`; any other text set through the setter makes `setTimes` fail in its
	 * catch block.
	 */
	protected String fechaInicio; // hora exacta en la q empieza a contestar su respuesta en formato tiempo convertible
	protected String fechaContestada; // hora exacta en la q se contesta la respuesta en formato tiempo convertible
	protected float tcontestacion; // tiempo en milisegundos en contestarla
	protected float ttotal = 0; // tiempo en milisegundos en contestarla en todas las veces q se carga esa pregunta
	protected float tpromedio; // tiempo en milisegundos en contestarla en todas las veces q se carga esa pregunta dividida cnetre el numero de veces cargada
	protected int vecescargada = 0; // numero de veces cargada la plantilla
	/**
	 * `setTimes` compares this with `vecescargada` to tell the first answer of a load from a
	 * repeated answer in the same load, then sets it equal to `vecescargada`.
	 */
	protected int lastCargada; // ultima vez cargada esta pregunta
	
	//Getters y setters del objeto
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	public String getLabelCopy() {
		return labelCopy;
	}
	public void setLabelCopy(String labelCopy) {
		this.labelCopy = labelCopy;
	}
	public String getTituloCopy() {
		return tituloCopy;
	}
	public void setTituloCopy(String tituloCopy) {
		this.tituloCopy = tituloCopy;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public boolean isRequired() {
		return required;
	}
	public void setRequired(boolean required) {
		this.required = required;
	}
	public String getOptions() {
		return options;
	}
	public void setOptions(String options) {
		this.options = options;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getNumStars() {
		return numStars;
	}
	public void setNumStars(int numStars) {
		this.numStars = numStars;
	}
	public float getRating() {
		return rating;
	}
	public void setRating(float rating) {
		this.rating = rating;
	}
	public boolean getTimepicker() {
		return timepicker;
	}
	public void setTimepicker(boolean timepicker) {
		this.timepicker = timepicker;
	}
	public String getSalto() {
		return salto;
	}
	public void setSalto(String salto) {
		this.salto = salto;
	}
	public int getPubfr() {
		return pubfr;
	}
	public void setPubfr(int pubfr) {
		this.pubfr = pubfr;
	}
	public int getPubbr() {
		return pubbr;
	}
	public void setPubbr(int pubbr) {
		this.pubbr = pubbr;
	}
	public int getPubpr() {
		return pubpr;
	}
	public void setPubpr(int pubpr) {
		this.pubpr = pubpr;
	}
	public String getPubrr() {
		return pubrr;
	}
	public void setPubrr(String pubrr) {
		this.pubrr = pubrr;
	}
	public int getOrden() {
		return orden;
	}
	public void setOrden(int orden) {
		this.orden = orden;
	}
	public String getMax() {
		return max;
	}
	public void setMax(String max) {
		this.max = max;
	}
	public String getMin() {
		return min;
	}
	public void setMin(String min) {
		this.min = min;
	}
	public Object getObj() {
		return obj;
	}
	public String getMaxtxt() {
		return maxtxt;
	}
	
	public void setMaxtxt(String maxtxt) {
		this.maxtxt = maxtxt;
	}
	public String getMintxt() {
		return mintxt;
	}
	public void setMintxt(String mintxt) {
		this.mintxt = mintxt;
	}
	public String getFiltros() {
		return filtros;
	}
	public void setFiltros(String filtros) {
		this.filtros = filtros;
	}
	public String getResultado() {
		return resultado;
	}
	public void setResultado(String resultado) {
		this.resultado = resultado;
	}
	public String getDato() {
		return dato;
	}
	public void setDato(String dato) {
		this.dato = dato;
	}

	public List<Busqueda> getBusquedas() {
		return busquedas;
	}
	public void setBusquedas(List<Busqueda> busquedas) {
		this.busquedas = busquedas;
	}
	public String getIdcat() {
		return idcat;
	}
	public void setIdcat(String idcat) {
		this.idcat = idcat;
	}
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	public int getSeleccion() {
		return seleccion;
	}
	public void setSeleccion(int seleccion) {
		this.seleccion = seleccion;
	}
	
	public void setPregsGrupo(String pregsGrupo){
		this.pregsGrupo = pregsGrupo;
	}
	public String getPregsGrupo(){
		return pregsGrupo;
	}
	public ArrayList<Campos_Encuesta> getPreguntasDelGrupo() {
		return preguntasDelGrupo;
	}
	public void setPreguntasDelGrupo(ArrayList<Campos_Encuesta> preguntasDelGrupo) {
		this.preguntasDelGrupo = preguntasDelGrupo;
	}
	public ArrayList<Regla> getReglasPreg() {
		return reglasPreg;
	}
	public void setReglasPreg(ArrayList<Regla> reglasPreg) {
		this.reglasPreg = reglasPreg;
	}
	public ArrayList<Regla> getReglasResp() {
		return reglasResp;
	}
	public void setReglasResp(ArrayList<Regla> reglasResp) {
		this.reglasResp = reglasResp;
	}
	/**
	 * Returns the live list, not a copy, so callers that add to it change this question's
	 * multimedia.
	 */
	public ArrayList<Multimedia> getMultimediaP() {
		return multimediaP;
	}
	public void setMultimediaP(ArrayList<Multimedia> multimediaP) {
		this.multimediaP = multimediaP;
	}
	public HashMap<String, Multimedia> getMultimediaR() {
		return multimediaR;
	}
	public void setMultimediaR(HashMap<String, Multimedia> multimediaR) {
		this.multimediaR = multimediaR;
	}

	/**
	 * Returns "" when there is no value. The cast requires the renderer's value to be a `String`.
	 */
	public String getFormattedResult(){
		if(getData()!=null) {
			return (String)getData();
		}
		return "";
	}
	
	public String getPreguntaDeMatriz() {
		return isPreguntaDeMatriz;
	}
	public void setPreguntaDeMatriz(String isPreguntaDeMatriz) {
		this.isPreguntaDeMatriz = isPreguntaDeMatriz;
	}
	
	/**
	 * Devuelve los tipos de pregunta q admite
	 */
	public String getTiposPreg() {
		return tiposPreg;
	}
	
	public void setTiposPreg(String tiposPreg) {
		this.tiposPreg = tiposPreg;
	}

	public boolean isTrigger() {
		return trigger;
	}

	public void setTrigger(boolean trigger) {
		this.trigger = trigger;
	}
	/**
	 * Returns the live map; `setData` for "dummy" mutates entries in it.
	 */
	public HashMap<String, Respuesta> getRespuestas() {
		return respuestas;
	}
	public void setRespuestas(HashMap<String, Respuesta> respuestas) {
		this.respuestas = respuestas;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getOtros() {
		return otros;
	}
	public void setOtros(String otros) {
		this.otros = otros;
	}
	public String getClean() {
		return clean;
	}
	public void setClean(String clean) {
		this.clean = clean;
	}

	public ArrayList<Campos_Encuesta> getPreguntasMatriz() {
		return preguntasMatriz;
	}
	public void setPreguntasMatriz(ArrayList<Campos_Encuesta> preguntasMatriz) {
		this.preguntasMatriz = preguntasMatriz;
	}
	public String getTextodefecto() {
		return textodefecto;
	}
	public void setTextodefecto(String textodefecto) {
		this.textodefecto = textodefecto;
	}
	public Vector<String> getRegistros() {
		return registros;
	}
	public void setRegistros(Vector<String> registros) {
		this.registros = registros;
	}

	public String getOrdenrespuestas() {
		return ordenrespuestas;
	}
	public void setOrdenrespuestas(String ordenrespuestas) {
		this.ordenrespuestas = ordenrespuestas;
	}
	public String getRespuestasfijas() {
		return respuestasfijas;
	}
	public void setRespuestasfijas(String respuestasfijas) {
		this.respuestasfijas = respuestasfijas;
	}
	public boolean isOrdenado() {
		return ordenado;
	}
	public void setOrdenado(boolean ordenado) {
		this.ordenado = ordenado;
	}
	/**
	 * Returns the live list read by `getSubpreguntaValue`.
	 */
	public List<Respuesta> getRespsOrdenadas() {
		return respsOrdenadas;
	}
	public void setRespsOrdenadas(List<Respuesta> respsOrdenadas) {
		this.respsOrdenadas = respsOrdenadas;
	}
	public boolean isFija() {
		return fija;
	}
	public void setFija(boolean fija) {
		this.fija = fija;
	}
	public String getPatron() {
		return patron;
	}
	public void setPatron(String patron) {
		this.patron = patron;
	}
	public String getTitulo() {
		return titulo;
	}
	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}
	public boolean isMostrarMaxMin() {
		return mostrarMaxMin;
	}
	public void setMostrarMaxMin(boolean mostrarMaxMin) {
		this.mostrarMaxMin = mostrarMaxMin;
	}
	public int getDdtipoe() {
		return ddtipoe;
	}
	public void setDdtipoe(int ddtipoe) {
		this.ddtipoe = ddtipoe;
	}
	public String getOrdenpreguntas() {
		return ordenpreguntas;
	}
	public void setOrdenpreguntas(String ordenpreguntas) {
		this.ordenpreguntas = ordenpreguntas;
	}
	public String getPreguntasfijas() {
		return preguntasfijas;
	}
	public void setPreguntasfijas(String preguntasfijas) {
		this.preguntasfijas = preguntasfijas;
	}
	public boolean isContestada() {
		return contestada;
	}
	public void setContestada(boolean contestada) {
		this.contestada = contestada;
	}
	public int getNummaxelem() {
		return nummaxelem;
	}
	public void setNummaxelem(int nummaxelem) {
		this.nummaxelem = nummaxelem;
	}
	public String getAyuda() {
		return ayuda;
	}
	public void setAyuda(String ayuda) {
		this.ayuda = ayuda;
	}
	public String getAyudares() {
		return ayudares;
	}
	public void setAyudares(String ayudares) {
		this.ayudares = ayudares;
	}
	public String getAvisonocont() {
		return avisonocont;
	}
	public void setAvisonocont(String avisonocont) {
		this.avisonocont = avisonocont;
	}
	public boolean isPermitiratras() {
		return permitiratras;
	}
	public void setPermitiratras(boolean permitiratras) {
		this.permitiratras = permitiratras;
	}
	public String getRespdef() {
		return respdef;
	}
	public void setRespdef(String respdef) {
		this.respdef = respdef;
	}
	public String getMinotros() {
		return minotros;
	}
	public void setMinotros(String minotros) {
		this.minotros = minotros;
	}
	public String getMaxotros() {
		return maxotros;
	}
	public void setMaxotros(String maxotros) {
		this.maxotros = maxotros;
	}
	public String getPlantillaresp() {
		return plantillaresp;
	}
	public void setPlantillaresp(String plantillaresp) {
		this.plantillaresp = plantillaresp;
	}
	public String getPlantillapreg() {
		return plantillapreg;
	}
	public void setPlantillapreg(String plantillapreg) {
		this.plantillapreg = plantillapreg;
	}
	public String getOrdcopia() {
		return ordcopia;
	}
	public void setOrdcopia(String ordcopia) {
		this.ordcopia = ordcopia;
	}
	public String getTipolabelresp() {
		return tipolabelresp;
	}
	public void setTipolabelresp(String tipolabelresp) {
		this.tipolabelresp = tipolabelresp;
	}
	public String getTipolabelsubpreg() {
		return tipolabelsubpreg;
	}
	public void setTipolabelsubpreg(String tipolabelsubpreg) {
		this.tipolabelsubpreg = tipolabelsubpreg;
	}
	public String getConfig() {
		return config;
	}
	public void setConfig(String config) {
		this.config = config;
	}

	public boolean isContestadaIndice() {
		return contestadaIndice;
	}
	public void setContestadaIndice(boolean contestadaIndice) {
		this.contestadaIndice = contestadaIndice;
	}
	public static String getTag() {
		return tag;
	}
	public static void setTag(String tag) {
		Campos_Encuesta.tag = tag;
	}
	public String getIsPreguntaDeMatriz() {
		return isPreguntaDeMatriz;
	}
	public void setIsPreguntaDeMatriz(String isPreguntaDeMatriz) {
		this.isPreguntaDeMatriz = isPreguntaDeMatriz;
	}
	public String getFechaInicio() {
		return fechaInicio;
	}
	public void setFechaInicio(String fechaInicio) {
		this.fechaInicio = fechaInicio;
	}
	public String getFechaContestada() {
		return fechaContestada;
	}
	public void setFechaContestada(String fechaContestada) {
		this.fechaContestada = fechaContestada;
	}
	public float getTcontestacion() {
		return tcontestacion;
	}
	public void setTcontestacion(float tcontestacion) {
		this.tcontestacion = tcontestacion;
	}
	public float getTtotal() {
		return ttotal;
	}
	public void setTtotal(float ttotal) {
		this.ttotal = ttotal;
	}
	public float getTpromedio() {
		return tpromedio;
	}
	public void setTpromedio(float tpromedio) {
		this.tpromedio = tpromedio;
	}
	public int getVecescargada() {
		return vecescargada;
	}
	public void setVecescargada(int vecescargada) {
		this.vecescargada = vecescargada;
	}
	public String getValuesOp() {
		return valuesOp;
	}
	public void setValuesOp(String valuesOp) {
		this.valuesOp = valuesOp;
	}
	public String getCodPreg() {
		return codPreg;
	}

	public void setCodPreg(String codPreg) {
		this.codPreg = codPreg;
	}

	public String getCodResp() {
		return codResp;
	}

	public void setCodResp(String codResp) {
		this.codResp = codResp;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	/**
	 * Returns the markup of the type's renderer, or null when `obj` is unset or no branch matches.
	 * The two bookkeeping lines run first, so even a null result counts as a load.
	 */
	public String getHtml() {
		// Restarts the timing interval that `setTimes` closes; re-rendering the question discards
		// the previous start time.
		fechaInicio = String.valueOf(System.currentTimeMillis());
		// Increments before rendering, so `setTimes` sees a new load and `tpromedio` divides by
		// the updated count.
		vecescargada++;
		// Both "text" and "numeric" share the single-line edit box renderer; the cast throws
		// `ClassCastException` if `obj` holds a different class than this branch expects.
		if(type.equalsIgnoreCase("text")||type.equalsIgnoreCase("numeric")) {
			if (obj != null) {
				return ((P_EditBoxHTML)obj).getHtml();
			}
		} else if(type.equalsIgnoreCase("info")) {
			if (obj != null) {				
				return ((P_InfoHTML)obj).getHtml();
			}
		} else if(type.equalsIgnoreCase("countdown")) {
			if (obj != null) {
				return ((P_CountDownHTML)obj).getHtml();
			}
		} else if(type.equalsIgnoreCase("groupbutton")) {
			if (obj != null) {
				return ((P_GroupButtonHTML)obj).getHtml();
			}
		} else if(type.equalsIgnoreCase("autocomplete")) {
			if (obj != null) {
				return ((P_AutocompleteHTML)obj).getHtml();
			}
		} else if(type.equalsIgnoreCase("checkbox")) {
			if (obj != null) {
				return ((P_CheckBoxHTML)obj).getHtml();
			}
		} else if(type.equalsIgnoreCase("barcode")) {
			if (obj != null) {
				return ((P_BarcodeHTML)obj).getHtml();
			}			
		} else if(type.equalsIgnoreCase("ordenacion")) {
			if (obj != null) {
				return ((P_OrdenacionHTML)obj).getHtml();
			}
		} else if(type.equalsIgnoreCase("photography")) {
			if (obj != null) {
				return ((P_PhotographyHTML)obj).getHtml();
			}
		} else if(type.equalsIgnoreCase("choice")) {
			if(obj != null) {
				return ((P_PickOneHTML)obj).getHtml();
			}
		} else if(type.equalsIgnoreCase("mltext")||type.equalsIgnoreCase("mlnum")) {
			if (obj != null) {
				return ((P_EditBoxMLTextHTML)obj).getHtml();
			}
		} else if(type.equalsIgnoreCase("datepicker")) {
			if (obj != null) {
				return ((P_DatePickerHTML)obj).getHtml();
			}
		} else if(type.equalsIgnoreCase("matriz")) {
			if (obj != null) {
				return ((P_MatrizHTML)obj).getHtml();
			}
		} else if(type.equalsIgnoreCase("gps")) {
			if (obj != null) {
				return ((P_GpsHTML)obj).getHtml();
			}
		} else if(type.equalsIgnoreCase("busqueda")) {
			if (obj != null) {
				return ((P_BusquedaHTML)obj).getHtml();
			}
		} 
		
		// Reached when `obj` is null, for example after `limpiaData` or before `setData` has built
		// it, or when `type` matches no branch.
		return null;
	}

	public void setHtml(String html) {
		this.html = html;
	}
	
	/**
	 * Drops the renderer, so later `getHtml`/`getData` calls return null and the next `setData`
	 * builds a fresh renderer seeded only with the value passed then.
	 */
	public void limpiaData() {
		if(obj == null) {
			return;
		}
		obj = null;
	}
	
	/**
	 * Reads the current answer from the type's renderer. It returns null when `obj` is unset or
	 * `type` matches no branch. The return type is `Object`, so callers such as
	 * `getFormattedResult` decide how to cast it.
	 */
	public Object getData(){
		if(type.equalsIgnoreCase("text")||type.equalsIgnoreCase("numeric")) {
			if (obj != null) {
				return ((P_EditBoxHTML)obj).getValue();
			}
		} else if(type.equalsIgnoreCase("info")) {
			if (obj != null) {
				return ((P_InfoHTML)obj).getValue();
			}
		} else if(type.equalsIgnoreCase("countdown")) {
			if (obj != null) {
				return ((P_CountDownHTML)obj).getValue();
			}
		} else if(type.equalsIgnoreCase("choice")) {
			if(obj != null) {
			return ((P_PickOneHTML)obj).getValue();
			}
		} else if(type.equalsIgnoreCase("ratingbar")) {
			if(obj != null) {
			return ((P_RatingBar)obj).getValue();
			}
		} else if(type.equalsIgnoreCase("mltext")||type.equalsIgnoreCase("mlnum")) {
			if (obj != null) {
				return ((P_EditBoxMLTextHTML)obj).getValue();
			}
		} else if(type.equalsIgnoreCase("datepicker")) {
			if (obj != null) {
				return ((P_DatePickerHTML)obj).getValue();
			}
		} else if(type.equalsIgnoreCase("checkbox")) {
			if (obj != null) {
				return ((P_CheckBoxHTML)obj).getValue();
			}
		} else if(type.equalsIgnoreCase("groupbutton")) {
			if (obj != null) {
				return ((P_GroupButtonHTML)obj).getValue();
			}
		} else if(type.equalsIgnoreCase("autocomplete")) {
			if (obj != null) {
				return ((P_AutocompleteHTML)obj).getValue();
			}			
		} else if(type.equalsIgnoreCase("barcode")) {
			if (obj != null) {
				return ((P_BarcodeHTML)obj).getValue();
			}	
		} else if(type.equalsIgnoreCase("ordenacion")) {
			if (obj != null) {
				return ((P_OrdenacionHTML)obj).getValue();
			}								
		} else if(type.equalsIgnoreCase("photography")) {
			if (obj != null) {
				return ((P_PhotographyHTML)obj).getValue();
			}
		} else if(type.equalsIgnoreCase("gps")) {
			if (obj != null) {
				return ((P_Gps)obj).getValue();
			}
		} else if(type.equalsIgnoreCase("matriz")) {
			if (obj != null) {
				return ((P_MatrizHTML)obj).getValue();
			}
		} else if(type.equalsIgnoreCase("busqueda")) {
			if (obj != null) {
				return ((P_BusquedaHTML)obj).getValue();
			}
		} 
		return null;
	}

	/**
	 * Stores an answer. If the renderer already exists it receives the value; otherwise a new one
	 * is created with `this` as its question and the value as its initial value, and kept in
	 * `obj`. Types without a branch here, such as "info" or "gps", leave the object unchanged.
	 */
	public void setData(String valor){
		if(type.equalsIgnoreCase("text")||type.equalsIgnoreCase("numeric")) {
			if (obj != null) {
				((P_EditBoxHTML)obj).setValue(valor);
			}else{				
				// Lazy creation: the first `setData` on a fresh or cleared question instantiates
				// the renderer, so later `getHtml` and `getData` calls have something to delegate
				// to.
				obj = new P_EditBoxHTML("",this, valor);
			}
		} else if(type.equalsIgnoreCase("countdown")) {
			if (obj != null) {
				((P_CountDownHTML)obj).setValue(valor);
			}else{				
				obj = new P_CountDownHTML("",this, valor);
			}
		} else if(type.equalsIgnoreCase("choice")) {
			if(obj != null) {
				((P_PickOneHTML)obj).setValue(valor);
			}else{
				obj = new P_PickOneHTML("",this, valor);
			}
		} else if(type.equalsIgnoreCase("mltext")||type.equalsIgnoreCase("mlnum")) {
			if (obj != null) {
				((P_EditBoxMLTextHTML)obj).setValue(valor);
			}else{				
				obj = new P_EditBoxMLTextHTML("",this, valor);
			}
		} else if(type.equalsIgnoreCase("datepicker")) {
			if (obj != null) {
				((P_DatePickerHTML)obj).setValue(valor);
			}else{				
				obj = new P_DatePickerHTML("",this, valor);
			}
		} else if(type.equalsIgnoreCase("checkbox")) {
			if (obj != null) {
				((P_CheckBoxHTML)obj).setValue(valor);
			}else{				
				obj = new P_CheckBoxHTML("",this, valor);
			}
		} else if(type.equalsIgnoreCase("groupbutton")) {
			if (obj != null) {
				((P_GroupButtonHTML)obj).setValue(valor);
			}else{				
				obj = new P_GroupButtonHTML("",this, valor);
			}
		} else if(type.equalsIgnoreCase("autocomplete")) {
			if (obj != null) {
				((P_AutocompleteHTML)obj).setValue(valor);
			}else{				
				// The autocomplete and photography constructors take an extra trailing argument,
				// passed here as "".
				obj = new P_AutocompleteHTML("",this, valor, "");
			}			
		} else if(type.equalsIgnoreCase("barcode")) {
			if (obj != null) {
				((P_BarcodeHTML)obj).setValue(valor);
			}else{				
				obj = new P_BarcodeHTML("",this, valor);
			}	
		} else if(type.equalsIgnoreCase("ordenacion")) {
			if (obj != null) {
				((P_OrdenacionHTML)obj).setValue(valor);
			}else{				
				obj = new P_OrdenacionHTML("",this, valor);
			}								
		} else if(type.equalsIgnoreCase("photography")) {
			if (obj != null) {
				((P_PhotographyHTML)obj).setValue(valor);
			}else{				
				obj = new P_PhotographyHTML("",this, valor, "");
			}		
		} else if(type.equalsIgnoreCase("matriz")) {
			if (obj != null) {
				((P_MatrizHTML)obj).setValue(valor);
			}else{				
				// The matrix renderer is built from the question and value only, without the
				// leading string argument the other constructors take.
				obj = new P_MatrizHTML(this, valor);
			}
		} else if(type.equalsIgnoreCase("busqueda")) {
			if (obj != null) {
				((P_BusquedaHTML)obj).setValue(valor);
			}else{				
				obj = new P_BusquedaHTML("", this, valor);
			}
		} else if(type.equalsIgnoreCase("dummy")) {			
			Respuesta r = getRespuestas().get(this.getPubrr());
			if(r != null) {
				r.setValor(valor);
				r.setContestada(true);
			}
			
		} 
		
	}

	/**
	 * Builds the question block: an optional title, then a text area holding `info`, an optional
	 * code prefix and the label, then the answer markup `question` inside the response container.
	 * The outer div's id is `pubpr`. The result is cached in `html` and returned.
	 */
	public String formarHTML(String prior, String col, String label, String pricon, String question, String info) {	
		String prelab ="";
		// A set `codPreg` is prefixed with a space separator; for example "P3" and label "Edad"
		// give "P3 " followed by the output of `Utilidades.parseHtmlText("Edad")`.
		if(codPreg!=null)
			prelab += codPreg +" ";
		
		// A null or empty `prior` becomes "", so no title row is emitted.
		prior = formarTitulo(prior);
		String cad = prior +"<div id=\""+getPubpr()+"\" class=\"encuestaBody row-fluid\">"+
			"<div class=\"span12\"><div class=\"row-fluid "+col+" plantilla1_texto\" >"+
			"<div class=\"span12\">"+info +
			"<div class=\"contenido texto_preg\">"+prelab+Utilidades.parseHtmlText(label)+"</div></div></div></div>"+
			"<div class=\"span12\"><div id=\"respuesta\" class=\"row-fluid wellRespuesta respuestas plantilla1_respuestas\"><div class=\"contenido2\">"+question+"</div></div></div>"+
			"</div>";

		// Assigning and returning in one step keeps `html` equal to the last markup built by
		// either overload.
		return html =cad;
	}
	
	/**
	 * Same layout as the other overload, with three differences: the label div takes the caller's
	 * `estilo` class instead of "texto_preg", the response container is not wrapped in a "span12"
	 * div, and its inner div uses class "contenido" rather than "contenido2".
	 */
	public String formarHTML(String prior, String col, String label, String pricon, String question, String info, String estilo) {	
		String prelab ="";
		if(codPreg!=null)
			prelab += codPreg +" ";
		prior = formarTitulo(prior);
		String cad = prior +"<div id=\""+getPubpr()+"\" class=\"encuestaBody row-fluid\">"+
					"<div class=\"span12\"><div class=\"row-fluid "+col+" plantilla1_texto\" >"+
					"<div class=\"span12\">"+info+
					"<div class=\"contenido "+estilo+"\">"+prelab+Utilidades.parseHtmlText(label)+"</div></div></div></div>"+
					"<div id=\"respuesta\" class=\"row-fluid wellRespuesta respuestas plantilla1_respuestas\"><div class=\"contenido\">"+question+"</div></div>"+
					"</div>";
		return html =cad;
	}
	
	/**
	 * Wraps `t` in a centred title row; for null or zero length it returns "", which both
	 * `formarHTML` overloads rely on to omit the title.
	 */
	public String formarTitulo(String t){
		String c = "";
		if(t!=null && t.length() > 0)
			c = "<div class=\"row-fluid\"><div class=\"span12\" style=\"text-align:center\"><p class=\"tituloPregunta\">"+t+"</p></div></div>";

		return c;
	}

	/**
	 * Joins the non-empty values of `respsOrdenadas` in list order, each followed by ";". For
	 * example, values "a", "" and "b" give "a;b;", and an empty list gives "". Each `Respuesta`
	 * must have a non-null value, since `length()` is called on it.
	 */
	public String getSubpreguntaValue(){
		String sal = "";
		for(Respuesta r : respsOrdenadas){
			if(r.getValor().length()>0) sal += r.getValor() + ";";
		}
		
		return sal;
	}
	
	/**
	 * Records one answer: closes the interval opened by `getHtml` and updates `tcontestacion`,
	 * `ttotal` and `tpromedio`. Example: a load at 1000 ms answered at 4000 gives 3000/3000/3000.
	 * Re-answering at 5000 in the same load gives 4000, then total 4000 and average 4000.
	 * Reloading at 10000 and answering at 12000 gives 2000, total 6000 and average 3000 over 2
	 * loads.
	 */
	public void setTimes() {
		try {
			// The constructor already sets this, so this only matters after
			// `setFechaInicio(null)`.
			if(fechaInicio==null)
				fechaInicio = String.valueOf(System.currentTimeMillis());
			Log.d(tag, "setTimes "+fechaInicio+" type "+type+" pubpr "+pubpr);
			fechaContestada=String.valueOf(System.currentTimeMillis());
			// Keeps the previous interval so a repeated answer within one load can subtract it
			// from `ttotal`.
			float anterior = tcontestacion;
			// Both strings must parse as longs; otherwise `NumberFormatException` jumps to the
			// catch block after `fechaContestada` has already been overwritten, leaving the totals
			// unchanged.
			tcontestacion = Long.valueOf(fechaContestada)-Long.valueOf(fechaInicio);
			
			// A first answer after a new load adds to the total. A repeated answer within the same
			// load replaces that load's earlier interval in ttotal with the latest one.
			if(lastCargada<vecescargada) {
				ttotal += tcontestacion;
			} else {
				ttotal += tcontestacion - anterior;
			}
			// If no `getHtml` has run, `vecescargada` is 0 and the float division yields Infinity
			// or NaN instead of throwing.
			tpromedio = ttotal/vecescargada;
			// Marks this load as answered, so the next `setTimes` call before another `getHtml`
			// takes the replace branch.
			lastCargada=vecescargada;
			Log.d(tag, "inicio "+fechaInicio+" contestada "+fechaContestada+" tcontesacion "+tcontestacion+" ttotal "+ttotal+" tpromedio "+tpromedio+" veces "+vecescargada);
		} catch (Exception e) {
			Log.d(tag, "setTimes "+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Stamps both times at creation, so `setTimes` has a parseable start time even if `getHtml` is
	 * never called.
	 */
	public Campos_Encuesta() {
		fechaInicio=String.valueOf(System.currentTimeMillis());
		fechaContestada=String.valueOf(System.currentTimeMillis());
	}

	

	/**
	 * Lists only a subset of fields; including `obj` calls the renderer's own `toString`.
	 */
	@Override
	public String toString() {
		return "Campos_Encuesta [name=" + name + ", label=" + label + ", type="
				+ type + ", required=" + required + ", numStars=" + numStars
				+ ", rating=" + rating + ", timepicker=" + timepicker
				+ ", options=" + options + ", salto=" + salto + ", page="
				+ page + ", obj=" + obj + ", pubfr=" + pubfr + ", pubbr="
				+ pubbr + ", pubpr=" + pubpr + ", pubrr=" + pubrr + ", orden="
				+ orden + ", max=" + max + ", min=" + min + ", maxtxt="
				+ maxtxt + ", mintxt=" + mintxt + ", filtros=" + filtros
				+ ", resultado=" + resultado + ", dato=" + dato + ", idcat="
				+ idcat + ", tiposPreg=" + tiposPreg + ", multimediaP="
				+ multimediaP + ", multimediaR=" + multimediaR + "]";
	}
	
	
}
