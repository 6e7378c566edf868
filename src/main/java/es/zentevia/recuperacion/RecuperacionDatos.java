/*
 * Backs up the app's local data. It copies the SQLite file into the app's external files folder,
 * bundles it through Compress with photo paths or with the xml folder and log file into zip
 * archives, records each archive against the active user in the local recuperacion table and can
 * upload archives by FTP to a server read from resources. actualizarRecuperacion runs the photo
 * backup only when the stored timestamp is at least a day old. deleteAllData wipes the external
 * files and the database. Every query creates a fresh ManejadorBd and opens a database, both kept
 * in shared fields that each method reassigns in turn.
 */
package es.zentevia.recuperacion;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;
import es.zentevia.utilidades.Compress;
import es.zentevia.utilidades.Utilidades;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jibble.simpleftp.SimpleFTP;

public class RecuperacionDatos {

	private static final String tag = RecuperacionDatos.class.getName();

	/**
	 * Database name passed to ManejadorBd whenever a helper is created.
	 */
	protected static final String nombreBD = "enquest";
	
	/**
	 * Used for resources, storage paths, database paths and starting activities.
	 */
	protected Context context;
	
	protected SQLiteDatabase db;
	protected ManejadorBd manejadorbd;
	protected LogWriting lw;

	public RecuperacionDatos(Context _context) {
		context = _context;
		lw = new LogWriting(context);
	}
	
	/**
	 * Same lookup as LogWriting.getExternalStorage, bound to this instance's context.
	 */
	public File getExternalStorage(){
		File externalStorage = context.getExternalFilesDir(null);
        if (externalStorage==null){
	        externalStorage = new File(Environment.getExternalStorageDirectory(), "/Android/data/"+context.getPackageName()+"/files");
	        Log.d(tag, "External storage"+externalStorage.getAbsolutePath());
        }
		
		return externalStorage;
	}
	
	
	
	/** Returns true only when every file reached the server. */
	public boolean subirArchivosFtp(File[] files){
		SimpleFTP ftp = new SimpleFTP();
		boolean subidos = true;
		try {
			// The PuertoFtp resource must hold a decimal integer; Integer.parseInt otherwise
			// throws NumberFormatException, which the IOException handler does not catch.
			Log.d(tag,"subirArchivosFtp");

			// Connect to the recovery FTP server named in the settings.
			ftp.connect(context.getString(R.string.ServidorFtp), Integer.parseInt(context.getString(R.string.PuertoFtp)), "FTP_USER", "FTP_PASSWORD");

			// Set binary mode.
			if(ftp.bin()){
				Log.d(tag,"Set binary mode");
			}else{
				Log.d(tag,"No se puede Set binary mode");
				// Binary mode keeps the zip bytes unchanged in transfer; without it the method
				// gives up before any upload.
				ftp.disconnect();
				return false;
			}

			// Change to a new working directory on the FTP server.
			if(ftp.cwd("recuperacion")){
				Log.d(tag,"Change to a new working directory");
			}else{
				Log.d(tag,"No se puede Change to a new working directory");
				// Files go into the recuperacion folder on the server; if it cannot be entered,
				// nothing is uploaded.
				ftp.disconnect();
				return false;
			}

			// Upload some files.
			for(File f: files){
				if(ftp.stor(f)){
					Log.d(tag,"Upload "+f.getAbsolutePath());
				}else{
					Log.d(tag,"No se puede Upload "+f.getAbsolutePath());
					// A failed file does not stop the loop: the remaining files are still tried
					// and the result becomes false.
					subidos = false;
				}

			}

			// Quit from the FTP server.
			ftp.disconnect();

		} catch (IOException e) {
			lw.writeExceptionLog(tag, e);
			e.printStackTrace();
			try {
				// Disconnect is attempted after any I/O failure, and a second failure there is
				// only printed.
				ftp.disconnect();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return false;
		}
		return subidos;
	}
	
	/**
	 * Opens a chooser for a send intent with a fresh database copy attached as its stream; when
	 * the copy fails, copiarBDaSD yields null for that extra.
	 */
	public void EnviarBDporEmail(){
		 Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		 intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"soporte@correo.example"});
		 intent.putExtra(Intent.EXTRA_SUBJECT, "Recuperacion BD");
		 intent.putExtra(Intent.EXTRA_TEXT, "Recuperacion BD");
		 
		 intent.putExtra(Intent.EXTRA_STREAM, copiarBDaSD());
		 intent.setType("application/octet-stream");
		 context.startActivity(Intent.createChooser(intent, "Email:"));
	}
	
	/**
	 * Returns false when the database copy or the zip fails; otherwise the result reflects only
	 * whether the recuperacion row was written.
	 */
	public boolean ZipearBDYFotos(){
		
		boolean copia = false;
		Uri bd = copiarBDaSD(); //copiar BD a SD
		
		if(bd == null){
			return false;
		}
		List<String> fotos = recuperarUrlsFotos(); //recuperar rutas de fotos
		Log.d(tag, "BD: "+bd.getPath().toString());
		// Inserting at index 0 puts the database ahead of every photo in the archive.
		fotos.add(0,bd.getPath().toString());
		
		Date fecha = new Date(); //cogemos la fecha para ponerla en el nombre del archivo
		// Hours, minutes and seconds come before day, month and year, separated by dashes and an
		// underscore, so the text has no colons or slashes and fits in a file name.
		SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss_dd-MM-yyyy",Locale.getDefault());
		
		File f= getExternalStorage();
		
		String ider = recuperarIDRemoto();
		Compress cp = new Compress(fotos,f.getAbsolutePath(),"/Enquest_Survey_"+ider+"_"+sdf.format(fecha));
		if(!cp.zipConVolumenes())//zippear BD y fotos
			return false;
		
		//insertamos en la bd local y guardamos la ruta del archivo, hay dos casos o insertar o actualizar
		boolean comprobar = comrpobarCopiaDeSeguridad();
		
		// Once the active user has a backup row, later backups overwrite it with the new timestamp
		// and name instead of adding rows.
		if(comprobar){//si ya tiene alguna copia guardada actualizamos
			setManejador();
			db = manejadorbd.getWritableDatabase();
	
			String par = "select id from usuario where activo = 1;";//recuperamos el identificador del usuario
			// Integer.valueOf parses the first value returned by the query, the id of an active
			// user.
			int idusuario = Integer.valueOf(manejadorbd.listaResultados(db, null, par).get(0));
			
			ContentValues cv = new ContentValues();
			// The timestamp is stored as millisecond text; actualizarRecuperacion later reads it
			// with Long.parseLong to decide whether a day has passed.
			cv.put("timestamp",Long.toString(fecha.getTime()));
			cv.put("archivo","/Enquest_Survey_"+ider+"_"+sdf.format(fecha));
			
			// update returns the number of rows changed, so zero means no row matched and the
			// backup counts as not saved.
			if(db.update("recuperacion", cv, "idusuario = "+idusuario, null) != 0)
				copia = true;
			
		}else{
			setManejador();
			db = manejadorbd.getWritableDatabase();
	
			String par = "select id from usuario where activo = 1;";//recuperamos el identificador del usuario
			int idusuario = Integer.valueOf(manejadorbd.listaResultados(db, null, par).get(0));
			
			ContentValues cv = new ContentValues();
			cv.put("timestamp",Long.toString(fecha.getTime()));
			cv.put("archivo","/Enquest_Survey_"+ider+"_"+sdf.format(fecha));
			cv.put("idusuario", idusuario);
			
			// insert returns -1 on failure and the new row id otherwise.
			if((int)db.insert("recuperacion", null, cv) != -1)
				copia = true;	
		}
		
		manejadorbd.cerrarBasedatos(db);
		return copia;
		
	}
	
	/**
	 * Zips the database copy, the log file when present and every file in the xml folder into a
	 * recuperacion subfolder, records the archive name the same way ZipearBDYFotos does, then
	 * uploads every file whose name starts with that archive name. It returns true only when the
	 * row was saved and all uploads succeeded.
	 */
	public boolean ZipearBDYXmls(){
		
		boolean copia = false;
		Uri bd = copiarBDaSD(); //copiar BD a SD
		List<String> xmls ;
		
		if(bd == null){
			return false;
		}
		
		Date fecha = new Date(); //cogemos la fecha para ponerla en el nombre del archivo
		SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss_dd-MM-yyyy",Locale.getDefault());
		// A five-character random suffix makes it unlikely that two archives made in the same
		// second share a name.
		String ranString = new Utilidades().randomAlphaNumeric(5);
		
		File f= getExternalStorage();
		File dir = new File(f.getAbsolutePath()+"/recuperacion");
		// mkdir creates only the last folder level and does nothing if it already exists; its
		// result is not checked.
		dir.mkdir();
		
		xmls = recuperarUrlsXmls(f.getAbsolutePath());
		if(new File(f.getAbsolutePath()+"/enquestsurvey.log").exists()){
			
			// Both entries are inserted at index 0, so the database ends first, the log second,
			// and the XML files after them.
			xmls.add(0,f.getAbsolutePath()+"/enquestsurvey.log"); //rutas del archivo XMLs + BD
			xmls.add(0,bd.getPath().toString());
		}
		else{
			xmls.add(0,bd.getPath().toString()); //rutas del archivo XMLs + BD
		}
		final String ider = recuperarIDRemoto();
		Compress cp = new Compress(xmls,dir.getAbsolutePath(),"/Enquest_Survey_"+ider+"_"+sdf.format(fecha)+"_"+ranString);
		if(!cp.zip())//zippear BD y xml
			return false;
		
		//insertamos en la bd local y guardamos la ruta del archivo que es el mismo
		// que en el ftp, hay dos casos o insertar o actualizar
		
		boolean comprobar = comrpobarCopiaDeSeguridad();
		
		if(comprobar){//si ya tiene alguna copia guardada actualizamos
			setManejador();
			db = manejadorbd.getWritableDatabase();
	
			String par = "select id from usuario where activo = 1;";//recuperamos el identificador del usuario
			int idusuario = Integer.valueOf(manejadorbd.listaResultados(db, null, par).get(0));
			
			ContentValues cv = new ContentValues();
			cv.put("timestamp",Long.toString(fecha.getTime()));
			cv.put("archivo","/Enquest_Survey_"+ider+"_"+sdf.format(fecha)+"_"+ranString);
			
			if(db.update("recuperacion", cv, "idusuario = "+idusuario, null) != 0)
				copia = true;
			
		}else{
			setManejador();
			db = manejadorbd.getWritableDatabase();
	
			String par = "select id from usuario where activo = 1;";//recuperamos el identificador del usuario
			int idusuario = Integer.valueOf(manejadorbd.listaResultados(db, null, par).get(0));
			
			ContentValues cv = new ContentValues();
			cv.put("timestamp",Long.toString(fecha.getTime()));
			cv.put("archivo","/Enquest_Survey_"+ider+"_"+sdf.format(fecha)+"_"+ranString);
			cv.put("idusuario", idusuario);
			
			if((int)db.insert("recuperacion", null, cv) != -1)
				copia = true;	
		}
		
		manejadorbd.cerrarBasedatos(db);
		
		FilenameFilter filter = new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        // sdf and fecha are effectively final, so the anonymous filter can capture them;
		        // it matches names starting with the archive base name minus its leading slash, so
		        // any file Compress wrote under that name is selected.
		        return name.startsWith("Enquest_Survey_"+ider+"_"+sdf.format(fecha)+"_"+ranString);
		    }
		};
		
		File[] datosrecuperar = dir.listFiles(filter);
		Log.d(tag, "archivos de recuperacion "+datosrecuperar.length);
		
		// subirArchivosFtp is evaluated before copia, so the upload runs even when saving the row
		// failed.
		copia = subirArchivosFtp(datosrecuperar) && copia;
		
		return copia;
		
	}
	
	/**
	 * Variant for a given remote id: it builds and uploads the archive the same way but neither
	 * reads nor writes the recuperacion table, so copia starts true and only the zip and upload
	 * decide the result.
	 */
	public boolean ZipearBDYXmls(final String ider){
		
		boolean copia = true;
		Uri bd = copiarBDaSD(); //copiar BD a SD
		List<String> xmls ;
		
		if(bd == null){
			return false;
		}
		
		Date fecha = new Date(); //cogemos la fecha para ponerla en el nombre del archivo
		SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss_dd-MM-yyyy",Locale.getDefault());
		String ranString = new Utilidades().randomAlphaNumeric(5);
		
		File f= getExternalStorage();
		File dir = new File(f.getAbsolutePath()+"/recuperacion");
		dir.mkdir();
		
		xmls = recuperarUrlsXmls(f.getAbsolutePath());
		if(new File(f.getAbsolutePath()+"/enquestsurvey.log").exists()){
			xmls.add(0,f.getAbsolutePath()+"/enquestsurvey.log"); //rutas del archivo XMLs + BD
			xmls.add(0,bd.getPath().toString());
		}
		else{
			xmls.add(0,bd.getPath().toString()); //rutas del archivo XMLs + BD
		}
		
		Compress cp = new Compress(xmls,dir.getAbsolutePath(),"/Enquest_Survey_"+ider+"_"+sdf.format(fecha)+"_"+ranString);
		if(!cp.zip())//zippear BD y xml
			return false;
		
		FilenameFilter filter = new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return name.startsWith("Enquest_Survey_"+ider+"_"+sdf.format(fecha)+"_"+ranString);
		    }
		};
		
		File[] datosrecuperar = dir.listFiles(filter);
		Log.d(tag, "archivos de recuperacion "+datosrecuperar.length);
		
		copia = subirArchivosFtp(datosrecuperar) && copia;
		
		return copia;
		
	}
	
	/*
	 * BASE DE DATOS
	 */
	
	public Uri copiarBDaSD(){
		
		// Copies enquestsurveyandroid.db byte for byte into the external files folder, overwriting
		// any earlier copy, and returns a file Uri to it, or null when either file cannot be
		// opened or the copy fails.
		File bdlocal = context.getDatabasePath("enquestsurveyandroid.db");
		File ruta = getExternalStorage();
		File bdcopia = new File(ruta, "enquestsurveyandroid.db" ); 
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			
			fis = new FileInputStream(bdlocal); 
			FileChannel inChannel = fis.getChannel(); 
			fos = new FileOutputStream(bdcopia);
			FileChannel outChannel = fos.getChannel();
							
	        // transferFrom copies from position 0 up to the source size in a single call.
	        outChannel.transferFrom(inChannel, 0, inChannel.size()); 
	 		
	        inChannel.close(); 
	        // The Uri is built before the streams close; the finally block closes them again,
	        // which has no effect after a successful close.
	        Uri uribd = Uri.fromFile(bdcopia);
	        outChannel.close(); 
	        fis.close();
	        fos.close();
	        return uribd; 
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/*
	 * XMLS
	 */
	
	protected List<String> recuperarUrlsXmls(String ruta){//recupero todos los archivos de la carpeta XML
		// Collects absolute paths of the entries directly inside ruta/xml in listFiles order; a
		// missing or unreadable folder gives an empty list. The list is mutable so callers can
		// prepend the database and log.
		List<String> files = new ArrayList<String>();
		File [] datosrecuperar = new File(ruta+"/xml").listFiles();
		if(datosrecuperar!=null){
			for(int i = 0; i < datosrecuperar.length; i++){
				files.add(datosrecuperar[i].getAbsolutePath());
				datosrecuperar[i] = null;//liberamos del array de archivos el recuperado para no ocupar memoria
			}
		}
		
		return files;
	}
	
	/*
	 * FOTOS
	 */
	
	protected List<String> recuperarUrlsFotos(){
		List<String> files = new ArrayList<String>();
		
		setManejador();
		db = manejadorbd.getReadableDatabase();
		// Photo paths are the distinct cr values whose catalog has ddtipoe equal to 10.
		Cursor lcursor = db.rawQuery("select distinct(valor) from cr where idcat in (select id from catalogos where ddtipoe=10) order by id;", null);
		if (lcursor.moveToFirst()){
			do {
				files.add(lcursor.getString(0));
			} while (lcursor.moveToNext());
		}
		
		lcursor.close();
		manejadorbd.cerrarBasedatos(db);
		return files;
	}
	
	/*
	 * RECUPERACION GENERAL
	 */
	
	protected boolean comrpobarCopiaDeSeguridad(){
		
		int ultimo = 0;
		setManejador();
		db = manejadorbd.getReadableDatabase();
		
		// count without GROUP BY yields exactly one row, so the loop reads it once; any nonzero
		// count means an active user already has a backup row.
		Cursor lcursor = db.rawQuery("select count(id) from recuperacion where idusuario in (select id from usuario where activo = 1) order by id;", null);
		if (lcursor.moveToFirst()){
			do {
				ultimo = lcursor.getInt(0);
			} while (lcursor.moveToNext());
		}
		
		lcursor.close();
		manejadorbd.cerrarBasedatos(db);
		if(ultimo != 0)
			return true;
		else
			return false;
	
		
	}
	
	public int actualizarRecuperacion(){// devuelve 1 si la copia de seguridad se ha hecho, 0 si ha fallado, 2 si fue hace menos de un dia
		String ultimo = "";
		setManejador();
		db = manejadorbd.getReadableDatabase();
		// Rows come in id order and the loop keeps the last one, so ultimo ends as the timestamp
		// of the highest id, or stays empty when there is none.
		Cursor lcursor = db.rawQuery("select timestamp from recuperacion where idusuario in (select id from usuario where activo = 1) order by id;", null);
		if (lcursor.moveToFirst()){
			do {
				ultimo = lcursor.getString(0);
			} while (lcursor.moveToNext());
		}
		
		lcursor.close();
		manejadorbd.cerrarBasedatos(db);
		lw.writeStringLog(tag, "Timestamp sistema: "+(System.currentTimeMillis()-DateUtils.DAY_IN_MILLIS)+ " ultimo timestamp "+ultimo);
		if(ultimo.length()==0){
			if(ZipearBDYFotos())
				return 1;
			else
				return 0;
		}else{
			// A backup is due once a day has passed: with now at 200000000 ms and DAY_IN_MILLIS at
			// 86400000, the limit is 113600000, so a stored 100000000 triggers a new backup while
			// 150000000 returns 2.
			if((System.currentTimeMillis()-DateUtils.DAY_IN_MILLIS) >= Long.parseLong(ultimo)){
				if(ZipearBDYFotos())
					return 1;
				else
					return 0;
			}else
				return 2;
		}
	}
	
	
	/**
	 * Returns idr from the last active user row read, or an empty string when there is none.
	 */
	protected String recuperarIDRemoto(){
		String id = "";
		setManejador();
		db = manejadorbd.getReadableDatabase();
		Cursor lcursor = db.rawQuery("select idr from usuario where activo=1;", null);
		if (lcursor.moveToFirst()){
			do {
				id =  lcursor.getString(0);
			} while (lcursor.moveToNext());
		}
		
		lcursor.close();
		manejadorbd.cerrarBasedatos(db);
		return id;
	}
	
		
	public boolean borrarDatabase(){
		return context.deleteDatabase("enquestsurveyandroid.db");
	}
	
	/**
	 * Deletes the external files folder's contents one subfolder level deep, then the folder
	 * itself and the database file. Both branches give 0 when the database was deleted and 2
	 * otherwise, whatever happened to the files.
	 */
	public int deleteAllData(){
        File file = getExternalStorage();
        if (file.isDirectory())
        {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++)
            {
            	File f = new File(file, children[i]);
            	Log.d(tag, "Es directorio?? "+f.getName());
            	if (f.isDirectory())
            	{
            		Log.d(tag, "Borrando directorio "+f.getName());
            		String[] subChildren = f.list();
            		for (int j=0; j < subChildren.length; j++)
            		{
            			// Only entries directly inside a subfolder are removed; File.delete leaves
            			// non-empty folders, so a deeper folder and its parents stay in place.
            			new File(f, subChildren[j]).delete();
            		}
            	}
            	f.delete();
            }
        }
        
        if (file.delete()){
        	if(borrarDatabase()){
        		return 0;
        	}else{
        		return 2;
        	}
        }
        else{
        	if(borrarDatabase()){
        		return 0;
        	}else{
        		return 2;
        	}
        }
	}
	
	/**
	 * A new ManejadorBd is built on every call and replaces the one held in the shared field.
	 */
	protected void setManejador(){
		manejadorbd = new ManejadorBd(context, nombreBD,null,1);	
	}
}
