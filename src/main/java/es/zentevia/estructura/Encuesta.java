/*
 * Holds one survey's definition and live state: metadata, timing and location, the flat fields
 * Vector with its reglas list, and a second set of fields grouped by page number in campos.
 * addCampo, addCampoNotExist and removeCampo key campos by each field's getPage() value, and
 * getCamposPag, getCamposPagAct and lastCampo read it back by a given page, by pagina_actual, or
 * by the pages count. Nothing in this class copies entries between fields and campos, so code that
 * fills one must fill the other itself. Collection setters store the caller's object, not a copy,
 * so later changes on either side are shared.
 */
package es.zentevia.estructura;

import android.util.SparseArray;

import es.zentevia.reglas.Regla;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Description: Estructura de datos de la encuesta
 */
public class Encuesta {
    protected String formName;
    protected int pages;
    protected int ider;
    protected int idpuber;
    protected String fecha_ini;
    protected String fecha_fin;
    /**
     * Page whose fields getCamposPagAct returns; it is not checked against pages or against the
     * keys present in campos.
     */
    protected int pagina_actual;
    /**
     * Flat list of every field, separate from campos; FlujoCodec's photo checks walk this list,
     * not the per-page map.
     */
    public Vector<Campos_Encuesta> fields = new Vector<Campos_Encuesta>();
    public ArrayList<Regla> reglas = new ArrayList<Regla>();
    protected String submitTo;
    protected String txtinicial;
    protected String txtfinal;
    /**
     * latitud and longitud start at -999.0 rather than 0, unlike the other numeric fields, and
     * keep that value until their setters run.
     */
    protected double latitud = -999.000;
    protected double longitud = -999.000;
    protected float precision=0;
    protected int id;
    protected int idproyecto;
    protected int hayGPS;
    protected int activa;
    protected int tipo;
    protected String textoAyuda;
    public String params;
    protected String timestamp_datos;
    protected String timestampini;
    protected String timestampfin;
    protected int idusu;
    protected boolean cierre;
    protected String temacss;
    protected String temacssLocal;
    protected boolean permitirmodif;
    protected String config;
    protected boolean mostrarpag;
    public boolean hayCuotas =false;
    /**
     * Fields grouped by page number; SparseArray.get returns null for a page with no entry, which
     * every reader below handles.
     */
    private SparseArray<List<Campos_Encuesta>> campos = new SparseArray<List<Campos_Encuesta>>();
    protected String multimedia;
    protected String multimediaLocal;

    @Override
    public String toString() {
        // Labels and values are joined with no separator after each value, so formName "A" and
        // ider 5 give "Encuesta:\nAider:\n5idpuber:..."; null strings print as "null".
        String resultados="Encuesta:\n";
        resultados+=formName;
        resultados+="ider:\n";
        resultados+=ider;
        resultados+="idpuber:\n";
        resultados+=idpuber;
        resultados+="f ini:\n";
        resultados+=fecha_ini;
        resultados+="f fin:\n";
        resultados+=fecha_fin;
        resultados+="paginas:\n";
        resultados+=pages;
        return resultados;
    }

    public int getIder() {
        return ider;
    }

    public void setIder(int newider) {
        this.ider=newider;
    }

    public int getIdpuber() {
        return idpuber;
    }

    public void setIdpuber(int newidpuber) {
        this.idpuber=newidpuber;
    }

    public String getFecha_ini() {
        return fecha_ini;
    }

    public void setFecha_ini(String fecha) {
        this.fecha_ini=fecha;
    }

    public String getFecha_fin() {
        return fecha_fin;
    }

    public void setFecha_fin(String fecha) {
        this.fecha_fin=fecha;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formname) {
        this.formName=formname;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int npages) {
        this.pages=npages;
    }

    public int getPagina_actual() {
        return pagina_actual;
    }

    public void setPagina_actual(int pagina) {
        this.pagina_actual=pagina;
    }

    public Vector<Campos_Encuesta> getFields() {
        return fields;
    }

    /**
     * Stores the caller's Vector itself, so later edits to that Vector change this survey's
     * fields.
     */
    public void setFields(Vector<Campos_Encuesta> fields) {
        this.fields=fields;
    }

    public String getSubmitTo() {
        return submitTo;
    }

    public void setSubmitTo(String submitTo) {
        this.submitTo=submitTo;
    }

    public int getId() {
        return id;
    }

    public void setId(int newid) {
        this.id=newid;
    }

    public String getTxtinicial() {
        return txtinicial;
    }

    public void setTxtinicial(String txtinicial) {
        this.txtinicial=txtinicial;
    }

    public String getTxtfinal() {
        return txtfinal;
    }

    public void setTxtfinal(String txtfinal) {
        this.txtfinal=txtfinal;
    }

    public ArrayList<Regla> getReglas() {
        return reglas;
    }

    /**
     * Keeps a reference to the caller's list rather than copying it.
     */
    public void setReglas(ArrayList<Regla> reglas) {
        this.reglas=reglas;
    }

    public int getIdproyecto() {
        return idproyecto;
    }

    public void setIdproyecto(int idproyecto) {
        this.idproyecto=idproyecto;
    }

    public int getHayGPS() {
        return hayGPS;
    }

    public void setHayGPS(int hayGPS) {
        this.hayGPS=hayGPS;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud=latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud=longitud;
    }

    public int getActiva() {
        return activa;
    }

    public void setActiva(int activa) {
        this.activa=activa;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo=tipo;
    }

    public String getTextoAyuda() {
        return textoAyuda;
    }

    public void setTextoAyuda(String textoAyuda) {
        this.textoAyuda=textoAyuda;
    }

    public String getTimestamp_datos() {
        return timestamp_datos;
    }

    public void setTimestamp_datos(String timestamp_datos) {
        this.timestamp_datos=timestamp_datos;
    }

    public String getTimestampini() {
        return timestampini;
    }

    public void setTimestampini(String timestampini) {
        this.timestampini=timestampini;
    }

    public String getTimestampfin() {
        return timestampfin;
    }

    public void setTimestampfin(String timestampfin) {
        this.timestampfin=timestampfin;
    }

    public int getIdusu() {
        return idusu;
    }

    public void setIdusu(int idusu) {
        this.idusu=idusu;
    }

    public boolean isCierre() {
        return cierre;
    }

    public void setCierre(boolean cierre) {
        this.cierre=cierre;
    }

    public float getPrecision() {
        return precision;
    }

    public void setPrecision(float precision) {
        this.precision=precision;
    }

    public String getTemacss() {
        return temacss;
    }

    public void setTemacss(String temacss) {
        this.temacss=temacss;
    }

    public String getTemacssLocal() {
        return temacssLocal;
    }

    public void setTemacssLocal(String temacss) {
        this.temacssLocal=temacss;
    }

    public boolean isPermitirmodif() {
        return permitirmodif;
    }

    public void setPermitirmodif(boolean permitir) {
        this.permitirmodif=permitir;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config=config;
    }

    public boolean isMostrarpag() {
        return mostrarpag;
    }

    public void setMostrarpag(boolean mostrarpag) {
        this.mostrarpag=mostrarpag;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params=params;
    }

    public boolean isHayCuotas() {
        return hayCuotas;
    }

    public void setHayCuotas(boolean hc) {
        this.hayCuotas=hc;
    }

    public String getMultimedia() {
        return multimedia;
    }

    public void setMultimedia(String multimedia) {
        this.multimedia=multimedia;
    }

    public String getMultimediaLocal() {
        return multimediaLocal;
    }

    public void setMultimediaLocal(String multimedia) {
        this.multimediaLocal=multimedia;
    }

    public String getFormattedResults() {
        return "";
    }

    public String getFormEncodedData() {
        String results = "ErrorEncoding";
        try {
            results = "Resultados:\n";
        } catch (Exception e) {
        }
        return results;
    }

    public SparseArray<List<Campos_Encuesta>> getCampos() {
        return campos;
    }

    public List<Campos_Encuesta> getCamposPag(int pagina) {
        // A missing page yields a new empty list that is not put into campos, so adding to the
        // returned list does not register the field; use addCampo for that.
        List<Campos_Encuesta> campos_encuestas=this.campos.get(pagina);
        if (campos_encuestas==null) {
            campos_encuestas = new ArrayList<Campos_Encuesta>();
        }
        return campos_encuestas;
    }

    public List<Campos_Encuesta> getCamposPagAct() {
        // Same lookup as getCamposPag but keyed by pagina_actual, with the same unstored empty
        // list for a page with no entry.
        List<Campos_Encuesta> campos_encuestas=this.campos.get(pagina_actual);
        if (campos_encuestas==null) {
            campos_encuestas = new ArrayList<Campos_Encuesta>();
        }
        return campos_encuestas;
    }

    public void setCampos(SparseArray<List<Campos_Encuesta>> campos) {
        // Replaces the whole page map by reference; fields stays as it was.
        this.campos = campos;
    }

    /**
     * Añade el campo al final de la pagina
     */
    public void addCampo(Campos_Encuesta campoE){
        // A null campoE fails here on getPage(); duplicates are not filtered, so adding the same
        // field twice lists it twice on its page.
        List<Campos_Encuesta> campos_encuestas=this.campos.get(campoE.getPage());
        if (campos_encuestas!=null) {
            campos_encuestas.add(campoE);
        }else{
            // The first field of a page creates that page's list and registers it under the page
            // number.
            campos_encuestas = new ArrayList<Campos_Encuesta>();
            campos_encuestas.add(campoE);
            this.campos.put(campoE.getPage(), campos_encuestas);
        }
    }

    /**
     * Añade el campo al final de la pagina, si ya existe sobreescribe el campo existente, si no existe lo añade
     */
    public void addCampoNotExist(Campos_Encuesta campoE){
        // Fields are matched by getPubpr() with ==, and only within the page from the new field's
        // getPage(), so a field that moved page is not found on its old page.
        List<Campos_Encuesta> campos_encuestas=this.campos.get(campoE.getPage());
        if (campos_encuestas!=null) {
            boolean nuevo=false;
            for(int x=0; x<campos_encuestas.size(); x++){
                // Replacing in place keeps the field's position; e.g. page 2 holding pubpr 7 and
                // 9: adding pubpr 9 replaces index 1, adding pubpr 11 appends at index 2.
                if(campos_encuestas.get(x).getPubpr()==campoE.getPubpr()){
                    campos_encuestas.set(x, campoE);
                    // nuevo turns true only when an existing entry was replaced; the break stops
                    // at the first match, so later duplicates with the same pubpr stay untouched.
                    nuevo=true;
                    break;
                }
            }
            if(!nuevo) {
                campos_encuestas.add(campoE);
            }
        }else{
            campos_encuestas = new ArrayList<Campos_Encuesta>();
            campos_encuestas.add(campoE);
            this.campos.put(campoE.getPage(), campos_encuestas);
        }
    }

    /**
     * Returns false when the field's page has no list or no entry matches by getPubpr(); only the
     * first match is removed.
     */
    public boolean removeCampo(Campos_Encuesta campoE){
        boolean borrado=false;
        List<Campos_Encuesta> campos_encuestas=this.campos.get(campoE.getPage());
        if (campos_encuestas!=null) {
            for(int x=0; x<campos_encuestas.size(); x++){
                if(campos_encuestas.get(x).getPubpr()==campoE.getPubpr()){
                    // Breaking right after remove avoids stepping over the element that shifts
                    // into index x; an emptied list stays in campos as an empty entry.
                    campos_encuestas.remove(x);
                    borrado=true;
                    break;
                }
            }
        }
        return borrado;
    }

    /**
     * Reads the page whose number equals pages, e.g. pages 3 reads campos.get(3). Returns null
     * when that page has no list or removeCampo has emptied it.
     */
    public Campos_Encuesta lastCampo(){
        Campos_Encuesta ultimo=null;
        List<Campos_Encuesta> campos_encuestas=this.campos.get(pages);
        if (campos_encuestas != null && !campos_encuestas.isEmpty()) {
            ultimo = campos_encuestas.get(campos_encuestas.size()-1);
        }
        return ultimo;
    }
}
