package es.zentevia.bd;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Repeats the parent's transactional delete with the same logging, using the inherited tag.
 */
public class BusquedaAccesoBDCodec extends BusquedaAccesoBD {

	/**
	 * Borrar las busquedas que cumplen la condicion dada
	 */
	@Override
	public void borrarBusquedas(SQLiteDatabase bdSQLiteManager, String whereClause) {
		bdSQLiteManager.beginTransaction();
		try {
			bdSQLiteManager.delete ("busquedas", whereClause, null);
			bdSQLiteManager.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(tag, e.toString());
		} finally {
			bdSQLiteManager.endTransaction();
		}
	}

}
