package es.zentevia.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.estructura.Cuestionario;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the "cuestionario" table. Some queries join "historico" to filter on completion and
 * sending state.
 */
public class CuestionarioAccesoBD {

	protected final static String tag = CuestionarioAccesoBD.class.getName();

	protected AccesoBD accesoBd = new AccesoBD();

	/**
	 * Chequear si existen cuestionarios pendientes de subir
	 */
	public int existenCuestionariosPorSubir (SQLiteDatabase bdSQLiteManager, String idpub, String idestado, String idusuario) {
		String[] args = new String[] {idpub, idestado, idusuario};
		// Returns the count of matching rows, 0 when none match.
		return accesoBd.listarEntero(bdSQLiteManager, args, "select count(id) from cuestionario where idpub=? and idestado=? and idusuario=?;");
	}

	/**
	 * Listar cuestionarios respecto de su estado
	 */
	public List<Cuestionario> listCuestionarioEstado(SQLiteDatabase bdSQLiteManager, String idpub, String estados) {

		List<Cuestionario> listado = new ArrayList<Cuestionario>();

		// Select
		String[] args = new String[] {idpub, estados};
		// estados is bound as a single value and matched with "=". A list such as "1,2" is
		// compared as one string and matches only an idestado equal to that text.
		Cursor cursor = bdSQLiteManager.rawQuery("select id, "
				+ "latitud, "
				+ "longitud, "
				+ "timestamp, "
				+ "params, "
				+ "timestampini, "
				+ "timestampfin, "
				+ "idunico, "
				+ "precision, "
				+ "track, "
				+ "cuota, "
				+ "premuestreo from cuestionario where idpub=? and idestado=?;", args);

		// Obtengo los valores mediante el cursor
		if (cursor.moveToFirst()) {
			do {
				Cuestionario cuestionario = new Cuestionario();
				cuestionario.setId(cursor.getInt(0));
				cuestionario.setLatitud(cursor.getString(1));
				cuestionario.setLongitud(cursor.getString(2));
				cuestionario.setTimestamp(cursor.getString(3));
				cuestionario.setParams(cursor.getString(4));
				cuestionario.setTimestampini(cursor.getString(5));
				cuestionario.setTimestampfin(cursor.getString(6));
				cuestionario.setIdunico(cursor.getString(7));
				cuestionario.setPrecision(cursor.getString(8));
				cuestionario.setTrack(cursor.getString(9));
				cuestionario.setCuota(cursor.getString(10));
				cuestionario.setPremuestreo(cursor.getString(11));

				// Add objeto to lista
				listado.add(cuestionario);
			} while (cursor.moveToNext());
		}
		// Cierro el cursor
		cursor.close();
		return listado;
	}

	/**
	 * Listar cuestionarios completos y no enviados con cuota
	 */
	public List<Cuestionario> listCuestionarioEstadoCuota(SQLiteDatabase bdSQLiteManager, String idpub) {

		List<Cuestionario> listado = new ArrayList<Cuestionario>();

		// Select
		String[] args = new String[] {idpub};
		// The implicit join returns a questionnaire once per matching historico row. Rows must be
		// complete (estadoCompleto = 1), unsent (estadoEnvio = 0) and have a non-null cuota. No
		// order is requested.
		Cursor cursor = bdSQLiteManager.rawQuery("select c.id, "
				+ "c.cuota from cuestionario c, "
				+ "historico h where c.idpub=? and "
				+ "c.cuota is not null and "
				+ "h.idc = c.id and "
				+ "h.estadoCompleto = 1 and "
				+ "h.estadoEnvio = 0;", args);

		// Obtengo los valores mediante el cursor
		if (cursor.moveToFirst()) {
			do {
				Cuestionario cuestionario = new Cuestionario();
				cuestionario.setId(cursor.getInt(0));
				cuestionario.setCuota(cursor.getString(1));

				// Add objeto to lista
				listado.add(cuestionario);
			} while (cursor.moveToNext());
		}
		// Cierro el cursor
		cursor.close();
		return listado;
	}

	/**
	 * Listar cuestionarios completos y no enviados con premuestreo
	 */
	public List<Cuestionario> listCuestionarioEstadoPremuestreo(SQLiteDatabase bdSQLiteManager, String idpub) {

		List<Cuestionario> listado = new ArrayList<Cuestionario>();

		// Select
		String[] args = new String[] {idpub};
		// Same filter as the cuota query, but on premuestreo, ordered by c.id.
		Cursor cursor = bdSQLiteManager.rawQuery("select c.id, "
				+ "c.premuestreo"
				+ " from cuestionario c, "
				+ "historico h where c.idpub=? and "
				+ "c.premuestreo is not null and "
				+ "h.idc = c.id and "
				+ "h.estadoCompleto = 1 and "
				+ "h.estadoEnvio = 0 order by c.id;", args);

		// Obtengo los valores mediante el cursor
		if (cursor.moveToFirst()) {
			do {
				Cuestionario cuestionario = new Cuestionario();
				cuestionario.setId(cursor.getInt(0));
				cuestionario.setPremuestreo(cursor.getString(1));

				// Add objeto to lista
				listado.add(cuestionario);
			} while (cursor.moveToNext());
		}
		// Cierro el cursor
		cursor.close();
		return listado;
	}

	/**
	 * Listar cuestionarios completos con premuestreo
	 */
	public List<Cuestionario> listCuestionarioCompletoPremuestreo(SQLiteDatabase bdSQLiteManager, String idpub) {

		List<Cuestionario> listado = new ArrayList<Cuestionario>();

		// Select
		String[] args = new String[] {idpub};
		// Completed rows with premuestreo, whether sent or not, ordered by c.id.
		Cursor cursor = bdSQLiteManager.rawQuery("select c.id, "
				+ "c.premuestreo"
				+ " from cuestionario c, "
				+ "historico h where c.idpub=? and "
				+ "c.premuestreo is not null and "
				+ "h.idc = c.id and "
				+ "h.estadoCompleto = 1 order by c.id;", args);

		// Obtengo los valores mediante el cursor
		if (cursor.moveToFirst()) {
			do {
				Cuestionario cuestionario = new Cuestionario();
				cuestionario.setId(cursor.getInt(0));
				cuestionario.setPremuestreo(cursor.getString(1));

				// Add objeto to lista
				listado.add(cuestionario);
			} while (cursor.moveToNext());
		}
		// Cierro el cursor
		cursor.close();
		return listado;
	}

	/**
	 * If several rows match, the last one read wins. Returns null when none match.
	 */
	public String getParamsCuestionario(SQLiteDatabase bdSQLiteManager, String id) {
		Cursor cursor = bdSQLiteManager.rawQuery("select c.params from " +
				"cuestionario c where c.id=?",
				new String[] {id});
		String params = null;
		if (cursor.moveToFirst()) {
			do {
				params=cursor.getString(0);
			} while (cursor.moveToNext());
		}
		// Cierro el cursor
		cursor.close();
		return params;
	}

	/**
	 * Same pattern as getParamsCuestionario: the last row read wins, null when none match.
	 */
	public String getIdunicoCuestionario(SQLiteDatabase bdSQLiteManager, String id) {
		Cursor cursor = bdSQLiteManager.rawQuery("select c.idunico from " +
				"cuestionario c where c.id=?",
				new String[] {id});
		String idunico = null;
		if (cursor.moveToFirst()) {
			do {
				idunico=cursor.getString(0);
			} while (cursor.moveToNext());
		}
		// Cierro el cursor
		cursor.close();
		return idunico;
	}

	/**
	 * Devolver el usuario de un cuestionario
	 */
	public int DevuelveusuarioCuestionario(SQLiteDatabase bdSQLiteManager, Integer id) {
		String[] args = new String[] {String.valueOf(id)};
		return accesoBd.listarEntero(bdSQLiteManager, args, "select idusuario"
				+ " from cuestionario where id=?;");
	}

	/**
	 * Comprobar si existe un cuestionario con un parametro
	 */
	public int existCuestionarioConParam (SQLiteDatabase bdSQLiteManager, String idEncuesta, String idusuario, String ParamBuscado) {
		// The value is wrapped in % for a substring match: "ab" matches "xaby". Any % or _ inside
		// ParamBuscado also acts as a wildcard.
		String[] args = new String[] {idEncuesta, idusuario, "%" + ParamBuscado + "%"};
		// max(id) returns a single row, the highest matching id, or SQL NULL when nothing matches.
		String query = "select max(id) from cuestionario" +
				" where idpub=? and idusuario=? " +
				"and params like ? order by " +
				"CAST(timestamp AS IINTEGER) desc;";
		String LOG_TAG = CuestionarioAccesoBD.class.getName();
		Log.d(LOG_TAG, "existCuestionarioConParam " + query);
		return accesoBd.listarEntero(bdSQLiteManager, args, query);
	}
}
