/*
 * Reads and updates the historico table, which holds per-questionnaire states for photo, ES,
 * sending and completion. One lookup goes by questionnaire id. The other goes by the newest
 * questionnaire of a publication and also fetches its unique id through CuestionarioAccesoBD. The
 * update marks still-pending rows as sent.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.zentevia.estructura.EntradaHistorico;

public class HistoricoAccesoBD{
	
	protected static final String tag = HistoricoAccesoBD.class.getName();
	protected AccesoBD accesoBd = new AccesoBD();
	
	public EntradaHistorico findHistorico(SQLiteDatabase db, String idCuestionario) {
		EntradaHistorico historico = null;
		
		// With no match, null is returned; if several rows share idc, each pass replaces the
		// object, so the last row read wins.
		Cursor c = db.rawQuery("select id, nombre, timestamp, estadoFoto, estadoES, estadoEnvio, estadoCompleto from historico where idc=?;", new String[]{idCuestionario});

		if (c.moveToFirst()) {
			do {
				historico = new EntradaHistorico();
				historico.setId(c.getInt(0));
				// The id comes from the argument, not the cursor, so a non-numeric idCuestionario
				// throws NumberFormatException once a row is found.
				historico.setIdc(Integer.parseInt(idCuestionario));
				historico.setNombre(c.getString(1));
				historico.setTimestamp(c.getString(2));
				historico.setEstadoFoto(c.getString(3));
				historico.setEstadoES(c.getString(4));
				historico.setEstadoEnvio(c.getString(5));
				historico.setEstadoCompleto(c.getString(6));
			}
			while (c.moveToNext());
		}
		c.close();

		return historico;
	}
	
	public EntradaHistorico findLastHistorico(SQLiteDatabase db, String idpub) {
		EntradaHistorico historico = null;
		
		// The subquery picks the highest cuestionario id for the publication; for example, ids 4
		// and 9 under idpub 2 give 9, and historico rows with that idc are read.
		Cursor c = db.rawQuery("select h.id, h.nombre, h.timestamp, h.estadoFoto, h.estadoES, h.estadoEnvio, h.estadoCompleto, h.idc from historico h, cuestionario c where h.idc = (select max(id) from cuestionario c where c.idpub = ?);", new String[]{idpub});

		if (c.moveToFirst()) {
			do {
				historico = new EntradaHistorico();
				historico.setId(c.getInt(0));
				historico.setNombre(c.getString(1));
				historico.setTimestamp(c.getString(2));
				historico.setEstadoFoto(c.getString(3));
				historico.setEstadoES(c.getString(4));
				historico.setEstadoEnvio(c.getString(5));
				historico.setEstadoCompleto(c.getString(6));
				historico.setIdc(c.getInt(7));
				
				// A second query per row fills idunico, using the idc read from column 7.
				CuestionarioAccesoBD cuestionarioAccesoBD = new CuestionarioAccesoBD();
				String idUnico = cuestionarioAccesoBD.getIdunicoCuestionario(db, Integer.toString(c.getInt(7)));
				historico.setIdunico(idUnico);
			}
			while (c.moveToNext());
		}
		c.close();

		return historico;
	}
	
	public boolean updateHistorico(SQLiteDatabase db, int cuestionario, int usuario, String timeStamp){
		ContentValues updatehis = new ContentValues();
		updatehis.put("estadoEnvio", 1);
		updatehis.put("timestamp", timeStamp);
		
        // Only rows still at estadoEnvio 0 change, so a second call for the same user and
        // questionnaire finds none and returns false.
        int afectadas = db.update("historico", updatehis, "idusuario = "+usuario+" and idc = "+cuestionario+" and estadoEnvio=0", null);
        if(afectadas > 0) return true;
        else return false;
	}
}
