/*
 * Extends the ManejadorBd database helper with the busquedascodec search table and its
 * textosBusquedasCodec text table, covering creation, version-based migration hooks, and the
 * insert, update, delete and filter-type reads on searches. Inserting a search depends on
 * recuperarTipoFiltros, which reads the filter types already stored for the same ider and returns
 * them shifted by one so that index n matches filtroN. Each row carries an estado that defaults to
 * 1, and updateBusqueda sets it to 0 together with a new timestamp.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.estructura.Busquedas;

import java.util.ArrayList;
import java.util.List;

public class ManejadorBdCodec extends ManejadorBd {

	/**
	 * The table name is qualified with the class because the constant is declared further down; as
	 * a compile-time constant it is inlined, so the string is complete when the class loads.
	 */
	private static final String crearTablaBusquedasCodec = "create table if not exists  " + ManejadorBdCodec.tablaBusquedasCodec
			+" (id integer primary key autoincrement,  idpub integer not null, ider integer not null, idpubr integer not null, filtro1 text, " 
			+" tipo1 text, filtro2 text, tipo2 text, " 
			+" filtro3 text, tipo3 text, filtro4 text, "
			+" tipo4 text, filtro5 text, tipo5 text, "
			+" resultado text, tiporesultado text, dato text, latitud text, longitud text, estado integer default 1 not null, timestamp text default '0000000000000' not null, textodefecto text, "
			+" params text, FOREIGN KEY(idpub) REFERENCES publicacion(id));";

	private static final String crearTablaTextosBusquedasCodec = "create table if not exists "+ManejadorBdCodec.tablaTextosBusquedasCodec
			+" (id integer primary key autoincrement,  idpub integer, "
			+" txttitdesc text, txtresultdefecto text, txtpopup text, txtpopup2 text, txtpopupdel text, txtpopupdel2 text, txtdefecto text, txtcontdesc text, txtbtndesc, txtanyadir text, "
			+" txtalias text, resultado text, filtro text, FOREIGN KEY(idpub) REFERENCES "+ManejadorBdCodec.tablaBusquedasCodec+"(idpub));";	
	
	protected static final String tablaBusquedasCodec = "busquedascodec";
	protected static final String tablaTextosBusquedasCodec = "textosBusquedasCodec";
	/**
	 * The constructor passes this value to ManejadorBd instead of its own version argument, so the
	 * schema version is fixed here.
	 */
	protected static int lastVersion = 11;
	protected Context context;

	public ManejadorBdCodec(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, lastVersion);
	}

	/**
	 * Crear las tablas definidas desde este Apk
	 */
	@Override
	protected void setCrearOtrasTablas(SQLiteDatabase db) {
		// Both statements use create if not exists, so running this on a database that already has
		// the tables leaves them untouched.
		db.execSQL(crearTablaBusquedasCodec);
		db.execSQL(crearTablaTextosBusquedasCodec);
	}

	/**
	 * Actualizar de version
	 */
	@Override
	protected void setUpdateOtrasTablas(SQLiteDatabase db, int oldVersion, int newVersion) {
		ContentValues updateUsuario;
		Log.d("setUpdateOtrasTablas", "anterior: "+oldVersion+" nueva: "+newVersion);

		// The blocks are cumulative, not exclusive. From version 3, all three run: they create the
		// texts table, reset publicacion timestamps, add params, and set usuario.idr to 7 and then
		// to 6, so idr ends as 6. From 7 or 8, only the last block runs, and from 9 on nothing
		// changes.
		if(oldVersion < 4) {
			db.execSQL(crearTablaTextosBusquedasCodec);
			db.execSQL("update publicacion set timestamp = '0';");
		}
		
		if(oldVersion < 7) {
			db.execSQL("alter table busquedascodec add params text default '';");
			updateUsuario = new ContentValues();
			updateUsuario.put("idr", "7");
			db.update("usuario", updateUsuario, null, null);
		}
		
		if(oldVersion < 9) {
			updateUsuario = new ContentValues();
			updateUsuario.put("idr", "6");
			db.update("usuario", updateUsuario, null, null);
		}
	}

	@Override
	protected void borrarBusquedas(SQLiteDatabase db, int idpublicacion){
		// Removes every search of the publication; on SQLException the transaction is not marked
		// successful, so endTransaction rolls it back.
		db.beginTransaction();
		try{
            db.delete(tablaBusquedasCodec, "idpub=" + idpublicacion, null);  

            db.setTransactionSuccessful();   
        } catch (SQLException e) {
       		Log.e("bdenquest", e.toString());
        } finally {
            db.endTransaction();
        }
	}

	/**
	 * Funcion insertar las busquedas 
	 */
	public void insertarBusqueda(SQLiteDatabase db, Busquedas busque, int idpub, int ider, int idpubr) {
		
		ContentValues nuevoBusqueda = new ContentValues();
		List<String> tipos = recuperarTipoFiltros(db, ider);
		// Without rows for this ider the filter types are unknown. Nothing is stored; the first
		// download (UpDownCodec.descargarBusquedas) brings the rows with their types.
		if (tipos.size() < 7) {
			Log.d("bdenquest", "Sin tipos de filtro para ider " + ider);
			return;
		}
		
		nuevoBusqueda.put("idpub", idpub);
		nuevoBusqueda.put("ider", ider);
		nuevoBusqueda.put("idpubr", idpubr);		
		nuevoBusqueda.put("filtro1", busque.getFiltro1());
		// Indices 1 to 5 map to tipo1 through tipo5 and index 6 to tiporesultado; if the ider has
		// several type groups, only the first seven entries, which come from the first group, are
		// used.
		nuevoBusqueda.put("tipo1", tipos.get(1).toUpperCase());
		nuevoBusqueda.put("filtro2", busque.getFiltro2());
		nuevoBusqueda.put("tipo2", tipos.get(2).toUpperCase());
		nuevoBusqueda.put("filtro3", busque.getFiltro3());
		nuevoBusqueda.put("tipo3", tipos.get(3).toUpperCase());
		nuevoBusqueda.put("filtro4", busque.getFiltro4());
		nuevoBusqueda.put("tipo4", tipos.get(4).toUpperCase());
		nuevoBusqueda.put("filtro5", busque.getFiltro5());
		nuevoBusqueda.put("tipo5", tipos.get(5).toUpperCase());
		
		nuevoBusqueda.put("resultado", busque.getResultado());
		nuevoBusqueda.put("tiporesultado", tipos.get(6).toUpperCase());
		nuevoBusqueda.put("dato", busque.getDato());
		nuevoBusqueda.put("latitud", busque.getLatitud());
		nuevoBusqueda.put("longitud", busque.getLongitud());
		nuevoBusqueda.put("estado", busque.getEstado());
		nuevoBusqueda.put("timestamp", busque.getLast_update());
		nuevoBusqueda.put("params", busque.getParams());

		db.insert(tablaBusquedasCodec, null, nuevoBusqueda);
	}
	
	/**
	 * Funcion que marca una busqueda con estado 0 y actualiza su timestamp
	 *
	 * @return true si la actualizacion no produjo error
	 */
	public boolean updateBusqueda(SQLiteDatabase db, int ider, String datos, String timestamp) {
		int afectadas;
		
		try{
			Log.d("updateBusqueda", "Enc:"+ider+" dato:"+datos);
			
			ContentValues valores = new ContentValues();
			valores.put("estado", 0);
			valores.put("timestamp", timestamp);
			// Matching is by ider and exact dato; zero matching rows still return true, since only
			// an SQLException yields false.
			afectadas = db.update(tablaBusquedasCodec, valores, "ider = ? and dato = ?", new String[] { String.valueOf(ider), datos });
			Log.d("bdenquest", "Rows affected "+afectadas);
			
		} catch (SQLException ex){
			Log.d("bdenquest", ex.toString());

			return false;
		}
		return true;
	}
	
	/**
	 * Funcion borrar busquedas 
	 *
	 * @return true si el borrado no produjo error
	 */
	public boolean borrarBusquedasIn(SQLiteDatabase db, int ider, String datos) {
		int afectadas;
		
		Log.d("bdenquest", "Borrar datos "+datos);
		try{
			// datos is placed into the SQL text as the in list, so it must already be
			// comma-separated SQL literals such as 'a','b'; the count of deleted rows is only
			// logged.
			afectadas = db.delete("busquedascodec", "ider="+ider+" and dato in ("+datos+")", null);
			Log.d("bdenquest", "Borrar datos afectados "+afectadas);
			
		} catch (SQLException e) {
            Log.e("bdenquest", e.toString());
            return false;
        } 
		return true;
	}
	
	/**
	 * Funcion recuperar los tipos de filtro de las busquedas
	 *
	 * @return Lista de tipos de filtro
	 */
	public List<String> recuperarTipoFiltros(SQLiteDatabase db, int ider) {
		List<String> listafiltros = new ArrayList<String>();
	
		//Sacar los filtros en la misma posicion que los espera la clase Busquedas
		Cursor c = db.rawQuery("select tipo1, tipo2, tipo3, tipo4, tipo5, tiporesultado" 
				+ " from busquedascodec where ider=? group by 1,2,3,4,5",
				new String[] { Integer.toString(ider) });

		if(c.moveToFirst()) {
			do {	
				//Se necesita añadir un espacio en blanco porque el filtro1 se nombra a partir de la posicion 1
				listafiltros.add("");
				listafiltros.add(c.getString(0));
				listafiltros.add(c.getString(1));
				listafiltros.add(c.getString(2));
				listafiltros.add(c.getString(3));	
				listafiltros.add(c.getString(4));	
				listafiltros.add(c.getString(5));	
			}while(c.moveToNext());
		}
		c.close();
	
		return listafiltros;
	}
}
