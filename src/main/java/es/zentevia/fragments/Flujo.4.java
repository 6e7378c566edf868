package es.zentevia.fragments;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.bd.CuestionarioRespuestaAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.pasarela.Parser_Preg_From_XML;
import es.zentevia.preguntas.P_AutocompleteHTML;
import es.zentevia.preguntas.P_BarcodeHTML;
import es.zentevia.preguntas.P_BusquedaHTML;
import es.zentevia.preguntas.P_CheckBoxHTML;
import es.zentevia.preguntas.P_CountDownHTML;
import es.zentevia.preguntas.P_DatePickerHTML;
import es.zentevia.preguntas.P_EditBoxHTML;
import es.zentevia.preguntas.P_EditBoxMLTextHTML;
import es.zentevia.preguntas.P_GeneradorHTML_JS;
import es.zentevia.preguntas.P_Gps;
import es.zentevia.preguntas.P_GpsHTML;
import es.zentevia.preguntas.P_GroupButtonHTML;
import es.zentevia.preguntas.P_InfoHTML;
import es.zentevia.preguntas.P_MatrizHTML;
import es.zentevia.preguntas.P_OrdenacionHTML;
import es.zentevia.preguntas.P_PhotographyHTML;
import es.zentevia.preguntas.P_PickOneHTML;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.PreguntaOrden;
import es.zentevia.utilidades.PreguntaPagComparable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Flujo extends AppCompatActivity implements LocationListener {
    protected Encuesta theForm;
    protected SQLiteDatabase db;
    protected ArrayList<Campos_Encuesta> preguntasPagActual;
    protected int idseleccionada, estadoEnvio, contestada;
    protected String tag = Flujo.class.getName(), html, gpsActivo;
    protected ManejadorBd manejadorbd;
    protected List<String> debugStrs;
    protected boolean isDebug;
    protected int idc, calendar;
    protected int posCampo;
    protected LogWriting lw;

    /**
     * Builds the HTML for the current page of encuesta into html and returns whether the page can
     * be shown. It returns false when the first answerable field is hidden, when a salto, cierre
     * or dummy field is reached, when a group's fields are all hidden, or when any exception is
     * thrown. preguntasPagActual is added to here but never cleared, so it carries fields over
     * from earlier calls.
     */
    protected boolean CrearContenido(Encuesta encuesta){
        List<Campos_Encuesta> preguntasPag= new ArrayList<>();
        Campos_Encuesta cePreguntaObligatoria= null;
        try {
            // html is rebuilt from scratch on every call, so content from a previous page never
            // leaks in.
            html="<div>";
            int i=0;
            boolean primeravisible= false, recarga= false;

            //Buscar la primera pregunta de la pagina actual que no sea grupo, salto, cierre ni dummy
            for (i=0; i< encuesta.fields.size(); i++){
                cePreguntaObligatoria= encuesta.fields.elementAt(i);
                // Every field outside a group is made visible again before the page is evaluated.
                // Visibility left over from an earlier evaluation does not carry into this one.
                if (!existeEnGrupo(cePreguntaObligatoria.getPubpr()))
                    cePreguntaObligatoria.setVisible(true);
                if (cePreguntaObligatoria.getPage()== encuesta.getPagina_actual()){
                    String tipo = cePreguntaObligatoria.getType();
                    if (tipo.equalsIgnoreCase(("grupo")) || tipo.equalsIgnoreCase(("salto")) ||
                            tipo.equalsIgnoreCase(("cierre")) || tipo.equalsIgnoreCase(("dummy"))){
                        continue;
                    }
                    break;
                }
                // A non-structural field from a later page ends the search with null. Fields of
                // the current page that come after it in the list are not considered.
                if (encuesta.fields.elementAt(i).getPage()> encuesta.getPagina_actual()
                        && !encuesta.fields.elementAt(i).getType().equalsIgnoreCase(("cierre"))
                        && !encuesta.fields.elementAt(i).getType().equalsIgnoreCase(("grupo"))
                        && !encuesta.fields.elementAt(i).getType().equalsIgnoreCase(("salto"))
                        && !encuesta.fields.elementAt(i).getType().equalsIgnoreCase(("dummy"))) {
                    cePreguntaObligatoria = null;
                    break;
                }
            }
            // i only equals the size when the loop ran out without a break. A match on the last
            // element leaves i at size minus one and keeps it.
            if (i == encuesta.fields.size())
                cePreguntaObligatoria = null;
            if (cePreguntaObligatoria!= null && !cePreguntaObligatoria.getType().equalsIgnoreCase(("grupo"))
                    && !cePreguntaObligatoria.getType().equalsIgnoreCase(("cierre"))
                    && !cePreguntaObligatoria.getType().equalsIgnoreCase(("salto"))
                    && !cePreguntaObligatoria.getType().equalsIgnoreCase(("dummy")))
                primeravisible= !comprobarCamposOcultosPre(cePreguntaObligatoria);
            else
                primeravisible= true;

            // When the first answerable field is hidden, nothing is rendered and only the wrapper,
            // footer and index are built.
            if (primeravisible) {
                for (i = 0; i < encuesta.fields.size(); i++) {
                    Campos_Encuesta ce = encuesta.fields.elementAt(i);
                    if (!existeEnGrupo(ce.getPubpr()))
                        ce.setVisible(true);
                    if (ce.getPage() == encuesta.getPagina_actual()) {
                        lw.writeStringLog(tag, "CrearContenido " +
                                encuesta.getPagina_actual() + " pubpr " +
                                ce.getPubpr()+ " respdef "+
                               ce.getRespdef());
                        //Limpiar bd si ya estuvo guardada
                        if (estadoEnvio!=1 && contestada== 0 && idc!=-1) {
                            setManejador();
                            db = manejadorbd.getReadableDatabase();
                            CuestionarioRespuestaAccesoBD crAccesoBd = new CuestionarioRespuestaAccesoBD();
                            crAccesoBd.borrarCRfromPubpr(db,
                                    ce.getPubpr(), idc);
                            manejadorbd.cerrarBasedatos(db);
                        }
                        //Cargar las respuestas de la pregunta
                        String tipo = ce.getType();
                        if (!tipo.equalsIgnoreCase(("grupo")) && !tipo.equalsIgnoreCase(("salto")) &&
                                !tipo.equalsIgnoreCase(("cierre")) && !tipo.equalsIgnoreCase(("dummy"))) {
                            if (ce.getRespuestas().size() == 0) {
                                Log.d(tag, "ce.getRespuestas().size() == 0");
                                setManejador();
                                db = manejadorbd.getReadableDatabase();
                                String[] selectiondata = new String[]{Integer.toString(idseleccionada),
                                        Integer.toString(encuesta.getIder()),
                                        Integer.toString(encuesta.getIdpuber()),
                                        Integer.toString(ce.getPubfr()),
                                        Integer.toString(ce.getPubbr()),
                                        Integer.toString(ce.getPubpr())};
                                String select = "select pubrr from catalogos where idp=? and ider=? " +
                                        "and idpubr=? and pubfr=? and pubbr=? and pubpr=? and ddtipoe<>15;";
                                Cursor cresp = db.rawQuery(select, selectiondata);
                                // "-1" means no catalogue row was found. With several rows, the
                                // loop keeps the value of the last one.
                                String pubrr = "-1";
                                if (cresp.moveToFirst()) {
                                    do {
                                        pubrr = cresp.getString(0);
                                    } while (cresp.moveToNext());
                                }
                                cresp.close();
                                manejadorbd.cerrarBasedatos(db);
                                // parseInt throws on a non-numeric catalogue value. The outer
                                // catch then makes the whole page return false.
                                if (Integer.parseInt(pubrr) == -1 && !ce.getType().equalsIgnoreCase("info")) {
                                    if (ce.getType().equalsIgnoreCase("matriz")) {
                                        loadRespuestas(ce);
                                        // A matrix loads its own options and then those of each
                                        // sub-question, skipping null entries.
                                        for (int j = 0; j < ce.getPreguntasMatriz().size(); j++) {
                                            Campos_Encuesta cem = (Campos_Encuesta) ce.getPreguntasMatriz().get(j);
                                            if (cem != null)
                                                loadRespuestas(cem);
                                        }
                                    } else {
                                        loadRespuestas(ce);
                                    }
                                } else if (!ce.getType().equalsIgnoreCase("autocomplete")) {
                                    ce.setOptions(null);
                                    ce.setSalto(null);
                                    ce.setPubrr(pubrr);
                                    Respuesta resp = new Respuesta();
                                    resp.setPubpr(ce.getPubpr());
                                    resp.setPubrr(pubrr);
                                    resp.setOrden(0);
                                    if (pubrr.equalsIgnoreCase(ce.getOtros()))
                                        resp.setOtros(true);
                                    ce.getRespuestas().put(pubrr, resp);
                                } else {
                                    Log.d(tag, "No carga pubrr por ser autocomplete");
                                }
                            } else {
                                Log.d(tag, "CrearContenido Pregunta " + ce.getType() + " " + ce.getPubpr()
                                        + " ce.respuestas = " + ce.getRespuestas().size());
                                Log.d(tag, "CrearContenido resp " + ce.getFormattedResult());
                            }
                            setManejador();
                            db = manejadorbd.getReadableDatabase();
                            // The connection stays open in the db field for the whole
                            // cargarReglasResp call, and ce is replaced by what it returns.
                            ce = cargarReglasResp(ce);
                            manejadorbd.cerrarBasedatos(db);
                        } else if (tipo.equalsIgnoreCase(("dummy"))) {
                            if (ce.getRespuestas().size() == 0) {
                                setManejador();
                                db = manejadorbd.getReadableDatabase();
                                String[] selectiondata = new String[]{Integer.toString(idseleccionada),
                                        Integer.toString(encuesta.getIder()),
                                        Integer.toString(encuesta.getIdpuber()),
                                        Integer.toString(ce.getPubfr()),
                                        Integer.toString(ce.getPubbr()),
                                        Integer.toString(ce.getPubpr())};
                                String select = "select pubrr from catalogos where idp=? and ider=? " +
                                        "and idpubr=? and pubfr=? and pubbr=? and pubpr=?;";
                                Cursor cresp = db.rawQuery(select, selectiondata);
                                if (cresp.moveToFirst()) {
                                    do {
                                        ce.setOptions(null);
                                        ce.setSalto(null);
                                        ce.setPubrr(cresp.getString(0));
                                        Respuesta resp = new Respuesta();
                                        resp.setPubpr(ce.getPubpr());
                                        resp.setPubrr(cresp.getString(0));
                                        resp.setOrden(0);
                                        ce.getRespuestas().put(cresp.getString(0), resp);
                                    } while (cresp.moveToNext());
                                }
                                cresp.close();

                                manejadorbd.cerrarBasedatos(db);
                            }
                        } else {
                            Log.d(tag, "???????");
                        }
                        if (isDebug)
                            debugStrs.add(addCampoDebugStr(ce));

                        // Falls back to the first answerable field met on this page when the first
                        // search found none.
                        if (cePreguntaObligatoria== null &&
                                !ce.getType().equalsIgnoreCase("grupo") &&
                                !ce.getType().equalsIgnoreCase("salto") &&
                                !ce.getType().equalsIgnoreCase("cierre")&&
                                !ce.getType().equalsIgnoreCase("dummy"))
                            cePreguntaObligatoria= ce;
                        // posCampo holds the index of the field being processed when
                        // comprobarReglaPriori runs.
                        posCampo= i;
                        //Evaluar una posible regla a priori
                        if (!ce.getType().equalsIgnoreCase("grupo")) {
                            comprobarReglaPriori();
                            // A salto, cierre or dummy field on the page stops rendering and makes
                            // the method return false.
                            if (ce.getType().equalsIgnoreCase(("salto")) || ce.getType().equalsIgnoreCase(("cierre"))
                                    || ce.getType().equalsIgnoreCase(("dummy"))) {
                                primeravisible = false;
                                break;
                            }
                        }
                        // The question index gets only visible fields that take an answer; info
                        // and structural fields are left out.
                        if (!ce.getType().equalsIgnoreCase(("info")) && !ce.getType().equalsIgnoreCase(("grupo")) &&
                                !ce.getType().equalsIgnoreCase(("salto")) && !ce.getType().equalsIgnoreCase(("cierre"))&&
                                !ce.getType().equalsIgnoreCase(("dummy")) &&
                                ce.isVisible()){
                            preguntasPag.add(ce);
                        }
                        if (ce.getType().equalsIgnoreCase("text") ||
                                ce.getType().equalsIgnoreCase("numeric")){
                            if (calendar == 0) {
                                ce.obj = new P_EditBoxHTML(ce.getLabel(), ce, "");
                            } else {
                                ce.obj = new P_EditBoxHTML(ce.getLabel(), ce, "", calendar);
                            }
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("info"))) {
                            ce.obj = new P_InfoHTML(this, ce.getLabel(), ce);
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("countdown"))) {
                           ce.obj = new P_CountDownHTML(ce.getLabel(), ce, "");
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("choice"))) {
                            // The "selectword" template takes precedence over the "desplegable"
                            // preference, which defaults to "custom". Only "default" is passed to
                            // the list as its display style.
                            String desplegable = getSharedPreferences("configuracion", Context.MODE_PRIVATE).getString("desplegable", "custom");
                            if (ce.getPlantillapreg() != null && ce.getPlantillapreg().equalsIgnoreCase(("selectword"))) {
                                ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "", ce.getPlantillapreg());
                            } else {
                                if (desplegable.equalsIgnoreCase("default")) {
                                    ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "", desplegable);
                                } else {
                                    if (calendar == 0) {
                                        ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "");
                                    } else {
                                        ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "", calendar);
                                    }
                                }
                            }
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("datepicker"))) {
                            ce.obj = new P_DatePickerHTML(ce.getLabel(), ce, "");
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("checkbox"))) {
                            if (ce.getPlantillapreg() != null && ce.getPlantillapreg().equalsIgnoreCase("selectword")) {
                                ce.obj = new P_CheckBoxHTML(ce.getLabel(), ce, "", ce.getPlantillapreg());
                            } else {
                                if (calendar == 0) {
                                    ce.obj = new P_CheckBoxHTML(ce.getLabel(), ce, "");
                                } else {
                                    ce.obj = new P_CheckBoxHTML(ce.getLabel(), ce, "", calendar);
                                }
                            }
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("groupbutton"))) {
                            if (ce.getPlantillapreg() != null && ce.getPlantillapreg().equalsIgnoreCase("selectword")) {
                                ce.obj = new P_GroupButtonHTML(ce.getLabel(), ce, "", ce.getPlantillapreg());
                            } else {
                                if (calendar == 0) {
                                    ce.obj = new P_GroupButtonHTML(ce.getLabel(), ce, "");
                                } else {
                                    ce.obj = new P_GroupButtonHTML(ce.getLabel(), ce, "", calendar);
                                }
                            }
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("autocomplete"))) {
                            Log.d(tag, "autocomplete "+ce.isVisible()+" resp "+ce.getRespuestas().size());
                            //Cargar respuestas
                            if (ce.isVisible() && ce.getRespuestas().size() == 0) {
                                // The parsed object replaces ce. It is written back at index i so
                                // that later passes over fields see the loaded answers.
                                ce = new Parser_Preg_From_XML().parser_autocomplete(this, ce.getPubpr(), ce.isVisible(), ce.getReglasPreg());
                                if (ce != null) {
                                    ce = cargarPregunta(ce);
                                    encuesta.fields.setElementAt(ce, i);
                                }
                            }
                            //Comparo pubpr porque ce puede apuntar ahora a otro objeto de la misma pregunta
                            if (cePreguntaObligatoria.getPubpr()== ce.getPubpr())
                                cePreguntaObligatoria= ce;
                            ce.obj = new P_AutocompleteHTML(ce.getLabel(), ce, "", "");
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("barcode"))) {
                            ce.obj = new P_BarcodeHTML(ce.getLabel(), ce, "");
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("ordenacion"))) {
                            ce.obj = new P_OrdenacionHTML(ce.getLabel(), ce, "");
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("photography"))) {
                            String desplegable = getSharedPreferences("configuracion", Context.MODE_PRIVATE).getString("galeria", "true");
                            ce.obj = new P_PhotographyHTML(ce.getLabel(), ce, "", desplegable);
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("gps"))) {
                            // A gps field gets its object but adds nothing to html here.
                            ce.obj = new P_Gps(this, ce.getLabel(), calculaVisibilidad(ce.getPage(), encuesta.getPagina_actual()));
                        }
                        //respuesta textarea
                        else if (ce.getType().equalsIgnoreCase(("mltext")) || ce.getType().equalsIgnoreCase(("mlnum"))) {
                            ce.obj = new P_EditBoxMLTextHTML(ce.getLabel(), ce, "");
                            html += ce.getHtml();
                        }
                        //opción de tipo matriz
                        else if (ce.getType().equalsIgnoreCase(("matriz"))) {
                            String desplegable = getSharedPreferences("configuracion", Context.MODE_PRIVATE).getString("matriz", "nopag");
							//plantilla de respuesta 83
                            if (ce.getPlantillaresp() != null && ce.getPlantillaresp().equalsIgnoreCase("83")) {
                                desplegable = "ejes";
                            }
                            ce.obj = new P_MatrizHTML(ce.getLabel(), ce, "", desplegable, getApplicationContext());
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("busqueda"))) {
                            ce.obj = new P_BusquedaHTML(ce.getLabel(), ce, "");
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("grupo"))) {
                            // A group is ordered only once. isOrdenado keeps later calls from
                            // reshuffling it. The value "orden" is rewritten to "PAGORDEN" before
                            // reordenar is called. With no ordering given, the group is sorted
                            // with PreguntaPagComparable.
                            if (!ce.isOrdenado()) {
                                if (ce.getOrdenrespuestas() != null) {
                                    PreguntaOrden orden = new PreguntaOrden();
                                    if (ce.getOrdenrespuestas().equalsIgnoreCase(("orden"))) {
                                        ce.setOrdenrespuestas("PAGORDEN");
                                    }
                                    List listaOrdenada = orden.reordenar(ce.getPreguntasDelGrupo(), ce.getOrdenrespuestas());
                                    ce.preguntasDelGrupo = new ArrayList<>(listaOrdenada);
                                } else {
                                    Collections.sort(ce.getPreguntasDelGrupo(), new PreguntaPagComparable());
                                }
                                ce.setOrdenado(true);
                            }
                            //Las preguntas del grupo pasan a paginas consecutivas a partir de la actual
                            int npag = encuesta.getPagina_actual();
                            int a = -1;
                            for (Campos_Encuesta ceg : ce.preguntasDelGrupo) {
                                int b = ceg.getPage();
                                ceg.setVisible(true);
                                if (a != b && a != -1) {
                                    npag++;
                                }
                                a = b;
								//Añadir a la encuesta las preguntas del grupo que aún no estén
                                boolean existe = false;
                                for (int j = 0; j < encuesta.fields.size(); j++) {
                                    // Presence is checked by pubpr, so a member already in fields
                                    // keeps its page and is not added twice.
                                    if (encuesta.fields.get(j).getPubpr() == ceg.getPubpr()) {
                                        existe = true;
                                        break;
                                    }
                                }
                                if (!existe) {
                                    ceg.setPage(npag);
                                    // The outer loop reads fields.size() on every pass. Members
                                    // appended with the current page are therefore rendered later
                                    // in this same loop.
                                    encuesta.fields.add(ceg);
                                    recarga = true;
                                }
                            }
                            //Ahora se evalua una posible regla a priori en el grupo
                            comprobarReglaPriori();
                            // If every field of the group is hidden, rendering stops and the
                            // method returns false.
                            if (comprobarCamposGrupoOcultos(ce)) {
                                primeravisible= false;
                                break;
                            }
                        }

                        // A field is added only once, even when the page is built again.
                        if (!ce.getType().equalsIgnoreCase(("grupo")) && !preguntasPagActual.contains(ce))
                            preguntasPagActual.add(ce);
                    }
                }

                // The sort waits until after the loop because the loop walks fields by index and
                // writes back at index i.
                if (recarga) {
                    Collections.sort(encuesta.fields, new PreguntaPagComparable());
                }
				//Comprobar si el primer campo encontrado está oculto
                if (cePreguntaObligatoria!= null && !cePreguntaObligatoria.getType().equalsIgnoreCase(("grupo"))
                        && !cePreguntaObligatoria.getType().equalsIgnoreCase(("cierre"))
                        && !cePreguntaObligatoria.getType().equalsIgnoreCase(("salto"))
                        && !cePreguntaObligatoria.getType().equalsIgnoreCase(("dummy"))
                        && comprobarCamposOcultos(cePreguntaObligatoria))
                    primeravisible= false;
            }

            // The GPS block is added only on the last page, when hayGPS is 1 and html does not
            // already contain the closing form marker.
            if (encuesta.getPagina_actual()== encuesta.getPages() && encuesta.getHayGPS()== 1
                    && !html.contains(("</form></div>"))) {
                final Campos_Encuesta ce= new Campos_Encuesta();
                ce.setType(("gps"));
                // -999 in either coordinate selects the no-data text instead of the formatted
                // position.
                if (encuesta.getLatitud()!= -999
                        && encuesta.getLongitud() != -999){
                    ce.obj= new P_GpsHTML(String.format(getResources().getString(R.string.gps_data),
                            encuesta.getLatitud(), encuesta.getLongitud()),ce);
                } else {
                    ce.obj= new P_GpsHTML(getText(R.string.gps_no_data).toString(),ce);
                }

                html+= ce.getHtml();


            }
            html+= ("</div>");
            String htmlDebugStrs= "";
            if (isDebug && debugStrs.size() > 0 )
                htmlDebugStrs= debugStrsToStr();
            P_GeneradorHTML_JS jsHTML= new P_GeneradorHTML_JS();
            // The final order is footer, then question index, then debug lines, then the page
            // content wrapped in a div.
            html= jsHTML.genFooter(encuesta.getHayGPS(), gpsActivo)+
                    jsHTML.genIndicePreguntas(preguntasPag)+ htmlDebugStrs+ html;

            return primeravisible;
        } catch (Exception e){
            lw.writeExceptionLog(tag, e);
            return false;
        }
    }

    /**
     * Builds one debug line per field, with a link to the field's anchor named by its pubpr.
     * Min/Max and MinTxt/MaxTxt appear only when both values are non-null, and Patrón only when it
     * is non-empty.
     */
    protected String addCampoDebugStr(Campos_Encuesta ce){
        String debugstr= "C\u00f3digo:<a href='#"+
                ce.getPubpr()+ "'>"+ ce.getPubpr()+ "</a>, Oblig: ";
        if (ce.isRequired())
            debugstr+= "true, ";
        else
            debugstr+= "false, ";
        if (ce.getMin()!= null && ce.getMax()!= null)
            debugstr+= "Min/Max: "+ ce.getMin()+ "/"+ ce.getMax()+ ", ";
        if (ce.getMintxt()!= null && ce.getMaxtxt()!= null)
            debugstr+= "MinTxt/MaxTxt: "+ ce.getMintxt()+ "/"+ ce.getMaxtxt()+ ", ";
        if (ce.getPatron()!= null && ce.getPatron().length()> 0)
            debugstr+= "Patr\u00f3n: "+ ce.getPatron()+ ", ";
        // Nivel is theForm's current page, not the field's own page.
        debugstr+= "Nivel/Orden: "+ theForm.getPagina_actual()+ "/"+ ce.getOrden()+ ", ";
        debugstr+= "Orden Resps: "+ ce.getOrdenrespuestas()+ ".";
        return debugstr;

    }
}
