package es.zentevia.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PremuestreoAccesoBD;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.premuestreo.OpcionPremuestreo;
import es.zentevia.premuestreo.Premuestreo;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;
import es.zentevia.utilidades.RespuestaComparable;
import es.zentevia.utilidades.RespuestaOrden;
import es.zentevia.utilidades.Utilidades;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Flujo extends AppCompatActivity implements LocationListener {

    protected Encuesta theForm;
    protected int idseleccionada;
    protected String tag = Flujo.class.getName();
    protected LogWriting lw;
    protected List<String> debugStrs;
    protected boolean isDebug;
    protected ManejadorBd manejadorbd;
    protected SQLiteDatabase db;
    protected String premuestreo;
    protected boolean lastIsCierre;

    protected void launchLastPage() {
        theForm.setPagina_actual(theForm.getPages());
        Log.d(tag, "DisplayForm:launchLastPage:cierre");
        lastIsCierre = true;
        DisplayForm();
    }

    private String selectNextPremuestreo(List<String> nombreVars, String encuesta) {
        // Casos:
        //      -Filtrado de aleatorios y que estos tengan cuotas.
        //      -De forma aleatoria se selecciona una trampa entre las opciones participantes en el premuestreo.
        //      -Si no tiene cuotas disponibles esta opción se excluye del premuestreo.
        PremuestreoAccesoBD pReader = new PremuestreoAccesoBD();
        setManejador();
        db = manejadorbd.getReadableDatabase();
        List<Premuestreo> premuestreos = pReader.listPremuestreoNameEncuesta(db, idseleccionada, encuesta);
        manejadorbd.cerrarBasedatos(db);

        String cadenaRet = "";
        for(int i = 0; i < premuestreos.size(); i++) {
            Premuestreo premuestreo = premuestreos.get(i);
            Log.i(tag, premuestreo.toString());
            if(premuestreo.getOrden().equalsIgnoreCase("aleatorio") || premuestreo.getOrden().equalsIgnoreCase("3")) {
                // Comprobar las opciones antes de poder buscar
                if(premuestreo.getOpciones() != null && premuestreo.getOpciones().size() > 0) {
                    // Aleatorio con cuotas
                    List<Integer> conCuotas = new ArrayList<>();
                    List<Integer> sinCuotas = new ArrayList<>();
                    for (int j = 0; j < premuestreo.getOpciones().size(); j++) {
                        OpcionPremuestreo opcion = (OpcionPremuestreo) premuestreo.getOpciones().get(j);
                        if (nombreVars.contains(Integer.toString(opcion.getIdopcion()))) {
                            // Comprobar si a la opcion le queda cuota disponible.
                            if (opcion.getTotal() > (opcion.getLlevas() + opcion.getLlevas_sin())) {
                                conCuotas.add(j);
                            }else {
                                sinCuotas.add(j);
                            }
                        } else {
                            sinCuotas.add(j);
                        }
                    }
                    if(conCuotas.size() > 0) {
                        int minIndex = -1;
                        int maxIndex = -1;
                        // Recorremos la lista y buscamos el menor y el mayor indice con cuota
                        for(int k = 0; k < conCuotas.size(); k++) {
                            if(k == 0) {
                                minIndex = conCuotas.get(k);
                                maxIndex = conCuotas.get(k);
                            }else {
                                if(conCuotas.get(k) < minIndex) {
                                    minIndex = conCuotas.get(k);
                                }
                                if(conCuotas.get(k) > maxIndex) {
                                    maxIndex = conCuotas.get(k);
                                }
                            }
                        }
                        if(minIndex != -1 && maxIndex != -1 && minIndex != maxIndex) {
                            Utilidades ut = new Utilidades();
                            List<Integer> idNums = ut.getDistintosRandomsEx(minIndex, maxIndex, 1, sinCuotas);

                            String trampa = ((OpcionPremuestreo) premuestreo.getOpciones().get(idNums.get(0))).getName();
                            int trampaNum = ((OpcionPremuestreo) premuestreo.getOpciones().get(idNums.get(0))).getIdopcion();
                            cadenaRet += premuestreo.getName() + "=" + trampa + ";";
                            cadenaRet += "trampa=" + trampa + ";";
                            cadenaRet += "trampanum=" + trampaNum + ";";
                        }else if(minIndex != -1 && maxIndex != -1 && minIndex == maxIndex) {
                            String trampa = ((OpcionPremuestreo) premuestreo.getOpciones().get(minIndex)).getName();
                            int trampaNum = ((OpcionPremuestreo) premuestreo.getOpciones().get(minIndex)).getIdopcion();
                            cadenaRet += premuestreo.getName() + "=" + trampa + ";";
                            cadenaRet += "trampa=" + trampa + ";";
                            cadenaRet += "trampanum=" + trampaNum + ";";
                        }
                    }
                }
            }
        }
        return cadenaRet;
    }

    protected Campos_Encuesta doMasking(Campos_Encuesta fld, boolean unmask) {
        if(fld.getType().equalsIgnoreCase("grupo")) {
            for(int i = 0; i < fld.getPreguntasDelGrupo().size(); i++) {
                Campos_Encuesta field = (Campos_Encuesta) fld.getPreguntasDelGrupo().get(i);
                field.setVisible(unmask);
                if (!unmask) {
                    fld.setContestada(false);
                    for (Respuesta resp : fld.getRespuestas().values()) {
                        resp.setContestada(false);
                        resp.setValor("");
                    }
                }
                for(int j = 0; j < theForm.getFields().size(); j++) {
                    Campos_Encuesta field2 = (Campos_Encuesta) theForm.getFields().get(j);
                    if(field.getPubpr() == field2.getPubpr()) {
                        field2.setVisible(unmask);
                        if (!unmask) {
                            fld.setContestada(false);
                            for (Respuesta resp : fld.getRespuestas().values()) {
                                resp.setContestada(false);
                                resp.setValor("");
                            }
                        }
                        doMasking(field2, unmask);
                    }
                }
                doMasking(field, unmask);
            }
        }else {
            fld.setVisible(unmask);
            if (!unmask) {
                fld.setContestada(false);
                for (Respuesta resp : fld.getRespuestas().values()) {
                    resp.setContestada(false);
                    resp.setValor("");
                }
            }
        }
        return fld;
    }

    protected void ejecutarReglaResp(Campos_Encuesta field) {
        try {
            //Volvemos a dejar visibles las respuestas y su label original por si en las siguientes queremos volver a hacer masking.
            for (Respuesta resp : field.getRespuestas().values()) {
                resp.setVisible(true);
                resp.setLabel(resp.getLabelCopy());
                if (field.getType().equalsIgnoreCase("matriz")) {
                    for (int m = 0; m < field.getPreguntasMatriz().size(); m++) {
                        for (Respuesta r : ((Campos_Encuesta) field.getPreguntasMatriz().get(m)).getRespsOrdenadas()) {
                            r.setVisible(true);
                        }
                    }
                }
            }

            for (int zz = 0; zz < field.reglasResp.size(); zz++) {
                Regla regla = field.reglasResp.get(zz);
                lw.writeStringLog(tag, "ejecutarReglaPregPosteriori regla " + regla.getCodigo() + " " + regla.getTipo());
                String debugTemp = addReglaDebugStr(field, regla);
                if (regla.getTipo().equalsIgnoreCase("masking")) {
                    String evalResp = "";

                    for (int i = 0; i < regla.getCondiciones().size(); i++) {
                        //"-1" - no valido, "0" - false, "1" - true.
                        evalResp = evalCondicionMasking((Condicion) regla.getCondiciones().get(i));
                        if (evalResp.equalsIgnoreCase("1") || evalResp.equalsIgnoreCase("0"))
                            break;
                    }
                    debugTemp += evalResp.equalsIgnoreCase("1") ? "muestra" : "oculta";
                    if (!evalResp.equalsIgnoreCase("1")) {
                        if (field.getType().equalsIgnoreCase("matriz")) {
                            int count = 0;
                            List<Respuesta> items = new ArrayList<>(field.getRespuestas().values());
                            if(field.getOrdenrespuestas() != null) {
                                RespuestaOrden rOrd = new RespuestaOrden();
                                items = rOrd.reordenar(items, field.getOrdenrespuestas());
                            }else {
                                Collections.sort(items, new RespuestaComparable());
                            }
                            field.setRespsOrdenadas(items);
                            field.setOrdenado(true);
                            for (Respuesta r : field.getRespsOrdenadas()) {
                                if (regla.getPubrr().equalsIgnoreCase(r.getPubrr())) {
                                    r.setVisible(false);
                                    r.setContestada(false);
                                    break;
                                }
                                count++;
                            }
                            for (int m = 0; m < field.getPreguntasMatriz().size(); m++) {
                                Campos_Encuesta theMatrix = (Campos_Encuesta) field.getPreguntasMatriz().get(m);
                                items = new ArrayList<>(theMatrix.getRespuestas().values());
                                if(theMatrix.getOrdenrespuestas() != null) {
                                    RespuestaOrden rOrd = new RespuestaOrden();
                                    items = rOrd.reordenar(items, theMatrix.getOrdenrespuestas());
                                }else {
                                    Collections.sort(items, new RespuestaComparable());
                                }
                                theMatrix.setRespsOrdenadas(items);
                                theMatrix.setOrdenado(true);
                                int n = 0;
                                for (Respuesta r : theMatrix.getRespsOrdenadas()) {
                                    if (n == count) {
                                        r.setVisible(false);
                                        r.setContestada(false);
                                    }
                                    n++;
                                }
                            }
                        } else {
                            Respuesta rsp = (Respuesta) field.getRespuestas().get(regla.getPubrr());
                            if (rsp != null) {
                                rsp.setVisible(false);
                                rsp.setContestada(false);
                            }
                        }
                    }
                    if (isDebug)
                        debugStrs.add(debugTemp);
                } else if (regla.getTipo().equalsIgnoreCase("sustitucion")) {
                    String evalResp = "";
                    Respuesta rsp = (Respuesta) field.getRespuestas().get(regla.getPubrr());
                    for (int i = 0; i < regla.getCondiciones().size(); i++) {
                        Condicion cnd = (Condicion) regla.getCondiciones().get(i);
                        evalResp = evalCondicionSust2(cnd);
                        String value = evalCondicionSust(cnd);
                        if (value.contains("$node")) {
                            value = reemplazarCondiciones(value);
                        }
                        debugTemp += value;
                        if ((rsp.getLabelCopy().split("$regla").length - 1) > 1) {
                            if (!evalResp.equalsIgnoreCase("-1")) {
                                if (evalResp.equalsIgnoreCase("1")) {
                                    //Si tenemos mas de un $regla en el label de la respuesta remplazamos la
                                    //condicion actual con el $regla actual por el valor si en esta
                                    //condicion evalResp es 1
                                    rsp.setLabel(rsp.getLabel().replace("$regla." + regla.getCodigo(), value));
                                    break;
                                } else {
                                    if (i == regla.getCondiciones().size() - 1) {
                                        //si estamos en la ultima condicion de las reglas
                                        //y ninguna dio 1, remplazamos el $regla con value
                                        rsp.setLabel(rsp.getLabel().replace("$regla." + regla.getCodigo(), value));
                                        break;
                                    }
                                }
                            } else {
                                rsp.setLabel(rsp.getLabel().replace("$regla." + regla.getCodigo(), ""));
                            }
                        } else {
                            if (!evalResp.equalsIgnoreCase("-1")) {
                                if (evalResp.equalsIgnoreCase("1")) {
                                    //si en esta condicion evalResp es 1 remplazamos el $regla por el valor
                                    rsp.setLabel(rsp.getLabel().replace("$regla." + regla.getCodigo(), value));
                                    break;
                                } else {
                                    if (i == regla.getCondiciones().size() - 1) {
                                        //si estamos en la ultima condicion de las reglas
                                        //y ninguna dio 1, remplazamos el $regla con value
                                        rsp.setLabel(rsp.getLabel().replace("$regla." + regla.getCodigo(), value));
                                        break;
                                    }
                                }
                            } else {
                                //si evalResp es "-1" se quita el $regla del label
                                rsp.setLabel(rsp.getLabel().replace("$regla." + regla.getCodigo(), ""));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        	lw.writeExceptionLog(tag + "ejecutarReglaResp", e);
        }
    }

    protected String evalCondicionMasking(Condicion cnd) {
        try {
            if (cnd.getExpresion().length() == 0)
            	cnd.setExpresion("1");
            String cadenaConsulta = reemplazarCondiciones(cnd.getExpresion());
            if(cnd.getExpresion().contains("random")){
            	cnd.setExpresion(cadenaConsulta);
            }
            String value = "-";
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cadenaConsulta.length() == 0 || cadenaConsulta == null)
            	cadenaConsulta = "0";
            Cursor c = db.rawQuery("select " + cadenaConsulta + ";", null);
            if (c.moveToFirst()) {
                value = c.getString(0);
            	c.close();
            	manejadorbd.cerrarBasedatos(db);
                if (value.equalsIgnoreCase("1")) {
                    value = reemplazarCondiciones(cnd.getReturnVal());
                } else
                    return "-1";
            } else {
            	c.close();
            	manejadorbd.cerrarBasedatos(db);
                return "-1";
            }
            return value;
        } catch (Exception e) {
        	manejadorbd.cerrarBasedatos(db);
        	lw.writeExceptionLog(tag + "evalCondicion", e);
            return "-1";
        }
    }

    protected String evalCondicionSalto(Condicion cnd) {
        try {
            if (cnd.getExpresion().length() == 0)
                cnd.setExpresion("1");
            String cadenaConsulta = reemplazarCondiciones(cnd.getExpresion());
            if(cnd.getExpresion().contains("random")){
                cnd.setExpresion(cadenaConsulta);
            }
            String value = "-";
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cadenaConsulta.length() == 0 || cadenaConsulta == null)
                cadenaConsulta = "0";
            Cursor c = db.rawQuery("select " + cadenaConsulta + ";", null);
            if (c.moveToFirst()) {
                lw.writeStringLog(tag,"evalCondicionSalto " + c.getString(0));
                if (c.getInt(0) == 1) {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    value = reemplazarCondiciones(cnd.getReturnVal());
                } else {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    return "-1";
                }
            } else {
                c.close();
                manejadorbd.cerrarBasedatos(db);
                return "-1";
            }
            return value;
        } catch (Exception e) {
            manejadorbd.cerrarBasedatos(db);
            lw.writeExceptionLog(tag + "evalCondicion", e);
            return "-1";
        }
    }

    protected String evalCondicion(Condicion cnd) {
        try {
            if (cnd.getExpresion().length() == 0)
                cnd.setExpresion("0");
            String cadenaConsulta = reemplazarCondiciones(cnd.getExpresion());
            if(cnd.getExpresion().contains("random")){
                cnd.setExpresion(cadenaConsulta);
            }
            String value = "-";
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cadenaConsulta.length() == 0 || cadenaConsulta == null)
                cadenaConsulta = "0";
            Cursor c = db.rawQuery("select " + cadenaConsulta + ";", null);
            if (c.moveToFirst()) {
                if (c.getInt(0) == 1) {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    value = reemplazarCondiciones(cnd.getReturnVal());
                } else {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    return "-1";
                }
            } else {
                c.close();
                manejadorbd.cerrarBasedatos(db);
                return "-1";
            }
            return value;
        } catch (Exception e) {
            manejadorbd.cerrarBasedatos(db);
            lw.writeExceptionLog(tag + "evalCondicion", e);
            return "-1";
        }
    }

    protected String evalCondicionEval(String cnd) {
        try {
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cnd.length() == 0 || cnd == null) {
                cnd = "0";
            }
            Cursor c = db.rawQuery("select " + cnd + ";", null);
            if (c.moveToFirst()) {
                    String value = c.getString(0);
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    return value;
            }
            c.close();
            manejadorbd.cerrarBasedatos(db);
            return "-1";
        } catch (Exception e) {
            manejadorbd.cerrarBasedatos(db);
            lw.writeExceptionLog(tag + "evalCondicionEval", e);
            return "-1";
        }
    }

    protected String evalCondicionCierre(Condicion cnd) {
        try {
            if (cnd.getExpresion().length() == 0)
                cnd.setExpresion("1");
            String cadenaConsulta = reemplazarCondiciones(cnd.getExpresion());
            if(cnd.getExpresion().contains("random")){
                cnd.setExpresion(cadenaConsulta);
            }
            String value = "-";
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cadenaConsulta.length() == 0 || cadenaConsulta == null)
                cadenaConsulta = "1";
            Cursor c = db.rawQuery("select " + cadenaConsulta + ";", null);
            if (c.moveToFirst()) {
                if (c.getInt(0) == 1) {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    value = reemplazarCondiciones(cnd.getReturnVal());
                } else {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    return "-1";
                }
            } else {
                c.close();
                manejadorbd.cerrarBasedatos(db);
                return "-1";
            }
            return value;
        } catch (Exception e) {
            manejadorbd.cerrarBasedatos(db);
            lw.writeExceptionLog(tag + "evalCondicion", e);
            return "-1";
        }
    }

    protected String evalCondicionValidacion(Condicion cnd) {
        try {
            if (cnd.getExpresion().length() == 0)
                cnd.setExpresion("1");
            String cadenaConsulta = reemplazarCondiciones(cnd.getExpresion());
            if(cnd.getExpresion().contains("random")){
                cnd.setExpresion(cadenaConsulta);
            }
            String value = "-";
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cadenaConsulta.length() == 0 || cadenaConsulta == null)
                cadenaConsulta = "0";
            Cursor c = db.rawQuery("select " + cadenaConsulta + ";", null);
            if (c.moveToFirst()) {
                if (c.getInt(0) == 1) {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    value = reemplazarCondiciones(cnd.getReturnVal());
                } else {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    return "-1";
                }
            } else {
                c.close();
                manejadorbd.cerrarBasedatos(db);
                return "-1";
            }
            return value;
        } catch (Exception e) {
            manejadorbd.cerrarBasedatos(db);
            lw.writeExceptionLog(tag + "evalCondicion", e);
            return "-1";
        }
    }

    protected String evalCondicionSust(Condicion cnd) {
        try {
            if (cnd.getExpresion().length() == 0)
                cnd.setExpresion("0");
            String cadenaConsulta = reemplazarCondiciones(cnd.getExpresion());
            if(cnd.getExpresion().contains("random")){
                cnd.setExpresion(cadenaConsulta);
            }
            String value = "-";
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cadenaConsulta.length() == 0 || cadenaConsulta == null)
                cadenaConsulta = "0";
            Cursor c = db.rawQuery("select " + cadenaConsulta + ";", null);
            if (c.moveToFirst()) {
                if (c.getInt(0) == 1) {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    value = reemplazarCondiciones(cnd.getReturnVal());
                } else {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    return reemplazarCondiciones(cnd.getReturnVal());
                }
            } else {
                c.close();
                manejadorbd.cerrarBasedatos(db);
                value = "-1";
            }
            return value;
        } catch (Exception e) {
        	manejadorbd.cerrarBasedatos(db);
        	lw.writeExceptionLog(tag + "evalCondicion", e);
            return "-1";
        }
    }

    protected String evalCondicionSust2(Condicion cnd) {
        try {
            if (cnd.getExpresion().length() == 0)
                cnd.setExpresion("0");
            String cadenaConsulta = reemplazarCondiciones(cnd.getExpresion());
            if(cnd.getExpresion().contains("random")){
                cnd.setExpresion(cadenaConsulta);
            }
            String value = "-";
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cadenaConsulta.length() == 0 || cadenaConsulta == null)
                cadenaConsulta = "0";
            Cursor c = db.rawQuery("select " + cadenaConsulta + ";", null);
            if (c.moveToFirst()) {
                if (c.getInt(0) == 1) {
                    value = "1";
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                } else {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    value = "0";
                }
            } else {
                c.close();
                manejadorbd.cerrarBasedatos(db);
                value = "-1";
            }
            return value;
        } catch (Exception e) {
            manejadorbd.cerrarBasedatos(db);
            lw.writeExceptionLog(tag + "evalCondicion", e);
            return "-1";
        }
    }
}
