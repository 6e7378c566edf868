/*
 * Reads and writes rows of the local SQLite usuario table through a database handle that the
 * caller opens and closes. Lookups build a Usuario from the selected columns, or return null when
 * no row matches. Inserts and the password lookup both pass the password through cifrar, so
 * findUsuario only matches rows written by insertarUsuario with the same encryption. The update
 * methods address a row by its local id, while listUsuarios and findUsuarioRemoto move between the
 * local id and the idr column.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.estructura.Usuario;
import es.zentevia.pasarela.LocalEncrypter;

import java.util.ArrayList;
import java.util.List;

public class UsuarioAccesoBD {
    protected static final String tag = PublicacionAccesoBD.class.getName();

    /**
     * Shared helper; listUsuarios hands its integer-column query to it.
     */
    protected AccesoBD accesoBd = new AccesoBD();

    public List<Integer> listUsuarios(SQLiteDatabase db){
        // Returns the idr column of every usuario row, one entry per row.
        return accesoBd.listarEnteros(db, null, "select idr from usuario");
    }

    /**
     * Returns a flat list with three strings per matching row, in the order id, tipousuario,
     * idgfk. One match fills indexes 0 to 2, and no match gives an empty list.
     */
    public List<String> DevuelveUsuarioLocal(SQLiteDatabase db, String idr){

        List<String> devuelve = new ArrayList<String>();

        String statement="select id, tipousuario, idgfk from usuario where idr=?;";

        String[] idroperador = {idr};

        Cursor cursor = db.rawQuery(statement, idroperador);

        try {

            if (cursor.moveToFirst()) {
                do {

                    devuelve.add(cursor.getString(0));
                    devuelve.add(cursor.getString(1));
                    devuelve.add(cursor.getString(2));

                } while (cursor.moveToNext());
            }

            cursor.close();
        }catch (Exception e) {
            Log.d(tag, e.toString());
            e.printStackTrace();

            // On any exception the query runs once more and appends its rows to the same list.
            // This retry has no catch of its own, so a second failure propagates to the caller.
            cursor = db.rawQuery(statement, idroperador);

            if (cursor.moveToFirst()) {
                do {

                    devuelve.add(cursor.getString(0));
                    devuelve.add(cursor.getString(1));
                    devuelve.add(cursor.getString(2));

                } while (cursor.moveToNext());
            }

            cursor.close();

        }

        return devuelve;
    }


    /**
     * Looks a user up by local id. The returned Usuario takes its id from the argument, which must
     * parse as an int or parseInt throws NumberFormatException. idr, idgfk and tipousuario come
     * from the row, and null means no row has that id.
     */
    public Usuario findUsuarioRemoto (SQLiteDatabase db, String idusuario) {

        Usuario usuario=null;

        String selectQuery="select idr,idgfk,tipousuario from usuario where id=?;";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{idusuario});

        if (cursor.moveToFirst()) {
            usuario=new Usuario();
            // If several rows match, each pass overwrites the same object, so the last row read
            // wins.
            do {

                usuario.setId(Integer.parseInt(idusuario));
                usuario.setIdr(cursor.getInt(0));
                usuario.setIdGfk(cursor.getInt(1));
                usuario.setTipoUsuario(cursor.getString(2));

            }while (cursor.moveToNext());}

        cursor.close();

        return usuario;

    }

    /**
     * Only an exact match on all four columns returns a user. pass is given plain and encrypted
     * here as insertarUsuario stores it.
     */
    public Usuario findUsuario (SQLiteDatabase db, String login, String pass, String url, String tipousuario) {

        Usuario usuario=null;
        // If encryption throws, cifrar hands back the plain text, and the comparison below then
        // uses that.
        pass = cifrar(pass);

        String selectQuery="select id, idr, idgfk, tipousuario " +
                " from usuario " +
                " where login = ? " +
                " and pass = ? " +
                " and url = ? " +
                " and tipousuario = ?;";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{login, pass, url, tipousuario});

        if (cursor.moveToFirst()) {
            usuario=new Usuario();
            do {
                usuario.setId(cursor.getInt(0));
                usuario.setIdr(cursor.getInt(1));
                usuario.setIdGfk(cursor.getInt(2));
                usuario.setTipoUsuario(cursor.getString(3));

            }while (cursor.moveToNext());}

        cursor.close();

        return usuario;
    }

    /**
     * Finds the user whose activo column equals the given value, bound as a string parameter. The
     * result carries id, idr, idgfk, idgcm, tipousuario, valida and login. Null means no match,
     * and with several matches the last row read wins.
     */
    public Usuario findUsuarioActivo (SQLiteDatabase db, String activo) {

        Usuario usuario=null;

        String selectQuery="select id, idr, idgfk, idgcm, tipousuario, valida, login from usuario where activo=?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{activo});

        if (cursor.moveToFirst()) {
            usuario=new Usuario();
            // Preset to empty, but the loop always overwrites it with the idgcm column, which may
            // be null.
            usuario.setIdgcm("");
            do {

                usuario.setId(cursor.getInt(0));
                usuario.setIdr(cursor.getInt(1));
                usuario.setIdGfk(cursor.getInt(2));
                usuario.setIdgcm(cursor.getString(3));
                usuario.setTipoUsuario(cursor.getString(4));
                usuario.setValida(cursor.getInt(5));
                usuario.setLogin(cursor.getString(6));

            }while (cursor.moveToNext());}

        cursor.close();

        return usuario;

    }

    /**
     * Inserts a user and returns the new row id, or -1 if SQLiteDatabase.insert fails. valida is
     * not written, so that column gets whatever the usuario table gives a missing column.
     */
    public long insertarUsuario (SQLiteDatabase db, int idr, String login, String pass, int activo, String url, int idgfk, String timestamp, String tipousuario) {
        ContentValues cv = new ContentValues();
        cv.put("idr", idr);
        cv.put("login", login);

        pass = cifrar(pass);

        cv.put("pass", pass);
        cv.put("activo",activo);
        cv.put("url",url);
        cv.put("idgfk",idgfk);
        cv.put("timestamp", timestamp);
        cv.put("tipousuario", tipousuario);


        return db.insert("usuario", null, cv);
    }

    /**
     * Same insert as the other overload, plus the valida column.
     */
    public long insertarUsuario (SQLiteDatabase db, int idr, String login, String pass, int activo, String url, int idgfk, String timestamp, String tipousuario, int valida) {
        ContentValues cv = new ContentValues();
        cv.put("idr", idr);
        cv.put("login", login);

        pass = cifrar(pass);

        cv.put("pass", pass);
        cv.put("activo",activo);
        cv.put("url",url);
        cv.put("idgfk",idgfk);
        cv.put("timestamp", timestamp);
        cv.put("tipousuario", tipousuario);
        cv.put("valida", valida);


        return db.insert("usuario", null, cv);
    }



    /**
     * Sets idgcm and iddisp on the row whose local id is id. The affected-row count is dropped,
     * and any exception is only logged.
     */
    public void updateIdGCM (SQLiteDatabase db, String idgcm, String iddisp, int id ) {

        try {
            ContentValues valores = new ContentValues();

            valores.put("idgcm", idgcm);
            valores.put("iddisp", iddisp);

            db.update("usuario", valores, "id" + " = " + id, null);

        } catch (Exception e) {
            Log.e(tag, e.toString());
        }

    }

    /**
     * Unlike updateIdGCM and updateValida, this has no try block, so a failing update throws to
     * the caller.
     */
    public void updateIdr (SQLiteDatabase db, int idr, int id) {

        ContentValues valores = new ContentValues();

        valores.put("idr", idr);

        db.update("usuario", valores, "id" + " = " + id, null);


    }

    /**
     * Sets valida on the row whose local id is id, logging and swallowing any exception.
     */
    public void updateValida (SQLiteDatabase db, int valida, int id) {

        try {
            ContentValues valores = new ContentValues();

            valores.put("valida", valida);

            db.update("usuario", valores, "id" + " = " + id, null);

        } catch (Exception e) {
            Log.e(tag, e.toString());
        }

    }


    /** The password as the usuario table keeps it, encrypted with LocalEncrypter. */
    private String cifrar(String pass) {
        try {
            return new LocalEncrypter().encrypt(pass);
        } catch (Exception e) {
            // On failure the plain password is returned, so the value stored or compared is then
            // unencrypted.
            e.printStackTrace();
            return pass;
        }
    }
}
