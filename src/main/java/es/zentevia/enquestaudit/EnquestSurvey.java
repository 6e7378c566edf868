package es.zentevia.enquestaudit;

import android.app.Application;
import android.content.Context;

import es.zentevia.bd.InitBD;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.Utilidades;

/**
 * Aplicacion: guarda los objetos que comparten todas las actividades y tareas.
 */
public class EnquestSurvey extends Application {

	public static Context applicationContext;
	// Protocolo con el que se forman las url del servidor (R.string.Servidor)
	public static String applicationProtocolo = "http://";
	public static InitBD initBD;
	public static Utilidades ut;
	public static LogWriting lw;
	// Mientras se sincroniza con el servidor no se consulta la base de datos
	public static boolean actualizando = false;

	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = getApplicationContext();
		initBD = new InitBD();
		ut = new Utilidades();
		lw = new LogWriting(applicationContext);
	}
}
