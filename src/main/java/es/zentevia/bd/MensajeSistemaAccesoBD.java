package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.mensajes.sistema.MensajeSistema;

import java.util.ArrayList;

public class MensajeSistemaAccesoBD {

	protected static final String tag = MensajeSistemaAccesoBD.class.getName();
	protected AccesoBD accesoBd = new AccesoBD();

	/**
	 * Retorna la lista de mensajes entregados por el sistema
	 *
	 * @param db        Base datos en modo lectura
	 * @param idusuario Usuario al que se asignan los mensajes
	 * @return Lista de mensajes con estado 0
	 */
	public ArrayList<MensajeSistema> listMensajeSistema(SQLiteDatabase db, int idusuario){

		ArrayList<MensajeSistema> list = new ArrayList<MensajeSistema>();
		Cursor c = db.rawQuery("select id, idmensaje, title, body, timestamp, tipo, estado, mostrar, fechaini, fechafin"
				+ " from mensajesistema where estado=0 order by timestamp;", null);
		if(c.moveToFirst()) {
			do{
				MensajeSistema mensajeS = new MensajeSistema();
				mensajeS.setIdlocal(c.getInt(0));
				mensajeS.setIdremoto(c.getString(1));
				mensajeS.setTitle(c.getString(2));
				mensajeS.setBody(c.getString(3));
				mensajeS.setTimestamp(c.getString(4));
				mensajeS.setTipo(c.getInt(5));
				mensajeS.setEstado(c.getInt(6));
				mensajeS.setMostrar(c.getInt(7));
				mensajeS.setFechaini(c.getString(8));
				mensajeS.setFechafin(c.getString(9));
				mensajeS.setIdusuario(idusuario);

				list.add(mensajeS);
			}while(c.moveToNext());
		}
		c.close();
		return list;
	}

	/**
	 * Retorna el timestamp del mensaje más reciente
	 *
	 * @param db        Base datos en modo lectura
	 * @return timestamp del mensaje más reciente
	 */
	public String findMaxTimestamp(SQLiteDatabase db) {
		String[] cadena = new String[0];

		return accesoBd.listarString(db, cadena, "select max(timestamp) from mensajesistema");
	}

	/**
	 * Inserta el mensaje del sistema
	 *
	 * @param db        Base datos en modo escritura
	 * @param mensaje	Mensaje a insertar
	 * @return Identificador del mensaje
	 */
	public long insertarMensajeSistema(SQLiteDatabase db, MensajeSistema mensaje){
		String[] cadena = new String[1];
		cadena[0] = mensaje.getIdremoto();

		if(accesoBd.listarEntero(db, cadena, "select count(id) from mensajesistema where idmensaje = ?") == 0) {
			ContentValues nuevoMensaje = new ContentValues();
			nuevoMensaje.put("idmensaje", mensaje.getIdremoto());
			nuevoMensaje.put("title", mensaje.getTitle());
			nuevoMensaje.put("body", mensaje.getBody());
			nuevoMensaje.put("timestamp", mensaje.getTimestamp());
			nuevoMensaje.put("tipo", mensaje.getTipo());
			nuevoMensaje.put("idusuario", mensaje.getIdusuario());
			nuevoMensaje.put("estado", mensaje.getEstado());
			nuevoMensaje.put("mostrar", mensaje.getMostrar());
			nuevoMensaje.put("fechaini", mensaje.getFechaini());
			nuevoMensaje.put("fechafin", mensaje.getFechafin());

			return db.insert("mensajesistema", null, nuevoMensaje);
		}
		else { //Caso en que se reciba una actualizacion del mensaje
			ContentValues nuevoMensaje = new ContentValues();
			nuevoMensaje.put("title", mensaje.getTitle());
			nuevoMensaje.put("body", mensaje.getBody());
			nuevoMensaje.put("timestamp", mensaje.getTimestamp());
			nuevoMensaje.put("tipo", mensaje.getTipo());
			nuevoMensaje.put("idusuario", mensaje.getIdusuario());
			nuevoMensaje.put("estado", mensaje.getEstado());
			nuevoMensaje.put("mostrar", mensaje.getMostrar());
			nuevoMensaje.put("fechaini", mensaje.getFechaini());
			nuevoMensaje.put("fechafin", mensaje.getFechafin());

			int afectados = db.update("mensajesistema", nuevoMensaje, "idmensaje = ?", cadena);
			if (afectados > 0){
				return accesoBd.listarEntero(db, cadena, "select id from mensajesistema where idmensaje = ?");
			}
			else
				return -1;
		}
	}

	/**
	 * Funcion que actualizar el estado del mensaje
	 *
	 * @param db     		Base de datos en modo escritura
	 * @param estado        Nuevo estado del mensaje
	 * @param id    		Id del mensaje a actualizar
	 */
	public boolean updateEstadoMensajeSistema(SQLiteDatabase db, int estado, int id){
		Log.d(tag, "updateEstadoMensajeSistema id "+id+" estado " +estado);
		ContentValues updateMensaje = new ContentValues();
		updateMensaje.put("estado", estado);
		int afectados = db.update("mensajesistema", updateMensaje, "id = "+id, null);
        if(afectados > 0) return true;
        else return false;
	}

}
