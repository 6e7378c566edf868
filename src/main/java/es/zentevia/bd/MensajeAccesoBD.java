package es.zentevia.bd;

import android.database.sqlite.SQLiteDatabase;

public class MensajeAccesoBD {

	protected static final String tag = MensajeAccesoBD.class.getName();
	protected AccesoBD accesoBd = new AccesoBD();

	/**
	 * Retorna el número de mensajes que no han sido leidos, es decir,
	 * con estado "0" (no leido)
	 *
	 * @param db        Base datos en modo lectura
	 * @param idusuario Identificador del usuario para el que leemos los mensajes
	 * @return Número de mensajes pendientes
	 */
	public String countMensajesNoLeidos(SQLiteDatabase db, String idusuario) {
		String[] cadena = new String[1];
		cadena[0] = idusuario;
		return accesoBd.listarString(db, cadena, "select count(id) from mensaje where "
				+ "estado=0 and idusuario=?;");
	}


}
