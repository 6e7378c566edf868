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
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.Utilidades;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Base activity for screens that drive a form. reemplazarCondiciones rewrites a condition string
 * using the answers held in theForm and the key=value pairs held in params.
 */
public class Flujo extends AppCompatActivity implements LocationListener {

    /**
     * Used as the idpub value when an "input" reference on a busqueda field is looked up in the
     * busquedas table.
     */
    protected int idseleccionada;
    protected Encuesta theForm;
    /**
     * Read by paramin(, which strips "params='" and every single quote, then splits on ';' into
     * key=value pairs.
     */
    protected String params;
    protected String tag = Flujo.class.getName();
    protected LogWriting lw;
    /**
     * Used only around the busquedas lookup: db holds the readable database for that one query and
     * is closed right after it.
     */
    protected ManejadorBd manejadorbd;
    protected SQLiteDatabase db;

    /**
     * Rewrites a condition one step per call and then calls itself on the result. A call resolves
     * either the first $ reference or one embedded function. It stops when no '$' remains and no
     * known function name is found. All $ references are resolved before any function runs, so
     * function arguments can be built from answer values. Any exception is logged, and the string
     * as it stood at that recursion level is returned, so a partly rewritten condition can come
     * back.
     */
    protected String reemplazarCondiciones(String cond) {
        String condicion = cond;
        lw.writeStringLog(tag, "reemplazarCondiciones " + condicion);
        try {
            // Without $ variables left, the embedded functions are evaluated
            if (!condicion.contains("$")) {
                // The branches test with contains(), so their order decides which function is
                // resolved first. Apart from random, num_cont, numAnswersCheck and eval, each name
                // is tested together with the "(" or "#" that follows it. This keeps, for example,
                // getDayWeek# from matching getDay# and listCopyEx# from matching listCopy#. Names
                // followed by "(" take comma-separated arguments. Names followed by "#" end at the
                // first "#)" and use "#," or "@," separators.
                if (condicion.contains("random")) {
                    // The argument runs up to the first ')' anywhere in the condition, so this
                    // call must come before any other ')'. Example: "random(1, 5) > 2" gives the
                    // parts "1" and " 5", and both are trimmed before parsing.
                    String rand = condicion.substring(condicion.indexOf("random(") + 7, condicion.indexOf(")"));
                    String[] randtr = rand.split("\\,");
                    int valor = new Utilidades().getRandom(Integer.parseInt(randtr[0].trim()), Integer.parseInt(randtr[1].trim()));
                    // String.replace changes every identical "random(1, 5)" at once, so repeated
                    // identical calls in one condition all get the same drawn value.
                    condicion = condicion.replace("random(" + rand + ")", Integer.toString(valor));
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("num_cont")) {
                    // Counts the fields whose pubpr is in the list and whose formatted result is
                    // non-empty. The ids are parsed without trim, so the list must contain no
                    // spaces. A field listed twice is counted twice. Example: num_cont(3,4) with
                    // field 3 answered and field 4 empty gives 1.
                    String rango = condicion.substring(condicion.indexOf("num_cont(") + 9, condicion.indexOf(")"));
                    String[] rangos = rango.split("\\,");
                    int respuestas = 0;
                    for (int u = 0; u < theForm.fields.size(); u++) {
                        Campos_Encuesta cmp = theForm.fields.get(u);
                        for (int r = 0; r < rangos.length; r++) {
                            if (cmp.getPubpr() == Integer.parseInt(rangos[r]) && cmp.getFormattedResult().length() > 0)
                                respuestas++;
                        }
                    }
                    condicion = condicion.replace("num_cont(" + rango + ")", Integer.toString(respuestas));
                    condicion = reemplazarCondiciones(condicion);

                } else if (condicion.contains("numAnswersCheck")) {
                    // Gives the number of ';'-separated entries in the answer to question
                    // pregunta, or 0 if it has no answer. Example: a formatted result "2;5;7"
                    // gives 3. If several answered fields share the pubpr, the last one wins.
                    String pregunta = condicion.substring(condicion.indexOf("numAnswersCheck(") + 16, condicion.indexOf(")"));
                    int respuestas = 0;
                    for (int i = 0; i < theForm.getFields().size(); i++) {
                        Campos_Encuesta campo = theForm.getFields().get(i);
                        if (campo.getPubpr() == Integer.parseInt(pregunta) && campo.getFormattedResult() != null && campo.getFormattedResult().length() > 0) {
                            String[] datos = campo.getFormattedResult().split("\\;");
                            respuestas = datos.length;
                        }
                    }
                    condicion = condicion.replace("numAnswersCheck(" + pregunta + ")", Integer.toString(respuestas));
                    condicion = reemplazarCondiciones(condicion);

                } else if (condicion.contains("paramin(")) {
                    // Unlike the other "(" functions, paramin( looks for the closing ')' starting
                    // from its own argument.
                    int inicio = condicion.indexOf("paramin(") + 8;
                    int fin = condicion.indexOf(")", inicio);
                    String param = condicion.substring(inicio, fin);
                    // Example: params "params='zona=3;tipo=A'" with paramin(ZONA) gives "3". Keys
                    // match ignoring case but are not trimmed. Entries without a value are
                    // skipped, and the last matching key wins. A missing key gives "-1".
                    String[] parametros = params.replace("params='", "").replace("'", "").split("\\;");
                    String rp = "-1";
                    for (String par : parametros) {
                        String[] trozos = par.split("\\=");
                        if (trozos.length > 1 && trozos[0].equalsIgnoreCase(param)) {
                            // Only the text between the first and second '=' of an entry is taken
                            // as its value.
                            rp = trozos[1];
                        }
                    }
                    condicion = condicion.replace("paramin(" + param + ")", rp);
                    condicion = reemplazarCondiciones(condicion);

                } else if (condicion.contains("paramin#")) {
                    int inicio = condicion.indexOf("paramin#(") + 9;
                    int fin = condicion.indexOf(")", inicio);
                    String param = condicion.substring(inicio, fin);
                    String[] parametros = params.replace("params='", "").replace("'", "").split("\\;");
                    String rp = "-1";
                    for (String par : parametros) {
                        String[] trozos = par.split("\\=");
                        if (trozos.length > 1 && trozos[0].equalsIgnoreCase(param)) {
                            rp = trozos[1];
                        }
                    }
                    condicion = condicion.replace("paramin#(" + param + "#)", rp);
                    condicion = reemplazarCondiciones(condicion);

                } else if (condicion.contains("compare(")) {
                    // Gives "1" if the first argument equals the second, ignoring case and
                    // surrounding spaces, and "0" otherwise. A first argument containing '|' is a
                    // list of alternatives: compare(a|b|c, B) gives "1". Only the first two
                    // arguments are read.
                    String rango = condicion.substring(condicion.indexOf("compare(") + 8, condicion.indexOf(")"));
                    lw.writeStringLog(tag, "Rango " + rango);
                    String[] rangos = rango.split("\\,");
                    String result = "0";
                    if (rangos[0].contains("|")) {
                        String[] rolistas = rangos[0].trim().split("\\|");
                        for (String rolista : rolistas) {
                            if (rolista.trim().equalsIgnoreCase(rangos[1].trim())) {
                                result = "1";
                                break;
                            }
                        }
                    } else {
                        if (rangos[0].trim().equalsIgnoreCase(rangos[1].trim())) {
                            result = "1";
                        }
                    }

                    condicion = condicion.replace("compare(" + rango + ")", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("compare#")) {
                    // Same test without the '|' alternatives. Arguments are still split on ',' and
                    // end at the first "#)".
                    String rango = condicion.substring(condicion.indexOf("compare#(") + 9, condicion.indexOf("#)"));
                    String[] rangos = rango.split("\\,");
                    String result = "0";
                    if (rangos[0].trim().equalsIgnoreCase(rangos[1].trim())) {
                        result = "1";
                    }

                    condicion = condicion.replace("compare#(" + rango + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("concat(")) {
                    // Joins the comma-separated pieces with nothing between them. A piece ending
                    // in two or more spaces is trimmed and given exactly one trailing space. Any
                    // other piece is kept as written, leading spaces included. Example: concat(a
                    // , b) gives "a " + " b" = "a  b".
                    String rango = condicion.substring(condicion.indexOf("concat(") + 7, condicion.indexOf(")"));
                    String[] rangos = rango.split("\\,");
                    String result = "";
                    for (int i = 0; i < rangos.length; i++) {
                        int count = 0;
                        int cont = rangos[i].length() - 1;
                        // The scan stops before index 0, so a piece made only of spaces is counted
                        // one short. For example, "  " counts 1 and is kept as it is.
                        while (cont > 0 && rangos[i].charAt(cont) == ' ') {
                            count++;
                            cont--;
                        }
                        if (count > 1) {
                            rangos[i] = rangos[i].trim() + " ";
                        } else {
                            rangos[i] = rangos[i];
                        }
                        result = result + rangos[i];
                    }
                    condicion = condicion.replace("concat(" + rango + ")", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("concat#")) {
                    // Same rules as concat(, but the pieces are separated by "#," and the argument
                    // ends at the first "#)", so pieces may contain commas.
                    String rango = condicion.substring(condicion.indexOf("concat#(") + 8, condicion.indexOf("#)"));
                    String[] rangos = rango.split("\\#\\,");
                    String result = "";
                    for (int i = 0; i < rangos.length; i++) {
                        int count = 0;
                        int cont = rangos[i].length() - 1;
                        while (cont > 0 && rangos[i].charAt(cont) == ' ') {
                            count++;
                            cont--;
                        }
                        if (count > 1) {
                            rangos[i] = rangos[i].trim() + " ";
                        } else {
                            rangos[i] = rangos[i];
                        }
                        result = result + rangos[i];
                    }
                    condicion = condicion.replace("concat#(" + rango + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("contains(")) {
                    // The last argument is the value looked for and the others are the candidates.
                    // Candidates are compared whole, ignoring case, without trimming. Example:
                    // contains(a,b,B) gives "1", while contains(a, b,b) gives "0" because " b"
                    // keeps its space. With a single argument the loop does not run and the result
                    // is "0".
                    String valores = condicion.substring(condicion.indexOf("contains(") + 9, condicion.indexOf(")"));
                    String[] datos = valores.split("\\,");
                    String result = "0";
                    for (int i = 0; i < datos.length - 1; i++) {
                        if (datos[datos.length - 1].equalsIgnoreCase(datos[i])) {
                            result = "1";
                            break;
                        }
                    }
                    condicion = condicion.replace("contains(" + valores + ")", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("contains#")) {
                    // Same as contains(, with "#,"-separated arguments ending at the first "#)".
                    String valores = condicion.substring(condicion.indexOf("contains#(") + 10, condicion.indexOf("#)"));
                    String[] datos = valores.split("\\#\\,");
                    String result = "0";
                    for (int i = 0; i < datos.length - 1; i++) {
                        if (datos[datos.length - 1].equalsIgnoreCase(datos[i])) {
                            result = "1";
                            break;
                        }
                    }
                    condicion = condicion.replace("contains#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("find(")) {
                    // Like contains(, but tests whether a candidate includes the last argument as
                    // a substring, case-sensitively. Example: find(casa,as) gives "1" and
                    // find(casa,AS) gives "0".
                    String valores = condicion.substring(condicion.indexOf("find(") + 5, condicion.indexOf(")"));
                    String[] datos = valores.split("\\,");
                    String result = "0";
                    for (int i = 0; i < datos.length - 1; i++) {
                        if (datos[i].contains(datos[datos.length - 1])) {
                            result = "1";
                            break;
                        }
                    }
                    condicion = condicion.replace("find(" + valores + ")", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("find#")) {
                    // Same as find(, with "#,"-separated arguments ending at the first "#)".
                    String valores = condicion.substring(condicion.indexOf("find#(") + 6, condicion.indexOf("#)"));
                    String[] datos = valores.split("\\#\\,");
                    String result = "0";
                    for (int i = 0; i < datos.length - 1; i++) {
                        if (datos[i].contains(datos[datos.length - 1])) {
                            result = "1";
                            break;
                        }
                    }
                    condicion = condicion.replace("find#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("eval")) {
                    // The argument is read from "eval#(" up to the first "#)". The whole
                    // eval#(...#) call is replaced by what evalCondicionEval returns.
                    String valores = condicion.substring(condicion.indexOf("eval#(") + 6, condicion.indexOf("#)"));
                    String result = evalCondicionEval(valores);
                    condicion = condicion.replace("eval#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("getDay#")) {
                    // The argument must match "yyyy-MM-dd hh:mm". An unparsable value throws
                    // ParseException, which the catch below logs. The day of month comes from a
                    // Calendar in the device's default time zone. An empty argument gives "".
                    String valores = condicion.substring(condicion.indexOf("getDay#(") + 8, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
                        Date date = dateFormat.parse(valores);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);

                        result = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
                    }
                    condicion = condicion.replace("getDay#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("getDayWeek#")) {
                    String valores = condicion.substring(condicion.indexOf("getDayWeek#(") + 12, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
                        Date date = dateFormat.parse(valores);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        // The weekday name is in the device's default locale, so any comparison
                        // against it depends on the device language.
                        result = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                    }
                    condicion = condicion.replace("getDayWeek#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("getMonth#")) {
                    String valores = condicion.substring(condicion.indexOf("getMonth#(") + 10, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
                        Date date = dateFormat.parse(valores);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        // Calendar.MONTH counts from 0, so January gives 0 and this returns "1".
                        result = Integer.toString(cal.get(Calendar.MONTH) + 1);
                    }
                    condicion = condicion.replace("getMonth#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("getMonthName#")) {
                    String valores = condicion.substring(condicion.indexOf("getMonthName#(") + 14, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
                        Date date = dateFormat.parse(valores);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        // The month name is localized the same way as in getDayWeek#.
                        result = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    }
                    condicion = condicion.replace("getMonthName#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("getYear#")) {
                    String valores = condicion.substring(condicion.indexOf("getYear#(") + 9, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
                        Date date = dateFormat.parse(valores);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);

                        result = Integer.toString(cal.get(Calendar.YEAR));
                    }
                    condicion = condicion.replace("getYear#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("add#")) {
                    // Joins the "@,"-separated arguments as text with nothing between them, so
                    // add#(1@,2#) gives "12", not 3.
                    String valores = condicion.substring(condicion.indexOf("add#(") + 5, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        String[] valoresSep = valores.split("\\@\\,");
                        for (int i = 0; i < valoresSep.length; i++) {
                            result = result + valoresSep[i];
                        }
                    }
                    condicion = condicion.replace("add#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("delete#")) {
                    // Removes from the second list every element that exactly equals an element of
                    // the first list (case-sensitive), then rejoins the rest with "#,". Example:
                    // delete#(b@,a#,b#,c#) gives "a#,c". With no "@," part, or when every element
                    // is removed, the result is "".
                    String valores = condicion.substring(condicion.indexOf("delete#(") + 8, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        String[] valoresSep = valores.split("\\@\\,");
                        if (valoresSep.length > 1) {
                            List<String> listafilter = new ArrayList<String>(Arrays.asList(valoresSep[0].split("\\#\\,")));
                            List<String> listaBase = new ArrayList<String>(Arrays.asList(valoresSep[1].split("\\#\\,")));

                            listaBase.removeAll(listafilter);
                            for (int d = 0; d < listaBase.size(); d++) {
                                if (d == 0)
                                    result = listaBase.get(d);
                                else
                                    result = result + "#," + listaBase.get(d);
                            }
                        }
                    }
                    condicion = condicion.replace("delete#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("locatedOnList#")) {
                    // The position is zero-based, and an index at or past the end of the list
                    // gives "". Example: locatedOnList#(1@,a#,b#,c#) gives "b".
                    String valores = condicion.substring(condicion.indexOf("locatedOnList#(") + 15, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        String[] valoresSep = valores.split("\\@\\,");
                        if (valoresSep.length > 1) {
                            List<String> listaDatos = new ArrayList<String>(Arrays.asList(valoresSep[1].split("\\#\\,")));
                            int pos = Integer.parseInt(valoresSep[0].trim());
                            if (listaDatos.size() > pos)
                                result = listaDatos.get(pos);
                        }
                    }
                    condicion = condicion.replace("locatedOnList#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("listPosition#")) {
                    // Gives the zero-based position of the last element equal to the trimmed
                    // value, or "-1" if it is absent. Only the searched value is trimmed, not the
                    // list elements. Example: listPosition#(b@,a#,b#,b#) gives "2".
                    String valores = condicion.substring(condicion.indexOf("listPosition#(") + 14, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        String[] valoresSep = valores.split("\\@\\,");
                        if (valoresSep.length > 1) {
                            List<String> listaDatos = new ArrayList<String>(Arrays.asList(valoresSep[1].split("\\#\\,")));
                            int pos = listaDatos.lastIndexOf(valoresSep[0].trim());
                            result = Integer.toString(pos);
                        }
                    }
                    condicion = condicion.replace("listPosition#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("listCopy#")) {
                    String valores = condicion.substring(condicion.indexOf("listCopy#(") + 10, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        String[] valoresSep = valores.split("\\@\\,");
                        if (valoresSep.length > 3) {

                            // This form needs four "@,"-separated parts with "select" first (any
                            // case). The third part lists positions and the fourth is the source;
                            // the second part is not read. Example:
                            // listCopy#(select@,x@,2#,0@,a#,b#,c#) gives "c#,a". No more positions
                            // are used than the source has elements, and each position must be a
                            // valid index into it.
                            if (valoresSep[0].equalsIgnoreCase("select")) {
                                List<String> listaBase = new ArrayList<String>(Arrays.asList(valoresSep[3].split("\\#\\,")));
                                List<String> listaPos = new ArrayList<String>(Arrays.asList(valoresSep[2].split("\\#\\,")));

                                for (int r = 0; r < listaPos.size(); r++) {
                                    if (r < listaBase.size()) {
                                        if (r == 0)
                                            result = listaBase.get(Integer.parseInt(listaPos.get(r).trim()));
                                        else
                                            result = result + "#," + listaBase.get(Integer.parseInt(listaPos.get(r).trim()));
                                    }

                                }

                            }
                        } else if (valoresSep.length > 2) {
                            if (valoresSep[0].equalsIgnoreCase("rand")) {
                                List<String> listaBase = new ArrayList<String>(Arrays.asList(valoresSep[3].split("\\#\\,")));
                                Utilidades util = new Utilidades();
                                List<Integer> listaPos = util.getDistintosRandoms(0, listaBase.size() - 1, Integer.parseInt(valoresSep[1].trim()));
                                for (int rr = 0; rr < listaPos.size(); rr++) {
                                    if (rr == 0)
                                        result = listaBase.get(listaPos.get(rr));
                                    else
                                        result = result + "#," + listaBase.get(listaPos.get(rr));
                                }
                            }
                        }
                    }
                    condicion = condicion.replace("listCopy#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("listCopyEx#")) {
                    String valores = condicion.substring(condicion.indexOf("listCopyEx#(") + 12, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        String[] valoresSep = valores.split("\\@\\,");
                        if (valoresSep.length > 2) {
                            // The first part is how many to draw, the second lists indices to
                            // exclude, and the third is the source list. The indices come from
                            // getDistintosRandomsEx over 0..size-1 with those exclusions. The
                            // chosen elements are joined with "#," in the order returned.
                            int num = Integer.parseInt(valoresSep[0].trim());
                            Utilidades util = new Utilidades();
                            List<String> listaBase = new ArrayList<String>(Arrays.asList(valoresSep[2].split("\\#\\,")));
                            List<String> listaEx = new ArrayList<String>(Arrays.asList(valoresSep[1].split("\\#\\,")));
                            List<Integer> listaNexc = new ArrayList<Integer>();
                            List<Integer> listaPos = new ArrayList<Integer>();
                            for (int e = 0; e < listaEx.size(); e++) {
                                listaNexc.add(Integer.parseInt(listaEx.get(e).trim()));
                            }

                            listaPos = util.getDistintosRandomsEx(0, listaBase.size() - 1, num, listaNexc);
                            for (int rr = 0; rr < listaPos.size(); rr++) {
                                if (rr == 0)
                                    result = listaBase.get(listaPos.get(rr));
                                else
                                    result = result + "#," + listaBase.get(listaPos.get(rr));
                            }

                        }
                    }
                    condicion = condicion.replace("listCopyEx#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);

                } else if (condicion.contains("getValue#")) {
                    // Picks one element of the "#,"-separated list through getRandom(0, size-1).
                    String valores = condicion.substring(condicion.indexOf("getValue#(") + 10, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        Utilidades util = new Utilidades();
                        List<String> listaDatos = new ArrayList<String>(Arrays.asList(valores.split("\\#\\,")));
                        int pos = util.getRandom(0, listaDatos.size() - 1);
                        result = listaDatos.get(pos);
                    }
                    condicion = condicion.replace("getValue#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("getValueEx#")) {
                    String valores = condicion.substring(condicion.indexOf("getValueEx#(") + 12, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        // The first part lists values to avoid. Each one becomes its index in the
                        // second part, and a value not found there becomes -1. One index is then
                        // drawn through getDistintosRandomsEx and its element returned; if none
                        // comes back the result is "".
                        String[] valoresSep = valores.split("\\@\\,");
                        if (valoresSep.length > 1) {
                            Utilidades util = new Utilidades();
                            List<String> listaDatos = new ArrayList<String>(Arrays.asList(valoresSep[1].split("\\#\\,")));
                            List<String> listaEC = new ArrayList<String>(Arrays.asList(valoresSep[0].split("\\#\\,")));
                            List<Integer> listaNec = new ArrayList<Integer>();
                            for (int n = 0; n < listaEC.size(); n++) {
                                listaNec.add(listaDatos.indexOf(listaEC.get(n)));
                            }
                            List<Integer> listaBus = new ArrayList<Integer>();
                            listaBus = util.getDistintosRandomsEx(0, listaDatos.size(), 1, listaNec);
                            if (listaBus != null && listaBus.size() > 0)
                                result = listaDatos.get(listaBus.get(0));
                        }
                    }
                    condicion = condicion.replace("getValueEx#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else {
                    // Base case: no $ reference and no known function is left.
                    return condicion;
                }
            } else if (condicion.contains("$form")) {
                return "";
            } else {
                // Replace the first $ variable reference and go on with the rest
                String datos = "";
                // The reference runs from the first '$' to the next space after it, or to the end
                // of the string. The first space is found from the start, so when it lies before
                // the '$' the search is repeated from the '$'. Example: in "x > 1 and $p.3.check"
                // the first space is at 1, so the token is "$p.3.check" up to the end.
                int posInicial = condicion.indexOf("$");
                int posFinal = condicion.indexOf(" ");
                if (posFinal < posInicial) {
                    posFinal = condicion.indexOf(" ", posInicial);
                }
                if (posFinal == -1)
                    posFinal = condicion.length();
                datos = condicion.substring(posInicial, posFinal);
                // espacioR is " " when a space follows the token. Replacements with text values
                // consume that space together with the token, while check results (1/0) leave it
                // in place. Example: "$p.12.input > 3" with the answer 7 becomes "7> 3".
                String espacioR = "";
                if (posFinal + 1 <= condicion.length())
                    espacioR = condicion.substring(posFinal, posFinal + 1);
                // tr[1] is the question's pubpr. With four parts, tr[2] is an answer code and
                // tr[3] the attribute (check, input, value, label, order). With three parts, tr[2]
                // is the attribute. The token therefore needs at least three dot-separated parts.
                String[] tr = datos.split("\\.");
                Campos_Encuesta q = new Campos_Encuesta();
                boolean b = false;
                // A matriz field matches on its own pubpr or on any sub-question's pubpr, and in
                // both cases q is the matriz field itself. If nothing matches, q is left at the
                // last field in the list. An empty list leaves a new Campos_Encuesta.
                for (int k = 0; k < theForm.fields.size(); k++) {
                    q = theForm.fields.get(k);
                    if (q.getType().equalsIgnoreCase("matriz")) {
                        for (int ma = 0; ma < q.getPreguntasMatriz().size(); ma++) {
                            Campos_Encuesta cmp = null;
                            cmp = q.getPreguntasMatriz().get(ma);
                            if (cmp != null && tr[1].equalsIgnoreCase(Integer.toString(cmp.getPubpr()))) {
                                b = true;
                                break;
                            }
                        }
                        if (b == true)
                            break;
                        if (tr[1].equalsIgnoreCase(Integer.toString(q.getPubpr())))
                            break;
                    } else if (tr[1].equalsIgnoreCase(Integer.toString(q.getPubpr())))
                        break;
                }

                if (tr.length > 3) {
                    if (tr[3].equalsIgnoreCase("check")) {
                        if (q.getFormattedResult() != null) {
                            if (q.getFormattedResult().length() > 0) {
                                // The code tr[2] counts only if it appears among the '|'-separated
                                // codes of getPubrr(). Otherwise respuesta stays empty and the
                                // result is "0".
                                String[] opCodes = q.getPubrr().split("\\|");
                                String respuesta = "";
                                for (int i = 0; i < opCodes.length; i++) {
                                    if (opCodes[i].equalsIgnoreCase(tr[2])) {
                                        respuesta = q.getOptions().split("\\|")[i];
                                        respuesta = opCodes[i];
                                    }
                                }

                                // For these types the formatted result is a ';'-separated list
                                // whose entries are either "code" or "code|text", and only the
                                // code part is compared. Example: the result "2|otro;5" with tr[2]
                                // "5" gives "1".
                                if (q.getType().equalsIgnoreCase("checkbox") || q.getType().equalsIgnoreCase("mltext") || q.getType().equalsIgnoreCase("mlnum")) {
                                    String resultados = q.getFormattedResult();
                                    String[] respuestasSep = resultados.split("\\;");
                                    boolean encontrado = false;
                                    for (int i = 0; i < respuestasSep.length; i++) {
                                        if (respuestasSep[i].contains("|")) {
                                            String[] respuestanm = respuestasSep[i].split("\\|");
                                            if (respuesta.length() > 0) {
                                                if (respuestanm[0].equalsIgnoreCase(respuesta)) {
                                                    condicion = condicion.replace(datos, "1");
                                                    encontrado = true;
                                                    break;
                                                }
                                            }

                                        } else {
                                            if (respuesta.length() > 0) {
                                                if (respuestasSep[i].equalsIgnoreCase(respuesta)) {
                                                    condicion = condicion.replace(datos, "1");
                                                    encontrado = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (!encontrado)
                                        condicion = condicion.replace(datos, "0");
                                } else if (q.getType().equalsIgnoreCase("matriz")) {

                                    // For a matrix the result is "1" if any visible sub-question
                                    // has an answer keyed tr[2] that is marked answered.
                                    boolean encontrado = false;
                                    for (int ma = 0; ma < q.getPreguntasMatriz().size(); ma++) {
                                        Campos_Encuesta cmp = null;
                                        cmp = q.getPreguntasMatriz().get(ma);
                                        if (cmp.isVisible()) {
                                            Respuesta r = cmp.getRespuestas().get(tr[2]);
                                            if (r != null) {
                                                Log.d(tag, "RespMat: " + r.getPubrr() + " " + r.isContestada());

                                                if (r.isContestada()) {
                                                    condicion = condicion.replace(datos, "1");
                                                    encontrado = true;
                                                }
                                            }
                                        }

                                    }
                                    if (!encontrado)
                                        condicion = condicion.replace(datos, "0");

                                } else {

                                    // For single-answer types, the code before any '|' in the
                                    // result is compared.
                                    String resultado = q.getFormattedResult();
                                    if (resultado.contains("|")) {
                                        String[] resultados = q.getFormattedResult().split("\\|");
                                        resultado = resultados[0];
                                    }
                                    if (respuesta.length() > 0) {
                                        if (resultado.equalsIgnoreCase(respuesta))
                                            condicion = condicion.replace(datos, "1");
                                        else
                                            condicion = condicion.replace(datos, "0");
                                    } else {
                                        condicion = condicion.replace(datos, "0");
                                    }

                                }
                            } else
                                condicion = condicion.replace(datos, "0");
                        } else
                            condicion = condicion.replace(datos, "0");


                    } else if (tr[3].equalsIgnoreCase("input")) {
                        // Looks up the description stored for the chosen value of answer tr[2]. If
                        // several rows match, the last one read wins; no row gives "".
                        if (q.getType().equalsIgnoreCase("busqueda")) {
                            Respuesta r = q.getRespuestas().get(tr[2]);
                            String[] param = {Integer.toString(idseleccionada), r.getValor()};
                            setManejador();
                            db = manejadorbd.getReadableDatabase();
                            Cursor cursor = db.rawQuery("select descripcion from busquedas where idpub=? and idbusq=?;", param);
                            String res = "";
                            if (cursor.moveToFirst()) {
                                do {
                                    res = cursor.getString(0);
                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                            manejadorbd.cerrarBasedatos(db);

                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, res);
                            else
                                condicion = condicion.replace(datos, res);
                        } else if (q.getFormattedResult() != null) {
                            if (q.getFormattedResult().length() > 0) {
                                // Entries written as "code|text" give their text when the code
                                // matches tr[2]. Plain entries are matched by position: entry i is
                                // compared with the i-th code in getPubrr(), so they must follow
                                // the option order. No match gives "".
                                if (q.getFormattedResult().contains(";")) {
                                    String[] resp = q.getFormattedResult().split("\\;");
                                    String[] opVals = q.getPubrr().split("\\|");
                                    boolean encontrado = false;
                                    for (int i = 0; i < resp.length; i++) {
                                        if (resp[i].contains("|")) {
                                            String[] resx = resp[i].split("\\|");
                                            if (tr[2].equalsIgnoreCase(resx[0])) {

                                                if (espacioR.equalsIgnoreCase(" "))
                                                    condicion = condicion.replace(datos + espacioR, resx[1]);
                                                else
                                                    condicion = condicion.replace(datos, resx[1]);
                                                encontrado = true;
                                                break;
                                            }
                                        } else {
                                            if (tr[2].equalsIgnoreCase(opVals[i])) {

                                                if (espacioR.equalsIgnoreCase(" "))
                                                    condicion = condicion.replace(datos + espacioR, resp[i]);
                                                else
                                                    condicion = condicion.replace(datos, resp[i]);
                                                encontrado = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!encontrado) {

                                        if (espacioR.equalsIgnoreCase(" "))
                                            condicion = condicion.replace(datos + espacioR, "");
                                        else
                                            condicion = condicion.replace(datos, "");
                                    }
                                } else if (q.getFormattedResult().contains("|")) {
                                    // A single "code|text" result gives its text, whatever tr[2]
                                    // is.
                                    String[] resx = q.getFormattedResult().split("\\|");

                                    if (espacioR.equalsIgnoreCase(" "))
                                        condicion = condicion.replace(datos + espacioR, resx[1]);
                                    else
                                        condicion = condicion.replace(datos, resx[1]);

                                } else {
                                    Respuesta r = null;
                                    // With several answers, the formatted result itself is the
                                    // answer key. With a single answer, the key is getPubrr().
                                    if (q.getRespuestas().size() > 1) {
                                        r = q.getRespuestas().get(q.getFormattedResult());
                                    } else
                                        r = q.getRespuestas().get(q.getPubrr());
                                    if (r != null) {
                                        if (q.getType().equalsIgnoreCase("text") || q.getType().equalsIgnoreCase("numeric")) {
                                            if (espacioR.equalsIgnoreCase(" "))
                                                condicion = condicion.replace(datos + espacioR, r.getValor());
                                            else {
                                                // An empty numeric value becomes "0" here, so the
                                                // comparison still sees a number.
                                                if (r.getValor().length() == 0 && q.getType().equalsIgnoreCase("numeric"))
                                                    condicion = condicion.replace(datos, "0");
                                                else
                                                    condicion = condicion.replace(datos, r.getValor());
                                            }
                                        } else if (q.getType().equalsIgnoreCase("datepicker")) {
                                            SimpleDateFormat sdfe = null;
                                            String fecha = null;
                                            // The shape of the value picks the pattern: a space
                                            // means date and time, a ':' alone means a time,
                                            // otherwise it is a plain date. Parsing and then
                                            // formatting with the same pattern writes it back in
                                            // that pattern's fixed field widths.
                                            if (r.getValor().contains(" ")) {
                                                sdfe = new SimpleDateFormat("yyyy-MM-dd hh:mm");
                                                Date date = sdfe.parse(r.getValor());
                                                fecha = sdfe.format(date);
                                                if (espacioR.equalsIgnoreCase(" "))
                                                    condicion = condicion.replace(datos + espacioR, fecha);
                                                else
                                                    condicion = condicion.replace(datos, fecha);
                                            } else if (r.getValor().contains(":")) {
                                                sdfe = new SimpleDateFormat("hh:mm");
                                                Date date = sdfe.parse(r.getValor());
                                                fecha = sdfe.format(date);
                                                if (espacioR.equalsIgnoreCase(" "))
                                                    condicion = condicion.replace(datos + espacioR, fecha);
                                                else
                                                    condicion = condicion.replace(datos, fecha);
                                            } else {
                                                sdfe = new SimpleDateFormat("yyyy-MM-dd");
                                                Date date = sdfe.parse(r.getValor());
                                                fecha = sdfe.format(date);
                                                if (espacioR.equalsIgnoreCase(" "))
                                                    condicion = condicion.replace(datos + espacioR, fecha + " 00:00");
                                                else
                                                    condicion = condicion.replace(datos, fecha + " 00:00");
                                            }
                                        } else {
                                            if (espacioR.equalsIgnoreCase(" "))
                                                condicion = condicion.replace(datos + espacioR, r.getLabel());
                                            else
                                                condicion = condicion.replace(datos, r.getLabel());
                                        }
                                    }
                                }
                            } else {
                                // When the formatted result is empty, a dummy field still supplies
                                // its stored value. Otherwise a numeric field gives "0" and other
                                // types give "".
                                if (q.getType().equalsIgnoreCase("dummy")) {
                                    Respuesta r = q.getRespuestas().get(q.getPubrr());
                                    if (r != null) {
                                        if (r.getValor() != null) {
                                            if (espacioR.equalsIgnoreCase(" "))
                                                condicion = condicion.replace(datos + espacioR, r.getValor());
                                            else
                                                condicion = condicion.replace(datos, r.getValor());
                                        } else {
                                            if (espacioR.equalsIgnoreCase(" "))
                                                condicion = condicion.replace(datos + espacioR, "");
                                            else
                                                condicion = condicion.replace(datos, "");
                                        }
                                    } else {
                                        if (espacioR.equalsIgnoreCase(" "))
                                            condicion = condicion.replace(datos + espacioR, "");
                                        else
                                            condicion = condicion.replace(datos, "");
                                    }
                                } else if (q.getType().equalsIgnoreCase("numeric")) {
                                    if (espacioR.equalsIgnoreCase(" "))
                                        condicion = condicion.replace(datos + espacioR, "0");
                                    else
                                        condicion = condicion.replace(datos, "0");
                                } else {
                                    if (espacioR.equalsIgnoreCase(" "))
                                        condicion = condicion.replace(datos + espacioR, "");
                                    else
                                        condicion = condicion.replace(datos, "");
                                }
                            }
                        } else {
                            // With no formatted result at all, a numeric field gives "0" and other
                            // types give "".
                            if (q.getType().equalsIgnoreCase("numeric")) {
                                if (espacioR.equalsIgnoreCase(" "))
                                    condicion = condicion.replace(datos + espacioR, "0");
                                else
                                    condicion = condicion.replace(datos, "0");
                            } else {
                                if (espacioR.equalsIgnoreCase(" "))
                                    condicion = condicion.replace(datos + espacioR, "");
                                else
                                    condicion = condicion.replace(datos, "");
                            }
                        }
                    } else if (tr[3].equalsIgnoreCase("value")) {
                        // value, label and order read the single answer keyed tr[2]. A missing
                        // answer gives "", or "0" for order.
                        Respuesta r = q.getRespuestas().get(tr[2]);
                        if (r != null) {
                            if (r.getValor() != null) {
                                if (espacioR.equalsIgnoreCase(" "))
                                    condicion = condicion.replace(datos + espacioR, r.getValueOp());
                                else
                                    condicion = condicion.replace(datos, r.getValueOp());
                            } else {
                                if (espacioR.equalsIgnoreCase(" "))
                                    condicion = condicion.replace(datos + espacioR, "");
                                else
                                    condicion = condicion.replace(datos, "");
                            }
                        } else {
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, "");
                            else
                                condicion = condicion.replace(datos, "");
                        }
                    } else if (tr[3].equalsIgnoreCase("label")) {
                        Respuesta r = q.getRespuestas().get(tr[2]);
                        if (r != null) {
                            if (r.getLabel() != null) {
                                if (espacioR.equalsIgnoreCase(" "))
                                    condicion = condicion.replace(datos + espacioR, r.getLabel());
                                else
                                    condicion = condicion.replace(datos, r.getLabel());
                            } else {
                                if (espacioR.equalsIgnoreCase(" "))
                                    condicion = condicion.replace(datos + espacioR, "");
                                else
                                    condicion = condicion.replace(datos, "");
                            }
                        } else {
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, "");
                            else
                                condicion = condicion.replace(datos, "");
                        }
                    } else if (tr[3].equalsIgnoreCase("order")) {
                        Respuesta r = q.getRespuestas().get(tr[2]);
                        if (r != null) {
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, Integer.toString(r.getOrden()));
                            else
                                condicion = condicion.replace(datos, Integer.toString(r.getOrden()));
                        } else {
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, "0");
                            else
                                condicion = condicion.replace(datos, "0");
                        }
                    }
                } else {

                    // Three-part form: tr[2] is the attribute, and it applies to the question as a
                    // whole.
                    if (tr[2].equalsIgnoreCase("check")) {
                        // A result of "-1" counts as unanswered for these types.
                        if (q.getType().equalsIgnoreCase("choice") || q.getType().equalsIgnoreCase("autocomplete")) {
                            if (q.getFormattedResult() != null) {
                                if (q.getFormattedResult().length() > 0) {
                                    if (q.getFormattedResult().equalsIgnoreCase("-1"))
                                        condicion = condicion.replace(datos, "0");
                                    else
                                        condicion = condicion.replace(datos, "1");
                                } else {
                                    condicion = condicion.replace(datos, "0");
                                }
                            } else {
                                condicion = condicion.replace(datos, "0");
                            }
                        } else if (q.getType().equalsIgnoreCase("busqueda")) {
                            // For busqueda, the first '|' part of the result is split on ';', and
                            // its second element is the chosen value. A value of "-1" or a missing
                            // element gives "0".
                            String[] resultados = q.getFormattedResult().split("\\|");
                            if (resultados.length > 0) {
                                String[] valores = resultados[0].split("\\;");
                                if (valores.length > 1) {
                                    if (valores[1].equalsIgnoreCase("-1")) {
                                        condicion = condicion.replace(datos, "0");
                                    } else {
                                        condicion = condicion.replace(datos, "1");
                                    }
                                } else {
                                    condicion = condicion.replace(datos, "0");
                                }
                            } else {
                                condicion = condicion.replace(datos, "0");
                            }
                        } else if (q.getType().equalsIgnoreCase("matriz")) {

                            // For a matrix the result is "1" if the sub-question whose pubpr is
                            // tr[1] is answered.
                            boolean encontrado = false;
                            for (Campos_Encuesta cmp : q.getPreguntasMatriz()) {
                                if (tr[1].equalsIgnoreCase(Integer.toString(cmp.getPubpr())) && cmp.isContestada()) {
                                    condicion = condicion.replace(datos, "1");
                                    encontrado = true;
                                }
                            }
                            if (!encontrado)
                                condicion = condicion.replace(datos, "0");

                        } else {
                            if (q.getFormattedResult() != null) {
                                if (q.getFormattedResult().length() > 0)
                                    condicion = condicion.replace(datos, "1");
                                else
                                    condicion = condicion.replace(datos, "0");
                            } else
                                condicion = condicion.replace(datos, "0");
                        }
                    } else if (tr[2].equalsIgnoreCase("value")) {
                        // Joins getValueOp() of every answer with "#," in the key order of
                        // getRespuestas(), answered or not.
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (conta == 0)
                                valores = r.getValueOp();
                            else
                                valores = valores + "#," + r.getValueOp();
                            conta++;
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valores);
                        else
                            condicion = condicion.replace(datos, valores);

                    } else if (tr[2].equalsIgnoreCase("input")) {
                        // Joins the values of answered answers only. When nothing is answered, a
                        // numeric field gives "0".
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (r.isContestada()) {
                                if (conta == 0)
                                    valores = r.getValor();
                                else
                                    valores = valores + "#," + r.getValor();
                                conta++;
                            }
                        }
                        if (espacioR.equalsIgnoreCase(" ")) {
                            if (valores.length() == 0 && q.getType().equalsIgnoreCase("numeric"))
                                condicion = condicion.replace(datos + espacioR, "0");
                            else
                                condicion = condicion.replace(datos + espacioR, valores);
                        } else {
                            if (valores.length() == 0 && q.getType().equalsIgnoreCase("numeric"))
                                condicion = condicion.replace(datos, "0");
                            else
                                condicion = condicion.replace(datos, valores);
                        }
                    } else if (tr[2].equalsIgnoreCase("label")) {
                        // Joins the labels of every answer with "#,", answered or not.
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (conta == 0)
                                valores = r.getLabel();
                            else
                                valores = valores + "#," + r.getLabel();
                            conta++;
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valores);
                        else
                            condicion = condicion.replace(datos, valores);

                    } else if (tr[2].equalsIgnoreCase("order")) {
                        // Joins the order of every answer with "#,", answered or not.
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (conta == 0)
                                valores = Integer.toString(r.getOrden());
                            else
                                valores = valores + "#," + Integer.toString(r.getOrden());
                            conta++;
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valores);
                        else
                            condicion = condicion.replace(datos, valores);

                    } else if (tr[2].equalsIgnoreCase("valueAnswerSimpleCheck")) {
                        // The first answered answer in key order supplies the value; none gives
                        // "".
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();

                        String valor = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (r.isContestada()) {
                                valor = r.getValueOp();
                                break;
                            }
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valor);
                        else
                            condicion = condicion.replace(datos, valor);

                    } else if (tr[2].equalsIgnoreCase("inputAnswerSimpleCheck")) {
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();

                        String valor = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (r.isContestada()) {
                                valor = r.getValor();
                                break;
                            }
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valor);
                        else
                            condicion = condicion.replace(datos, valor);

                    } else if (tr[2].equalsIgnoreCase("labelAnswerSimpleCheck")) {
                        // The answer key is the first code of the result, cut at '|' or ';'. A key
                        // with no answer, an empty result or no result gives "".
                        if (q.getFormattedResult() != null) {
                            if (q.getFormattedResult().length() > 0) {
                                if (!q.getType().equalsIgnoreCase("matriz")) {
                                    Respuesta r = null;
                                    if (q.getFormattedResult().contains("|")) {
                                        String[] resultados = q.getFormattedResult().split("\\|");
                                        r = q.getRespuestas().get(resultados[0]);

                                    } else if (q.getFormattedResult().contains(";")) {
                                        String[] resultados = q.getFormattedResult().split("\\;");
                                        r = q.getRespuestas().get(resultados[0]);
                                    } else
                                        r = q.getRespuestas().get(q.getFormattedResult());
                                    if (r != null)
                                        condicion = condicion.replace(datos, r.getLabel());
                                    else
                                        condicion = condicion.replace(datos, "");

                                } else {
                                    // For a matrix, the sub-question used is the one whose pubpr
                                    // is tr[1]. A label is found only when the result holds both
                                    // '|' and ';'; the first "code|..." entry whose code is among
                                    // that sub-question's answers is taken.
                                    Campos_Encuesta cmpM = null;
                                    for (int ma = 0; ma < q.getPreguntasMatriz().size(); ma++) {
                                        Campos_Encuesta cmp = q.getPreguntasMatriz().get(ma);
                                        if (cmp.getPubpr() == Integer.parseInt(tr[1])) {
                                            cmpM = cmp;
                                            break;
                                        }
                                    }
                                    if (cmpM != null) {
                                        Respuesta r = null;
                                        if (q.getFormattedResult().contains("|") && q.getFormattedResult().contains(";")) {
                                            String[] resultadosM = q.getFormattedResult().split("\\;");
                                            for (int p = 0; p < resultadosM.length; p++) {
                                                String[] a = resultadosM[p].split("\\|");
                                                if (cmpM.getRespuestas().get(a[0]) != null) {
                                                    r = cmpM.getRespuestas().get(a[0]);
                                                    break;
                                                }
                                            }
                                        }
                                        if (r != null)
                                            condicion = condicion.replace(datos, r.getLabel());
                                        else
                                            condicion = condicion.replace(datos, "");

                                    } else
                                        condicion = condicion.replace(datos, "");
                                }
                            } else
                                condicion = condicion.replace(datos, "");
                        } else
                            condicion = condicion.replace(datos, "");
                    } else if (tr[2].equalsIgnoreCase("orderAnswerSimpleCheck")) {
                        // Gives the order of the first answered answer, or "-1" if none is
                        // answered. For a matrix it reads the sub-question whose pubpr is tr[1].
                        if (q.getType().equalsIgnoreCase("matriz")) {

                            Campos_Encuesta cmpM = null;
                            for (int ma = 0; ma < q.getPreguntasMatriz().size(); ma++) {
                                Campos_Encuesta cmp = q.getPreguntasMatriz().get(ma);
                                if (cmp.getPubpr() == Integer.parseInt(tr[1])) {
                                    cmpM = cmp;
                                    break;
                                }
                            }
                            if (cmpM != null) {
                                String valor = "-1";
                                Iterator<String> keys = cmpM.getRespuestas().keySet().iterator();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    Respuesta r = cmpM.getRespuestas().get(key);
                                    lw.writeStringLog("Respuesta", r.toString());
                                    if (r.isContestada()) {
                                        valor = Integer.toString(r.getOrden());
                                        break;
                                    }
                                }
                                if (espacioR.equalsIgnoreCase(" "))
                                    condicion = condicion.replace(datos + espacioR, valor);
                                else
                                    condicion = condicion.replace(datos, valor);
                            } else
                                condicion = condicion.replace(datos, "-1");
                        } else {
                            lw.writeStringLog("Pregunta", "Pubpr " + q.getPubpr());
                            Iterator<String> keys = q.getRespuestas().keySet().iterator();
                            String valor = "-1";
                            while (keys.hasNext()) {
                                String key = keys.next();
                                Respuesta r = q.getRespuestas().get(key);
                                lw.writeStringLog("Respuesta", r.toString());
                                if (r.isContestada()) {
                                    valor = Integer.toString(r.getOrden());
                                    break;
                                }
                            }
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, valor);
                            else
                                condicion = condicion.replace(datos, valor);
                        }
                    } else if (tr[2].equalsIgnoreCase("valueAnswerListCheck")) {
                        // The ListCheck forms join one attribute of every answered answer with
                        // "#," in key order; none answered gives "".
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (r.isContestada()) {
                                if (conta == 0)
                                    valores = r.getValueOp();
                                else
                                    valores = valores + "#," + r.getValueOp();
                                conta++;
                            }
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valores);
                        else
                            condicion = condicion.replace(datos, valores);

                    } else if (tr[2].equalsIgnoreCase("inputAnswerListCheck")) {
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (r.isContestada()) {
                                if (conta == 0)
                                    valores = r.getValor();
                                else
                                    valores = valores + "#," + r.getValor();
                                conta++;
                            }
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valores);
                        else
                            condicion = condicion.replace(datos, valores);

                    } else if (tr[2].equalsIgnoreCase("labelAnswerListCheck")) {
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (r.isContestada()) {
                                if (conta == 0)
                                    valores = r.getLabel();
                                else
                                    valores = valores + "#," + r.getLabel();
                                conta++;
                            }
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valores);
                        else
                            condicion = condicion.replace(datos, valores);

                    } else if (tr[2].equalsIgnoreCase("orderAnswerListCheck")) {
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (r.isContestada()) {
                                if (conta == 0)
                                    valores = Integer.toString(r.getOrden());
                                else
                                    valores = valores + "#," + r.getOrden();
                                conta++;
                            }
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valores);
                        else
                            condicion = condicion.replace(datos, valores);

                    }
                    // MATRIX
                    if (q.getType().equalsIgnoreCase("matriz")) {
                        // These matrix attributes are tested after the chain above, none of whose
                        // names match them, so they never both apply. labelAnswerMatrixCheck joins
                        // the labels of answered sub-questions with "#,".
                        if (tr[2].equalsIgnoreCase("labelAnswerMatrixCheck")) {
                            String resultados = "";
                            int conta = 0;
                            for (Campos_Encuesta cmp : q.getPreguntasMatriz()) {
                                if (cmp.isContestada()) {
                                    if (conta == 0)
                                        resultados = cmp.getLabel();
                                    else
                                        resultados = resultados + "#," + cmp.getLabel();
                                    conta++;
                                }
                            }
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, resultados);
                            else
                                condicion = condicion.replace(datos, resultados);
                        } else if (tr[2].equalsIgnoreCase("orderAnswerMatrixCheck")) {
                            // Same, using the sub-questions' order values.
                            String resultados = "";
                            int conta = 0;
                            for (Campos_Encuesta cmp : q.getPreguntasMatriz()) {
                                if (cmp.isContestada()) {
                                    if (conta == 0)
                                        resultados = Integer.toString(cmp.getOrden());
                                    else
                                        resultados = resultados + "#," + cmp.getOrden();
                                    conta++;
                                }
                            }
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, resultados);
                            else
                                condicion = condicion.replace(datos, resultados);

                        } else if (tr[2].contains("labelAnswerMatrixCheck#(")) {
                            // The filter list is read from the whole condition, from
                            // "labelAnswerMatrixCheck#(" to the first "#)". The token ends at a
                            // space and is split on '.', so the list may contain neither. A
                            // sub-question is added once for each answered answer whose label is
                            // in the list.
                            String valores = condicion.substring(condicion.indexOf("labelAnswerMatrixCheck#(") + 24, condicion.indexOf("#)"));
                            List<String> listaRes = new ArrayList<String>(Arrays.asList(valores.split("\\#\\,")));
                            String resultados = "";
                            int conta = 0;
                            for (Campos_Encuesta cmp : q.getPreguntasMatriz()) {
                                if (cmp.isContestada()) {
                                    List<Respuesta> lresp = cmp.getRespsOrdenadas();
                                    for (Respuesta resp : lresp) {
                                        if (resp != null && resp.isContestada() && listaRes.contains(resp.getLabel())) {
                                            if (conta == 0)
                                                resultados = cmp.getLabel();
                                            else
                                                resultados = resultados + "#," + cmp.getLabel();
                                        }
                                        conta++;
                                    }
                                }
                            }
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, resultados);
                            else
                                condicion = condicion.replace(datos, resultados);
                            condicion = reemplazarCondiciones(condicion);
                        } else if (tr[2].contains("orderAnswerMatrixCheck#(")) {
                            // Same filter, using the sub-questions' order values.
                            String valores = condicion.substring(condicion.indexOf("orderAnswerMatrixCheck#(") + 24, condicion.indexOf("#)"));
                            List<String> listaRes = new ArrayList<String>(Arrays.asList(valores.split("\\#\\,")));
                            String resultados = "";
                            int conta = 0;
                            for (Campos_Encuesta cmp : q.getPreguntasMatriz()) {
                                if (cmp.isContestada()) {
                                    List<Respuesta> lresp = cmp.getRespsOrdenadas();
                                    for (Respuesta resp : lresp) {
                                        if (resp != null && resp.isContestada() && listaRes.contains(resp.getLabel())) {
                                            if (conta == 0)
                                                resultados = Integer.toString(cmp.getOrden());
                                            else
                                                resultados = resultados + "#," + cmp.getOrden();
                                        }
                                        conta++;
                                    }
                                }
                            }
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, resultados);
                            else
                                condicion = condicion.replace(datos, resultados);
                            condicion = reemplazarCondiciones(condicion);

                        }
                    }
                }
                // Each call resolves one reference; recursing handles the remaining ones and then
                // the functions.
                condicion = reemplazarCondiciones(condicion);
            }
            lw.writeStringLog(tag, "cond replaced " + condicion);
        } catch (Exception ex) {
            lw.writeExceptionLog(tag + "reemplazarCondiciones", ex);
        }
        return condicion;
    }

}
