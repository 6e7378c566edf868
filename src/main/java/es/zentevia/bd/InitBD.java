package es.zentevia.bd;

import android.database.sqlite.SQLiteDatabase;

import es.zentevia.enquestaudit.EnquestSurvey;

/*
* Clase que nos ayudará a realizar cualquier tipo de operación en la 
* interface con la base de datos de forma genérica para todas las clases y actividades
*/
public class InitBD {

	private static final String nombreBD = "enquest";
	private ManejadorBd manejadorbd;
	private SQLiteDatabase db;

	public void setManejador(){
		manejadorbd = new ManejadorBd(EnquestSurvey.applicationContext, nombreBD, null, 1);
	}

	public SQLiteDatabase setDbReadable(){
		db = manejadorbd.getReadableDatabase();
		return db;
	}
	
	public SQLiteDatabase setDbWritable(){
		db = manejadorbd.getWritableDatabase();
		return db;
	}
	
	public SQLiteDatabase getDb(){
		return db;
	}
	
	public void closeDb(){
		manejadorbd.cerrarBasedatos(db);
	}
	
}
