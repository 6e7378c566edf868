/*
 * Reads and writes rows of the opcion table, each tied to a premuestreo by idpremuestreo and
 * identified within it by idopcion. insertarOpcion works as an upsert. It looks the pair up
 * through existOpcion, then either inserts a new row or rewrites the found one through
 * updateOpcion, and both paths reset llevas_sin to 0. Only updateOpcionPremuestreoLlevas_sin
 * changes llevas_sin afterwards. The two readers map the same seven columns into OpcionPremuestreo
 * objects: one finds rows by survey id through a join with premuestreo, the other by premuestreo
 * id.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.premuestreo.OpcionPremuestreo;

import java.util.ArrayList;
import java.util.List;

public class OpcionAccesoBD {

    protected static final String tag = OpcionAccesoBD.class.getCanonicalName();

    public OpcionAccesoBD() {
    }

    /**
     * On the insert path the result is the new row id. On the update path it comes from
     * updateOpcion and is the number of rows changed, so the value is not a row id in both cases.
     */
    public long insertarOpcion(SQLiteDatabase database, int idopcion, Long idpremuestreo, String name, int total, int llevas) {
        // A result of 0 is taken to mean no row exists for this idopcion and idpremuestreo pair.
        // Any other value is the local id of the row to overwrite.
        int idOpcion = existOpcion(database, idopcion, idpremuestreo);
        if (idOpcion == 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("idopcion", idopcion);
            initialValues.put("idpremuestreo", idpremuestreo);
            initialValues.put("name", name);
            initialValues.put("total", total);
            initialValues.put("llevas", llevas);
            initialValues.put("llevas_sin", 0);
            long id = database.insert("opcion", null, initialValues);
            return id;
        }
        else
        {
            return updateOpcion(database, idOpcion, idopcion, idpremuestreo, name, total, llevas);
        }
    }

    /**
     * Cargar una opcion de un premuestreo
     */
    public long updateOpcion(SQLiteDatabase database, int id, int idopcion, Long idpremuestreo, String name, int total, int llevas) {
        ContentValues args = new ContentValues();
        args.put("idopcion", idopcion);
        args.put("idpremuestreo", idpremuestreo);
        args.put("name", name);
        args.put("total", total);
        args.put("llevas", llevas);
        // llevas_sin goes back to 0 on every rewrite, so importing an existing option again
        // discards the value stored by updateOpcionPremuestreoLlevas_sin.
        args.put("llevas_sin", 0);
        return database.update("opcion", args, "id = " + id, null);
    }


    /**
     * Changes only llevas_sin on the row with the given local id and leaves the other columns as
     * insertarOpcion or updateOpcion wrote them. Returns the number of rows updated.
     */
    public long updateOpcionPremuestreoLlevas_sin(SQLiteDatabase database, int id, int llevas_sin) {
        Log.i(tag, "updateOpcionPremuestreoLlevas_sin " + llevas_sin);
        ContentValues args = new ContentValues();
        args.put("llevas_sin", llevas_sin);
        return database.update("opcion", args, "id = " + id, null);
    }

    public int existOpcion(SQLiteDatabase database, int idopcion, Long idpremuestreo) {
        // idpremuestreo is unboxed by Long.toString, so a null value throws NullPointerException
        // before the query runs.
        return new AccesoBD().listarEntero(database, new String[]{Integer.toString(idopcion), Long.toString(idpremuestreo)},
                "select id from opcion where idopcion = ? and idpremuestreo = ?;");
    }

    public void deleteOpcion(SQLiteDatabase database, int id) {
        database.delete("opcion", "id = ?", new String[]{String.valueOf(id)});
    }

    public OpcionPremuestreo getOpcionPremuestreoByOpcion(SQLiteDatabase database,
                                                          String idEnc, int idopcion) {
        OpcionPremuestreo opcion = null;

        Cursor cursor = database.rawQuery("select op.id, op.idopcion, op.idpremuestreo, op.name, " +
                        "op.total, op.llevas, op.llevas_sin from premuestreo p, opcion op where p.idenc = ? and p.id = op.idpremuestreo and " +
                        "op.idopcion = ?;",
                new String[]{idEnc, Integer.toString(idopcion)});

        // Each matching row overwrites opcion, so when the survey has several premuestreos with
        // this idopcion the last row read is returned. With no match the result stays null.
        if (cursor.moveToFirst()) {
            do {
                opcion = new OpcionPremuestreo();
                opcion.setId(cursor.getInt(0));
                opcion.setIdopcion(cursor.getInt(1));
                opcion.setIdpremuestreo(cursor.getInt(2));
                opcion.setName(cursor.getString(3));
                opcion.setTotal(cursor.getInt(4));
                opcion.setLlevas(cursor.getInt(5));
                opcion.setLlevas_sin(cursor.getInt(6));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return opcion;
    }

    public List<OpcionPremuestreo> getOpcionPremuestreoByPremuestreo(SQLiteDatabase database,
                                                                     int idPremuestreo) {

        List<OpcionPremuestreo> listOpciones = new ArrayList<OpcionPremuestreo>();
        // No order by clause is given, so the list follows whatever order SQLite returns the rows
        // in. An unknown premuestreo gives an empty list, not null.
        Cursor cursor = database.rawQuery("select op.id, op.idopcion, op.idpremuestreo, op.name, " +
                        "op.total, op.llevas, op.llevas_sin from opcion " +
                        "op where op.idpremuestreo = ?;",
                new String[]{Integer.toString(idPremuestreo)});

        if (cursor.moveToFirst()) {
            do {
                OpcionPremuestreo opcion = new OpcionPremuestreo();
                opcion.setId(cursor.getInt(0));
                opcion.setIdopcion(cursor.getInt(1));
                opcion.setIdpremuestreo(cursor.getInt(2));
                opcion.setName(cursor.getString(3));
                opcion.setTotal(cursor.getInt(4));
                opcion.setLlevas(cursor.getInt(5));
                opcion.setLlevas_sin(cursor.getInt(6));
                listOpciones.add(opcion);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return listOpciones;
    }

}
