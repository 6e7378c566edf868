package es.zentevia.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;

import java.util.ArrayList;
import java.util.List;

/**
 * Acceso a la BD sobre las reglas de la encuesta.
 *
 */
public class ReglaAccesoBD {

	protected static final String tag = ReglaAccesoBD.class.getCanonicalName();
	protected AccesoBD accesoBd = new AccesoBD();
	
	/**
	 * Listado de las reglas asociadas a una pregunta
	 * 
	 * @param db
	 * @param pubpr
	 * @param idEnc
	 * @return
	 */
	public List<Regla> listReglaPregunta(SQLiteDatabase db, final String pubpr, final String idEnc) {
		// Runs one extra query per rule to load its conditions while the rule cursor is still
		// open. An empty list means the question has no rules.
		List<Regla> reglas = new ArrayList<Regla>();
		String sql = "select idregla, tipo, codigo, texto from regla where pubpr=? and idenc=?";
		Cursor cReg = db.rawQuery(sql, new String[] { pubpr, idEnc });
		if(cReg.moveToFirst()){
			do {
			// Campos de la tabla reglas
			Regla regla = new Regla();
			regla.setIdRegla(cReg.getInt(0));
			// pubpr is copied from the argument, not read from the row.
			regla.setPubpr(pubpr);
			regla.setTipo(cReg.getString(1));
			regla.setCodigo(cReg.getString(2));
			regla.setTexto(cReg.getString(3));
			regla.setCondiciones(this.getCondiciones(db, regla.getIdRegla()));
			
			reglas.add(regla);
			} while(cReg.moveToNext());
		}
		cReg.close();
		return reglas;
	}
	
	/**
	 * Lista las reglas que tiene una respuesta
	 * 
	 * @param db
	 * @param pubrr
	 * @param idEnc
	 * @return
	 */
	public ArrayList<Regla> listReglaRespuesta(SQLiteDatabase db, final String pubrr, final String idEnc) {
		// Same loading as listReglaPregunta, but keyed by the answer (pubrr) instead of the
		// question.
		ArrayList<Regla> reglas = new ArrayList<Regla>();
		String sql = "select idregla, tipo, codigo, texto from regla where pubrr=? and idenc=?";
		Cursor cReg = db.rawQuery(sql, new String[] { pubrr, idEnc });
		if(cReg.moveToFirst()){
			do {
			// Campos de la tabla reglas
			Regla regla = new Regla();
			regla.setIdRegla(cReg.getInt(0));
			regla.setPubrr(pubrr);
			regla.setTipo(cReg.getString(1));
			regla.setCodigo(cReg.getString(2));
			regla.setTexto(cReg.getString(3));
			regla.setCondiciones(this.getCondiciones(db, regla.getIdRegla()));
			
			reglas.add(regla);
			} while(cReg.moveToNext());
		}
		cReg.close();
		return reglas;
	}
	
	/**
	 * Devuelve las condiciones asociadas a una regla.
	 * 
	 * @param db
	 * @param idRegla
	 * @return
	 */
	private ArrayList<Condicion> getCondiciones(SQLiteDatabase db, int idRegla){
		// Returns an empty list when the rule has no conditions.
		ArrayList<Condicion> condiciones = new ArrayList<Condicion>();
		String sql = "select expresion, return from condicion where idregla=?;";
		Cursor cCon = db.rawQuery(sql, new String[] { Integer.toString(idRegla) });
		if (cCon.moveToFirst()) {
			do {
				// Campos de la tabla condiciones
				Condicion condicion = new Condicion();
				condicion.setIdregla(idRegla);
				condicion.setExpresion(cCon.getString(0));
				condicion.setReturnVal(cCon.getString(1));
				
				condiciones.add(condicion);
			} while (cCon.moveToNext());
		}
		cCon.close();
		return condiciones;
	}

}
