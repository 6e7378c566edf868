/*
 * Stores and reads premuestreo rows, each identified by a survey id (idenc) and a name, together
 * with their options from the opcion table. insertarPremuestreo upserts by that pair through
 * existPremuestreo and updatePremuestreo. Both writers store ALEATORIO when orden is null or
 * empty. The two list methods build Premuestreo objects and fill each with its options through
 * OpcionAccesoBD, issuing one extra query per premuestreo found. checkPremuestreosEncuesta only
 * reports whether a survey has any premuestreo at all.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.premuestreo.OpcionPremuestreo;
import es.zentevia.premuestreo.Premuestreo;

import java.util.ArrayList;
import java.util.List;

public class PremuestreoAccesoBD {
    protected static final String tag = PremuestreoAccesoBD.class.getCanonicalName();

    public PremuestreoAccesoBD() {
    }

    /**
     * Unlike insertarOpcion, both paths return the local row id: either the insert id, or the
     * existing id once updatePremuestreo has rewritten the row.
     */
    public long insertarPremuestreo(SQLiteDatabase database, Long idEnc, String orden, String name) {
        // A result of 0 is taken as no existing row for this idEnc and name.
        int idPremuestreo = existPremuestreo(database, idEnc, name);
        if (idPremuestreo == 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("idenc", idEnc);
            //Si orden es vacio ponemos por defecto ALEATORIO.
            if (orden != null && orden.length() > 0) initialValues.put("orden", orden);
            else initialValues.put("orden", "ALEATORIO");
            initialValues.put("name", name);
            long id = database.insert("premuestreo", null, initialValues);
            return id;
        } else {
            updatePremuestreo(database, idPremuestreo, idEnc, orden, name);
            return idPremuestreo;
        }
    }

    /**
     * actualizar un premuestreo
     *
     * @param idEnc,  id encuesta
     * @param orden,  ordenacion con que se sacara las muestras.
     * @param name,   nombre de la pregunta/respuesta
     * @return filas actualizadas
     */
    public long updatePremuestreo(SQLiteDatabase database, int idpremuestreo, Long idEnc, String orden, String name) {
        ContentValues args = new ContentValues();
        args.put("idenc", idEnc);
        //Si orden es vacio ponemos por defecto ALEATORIO.
        if (orden != null && orden.length() > 0) args.put("orden", orden);
        else args.put("orden", "ALEATORIO");
        args.put("name", name);
        // The id is concatenated into the where clause as a number. The value returned is the
        // number of rows changed.
        return database.update("premuestreo", args, "id = " + idpremuestreo, null);
    }

    public int existPremuestreo(SQLiteDatabase database, Long idEnc, String name) {
        // The logged statement is built by concatenation for the log only; the query that runs
        // binds idEnc and name. idEnc is unboxed by Long.toString here, so a null value throws
        // NullPointerException.
        Log.d(tag, "existPremuestreo " + idEnc + " " + name +
                "select id from premuestreo where idenc = " + Long.toString(idEnc) + " and name = " + name + ";" );
        return new AccesoBD().listarEntero(database, new String[]{Long.toString(idEnc), name},
                "select id from premuestreo where idenc = ? and name = ?;");
    }

    public void deletePremuestreo(SQLiteDatabase database, int id) {
        database.delete("premuestreo", "id = ?", new String[]{String.valueOf(id)});
    }

    public List<Premuestreo> listPremuestreoEncuesta(SQLiteDatabase database, int idEnc) {
        List<Premuestreo> premuestreoList = new ArrayList<Premuestreo>();
        Cursor cursor = database.rawQuery(
                "select id, orden, name " +
                        "from premuestreo " +
                        "where idenc=?;",
                new String[]{Integer.toString(idEnc)});

        if (cursor.moveToFirst()) {
            do {
                Premuestreo premuestreo = new Premuestreo();
                premuestreo.setId(cursor.getInt(0));
                premuestreo.setOrden(cursor.getString(1));
                premuestreo.setName(cursor.getString(2));
                // A new OpcionAccesoBD for each row runs getOpcionPremuestreoByPremuestreo on the
                // same database while the outer cursor is still open. A premuestreo without
                // options gets an empty list.
                OpcionAccesoBD opcionAccesoBD = new OpcionAccesoBD();
                List<OpcionPremuestreo> opciones = opcionAccesoBD
                        .getOpcionPremuestreoByPremuestreo(database, premuestreo.getId());
                premuestreo.setOpciones(opciones);
                premuestreoList.add(premuestreo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return premuestreoList;
    }

    /**
     * @param namePremuestreo, nombre del premuestreo pregunta/respuesta
     * @return lista de premuestreos con ese nombre;
     */
    public List<Premuestreo> listPremuestreoNameEncuesta(SQLiteDatabase database, int idEnc, String namePremuestreo) {
        List<Premuestreo> premuestreoList = new ArrayList<Premuestreo>();
        Log.d(tag, "selectNextPremuestreo select id, orden, name " +
                "from premuestreo " +
                "where idenc=" + idEnc +
                " and name='" + namePremuestreo + "';");
        // String.valueOf turns a null name into the text null, so a null argument matches only a
        // premuestreo literally named null.
        Cursor cursor = database.rawQuery(
                "select id, orden, name " +
                        "from premuestreo " +
                        "where idenc=? and name=?;",
                new String[]{Integer.toString(idEnc), String.valueOf(namePremuestreo)});

        if (cursor.moveToFirst()) {
            do {
                Premuestreo premuestreo = new Premuestreo();
                premuestreo.setId(cursor.getInt(0));
                premuestreo.setOrden(cursor.getString(1));
                premuestreo.setName(cursor.getString(2));
                OpcionAccesoBD opcionAccesoBD = new OpcionAccesoBD();
                List<OpcionPremuestreo> opciones = opcionAccesoBD
                        .getOpcionPremuestreoByPremuestreo(database, premuestreo.getId());
                premuestreo.setOpciones(opciones);
                premuestreoList.add(premuestreo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return premuestreoList;
    }

    public boolean checkPremuestreosEncuesta(SQLiteDatabase database, int idEnc) {
        int count = 0;
        Cursor cursor = database.rawQuery("select count(id) from premuestreo where idenc=?;",
                new String[]{Integer.toString(idEnc)});
        // count(id) yields a single row, so the loop runs once. The result is true for one or more
        // premuestreos and false for none.
        if (cursor.moveToFirst()) {
            do {
                count = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (count > 0) return true;
        else return false;
    }

}
