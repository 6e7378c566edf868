/*
 * Plain data holder for one stored questionnaire response: ids, state, timing stamps, location and
 * extra text fields, each read and written through a matching getter and setter with no checks or
 * conversion. A new instance has every int at 0 and every String at null until a setter runs.
 */
package es.zentevia.estructura;

/**
 * Description: Estructura de datos del cuestionario
 */
public class Cuestionario {
    /**
     * Numeric ids and state default to 0, so a value of 0 cannot be told apart from a value that
     * was never set.
     */
    protected int id;
    protected int idpub;
    protected int idestado;
    protected String timestamp;
    protected int idusuario;
    /**
     * Location is kept as text here, unlike Encuesta, which holds latitude and longitude as
     * doubles, so callers must convert between the two forms themselves.
     */
    protected String latitud;
    protected String longitud;
    protected String params;
    protected String timestampini;
    protected String timestampfin;
    /**
     * Text identifier kept apart from the numeric id; the setter stores whatever string it is
     * given, including null or empty.
     */
    protected String idunico;
    /**
     * track, precision, cuota and premuestreo are also plain strings; nothing in this class parses
     * or checks their content.
     */
    protected String track;
    protected String precision;
    protected String cuota;
    protected String premuestreo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdpub() {
        return idpub;
    }

    public void setIdpub(int idpub) {
        this.idpub = idpub;
    }

    public int getIdestado() {
        return idestado;
    }

    public void setIdestado(int idestado) {
        this.idestado = idestado;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getIdusuario() {
        return idusuario;
    }

    public void setIdusuario(int idusuario) {
        this.idusuario = idusuario;
    }

    public String getLatitud() {
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getTimestampini() {
        return timestampini;
    }

    public void setTimestampini(String timestampini) {
        this.timestampini = timestampini;
    }

    public String getTimestampfin() {
        return timestampfin;
    }

    public void setTimestampfin(String timestampfin) {
        this.timestampfin = timestampfin;
    }

    public String getIdunico() {
        return idunico;
    }

    public void setIdunico(String idunico) {
        this.idunico = idunico;
    }

    public String getPrecision() {
        return precision;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public String getCuota() {
        return cuota;
    }

    public void setCuota(String cuota) {
        this.cuota = cuota;
    }

    public String getPremuestreo() {
        return premuestreo;
    }

    public void setPremuestreo(String premuestreo) {
        this.premuestreo = premuestreo;
    }
}
