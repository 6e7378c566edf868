/*
 * Manages the proyecto table for a user. It inserts projects, maps a remote project id to the
 * local id, lists and counts active projects, and removes them. Removal takes two forms, deleting
 * the row or setting activo to 0. Both are refused while the user still has a publicacion row with
 * activa = 1 in the project, and both return that count, so 0 means the change went ahead.
 * activarProyecto sets activo back to 1 without that check. listProyecto, countProyectos and
 * findIdUnicoProyecto only see projects with activo = 1.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.estructura.Proyecto;

import java.util.ArrayList;

public class ProyectoAccesoBD {
    protected static final String tag = ProyectoAccesoBD.class.getCanonicalName();
    protected AccesoBD accesoBd;

    public ProyectoAccesoBD() {
        accesoBd = new AccesoBD();
    }

    /**
     * Returns the number of rows for this remote idproy and user. This lets a caller test for an
     * existing copy before calling insertarProyecto, which does not check for duplicates itself.
     */
    public int checkProyecto(SQLiteDatabase database, int idproy, String idusuario) {
        String[] args = {Integer.toString(idproy), idusuario};
        return accesoBd.listarEntero(database, args, "select count(id) from proyecto where " +
            "idproy=? and idusuario=?;");
    }

    public long insertarProyecto(SQLiteDatabase database, int idproy, String codigo, String
            nombre, String descripcion, String timestamp, int idusuario, int activo) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("idproy", idproy);
        initialValues.put("codigo", codigo);
        initialValues.put("nombre", nombre);
        initialValues.put("descripcion", descripcion);
        initialValues.put("timestamp", timestamp);
        initialValues.put("idusuario", idusuario);
        initialValues.put("activo", activo);
        long id = database.insert("proyecto", null, initialValues);
        return id;
    }

    /**
     * Maps the idproy column, the remote id, to the local id. The user is not part of the filter.
     */
    public int findIdFromRemoteId(SQLiteDatabase database, int idproyRemoto) {
        String[] args = {Integer.toString(idproyRemoto)};
        return accesoBd.listarEntero(database, args, "select id from proyecto where idproy = ?");
    }

    public int borrarProyecto(SQLiteDatabase database, int id, String idusuario) {
        Log.d(tag, "borrarProyecto " + id + " usu " + idusuario);
        // idusu binds to the first placeholder and the project id to the second, so the array
        // order must match the query.
        String[] argsProy = {idusuario, Integer.toString(id)};
        int numPublicacionesNoCerr = accesoBd.listarEntero(database, argsProy, "select count(id) " +
                "from publicacion " +
                "where idusu=? and idproy = ? and activa = 1;");
        Log.d(tag, "publicaciones " + numPublicacionesNoCerr + " en proy " + id);

        // The row is deleted only when no active publication remains. Otherwise nothing changes,
        // and the returned count tells the caller why.
        if (numPublicacionesNoCerr == 0) {
            database.beginTransaction();
            try {
                database.delete("proyecto", "id" + "=" + id, null);
                database.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.e(tag, e.toString());
            } finally {
                database.endTransaction();
            }
        }

        return numPublicacionesNoCerr;
    }

    public int desactivarProyecto(SQLiteDatabase database, int id, String idusuario) {
        Log.d(tag, "borrarProyecto " + id + " usu " + idusuario);
        String[] argsProy = {idusuario, Integer.toString(id)};
        int numPublicacionesNoCerr = accesoBd.listarEntero(database, argsProy, "select count(id) " +
                "from publicacion " +
                "where idusu=? and idproy = ? and activa = 1;");
        Log.d(tag, "publicaciones " + numPublicacionesNoCerr + " en proy " + id);

        // Same guard as borrarProyecto, but the row is kept and only activo is cleared. The
        // project then drops out of listProyecto and the counts.
        if (numPublicacionesNoCerr == 0) {
            ContentValues args = new ContentValues();
            args.put("activo", 0);
            database.update("proyecto", args, "id" + "=" + id, null);
        }

        return numPublicacionesNoCerr;
    }

    public void activarProyecto(SQLiteDatabase database, int id, String idusuario) {
        Log.d(tag, "activarProyecto " + id + " usu " + idusuario);

        ContentValues args = new ContentValues();
        // No publication check is made here, so any project id is reactivated.
        args.put("activo", 1);
        database.update("proyecto", args, "id" + "=" + id, null);

    }

    public void borrarProyectos(SQLiteDatabase database, Long idusuario) {
        Cursor cursor = database.rawQuery("select id from proyecto where idusuario=?;",
                new String[]{Long.toString(idusuario)});
        if (cursor.moveToFirst()) {
            do {
                // Each project goes through borrarProyecto, so projects with active publications
                // remain and their counts are discarded.
                borrarProyecto(database, cursor.getInt(0), Long.toString(idusuario));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public void desactivarProyectos(SQLiteDatabase database, Long idusuario) {
        Cursor cursor = database.rawQuery("select id from proyecto where idusuario=?;",
                new String[]{Long.toString(idusuario)});
        if (cursor.moveToFirst()) {
            do {
                // Each project goes through desactivarProyecto, so projects with active
                // publications stay active.
                desactivarProyecto(database, cursor.getInt(0), Long.toString(idusuario));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public ArrayList<Proyecto> listProyecto(SQLiteDatabase database, String idusuario) {
        ArrayList<Proyecto> proyectoList = new ArrayList<Proyecto>();
        // Only active projects are listed, sorted by nombre.
        Cursor cursor = database.rawQuery("select id, idproy, codigo, nombre, descripcion, " +
                "timestamp from proyecto where idusuario=? and activo=1 order by nombre;",
                new String[]{idusuario});
        if (cursor.moveToFirst()) {
            do {
                Proyecto proyectoModel = new Proyecto();
                // The model's idproy receives the local id and idproyR the remote idproy column,
                // the reverse of the table's naming.
                proyectoModel.setIdproy(cursor.getInt(0));
                proyectoModel.setIdproyR(cursor.getInt(1));
                proyectoModel.setCodigo(cursor.getString(2));
                proyectoModel.setNombre(cursor.getString(3));
                proyectoModel.setDescripcion(cursor.getString(4));
                proyectoModel.setTimestamp(cursor.getString(5));
                proyectoList.add(proyectoModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return proyectoList;
    }

    public int countProyectos(SQLiteDatabase database, String idusuario) {
        String[] args = {idusuario};
        return accesoBd.listarEntero(database, args, "select count(id) from proyecto where " +
            "idusuario=? and activo=1");
    }

    /**
     * The query has no ordering or limit, so the row it reads is determined only when
     * countProyectos returns 1 for this user.
     */
    public int findIdUnicoProyecto(SQLiteDatabase database, String idusuario) {
        String[] args = {idusuario};
        return accesoBd.listarEntero(database, args, "select id from proyecto where " +
            "idusuario=? and activo=1");
    }

}
