/*
 * Uploads stored data once for each distinct publication id found in the local database, replacing
 * the parent's upload step. The ids are read through a read-only connection that is closed before
 * any upload starts. It returns true only if every upload succeeds.
 */
package es.zentevia.updown;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PublicacionAccesoBD;

import java.util.ArrayList;
import java.util.List;

public class GestionCuestionariosCodec extends GestionCuestionarios {

	public GestionCuestionariosCodec(Context context, ManejadorBd manejadorbd,
			SQLiteDatabase db, String uriServidor) {
		super(context, manejadorbd, db, uriServidor);
	}

	@Override
	public boolean subida(){
		boolean error=true;
		try{
			List<String> ids= new ArrayList<String>(); 
			db = manejadorbd.getReadableDatabase();
			ids= new PublicacionAccesoBD().listIdDistinct(db);
			manejadorbd.cerrarBasedatos(db);
			for(String idpubr:ids){
				// The first id whose upload fails stops the loop, so later ids are not attempted;
				// any exception is logged and also yields false.
				if(!SubirDatos(idpubr))
					return false;
				Log.d(tag, "Datos subidos:" + idpubr);
			}
			
		}catch(Exception e){
			lw.writeExceptionLog(tag+"subida", e);
			e.printStackTrace();
			return false;
		}
		return error;
		
	}
	
}
