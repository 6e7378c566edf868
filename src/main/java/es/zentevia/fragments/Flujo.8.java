package es.zentevia.fragments;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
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
import java.util.Iterator;
import java.util.List;

/**
 * Componedor del flujo de la encuesta y las preguntas que contiene.
 */

public class Flujo extends AppCompatActivity implements LocationListener {

    protected String tag = Flujo.class.getName();
    protected String html;
    protected LogWriting lw;
    protected int idc, idcAudio, primeraVez;
    protected SQLiteDatabase db;
    protected ManejadorBd manejadorbd;
    protected int posCampo;
    protected int calendar, idseleccionada, contestada;
    protected ArrayList<Campos_Encuesta> preguntasPagActual;
    protected boolean isDebug;
    protected List<String> debugStrs;

    /**
     * Builds this.html for the current page, filling each question with any stored answer from
     * submission "contestada". Returns true if the page is shown normally. Returns false if a
     * salto, cierre or dummy is reached on the page, if a hidden-field check asks to close, or if
     * any exception is thrown (it is logged, and html may be left half built).
     */
    protected boolean CrearContenidoContestada (Encuesta encuesta){

        Log.d(tag, "CrearContenidoContestada " + encuesta.getPagina_actual());
        try {
            List<Campos_Encuesta> list = new ArrayList<>();
            String                valor = "";
            Cursor                cursor;
            String sql;

            int i = 0;
            boolean cerrar = false;
            int uno = -1;
            this.html = "<div>";

            Campos_Encuesta mAnter = null;

            // The size is read again on every pass, so group members appended further down in this
            // loop are visited in the same pass. They are handled here only if they landed on the
            // current page.
            while( i < encuesta.fields.size()) {
                Campos_Encuesta campo = encuesta.fields.elementAt(i);
                Log.d(tag, "CrearContenidoContestada " + campo.getPubpr() +" "+campo.getType());
                if(!existeEnGrupo(campo.getPubpr()))
                    campo.setVisible(true);
                // Everything up to the end of this block only runs for fields on the current page.
                // Fields on other pages are just skipped; only the visibility reset above applies
                // to them.
                if (campo.getPage() == encuesta.getPagina_actual()) {
            /* Si está contestada "contestada" != 0 también se puede recoger la respuesta seleccionada.
             * Solo se puede recoger cuando no sea null
             */
                    if (!campo.getType().equalsIgnoreCase("grupo") &&
                            !campo.getType().equalsIgnoreCase("salto") &&
                            !campo.getType().equalsIgnoreCase("cierre") &&
                            !campo.getType().equalsIgnoreCase("dummy")) {
                        // Answers are loaded only while the map is empty, so a field that already
                        // has answers is not queried again on later calls.
                        if (campo.getRespuestas().size() == 0) {
                            setManejador();
                            db = manejadorbd.getReadableDatabase();
                            String[] param = {Integer.toString(idseleccionada), Integer.toString(encuesta.getIder()),
                                    Integer.toString(encuesta.getIdpuber()), Integer.toString(campo.getPubfr()),
                                    Integer.toString(campo.getPubbr()),
                                    Integer.toString(campo.getPubpr())};
                            cursor = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and ddtipoe<>15;", param);
                            // Default "-1" means there is no fixed answer. If several rows match,
                            // the last one wins. The value is parsed as an int below, so a
                            // non-numeric pubrr throws and the method returns false.
                            String pubrr = "-1";
                            if (cursor.moveToFirst()) {
                                do {
                                    pubrr = cursor.getString(0);
                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                            manejadorbd.cerrarBasedatos(db);

                            // Sin respuesta fija y no es info
                            if (Integer.parseInt(pubrr) == -1 && !campo.getType().equalsIgnoreCase("info")) {
                                // A matrix needs answers for itself and for each of its
                                // sub-questions.
                                if (campo.getType().equalsIgnoreCase("matriz")) {
                                    loadRespuestas(campo);
                                    for (int r = 0; r < campo.getPreguntasMatriz().size(); r++) {
                                        loadRespuestas(campo.getPreguntasMatriz().get(r));
                                    }
                                } else {
                                    loadRespuestas(campo);
                                }
                            } else if (!campo.getType().equalsIgnoreCase("autocomplete")) {
                                // Fixed answer: options and jump are cleared, and the single
                                // allowed answer is stored with orden 0, keyed by its pubrr. It is
                                // flagged as "otros" when it equals the field's otros code.
                                campo.setOptions(null);
                                campo.setSalto(null);
                                campo.setPubrr(pubrr);
                                Respuesta respuesta = new Respuesta();
                                respuesta.setPubpr(campo.getPubpr());
                                respuesta.setPubrr(pubrr);
                                respuesta.setOrden(0);
                                if (pubrr.equalsIgnoreCase(campo.getOtros()))
                                    respuesta.setOtros(true);
                                campo.getRespuestas().put(pubrr, respuesta);
                            }
                        }
                        // The db field is opened before cargarReglasResp and closed after it, so
                        // the call runs with an open readable database in db.
                        setManejador();
                        db = manejadorbd.getReadableDatabase();
                        campo = cargarReglasResp(campo);
                        manejadorbd.cerrarBasedatos(db);
                    } else if (campo.getType().equalsIgnoreCase("dummy") && campo.getRespuestas().size() == 0) {
                        setManejador();
                        db = manejadorbd.getReadableDatabase();
                        String[] param = {Integer.toString(idseleccionada), Integer.toString(encuesta.getIder()),
                                Integer.toString(encuesta.getIdpuber()), Integer.toString(campo.getPubfr()), Integer.toString(campo.getPubbr()), Integer.toString(campo.getPubpr())};
                        // Unlike the query above, this one has no ddtipoe filter. Every matching
                        // row becomes an answer, and the field's pubrr ends as the last row's.
                        cursor = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=?;", param);
                        if (cursor.moveToFirst()) {
                            do {
                                campo.setOptions(null);
                                campo.setSalto(null);
                                campo.setPubrr(cursor.getString(0));
                                Respuesta respuesta = new Respuesta();
                                respuesta.setPubpr(campo.getPubpr());
                                respuesta.setPubrr(cursor.getString(0));
                                respuesta.setOrden(0);
                                campo.getRespuestas().put(cursor.getString(0), respuesta);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        manejadorbd.cerrarBasedatos(db);
                    }

                    if(isDebug) {
                        debugStrs.add(addCampoDebugStr(campo));
                    }

                    // mAnter keeps the first answerable question met on the page (not grupo,
                    // salto, cierre or dummy). It drives the hidden-field check and the first
                    // DisplayForm after the loop.
                    if (mAnter == null) {
                        if(!campo.getType().equalsIgnoreCase("grupo") &&
                                !campo.getType().equalsIgnoreCase("salto") &&
                                !campo.getType().equalsIgnoreCase("cierre") &&
                                !campo.getType().equalsIgnoreCase("dummy"))
                            mAnter = campo;
                    }

            /* Si está CONTESTADA "contestada" != 0 también se puede recoger la respuesta. Todas.
             * Solo se busca si no es null.
             */
                    setManejador();
                    db = manejadorbd.getReadableDatabase();
                    valor = "";
                    String [] param;
                // First try the stored answer for this exact catalog id in submission
                // "contestada".
                param = new String[]{String.valueOf(this.contestada), String.valueOf(campo.getIdcat())};
                cursor = db.rawQuery("select valor, ttotal, vecescargada from cr where idc=? and idcat=?;", param);
                if (cursor.moveToFirst()) {
                    valor = cursor.getString(0);
                    campo.setTtotal(cursor.getFloat(1));
                    campo.setVecescargada(cursor.getInt(2));
                } else {
                    // Fallback: gather stored answers from every catalog row with the same pubpr
                    // in survey idseleccionada. ttotal and vecescargada come from the last row
                    // read.
                    param = new String[]{String.valueOf(campo.getPubpr()), Integer.toString(idseleccionada)};
                    Cursor cursorCat = db.rawQuery("select id from catalogos where pubpr=? and idp=?;", param);
                    if (cursorCat.moveToFirst()) {
                        do {
                            param = new String[]{String.valueOf(this.contestada), cursorCat.getString(0)};
                            Cursor cursorCr = db.rawQuery("select valor, ttotal, vecescargada from cr where idc=? and idcat=?;", param);
                            if (cursorCr.moveToFirst()) {
                                do {
                                    // Multi-value types join all rows; for example checkbox rows
                                    // "3" and "5" give "3;5;", and busqueda uses "|". Any other
                                    // type keeps only the last row.
                                    if (campo.getType().equalsIgnoreCase("checkbox") || campo.getType().equalsIgnoreCase("mltext") || campo.getType().equalsIgnoreCase("mlnum"))
                                        valor += cursorCr.getString(0) + ";";
                                    else if (campo.getType().equalsIgnoreCase("busqueda"))
                                        valor += cursorCr.getString(0) + "|";
                                    else {
                                        valor = cursorCr.getString(0);
                                    }
                                    campo.setTtotal(cursorCr.getFloat(1));
                                    campo.setVecescargada(cursorCr.getInt(2));
                                } while (cursorCr.moveToNext());
                            }
                            cursorCr.close();
                        } while (cursorCat.moveToNext());
                    }
                    cursorCat.close();
                }
            cursor.close();
            manejadorbd.cerrarBasedatos(db);

            Log.d("CrearContenido", "valor "+valor);

            // A matrix value is rebuilt as "pubrr|valor;" per stored sub-answer, e.g.
            // "12|3;13|1;", and replaces whatever was read above.
            if(campo.getType().equalsIgnoreCase("matriz")) {
                Iterator<Campos_Encuesta> it = campo.getPreguntasMatriz().iterator();
                valor = "";
                while (it.hasNext()) {
                    for (Respuesta respuesta : it.next().getRespuestas().values()) {
                        setManejador();
                        db = manejadorbd.getReadableDatabase();
                        param = new String[]{String.valueOf(this.contestada),
                                respuesta.getPubrr(), Integer.toString(idseleccionada)};
                        cursor = db.rawQuery("select valor from cr where idc=? and idcat = ( select id from catalogos where pubrr = ? and idp = ? );", param);
                        if (cursor.moveToFirst()) {
                            do {
                                valor += respuesta.getPubrr() + "|" + cursor.getString(0) + ";";
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        manejadorbd.cerrarBasedatos(db);
                    }
                }
            }

            if (campo.getType().equalsIgnoreCase("autocomplete")) {
                // This relies on manejadorbd having been set by setManejador earlier in this same
                // iteration.
                db = manejadorbd.getReadableDatabase();
                sql = "select idcat, ttotal, vecescargada from cr where idc=? and idcat<0 and valor like'%#"+campo.getPubpr()+"';";
                param = new String[]{String.valueOf(this.contestada)};
                cursor = db.rawQuery(sql, param);
                if (cursor.moveToFirst()) {
                    // An autocomplete choice is stored with a negated catalog id and a valor
                    // ending in "#" plus the pubpr. For example idcat -457 gives valor "457".
                    valor = Integer.toString(cursor.getInt(0) * -1);
                    campo.setTtotal(cursor.getFloat(1));
                    campo.setVecescargada(cursor.getInt(2));
                } else {
                    valor = "";
                }
                manejadorbd.cerrarBasedatos(db);
            }

                    posCampo = i;
                    // An autocomplete with no stored value is not added to the page list here. It
                    // may still be added further down once it is reparsed.
                    if(!campo.getType().equalsIgnoreCase("grupo")) {
                        if(!preguntasPagActual.contains(campo))
                            if(!campo.getType().equalsIgnoreCase("autocomplete") || valor.length() != 0)
                                preguntasPagActual.add(campo);
                        comprobarReglaPriori();
                        // A salto, cierre or dummy ends the page. Later fields are not visited and
                        // its own html is not added, but the code after the loop still runs.
                        if(    campo.getType().equalsIgnoreCase("salto") ||
                                campo.getType().equalsIgnoreCase("cierre") ||
                                campo.getType().equalsIgnoreCase("dummy")
                                ) {
                            cerrar = true;
                            break;
                        }
                    }

            if(    !campo.getType().equalsIgnoreCase("info") &&
                    !campo.getType().equalsIgnoreCase("grupo") &&
                    !campo.getType().equalsIgnoreCase("salto") &&
                    !campo.getType().equalsIgnoreCase("cierre") &&
                    !campo.getType().equalsIgnoreCase("dummy") && campo.isVisible()){
                        list.add(campo);
            }

                    // For answered fields other than photos and template "4", a value that refers
                    // to a ".3gp" file is replaced by the field's formatted result.
                    if(campo.isContestada() && !campo.getType().equalsIgnoreCase("photography") && !campo.getPlantillapreg().equalsIgnoreCase("4") && valor.contains(".3gp")) {
                        valor = campo.getFormattedResult();
                    }
            if(campo.getType().equalsIgnoreCase("text") || campo.getType().equalsIgnoreCase("numeric")){
                        // A non-zero calendar selects the widget constructor that takes it. The
                        // same rule applies to choice, checkbox and groupbutton.
                        if(calendar == 0) {
                    campo.obj = new P_EditBoxHTML(campo.getLabel(), campo, valor);
                } else {
                    campo.obj = new P_EditBoxHTML(campo.getLabel(), campo, valor, calendar);
                }
            }else if(campo.getType().equalsIgnoreCase("info")){
                campo.obj = new P_InfoHTML(this, campo.getLabel(), campo);
            }else if(campo.getType().equalsIgnoreCase("countdown")){
                campo.obj = new P_CountDownHTML(campo.getLabel(), campo, valor);
            }else if(campo.getType().equalsIgnoreCase("choice")){
                SharedPreferences preferencias = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
                String desplegable = preferencias.getString("desplegable", "custom");
                // Template "selectword" takes precedence over the "desplegable" preference. The
                // custom widget is used unless that preference is "default".
                if (campo.getPlantillapreg() != null && campo.getPlantillapreg().equalsIgnoreCase("selectword")){
                    campo.obj = new P_PickOneHTML(campo.getLabel(), campo, valor, campo.getPlantillapreg());
                } else if(desplegable.equalsIgnoreCase("default")) {
                    campo.obj = new P_PickOneHTML(campo.getLabel(), campo, valor, desplegable);
                } else {
                    if(calendar == 0)
                        campo.obj = new P_PickOneHTML(campo.getLabel(), campo, valor);
                    else {
                        campo.obj = new P_PickOneHTML(campo.getLabel(), campo, valor, calendar);
                    }
                }
            }else if(campo.getType().equalsIgnoreCase("datepicker")){
                campo.obj = new P_DatePickerHTML(campo.getLabel(), campo, valor);
            }else if(campo.getType().equalsIgnoreCase("checkbox")){
                if (campo.getPlantillapreg() != null && campo.getPlantillapreg().equalsIgnoreCase("selectword")){
                    campo.obj = new P_CheckBoxHTML(campo.getLabel(), campo, valor, campo.getPlantillapreg());
                } else {
                    if(calendar == 0)
                        campo.obj = new P_CheckBoxHTML(campo.getLabel(), campo, valor);
                    else {
                        campo.obj = new P_CheckBoxHTML(campo.getLabel(), campo, valor, calendar);
                    }
                }
            }else if(campo.getType().equalsIgnoreCase("groupbutton")){
                if (campo.getPlantillapreg() != null && campo.getPlantillapreg().equalsIgnoreCase("selectword")){
                    campo.obj = new P_GroupButtonHTML(campo.getLabel(), campo, valor, campo.getPlantillapreg());
                } else {
                    if(calendar == 0)
                        campo.obj = new P_GroupButtonHTML(campo.getLabel(), campo, valor);
                    else {
                        campo.obj = new P_GroupButtonHTML(campo.getLabel(), campo, valor, calendar);
                    }
                }
            }else if(campo.getType().equalsIgnoreCase("autocomplete")){
                        Log.d(tag, "autocomplete "+campo.isVisible()+" resp "+campo.getRespuestas().size()+" valor "+valor);
                        // A visible autocomplete with no answers is rebuilt from XML and swapped
                        // into encuesta.fields at index i. That index is still valid because
                        // fields are only re-sorted after the loop.
                        if (campo.isVisible() && campo.getRespuestas().size() == 0) {
                            campo = new Parser_Preg_From_XML().parser_autocomplete(this, campo.getPubpr(), campo.isVisible(), campo.getReglasPreg());
                            if(campo != null) {
                                campo = cargarPregunta(campo);
                                encuesta.fields.setElementAt(campo, i);
                                if (!preguntasPagActual.contains(campo))
                                    preguntasPagActual.add(campo);
                            }
                        } else if (campo.isVisible() && campo.getRespuestas().size() > 0) {
                            if (!preguntasPagActual.contains(campo))
                                preguntasPagActual.add(campo);
                        }
                        // Keep mAnter pointing at the replacement object when the rebuilt field is
                        // that first question.
                        if (mAnter.getPubpr() == campo.getPubpr()) {
                            mAnter = campo;
                        }
                campo.obj = new P_AutocompleteHTML(campo.getLabel(), campo, valor, "");
            }else if(campo.getType().equalsIgnoreCase("barcode")){
                campo.obj = new P_BarcodeHTML(campo.getLabel(), campo, valor);
            }else if(campo.getType().equalsIgnoreCase("busqueda")){
                campo.obj = new P_BusquedaHTML(campo.getLabel(), campo, valor);
            }else if(campo.getType().equalsIgnoreCase("ordenacion")){
                campo.obj = new P_OrdenacionHTML(campo.getLabel(), campo, valor);
                        Log.d(tag, "ordenacion "+campo.getHtml());
            }else if(campo.getType().equalsIgnoreCase("photography")){
                        Log.d("CrearContenido", "photography valor "+valor);
                        SharedPreferences ajustes = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
                        String foto = ajustes.getString("foto", "default");
                        String galeria = ajustes.getString("galeria", "true");
                        // Template "4" is audio. The submission id is taken from the file name
                        // prefix before "_", e.g. "812_x.3gp" gives 812. Without a prefix it falls
                        // back to idc when set, otherwise to contestada.
                        if(campo.getPlantillapreg().equalsIgnoreCase("4")){
                            String [] cads = valor.split("\\/");
                            if(cads[cads.length-1].contains("_"))
                                idcAudio = Integer.parseInt(cads[cads.length-1].split("\\_")[0]);
                            else
                                if(idc == -1 && contestada != 0)
                                    idcAudio = contestada;
                                else if(idc != -1)
                                    idcAudio = idc;
                        }
                if(foto.equalsIgnoreCase("custom")) {
                    campo.obj = new P_PhotographyHTML(campo.getLabel(), campo, valor, foto, galeria);
                }else
                    campo.obj = new P_PhotographyHTML(campo.getLabel(), campo, valor, galeria);
            }else if(campo.getType().equalsIgnoreCase("gps")){
                campo.obj = new P_Gps(this, campo.getLabel(), calculaVisibilidad(campo.getPage(), encuesta.getPagina_actual()));
            }else if(campo.getType().equalsIgnoreCase("mltext") || campo.getType().equalsIgnoreCase("mlnum")){
                campo.obj = new P_EditBoxMLTextHTML(campo.getLabel(), campo, valor);
            }else if(campo.getType().equalsIgnoreCase("matriz")){
                SharedPreferences preferencias = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
                        String matriz = preferencias.getString("matriz", "nopag");
                        campo.obj = new P_MatrizHTML(campo.getLabel(), campo, valor, matriz, getApplicationContext());
                    }
            if(campo.getPage() == encuesta.getPagina_actual()) {
                if(campo.getType().equalsIgnoreCase("grupo")) {
                    // A group is ordered only once. "orden" is renamed to "PAGORDEN" before
                    // reordering; with no order given, members are sorted by page.
                    if(!campo.isOrdenado()) {
                        Log.d(tag, "Desordenado!");
                        if (campo.getOrdenrespuestas() != null) {
                            PreguntaOrden pregunta = new PreguntaOrden();
                            if(campo.getOrdenrespuestas().equalsIgnoreCase("orden")) campo.setOrdenrespuestas("PAGORDEN");
                            campo.preguntasDelGrupo = new ArrayList<>(pregunta.reordenar(campo.getPreguntasDelGrupo(), campo.getOrdenrespuestas()));
                        } else {
                            Collections.sort(campo.getPreguntasDelGrupo(), new PreguntaPagComparable());
                        }
                        campo.setOrdenado(true);
                    }

                    // Añade a la encuesta las preguntas del grupo que aún no están, en páginas consecutivas
                    int iult = encuesta.getPagina_actual();
                    // Members not yet in the survey are packed onto consecutive pages starting at
                    // the current one. A new page starts whenever a member's own page differs from
                    // the previous member's. For example, pages 2, 2, 5 on current page 3 become
                    // 3, 3, 4.
                    int fakePoss = -1;
                    for(Campos_Encuesta r : campo.preguntasDelGrupo) {
                        Log.d(tag, "Post final resp "+r.getPubpr());
                        boolean contains = false;
                        r.setVisible(true);
                        int orden = r.getPage();
                        if(fakePoss != orden && fakePoss != -1) {
                            iult++;
                        }

                        for(Campos_Encuesta c : encuesta.fields) {
                            if (c.getPubpr() == r.getPubpr()) {
                                contains = true;
                                break;
                            }
                        }

                        // Membership is checked by pubpr, so a member already present is neither
                        // added again nor moved.
                        if(!contains) {
                            Log.d(tag, "Post final !contains "+r.getPubpr());
                            r.setPage(iult);
                            encuesta.fields.add(r);
                            // Marks that fields were appended out of page order and must be sorted
                            // after the loop.
                            uno = 1;
                        }
                        fakePoss = orden;
                    }

                    comprobarReglaPriori();

                    // If the group's checks ask to close, stop the page here as a jump would.
                    if (comprobarCamposGrupoOcultos(campo)) {
                        cerrar = true;
                        break;
                    }
                }
            }
                    if(!campo.getType().equalsIgnoreCase("grupo") &&
                            !campo.getType().equalsIgnoreCase("cierre") &&
                            !campo.getType().equalsIgnoreCase("salto") &&
                            !campo.getType().equalsIgnoreCase("dummy"))
                        this.html += campo.getHtml();
                }
                i++;
            }

       // Sort only after the loop, so that indices used during the loop stay valid.
       if(uno != -1){
                Collections.sort(encuesta.fields, new PreguntaPagComparable());
            }

            if(mAnter != null && !mAnter.getType().equalsIgnoreCase("grupo") &&
                    !mAnter.getType().equalsIgnoreCase("cierre") &&
                    !mAnter.getType().equalsIgnoreCase("salto") &&
                    !mAnter.getType().equalsIgnoreCase("dummy") ){
                if(comprobarCamposOcultos(mAnter)) {
                    cerrar = true;
                }else if (primeraVez == 0) {
                    primeraVez = 1;
                    Log.d(tag, "DisplayForm Primera vez");
                    DisplayForm();
                }
            }

            String htmlGps = "";
            if (encuesta.getPagina_actual() == encuesta.getPages()) {
                // The GPS block is only added on the last page, and not when the page already
                // holds a closing form. A -999 latitude or longitude in the survey means no
                // position is available.
                if (encuesta.getHayGPS() == 1 && !this.html.contains("</form></div>")) {
                    Campos_Encuesta gps = new Campos_Encuesta();
                    gps.setType("gps");
                    SharedPreferences ajustes = getSharedPreferences("configuracion", MODE_PRIVATE);
                    String latitud = ajustes.getString("latitud", "-999");
                    String longitud = ajustes.getString("longitud", "-999");
                    if (encuesta.getLatitud() == -999 || encuesta.getLongitud() == -999) {
                        gps.obj = new P_GpsHTML(this.getText(R.string.gps_no_data).toString(), gps);
                    } else {
                        gps.obj = new P_GpsHTML(String.format(getResources().getString(R.string.gps_data), encuesta.getLatitud(), encuesta.getLongitud()), gps);
                    }
                    htmlGps = gps.getHtml();
                }
            }
            if(isDebug && debugStrs.size()>0) {
                html = debugStrsToStr() + html;
            }
            html += htmlGps+"</div>";
            // Closing cases (jump, close, hidden check) return false so the caller does not just
            // show the page.
            return !cerrar;

        } catch (Exception e) {
            lw.writeExceptionLog(tag + "CREAR CONTENIDO CONTESTADA:", e);
            return false;
        }
    }
}
