/*
 * Reads question and answer definitions from the catalogos table and codes from the ddtipoe table.
 * Results come back as Campos_Encuesta objects mapped from cursor columns, or as plain ids and
 * codes. A shared AccesoBD instance, created in the constructor, runs the single-value and
 * string-list queries. Some rows are treated apart: listDdtipoeRespuestas and findPregunta split
 * on pubrr equal to -1, while listPregunta leaves out ddtipoe 15 rows and listRespuesta reads only
 * those. The answers of a question from listPregunta are therefore fetched separately through
 * listRespuesta, using that question's pubfr, pubbr and pubpr keys.
 */
package es.zentevia.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.zentevia.estructura.Campos_Encuesta;

import java.util.ArrayList;
import java.util.List;

public class PreguntaAccesoBD {
    protected static final String tag = PreguntaAccesoBD.class.getCanonicalName();
    /**
     * Used by the lookup methods below. findPregunta, listPregunta, findPreguntaGrupo and
     * listRespuesta open their own cursors instead.
     */
    protected AccesoBD accesoBd;

    public PreguntaAccesoBD() {
        accesoBd = new AccesoBD();
    }

    /**
     * Maps a ddtipoe code to its row id.
     */
    public int findDdtipoe(SQLiteDatabase database, String codDdtipoe) {
        String[] args = {codDdtipoe};
        return accesoBd.listarEntero(database, args, "select id from ddtipoe where " +
            "cod=?;");
    }

    /**
     * Reverse of findDdtipoe: maps a ddtipoe id, passed as text, back to its code.
     */
    public String findCodDdtipoe(SQLiteDatabase database, String idDdtipoe) {
        String[] args = {idDdtipoe};
        return accesoBd.listarString(database, args, "select cod from ddtipoe where id=?;");
    }

    /**
     * Returns the ddtipoe of every catalogos row for this pubpr whose pubrr is -1, which are the
     * rows findPregunta excludes.
     */
    public List<String> listDdtipoeRespuestas(SQLiteDatabase database, String pubpr) {
        String[] args = {pubpr};
        return accesoBd.listarStrings(database, args, "select " +
            "ddtipoe from catalogos where pubpr=? and pubrr=-1;");
    }

    /**
     * Returns the pubpr of every catalogos row of the given idp whose ddtipoe is 23. That number
     * is written into the query text, not bound.
     */
    public List<String> listPubprBusqueda(SQLiteDatabase database, String idp) {
        String[] args = {idp};
        return accesoBd.listarStrings(database, args, "select pubpr from catalogos where " +
            "idp=? and ddtipoe = 23");
    }

    public Campos_Encuesta findPregunta(SQLiteDatabase database, String id) {
        Campos_Encuesta pregunta = null;
        Cursor cursor = database.rawQuery("select pubfr,pubbr,pubpr,pubrr,orden,ddtipoe," +
                "plantillapreg from catalogos where id=? and pubrr<>-1;", new String[]{id});
        // Rows with pubrr -1 are skipped by the query. If several rows matched, each overwrites
        // the previous one and the final one is returned; null means none matched.
        if (cursor.moveToFirst()) {
            do {
                pregunta = new Campos_Encuesta();
                pregunta.setPubfr(cursor.getInt(0));
                pregunta.setPubbr(cursor.getInt(1));
                pregunta.setPubpr(cursor.getInt(2));
                pregunta.setPubrr(cursor.getString(3));
                pregunta.setOrden(cursor.getInt(4));
                pregunta.setDdtipoe(cursor.getInt(5));
                pregunta.setPlantillapreg(cursor.getString(6));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return pregunta;
    }

    public List<Campos_Encuesta> listPregunta(SQLiteDatabase database, String idp, String ider
            , String idpubr, String pubpr) {
        List<Campos_Encuesta> preguntas = new ArrayList<Campos_Encuesta>();
        Cursor cursor;
        String query, cond1,cond2,cond3, cond4;
        String[] condFiltro;
        // A null pubpr drops the pubpr filter, so the placeholder count and condFiltro length stay
        // equal: three values without it, four with it.
        if (pubpr == null) {
            cond1 = "idp=?";
            cond2 = " and ider=?";
            cond3 = " and idpubr=?";
            cond4 = "";
            condFiltro = new String[] {idp, ider, idpubr};
        }else{
            cond1 = "idp=?";
            cond2 = " and ider=?";
            cond3 = " and idpubr=?";
            cond4 = " and pubpr=?";
            condFiltro = new String[]{idp, ider, idpubr, pubpr};
        }
        // Columns are read back by position in the loop below, so adding or reordering a selected
        // column shifts every later index.
        query = "select pubfr,pubbr," +
                    "pubpr," +
                    "pubrr," +
                    "ddtipoe," +
                    "texto," +
                    "pagina," +
                    "orden," +
                    "salto," +
                    "obligatorio," +
                    "numstars," +
                    "valorstars," +
                    "max," +
                    "min," +
                    "maxtxt," +
                    "mintxt," +
                    "filtro," +
                    "resultado," +
                    "dato," +
                    "id," +
                    "otros," +
                    "clean," +
                    "textopreg," +
                    "tipospreg," +
                    "textodefecto," +
                    "ordenrespuestas," +
                    "respuestasfijas, " +
                    "patron, " +
                    "titulo, " +
                    "mostrarmaxmin " +
                    " from catalogos where " +
                cond1 +
                cond2 +
                cond3 +
                " and ddtipoe<>15" +
                 cond4 +
                " order by pagina,orden;";
        // The ddtipoe<>15 condition sits between cond3 and cond4, which keeps the placeholders in
        // the same order as condFiltro. Results come sorted by pagina, then orden.
        cursor = database.rawQuery(query, condFiltro);
        if (cursor.moveToFirst()) {
            do {
                Campos_Encuesta pregunta = new Campos_Encuesta();
                pregunta.setPubfr(cursor.getInt(0));
                pregunta.setPubbr(cursor.getInt(1));
                pregunta.setPubpr(cursor.getInt(2));
                pregunta.setPubrr(cursor.getString(3));
                pregunta.setDdtipoe(cursor.getInt(4));
                // The name is the question text with idp appended, while the label keeps the bare
                // text. For example, texto Edad and idp 7 give the name Edad7.
                pregunta.setName(cursor.getString(5) + idp);
                pregunta.setLabel(cursor.getString(5));
                pregunta.setPage(cursor.getInt(6));
                pregunta.setOrden(cursor.getInt(7));
                if (cursor.getInt(9) == 0) {//Si obligatorio = 0 setRequired false;
                    pregunta.setRequired(false);
                } else {
                    pregunta.setRequired(true);
                }
                pregunta.setNumStars(cursor.getInt(10));
                // setTimepicker(true) here and setOrdenado(false) below are fixed values, not read
                // from the row.
                pregunta.setTimepicker(true);
                // valorstars at index 11 is read as a float rating. max and min are read through
                // getString.
                pregunta.setRating(cursor.getFloat(11));
                pregunta.setMax(cursor.getString(12));
                pregunta.setMin(cursor.getString(13));
                pregunta.setMaxtxt(cursor.getString(14));
                pregunta.setMintxt(cursor.getString(15));
                pregunta.setFiltros(cursor.getString(16));
                pregunta.setResultado(cursor.getString(17));
                pregunta.setDato(cursor.getString(18));
                pregunta.setIdcat(cursor.getString(19));
                pregunta.setOtros(cursor.getString(20));
                pregunta.setClean(cursor.getString(21));
                pregunta.setPreguntaDeMatriz(cursor.getString(22));
                pregunta.setTiposPreg(cursor.getString(23));
                pregunta.setTextodefecto(cursor.getString(24));
                pregunta.setOrdenrespuestas(cursor.getString(25));
                pregunta.setRespuestasfijas(cursor.getString(26));
                pregunta.setOrdenado(false);
                pregunta.setPatron(cursor.getString(27));
                pregunta.setTitulo(cursor.getString(28));

                // Only exactly 1 gives true; 2 or any other value gives false. obligatorio above
                // works the other way, where any nonzero value counts as required.
                if (cursor.getInt(29) == 1) {//Si mostrarmaxmin = 1 setMostrarMaxMin true;
                    pregunta.setMostrarMaxMin(true);
                } else {
                    pregunta.setMostrarMaxMin(false);
                }
                preguntas.add(pregunta);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return preguntas;
    }

    public Campos_Encuesta findPreguntaGrupo(SQLiteDatabase database, String idp, String
            ider, String idpubr, String ddtipoe, String pubpr) {
        Campos_Encuesta pregunta = null;
        Cursor cursor;
        // Every condition is bound, including ddtipoe and pubpr passed as text.
        cursor = database.rawQuery(
                "select pubfr,pubbr," +
                "ddtipoe," +
                "pagina," +
                "orden," +
                "obligatorio," +
                "pregsgrupo," +
                "id," +
                "seleccion," +
                "tipo," +
                "ordenrespuestas," +
                "respuestasfijas from catalogos " +
                "where idp=? and ider=? and " +
                "idpubr=? and ddtipoe=? and pubpr=? order by pagina,orden;",
                new String[]{idp, ider, idpubr, ddtipoe, pubpr});
        // Rows come ordered by pagina and orden and each one overwrites pregunta. The returned
        // object therefore describes the last row in that order, or is null when none matched.
        if (cursor.moveToFirst()) {
            do {
                pregunta = new Campos_Encuesta();
                pregunta.setPubfr(cursor.getInt(0));
                pregunta.setPubbr(cursor.getInt(1));
                pregunta.setDdtipoe(cursor.getInt(2));
                // pubpr is not selected, so it is parsed from the argument. A value that is not a
                // decimal integer throws NumberFormatException, but only once a row has matched.
                pregunta.setPubpr(Integer.parseInt(pubpr));
                pregunta.setOrden(cursor.getInt(4));
                // page comes from column 3 and orden from column 4, matching pagina,orden in the
                // select list.
                pregunta.setPage(cursor.getInt(3));
                pregunta.setTimepicker(true);
                if (cursor.getInt(5) == 0) {//Si obligatorio = 0 setRequired false;
                    pregunta.setRequired(false);
                } else {
                    pregunta.setRequired(true);
                }
                pregunta.setPregsGrupo(cursor.getString(6));
                pregunta.setIdcat(cursor.getString(7));
                pregunta.setSeleccion(cursor.getInt(8));
                pregunta.setTipo(cursor.getString(9));
                pregunta.setOrdenrespuestas(cursor.getString(10));
                pregunta.setRespuestasfijas(cursor.getString(11));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return pregunta;
    }

    public List<Campos_Encuesta> listRespuesta(SQLiteDatabase database, String idp, String
            ider, String idpubr, String pubfr, String pubbr, String pubpr) {
        List<Campos_Encuesta> respuestas = new ArrayList<Campos_Encuesta>();
        Cursor cursor;
        // Selects only ddtipoe 15 rows, the kind listPregunta leaves out. They are filtered by the
        // same idp, ider and idpubr plus the pubfr, pubbr and pubpr keys of the question.
        cursor = database.rawQuery(
                "select pubrr,texto,id from catalogos " +
                "where idp=? and ider=? and idpubr=? " +
                "and pubfr=? and pubbr=? and pubpr=? and ddtipoe=15;",
                new String[]{idp, ider, idpubr, pubfr, pubbr, pubpr});
        // No order by clause is given, so answers come in whatever order SQLite returns them. Each
        // answer keeps pubrr as its value, texto as its label and the catalogos id.
        if (cursor.moveToFirst()) {
            do {
                Campos_Encuesta campos = new Campos_Encuesta();
                campos.setPubrr(cursor.getString(0));
                campos.setLabel(cursor.getString(1));
                campos.setIdcat(cursor.getString(2));
                respuestas.add(campos);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return respuestas;
    }

}
