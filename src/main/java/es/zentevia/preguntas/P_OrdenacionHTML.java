/*
 * Builds the HTML for a ranking question, in which every position from 1 up to the number of
 * visible answers (capped by the field's max) gets its own select listing each visible answer. The
 * constructor first restores saved answers through setValue, then orders the answers once and
 * caches that order on the Campos_Encuesta with setRespsOrdenadas/setOrdenado, so later builds and
 * getValue reuse it. getValue writes the answered options as id|position; pairs in the format
 * setValue parses. The final markup is wrapped by the field's formarHTML and read back with
 * getHtml.
 */
package es.zentevia.preguntas;

import android.text.TextUtils;
import android.util.Log;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.utilidades.RespuestaComparable;
import es.zentevia.utilidades.RespuestaComparableValor;
import es.zentevia.utilidades.RespuestaOrden;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class P_OrdenacionHTML {
    private static String tag = "es.zentevia.preguntas.P_OrdenacionHTML";

    private Campos_Encuesta campo;
    private P_GeneradorHTML_JS genHTML_JS = new P_GeneradorHTML_JS();	//Clase que genera el HTML y javascript de la pregunta
    private String html;	//HTML de la pregunta
    private String script;	//Scripts necesarios para el funcionamiento de varias preguntas
    private String value;	//Cadena con la respuesta a la pregunta para guardar en BD.

    /**
     * storageRespuestas must be non-null because its length is read; numero is only passed on to
     * formarHTML. If the field is not visible, html stays empty and no script is built.
     */
    public P_OrdenacionHTML(String numero, Campos_Encuesta campo, String storageRespuestas){

        Log.d(tag, "P_OrdenacionHTML "+storageRespuestas);
        html = "";
        this.campo = campo;

        if(campo.isVisible()){
            // Saved answers are restored before the loops below, so the isContestada and getValor
            // values they read already reflect storage.
            if(storageRespuestas.length()>0){
                setValue(storageRespuestas);
            }
            List<Respuesta> respOrdenada;

            // Ordering is done only once per field: an explicit getOrdenrespuestas order wins
            // through RespuestaOrden, otherwise RespuestaComparable sorts. The flag then keeps
            // later calls from reshuffling.
            if(!campo.isOrdenado())
            {
                respOrdenada = new ArrayList<>(campo.getRespuestas().values());
                if(campo.getOrdenrespuestas() != null){
                    RespuestaOrden orden = new RespuestaOrden();
                    respOrdenada = orden.reordenar(respOrdenada, campo.getOrdenrespuestas());
                }
                else
                    Collections.sort(respOrdenada, new RespuestaComparable());
                campo.setRespsOrdenadas(respOrdenada);
                campo.setOrdenado(true);
            }else
                respOrdenada = campo.getRespsOrdenadas();

            String opciones;
            // c counts visible answers whose id is not "-1" and becomes the number of select rows;
            // contestada records whether any visible answer was already answered.
            int c = 0;
            boolean contestada = false;
            // Maps answer id to its stored position; parseInt throws NumberFormatException if an
            // answered option's valor is not an integer.
            HashMap <String,Integer>mapEnabled = new HashMap<String,Integer>();

            for (Respuesta resp: respOrdenada ){
                Log.d(tag, "Respuesta "+resp.getPubrr()+" visible "+resp.isVisible()+" contestada "+resp.isContestada());
                // Hidden answers lose their answered flag, so neither the rows below nor getValue
                // treat them as chosen.
                if (resp.isVisible())
                {
                    if(!resp.getPubrr().equalsIgnoreCase("-1")){
                        c++;
                    }
                    if(resp.isContestada()){
                        mapEnabled.put(resp.getPubrr(), Integer.parseInt(resp.getValor()) );
                        Log.i(tag, "Disabled "+resp.getPubrr()+" valor "+resp.getValor());
                        contestada = true;
                    }
                }
                else resp.setContestada(false);
            }

            //Generamos las multimedias de la pregunta
            String multimedia = "";
            // Only video, image and audio formats produce markup; other formats are skipped, and
            // the wrapping div is added only when the list is non-empty.
            if (campo.multimediaP.size() > 0 ){
                String img = "";
                for (int j = 0; j < campo.multimediaP.size(); j++) {
                    Multimedia mult = campo.multimediaP.get(j);
                    if (mult.getFormato().equalsIgnoreCase("video")) {//VIDEO
                        P_MultimediaVideoHTML htmlVideo = new P_MultimediaVideoHTML(mult.getUrlLocal());
                        img += htmlVideo.getHtml();
                    }else{
                        if (mult.getFormato().equalsIgnoreCase("image")) {//IMAGEN
                            P_MultimediaImagenHTML htmlImagen = new P_MultimediaImagenHTML(mult.getUrlLocal());
                            img += htmlImagen.getHtml();
                        }else {
                            if(mult.getFormato().equalsIgnoreCase("audio")){
                                P_MultimediaAudioHTML htmlAudio = new P_MultimediaAudioHTML(mult.getUrlLocal(), Integer.toString(campo.getPubpr()), "");
                                img += htmlAudio.getHtml();
                            }
                        }
                    }
                }
                multimedia = "<div class=\"span12 fotoMult\">" + img + "</div>";
            }
            String required = "wellNoOb";
            if(campo.isRequired())
                required = "wellOb";

            Log.d(tag, "Max "+c);
            // With 5 visible answers and max "3", c becomes 3 and only three rows are built; a
            // null or empty max, or one at or above c, leaves c unchanged.
            if (campo.getMax()!=null && campo.getMax().length()>0 && c > Integer.parseInt(campo.getMax())) {
                c = Integer.parseInt(campo.getMax());
            }

            opciones = "";
            // Row j stands for position j+1, and every option in it carries value j+1, so the
            // chosen option names which answer takes that position.
            for (int j = 0; j < c; j++) {
                //Creamos el popup
                Iterator<Respuesta> it = campo.getRespsOrdenadas().iterator();
                List <String> labels = new ArrayList<>();
                // i is reset for each row, so when nothing is answered the first visible option is
                // preselected in every row.
                int i = 0;
                opciones = "";

                while (it.hasNext()) {
                    Respuesta resp = it.next();
                    if (resp.isVisible()) {
                        Log.d(tag, "Resp " + resp.getPubrr() + " " + resp.isContestada());
                        if (resp.isContestada()) {
                            String disabledStr = "";
                            if (mapEnabled.get(resp.getPubrr()) != null) {
                                int disabled = mapEnabled.get(resp.getPubrr());
                                // An answered option is disabled in every row except the one
                                // matching its stored position. For example, answer 7 stored at 2
                                // is enabled in row 2 and disabled in rows 1 and 3. The check
                                // parses the id, so a non-numeric id throws here.
                                if (disabled != j+ 1 && Integer.parseInt(resp.getPubrr()) != -1) {
                                    Log.i(tag, "Disabled " + resp.getPubrr() + " valor " + (j + 1));
                                    disabledStr = "disabled";
                                }
                            }
                            Log.i(tag, "pos " + (j + 1) + " Contestada " + resp.getLabel() + " valor " + resp.getValor());
                            // The answered option is preselected only in the row whose position
                            // equals its stored valor.
                            if ((j + 1) == Integer.parseInt(resp.getValor())) {
                                Log.i(tag, "posicion " + (j + 1) + " resp " + resp.getLabel() + " valor " + Integer.parseInt(resp.getValor()));
                                opciones += "<option value=\"" + (j + 1) + "\" selected=\"selected\" id=\"" + resp.getPubrr() + "\" class=\"respuestas\" " + disabledStr + ">" + resp.getLabel() + "</option>";
                            } else
                                opciones += "<option value=\"" + (j + 1) + "\" id=\"" + resp.getPubrr() + "\" class=\"respuestas\" " + disabledStr + ">" + resp.getLabel() + "</option>";
                        } else {
                            // Once any answer is answered, no unanswered option is preselected, so
                            // rows without a stored answer show no explicit selection.
                            if (i == 0 && !contestada) {
                                opciones += "<option value=\"" + (j + 1) + "\" selected=\"selected\" id=\"" + resp.getPubrr() + "\" class=\"respuestas\">" + resp.getLabel() + "</option>";
                                i++;
                            } else
                                opciones += "<option value=\"" + (j + 1) + "\" id=\"" + resp.getPubrr() + "\" class=\"respuestas\">" + resp.getLabel() + "</option>";
                        }
                        labels.add(resp.getLabel());
                    }
                }
                html += "<div class=\"row-fluid respuestas plantilla1_respuestas\" style=\"margin-top: 10px;\">";
                // Each select gets the id n<position>-<pubpr>, while all rows share the question's
                // pubpr as their name.
                html += "<div class=\"\">" + (j + 1) + ".-<select id=\"n" + (j + 1) + "-" + campo.getPubpr() + "\" name=\"" + campo.getPubpr() + "\" class=\"inputs respuestas span12 ordenacion\" onChange=\"getValue(this.id, this.selectedIndex)\" >" + opciones + "</select></div>";

                //Cuando aparezca otros, campo de texto
                for (Respuesta resp : campo.getRespsOrdenadas()) {
                    // This loop runs once per row, so each visible "otros" answer adds a text
                    // input after every select, shown only when it is answered. The text is
                    // HTML-encoded before it goes into the value attribute.
                    if (resp.isVisible()) {
                        String display = "";
                        if (resp.isContestada())
                            display = "display:block";
                        else
                            display = "display:none";
                        if (resp.isOtros()) {
                            html += "<div class=\"row-fluid\" style=\"margin-top: 10px;" + display + "\">" +
                                    "<div class=\"span9\"><input type=\"text\" id=\"t-" + resp.getPubrr() + "\" name=\"" + resp.getPubpr() + "\" value=\"" + TextUtils.htmlEncode(String.valueOf(resp.getTextoOtros())) + "\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" style=\"" + display + "\"/></div></div>";
                        }
                    }
                }
                // script is reassigned on every row, so it ends up holding the popup built from
                // the last row's labels.
                script = genHTML_JS.genPopUpList(Integer.toString(campo.getPubpr()), "", labels);
            }
            html = campo.formarHTML(campo.getTitulo(), required, numero, "", html, multimedia);

        }
    }


    /**
     * Devuelve una cadena con las respuestas contestadas separadas por ;
     * idrespuesta|valor (1|valor1;2|valor2;...)
     * @return cadena con las respuestas de la pregunta
     */
    public String getValue(){
        // Returns an empty string when the field is hidden or nothing qualifies; otherwise each
        // entry ends with ";", e.g. "4|1;9|2;".
        String results = "";
        List <Respuesta>respOrdenada;
        if (this.campo.isVisible()) {
            // For an answered field every answer is re-sorted with RespuestaComparableValor;
            // otherwise the cached display order is used and, if needed, created exactly as in the
            // constructor.
            if(this.campo.isContestada()){
                respOrdenada = new ArrayList<>(this.campo.getRespuestas().values());
                Collections.sort(respOrdenada, new RespuestaComparableValor());
            }
            else{
                if(!this.campo.isOrdenado())
                {
                    respOrdenada = new ArrayList<>(this.campo.getRespuestas().values());
                    if(this.campo.getOrdenrespuestas() != null){
                        RespuestaOrden orden = new RespuestaOrden();
                        respOrdenada = orden.reordenar(respOrdenada, campo.getOrdenrespuestas());
                    }
                    else
                        Collections.sort(respOrdenada, new RespuestaComparable());

                    this.campo.setRespsOrdenadas(respOrdenada);
                    this.campo.setOrdenado(true);
                }else respOrdenada = this.campo.getRespsOrdenadas();
            }

			/* Adquirimos los valores del los spinner en su orden*/
            for(int i = 0; i < respOrdenada.size(); i++){
                Respuesta resp = respOrdenada.get(i);

                // Skips hidden, unanswered and "-1" answers, matching the ones counted as rows in
                // the constructor.
                if(resp.isVisible() && resp.isContestada() && !resp.getPubrr().equalsIgnoreCase("-1"))
                    results += resp.getPubrr()+"|"+resp.getValor()+";";	//id | valor de la respuesta
            }

        }
        return results;
    }

    /**
     * Establecer las respuestas
     * id;id2 o id|posicion;id2|posicion2, como los escribe getValue.
     * @param value
     */
    public void setValue(String value){
        // String.split drops trailing empty pieces, so a trailing ";" from getValue adds no entry,
        // and ids not found in getRespuestas are ignored.
        String partes [] = value.split("\\;");
        for(String s: partes){
            if (s.contains("|")) {
                String campos[] = s.split("\\|");

                Respuesta r = this.campo.getRespuestas().get(campos[0]);
                if (r!= null) {
                    // For "4|2", answer 4 gets valor "2" and the same text in textoOtros. For
                    // "4|", split leaves only ["4"], so valor falls back to the id "4" and
                    // textoOtros is left untouched.
                    r.setValor(campos.length > 1 ? campos[1] : campos[0]);
                    r.setContestada(true);
                    if(campos.length > 1){
                        r.setTextoOtros(campos[1]);
                    }
                }
            }
            else{
                // A bare id with no position stores the id itself as valor.
                Respuesta r = this.campo.getRespuestas().get(s);
                if (r!= null) {
                    r.setValor(s);
                    r.setContestada(true);
                }
            }
        }
    }

    public String getHtml(){
        return html;
    }

    public void setHtml(String html){
        this.html = html;
    }
}
