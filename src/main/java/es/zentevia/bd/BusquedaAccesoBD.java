package es.zentevia.bd;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.estructura.Busqueda;

import java.util.ArrayList;
import java.util.List;

/**
 * Read and delete access to the "busquedas" table.
 */
public class BusquedaAccesoBD {

	protected final static String tag = PreguntaAccesoBD.class.getName();

	protected AccesoBD accesoBd = new AccesoBD();

	/**
	 * Obtener el timestamp máximo
	 */
	public String findMaxTimestamp(SQLiteDatabase bdSQLiteManager, String idpub, String pubpr) {
		// max() over no matching rows yields SQL NULL.
		String[] args = new String[] {idpub, pubpr};
		return accesoBd.listarString(bdSQLiteManager, args,
				"select max(timestamp) from busquedas where idpub=? and pubpr=?");
	}

	/**
	 * Borrar las busquedas que cumplen la condicion dada
	 */
	public void borrarBusquedas(SQLiteDatabase bdSQLiteManager, String whereClause) {
		// On SQLException the error is only logged, and endTransaction rolls back without
		// rethrowing. whereClause is used as given; null deletes every row.
		bdSQLiteManager.beginTransaction();
		try {
			bdSQLiteManager.delete ("busquedas", whereClause , null);
			bdSQLiteManager.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(tag, e.toString());
		} finally {
			bdSQLiteManager.endTransaction();
		}
	}

	/**
	 * Listar las busquedas de una publicacion
	 */
	public List<Busqueda> listBusqueda(SQLiteDatabase bdSQLiteManager, String idpub, String pubpr, String pubrr) {

		List<Busqueda> listado = new ArrayList<Busqueda>();

		// Select
		String[] args = new String[] {idpub, pubpr, pubrr};

		// Results are ordered by nivel, then dependecia, the column name as spelled in the query.
		Cursor cursor = bdSQLiteManager.rawQuery("select id, " +
				"idbusq, " +
				"codigo, " +
				"nivel, " +
				"dependecia, " +
				"tipo, " +
				"nombre, " +
				"descripcion, " +
				"activo, " +
				"pubpr, " +
				"pubrr, " +
				"orden, " +
				"timestamp from " +
				"busquedas" +
				" where idpub=? and pubpr=? and pubrr=? order by nivel,dependecia;", args);

		// Obtengo los valores mediante el cursor
		if (cursor.moveToFirst()) {
			do {
				Busqueda busqueda = new Busqueda();
				busqueda.setId(cursor.getInt(0));
				busqueda.setIdbusq(cursor.getInt(1));
				busqueda.setCodigo(cursor.getString(2));
				busqueda.setNivel(cursor.getInt(3));
				busqueda.setDependencia(cursor.getInt(4));
				busqueda.setTipo(cursor.getString(5));
				busqueda.setNombre(cursor.getString(6));
				busqueda.setDescripcion(cursor.getString(7));
				// Only the text "true", in any case, gives true. A stored "1" reads as false.
				busqueda.setActivo(Boolean.parseBoolean(cursor.getString(8)));
				busqueda.setPubpr(cursor.getInt(9));
				busqueda.setPubrr(cursor.getInt(10));
				busqueda.setOrden(cursor.getInt(11));
				busqueda.setTimestamp(cursor.getString(12));

				// Add objeto to lista
				listado.add(busqueda);
			} while (cursor.moveToNext());
		}
		// Cierro el cursor
		cursor.close();
		return listado;
	}

}
