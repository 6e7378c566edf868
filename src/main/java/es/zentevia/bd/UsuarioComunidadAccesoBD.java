/*
 * Stores and fetches rows of the usuariocomunidad table, which is keyed locally by an
 * autoincrement id and looked up by the trio idremoto, ider and idpuber. Writers take their values
 * from the caller. Readers map each cursor row through cursorToUsuarioComunidad, which depends on
 * every query selecting the same seven columns in the same order. deleteTablaUsuarioComunidad
 * drops the table and recreates it empty.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.estructura.UsuarioComunidad;

import java.util.ArrayList;
import java.util.List;

public class UsuarioComunidadAccesoBD {

    protected static final String tag = UsuarioComunidadAccesoBD.class.getName();

    /**
     * Returns the new row id, or -1 if the insert fails. A null login, nombre or params makes it
     * fail, because the recreated table declares every column not null.
     */
    public long insertarUsuarioComunidad(SQLiteDatabase db, int id, int idremoto, String login, String nombre, String params, int ider, int idpuber) {

        ContentValues cv = new ContentValues();
        cv.put("idremoto", idremoto);
        cv.put("login", login);

        cv.put("nombre", nombre);
        cv.put("params",params);
        cv.put("ider",ider);
        cv.put("idpuber",idpuber);

        return db.insert("usuariocomunidad", null, cv);
    }

    /**
     * Overwrites all six data columns of the row whose local id equals id. Returns how many rows
     * changed, which is 0 when no row has that id.
     */
    public long updateUsuarioComunidad(SQLiteDatabase db, int id, int idremoto, String login, String nombre, String params, int ider, int idpuber) {

        ContentValues cv = new ContentValues();
        cv.put("idremoto", idremoto);
        cv.put("login", login);
        cv.put("nombre", nombre);
        cv.put("params",params);
        cv.put("ider",ider);
        cv.put("idpuber",idpuber);

        return db.update("usuariocomunidad", cv, "id" + " = " + id, null);
    }

    public void deleteUsuarioComunidad (SQLiteDatabase db, int id) {

        db.delete("usuariocomunidad", "id = ?", new String[]{String.valueOf(id)});

    }

    public void deleteTablaUsuarioComunidad(SQLiteDatabase db) {
        // Dropping first discards every row and any older column layout; the create then rebuilds
        // the schema that the rest of this class reads and writes.
        db.execSQL("DROP TABLE IF EXISTS usuariocomunidad");

        db.execSQL("create table if not exists usuariocomunidad (id integer primary key autoincrement, idremoto integer not null, " +
                " login text not null, nombre text not null, params text not null, ider integer not null, idpuber integer not null);");

    }

    /**
     * Rows are ordered by id and the loop keeps the last one, so with duplicates the highest id is
     * returned. With no match the cursor is empty, isAfterLast is true at once, and the result is
     * null.
     */
    public UsuarioComunidad getUsuarioComunidadById(SQLiteDatabase db, int idremoto, int ider, int idpuber) {

        Cursor cursor = db.query("usuariocomunidad",
                new String[] {"id", "idremoto", "login", "nombre", "params", "ider", "idpuber"},
                "idremoto = ? and ider = ? and idpuber = ?",
                new String[] {String.valueOf(idremoto), String.valueOf(ider), String.valueOf(idpuber)},
                null, null, "id");

        cursor.moveToFirst();

        UsuarioComunidad uc = null;

        while (!cursor.isAfterLast()) {

            uc=cursorToUsuarioComunidad(cursor);

            cursor.moveToNext();
        }

        cursor.close();

        return uc;
    }

    /**
     * Matches rows with the given idremoto where both ider and idpuber differ from the arguments.
     * For example, idremoto 5, ider 1, idpuber 2 skips a row with ider 1 and idpuber 3.
     */
    public UsuarioComunidad getUsuarioComunidadByNoId(SQLiteDatabase db, int idremoto, int ider, int idpuber) {

        Log.d(tag, "idremoto = " + idremoto + " and ider != " + ider + " and idpuber != " + idpuber);

        Cursor cursor = db.query("usuariocomunidad",
                new String[] {"id", "idremoto", "login", "nombre", "params", "ider", "idpuber"},
                "idremoto = ? and ider != ? and idpuber != ?",
                new String[] {String.valueOf(idremoto), String.valueOf(ider), String.valueOf(idpuber)},
                null, null, "id");

        cursor.moveToFirst();

        UsuarioComunidad uc = null;

        // Solo devuelve 1

        while (!cursor.isAfterLast()) {

            uc=cursorToUsuarioComunidad(cursor);

            cursor.moveToNext();
        }

        cursor.close();

        return uc;
    }

    /**
     * ider and idpuber are taken as strings and bound directly. The list follows ascending id and
     * is empty when nothing matches.
     */
    public List<UsuarioComunidad> getAllUsuariosComunidad(SQLiteDatabase db, String ider, String idpuber) {

        List<UsuarioComunidad> items = new ArrayList<UsuarioComunidad>();

        Cursor cursor = db.query("usuariocomunidad",
                new String[] {"id", "idremoto", "login", "nombre", "params", "ider", "idpuber"},
                "ider = ? and idpuber = ?",
                new String[] {ider, idpuber},
                null, null, "id");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            UsuarioComunidad uc=cursorToUsuarioComunidad(cursor);

            items.add(uc);

            cursor.moveToNext();
        }

        cursor.close();

        return items;
    }

    /**
     * Column indexes 0 to 6 follow the projection order id, idremoto, login, nombre, params, ider,
     * idpuber that every query here uses.
     */
    private UsuarioComunidad cursorToUsuarioComunidad(Cursor cursor) {

        UsuarioComunidad uc = new UsuarioComunidad();

        uc.setId(cursor.getInt(0));
        uc.setIdremoto(cursor.getInt(1));
        uc.setLogin(cursor.getString(2));
        uc.setNombre(cursor.getString(3));
        uc.setParams(cursor.getString(4));
        uc.setIder(cursor.getInt(5));
        uc.setIdpuber(cursor.getInt(6));

        return uc;
    }


}
