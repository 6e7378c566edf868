/*
 * Synchronises a local SQLite database named "enquest" with a remote server while a modal progress
 * dialog is shown. setTareaActualizacion reads the "actualizar" intent extra and starts
 * TareaCodec. TareaCodec first asks the server whether the user is active. It then either runs
 * GestionCuestionariosCodec.subida and Descargas followed by first downloads of searches and
 * favourites per publication, or, when actualizar is true, only refreshes searches of the
 * publications already stored. The helpers share the inherited db and manejadorbd fields and open
 * and close the database around almost every query. Each run writes to the "configuracion"
 * preferences whether the server has newer searches, and the time of the last networked update.
 */
package es.zentevia.updown;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.ManejadorBdCodec;
import es.zentevia.bd.ProyectoAccesoBD;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.estructura.Busquedas;
import es.zentevia.estructura.Favoritos;
import es.zentevia.estructura.ListadoBusqueda;
import es.zentevia.estructura.Usuario;
import es.zentevia.menuppal.R;
import es.zentevia.pasarela.Parser_Pasarela_Codec;
import es.zentevia.pasarela.Pasarela_Identificacion_Codec;
import es.zentevia.utilidades.Utilidades;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class UpDownCodec extends  UpDown {
	
	private static final String tablaBValoraciones = "bvaloraciones";
	private static final String tablaBusquedasCodec = "busquedascodec";
	protected static final String tablaTextosBusquedasCodec = "textosBusquedasCodec";
	/**
	 * Reset to 1 by the search methods and to 0 by ActualizacionFavoritos, then incremented once
	 * for each favourite returned by the server.
	 */
	private int contador;
	/**
	 * Copied from the active user in doInBackground; it is sent to parser_check_user and also
	 * seeds generarIdUnico there.
	 */
	private int idGfk;
	/**
	 * Local id of the active user, passed to borrarPublicacion when a publication's first search
	 * download fails.
	 */
	private int idUsr;
	/**
	 * Set from the "actualizar" intent extra in setTareaActualizacion before the task starts; true
	 * selects the refresh-only branch of doInBackground, false the full sync.
	 */
	private boolean actualizar=false;
	
	
		
	/**
	 * onPreExecute builds the dialog on the UI thread, doInBackground does all network and
	 * database work on a worker thread and pushes progress through runOnUiThread, and
	 * onPostExecute either closes the dialog or turns it into a not-active notice. The lint
	 * suppression covers the themed Builder constructor, which is only reached behind the SDK
	 * check.
	 */
	@SuppressLint("NewApi")
	public class TareaCodec extends AsyncTask<Void, Void, Void> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute, so it lives for exactly one run
		 * of the task.
		 */
		private AlertDialog alert=null;
		private Button boton;
		/**
		 * Starts true and only parser_check_user changes it; if that call throws, the catches
		 * leave it true and the sync goes ahead as for an active user.
		 */
		boolean activo=true;

		public TareaCodec (){
			activo=true;
		}

		@Override
		protected void onPreExecute() {
			
			// -1 is a sentinel for "no theme", so devices older than Lollipop get the one-argument
			// Builder with the default dialog look.
			int style;

			if (android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.LOLLIPOP)
				style=android.R.style.Theme_Material_Light_Dialog_Alert;
			else
				style=-1;

			if (style!=-1)
				alert = new AlertDialog.Builder(UpDownCodec.this,style).create();
			else
				alert = new AlertDialog.Builder(UpDownCodec.this).create();
			
			LayoutInflater inflater = getLayoutInflater();
			// Inflated with a null parent because the dialog supplies its own container; the
			// shared v, text, progressPercentage and progressBar fields are filled from this
			// layout and reused by the Runnables and by alertUserDisabled.
			v = inflater.inflate(R.layout.popupupdown,null);

			alert.setView(v);
			alert.setInverseBackgroundForced(true);
			alert.setIcon(R.drawable.icon);
			alert.setTitle(az.plainpie.R.string.app_name);
			// Not cancelable, so the back key cannot close the dialog mid-sync; it closes only
			// through onPostExecute or the button.
			alert.setCancelable(false);

			text = (TextView) v.findViewById(R.id.TextView01);
			text.setText(R.string.popup_actualizando_datos);

			progressPercentage = (TextView) v.findViewById(R.id.percentProgress);

			progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.VISIBLE);
			
			boton=(Button)v.findViewById(R.id.Button01);
			// Hidden while syncing; onPostExecute shows it only when the user turns out not to be
			// active.
			boton.setVisibility(View.GONE);

			alert.show();

		}

		@Override
		protected Void doInBackground(Void... params) {

			Log.d(tag, "Entra en tarea codec");

			// Installs the ManejadorBdCodec handler before the first database access of the run.
			setManejador();

			db = manejadorbd.getReadableDatabase();

			UsuarioAccesoBD ua = new UsuarioAccesoBD();
			// When no active user row is found, the id fields keep whatever values they held
			// before, for example 0 for idGfk on a fresh activity.
			Usuario usr = ua.findUsuarioActivo(db, "1");
			manejadorbd.cerrarBasedatos(db);

			if (usr != null) {
				idUsr = usr.getId();
				idrUsr = usr.getIdr();
				idGfk = usr.getIdGfk();
				idgcm = usr.getIdgcm();
				tipousuario= usr.getTipoUsuario();
			}

			setRegisterDevice();

			String version;
			try {
				// The version name is sent to the server prefixed with "android"; if the package
				// lookup fails the literal "Desc" is sent instead.
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (NameNotFoundException e) {
				Log.e("Version", "No se puede obtener la version");
				version="Desc";
			}
			
			Utilidades uti = new Utilidades();
			Pasarela_Identificacion_Codec pidc = new Pasarela_Identificacion_Codec(getApplicationContext());
			try {
				// The server's answer decides whether any sync work runs; parser exceptions are
				// logged and leave activo at true.
				activo=pidc.parser_check_user(idrUsr, uriServidor, tipousuario, idGfk,"android"+version,uti.generarIdUnico(getApplicationContext(), Integer.toString(idGfk)),uti.getDeviceInfo());
			} catch (ParserConfigurationException e) {
				lw.writeExceptionLog(tag, e);
			} catch (SAXException e) {
				lw.writeExceptionLog(tag, e);
			}
			
			// For an inactive user everything below, including getMensajes, is skipped and
			// onPostExecute shows the not-active message.
			if(activo){
				
				if(!actualizar){
					

					GestionCuestionariosCodec gcuest = new GestionCuestionariosCodec(
							getApplicationContext(), manejadorbd, db, uriServidor);

					// When subida returns false, neither downloads nor the progress updates of
					// this branch run, although onPostExecute still closes the dialog.
					if (gcuest.subida()) {

						// progress is only touched inside Runnables run on the UI thread; this
						// branch moves it to 10 after subida, 70 after Descargas and finally 100.
						runOnUiThread(
				    			  new Runnable() {
				    					public void run() {
				    		    			progress = 10;
				    		    			progressPercentage.setText(progress + "%");
				    		    			progressBar.setProgress(progress);
				    					}
				    				});

						long t_descargas = System.currentTimeMillis();

						// A false result is only logged; the per-publication loop is skipped but
						// the bar still jumps to 100.
						if (Descargas()) {

							runOnUiThread(
					    			  new Runnable() {
					    					public void run() {
					    		    			progress = 70;
					    		    			progressPercentage.setText(progress + "%");
					    		    			progressBar.setProgress(progress);
					    					}
					    				});

							Log.d("Tarea", "total descargas in "
									+ (System.currentTimeMillis() - t_descargas)
									+ " msec");
							Log.d("UpDown", "Descargado!");

							final List<String> resultados = new ArrayList<String>();
							List<Integer> tipos = new ArrayList<Integer>();

							// A plain ManejadorBd replaces the codec handler here, and the later
							// borrarPublicacion call in this loop goes through it.
							manejadorbd = new ManejadorBd(UpDownCodec.this, "enquest", null,
									1);
							db = manejadorbd.getReadableDatabase();

							// resultados and tipos are filled from the same rows in step, so index
							// j pairs each id with its type; j must advance on every iteration,
							// including publications of other types.
							Cursor c5 = db.rawQuery(
									"select distinct id, tipo from publicacion", null);

							if (c5.moveToFirst()) {

								do {
									resultados.add(c5.getString(0));
									tipos.add(c5.getInt(1));

								} while (c5.moveToNext());
							}

							c5.close();
							manejadorbd.cerrarBasedatos(db);

							long t_actualizacion = System.currentTimeMillis();
							boolean actualizacion_busquedas=false;
							int j=0;
							for (String resultado : resultados) {

								// Sólo se tratan las búsquedas de las publicaciones de tipo 11 o 13
								if (tipos.get(j) == 11 || tipos.get(j) == 13) {

									// descargarBusquedas returns true without contacting the
									// server when the publication already has searches stored, so
									// favourites and the update check run for every eligible
									// publication on each sync.
									if (descargarBusquedas(resultado)) {

										ActualizacionFavoritos(resultado);

										runOnUiThread(
								    			  new Runnable() {
								    					public void run() {
								    						// Integer division over all publications, not just
								    						// eligible ones: with 4 publications each eligible
								    						// one adds 30/4 = 7, and with more than 30 it adds
								    						// 0; the final 100 covers any shortfall.
								    						progress += (30 / resultados.size());
								    		    			progressPercentage.setText(progress + "%");
								    		    			progressBar.setProgress(progress);
								    					}
								    				});

										Log.d("UpDown", "Favoritos actualizados " + resultado);

										// One publication with newer searches on the server is
										// enough to set the flag, and nothing in the loop clears
										// it again.
										if(hayActualizacionBusquedas(resultado))
											actualizacion_busquedas=true;
									} else {
										// A publication whose first download fails (null listing,
										// XML error or malformed data) is deleted locally together
										// with the user's data for it.
										db = manejadorbd.getWritableDatabase();
										manejadorbd.borrarPublicacion(db, Integer.valueOf(resultado), idUsr);
										manejadorbd.cerrarBasedatos(db);
									}
								}
								j++;
							}

							SharedPreferences prefs = getSharedPreferences("configuracion", 0);
							SharedPreferences.Editor editor = prefs.edit();

							// commit writes synchronously on this worker thread; mode 0 is
							// Context.MODE_PRIVATE. The stored flag reflects only the publications
							// checked in this run.
							editor.putBoolean("actualizacion", actualizacion_busquedas);

							editor.commit();

							Log.d("Tarea", "total actualizacion in "
									+ (System.currentTimeMillis() - t_actualizacion)
									+ " msec");
						} else {
							Log.d(tag, "Return null!!!");
						}

						runOnUiThread(
				    			  new Runnable() {
				    					public void run() {
				    		    			progress = 100;
				    		    			progressPercentage.setText(progress + "%");
				    		    			progressBar.setProgress(progress);
				    					}
				    				});
					}
				}else{
					// Refresh-only path: no subida, no Descargas and no first downloads, only the
					// update of searches already stored.
					final List<String> resultados = new ArrayList<String>();
					List<Integer> tipos = new ArrayList<Integer>();

					manejadorbd = new ManejadorBd(UpDownCodec.this, "enquest", null,
							1);
					db = manejadorbd.getReadableDatabase();

					Cursor c5 = db.rawQuery(
							"select distinct id, tipo from publicacion", null);

					if (c5.moveToFirst()) {

						do {
							resultados.add(c5.getString(0));
							tipos.add(c5.getInt(1));

						} while (c5.moveToNext());
					}

					c5.close();
					manejadorbd.cerrarBasedatos(db);

					boolean actualizacion_busquedas=false;
					int j=0;
					for (String resultado : resultados) {
						
						// The bar advances twice per publication, whatever its type, so the
						// progress still reaches its total when some publications are skipped.
						runOnUiThread(
				    			  new Runnable() {
				    					public void run() {

				    						// Each half-step adds 100/(2n) in integer arithmetic;
				    						// with 3 publications that is 16, six times, for 96
				    						// before the final 100.
				    						progress += (100 / (resultados.size()*2));
				    		    			progressPercentage.setText(progress + "%");
				    		    			progressBar.setProgress(progress);
				    					}
				    				});
						
						// Sólo se actualizan las búsquedas de las publicaciones de tipo 11 o 13
						if (tipos.get(j) == 11 || tipos.get(j) == 13) {

							ActualizacionBusquedasPrueba(resultado);

							if(hayActualizacionBusquedas(resultado))
								actualizacion_busquedas=true;
						}
						j++;
						
						runOnUiThread(
				    			  new Runnable() {
				    					public void run() {


				    		    			progress += (100 / (resultados.size()*2));
				    		    			progressPercentage.setText(progress + "%");
				    		    			progressBar.setProgress(progress);

				    					}
				    				});

					} 
					SharedPreferences prefs = getSharedPreferences("configuracion", 0);
					SharedPreferences.Editor editor = prefs.edit();

					editor.putBoolean("actualizacion", actualizacion_busquedas);

					editor.commit();
					
					runOnUiThread(
			    			  new Runnable() {
			    					public void run() {
			    		    			progress = 100;
			    		    			progressPercentage.setText(progress + "%");
			    		    			progressBar.setProgress(progress);

			    					}
			    				});
				}
				
				// Runs after both branches, but only for an active user.
				getMensajes();
			}
			
			
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			Utilidades uti = new Utilidades();
			String actual=uti.getCurrentTimestamp();
			SharedPreferences prefs = getSharedPreferences("configuracion", 0);
			SharedPreferences.Editor editor = prefs.edit();

			// The last-update time is stored even for an inactive user or a run whose steps
			// failed.
			editor.putString("ultimaactconred", actual);

			editor.commit();
			
			if(!activo){
				text.setText(R.string.codec_usr_no_activo);
				progressPercentage.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				boton.setVisibility(View.VISIBLE);
				boton.setText(R.string.btn_ok);
				boton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The OK button ends the activity through finishActivitySetResult with -2.
						finishActivitySetResult(-2);
					}
				});
			}else{
				// Skipping the dismiss while the activity is finishing avoids touching a dialog
				// whose window is being torn down; terminarActualizacion runs either way.
				if (!isFinishing()) {
					if (alert != null && alert.isShowing()){
						alert.dismiss();
					}
				}
				terminarActualizacion();
			}
		}

		/**
		 * Reuses the dialog views created in onPreExecute, so it must not be called before that;
		 * posting to the UI thread lets a worker thread call it. Its button finishes the activity
		 * without a result code.
		 */
		protected void alertUserDisabled() {
			runOnUiThread(new Runnable() {
				public void run() {

					text.setText(R.string.popup_actualizando_datos);

					progressPercentage.setVisibility(View.GONE);

					progressBar.setVisibility(View.GONE);
					
					boton.setVisibility(View.VISIBLE);
					boton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});

				}
			});
		}
	}
	
	
	//Métodos para realizar la actualización de búsquedas...
	public void ActualizacionBusquedasPrueba(String resultado) {

		// Reads the publication's owner, ider, stored data timestamp and idpubr, then the owner's
		// idgfk, and asks the server for searches changed since that timestamp. A first pass
		// collects local rows that the server reports as newer and a second pass inserts every row
		// of the listing, all in one transaction that commits only when every step succeeded. When
		// the publication row is missing, the defaults 0, -1, "" and null are used.
		Log.d(tag, "ActualizacionBusquedasPrueba " + resultado);

		contador = 1;

		// sacar ideres de bd local
		String timestamp = "";
		int idusuario = 0;
		int ider = -1;
		String idU = null;

		String[] campos2 = new String[] { resultado };

		setManejador();
		db = manejadorbd.getReadableDatabase();

		Cursor c5 = db
				.rawQuery(
						"select idusu, ider, timestamp_datos, name, idpubr from publicacion where id=?;",
						campos2);

		// When several rows match, the last row read wins.
		if (c5.moveToFirst()) {

			do {

				idusuario = c5.getInt(0);
				ider = c5.getInt(1);
				timestamp = c5.getString(2);
				c5.getString(3);
				idU = c5.getString(4);

			} while (c5.moveToNext());
		}

		c5.close();
		manejadorbd.cerrarBasedatos(db);

		// sacar idgfk

		String referencia = "";
		String[] campos3 = new String[] { String.valueOf(idusuario) };

		setManejador();
		db = manejadorbd.getReadableDatabase();

		// referencia stays empty when the owner has no usuario row.
		Cursor c4 = db.rawQuery("select idgfk from usuario where id=?;",
				campos3);

		if (c4.moveToFirst()) {

			referencia = c4.getString(0);
		}

		c4.close();
		manejadorbd.cerrarBasedatos(db);

		Parser_Pasarela_Codec p = new Parser_Pasarela_Codec(this);

		try {

			String version;
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (NameNotFoundException e) {
				Log.e("Version", "No se puede obtener la version");
				version="Desc";
			}
			
			Utilidades uti = new Utilidades();
			ListadoBusqueda listado_servidor = p.parser_listadoBusquedas(timestamp, referencia, ider,
					uriServidor,0,"android"+version,uti.generarIdUnico(getApplicationContext(), referencia),uti.getDeviceInfo());

			if (listado_servidor != null) {

				// Obtener timestamp del servidor
				String timestampServidor = listado_servidor.getTimestamp();

				if (timestampServidor != null) {

					Date ts_servidor = new Date(
							Long.valueOf(timestampServidor));

					SimpleDateFormat formateador = new SimpleDateFormat(
							"dd/MM/yy HH:mm:ss");

					// Long.valueOf throws NumberFormatException when the stored timestamp is empty
					// or null; that lands in the RuntimeException catch below and the refresh is
					// skipped.
					Date fe = new Date(Long.valueOf(timestamp));

					if (listado_servidor.getBusquedas() != null) {

						// se obtiene el listado de búsquedas del servidor
						if (listado_servidor.getBusquedas().size() > 0) {

							// Recorremos el listado recibido del servidor
							Iterator<Busquedas> it = listado_servidor
									.getBusquedas().iterator();

							Busquedas b;

							// The codec handler is installed here because borrarBusquedasIn and
							// recuperarTipoFiltros below are reached through casts to
							// ManejadorBdCodec.
							setManejador();
							db = manejadorbd.getWritableDatabase();

							DatabaseUtils.InsertHelper ih4 = new DatabaseUtils.InsertHelper(
									db, tablaBusquedasCodec);

							// Opened before the try so that the finally block always ends it;
							// without setTransactionSuccessful, endTransaction rolls back both the
							// deletions and the inserts.
							db.beginTransaction();
							try {

							// Obtenemos el indice de cada campo
							final int idpubIndice = ih4.getColumnIndex("idpub");
							final int iderIndice = ih4.getColumnIndex("ider");
							final int idpubrIndice = ih4
									.getColumnIndex("idpubr");
							final int filtro1Indice = ih4
									.getColumnIndex("filtro1");
							final int tipo1Indice = ih4.getColumnIndex("tipo1");
							final int filtro2Indice = ih4
									.getColumnIndex("filtro2");
							final int tipo2Indice = ih4.getColumnIndex("tipo2");
							final int filtro3Indice = ih4
									.getColumnIndex("filtro3");
							final int tipo3Indice = ih4.getColumnIndex("tipo3");
							final int filtro4Indice = ih4
									.getColumnIndex("filtro4");
							final int tipo4Indice = ih4.getColumnIndex("tipo4");
							final int filtro5Indice = ih4
									.getColumnIndex("filtro5");
							final int tipo5Indice = ih4.getColumnIndex("tipo5");
							final int resultadoIndice = ih4
									.getColumnIndex("resultado");
							final int tipoResultadoIndice = ih4
									.getColumnIndex("tiporesultado");
							final int datoIndice = ih4.getColumnIndex("dato");
							final int latitudIndice = ih4
									.getColumnIndex("latitud");
							final int longitudIndice = ih4
									.getColumnIndex("longitud");
							final int estadoIndice = ih4.getColumnIndex("estado");
							final int timestampIndice = ih4
									.getColumnIndex("timestamp");
							final int paramsIndice = ih4.getColumnIndex("params");

							List<String> tipoFiltros;
							boolean borrar = true;
							long t_var;

							long t_update_in = System.currentTimeMillis();
							int total_borrados = 0;
							String datosBorrar = "";
							
							while (it.hasNext()) {

								b = it.next();
								
								// Recuperar la fecha de último update del dato
								// en cuestión en el local
								String lastUpdate = EstaEnBusqueda(b.getDato());
								
								if(!lastUpdate.equalsIgnoreCase("")){

									long lastUpdateLocal = Long.valueOf(lastUpdate);
	
									// Date.parse turns the server's date text into epoch
									// milliseconds, which are compared with the local timestamp
									// stored as a millisecond string; for example a local "1000"
									// against a remote 2000 marks the dato for deletion.
									long lastUpdateRemoto = Date.parse(b
											.getLast_update());
	
									if (lastUpdateRemoto > lastUpdateLocal) {
	
										// datos a borrar
										if (total_borrados == 0) {
											datosBorrar += b.getDato();
										} else {
											// Builds a comma-separated list, so three newer rows
											// give "a,b,c" passed in one call.
											datosBorrar += "," + b.getDato();
										}
										total_borrados++;
									}
								}
							}
							// Deletion is only attempted when something was marked; a failed
							// deletion makes the whole transaction roll back.
							if (datosBorrar.length() > 0 && !((ManejadorBdCodec) manejadorbd).borrarBusquedasIn(db,ider,datosBorrar))
								borrar = false;

							Log.d("Tarea","ider "+ider+ "total update&borrado in "
											+ (System.currentTimeMillis() - t_update_in)
											+ " msec");
							long t_ins_in = System.currentTimeMillis();
							it = listado_servidor.getBusquedas().iterator();
							t_var = System.currentTimeMillis();
							// Positions 1 to 5 of this list supply tipo1 to tipo5 and position 6
							// the result type, so a list shorter than seven entries throws
							// IndexOutOfBoundsException, caught as a RuntimeException.
							tipoFiltros = ((ManejadorBdCodec) manejadorbd)
									.recuperarTipoFiltros(db, ider);
							Log.d("Tarea","total tipoFiltros in "
											+ (System.currentTimeMillis() - t_var)
											+ " msec");
							// Every row of the listing is inserted, whether or not the first pass
							// marked its dato.
							while (it.hasNext()) {

								b = it.next();
								long t_ins = System.currentTimeMillis();
								ih4.prepareForInsert();

								ih4.bind(idpubIndice, resultado);
								ih4.bind(iderIndice, Integer.toString(ider));
								ih4.bind(idpubrIndice,
										Integer.valueOf(idU));
								ih4.bind(filtro1Indice, b.getFiltro1()
										.toUpperCase());
								ih4.bind(tipo1Indice, tipoFiltros.get(1)
										.toUpperCase());
								ih4.bind(filtro2Indice, b.getFiltro2()
										.toUpperCase());
								ih4.bind(tipo2Indice, tipoFiltros.get(2)
										.toUpperCase());

								// A "NULL-" marker is stripped before upper-casing, so "NULL-abc"
								// is stored as "ABC"; filtro4 and filtro5 keep their original
								// case.
								if (b.getFiltro3().contains("NULL-")) {
									b.setFiltro3(b.getFiltro3().replace(
											"NULL-", ""));
								}

								ih4.bind(filtro3Indice, b.getFiltro3()
										.toUpperCase());
								ih4.bind(tipo3Indice, tipoFiltros.get(3)
										.toUpperCase());
								ih4.bind(filtro4Indice, b.getFiltro4());
								ih4.bind(tipo4Indice, tipoFiltros.get(4)
										.toUpperCase());
								ih4.bind(filtro5Indice, b.getFiltro5());
								ih4.bind(tipo5Indice, tipoFiltros.get(5)
										.toUpperCase());
								ih4.bind(resultadoIndice, b.getResultado()
										.toUpperCase());
								ih4.bind(tipoResultadoIndice, tipoFiltros.get(6)
										.toUpperCase());
								ih4.bind(datoIndice, b.getDato());
								ih4.bind(latitudIndice, b.getLatitud());
								ih4.bind(longitudIndice, b.getLongitud());
								ih4.bind(estadoIndice, Integer.parseInt(b.getEstado()));

								
								// Each row gets the listing's timestamp, not its own last_update,
								// and EstaEnBusqueda later compares the server's last_update
								// values against this stored value.
								ih4.bind(timestampIndice, listado_servidor
										.getTimestamp().toUpperCase());
								if (b.getParams() != null) {
									ih4.bind(paramsIndice, b.getParams());
								} else {
									ih4.bindNull(paramsIndice);
								}

								Log.d(tag, "Insert " + b.getDato()+ " "+ b.getFiltro1()+" "+ b.getFiltro2()+" "+ b.getFiltro3()+" "+ b.getParams());
								// borrar stays false once any insert of the listing fails, so the
								// commit decision below covers every row.

								if (Long.valueOf(ih4.execute()) == -1) {
									borrar = false;
								}
								Log.d("Tarea", "total insert in "
										+ (System
												.currentTimeMillis() - t_ins)
										+ " msec");
							}// fin while iteración

							if (borrar) {

								// Stores the server timestamp as the publication's data timestamp,
								// which the next call reads back and sends to the server.
								manejadorbd.updateTimestampDatos(db, ider, timestampServidor);

								try {
									// Marked successful only when the transaction is still open;
									// an IllegalStateException here is logged and the changes are
									// rolled back by the finally block.
									if (db.inTransaction())
										db.setTransactionSuccessful();

								} catch (IllegalStateException e) {
									Log.d(tag, "ActualizacionBusquedas: "
											+ e.toString());
								}

							} else {
								Log.d(tag,
										"La actualizacion de la BD no se ha realizado correctamente");
							}
							Log.d("Tarea", "total insercion in "
									+ (System.currentTimeMillis() - t_ins_in)
									+ " msec");

							} finally {
								// The helper is closed, the transaction ended and the connection
								// closed on every path out of the try, including exceptions.
								ih4.close();
								if (db.inTransaction())
									db.endTransaction();
								db.close();
							}

						} else {
							Log.d(tag, "listado_servidor.getBusquedas().size() == 0");
						}
					} else {
						Log.d(tag, "listado_servidor.getBusquedas() == null");

					}
				}
			} else {
				Log.d(tag, "listado_servidor == null");
			}

		} catch (ParserConfigurationException e) {
			Log.d("EXActBusquedas", e.toString());

		} catch (SAXException e) {
			Log.d("EXActBusquedas", e.toString());

		} catch (SQLException e) {
			Log.d("EXActBusquedas", e.toString());
		} catch (RuntimeException e) {
			Log.d("RuntimeException", e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Uses the shared db without opening it, so the caller must already hold an open connection.
	 * It searches every publication, since the query has no idpub filter. count(id) makes this a
	 * single-row aggregate, and the timestamp comes from one of the matching rows; the result is
	 * "" when no row has this dato.
	 */
	private String EstaEnBusqueda(String dato) {

		String lastUpdate = "";

		String[] campos = new String[] { dato };
		int mayor = 0;
		Cursor c2 = db.rawQuery(
				"select count(id),timestamp from busquedascodec where dato=?;", campos);
		if (c2.moveToFirst()) {
			do {
				mayor = c2.getInt(0);
				lastUpdate = c2.getString(1);
			} while (c2.moveToNext());
		}
		c2.close();

		if (mayor > 0) {
			return lastUpdate;
		} else {
			return "";
		}
	}

	/**
	 * First download of a publication's searches. It only runs while busquedascodec holds no rows
	 * for this idpub. Otherwise it returns true without contacting the server. It returns false
	 * when the listing is null, the XML fails to parse or the listing's data is malformed.
	 */
	private boolean descargarBusquedas(String resultado) {

		Log.d(tag, "descargarBusquedas " + resultado);

		int mayor = 0;
		String[] campos = new String[] { resultado };

		// Only the count needs this connection, which is closed before any network call is made.
		manejadorbd = new ManejadorBd(this, "enquest", null, 1);
		db = manejadorbd.getReadableDatabase();

		Cursor c2 = db.rawQuery(
				"select count(id) from busquedascodec where idpub=?;", campos);

		if (c2.moveToFirst()) {
			do {
				mayor = c2.getInt(0);
			} while (c2.moveToNext());
		}
		c2.close();

		manejadorbd.cerrarBasedatos(db);

		if (mayor == 0) {

			String idU = null;
			String t_solicitud = null;
			String idgfk = null;

			String[] campos2 = new String[] { resultado };

			manejadorbd = new ManejadorBd(this, "enquest", null, 1);
			db = manejadorbd.getReadableDatabase();

			// The publication's ider is read into idgfk and used both as the server-side key and
			// as the ider column of the new rows.
			Cursor c5 = db
					.rawQuery(
							"select ider, idpubr, timestamp from publicacion where id=?;",
							campos2);

			if (c5.moveToFirst()) {

				do {
					idgfk = c5.getString(0);
					idU = c5.getString(1);
					t_solicitud = c5.getString(2);

				} while (c5.moveToNext());
			}

			c5.close();
			manejadorbd.cerrarBasedatos(db);

			Parser_Pasarela_Codec p = new Parser_Pasarela_Codec(this);

			try {

				ListadoBusqueda listado_descarga_prev = p
						.parser_downloadBusquedas(idgfk, idU, uriServidor);

				if (listado_descarga_prev != null) {

					manejadorbd = new ManejadorBdCodec(this, "enquest", null, 1);
					db = manejadorbd.getWritableDatabase();

					DatabaseUtils.InsertHelper ih4 = new DatabaseUtils.InsertHelper(
							db, tablaBusquedasCodec);

					DatabaseUtils.InsertHelper ih3 = new DatabaseUtils.InsertHelper(
							db, tablaTextosBusquedasCodec);

					try {
						// The transaction starts inside the try, and the finally block ends it
						// whether or not setTransactionSuccessful was reached.
						db.beginTransaction();

						final int idpubIndice = ih4.getColumnIndex("idpub");
						final int iderIndice = ih4.getColumnIndex("ider");
						final int idpubrIndice = ih4.getColumnIndex("idpubr");
						final int filtro1Indice = ih4.getColumnIndex("filtro1");
						final int tipo1Indice = ih4.getColumnIndex("tipo1");
						final int filtro2Indice = ih4.getColumnIndex("filtro2");
						final int tipo2Indice = ih4.getColumnIndex("tipo2");
						final int filtro3Indice = ih4.getColumnIndex("filtro3");
						final int tipo3Indice = ih4.getColumnIndex("tipo3");
						final int filtro4Indice = ih4.getColumnIndex("filtro4");
						final int tipo4Indice = ih4.getColumnIndex("tipo4");
						final int filtro5Indice = ih4.getColumnIndex("filtro5");
						final int tipo5Indice = ih4.getColumnIndex("tipo5");
						final int resultadoIndice = ih4.getColumnIndex("resultado");
						final int tipoResultadoIndice = ih4
								.getColumnIndex("tiporesultado");
						final int datoIndice = ih4.getColumnIndex("dato");
						final int latitudIndice = ih4.getColumnIndex("latitud");
						final int longitudIndice = ih4.getColumnIndex("longitud");
						final int estadoIndice = ih4.getColumnIndex("estado");
						final int timestampIndice = ih4.getColumnIndex("timestamp");
						final int paramsIndice = ih4.getColumnIndex("params");

						final int idpubIndice2 = ih3.getColumnIndex("idpub");
						final int titdescIndice2 = ih3.getColumnIndex("txttitdesc");
						final int resultdefectoIndice2 = ih3
								.getColumnIndex("txtresultdefecto");
						final int popupIndice2 = ih3.getColumnIndex("txtpopup");
						final int popup2Indice2 = ih3.getColumnIndex("txtpopup2");
						final int popupdelIndice2 = ih3.getColumnIndex("txtpopupdel");
						final int popupdel2Indice2 = ih3
								.getColumnIndex("txtpopupdel2");
						final int defectoIndice2 = ih3.getColumnIndex("txtdefecto");
						final int contdescIndice2 = ih3.getColumnIndex("txtcontdesc");
						final int btndescIndice2 = ih3.getColumnIndex("txtbtndesc");
						final int anyadirIndice2 = ih3.getColumnIndex("txtanyadir");
						final int aliasIndice2 = ih3.getColumnIndex("txtalias");
						final int resultadoIndice2 = ih3.getColumnIndex("resultado");
						final int filtroIndice2 = ih3.getColumnIndex("filtro");

						if (listado_descarga_prev.getFiltro() != null
								&& listado_descarga_prev.getResultado() != null) {
							// The filter text holds five comma-separated value|type pairs, for
							// example "a|X,b|Y,c|Z,d|W,e|V" gives filt1 = {"a","X"}; fewer than
							// five pairs or a pair without "|" throws
							// ArrayIndexOutOfBoundsException, which rolls back and returns false.
							String[] tokens = listado_descarga_prev.getFiltro().split("\\,");
							String[] filt1 = tokens[0].split("\\|");
							String[] filt2 = tokens[1].split("\\|");
							String[] filt3 = tokens[2].split("\\|");
							String[] filt4 = tokens[3].split("\\|");
							String[] filt5 = tokens[4].split("\\|");
							String[] result = listado_descarga_prev.getResultado()
									.split("\\|");

							// Header row with dato "-1", no coordinates and estado 1 that carries
							// the filter labels and types; its presence makes the count above
							// non-zero, so later syncs skip the download.
							ih4.prepareForInsert();

							ih4.bind(idpubIndice, Integer.valueOf(resultado));
							ih4.bind(iderIndice, Integer.valueOf(idgfk));
							ih4.bind(idpubrIndice, Integer.valueOf(idU));
							ih4.bind(filtro1Indice, filt1[0].toUpperCase());
							ih4.bind(tipo1Indice, filt1[1].toUpperCase());
							ih4.bind(filtro2Indice, filt2[0].toUpperCase());
							ih4.bind(tipo2Indice, filt2[1].toUpperCase());

							if (filt3[0].contains("NULL-")) {
								filt3[0] = filt3[0].replace("NULL-", "");
							}
							ih4.bind(filtro3Indice, filt3[0].toUpperCase());
							ih4.bind(tipo3Indice, filt3[1].toUpperCase());
							ih4.bind(filtro4Indice, filt4[0]);
							ih4.bind(tipo4Indice, filt4[1].toUpperCase());
							ih4.bind(filtro5Indice, filt5[0]);
							ih4.bind(tipo5Indice, filt5[1].toUpperCase());
							ih4.bind(resultadoIndice, result[0].toUpperCase());
							ih4.bind(tipoResultadoIndice, result[1].toUpperCase());
							ih4.bind(datoIndice, "-1");
							ih4.bindNull(latitudIndice);
							ih4.bindNull(longitudIndice);
							ih4.bind(estadoIndice, 1);
							ih4.bind(timestampIndice,
									t_solicitud.toUpperCase());
							ih4.bindNull(paramsIndice);
							ih4.execute();
							
							// One row of display texts per publication, holding the raw filter
							// text upper-cased and the result label.
							ih3.prepareForInsert();
							ih3.bind(idpubIndice2, Integer.valueOf(resultado));
							ih3.bind(titdescIndice2,listado_descarga_prev.getTxttitdesc());
							ih3.bind(resultdefectoIndice2,listado_descarga_prev.getTxtresultdefecto());
							ih3.bind(popupIndice2,listado_descarga_prev.getTxtpopup());
							ih3.bind(popup2Indice2,listado_descarga_prev.getTxtpopup2());
							ih3.bind(popupdelIndice2,listado_descarga_prev.getTxtpopupdel());
							ih3.bind(popupdel2Indice2,listado_descarga_prev.getTxtpopupdel2());
							ih3.bind(defectoIndice2,listado_descarga_prev.getTxtdefecto());
							ih3.bind(contdescIndice2,listado_descarga_prev.getTxtcontdesc());
							ih3.bind(btndescIndice2,listado_descarga_prev.getTxtbtndesc());
							ih3.bind(anyadirIndice2,listado_descarga_prev.getTxtanyadir());
							ih3.bind(aliasIndice2,listado_descarga_prev.getTxtalias());
							ih3.bind(filtroIndice2, listado_descarga_prev.getFiltro().toUpperCase());
							ih3.bind(resultadoIndice2, result[0].toUpperCase());
							ih3.execute();

							// Each entry reads "f1|f2|f3|f4|f5|resultado|dato[|lat[|lon]]" with an
							// optional "#params" suffix, for example "a|b|NULL-c|d|e|r|7#p=1"
							// gives filtro3 "C", dato "7", params "p=1" and null coordinates.
							// Fewer than seven fields throws and the whole download rolls back.
							for (int i = 0; i < listado_descarga_prev
									.getBusquedasString().size(); i++) {

								String tokens2[];
								String params="";

								if (listado_descarga_prev.getBusquedasString()
										.elementAt(i).contains("#")) {
									String[] busqueda = listado_descarga_prev
											.getBusquedasString().elementAt(i).split("\\#");
									tokens2 = busqueda[0].split("\\|");
									params=busqueda[1];
								} else {
									tokens2 = listado_descarga_prev
											.getBusquedasString().elementAt(i).split("\\|");
								}

								ih4.prepareForInsert();

								ih4.bind(idpubIndice, Integer.valueOf(resultado));
								ih4.bind(iderIndice, Integer.valueOf(idgfk));
								ih4.bind(idpubrIndice, Integer.valueOf(idU));
								ih4.bind(filtro1Indice, tokens2[0].toUpperCase());
								// Types come from the header pairs parsed above, not from the
								// entry itself.
								ih4.bind(tipo1Indice, filt1[1].toUpperCase());
								ih4.bind(filtro2Indice, tokens2[1].toUpperCase());
								ih4.bind(tipo2Indice, filt2[1].toUpperCase());

								if (tokens2[2].contains("NULL-")) {
									tokens2[2] = tokens2[2].replace("NULL-", "");
								}

								ih4.bind(filtro3Indice, tokens2[2].toUpperCase());
								ih4.bind(tipo3Indice, filt3[1].toUpperCase());
								ih4.bind(filtro4Indice, tokens2[3]);
								ih4.bind(tipo4Indice, filt4[1].toUpperCase());
								ih4.bind(filtro5Indice, tokens2[4].toUpperCase());
								ih4.bind(tipo5Indice, filt5[1]);
								ih4.bind(resultadoIndice, tokens2[5].toUpperCase());
								ih4.bind(tipoResultadoIndice, result[1].toUpperCase());
								ih4.bind(datoIndice, tokens2[6].toUpperCase());
								if (tokens2.length > 7) {
									ih4.bind(latitudIndice, tokens2[7]);
								} else {
									ih4.bindNull(latitudIndice);
								}
								if (tokens2.length > 8) {
									ih4.bind(longitudIndice, tokens2[8]);
								} else {
									ih4.bindNull(longitudIndice);
								}
								ih4.bind(estadoIndice, 1);
								ih4.bind(timestampIndice,
										t_solicitud.toUpperCase());
								ih4.bind(paramsIndice, params);
								ih4.execute();

							}

							// Keyed by the publication's ider, and stores the listing's timestamp
							// as the publication's data timestamp.
							manejadorbd.updateTimestampDatos(db, Integer.valueOf(idgfk),listado_descarga_prev.getTimestamp());

						} else {
							Log.d(tag, "filtros y resultado null");
						}

						// Also reached when the filter or result text is null, so nothing is
						// stored, true is returned, and the empty count makes the next sync try
						// the download again.
						db.setTransactionSuccessful();
					} finally {
						ih4.close();
						ih3.close();
						db.endTransaction();
						db.close();
					}

					return true;

				} else {
					Log.d(tag, "ListadoBusuqedas null");

					return false;
				}

			} catch (ParserConfigurationException e) {
				Log.d(tag, e.toString());
				return false;

			} catch (SAXException e) {
				Log.d(tag, e.toString());
				return false;
			} catch (RuntimeException e) {
				Log.d(tag, e.toString());
				return false;
			}

		} else {
			return true;
		}
	}

	public void ActualizacionFavoritos(String resultado) {
		try {

			// Reads the publication's owner, ider and idpubr, then the owner's idgfk and the local
			// favourites, and sends the local list to the server. Local valoraciones are deleted
			// for server favourites that will be reinserted, for removals newer than the local
			// copy, and for local entries with estado "0". Every server favourite with estado "1"
			// is then inserted.
			Log.d(tag, "ActualizacionFavoritos " + resultado);

			// sacar ideres de bd local
			String referencia = "";
			contador = 0;
			int idusuario = 0;
			int ider = -1;
			int idpub = -1;

			String[] campos2 = new String[] { resultado };

			manejadorbd = new ManejadorBd(this, "enquest", null, 1);
			db = manejadorbd.getReadableDatabase();

			Cursor c5 = db.rawQuery("select idusu, ider, idpubr,name from publicacion where id=?;", campos2);

			if (c5.moveToFirst()) {

				do {

					idusuario = c5.getInt(0);
					ider = c5.getInt(1);
					idpub = c5.getInt(2);
					c5.getString(3);

				} while (c5.moveToNext());
			}

			c5.close();
			manejadorbd.cerrarBasedatos(db);

			// sacar idgfk

			String[] campos3 = new String[] { String.valueOf(idusuario) };

			manejadorbd = new ManejadorBd(this, "enquest", null, 1);
			db = manejadorbd.getReadableDatabase();

			Cursor c4 = db.rawQuery("select idgfk from usuario where id=?;",campos3);

			if (c4.moveToFirst()) {

				referencia = c4.getString(0);
			}

			c4.close();
			manejadorbd.cerrarBasedatos(db);

			Parser_Pasarela_Codec p = new Parser_Pasarela_Codec(this);
			List<Favoritos> listado_servidor = new ArrayList<Favoritos>();
			
			manejadorbd = new ManejadorBd(this, "enquest", null, 1);
			db = manejadorbd.getReadableDatabase();
			// This snapshot is both sent to the server and used below to decide which entries
			// exist locally.
			List<Favoritos> listado_local =manejadorbd.DevuelveListadoFavoritos(db,resultado,idusuario);//hemos sacado los que están en la bs local
			manejadorbd.cerrarBasedatos(db);

			try {
				
				String version;
				try {
					version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (NameNotFoundException e) {
					Log.e("Version", "No se puede obtener la version");
					version="Desc";
				}
				
				Utilidades uti = new Utilidades();
				
				listado_servidor = p.parser_listadoFavoritos(referencia,uriServidor,listado_local,ider,idpub,0,"android"+version,uti.generarIdUnico(getApplicationContext(), referencia),uti.getDeviceInfo());

				if (listado_servidor != null) {					

					for (Favoritos f : listado_servidor) {

						if(f.getEstado().equalsIgnoreCase("1")){
							//alta favorito
							
							if(EstaEnListado(f.getGfk_id(),listado_local)){
								
								String timestampLocal=DevuelveTimestamp(f.getGfk_id(),listado_local);
								
								Log.d(tag,f.getGfk_id()+" Alta Local:"+timestampLocal+" Remoto:"+f.getTimestamp());
								
								//borramos el existente en local y volvemos a insertar
								//borrar puntuación
														
								manejadorbd = new ManejadorBd(this, "enquest", null, 1);
								db = manejadorbd.getWritableDatabase();
								
								manejadorbd.borrarBValoracion(db, Integer.valueOf(f.getGfk_id()), idusuario,Integer.parseInt(resultado));
								
								manejadorbd.cerrarBasedatos(db);
								
								
							}//si no está en listado local se insertará
							
						}
						else{
							//baja favorito
							Log.d(tag,f.getGfk_id()+" Baja");
							if(EstaEnListado(f.getGfk_id(),listado_local)){
								//comprobar timestamp
								String timestampLocal=DevuelveTimestamp(f.getGfk_id(),listado_local);
								
								Log.d(tag,f.getGfk_id()+" Baja Local:"+timestampLocal+" Remoto:"+f.getTimestamp());
								
								// Numeric comparison of millisecond strings: a local "100" against
								// a remote "200" deletes the entry, while equal values keep it. An
								// empty local timestamp throws NumberFormatException, caught
								// below, which abandons the rest of the update.
								if(Long.valueOf(timestampLocal)<Long.valueOf(f.getTimestamp())){
									//borrar puntuación
									
									manejadorbd = new ManejadorBd(this, "enquest", null, 1);
									db = manejadorbd.getWritableDatabase();
									
									manejadorbd.borrarBValoracion(db, Integer.valueOf(f.getGfk_id()), idusuario,Integer.parseInt(resultado));
									
									manejadorbd.cerrarBasedatos(db);
								}	
							}
						}
						contador++;
					}
					
					manejadorbd = new ManejadorBd(this, "enquest", null, 1);
					db = manejadorbd.getReadableDatabase();
					
					// Reread after the deletions above, so only entries still present locally are
					// checked for estado "0".
					List<Favoritos> listado_local2 =manejadorbd.DevuelveListadoFavoritos(db,resultado,idusuario);//hemos sacado los que están en la bs local
					manejadorbd.cerrarBasedatos(db);
					
					//borrar los que estén a cero
					for(Favoritos f2 : listado_local2){
						if(f2.getEstado().equalsIgnoreCase("0")){
							manejadorbd = new ManejadorBd(this, "enquest", null, 1);
							db = manejadorbd.getWritableDatabase();
							
							manejadorbd.borrarBValoracion(db, Integer.valueOf(f2.getGfk_id()), idusuario,Integer.parseInt(resultado));
							
							manejadorbd.cerrarBasedatos(db);
						}
					}
					
					manejadorbd = new ManejadorBd(this, "enquest", null, 1);
					db = manejadorbd.getWritableDatabase();

					DatabaseUtils.InsertHelper ih4 = new DatabaseUtils.InsertHelper(
							db, tablaBValoraciones);

					// No finally block here; an exception before endTransaction reaches the
					// catches, which only close db.
					db.beginTransaction();
					
					// Obtenemos el indice de cada campo
					final int idpublicacionIndice = ih4.getColumnIndex("idpublicacion");
					final int idbusquedaIndice = ih4.getColumnIndex("idbusqueda");
					final int aliasIndice = ih4.getColumnIndex("alias");
					final int idusuarioIndice = ih4.getColumnIndex("idusuario");
					final int estadoIndice = ih4.getColumnIndex("estado");
					final int timestampIndice = ih4.getColumnIndex("timestamp");
								
					for (Favoritos f : listado_servidor) {
						
						if(f.getEstado().equalsIgnoreCase("1")){
							
							ih4.prepareForInsert();

							ih4.bind(idpublicacionIndice,Integer.valueOf(resultado));
							ih4.bind(idbusquedaIndice, f.getGfk_id());
							ih4.bind(aliasIndice, f.getAlias());
							ih4.bind(idusuarioIndice, idusuario);
							ih4.bind(estadoIndice, Integer.valueOf(f.getEstado()));
							// The stored timestamp is the device clock at insert time, not the
							// server's timestamp.
							ih4.bind(timestampIndice,Long.toString(Calendar.getInstance().getTimeInMillis()));

							ih4.execute();
						}
					}
					
					db.setTransactionSuccessful();
					ih4.close();
					db.endTransaction();
					db.close();

				}

			} catch (ParserConfigurationException e) {
				Log.d("EX", e.toString());
				db.close();

			} catch (SAXException e) {
				Log.d("EX", e.toString());
				db.close();

			} catch (RuntimeException e) {
				Log.d("RuntimeException", e.toString());
				db.close();
			}
		} catch (Exception e) {
			Log.d("Exception", e.toString());
			db.close();
		}
	}

	/**
	 * Case-insensitive linear scan that keeps going after a match; an empty list gives false.
	 */
	private boolean EstaEnListado(String gfk_id,
			List<Favoritos> listado_local) {
		
		boolean esta=false;
		
		for(Favoritos f : listado_local){
			if(f.getGfk_id().equalsIgnoreCase(gfk_id)){
				esta=true;
			}
		}
		
		return esta;
	}
	
	/**
	 * Returns the timestamp of the last matching entry and "" when none matches; the callers only
	 * use it after EstaEnListado has returned true.
	 */
	private String DevuelveTimestamp(String gfk_id,
			List<Favoritos> listado_local) {
		
		String timestamp="";
		
		for(Favoritos f : listado_local){
			if(f.getGfk_id().equalsIgnoreCase(gfk_id))
				timestamp=f.getTimestamp();
		}
		
		return timestamp;
	}
	/**
	 * Maps a size to a scale from 1 to 12: 250000 or less gives 1, 600000 gives 600000/250000 = 2
	 * plus one = 3, 2,750,000 gives 11 plus one = 12, and any quotient above 12 is capped at 12.
	 */
	private int obtenerEscala(long totalSpace) {
		int escala;

		if (totalSpace > 250000) {
			escala = (int) (totalSpace / 250000);
			if (escala > 12)
				escala = 12;
			else
				escala++;

		} else {
			escala = 1;
		}
		return escala;
	}

	public boolean hayActualizacionBusquedas(String resultado) {

		// Performs the same local lookups as ActualizacionBusquedasPrueba, then returns the
		// server's answer directly, passing 1 where the refresh passes 0. Parser and SQL
		// exceptions give false; other runtime exceptions propagate to the caller.
		contador = 1;

		// sacar ideres de bd local
		String timestamp = "";
		int idusuario = 0;
		int ider = -1;

		String[] campos2 = new String[] { resultado };

		manejadorbd = new ManejadorBdCodec(this, "enquest", null, 1);
		db = manejadorbd.getReadableDatabase();

		Cursor c5 = db.rawQuery(
						"select idusu, ider, timestamp_datos, name from publicacion where id=?;",
						campos2);

		if (c5.moveToFirst()) {

			do {

				idusuario = c5.getInt(0);
				ider = c5.getInt(1);
				timestamp = c5.getString(2);
				c5.getString(3);

			} while (c5.moveToNext());
		}

		c5.close();
		manejadorbd.cerrarBasedatos(db);

		// sacar idgfk

		String referencia = "";
		String[] campos3 = new String[] { String.valueOf(idusuario) };

		manejadorbd = new ManejadorBdCodec(this, "enquest", null, 1);
		db = manejadorbd.getReadableDatabase();

		Cursor c4 = db.rawQuery("select idgfk from usuario where id=?;",
				campos3);

		if (c4.moveToFirst()) {

			referencia = c4.getString(0);
		}

		c4.close();
		manejadorbd.cerrarBasedatos(db);

		Parser_Pasarela_Codec p = new Parser_Pasarela_Codec(this);

		try {

			String version;
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (NameNotFoundException e) {
				Log.e("Version", "No se puede obtener la version");
				version="Desc";
			}
			
			Utilidades uti = new Utilidades();
			return p.parser_hayBusquedas(timestamp, referencia, ider, uriServidor,1,"android"+version,uti.generarIdUnico(getApplicationContext(), referencia),uti.getDeviceInfo());

		} catch (ParserConfigurationException e) {
			Log.d("EXActBusquedas", e.toString());
			return false;

		} catch (SAXException e) {
			Log.d("EXActBusquedas", e.toString());
			return false;

		} catch (SQLException e) {
			Log.d("EActualizacionBusquedas", e.toString());
			return false;
		}

	}

	@Override
	protected void setManejador() {
		// Methods that cast manejadorbd to ManejadorBdCodec rely on this handler being installed
		// first.
		manejadorbd = new ManejadorBdCodec(this, "enquest", null, 1);
	}

	@Override
	protected void setBorrarPublicacion(SQLiteDatabase db2, Integer resultado,
			int idUsr2, String tabla_respuestas, String consulta,
			String tabla_busquedas, String tabla_opciones) {

		// The table and query arguments are ignored; deletion is keyed only by publication and
		// user id.
		manejadorbd.borrarPublicacion(db2, resultado, idUsr2);
	}

	@Override
	protected void setTareaActualizacion() {
		// Read before execute because doInBackground reads actualizar on the worker thread; a
		// missing extra means false, which gives the full sync.
		actualizar=getIntent().getBooleanExtra("actualizar", false);
		new TareaCodec().execute();
	}


	@Override
	protected void desactivarPublicaciones(int reference, String timeLimita,
			String lat, String lon, String accuracy) {
		
	}

	@Override
	protected void borrarProyecto(Long id_proyecto) {
		// Deletes the project through the codec handler on a writable connection that is closed
		// right afterwards.
		setManejador();

		db = manejadorbd.getWritableDatabase();
		ProyectoAccesoBD pabd = new ProyectoAccesoBD();
		pabd.borrarProyectos(db, id_proyecto);
		manejadorbd.cerrarBasedatos(db);
	}

	@Override
	protected void setActualizacion() {
		actualizacion();
	}

	

}
