/*
 * Tabbed screen for the active user: it picks the user, lists audits and history through
 * ListaFragment, and starts survey, sync, message, backup and delete screens from list taps and
 * the options menu. Before a survey starts, its params pass through reemplazarCondiciones, a
 * recursive rewriter of $form references and #-delimited functions, and premuestreo options are
 * picked from quota counters. Most methods reopen the shared db field via setManejador and close
 * it afterwards, so reemplazarCondiciones needs its caller to hold db open. The actualizar flag,
 * set on opening a survey, makes onResume or the audits tab start a sync whose result is handled
 * in onActivityResult.
 */
package es.zentevia.enquestaudit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.CuestionarioAccesoBD;
import es.zentevia.bd.CuotaAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.MensajeAccesoBD;
import es.zentevia.bd.OpcionAccesoBD;
import es.zentevia.bd.PremuestreoAccesoBD;
import es.zentevia.bd.ProyectoAccesoBD;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.bd.ReglaCuotaAccesoBD;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.cuotas.ReglaCuota;
import es.zentevia.estructura.Cuestionario;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.EntradaHistorico;
import es.zentevia.estructura.Usuario;
import es.zentevia.fragments.FiltrarHistorialFragment;
import es.zentevia.fragments.Flujo;
import es.zentevia.fragments.ListaFragment;
import es.zentevia.fragments.ListaHistorialFragment;
import es.zentevia.gps.MyService;
import es.zentevia.listadoE.ListadoUsuarios;
import es.zentevia.mensajes.Mensajes;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.premuestreo.OpcionPremuestreo;
import es.zentevia.premuestreo.Premuestreo;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.recuperacion.RecuperacionDatos;
import es.zentevia.updown.UpDown;
import es.zentevia.utilidades.Utilidades;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Activity that is also the action-bar tab listener and the callback target of both list
 * fragments, so tab switches and item taps from ListaFragment and ListaHistorialFragment arrive as
 * the overridden methods below.
 */
public class MenuTab extends AppCompatActivity implements
		ActionBar.TabListener,
		ListaFragment.OnListaSelectedListener,
		ListaHistorialFragment.OnListaHistorialSelectedListener{
	
	/**
	 * Log tag; the fully qualified class name.
	 */
	final String tag = MenuTab.class.getName();
	/**
	 * Database name for every ManejadorBd built in this class, each with version 1 and a null
	 * cursor factory.
	 */
	protected static final String nombreBD="enquest";
	protected LogWriting lw;
	
	/**
	 * Current project id: the "idproy" extra (default -1), a single-project lookup in message
	 * mode, or getIdProyecto after a sync; onResume checks quotas for it and it is handed to each
	 * ListaFragment and to MenuDep.
	 */
	protected int idproy;
	/**
	 * Server address forwarded to launched screens as "uri" or "uriServidor"; it comes from the
	 * "uri" extra, or from R.string.Servidor when the activity starts with the "mensaje" extra
	 * set.
	 */
	protected String uriServidor ="";
	/**
	 * Active user's id. comprobarUsrActivo sets it first and the "idusu" extra then overrides it
	 * (default -1) outside message mode; it keys the per-user queries here.
	 */
	protected int idUsr;
	/**
	 * Copies of the active user's record, made by comprobarUsrActivo.
	 */
	protected int idrUsr;
	protected int idGfk;
	protected String tipousuario ="";
	protected int valida;
	/**
	 * Whether an active user existed when onCreate ran; chooses between building the menu and
	 * redirecting to login or to the user list.
	 */
	protected Boolean hayUsr;
	protected String login = "";
	/**
	 * Intent extra "idunico"; when non-null, reemplazarCondiciones uses it to map a $form
	 * reference to a questionnaire of another publication.
	 */
	private String idunico;
	/**
	 * Publications of the user, loaded on demand by inicializarEncuestas; refreshCuotas and
	 * refreshPremuestreo load it first when it is still null.
	 */
	protected ArrayList<Encuesta> encuestas = null;
	
	/**
	 * Shared handle that each method reassigns after setManejador and closes with cerrarBasedatos;
	 * reemplazarCondiciones queries it without opening it, so it must be open during that call.
	 */
	protected SQLiteDatabase db;
	/**
	 * Helper rebuilt by setManejador before each open, so each open/close pair uses a fresh
	 * instance.
	 */
	protected ManejadorBd manejadorbd;
	
	/* variable utilizada para desactivar o activar las pre actualizaciones al retornar a este activity */
	protected boolean actualizar;
	
	/**
	 * Filter fragment created by onFiltrarSelected and kept after its transaction is posted.
	 */
	protected FiltrarHistorialFragment fhf=null;
	
	/**
	 * Options menu as last prepared by setOptionsMenu; null until the first preparation, hence the
	 * null checks in onCreate, onActivityResult, onTabSelected and setOnResumeActions.
	 */
	protected Menu m = null;
	
	/**
	 * Data-access objects shared by the methods below; each call is handed the current db.
	 */
	protected UsuarioAccesoBD usuarioAccesoBD = new UsuarioAccesoBD();
	protected ProyectoAccesoBD proyectoAccesoBD = new ProyectoAccesoBD();
	protected MensajeAccesoBD mensajeAccesoBD = new MensajeAccesoBD();
	protected PublicacionAccesoBD publicacionAccesoBD = new PublicacionAccesoBD();
	
	/**
	 * Value of the "calendar" extra (default 0), forwarded unchanged to each Flujo launch.
	 */
	protected int calendar = 0;
	
	/**
	 * Guards onHistorialItemSelected so only the first tap opens a history entry; onResume clears
	 * it when the user comes back.
	 */
	protected boolean historialSel=false;
	
	/**
	 * 0 while the audits list is shown, 1 for the history tab or the inactive list;
	 * setEnviarRecuperacion and onTabSelected show submenu item 2 only when it is 1.
	 */
	protected int historial;
	
	/**
	 * From the "onlyhistorial" extra; any non-zero value leaves out the audits tab so only
	 * Historial is added.
	 */
	protected int onlyhistorial = 0;
	
	/* No ejecutar premuestreo al lanzar la encuesta */
	protected int nopreprem = 0; 
	
	protected SparseArray<HashMap<String,String>> encs_params = new SparseArray<HashMap<String,String>>();
	
	 
	/**
	 * Builds the screen in one of three ways: with an active user it reads ids, caches the
	 * unread-message count, sets the layout and tabs and may start the location service; with only
	 * an inactive user it opens ListadoUsuarios; with neither it finishes and opens
	 * LoginPrincipal. The badge receiver is registered on every path, matched by the unregister in
	 * onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared so the first onResume recomputes quota counters instead of starting a sync.
		actualizar = false;
		lw=new LogWriting(getApplicationContext());
		/* Obtenemos el lenguaje definido por el operador  */
		String language = getResources().getConfiguration().locale.getLanguage();
		/* Ponemos la actividad con dicho lenguaje */
		Resources res = getResources();
		// Reapplies the current locale's language as a bare language code, so any country part of
		// the configured locale is dropped for this activity's resources.
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(language);
		res.updateConfiguration(conf, dm);

		// The "mensaje" extra marks a start without the usual extras: the server comes from
		// resources and the user and project are read from the database.
		boolean mensaje = getIntent().getBooleanExtra("mensaje", false);

		calendar = getIntent().getIntExtra("calendar", 0);
		
		
		idunico = getIntent().getStringExtra("idunico");
		historial = 0;
		
		onlyhistorial = getIntent().getIntExtra("onlyhistorial", 0);
		
		if(!mensaje)
			uriServidor =getIntent().getStringExtra("uri");
		else
			uriServidor =getText(R.string.Servidor).toString();
		
		// Fills idUsr and the other user fields as a side effect when an active user exists.
		hayUsr=comprobarUsrActivo();
		if(hayUsr){	
			if (!mensaje){
				// Defaults to -1 when the extra is missing, replacing the id just read from the
				// database.
				idUsr=getIntent().getIntExtra("idusu", -1);
				idproy=getIntent().getIntExtra("idproy", -1);
			}else{
				// The active user is read again here; comprobarUsrActivo found one a moment
				// earlier, which is why no null check precedes getId.
				setManejador();
				db = manejadorbd.getReadableDatabase();
				Usuario usu = usuarioAccesoBD.findUsuarioActivo(db,"1");
				manejadorbd.cerrarBasedatos(db);
				
				idUsr=usu.getId();
				tipousuario = usu.getTipoUsuario();
				
				setManejador();
				db = manejadorbd.getReadableDatabase();
				// Without an "idproy" extra the project comes from findIdUnicoProyecto for this
				// user.
				idproy = proyectoAccesoBD.findIdUnicoProyecto(db,Integer.toString(idUsr));
				manejadorbd.cerrarBasedatos(db);
			}
			
			// The unread count is cached under "badge" in the "configuracion" preferences;
			// setBadgeMensajes later parses it with Integer.parseInt, so it has to stay a decimal
			// string.
			SharedPreferences settings = getSharedPreferences("configuracion", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("badge", getMensajesNoLeidos());
			editor.commit();

			// The layout must exist before the tabs are added: adding the first tab selects it,
			// which runs onTabSelected and replaces the fragment in R.id.fragment_container.
			setMenuView();
			setMenuActionBar();
			
			PublicacionAccesoBD pAccesoBD = new PublicacionAccesoBD();
			setManejador();
			db = manejadorbd.getReadableDatabase();
			ProyectoAccesoBD pabd = new ProyectoAccesoBD();
			// The location service starts only for a user with exactly one project and at least
			// one publication counted by checkPublicacionGPS; onDestroy and onBackPressed stop it
			// on the same one-project test.
			int nproys = pabd.countProyectos(db,Integer.toString(idUsr));
			if(nproys == 1 && (pAccesoBD.checkPublicacionGPS(db, Integer.toString(idUsr)) > 0)){
				CheckEnableGPS();
				startService(new Intent(getBaseContext(), MyService.class));
			}
			manejadorbd.cerrarBasedatos(db);
		}
		else if(!comprobarUsrNoActivo()) {
			// Llama a login
			finish();
			// No user in either state: this activity is finished and the login screen takes over.
			Intent i=new Intent(this, LoginPrincipal.class);
			startActivity(i);	
		}else{
			// An inactive user exists, so the user list is opened; this branch does not finish the
			// activity.
			Intent i= new Intent(this,ListadoUsuarios.class);
			i.putExtra("uri", uriServidor);
			startActivity(i);	
		}		
		// m is set only by setOptionsMenu, so on a fresh start this block is skipped; it expects
		// item 2 to carry a submenu of at least four items.
		if(m!=null){
			m.getItem(0).setEnabled(true);
			m.getItem(1).setEnabled(true);
			m.getItem(2).setEnabled(true);
			m.getItem(2).getSubMenu().getItem(0).setEnabled(true);
			m.getItem(2).getSubMenu().getItem(1).setEnabled(true);
			m.getItem(2).getSubMenu().getItem(3).setVisible(true);
			Log.d(tag, "setBadgeMensajes 2");
			setBadgeMensajes(m);
		}
		
		// The Play services check runs only when a network is available.
		if (EnquestSurvey.ut.isNetworkAvailable(getApplicationContext())){
			EnquestSurvey.ut.checkGooglePlayServices(MenuTab.this);
		}
		
		Log.d(tag,"Register handle");
		// Badge updates arrive as local broadcasts with this action; the receiver stays registered
		// until onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mHandleBadge, new IntentFilter("es.zentevia.GCM.DISPLAY_MESSAGE"));
	}
	
	/**
	 * Last "timestamp" extra seen by mHandleBadge.
	 */
	protected String timestamp;
	
	/**
	 * Reads the comma-separated list of enabled location providers and shows a dialog when gps or
	 * network is missing: for "gps" alone the GPS-only message, for "network" alone the
	 * network-only one, for neither the no-service one, and for "gps,network" nothing. In each
	 * dialog the positive button opens the system location settings and the negative one cancels.
	 */
	private void CheckEnableGPS(){
		String provider = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		
		if(provider.contains("gps") && !provider.contains("network")){
			AlertDialog a=new AlertDialog.Builder(this).setMessage("Solo está activa la localización GPS")
				.setPositiveButton("Habilitar Servicios de localización", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialogInterface, int i) {
						startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton("Cerrar", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
					}
				}).create();
			a.show();
		
		}else if(!provider.contains("gps") && provider.contains("network")){
			AlertDialog a=new AlertDialog.Builder(this).setMessage("Solo está activa la localización por red")
					.setPositiveButton("Habilitar Servicios de localización", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogInterface, int i) {
							startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					}).setNegativeButton("Cerrar", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.cancel();
						}
					}).create();
			a.show();
			
		}else if(!provider.contains("gps") && !provider.contains("network")){
			AlertDialog a=new AlertDialog.Builder(this).setMessage("No hay servicios de localización activos")
					.setPositiveButton("Habilitar Servicios de localización", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogInterface, int i) {
							startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					}).setNegativeButton("Cerrar", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.cancel();
						}
					}).create();
			a.show();
		}
	}
	
	/**
	 * Counts unread messages for idUsr on a fresh handle; the string result goes straight into the
	 * "badge" preference.
	 */
	private String getMensajesNoLeidos() {
		setManejador();
		db = manejadorbd.getReadableDatabase();
		String numMensajesNoLeidos = mensajeAccesoBD.countMensajesNoLeidos(db,Integer.toString(idUsr));
		manejadorbd.cerrarBasedatos(db);
		return numMensajesNoLeidos;
	}

	/**
	 * Creates a new helper on each call; callers pair it with getReadableDatabase or
	 * getWritableDatabase and then cerrarBasedatos on the same db field.
	 */
	protected void setManejador(){
		manejadorbd = new ManejadorBd(this, nombreBD, null, 1);		
	}
	
	/**
	 * Public form of setManejador for callers outside the class; it has to run before
	 * openReadableDB.
	 */
	public void setManejadorBd(){
		manejadorbd = new ManejadorBd(this, nombreBD, null, 1);		
	}
	
	/**
	 * Opens db on whatever helper was last built, so setManejadorBd or setManejador must run
	 * first; closeDB releases it.
	 */
	public void openReadableDB(){
		db=manejadorbd.getReadableDatabase();
	}
	
	public void closeDB(){
		manejadorbd.cerrarBasedatos(db);
	}
	
	/**
	 * Shows the audit list for idUsr and idproy. The transaction is posted to a Handler, so it
	 * runs after the current callback such as onActivityResult has returned, and it replaces the
	 * container without a back-stack entry.
	 */
	protected void setMenuFragment(){
			new Handler ().post(new Runnable() {
			    public void run() {
			    	ListaFragment lF = new ListaFragment();
					lF.setIdusu(String.valueOf(idUsr));
					lF.setIdproy(idproy);
					Bundle extras = getIntent().getExtras();
					lF.setArguments(extras);
					
					FragmentManager fm = getSupportFragmentManager();
	                FragmentTransaction ft = fm.beginTransaction();
	                ft.replace(R.id.fragment_container, lF);
	                ft.commit();
			    }
			});
	}
	
	/**
	 * Sets up tab navigation with tags "0" (Auditorias) and "1" (Historial), the strings
	 * onTabSelected compares. When onlyhistorial is non-zero only Historial is added, so it
	 * becomes the selected tab.
	 */
	protected void setMenuActionBar(){
		final ActionBar actionBar=getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab tab = actionBar.newTab();
		tab.setText("Auditorias");
		tab.setTag("0");
		tab.setTabListener(this);
		
		ActionBar.Tab tab4 = actionBar.newTab();
		tab4.setText("Historial");
		tab4.setTag("1");
		tab4.setTabListener(this);
		if(onlyhistorial == 0)
			actionBar.addTab(tab);
		actionBar.addTab(tab4);
	}
	
	/**
	 * Layout that holds R.id.fragment_container, the target of every fragment replace in this
	 * class.
	 */
	protected void setMenuView(){
		setContentView(R.layout.news_articles);
	}
	
	/**
	 * Looks up the user whose active flag is "1"; when found, copies its id and attributes into
	 * the fields and returns true, otherwise leaves them untouched and returns false.
	 */
	public boolean comprobarUsrActivo(){
		setManejador();
		db = manejadorbd.getReadableDatabase();
		Usuario usu = usuarioAccesoBD.findUsuarioActivo(db,"1");
		manejadorbd.cerrarBasedatos(db);
		if(usu!=null) {
			idUsr = usu.getId();
			idrUsr = usu.getIdr();
			idGfk = usu.getIdGfk();
			tipousuario = usu.getTipoUsuario();
			valida = usu.getValida();
			login = usu.getLogin();
			return true;
		} else
			return false;
	}
	
	/**
	 * Same lookup with flag "0"; true when such a user exists. The record itself is not kept.
	 */
	public boolean comprobarUsrNoActivo(){
		setManejador();
		db = manejadorbd.getReadableDatabase();
		Usuario usu = usuarioAccesoBD.findUsuarioActivo(db,"0");
		manejadorbd.cerrarBasedatos(db);
		if(usu!=null) 
			return true;
		else
			return false;
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Menu items are re-enabled first and the badge redrawn. Request 20 comes from launchUpDown
	 * and 21 from launchUpDownCuotas; both clear actualizar so the next onResume does not start
	 * another sync. Any other request finishes the activity on result code -2.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(m!=null){
			m.getItem(0).setEnabled(true);
			if(m.size() > 1){
				m.getItem(1).setEnabled(true);
			}
			Log.d(tag, "setBadgeMensajes 4");
			setBadgeMensajes(m);
		}
		Log.d(tag,"onActivityResult "+resultCode+" request "+requestCode);
		switch (requestCode) {
		case 20:
			actualizar = false;
			/* Elegir proyecto si hay varios o mostrar el menu del proyecto unico */
			if(resultCode != 2){
				// Result code 2 on request 20 finishes the activity; otherwise more than one
				// project sends the user back to ListadoProyectos with CLEAR_TOP, while one
				// project, or a failed count that gives 0, reloads idproy and the audit list.
				if(numProyectos()>1){
					finish();
					Intent intent = new Intent(this, ListadoProyectos.class);
					intent.putExtra("idusu", idUsr);
					intent.putExtra("uri", uriServidor);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else{
					idproy = getIdProyecto();
					setMenuFragment();
				}
			}else {
				finish();
			}
			break;
		case 21:
			actualizar = false;
			break;
		default:
			if(resultCode== -2){
				finish();
			}
			break;
		}
	}
	
	/**
	 * Returns the user's project id, or 0 when an exception occurs; each SQLite-specific catch
	 * closes db before 0 is returned.
	 */
	protected int getIdProyecto() {
		int idproyecto = 0;
		try{
			setManejador();
			db = manejadorbd.getReadableDatabase();
			idproyecto = proyectoAccesoBD.findIdUnicoProyecto(db,Integer.toString(idUsr));
			manejadorbd.cerrarBasedatos(db);

		}catch(SQLiteFullException ex){
			Log.e(tag, "Bd llena,"+ex);
			manejadorbd.cerrarBasedatos(db);
		}catch(SQLiteDiskIOException ex){
			Log.e(tag, "Error acceso I/O a bd,"+ex);
			manejadorbd.cerrarBasedatos(db);
		}catch(SQLiteConstraintException ex){
			Log.e(tag, "Error constraint en bd,"+ex);
			manejadorbd.cerrarBasedatos(db);
		}catch(SQLiteDatabaseCorruptException ex){
			Log.e(tag, "Bd corupta,"+ex);
			manejadorbd.cerrarBasedatos(db);
		}catch(SQLException ex){
			Log.e(tag, "Error bd generico,"+ex);
			manejadorbd.cerrarBasedatos(db);
		}catch (Exception ex) {
			lw.writeExceptionLog(tag, ex);
		}
		return idproyecto;
	}

	/**
	 * Counts the user's projects; 0 on any error, which onActivityResult treats like the
	 * one-project case.
	 */
	protected int numProyectos() {
		int total = 0;
		try{
			setManejador();
			db = manejadorbd.getReadableDatabase();
			total = proyectoAccesoBD.countProyectos(db,Integer.toString(idUsr));
			manejadorbd.cerrarBasedatos(db);
		}catch(SQLiteFullException ex){
			Log.e(tag, "Bd llena,"+ex);
			manejadorbd.cerrarBasedatos(db);
		}catch(SQLiteDiskIOException ex){
			Log.e(tag, "Error acceso I/O a bd,"+ex);
			manejadorbd.cerrarBasedatos(db);
		}catch(SQLiteConstraintException ex){
			Log.e(tag, "Error constraint en bd,"+ex);
			manejadorbd.cerrarBasedatos(db);
		}catch(SQLiteDatabaseCorruptException ex){
			Log.e(tag, "Bd corupta,"+ex);
			manejadorbd.cerrarBasedatos(db);
		}catch(SQLException ex){
			Log.e(tag, "Error bd generico,"+ex);
			manejadorbd.cerrarBasedatos(db);
		}catch (Exception ex) { //If there are any exceptions, catch them
			Log.e("BACKGROUND_PROC", ex.toString()); //Log the exception
		}
		return total;

	}
	
	/**
	 * Resolves a content URI to the MediaStore DATA column of its first row; returns null when the
	 * query gives no cursor.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    if(cursor==null)
	    	return null;
	    int column_index 
	        = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    String tmpStr = cursor.getString(column_index);
	    cursor.close();
	    return tmpStr;
	}

	/**
	 * Loads the user's publications into encuestas; on any error the field keeps its previous
	 * value.
	 */
	protected void inicializarEncuestas() {
		Log.d(tag,"inicializarEncuestas");
		try{
			setManejador();
			db = manejadorbd.getReadableDatabase();
			encuestas = publicacionAccesoBD.listPublicacion(db,Integer.toString(idUsr));
			manejadorbd.cerrarBasedatos(db);
		}catch(SQLiteFullException ex){
			Log.e(tag, "Bd llena,"+ex);
			manejadorbd.cerrarBasedatos(db);
		}catch(SQLiteDiskIOException ex){
			Log.e(tag, "Error acceso I/O a bd,"+ex);
			manejadorbd.cerrarBasedatos(db);
		}catch(SQLiteConstraintException ex){
			Log.e(tag, "Error constraint en bd,"+ex);
			manejadorbd.cerrarBasedatos(db);
		}catch(SQLiteDatabaseCorruptException ex){
			Log.e(tag, "Bd corupta,"+ex);
			manejadorbd.cerrarBasedatos(db);
		}catch(SQLException ex){
			Log.e(tag, "Error bd generico,"+ex);
			manejadorbd.cerrarBasedatos(db);
		}catch (Exception ex) { //If there are any exceptions, catch them
			Log.e("BACKGROUND_PROC", ex.toString()); //Log the exception
		}
	}
	
	/**
	 * Rewrites one construct of objetivo and recurses on the result until no known keyword is
	 * left. Keywords are tested on the whole string in the fixed order below, so $form references
	 * resolve before any function and the first matching branch wins. cuest is the questionnaire
	 * id whose answers are read; onItemSelected passes "-1". Queries run on the shared db, which
	 * the caller must hold open. Any Exception is logged and the text as rewritten up to that
	 * point is returned.
	 */
	public String reemplazarCondiciones(String objetivo, String cuest, Encuesta encuesta){
		Log.d("reemplazarCondiciones","reemplazarCondiciones " + objetivo+" "+cuest);
		String res = objetivo;
		try {
			if (objetivo.contains("$form")) {
				// caso $form.ider y $cuest.ider (ider,pubpr)
				int ini = objetivo.indexOf("$");
				// The token runs from the first "$" to the next space or to the end of the text;
				// if a space comes before the "$", the search restarts after it.
				int fin = objetivo.indexOf(" ");

				if (fin < ini)
					fin = objetivo.indexOf(" ", ini);
				if (fin == -1)
					fin = objetivo.length();
				String part = objetivo.substring(ini, fin);
				// part_espacio is the single space after the token, or empty at the end of the
				// text; when present it is replaced together with the token, so
				// "$form7.$cuest.12.check > 0" with a count of 3 becomes "3> 0".
				String part_espacio = "";
				if (fin + 1 <= objetivo.length())
					part_espacio = objetivo.substring(fin, fin + 1);

				// Dot fields: [0] is "$form" plus a publication ider, [1] "$cuest" or anything
				// else, [2] the pubpr key, then either [3] the kind, or [3] the pubrr and [4] the
				// kind. A token with fewer than four fields throws on index 3 and ends in the
				// final catch.
				String[] name_res_parts = part.split("\\.");

				// idencForm is the ider after "$form", for example "7" from "$form7".
				String idencForm = name_res_parts[0].replace("$form", "");
				String stridenformActivo = Integer.toString(encuesta.getIder());
				String idcuest = "";
				// A reference to another publication, with idunico set, is mapped to a
				// questionnaire: first one sharing idunico inside the publication with that ider;
				// if that gives 0 or less, the questionnaire with this idunico is read, its params
				// searched for an "idunico" key and the questionnaire with that value used.
				// Without such a key idcuest becomes "-1".
				if(!name_res_parts[0].equalsIgnoreCase("$form"+stridenformActivo) && idunico != null){
					AccesoBD accesoBD = new AccesoBD();
					int idpub_idenc = accesoBD.listarEntero(db, new String[]{idunico,idencForm}, 
							"select c.id from cuestionario c, publicacion p where c.idunico = ? and p.ider = ? and p.id = c.idpub");
					if(idpub_idenc > 0){
						idcuest = Integer.toString(idpub_idenc);
					}else{
						String params_cuest_idpub = accesoBD.listarString(db, new String[]{idunico}, 
								"select params from cuestionario c where idunico = ?");
						
						Log.d(tag, "Params cuest "+ params_cuest_idpub);
						// Params are stored as "params='k=v;k=v'"; the wrapper and quotes are
						// stripped before splitting on ";" and "=".
						String parts[] = params_cuest_idpub.replace("params='", "").replace("'", "").split("\\;");
						int idcuestu = -1;
						for(int i = 0; i < parts.length; i++){
							String p = parts[i];
							String[] kv = p.split("\\=");
							if(kv[0].equalsIgnoreCase("idunico")){
								idcuestu = accesoBD.listarEntero(db, new String[] {kv[1]},
										"select id from cuestionario c where idunico = ?");
								Log.d(tag, "select id from cuestionario c where idunico = " + kv[1]);
								break;
							}
						}
						idcuest = Integer.toString(idcuestu); 
					}
				}else{
					// Same publication as the running survey, or no idunico: the caller's cuest is
					// used.
					idcuest = cuest;
				}				
				// Five or more fields: answers are matched by both pubpr ([2]) and pubrr ([3]),
				// and the kind is field [4].
				if (name_res_parts.length > 4) {
					// check substitutes the number of cr rows of idcuest joined to catalog entries
					// with that pubpr and pubrr; a reference whose field [1] is not "$cuest"
					// becomes "0".
					if (name_res_parts[4].equalsIgnoreCase("check")) {
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
							AccesoBD accesoBD = new AccesoBD();
							int vali = accesoBD
									.listarEntero(
											db,
											new String[] { idcuest,name_res_parts[2],name_res_parts[3] },
											"select count(c.id) from cr c, catalogos cat where c.idc = ?" +
											" and c.idcat = cat.id and cat.pubpr = ? and cat.pubrr = ?");
							if (part_espacio.equalsIgnoreCase(" "))
								res = objetivo.replace(part + part_espacio,
										Integer.toString(vali));
							else
								res = objetivo.replace(part,
										Integer.toString(vali));
						} else {
							Log.d("reemplazarCondiciones",
									"NO Respondido");
							res = objetivo.replace(part, "0");
						}
					} else if (name_res_parts[4].equalsIgnoreCase("input")) {
						// input substitutes the stored answer text, or an empty string when there
						// is none or field [1] is not "$cuest".
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
							AccesoBD accesoBD = new AccesoBD();
							String valor = accesoBD
									.listarString(
											db,
											new String[] { idcuest,name_res_parts[2],name_res_parts[3] },
											"select c.valor from cr c, catalogos cat where c.idc = ?"+
											" and c.idcat = cat.id and cat.pubpr = ? and cat.pubrr = ?");
							Log.d(tag,
									"Replace select c.valor from cr c, catalogos cat where c.idc = "
											+ idcuest
											+ " and c.idcat = cat.id and cat.pubpr = "
											+ name_res_parts[2]
											+ " and cat.pubrr = "
											+ name_res_parts[3]);
							Log.d(tag, "Replace " + part + " por " + valor);
							// Only a non-null value also consumes the trailing space; the fallback
							// replaces the bare token.
							if (valor != null) {
								if (part_espacio.equalsIgnoreCase(" "))
									res = objetivo.replace(
											part + part_espacio, valor);
								else
									res = objetivo.replace(part, valor);
							} else
								res = objetivo.replace(part, "");
						} else {
							Log.d("reemplazarCondiciones",
									"NO Respondido");
							res = objetivo.replace(part, "");
						}
					} else if (name_res_parts[4].equalsIgnoreCase("value")) {
						// value substitutes the stored answer value, with "-1" when it is missing
						// or field [1] is not "$cuest".
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
							AccesoBD accesoBD = new AccesoBD();
							String valor = accesoBD
									.listarString(
											db,
											new String[] { idcuest,name_res_parts[2],name_res_parts[3] },
											"select c.valor from cr c, catalogos cat where c.idc = ?" +
											" and c.idcat = cat.id and cat.pubpr = ? and cat.pubrr = ?");
							Log.d(tag,
									"Replace select c.valor from cr c, catalogos cat where c.idc = "
											+ idcuest
											+ " and c.idcat = cat.id and cat.pubpr = "
											+ name_res_parts[2]
											+ " and cat.pubrr = "
											+ name_res_parts[3]);
							Log.d(tag, "Replace " + part + " por " + valor);
							if (valor != null) {
								if (part_espacio.equalsIgnoreCase(" "))
									res = objetivo.replace(
											part + part_espacio, valor);
								else
									res = objetivo.replace(part, valor);
							} else
								res = objetivo.replace(part, "-1");
						} else {
							Log.d("reemplazarCondiciones",
									"NO Respondido");
							res = objetivo.replace(part, "-1");
						}
					} else if (name_res_parts[4].equalsIgnoreCase("label")) {
						// label reads cat.texto of the answered catalog entry instead of the
						// answer value, with "-1" as fallback.
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
							AccesoBD accesoBD = new AccesoBD();
							String valor = accesoBD
									.listarString(
											db,
											new String[] { idcuest,name_res_parts[2],name_res_parts[3] },
											"select cat.texto from cr c, catalogos cat where c.idc = ?"+
											" and c.idcat = cat.id and cat.pubpr = ? and cat.pubrr = ?");
							Log.d(tag,
									"Replace select c.valor from cr c, catalogos cat where c.idc = "
											+ idcuest
											+ " and c.idcat = cat.id and cat.pubpr = "
											+ name_res_parts[2]
											+ " and cat.pubrr = "
											+ name_res_parts[3]);
							Log.d(tag, "Replace " + part + " por " + valor);
							if (valor != null) {
								if (part_espacio.equalsIgnoreCase(" "))
									res = objetivo.replace(
											part + part_espacio, valor);
								else
									res = objetivo.replace(part, valor);
							} else
								res = objetivo.replace(part, "-1");
						} else {
							Log.d("reemplazarCondiciones",
									"NO Respondido");
							res = objetivo.replace(part, "-1");
						}
					} else if (name_res_parts[4].equalsIgnoreCase("order")) {
						// order reads cat.orden of the answered entry as an integer; only a
						// non-$cuest reference gives "-1".
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
							AccesoBD accesoBD = new AccesoBD();
							int vali = accesoBD
									.listarEntero(
											db,
											new String[] { idcuest,name_res_parts[2],name_res_parts[3] },
											"select cat.orden from cr c, catalogos cat where c.idc = ?"+
											" and c.idcat = cat.id and cat.pubpr = ? and cat.pubrr = ?");
							Log.d(tag,
									"Replace select c.valor from cr c, catalogos cat where c.idc = "
											+ idcuest
											+ " and c.idcat = cat.id and cat.pubpr = "
											+ name_res_parts[2]
											+ " and cat.pubrr = "
											+ name_res_parts[3]);
							Log.d(tag, "Replace " + part + " por " + vali);
							if (part_espacio.equalsIgnoreCase(" "))
								res = objetivo.replace(part + part_espacio,
										Integer.toString(vali));
							else
								res = objetivo.replace(part,
										Integer.toString(vali));
						} else {
							Log.d("reemplazarCondiciones",
									"NO Respondido");
							res = objetivo.replace(part, "-1");
						}
					}
				} else {
					// Four fields: answers are matched by pubpr only and the kind is field [3].
					// check gives the number of answer rows for the question, so two stored rows
					// yield "2".
					if (name_res_parts[3].equalsIgnoreCase("check")) {
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
								AccesoBD accesoBD = new AccesoBD();
								int vali = accesoBD
										.listarEntero(
												db,
												new String[] {
														idcuest,
														name_res_parts[2] },
												"select count(c.id) from cr c, catalogos cat where c.idc = ? and c.idcat = cat.id and cat.pubpr = ?");
								Log.d(tag,
										"Replace select c.valor from cr c, catalogos cat where c.idc = "
												+ idcuest
												+ " and c.idcat = cat.id and cat.pubpr = "
												+ name_res_parts[2]);
								Log.d(tag, "Replace " + part + " por " + vali);
								if (part_espacio.equalsIgnoreCase(" "))
									res = objetivo.replace(part + part_espacio,
											Integer.toString(vali));
								else
									res = objetivo.replace(part,
											Integer.toString(vali));
							} else {
								Log.d("reemplazarCondiciones",
										"NO Respondido");
								res = objetivo.replace(part, "-1");
							}
					} else if (name_res_parts[3].equalsIgnoreCase("value")) {
						// value substitutes the single stored value, or "-1".
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
								AccesoBD accesoBD = new AccesoBD();
								String valor = accesoBD
										.listarString(
												db,
												new String[] {
														idcuest,
														name_res_parts[2] },
												"select c.valor from cr c, catalogos cat where c.idc = ? and c.idcat = cat.id and cat.pubpr = ?");
								Log.d(tag,
										"Replace select c.valor from cr c, catalogos cat where c.idc = "
												+ idcuest
												+ " and c.idcat = cat.id and cat.pubpr = "
												+ name_res_parts[2]);
								Log.d(tag, "Replace " + part + " por " + valor);
								if (valor != null) {
									if (part_espacio.equalsIgnoreCase(" "))
										res = objetivo.replace(part
												+ part_espacio, valor);
									else
										res = objetivo.replace(part, valor);
								} else
									res = objetivo.replace(part, "-1");
							} else {
								Log.d("reemplazarCondiciones",
										"NO Respondido");
								res = objetivo.replace(part, "-1");
							}
					} else if (name_res_parts[3].equalsIgnoreCase("input")) {
						// input may have several rows; they are joined with "#," (rows "a" and "b"
						// give "a#,b"), the list separator that the #-functions below split on. An
						// empty list gives an empty string, a null list "-1".
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
								AccesoBD accesoBD = new AccesoBD();
								List<String> valores = accesoBD
										.listarStrings(
												db,
												new String[] {
														idcuest,
														name_res_parts[2] },
												"select c.valor from cr c, catalogos cat where c.idc = ? and c.idcat = cat.id and cat.pubpr = ?");
								Log.d(tag,
										"Replace select c.valor from cr c, catalogos cat where c.idc = "
												+ idcuest
												+ " and c.idcat = cat.id and cat.pubpr = "
												+ name_res_parts[2]);
								Log.d(tag, "Replace " + part + " por "
										+ valores);
								String valor = "";
								if (valores != null) {
									for (int i = 0; i < valores.size(); i++)
										if (i == 0)
											valor = valores.get(i);
										else
											valor = valor + "#,"
													+ valores.get(i);

									if (part_espacio.equalsIgnoreCase(" "))
										res = objetivo.replace(part
												+ part_espacio, valor);
									else
										res = objetivo.replace(part, valor);
								} else
									res = objetivo.replace(part, "-1");
							} else {
								Log.d("reemplazarCondiciones",
										"NO Respondido");
								res = objetivo.replace(part, "-1");
							}
					} else if (name_res_parts[3].equalsIgnoreCase("label")) {
						// label here lists catalog texts of the question in the publication whose
						// ider is idencForm, skipping entries with ddtipoe 15, rather than reading
						// answers; the texts are joined with "#,".
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
								AccesoBD accesoBD = new AccesoBD();
								List<String> valores = accesoBD
										.listarStrings(
												db,
												new String[] {
														idencForm,
														name_res_parts[2] },
												"select cat.texto from catalogos cat, publicacion p where p.ider = ?" +
												" and cat.idp = p.id  and cat.pubpr = ? and cat.ddtipoe != 15");
								Log.d(tag, "Replace " + part + " por "
										+ valores);
								if (valores != null) {
									String valor = "";
									for (int i = 0; i < valores.size(); i++) {
										if (i == 0)
											valor = valores.get(i);
										else
											valor = valor + "#,"
													+ valores.get(i);
									}

									if (part_espacio.equalsIgnoreCase(" "))
										res = objetivo.replace(part
												+ part_espacio, valor);
									else
										res = objetivo.replace(part, valor);
								} else
									res = objetivo.replace(part, "");
							} else {
								Log.d("reemplazarCondiciones",
										"NO Respondido");
								res = objetivo.replace(part, "");
							}
					} else if (name_res_parts[3].equalsIgnoreCase("order")) {
						// order is resolved even without "$cuest": the catalog orders of the
						// question for the running survey's id, joined with "#,", or "-1" for a
						// null list.
						AccesoBD accesoBD = new AccesoBD();
						List<Integer> valores = accesoBD
								.listarEnteros(
										db,
										new String[] {
												Integer.toString(encuesta.getId()),
												name_res_parts[2] },
										"select cat.orden from catalogos cat, formulario p where p.ider = ?" +
										" and cat.idp = p.id  and cat.pubpr = ? and cat.ddtipoe != 15");
						Log.d(tag,
								"Replace select cat.texto from catalogos cat where cat.idp = "
										+ encuesta.getId()
										+ " and cat.ddtipoe != 15 and cat.pubpr = "
										+ name_res_parts[2]);
						Log.d(tag, "Replace " + part + " por " + valores);
						if (valores != null) {
							String valor = "";
							for (int i = 0; i < valores.size(); i++) {
								if (i == 0)
									valor = Integer.toString(valores.get(i));
								else
									valor = valor
											+ "#,"
											+ Integer
													.toString(valores.get(i));
							}

							if (part_espacio.equalsIgnoreCase(" "))
								res = objetivo.replace(part + part_espacio,
										valor);
							else
								res = objetivo.replace(part, valor);
						} else
							res = objetivo.replace(part, "-1");
					} else if (name_res_parts[3]
							.equalsIgnoreCase("valueAnswerSimpleCheck")) {
						// The AnswerSimpleCheck kinds read one row: value and input give c.valor,
						// label gives cat.texto and order gives cat.orden. A missing row gives
						// "-1" for value and an empty string for the other three.
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
							AccesoBD accesoBD = new AccesoBD();
							String valor = accesoBD
									.listarString(
											db,
											new String[] { idcuest,name_res_parts[2] },
											"select c.valor from cr c, catalogos cat where c.idc = ?" +
											" and c.idcat = cat.id and cat.pubpr = ?");
							Log.d(tag,
									"Replace select c.valor from cr c, catalogos cat where c.idc = "
											+ idcuest
											+ " and c.idcat = cat.id and cat.pubpr = "
											+ name_res_parts[2]);
							Log.d(tag, "Replace " + part + " por " + valor);
							if (valor != null) {
								if (part_espacio.equalsIgnoreCase(" "))
									res = objetivo.replace(part + part_espacio,
											valor);
								else
									res = objetivo.replace(part, valor);
							} else
								res = objetivo.replace(part, "-1");
						} else {
							Log.d("reemplazarCondiciones",
									"NO Respondido");
							res = objetivo.replace(part, "-1");
						}
					} else if (name_res_parts[3]
							.equalsIgnoreCase("inputAnswerSimpleCheck")) {
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
							AccesoBD accesoBD = new AccesoBD();
							String valor = accesoBD
									.listarString(
											db,
											new String[] { idcuest,name_res_parts[2] },
											"select c.valor from cr c, catalogos cat where c.idc = ?" +
											" and c.idcat = cat.id and cat.pubpr = ?");
							Log.d(tag,
									"Replace select c.valor from cr c, catalogos cat where c.idc = "
											+ idcuest
											+ " and c.idcat = cat.id and cat.pubpr = "
											+ name_res_parts[2]);
							Log.d(tag, "Replace " + part + " por " + valor);
							if (valor != null) {
								if (part_espacio.equalsIgnoreCase(" "))
									res = objetivo.replace(part + part_espacio,
											valor);
								else
									res = objetivo.replace(part, valor);
							} else
								res = objetivo.replace(part, "");
						} else {
							Log.d("reemplazarCondiciones",
									"NO Respondido");
							res = objetivo.replace(part, "");
						}
					} else if (name_res_parts[3]
							.equalsIgnoreCase("labelAnswerSimpleCheck")) {
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
							AccesoBD accesoBD = new AccesoBD();
							String valor = accesoBD
									.listarString(
											db,
											new String[] { idcuest,name_res_parts[2] },
											"select cat.texto from cr c, catalogos cat where c.idc = ?" +
											" and c.idcat = cat.id and cat.pubpr = ?");
							Log.d(tag,
									"Replace select cat.texto from cr c, catalogos cat where c.idc = "
											+ idcuest
											+ " and c.idcat = cat.id and cat.pubpr = "
											+ name_res_parts[2]);
							Log.d(tag, "Replace " + part + " por " + valor);
							if (valor != null) {
								if (part_espacio.equalsIgnoreCase(" "))
									res = objetivo.replace(part + part_espacio,
											valor);
								else
									res = objetivo.replace(part, valor);
							} else
								res = objetivo.replace(part, "");
						} else {
							Log.d("reemplazarCondiciones",
									"NO Respondido");
							res = objetivo.replace(part, "");
						}
					} else if (name_res_parts[3]
							.equalsIgnoreCase("orderAnswerSimpleCheck")) {
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
							AccesoBD accesoBD = new AccesoBD();
							String valor = accesoBD
									.listarString(
											db,
											new String[] { idcuest,name_res_parts[2] },
											"select cat.orden from cr c, catalogos cat where c.idc = ?" +
											" and c.idcat = cat.id and cat.pubpr = ?");
							Log.d(tag,
									"Replace select cat.orden from cr c, catalogos cat where c.idc = "
											+ idcuest
											+ " and c.idcat = cat.id and cat.pubpr = "
											+ name_res_parts[2]);
							Log.d(tag, "Replace " + part + " por " + valor);
							if (valor != null) {
								if (part_espacio.equalsIgnoreCase(" "))
									res = objetivo.replace(part + part_espacio,
											valor);
								else
									res = objetivo.replace(part, valor);
							} else
								res = objetivo.replace(part, "");
						} else {
							Log.d("reemplazarCondiciones",
									"NO Respondido");
							res = objetivo.replace(part, "");
						}
					} else if (name_res_parts[3]
							.equalsIgnoreCase("inputAnswerListCheck")) {
						// The AnswerListCheck kinds read every row and join them with "#,": input
						// gives values, label texts and order catalog orders; a null list or a
						// non-$cuest reference gives "-1".
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
							AccesoBD accesoBD = new AccesoBD();
							List<String> valores = accesoBD
									.listarStrings(
											db,
											new String[] { idcuest,name_res_parts[2] },
											"select c.valor from cr c, catalogos cat where c.idc = ?" +
											" and c.idcat = cat.id and cat.pubpr = ?");
							Log.d(tag,
									"Replace select c.valor from cr c, catalogos cat where c.idc = "
											+ idcuest
											+ " and c.idcat = cat.id and cat.pubpr = "
											+ name_res_parts[2]);
							Log.d(tag, "Replace " + part + " por " + valores);
							if (valores != null) {
								String valor = "";
								for (int i = 0; i < valores.size(); i++) {
									if (i == 0)
										valor = valores.get(i);
									else
										valor = valor + "#," + valores.get(i);
								}

								if (part_espacio.equalsIgnoreCase(" "))
									res = objetivo.replace(part + part_espacio,
											valor);
								else
									res = objetivo.replace(part, valor);
							} else
								res = objetivo.replace(part, "-1");
						} else {
							Log.d("reemplazarCondiciones",
									"NO Respondido");
							res = objetivo.replace(part, "-1");

						}
					} else if (name_res_parts[3]
							.equalsIgnoreCase("labelAnswerListCheck")) {
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
							AccesoBD accesoBD = new AccesoBD();
							List<String> valores = accesoBD
									.listarStrings(
											db,
											new String[] { idcuest,name_res_parts[2] },
											"select cat.texto from cr c, catalogos cat where c.idc = ?" +
											" and c.idcat = cat.id and cat.pubpr = ?");
							Log.d(tag,
									"Replace select cat.texto from cr c, catalogos cat where c.idc = "
											+ idcuest
											+ " and c.idcat = cat.id and cat.pubpr = "
											+ name_res_parts[2]);
							Log.d(tag, "Replace " + part + " por " + valores);
							if (valores != null) {
								String valor = "";
								for (int i = 0; i < valores.size(); i++)
									if (i == 0)
										valor = valores.get(i);
									else
										valor = valor + "#," + valores.get(i);

								if (part_espacio.equalsIgnoreCase(" "))
									res = objetivo.replace(part + part_espacio,
											valor);
								else
									res = objetivo.replace(part, valor);
							} else
								res = objetivo.replace(part, "-1");
						} else {
							Log.d("reemplazarCondiciones",
									"NO Respondido");
							res = objetivo.replace(part, "-1");
						}
					} else if (name_res_parts[3]
							.equalsIgnoreCase("orderAnswerListCheck")) {
						if (name_res_parts[1].equalsIgnoreCase("$cuest")) {
							AccesoBD accesoBD = new AccesoBD();
							List<String> valores = accesoBD
									.listarStrings(
											db,
											new String[] { idcuest,name_res_parts[2] },
											"select cat.orden from cr c, catalogos cat where c.idc = ?" +
											" and c.idcat = cat.id and cat.pubpr = ?");
							Log.d(tag,
									"Replace select cat.orden from cr c, catalogos cat where c.idc = "
											+ idcuest
											+ " and c.idcat = cat.id and cat.pubpr = "
											+ name_res_parts[2]);
							Log.d(tag, "Replace " + part + " por " + valores);
							if (valores != null) {
								String valor = "";
								for (int i = 0; i < valores.size(); i++)
									if (i == 0)
										valor = valores.get(i);
									else
										valor = valor + "#," + valores.get(i);

								if (part_espacio.equalsIgnoreCase(" "))
									res = objetivo.replace(part + part_espacio,
											valor);
								else
									res = objetivo.replace(part, valor);
							} else
								res = objetivo.replace(part, "-1");
						} else {
							Log.d("reemplazarCondiciones",
									"NO Respondido");
							res = objetivo.replace(part, "-1");

						}
					}
				}
				// Recursion carries the resolved idcuest, so the next token that names the running
				// survey reuses it.
				res = reemplazarCondiciones(res,idcuest,encuesta);
			} else if (objetivo.contains("random")) {
				// random(a,b): both bounds are parsed as integers and the call is replaced by the
				// integer Utilidades.getRandom returns for them; the call ends at the first ")" of
				// the whole text.
				String sintax = "random(";
				int ini = objetivo.indexOf(sintax);
				int fin = objetivo.indexOf(")");
				String group = objetivo.substring(ini+sintax.length(), fin);
				
				String[] specs = group.split("\\,");
				
				int n0 = Integer.parseInt(specs[0].trim()), n1 = Integer.parseInt(specs[1].trim());
				
				Utilidades u = new Utilidades();
				
				int indexRandom = u.getRandom(n0, n1);
				
				res = objetivo.replace(sintax+group+")",Integer.toString(indexRandom));
				res = reemplazarCondiciones(res,cuest,encuesta);
			} else if (objetivo.contains("paramin(")) {
				// paramin(name): the value of key name in the survey's params, matched ignoring
				// case; the last matching pair wins and "-1" is used when none matches. With
				// params "params='zona=3;tipo=A'", "paramin(zona) > 2" becomes "3 > 2".
				String sintax = "paramin(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf(")",ini);
				Log.d("Conds","paramin ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				String paramsEncuesta = encuesta.getParams();
				String valor = "-1";
				
				String parametrosEncuesta = paramsEncuesta.replace("params='", "")
						.replace("'", "");
				String parts[] = parametrosEncuesta.split("\\;");
				for(String p : parts){
					Log.d(tag,"Param "+p+" rango "+rango);
					String[] kv = p.split("\\=");
					if(kv.length>1&&kv[0].equalsIgnoreCase(rango)){
						valor = kv[1];
						Log.d(tag,"Param valor "+valor);
					}
				}
				Log.d(tag,"Paramin Valor: "+ valor);
				res = objetivo.replace(sintax + rango + ")", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);
			}else if(objetivo.contains("paramin#")){
				// #-delimited spelling of the same params lookup, again defaulting to "-1".
				String sintax = "paramin#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf(")",ini);
				Log.d("Conds","paramin# ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				String paramsEncuesta = encuesta.getParams();
				String valor = "-1";
				
				String parametrosEncuesta = paramsEncuesta.replace("params='", "")
						.replace("'", "");
				String parts[] = parametrosEncuesta.split("\\;");
				for(String p : parts){
					Log.d(tag,"paramin# Param "+p+" rango "+rango);
					String[] kv = p.split("\\=");
					if(kv.length>1&&kv[0].equalsIgnoreCase(rango)){
						valor = kv[1];
						Log.d(tag,"paramin# Param valor "+valor);
					}
				}
				Log.d(tag,"paramin# Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res,cuest,encuesta);
			} else if(objetivo.contains("compare(")){
				// compare(a,b): "1" when the first two parts match after trimming, ignoring case,
				// otherwise "0"; compare(abc, ABC) gives "1".
				String sintax = "compare(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf(")");
				Log.d("Conds","compare ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				
				String[] parties = rango.split("\\,");

				String valor = "0";

				if(parties[0].trim().equalsIgnoreCase(parties[1].trim()))
					valor = "1";
				Log.d(tag,"compare("+ rango + ") Valor: "+ valor);
				res = objetivo.replace(sintax + rango + ")", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			} else if(objetivo.contains("compare#")){
				// compare#(a#,b#): same test with "#," as separator, so the parts may hold plain
				// commas.
				String sintax = "compare#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","compare ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				
				String[] parties = rango.split("\\#\\,");

				String valor = "0";

				if(parties[0].trim().equalsIgnoreCase(parties[1].trim()))
					valor = "1";
				Log.d(tag,"compare#("+ rango + "#) Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			} else if(objetivo.contains("concat(")){
				// concat(...): parts are joined with no separator; a part ending in two or more
				// spaces is trimmed and gets one space, while a single trailing space is kept as
				// is. concat(Hola  ,mundo) gives "Hola mundo".
				String sintax = "concat(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf(")");
				Log.d("Conds","concat ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","concat:"+rango);
				String[] parties = rango.split("\\,");
				
				String valor = "";
				
				for(int i = 0; i < parties.length; i++){
					int k = parties[i].length() - 1;
					int espacios = 0;
					// k > 0 stops before index 0, so the first character of a part is never
					// counted as a trailing space.
					while(k > 0 && parties[i].charAt(k) == ' '){
						espacios++;
						k--;
					}
					if(espacios > 1)
						parties[i] = parties[i].trim() + " ";
					else
						parties[i] = parties[i];
					valor += parties[i];
				}
				
				Log.d(tag,"concat Valor: "+ valor);
				res = objetivo.replace(sintax + rango + ")", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			} else if(objetivo.contains("concat#")){
				// concat#: same joining, with "#," separating the parts.
				String sintax = "concat#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","concat ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","concat:"+rango);
				String[] parties = rango.split("\\#\\,");
				
				String valor = "";
				
				for(int i = 0; i < parties.length; i++){
					int k = parties[i].length() - 1;
					int espacios = 0;
					while(k > 0 && parties[i].charAt(k) == ' '){
						espacios++;
						k--;
					}
					if(espacios > 1)
						parties[i] = parties[i].trim() + " ";
					else
						parties[i] = parties[i];
					valor += parties[i];
				}
				
				Log.d(tag,"concat Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			} else if(objetivo.contains("contains(")){
				// contains(x1,...,xn,t): "1" when t equals one of the earlier parts ignoring case
				// but not spaces, else "0"; contains(2,5,5) gives "1", while contains(2, 5,5)
				// gives "0" because of the space.
				String sintax = "contains(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf(")");
				Log.d("Conds","contains ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","contains:"+rango);
				
				String valor = "0";
				
				String[] parties = rango.split("\\,");
				
				for(int i = 0; i < parties.length - 1; i++){
					Log.d(tag,parties[parties.length - 1]+".contains("+ parties[i] + ")");
					if(parties[parties.length - 1].equalsIgnoreCase(parties[i])){
						valor = "1";
						break;
					}
				}
				
				Log.d(tag,"contains Valor: "+ valor);
				res = objetivo.replace(sintax + rango + ")", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			}else if(objetivo.contains("contains#")){
				// contains#: same membership test with "#," separators, the form that matches
				// lists produced by the $form kinds.
				String sintax = "contains#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","contains ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","contains:"+rango);
				
				String valor = "0";
				
				String[] parties = rango.split("\\#\\,");
				
				for(int i = 0; i < parties.length - 1; i++){
					Log.d(tag,parties[parties.length - 1]+".contains#("+ parties[i] + "#)");
					if(parties[parties.length - 1].equalsIgnoreCase(parties[i])){
						valor = "1";
						break;
					}
				}
				
				Log.d(tag,"contains Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			} else if(objetivo.contains("find(")){
				// find(x1,...,xn,t): "1" when one earlier part contains t as a case-sensitive
				// substring; find(abcd,bc) gives "1".
				String sintax = "find(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf(")");
				Log.d("Conds","find ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","find:"+rango);
				
				String valor = "0";
				
				String[] parties = rango.split("\\,");
				
				for(int i = 0; i < parties.length - 1; i++){
					Log.d(tag,parties[parties.length - 1]+".find("+ parties[i] + ")");
					if(parties[i].contains(parties[parties.length - 1])){
						valor = "1";
						break;
					}
				}
				
				Log.d(tag,"find Valor: "+ valor);
				res = objetivo.replace(sintax + rango + ")", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			}else if(objetivo.contains("find#")){
				// find#: same substring search with "#," separators.
				String sintax = "find#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","find ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","find:"+rango);
				
				String valor = "0";
				
				String[] parties = rango.split("\\#\\,");
				
				for(int i = 0; i < parties.length - 1; i++){
					Log.d(tag,parties[parties.length - 1]+".find#("+ parties[i] + "#)");
					if(parties[i].contains(parties[parties.length - 1]) ){
						valor = "1";
						break;
					}
				}
				
				Log.d(tag,"find Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			} else if(objetivo.contains("eval")){
				// eval#(expr#): expr is evaluated by evalCondicionEval as an SQLite expression, so
				// eval#(3 > 2#) becomes "1" and eval#(2+2#) becomes "4".
				String sintax = "eval#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","eval ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","eval:"+rango);
				
				String valor = evalCondicionEval(rango);
				
				Log.d(tag,"eval Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			}else if(objetivo.contains("getDay#")){ //getDay#(parties)
				// getDay#(date#): the date is parsed with pattern "yyyy-MM-dd hh:mm" and replaced
				// by its day of month; an empty argument gives an empty string, and a parse
				// failure throws into the final catch.
				String sintax = "getDay#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","getDay ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","getDay:"+rango);
				
				String valor = "";
				
				if(rango != null && rango.length() > 0){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm"); 
					Date date = sdf.parse(rango);
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					
					valor = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
				}
				
				Log.d(tag,"getDay Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			}else if(objetivo.contains("getDayWeek#")){ //getDayWeek#(parties)
				// getDayWeek#: the weekday name in the device's default locale.
				String sintax = "getDayWeek#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","getDayWeek ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","getDayWeek:"+rango);
				
				String valor = "";
				
				if(rango != null && rango.length() > 0){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm"); 
					Date date = sdf.parse(rango);
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					valor = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
				}
				
				Log.d(tag,"getDayWeek Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			}else if(objetivo.contains("getMonth#")){ //getMonth#(parties)
				// getMonth#: Calendar.MONTH counts from 0, hence the +1 so that January gives "1".
				String sintax = "getMonth#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","getMonth ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","getMonth:"+rango);
				
				String valor = "";
				
				if(rango != null && rango.length() > 0){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm"); 
					Date date = sdf.parse(rango);
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					
					valor = Integer.toString(cal.get(Calendar.MONTH) + 1);
				}
				
				Log.d(tag,"getMonth Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			}else if(objetivo.contains("getMonthName#")){ //getMonthName#(parties)
				// getMonthName#: the full month name in the default locale.
				String sintax = "getMonthName#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","getMonthName ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","getMonthName:"+rango);
				
				String valor = "";
				
				if(rango != null && rango.length() > 0){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm"); 
					Date date = sdf.parse(rango);
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					valor = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
				}
				
				Log.d(tag,"getMonthName Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			}else if(objetivo.contains("getYear#")){ //getYear#(parties)
				// getYear#: the year field as a number.
				String sintax = "getYear#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","getYear ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","getYear:"+rango);
				
				String valor = "";
				
				if(rango != null && rango.length() > 0){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm"); 
					Date date = sdf.parse(rango);
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					valor = Integer.toString(cal.get(Calendar.YEAR));
				}
				
				Log.d(tag,"getYear Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			}else if(objetivo.contains("add#")){ //add#(parties)
				// add#(A@,B): the "@,"-separated fields are concatenated as text with nothing
				// between them; add#(a#,b@,#,c#) gives "a#,b#,c".
				String sintax = "add#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","add ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","add:"+rango);
				
				String valor = "";
				
				if(rango != null && rango.length() > 0){
					String[] campos = rango.split("\\@\\,");
					
					for(int i = 0; i < campos.length; i++)
						valor += campos[i];
				}
				
				Log.d(tag,"add Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			}else if(objetivo.contains("delete#")){ //delete#(parties)
				// delete#(R@,L): every item of list R is removed from list L (both "#,"-separated)
				// and the rest is rejoined; delete#(b@,a#,b#,c#) gives "a#,c". Fewer than two
				// fields gives an empty string.
				String sintax = "delete#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","delete ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","delete:"+rango);
				
				String valor = "";
				
				if(rango != null && rango.length() > 0){
					String[] campos = rango.split("\\@\\,");
					
					if(campos.length > 1){
						List<String> listato_borrar = new ArrayList<String>(Arrays.asList(campos[0].split("\\#\\,")));
						List<String> listato_result = new ArrayList<String>(Arrays.asList(campos[1].split("\\#\\,")));
						listato_result.removeAll(listato_borrar);
						for(int i = 0; i < listato_result.size(); i++)
							if(i == 0)
								valor = listato_result.get(i);
							else
								valor += "#,"+listato_result.get(i);
					}
				}
				
				Log.d(tag,"delete Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			}else if(objetivo.contains("locatedOnList#")){ //locatedOnList#(parties)
				// locatedOnList#(i@,L): item at zero-based index i of L, or an empty string when i
				// is past the end; locatedOnList#(1@,a#,b#,c#) gives "b".
				String sintax = "locatedOnList#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","locatedOnList ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","locatedOnList:"+rango);
				
				String valor = "";
				
				if(rango != null && rango.length() > 0){
					String[] campos = rango.split("\\@\\,");
					
					if(campos.length > 1){
						List<String> listato_localize = new ArrayList<String>(Arrays.asList(campos[1].split("\\#\\,")));
						int index = Integer.parseInt(campos[0].trim());
						if(listato_localize.size() > index)
							valor = listato_localize.get(index);
					}
				}
				
				Log.d(tag,"locatedOnList Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			}else if(objetivo.contains("listPosition#")){ //listPosition#(parties)
				// listPosition#(x@,L): zero-based index of the last item equal to the trimmed x,
				// case-sensitive, or "-1" when absent; listPosition#(b@,a#,b#,b#) gives "2".
				String sintax = "listPosition#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","listPosition ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","listPosition:"+rango);
				
				String valor = "";
				
				if(rango != null && rango.length() > 0){
					String[] campos = rango.split("\\@\\,");
					
					if(campos.length > 1){
						List<String> listato = new ArrayList<String>(Arrays.asList(campos[1].split("\\#\\,")));
						int index = listato.lastIndexOf(campos[0].trim());
						valor = Integer.toString(index);
					}
				}
				
				Log.d(tag,"listPosition Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			}else if(objetivo.contains("listCopy#")){ //listCopy#(parties)
				// listCopy# has two shapes. With four or more fields and "select" first, field [2]
				// is a "#,"-list of indices into list [3] and the picked items are rejoined, while
				// field [1] is not read; listCopy#(select@,x@,2#,0@,a#,b#,c#) gives "c#,a". Index
				// positions are used only while below the list size.
				String sintax = "listCopy#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","listCopy ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","listCopy:"+rango);
				
				String valor = "";
				
				if(rango != null && rango.length() > 0){
					String[] campos = rango.split("\\@\\,");
					
					if(campos.length > 3){
						if(campos[0].equalsIgnoreCase("select")){
							List<String> listato = new ArrayList<String>(Arrays.asList(campos[3].split("\\#\\,")));
							List<String> select0 = new ArrayList<String>(Arrays.asList(campos[2].split("\\#\\,")));
							for(int i = 0; i < select0.size(); i++)
								if(i < listato.size())
									if(i == 0)
										valor = listato.get(Integer.parseInt(select0.get(i).trim()));
									else
										valor += "#,"+listato.get(Integer.parseInt(select0.get(i).trim()));
						}
						
					}else if(campos.length > 2){
						// With exactly three fields and "rand" first, field [1] is the count
						// passed to getDistintosRandoms over the list's index range, and the items
						// at the returned indices are joined with "#,".
						if(campos[0].equalsIgnoreCase("rand")){
							List<String> listato = new ArrayList<String>(Arrays.asList(campos[2].split("\\#\\,")));
							
							Utilidades u = new Utilidades();
							List<Integer> aleatorios = u.getDistintosRandoms(0, listato.size() - 1, Integer.parseInt(campos[1].trim()));
							
							for(int i = 0; i < aleatorios.size(); i++){
								if(i == 0)
									valor = listato.get(aleatorios.get(i));
								else
									valor += "#,"+listato.get(aleatorios.get(i));
							}
						}
					}
				}
				
				Log.d(tag,"listCopy Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
				
			}else if(objetivo.contains("listCopyEx#")){ //listCopyEx#(parties)
				// listCopyEx#(n@,E@,L): items of L at the indices getDistintosRandomsEx returns
				// for count n, with the "#,"-list E of integer indices passed as exclusions.
				String sintax = "listCopyEx#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","listCopyEx ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","listCopyEx:"+rango);
				
				String valor = "";
				
				if(rango != null && rango.length() > 0){
					String[] campos = rango.split("\\@\\,");
					
					if(campos.length > 2){
						
						int cn = Integer.parseInt(campos[0].trim()); 
						
						Utilidades u = new Utilidades();
						List<String> listato = new ArrayList<String>(Arrays.asList(campos[2].split("\\#\\,")));
						List<String> excepcion = new ArrayList<String>(Arrays.asList(campos[1].split("\\#\\,")));
						List<Integer> excepcion_int = new ArrayList<Integer>();
						List<Integer> aleatorios = new ArrayList<Integer>();
						for(int i = 0; i < excepcion.size(); i++)
							excepcion_int.add(Integer.parseInt(excepcion.get(i).trim()));
							
							
						aleatorios = u.getDistintosRandomsEx(0, listato.size() - 1, cn, excepcion_int);
						
						for(int i = 0; i < aleatorios.size(); i++){
							if(i == 0)
								valor = listato.get(aleatorios.get(i));
							else
								valor += "#,"+listato.get(aleatorios.get(i));
						}
					}
				}
				
				Log.d(tag,"listCopyEx Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
				
			}else if(objetivo.contains("getValue#")){ //getValue#(parties)
				// getValue#(L): the item of L at the index getRandom(0, size-1) returns.
				String sintax = "getValue#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","getValue ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","getValue:"+rango);
				
				String valor = "";
				
				if(rango != null && rango.length() > 0){
					Utilidades u = new Utilidades();
					List<String> listato = new ArrayList<String>(Arrays.asList(rango.split("\\#\\,")));
					valor = listato.get(u.getRandom(0, listato.size() - 1));
				}
				
				Log.d(tag,"getValue Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
			}else if(objetivo.contains("getValueEx#")){ // getValueEx#(parties)
				// getValueEx#(E@,L): the items of E are turned into their indices in L (-1 when
				// absent) and passed as exclusions to getDistintosRandomsEx for a single index;
				// the item there is the result, or an empty string when no index comes back.
				String sintax = "getValueEx#(";
				int ini = objetivo.indexOf(sintax);
				ini = ini + sintax.length();
				int fin = objetivo.indexOf("#)");
				Log.d("Conds","getValueEx ini:"+ini+" fin:"+fin);
				String rango = objetivo.substring(ini, fin);
				Log.d("Conds","getValueEx:"+rango);
				
				String valor = "";
				
				if(rango != null && rango.length() > 0){
					String[] campos = rango.split("\\@\\,");
					
					if(campos.length > 1){
						Utilidades u = new Utilidades();
						List<String> listato = new ArrayList<String>(Arrays.asList(campos[1].split("\\#\\,")));
						List<String> excepcion = new ArrayList<String>(Arrays.asList(campos[0].split("\\#\\,")));
						List<Integer> excepcion_int = new ArrayList<Integer>();
						List<Integer> aleatorios = new ArrayList<Integer>();
						
						for(int i = 0; i < excepcion.size(); i++){
							excepcion_int.add(listato.indexOf(excepcion.get(i)));
						}
							
						aleatorios = u.getDistintosRandomsEx(0, listato.size() - 1, 1, excepcion_int);
						
						if(aleatorios != null && aleatorios.size() > 0){
							valor = listato.get(aleatorios.get(0));
						}
					}
				}
				
				Log.d(tag,"getValueEx Valor: "+ valor);
				res = objetivo.replace(sintax + rango + "#)", valor);
				res = reemplazarCondiciones(res, cuest,encuesta);				
				
			}

		} catch (Exception ex) {
			lw.writeExceptionLog(tag, ex);
		}		
		// On success this is the fully rewritten text from the deepest recursive call.
		return res;
	}

	/**
	 * Runs "select <condition>;" and returns the first column of the first row as text, so
	 * comparisons give "1" or "0" and arithmetic its value; an empty condition evaluates "select
	 * 0;". No row, or any exception, gives "-1".
	 */
	protected String evalCondicionEval(String condition) {
		// Own helper and handle, which it closes; the caller's db stays open.
		ManejadorBd manejadorbd = new ManejadorBd(this, nombreBD, null, 1);
		SQLiteDatabase db = null;
		try {
			Log.d("evalCondicionEval", condition);
			db = manejadorbd.getReadableDatabase();
			String cond_real = "";
			if(condition.length() == 0 || condition == null)
				cond_real = "0";
			else
				cond_real = condition;
			Cursor prueba = db.rawQuery("select "+cond_real+";", null);
			if (prueba.moveToFirst()) {
				String valor = prueba.getString(0);
				prueba.close();
				manejadorbd.cerrarBasedatos(db);
				return valor;
			}
			prueba.close();
			manejadorbd.cerrarBasedatos(db);
		} catch (Exception ex) {
			manejadorbd.cerrarBasedatos(db);
			lw.writeExceptionLog(tag, ex);
		}
		return "-1";
		
	}

	/**
	 * Opens MenuNiveles, used for publication type 18, with the user, server and publication id.
	 */
	protected void launchMenuNiveles(Encuesta enc) {
		Intent intentMenuNiveles = new Intent(MenuTab.this, MenuNiveles.class);
		intentMenuNiveles.putExtra("idusu", idUsr);
		intentMenuNiveles.putExtra("uri", uriServidor);
		intentMenuNiveles.putExtra("idenc", enc.getId());
		startActivity(intentMenuNiveles);	
	}
	
	/**
	 * Opens MenuConsumo, used for types 14 and 15, with the same three extras.
	 */
	protected void launchMenuConsumo(Encuesta enc) {
		Intent intentMenuConsumo = new Intent(MenuTab.this, MenuConsumo.class);
		intentMenuConsumo.putExtra("idusu", idUsr);
		intentMenuConsumo.putExtra("uri", uriServidor);
		intentMenuConsumo.putExtra("idenc", enc.getId());
		startActivity(intentMenuConsumo);	
	}
	
	/**
	 * Opens MenuDep for types 20 and 21; besides the three common extras it passes the type and
	 * idproy.
	 */
	protected void launchMenuDep(Encuesta enc) {
		Intent intentMenuDep = new Intent(MenuTab.this, MenuDep.class);
		intentMenuDep.putExtra("idusu", idUsr);
		intentMenuDep.putExtra("uri", uriServidor);
		intentMenuDep.putExtra("idenc", enc.getId());
		intentMenuDep.putExtra("tipo", enc.getTipo());
		intentMenuDep.putExtra("idproy", idproy);
		startActivity(intentMenuDep);	
	}
	
	/**
	 * Routes a tapped publication by type: 18, 14/15 and 20/21 open their own menus, 22 opens an
	 * external address taken from params, and every other type starts the Flujo survey flow with
	 * rewritten params and any chosen premuestreo.
	 */
	@Override
	public void onItemSelected(Encuesta enc) {
		if(enc.getTipo()== 18){
			launchMenuNiveles(enc);
		}else if(enc.getTipo()== 14){
			launchMenuConsumo(enc);
		}else if(enc.getTipo()== 15){
			launchMenuConsumo(enc);
		}else if(enc.getTipo() == 20 || enc.getTipo() == 21){
			launchMenuDep(enc);
		}else if(enc.getTipo() == 22){
			String url_extern = "";
			// Takes the value of the first "url_externa" key in the ";"-separated params; when
			// none is found the view intent gets an empty URI.
			String[] params = enc.getParams().split("\\;");
			for(int b = 0 ; b < params.length; b++){
				String[] keyval = params[b].split("\\=");
				if(keyval.length > 1){
					if(keyval[0].equalsIgnoreCase("url_externa")){
						url_extern = keyval[1];
						break;
					}
				}
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(Uri.parse(url_extern));
		    startActivity(i);
		}else{
			Log.d(tag,"params launch enc "+enc.getParams());
			String[] params = enc.getParams().split("\\;");
			// db is opened here and kept open through the loop because reemplazarCondiciones
			// queries the shared db field without opening it.
			setManejador();
			db = manejadorbd.getReadableDatabase();
			nopreprem = 0;
			String params_exp_result = "";
			// Each "key=value" piece is rebuilt with its value rewritten, so "zona=paramin(zona)"
			// with survey param zona=3 becomes "zona=3;". Pieces without "=" are dropped from the
			// result, and only the text between the first and second "=" survives as the value.
			for(int k = 0; k < params.length; k++){
				String[] keyval = params[k].split("\\=");
				if(keyval.length > 1){
					String argumento = reemplazarCondiciones(keyval[1], "-1", enc);
					params_exp_result = params_exp_result + keyval[0]+"=" + argumento + ";";
				}
				// nopreprem=1 must appear as a whole piece, case ignored, to skip automatic
				// premuestreo selection.
				if(params[k].equalsIgnoreCase("nopreprem=1")){
					nopreprem = 1;
				}
			}
			
			PremuestreoAccesoBD premuestreoAccesoBD = new PremuestreoAccesoBD();
			// Checked while db is still open; selectNextPremuestreo below opens its own handle, so
			// db is closed first.
			boolean premuestreos = premuestreoAccesoBD.checkPremuestreosEncuesta(db, enc.getId());

			manejadorbd.cerrarBasedatos(db);

			String premuestreo = null;
			// The chosen "name=idopcion;" pairs are appended to the params and also sent on their
			// own as "premuestreo".
			if(premuestreos && nopreprem == 0){				
				premuestreo = selectNextPremuestreo(enc.getId());
				if(premuestreo != null && premuestreo.length() > 0){
					params_exp_result = params_exp_result + premuestreo;
				}					
			}
			
			// Set before launching so that returning here starts a sync in onResume when the
			// project has quotas.
			actualizar = true;
			Intent i= new Intent(this,Flujo.class);
			i.putExtra("ider", Integer.toString(enc.getIder()));
			i.putExtra("idpuber", Integer.toString(enc.getIdpuber()));
			i.putExtra("id", enc.getId());
			i.putExtra("idusu", Integer.toString(idUsr));
			i.putExtra("uriServidor", uriServidor);
			
			// A new answer: no search, no existing questionnaire (contestada 0) and not complete.
			i.putExtra("busqueda", "-1");
			i.putExtra("contestada", 0);
			i.putExtra("completo", "0");
			i.putExtra("calendar", calendar);
			i.putExtra("params", params_exp_result);
			
			if(premuestreo!=null)
				i.putExtra("premuestreo", premuestreo);
			Log.i(tag,"Prem " + premuestreo);
			startActivity(i);
		}
	}

	
	/**
	 * Starts a sync; its result arrives in onActivityResult as request 20, which may reopen the
	 * project list.
	 */
	protected void launchUpDown(){
		Intent intentUpDown = new Intent(MenuTab.this, UpDown.class);
		intentUpDown.putExtra("uri",uriServidor);
		startActivityForResult(intentUpDown, 20);
	}
	
	/**
	 * Sync launched from onResume for projects with quotas; request 21 only clears actualizar.
	 */
	protected void launchUpDownCuotas(){
		lw.writeStringLog(tag, "launchUpDownCuotas");
		Intent intentUpDown = new Intent(MenuTab.this, UpDown.class);
		intentUpDown.putExtra("uri",uriServidor);
		startActivityForResult(intentUpDown, 21);
	}

	/**
	 * Opens the history list of one publication on the back stack under "Historial", so Back
	 * returns to the tab list. encuestas is reloaded and actualizar set before the transaction is
	 * posted.
	 */
	@Override
	public void onEncHistorialSelected(Encuesta enc) {
		Log.i(tag,"onEncHistorialSelected");
		actualizar = true;
		inicializarEncuestas();
		new Handler ().post(new Runnable() {
		    public void run() {
		    	ListaHistorialFragment lhF = new ListaHistorialFragment();
		    	lhF.setUriServidor(uriServidor);
		    	lhF.setIdenc(enc.getId());
		    	lhF.setIdusu(String.valueOf(idUsr));
		    	lhF.setEncuesta(enc);
				Bundle extras = getIntent().getExtras();
				lhF.setArguments(extras);
		    	
		        FragmentManager fm = getSupportFragmentManager();
		        FragmentTransaction transaction = fm.beginTransaction();
		    	transaction.replace(R.id.fragment_container, lhF, "Historial");
		        transaction.addToBackStack("Historial");
		        transaction.commit();
		    }
		});
	}

	/**
	 * The framework supplies the transaction and commits it, so this method only calls replace.
	 * Returning to tab "0" while actualizar is set starts a sync first. Submenu item 2 is shown
	 * only on the history tab, matching setEnviarRecuperacion.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction transaction) {
		Log.d(tag, "onTabSelected "+tab.getTag());
		ListaFragment lF = new ListaFragment();
		if(tab.getTag().equals("0")){
			lF.setHistorial(0);
			historial = 0;
			if(actualizar)
				launchUpDown();
		}
		else if(tab.getTag().equals("1")){
			lF.setHistorial(1);
			historial = 1;
		}
		
		if(m!=null && m.size() > 2){		
			if(historial == 0)
				m.getItem(2).getSubMenu().getItem(2).setVisible(false);		
			else
				m.getItem(2).getSubMenu().getItem(2).setVisible(true);
		}
		
		lF.setIdusu(String.valueOf(idUsr));
		lF.setIdproy(idproy);
		Bundle extras = getIntent().getExtras();
		lF.setArguments(extras);
		// Tab switches reset the inactive filter to 0; showInactivas is where it becomes 1.
		lF.setMostrarInactivas(0);
		//Dependiendo de la pestaña cambia el fragment dentro del activity	(Listar Encuestas e Historial)
		transaction.replace(R.id.fragment_container, lF);
		
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction transaction) {
		Log.d(tag, "onTabReselected "+tab.getTag());
		
	}
	
	@Override
	protected void onStop() {

	   super.onStop();
	}
	
	/**
	 * Stops the location service under the same one-project test used to start it, then
	 * unregisters the badge receiver registered in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy "+MenuTab.class.getName());
		setManejador();
		db = manejadorbd.getReadableDatabase();
		ProyectoAccesoBD pabd = new ProyectoAccesoBD();
		int nproys = pabd.countProyectos(db,Integer.toString(idUsr));
		if(nproys == 1){
			Log.d(tag, "onDestroy "+MenuTab.class.getName()+" stop service");
			stopService(new Intent(getBaseContext(), MyService.class));
		}
		manejadorbd.cerrarBasedatos(db);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandleBadge);
	}
	
    /**
     * Receiving push messages
     * */
    protected final BroadcastReceiver mHandleBadge = new BroadcastReceiver() {
        // Redraws the menu badge from the "badge" preference when the broadcast carries a
        // "timestamp" extra; the stored count itself is not changed here.
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d(tag, "mHandleBadge:"+"onReceive");
        	timestamp = intent.getExtras().getString("timestamp");
        	Log.d(tag, "mHandleBadge:"+"onReceive time:"+timestamp);
    		if(timestamp != null){
    			Log.d(tag, "setBadgeMensajes 3");
    			setBadgeMensajes(m);
    		}
        }
    };

	/**
	 * Opens a saved questionnaire in Flujo when the "historial" preference is "true" (its default)
	 * and the entry's send state differs from the disabled label. Only the first tap per resume is
	 * handled, so repeated taps do not open several flows.
	 */
	@Override
	public void onHistorialItemSelected(EntradaHistorico entHist) {
		
		Log.i(tag,"onHistorialItemSelected");
		if(historialSel==false){
			historialSel=true;
			SharedPreferences configuracion = getSharedPreferences("configuracion", MODE_PRIVATE);
			String historial = configuracion.getString("historial", "true");
			Log.d(tag, "historial "+historial);
			
			if(historial.equalsIgnoreCase("true")){
				try {
					if(!entHist.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_desactivado).toString())){
						Intent intent = new Intent(MenuTab.this, Flujo.class);
						setManejador();
						db = manejadorbd.getReadableDatabase();
						// The publication lookup by remote id supplies ider and idpuber; when it
						// finds nothing those extras are left out.
						Encuesta ps = publicacionAccesoBD.findIdRemotoPublicacion(db,String.valueOf(entHist.getIdpub()));
			
						CuestionarioAccesoBD cuestionarioAccesoBD = new CuestionarioAccesoBD();
						String params = cuestionarioAccesoBD.getParamsCuestionario(db,Integer.toString(entHist.getIdc()));

						if(ps != null){
							intent.putExtra("ider", Integer.toString(ps.getIder()));
							intent.putExtra("idpuber", Integer.toString(ps.getIdpuber()));
						}
						manejadorbd.cerrarBasedatos(db);
						intent.putExtra("id", entHist.getIdpub());
						intent.putExtra("idusu", Integer.toString(idUsr));
						intent.putExtra("uriServidor", uriServidor); 
						intent.putExtra("busqueda", "-1");
						intent.putExtra("contestada", entHist.getIdc());
						// completo is "0" for the incomplete label or a raw "0", and "1"
						// otherwise; estadoenvio below is 1 only for the sent label.
						if(entHist.getEstadoCompleto().equalsIgnoreCase(getString(R.string.estado_incompleto)) || entHist.getEstadoCompleto().equalsIgnoreCase("0"))
							intent.putExtra("completo", "0");
						else
							intent.putExtra("completo", "1");
						intent.putExtra("calendar", calendar);
						
						// Stored params lose their params='...' wrapper before being passed on.
						if(params!=null && params.length()>0)
							intent.putExtra("params", params.replace("params='", "").replace("'", ""));
						if(entHist.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_enviado).toString()))
							intent.putExtra("estadoenvio", 1);
						else
							intent.putExtra("estadoenvio", 0);
						
						startActivity(intent);
					}
					
				} catch(SQLiteFullException ex){
					Log.e(tag, "Bd llena,"+ex);
					manejadorbd.cerrarBasedatos(db);
				}catch(SQLiteDiskIOException ex){
					Log.e(tag, "Error acceso I/O a bd,"+ex);
					manejadorbd.cerrarBasedatos(db);
				}catch(SQLiteConstraintException ex){
					Log.e(tag, "Error constraint en bd,"+ex);
					manejadorbd.cerrarBasedatos(db);
				}catch(SQLiteDatabaseCorruptException ex){
					Log.e(tag, "Bd corupta,"+ex);
					manejadorbd.cerrarBasedatos(db);
				}catch(SQLException ex){
					Log.e(tag, "Error bd generico,"+ex);
					manejadorbd.cerrarBasedatos(db);
				} catch (Exception ex) { //If there are any exceptions, catch them
					Log.e("BACKGROUND_PROC", ex.toString());
					ex.printStackTrace();
				}
			}
			
		}else
			Log.i(tag,"onHistorialItemSelected historialSel=true");
		
	}
	
	/**
	 * Shows the history-mode list including inactive publications; committed at once and without a
	 * back-stack entry, whereas onTabSelected leaves the commit to the framework.
	 */
	protected void showInactivas(){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		ListaFragment lF = new ListaFragment();
		lF.setHistorial(1);
		historial = 1;
		lF.setIdusu(String.valueOf(idUsr));
		lF.setIdproy(idproy);
		Bundle extras = getIntent().getExtras();
		lF.setArguments(extras);
		lF.setMostrarInactivas(1);
		//Dependiendo de la pestaña cambia el fragment dentro del activity	(Listar Encuestas e Historial)
		transaction.replace(R.id.fragment_container, lF);
		transaction.commit();
	}
	
	/**
	 * Two-step delete dialog. All work runs in onPreExecute on the UI thread and doInBackground
	 * does nothing. Yes reveals a key field and turns the first button into OK, which compares the
	 * typed text, ignoring case, with a fixed key before calling RecuperacionDatos.deleteAllData.
	 */
	public class BorrarDatosAsync extends AsyncTask<Void, Void, Void> {


		private View v;
		private TextView text;
		private AlertDialog alert;
		
		public BorrarDatosAsync() {
			alert = new AlertDialog.Builder(MenuTab.this).create();
		}
		
	    @Override
	    protected void onPreExecute() {
	    	//Se inicializa la view donde se mostrara el contenido
	    	v = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
	    	alert.setView(v);
	        alert.setInverseBackgroundForced(true);
	        alert.setIcon(R.drawable.icon);
	        alert.setTitle(R.string.app_name);
	        alert.setCancelable(false);	    	
	    	text = (TextView) v.findViewById(R.id.TextView01);
			text.setText(R.string.popup_borrar_datos_conf);
			
			final Button boton = (Button) v.findViewById(R.id.Button01);
			final Button boton2 = (Button) v.findViewById(R.id.Button02);
		
			boton.setText(getText(R.string.btn_si));
			boton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final EditText et = (EditText) v.findViewById(R.id.editPassword);
					et.setVisibility(View.VISIBLE);
					boton2.setText(R.string.btn_cancel);
					
					boton.setText(R.string.btn_ok);
					boton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// Only the matching key deletes; otherwise the else branch shows the
							// textPassword view and keeps the dialog open for another try.
							if(et.getText().toString().equalsIgnoreCase("borradoenquest.13")){						
								TextView tpass = (TextView) v.findViewById(R.id.textPassword);
								tpass.setVisibility(View.GONE);
								RecuperacionDatos r = new RecuperacionDatos(MenuTab.this);
								int resBorrado = r.deleteAllData();
								// Each deleteAllData result picks its own message. For 0 and 3
								// both buttons are hidden and the activity finishes after 4000 ms;
								// for 1 and 2 the second button, still bound to cancel, is
								// relabelled OK.
								if(resBorrado==0){
									et.setVisibility(View.GONE);
									text.setText(R.string.popup_borrar_datos_ok);
								
									boton.setVisibility(View.GONE);
									boton2.setVisibility(View.GONE);
								
									new Handler().postDelayed(new Runnable() {
										public void run() {
											finish();
										}
									}, 4000);
								}else if(resBorrado==1){
									et.setVisibility(View.GONE);
									text.setText(R.string.popup_borrar_datos_no_almac_ext);
								
									boton.setVisibility(View.GONE);
									boton2.setText(R.string.btn_ok);
								}else if(resBorrado==2){
									et.setVisibility(View.GONE);
									text.setText(R.string.popup_borrar_datos_no_bd);
								
									boton.setVisibility(View.GONE);
									boton2.setText(R.string.btn_ok);
								}else if(resBorrado==3){
									et.setVisibility(View.GONE);
									text.setText(R.string.popup_borrar_datos_no_log);
								
									boton.setVisibility(View.GONE);
									boton2.setVisibility(View.GONE);
									
									new Handler().postDelayed(new Runnable() {
										public void run() {
											finish();
										}
									}, 4000);
								}
							}else{
								TextView tpass = (TextView) v.findViewById(R.id.textPassword);
								tpass.setVisibility(View.VISIBLE);
							}
						}
					});
					
				}
			});
			// The No button cancels the dialog; after the first Yes it is relabelled Cancel and
			// keeps the same listener.
			boton2.setText(getText(R.string.btn_no));
			boton2.setVisibility(View.VISIBLE);
			boton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					alert.cancel();
				}
			});
			
	
	        alert.show();
	    }

	    //The code to be executed in a background thread.
	    @Override
		protected Void doInBackground(Void...params) {

	    	return null;
	    }

	    @Override
	    protected void onPostExecute(Void result)  {

	    	super.onPostExecute(result);

	        return;
	    }
   }
	
    /**
     * Backup dialog: the progress popup opens in onPreExecute, ZipearBDYXmls runs in
     * doInBackground off the UI thread, and each view change is posted back with runOnUiThread.
     */
    public class RecuperacionDatosAsync extends AsyncTask<Void, Void, Void> {

    	private ProgressBar pb;
    	private View v;
		private TextView text;
		private AlertDialog alert;
		
		public RecuperacionDatosAsync() {
			alert = new AlertDialog.Builder(MenuTab.this).create();
		}
		
        @Override
        protected void onPreExecute() {
        	//Se inicializa la view donde se mostrara el contenido y el progressbar
        	v = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
        	alert.setView(v);
	        alert.setInverseBackgroundForced(true);
	        alert.setIcon(R.drawable.icon);
	        alert.setTitle(R.string.app_name);
	        alert.setCancelable(false);	    	
        	text = (TextView) v.findViewById(R.id.TextView01);
			text.setText(R.string.popup_envio_recuperacion);
			
			pb = (ProgressBar) v.findViewById(R.id.progressBar1);
			pb.setVisibility(View.VISIBLE);

            alert.show();
        }
        //The code to be executed in a background thread.
        @Override
		protected Void doInBackground(Void...params) {
        	final RecuperacionDatos rd = new RecuperacionDatos(MenuTab.this);
        	
        	// Only the message differs between success and failure; the finish button is set up in
        	// both cases.
        	if(rd.ZipearBDYXmls()){
        		runOnUiThread(new Runnable() {
        			@Override
                    public void run() {
						text.setText("Copia de seguridad generada");
                    }
        		});
        	}else{
        		runOnUiThread(new Runnable() {
        			@Override
                    public void run() {
						text.setText("Copia de seguridad NO generada, vuelva a intentarlo. Si el problema persiste póngase en contacto con el equipo t\ufffd\ufffd\ufffdcnico.");
                    }
        		});
        	}
        	
        	// The progress bar is hidden and Button01 becomes the finish button that dismisses the
        	// dialog.
        	runOnUiThread(new Runnable() {
        		@Override
                public void run() {
        			pb.setVisibility(View.GONE);
        			final Button boton = (Button) v.findViewById(R.id.Button01);
        		
        			boton.setText(getText(R.string.btn_finalizar));
        			boton.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View arg0) {
				        	alert.dismiss();
        				}
        			});
                }
	    	});
            return null;
    	}

        
        /**
         * Runs on the UI thread after doInBackground, whatever the backup result was.
         */
        @Override
        protected void onPostExecute(Void result)  {
            super.onPostExecute(result);
            Pasarela p = new Pasarela(getApplicationContext());
            String url = "http://devices.example/public/dispositivos/emailme.php";
            p.envio_get(url);
            
            return;
        }
    }

    /**
     * The menu is rebuilt from scratch on every preparation, so each invalidateOptionsMenu call
     * resets item visibility and enabled state.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu m){
		setOptionsMenu(m);
		return super.onPrepareOptionsMenu(m);
	}
    
	/**
	 * No inflation here; the items come only from setOptionsMenu during preparation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu m) {
	    return super.onCreateOptionsMenu(m);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		setOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reads the cached unread count (default "0") and sets it as the level of item 0's icon
	 * drawable, then invalidates the menu so it is redrawn. The stored string must parse as an
	 * int, or parseInt throws.
	 */
	protected void setBadgeMensajes(Menu menu){
		SharedPreferences sharedPref = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
		String badgestring =  sharedPref.getString("badge", "0");
		
		// Get the menu item.
		MenuItem menuItem = menu.getItem(0);
		// El nivel del icono indica el numero de mensajes no leidos
		Drawable icon = menuItem.getIcon();
		icon.setLevel(Integer.parseInt(badgestring));
		menu.getItem(0).setIcon(icon);
		icon.invalidateSelf();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}else{
			ActivityCompat.invalidateOptionsMenu(this);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Dispatches menu taps. Sync disables its item before launching; the backup, delete and
	 * messages items are disabled while their dialog or screen is started and re-enabled right
	 * after.
	 */
	protected void setOptionsItemSelected(MenuItem item) {
		Log.d(tag, "onOptionsItemSelected:"+item.getItemId());
		
		if(item.getItemId() == android.R.id.home){
			onBackPressed();
		}else if(item.getItemId() == R.id.actualizar){
			item.setEnabled(false);
        	Log.d(tag, "Llamada actualizar MenuTab!");
    		launchUpDown();
    	}else if(item.getItemId() == R.id.enviar_recuperacion){
    		item.setEnabled(false);
        	final AlertDialog alert = new AlertDialog.Builder(this).create();
     	     
     	    LayoutInflater inflater = getLayoutInflater();
     		final View v = inflater.inflate(R.layout.popuptxtencuesta, null);
     		alert.setView(v);
     	     
     	    alert.setInverseBackgroundForced(true);
     	    alert.setIcon(R.drawable.icon);
     	    alert.setTitle(R.string.app_name);
     	    alert.setCancelable(false);
     	    
     	    TextView text = (TextView) v.findViewById(R.id.TextView01);
     		text.setText(R.string.popup_enviar_copia_conf);
     		
     		Button boton = (Button) v.findViewById(R.id.Button01);
     		Button boton2 = (Button) v.findViewById(R.id.Button02);
     		
     		boton.setText(getText(R.string.btn_si));
     		// Yes starts the backup task and closes this confirmation; the task then opens its own
     		// progress dialog.
     		boton.setOnClickListener(new View.OnClickListener() {
     			@Override
     			public void onClick(View arg0) {
     				RecuperacionDatosAsync rda = new RecuperacionDatosAsync();
     				rda.execute(); 					
     				alert.dismiss();
     			}
     		});
     		
     		boton2.setText(getText(R.string.btn_no));
     		boton2.setVisibility(View.VISIBLE);
     		boton2.setOnClickListener(new View.OnClickListener() {
     			@Override
     			public void onClick(View arg0) {
     				alert.cancel();
     			}
     		});
     		
     		alert.show();
     		item.setEnabled(true);
    	}else if(item.getItemId() == R.id.borrar_datos){
    		item.setEnabled(false);
    		try{
    			BorrarDatosAsync bdat = new BorrarDatosAsync();
        		bdat.execute();
        		item.setEnabled(true);
    		}catch(Exception ex){
    			lw.writeExceptionLog(tag, ex);
    		}
    	} else if(item.getItemId() == R.id.mensajes){
    		item.setEnabled(false);
    		Intent i = new Intent(MenuTab.this,Mensajes.class);
    		i.putExtra("uri",uriServidor);
    		startActivity(i);
			item.setEnabled(true);
    	} else if(item.getItemId() == R.id.mostrar_inactivas){
    		showInactivas();
    	} else if(item.getItemId() == R.id.cambiar_pass){
    		// Password change opens a fixed web page in the browser.
    		startActivity(new	Intent("android.intent.action.VIEW", Uri.parse("https://survey.example/paginas/RecoveryPassword/index.html")));
    	}
	}

	/**
	 * Clears before inflating because it runs on every preparation, so items are not added twice,
	 * and stores the menu in m for later badge updates.
	 */
	protected void setOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main, menu);
	    setEnviarRecuperacion(menu);
	    setBadgeMensajes(menu);
	    m = menu;
	}
	
	/**
	 * Replaces the list with FiltrarHistorialFragment on the back stack under "FiltrarHistorial";
	 * the transaction is posted so it runs after the fragment callback returns.
	 */
	@Override
	public void onFiltrarSelected(int i) {
		
		
		new Handler ().post(new Runnable() {
		    public void run() {
		    	fhf = new FiltrarHistorialFragment();
		    	
		        FragmentManager fm = getSupportFragmentManager();
		        FragmentTransaction transaction = fm.beginTransaction();
		    	transaction.replace(R.id.fragment_container, fhf, "FiltrarHistorial");
		        transaction.addToBackStack("FiltrarHistorial");
		        transaction.commit();
		    }
		});
	}

	/**
	 * Makes the top three items and submenu items 0, 1 and 3 visible, and submenu item 2 only in
	 * history mode. The menu resource needs at least three items, the third with a submenu of four
	 * or more.
	 */
	protected void setEnviarRecuperacion(Menu menu) {
		SharedPreferences sharedPref = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
		String notificaciones =  sharedPref.getString("notificaciones", "false");
		
		menu.getItem(0).setVisible(true);
		menu.getItem(1).setVisible(true);
		menu.getItem(2).setVisible(true);
		menu.getItem(2).getSubMenu().getItem(0).setVisible(true);
		menu.getItem(2).getSubMenu().getItem(1).setVisible(true);
		if(historial == 0)
			menu.getItem(2).getSubMenu().getItem(2).setVisible(false);		
		else
			menu.getItem(2).getSubMenu().getItem(2).setVisible(true);
		menu.getItem(2).getSubMenu().getItem(3).setVisible(true);
		
	}
	
	/**
	 * Stops the location service when the user has exactly one project, as onDestroy does, before
	 * the default back handling.
	 */
	@Override
	public void onBackPressed() {

		setManejador();
		db = manejadorbd.getReadableDatabase();
		ProyectoAccesoBD pabd = new ProyectoAccesoBD();
		int nproys = pabd.countProyectos(db,Integer.toString(idUsr));
		if(nproys == 1){
			stopService(new Intent(getBaseContext(), MyService.class));
		}
		manejadorbd.cerrarBasedatos(db);
		
		super.onBackPressed();
	}
	
	/**
	 * Clears the history tap guard, then for a project with quotas either starts a sync, when a
	 * survey was opened since the last one, or recomputes quota and premuestreo counters locally.
	 * Menu and badge are refreshed last.
	 */
	@Override
	public void onResume(){
		super.onResume();
		lw.writeStringLog(tag, "onResume");
		historialSel=false;

		setManejador();
		db = manejadorbd.getReadableDatabase();
		CuotaAccesoBD cuotaAccesoBD = new CuotaAccesoBD();
		boolean hayCuotas = cuotaAccesoBD.checkCuotasProyecto(db, idproy);
		manejadorbd.cerrarBasedatos(db);
		
		if(hayCuotas){ 
			lw.writeStringLog(tag, "hayCuotas");
			if(actualizar)
				launchUpDownCuotas();
			else{
				lw.writeStringLog(tag, "refreshCuotas");
				refreshCuotas();
				refreshPremuestreo();
			}
		}else
			lw.writeStringLog(tag, "NO hayCuotas");
		setOnResumeActions();
	}
	
	/**
	 * For each publication, rebuilds the llevas_sin counter of every quota rule named by its
	 * questionnaires in quota state: one pass sets them to 0, a second adds 1 per reference.
	 * Questionnaires with cuota "4;7" and "4" leave rule 4 at 2 and rule 7 at 1. Resetting first
	 * keeps repeated resumes from piling up counts.
	 */
	protected void refreshCuotas() {
		if(encuestas==null){
			inicializarEncuestas();
		}
		for(int e = 0; e < encuestas.size(); e++){
			Encuesta enc = encuestas.get(e);
			CuestionarioAccesoBD cAccesoBD = new CuestionarioAccesoBD(); 

			setManejador();
			db =  manejadorbd.getReadableDatabase();
			List<Cuestionario> cuests = cAccesoBD.listCuestionarioEstadoCuota(db, Integer.toString(enc.getId()));
			manejadorbd.cerrarBasedatos(db);

			if(cuests != null){
				setManejador();
				db =  manejadorbd.getWritableDatabase();

				for(int i = 0; i < cuests.size(); i++){
					Cuestionario cuest = cuests.get(i);
					if(cuest.getCuota() != null){
						// cuota holds rule numbers separated by ";", each parsed as an int.
						String[] reglas_cuota = cuest.getCuota().split("\\;");
						for(int r = 0; r < reglas_cuota.length; r++){
							String rcuota = reglas_cuota[r];
							
							ReglaCuotaAccesoBD rcAccesoBD = new ReglaCuotaAccesoBD();
							ReglaCuota regla = rcAccesoBD.getReglaCuotaByRegla(db, Integer.toString(enc.getId()), Integer.parseInt(rcuota));
							rcAccesoBD.updateReglaCuotaLlevas_sin(db, regla.getId(), 0);
						}
					}
				}
				manejadorbd.cerrarBasedatos(db);
			}
			
			// aumentar las llevas sin de las reglas de los no completos
			if(cuests != null){
				setManejador();
				db =  manejadorbd.getWritableDatabase();

				for(int i = 0; i < cuests.size(); i++){
					Cuestionario cuest = cuests.get(i);
					if(cuest.getCuota() != null){
						String[] reglas_cuota = cuest.getCuota().split("\\;");
						for(int r = 0; r < reglas_cuota.length; r++){
							String rcuota = reglas_cuota[r];
							
							ReglaCuotaAccesoBD rcAccesoBD = new ReglaCuotaAccesoBD();
							ReglaCuota regla = rcAccesoBD.getReglaCuotaByRegla(db, Integer.toString(enc.getId()), Integer.parseInt(rcuota));
							regla.setLlevas_sin(regla.getLlevas_sin()+1);
							rcAccesoBD.updateReglaCuotaLlevas_sin(db, regla.getId(), regla.getLlevas_sin());
						}
					}
				}
				manejadorbd.cerrarBasedatos(db);
			}
		}
	}
	
	/**
	 * Same two-pass rebuild for premuestreo options: questionnaires in premuestreo state store
	 * "name=idopcion;...", and each option's llevas_sin ends as the number of those questionnaires
	 * naming it.
	 */
	protected void refreshPremuestreo() {
		if(encuestas==null){
			inicializarEncuestas();
		}
		for(int e = 0; e < encuestas.size(); e++){
			Encuesta enc = encuestas.get(e);
			CuestionarioAccesoBD cAccesoBD = new CuestionarioAccesoBD(); 

			setManejador();
			db =  manejadorbd.getReadableDatabase();
			List<Cuestionario> cuests = cAccesoBD.listCuestionarioEstadoPremuestreo(db, Integer.toString(enc.getId()));
			manejadorbd.cerrarBasedatos(db);

			if(cuests != null){
				setManejador();
				db =  manejadorbd.getWritableDatabase();

				for(int i = 0; i < cuests.size(); i++){
					Cuestionario cuest = cuests.get(i);
					if(cuest.getPremuestreo() != null){
						String[] opciones = cuest.getPremuestreo().split("\\;");
						for(int r = 0; r < opciones.length; r++){
							// Only the text after the first "=" is used as the option number.
							String opcion = opciones[r].split("\\=")[1];
							OpcionAccesoBD oAccesoBD = new OpcionAccesoBD();
							OpcionPremuestreo opcionPremuestreo = oAccesoBD.getOpcionPremuestreoByOpcion(db, Integer.toString(enc.getId()), Integer.parseInt(opcion));
							oAccesoBD.updateOpcionPremuestreoLlevas_sin(db, opcionPremuestreo.getId(), 0);
						}
					}
				}
				manejadorbd.cerrarBasedatos(db);
			}
			
			// aumentar las llevas sin de las opciones de los no completos
			if(cuests != null){
				setManejador();
				db =  manejadorbd.getWritableDatabase();

				for(int i = 0; i < cuests.size(); i++){
					Cuestionario cuest = cuests.get(i);
					if(cuest.getPremuestreo() != null){
						String[] opciones = cuest.getPremuestreo().split("\\;");
						for(int r = 0; r < opciones.length; r++){
							String opcion = opciones[r].split("\\=")[1];
							OpcionAccesoBD oAccesoBD = new OpcionAccesoBD();
							OpcionPremuestreo opcionPremuestreo = oAccesoBD.getOpcionPremuestreoByOpcion(db, Integer.toString(enc.getId()), Integer.parseInt(opcion));
							Log.i(tag,opcion+" antes updateOpcionPremuestreoLlevas_sin "+opcionPremuestreo.getLlevas_sin());
							opcionPremuestreo.setLlevas_sin(opcionPremuestreo.getLlevas_sin()+1);
							oAccesoBD.updateOpcionPremuestreoLlevas_sin(db, opcionPremuestreo.getId(), opcionPremuestreo.getLlevas_sin());
						}
					}
				}
				manejadorbd.cerrarBasedatos(db);
			}
		}
	}
	
	/**
	 * Premuestreo string of the last questionnaire in the list of complete ones for publication
	 * id, or null when the list is null or empty.
	 */
	private String getLastPremuestreo(int id){
		CuestionarioAccesoBD cuestionarioAccesoBD = new CuestionarioAccesoBD();
		setManejador();
		db = manejadorbd.getReadableDatabase();
		List<Cuestionario> cuests = cuestionarioAccesoBD.listCuestionarioCompletoPremuestreo(db,Integer.toString(id));
		manejadorbd.cerrarBasedatos(db);
		if(cuests!=null&&cuests.size()>0){
			Log.d(tag, "getLastPremuestreo cuests != null && cuests.size() > 0");
			Cuestionario cuest = cuests.get(cuests.size()-1);
			return cuest.getPremuestreo();
		}else{
			Log.d(tag, "getLastPremuestreo cuests == null || cuests.size() == 0");
			return null;
		}
	}
	
	
	/**
	 * Builds "name=idopcion;" for each premuestreo of the publication. An option has room while
	 * total > llevas + llevas_sin. Random order ("aleatorio" or "3") draws among options with
	 * room, "rotativo" moves on from the option used by the last complete questionnaire, and other
	 * orders add nothing, as does a random premuestreo whose options are all full.
	 */
	protected String selectNextPremuestreo(int idencuesta){
		String premuestreosElegidos="";
		PremuestreoAccesoBD premuestreoAccesoBD = new PremuestreoAccesoBD();
		setManejador();
		db = manejadorbd.getReadableDatabase();
		List<Premuestreo> prems = premuestreoAccesoBD.listPremuestreoEncuesta(db, idencuesta);
		manejadorbd.cerrarBasedatos(db);
		List<Integer> opciones_nollenas = null;

		for(int g = 0; g < prems.size(); g++){
			Premuestreo prem = prems.get(g);
			Log.i(tag,prem.toString());
			if(prem.getOrden().equalsIgnoreCase("aleatorio") || prem.getOrden().equalsIgnoreCase("3")){
				if(prem.getOpciones()!=null && prem.getOpciones().size()>0){
					opciones_nollenas = new ArrayList<Integer>();
					List<Integer> opciones_llenas = new ArrayList<Integer>();
					// Opciones propuestas en base al aleatorio desde las no llenas
					for(int i = 0; i < prem.getOpciones().size(); i++){
						OpcionPremuestreo opc = prem.getOpciones().get(i);
						// Indices are added in ascending order, so the min/max scan below yields
						// the first and last index with room.
						if(opc.getTotal() > opc.getLlevas() + opc.getLlevas_sin()) {
							opciones_nollenas.add(i);
						}else{
							opciones_llenas.add(i);
						}
					}
					if(opciones_nollenas.size()>0){
						int min = -1, max = -1;
						for(int i = 0; i < opciones_nollenas.size(); i++){
							if(i==0){
								min = opciones_nollenas.get(i);
								max = opciones_nollenas.get(i);
							}else{
								if(opciones_nollenas.get(i)<min){
									min = opciones_nollenas.get(i);
								}else if(opciones_nollenas.get(i)>max){
									max = opciones_nollenas.get(i);
								}
							}
						}
						// Several candidates: an index from getDistintosRandomsEx over [min, max]
						// with the full indices as exclusions. With options 0 and 2 full and 1 and
						// 3 free, it is called with min 1, max 3 and exclusions [0, 2].
						if(min != -1 && max != -1 && min!=max){
							Utilidades u = new Utilidades();
							// Seleccionar al azar una opcion que aun tenga hueco
							List<Integer> n_aleatorios = u.getDistintosRandomsEx(min, max, 1, opciones_llenas);
							int opcion_sel = n_aleatorios.get(0);
							premuestreosElegidos = premuestreosElegidos + prem.getName()+"="+prem.getOpciones().get(opcion_sel).getIdopcion()+";";
						}else if(min != -1 && max != -1 && min==max){
							premuestreosElegidos = premuestreosElegidos + prem.getName()+"="+prem.getOpciones().get(min).getIdopcion()+";";
						}
					}
				}
			}else if(prem.getOrden().equalsIgnoreCase("rotativo")){
				// Tomar los premuestreo del ultimo cuestionario completo
				// recorrer valor del ultimo premuestreo y seleccionar la siguiente opcion definida
				// si su total de llevadas + sin > total entonces se toma el siguiente
				// si es el ultimo coge el primero disponible
				String last_premuestreo = getLastPremuestreo(idencuesta);
				Log.d(tag,"lastPrem "+last_premuestreo);
				// With no previous complete questionnaire, or one whose premuestreo lacks this
				// name, the first option is taken even when it is full.
				if(last_premuestreo != null){
					String last_sel = "";
					// encontrar index de la opción del último premuestreo
					if(last_premuestreo.contains(prem.getName()+"=")){
						String[] splitted_premuestreoA = last_premuestreo.split("\\;");
						for(int h = 0; h < splitted_premuestreoA.length; h++){
							String parte = splitted_premuestreoA[h];
							if(parte.contains(prem.getName()+"=")){
								last_sel = parte;
								break;
							}
						}
						if(last_sel.length()>0){
							int last_ind = -1;
							for(int j = 0; j < prem.getOpciones().size(); j++){
								// Matches by substring of the idopcion inside "name=value"; the
								// last matching option wins.
								if(last_sel.contains(Integer.toString(prem.getOpciones().get(j).getIdopcion()))){
									last_ind = j;
								}
							}
							// Rotation: the next option is taken if it has room, otherwise the
							// scan moves forward to the first one with room. Options 10, 11, 12
							// with last "zona=11" give "zona=12;" when 12 has room.
							if(last_ind!=-1 && last_ind < prem.getOpciones().size()-1){
								last_ind++;
								OpcionPremuestreo opcionprem = prem.getOpciones().get(last_ind);
								if(opcionprem.getTotal() > opcionprem.getLlevas() + opcionprem.getLlevas_sin())
									premuestreosElegidos = premuestreosElegidos + prem.getName()+"="+opcionprem.getIdopcion()+";";
								else{
									// Avanzar a las siguientes posiciones hasta encontrar una que no esté llena y añadirla como seleccionada
									for (int l = last_ind; l < prem.getOpciones().size(); l++){
										opcionprem = prem.getOpciones().get(l);
										if(opcionprem.getTotal() > opcionprem.getLlevas() + opcionprem.getLlevas_sin()){
											premuestreosElegidos = premuestreosElegidos + prem.getName()+"="+opcionprem.getIdopcion()+";";
											break;
										}
									}
								}
							}else if(last_ind == prem.getOpciones().size()-1){
								//el ultimo con el primero
								OpcionPremuestreo opcionpremp = prem.getOpciones().get(0);
								// After the last option it wraps to the first; if that one is full
								// the scan restarts at index 1, and if nothing has room this
								// premuestreo adds nothing.
								if(opcionpremp.getTotal() > opcionpremp.getLlevas() + opcionpremp.getLlevas_sin())
									premuestreosElegidos = premuestreosElegidos + prem.getName()+"="+opcionpremp.getIdopcion()+";";
								else{
									last_ind = 1;
									for (int l = last_ind; l < prem.getOpciones().size(); l++){
										opcionpremp = prem.getOpciones().get(l);
										if(opcionpremp.getTotal() > opcionpremp.getLlevas() + opcionpremp.getLlevas_sin()){
											premuestreosElegidos = premuestreosElegidos + prem.getName()+"="+opcionpremp.getIdopcion()+";";
											break;
										}
									}
								}
							}
						}
					}
					else{
						// no contiene la pregunta premuestreo , obtenemos la primera opción
						premuestreosElegidos = premuestreosElegidos + prem.getName()+"="+prem.getOpciones().get(0).getIdopcion()+";";
					}
				}else{
					// seleccionar la primera
					premuestreosElegidos = premuestreosElegidos + prem.getName()+"="+prem.getOpciones().get(0).getIdopcion()+";";
				}
			}
			
		}
		return premuestreosElegidos;
	}
	
	/**
	 * Invalidates the options menu so onPrepareOptionsMenu rebuilds it, then redraws the badge
	 * when a menu has already been prepared.
	 */
	protected void setOnResumeActions() {
		lw.writeStringLog(tag, "setOnResumeActions");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}else{
			ActivityCompat.invalidateOptionsMenu(this);
			supportInvalidateOptionsMenu();
		}
		
		if(m!=null){
			Log.d(tag, "setBadgeMensajes 1");
			setBadgeMensajes(m);
		}
	}
	
}
