package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.zentevia.cuotas.ReglaCuota;

import java.util.ArrayList;
import java.util.List;

/**
 * Acceso a la tabla reglacuota
 */
public class ReglaCuotaAccesoBD {

	protected static final String tag = ReglaCuotaAccesoBD.class
			.getCanonicalName();
	
	/**
	 * Inserta en la tabla reglacuota, si ya existe el registro, lo actualiza.
	 *
	 * @param db
	 * @param idCuota
	 * @param idRegla
	 * @param codigo
	 * @param total
	 * @param llevas
	 * @return
	 */
	public long insertarReglaCuota(SQLiteDatabase db, Long idCuota, int idRegla, String codigo, int total, int llevas){
		// This is an upsert keyed on idcuota and idregla. A new row gets the id from insert (-1 if
		// the insert fails). An existing row returns the count of updated rows from
		// updateReglaCuota (1 when it succeeds), not its id. On both paths llevas_sin is reset to
		// 0.
		long id = 0;
		int idReglaCuota = this.existReglaCuota(db, idCuota, idRegla);
		// This relies on existReglaCuota returning 0 when no row exists.
		if (idReglaCuota == 0) {
			ContentValues values = new ContentValues();
			values.put("idcuota", idCuota);
			values.put("idregla", idRegla);
			values.put("codigoregla", codigo);
			values.put("total", total);
			values.put("llevas", llevas);
			values.put("llevas_sin", 0);
			id = db.insert("reglacuota", null, values);
		} else {
			id = this.updateReglaCuota(db, idReglaCuota, idCuota, idRegla, codigo, total, llevas, 0);
		}
		return id;
	}
	
	/**
	 * Actualiza la tabla reglacuota
	 * 
	 * @param db
	 * @param id
	 * @param idCuota
	 * @param idRegla
	 * @param codigo
	 * @param total
	 * @param llevas
	 * @param llevas_sin
	 * @return
	 */
	public long updateReglaCuota(SQLiteDatabase db, int id, Long idCuota, int idRegla, String codigo, int total, int llevas, int llevas_sin){
		ContentValues values = new ContentValues();
		values.put("idcuota", idCuota);
		values.put("idregla", idRegla);
		values.put("codigoregla", codigo);
		values.put("total", total);
		values.put("llevas", llevas);
		values.put("llevas_sin", llevas_sin);
		// The id is an int concatenated into the where clause, so it can only hold an integer
		// literal. Every column is overwritten.
		return db.update("reglacuota", values, "id = " + id, null);
	}
	
	/**
	 * Actualiza el campo llevas_sin de la tabla reglacuota
	 * 
	 * @param db
	 * @param id
	 * @param llevas_sin
	 * @return
	 */
	public long updateReglaCuotaLlevas_sin(SQLiteDatabase db, int id, int llevas_sin){
		ContentValues values = new ContentValues();
		values.put("llevas_sin", llevas_sin);
		// Changes only llevas_sin. Returns the number of updated rows, which is 0 when the id does
		// not exist.
		return db.update("reglacuota", values, "id = " + id, null);
	}
	
	/**
	 * Devuelve el id de la regla que existe en la cuota o cero si no existe
	 * 
	 * @param db
	 * @param idCuota
	 * @param idRegla
	 * @return
	 */
	public int existReglaCuota(SQLiteDatabase db, long idCuota, int idRegla){
		// The listarEntero result is passed through unchanged. insertarReglaCuota treats 0 as "no
		// row".
		String sql = "select id from reglacuota where idcuota = ? and idregla = ?;";
		int id = new AccesoBD().listarEntero(db, 
										new String[]{Long.toString(idCuota), Integer.toString(idRegla)} , 
										sql);
		return id;
	}
	
	/**
	 * Borra la regla de la cuota con el id indicado
	 * 
	 * @param db
	 * @param id
	 */
	public void deleteReglaCuota(SQLiteDatabase db, int id){
		// No rows are deleted when the id does not exist.
		db.delete("reglacuota", "id = ?", new String[] { String.valueOf(id) });
	}
	
	/**
	 * Devuelve la reglaCuota asociada a una cuota pasando el id de la encuesta y el id de la Regla.
	 * 
	 * @return
	 */
	public ReglaCuota getReglaCuotaByRegla(final SQLiteDatabase db, final String idEncuesta, final int idRegla){
		ReglaCuota reglaCuota = null;
		// The join limits the search to cuotas of this encuesta. If several of its cuotas contain
		// the rule, the row read last is returned. It is null when none match.
		String where = "select rc.id, rc.idcuota, rc.idregla, rc.codigoregla, rc.total, rc.llevas, rc.llevas_sin from cuota c, reglacuota rc where c.idenc = ? and c.id = rc.idcuota and rc.idregla = ?;";
		Cursor c = db.rawQuery(where, new String[] { idEncuesta, Integer.toString(idRegla) });
		
		if( c.moveToFirst() ){
			do{
				// Extrae los datos obtenidos de la base de datos
				reglaCuota = new ReglaCuota();
				reglaCuota.setId(c.getInt(0));
				reglaCuota.setIdcuota(c.getInt(1));
				reglaCuota.setIdregla(c.getInt(2));
				reglaCuota.setCodigo(c.getString(3));
				reglaCuota.setTotal(c.getInt(4));
				reglaCuota.setLlevas(c.getInt(5));
				reglaCuota.setLlevas_sin(c.getInt(6));
			}while(c.moveToNext());
		}
		c.close();
		
		return reglaCuota;
	}
	
	/**
	 * Devuelve las reglaCuota de una cuota con total mayor que cero, pasando el idCuota.
	 * 
	 * @return
	 */
	public List<ReglaCuota> getReglaCuotaByCuota(final SQLiteDatabase db, final int idCuota){
		List<ReglaCuota> lista = new ArrayList<ReglaCuota>();
		ReglaCuota reglaCuota = null;
		// Rows with total 0 or less are excluded. Each row gets its own ReglaCuota in the list.
		String where = "select rc.id, rc.idcuota, rc.idregla, rc.codigoregla, rc.total, rc.llevas, rc.llevas_sin from reglacuota rc where rc.idcuota = ? and rc.total > 0;";
		Cursor c = db.rawQuery(where, new String[] { Integer.toString(idCuota) });
		
		if( c.moveToFirst() ){
			do{
				// Extrae los datos obtenidos de la base de datos
				reglaCuota = new ReglaCuota();
				reglaCuota.setId(c.getInt(0));
				reglaCuota.setIdcuota(c.getInt(1));
				reglaCuota.setIdregla(c.getInt(2));
				reglaCuota.setCodigo(c.getString(3));
				reglaCuota.setTotal(c.getInt(4));
				reglaCuota.setLlevas(c.getInt(5));
				reglaCuota.setLlevas_sin(c.getInt(6));
				lista.add(reglaCuota);
			} while(c.moveToNext());
		}
		c.close();
		
		return lista;
	}
	
	/**
	 * Devuelve la reglaCuota con el id indicado.
	 * 
	 * @return
	 */
	public ReglaCuota getReglaCuotaById(final SQLiteDatabase db, final int id){
		// Returns null when no row has this id.
		ReglaCuota reglaCuota = null;
		String where = "select rc.id, rc.idcuota, rc.idregla, rc.codigoregla, rc.total, rc.llevas, rc.llevas_sin from reglacuota rc where rc.id = ?;";
		Cursor c = db.rawQuery(where, new String[] { Integer.toString(id) });
		
		if( c.moveToFirst() ){
			do{
				// Extrae los datos obtenidos de la base de datos
				reglaCuota = new ReglaCuota();
				reglaCuota.setId(c.getInt(0));
				reglaCuota.setIdcuota(c.getInt(1));
				reglaCuota.setIdregla(c.getInt(2));
				reglaCuota.setCodigo(c.getString(3));
				reglaCuota.setTotal(c.getInt(4));
				reglaCuota.setLlevas(c.getInt(5));
				reglaCuota.setLlevas_sin(c.getInt(6));
			}while(c.moveToNext());
		}
		c.close();
		
		return reglaCuota;
	}
	
}
