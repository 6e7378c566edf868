package es.zentevia.fragments;

import android.app.AlertDialog;
import android.location.LocationListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity base for the survey flow. theForm must be set before CompruebaMaxMin runs, and tag
 * labels the log entries written here.
 */
public class Flujo extends AppCompatActivity implements LocationListener {
    protected Encuesta theForm;
    protected String tag = Flujo.class.getName();

    /**
     * Comprueba que las respuestas de la página actual esten en su rango permitido.
     * Si no lo estan muestra un popup con el aviso.
     *
     * @return true si las respuestas son válidas
     */

    protected boolean CompruebaMaxMin() {
        // valido stays true unless a check fails. MaximoComp and minimpO keep the limits of the
        // most recent failing check, and descriptivo with textoDescriptivo replaces them with a
        // custom message when getDato supplies one.
        boolean valido = true;

        String MaximoComp = "";
        String minimpO = "";
        boolean descriptivo = false;
        String textoDescriptivo = "";
        try {
            //Recorro todas las preguntas.
            for (int i = 0; i < this.theForm.fields.size(); i++) {

                //Solo compruebo las preguntas de la página actual.
                if (this.theForm.fields.elementAt(i).getPage() == this.theForm.getPagina_actual()) {

                    //Variable donde meto el dato str
                    String datstr = this.theForm.fields.elementAt(i).getFormattedResult();

                    // Only visible fields are checked, and only when they are required or already
                    // hold an answer. An optional field left empty is never range-checked.
                    if (this.theForm.fields.elementAt(i).isVisible() && (this.theForm.fields.elementAt(i).isRequired() || datstr.length() > 0)) {

                        //Si NO es una pregunta númerica
                        if (!this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("numeric")) {

                            //Si es un campo de texto
                            if (this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("text")) {

                                //Si la logitud del campo dato esta entre el mínimo texto y máximo texto no hago nada
                                if (datstr.length() >= Integer.parseInt(this.theForm.fields.elementAt(i).getMintxt()) && datstr.length() <= Integer.parseInt(this.theForm.fields.elementAt(i).getMaxtxt())) {

                                } else {
                                    //Devuelvo falso
                                    valido = false;

                                    //Guardo el texto máximo.
                                    MaximoComp = this.theForm.fields.elementAt(i).getMaxtxt();

                                    //Guardo el texto mínimo.
                                    minimpO = this.theForm.fields.elementAt(i).getMintxt();

                                    if (this.theForm.fields.elementAt(i).getDato() != null && this.theForm.fields.elementAt(i).getDato().length() > 0) {

                                        if (this.theForm.fields.elementAt(i).getDato().contains("#")) {

                                            // Only the text after the first "#" is shown, ending
                                            // at a second "#" if there is one. For example,
                                            // "x#Texto" yields "Texto". A value ending in "#"
                                            // splits to one element, and index 1 throws.
                                            textoDescriptivo = this.theForm.fields.elementAt(i).getDato().split("\\#")[1];

                                        } else {
                                            textoDescriptivo = this.theForm.fields.elementAt(i).getDato();
                                        }

                                        // Any non-empty getDato makes the popup show its text
                                        // instead of the length limits.
                                        descriptivo = true;

                                    }

                                    // The first text field whose length falls outside
                                    // mintxt..maxtxt ends the field scan. Both limits are
                                    // inclusive and are parsed with Integer.parseInt.
                                    break;
                                }

                            } else {

                                //Si es una pregunta del tipo checkbox
                                if (this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("checkbox")) {

                                    //Separo los valores seleccionados.
                                    String[] temp = datstr.split("\\;");

                                    // A lone selection may carry a "|" suffix. Only the part
                                    // before it is used as the answer key, so "3|x" becomes "3".
                                    // If the key has no entry in getRespuestas, the isClean lookup
                                    // throws and the catch path runs.
                                    if (temp.length == 1) {
                                        if (temp[0].contains("|")) {
                                            temp[0] = temp[0].split("\\|")[0];
                                        }
                                    }

                                    //Si solo hay una seleccionada compruebo si tiene puesto el dato clean
                                    if (temp.length == 1 && ((Respuesta) this.theForm.fields.elementAt(i).getRespuestas().get(temp[0])).isClean()) {
                                    } else {

                                        // The selection count is the number of ";"-separated
                                        // pieces, and trailing empty pieces are dropped. For
                                        // example, "1;2;" counts 2 and "" counts 1.
                                        Integer integer = new Integer(temp.length);
                                        int seleccionadas = integer.intValue();

                                        integer = new Integer(this.theForm.fields.elementAt(i).getMin());
                                        int seleccionadasMin = integer.intValue();
                                        integer = new Integer(this.theForm.fields.elementAt(i).getMax());
                                        int seleccionadasMax = integer.intValue();

                                        //Y si el saco el tamaño de la cantidad seleccionada esta entre el min y max no pasa nada

                                        if (seleccionadas >= seleccionadasMin && seleccionadas <= seleccionadasMax) {

                                        } else {
                                            //Aqui muestro un popup indicando el mensaje y que elija el numero de opciones correspondiente
                                            valido = false;

                                            //Guardo el texto máximo.
                                            MaximoComp = this.theForm.fields.elementAt(i).getMax();

                                            //Guardo el numero mínimo de selecciones
                                            minimpO = this.theForm.fields.elementAt(i).getMin();
                                            String strMin;
                                            strMin = Integer.toString(seleccionadas - 1);

                                            break;
                                        }
                                    }

                                } else {

                                    if (this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("mltext")) {

                                        //Si tiene puestos el máximo y mímimo
                                        if (this.theForm.fields.elementAt(i).getMintxt().length() > 0 && this.theForm.fields.elementAt(i).getMaxtxt().length() > 0) {

                                            // Multi-line text answers come as "key|value" pairs
                                            // separated by ";".
                                            String[] temp = datstr.split("\\;");

                                            // String.split returns zero pieces only when datstr
                                            // consists solely of ";" characters, such as ";;".
                                            // Only that case reaches the else branch and is judged
                                            // invalid.
                                            if (temp.length > 0) {

                                                HashMap<String, String> respuestas = new HashMap<>();
                                                //recorro el array
                                                for (String res : temp) {

                                                    if (res.length() > 0) {
                                                        String[] tmp2 = res.split("\\|");
                                                        // Each piece must have the form "key|value". A piece
                                                        // with no text after "|", such as "4|", splits to
                                                        // one element, so index 1 throws and the catch path
                                                        // returns false.
                                                        respuestas.put(tmp2[0], tmp2[1]);
                                                    }
                                                }

                                                // Only answers that appear in datstr are checked. An
                                                // answer with no entry gives a null valor and is
                                                // skipped rather than treated as out of range.
                                                for (String key : this.theForm.fields.elementAt(i).getRespuestas().keySet()) {
                                                    Respuesta respuesta = this.theForm.fields.elementAt(i).getRespuestas().get(key);

                                                    String valor = respuestas.get(key);

                                                    if (valor != null) {
                                                        //Si la logitud del campo es superior al min y menor al max no hago nada
                                                        if (valor.length() >= Integer.parseInt(respuesta.getMinTxt()) && valor.length() <= Integer.parseInt(respuesta.getMaxTxt())) {

                                                        } else {
                                                            // The first answer out of range ends the answer
                                                            // loop, and the check below then ends the field
                                                            // loop.
                                                            valido = false;

                                                            //Guardo el texto máximo.
                                                            MaximoComp = respuesta.getMaxTxt();

                                                            //Guardo el texto mínimo.
                                                            minimpO = respuesta.getMinTxt();

                                                            if (this.theForm.fields.elementAt(i).getDato() != null) {
                                                                if (this.theForm.fields.elementAt(i).getDato().length() > 0) {

                                                                    // getDato holds one message per answer, separated by
                                                                    // "|". The first message that contains the answer's
                                                                    // pubrr as a substring wins, so a pubrr of "1" also
                                                                    // matches a message holding "12".
                                                                    String[] temp2 = this.theForm.fields.elementAt(i).getDato().split("\\|");

                                                                    for (int j = 0; j < temp2.length; j++) {

                                                                        String mensaje = temp2[j];

                                                                        if (mensaje.contains(respuesta.getPubrr())) {
                                                                            if (mensaje.contains("#")) {
                                                                                textoDescriptivo = mensaje.split("\\#")[1];
                                                                            } else {
                                                                                textoDescriptivo = mensaje;
                                                                            }

                                                                            break;
                                                                        }

                                                                    }

                                                                    // descriptivo is set only when a message matched, so
                                                                    // a field with no match falls back to the formatted
                                                                    // min/max text.
                                                                    if (textoDescriptivo.length() > 0) {
                                                                        descriptivo = true;
                                                                    }

                                                                }
                                                            }

                                                            break;

                                                        }
                                                    }

                                                }

                                            } else {
                                                valido = false;
                                            }

                                            // This stops the scan over fields after a multi-line
                                            // text failure, so the saved limits and message belong
                                            // to this field.
                                            if (!valido) {
                                                break;
                                            }

                                        }

                                    } else {

                                        if (this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("mlnum")) {

                                            //Si tiene puestos el máximo y mímimo
                                            if (this.theForm.fields.elementAt(i).getMintxt().length() > 0 && this.theForm.fields.elementAt(i).getMaxtxt().length() > 0) {

                                                // Multi-line numeric answers use the same
                                                // "key|value;key|value" layout as the multi-line
                                                // text answers.
                                                String[] temp = datstr.split("\\;");

                                                if (temp.length > 0) {

                                                    HashMap<String, String> respuestas = new HashMap<>();
                                                    //recorro el array
                                                    for (String res : temp) {

                                                        if (res.length() > 0) {
                                                            String[] tmp2 = res.split("\\|");
                                                            respuestas.put(tmp2[0], tmp2[1]);
                                                        }
                                                    }

                                                    for (String key : this.theForm.fields.elementAt(i).getRespuestas().keySet()) {
                                                        Respuesta respuesta = this.theForm.fields.elementAt(i).getRespuestas().get(key);

                                                        String valor = respuestas.get(key);

                                                        if (valor != null) {

                                                            // Float.parseFloat accepts only "." as the decimal
                                                            // mark, so a comma decimal such as "3,5" is
                                                            // rewritten to "3.5" first.
                                                            if (valor.contains(",")) {
                                                                valor = valor.replace(",", ".");
                                                            }

                                                            // Both limits are inclusive and are parsed as
                                                            // floats, so a limit written with a comma decimal
                                                            // throws.
                                                            if (Float.parseFloat(valor) < Float.parseFloat(respuesta.getMinTxt()) || Float.parseFloat(valor) > Float.parseFloat(respuesta.getMaxTxt())) {
                                                                valido = false;

                                                                //Guardo el texto máximo.
                                                                MaximoComp = respuesta.getMaxTxt();

                                                                //Guardo el texto mínimo.
                                                                minimpO = respuesta.getMinTxt();

                                                                if (this.theForm.fields.elementAt(i).getDato() != null) {
                                                                    if (this.theForm.fields.elementAt(i).getDato().length() > 0) {

                                                                        String[] temp2 = this.theForm.fields.elementAt(i).getDato().split("\\|");

                                                                        for (int j = 0; j < temp2.length; j++) {

                                                                            String mensaje = temp2[j];

                                                                            if (mensaje.contains(respuesta.getPubrr())) {

                                                                                if (mensaje.contains("#")) {
                                                                                    textoDescriptivo = mensaje.split("\\#")[1];
                                                                                } else {
                                                                                    textoDescriptivo = mensaje;
                                                                                }

                                                                                break;
                                                                            }

                                                                        }

                                                                        if (textoDescriptivo.length() > 0) {
                                                                            descriptivo = true;
                                                                        }

                                                                    }
                                                                }

                                                                break;
                                                            }
                                                        }

                                                    }

                                                } else {
                                                    valido = false;
                                                }

                                                // This stops the scan over fields after a multi-line
                                                // numeric failure.
                                                if (!valido) {
                                                    break;
                                                }

                                            }

                                        } else {

                                            if (this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("ordenacion")) {

                                                // Only answered responses are counted, and only
                                                // those whose pubrr is not "-1" and whose valor is
                                                // non-empty. The count is compared as a float
                                                // against min and max, with both bounds inclusive.
                                                if (this.theForm.fields.elementAt(i).getMin() != null && this.theForm.fields.elementAt(i).getMax() != null) {

                                                    if (this.theForm.fields.elementAt(i).getMin().length() > 0 && this.theForm.fields.elementAt(i).getMax().length() > 0) {

                                                        //Leo las respuestas
                                                        List<Integer> respuestas = new ArrayList<>();

                                                        for (String idrespuesta : this.theForm.fields.elementAt(i).getRespuestas().keySet()) {

                                                            Respuesta respuesta = this.theForm.fields.elementAt(i).getRespuestas().get(idrespuesta);

                                                            if (respuesta != null) {

                                                                if (respuesta.isContestada()) {

                                                                    if (!respuesta.getPubrr().equalsIgnoreCase("-1")) {

                                                                        if(respuesta.getValor() != null && respuesta.getValor().length() > 0) {
                                                                            // The parsed values go into the list, but only the
                                                                            // list size takes part in the range test. A
                                                                            // non-integer valor still throws here.
                                                                            respuestas.add(Integer.parseInt(respuesta.getValor()));
                                                                        }

                                                                    }
                                                                }
                                                            }
                                                        }

                                                        if (respuestas.size() < Float.parseFloat(this.theForm.fields.elementAt(i).getMin()) || respuestas.size() > Float.parseFloat(this.theForm.fields.elementAt(i).getMax())) {
                                                            valido = false;

                                                            //Guardo el texto máximo.
                                                            MaximoComp = this.theForm.fields.elementAt(i).getMax();

                                                            //Guardo el texto mínimo.
                                                            minimpO = this.theForm.fields.elementAt(i).getMin();
                                                        } else {
                                                            //Con la ordenación dentro del rango doy la comprobación por válida
                                                            valido = true;
                                                        }

                                                        // This break runs whether or not the count was in
                                                        // range. Once an ordering question with min and max
                                                        // is reached, no later field on the page is
                                                        // examined.
                                                        break;

                                                    }

                                                }

                                            } else {

                                                if (this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("matriz")) {

                                                    preguntas:
                                                    for (Campos_Encuesta pregunta : this.theForm.fields.elementAt(i).getPreguntasMatriz()) {

                                                        // A matrix sub-question with text limits has each
                                                        // answered response checked against that response's
                                                        // own limits, according to the sub-question's type.
                                                        // Without text limits, the number of answered
                                                        // responses is compared with the sub-question's min
                                                        // and max instead.
                                                        if (pregunta.isContestada() && pregunta.getMintxt() != null && pregunta.getMaxtxt() != null && pregunta.getMintxt().length() > 0 && pregunta.getMaxtxt().length() > 0) {

                                                            for (Respuesta respuesta : pregunta.getRespuestas().values()) {

                                                                //Comprobar que la respuesta esta respondida.
                                                                if (respuesta.isContestada() && respuesta.getValor().length() > 0) {
                                                                    //Obtener la respuesta y por lo tanto su valor
                                                                    String valor = respuesta.getValor();

                                                                    if (valor != null) {

                                                                        //Si es una pregunta númerica
                                                                        if (pregunta.getType().equalsIgnoreCase("mlnum")) {

                                                                            //Sustituyo la coma por punto para poder convertirlo a número.
                                                                            if (valor.contains(",")) {
                                                                                // The comma decimal is rewritten here for the same
                                                                                // reason as in the multi-line numeric check.
                                                                                valor = valor.replace(",", ".");
                                                                            }

                                                                            if (Float.parseFloat(valor) < Float.parseFloat(respuesta.getMinTxt()) || Float.parseFloat(valor) > Float.parseFloat(respuesta.getMaxTxt())) {
                                                                                valido = false;

                                                                                //Guardo el texto máximo.

                                                                                MaximoComp = respuesta.getMaxTxt();

                                                                                //Guardo el texto mínimo.
                                                                                minimpO = respuesta.getMinTxt();

                                                                                // The labelled break leaves only the matrix loop.
                                                                                // The field loop then carries on to later fields on
                                                                                // the page.
                                                                                break preguntas;
                                                                            }

                                                                        } else {

                                                                            //Si es una pregunta de texto.
                                                                            if (pregunta.getType().equalsIgnoreCase("mltext")) {

                                                                                if (valor.length() >= Integer.parseInt(respuesta.getMinTxt()) && valor.length() <= Integer.parseInt(respuesta.getMaxTxt())) {
                                                                                    //No hago nada
                                                                                } else {
                                                                                    valido = false;

                                                                                    //Guardo el texto máximo.

                                                                                    MaximoComp = respuesta.getMaxTxt();

                                                                                    //Guardo el texto mínimo.
                                                                                    minimpO = respuesta.getMinTxt();

                                                                                    break preguntas;
                                                                                }

                                                                            }

                                                                        }

                                                                    }

                                                                }
                                                            }

                                                        } else {

                                                            //NO tiene mintxt_y_maxtxt

                                                            if (pregunta.isContestada() && pregunta.getMin() != null && pregunta.getMax() != null) {

                                                                if (pregunta.getMin().length() > 0 && pregunta.getMax().length() > 0) {

                                                                    //Recorro las respuestas para saber las que estan contestadas

                                                                    int contestadas = 0;

                                                                    // Every response marked answered is counted,
                                                                    // whatever its value.
                                                                    for (Respuesta respuesta : pregunta.getRespuestas().values()) {
                                                                        if (respuesta.isContestada()) {
                                                                            contestadas++;
                                                                        }
                                                                    }

                                                                    //Compruebo contra min y max
                                                                    if (contestadas >= Integer.valueOf(pregunta.getMin()) && contestadas <= Integer.valueOf(pregunta.getMax())) {
                                                                        //No hago nada, todo parece correcto.
                                                                    } else {
                                                                        //Aqui muestro un popup indicando el mensaje y que elija el numero de opciones correspondiente
                                                                        valido = false;

                                                                        //Guardo el texto máximo.
                                                                        MaximoComp = pregunta.getMax();

                                                                        //Guardo el mínimo.
                                                                        minimpO = pregunta.getMin();

                                                                        // This break leaves the loop over sub-questions, not
                                                                        // the loop over form fields.
                                                                        break;
                                                                    }
                                                                }

                                                            }

                                                        }
                                                    }
                                                }

                                            }

                                        }
                                    }

                                }

                            }

                        } else {
                            //Si es una pregunta númerica
                            //Verifico si tiene . o ,
                            if (datstr.contains(",")) {
                                datstr = datstr.replace(",", ".");
                            }

                            //Obtengo el valor y lo comparo con los valores min y max
                            Float temp = Float.valueOf(datstr);

                            // A required numeric field with an empty or non-numeric answer makes
                            // Float.valueOf throw. Such input always ends in the catch popup with
                            // false. Both bounds are inclusive.
                            if (temp < Float.valueOf(this.theForm.fields.elementAt(i).getMintxt()) || temp > Float.valueOf(this.theForm.fields.elementAt(i).getMaxtxt())) {
                                //Devuelvo falso
                                valido = false;

                                //Guardo el maximo y minimo
                                MaximoComp = this.theForm.fields.elementAt(i).getMaxtxt();
                                minimpO = this.theForm.fields.elementAt(i).getMintxt();


                                // A numeric field out of range uses the same getDato message rule
                                // as a text field.
                                if (this.theForm.fields.elementAt(i).getDato() != null && this.theForm.fields.elementAt(i).getDato().length() > 0) {

                                    if (this.theForm.fields.elementAt(i).getDato().contains("#")) {

                                        textoDescriptivo = this.theForm.fields.elementAt(i).getDato().split("\\#")[1];

                                    } else {
                                        textoDescriptivo = this.theForm.fields.elementAt(i).getDato();
                                    }

                                    descriptivo = true;

                                }

                                break;
                            }
                        }

                    }


                } else {

                    //Al llegar a una pregunta real de una página posterior termino la comprobación.
                    if (this.theForm.fields.elementAt(i).getPage() > this.theForm.getPagina_actual()) {

                        // The scan assumes fields are ordered by page. Fields on earlier pages are
                        // passed over, and fields on a later page of type cierre, grupo, salto or
                        // dummy do not end it. The first later-page field of any other type ends
                        // the loop.
                        if (!this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("cierre") && !this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("grupo") && !this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("salto") && !this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("dummy")) {
                            break;
                        }

                    }

                }

            }

            // Final copies let the anonymous Runnable capture the limits saved when the scan
            // finished.
            final String finalminpO1 = minimpO;
            final String finalmss1 = MaximoComp;

            if (valido) {
                return valido;
            } else {
                //Muestro un popup indicando el error
                final boolean finalDescriptivo = descriptivo;
                final String finalMuestroMensaje = textoDescriptivo;

                // The dialog is built on the UI thread, so this method can be called from any
                // thread. The method returns false right away, without waiting for the user to
                // dismiss the dialog.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        //Muestro un popup con el aviso
                        final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();

                        // Inflo el formato
                        LayoutInflater inflater = getLayoutInflater();
                        View myview = inflater.inflate(R.layout.popuptxtencuesta, null);

                        // Inserto el formato
                        alert.setView(myview);

                        // Fuerzo el fondo inverso
                        alert.setInverseBackgroundForced(true);

                        // Pongo la imagen del titulo
                        alert.setIcon(R.drawable.icon);

                        // Titulo
                        alert.setTitle(R.string.app_name);

                        // The dialog cannot be dismissed with back or an outside touch, so only
                        // the OK button closes it.
                        alert.setCancelable(false);

                        TextView texto = (TextView) myview.findViewById(R.id.TextView01);


                        // A descriptive message taken from getDato is preferred. Otherwise
                        // popup_comp_maxmin is filled with the minimum first and the maximum
                        // second.
                        if (finalDescriptivo && finalMuestroMensaje.length() > 0) {
                            texto.setText(finalMuestroMensaje);
                        } else {
                            texto.setText(String.format(getResources().getString(R.string.popup_comp_maxmin), finalminpO1, finalmss1));
                        }


                        // Botones
                        Button okBtn = (Button) myview.findViewById(R.id.Button01);

                        // Ok
                        okBtn.setText(getText(R.string.btn_ok));
                        // Pongo el HandleEvent
                        okBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                alert.cancel();

                            }
                        });


                        //Fuentes
                        setTypeFaceText(texto);
                        setTypeFaceButton(okBtn);
                        setTypeFaceAlertTittle(alert);


                        //Lo muestro
                        alert.show();
                    }

                });

            }

        } catch (Exception e) {
            // Any exception thrown during validation ends up here, such as a bad number, a missing
            // answer key or a short split. The generic min/max popup is shown with whatever limits
            // were saved before the failure, which may still be empty strings.
            Log.e(tag, "Error comprobando los max y min:" + e.getMessage());

            //Muestro un popup indicando el error

            final String finalmss = MaximoComp;
            final String finalminpO = minimpO;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    //Muestro un popup con el aviso
                    final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();

                    // Inflo el formato
                    LayoutInflater inflater = getLayoutInflater();
                    View myview = inflater.inflate(R.layout.popuptxtencuesta, null);

                    // Inserto el formato
                    alert.setView(myview);

                    // Fuerzo el fondo inverso
                    alert.setInverseBackgroundForced(true);

                    // Pongo la imagen del titulo
                    alert.setIcon(R.drawable.icon);

                    // Titulo
                    alert.setTitle(R.string.app_name);

                    alert.setCancelable(false);

                    TextView texto = (TextView) myview.findViewById(R.id.TextView01);


                    texto.setText(String.format(getResources().getString(R.string.popup_comp_maxmin), finalminpO, finalmss));


                    // Botones
                    Button okBtn = (Button) myview.findViewById(R.id.Button01);

                    // Ok
                    okBtn.setText(getText(R.string.btn_ok));
                    // Pongo el HandleEvent
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            alert.cancel();

                        }
                    });


                    //Fuentes
                    setTypeFaceText(texto);
                    setTypeFaceButton(okBtn);
                    setTypeFaceAlertTittle(alert);


                    //Lo muestro
                    alert.show();
                }

            });

            e.printStackTrace();
            // A validation that throws is always reported as invalid.
            return false;
        }

        // This is reached only when valido is false, because the valid case has already returned
        // above.
        return valido;
    }

}
