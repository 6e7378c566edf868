package es.zentevia.fragments;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.RespuestaComparable;
import es.zentevia.utilidades.RespuestaComparableValor;
import es.zentevia.utilidades.RespuestaOrden;
import es.zentevia.utilidades.Utilidades;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class Flujo extends AppCompatActivity implements
		LocationListener {

	protected String tag = Flujo.class.getName();
	protected ManejadorBd manejadorbd;
	protected SQLiteDatabase db;
	/**
	 * Pages visited in this run. Only fields on these pages are saved, apart from "dummy" fields.
	 */
	protected Vector<Integer> camino;
	protected LogWriting lw;

	protected String idusu;
	protected String premuestreo;
	protected String cuotas_cumplidas;

	/**
	 * Id of an earlier questionnaire being replaced, or 0 for none. When set, its timestampini is
	 * reused and it is deactivated in historico.
	 */
	protected int contestada;
	/**
	 * -1 until the cuestionario row is inserted. After that it is the row id that every answer
	 * points to.
	 */
	protected int idc;
	protected int idcAudio;
	protected Encuesta theForm;

	/**
	 * Must be non-null when saving. PersistirCuestionario rewrites it in place into the params='…'
	 * attribute.
	 */
	protected String params;
	protected String trackGPS;
	protected String gpsActivo;
	/**
	 * Both flags together choose estado and completo. Alone, lastIsCierre is a break. Together
	 * with lastIsCierreCuota it is a quota close.
	 */
	protected boolean lastIsCierre;
	protected boolean lastIsCierreCuota;
	protected boolean isAdicional;

	//
	//		PERSISTIR RESULTADOS
	//
	protected boolean PersistirCuestionario(int completo, String datoHistorico) {
		// pasa a true tras recorrer todos los campos; es lo que se devuelve si la bd falla despues
		boolean persistido = false;
		// Saves one questionnaire in two forms in a single pass: rows in bd (cuestionario,
		// answers, historico) and an XML upload document kept as a backup copy. The XML is built
		// while the rows are written. It returns true only after both are done.
		try
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>");

			String marcaini = theForm.getTimestampini();

			// When this questionnaire replaces an earlier one, the earlier timestampini is kept,
			// so the replacement keeps its original start time. The read-only handle is closed
			// before the writable one is opened.
			if (contestada != 0) {
				//si ya estaba contestada, usamos la marca temporal inicial de la anterior
				setManejador();
				db = manejadorbd.getReadableDatabase();
				String idContestada = Integer.toString(contestada);
				String sql = "select timestampini from cuestionario where id=?;";
				final String[] args = new String[] {idContestada};
				final Cursor dbc = db.rawQuery(sql, args);
				if (dbc.moveToFirst()) {
					marcaini = dbc.getString(0);
				}
				dbc.close();

				manejadorbd.cerrarBasedatos(db);
			}

			setManejador();
			db = manejadorbd.getWritableDatabase();

			String estado = "CFIN";

			// completo passed in is kept only for a normal end (estado CFIN). A break sets it to 2
			// and a quota close sets it to 4.
			if (lastIsCierre && !lastIsCierreCuota){ //cuestionario cerrado por una ruptura
				estado = "DESCARTADO";
				completo = 2;
				Log.d(tag, "lastIsCierre && !lastIsCierreCuota");
			}
			else if (lastIsCierre && lastIsCierreCuota){ //cerradas por cuotas
				estado = "CUOTAFULL";
				completo = 4;
				Log.d(tag, "lastIsCierre && lastIsCierreCuota");
			}
			else{//ni cierre ni cuotas, cuestionario correcto
				Log.d(tag, "!lastIsCierre && !lastIsCierreCuota");
			}

			// Checked after the closing cases, so an additional questionnaire is always ADICIONAL
			// with completo 3, even if it was also closed.
			if (isAdicional){
				estado = "ADICIONAL";
				completo = 3;
			}

			//id unico para relacionar este cuestionario y sus coordenadas
			final Utilidades util= new Utilidades();
			// marcaini followed by randomAlphaNumeric(10). The same value goes into the row and
			// the XML, which relates this questionnaire to its coordinates.
			final String idUnico=marcaini+util.randomAlphaNumeric(10);

			int idp=0;
			final String[] searchparams = new String[] {Integer.toString(theForm.getIder()),Integer.toString(theForm.getIdpuber()),idusu};
			// Takes the id from the first active publicacion matching ider, idpubr and idusu. This
			// id is the first key of every catalog lookup below.
			idp= Integer.valueOf((String) manejadorbd.listaResultados(db, searchparams, "select id from publicacion where ider=? and idpubr=? and idusu=? and activa=1;").get(0));

			final ContentValues values = new ContentValues();
			values.put("idpub",idp);
			values.put("idestado",1);
			long marcaTemporal = new Date().getTime();
			values.put("timestamp", Long.toString(marcaTemporal));
			values.put("idusuario", Integer.valueOf(idusu));
			values.put("timestampini", marcaini);
			values.put("timestampfin", Long.toString(marcaTemporal));
			values.put("idunico", idUnico);

			if (theForm.getHayGPS() == 1) {
				final SharedPreferences prefs = getSharedPreferences("configuracion",
						Context.MODE_PRIVATE);
				String latitud = prefs.getString("latitud", "-999");
				String longitud = prefs.getString("longitud", "-999");

				lw.writeStringLog(tag + "Persistir" ,
						"Shared " + latitud + "," + longitud
								+ " theForm " + theForm.getLatitud() + "," + theForm.getLongitud());

				// -999 marks a missing coordinate. Coordinates are saved to prefs and to the row
				// only when both are known. The prefs values read above are only logged.
				if (theForm.getLatitud() != -999 && theForm.getLongitud() != -999)
				{
					// guardo en las preferencias las ultimas coordenadas
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("latitud", Double.toString(theForm.getLatitud()));
					editor.putString("longitud", Double.toString(theForm.getLongitud()));
					editor.commit();

					values.put("latitud", theForm.getLatitud());
					values.put("longitud", theForm.getLongitud());
					String datosgps = theForm.getPrecision() + "#" + gpsActivo;
					values.put("precision", datosgps);
				}
			}

			// Turned into "" so the length check works and the XML gets track='' instead of
			// track='null'.
			if(trackGPS == null) {
				trackGPS="";
			}

			if(trackGPS.length()>0) {
				values.put("track",trackGPS);
			}

			// params must not be null here. An empty value sends no params attribute and leaves ""
			// in the upload tag.
			if(params.length()>0){
				// Drops the first 8 characters and the last one. Example: a 12-character value
				// keeps characters 8 to 10. Single quotes are then escaped because the result is
				// placed inside params='…' in the upload tag.
				params=params.substring(8, (params.length()-1));
				params = params.replaceAll( "'", "&#39;" ); // escapamos las comillas simples para no romper el xml
				params = "params='"+ params +"'";
				values.put("params",params);
			}

			if(cuotas_cumplidas!=null && cuotas_cumplidas.length()>0){
				values.put("cuota", cuotas_cumplidas);
			}

			if(premuestreo!=null && premuestreo.length()>0){
				values.put("premuestreo",premuestreo);
			}

			// idc == -1 means no row exists yet, so the first save inserts and later saves update
			// the same row. idcAudio takes the id of the first insert only.
			if(idc == -1)
			{
				Log.d(tag,"NEXT idc == -1");
				idc = (int) db.insert("cuestionario", null, values);

				if (idcAudio == -1) {
					idcAudio= idc;
				}
			}
			else
			{
				db.update("cuestionario", values, "id = " + idc , null);
			}

			// SQLiteDatabase.insert returns -1 when the row could not be written. No answers are
			// saved without a cuestionario id.
			if(idc == -1){
				return false;
			}

			Log.d(tag, "PersistirCuestionario:Camino " + camino.toString());

			//version del cliente
			String version="Desc";
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pInfo.versionName;
			} catch (final PackageManager.NameNotFoundException e) {
				lw.writeExceptionLog(tag, e);
			}

			int idr=0;
			String usuario="";
			String tipousuario="";

			final String[] searchParamsUsuario= new String[] {String.valueOf(idusu)};
			final Cursor user = db.rawQuery("select idr,idgfk,tipousuario from usuario where id=?;", searchParamsUsuario);
			if (user.moveToFirst()) {
				idr = user.getInt(0);
				usuario= user.getString(1);
				tipousuario= user.getString(2);
			}
			user.close();

			sb.append("<upload p_id='"+usuario+"' ider='"+theForm.getIder()+"' idpubr='"+theForm.getIdpuber()+"' idur='"+idr+"' "+
					"version='android"+version+"' tipousuario='"+tipousuario+"' "+
					params+" dispositivo='"+util.getDeviceInfo()+"#"+util.generarIdUnico(getApplicationContext(),usuario)+"#"+gpsActivo+"'>");

			String stridunico="idunico='"+idUnico+"'";

			// Same condition as for the row values, so the XML carries latitud, longitud and
			// precision exactly when the row does.
			if (theForm.getHayGPS() == 1 && theForm.getLatitud()!=-999 && theForm.getLongitud()!=-999) {
				sb.append("<cuestionario estado='" + estado + "' marcaini='" + marcaini
						+ "' marcafin='" + Long.toString(marcaTemporal) + "' marcatemporal='"
						+ marcaTemporal + "' latitud='"
						+ theForm.getLatitud() + "' longitud='"
						+ theForm.getLongitud() + "' precision='"
						+ theForm.getPrecision() + "' completo='" + completo + "' " + stridunico + " track='"+trackGPS+"'>");
			} else {
				sb.append("<cuestionario estado='" + estado + "' marcaini='" + marcaini
						+ "' marcafin='" + Long.toString(marcaTemporal) + "' marcatemporal='"
						+ marcaTemporal + "'" + " completo='" + completo + "' " + stridunico + " track='"+trackGPS+"'>" );
			}

			// The last argument is the chosen option code, matched against pubrr. Each selected
			// option therefore gets its own catalog id.
			final String sqlCatalogo = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
			String ticket=null;

			for (int a = 0; a < theForm.fields.size(); a++) {

				Campos_Encuesta cp = theForm.fields.elementAt(a);
				// && binds tighter than ||, so a "dummy" field is always written, even when its
				// page is not in camino or its data is null. Every other type needs both a visited
				// page and non-null data.
				if (camino.contains(theForm.fields.elementAt(a).getPage())
						&& theForm.fields.elementAt(a).getData() != null
						|| theForm.fields.elementAt(a).getType().equalsIgnoreCase("dummy")){

					if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("datepicker") || theForm.fields.elementAt(a).getType().equalsIgnoreCase("ratingbar") || theForm.fields.elementAt(a).getType().equalsIgnoreCase("timepicker") || theForm.fields.elementAt(a).getType().equalsIgnoreCase("gps"))
					{
						int idCatalogo=0;
						idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), theForm.fields.elementAt(a).getPubpr(), Integer.valueOf(theForm.fields.elementAt(a).getPubrr()));
						manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(), cp.getFechaContestada(), cp.getTcontestacion(), cp.getTtotal(), cp.getTpromedio(), cp.getVecescargada());
						sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
								"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
								"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
								"' pubrr='"+theForm.fields.elementAt(a).getPubrr()+
								"' orden='"+theForm.fields.elementAt(a).getOrden()+
								"' valor='"+theForm.fields.elementAt(a).getFormattedResult()+
								"' upload=''" +
								"" +
								"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
								"/>");
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("text") || theForm.fields.elementAt(a).getType().equalsIgnoreCase("numeric"))
					{
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){
							int idCatalogo=0;
							idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), theForm.fields.elementAt(a).getPubpr(), Integer.valueOf(theForm.fields.elementAt(a).getPubrr()));
							manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(),cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
							sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
									"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
									"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
									"' pubrr='"+theForm.fields.elementAt(a).getPubrr()+
									"' orden='"+theForm.fields.elementAt(a).getOrden()+
									"' valor='"+escaparAtributo(theForm.fields.elementAt(a).getFormattedResult())+
									"' upload=''" +
									"" +
									"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
									"/>");
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("choice") && theForm.fields.elementAt(a).getFormattedResult().length()>0) //select solo, para multiples es checkbox
					{
						// "-1" means nothing chosen, and the field is skipped.
						if (!theForm.fields.elementAt(a).getFormattedResult().equalsIgnoreCase("-1"))
						{
							// The result is either "code" or "code|text". The code becomes pubrr
							// and the text goes escaped into valor. Example: "3|otro" gives
							// pubrr='3' valor='otro'.
							if (!theForm.fields.elementAt(a).getFormattedResult().contains("|"))
							{
								final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),theForm.fields.elementAt(a).getFormattedResult()};
								int idCatalogo = Integer.valueOf((String) manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
								manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
								sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
										"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
										"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
										"' pubrr='"+theForm.fields.elementAt(a).getFormattedResult()+
										"' orden='"+theForm.fields.elementAt(a).getOrden()+
										"' valor=''"+
										" upload=''" +
										"" +
										"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
										"/>");
							}
							else
							{
								// String.split drops trailing empty parts, so "3|" gives one
								// element and valor stays empty.
								String[] reps = theForm.fields.elementAt(a).getFormattedResult().split("\\|");
								final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),reps[0]};
								int idCatalogo = Integer.valueOf((String) manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
								manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
								String resp = "";
								if (reps.length > 1)
								{
									resp = escaparAtributo(reps[1]);
								}
								sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
										"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
										"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
										"' pubrr='"+reps[0]+
										"' orden='"+theForm.fields.elementAt(a).getOrden()+
										"' valor='"+resp+
										"' upload=''" +
										"" +
										"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
										"/>");
							}
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("groupbutton") && theForm.fields.elementAt(a).getFormattedResult().length()>0)
					{
						// Same "code" or "code|text" format as choice, but there is no "-1" check
						// here.
						if (!theForm.fields.elementAt(a).getFormattedResult().contains("|"))
						{
							final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),theForm.fields.elementAt(a).getFormattedResult()};
							int idCatalogo = Integer.valueOf((String) manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
							manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
							sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
									"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
									"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
									"' pubrr='"+theForm.fields.elementAt(a).getFormattedResult()+
									"' orden='"+theForm.fields.elementAt(a).getOrden()+
									"' valor=''"+
									" upload=''" +
									"" +
									"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
									"/>");
						}
						else
						{
							String[] reps = theForm.fields.elementAt(a).getFormattedResult().split("\\|");
							final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),reps[0]};
							int idCatalogo = Integer.valueOf((String) manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
							manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
							if (reps.length > 1)
							{
								sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
										"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
										"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
										"' pubrr='"+reps[0]+
										"' orden='"+theForm.fields.elementAt(a).getOrden()+
										"' valor='"+escaparAtributo(reps[1])+
										"' upload=''" +
										"" +
										"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
										"/>");
							}
							else
							{
								sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
										"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
										"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
										"' pubrr='"+reps[0]+
										"' orden='"+theForm.fields.elementAt(a).getOrden()+
										"' valor=''"+
										" upload=''" +
										"" +
										"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
										"/>");
							}
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("autocomplete") && theForm.fields.elementAt(a).getFormattedResult().length()>0)
					{
						if (!theForm.fields.elementAt(a).getFormattedResult().equalsIgnoreCase("-1") ){

							//el id de autocompletado se guarda en negativo
							if (theForm.fields.elementAt(a).getFormattedResult().contains("|")==false){

								int idautocomplete= 0 - (Integer.valueOf(theForm.fields.elementAt(a).getFormattedResult()));
								manejadorbd.insertarCRAutocomplete(db, idc,idautocomplete,theForm.fields.elementAt(a).getPubpr(),
										theForm.fields.elementAt(a).getFormattedResult()+"#"+theForm.fields.elementAt(a).getPubpr(),
										cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
								sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
										"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
										"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
										"' pubrr='"+theForm.fields.elementAt(a).getFormattedResult()+
										"' orden='"+theForm.fields.elementAt(a).getOrden()+
										"' valor=''"+
										" upload=''" +
										"" +
										"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
										"/>");
							}
							else{
								String dataxml = theForm.fields.elementAt(a).getFormattedResult();
								String[] reps = dataxml.split("\\|");

								final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),reps[0]};
								manejadorbd.listaResultados(db, args, sqlCatalogo);

								// With "code|text", only the code part is negated and used as the
								// id.
								final int idauto=0 - Integer.valueOf(reps[0]);
								manejadorbd.insertarCRAutocomplete(db,idc,idauto,theForm.fields.elementAt(a).getPubpr(),theForm.fields.elementAt(a).getFormattedResult()+"#"+theForm.fields.elementAt(a).getPubpr(),cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());

								if (reps.length > 1)
								{
									sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
											"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
											"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
											"' pubrr='"+reps[0]+
											"' orden='"+theForm.fields.elementAt(a).getOrden()+
											"' valor='"+escaparAtributo(reps[1])+
											"' upload=''" +
											"" +
											"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
											"/>");
								}
								else
								{
									sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
											"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
											"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
											"' pubrr='"+reps[0]+
											"' orden='"+theForm.fields.elementAt(a).getOrden()+
											"' valor=''"+
											" upload=''" +
											"" +
											"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
											"/>");
								}
							}
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("checkbox") && theForm.fields.elementAt(a).getData() != null)//SELECT MULTIPLE(CHECKBOX)
					{
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){

							// The data holds ";"-separated entries, each "code" or "code|text".
							// Example: "2;5|abc" writes two respuestas, pubrr 2 and pubrr 5 with
							// valor abc. Empty entries between separators are skipped.
							String[] reps = ((String) theForm.fields.elementAt(a).getData()).split("\\;");
							for (int l = 0; l < reps.length; l++)
							{
								if (reps[l].compareToIgnoreCase("") != 0)
								{
									if (reps[l].contains("|")==false){
										final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),reps[l]};
										int idCatalogo = Integer.valueOf((String) manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
										manejadorbd.insertarCR(db, idc, idCatalogo, reps[l], cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());

										sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
												"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
												"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
												"' pubrr='"+reps[l]+
												"' orden='"+theForm.fields.elementAt(a).getOrden()+
												"' valor=''"+
												" upload=''" +
												"" +
												"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
												"/>");
									}
									else{
										String[] subreps = reps[l].split("\\|");
										final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),subreps[0]};
										int idCatalogo = Integer.valueOf((String) manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
										// The whole "code|text" entry is stored in bd, while the
										// XML splits it into pubrr and valor.
										manejadorbd.insertarCR(db, idc, idCatalogo, reps[l], cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
										String resp = "";
										if (subreps.length > 1)
										{
											resp = escaparAtributo(subreps[1]);
										}
										sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
												"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
												"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
												"' pubrr='"+subreps[0]+
												"' orden='"+theForm.fields.elementAt(a).getOrden()+
												"' valor='"+resp+
												"' upload=''" +
												"" +
												"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
												"/>");
									}
								}
							}
						}
					}
					else if ((theForm.fields.elementAt(a).getType().equalsIgnoreCase("mltext") || theForm.fields.elementAt(a).getType().equalsIgnoreCase("mlnum")) && theForm.fields.elementAt(a).getData() != null){
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){
							// Entries are "code|value" separated by ";". For example "1|10;2|20"
							// writes pubrr 1 valor 10 and pubrr 2 valor 20. Empty entries and a
							// bare "#" are skipped.
							String[] reps = theForm.fields.elementAt(a).getFormattedResult().split("\\;");
							for (int k = 0; k < reps.length; k++)
							{
								if (reps[k].compareToIgnoreCase("") != 0 && reps[k].compareToIgnoreCase("#") != 0)
								{
									String[] subreps = reps[k].split("\\|");
									// subreps[1] is read unconditionally below, so every remaining
									// entry must contain "|".
									final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),subreps[0]};
									int idCatalogo = Integer.valueOf((String) manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
									manejadorbd.insertarCR(db, idc, idCatalogo, reps[k], cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
									sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
											"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
											"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
											"' pubrr='"+subreps[0]+
											"' orden='"+theForm.fields.elementAt(a).getOrden()+
											"' valor='"+escaparAtributo(subreps[1])+
											"' upload=''" +
											"" +
											"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
											"/>");
								}
							}
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("barcode"))
					{
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){
							int idCatalogo=0;
							idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), theForm.fields.elementAt(a).getPubpr(), Integer.valueOf(theForm.fields.elementAt(a).getPubrr()));
							manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
							sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
									"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
									"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
									"' pubrr='"+theForm.fields.elementAt(a).getPubrr()+
									"' orden='"+theForm.fields.elementAt(a).getOrden()+
									"' valor='"+escaparAtributo(theForm.fields.elementAt(a).getFormattedResult())+
									"' upload=''" +
									"" +
									"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
									"/>");
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("ordenacion") && theForm.fields.elementAt(a).getData() != null)
					{
                        if (theForm.fields.elementAt(a).isVisible()) {

                            List<Respuesta> orden = null;
                            // Once contestada, the order comes from the answers' values through
                            // RespuestaComparableValor, not from the stored first ordering.
                            if(theForm.fields.elementAt(a).isContestada()){//si está contestada, sacamos el último orden asignado
                                orden = new ArrayList<>(theForm.fields.elementAt(a).getRespuestas().values());
                                Collections.sort(orden, new RespuestaComparableValor());

                            }else {
                                // The first ordering is kept in the field through
                                // setRespsOrdenadas and setOrdenado. Later saves of an unanswered
                                // field then send the same order rather than reordering.
                                if (!theForm.fields.elementAt(a).isOrdenado()) {//las ordenamos la 1ª vez
                                    orden = new ArrayList<>(theForm.fields.elementAt(a).getRespuestas().values());

                                    if (theForm.fields.elementAt(a).getOrdenrespuestas() != null) {
                                        RespuestaOrden ranker = new RespuestaOrden();
                                        orden = ranker.reordenar(orden, theForm.fields.elementAt(a).getOrdenrespuestas());
                                    } else {
                                        Collections.sort(orden, new RespuestaComparable());
                                    }

                                    //guardamos la 1ª ordenación
                                    theForm.fields.elementAt(a).setRespsOrdenadas(orden);
                                    theForm.fields.elementAt(a).setOrdenado(true);

                                } else {// ya están ordenadas usamos esa info
                                    orden = theForm.fields.elementAt(a).getRespsOrdenadas();
                                }
                            }
                            int rank = 1; //valor que se enviara
                            // rank counts only the visible answers that are not contestada. The
                            // answered ones send their own valor instead. Example: visible A
                            // (contestada, valor 5), B and C in that order give A=5, B=1, C=2.
                            // Hidden answers are neither stored nor sent.
                            for (int k = 0; k < orden.size(); k++) {
                                Respuesta mis = orden.get(k);
                                if (mis.isVisible()) {

                                    final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),mis.getPubrr()};
                                    int idCatalogo = Integer.valueOf((String) manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
                                    if (mis.isContestada()) {//la respondida se guarda con su valor

                                        manejadorbd.insertarCR(db, idc, idCatalogo, mis.getValor(), cp.getFechaInicio(), cp.getFechaContestada(), cp.getTcontestacion(), cp.getTtotal(), cp.getTpromedio(), cp.getVecescargada());
                                        sb.append("<respuesta pubfr='" + theForm.fields.elementAt(a).getPubfr() +
                                                "' pubbr='" + theForm.fields.elementAt(a).getPubbr() +
                                                "' pubpr='" + theForm.fields.elementAt(a).getPubpr() +
                                                "' pubrr='" + mis.getPubrr() +
                                                "' orden='" + theForm.fields.elementAt(a).getOrden() +
                                                "' valor='" + escaparAtributo(mis.getValor()) +
                                                "' upload=''" +
                                                "" +
                                                "  fecha_inicio='" + cp.getFechaInicio() + "' fecha_contestada='" + cp.getFechaContestada() + "' tcontestacion='" + cp.getTcontestacion() + "' ttotal='" + cp.getTtotal() + "' tpromedio='" + cp.getTpromedio() + "' vecescargada='" + cp.getVecescargada() + "'" +
                                                "/>");
                                    } else {
                                        //las demas se envian con su posicion
                                        manejadorbd.insertarCR(db, idc, idCatalogo, mis.getValor(), cp.getFechaInicio(), cp.getFechaContestada(), cp.getTcontestacion(), cp.getTtotal(), cp.getTpromedio(), cp.getVecescargada());
                                        sb.append("<respuesta pubfr='" + theForm.fields.elementAt(a).getPubfr() +
                                                "' pubbr='" + theForm.fields.elementAt(a).getPubbr() +
                                                "' pubpr='" + theForm.fields.elementAt(a).getPubpr() +
                                                "' pubrr='" + mis.getPubrr() +
                                                "' orden='" + theForm.fields.elementAt(a).getOrden() +
                                                "' valor='" + rank +
                                                "' upload=''" +
                                                "" +
                                                "  fecha_inicio='" + cp.getFechaInicio() + "' fecha_contestada='" + cp.getFechaContestada() + "' tcontestacion='" + cp.getTcontestacion() + "' ttotal='" + cp.getTtotal() + "' tpromedio='" + cp.getTpromedio() + "' vecescargada='" + cp.getVecescargada() + "'" +
                                                "/>");
                                        rank++;
                                    }
                                }
                            }
                            for (Respuesta mis : theForm.fields.elementAt(a).getRespuestas().values()) {
                                if (!mis.isVisible()) {
                                    // las respuestas no visibles no se envian
                                }
                            }
                        }
                    }
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("photography") && !theForm.fields.elementAt(a).getPlantillapreg().equalsIgnoreCase("2") && !theForm.fields.elementAt(a).getPlantillapreg().equalsIgnoreCase("4")){
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){

							int idCatalogo=0;
							idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), theForm.fields.elementAt(a).getPubpr(), Integer.valueOf(theForm.fields.elementAt(a).getPubrr()));
							manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());

							//la imagen va en base64 en el xml de subida
							String jpgname=theForm.getIder()+"_"+theForm.getIdpuber()+"_"+marcaTemporal+".jpg";

							final String image=theForm.fields.elementAt(a).getFormattedResult();
							// The stored result is a file URI. Removing "file:/" leaves the path
							// that File and decodeFile use.
							final String imgpath = image.replace("file:/","");
							final File file= new File(imgpath);
							// lanza IOException si no se puede leer la imagen
							new ExifInterface(file.getAbsolutePath());
							final long fsize = file.length();
							final ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
							final BitmapFactory.Options options = new BitmapFactory.Options();

							//compresion, varia segun el tamaño de la imagen
							final int scale=obtenerEscala(fsize);

							// inSampleSize N makes the decoder shrink each side by about N. For
							// example 2 gives half width and half height, a quarter of the pixels.
							// Smaller decodes are then saved at quality 70 instead of 90.
							if (scale>1){
								options.inSampleSize=scale;
							}

							Bitmap bmp;
							try {
								bmp= BitmapFactory.decodeFile(imgpath,options);
							} catch (final Exception e) {
								lw.writeExceptionLog(tag, e);
								// A decode failure ends the whole save with false, and no more
								// fields are processed.
								return false;
							}

							// decodeFile returns null when the file can't be decoded. The upload
							// attribute then carries the stored result instead of base64 image
							// data.
							if (bmp != null) {
								if (scale>1){
									bmp.compress(Bitmap.CompressFormat.JPEG,70,bytestream);
								}
								else
								{
									bmp.compress(Bitmap.CompressFormat.JPEG,90,bytestream);
								}
								bmp.recycle();

								final byte[] imageData = bytestream.toByteArray();

								try {
									bytestream.close();
								} catch (final IOException e) {
									lw.writeExceptionLog(tag, e);
								}

								final String encodedImageData = Base64.encodeToString(imageData, Base64.DEFAULT);

								sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
										"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
										"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
										"' pubrr='"+theForm.fields.elementAt(a).getPubrr()+
										"' orden='"+theForm.fields.elementAt(a).getOrden()+
										"' valor=\""+jpgname+"\""+
										" upload='"+encodedImageData+"'" +
										"   fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
										" ruta='"+image+"'" +
										"/>");
								System.gc();
							}
							else
							{
								sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
										"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
										"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
										"' pubrr='"+theForm.fields.elementAt(a).getPubrr()+
										"' orden='"+theForm.fields.elementAt(a).getOrden()+
										"' valor=\""+jpgname+"\""+
										" upload='"+theForm.fields.elementAt(a).getFormattedResult()+"'" +
										"   fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
										" ruta='"+image+"'" +
										"/>");
								System.gc();
							}

							// ticket ends as "Ticket OK" once any photo of this kind is saved. It
							// is passed to setValoresHistorico below.
							ticket="Ticket OK";
						}
						else
						{
							if (ticket!=null && !ticket.equalsIgnoreCase("Ticket OK"))
							{
								ticket="Falta Ticket";
							}
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("photography") && theForm.fields.elementAt(a).getPlantillapreg().equalsIgnoreCase("2")){
						// Plantilla 2 and 4 send their result directly in upload, with an empty
						// valor and no image reading.
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){
							int idCatalogo=0;
							idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), theForm.fields.elementAt(a).getPubpr(), Integer.valueOf(theForm.fields.elementAt(a).getPubrr()));
							manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
							sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
									"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
									"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
									"' pubrr='"+theForm.fields.elementAt(a).getPubrr()+
									"' orden='"+theForm.fields.elementAt(a).getOrden()+
									"' valor=\"\""+
									" upload='"+theForm.fields.elementAt(a).getFormattedResult()+"'" +
									"   fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
									"/>");
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("photography") && theForm.fields.elementAt(a).getPlantillapreg().equalsIgnoreCase("4")){
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){
							int idCatalogo=0;
							idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), theForm.fields.elementAt(a).getPubpr(), Integer.valueOf(theForm.fields.elementAt(a).getPubrr()));
							manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
							sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
									"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
									"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
									"' pubrr='"+theForm.fields.elementAt(a).getPubrr()+
									"' orden='"+theForm.fields.elementAt(a).getOrden()+
									"' valor=\"\""+
									" upload='"+theForm.fields.elementAt(a).getFormattedResult()+"'" +
									"   fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
									"/>");
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("matriz"))
					{
						// The catalog is looked up with each sub-question's pubpr. The XML keeps
						// the matrix field's own pubpr and tells the answers apart by pubrr.
						for (Campos_Encuesta preguntaMatriz : theForm.fields.elementAt(a).getPreguntasMatriz()) {
							for (Respuesta mis : preguntaMatriz.getRespuestas().values()) {
								// Only answered, non-empty responses are written. Unanswered cells
								// produce nothing.
								if (mis != null && mis.isContestada() && mis.getValor().length() > 0) {
									int idCatalogo=0;
									idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), preguntaMatriz.getPubpr(), Integer.valueOf(mis.getPubrr()));
									manejadorbd.insertarCR(db, idc, idCatalogo, mis.getValor(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
									sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
											"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
											"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
											"' pubrr='"+mis.getPubrr()+
											"' orden='"+theForm.fields.elementAt(a).getOrden()+
											"' valor='"+escaparAtributo(mis.getValor())+
											"' upload=''" +
											"" +
											"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
											"/>");
								}
							}
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("busqueda"))
					{
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){
							// The data holds "|"-separated entries of the form "code;other".
							// Entries without ";" are skipped, and so are those whose second part
							// is "-1". The code is sent both as pubrr and as valor.
							String[] reps = ((String) theForm.fields.elementAt(a).getData()).split("\\|");
							for (int k = 0; k < reps.length; k++)
							{
								if (reps[k].contains(";"))
								{
									String[] subreps = reps[k].split("\\;");
									if (!subreps[1].equalsIgnoreCase("-1"))
									{
										final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),subreps[0]};
										int idCatalogo = Integer.valueOf((String) manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
										manejadorbd.insertarCR(db, idc, idCatalogo, reps[k], cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
										sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
												"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
												"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
												"' pubrr='"+subreps[0]+
												"' orden='"+theForm.fields.elementAt(a).getOrden()+
												"' valor='"+subreps[0]+
												"' upload=''" +
												"" +
												"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
												"/>");
									}
								}
							}
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("dummy") || theForm.fields.elementAt(a).getType().equalsIgnoreCase("countdown"))
					{
						// These fields have a single response, keyed by the field's own pubrr.
						// Nothing is written when it is missing or empty.
						Respuesta mis = theForm.fields.elementAt(a).getRespuestas().get(theForm.fields.elementAt(a).getPubrr());
						if (mis != null && mis.getValor().length() > 0) {
							int idCatalogo=0;
							idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), theForm.fields.elementAt(a).getPubpr(), Integer.valueOf(theForm.fields.elementAt(a).getPubrr()));
							manejadorbd.insertarCR(db, idc, idCatalogo, mis.getValor(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
							sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
									"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
									"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
									"' pubrr='"+mis.getPubrr()+
									"' orden='"+theForm.fields.elementAt(a).getOrden()+
									"' valor='"+escaparAtributo(mis.getValor())+
									"' upload=''" +
									"" +
									"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
									"/>");
						}
					}
				}
			}

			// All answers have reached bd at this point. A failure in the historico or backup
			// steps below still returns true, while one above it returns false through the catch
			// blocks.
			persistido = true;

			Calendar cal = Calendar.getInstance();
			// The three values it returns fill the historico row together with the time now, idusu
			// and completo. The result is only logged.
			String[] variables = setValoresHistorico(null, ticket, null, datoHistorico);
			if (manejadorbd.insertarORupdateHistorico(db, idc, variables[0], String.valueOf(cal.getTimeInMillis()), Integer.parseInt(idusu), variables[1], variables[2],0,completo)){
				Log.d("InsertORupdateHistorico", "True");
			} else {
				Log.d("InsertarHistorico", "False");
			}

			// The replaced questionnaire is deactivated only after the new one is recorded in
			// historico.
			if(contestada!=0){
				manejadorbd.desactivarCuestionarioHistorico(db, contestada);
			}

			sb.append("</cuestionario></upload>");
			// The name is ider_idpuber_idc_marcaTemporal. Example: 7, 3, 42 and 1000 give
			// "7_3_42_1000".
			setCopiaSeguridadXML(getApplicationContext(), theForm.getIder()+"_"+theForm.getIdpuber()+"_"+idc+"_" + marcaTemporal, sb.toString());
			setCopiaDeSeguridad();

			Log.d(tag, "Res persisitir true");
			manejadorbd.cerrarBasedatos(db);

			return true;
		}
		catch (final SQLiteFullException e)
		{
			Log.d(tag,"Bd llena,"+e);
			manejadorbd.cerrarBasedatos(db);
			return persistido;
		}
		catch (final SQLiteDiskIOException e) {
			Log.d(tag,"Error acceso I/O a bd,"+e);
			manejadorbd.cerrarBasedatos(db);
			return persistido;
		} catch (final SQLiteConstraintException e) {
			Log.d(tag,"Error constraint en bd,"+e);
			manejadorbd.cerrarBasedatos(db);
			return persistido;
		} catch (final SQLiteDatabaseCorruptException e) {
			Log.d(tag,"Bd corupta,"+e);
			manejadorbd.cerrarBasedatos(db);
			return persistido;
		} catch (final SQLException e) {
			Log.d(tag,"Error bd generico,"+e);
			manejadorbd.cerrarBasedatos(db);
			return persistido;
		} catch (final IOException e) {
			lw.writeExceptionLog(tag, e);
			return persistido;
		}

	}

	/**
	 * "&" is replaced first, so the entities added afterwards are not escaped twice. Example:
	 * "a'b&c" becomes "a&#39;b&amp;c". A null value becomes "null".
	 */
	private static String escaparAtributo(String valor) {
		return String.valueOf(valor)
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("'", "&#39;")
				.replace("\"", "&quot;");
	}
}
