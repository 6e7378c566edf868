package es.zentevia.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Consultas genéricas que leen solo la primera columna del resultado. Cada método trabaja sobre
 * una base de datos abierta por el llamador y la deja abierta.
 */
public class AccesoBD {

	protected static final String tag = AccesoBD.class.getName();

	/**
	 * Primera columna de la primera fila como entero. Devuelve 0 si no hay filas o si el valor es
	 * NULL.
	 */
	public int listarEntero(SQLiteDatabase db, String[] parametros, String sql) {
		int resultado = 0;
		Cursor cr = db.rawQuery(sql, parametros);
		try {
			if (cr.moveToFirst() && !cr.isNull(0)) {
				resultado = cr.getInt(0);
			}
		} catch (Exception e) {
			Log.e(tag, e.toString());
		} finally {
			cr.close();
		}
		return resultado;
	}

	/**
	 * Primera columna de la primera fila como texto. Devuelve null si no hay filas o si el valor
	 * es NULL.
	 */
	public String listarString(SQLiteDatabase db, String[] parametros, String sql) {
		String resultado = null;
		Cursor cr = db.rawQuery(sql, parametros);
		try {
			if (cr.moveToFirst()) {
				resultado = cr.getString(0);
			}
		} catch (Exception e) {
			Log.e(tag, e.toString());
		} finally {
			cr.close();
		}
		return resultado;
	}

	/**
	 * Primera columna de cada fila como entero, en el orden de la consulta. La lista es un
	 * ArrayList y está vacía si no hay filas.
	 */
	public List<Integer> listarEnteros(SQLiteDatabase db, String[] parametros, String sql) {
		return listar(db, parametros, sql, cr -> cr.getInt(0));
	}

	/**
	 * Primera columna de cada fila como texto, en el orden de la consulta. La lista está vacía si
	 * no hay filas.
	 */
	public List<String> listarStrings(SQLiteDatabase db, String[] parametros, String sql) {
		return listar(db, parametros, sql, cr -> cr.getString(0));
	}

	/** Lo que columna lee de cada fila, en un ArrayList. */
	private <T> List<T> listar(SQLiteDatabase db, String[] parametros, String sql, Function<Cursor, T> columna) {
		List<T> lista = new ArrayList<T>();
		Cursor cr = db.rawQuery(sql, parametros);
		try {
			if (cr.moveToFirst()) {
				do {
					lista.add(columna.apply(cr));
				} while (cr.moveToNext());
			}
		} catch (Exception e) {
			Log.e(tag, e.toString());
		} finally {
			cr.close();
		}
		return lista;
	}
}
