package es.zentevia.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import java.util.List;
import java.util.Vector;

public class Flujo extends AppCompatActivity implements LocationListener {

    protected ManejadorBd manejadorbd;
    protected SQLiteDatabase db;
    protected Vector<Integer> camino;
    protected int idseleccionada;
    protected Encuesta theForm;
    protected String tag = Flujo.class.getName();

    protected int contestada;

    /**
     * Rebuilds an already answered question: it updates the path of visited pages, loads fixed or
     * catalog answers, and then loads the stored value for answer contestada.
     */
    private void cargarPreguntaGrupoContestada(Campos_Encuesta preg, int paginaActual, List<Integer> grupos) {
        Campos_Encuesta tempPreg = preg;

        if (preg.getType().equalsIgnoreCase("info")) {
            // Earlier info pages are inserted into camino in ascending order so that camino stays
            // sorted.
            if ((preg.getPage() < paginaActual) && (!camino.contains(preg.getPage()))) {
                int t;
                for (t = 0; t < camino.size(); t++) {
                    if (preg.getPage() < camino.get(t))
                        break;
                }
                // A page larger than every entry in camino is not appended here; only pages that
                // fall before an existing entry are inserted.
                if (t == camino.size())
                    t = -1;
                if (t != -1)
                    camino.add(t, preg.getPage());
            } else {
                if (preg.getType().equalsIgnoreCase("info")) {   //Si es la página siguiente, entonces avanzo a ella
                    if (preg.getPage() == (paginaActual + 1)) {
                        // The insert index is page - 1, so camino must already hold at least page
                        // - 1 entries or add throws. The next page is then made the current one.
                        camino.add(preg.getPage() - 1, preg.getPage());
                        theForm.setPagina_actual(paginaActual + 1);
                    }
                }
            }
        } else {
            if (preg.getType().equalsIgnoreCase("matriz")) {
                for (int i = 0; i < grupos.size(); i++) {
                    // A matrix belongs to a group when its tipos string contains the group id
                    // followed by "|".
                    if (preg.getTiposPreg().contains(grupos.get(i) + "|")) {
                        if (!camino.contains(preg.getPage()))
                            camino.add(preg.getPage());
                        // Raising paginaActual here also moves the page < paginaActual check
                        // further down for this call.
                        if (preg.getPage() > paginaActual) {
                            paginaActual = preg.getPage();
                            theForm.setPagina_actual(paginaActual);
                        }
                    }
                }
            }
        }
        // Only questions on pages before the current one have their stored answers loaded.
        if (preg.getPage() < paginaActual) {
            if (preg.getType().equalsIgnoreCase("grupo") || preg.getType().equalsIgnoreCase("salto") || preg.getType().equalsIgnoreCase("cierre") || preg.getType().equalsIgnoreCase("dummy")) {
                if (preg.getType().equalsIgnoreCase("dummy")) {
                    if (preg.getRespuestas().size() == 0) { //Si no lleva respuestas, las cojo de catalogos
                        setManejador();
                        db = manejadorbd.getReadableDatabase();
                        String[] parametros = new String[]{Integer.toString(idseleccionada), Integer.toString(theForm.getIder()), Integer.toString(theForm.getIdpuber()), Integer.toString(preg.getPubfr()), Integer.toString(preg.getPubbr()), Integer.toString(preg.getPubpr())};
                        Cursor cr = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=?;", parametros);
                        if (cr.moveToFirst()) {
                            do {
                                // Each catalog row adds a response keyed by its pubrr. setPubrr is
                                // overwritten on every row, so the last row read is the one kept.
                                preg.setOptions(null);
                                preg.setSalto(null);
                                preg.setPubrr(cr.getString(0));
                                Respuesta r = new Respuesta();
                                r.setPubpr(preg.getPubpr());
                                r.setPubrr(cr.getString(0));
                                r.setOrden(0);
                                preg.getRespuestas().put(cr.getString(0), r);
                            } while (cr.moveToNext());
                        }
                        cr.close();
                        manejadorbd.cerrarBasedatos(db);
                    }
                } else {
                    if (preg.getType().equalsIgnoreCase("grupo")) {
                        for (int i = 0; i < preg.getPreguntasDelGrupo().size(); i++) {
                            // Child questions are loaded with the same paginaActual and group
                            // list.
                            cargarPreguntaGrupoContestada(preg.getPreguntasDelGrupo().get(i), paginaActual, grupos);
                        }
                    } else {
                        Log.d(tag, "???????");
                    }
                }
            } else {
                if (preg.getRespuestas().size() == 0) { //Si no lleva respuestas, busco en catalogos una respuesta fija
                    setManejador();
                    db = manejadorbd.getReadableDatabase();
                    String[] parametros = new String[]{Integer.toString(idseleccionada), Integer.toString(theForm.getIder()), Integer.toString(theForm.getIdpuber()), Integer.toString(preg.getPubfr()), Integer.toString(preg.getPubbr()), Integer.toString(preg.getPubpr())};
                    // Rows with ddtipoe 15 are excluded. When several rows remain, the last one
                    // read wins.
                    Cursor cr = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and ddtipoe<>15;", parametros);
                    String pubrr;
                    if (cr.moveToFirst()) {
                        do {
                            pubrr = cr.getString(0);
                        } while (cr.moveToNext());
                    } else {
                        pubrr = "-1";
                    }
                    cr.close();
                    manejadorbd.cerrarBasedatos(db);
                    // "-1" means no fixed answer was found, so the normal answers are loaded.
                    // parseInt throws if pubrr is not numeric.
                    if (Integer.parseInt(pubrr) == -1 && !preg.getType().equalsIgnoreCase("info")) {
                        if (preg.getType().equalsIgnoreCase("matriz")) {
                            loadRespuestas(preg);
                            for (int i = 0; i < preg.getPreguntasMatriz().size(); i++) {
                                loadRespuestas(preg.getPreguntasMatriz().get(i));
                            }
                        } else {
                            loadRespuestas(preg);
                        }
                    } else if (!preg.getType().equalsIgnoreCase("autocomplete")) {
                        preg.setOptions(null);
                        preg.setSalto(null);
                        preg.setPubrr(pubrr);
                        Respuesta r = new Respuesta();
                        r.setPubpr(preg.getPubpr());
                        r.setPubrr(pubrr);
                        r.setOrden(0);
                        if (pubrr.equalsIgnoreCase(preg.getOtros())) {
                            r.setOtros(true);
                        }
                        preg.getRespuestas().put(pubrr, r);
                    }
                }
                setManejador();
                db = manejadorbd.getReadableDatabase();
                // cargarReglasResp may return a different object, so every later read and write
                // uses tempPreg. It runs while db is open.
                tempPreg = cargarReglasResp(preg);
                manejadorbd.cerrarBasedatos(db);
            }

            //Carga el valor, ttotal y vecescargada; en las matrices, el valor de cada respuesta.

            setManejador();
            db = manejadorbd.getReadableDatabase();
            // contestada is matched against cr.idc, and the question's idcat is matched against
            // cr.idcat.
            String[] parametros = new String[]{String.valueOf(contestada), String.valueOf(tempPreg.getIdcat())};
            // An exact idcat match gives a single value. Otherwise every catalog row with the same
            // pubpr is read, because the question can have several values.
            Cursor cr = db.rawQuery("select valor, ttotal, vecescargada from cr where idc=? and idcat=?;", parametros);
            String valor = "";
            if (cr.moveToFirst()) {
                valor = cr.getString(0);
                tempPreg.setTtotal(cr.getFloat(1));
                tempPreg.setVecescargada(cr.getInt(2));
            } else {
                //Intento recuperar el valor por pubpr e idp, porque puede tener varios valores.
                String[] args = new String[]{String.valueOf(tempPreg.getPubpr()), Integer.toString(idseleccionada)};
                Cursor cursor = db.rawQuery("select id from catalogos where pubpr=? and idp=?;", args);
                if (cursor.moveToFirst()) {
                    do {
                        String[] parametross = new String[]{String.valueOf(contestada), cursor.getString(0)};
                        Cursor cursor2 = db.rawQuery("select valor, ttotal, vecescargada from cr where idc=? and idcat=?;", parametross);
                        if (cursor2.moveToFirst()) {
                            do {
                                // Multiple values are joined with a trailing separator. For
                                // checkbox values 3 and 5 the result is "3;5;". For busqueda the
                                // same values give "3|5|". Other types keep only the last value.
                                // ttotal and vecescargada always come from the last row read.
                                if ((tempPreg.getType().equalsIgnoreCase("checkbox") || tempPreg.getType().equalsIgnoreCase("mltext") || tempPreg.getType().equalsIgnoreCase("mlnum")))//Separador ; para checkbox, mltext y mlnum
                                    valor += cursor2.getString(0) + ";";
                                else {
                                    if (tempPreg.getType().equalsIgnoreCase("busqueda")) {
                                        valor += cursor2.getString(0) + "|";
                                    } else
                                        valor = cursor2.getString(0);
                                }
                                tempPreg.setTtotal(cursor2.getFloat(1));
                                tempPreg.setVecescargada(cursor2.getInt(2));
                            } while (cursor2.moveToNext());
                        }
                        cursor2.close();
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            cr.close();
            manejadorbd.cerrarBasedatos(db);

            if (tempPreg.getType().equalsIgnoreCase("matriz")) {
                String cadena = "";
                String valores;
                for (Campos_Encuesta preguntamatriz : tempPreg.getPreguntasMatriz()) {
                    for (Respuesta respuestamatriz : preguntamatriz.getRespuestas().values()) {
                        setManejador();
                        db = manejadorbd.getReadableDatabase();
                        String[] parms = new String[]{String.valueOf(contestada), respuestamatriz.getPubrr(), Integer.toString(idseleccionada)};
                        // Each matrix response is stored as "pubrr|valor;". Responses 12 and 13
                        // with values 4 and 2 give "12|4;13|2;". If several catalog rows share
                        // that pubrr, SQLite's scalar subquery uses only the first id.
                        Cursor crr = db.rawQuery("select valor from cr where idc=? and idcat = ( select id from catalogos where pubrr = ? and idp = ? );", parms);
                        String valormatriz = "";
                        if (crr.moveToFirst()) {
                            do {
                                valormatriz = crr.getString(0);
                                cadena += respuestamatriz.getPubrr() + "|" + valormatriz + ";";
                            } while (crr.moveToNext());
                        }
                        crr.close();
                        manejadorbd.cerrarBasedatos(db);
                    }
                }
                valores = cadena;
                tempPreg.setData(valores);
            } else {
                tempPreg.setData(valor);
            }
        }
    }
}
