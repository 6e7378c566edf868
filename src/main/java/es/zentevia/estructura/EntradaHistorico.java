/*
 * Plain record for one entry of the questionnaire history list: display name, timestamp, several
 * status strings, ids, five label slots, a counter, a condition text, a block id, an iterator and
 * a map of extra parameters. Every field is read and written through a getter and setter with no
 * checks or conversion, and toString prints all fields for logging.
 */
package es.zentevia.estructura;

import java.util.HashMap;

public class EntradaHistorico {

    protected String nombre;
    protected String timestamp;
    protected String estadoFoto;
    protected String estadoES;
    protected String estadoEnvio;
    protected String estadoCompleto;
    /**
     * idpub, idc and id are separate numeric ids; all start at 0, so 0 also means not set.
     */
    protected int idpub;
    protected int idc;
    protected int id;
    protected String idunico;
    /**
     * Five independent label slots; each stays null until its own setter runs.
     */
    protected String label_sec1;
    protected String label_sec2;
    protected String label_sec3;
    protected String label_sec4;
    protected String label_sec5;
    protected int cont;
    protected String cond;
    protected String idBloque;
    /**
     * The only numeric field that does not start at 0; a new entry has iterator 1.
     */
    protected int iterator=1;
    /**
     * Starts as an empty map, so getParams returns non-null unless setParams is given null.
     */
    protected HashMap<String,String> params=new HashMap<String,String>();

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getEstadoEnvio() {
        return estadoEnvio;
    }

    public void setEstadoEnvio(String estadoEnvio) {
        this.estadoEnvio = estadoEnvio;
    }

    public String getEstadoCompleto() {
        return estadoCompleto;
    }

    public void setEstadoCompleto(String estadoCompleto) {
        this.estadoCompleto = estadoCompleto;
    }

    public int getIdpub() {
        return idpub;
    }

    public void setIdpub(int idpub) {
        this.idpub = idpub;
    }

    public int getIdc() {
        return idc;
    }

    public void setIdc(int idc) {
        this.idc = idc;
    }

    public String getEstadoFoto() {
        return estadoFoto;
    }

    public void setEstadoFoto(String estadoFoto) {
        this.estadoFoto = estadoFoto;
    }

    public String getEstadoES() {
        return estadoES;
    }

    public void setEstadoES(String estadoES) {
        this.estadoES = estadoES;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel_sec1() {
        return label_sec1;
    }

    public void setLabel_sec1(String label_sec1) {
        this.label_sec1 = label_sec1;
    }

    public String getLabel_sec2() {
        return label_sec2;
    }

    public void setLabel_sec2(String label_sec2) {
        this.label_sec2 = label_sec2;
    }

    public String getLabel_sec3() {
        return label_sec3;
    }

    public void setLabel_sec3(String label_sec3) {
        this.label_sec3 = label_sec3;
    }

    public String getLabel_sec4() {
        return label_sec4;
    }

    public void setLabel_sec4(String label_sec4) {
        this.label_sec4 = label_sec4;
    }

    public String getLabel_sec5() {
        return label_sec5;
    }

    public void setLabel_sec5(String label_sec5) {
        this.label_sec5 = label_sec5;
    }

    public String getIdunico() {
        return idunico;
    }

    public void setIdunico(String idunico) {
        this.idunico = idunico;
    }

    public String getIdBloque() {
        return idBloque;
    }

    public void setIdBloque(String idBloque) {
        this.idBloque = idBloque;
    }

    public HashMap<String, String> getParams() {
        // Returns the live map, so callers that put values into it change this entry directly.
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        // Keeps the caller's map by reference; the empty map created at construction is dropped.
        this.params = params;
    }

    public int getCont() {
        return cont;
    }

    public void setCont(int cont) {
        this.cont = cont;
    }

    public String getCond() {
        return cond;
    }

    public void setCond(String cond) {
        this.cond = cond;
    }

    public int getIterator() {
        return iterator;
    }

    public void setIterator(int iterator) {
        this.iterator = iterator;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and numbers are not, so a null name prints as
        // nombre='null'; params prints through HashMap's own toString, in no fixed key order.
        return "EntradaHistorico{" +
                "nombre='" + nombre + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", estadoFoto='" + estadoFoto + '\'' +
                ", estadoES='" + estadoES + '\'' +
                ", estadoEnvio='" + estadoEnvio + '\'' +
                ", estadoCompleto='" + estadoCompleto + '\'' +
                ", idpub=" + idpub +
                ", idc=" + idc +
                ", id=" + id +
                ", idunico='" + idunico + '\'' +
                ", label_sec1='" + label_sec1 + '\'' +
                ", label_sec2='" + label_sec2 + '\'' +
                ", label_sec3='" + label_sec3 + '\'' +
                ", label_sec4='" + label_sec4 + '\'' +
                ", label_sec5='" + label_sec5 + '\'' +
                ", cont=" + cont +
                ", cond='" + cond + '\'' +
                ", idBloque='" + idBloque + '\'' +
                ", iterator=" + iterator +
                ", params=" + params +
                '}';
    }
}
