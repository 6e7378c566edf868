package es.zentevia.fragments;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import es.zentevia.bd.CuestionarioAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.ReglaCuotaAccesoBD;
import es.zentevia.cuotas.ReglaCuota;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Cuestionario;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that drives the questionnaire flow. ejecutarReglaPreg applies a question's rules in
 * list order, moving the current page, rewriting labels, quota counts and params, and showing
 * popups.
 */
public class Flujo extends AppCompatActivity implements LocationListener {

    protected String tag = Flujo.class.getName();

    protected Encuesta theForm;

    /**
     * Holds "params='...'" with ";"-separated entries, and prem_list rules rewrite matching
     * entries in place.
     */
    protected String params;

    /**
     * Passed as idp to the catalogos lookup and as the key for quota lists and rows.
     */
    protected int idseleccionada;
    protected String equipo;
    /**
     * A ";"-terminated list of quota rule ids whose condition was met. It is null until the first
     * hit.
     */
    protected String cuotas_cumplidas;
    protected boolean isDebug;

    protected LogWriting lw;

    /**
     * While true, the next matching mensaje rule shows its popup, and showing one clears it.
     */
    protected boolean mostrarMensaje;


    /**
     * Set when a closing by quota has moved the flow to the end. An unmet quota rule then does not
     * advance the page.
     */
    protected boolean lastIsCierre;
    protected boolean lastIsCierreCuota;



    /**
    *Classes to handle dabatabse
     **/
    protected ManejadorBd manejadorbd;
    protected SQLiteDatabase db;


    /**
     * Filled only while isDebug is true, with lines describing rule outcomes.
     */
    protected List<String> debugStrs;

    /**
     * @param encuesta Recibe una encuesta para captura la regla que aplica en esa encuesta
     * */
    protected void ejecutarReglaPreg(Campos_Encuesta encuesta) {

        try {
            // Label and title are rebuilt from their copies on every run, so each
            // "$regla.<codigo>" placeholder is present again. The replacements below work on the
            // current text, so several substitution rules can each fill their own placeholder in
            // turn.
            encuesta.setLabel(encuesta.getLabelCopy());
            encuesta.setTitulo(encuesta.getTituloCopy());

            String mensaje_popupPregunta = "";
            boolean hay_masking = false;

            boolean hay_mensaje = false;
            boolean escondo = true;
            boolean cierra = false;
            boolean cierra_cuota = false;


            for (int i = 0; i < encuesta.reglasPreg.size(); i++) {
                Regla regla = encuesta.reglasPreg.get(i);
                // The rule's debug line, to which an outcome word is appended below.
                String debug = addReglaDebugStr(encuesta, regla);
                lw.writeStringLog("ejecutarReglaPreg", regla.toString());

                if (regla.getTipo().equalsIgnoreCase("masking")) {
                    hay_masking = true;

                    List<Condicion> cond_mask = regla.getCondiciones();


                    String evalMask = "";
                    // The first condition giving "1" sets escondo and "0" clears it. Any other
                    // result clears it and tries the next condition. With no conditions escondo
                    // keeps its value from before.
                    for (Condicion condMsk : cond_mask) {
                        evalMask = evalCondicionMasking(condMsk);

                        if (evalMask.equalsIgnoreCase("1")) {

                            escondo = true;
                            break;
                        } else if (evalMask.equalsIgnoreCase("0")) {

                            escondo = false;
                            break;
                        }
                        escondo = false;
                    }
                    if (isDebug) {
                        if (escondo) {
                            debug += "muestra";
                        } else {
                            debug += "oculta";
                        }
                        debugStrs.add(debug);
                    }

                    // Any masking result other than "1" stops the whole rule loop, so later rules
                    // of this question never run. This includes the "" left by an empty condition
                    // list.
                    if (!evalMask.equalsIgnoreCase("1")) {

                        break;
                    }
                } else { // Cualquier otra regla incluido sustitucion

                    if (regla.getTipo().equalsIgnoreCase("sustitucion")) {

                        for (int idx = 0; idx < regla.getCondiciones().size(); idx++) {
                            Condicion condSustit = regla.getCondiciones().get(idx);

                            // evalSustit1 is the outcome ("1", "-1" or other) and evalSustit2 the
                            // replacement text. Any "$node" references in the text are resolved
                            // first.
                            String evalSustit1 = evalCondicionSust2(condSustit);
                            String evalSustit2 = evalCondicionSust(condSustit);
                            if (evalSustit2.contains("$node"))
                                evalSustit2 = reemplazarCondiciones(evalSustit2);

                            if (encuesta.getType().equalsIgnoreCase("dummy")) {

                                // For dummy questions the text becomes the stored answer at
                                // getPubrr() instead of filling a label, and the page advances by
                                // one and is redrawn. A "-1" skips the condition.
                                if (!evalSustit1.equalsIgnoreCase("-1")) {
                                    if (evalSustit1.equalsIgnoreCase("1")) {

                                        Respuesta respuesta = encuesta.getRespuestas().get(encuesta.getPubrr());
                                        if (respuesta != null) {

                                            respuesta.setValor(evalSustit2);
                                            theForm.setPagina_actual(theForm.getPagina_actual() + 1);
                                            Log.d(tag, "DisplayForm:ejecutarReglaPreg:sustitucionDummy");
                                            if (isDebug) {
                                                debug += evalSustit2;
                                                debugStrs.add(debug);
                                            }

                                            // This break only leaves the condition loop, so later
                                            // rules of this question still run after the redraw.
                                            DisplayForm();
                                            break;
                                        }


                                    } else {
                                        if (idx == (regla.getCondiciones().size() - 1)) {

                                            Respuesta respuesta = encuesta.getRespuestas().get(encuesta.getPubrr());
                                            if (respuesta != null) {

                                                respuesta.setValor(evalSustit2);
                                                theForm.setPagina_actual(theForm.getPagina_actual() + 1);
                                                Log.d(tag, "DisplayForm:ejecutarReglaPreg:sustitucionDummy");
                                                if (isDebug) {
                                                    debug += evalSustit2;
                                                    debugStrs.add(debug);
                                                }

                                                DisplayForm();
                                                break;
                                            }

                                        }

                                    }
                                }
                            } else {


                                String[] tmpLabel = encuesta.getLabelCopy().split("\\$regla");


                                if (isDebug) {
                                    debug += evalSustit2;
                                    debugStrs.add(debug);
                                }
                                // This counts the "$regla" marks in the label copy: "x $regla.A y
                                // $regla.B" splits into three pieces, which is 2 marks. With two
                                // or more marks, both label and title are filled. Otherwise only
                                // one is filled, the title if its copy holds this placeholder,
                                // else the label.
                                if (tmpLabel.length - 1 > 1) {
                                    if (!evalSustit1.equalsIgnoreCase("-1")) {
                                        // A "1" applies this condition's text and stops. Any other
                                        // result except "-1" only applies on the last condition,
                                        // so the last condition's text works as the default.
                                        if (evalSustit1.equalsIgnoreCase("1")) {
                                            if ((encuesta.getLabelCopy() != null) && encuesta.getLabelCopy().contains("$regla." + regla.getCodigo())) {
                                                encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), evalSustit2));
                                            }
                                            if ((encuesta.getTituloCopy() != null) && encuesta.getTituloCopy().contains("$regla." + regla.getCodigo())) {
                                                encuesta.setTitulo(encuesta.getTitulo().replace("$regla." + regla.getCodigo(), evalSustit2));
                                            }

                                            break;
                                        } else {
                                            if (idx == (regla.getCondiciones().size() - 1)) {
                                                if ((encuesta.getLabelCopy() != null) && encuesta.getLabelCopy().contains("$regla." + regla.getCodigo())) {
                                                    encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), evalSustit2));

                                                }
                                                if ((encuesta.getTituloCopy() != null) && encuesta.getTituloCopy().contains("$regla." + regla.getCodigo())) {
                                                    encuesta.setTitulo(encuesta.getTitulo().replace("$regla." + regla.getCodigo(), evalSustit2));
                                                }
                                                break;

                                            }

                                        }
                                    } else {

                                        if ((encuesta.getLabelCopy() != null) && encuesta.getLabelCopy().contains("$regla." + regla.getCodigo())) {
                                            encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), ""));

                                        }
                                        if ((encuesta.getTituloCopy() != null) && encuesta.getTituloCopy().contains("$regla." + regla.getCodigo())) {
                                            encuesta.setTitulo(encuesta.getTitulo().replace("$regla." + regla.getCodigo(), ""));
                                        }

                                    }
                                }
                                else {
                                    if ((encuesta.getTituloCopy() != null) && encuesta.getTituloCopy().contains("$regla." + regla.getCodigo())) {
                                        if (!evalSustit1.equalsIgnoreCase("-1")) {
                                            if (evalSustit1.equalsIgnoreCase("1")) {

                                                encuesta.setTitulo(encuesta.getTitulo().replace("$regla." + regla.getCodigo(), evalSustit2));
                                                break;
                                            } else {
                                                if (idx == (regla.getCondiciones().size() - 1)) {
                                                    encuesta.setTitulo(encuesta.getTitulo().replace("$regla." + regla.getCodigo(), evalSustit2));
                                                    break;

                                                }

                                            }
                                        } else {

                                            encuesta.setTitulo(encuesta.getTitulo().replace("$regla." + regla.getCodigo(), ""));
                                        }
                                    }
                                    else if ((encuesta.getLabelCopy() != null) && encuesta.getLabelCopy().contains("$regla." + regla.getCodigo())) {
                                        if (!evalSustit1.equalsIgnoreCase("-1")) {
                                            if (evalSustit1.equalsIgnoreCase("1")) {

                                                encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), evalSustit2));
                                                break;
                                            } else {
                                                if (idx == (regla.getCondiciones().size() - 1)) {
                                                    encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), evalSustit2));
                                                    break;

                                                }

                                            }
                                        } else {

                                            encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), ""));
                                        }
                                    } else {
                                        if (!evalSustit1.equalsIgnoreCase("-1")) {
                                            if (evalSustit1.equalsIgnoreCase("1")) {

                                                encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), evalSustit2));
                                                break;
                                            } else {
                                                if (idx == (regla.getCondiciones().size() - 1)) {
                                                    encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), evalSustit2));
                                                    break;

                                                }

                                            }
                                        } else {

                                            encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), ""));
                                        }




                                    }
                                }


                            }
                        }
                    } else if (regla.getTipo().equalsIgnoreCase("salto")) {

                        String evalSalto = "";
                        for (int idx = 0; idx < regla.getCondiciones().size(); idx++) {
                            Condicion condSal = regla.getCondiciones().get(idx);

                            evalSalto = evalCondicionSalto(condSal);
                            lw.writeStringLog(tag, "Res salto: " + evalSalto);

                            // A "1" jumps. A "0" stops and falls through to the next page. Other
                            // results try the next condition. Without any "1" the page advances by
                            // one.
                            if (evalSalto.equalsIgnoreCase("1")) {
                                setManejador();
                                db = manejadorbd.getReadableDatabase();

                                // The target is the lowest pagina in catalogos for this question's
                                // dato within the selected idp. With no matching row the current
                                // page is kept.
                                String[] parametros = new String[]{encuesta.getDato(), Integer.toString(idseleccionada)};
                                Cursor select = db.rawQuery("select pagina from catalogos where pubpr=? and idp=? order by pagina;", parametros);
                                if (select.moveToFirst()) {
                                    theForm.setPagina_actual(select.getInt(0));
                                    lw.writeStringLog(tag, "Salta a: " + select.getInt(0));
                                }
                                select.close();
                                manejadorbd.cerrarBasedatos(db);

                                break;
                            } else if (evalSalto.equalsIgnoreCase("0")) {
                                break;
                            }
                        }
                        if (!evalSalto.equalsIgnoreCase("1")) {
                            debug += "NO salta";
                            theForm.setPagina_actual(theForm.getPagina_actual() + 1);
                        } else {
                            debug += "salta a " + theForm.getPagina_actual();
                        }
                        if (isDebug) {
                            debugStrs.add(debug);
                        }
                        Log.d(tag, "DisplayForm:ejecutarReglaPreg:salto a " + theForm.getPagina_actual());
                        DisplayForm();

                    } else if (regla.getTipo().equalsIgnoreCase("cierre")) {

                        for (int idx = 0; idx < regla.getCondiciones().size(); idx++) {
                            Condicion cond_cierre = regla.getCondiciones().get(idx);

                            String eval = evalCondicionCierre(cond_cierre);
                            if (eval.equalsIgnoreCase("1")) {
                                cierra = true;
                                break;
                            } else if (eval.equalsIgnoreCase("0")) {
                                cierra = false;
                                break;
                            }
                            cierra = false;
                        }
                        // A closing moves to the last page, then shows a dialog whose OK persists
                        // and sends the questionnaire. Without a closing, the flow just goes to
                        // the next page.
                        if (cierra) {
                            if (isDebug) {
                                debug += "cierra";
                                debugStrs.add(debug);
                            }
                            launchLastPage();
                            // runOnUiThread lets the dialog be built whatever thread runs this
                            // method. setCancelable(false) leaves the OK button as the way out.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();

                                    View customView = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
                                    alert.setView(customView);

                                    alert.setInverseBackgroundForced(true);
                                    alert.setIcon(R.drawable.icon);
                                    alert.setTitle(R.string.app_name);
                                    alert.setCancelable(false);
                                    TextView txtTitulo = (TextView) customView.findViewById(R.id.TextView01);
                                    txtTitulo.setText(regla.getTexto());
                                    Button btnAceptar = (Button) customView.findViewById(R.id.Button01);
                                    btnAceptar.setText(getText(R.string.btn_ok));
                                    btnAceptar.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            alert.cancel();
                                            persistirEnviarCuestionario(null);
                                        }
                                    });


                                    setTypeFaceText(txtTitulo);
                                    setTypeFaceButton(btnAceptar);
                                    setTypeFaceAlertTittle(alert);
                                    alert.show();
                                }
                            });



                        } else {
                            if (isDebug) {
                                debug += "NO cierra";
                                debugStrs.add(debug);

                            }
                            lastIsCierre = false;
                            theForm.setPagina_actual(theForm.getPagina_actual() + 1);
                            Log.d(tag, "DisplayForm no es cierre");
                            DisplayForm();
                        }


                    } else if (regla.getTipo().equalsIgnoreCase("trigger")) {

                        for (int idx = 0; idx < regla.getCondiciones().size(); idx++) {
                            Condicion condTrg = regla.getCondiciones().get(idx);

                            String eval = evalCondicion(condTrg);


                            if (eval.equalsIgnoreCase("1")) {
                                if (isDebug) {
                                    debug += "trigger";
                                    debugStrs.add(debug);
                                }
                                break;
                            }
                        }


                    } else if (regla.getTipo().equalsIgnoreCase("mensaje")) {

                        // Only the text is kept here, and the popup is shown once after all rules
                        // have run. A later matching mensaje rule overrides an earlier one.
                        for (int idx = 0; idx < regla.getCondiciones().size(); idx++) {
                            Condicion condTrg = regla.getCondiciones().get(idx);

                            String eval = evalCondicion(condTrg);


                            if (eval.equalsIgnoreCase("1")) {
                                mensaje_popupPregunta = regla.getTexto();
                                hay_mensaje = true;
                                if (isDebug) {
                                    debug += "mensaje " + regla.getTexto();
                                    debugStrs.add(debug);
                                }
                                break;
                            }
                        }
                    } else if (regla.getTipo().equalsIgnoreCase("cuota")) {
                        String evalCuota = "";
                        for (int idx = 0; idx < regla.getCondiciones().size(); idx++) {
                            Condicion condCuota = regla.getCondiciones().get(idx);

                            // Quota conditions use the same evaluator as cierre rules, with the
                            // same "1", "0" and fall-through scheme.
                            evalCuota = evalCondicionCierre(condCuota);

                            lw.writeStringLog(tag, "Cuota " + evalCuota);
                            if (evalCuota.equalsIgnoreCase("1")) {
                                debug += "cumple cuota";


                                CuestionarioAccesoBD acceso = new CuestionarioAccesoBD();
                                setManejador();
                                db = manejadorbd.getReadableDatabase();
                                List<Cuestionario> list = acceso.listCuestionarioEstadoCuota(db, Integer.toString(idseleccionada));

                                manejadorbd.cerrarBasedatos(db);
                                // Two passes over the same list. The first sets llevas_sin to zero
                                // for every quota rule cited. The second adds one per
                                // questionnaire that cites it. In a single pass, a later reset
                                // would wipe counts already added for a rule shared by several
                                // questionnaires. Example: three listed questionnaires, two citing
                                // rule 7, leave rule 7 with llevas_sin 2.
                                if (list != null) {
                                    setManejador();
                                    db = manejadorbd.getWritableDatabase();
                                    for (int p = 0; p < list.size(); p++) {
                                        Cuestionario cuest = list.get(p);

                                        if (cuest.getCuota() != null) {
                                            String[] reglas_cuotas = cuest.getCuota().split("\\;");
                                            for (int rc = 0; rc < reglas_cuotas.length; rc++) {
                                                // Each entry of the ";" list must be an integer. An
                                                // empty or non-numeric entry throws
                                                // NumberFormatException, which the outer catch
                                                // swallows, and quota rows already written stay
                                                // changed.
                                                int idregla = Integer.parseInt(reglas_cuotas[rc]);
                                                ReglaCuotaAccesoBD cuotarcc = new ReglaCuotaAccesoBD();
                                                ReglaCuota cuota = cuotarcc.getReglaCuotaByRegla(db, Integer.toString(idseleccionada), idregla);

                                                cuotarcc.updateReglaCuotaLlevas_sin(db, cuota.getId(), 0);
                                            }
                                        }
                                    }

                                    manejadorbd.cerrarBasedatos(db);

                                }


                                if (list != null) {
                                    setManejador();
                                    db = manejadorbd.getWritableDatabase();
                                    for (int p = 0; p < list.size(); p++) {
                                        Cuestionario cuest = list.get(p);

                                        if (cuest.getCuota() != null) {
                                            String[] reglas_cuotas = cuest.getCuota().split("\\;");
                                            for (int rc = 0; rc < reglas_cuotas.length; rc++) {
                                                int idregla = Integer.parseInt(reglas_cuotas[rc]);
                                                ReglaCuotaAccesoBD cuotarcc = new ReglaCuotaAccesoBD();
                                                ReglaCuota cuota = cuotarcc.getReglaCuotaByRegla(db, Integer.toString(idseleccionada), idregla);
                                                cuota.setLlevas_sin(cuota.getLlevas_sin() + 1);

                                                cuotarcc.updateReglaCuotaLlevas_sin(db, cuota.getId(), cuota.getLlevas_sin());
                                            }
                                        }
                                    }

                                    manejadorbd.cerrarBasedatos(db);

                                }

                                setManejador();
                                db = manejadorbd.getReadableDatabase();

                                ReglaCuotaAccesoBD rcc = new ReglaCuotaAccesoBD();
                                ReglaCuota cuota = rcc.getReglaCuotaByRegla(db,  Integer.toString(idseleccionada), regla.getIdRegla());

                                manejadorbd.cerrarBasedatos(db);


                                if(cuota != null) {
                                    // Remaining places are total minus (llevas + llevas_sin), and
                                    // the quota closes at zero or below. Example: total 10, llevas
                                    // 7, llevas_sin 3 gives 0 and closes; llevas_sin 2 gives 1 and
                                    // stays open.
                                    if ((cuota.getTotal() - (cuota.getLlevas() + cuota.getLlevas_sin())) < 1) {
                                        cierra_cuota = true;
                                    }
                                    else cierra_cuota = false;

                                    // The rule id is appended whenever this condition gave "1" and
                                    // the row exists, whether or not the quota closes. Hits for
                                    // rules 5 and 8 leave "5;8;".
                                    if(cuotas_cumplidas == null)
                                        cuotas_cumplidas = Integer.toString(cuota.getIdregla()) + ";";
                                    else cuotas_cumplidas += Integer.toString(cuota.getIdregla()) + ";";
                                }
                                break;
                            }
                            else if (evalCuota.equalsIgnoreCase("0")) {
                                cierra_cuota = false;
                                break;
                            }
                            cierra_cuota = false;
                        }

                        if (cierra_cuota) {

                            if (isDebug) {
                                debug += "cierra cuota";
                                debugStrs.add(debug);
                            }

                            // The flow jumps straight to page getPages(). Both flags are set
                            // before DisplayForm so the redraw sees a closing by quota.
                            theForm.setPagina_actual(theForm.getPages());

                            Log.d(tag, "DisplayForm:ejecutarReglaPreg:cuota");
                            lastIsCierre = true;
                            lastIsCierreCuota = true;
                            DisplayForm();
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();

                                    View customView = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
                                    alert.setView(customView);

                                    alert.setInverseBackgroundForced(true);
                                    alert.setIcon(R.drawable.icon);
                                    alert.setTitle(R.string.app_name);

                                    alert.setCancelable(false);
                                    TextView txtTitulo = (TextView) customView.findViewById(R.id.TextView01);
                                    txtTitulo.setText(regla.getTexto());
                                    Button btnAceptar = (Button) customView.findViewById(R.id.Button01);
                                    btnAceptar.setText(getText(R.string.btn_ok));
                                    btnAceptar.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            alert.cancel();
                                            persistirEnviarCuestionario(null);

                                        }
                                    });


                                    setTypeFaceText(txtTitulo);
                                    setTypeFaceButton(btnAceptar);
                                    setTypeFaceAlertTittle(alert);
                                    alert.show();
                                }
                            });



                        } else {
                            debug += "NO cierra cuota";
                            // An unmet quota advances the page only when it is the last rule of
                            // the question and no closing is flagged.
                            if (((encuesta.reglasPreg.size() - 1) == i) && (!lastIsCierre) && (!lastIsCierreCuota)) {
                                lastIsCierre = false;
                                lastIsCierreCuota = false;
                                theForm.setPagina_actual(theForm.getPagina_actual() + 1);
                                Log.d(tag, "DisplayForm no cierra cuota");
                                DisplayForm();
                            }
                        }






                    } else if (regla.getTipo().equalsIgnoreCase("prem_list")) {

                        if(regla.getCodigo().contains(";") && equipo != null) { //Code is "codigo;equipo": the rule only applies when equipo matches

                            String[] spregs = regla.getCodigo().split("\\;");
                            String equip = spregs[1];

                            if(equipo.equalsIgnoreCase(equip)) {


                                List<String> pregs = new ArrayList<String>();

                                for (int cont = 0; cont < regla.getCondiciones().size(); cont++) {
                                    Condicion cond = regla.getCondiciones().get(cont);
                                    String e = evalCondicion(cond);
                                    // Results of "-1" are dropped and the rest become candidates
                                    // for selectNextPremuestreo.
                                    if (!e.equalsIgnoreCase("-1")) {
                                        pregs.add(e);
                                    }
                                }
                                if (pregs.size() > 0) {
                                    String label = selectNextPremuestreo(pregs, spregs[0]);
                                    // params has the form params='a;b;c'. Every entry that
                                    // contains the code, even as a substring, so that "P1" also
                                    // matches "P12", is replaced by the chosen label with no ";"
                                    // added. Other entries keep theirs. Example: params='a;P1;b'
                                    // becomes "params='a;" + label + "b;'".
                                    String[] spparams = params.replace("params='", "").replace("'", "").split("\\;");
                                    String nparams = "";
                                    for (int cont = 0; cont < spparams.length; cont++) {
                                        String p = spparams[cont];
                                        if (p.contains(spregs[0])) nparams += label;
                                        else nparams += p + ";";

                                    }

                                    params = "params='" + nparams + "'";
                                }
                            }
                        }
                        else //rule applies regardless of equipo
                        {
                            // This branch also runs when codigo has ";" but equipo is null. The
                            // whole codigo, separator included, is then the code searched for in
                            // params.
                            List<String> pregs = new ArrayList<String>();

                            for (int cont = 0; cont < regla.getCondiciones().size(); cont++) {
                                Condicion cond = regla.getCondiciones().get(cont);
                                String e = evalCondicion(cond);
                                if (!e.equalsIgnoreCase("-1")) {
                                    pregs.add(e);
                                }
                            }
                            if (pregs.size() > 0) {
                                String label = selectNextPremuestreo(pregs, regla.getCodigo());
                                String[] spparams = params.replace("params='", "").replace("'", "").split("\\;");
                                String nparams = "";
                                for (int cont = 0; cont < spparams.length; cont++) {
                                    String p = spparams[cont];
                                    if (p.contains(regla.getCodigo())) nparams += label;
                                    else nparams += p + ";";

                                }

                                params = "params='" + nparams + "'";
                            }

                        }
                    }

                }
            }


            if (hay_masking) {

                // With masking, the message popup only appears when escondo ended true. doMasking
                // gets the final escondo either way.
                if (escondo) {

                    if (hay_mensaje) {
                        // mostrarMensaje is cleared before showing, so the popup appears once
                        // until something sets it again.
                        if (mostrarMensaje) {
                            mostrarMensaje = false;
                            final String mensaje = mensaje_popupPregunta;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();

                                    View customView = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
                                    alert.setView(customView);

                                    alert.setInverseBackgroundForced(true);
                                    alert.setIcon(R.drawable.icon);
                                    alert.setTitle(R.string.app_name);
                                    alert.setCancelable(false);
                                    TextView txtTitulo = (TextView) customView.findViewById(R.id.TextView01);
                                    txtTitulo.setText(mensaje);
                                    Button btnAceptar = (Button) customView.findViewById(R.id.Button01);
                                    btnAceptar.setText(getText(R.string.btn_ok));
                                    btnAceptar.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            alert.cancel();

                                        }
                                    });


                                    setTypeFaceText(txtTitulo);
                                    setTypeFaceButton(btnAceptar);
                                    setTypeFaceAlertTittle(alert);
                                    alert.show();
                                }
                            });

                        }
                    }
                }

                doMasking(encuesta, escondo);


            } else {
                final String mensaje = mensaje_popupPregunta;
                if (hay_mensaje) {
                    if (mostrarMensaje) {
                        mostrarMensaje = false;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();

                                View customView = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
                                alert.setView(customView);

                                alert.setInverseBackgroundForced(true);
                                alert.setIcon(R.drawable.icon);
                                alert.setTitle(R.string.app_name);
                                alert.setCancelable(false);
                                TextView txtTitulo = (TextView) customView.findViewById(R.id.TextView01);
                                txtTitulo.setText(mensaje);
                                Button btnAceptar = (Button) customView.findViewById(R.id.Button01);
                                btnAceptar.setText(getText(R.string.btn_ok));
                                btnAceptar.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        alert.cancel();

                                    }
                                });


                                setTypeFaceText(txtTitulo);
                                setTypeFaceButton(btnAceptar);
                                setTypeFaceAlertTittle(alert);
                                alert.show();
                            }
                        });

                    }
                }

            }
        } catch (Exception e) {

            // Any exception ends the method with only a log line. Page moves, quota counts and
            // params already written stay as they are.
            lw.writeExceptionLog(tag + "ejecutarReglaPreg", e);
        }
    }


}
