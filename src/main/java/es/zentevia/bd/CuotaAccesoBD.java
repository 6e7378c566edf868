package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.cuotas.Cuota;
import es.zentevia.cuotas.ReglaCuota;

import java.util.ArrayList;
import java.util.List;

public class CuotaAccesoBD {
	protected static final String tag = CuotaAccesoBD.class.getName();

	/**
	 * Insertar una cuota
	 *
	 * @param wdb      Base de datos en modo escritura
	 * @param idEnc    Encuesta con la que se relaciona
	 * @param idCuota  Identificador de la cuota
	 * @param texto Descripción de la cuota
	 * @return Identificador de la insercion
	 */
	public long insertarCuota(SQLiteDatabase wdb, Long idEnc, String idCuota, String texto) {
		int id = existCuota(wdb, idEnc, idCuota);

		if (id == 0) {
			ContentValues nuevaCuota = new ContentValues();
			nuevaCuota.put("idenc", idEnc);
			nuevaCuota.put("idcuota", idCuota);
			nuevaCuota.put("texto", texto);
			return wdb.insert("cuota", null, nuevaCuota);
		}
		else {
			updateCuota(wdb, id, idEnc, idCuota, texto);
			return (long) id;
		}
	}

	/**
	 * Actualiza la información de una cuota
	 *
	 * @param wdb      Base datos en modo de escritura
	 * @param id       Identificador local de la cuota a modificar
	 * @param idEnc    Encuesta con la que se relaciona
	 * @param idcuota  Identificador cuota en modo texto
	 * @param texto Descripción de la cuota
	 * @return Número de filas actualizadas
	 */
	public long updateCuota(SQLiteDatabase wdb, int id, Long idEnc, String idcuota, String texto) {
		
		ContentValues cuotaactualizada = new ContentValues();
		cuotaactualizada.put("idenc", idEnc);
		cuotaactualizada.put("idcuota", idcuota);
		cuotaactualizada.put("texto", texto);

		return wdb.update("cuota", cuotaactualizada, "id = " + id, null);
	}

	/**
	 * Comprueba si una cuota ya esta insertada
	 *
	 * @param db      Base datos en modo de lectura
	 * @param idenc   Id universal de la encuesta
	 * @param idcuota Identificador de la cuota
	 * @return Identificador local de la cuota encontrada
	 */
	public int existCuota(SQLiteDatabase db, Long idenc, String idcuota) {
		AccesoBD accesoBD = new AccesoBD();

		String[] cadena = new String[2];
		cadena[0] = Long.toString(idenc);
		cadena[1] = idcuota;
		return accesoBD.listarEntero(db, cadena,  "select id from cuota where idenc = ? and idcuota = ?;");
	}

	/**
	 * Eliminar una cuota a partir del su identificador
	 *
	 * @param wdb Base de datos en modo escritura
	 * @param id  Identificador de la cuota
	 */
	public void deleteCuota(SQLiteDatabase wdb, int id) {
		wdb.delete("cuota", "id = ?", new String[]{String.valueOf(id)});
	}

	/**
	 * Retorna la lista de las cuotas relacinada a un encuesta recuperando sus
	 * reglas en su caso
	 *
	 * @param db         Base de datos en modo lectura
	 * @param idEncuesta Encuesta de las cuta
	 * @return Lista de cuotas encontradas
	 */
	public List<Cuota> listCuotasEncuesta(SQLiteDatabase db, int idEncuesta) {
		List<Cuota> list = new ArrayList<Cuota>();
		Cursor c = db.rawQuery("select id, idcuota, texto from cuota where idenc=?;", new String[]{Integer.toString(idEncuesta)});

		if (c.moveToFirst()) {
			do {
				Cuota cuota = new Cuota();
				cuota.setId(c.getInt(0));
				cuota.setIdcuota(c.getString(1));
				cuota.setTexto(c.getString(2));
				//Recuperar su reglas a partir de la cuota
				ReglaCuotaAccesoBD reglaCuotaAccesoBD = new ReglaCuotaAccesoBD();
				List<ReglaCuota> listReglas = reglaCuotaAccesoBD.getReglaCuotaByCuota(db, cuota.getId());

				if (listReglas.size() > 0) {
					cuota.setReglas_cuota(listReglas);
					list.add(cuota);
				}
			}
			while (c.moveToNext());
		}
		c.close();
		return list;
	}

	/**
	 * Retorna la cuota de un encuesta recuperando sus
	 * reglas en su caso
	 *
	 * @param db         Base de datos en modo lectura
	 * @param publicacion Id de la publicacion
	 * @param idCuota Id de la cuota
	 * @return Cuota encontrada o null
	 */
	public Cuota getCuotaEncuesta(SQLiteDatabase db, int publicacion, int idCuota) {
		Cuota cuota = null;

		Cursor c = db.rawQuery("select id, idcuota, texto from cuota where idenc=? and id =?;", new String[]{Integer.toString(publicacion), Integer.toString(idCuota)});

		if (c.moveToFirst()) {
			do {
				cuota = new Cuota();
				cuota.setId(c.getInt(0));
				cuota.setIdcuota(c.getString(1));
				cuota.setTexto(c.getString(2));
				//Recuperar su reglas a partir de la cuota
				ReglaCuotaAccesoBD reglaCuotaAccesoBD = new ReglaCuotaAccesoBD();
				List<ReglaCuota> listReglas = reglaCuotaAccesoBD.getReglaCuotaByCuota(db, cuota.getId());

				cuota.setReglas_cuota(listReglas);
			}
			while (c.moveToNext());
		}
		c.close();
		return cuota;
	}

	/**
	 * Comprueba que hay cuotas relacionadas aun encuesta
	 *
	 * @param db         Base datos en modo lectura
	 * @param idEncuesta Encuesta a validar
	 * @return Encuesta con cuotas
	 */
	public boolean checkCuotasEncuesta(SQLiteDatabase db, int idEncuesta) {
		int numcuotas = 0;
		Cursor c = db.rawQuery("select count(id) from cuota where idenc=?;",  new String[]{Integer.toString(idEncuesta)});
		if (c.moveToFirst()) {
			do {
				numcuotas = c.getInt(0);
			}
			while (c.moveToNext());
		}
		c.close();
		return numcuotas > 0;
	}
	
	/**
	 * Comprueba si un proyecto tiene cuotas
	 *
	 * @param db         Base datos en modo lectura
	 * @param idProyecto Proyecto a validar
	 * @return Proyecto con cuotas
	 */
	public boolean checkCuotasProyecto(SQLiteDatabase db, int idProyecto) {
		int numcuotas = 0;
		String[] cadena = new String[1];
		cadena[0] = Integer.toString(idProyecto);
		Log.d(tag, "select count(c.id) from cuota c, publicacion p where p.idproy = "+idProyecto+" and c.idenc = p.id;");
		Cursor c = db.rawQuery("select count(c.id) from cuota c, publicacion p where p.idproy = ? and c.idenc = p.id;",  cadena);
		if (c.moveToFirst()) {
			do {
				numcuotas = c.getInt(0);
			}
			while (c.moveToNext());
		}
		c.close();
		return numcuotas > 0;
	}
	
}
