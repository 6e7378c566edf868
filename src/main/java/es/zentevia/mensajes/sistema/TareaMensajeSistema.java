/*
 * Checks the server for system messages while a non-cancelable notice dialog is shown, stores the
 * new ones locally and shows each chosen message in its own dialog. onPreExecute builds the
 * notice. doInBackground runs getMensajeSistema, which merges downloaded messages with
 * still-pending local ones and calls setVistaMensajeSistema for each one to show; that method
 * builds the dialog on the UI thread through the Activity context. The counter contMensajeSistema,
 * changed only through synchronized methods, decides when the calling Activity is finished. An
 * update message can download an APK through DownloadManager, and installation starts only after
 * status and signature checks.
 */
package es.zentevia.mensajes.sistema;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.zentevia.bd.MensajeSistemaAccesoBD;
import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.enquestaudit.R;
import es.zentevia.pasarela.Pasarela_MensajeSistema;
import es.zentevia.updown.UpDown;
import es.zentevia.utilidades.Utilidades;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class TareaMensajeSistema extends AsyncTask<Void, Void, Void>{

	private static final String tag = UpDown.class.getName();

	private Context context;
	private View popupView;
	private TextView text;
	private int idUsr;
	private int idrUsr;
	private String url;
	private String tipousuario;
	// Starts at 1 for the background task itself, released in onPostExecute.
	private int contMensajeSistema = 1;
	private AlertDialog alert;
	private int idGfk;

	/**
	 * The context must be an Activity, because it is cast to Activity for runOnUiThread and
	 * finish. The notice dialog is created here and filled in onPreExecute.
	 */
	public TareaMensajeSistema(Context context,int idUsr,int idrUsr,String url,String tipousuario, int idGfk) {

		this.context = context;
		this.alert = new AlertDialog.Builder(this.context).create();
		this.idUsr = idUsr;
		this.idrUsr = idrUsr;
		this.tipousuario = tipousuario;
		this.idGfk = idGfk;
		this.url = url;
	}


	@SuppressLint("InlinedApi")
	@Override
	protected void onPreExecute() {

		// Reuses the progress popup layout but hides its progress bar and button, so the dialog is
		// only a notice. It stays up until the check ends or a message dialog replaces it.
		popupView = LayoutInflater.from(context).inflate(R.layout.popupupdown, null);        	
		alert.setView(popupView);
		alert.setInverseBackgroundForced(true);
		alert.setIcon(R.drawable.icon);
		alert.setTitle(R.string.app_name);
		alert.setCancelable(false);

		text = (TextView) popupView.findViewById(R.id.TextView01);
		text.setText(R.string.popup_comprobando_mensajes_sist);

		ProgressBar pb = (ProgressBar)popupView.findViewById(R.id.progressBar1);
		pb.setVisibility(View.GONE);

		Button btn = (Button)popupView.findViewById(R.id.Button01);
		btn.setVisibility(View.GONE);

		alert.show();
	}


	@Override
	protected Void doInBackground(Void... params) {


		getMensajeSistema(alert,idUsr,idrUsr,url,tipousuario,idGfk);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		super.onPostExecute(result);
		// This releases the task's own share of the counter, while increments made in
		// doInBackground keep it above zero for each open message. Example: two messages shown
		// give 1+2 = 3, this call leaves 2, and two OK presses reach 0, which finishes the
		// Activity.
		cambiarContador(-1);
		terminar();
	}

	/** Finishes the activity that started the check (UpDown, its result set) once the check has ended and no message is open. */
	private synchronized void terminar() {
		if (contMensajeSistema == 0)
			((Activity) context).finish();
	}

	private synchronized void cambiarContador(int delta) {
		contMensajeSistema += delta;
	}


	protected void getMensajeSistema(final AlertDialog alert,int idusuario,int idrusuario,String url,String tipouser, int idGfk) {

		// The version is sent to the server as "android" plus this value. It stays "Desc" when the
		// package info cannot be read.
		String versionName = "Desc";

		try {
			versionName = EnquestSurvey.applicationContext.getPackageManager().getPackageInfo(EnquestSurvey.applicationContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			Log.e("Version", "No se puede obtener la version");
		}

		MensajeSistemaAccesoBD msd = new MensajeSistemaAccesoBD();

		EnquestSurvey.initBD.setManejador();
		SQLiteDatabase db = EnquestSurvey.initBD.setDbReadable();
		// Local messages for this user are read before the download, so the server receives them
		// and pending ones can be shown again below.
		ArrayList<MensajeSistema> listms = msd.listMensajeSistema(db,idusuario);

		String timestmp = msd.findMaxTimestamp(db);

		// With no stored messages the timestamp sent is "0".
		if(timestmp == null)
			timestmp = "0";


		Utilidades util = new Utilidades();
		Pasarela_MensajeSistema pms = new Pasarela_MensajeSistema(EnquestSurvey.applicationContext);

		String id="";
		// The unique id is generated only when idGfk is set, and -1 leaves it empty.
		if (idGfk!=-1)
			id = util.generarIdUnico(EnquestSurvey.applicationContext, Integer.toString(idGfk));

		try {

			List<MensajeSistema> ltmsrv = pms.parser_mensajesistema(idrusuario, url, tipouser, idGfk,"android" + versionName,id,util.getDeviceInfo(),timestmp,listms);

			// A null result counts as no new messages, so the loops below and existeMensajeSistema
			// work on an empty list.
			if (ltmsrv == null)
				ltmsrv = new ArrayList<MensajeSistema>();
			Log.d(tag, "Mensajes descargados " + ltmsrv.size());

			List<MensajeSistema> listaActualizar = new ArrayList<MensajeSistema>();
			List<MensajeSistema> listaMostrar = new ArrayList<MensajeSistema>();
			List<MensajeSistema> listaMostrarAlaMaqueta = new ArrayList<MensajeSistema>();


			if (ltmsrv != null) {


				SQLiteDatabase dbW = EnquestSurvey.initBD.setDbWritable();
				for (MensajeSistema mensaje : ltmsrv) {


					mensaje.setIdusuario(idusuario);


					// Only messages that the insert accepted (id other than -1) get their local
					// id, which the checkbox later needs, and are queued for display. Rejected
					// ones are skipped.
					int idL = (int) msd.insertarMensajeSistema(dbW, mensaje);
					if (idL != -1) {
						mensaje.setIdlocal(idL);
						// tipo 1: maqueta, tipo 2: actualizar, tipo 3: mostrar
						if (mensaje.getTipo() == 1)
							listaMostrarAlaMaqueta.add(mensaje);
						else if (mensaje.getTipo() == 2)
							listaActualizar.add(mensaje);
						else if (mensaje.getTipo() == 3)
							listaMostrar.add(mensaje);
					}
				}
				EnquestSurvey.initBD.closeDb();
			}


			// Stored messages still in state 0 are queued again unless the server sent the same
			// remote id in this round, matched ignoring case. A stored update is used only when
			// the server sent none.
			for (MensajeSistema mensaje : listms) {

				if (mensaje.getEstado() == 0 && !existeMensajeSistema(mensaje.getIdremoto(), ltmsrv)) {
					if (mensaje.getTipo() == 1)
						listaMostrarAlaMaqueta.add(mensaje);
					else if (mensaje.getTipo() == 2 && listaActualizar.size()==0)
						listaActualizar.add(mensaje);
					else if (mensaje.getTipo() == 3)
						listaMostrar.add(mensaje);

				}
			}

			// An update takes precedence: only the last queued update is shown, and no tipo 1 or
			// tipo 3 message is shown in this run.
			if(listaActualizar.size()>0){

				MensajeSistema msActualizar = listaActualizar.get(listaActualizar.size()-1);
				// The counter is raised before the dialog is posted, so onPostExecute cannot bring
				// it to zero while this dialog is still pending or open.
				cambiarContador(1);
				setVistaMensajeSistema(msActualizar,msd,alert);

			}else{

				for (MensajeSistema m : listaMostrar) {

					DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					DateFormat df2 = new SimpleDateFormat("dd/MM/yyyy");
					Date dateini = new Date();
					Date datefin = new Date();
					Date datenow = new Date();


					// A message with both dates is shown only when now lies within them, both ends
					// included. A value containing a space is parsed with its time, and one
					// without a space is read as midnight of that day. A message missing either
					// date is always shown.
					if ((m.getFechaini() != null) && (m.getFechafin() != null)) {

						try {

							if (m.getFechaini().contains(" ")) {
								dateini = df.parse(m.getFechaini());
							} else {
								dateini = df2.parse(m.getFechaini());
							}

							if (m.getFechafin().contains(" ")) {
								datefin = df.parse(m.getFechafin());
							} else {
								datefin = df2.parse(m.getFechafin());
							}

						} catch (ParseException e) {
							EnquestSurvey.lw.writeExceptionLog(tag + "getMensajeSistema", e);
						}

						if (dateini.getTime() <= datenow.getTime() && datefin.getTime() >= datenow.getTime()) {
							cambiarContador(1);
							setVistaMensajeSistema(m, msd, alert);
						}
					} else {
						cambiarContador(1);
						setVistaMensajeSistema(m, msd, alert);
					}

				}
				// Tipo 1 messages have no date window and are shown after the tipo 3 ones.
				for (MensajeSistema m2 : listaMostrarAlaMaqueta) {
					cambiarContador(1);
					setVistaMensajeSistema(m2, msd, alert);

				}
			}


			// When nothing is queued the notice dialog is closed here. Otherwise
			// setVistaMensajeSistema dismisses it.
			if((listaActualizar.size()==0) && (listaMostrar.size()==0) &&  (listaMostrarAlaMaqueta.size()==0) && alert.isShowing()){

                alert.dismiss();

            }

		} catch (ParserConfigurationException e) {
			EnquestSurvey.lw.writeExceptionLog(tag + ":getMensajeSistema:", e);
			e.printStackTrace();
		} catch (SAXException e) {
			EnquestSurvey.lw.writeExceptionLog(tag + ":getMensajeSistema:", e);
			e.printStackTrace();
		} finally{

			// The database is closed whichever way the try ends, also when a parser exception
			// stopped the work early.
			EnquestSurvey.initBD.closeDb();

		}

	}

	/**
	 * Closes the notice dialog and posts a new dialog for one message to the UI thread. Each call
	 * shows a separate dialog, so several can be stacked. For tipo 2 the body is not rendered; it
	 * is used as the download URL of the update button.
	 */
	protected void setVistaMensajeSistema(final MensajeSistema mensaje,final MensajeSistemaAccesoBD msabd,final AlertDialog alert){

		alert.dismiss();
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {

				final AlertDialog alert = new AlertDialog.Builder(context).create();
				View popupMsjSistema = LayoutInflater.from(context).inflate(R.layout.popupmsjsistema, null);
				alert.setView(popupMsjSistema);
				alert.setInverseBackgroundForced(true);
				alert.setIcon(R.drawable.icon);				
				if(mensaje.getTitle().length()>0)
					alert.setTitle(mensaje.getTitle());
				else
					alert.setTitle(R.string.app_name);
				alert.setCancelable(false);

				WebView web = (WebView) popupMsjSistema.findViewById(R.id.webViewMsjSist);
				if (!(mensaje.getTipo() == 2)) {
					web.loadData(mensaje.getBody(), "text/html", "UTF-8");
				}

				CheckBox check = (CheckBox) popupMsjSistema.findViewById(R.id.checkMostrarMsjSist);
				// The "don't show again" box appears only for messages with mostrar 1 that are not
				// updates. Ticking it stores estado 1, which keeps the message out of the pending
				// list on later checks, and unticking restores 0.
				if (mensaje.getMostrar() == 1 && !(mensaje.getTipo() == 2)) {
					check.setVisibility(View.VISIBLE);
					check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(final CompoundButton buttonView,
								final boolean isChecked) {

							mensaje.setEstado(isChecked ? 1 : 0);
							EnquestSurvey.initBD.setManejador();
							SQLiteDatabase dbW = EnquestSurvey.initBD.setDbWritable();
							msabd.updateEstadoMensajeSistema(dbW, isChecked ? 1 : 0, mensaje.getIdlocal());
							EnquestSurvey.initBD.closeDb();

						}
					});
				} else {

					check.setVisibility(View.GONE);
				}

				Button btnIzq = (Button) popupMsjSistema.findViewById(R.id.botonIzqMsjSist);
				Button btnDcha = (Button) popupMsjSistema.findViewById(R.id.botonDchaMsjSist);

				if (!(mensaje.getTipo() == 2)) {

					btnDcha.setVisibility(View.GONE);
					btnIzq.setText(R.string.btn_ok);
					btnIzq.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {

							alert.dismiss();

							// contMensajeSistema counts the running check and the open message
							// dialogs; it goes down in onPostExecute, through this OK button and
							// the update's close button.
							cambiarContador(-1);
							terminar();

						}
					});

				} else {

					// Update dialogs get two buttons. The right one starts the APK download and
					// closes the dialog without lowering the counter, so the Activity is not
					// finished from that path. The left one closes the dialog and releases its
					// share like OK.
					btnDcha.setVisibility(View.VISIBLE);
					btnDcha.setText(R.string.msjsist_actualizar);
					btnDcha.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {

							installApk(mensaje.getBody());
							alert.dismiss();

						}
					});

					btnIzq.setText(R.string.msjsist_cerrar);
					btnIzq.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {

							alert.dismiss();
							cambiarContador(-1);
							terminar();
						}
					});
				}

				alert.show();

			}


		});

	}

	/**
	 * Linear search by remote id, ignoring case. It relies on every listed message having a
	 * non-null remote id.
	 */
	protected boolean existeMensajeSistema(String idremoto, List<MensajeSistema> ltmsrv) {

		for (MensajeSistema mensaje : ltmsrv) {

			if (mensaje.getIdremoto().equalsIgnoreCase(idremoto)) {
				return true;
			}

		}

		return false;
	}

	protected void installApk(String url) {

		// The APK is always written to the public Downloads folder as the package name plus
		// ".apk". Any file already there is deleted first, so the checks after completion read
		// this download.
		String directory = "" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
		String nombreArchivo = context.getPackageName() + ".apk";
		String rutaFinal = directory + "" + nombreArchivo;

		final Uri uri = Uri.parse("file://" + rutaFinal);

		final File archivo = new File(rutaFinal);


		if (archivo.exists()) {

			archivo.delete();

		}

		// The URL is the body of the update message.
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

		request.setDescription(context.getString(R.string.app_name));
		request.setTitle(context.getString(R.string.app_name));

		request.setDestinationUri(uri);


		final DownloadManager manager = (DownloadManager) context
				.getSystemService(Activity.DOWNLOAD_SERVICE);
		final long downloadId = manager.enqueue(request);

		BroadcastReceiver onComplete = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {


				// Broadcasts for other downloads are ignored.
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId)
					return;

				// Installation is started only when the download succeeded and the archive has
				// this app's package name and the same signatures.
				if (descargaCorrecta(manager, downloadId) && esMismaFirma(archivo.getAbsolutePath())) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					install.setDataAndType(uri, manager.getMimeTypeForDownloadedFile(downloadId));
					context.startActivity(install);
				} else {
					Log.e(tag, "El paquete descargado no coincide con la aplicacion instalada");
				}

				// The receiver unregisters after the completion broadcast of its own download.
				context.unregisterReceiver(this);

			}
		};

		// The receiver is registered after enqueue on the same context whose unregisterReceiver
		// call in onReceive removes it.
		context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

	}

	/**
	 * Reads the row for this download id. A null cursor or a missing row counts as failure, and
	 * the cursor is closed on every path.
	 */
	private boolean descargaCorrecta(DownloadManager manager, long id) {
		Cursor c = manager.query(new DownloadManager.Query().setFilterById(id));
		if (c == null)
			return false;
		try {
			return c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
		} finally {
			c.close();
		}
	}

	/**
	 * Compares the archive at ruta with the installed app. The archive must be parsable, carry
	 * signatures and have this app's package name. The installed signature array must then equal
	 * the archive's element by element and in order. A failed lookup of the installed package
	 * returns false.
	 */
	private boolean esMismaFirma(String ruta) {

		PackageManager pm = context.getPackageManager();
		PackageInfo descargado = pm.getPackageArchiveInfo(ruta, PackageManager.GET_SIGNATURES);
		if (descargado == null || descargado.signatures == null
				|| !context.getPackageName().equals(descargado.packageName)) {
			return false;
		}
		try {
			PackageInfo instalado = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return instalado.signatures != null && Arrays.equals(instalado.signatures, descargado.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
