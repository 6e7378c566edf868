package es.zentevia.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.zentevia.multimedia.Multimedia;

import java.util.ArrayList;

public class MultimediaAccesoBD {
	protected static final String tag = MultimediaAccesoBD.class.getName();
	protected AccesoBD accesoBd = new AccesoBD();
	
	/**
	 * Retorna los elementos multimedia de una categoría asociados a sus preguntas
	 *
	 * @param db                Base de datos en modo lectura
	 * @param idCategoria		Id categoría
	 * @return Lista de elementos multimedia encontrados
	 */
	public ArrayList<Multimedia> listMultimedia(SQLiteDatabase db, String idCategoria) {
		ArrayList<Multimedia> list = new ArrayList<Multimedia>();
		Cursor c = db.rawQuery("select pregunta, formato, url, urllocal from multimedia where idcat=?;",  new String[]{idCategoria});

		if (c.moveToFirst()) {
			do {
				Multimedia multimedia = new Multimedia();
				multimedia.setRasociada(c.getString(0));
				multimedia.setFormato(c.getString(1));
				multimedia.setUrl(c.getString(2));
				multimedia.setUrlLocal(c.getString(3));
				
				list.add(multimedia);
			} while (c.moveToNext());

		}
		c.close();
		return list;
	}
	
	/**
	 * Retorna los elementos multimedia de una categoría asociados a sus respuestas
	 *
	 * @param db                Base de datos en modo lectura
	 * @param idCategoria		Id categoría
	 * @return Lista de elementos multimedia encontrados
	 */
	public ArrayList<Multimedia> listMultimediaRespuesta(SQLiteDatabase db, String idCategoria) {
		ArrayList<Multimedia> list = new ArrayList<Multimedia>();
		Cursor c = db.rawQuery("select respuesta, formato, url, urllocal from multimedia where idcat=?;",  new String[]{idCategoria});

		if (c.moveToFirst()) {
			do {
				Multimedia multimedia = new Multimedia();
				multimedia.setRasociada(c.getString(0));
				multimedia.setFormato(c.getString(1));
				multimedia.setUrl(c.getString(2));
				multimedia.setUrlLocal(c.getString(3));
				
				list.add(multimedia);
			} while (c.moveToNext());

		}
		c.close();
		return list;
	}
	
}
