/*
 * Reads and deletes questionnaire answer rows in the cr table of an SQLite database that the
 * caller passes in. Reads map each row to a CuestionarioRespuesta in category order. Deletion
 * first collects, through the AccesoBD helper, the ids of answers whose category belongs to a
 * given publication-project, and then removes them inside one transaction.
 */
package es.zentevia.bd;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.estructura.CuestionarioRespuesta;

import java.util.ArrayList;
import java.util.List;

public class CuestionarioRespuestaAccesoBD {
    protected static final String tag = CuestionarioRespuestaAccesoBD.class.getName();

    protected AccesoBD accesoBd = new AccesoBD();

    /**
     * Retorna las respuestas de un cuestionario
     *
     * @param db                Base de datos en modo lectura
     * @param idCuestionario    Id local del cuestionario (cr.idc)
     * @return Lista de respuestas encontradas
     */
    public List<CuestionarioRespuesta> listCuestionarioRespuesta(SQLiteDatabase db, String idCuestionario) {
        List<CuestionarioRespuesta> list = new ArrayList<CuestionarioRespuesta>();
        // Columns are read by position below, so this select order must match getter indices 0 to
        // 8; rows arrive sorted by idcat, and no match leaves the list empty.
        Cursor c = db.rawQuery("select id,idcat,valor,fecha_inicio,fecha_contestada,tcontestacion,ttotal,tpromedio,vecescargada from cr where idc=? order by idcat;", new String[]{idCuestionario});

        if (c.moveToFirst()) {
            do {
                CuestionarioRespuesta cr = new CuestionarioRespuesta();
                cr.setId(c.getInt(0));
                cr.setIdcat(c.getInt(1));
                cr.setValor(c.getString(2));
                cr.setFecha_inicio(c.getString(3));
                cr.setFecha_contestada(c.getString(4));
                cr.setTcontestacion(c.getFloat(5));
                cr.setTtotal(c.getFloat(6));
                cr.setTpromedio(c.getFloat(7));
                cr.setVecescargada(c.getInt(8));

                list.add(cr);
            } while (c.moveToNext());

        }
        // The cursor is closed on both the empty and the filled path before the list is returned.
        c.close();
        return list;
    }
    
    public void borrarCRfromPubpr(SQLiteDatabase db, int idpubpr, int encuestaUnica){
    	List<Integer> listcat;
        String[] cadena = new String[2];
        
        // Array order follows the placeholders: the first value fills c.idc and the second fills
        // ca.pubpr.
        cadena[0] = Integer.toString(encuestaUnica);
        cadena[1] = Integer.toString(idpubpr);
        
      //Listar todas las respuestas del cuestionario ligadas a un publicacion-proyecto
        listcat = accesoBd.listarEnteros(db, cadena, "select c.id from cr c, catalogos ca where c.idc = ? and c.idcat = ca.id and ca.pubpr = ?;");
        // The ids are fetched before the transaction opens. If any delete throws SQLException,
        // setTransactionSuccessful is skipped and endTransaction rolls back every delete done so
        // far; an empty list commits nothing.
        try {
            db.beginTransaction();
            for(int i=0;i<listcat.size();i++){
            	db.delete("cr", "id="+listcat.get(i), null);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(tag, e.toString());
        } finally {
            db.endTransaction();
        }
    	
    }
}
