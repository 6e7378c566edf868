package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.zentevia.estructura.UsuarioComunidad;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the "aplazado" table. insertarAplazado keeps one row per (ider, idpuber, idhora),
 * though the table definition does not enforce it.
 */
public class AplazadoAccesoBD {

	protected static final String tag = AplazadoAccesoBD.class.getName();

	/**
	 * Upsert. On insert it returns the new row id, or -1 on failure. On update it returns the
	 * number of rows changed, so the value means different things depending on the branch.
	 */
	public long insertarAplazado (SQLiteDatabase bdSQLiteManager, int ider, int idpuber, String idhora, int aplazado, String razon) {
		// Insert, si hay que especificar todos los campos

		int id = this.existAplazado(bdSQLiteManager, ider, idpuber, idhora);

		// Id 0 is taken as "no row". Autoincrement ids start at 1, so 0 never names a stored row.
		if (id == 0) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("ider", ider);
			initialValues.put("idpuber", idpuber);
			initialValues.put("idhora", idhora);
			initialValues.put("aplazado", aplazado);
			initialValues.put("razon", razon);

			return bdSQLiteManager.insert("aplazado", null, initialValues);

		} else
			return this.updateAplazado(bdSQLiteManager, id, ider, idpuber, idhora, aplazado, razon);
	}

	public long updateAplazado (SQLiteDatabase bdSQLiteManager, int id, int ider, int idpuber, String idhora, int aplazado, String razon) {
		// Update

		ContentValues contentValues = new ContentValues();
		contentValues.put("ider", ider);
		contentValues.put("idpuber", idpuber);
		contentValues.put("idhora", idhora);
		contentValues.put("aplazado", aplazado);
		contentValues.put("razon", razon);

		// Rewrites every column of the row, not only the ones that changed.
		return bdSQLiteManager.update("aplazado", contentValues, "id = " + id, null);
	}

	public int existAplazado (SQLiteDatabase bdSQLiteManager, int ider, int idpuber, String idhora) {
		AccesoBD acceso = new AccesoBD();
		String[] args = {Integer.toString(ider), Integer.toString(idpuber), idhora};
		return acceso.listarEntero(bdSQLiteManager, args, "select id from aplazado where ider = ? and idpuber = ? and idhora = ?;");
	}

	/**
	 * Same lookup as existAplazado, but matches only rows whose aplazado is 1.
	 */
	public int existAplazadoAplazado (SQLiteDatabase bdSQLiteManager, int ider, int idpuber, String idhora) {
		AccesoBD acceso = new AccesoBD();
		String[] args = {Integer.toString(ider), Integer.toString(idpuber), idhora};
		return acceso.listarEntero(bdSQLiteManager, args, "select id from aplazado where ider = ? and idpuber = ? and idhora = ? and aplazado = 1;");
	}

	public void deleteAplazado (SQLiteDatabase bdSQLiteManager, int id) {
		// Delete fila
		bdSQLiteManager.delete("aplazado", "id = ?", new String[]{ String.valueOf(id) });
	}

	/**
	 * Drops the table and recreates it empty, so every stored row is lost.
	 */
	public void deleteTablaAplazado (SQLiteDatabase bdSQLiteManager) {
		String SQLCREATE = "create table if not exists aplazado (" +
			"id integer primary key autoincrement, " +
			"ider integer not null, " +
			"idpuber integer not null, " +
			"idhora text not null, " +
			"aplazado integer not null, " +
			"razon text not null);";

		// Delete tabla
		bdSQLiteManager.execSQL("DROP TABLE IF EXISTS aplazado");
		bdSQLiteManager.execSQL(SQLCREATE);
	}

	/**
	 * Rows come back ordered by id, mapped as ider to login, idpuber to nombre and idhora to
	 * params.
	 */
	public List<UsuarioComunidad> getAllUsuariosComunidad (SQLiteDatabase bdSQLiteManager, String ider, String idpuber) {

		List<UsuarioComunidad> listado = new ArrayList<UsuarioComunidad>();

		// Cursor
		Cursor cursor = bdSQLiteManager.query("aplazado",
				new String[] { "id", "ider", "idpuber", "idhora", "aplazado", "razon" },
				"ider = ? and idpuber = ?",
				new String[] { ider, idpuber }, null, null, "id");

		// Obtengo los valores mediante el cursor
		cursor.moveToFirst();

		// With an empty result, the cursor is already after the last row, so an empty list is
		// returned.
		while (!cursor.isAfterLast()) {
			UsuarioComunidad aplazado = cursorToUsuarioComunidad(cursor);
			listado.add(aplazado);
			cursor.moveToNext();
		}
		// Cierro el cursor
		cursor.close();
		return listado;
	}

	public String getRazon (SQLiteDatabase bdSQLiteManager, String ider, String idpuber, String idHora) {
		AccesoBD acceso = new AccesoBD();
		String[] args = {ider, idpuber, idHora};
		return acceso.listarString(bdSQLiteManager, args, "select razon from aplazado where ider=? and idpuber=? and idhora=?");
	}

	/**
	 * Transformar el cursor en un objeto UsuarioComunidad
	 */
	private UsuarioComunidad cursorToUsuarioComunidad (Cursor cursor) {

		UsuarioComunidad aplazado = new UsuarioComunidad();
		aplazado.setId(cursor.getInt(0));
		aplazado.setLogin(cursor.getString(1));
		aplazado.setNombre(cursor.getString(2));
		aplazado.setParams(cursor.getString(3));

		return aplazado;
	}

}
