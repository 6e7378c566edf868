package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.estructura.Encuesta;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acceso a base datos de la tabla publicacion.
 *
 */
public class PublicacionAccesoBD {

	protected static final String tag = PublicacionAccesoBD.class
			.getCanonicalName();
	protected AccesoBD accesoBd = new AccesoBD();

	/**
	 * Counts the rows for this ider, idpubr and user. A result above zero means the publication is
	 * already stored for that user.
	 */
	public int checkPublicacion(SQLiteDatabase db, final int ider,
			final int idPub, final String idUsu) {
		final String[] parametros = new String[] { Integer.toString(ider),
				Integer.toString(idPub), idUsu };

		int numpublicaciones = accesoBd
				.listarEntero(
						db,
						parametros,
						"select count(id) from publicacion where ider=? and idpubr=? and idusu=?;");
		return numpublicaciones;
	}

	/**
	 * Counts the user's publications that have tieneGPS set to 1, across all ider and idpubr
	 * values.
	 */
	public int checkPublicacionGPS(SQLiteDatabase db, final String idUsu) {
		final String[] parametros = new String[] { idUsu };

		int numpublicaciones = accesoBd.listarEntero(db, parametros,
				"select count(id) from publicacion where idusu=? and tieneGPS=1;");
		return numpublicaciones;
	}

	/**
	 * Devuelve el timestamp de la ultima publicacion, o "0" si no existe
	 * 
	 * @param db
	 * @param ider
	 * @param idPub
	 * @param idUsu
	 * @return
	 */
	public String DevuelveTmp(SQLiteDatabase db, final String ider,
			final String idPub, final String idUsu) {
		final String[] parametros = new String[] { ider, idPub, idUsu };

		// The subquery picks the highest local id for the ider, idpubr and user, so the timestamp
		// is taken from that single row.
		String tmp = accesoBd
				.listarString(
						db,
						parametros,
						"select timestamp from publicacion where id in (select max(id) from publicacion where ider=? and idpubr=? and idusu=?);");

		// When no value comes back, the caller gets "0" and never null.
		return tmp != null ? tmp : "0";
	}

	/**
	 * The result has at most one id: the highest one for the key. With no match, max(id) is NULL
	 * and "id in (NULL)" matches nothing, so the list is empty.
	 */
	public List<String> DevuelveIdPublicacionLocal(SQLiteDatabase db,
			final String ider, final String idPub, final String idUsu) {
		final String[] parametros = new String[] { ider, idPub, idUsu };

		return accesoBd
				.listarStrings(
						db,
						parametros,
						"select id from publicacion where id in (select max(id) from publicacion where ider=? and idpubr=? and idusu=?)");
	}

	/**
	 * Marca como no activas el resto de publicaciones que tengan el mismo idpubr
	 * 
	 * 
	 * @param db
	 * @param idUsu
	 * @param idpublocal
	 * @param ider
	 * @param idpubr
	 * @param timestamp
	 * @return
	 */
	public boolean desactivarPublicacionesAnteriores(final SQLiteDatabase db,
			final int idUsu, final String idpublocal, final String ider,
			final String idpubr, final String timestamp) {

		// Deactivates the other active rows with the same ider, idpubr and user whose timestamp is
		// not later than the given one. The row idpublocal is never touched. Returns true only if
		// at least one row changed.
		Log.d(tag, "desactivarPublicacionesAnteriores " + idpublocal + " ider "
				+ ider + " idpubr " + idpubr);

		ContentValues values = new ContentValues();
		values.put("activa", 0);

		// The "activa = 1" filter means rows that are already inactive are not counted. A second
		// call with the same arguments therefore returns false.
		return db.update("publicacion", values,
				"id != ? and ider = ? and idusu = ? and idpubr = ? and timestamp <= ? and activa = 1",
				new String[] { idpublocal, ider, Integer.toString(idUsu),
						idpubr, timestamp }) > 0;
	}
	
	/**
	 * Actualiza estado, parametros, timestamp y fechas de vigencia de una
	 * publicacion.
	 * 
	 * @param db
	 * @param idpublocal
	 * @param idUsu
	 * @param timestamp
	 * @param activa
	 * @param info
	 * @param fechaIni
	 * @param fechaFin
	 * @return
	 */
	public boolean updateCaducidadPublicacion(final SQLiteDatabase db,
			final String idpublocal, final int idUsu,
			final String timestamp, final int activa, final String info, final String fechaIni, 
			final String fechaFin) {

		Log.d(tag, "updateCaducidadPublicacion " + idpublocal + " activa " + activa);

		ContentValues values = new ContentValues();
		values.put("activa", activa);
		// A null info is stored as an empty string, so params is never written as NULL here.
		values.put("params", info == null ? "" : info);
		// A null or empty timestamp leaves the stored timestamp as it is.
		if (timestamp != null && timestamp.length() > 0) {
			values.put("timestamp", timestamp);
		}
		Long tUni_ini = Long.valueOf(0);
		Long tUni_fin = Long.valueOf(0);
		// Dates come in as dd-MM-yyyy and are parsed in the default time zone. They are stored as
		// epoch milliseconds in text, e.g. "01-02-2020" becomes local midnight of 1 February 2020.
		// Only ParseException is caught here, so both dates must be non-null.
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
		try {
			// If fechaIni fails to parse, both values stay 0. If only fechaFin fails, fecha_ini is
			// kept and fecha_fin stays 0. A fecha_fin of 0 keeps the row out of every list
			// filtered by fecha_fin > now.
			tUni_ini = formatter.parse(fechaIni).getTime();
			tUni_fin = formatter.parse(fechaFin).getTime();
		} catch (ParseException ex) {
			Log.e(tag, "Parse fecha fin:" + ex.toString());
		}
        values.put("fecha_ini", Long.toString(tUni_ini));
		values.put("fecha_fin", Long.toString(tUni_fin));
		// Numero de resultados: 1 si ha ido correctamente, 0 si fallo
		return db.update("publicacion", values, "id = ? and idusu = ?",
				new String[] { idpublocal, Integer.toString(idUsu) }) > 0;
	}

	/**
	 * Busca los id de una publicacion retirada para buscar los datos asociados.
	 * 
	 * @param db
	 * @param pQuery
	 * @return
	 */
	public List<String> findPublicacionDespublicada(SQLiteDatabase db,
			String pQuery, String[] args) {
		// pQuery runs as complete SQL with args bound to its placeholders.
		Log.d(tag, "Query " + pQuery);
		return accesoBd.listarStrings(db, args, pQuery);

	}

	/**
	 * Busca una publicacion por su id local
	 * 
	 * @param db
	 * @param idpubLocal
	 * @return devuelve un objeto de Encuesta, o null si no existe
	 */
	public Encuesta findPublicacion(final SQLiteDatabase db,
			final String idpubLocal) {
		// Returns null when no row has this local id. If several rows match, the values of the
		// last one read remain.
		Encuesta pub = null;
		String where = "select ider,idpubr,fecha_ini,fecha_fin,paginas,name,txtinicial,txtfinal,tieneGPS,id,tipo,params from publicacion where id =?;";

		Cursor c = db.rawQuery(where, new String[] { idpubLocal });
		if (c.moveToFirst()) {
			pub = new Encuesta();
			do {
				pub.setIder(c.getInt(0));
				pub.setIdpuber(c.getInt(1));
				pub.setFecha_ini(c.getString(2));
				pub.setFecha_fin(c.getString(3));
				pub.setPages(c.getInt(4));
				pub.setFormName(c.getString(5));
				// The current page and submit target are fixed values, not columns. Every loaded
				// Encuesta starts on page 1.
				pub.setPagina_actual(1);
				pub.setSubmitTo("loopback");
				pub.setTxtinicial(c.getString(6));
				pub.setTxtfinal(c.getString(7));
				pub.setHayGPS(c.getInt(8));
				pub.setId(c.getInt(9));
				pub.setTipo(c.getInt(10));
				pub.setParams(c.getString(11));
			} while (c.moveToNext());
		}
		c.close();
		return pub;
	}

	/**
	 * Filters only by ider, idpubr and activa, with no user condition. The result may belong to
	 * any user.
	 */
	public String findPublicacionId(final SQLiteDatabase db, final int ider, final int idpubr) {
		final String[] parametros = new String[] { Integer.toString(ider),
				Integer.toString(idpubr) };

		String sql = "select id from publicacion where ider=? and idpubr=? and activa=1";
		return accesoBd.listarString(db, parametros, sql);
	}

	/**
	 * The id is taken from the argument, not from the row. It is parsed only when a row was found,
	 * so the argument must then be a decimal integer.
	 */
	public Encuesta findIdRemotoPublicacion(SQLiteDatabase db,
			String idpublocal) {
		Encuesta pub = null;
		String where = "select ider, idpubr, idusu, tieneGPS from publicacion where id=?";

		Cursor c = db.rawQuery(where, new String[] { idpublocal });
		if (c.moveToFirst()) {
			pub = new Encuesta();
			do {
				pub.setId(Integer.parseInt(idpublocal));
				pub.setIder(c.getInt(0));
				pub.setIdpuber(c.getInt(1));
				pub.setIdusu(c.getInt(2));
				pub.setHayGPS(c.getInt(3));
			} while (c.moveToNext());
		}
		c.close();
		return pub;
	}

	/**
	 * Not limited to one user, and the query has no order. With several active rows of this tipo,
	 * the Encuesta holds whichever row the cursor returns last. It is null when none match.
	 */
	public Encuesta findPublicacionTipo(SQLiteDatabase db, String tipo) {
		Encuesta pub = null;
		String where = "select ider, idpubr from publicacion where activa = 1 and tipo = ?";

		Cursor c = db.rawQuery(where, new String[] {tipo});
		if (c.moveToFirst()) {
			pub = new Encuesta();
			do {
				pub.setIder(c.getInt(0));
				pub.setIdpuber(c.getInt(1));
			} while (c.moveToNext());
		}
		c.close();
		return pub;
	}


	/**
	 * Lista las publicaciones activas y vigentes de un usuario
	 * 
	 * @param db
	 * @param idUsuLocal
	 * @return Listado con los datos cargados
	 */
	public ArrayList<Encuesta> listPublicacion(final SQLiteDatabase db,
			final String idUsuLocal) {
		ArrayList<Encuesta> list = new ArrayList<Encuesta>();
		// fecha_ini and fecha_fin hold millisecond text, so both sides are cast to INTEGER to
		// compare as numbers. As text, "999" would sort after "1000". Both bounds are strict, so a
		// row whose fecha_ini equals now is left out.
		Long tUni = System.currentTimeMillis();
		Cursor c = db
				.rawQuery(
						"select id, name, ider, idpubr, params, activa, ayuda, txtfinal, tipo, paginas from publicacion where idusu=? and activa=1  and CAST(fecha_ini AS INTEGER) < CAST(? AS INTEGER) and CAST(fecha_fin AS INTEGER) > CAST(? AS INTEGER) order by name;",
						new String[] { idUsuLocal, Long.toString(tUni), Long.toString(tUni) });
		Encuesta data = null;
		if (c.moveToFirst()) {
			do {
				data = new Encuesta();

				data.setId(c.getInt(0));
				data.setFormName(c.getString(1));
				data.setIder(c.getInt(2));
				data.setIdpuber(c.getInt(3));
				data.setParams(c.getString(4));
				data.setActiva(c.getInt(5));
				data.setTextoAyuda((c.getString(6)));
				data.setTxtfinal((c.getString(7)));
				data.setTipo(c.getInt(8));
				data.setPages(c.getInt(9));
				
				list.add(data);
			} while (c.moveToNext());
		}
		c.close();
		return list;
	}

	/**
	 * Lista las publicaciones activas y vigentes de un usuario en un idioma
	 * 
	 * @param db
	 * @param idUsuLocal
	 * @param idioma
	 * @return Listado con los datos cargados
	 */
	public ArrayList<Encuesta> listPublicacionIdioma(final SQLiteDatabase db,
			final String idUsuLocal, final String idioma) {
		ArrayList<Encuesta> list = new ArrayList<Encuesta>();
		// The pattern requires the value to be followed by ';'. With idioma "es", "idioma=es;"
		// matches but "idioma=esp;" does not, and neither does a last entry without a trailing
		// ';'. LIKE treats '%' and '_' inside idioma as wildcards.
		Long tUni = System.currentTimeMillis();
		Cursor c = db
				.rawQuery(
						"select id, name, ider, idpubr, params, activa, ayuda, txtfinal, tipo, paginas from publicacion where idusu=? and activa=1  and CAST(fecha_ini AS INTEGER) < CAST(? AS INTEGER) and CAST(fecha_fin AS INTEGER) > CAST(? AS INTEGER) and params like ? order by name;",
								new String[] {idUsuLocal, Long.toString(tUni), Long.toString(tUni), "%idioma=" + idioma + ";%"});
		Encuesta data = null;
		if (c.moveToFirst()) {
			do {
				data = new Encuesta();

				data.setId(c.getInt(0));
				data.setFormName(c.getString(1));
				data.setIder(c.getInt(2));
				data.setIdpuber(c.getInt(3));
				data.setParams(c.getString(4));
				data.setActiva(c.getInt(5));
				data.setTextoAyuda((c.getString(6)));
				data.setTxtfinal((c.getString(7)));
				data.setTipo(c.getInt(8));
				data.setPages(c.getInt(9));

				list.add(data);
			} while (c.moveToNext());
		}
		c.close();
		return list;
	}

	/**
	 * Lista todas las publicaciones de un usuario, activas o no
	 * 
	 * @param db
	 * @param idUsuLocal
	 * @return Listado con los datos cargados
	 */
	public ArrayList<Encuesta> listPublicacionAll(final SQLiteDatabase db,
			final String idUsuLocal) {
		// No activa or date filter is applied, so inactive and expired publications are included.
		ArrayList<Encuesta> list = new ArrayList<Encuesta>();
		Cursor c = db
				.rawQuery(
						"select id, name, ider, idpubr, params, activa from publicacion where idusu=? order by name;",
						new String[] { idUsuLocal });
		Encuesta data = null;
		if (c.moveToFirst()) {
			do {
				data = new Encuesta();

				data.setId(c.getInt(0));
				data.setFormName(c.getString(1));
				data.setIder(c.getInt(2));
				data.setIdpuber(c.getInt(3));
				data.setParams(c.getString(4));
				data.setActiva(c.getInt(5));

				list.add(data);
			} while (c.moveToNext());
		}
		c.close();
		return list;
	}
	
	/**
	 * Listado de publicaciones activas dada un tipo de publicación
	 * 
	 * @param db
	 * @param idUsuLocal
	 * @param idTipo
	 * @return Listado con los datos cargados
	 */
	public ArrayList<Encuesta> listPublicacionTipo(final SQLiteDatabase db,
			final String idUsuLocal, final String idTipo) {
		ArrayList<Encuesta> list = new ArrayList<Encuesta>();
		Long tUni = System.currentTimeMillis();
		// Only id, name, ider, idpubr and params are loaded. activa, tipo and pages keep the
		// Encuesta's default values.
		Cursor c = db
				.rawQuery(
						"select id, name, ider, idpubr, params from publicacion where idusu=? and activa=1 and tipo=? and CAST(fecha_ini AS INTEGER) < CAST(? AS INTEGER) and CAST(fecha_fin AS INTEGER) > CAST(? AS INTEGER) order by name;",
						new String[] { idUsuLocal, idTipo, Long.toString(tUni),  Long.toString(tUni)});
		Encuesta data = null;
		if (c.moveToFirst()) {
			do {
				data = new Encuesta();

				data.setId(c.getInt(0));
				data.setFormName(c.getString(1));
				data.setIder(c.getInt(2));
				data.setIdpuber(c.getInt(3));
				data.setParams(c.getString(4));

				list.add(data);
			} while (c.moveToNext());
		}
		c.close();
		return list;
	}
	
	/**
	 * Listado de publicaciones activas dado un proyecto
	 * 
	 * @param db
	 * @param idUsuLocal
	 * @param idProyecto
	 * @return Listado con los datos cargados
	 */
	public ArrayList<Encuesta> listPublicacionProyecto(final SQLiteDatabase db,
			final String idUsuLocal, final String idProyecto) {
		ArrayList<Encuesta> list = new ArrayList<Encuesta>();
		Long tUni = System.currentTimeMillis();
		Cursor c = db
				.rawQuery(
						"select id, name, ider, idpubr, tipo, params, activa from publicacion where idusu=? and idproy=? and activa=1 and CAST(fecha_ini AS INTEGER) < CAST(? AS INTEGER) and CAST(fecha_fin AS INTEGER) > CAST(? AS INTEGER) order by name;",
						new String[] { idUsuLocal, idProyecto, Long.toString(tUni),  Long.toString(tUni)});
		Encuesta data = null;
		if (c.moveToFirst()) {
			do {
				data = new Encuesta();

				data.setId(c.getInt(0));
				data.setFormName(c.getString(1));
				data.setIder(c.getInt(2));
				data.setIdpuber(c.getInt(3));
				data.setTipo(c.getInt(4));
				data.setParams(c.getString(5));
				data.setActiva(c.getInt(6));

				list.add(data);
			} while (c.moveToNext());
		}
		c.close();
		return list;
	}

	/**
	 * Listado de publicaciones activas o no dado un proyecto
	 * 
	 * @param db
	 * @param idUsuLocal
	 * @param idProyecto
	 * @return Listado con los datos cargados
	 */
	public ArrayList<Encuesta> listPublicacionAllProyecto(final SQLiteDatabase db,
			final String idUsuLocal, final String idProyecto) {
		ArrayList<Encuesta> list = new ArrayList<Encuesta>();
		// Rows with the same name are listed with the largest numeric timestamp_datos first.
		Cursor c = db
				.rawQuery(
						"select id, name, ider, idpubr, tipo, params, activa from publicacion where idusu=? and idproy=? order by name ASC, CAST(timestamp_datos AS INTEGER) DESC;",
						new String[] { idUsuLocal, idProyecto});
		Encuesta data = null;
		if (c.moveToFirst()) {
			do {
				data = new Encuesta();

				data.setId(c.getInt(0));
				data.setFormName(c.getString(1));
				data.setIder(c.getInt(2));
				data.setIdpuber(c.getInt(3));
				data.setTipo(c.getInt(4));
				data.setParams(c.getString(5));
				data.setActiva(c.getInt(6));

				list.add(data);
			} while (c.moveToNext());
		}
		c.close();
		return list;
	}

	/**
	 * Lista los id de las publicaciones diferenciados
	 * 
	 * @param db
	 *            Entrada a la base de datos con permisos de lectura
	 * @return Listado con los ids de las publicaciones sin repetir
	 */
	public List<String> listIdDistinct(SQLiteDatabase db) {
		String sql = "select distinct id from publicacion;";
		return accesoBd.listarStrings(db, null, sql);
	}

}
