package es.zentevia.fragments;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Flujo extends AppCompatActivity implements LocationListener {
    /** Variables**/
    protected SQLiteDatabase db; // Base de datos
    protected ManejadorBd manejadorbd; // Manejador base de datos
    protected Encuesta theForm; // Formulario basado en la encuesta
    protected ArrayList<Campos_Encuesta> preguntasPagActual; // Preguntas que contiene la página actual
    protected int posCampo; // Posición en la que se encuentra el cursor en la encuesta
    protected String tag = Flujo.class.getName();
    protected List<String> debugStrs; // Lista que contiene los mensajes de debug
    /** Valores booleanos para varios menejos **/
    protected boolean isDebug; // Debug
    protected LogWriting lw; // Clase de escritura de logs
    /**
     * Comprueba si existen reglas a priori para la pregunta actual.
     */
    protected void comprobarReglaPriori() {
        // Works on the question at posCampo. The overload below repeats the same steps for a
        // question passed in.
        Campos_Encuesta pregunta = theForm.fields.get(posCampo);
        // Verificar si existen reglas a priori sobre las respuestas
        if(pregunta.getReglasResp().size() > 0){
            Collection<Respuesta> respuestas = pregunta.getRespuestas().values();
            for (Respuesta r : respuestas) {
                // The copy is set only while it is null, so it keeps the first label seen. Later
                // rule changes to the label never replace this baseline.
                if(r.getLabelCopy() == null)
                    r.setLabelCopy(r.getLabel());
            }
            ejecutarReglaResp(pregunta);
        }
        // Verificar si existen reglas a priori sobre la pregunta
        if(pregunta.getReglasPreg().size() > 0){
            // Same idea for the question: the untouched label and title are kept so the rules can
            // restore them.
            if(pregunta.getLabelCopy() == null)
                pregunta.setLabelCopy(pregunta.getLabel());
            if(pregunta.getTituloCopy() == null)
                pregunta.setTituloCopy(pregunta.getTitulo());
            ejecutarReglaPreg(pregunta);
        }
        else{
            // Jumps and closing are handled only when the question has no question rules. A
            // "salto" or "cierre" question that has rules never moves the page here.
            if(pregunta.getType().equalsIgnoreCase("salto")){
                /* Se obtiene el campo salto para recuperar su pubpr */
                setManejador();
                db = manejadorbd.getReadableDatabase();
                String[] str = {pregunta.getDato()};
                // The ordering means the lowest page tied to the pubpr in getDato() wins, for
                // example pages 4 and 7 give 4.
                Cursor c = db.rawQuery("select pagina from catalogos where pubpr=? order by pagina;", str);
                // With no matching row the current page stays as it is and the form is not
                // redrawn.
                if(c.moveToFirst()){
                    this.theForm.setPagina_actual(c.getInt(0));
                    Log.d(tag,"DisplayForm:comprobarReglaPriori:salto");
                    DisplayForm();
                }
                // The cursor and database are closed only after DisplayForm has run.
                c.close();
                manejadorbd.cerrarBasedatos(db);
            }
            else if (pregunta.getType().equalsIgnoreCase("cierre")){
                // The current page is set to getPages(), the page count, which sends the form to
                // its last page.
                this.theForm.setPagina_actual(this.theForm.getPages());
                Log.d(tag,"DisplayForm:comprobarReglaPriori:cierre");
                DisplayForm();
            }
        }
        // Comprobar a priori las preguntas de la matriz
        if(pregunta.getType().equalsIgnoreCase("matriz")){
            List<Campos_Encuesta> pm = pregunta.getPreguntasMatriz();
            for(Campos_Encuesta pm1 : pm){
                if(pm1 !=null ){
                    if(pm1.getReglasPreg().size() > 0){
                        if(pm1.getLabelCopy() == null)
                            pm1.setLabelCopy(pm1.getLabel());
                        // This checks and sets the title copy of the parent question, not of pm1.
                        if(pregunta.getTituloCopy() == null)
                            pregunta.setTituloCopy(pregunta.getTitulo());
                        ejecutarReglaPreg(pm1);
                    }
                    if(pm1.getReglasResp().size() > 0){
                        Collection<Respuesta> respuestas = pm1.getRespuestas().values();
                        for (Respuesta r : respuestas) {
                            if(r.getLabelCopy() == null)
                                r.setLabelCopy(r.getLabel());
                            // This call sits inside the response loop, so it runs once for each
                            // response of pm1.
                            ejecutarReglaResp(pm1);
                        }
                    }
                }
            }
        }
    }
    /**
     * Comprueba si existen reglas a priori para la pregunta correspondiente.
     */
    protected void comprobarReglaPriori(Campos_Encuesta pregunta) {
        // Verifica si la pregunta tiene respuestas con reglas a priori
        if(pregunta.getReglasResp().size() > 0){
            Collection<Respuesta> respuestas = pregunta.getRespuestas().values();
            for (Respuesta r : respuestas) {
                if(r.getLabelCopy() == null)
                    r.setLabelCopy(r.getLabel());
            }
            ejecutarReglaResp(pregunta);
        }
        if(pregunta.getReglasPreg().size() > 0){
            if(pregunta.getLabelCopy() == null)
                pregunta.setLabelCopy(pregunta.getLabel());
            if(pregunta.getTituloCopy() == null)
                pregunta.setTituloCopy(pregunta.getTitulo());
            ejecutarReglaPreg(pregunta);
        }
        else{
            // Same jump and close handling as the no-argument version, using the given question
            // instead of the one at posCampo.
            if(pregunta.getType().equalsIgnoreCase("salto")){
                setManejador();
                db = manejadorbd.getReadableDatabase();
                String[] str = {pregunta.getDato()};
                Cursor c = db.rawQuery("select pagina from catalogos where pubpr=? order by pagina;", str);
                if(c.moveToFirst()){
                    this.theForm.setPagina_actual(c.getInt(0));
                    Log.d(tag,"DisplayForm:comprobarReglaPriori:salto");
                    DisplayForm();
                }
                c.close();
                manejadorbd.cerrarBasedatos(db);
            }
            else if (pregunta.getType().equalsIgnoreCase("cierre")){
                this.theForm.setPagina_actual(this.theForm.getPages());
                Log.d(tag,"DisplayForm:comprobarReglaPriori:cierre");
                DisplayForm();
            }
        }
        // Comprobar las preguntas de la matriz
        if(pregunta.getType().equalsIgnoreCase("matriz")) {
            List<Campos_Encuesta> pm = pregunta.getPreguntasMatriz();
            for (Campos_Encuesta pm1 : pm) {
                if (pm1 != null) {
                    if (pm1.getReglasPreg().size() > 0) {
                        if (pm1.getLabelCopy() == null)
                            pm1.setLabelCopy(pm1.getLabel());
                        if (pregunta.getTituloCopy() == null)
                            pregunta.setTituloCopy(pregunta.getTitulo());
                        ejecutarReglaPreg(pm1);
                    }
                    if (pm1.getReglasResp().size() > 0) {
                        Collection<Respuesta> respuestas = pm1.getRespuestas().values();
                        for (Respuesta r : respuestas) {
                            if (r.getLabelCopy() == null)
                                r.setLabelCopy(r.getLabel());
                            ejecutarReglaResp(pm1);
                        }
                    }
                }
            }
        }
    }
    /**
     * Comprueba si existen reglas de masking para la pregunta correspondiente.
     */
    protected void comprobarMasking(Campos_Encuesta pregunta) {
        // Response rules run as in the a priori check. Question rules go through the masking
        // evaluation instead.
        if(pregunta.getReglasResp().size() > 0){
            Collection<Respuesta> respuestas = pregunta.getRespuestas().values();
            for (Respuesta r : respuestas) {
                if(r.getLabelCopy() == null)
                    r.setLabelCopy(r.getLabel());
            }
            ejecutarReglaResp(pregunta);
        }
        if(pregunta.getReglasPreg().size() > 0){
            if(pregunta.getLabelCopy() == null)
                pregunta.setLabelCopy(pregunta.getLabel());
            if(pregunta.getTituloCopy() == null)
                pregunta.setTituloCopy(pregunta.getTitulo());
            ejecutarReglaMasking(pregunta);
        }
        if(pregunta.getType().equalsIgnoreCase("matriz")) {
            List<Campos_Encuesta> pm = pregunta.getPreguntasMatriz();
            for (Campos_Encuesta pm1 : pm) {
                if (pm1 != null) {
                    if (pm1.getReglasPreg().size() > 0) {
                        if (pm1.getLabelCopy() == null)
                            pm1.setLabelCopy(pm1.getLabel());
                        if (pregunta.getTituloCopy() == null)
                            pregunta.setTituloCopy(pregunta.getTitulo());
                        ejecutarReglaMasking(pm1);
                    }
                    if (pm1.getReglasResp().size() > 0) {
                        Collection<Respuesta> respuestas = pm1.getRespuestas().values();
                        for (Respuesta r : respuestas) {
                            if (r.getLabelCopy() == null)
                                r.setLabelCopy(r.getLabel());
                            ejecutarReglaResp(pm1);
                        }
                    }
                }
            }
        }
    }
    /**
     * Evalua la regla de masking correspondiente.
     *
     * @param pregunta
     *            campo encuesta a tener en cuenta
     */
    protected void ejecutarReglaMasking(Campos_Encuesta pregunta) {
        try {
            boolean valida = true;
            boolean finaliza = false;
            boolean cumple = false;
            // Label and title are reset from the copies before evaluating. Masking therefore
            // always starts from the original text and changes do not pile up across calls. This
            // needs the copies set first, as comprobarMasking does.
            pregunta.setLabel(pregunta.getLabelCopy());
            pregunta.setTitulo(pregunta.getTituloCopy());
            for (int i = 0; i < pregunta.getReglasPreg().size(); i++) {
                Regla regla = pregunta.getReglasPreg().get(i);
                // Rules of any other type are ignored here.
                if (regla.getTipo().equalsIgnoreCase("masking")) {
                    String doMasking = "";
                    for (Condicion condicion : regla.getCondiciones()) {
                        // A condition result of "1" means met and "0" means not met; both stop the
                        // loop. Any other value marks the rule as not met so far and moves on to
                        // the next condition.
                        doMasking = evalCondicionMasking(condicion);
                        // Si la condición se cumple realizar el cambio de texto
                        if (doMasking.equalsIgnoreCase("1")) {
                            valida = true;
                            break;
                        }
                        // Si es 0 significa que no se cumple y se deja de evaluar la regla
                        if (doMasking.equalsIgnoreCase("0")) {
                            valida = false;
                            break;
                        }
                        // If a rule has no conditions, doMasking stays empty and valida keeps its
                        // previous value. Right after the reset that is true, so masking is
                        // applied.
                        valida = false;
                    }
                    // Una regla que no se cumple termina la evaluación
                    if (!doMasking.equalsIgnoreCase("1")) {
                        finaliza = true;
                        break;
                    }
                    cumple = true;
                }
            }
            // doMasking runs only when at least one masking rule was evaluated. valida is true
            // only if every evaluated rule ended in "1".
            if (finaliza || cumple)
                doMasking(pregunta, valida);
        } catch (Exception e) {
            lw.writeExceptionLog(
                    tag + "ejecutarReglaPreg", e);
        }
    }
    /**
     * Comprueba las reglas a posteriori de las preguntas que se encuentran en el contenedor preguntasPagActual.
     */
    protected boolean comprobarReglaPosteriori() {
        boolean valida = true;
        Campos_Encuesta pregunta = null;
        for (int i = 0; i < preguntasPagActual.size(); i++) {
            pregunta = preguntasPagActual.get(i);
            // Only visible questions on the current page are validated. The result is true when
            // none of them has question rules.
            if (pregunta.isVisible()
                    && pregunta.getPage() == theForm.getPagina_actual()) {
                if(pregunta.getReglasPreg().size() > 0){
                    valida = ejecutarReglaPregPosteriori(pregunta);
                    // Si al menos una de las preguntas no es válida se cancela el proceso.
                    if(!valida)
                        break;
                }
            }
        }
        return valida;
    }
    /**
     * Evalua las reglas de validación a posteriori para la pregunta correspondiente.
     */
    protected boolean ejecutarReglaPregPosteriori(Campos_Encuesta pregunta) {
        try {
            boolean valida = true;
            String toast = "";
            String valor = "";
            String debugStr = "";
            // Comprueba todas las reglas de validación
            for (Regla regla : pregunta.getReglasPreg()) {
                debugStr = addReglaDebugStr(pregunta, regla);
                if (regla.getTipo().equalsIgnoreCase("validacion")) {
                    lw.writeStringLog(tag, "ejecutarReglaPregPosteriori regla " + regla.getCodigo() + " " + regla.getTipo());
                    valida = true;
                    // A result of "0" fails the rule and "-1" skips to the next condition. Any
                    // other value passes the rule and stops checking it.
                    for (Condicion condicion : regla.getCondiciones()) {
                        valor = evalCondicionValidacion(condicion);
                        // Significa que la condición no se cumple
                        if(valor.equalsIgnoreCase("0")){
                            // toast keeps the text of the last rule that decided something. If
                            // every condition returns "-1", the rule passes and toast is
                            // unchanged.
                            toast = regla.getTexto();
                            valida = false;
                            break;
                        }
                        // Con -1 se pasa a evaluar la siguiente condición
                        else if(valor.equalsIgnoreCase("-1")){
                            continue;
                        }
                        else{
                            toast = regla.getTexto();
                            valida = true;
                            break;
                        }
                    }
                }
                // Rules that are not "validacion" keep valida unchanged. This is always true here,
                // because the loop stops at the first failure.
                if (valida) {
                    if (isDebug) {
                        debugStr = debugStr + "valida ";
                        debugStr = debugStr + toast;
                        debugStrs.add(debugStr);
                    }
                    continue;
                }
                if (isDebug) {
                    debugStr = debugStr + "NO valida ";
                    debugStr = debugStr + toast;
                    debugStrs.add(debugStr);
                }
                break;
            }
            // Si la condición de una regla no se cumple
            if (!valida) {
                // Mostrar mensaje de validación
                AlertDialog alert = new AlertDialog.Builder(this).create();
                // Set the custom layout as alert dialog view
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(
                        R.layout.popuptxtencuesta, null);
                alert.setView(dialogView);
                alert.setInverseBackgroundForced(true);
                alert.setIcon(R.drawable.icon);
                alert.setTitle(R.string.app_name);
                // The dialog cannot be dismissed with back or an outside touch; only the OK button
                // closes it.
                alert.setCancelable(false);
                TextView texto = (TextView) dialogView
                        .findViewById(R.id.TextView01);
                texto.setText(toast);
                Button button = (Button) dialogView
                        .findViewById(R.id.Button01);
                button.setText(getText(R.string.btn_ok));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.cancel();
                    }
                });
                setTypeFaceText(texto);
                setTypeFaceButton(button);
                setTypeFaceAlertTittle(alert);
                alert.show();
            }
            return valida;
        } catch (Exception e) {
            lw.writeExceptionLog(tag + "ejecutarReglaPregPosteriori", e);
            // On any exception the question counts as valid, so an error never blocks moving on.
            return true;
        }
    }
}
