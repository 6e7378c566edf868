/*
 * Runs the app's first screen: it makes sure the local database exists, asks for runtime
 * permissions, and then either resumes with a user already stored as active or shows a login form.
 * A login runs ParserLogin, which checks the stored users first and only then asks the server
 * gateway, and the caller waits for its numeric result code. A successful login registers the
 * device and its messaging token with the server, then opens UpDown for a result. When UpDown
 * returns result 1, onActivityResult reads the project and active-publication counts from the
 * database and picks the next screen from them. The fields idUsr, idrUsr, idGfk, tipousuario and
 * idgcm carry state from login to device registration and routing, and every database access first
 * rebuilds manejadorbd through setManejador.
 */
package es.zentevia.enquestaudit;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.ProyectoAccesoBD;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.estructura.Encuestador;
import es.zentevia.estructura.Usuario;
import es.zentevia.listadoE.ListadoUsuarios;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.pasarela.Pasarela_Identificacion;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.updown.UpDown;
import es.zentevia.utilidades.Utilidades;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class LoginPrincipal extends AppCompatActivity{

    /**
     * Log tag for logcat and LogWriting entries; it is the fully qualified class name.
     */
    final String tag = LoginPrincipal.class.getName();
    /**
     * Name of the local database that every ManejadorBd built by setManejador opens, always with
     * version 1.
     */
    protected static final String nombreBD = "enquest";
    protected static CheckBox cb_mostrar_pass;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * other code skips the permission checks there.
     */
    protected final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    protected ManejadorBd manejadorbd;
    protected SQLiteDatabase db;
    protected Button btnLogin;
    protected TextView txtMsgErr;
    protected EditText login; 
    protected EditText pass; 
    /**
     * Local row id of the logged-in user; stays -1 until comprobarUsrActivo or ParserLogin sets
     * it, and numProyectos, getIdProyecto, the routing intents and updateIdGCM all use it.
     */
    protected int idUsr = -1;
    /**
     * Server-side user id, sent to the server by setRegistrarDispositivo and used as the seed for
     * the unique device id.
     */
    protected int idrUsr = -1;
    /**
     * Set only by a login through ParserLogin; comprobarUsrActivo leaves it unchanged, so a
     * resumed session keeps -1 here.
     */
    protected int idGfk = -1;
    /**
     * idgcm holds the messaging token once getToken's listener or one of the broadcast receivers
     * sets it; tipousuario is filled by a login and sent with the device registration.
     */
    protected String uriServidor = "", idgcm, tipousuario="";
    protected UsuarioAccesoBD usuarioAccesoBD = new UsuarioAccesoBD();
    protected ProyectoAccesoBD proyectoAccesoBD = new ProyectoAccesoBD();
    /**
     * Computed once in createContent, before permissions are asked, and read later by
     * createContentAfterPerm.
     */
    protected Boolean hayUsr;
    protected boolean hayConexion;
    protected LogWriting lw;

    /**
     * Empty hooks that a subclass can override to change window features and the splash action
     * bar.
     */
    protected void setPreFeatures() {}
    protected void setMenuActionBarSplash(){}
    protected void setTxtRecordatorio(){
        TextView txtMensaje = (TextView)findViewById(R.id.txtMensaje);
        String txtHtml = getText(R.string.login_mensajepass).toString();
        txtMensaje.setText(Html.fromHtml(txtHtml));
        // Without a movement method, links inside the HTML text would show but would not respond
        // to taps.
        txtMensaje.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any content view is set, so an override can still request window features.
		setPreFeatures();
        lw = new LogWriting(getApplicationContext());
        // Crash reporting is switched on before any content is built, so failures in database
        // setup or login are collected too.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		createContent();
	}

	protected void createContent() {	
    	setCreateBD(); // Creo la base de datos del ENQUEST
        setUriServidor(); // Cargo el string de conexion con el servidor
        hayUsr = comprobarUsrActivo(); // Me devuelve true si existe un usuario activo en la base de datos
		// From API 23 permissions are granted at run time, so setPermissions decides when
		// createContentAfterPerm runs; below 23 they are granted at install time and content is
		// built at once.
		if(Build.VERSION.SDK_INT >= 23) {
			setPermissions();
		}else {
            createContentAfterPerm();
        }
	}

	protected void setGetIntent(){
        Intent intent = getIntent();
        if(intent != null) {
            String action = intent.getAction();
            Uri data = intent.getData();
            // Called from onResume, so the intent's action and data are logged every time the
            // screen comes back to the front.
            lw.writeStringLog(tag, "deeplinkingcallback   :- " + data + " action "+ action + " param ");
        }
    }
	/**
	 * Three outcomes: an active user goes to the splash and UpDown; no active user but an inactive
	 * one opens ListadoUsuarios, unless its add item started this screen; otherwise the login form.
	 */
	protected void createContentAfterPerm(){
		// hayUsr is true when a user stored as active exists, so no credentials are asked for and
		// UpDown is opened directly.
		if (hayUsr) {			
    		setMenuActionBarSplash();
    		setContentSplash();

    		
    		lw.writeStringLog(tag, "Llamada actualizar Login!");
            startUpDownActivity();
    		
		} else {
			// The form is shown when no inactive user is stored, or when the intent carries
			// add_usuario=true, which forces a new login even with stored users.
			if(!comprobarUsrNoActivo() || getIntent().getBooleanExtra("add_usuario", false)){
				setContentLogin();
	    		setMenuActionBar();
	        	setTxtRecordatorio();
	        	setBtnRegistrar();
	        	
	        	login = (EditText) findViewById(R.id.editTxtUser);
		        pass = (EditText) findViewById(R.id.editTxtPassword);
		        cb_mostrar_pass = (CheckBox) findViewById(R.id.cb_mostrar_pass);
		        cb_mostrar_pass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		                @Override
		                public void onCheckedChanged(CompoundButton cb_mostrar_pass, boolean isChecked) {
		                    // Changing the input type can move the cursor, so its position is
		                    // saved here and restored below to keep the user's place in the
		                    // password.
		                    int finCursor = pass.getSelectionEnd();
		                    if(isChecked){
		                        pass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		                    } else{
		                        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		                    }
		                    pass.setSelection(finCursor);
		                }
		            });
		        
		        btnLogin = (Button) findViewById(R.id.btn_login);
		        
		        btnLogin.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			Log.d(tag, "btnLogin onclick");
		    			// The button stays disabled while a login is running so repeated taps
		    			// cannot start more logins; loguear turns it on again after a failure, and
		    			// it stays off after a success.
		    			v.setEnabled(false); 
		    			txtMsgErr = (TextView) findViewById(R.id.msgError);
		    			// Both fields must have at least one character; whitespace counts, so a
		    			// single space passes this check.
		    			if ((login.getText().toString().length() > 0) && (pass.getText().toString().length() > 0)){
		    				setNotification();
		                } else {	
		                	final AlertDialog alert = new AlertDialog.Builder(LoginPrincipal.this).create();
		        			final View popview=LoginPrincipal.this.getLayoutInflater().inflate(R.layout.popuptxtencuesta,null);
		        			final Button ok=(Button)popview.findViewById(R.id.Button01);
		        			alert.setView(popview);
		        			alert.setInverseBackgroundForced(true);
		        			alert.setIcon(R.drawable.icon);
		        			alert.setTitle(R.string.app_name);
		        			alert.setCancelable(false);
		        			TextView titulo = (TextView) popview.findViewById(R.id.TextView01);
		        			titulo.setText(LoginPrincipal.this.getText(R.string.login_msg_err));
		        			ok.setText(LoginPrincipal.this.getText(R.string.btn_ok));
		        			
		        	        ok.setOnClickListener(new View.OnClickListener(){
		        	            public void onClick(View view) {
		        	            	// v is the login button captured from the outer click, so
		        	            	// closing the empty-field dialog makes it usable again.
		        	            	v.setEnabled(true);
		        	                alert.cancel();
		        	            }
		        	        });
		        	        alert.show();   
		        	        
		        	      // Both soft keyboards are hidden so the dialog is not covered by them.
		        	      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		                  imm.hideSoftInputFromWindow(login.getWindowToken(), 0);
		                  imm.hideSoftInputFromWindow(pass.getWindowToken(), 0);
		                }
		    		} 
		    	});
			} else {
				// Stored users exist but none is active, so the user list screen opens and
				// receives the server URI.
				Intent i = new Intent(this, ListadoUsuarios.class);
		        i.putExtra("uri", uriServidor);
		        startActivity(i);
			}
    	}
	}
	
	protected void setMenuActionBar(){
    	ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.login_perfil);
	}
	
	protected void setNotification(){
		// getToken only starts an asynchronous request; idgcm is set when its listener runs, so
		// nothing here waits for the token before loguear.
		FirebaseApp.initializeApp(this);
        getToken(); // Obtiene el token
        checkPlayServices(); // Comprueba si tienes el Google service API instalado y activado en el dispositivo
        loguear(); // Realizamos el login
	}
    
	protected void checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        // Any result other than SUCCESS means Play Services is missing, disabled or out of date on
        // this device.
        int result = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());

        // Neither failure branch stops the login that setNotification runs next; they only show a
        // dialog.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result))
                googleAPI.getErrorDialog(this, result, 1000).show();
            else
                showMessageOKCancel("You have to install Google Play Services", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, false, null);
        } else {
            // Topic subscription happens only when Play Services reports SUCCESS.
            FirebaseMessaging.getInstance().subscribeToTopic("all");
        }
    }
	
	protected void setManejador(){
		// A new handler replaces the previous one on every call, so each database access pairs
		// this call with its own open and close.
		manejadorbd = new ManejadorBd(this, nombreBD, null, 1);
	}
	
	protected void setCreateBD(){
    	setManejador();
        // The handle is not used here; the database is opened once so that it exists before any
        // query, then closed at once.
        db = manejadorbd.getReadableDatabase();
        
        manejadorbd.close();
	}


	protected void setBtnRegistrar(){
		Button btn_registrarme = (Button) findViewById(R.id.btn_registrarme);
		btn_registrarme.setText(getText(R.string.btn_registrarme));
		btn_registrarme.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			String url = "http://www.company.example";
    			Intent i = new Intent(Intent.ACTION_VIEW);
    			i.setData(Uri.parse(url));
    			startActivity(i);
    		} 
    	});
	}
	protected void setUriServidor(){
		uriServidor = getString(R.string.Servidor);
	}
	
	protected void loguear(){
		// This call blocks until ParserLogin finishes, so the result code is known on the next
		// line.
		Integer resultadoLogin = comprobarUsuario(login.getText().toString(), pass.getText().toString(), uriServidor);
        lw.writeStringLog(tag, "resultadoLogin:"+resultadoLogin);

        if (resultadoLogin == 1){ //usuario y contraseña ok
        	txtMsgErr.setText("");
        	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(login.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(pass.getWindowToken(), 0);
        	// Device registration runs before UpDown opens, so idrUsr, idGfk, tipousuario and
        	// identUnico are sent with the data that this login just set.
        	setRegistrarDispositivo();
            startUpDownActivity();

        } else if (resultadoLogin == 2) {	// contraseña no valida
        	txtMsgErr.setText(R.string.login_pass_no_valido);
        	// Each failure re-enables the login button that the click handler disabled.
        	btnLogin.setEnabled(true);
        } else if (resultadoLogin == 3) {	// usuario no valido
        	txtMsgErr.setText(R.string.login_usr_no_valido);
        	btnLogin.setEnabled(true);
        } else if (resultadoLogin == 4) {	// hash no valida
        	txtMsgErr.setText(R.string.login_hash_no_valido);
        	btnLogin.setEnabled(true);
        } else if (resultadoLogin == 5) {	// error de conexion
        	txtMsgErr.setText(R.string.login_conex_no_valido); 
        	btnLogin.setEnabled(true);
        } else {
        	txtMsgErr.setText(R.string.login_conex_no_valido); 
        	btnLogin.setEnabled(true);
        }
        
        // Both keyboards are hidden again whatever the result, since the success branch is the
        // only one that hid them above.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(login.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(pass.getWindowToken(), 0);
	}

	/**
	 * Takes four strings in this order: user, password, the user type text and the server URI, and
	 * returns one of the login result codes read by loguear.
	 */
	public class ParserLogin extends AsyncTask<String, Void, Integer> {
		
    	/**
    	 * The progress dialog is built with the activity as its context, so the task must be
    	 * created while the activity is alive.
    	 */
    	private ProgressDialog Dialog = new ProgressDialog(LoginPrincipal.this);
    	/**
    	 * This instance shadows the activity's field of the same name; only this one is used
    	 * inside the task.
    	 */
    	UsuarioAccesoBD usuarioAccesoBD = new UsuarioAccesoBD();
    	
	    @Override
	        protected void onPreExecute() {
	            Dialog.setMessage(getText(R.string.popup_credenciales));
	            Dialog.show();
	        }
	 
	        @Override
	        protected Integer doInBackground(String... params) {
	        	// Stays 5 unless a stored user matches or the gateway answers, so a thrown login or a null
	        	// Encuestador reads as a connection error.
	        	Integer comprobarUsuario = 5;
	        	// The gateway is built before the local lookup even when a stored user is found
	        	// and the gateway is never called.
	        	Pasarela_Identificacion pi = new Pasarela_Identificacion(getApplicationContext());
    	
            	setManejador();
    			db = manejadorbd.getWritableDatabase();
            	// The arguments go in the order user, password, params[3] (the URI) and then
            	// params[2] (the type text), which differs from the order of params.
            	Usuario usuario = usuarioAccesoBD.findUsuario(db, params[0], params[1], params[3], params[2]);
            	// A stored match means no network call is made; the ids and type come from the
            	// local row.
            	if(usuario != null) {
                    idUsr = usuario.getId();
            		idrUsr = usuario.getIdr();
                    idGfk = usuario.getIdGfk();
                    tipousuario = usuario.getTipoUsuario();
                    comprobarUsuario = 1;
            	} else {
            		String usr = params[0];
            		String password = params[1];
            		String nombreDispositivo = params[2];
            		String url = params[3];
            		Encuestador e = null;
            		try {	            		
                		// Any exception from the gateway is only logged and leaves e null, so the
                		// result stays 5.
                		e = pi.login(usr, password, nombreDispositivo, url);	
	            	}catch (Exception excep){
						lw.writeExceptionLog(tag, excep);
	            	}
                    if(e != null){                    	
                    	if (e.getMotivo() == 1) { // El usuario y contraseña correctos
                    		// The server's answer is stored as a new local user, and its returned
                    		// row id becomes idUsr, which routing and the later queries depend on.
                    		idUsr = (int)usuarioAccesoBD.insertarUsuario(db, e.getId_usuario(), e.getUser(), e.getPassword(), 1, e.getUrl(), e.getIdgfk(), e.getTimestamp(), e.getTipousuario());
                    		// The long id goes through its decimal text to Integer.valueOf, which
                    		// throws NumberFormatException if the value does not fit in an int.
                    		idrUsr = Integer.valueOf(Long.toString(e.getId_usuario()));
                            idGfk = e.getIdgfk();
                            tipousuario = e.getTipousuario();
                            comprobarUsuario = 1;
                            // The Crashlytics user id joins the server user id and idgfk with an
                            // underscore, for example id 42 and idgfk 7 give "42_7".
                            FirebaseCrashlytics.getInstance().setUserId(Long.toString(e.getId_usuario()) + "_" + Integer.toString(e.getIdgfk()));

                    	} else {
                    		// Any refusal passes the gateway's motivo through unchanged as the
                    		// result code, for example motivo 2 ends as the wrong-password
                    		// message.
                    		comprobarUsuario = e.getMotivo();
                    	}                    	
                    }   		
            	}
            	// The writable database opened for this task is closed on every path that reaches
            	// this line, found or not.
            	manejadorbd.cerrarBasedatos(db);
	            return comprobarUsuario;
	        }
	 
	        @Override
	        public void onPostExecute(Integer result) {
	            if (Dialog != null && Dialog.isShowing()) {
	                Dialog.dismiss();
	            }
	        };
	}
    
	/**
	 * The parameter named db carries the password text, not a database.
	 */
	protected Integer comprobarUsuario(String usr, String db, String uriServidor) {
	    Integer result;
	    try {
	    	ParserLogin parserLogin = new ParserLogin();
	    	// The user type is read from a string resource, so each build can send its own value
	    	// without code changes.
	    	parserLogin.execute(usr
	    						, db
	    						, getText(R.string.tipo_usuario).toString()
	    						, uriServidor);
		    // get() waits on this thread for doInBackground to finish; an interrupted wait or a
		    // task that threw is reported as code 5, a connection error.
		    result = parserLogin.get();
	    }catch (InterruptedException e) {
			lw.writeExceptionLog(tag, e);
	    	result = 5;
	    }catch (ExecutionException e) {
			lw.writeExceptionLog(tag, e);
	     	result = 5;
		}
	    return result;
	}
    
    protected boolean comprobarUsrActivo(){ 	
    	boolean result = false;
    	setManejador();
        db = manejadorbd.getReadableDatabase();
        // The "1" argument selects users stored as active, while comprobarUsrNoActivo passes "0"
        // for inactive ones.
        Usuario u = usuarioAccesoBD.findUsuarioActivo(db, "1");
        manejadorbd.cerrarBasedatos(db);
        // Only idUsr and idrUsr are loaded from the stored user; idGfk and tipousuario keep their
        // defaults.
        if(u != null){
        	idUsr = u.getId();
            idrUsr = u.getIdr();
        	result = true;
        }
		return result;
    }
	
    protected boolean comprobarUsrNoActivo(){
    	setManejador();
    	db = manejadorbd.getReadableDatabase();
        // Only whether such a user exists matters; none of its fields are kept.
        Usuario u = usuarioAccesoBD.findUsuarioActivo(db, "0");
        manejadorbd.cerrarBasedatos(db);
        return (u != null)? true: false;
    }
    
    protected void startUpDownActivity() {
    	Intent i = new Intent(this, UpDown.class);
        i.putExtra("uri", uriServidor);
        // Request code 1 is passed, but onActivityResult decides only from the result code.
        startActivityForResult(i, 1);
    }
    
	protected void setContentLogin(){
		setContentView(R.layout.login);
	}
	
	protected void setContentSplash(){
		setContentView(R.layout.splash);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		lw.writeStringLog(tag, "LoginPrincipal onActivityResult "+resultCode+" request "+requestCode);

	    // Result 1 from UpDown means routing can go on; the activity finishes first, so the chosen
	    // screen replaces it in the back stack.
	    if (resultCode == 1){
	    	finish();
	    	Intent i;

	    	// numProyectos returns 0 after any database error, so a failed count takes the
	    	// single-project branch below.
	    	if(numProyectos() > 1){		// Lanzo el listado de proyectos porque hay mas de uno
	            i = new Intent(this, ListadoProyectos.class);
	            i.putExtra("idusu", idUsr);
	            i.putExtra("uri", uriServidor);
	            startActivity(i);
			} else {	// Lanzo sin pasar por el listado de proyectos porque solo hay uno
				setManejador();
				db = manejadorbd.getReadableDatabase();

				AccesoBD accesoBD = new AccesoBD();
				// Both queries run on the same open database, so a single open and close covers
				// them.
				String sqlActivas = "select count(id) from publicacion where activa = 1;";

				int numActivas = accesoBD.listarEntero(db, null, sqlActivas);

				String sqlTipo = "select tipo from publicacion where activa = 1;";

				// With one active publication its tipo picks the screen below; with several, this
				// value is not used.
				int tipo = accesoBD.listarEntero(db, null, sqlTipo);

				manejadorbd.cerrarBasedatos(db);

				// Several active publications lead either to MenuDep, when exactly one of them has
				// tipo 20, or to MenuTab.
				if(numActivas > 1){

					setManejador();
					db = manejadorbd.getReadableDatabase();

					// Exactly one active publication of tipo 20 is needed; zero or two or more go
					// to MenuTab.
					int numEncNiv = accesoBD.listarEntero(db, null, "select count(id) from publicacion where activa = 1 and tipo = 20;");

					manejadorbd.cerrarBasedatos(db);

					if(numEncNiv == 1){

						setManejador();
						db = manejadorbd.getReadableDatabase();

						int idEnc = accesoBD.listarEntero(db, null, "select id from publicacion where activa = 1 and tipo = 20;");

						manejadorbd.cerrarBasedatos(db);

						// MenuDep always gets idenc as a list of ids, here a list of one, while
						// MenuNiveles and MenuConsumo get a single int.
						final ArrayList<Integer> idEnc_ = new ArrayList<Integer>();
						idEnc_.add(idEnc);

						i = new Intent(this, MenuDep.class);
						i.putExtra("idusu", idUsr);
						i.putExtra("uri", uriServidor);
						i.putExtra("idproy", getIdProyecto());
	                    i.putExtra("idenc", idEnc_);
	                    startActivity(i);
					}else{
						Log.d(tag, "Calling Menutab");
						i = new Intent(this, MenuTab.class);
						i.putExtra("idusu", idUsr);
						i.putExtra("uri", uriServidor);
						i.putExtra("idproy", getIdProyecto());
						startActivity(i);

					}
	            }else{

	            	// With at most one active publication the screen depends on its tipo: 18 opens
	            	// MenuNiveles, 14 or 15 MenuConsumo, 20 or 21 MenuDep, any other MenuTab.
	            	if(tipo == 18){

	            		setManejador();
	    				db = manejadorbd.getReadableDatabase();

	    				// The id is looked up again with the same tipo and active filter as the
	    				// branch that chose it.
	    				int idEnc = accesoBD.listarEntero(db, null, "select id from publicacion where tipo = 18 and activa = 1;");

	    				manejadorbd.cerrarBasedatos(db);
	            		i = new Intent(this, MenuNiveles.class);
	    				i.putExtra("idusu", idUsr);
	    				i.putExtra("uri", uriServidor);
	    				i.putExtra("idenc", idEnc);
	    				startActivity(i);

	            	} else if(tipo == 15 ||
	            			tipo == 14) {

	            		setManejador();
	    				db = manejadorbd.getReadableDatabase();
	    				
	    				// tipo comes from an integer column, so concatenating it into the SQL only
	    				// ever adds digits.
	    				int idEnc = accesoBD.listarEntero(db, null, "select id from publicacion where tipo = "+tipo+" and activa = 1;");
	            		
	    				manejadorbd.cerrarBasedatos(db);

	    				i = new Intent(this, MenuConsumo.class);
	    				i.putExtra("idusu", idUsr);
	    				i.putExtra("uri", uriServidor);
	    				i.putExtra("idenc", idEnc);
	            		startActivity(i);
	            		
	    			} else if(tipo == 20 ||
	            			tipo == 21) {

	            		setManejador();
	    				db = manejadorbd.getReadableDatabase();
	    				
	    				int idEnc = accesoBD.listarEntero(db, null, "select id from publicacion where activa = 1 and tipo = "+tipo+";");
	            		
	    				manejadorbd.cerrarBasedatos(db);

						// Same list form as the tipo 20 path above, so MenuDep reads idenc in one
						// way from both branches.
						final ArrayList<Integer> idEnc_ = new ArrayList<Integer>();
						idEnc_.add(idEnc);

	    				i = new Intent(this, MenuDep.class);
	    				i.putExtra("idusu", idUsr);
	    				i.putExtra("uri", uriServidor);
						i.putExtra("idproy", getIdProyecto());
	    				i.putExtra("idenc", idEnc_);
	                    startActivity(i);

	    			}else {
						Log.d(tag, "Calling Menutab 2");
						i = new Intent(this, MenuTab.class);
						i.putExtra("idusu", idUsr);
						i.putExtra("uri", uriServidor);
						i.putExtra("idproy", getIdProyecto());
                        startActivity(i);
						
					}
	            }
	        	
	    	}
        } else if (resultCode == -2) {
            // Result -2 closes this screen without opening any other.
            finish();
        }
	}
	
	protected int numProyectos() {
		// Stays 0 when any of the catches below runs, which routing treats as a single project.
		int total = 0;
   		try {		
   			setManejador();
   			db = manejadorbd.getReadableDatabase();
   			// The local user id is passed as text, so idUsr must already be set by login or
   			// comprobarUsrActivo, or -1 is counted.
   			total = proyectoAccesoBD.countProyectos(db, Integer.toString(idUsr));
   			Log.d(tag, "------>num proy: "+total);
   			manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteFullException e){
       	 	lw.writeExceptionLog(tag+" Bd llena,", e);
       	 	manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteDiskIOException e){
        	lw.writeExceptionLog(tag+" Error acceso I/O a bd,", e);
        	manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteConstraintException e){
        	lw.writeExceptionLog(tag+" Error constraint en bd,", e);
        	manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteDatabaseCorruptException e){
        	lw.writeExceptionLog(tag+" Bd corupta,", e);
        	manejadorbd.cerrarBasedatos(db);
        }catch (SQLException e){
        	lw.writeExceptionLog(tag+" Error bd generico,", e);
        	manejadorbd.cerrarBasedatos(db);
        }catch (Exception e){
        	lw.writeExceptionLog(tag+" BACKGROUND_PROC", e);
        }
   		return total;
   	}

    protected int getIdProyecto() {

        // Stays 0 if the lookup throws; this value is then sent as idproy to the next screen.
        int idProyecto = 0;
        try {
            setManejador();
            db = manejadorbd.getReadableDatabase();
            idProyecto = proyectoAccesoBD.findIdUnicoProyecto(db, Integer.toString(idUsr));
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteFullException e){
            lw.writeExceptionLog(tag+" Bd llena,", e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteDiskIOException e){
            lw.writeExceptionLog(tag+" Error acceso I/O a bd,", e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteConstraintException e){
            lw.writeExceptionLog(tag+" Error constraint en bd,", e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteDatabaseCorruptException e){
            lw.writeExceptionLog(tag+" Bd corupta,", e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLException e){
            lw.writeExceptionLog(tag+" Error bd generico,", e);
            manejadorbd.cerrarBasedatos(db);
        }catch (Exception e){
            lw.writeExceptionLog(tag+" BACKGROUND_PROC", e);
        }

        return idProyecto;
    }
    
    protected void setUnregisterMessageReceiver() {

        try{
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so each failure is logged instead of stopping the method.
            unregisterReceiver(mHandleMessageReceiver);
            unregisterReceiver(mHandleMessageError);
        }catch (IllegalArgumentException e){
            lw.writeExceptionLog(tag+":setUnregisterMessageReceiver:", e);
        }

        try {
            unregisterReceiver(mHandleMessageError);
        }catch (IllegalArgumentException e){
            lw.writeExceptionLog(tag+":setUnregisterMessageError:", e);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    
    protected void setPermissions(){
    	String permission="";
    	// missingPerm holds readable names only for permissions that addPermission reported as
    	// having no rationale, and it is used to build the dialog text.
    	List<String> missingPerm=new ArrayList<String>();
    	List<String> permissions  = new ArrayList<String>();
	    // addPermission adds every permission not yet granted to permissions and returns false
	    // only when it is not granted and no rationale is to be shown.
	    if (!addPermission(permissions, Manifest.permission.ACCESS_FINE_LOCATION))
	    	missingPerm.add(getString(R.string.perm_gps));
	    if (!addPermission(permissions, Manifest.permission.CAMERA))
	    	missingPerm.add(getString(R.string.perm_camara));
	    if (!addPermission(permissions, Manifest.permission.READ_PHONE_STATE))
	    	missingPerm.add(getString(R.string.perm_phone_state));
	    // Below API 29 write access to external storage is asked for; from API 29 read access is
	    // asked for instead, and onRequestPermissionsResult checks the same split.
	    if(Build.VERSION.SDK_INT < 29) {
			if (!addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				missingPerm.add(getString(R.string.perm_almacenamiento));
		}else {
			if (!addPermission(permissions, Manifest.permission.READ_EXTERNAL_STORAGE)){
				missingPerm.add(getString(R.string.perm_almacenamiento));
			}
		}

	    // Nothing to ask means all permissions are granted and content is built at the end of the
	    // method.
	    if (permissions.size() > 0) {
	    	permission = "Necesitas permitir ";
	    	if(missingPerm.size()>0) {
	    		for(int i = 0; i < missingPerm.size(); i++) {
	    			if(i==0) {
	    				// Names are joined after the prefix, the first with a space and the rest
	    				// with a comma, so two names gps and camera give the prefix, a space,
	    				// "gps, camera".
	    				permission = permission + " " +missingPerm.get(i) ;
	    			}else {
	    				permission = permission + ", "+missingPerm.get(i) ;
	    			}
	    		}
	    		
	    		// OK dismisses and asks for every permission in permissions, not only the named
	    		// ones; Cancel finishes the activity without asking.
	    		showMessageOKCancel(permission,
	    		        new DialogInterface.OnClickListener() {
	    		          @Override
	    		          public void onClick(DialogInterface dialog, int which) {
	    		            dialog.dismiss();
	    		            requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
	    		          }
	    		        }, true, 
	    				new DialogInterface.OnClickListener() {
	    		          @Override
	    		          public void onClick(DialogInterface dialog, int which) {
	    		            finish();
	    		          }
	    		        });
	    		
	    		// The early return leaves createContentAfterPerm to onRequestPermissionsResult
	    		// once the user answers.
	    		return;
	    	}
	    		
	      // When every missing permission still has a rationale to show, they are requested with
	      // no explanatory dialog first.
	      requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
	      return;
	    }
	    createContentAfterPerm();
    }
    
    protected boolean addPermission(List<String> permissionsList, String permission) {

    	  // A permission already granted is neither added nor counted as missing.
    	  if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
    	    permissionsList.add(permission);
    	    // Check for Rationale Option
    	    if (!shouldShowRequestPermissionRationale(permission))
    	      return false;
    	  }
    	  // shouldShowRequestPermissionRationale is false on a first request and after "don't ask
    	  // again", so only those cases return false above.
    	  return true;
    	}
    
    protected void showMessageOKCancel( String message, DialogInterface.OnClickListener onClickOk, boolean cancel, DialogInterface.OnClickListener onClickCancel) {
    	  // cancel=true adds a Cancel button bound to onClickCancel; both versions are
    	  // non-cancelable, so the user must tap a button.
    	  if(cancel) {
    		  new androidx.appcompat.app.AlertDialog.Builder(LoginPrincipal.this)
    		    .setMessage(message)
    		    .setPositiveButton(R.string.btn_ok, onClickOk)
    		    .setNegativeButton(R.string.btn_cancel, onClickCancel)
    		    .setCancelable(false)
    		    .create()
    		    .show();
    	  }else {
    		  new androidx.appcompat.app.AlertDialog.Builder(LoginPrincipal.this)
  		    .setMessage(message)
  		    .setPositiveButton(R.string.btn_ok, onClickOk)
  		    .setCancelable(false)
  		    .create()
  		    .show();
    	  }
    	  
    	}
    
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
    	Log.i(tag, "onRequestPermissionsResult " + requestCode);

      switch (requestCode) {
        case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {

        	  // Every permission checked below is first put as granted, so one not requested in
        	  // this round, because it was already granted, passes the check.
        	  Map<String, Integer> perms = new HashMap<String, Integer>();
          // Initialize the map with the requested permissions
          perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
          perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
          perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
          if(Build.VERSION.SDK_INT < 29) {
        	  perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
          } 
          if(Build.VERSION.SDK_INT >= 29) {
        	  perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
          }
          // Fill with actual results from user
          for (int i = 0; i < permissions.length; i++)
            perms.put(permissions[i], grantResults[i]);

          // Storage counts as granted by the same API 29 split that setPermissions uses: write
          // access below 29, read access from 29.
          boolean storage = (Build.VERSION.SDK_INT < 29 && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || (Build.VERSION.SDK_INT >= 29 && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
          
          // All four must be granted before content is built; any denial leaves only a dialog
          // whose OK finishes the activity.
          if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                  perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED 
                  && storage  && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) { 
              createContentAfterPerm();
          } else {     
	        	// Only the first denied permission is reported, in this order: phone state,
	        	// location, storage, camera; for example, denied location and camera show only the
	        	// location message.
	        	if(perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
	        		showMessageOKCancel(String.format(getString(R.string.perm_needed_denied), getString(R.string.app_name),getString(R.string.perm_phone_state)),
	    				new DialogInterface.OnClickListener() {
	    		          @Override
	    		          public void onClick(DialogInterface dialog, int which) {
	    		        	  finish();
	    		          }
	    		        }, false, 
	    				null);
	        		
	        		// The short toast appears only for the phone-state case, on top of its dialog.
	        		Toast.makeText(this, R.string.perm_necesario, Toast.LENGTH_SHORT).show();
	        	} else if(perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	        		showMessageOKCancel(String.format(getString(R.string.perm_needed_denied), getString(R.string.app_name),getString(R.string.perm_gps)),
			    				new DialogInterface.OnClickListener() {
		    		          @Override
		    		          public void onClick(DialogInterface dialog, int which) {
		    		            finish();
		    		          }
		    		        }, false, 
		    				null);	
	        	}else if((Build.VERSION.SDK_INT < 29 && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
	        		showMessageOKCancel(String.format(getString(R.string.perm_needed_denied), getString(R.string.app_name),getString(R.string.perm_almacenamiento)),
			    				new DialogInterface.OnClickListener() {
		    		          @Override
		    		          public void onClick(DialogInterface dialog, int which) {
		    		            finish();
		    		          }
		    		        }, false, 
		    				null);
	        	}else if((Build.VERSION.SDK_INT >= 29 && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
	        		showMessageOKCancel(String.format(getString(R.string.perm_needed_denied), getString(R.string.app_name),getString(R.string.perm_almacenamiento)),
			    				new DialogInterface.OnClickListener() {
		    		          @Override
		    		          public void onClick(DialogInterface dialog, int which) {
		    		            finish();
		    		          }
		    		        }, false, 
		    				null);
	        	} else if(perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
	        		showMessageOKCancel(String.format(getString(R.string.perm_needed_denied), getString(R.string.app_name),getString(R.string.perm_camara)),
			    				new DialogInterface.OnClickListener() {
		    		          @Override
		    		          public void onClick(DialogInterface dialog, int which) {
		    		            finish();
		    		          }
		    		        }, false, 
		    				null);
	        	}

          }
        }
      }

      // The superclass still gets the results after the checks, so any fragment that asked for
      // permissions is notified too.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The intent is logged on each resume, not only on creation.
        setGetIntent();
    }
 
 // Receivers for the registration token message and its error
  	protected final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {
				// A null extra "message" keeps the previous token, but the login is still retried.
				String newMessage = intent.getExtras().getString("message");
    			lw.writeStringLog("LoginPrincipal BroadcastReceiver:mHandleMessageReceiver:", "onReceive:"+newMessage);
                if(newMessage != null){
                    idgcm = newMessage;
                }
                // Each broadcast runs a full login, so the login and password fields must already
                // be bound for this call to work.
                loguear();
    		}
   };

    protected final BroadcastReceiver mHandleMessageError = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        // On an error broadcast the token is cleared to an empty string before the login is
        // retried, so registration sends an empty token.
        idgcm = "";
        loguear();
    }
};
  	
 // Getting the registration token
    protected void getToken() {
        // The listener is bound to this activity, so it is dropped once the activity stops and
        // then idgcm is no longer set from it.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        idgcm = instanceIdResult.getToken();
                        Log.e(tag, "Getting token");
                    }
                });
    }

	protected void setRegistrarDispositivo() {

		// One gateway object sends the registration and is then disconnected after its answer is
		// read.
		final Pasarela comAPI = new Pasarela(getApplicationContext());

		Utilidades utilidades = new Utilidades();
		// identUnico is both sent to the server and stored with idgcm once the server accepts it.
		String identUnico = utilidades.generarIdUnico(LoginPrincipal.this, Integer.toString(idrUsr));
		// The device is registered with the server user id, idGfk, the unique id, the current
		// token, the platform name, the server URI and the user type.
		InputStream is = comAPI.registrarDispositivo(Integer.toString(idrUsr),Integer.toString(idGfk), identUnico, idgcm, "android", uriServidor, tipousuario);


		// A null stream, meaning no answer, skips the local update and leaves the stored token
		// unchanged.
		if(is != null) {
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			String inStreamString="";
			try {
				// Only the first line of the answer is read; the reader is closed and the
				// connection dropped before that line is checked.
				inStreamString = r.readLine();
				r.close();
				comAPI.desconectar();

				// Only the text "true" in any letter case counts as accepted; any other answer is
				// just logged.
				if (inStreamString.equalsIgnoreCase("true")) {
					Log.d("ResRegistrarDispositivo", "TRUE");

					setManejador();
					db = manejadorbd.getWritableDatabase();

					UsuarioAccesoBD usuarioAccesoBD = new UsuarioAccesoBD();
					// The token and unique id are stored for the local user idUsr, not for the
					// server id sent above.
					usuarioAccesoBD.updateIdGCM(db, idgcm, identUnico, idUsr);

					manejadorbd.cerrarBasedatos(db);
				} else {
					Log.d("ResRegistrarDispositivo", "FALSE");
				}

			} catch (IOException e) {
				lw.writeExceptionLog(tag, e);
				// After a failed read both the reader and the connection are closed, each on its
				// own so one failure does not stop the other.
				cerrarRespuesta(r, comAPI);
			}
		}
	}

	/** Closes the reader and the connection of a registration answer whose reading failed. */
	protected void cerrarRespuesta(BufferedReader r, Pasarela pasarela) {
		// Each close is in its own try so a failure to close the reader still lets the connection
		// be dropped.
		try {
			r.close();
		} catch (IOException ignored) {
		}
		try {
			pasarela.desconectar();
		} catch (IOException ignored) {
		}
	}

}
