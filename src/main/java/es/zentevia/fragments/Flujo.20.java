package es.zentevia.fragments;
import android.location.LocationListener;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.estructura.Busqueda;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.utilidades.Utilidades;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity that receives answer values for the questions of the current page and redraws the form
 * through DisplayForm when a question requires it.
 */
public class Flujo extends AppCompatActivity implements LocationListener {
    protected String tag = Flujo.class.getName();
    protected boolean isDebug;


	/**
	 * Questions of the page being shown. setValue looks up incoming ids only in these.
	 */
	protected ArrayList<Campos_Encuesta> preguntasPagActual;
    /**
     * When set, the next matched barcode answer redraws the form even without a trigger, and
     * idFoto is then reset to null.
     */
    protected String idFoto = null;


	// Stores the value received for the answer idResp in the questions of the current page
	// and refreshes the form when the question requires it.
	// An id with the "t-" prefix carries the text of an "other" option.
	public void setValue(String idResp, String valueResp) {
        // preguntasPagActual must be set before any call, because this log reads its size before
        // idResp is checked for null.
        Log.d(tag,"id: "+ idResp + " value: "+ valueResp + " - "+ preguntasPagActual.size());

        Utilidades _u=new Utilidades();

        // stays set for the rest of the call once an id with the "t-" prefix arrives
        int device = 0;
        // A null id is ignored.
        if (idResp != null){
            // When idResp is set, valueResp must be non-null because it is read here. A value like
            // "a&nbsp;b" is stored as "a b".
            if (valueResp.contains("&nbsp;")){
                valueResp = valueResp.replace("&nbsp;", " ");
            }
            // Every question on the page is checked against the same id, so one call can update
            // and redraw several questions. Some branches rewrite idResp and device ("t-"
            // stripping, label lookup, ordering split), and the rewritten values carry over to the
            // questions checked after them.
            for (int i=0; i<preguntasPagActual.size(); i++) {
                Campos_Encuesta ce =preguntasPagActual.get(i);

                // Ids containing "|" address a matrix cell and are handled only by matrix
                // questions in the else branch below.
                if (!idResp.contains("|")){
                    if (ce.getType().equalsIgnoreCase("text") || ce.getType().equalsIgnoreCase("numeric")) {
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp!=null){
                            // A null value leaves the answer unchanged, but a trigger still
                            // redraws.
                            if (valueResp!= null) {
                                ce.setContestada(true);
                                resp.setValor(valueResp);
                                resp.setContestada(true);
                            }
                            if (ce.isTrigger()) {
                                Log.d(tag, "Text:Trigger:DisplayForm");
                                if (isDebug) {
                                    initDebugStrs();
                                }
                                DisplayForm();
                            }

                        }

                    } else if (ce.getType().equalsIgnoreCase("mltext") || ce.getType().equalsIgnoreCase("mlnum")) {
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp!=null){
                            if (valueResp != null) {
                                // An empty value clears this answer. The question stays answered
                                // only while some other answer of it is still answered.
                                if (valueResp.length() <= 0){
                                    resp.setValor(valueResp);
                                    resp.setContestada(false);
                                    // Comprobamos que alguna otra respuesta está contestada
                                    boolean hayContestada = false;
                                    for (Respuesta otraResp : ce.getRespuestas().values()){
                                        if (otraResp != null){
                                            if (otraResp.isContestada()){
                                                hayContestada = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (hayContestada == false){
                                        ce.setContestada(false);
                                    } else {
                                        ce.setContestada(true);
                                    }
                                } else {
                                    ce.setContestada(true);
                                    resp.setValor(valueResp);
                                    resp.setContestada(true);
                                    Log.d(tag, "RespTexto:" + resp.toString());
                                }
                            }

                            if (ce.isTrigger()) {
                                if (isDebug) {
                                    initDebugStrs();
                                }
                                Log.d(tag, "Trigger:DisplayForm ML " + ce.getPubpr());
                                DisplayForm();
                            }

                        }
                    }else if (ce.getType().equalsIgnoreCase("datepicker")) {
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp!=null){
                            if (valueResp!= null) {
                                ce.setContestada(true);
                                resp.setValor(valueResp);
                                resp.setContestada(true);
                            }

                            // Date and countdown questions redraw on every matched id, whether or
                            // not they are triggers.
                            Log.d(tag, "datepicker:Trigger:DisplayForm");
                            DisplayForm();

                        }
                    } else if (ce.getType().equalsIgnoreCase("countdown")) {
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp!=null){
                            if (valueResp!= null) {
                                ce.setContestada(true);
                                resp.setValor(valueResp);
                                resp.setContestada(true);
                            }

                            Log.d(tag, "countdown:Trigger:DisplayForm");
                            DisplayForm();

                        }
                    } else if (ce.getType().equalsIgnoreCase("barcode")) {
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp!=null){
                            if (valueResp!= null) {
                                ce.setContestada(true);
                                resp.setValor(valueResp);
                                resp.setContestada(true);
                            }

                            // tambien podemos llegar con una Photo
                            if (ce.isTrigger() || idFoto != null){
                                Log.d(tag, "barcode:Trigger:DisplayForm");
                                DisplayForm();

                                // reseteamos
                                idFoto = null;
                            }
                        }

                    } else if (ce.getType().equalsIgnoreCase("ordenacion")) {
                        // valueResp llega como "etiqueta#valor"
                        String[] info = valueResp.split("\\#");
                        valueResp = info[0];
                        // Without a "#" in the value, nothing is stored for this question. Only
                        // the label is left in valueResp for the lookup below.
                        if (info.length > 1){
                            String value = info[1];

                            //ejemplo idresp --> -1-10
                            if (idResp.contains("-")){
                                // The answer id is the middle field: "-1-10" splits into "", "1"
                                // and "10", and "1" is kept.
                                String[] idpair = idResp.split("\\-");
                                idResp = idpair[1];
                            }

                            List<Integer> listaOrdenada = new ArrayList<Integer>();
                            if (device == 0 && idResp != null) {
                                Log.d(tag, "ce.getPubpr() == Integer.parseInt(idresp)");
                                if (_u.isNumeric(idResp)) {
                                    // The label lookup runs only when idResp equals this
                                    // question's own id; otherwise idResp is used directly as the
                                    // answer key. There is no break, so the loop still collects
                                    // every answered position, and the last label match wins.
                                    if (ce.getPubpr() == Integer.parseInt(idResp)) {
                                        Log.d(tag, "Despues ce.getPubpr() == Integer.parseInt(idresp)");
                                        for (String key : ce.getRespuestas().keySet()) {
                                            Respuesta resp = (Respuesta) ce.getRespuestas().get(key);
                                            if (resp != null) {
                                                if (resp.getLabel().equalsIgnoreCase(valueResp)) {
                                                    idResp = resp.getPubrr();
                                                }

                                                // comprobamos los valores ordenados de las respuestas ya contestadas
                                                // para que la respuesta no sea mas alta que el valor ordenado anterior + 1
                                                if (resp.isContestada() && !resp.getPubrr().equalsIgnoreCase("-1") && resp.getValor() != null) {
                                                    if (resp.getValor().length() > 0)
                                                        listaOrdenada.add(Integer.parseInt(resp.getValor()));
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            Collections.sort(listaOrdenada);
                            int maxvalpos = -1;
                            // Finds the end of the gap-free run of positions starting at 0, and
                            // tolerates duplicates. For example, [0,1,3] gives 1 and [0,0,1] gives
                            // 1. [1,2] gives -1 because 0 is missing, and an empty list also
                            // leaves -1.
                            for (int j = 0; j < listaOrdenada.size(); j++) {
                                if ((maxvalpos + 1) < listaOrdenada.get(j)) {
                                    break; // found a gap!
                                } else {
                                    if (maxvalpos < listaOrdenada.get(j)) {
                                        maxvalpos = listaOrdenada.get(j);
                                    }
                                }
                            }

                            Log.d(tag, "idresp " + idResp + " valor " + value + " maxVal " + maxvalpos);

                            Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                            if (resp != null){
                                Log.d(tag, "t- resp != null");

                                // A position more than one past the run is pulled back to the next
                                // free slot. With the run ending at 1, "5" becomes "2" while "2"
                                // is kept. With no run, any value above 0 becomes "0".
                                if ((Integer.parseInt(value)-1) > maxvalpos) {

                                    if (maxvalpos == -1) {
                                        value = "0";
                                    } else if (listaOrdenada.size() == 0) {
                                        value = Integer.toString(maxvalpos);
                                    } else {
                                        value = Integer.toString(maxvalpos + 1);
                                    }
                                }

                                // recorrer respuestas y mirar cual tiene el mismo valor
                                for (Respuesta otraRadio : ce.getRespuestas().values()){

                                    if (otraRadio != null){
                                        if (!otraRadio.getPubrr().equalsIgnoreCase(idResp)){
                                            if (otraRadio.isContestada()){
                                                //apagar la otra debido a que tiene el mismo valor
                                                if (otraRadio.getValor().equalsIgnoreCase(value)){
                                                    otraRadio.setContestada(false);
                                                }
                                            }
                                        }
                                    }
                                }

                                ce.setContestada(true);
                                resp.setValor(value);
                                resp.setContestada(true);

                                if (resp.isOtros()){
                                    if (device != 0 && valueResp != null){
                                        resp.setTextoOtros(valueResp);
                                    }
                                }

                                // Ordering questions redraw on every stored position, whether or
                                // not they are triggers.
                                if (device == 0) {
                                    Log.d(tag, "Choice:DisplayForm");
                                    if (isDebug) {
                                        initDebugStrs();
                                    }
                                    DisplayForm();
                                }
                            }
                        }

                    }
                    else if (ce.getType().equalsIgnoreCase("photography")) {

                        String idResp2 = idResp;
                        // The prefix is stripped only for the lookup. idResp keeps "t-" and device
                        // is left unchanged, so later questions still see the original id.
                        if (idResp.contains("t-")){
                            idResp2 = idResp.replace("t-", "");
                        }

                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp2);
                        if (resp != null){

                            // A null value stores nothing, but the redraw below still happens.
                            if (valueResp!= null) {
                                ce.setContestada(true);
                                resp.setValor(valueResp);
                                resp.setContestada(true);
                            }
                            // con las plantillas 2 y 4 no se refresca la pagina tras tomar una foto
                            if (!ce.getPlantillapreg().equalsIgnoreCase("2") && !ce.getPlantillapreg().equalsIgnoreCase("4")){
                                if (isDebug) {
                                    initDebugStrs();
                                }
                                DisplayForm();
                            }
                        } else {
                            Log.d(tag, "Photo resp == null");
                        }
                    } else if (ce.getType().equalsIgnoreCase("groupbutton")) {

                        // Stripping "t-" also sets device for the rest of the call, so later
                        // questions on the page see the stripped id and skip their redraws.
                        // replace removes every "t-", not only a leading one.
                        if (idResp.contains("t-")){
                            idResp = idResp.replace("t-", "");
                            device = 1;
                        }
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp!=null){
                            // recorrer respuestas y dar el valor contestado al correcto y no contestada al resto
                            for (Respuesta otraResp : ce.getRespuestas().values()){
                                if (otraResp != null){
                                    if (!otraResp.getPubrr().equalsIgnoreCase(idResp)){
                                        ce.setContestada(true);
                                        otraResp.setContestada(false);
                                    } else {// marcada
                                        if (idResp!= null) {
                                            ce.setContestada(true);
                                            otraResp.setValor(idResp);
                                            otraResp.setContestada(true);
                                            if (otraResp.isOtros()){
                                                if (device != 0 && valueResp != null){
                                                    otraResp.setTextoOtros(valueResp);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Text for an "other" option (device 1) only updates textoOtros, so
                            // typing does not rebuild the form.
                            if (ce.isTrigger() && device == 0) {
                                if (isDebug) {
                                    initDebugStrs();
                                }
                                Log.d(tag, "Radio:Trigger:DisplayForm");
                                DisplayForm();
                            }
                        }
                    } else if (ce.getType().equalsIgnoreCase("autocomplete")) {
                        if (idResp.contains("t-")){
                            idResp = idResp.replace("t-", "");
                            device = 1;
                        }
                        Log.d(tag, "Resps autocomple " + ce.getRespuestas().size());
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp != null){
                            Log.d(tag, "t- resp != null");
                            // recorrer respuestas y dar el valor contestado al correcto y no contestada al resto
                            for (Respuesta otraRadio : ce.getRespuestas().values()){
                                if (otraRadio != null){
                                    if (!otraRadio.getPubrr().equalsIgnoreCase(idResp)){
                                        ce.setContestada(true);
                                        otraRadio.setContestada(false);
                                    } else {// marcada
                                        if (idResp!= null) {
                                            ce.setContestada(true);
                                            otraRadio.setValor(idResp);
                                            otraRadio.setContestada(true);
                                            if (otraRadio.isOtros()){
                                                if (device != 0 && valueResp != null){
                                                    otraRadio.setTextoOtros(valueResp);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (ce.isTrigger() && device == 0) {
                                if (isDebug) {
                                    initDebugStrs();
                                }
                                Log.d(tag, "Autocomplete:Trigger:DisplayForm");
                                DisplayForm();
                            }

                        }
                    } else if (ce.getType().equalsIgnoreCase("choice")) {
                        if (idResp.contains("t-")){
                            idResp = idResp.replace("t-", "");
                            device = 1;
                        }

                        // If any answer is an "other" option, a selection redraws even when the
                        // question is not a trigger, so the form can react to it.
                        boolean otros=false;
                        for (Respuesta otrasResps : ce.getRespuestas().values()){
                            if (otrasResps.isOtros()){
                                otros=true;
                                break;
                            }
                        }

                        // si idResp es el id de la pregunta, valueResp trae la etiqueta de la respuesta: buscamos su id
                        if (device == 0 && idResp != null) {
                            if (_u.isNumeric(idResp)) {
                                if (ce.getPubpr() == Integer.parseInt(idResp)) {
                                    for (String key : ce.getRespuestas().keySet()) {
                                        Respuesta otraRadio = (Respuesta) ce.getRespuestas().get(key);
                                        if (otraRadio != null) {
                                            // The first case-insensitive label match wins. If no
                                            // label matches, idResp stays the question id and is
                                            // then looked up as an answer key.
                                            if (otraRadio.getLabel().equalsIgnoreCase(valueResp)) {
                                                idResp = otraRadio.getPubrr();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);

                        if (resp != null){

                            // recorrer respuestas y dar el valor contestado al correcto y no contestada al resto
                            for (Respuesta otraRadio : ce.getRespuestas().values()){
                                if (otraRadio != null){
                                    if (!otraRadio.getPubrr().equalsIgnoreCase(idResp)){
                                        ce.setContestada(true);
                                        otraRadio.setContestada(false);
                                    } else {// marcada
                                        if (idResp!= null) {
                                            ce.setContestada(true);
                                            otraRadio.setValor(idResp);
                                            otraRadio.setContestada(true);

                                            if (otraRadio.isOtros()){
                                                if (device != 0 && valueResp != null){
                                                    otraRadio.setTextoOtros(valueResp);
                                                }
                                            }
                                        }
                                    }

                                }
                            }

                            if (ce.isTrigger() && device == 0) {
                                if (isDebug) {
                                    initDebugStrs();
                                }
                                Log.d(tag, "Choice:DisplayForm");
                                DisplayForm();
                            } else if (otros && device == 0){
                                Log.d(tag, "Choice:DisplayForm2");
                                DisplayForm();
                            }

                        }
                    } else if (ce.getType().equalsIgnoreCase("checkbox")) {

                        if (idResp.contains("t-")) {
                            idResp = idResp.replace("t-", "");
                            device = 1;
                        }
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp != null) {

                            // The value is set to the id before the toggle, so it is written even
                            // when the click unmarks the answer.
                            resp.setValor(idResp);
                            // un segundo clic desmarca una respuesta contestada que no es clean
                            if (resp.isContestada() && !resp.isClean() && device == 0) {
                                // A text update for "other" (device 1) never unmarks. The question
                                // stays marked answered even when this unmarks its last answer.
                                ce.setContestada(true);
                                resp.setContestada(false);
                            } else {// marcada
                                if (idResp != null) {
                                    ce.setContestada(true);
                                    resp.setContestada(true);

                                    // la respuesta otros puede llevar un campo de texto asociado
                                    if (resp.isOtros()) {
                                        if (device != 0 && valueResp != null) {
                                            resp.setTextoOtros(valueResp);
                                        }
                                    }
                                }
                            }

                            if (resp.isClean()) {// una respuesta clean (p. ej. ninguna) desmarca las demas
                                for (Respuesta otraResp : ce.getRespuestas().values()){
                                    if (otraResp != null) {
                                        if (!otraResp.getPubrr().equalsIgnoreCase(idResp)) {
                                            otraResp.setContestada(false);
                                        }
                                    }
                                }
                            } else { // si se marca otra, se desmarcan las respuestas clean
                                for (Respuesta otraResp : ce.getRespuestas().values()){
                                    if (otraResp != null) {
                                        // A clean answer is cleared only when it is not the one
                                        // just clicked.
                                        if (otraResp.isClean() && !otraResp.getPubrr().equalsIgnoreCase(idResp)) {
                                            otraResp.setContestada(false);
                                        }
                                    }
                                }
                            }
                            if (ce.isTrigger() && device == 0) {
                                if (isDebug) {
                                    initDebugStrs();
                                }
                                Log.d(tag, "Check:DisplayForm:Trigger2");
                                DisplayForm();
                            }
                        }
                    }
                    else if (ce.getType().equalsIgnoreCase("busqueda")) {
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp != null && valueResp != null){
                            // se desmarcan las respuestas de nivel igual o mayor
                            int nivel = ((Busqueda)resp.getBusquedas().get(0)).getNivel();

                            for (Respuesta otraResp : ce.getRespuestas().values()){
                                if (otraResp != null){
                                    if (!otraResp.getPubrr().equalsIgnoreCase(idResp)){
                                        // For example, picking a level-2 answer clears the other
                                        // level-2 and level-3 answers and keeps the level-1 ones.
                                        if (nivel <= ((Busqueda)otraResp.getBusquedas().get(0)).getNivel()){
                                            otraResp.setContestada(false);
                                        }
                                    } else {
                                        otraResp.setValor(valueResp);
                                        otraResp.setContestada(true);
                                    }
                                    ce.setContestada(true);
                                }
                            }
                            Log.d(tag, "DisplayForm:Busqueda " + idResp + " valor:" + valueResp);
                            if (isDebug) {
                                initDebugStrs();
                            }
                            // Search questions redraw on every stored value, whether or not they
                            // are triggers.
                            DisplayForm();
                        }
                    } else if (ce.getType().equalsIgnoreCase("matriz")) {

                        Log.d(tag, "Entramos matriz ");
                        // idResp is parsed as an int here. When a matrix is on the page, an id
                        // without "|" must be numeric, or Integer.parseInt throws
                        // NumberFormatException.
                        if (ce.getPubpr() == Integer.parseInt(idResp)) {
                            Log.d(tag, "Encontrada matriz " + idResp);
                            // The value has the form "rowQuestionId,v1,v2". For example, "12,3,4"
                            // sends "3" and "4" to the first two answers of row 12.
                            String[] info = valueResp.split("\\,");
                            Campos_Encuesta cePreg = null;
                            // buscar la pregunta
                            for (Campos_Encuesta pregunta : ce.getPreguntasMatriz()) {
                                if (pregunta.getPubpr() == Integer.parseInt(info[0])) {
                                    Log.d(tag, "Encontrada matriz " + info[0]);
                                    cePreg = pregunta;
                                    break; // already found question
                                }
                            }
                            if (cePreg == null) {
                                Log.d(tag, "cePreg == null");
                            } else {
                                ce.setContestada(true);
                                int c = 1; // the first value in the info is the id of the question

                                // Answers are numbered in the order values() returns them. Only
                                // the first two receive a value, and info needs an entry for each
                                // of them or indexing throws.
                                for (Respuesta resp : cePreg.getRespuestas().values()) {
                                    if (resp != null && c <= 2) {
                                        setValueMatriz(cePreg, resp, info[c], info[0], ce.isTrigger());
                                    }
                                    c++;
                                }
                            }
                        }

                    }
                }else {


                    Campos_Encuesta cePreg = null;
                    // aunque ce sea una matriz, puede llegar el idpreg de una pregunta que es un
                    // campo de la misma, la buscamos...
                    if (ce.getType().equalsIgnoreCase("matriz")){

                        // Matrix cell ids have the form "rowQuestionId|answerKey". For example,
                        // "12|34" sets answer "34" of row 12 to the whole valueResp.
                        if (idResp.contains("|")){
                            String[] info = idResp.split("\\|");

                            // There is no break, so the last matching row wins.
                            for (Campos_Encuesta pregunta : ce.getPreguntasMatriz()){
                                if (pregunta.getPubpr() == Integer.parseInt(info[0])){
                                    cePreg = pregunta;
                                }
                            }

                            if (cePreg != null){
                                ce.setContestada(true);
                                Respuesta resp = (Respuesta) cePreg.getRespuestas().get(info[1]);
                                if (resp != null){
                                    setValueMatriz(cePreg, resp, valueResp, info[0], ce.isTrigger());
                                }
                            }
                        }
                    }
                }
            }
        }

	}
}
