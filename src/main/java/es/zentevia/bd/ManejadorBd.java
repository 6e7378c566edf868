/*
 * Creates, upgrades and queries the app's local SQLite database: one helper owns the schema of
 * users, projects, publications, catalog nodes, questionnaires, their answers, history, searches,
 * favourites, rules, multimedia, messages and quota tables. A single shared instance comes from
 * getInstance. onCreate builds every table and then seeds the two lookup tables. onUpgrade applies
 * version-gated schema steps in ascending order. The data methods do not open the database
 * themselves: each takes an SQLiteDatabase from the caller, who keeps ownership of it, and
 * getReadableDatabase(db) reopens one that was closed. The delete methods remove dependent rows
 * themselves, child tables before parents, so that later steps can still read the rows they need.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import es.zentevia.estructura.Favoritos;
import es.zentevia.mensajes.Mensaje;
import es.zentevia.recuperacion.LogWriting;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Subclasses can add their own tables by overriding setCrearOtrasTablas and setUpdateOtrasTablas,
 * which run after the built-in create and upgrade steps.
 */
public class ManejadorBd extends SQLiteOpenHelper {
	protected static final String nombreBD="enquestsurveyandroid.db";
	/**
	 * Schema version for both the constructor and the explicit setVersion calls. It is a non-final
	 * static, so a subclass can change it before the first instance is built. Raising it runs
	 * onUpgrade on existing installs, and the final block there runs for any upgrade at all.
	 */
	protected static int lastVersion=14;	
	protected static final String tag="bdenquest";
	/**
	 * Used only by listaResultados, to record query exceptions.
	 */
	protected LogWriting lw;

	//constructor versionado
	public ManejadorBd(Context context,String nombre,SQLiteDatabase.CursorFactory factory,int version){	
		// Always opens the fixed file nombreBD at version lastVersion. The nombre and version
		// arguments are not passed on to the superclass.
		super(context,nombreBD,factory,lastVersion);
		lw=new LogWriting(context);	
	
	}

	/**
	 * Shared helper created lazily by getInstance. It lives for the rest of the process, which is
	 * why it holds the application context.
	 */
	private static ManejadorBd sInstance;	
	
	/**
	 * Synchronized so that two threads racing on the first call cannot build two helpers. Only the
	 * first call's context and factory are used; later arguments are ignored, and the returned
	 * instance is the same each time.
	 */
	public static synchronized ManejadorBd getInstance(Context context, String name,
        	SQLiteDatabase.CursorFactory factory, int version) {
	    // Use the application context, which will ensure that you
	    // don't accidentally leak an Activity's context.
	    if (sInstance == null) {
	        // The version argument is replaced by lastVersion, so callers cannot request another
	        // schema version.
	        sInstance = new ManejadorBd(context.getApplicationContext(), name, factory, lastVersion);
	    }
	    return sInstance;
	}
	
		
	

	public static final String tablaUsuario = "usuario";
	/**
	 * Base of the ownership chain. proyecto, publicacion, historico, bvaloraciones, mensaje and
	 * mensajesistema rows carry this table's id, and borrarUsuario starts its cascade here. valida
	 * exists only from version 13 onward.
	 */
	protected static final String crearTablaUsuario 
		= "create table if not exists  "
		+ tablaUsuario + " (id integer primary key autoincrement,  "
		+ "idr integer not null, " //ID DE MI USUARIO EN OTROS SISTEMAS
		+ "login text not null, "
		+ "pass text not null, "
		+ "activo integer not null, "
		+ "url text not null, " //ASOCIA UN SERVIDOR A UN USUARIO
		+ "idgfk integer not null, "
		+ "timestamp text not null, "
		+ "tipousuario text, "
		+ "idgcm text, " // id que incorporan los androides, se asocia a un usuario unico valido para todo el servidor		
		+ "iddisp text, "
		+ "valida integer" //controla si el login es valido
		+ ");";	

	public static final String tablaPublicacion = "publicacion";
	/**
	 * Columns after timestamp_datos were added by onUpgrade in versions 6, 7 and 13. The qualified
	 * ManejadorBd.tablaProyecto form is needed because tablaProyecto is declared further down, and
	 * a simple name there would be an illegal forward reference.
	 */
	protected static final String crearTablaPublicacion
		= "create table if not exists  "
		+ tablaPublicacion	+ " (id integer primary key autoincrement,  "
		+ "ider integer not null, "
		+ "idpubr integer not null, "
		+ "fecha_ini text not null, "
		+ "fecha_fin text not null, "
		+ "paginas integer not null, "
		+ "name text not null, " 
		+ "txtinicial text, "
		+ "txtfinal text, "
		+ "idusu integer not null, "
		+ "timestamp text not null, "
		+ "idproy integer not null, "
		+ "tieneGPS integer not null, "
		+ "activa integer not null, "
		+ "ayuda text, "
		+ "tipo integer, "		
		+ "timestamp_datos text not null, "
		+ "temacss text, "
		+ "temacsslocal text, "
		+ "permitirmodif text, "
		+ "config text, "
		+ "mostrarpag text, "
		+ "params text, "
		+ "multimedia text, "
		+ "multimedialocal text, "
		+ "FOREIGN KEY(idusu) REFERENCES " + tablaUsuario + "(id), "
		+ "FOREIGN KEY(idproy) REFERENCES " + ManejadorBd.tablaProyecto + "(id)"
		+ ");";	

	public static final String tablaCuestionario = "cuestionario";
	/**
	 * idestado points at ddtipoestado, which rellenarDdTipoEstado seeds with ids 1 and 2.
	 * timestampini, timestampfin, idunico, precision, track, cuota and premuestreo were added by
	 * later upgrade steps.
	 */
	protected static final String crearTablaCuestionario 
	= "create table if not exists  "
	+ tablaCuestionario + " (id integer primary key autoincrement,  "
	+ "idpub integer not null, "
	+ "idestado integer not null, "
	+ "timestamp text not null, "
	+ "idusuario integer not null, "
	+ "latitud text, "
	+ "longitud text, "
	+ "params text, "	
	+ "timestampini text, "
	+ "timestampfin text, "
	+ "idunico text, "
	+ "precision text, "
	+ "track text, "
	+ "cuota text, "
	+ "premuestreo text, "	
	+ "FOREIGN KEY(idpub) REFERENCES " + tablaPublicacion + "(id), "
	+ "FOREIGN KEY(idestado) REFERENCES " + ManejadorBd.tablaDdTipoEstado + "(id)"
	+ ");";	
		
	public static final String tablaProyecto = "proyecto";
	/**
	 * activo was added in version 5 with default 1. Rows upgraded from older installs therefore
	 * count as active.
	 */
	protected static final String crearTablaProyecto
	= "create table if not exists  "				
	+ tablaProyecto + " (id integer primary key autoincrement, "
	+ "idproy integer not null, "
	+ "codigo text not null, "
	+ "nombre text not null, "
	+ "descripcion text, "
	+ "timestamp text not null, "
	+ "idusuario integer not null, "
	+ "activo integer not null, "
	+ " FOREIGN KEY(idusuario) REFERENCES " + tablaUsuario + "(id)"
	+ ");";	
	
	public static final String tablaCatalogos = "catalogos";
	/**
	 * One row per node of a publication's tree: idp is the local publicacion id, and ddtipoe is
	 * the node type from the ddtipoe lookup table. Nodes with ddtipoe 23 own rows in busquedas
	 * through pubpr, which borrarBusquedas relies on.
	 */
	protected static final String crearTablaCatalogos
	= "create table if not exists  "
	+ tablaCatalogos + " (id integer primary key autoincrement,  "		
	+ "idp integer not null, "
	+ "ider integer not null, "
	+ "idpubr integer not null, "
	+ "pubfr integer, "
	+ "pubbr integer, "
	+ "pubpr integer, "
	+ "pubrr integer, "
	+ "ddtipoe integer not null, "
	+ "texto text, "
	+ "textopreg text, "
	+ "tipospreg text, "
	+ "pagina integer, "
	+ "orden integer, "
	+ "salto text, "
	+ "obligatorio int, "
	+ "numstars integer, "
	+ "valorstars float, "
	+ "max text, "
	+ "min text, "
	+ "maxtxt text, "
	+ "mintxt text, "
	+ "filtro text, "
	+ "resultado text, "
	+ "dato text, "
	+ "otros text, "
	+ "clean text, "	
	+ "pregsgrupo text, "
	+ "seleccion integer, "
	+ "tipo text, "
	+ "textodefecto text, "
	+ "ordenrespuestas text, "
	+ "respuestasfijas text, "
	+ "patron text, "
	+ "titulo text, "
	+ "mostrarmaxmin integer, "
	+ "ordenpreguntas text, "
	+ "preguntasfijas text, "
	+ "ayuda text, "
	+ "ayudares text, "
	+ "avisonocont text, "
	+ "permitiratras text, "
	+ "respdef text, "
	+ "plantillaresp text, "
	+ "plantillapreg text, "
	+ "minotros text, "
	+ "maxotros text, "
	+ "ordcopia text, "
	+ "tipolabelresp text, "
	+ "tipolabelsubpreg text, "
	+ "config text, "
	+ "nummaxelem integer, "
	+ "valueop text, "
	+ "codpreg text, "
	+ "codresp text, "
	+ "FOREIGN KEY(ddtipoe) REFERENCES " + ManejadorBd.tablaDdTipoE + "(id), "
	+ "FOREIGN KEY(idp) REFERENCES " + tablaPublicacion + "(id)"
	+");";

	public static final String tablaCR = "cr";
	/**
	 * Answers. insertarCR keeps at most one row per (idc, idcat) pair, and insertarCRAutocomplete
	 * matches rows by the suffix of valor. Timing columns were added in version 11, with
	 * vecescargada defaulting to 1.
	 */
	protected static final String crearTablaCR
	= "create table if not exists  "
	+ tablaCR + " (id integer primary key autoincrement,  "
	+ "idc integer not null, "
	+ "idcat integer not null, "
	+ "valor text, "
	+ "fecha_inicio text, "
	+ "fecha_contestada text, "
	+ "tcontestacion real, "
	+ "ttotal real, "
	+ "tpromedio real, "
	+ "vecescargada integer, "
	+ "FOREIGN KEY(idc) REFERENCES " + tablaCuestionario + "(id), "
	+ "FOREIGN KEY(idcat) REFERENCES " + tablaCatalogos + "(id)"
	+ ");";	

	public static final String tablaDdTipoE = "ddtipoe";
	/**
	 * Seeded with fixed ids by rellenarDdTipoE. Code that stores ddtipoe values, such as the 23
	 * used in borrarBusquedas, depends on those ids staying stable.
	 */
	protected static final String crearTablaDdTipoE 
	= "create table if not exists  "
	+ tablaDdTipoE + " (id integer primary key autoincrement,  "
	+ "cod text not null, "
	+ "valor text not null"
	+ ");";	

	public static final String tablaDdTipoEstado = "ddtipoestado";
	/**
	 * Seeded by rellenarDdTipoEstado with id 1 for 'NE' and id 2 for 'E'.
	 */
	protected static final String crearTablaDdTipoEstado 
	= "create table if not exists  "
	+ tablaDdTipoEstado	+ " (id integer primary key autoincrement,  "
	+ "cod text not null, "
	+ "valor text not null"
	+ ");";	

	public static final String tablaHistorico = "historico";
	/**
	 * The open/sent/disabled state in estadoEnvio drives insertarORupdateHistorico, both
	 * updateHistorico overloads and the activar/desactivar methods.
	 */
	protected static final String crearTablaHistorico 
	= "create table if not exists  "
	+ tablaHistorico + " (id integer primary key autoincrement, "
	+ "idc integer not null, "
	+ "idusuario integer not null, " //usuario al que pertenece
	+ "nombre text not null, "
	+ "timestamp text not null, "
	+ "estadoFoto text, "
	+ "estadoES text, "
	+ "estadoEnvio integer, " //0 abierta, 1 enviada, 2 desactivada
	+ "estadoCompleto integer, "
	+ " FOREIGN KEY(idc) REFERENCES " + tablaCuestionario + "(id), "
	+ " FOREIGN KEY(idusuario) REFERENCES " + tablaUsuario + "(id)"
	+ ");";	

	public static final String tablaBusquedas = "busquedas";
	/**
	 * Linked to catalog nodes by pubpr. idpub was added in version 5 and backfilled from catalogos
	 * in onUpgrade.
	 */
	protected static final String crearTablaBusquedas 
	= "create table if not exists  "
	+ tablaBusquedas + " (id integer primary key autoincrement,  "		
	+ "idbusq integer not null, "
	+ "codigo text not null, "
	+ "nivel integer not null, "
	+ "dependecia integer, "
	+ "tipo text not null, "
	+ "nombre text not null, "
	+ "descripcion text, "
	+ "activo text not null, "	
	+ "pubpr integer not null, "
	+ "pubrr integer not null, "
	+ "orden integer not null, "
	+ "timestamp text not null, "
	+ "idpub integer not null, "
	+ "FOREIGN KEY(pubpr) REFERENCES " + tablaCatalogos + "(pubpr), "
	+ "FOREIGN KEY(idpub) REFERENCES " + tablaCatalogos + "(idp)"
	+ ");";

	public static final String tablaBValoraciones = "bvaloraciones";
	/**
	 * Favourites. estado 1 is active and 0 is removed (see updateBValoracion), so a removed
	 * favourite stays as a row and can be reactivated by insertarBValoracion.
	 */
	protected static final String crearTablaBValoraciones 
	= "create table if not exists  "
	+ tablaBValoraciones + " (id integer primary key autoincrement,  "		
	+ "idpublicacion integer not null, "
	+ "idbusqueda text, "
	+ "alias text, "
	+ "idusuario integer not null, "
	+ "estado int not null, "
	+ "timestamp text not null, "	
	+ "FOREIGN KEY(idpublicacion) REFERENCES " + tablaPublicacion + "(id), "
	+ "FOREIGN KEY(idusuario) REFERENCES " + tablaUsuario + "(id)"
	+ ");";	
	
	public static final String tablaReglas = "regla";
	/**
	 * The SQL names the table literally, so a change to tablaReglas must be made here as well.
	 */
	protected static final String crearTablaRegla
	= "create table if not exists regla("
		+ "id integer primary key autoincrement, "
		+ "idregla integer not null, "
		+ "idenc integer not null, "
		+ "idpub integer, "
		+ "pubpr integer, "
		+ "pubrr integer, "
		+ "tipo text not null, " //accion, grupo o formulario
		+ "codigo text, " //código de la regla
		+ "texto text, "
		+ "numcont integer" // número de reglas contenidas en esta
		+ ");";
	
	public static final String tablaCondicion = "condicion";
	/**
	 * idregla matches regla.idregla, not regla.id. borrarCondiciones deletes by this column.
	 */
	protected static final String crearTablaCondicion
	= "create table if not exists condicion ("
		+ "id integer primary key autoincrement, "
		+ "idregla integer not null, "
		+ "expresion text, " //si la regla no va asociada a una condición va a nulo
		+ "return text not null, "
		+ "idenc integer not null, "
		+ "FOREIGN KEY(idregla) REFERENCES " + tablaReglas + "(idregla)"
		+ ");";
	
	public static final String tablaMultimedia = "multimedia";
	/**
	 * Local copies of publication media. borrarMultimedia reads urllocal to delete files before
	 * removing the rows.
	 */
	protected static final String crearTablaMultimedia
	= "create table if not exists  "
		+"" + tablaMultimedia + " (id integer primary key autoincrement, "
		+ "idpub integer not null, "
		+ "idcat integer not null, "
		+ "pregunta text, "
		+ "respuesta text, "
		+ "formato text not null, "
		+"url text not null, "
		+ "urllocal text, "
		+" FOREIGN KEY(idcat) REFERENCES " + tablaCatalogos + "(id)"
		+");";
	
	public static final String tablaMensajes = "mensaje";
	protected static final String crearTablaMensaje
	= "create table if not exists mensaje ("
		+ "id integer primary key autoincrement, "
		+ "title text not null, "
		+ "body text not null, "
		+ "timestamp text not null, "
		+ "idusuario integer not null, "
		+ "estado integer not null, " // 0 no leido, 1 leido
		+  "FOREIGN KEY(idusuario) REFERENCES " + tablaUsuario + "(id)"
		+");";
	
	/**
	 * No public table-name constant exists for this table. Upgrades from below version 3 create
	 * it.
	 */
	protected static final String crearTablaRecuperacion
	= "create table if not exists recuperacion ("
		+ "id integer primary key autoincrement, "
		+ "archivo text not null, "
		+ "timestamp text not null, "
		+ "idusuario integer not null, "
		+  "FOREIGN KEY(idusuario) REFERENCES " + tablaUsuario + "(id)"
		+");";
	
	public static final String tablaMensajesSistema = "mensajesistema";
	/**
	 * Created by onCreate and by the version 8 upgrade step only.
	 */
	protected static final String crearTablaMensajeSistema
	= "create table if not exists mensajesistema ("
		+ "id integer primary key autoincrement, "
		+ "idmensaje text not null, "
		+ "title text, "
		+ "body text not null, "
		+ "timestamp text not null, "
		+ "tipo integer not null, "
		+ "idusuario integer not null, "
		+ "estado integer not null, "
		+ "mostrar integer not null, "
		+ "fechaini text, "
		+ "fechafin text, "
		+  "FOREIGN KEY(idusuario) REFERENCES " + tablaUsuario + "(id)"
		+");";

	public static final String tablaUsuariosCom = "usuariocomunidad"; //comunidad de usuarios supervisados
	protected static final String crearTablaUsuarioComunidad
	= "create table if not exists usuariocomunidad ("
		+ "id integer primary key autoincrement, "
		+ "idremoto integer not null, " //ID DE MI USUARIO EN OTROS SISTEMAS
		+ "login text not null, "
		+ "nombre text not null, "
		+ "params text not null, " //tiene parametros para saber si es soloconsultar o tambien notificaciones.
		+ "ider integer not null, "
		+ "idpuber integer not null"
		+ ");";	
	
	public static final String tablaAplazado = "aplazado";
	/**
	 * Created on fresh installs and by the version 11 upgrade step.
	 */
	protected static final String crearTablaAplazado
	= "create table if not exists aplazado ("
		+ "id integer primary key autoincrement, "
		+ "ider integer not null, "
		+ "idpuber integer not null, "
		+ "idhora text not null, "
		+ "aplazado integer not null, " //0 no aplazado, 1 aplazado
		+ "razon text not null" //razon del aplazamiento
		+ ");";
	
	public static final String tablaCuota = "cuota";
	protected static final String crearTablaCuota
	= "create table if not exists cuota ("
		+ "id integer primary key autoincrement, "
		+ "idenc integer not null, "
		+ "idcuota text not null, "
		+ "texto text"
		+ ");";
	
	public static final String tablaReglaCuota = "reglacuota";
	/**
	 * Created together with cuota, premuestreo and opcion by onCreate or by the version 12 upgrade
	 * step.
	 */
	protected static final String crearTablaReglaCuota
	= "create table if not exists reglacuota ("
		+ "id integer primary key autoincrement, "
		+ "idcuota integer not null, "
		+ "idregla integer not null, "
		+ "codigoregla text not null, "
		+ "total integer not null, "
		+ "llevas integer not null, "
		+ "llevas_sin integer not null"
		+ ");";
	
	public static final String tablaPremuestreo = "premuestreo";
	protected static final String crearTablaPremuestreo
	= "create table if not exists premuestreo ("
		+ "id integer primary key autoincrement, "
		+ "idenc integer not null, "
		+ "orden text not null, "
		+ "name text not null"
		+ ");";
	
	public static final String tablaOpcion = "opcion";
	protected static final String crearTablaOpcion
	= "create table if not exists opcion ("
		+ "id integer primary key autoincrement, "
		+ "idopcion integer not null, "
		+ "idpremuestreo integer not null, "
		+ "name text not null, "
		+ "total integer not null, "
		+ "llevas integer not null, "
		+ "llevas_sin integer not null"
		+ ");";

	/**
	 * Runs only when the database file is new. All statements share one try, so a failure is
	 * logged, and the statements after it, including the seeding, are skipped.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {		
		try{
		db.execSQL(crearTablaHistorico);
		db.execSQL(crearTablaDdTipoEstado);
		db.execSQL(crearTablaUsuario);
		db.execSQL(crearTablaProyecto);
		db.execSQL(crearTablaPublicacion);
		db.execSQL(crearTablaCuestionario);
		db.execSQL(crearTablaDdTipoE);
		db.execSQL(crearTablaCatalogos);
		db.execSQL(crearTablaCR);
		db.execSQL(crearTablaBusquedas);
		db.execSQL(crearTablaBValoraciones);
		db.execSQL(crearTablaRegla);
		db.execSQL(crearTablaCondicion);
		db.execSQL(crearTablaMultimedia);
		db.execSQL(crearTablaMensaje);
		db.execSQL(crearTablaRecuperacion);
		db.execSQL(crearTablaMensajeSistema);		
		db.execSQL(crearTablaUsuarioComunidad);
		db.execSQL(crearTablaAplazado);
		db.execSQL(crearTablaCuota);
		db.execSQL(crearTablaReglaCuota);
		db.execSQL(crearTablaPremuestreo);
		db.execSQL(crearTablaOpcion);
			
		// Hook for subclasses. It runs after every built-in table exists, so their tables can
		// refer to built-in ones.
		setCrearOtrasTablas(db);
		
		// Kept equal to the version the constructor passed, so a later open does not trigger
		// onUpgrade.
		db.setVersion(lastVersion);		
		// Seeding comes after table creation because both methods delete from and insert into
		// tables created above.
		rellenarDdTipoE(db);
		rellenarDdTipoEstado(db);
		Log.d(tag, "Base de datos creada en: " +	db.getPath() + ", version: " +db.getVersion());
		}catch(Exception e){Log.e(tag, "Error creando BBDD, "+ e);}

	}


	/**
	 * Empty by default. Subclasses override it to create extra tables on a fresh install.
	 */
	protected void setCrearOtrasTablas(SQLiteDatabase db) {	
		//por defecto no hay
	}
	
	/**
	 * Empty by default. It receives the same versions as onUpgrade, so an override can gate its
	 * own steps the same way.
	 */
	protected void setUpdateOtrasTablas(SQLiteDatabase db, int versionAnterior, int versionActual) {	
		//por defecto no hay
	}
	
	/**
	 * Each block runs when the old version is below its threshold, so an install several versions
	 * behind applies every later block in order. For example, going from 4 to 14 skips the <2 and
	 * <3 blocks and runs the blocks from <5 through <13 plus the final block. One try covers all
	 * blocks: an exception is logged, and the remaining blocks and setVersion are skipped.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionActual) {	

		Log.d("onUpgrade", "anterior: " + versionAnterior+ " nueva: " + versionActual);
		try{
		if (versionAnterior < 2) {
		db.execSQL("alter table cuestionario add timestampini text default '';");
		db.execSQL("alter table cuestionario add timestampfin text default '';");				
		db.execSQL("alter table catalogos add mostrarmaxmin integer default 0;");
		}
		if (versionAnterior < 3) {			
		db.execSQL(crearTablaRecuperacion);
		// insert or ignore leaves an existing id 29 row untouched, so the step can run without a
		// conflict error.
		db.execSQL("insert or ignore into ddtipoe values (29,'DUMMY','NODO TIPO DUMMY');");
		}
		if (versionAnterior < 5) {
		db.execSQL("alter table proyecto add activo integer default 1;");
		
		db.execSQL("alter table busquedas add idpub integer default 0;");			  
			
		db.execSQL("alter table cuestionario add idunico text default '';");
		
		//Rellenamos clave foranea de las busquedas (solo se puede por nombre de catalogo)
		Cursor cr = db.rawQuery("select idp, pubpr from catalogos where pubpr in (select distinct(pubpr) from busquedas) group by pubpr;", null);			
		if (cr.moveToFirst()) {
		 do {			   
			 ContentValues valores = new ContentValues();
			 valores.put("idpub", cr.getInt(0));
			 db.update(tablaBusquedas, valores, "pubpr = "+cr.getInt(1), null);
		 }while(cr.moveToNext());			 
		 }
		// Closed here, inside the <5 block, because the cursor is only opened there.
		cr.close();
		}
		
		if (versionAnterior < 6) {
		
		db.execSQL("alter table catalogos add ordenpreguntas text default 'ORDEN';");
		db.execSQL("alter table catalogos add preguntasfijas text default '';");
		
		db.execSQL("alter table cuestionario add precision text default '';");
		
		db.execSQL("alter table publicacion add temacss text default '';");
		db.execSQL("alter table publicacion add temacsslocal text default '';");
		db.execSQL("alter table publicacion add permitirmodif text default '';");
		db.execSQL("alter table publicacion add config text default '';");
		db.execSQL("alter table publicacion add mostrarpag text default '';");
			
		db.execSQL("alter table catalogos add ayuda text default '';");
		db.execSQL("alter table catalogos add ayudares text default '';");
		db.execSQL("alter table catalogos add avisonocont text default '';");
		db.execSQL("alter table catalogos add permitiratras text default '';");
		db.execSQL("alter table catalogos add respdef text default '';");
		db.execSQL("alter table catalogos add plantillaresp text default '';");
		db.execSQL("alter table catalogos add plantillapreg text default '';");
		db.execSQL("alter table catalogos add minotros text default '';");
		db.execSQL("alter table catalogos add maxotros text default '';");
		db.execSQL("alter table catalogos add ordcopia text default '';");
		db.execSQL("alter table catalogos add tipolabelresp text default '';");
		db.execSQL("alter table catalogos add tipolabelsubpreg text default '';");
		db.execSQL("alter table catalogos add config text default '';");
		// Integer columns added here use -1 as their default, unlike the text columns above, which
		// default to an empty string.
		db.execSQL("alter table catalogos add nummaxelem integer default -1;");
		
		db.execSQL("alter table regla add numcont integer default -1;");
		}
		if(versionAnterior < 7) {
			db.execSQL("alter table publicacion add params text default '';");
		}
		if(versionAnterior < 8) {
			db.execSQL(crearTablaMensajeSistema);
		}
		
		// The two <9 blocks both run for any old version below 9. Together they seed ids 30 and
		// 31.
		if(versionAnterior < 9) {
			db.execSQL("insert or ignore into ddtipoe values (30,'BARCODE','PREGUNTA TIPO BARCODE');");
		}
		
		if(versionAnterior < 9) {
			db.execSQL("insert or ignore into ddtipoe values (31,'ORDENACION','PREGUNTA TIPO ORDENACION');");
		}
		if(versionAnterior < 10) {
			db.execSQL("insert or ignore into ddtipoe values (32,'AUTOCOMPLETE','PREGUNTA TIPO AUTOCOMPLETE');");
			db.execSQL("alter table condicion add idenc integer default -1;");
		}
		if(versionAnterior < 11) {
			db.execSQL("insert or ignore into ddtipoe values (33,'COUNTDOWN','PREGUNTA TIPO CUENTA ATRAS');");
			db.execSQL("alter table cuestionario add track text default '';");
			db.execSQL("alter table cr add fecha_inicio text default '';");
			db.execSQL("alter table cr add fecha_contestada text default '';");
			db.execSQL("alter table cr add tcontestacion real default 0;");
			db.execSQL("alter table cr add ttotal real default 0;");
			db.execSQL("alter table cr add tpromedio real default 0;");
			db.execSQL("alter table cr add vecescargada integer default 1;");
			
			db.execSQL(crearTablaUsuarioComunidad);
			db.execSQL(crearTablaAplazado);
			
		}
		
		
		if (versionAnterior < 12){
			
			db.execSQL("alter table cuestionario add cuota text default '';");
			db.execSQL("alter table cuestionario add premuestreo text default '';");
			
			db.execSQL(crearTablaCuota);
			db.execSQL(crearTablaReglaCuota);
			db.execSQL(crearTablaPremuestreo);
			db.execSQL(crearTablaOpcion);
		}
		
		if (versionAnterior < 13){
			
			// Added without a default, so existing publicacion rows and usuario rows get null in
			// these columns.
			db.execSQL("alter table publicacion add multimedia text;");
			db.execSQL("alter table publicacion add multimedialocal text;");
			db.execSQL("alter table usuario add valida integer;");
		}
		
		// Not tied to a fixed threshold: it runs on every upgrade, including one from version 13
		// to 14.
		if (versionAnterior < versionActual){
			db.execSQL("alter table catalogos add valueop text default null;");
			db.execSQL("alter table catalogos add codpreg text default null;");
			db.execSQL("alter table catalogos add codresp text default null;");
		}		
		
		// Subclass steps run after all built-in columns exist.
		setUpdateOtrasTablas(db, versionAnterior, versionActual);
		
		db.setVersion(lastVersion);		
		
		 }catch(Exception e){Log.e(tag, "Error updateando BBDD, "+ e);}
	}



	/**
	 * Si el parametro es null o esta cerrada la obtiene de nuevo, si no la devuelve tal cual.
	 * @param db
	 * @return			 
	 */
	public SQLiteDatabase getReadableDatabase(SQLiteDatabase db){
		// Returns the same object when it is still open. Otherwise it returns a database from the
		// helper, so the caller must use the return value rather than its old reference.
		if (db==null) {
			Log.d(tag, "getReadableDatabase db null");
			db = getReadableDatabase();
		} else if (db!=null && !db.isOpen()) { 
			Log.d(tag, "getReadableDatabase db NO open");
			db = getReadableDatabase();
		}else{Log.d(tag, "getReadableDatabase db open");}
		
		return db;
	}
	
	/**
	 * Any exception, including one from a null db, is logged and not rethrown.
	 */
	public void cerrarBasedatos(SQLiteDatabase db) {
		try {			
			db.close();
		} catch (Exception e) {Log.e(tag, "Error cerrando la base de datos "+ e);}
	}



	/**
	 * Inserta un usuario.
	 * @param db
	 * @param idr
	 * @param login
	 * @param pass
	 * @param activo
	 * @param url
	 * @param idgfk
	 * @param timestamp
	 * @return True si y solo si se ha insertado un usuario.
	 */
	public boolean insertarUsuario(SQLiteDatabase db, int idr, String login, String pass, int activo,
			String url, int idgfk, String timestamp) {

		// Columns not set here (tipousuario, idgcm, iddisp, valida) stay null. insert returns the
		// new row id or -1, so only a positive id counts as success.
		ContentValues valores = new ContentValues();
		valores.put("idr", idr);
		valores.put("login", login);
		valores.put("pass", pass);
		valores.put("activo", activo);
		valores.put("url", url);
		valores.put("idgfk", idgfk);
		valores.put("timestamp", timestamp);
		return (db.insert(tablaUsuario, null, valores) > 0);
	}


	/**
	 * Inserta una publicacion.
	 * @param db
	 * @param ider
	 * @param idpubr
	 * @param fecha_ini
	 * @param fecha_fin
	 * @param paginas
	 * @param name
	 * @param txtInicial
	 * @param txtFinal
	 * @param idUsu
	 * @param timestamp
	 * @param idProy
	 * @param tieneGPS
	 * @param activa
	 * @param timestampDatos
	 * @return				 
	 */
	public boolean insertarPublicacion(SQLiteDatabase db, int ider, int idpubr,
			String fecha_ini, String fecha_fin, int paginas, String name, String txtInicial,
			String txtFinal, int idUsu, String timestamp, int idProy, int tieneGPS, int activa,
			String timestampDatos) {

		// Optional columns such as ayuda, tipo, temacss, config and multimedia are not set. They
		// stay null or take the default an upgrade gave them.
		ContentValues valores = new ContentValues();
		valores.put("ider", ider);
		valores.put("idpubr", idpubr);
		valores.put("fecha_ini", fecha_ini);
		valores.put("fecha_fin", fecha_fin);
		valores.put("paginas", paginas);
		valores.put("name", name);			
		valores.put("txtinicial", txtInicial);
		valores.put("txtfinal", txtFinal);
		valores.put("idusu", idUsu);
		valores.put("timestamp", timestamp);			
		valores.put("idproy", idProy);
		valores.put("tieneGPS", tieneGPS);
		valores.put("activa", activa);
		valores.put("timestamp_datos", timestampDatos);
		return (db.insert(tablaPublicacion, null, valores) > 0);
	}


	/**
	 * Inserta un cuestionario.
	 * @param db
	 * @param idPub
	 * @param idEstado
	 * @param timestamp
	 * @param idUsuario.
	 * @return
	 */
	public boolean insertarCuestionario(SQLiteDatabase db, int idPub, int idEstado, String timestamp, int idUsuario) {

		// Only the required columns are set. latitud, longitud, idunico and the other later
		// columns stay null or take their upgrade defaults.
		ContentValues valores = new ContentValues();
		valores.put("idpub", idPub);
		valores.put("idestado", idEstado);
		valores.put("timestamp", timestamp);
		valores.put("idusuario", idUsuario); //necesario para saber a quien pertenece el cuestionario
		return (db.insert(tablaCuestionario, null, valores) > 0);
	}


	/**
	 * Inseta respuesta del cuestionario.
	 * @param db
	 * @param idc
	 * @param idcat
	 * @param respuesta
	 * @param fecha_inicio
	 * @param fecha_contestada
	 * @param tcontestacion
	 * @param ttotal
	 * @param tpromedio
	 * @param vecescargada
	 * @return				 
	 */
	public boolean insertarCR(SQLiteDatabase db, int idc, int idcat, String respuesta, 
			String fecha_inicio, String fecha_contestada, float tcontestacion, float ttotal,
			float tpromedio, int vecescargada) {

		// COMPROBAMOS SI LA RESPUESTA YA EXISTE
		Cursor cr = db.rawQuery("select count(id) from cr where idc=? and idcat=?;", 
				new String[]{Integer.toString(idc), Integer.toString(idcat)});
		// Holds the count of existing answers for this (idc, idcat), not an id. The query returns
		// one row, so the loop reads it once.
		int idCuest = 0;
		if (cr.moveToFirst()) {
			// recuperamos los resultados
			do {
				idCuest = cr.getInt(0);
			} while (cr.moveToNext());
		}
		cr.close();

		ContentValues valores = new ContentValues();
		valores.put("idc", idc);
		valores.put("idcat", idcat);
		valores.put("valor", respuesta);
		valores.put("fecha_inicio", fecha_inicio);
		valores.put("fecha_contestada", fecha_contestada);
		valores.put("tcontestacion", tcontestacion);
		valores.put("ttotal", ttotal);
		valores.put("tpromedio", tpromedio);
		valores.put("vecescargada", vecescargada);

		// Makes the method an upsert. For example, the first answer to idc 5 and idcat 12 is
		// inserted; answering again updates that row, so the pair keeps a single row. Success on
		// update means at least one row changed.
		if (idCuest == 0) {
			return (db.insert(tablaCR, null, valores) > 0);
		} else {
			return (db.update(tablaCR, valores, "idc = " + idc + " and idcat = " + idcat, null) > 0);
		}

	}


	/**
	 * Inserta auto complete respuesta del cuestionario.
	 * @param db
	 * @param idc
	 * @param idcat
	 * @param idAutocomplete
	 * @param respuesta
	 * @param fecha_inicio
	 * @param fecha_contestada
	 * @param tcontestacion
	 * @param ttotal
	 * @param tpromedio
	 * @param vecescargada
	 * @return
	 */
	public boolean insertarCRAutocomplete(SQLiteDatabase db, int idc, int idcat,
			int idAutocomplete, String respuesta, String fecha_inicio, String fecha_contestada,
			float tcontestacion, float ttotal, float tpromedio, int vecescargada) {

		// COMPROBAMOS SI LA RESPUESTA YA EXISTE
		Cursor cr = db.rawQuery("select count(id) from cr where idc=? and valor like '%#"+idAutocomplete+"';", 
				new String[]{Integer.toString(idc)});
		// Matches answers by a valor ending in "#" plus idAutocomplete rather than by idcat. With
		// idAutocomplete 9, "Madrid#9" matches but "Madrid#19" does not.
		int idCuest = 0;
		if (cr.moveToFirst()) {
			// recuperamos los resultados
			do {
				idCuest = cr.getInt(0);
			} while (cr.moveToNext());
		}
		cr.close();

		ContentValues valores = new ContentValues();
		valores.put("idc", idc);
		valores.put("idcat", idcat);
		valores.put("valor", respuesta);
		valores.put("fecha_inicio", fecha_inicio);
		valores.put("fecha_contestada", fecha_contestada);
		valores.put("tcontestacion", tcontestacion);
		valores.put("ttotal", ttotal);
		valores.put("tpromedio", tpromedio);
		valores.put("vecescargada", vecescargada);

		// On update, every matched row also gets the new idcat and valor. Later lookups by the
		// same idAutocomplete still work only if the new valor keeps the "#id" suffix.
		if (idCuest == 0) {
			return (db.insert(tablaCR, null, valores) > 0);
		} else {
			return (db.update(tablaCR, valores, "idc = " + idc + 
					" and valor like '%#"+idAutocomplete+"'", null) > 0);
		}

	}


	/**
	 * Inserta en el catalogo.
	 * @param db
	 * @param idp
	 * @param ider
	 * @param idpubr
	 * @param pubfr
	 * @param pubbr
	 * @param pubpr
	 * @param pubrr
	 * @param ddtipoe
	 * @param texto
	 * @param pagina
	 * @param orden
	 * @param salto
	 * @param obligatorio
	 * @param numStars
	 * @param valorStars
	 * @param max
	 * @param min
	 * @param maxTxt
	 * @param minTxt
	 * @param filtro
	 * @param resultado
	 * @param dato
	 * @return
	 */
	public boolean insertarCatalogos(SQLiteDatabase db, int idp, int ider, int idpubr, 
			int pubfr, int pubbr, int pubpr, int pubrr, int ddtipoe, String texto,
			int pagina, int orden, String salto, int obligatorio, int numStars,
			float valorStars, String max, String min, String maxTxt, String minTxt, 
			String filtro, String resultado, String dato) {

		// Columns not listed here are null on a database built by onCreate. On one upgraded from
		// older versions they take the alter-table defaults instead, such as 'ORDEN' for
		// ordenpreguntas and -1 for nummaxelem.
		ContentValues valores = new ContentValues();
		valores.put("idp", idp);
		valores.put("ider", ider);
		valores.put("idpubr", idpubr);
		valores.put("pubfr", pubfr);
		valores.put("pubbr", pubbr);
		valores.put("pubpr", pubpr);
		valores.put("pubrr", pubrr);
		valores.put("ddtipoe", ddtipoe);
		valores.put("texto", texto);
		valores.put("pagina", pagina);
		valores.put("orden", orden);
		valores.put("salto", salto);
		valores.put("obligatorio", obligatorio);
		valores.put("numstars", numStars);
		valores.put("valorstars", valorStars);
		valores.put("max", max);
		valores.put("min", min);
		valores.put("maxtxt", maxTxt);
		valores.put("mintxt", minTxt);
		valores.put("filtro", filtro);
		valores.put("resultado", resultado);
		valores.put("dato", dato);
		return (db.insert(tablaCatalogos, null, valores) > 0);
	}


	/**
	 * Inserta en dd tipos.
	 * @param db
	 * @param cod
	 * @param valor
	 * @return
	 */
	public boolean insertarDdTipoE(SQLiteDatabase db, String cod, String valor) {
		// Ids come from autoincrement, unlike the fixed ids written by rellenarDdTipoE.
		ContentValues valores = new ContentValues();
		valores.put("cod", cod);
		valores.put("valor", valor);
		return (db.insert(tablaDdTipoE, null, valores) > 0);
	}


	/**
	 * Inserta un estado.
	 * @param db
	 * @param cod
	 * @param valor
	 * @return
	 */
	public boolean insertarDdTipoEstado(SQLiteDatabase db, String cod, String valor) {
		// Ids come from autoincrement, unlike the fixed ids 1 and 2 written by
		// rellenarDdTipoEstado.
		ContentValues valores = new ContentValues();
		valores.put("cod", cod);
		valores.put("valor", valor);
		return (db.insert(tablaDdTipoEstado, null, valores) > 0);
	}


	/**
	 * Deleting first means the table always ends with exactly these two rows. After the delete,
	 * the "or ignore" never has a row to conflict with.
	 */
	public void rellenarDdTipoEstado(SQLiteDatabase db) {
		String sql = "delete from ddtipoestado;";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoestado values (1,'NE','NO ENVIADO');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoestado values (2,'E','ENVIADO');";
		db.execSQL(sql);
	}


	/**
	 * Rebuilds the node-type table with fixed ids 1 to 33, except id 25, which is not seeded.
	 * Stored catalogos.ddtipoe values and constants such as 23 in borrarBusquedas refer to these
	 * ids, so existing ids must not be renumbered.
	 */
	public void rellenarDdTipoE(SQLiteDatabase db) {
		String sql = "delete from ddtipoe;";
		db.execSQL(sql);

		sql = "insert or ignore into ddtipoe values (1,'E','ENCUESTA');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (2,'F','FORMULARIO');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (3,'B','BLOQUE');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (4,'CHECKBOX','PREGUNTA TIPO CHECK');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (5,'DATEPICKER','PREGUNTA TIPO DATE PICKER');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (6,'TEXT','PREGUNTA TIPO EDIT BOX');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (7,'NUMERIC','PREGUNTA TIPO NUMERICA');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (8,'GPS','PREGUNTA TIPO GPS');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (9,'GROUPBUTTON','PREGUNTA TIPO GROUP BUTTON');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (10,'PHOTOGRAPHY','PREGUNTA TIPO PHOTOGRAPHY');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (11,'CHOICE','PREGUNTA TIPO PICK ONE');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (12,'RADIOBUTTON','PREGUNTA TIPO RADIO BUTTON');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (13,'RATINGBAR','PREGUNTA TIPO RATING BAR');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (14,'TIMEPICKER','PREGUNTA TIPO TIME PICKER');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (16,'INFO','PREGUNTA TIPO INFO');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (17,'MLTEXT','PREGUNTA TIPO MULTIPLE TEXTO');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (18,'MLNUM','PREGUNTA TIPO MULTIPLE VALOR');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (19,'GROUPOTHER','PREGUNTA TIPO GRUPO CON OTRO');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (20,'CHECKBOXOTHER','PREGUNTA TIPO CHECK CON OTRO');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (21,'CHECKBOXCLEAN','PREGUNTA TIPO CHECK CON CLEAN');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (22,'LISTPICKER','PREGUNTA TIPO LISTADO ORDENABLE');";
		db.execSQL(sql);		
		sql = "insert or ignore into ddtipoe values (23,'BUSQUEDA','PREGUNTA TIPO BUSQUEDA');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (24,'MATRIZ','PREGUNTA TIPO MATRIZ');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (26,'GRUPO','PREGUNTA TIPO GRUPO');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (27,'SALTO','NODO TIPO SALTO');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (28,'CIERRE','NODO TIPO CIERRE');";
		db.execSQL(sql);	
		sql = "insert or ignore into ddtipoe values (29,'DUMMY','NODO TIPO DUMMY');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (30,'BARCODE','PREGUNTA TIPO BARCODE');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (31,'ORDENACION','PREGUNTA TIPO ORDENACION');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (32,'AUTOCOMPLETE','PREGUNTA TIPO AUTOCOMPLETE');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (33,'COUNTDOWN','PREGUNTA TIPO CUENTA ATRAS');";
		db.execSQL(sql);
		sql = "insert or ignore into ddtipoe values (15,'R','RESPUESTA');";
		db.execSQL(sql);
	}


	/**
	 * Inserta en historico.
	 * @param db
	 * @param idc
	 * @param nombre
	 * @param timestamp
	 * @param idusuario
	 * @param estadoFoto
	 * @param estadoES
	 * @param estadoEnvio
	 * @param estadoCompleto
	 * @return				 
	 */
	public boolean insertarHistorico(SQLiteDatabase db, int idc, String nombre, String timestamp,
			Integer idusuario, String estadoFoto, String estadoES, int estadoEnvio, int estadoCompleto) {

		// Always adds a new row, even when an open row already exists for this idc.
		// insertarORupdateHistorico is the variant that checks first.
		ContentValues valores = new ContentValues();
		valores.put("idc", idc);
		valores.put("nombre", nombre);
		valores.put("timestamp", timestamp);
		valores.put("idusuario", idusuario); //necesario para saber a quien pertenece el historico
		valores.put("estadoFoto", estadoFoto);
		valores.put("estadoES", estadoES);
		valores.put("estadoEnvio", estadoEnvio);
		valores.put("estadoCompleto", estadoCompleto);
		return (db.insert(tablaHistorico, null, valores) > 0);
	}


	/**
	 * Si existe actualizamos el historico pero si no existe creamos uno.
	 * @param db
	 * @param idc
	 * @param nombre
	 * @param timestamp
	 * @param idusuario
	 * @param estadoFoto
	 * @param estadoES
	 * @param estadoEnvio
	 * @param estadoCompleto
	 * @return				 
	 */
	public boolean insertarORupdateHistorico(SQLiteDatabase db, int idc, String nombre,
			String timestamp, Integer idusuario, String estadoFoto, String estadoES,
			int estadoEnvio, int estadoCompleto) {

		// COMPROBAMOS SI LA RESPUESTA YA EXISTE
		Cursor cr = db.rawQuery("select count(id) from historico where idusuario=? and idc=? and estadoEnvio=0;", 
				new String[]{Integer.toString(idusuario), Integer.toString(idc)});
		// Counts the user's open (estadoEnvio 0) rows for this questionnaire. idusuario must not
		// be null, because Integer.toString unboxes it.
		int idH = 0;
		if (cr.moveToFirst()) {
			// recuperamos los resultados
			do {
				idH = cr.getInt(0);
			} while (cr.moveToNext());
		}
		cr.close();

		ContentValues valores = new ContentValues();
		valores.put("idc", idc);
		valores.put("nombre", nombre);
		valores.put("timestamp", timestamp);
		valores.put("idusuario", idusuario); //necesario para saber a quien pertenece el historico
		valores.put("estadoFoto", estadoFoto);
		valores.put("estadoES", estadoES);
		valores.put("estadoEnvio", estadoEnvio);
		valores.put("estadoCompleto", estadoCompleto);

		// With no open row, a new history row is inserted. Otherwise rows with this idc are
		// overwritten with all the given values, estadoEnvio included.
		if (idH == 0) {
			return (db.insert(tablaHistorico, null, valores) > 0);
		} else {
			return (db.update(tablaHistorico, valores, "idc = " + idc, null) > 0);
		}
	}


	/**
	 * Actualiza estado.
	 * @param db
	 * @param idc
	 * @param idusuario
	 * @param estadoES
	 * @return
	 */
	public boolean updateHistoricoEstadoES(SQLiteDatabase db, int idc, Integer idusuario, String estadoES) {
		// COMPROBAMOS SI LA RESPUESTA YA EXISTE
		Cursor cr = db.rawQuery("select count(id) from historico where idusuario=? and idc=? and estadoEnvio=0;", 
				new String[]{Integer.toString(idusuario), Integer.toString(idc)});
		// Same open-row check as insertarORupdateHistorico. Only estadoES is placed in the values
		// written below.
		int idH = 0;
		if (cr.moveToFirst()) {
			// recuperamos los resultados
			do {
				idH = cr.getInt(0);
			} while (cr.moveToNext());
		}
		cr.close();

		ContentValues valores = new ContentValues();
		valores.put("estadoES", estadoES);

		if (idH == 0) {
			return (db.insert(tablaHistorico, null, valores) > 0);
		} else {
			return (db.update(tablaHistorico, valores, "idc = " + idc, null) > 0);
		}
	}


	/**
	 * Actualiza el estado del histórico.
	 * @param db
	 * @param idusuario
	 * @param timestamp
	 * @return
	 */
	public boolean updateHistorico(SQLiteDatabase db, Integer idusuario, String timestamp) {

		// Starts at -1 so that a missing result row counts as "nothing open". Below, this value is
		// a count of open rows.
		int estado = -1;
		Cursor cr = db.rawQuery("select count(id) from historico where idusuario=? and estadoEnvio=0;", 
				new String[]{Integer.toString(idusuario)});

		if (cr.moveToFirst()) {
			// recuperamos los resultados
			do {
				estado = cr.getInt(0);
			} while (cr.moveToNext());
		}
		cr.close();

		// Marks all of the user's open rows as sent (1) at once, with the given timestamp. When
		// the user has no open rows it returns false without running an update.
		if (estado > 0) {
			ContentValues valores = new ContentValues();
			valores.put("estadoEnvio", 1);
			valores.put("timestamp", timestamp);
			return (db.update(tablaHistorico, valores, "idusuario = " + idusuario + " and estadoEnvio=0", null) > 0);
		} else {
			return false;
		}
	}


	/**
	 * Actualiza el estado del historico.
	 * @param db
	 * @param idc
	 * @param idusuario
	 * @param timestamp
	 * @return
	 */
	public boolean updateHistorico(SQLiteDatabase db, int idc, int idusuario, String timestamp) {
		// Marks only one questionnaire's open row as sent. Rows already sent (1) or disabled (2)
		// are left alone.
		ContentValues valores = new ContentValues();
		valores.put("estadoEnvio", 1);
		valores.put("timestamp", timestamp);
		return (db.update(tablaHistorico, valores, "idusuario = " + idusuario + " and idc = " + idc+ " and estadoEnvio=0", null) > 0);
	}


	/**
	 * 
	 * @param db
	 * @param idcat
	 * @param idpub
	 * @param filtro1
	 * @param tipo1
	 * @param filtro2
	 * @param tipo2
	 * @param filtro3
	 * @param tipo3
	 * @param filtro4
	 * @param tipo4
	 * @param filtro5
	 * @param tipo5
	 * @param resultado
	 * @param tipoResultado
	 * @param dato
	 */
	public void insertarBusquedas(SQLiteDatabase db, String idcat, String idpub, String filtro1, 
			String tipo1, String filtro2, String tipo2, String filtro3, String tipo3, String filtro4,
			String tipo4, String filtro5, String tipo5, String resultado, String tipoResultado, String dato) {

		// The result of insert is discarded. SQLiteDatabase.insert returns -1 instead of throwing
		// on failure, so the caller gets no signal either way.
		ContentValues valores = new ContentValues();
		valores.put("idcat", idcat);
		valores.put("idpub", idpub);
		valores.put("filtro1", filtro1);
		valores.put("tipo1", tipo1);
		valores.put("filtro2", filtro2);
		valores.put("tipo2", tipo2);
		valores.put("filtro3", filtro3);
		valores.put("tipo3", tipo3);
		valores.put("filtro4", filtro4);
		valores.put("tipo4", tipo4);
		valores.put("filtro5", filtro5);
		valores.put("tipo5", tipo5);
		valores.put("resultado", resultado);
		valores.put("tiporesultado", tipoResultado);
		valores.put("dato", dato);
		db.insert(tablaBusquedas, null, valores);		
	}


	/**
	 * Inserta la valoración de un usuario y de una publicación.
	 * Idbusqueda es el ID que figura como nombre en la tabla tablaBusquedas
	 * @param db
	 * @param idpublicacion
	 * @param idbusqueda
	 * @param alias
	 * @param idusuario
	 * @return El resultado 0 ok, 1 ya es favorito, -1 no ok
	 */
	public int insertarBValoracion(SQLiteDatabase db, int idpublicacion, String idbusqueda, String alias, String idusuario) {

		// Returns 0 when a new favourite is inserted or a removed one (estado 0) is reactivated,
		// and 1 when an active one already exists. A null alias is stored as an empty string.
		Integer estado = 1;//1 esvalido el registro. 0 lo eliminó

		if (alias == null) {
			alias = "";
		}

		int idBAux = 0;
		// Counts matching rows in either state. The second query below narrows this to active
		// rows, which separates a duplicate from a row that can be reactivated.
		Cursor cr1 = db.rawQuery("select count(id) from bvaloraciones where idbusqueda=? and idusuario=? and idpublicacion=?;", 
				new String[]{idbusqueda, idusuario, Integer.toString(idpublicacion)});
		if (cr1.moveToFirst()) {
			do {
				idBAux = cr1.getInt(0);
			} while (cr1.moveToNext());
		}
		cr1.close();

		if (idBAux == 0) {
			ContentValues valores = new ContentValues();
			valores.put("idpublicacion", idpublicacion);
			valores.put("idbusqueda", idbusqueda);
			valores.put("alias", alias);
			valores.put("idusuario", idusuario);
			valores.put("estado", estado);
			valores.put("timestamp", Long.toString(Calendar.getInstance().getTimeInMillis()));			
			return (db.insert(tablaBValoraciones, null, valores) != -1 ? 0 : -1);
		} else if (new AccesoBD().listarEntero(db, new String[]{idbusqueda, idusuario, Integer.toString(idpublicacion)},
				"select count(id) from bvaloraciones where idbusqueda=? and idusuario=? and idpublicacion=? and estado=1;") > 0) {
			return 1; // ya es un favorito activo: duplicado
		} else if (idBAux != 0) {
			// Reactivation keeps the row's id but replaces alias and timestamp, which is stored as
			// epoch milliseconds in text form.
			ContentValues valores = new ContentValues();
			valores.put("estado", estado);
			valores.put("alias", alias);
			valores.put("timestamp", Long.toString(Calendar.getInstance().getTimeInMillis()));
			return (db.update(tablaBValoraciones, valores, "idbusqueda = ? and idusuario = ? and idpublicacion = ?",
					new String[]{idbusqueda, idusuario, Integer.toString(idpublicacion)}) != -1 ? 0 : -1);			
		} else {
			return -1;
		}
	}


	/**
	 * Necesario para las CRON.
	 * @param db
	 * @param parametros 
	 * @param sql
	 * @return				 
	 */
	public List<String> listaResultados(SQLiteDatabase db, String[] parametros, String sql) {
		// Collects column 0 of every row as a string, with parametros bound to the ? placeholders.
		// On an exception the error is written through lw, the cursor is closed, and whatever rows
		// were read so far are returned.
		List<String> lista = new ArrayList<String>();

		Cursor cr = db.rawQuery(sql, parametros);
		try{
			if (cr.moveToFirst()) {

				do {
					String resultado = cr.getString(0);
					lista.add(resultado);
				} while (cr.moveToNext());				
			}			
			cr.close();
		} catch (Exception e) {	
			lw.writeExceptionLog(tag,e);
			if (cr!=null && !cr.isClosed()) {
				cr.close();
			}
		}
		return lista;
	}


	/**
	 * Looks up the local id of a catalog node by its full set of remote keys. It returns -1 when
	 * no node matches; if several match, the last row read wins.
	 */
	public int leerCatalogo(SQLiteDatabase db, int idp, int ider, int idpubr, int pubfr, int pubbr, int pubpr, int pubrr) {

		String sql = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and " +
				"pubbr=? and pubpr=? and pubrr=?;";
		Cursor cr = db.rawQuery(sql, new String[]{Integer.toString(idp), Integer.toString(ider), Integer.toString(idpubr), Integer.toString(pubfr), Integer.toString(pubbr), Integer.toString(pubpr), Integer.toString(pubrr)}); 
		int idcat = -1;
		if (cr.moveToFirst()) {
			do {
				idcat = cr.getInt(0);
			} while (cr.moveToNext());				
		}
		cr.close();
		return idcat;
	}


	/**
	 * Deletes each publication owned by the user through borrarPublicacion, then the user row.
	 * Every step uses its own transaction, so a failure leaves the earlier steps committed.
	 */
	public void borrarUsuario(SQLiteDatabase db, int idusuario) {

		Cursor cr = db.rawQuery("select id from publicacion where idusu=?;", 
				new String[] {Integer.toString(idusuario)});
		if (cr.moveToFirst()) {
			do {
				int idp = cr.getInt(0);
				borrarPublicacion(db, idp, idusuario);
			} while (cr.moveToNext());
		}
		cr.close();

		//por ultimo borramos al usuario
		db.beginTransaction();
		try {
			db.delete(tablaUsuario,"id="+idusuario,null); //borrar tabla usuario
			db.setTransactionSuccessful();		   

		} catch (SQLException e) {Log.e(tag, e.toString());} 
		finally {db.endTransaction();}			   
	}


	/**
	 * Borra publicacion.
	 * @param db
	 * @param idp Id publicacion
	 * @param idUsuario Id usuario
	 */
	public void borrarPublicacion(SQLiteDatabase db, int idp, int idUsuario) {

		//borrar todos los cuestionarios asociados a ella.
		Cursor cr = db.rawQuery("select id from cuestionario where idpub=?;", 
				new String[] {Integer.toString(idp)});
		// Answers are deleted before their questionnaire, so no cr row is left pointing at a
		// missing cuestionario.
		if (cr.moveToFirst()) {
			do {
				int idc = cr.getInt(0);
				if (idc != -1) {
					borrarCR(db, idc);
					borrarCuestionario(db, idc);
				}
			} while (cr.moveToNext());
		}
		cr.close();

		//borramos todas las busquedas dependiendo de los tipo 23 que tenga catalogos relacionarlo a este catalogo.
		borrarBusquedas(db, idp);

		//borrar todos los catalogos
		borrarCatalogos(db, idp);

		//borrar todos los BValoration
		borrarBValoracionAll(db, idp, idUsuario);

		//borrar tabla publicacion
		borrarPub(db, idp);

		//borrar historicos de usuario
		borrarHistoricos(db, idUsuario);
		
		//borrar reglas
		borrarReglas(db, idp);
		
		//borrar multimedia
		borrarMultimedia(db, idp);
	}


	/**
	 * Conditions are removed first because they are found through regla.idregla, which cannot be
	 * read once the rule rows are deleted.
	 */
	protected void borrarReglas(SQLiteDatabase db, int idp) {
		
		  //borrar todos las condiciones.
		 Cursor cr = db.rawQuery("select idregla from regla where idpub=?;", 
		  new String[] {Integer.toString(idp)});
		 if (cr.moveToFirst()) {
		 do {
		  int idc = cr.getInt(0);
		  if (idc != -1) {
		   //borrar condiciones contenidas en esa regla
		   borrarCondiciones(db, idc);		   
		  }
		 } while (cr.moveToNext());
		 }
		 cr.close();
		 
		//borrar todas las reglas
		 db.beginTransaction();
		 try {
		 db.delete(tablaReglas,"idenc = "+idp,null);
		 db.setTransactionSuccessful();		   
		 
		 } catch (SQLException e) {Log.e(tag, e.toString());} 
		 finally {db.endTransaction();}		
		
		
	}

	
	/**
	 * idc here is a regla.idregla value supplied by borrarReglas, not a questionnaire id.
	 */
	protected void borrarCondiciones(SQLiteDatabase db, int idc) {
		
		//borrar las condiciones de la regla
		 db.beginTransaction();
		 try {
			 db.delete(tablaCondicion,"idregla = "+idc,null);
		 db.setTransactionSuccessful();		   
		 
		 } catch (SQLException e) {Log.e(tag, e.toString());} 
		 finally {db.endTransaction();}		
		
		
	}
	
	
	protected void borrarMultimedia(SQLiteDatabase db, int idp) {
		
		Cursor cr = db.rawQuery("select urllocal from multimedia where idpub=?;",
				new String[] {Integer.toString(idp)});
		// File.delete returns false rather than throwing when the path does not exist, so a file
		// that is already gone does not stop the loop. urllocal may hold several paths joined by
		// "|" (PersistirEncuesta.bindearMultimedia). File names depend only on the survey, so a path
		// that a row of another publicacion still lists is kept. These rows are read before the
		// delete below removes them.
		if (cr.moveToFirst()) {
			do {
				//borrado del fichero local
				String locales = cr.getString(0);
				// Inside a do-while, continue jumps to the moveToNext check, so a null urllocal
				// skips to the next row rather than looping forever.
				if (locales == null) continue;
				for (String ruta : locales.split("\\|")) {
					if (ruta.length() == 0) continue;
					// Wrapping both urllocal and the path in "|" matches whole entries only. For
					// example, "|a.jpg|b.jpg|" contains "|b.jpg|", but "|xb.jpg|" does not.
					Cursor otros = db.rawQuery("select 1 from multimedia where idpub<>? and instr('|'||urllocal||'|', ?)>0;",
							new String[] {Integer.toString(idp), "|" + ruta + "|"});
					boolean enUso = otros.moveToFirst();
					otros.close();
					if (!enUso) {
						new File(ruta).delete();
					}
				}
			} while (cr.moveToNext());
		}
		cr.close();
		
		//borramos la multimedia de la publicacion
		db.beginTransaction();
		try {
			db.delete(tablaMultimedia, "idpub=" + idp, null);					
			db.setTransactionSuccessful();

		} catch (SQLException e) {Log.e(tag, e.toString());} 
		finally {db.endTransaction();}
		
		
	}
	
	/**
	 * Removes the favourites of only this user and publication.
	 */
	protected void borrarBValoracionAll(SQLiteDatabase db, int idp, int idUsuario) {

		db.beginTransaction();
		try {
			db.delete(tablaBValoraciones, "idpublicacion = " + idp+" and idusuario = "+idUsuario, null);
			db.setTransactionSuccessful();

		} catch (SQLException e) {Log.e(tag, e.toString());} 
		finally {db.endTransaction();}
	}


	protected void borrarHistoricos(SQLiteDatabase db, int idUsuario) {

		db.beginTransaction();
		try {
			db.delete(tablaHistorico, "idusuario=" + idUsuario, null);
			db.setTransactionSuccessful();

		} catch (SQLException e) {Log.e(tag, e.toString());} 
		finally {db.endTransaction();}
	}


	/**
	 * Each type 23 (BUSQUEDA) node's pubpr keys its search rows. A publication with two such nodes
	 * runs two separate delete transactions.
	 */
	protected void borrarBusquedas(SQLiteDatabase db, int idp) {

		Cursor cr = db.rawQuery("select pubpr from catalogos where idp=? and ddtipoe=23;", 
				new String[]{Integer.toString(idp)});

		if (cr.moveToFirst()) {
			do {
				db.beginTransaction();
				try {
					// The pubpr value is read as text and placed into the where clause as written.
					db.delete(tablaBusquedas, "pubpr="+cr.getString(0), null);					
					db.setTransactionSuccessful();

				} catch (SQLException e) {Log.e(tag, e.toString());} 
				finally {db.endTransaction();}

			} while (cr.moveToNext());
		}
		cr.close();
	}


	protected void borrarPub(SQLiteDatabase db, int idp) {

		db.beginTransaction();
		try {
			db.delete(tablaPublicacion, "id=" + idp, null);
			db.setTransactionSuccessful();

		} catch (SQLException e) {Log.e(tag, e.toString());} 
		finally {db.endTransaction();}
	}


	protected void borrarCatalogos(SQLiteDatabase db, int idp) {

		db.beginTransaction();
		try {
			db.delete(tablaCatalogos,"idp="+idp,null);
			db.setTransactionSuccessful();
		} catch (SQLException e) {Log.e(tag, e.toString());} 
		finally {db.endTransaction();}
	}


	/**
	 * Deletes only the questionnaire row. Callers in this class run borrarCR first.
	 */
	protected void borrarCuestionario(SQLiteDatabase db, int idc) {
		Log.d(tag, "borrarCuestionario "+idc);
		db.beginTransaction();
		try {
			db.delete(tablaCuestionario,"id="+idc,null);
			db.setTransactionSuccessful();		   
		} catch (SQLException e) {Log.e(tag, e.toString());} 
		finally {db.endTransaction();}
	}


	/**
	 * Removes every answer of one questionnaire.
	 */
	protected void borrarCR(SQLiteDatabase db, int idc) {
		Log.d(tag, "borrarCR "+idc);
		db.beginTransaction();
		try {
			db.delete(tablaCR,"idc="+idc,null);
			db.setTransactionSuccessful();		   
		} catch (SQLException e) {Log.e(tag, e.toString());} 
		finally {db.endTransaction();}
	}                 


	/**
	 * Borra los cuestionarios asociados a una publicacion.
	 * @param db
	 * @param idBusqueda Id de la publicacion
	 */
	public void borrarCuestionariosAsociados(SQLiteDatabase db, int idBusqueda) {

		// Same questionnaire cascade as the start of borrarPublicacion: answers, then the
		// questionnaire, for each questionnaire whose idpub equals the argument. Catalogs, rules
		// and history are kept.
		Cursor cr = db.rawQuery("select id from cuestionario where idpub=?;", 
				new String[] {Integer.toString(idBusqueda)});
		if (cr.moveToFirst()) {
			do {
				int idc = cr.getInt(0);
				if (idc != -1) {
					borrarCR(db, idc);
					borrarCuestionario(db, idc);
				}
			} while (cr.moveToNext());
		}
		cr.close();
	} 


	/**
	 * Actualiza estado y timestamp.
	 * @param db
	 * @param idbusqueda
	 * @param idusuario
	 */
	public void updateBValoracion(SQLiteDatabase db, String idbusqueda, int idusuario) {

		// A soft delete that sets estado 0 on every favourite with this idbusqueda for the user,
		// in all publications. The row stays, so insertarBValoracion can later reactivate it.
		ContentValues valores = new ContentValues();
		valores.put("estado", 0);		
		valores.put("timestamp", Long.toString(Calendar.getInstance().getTimeInMillis()));
		db.update(tablaBValoraciones, valores, "idbusqueda = ? and idusuario = " + idusuario,
				new String[]{String.valueOf(idbusqueda)});
	}


	/**
	 * Removes the answers and then the questionnaire. The historico rows pointing to idc are not
	 * touched.
	 */
	public void borrarCuestionarioHistorico(SQLiteDatabase db, int idc) {

		borrarCR(db, idc);
		borrarCuestionario(db, idc);		
	}


	/**
	 * Borra la fila con la del idBusqueda, el usuario y publicación que le corresponde.
	 * @param db
	 * @param idbusqueda
	 * @param idusuario
	 * @param idpublicacion
	 */
	public void borrarBValoracion(SQLiteDatabase db, int idbusqueda, int idusuario, int idpublicacion) {

		// A hard delete, unlike updateBValoracion. The row is gone, and a later
		// insertarBValoracion creates a new one.
		db.beginTransaction();
		try {
			db.delete(tablaBValoraciones, "idbusqueda = " + idbusqueda +" and" +
					" idusuario = " + idusuario + " and idpublicacion = " + idpublicacion, null);
			db.setTransactionSuccessful();

		} catch (SQLException e) {Log.e(tag, e.toString());} 
		finally {db.endTransaction();}
	}
	
	/**
	 * Devuelve el usuario al que pertenece un cuestionario, o 0 si no existe.
	 * @param db
	 * @param c Id del cuestionario
	 */
	public Integer DevuelveusuarioCuestionario(SQLiteDatabase db, Integer c ) {
		// Stays 0 when no questionnaire has this id. Callers must treat 0 as "not found".
		Integer respuesta=0;
		Cursor cr = db.rawQuery("select idusuario from cuestionario where id=?;",
				new String[] {String.valueOf(c)});
			if (cr.moveToFirst()) {
			do {
				respuesta =cr.getInt(0);
				
			} while (cr.moveToNext());
		}
		cr.close();
		
		return respuesta;
		
	}

	/**
	 * Devuelve el listado de favoritos de un usuario en una publicacion.
	 * @param db
	 * @param idpublicacion
	 * @param idusuario
	 * @return				 
	 */
	public List<Favoritos> DevuelveListadoFavoritos(SQLiteDatabase db, String idpublicacion,int idusuario) {
		// Returns active and removed favourites alike, in insertion order by id. estado arrives as
		// the string "1" or "0", so callers filter on it when they want active favourites only.
		List<Favoritos> lista = new ArrayList<Favoritos>();
		String sql = "select alias, estado, idbusqueda, timestamp from bvaloraciones where idpublicacion=? and idusuario=? order by id";
		Cursor cr = db.rawQuery(sql, new String[]{idpublicacion,String.valueOf(idusuario)});

		if (cr.moveToFirst()) {
			do {
				Favoritos favoritos = new Favoritos();
				favoritos.setAlias(cr.getString(0));
				favoritos.setEstado(String.valueOf(cr.getInt(1)));
				favoritos.setGfk_id(cr.getString(2));
				favoritos.setTimestamp(cr.getString(3));
				lista.add(favoritos);
			} while (cr.moveToNext());				
		}			
		cr.close();
		return lista;
	}



	public boolean insertarMensaje(SQLiteDatabase db, Mensaje mensaje, int idusuario) {

		// The message's date is stored in the timestamp column, and its own estado is kept, so an
		// already-read message can be stored as read.
		ContentValues valores = new ContentValues();
		valores.put("title", mensaje.getTitle());
		valores.put("body", mensaje.getBody());
		valores.put("timestamp", mensaje.getDate());
		valores.put("idusuario", idusuario); //necesario para saber a quien pertenece el mensaje
		valores.put("estado", mensaje.getEstado());
		return (db.insert(tablaMensajes, null, valores) > 0);
	}


	public void borrarMensaje(SQLiteDatabase db, int idmensaje) {

		db.beginTransaction();
		try {
			// Deletes by local row id. The message's own fields play no part in the match.
			db.delete(tablaMensajes, "id=" + idmensaje, null);
			db.setTransactionSuccessful();

		} catch (SQLException e) {Log.e(tag, e.toString());} 
		finally {db.endTransaction();}
	}


	/**
	 * Actualiza el estado del mensaje a leido.
	 * @param db
	 * @param idmsj
	 */
	public void updateEstadoMsj(SQLiteDatabase db, int idmsj) {
		// Sets estado 1, marking the message as read. There is no method here to set it back to 0.
		ContentValues valores = new ContentValues();
		valores.put("estado", 1);
		db.update(tablaMensajes, valores, "id = " + idmsj, null);
	}


	/**
	 * Actualiza el timestamp de datos.
	 * @param db
	 * @param ider
	 * @param timestampDatos
	 */
	public void updateTimestampDatos(SQLiteDatabase db, int ider, String timestampDatos) {
		// Updates every publication with this ider, not a single local row.
		ContentValues valores = new ContentValues();
		valores.put("timestamp_datos", timestampDatos);
		db.update(tablaPublicacion, valores, "ider = " + ider, null);
	}


	/**
	 * Actualiza el estado de envio del historico a desactivado (2).
	 * @param db
	 * @param idc
	 */
	public void desactivarCuestionarioHistorico(SQLiteDatabase db, int idc) {
		// Sets estado 2, disabled, on all history rows of the questionnaire. Disabled rows are
		// then outside the estadoEnvio=0 filters used by insertarORupdateHistorico and
		// updateHistorico.
		ContentValues valores = new ContentValues();
		valores.put("estadoEnvio", 2);
		db.update(tablaHistorico, valores, "idc = " + idc, null);
	}


	/**
	 * Actualiza el estado del historico a Activo.
	 * @param db
	 * @param idc
	 */
	public void activarCuestionarioHistorico(SQLiteDatabase db, int idc) {
		// Sets estadoEnvio back to 0, so the questionnaire counts as open again for the open-row
		// checks, even if it was previously sent.
		ContentValues valores = new ContentValues();
		valores.put("estadoEnvio", 0);
		db.update(tablaHistorico, valores, "idc = " + idc, null);
	}




}
