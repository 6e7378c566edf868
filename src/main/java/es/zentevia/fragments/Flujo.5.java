package es.zentevia.fragments;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.text.TextUtils;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Busqueda;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;
import java.util.ArrayList;
import java.util.List;

public class Flujo extends AppCompatActivity implements LocationListener {
    protected ManejadorBd manejadorbd;
    protected  SQLiteDatabase db;
    protected int idseleccionada;
    protected List<String> debugStrs;
    protected Encuesta theForm;
    protected String busqueda;
    protected boolean isMostrarCodResp;

    /**
     * Joins the debug lines with <br> for HTML display. The list is created by initDebugStrs.
     */
    protected String debugStrsToStr(){
        return TextUtils.join("<br>", debugStrs);
    }

    protected void initDebugStrs(){
        debugStrs = new ArrayList<>();
    }

    /**
     * Builds one HTML debug line for a rule and returns it without storing it. The "Ver regla"
     * link is added only when the rule has conditions; it passes every condition as a "Si
     * expression -> value" line, joined by <br>.
     */
    protected String addReglaDebugStr(Campos_Encuesta campos, Regla regla){
        String str = "";
        str = "- " + regla.getCodigo() + ", nodo: " + campos.getPubpr()+ ". " + regla.getTipo() + ", ";
        if (regla.getPubrr()!=null && regla.getPubrr().length()>0){
            str = str+regla.getPubrr()+" ";
        }
        String salto = "";
        for (int j=0;j<regla.getCondiciones().size();j++){
            Condicion cond = (Condicion) regla.getCondiciones().get(j);
            salto = salto + "Si " + cond.getExpresion() + " -> " + cond.getReturnVal() + "<br>";
        }
        if (salto.length()>0){
            str = str+"<a href=\"javascript:showDialogRegla('" + salto + "')\">Ver regla</a>, ";
        }
        return str;
    }

    /*
    * Carga desde la base de datos las respuestas de la pregunta
    * */
    protected void loadRespuestas(Campos_Encuesta camposEncuesta){

        // The database is opened for this load and closed at the end through the handler.
        setManejador();
        db = manejadorbd.getReadableDatabase();


        // Argument order must match the placeholders in the query. Only catalog rows with ddtipoe
        // 15 are read.
        String [] args = {Integer.toString(idseleccionada), Integer.toString(theForm.getIder()), Integer.toString(theForm.getIdpuber()), Integer.toString(camposEncuesta.getPubfr()), Integer.toString(camposEncuesta.getPubbr()), Integer.toString(camposEncuesta.getPubpr())};
        Cursor cursor = db.rawQuery("select pubrr,texto,salto,id,valueop,codresp from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and ddtipoe=15;",args);

        String[] mintxt = null;
        String[] maxtxt = null;
        String[] respuestasfijas = null;
        String[] patron = null;
        String[] respdef = null;
        if (camposEncuesta.getMintxt()!=null && camposEncuesta.getMintxt().length()>0){
            mintxt = camposEncuesta.getMintxt().split("\\|");
        }
        if (camposEncuesta.getMaxtxt()!=null && camposEncuesta.getMaxtxt().length()>0){
            maxtxt = camposEncuesta.getMaxtxt().split("\\|");
        }
        if (camposEncuesta.getRespuestasfijas()!=null && camposEncuesta.getRespuestasfijas().length()>0){
            respuestasfijas = camposEncuesta.getRespuestasfijas().split("\\|");
        }
        if (camposEncuesta.getPatron()!=null && camposEncuesta.getPatron().length()>0){
            patron = camposEncuesta.getPatron().split("\\|");
        }
        if (camposEncuesta.getRespdef()!=null){
            // respdef is a ';'-separated list of "pubrr|value" entries, e.g. "1|Si;2|No" gives
            // answer 1 the default "Si". Without ';' the whole text is one entry.
            if (camposEncuesta.getRespdef().length()>0 && camposEncuesta.getRespdef().contains(";")){
                respdef = camposEncuesta.getRespdef().split("\\;");
            } else {
                respdef = new String[1];
                respdef[0]=camposEncuesta.getRespdef();
            }
        }

        int i=0;
        String pubrr = null;
        String respuesta = null;
        String salto = null;
        if (cursor.moveToFirst()) {
            do {
                // Autocomplete rows without a label are skipped. Continue in a do-while still
                // moves to the next row, and skipped rows neither advance orden nor join the
                // options.
                if (camposEncuesta.getType().equalsIgnoreCase("autocomplete") && cursor.getString(1)==null){
                    continue;
                }
                // Before the first kept row, choice, ordenacion and autocomplete questions with a
                // default text get a fixed placeholder answer keyed "-1". It takes orden 0, so
                // real answers then start at orden 1. With no rows, no placeholder is added.
                if ((camposEncuesta.getType().equalsIgnoreCase("choice") || camposEncuesta.getType().equalsIgnoreCase("ordenacion") || camposEncuesta.getType().equalsIgnoreCase("autocomplete")) && i==0 && camposEncuesta.getTextodefecto()!=null){
                    Respuesta resp0 = new Respuesta();
                    resp0.setPubpr(camposEncuesta.getPubpr());
                    resp0.setPubrr("-1");
                    resp0.setLabel(camposEncuesta.getTextodefecto());
                    resp0.setOrden(i);
                    resp0.setFija(true);
                    camposEncuesta.getRespuestas().put("-1", resp0);
                    i++;
                } else if (camposEncuesta.getType().equalsIgnoreCase("ordenacion") && i==0 && camposEncuesta.getTextodefecto()==null){
                    Respuesta resp0 = new Respuesta();
                    resp0.setPubpr(camposEncuesta.getPubpr());
                    resp0.setPubrr("-1");
                    resp0.setLabel(getString(R.string.lab_selecc_ord));
                    resp0.setOrden(i);
                    resp0.setFija(true);
                    camposEncuesta.getRespuestas().put("-1", resp0);
                    i++;
                }

                Respuesta resp = new Respuesta();
                resp.setPubpr(camposEncuesta.getPubpr());
                resp.setPubrr(cursor.getString(0));
                resp.setLabel(cursor.getString(1));
                resp.setValueOp(cursor.getString(4));
                // Response codes are read only when showing them is enabled; otherwise they stay
                // unset.
                if (isMostrarCodResp){
                    resp.setCodResp(cursor.getString(5));
                }
                resp.setOrden(i);
                // The min and max lists are indexed by the running orden, which counts the
                // placeholder. With a placeholder, the first real answer reads segment 1, so each
                // list needs a segment for every orden used.
                if (mintxt!=null){
                    resp.setMinTxt(mintxt[i]);
                }
                if (maxtxt!=null){
                    resp.setMaxTxt(maxtxt[i]);
                }
                if (respuestasfijas!=null){
                    for (String s : respuestasfijas) {
                        if (resp.getPubrr().equalsIgnoreCase(s)){
                            resp.setFija(true);
                        }
                    }
                }
                if (patron!=null){
                    for (String s : patron) {
                        // Each patron entry is "pubrr#pattern". The part after '#' goes to the
                        // answer whose pubrr matches, ignoring case.
                        String[] p = s.split("\\#");
                        if (resp.getPubrr().equalsIgnoreCase(p[0])){
                            resp.setPatron(p[1]);
                        }
                    }
                }
                if (respdef!=null){
                    for (String value : respdef) {
                        String[] def = value.split("\\|");
                        if (resp.getPubrr().equalsIgnoreCase(def[0])) {
                            resp.setRespdef(def[1]);
                        }
                    }
                }

                i++;

                // otros and clean are pipe lists of pubrr codes. A case-insensitive match flags
                // the answer.
                if (camposEncuesta.getOtros()!=null){
                    String[] otros = camposEncuesta.getOtros().split("\\|");
                    if (otros.length>0){
                        for (String otro : otros) {
                            if (otro.equalsIgnoreCase(resp.getPubrr())) {
                                resp.setOtros(true);
                            }
                        }
                    }
                }
                if (camposEncuesta.getClean()!=null){
                    String[] clean = camposEncuesta.getClean().split("\\|");
                    if (clean.length>0){
                        for (String s : clean) {
                            if (s.equalsIgnoreCase(resp.getPubrr())) {
                                resp.setClean(true);
                            }
                        }
                    }
                }
                // options, pubrr and salto are pipe-joined in row order, e.g. rows 1 and 2 give
                // "1|2". salto skips null jumps, so it can hold fewer segments than pubrr and its
                // positions need not match.
                if (respuesta==null){
                    respuesta = new String(cursor.getString(1));
                } else{
                    respuesta = respuesta+"|"+cursor.getString(1);
                }
                if (pubrr==null){
                    pubrr = new String(cursor.getString(0));
                } else{
                    pubrr = pubrr+"|"+cursor.getString(0);
                }
                if (cursor.getString(2)!=null) {
                    if (salto==null){
                        salto = new String(cursor.getString(2));
                    } else{
                        salto = salto+"|"+cursor.getString(2);
                    }
                }

                String id[] = {cursor.getString(3)};
                Cursor multiData = db.rawQuery("select respuesta, formato, url, urllocal from multimedia where idcat=?;", id);
                if (multiData.moveToFirst()){
                    do{
                        Multimedia multi = new Multimedia();
                        multi.setRasociada(multiData.getString(0));
                        multi.setFormato(multiData.getString(1));
                        multi.setUrl(multiData.getString(2));
                        multi.setUrlLocal(multiData.getString(3));
                        // Every multimedia row for this catalog entry is stored under the same
                        // answer pubrr.
                        camposEncuesta.getMultimediaR().put(resp.getPubrr(), multi);
                    }while (multiData.moveToNext());
                }
                multiData.close();

                // Si es de tipo busqueda cargar datos
                if (camposEncuesta.getType().equalsIgnoreCase("busqueda")) {
                    int nivelant = -9;
                    int contnivel = 0;
                    String arg[] = {Integer.toString(idseleccionada), Integer.toString(camposEncuesta.getPubpr()), resp.getPubrr()};
                    Cursor cursorbusquedas = db.rawQuery("select id, idbusq, codigo, nivel, dependecia, tipo, nombre, descripcion, activo, pubpr, pubrr, orden, timestamp from busquedas where idpub=? and pubpr=? and pubrr=? order by nivel,dependecia;", arg);
                    if (cursorbusquedas.moveToFirst()) {
                        do {
                            // Only rows whose activo text parses as "true", ignoring case, are
                            // kept. Any other value drops the row.
                            if (Boolean.parseBoolean(cursorbusquedas.getString(8))) {
                                // Placeholder searches come from textodefecto entries
                                // "pubrr:text", separated by '|'. A level-0 row sets contnivel to
                                // the row count, which stops further placeholders for this answer;
                                // deeper rows only add one.
                                if (contnivel < cursorbusquedas.getCount() && camposEncuesta.getTextodefecto()!=null) {
                                    String[] textodef = camposEncuesta.getTextodefecto().split("\\|");
                                    for (int j=0;j<textodef.length;j++) {
                                        String[] textodefSplit = textodef[j].split("\\:");
                                        if (textodefSplit[0].equalsIgnoreCase(resp.getPubrr())) {
                                            // Rows arrive ordered by nivel and dependecia, so one
                                            // placeholder is inserted ahead of each new dependency
                                            // value. nivelant starts at -9, so the first matching
                                            // row gets one unless its dependency is -9.
                                            if (nivelant != cursorbusquedas.getInt(4)) {
                                                Busqueda fake = new Busqueda();
                                                fake.setId(-1);
                                                fake.setIdbusq(-1);
                                                fake.setCodigo("textodefecto");
                                                fake.setNivel(cursorbusquedas.getInt(3));
                                                fake.setDependencia(cursorbusquedas.getInt(4));
                                                fake.setTipo(cursorbusquedas.getString(5));
                                                fake.setNombre(textodefSplit[1]);
                                                fake.setDescripcion(textodefSplit[1]);
                                                fake.setActivo(true);
                                                fake.setPubpr(cursorbusquedas.getInt(9));
                                                fake.setPubrr(-1);
                                                fake.setOrden(0);
                                                fake.setTimestamp(cursorbusquedas.getString(12));
                                                resp.getBusquedas().add(fake);
                                                nivelant = fake.getDependencia();
                                            }
                                            if (cursorbusquedas.getInt(3) > 0) {
                                                contnivel++;
                                            } else {
                                                contnivel = cursorbusquedas.getCount();
                                            }
                                        }
                                    }
                                }

                                Busqueda busq = new Busqueda();
                                busq.setId(cursorbusquedas.getInt(0));
                                busq.setIdbusq(cursorbusquedas.getInt(1));
                                busq.setCodigo(cursorbusquedas.getString(2));
                                busq.setNivel(cursorbusquedas.getInt(3));
                                busq.setDependencia(cursorbusquedas.getInt(4));
                                busq.setTipo(cursorbusquedas.getString(5));
                                busq.setNombre(cursorbusquedas.getString(6));
                                busq.setDescripcion(cursorbusquedas.getString(7));
                                busq.setActivo(Boolean.parseBoolean(cursorbusquedas.getString(8)));
                                busq.setPubpr(cursorbusquedas.getInt(9));
                                busq.setPubrr(cursorbusquedas.getInt(10));
                                busq.setOrden(cursorbusquedas.getInt(11));
                                busq.setTimestamp(cursorbusquedas.getString(12));
                                resp.getBusquedas().add(busq);
                            }
                        } while (cursorbusquedas.moveToNext());
                    }
                    cursorbusquedas.close();
                }

                // Answers are keyed by pubrr. The placeholder uses "-1", so a catalog row with
                // that code would share its key.
                camposEncuesta.getRespuestas().put(resp.getPubrr(), resp);
            } while (cursor.moveToNext());

            // These setters run only when the query returned rows. With none, the question keeps
            // its previous options, pubrr and salto.
            camposEncuesta.setOptions(respuesta);
            camposEncuesta.setPubrr(pubrr);
            camposEncuesta.setSalto(salto);
        }
        cursor.close();

        manejadorbd.cerrarBasedatos(db);
    }

    /*
    * Construye las respuestas de la pregunta a partir de sus opciones ya cargadas
    * */
    private Campos_Encuesta cargarPregunta(Campos_Encuesta camposEncuesta) {
        // options and pubrr are parallel pipe lists, so each pubrr segment needs an options
        // segment at the same position. Java split drops trailing empty segments, so "a|b|" yields
        // two.
        String[] opciones = camposEncuesta.getOptions().split("\\|");
        String[] pubrrs = camposEncuesta.getPubrr().split("\\|");
        String[] valuesop = null;
        String[] codresp = null;
        if (camposEncuesta.getValuesOp()!=null){
            valuesop = camposEncuesta.getValuesOp().split("\\|");
        }
        if (camposEncuesta.getCodResp()!=null){
            codresp = camposEncuesta.getCodResp().split("\\|");
        }

        for (int i=0;i<pubrrs.length;i++){
            Respuesta resp = new Respuesta();
            resp.setPubpr(camposEncuesta.getPubpr());
            resp.setPubrr(pubrrs[i]);
            resp.setLabel(opciones[i]);
            resp.setOrden(i);

            if (camposEncuesta.getOtros()!=null){
                String[] otros = camposEncuesta.getOtros().split("\\|");
                if (otros.length>0){
                    for (String otro : otros) {
                        if (otro.equalsIgnoreCase(resp.getPubrr())) {
                            resp.setOtros(true);
                        }
                    }
                }
            }
            if (camposEncuesta.getClean()!=null){
                String[] clean = camposEncuesta.getClean().split("\\|");
                if (clean.length>0){
                    for (String s : clean) {
                        if (s.equalsIgnoreCase(resp.getPubrr())) {
                            resp.setClean(true);
                        }
                    }
                }
            }

            // valuesop and codresp entries are "key:value" and are matched by position, not by
            // key. Only the part after ':' is kept, and a missing or colon-less segment leaves the
            // field unset.
            if (valuesop!=null && valuesop.length>i){
                String[] values = valuesop[i].split("\\:");
                if (values.length>1){
                    resp.setValueOp(values[1]);
                }
            }
            if (codresp!=null && codresp.length>i){
                String[] values = codresp[i].split("\\:");
                if (values.length>1){
                    resp.setCodResp(values[1]);
                }
            }

            camposEncuesta.getRespuestas().put(resp.getPubrr(), resp);
        }
        return camposEncuesta;
    }
}
