/*
 * Runs one synchronisation pass with the server behind a progress dialog the user cannot dismiss,
 * then hands back result code 1. onCreate loads the active user from the local SQLite database,
 * requests a Firebase token and starts a worker thread whose run calls actualizacion; when that
 * returns, handler dismisses the dialog on the main thread and calls terminarActualizacion.
 * Online, setTareaActualizacion registers the device, can upload, runs Descargas to fetch projects
 * and publications for each local user and reconcile them with the database, can send a recovery
 * archive, and stores new messages. Most database steps create a fresh helper through
 * setManejador, open the shared field db, use it and close it again, and that field is used both
 * by the worker and by main-thread callbacks such as the token listener.
 */
package es.zentevia.updown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import es.zentevia.GCM.GCMClass;
import es.zentevia.bd.CuotaAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.OpcionAccesoBD;
import es.zentevia.bd.PremuestreoAccesoBD;
import es.zentevia.bd.ProyectoAccesoBD;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.bd.ReglaCuotaAccesoBD;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.bd.acciones.PersistirEncuesta;
import es.zentevia.cuotas.Cuota;
import es.zentevia.cuotas.ReglaCuota;
import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.InfoPub;
import es.zentevia.estructura.Proyecto;
import es.zentevia.estructura.Usuario;
import es.zentevia.gps.LookingForThingsGPS;
import es.zentevia.mensajes.Mensaje;
import es.zentevia.mensajes.sistema.TareaMensajeSistema;
import es.zentevia.pasarela.Parser_P_Niveles_Estructura;
import es.zentevia.pasarela.Parser_Pasarela;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.pasarela.Pasarela_Encuesta;
import es.zentevia.premuestreo.OpcionPremuestreo;
import es.zentevia.premuestreo.Premuestreo;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.recuperacion.RecuperacionDatos;
import es.zentevia.utilidades.Utilidades;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Implements Runnable so that the activity itself is the task handed to the plain Thread started
 * in setActualizacion.
 */
public class UpDown extends Activity implements Runnable {

    protected static final String tag = UpDown.class.getName();
    /**
     * Database name passed to every ManejadorBd that setManejador creates, always opened at
     * version 1.
     */
    protected static final String nombreBD = "enquest";

    /**
     * Server base address, read from the "uri" extra in onCreate and passed to every gateway call;
     * it is null if the extra is missing.
     */
    protected String uriServidor;

    /**
     * Filled from the active user row in onCreate; all three stay 0 when no active user is found.
     * idrUsr or idGfk is what gets sent to the server, chosen by tipousuario, while idUsr keys
     * local rows such as stored messages and the user's token.
     */
    protected int idUsr, idrUsr, idGfk;
    /**
     * idgcm starts as the token stored on the user row and is replaced by the Firebase token in
     * getToken or by the broadcast extra; tipousuario is compared case-insensitively to
     * "usuarioremoto" and is also sent to the server.
     */
    protected String idgcm, tipousuario;

    /**
     * Replaced on every setManejador call; db holds whichever handle was opened last.
     */
    protected ManejadorBd manejadorbd;
    protected SQLiteDatabase db;

    /**
     * Built in onCreate. onDestroy dismisses it and sets it to null, which the handler checks
     * before dismissing.
     */
    protected AlertDialog alert;
    protected TextView text;

    protected TextView progressPercentage;
    protected ProgressBar progressBar;
    /**
     * A percentage that only the UI-thread runnable in Descargas changes, capped at 100.
     */
    protected int progress = 0;

    /**
     * mostrarMensajes comes from the "mensajesistema" extra (default true) and decides in
     * terminarActualizacion whether system messages are shown before closing; subida comes from
     * the "subida" extra (default 0) and only the value 1 starts the upload in
     * setTareaActualizacion.
     */
    protected boolean mostrarMensajes = true;
    protected int subida = 0;

    /**
     * Set in Descargas when a publication's params contain "enq_recuperacion=1" and not reset
     * here; setTareaActualizacion reads it only after Descargas returns.
     */
    protected boolean enq_recuperacion = false;

    /**
     * Created first in onCreate, even before super.onCreate, since every later step and the
     * broadcast receiver write to it.
     */
    protected LogWriting lw;

    /**
     * Shared accessor used by Descargas and desactivarPublicaciones; dropXMLs,
     * setBorrarPublicacion and borrarPublicacionDespublicada create their own instances.
     */
    protected PublicacionAccesoBD publicacionBD = new PublicacionAccesoBD();
    protected View v;
    /**
     * Holds the form last fetched by descargaEncuesta, which resets it to null before each
     * attempt.
     */
    protected Encuesta theForm;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper. run
     * sends message 0 after actualizacion returns, whatever its outcome, and the message content
     * is never read.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // alert is null once onDestroy has run, so a message arriving afterwards skips the
            // dismiss but still calls terminarActualizacion.
            if (alert != null)
                alert.dismiss();
            terminarActualizacion();
        }
    };

    /**
     * Takes a token from the "message" extra and re-registers the device with it.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString("message");
            lw.writeStringLog("LoginPrincipal BroadcastReceiver:mHandleMessageReceiver:", "onReceive:" + newMessage);
            // When the extra is absent the current idgcm is kept, yet updateIdGCM is still called
            // with it.
            if (newMessage != null) {
                idgcm = newMessage;
            }
            updateIdGCM();
        }
    };

    @Override
    public void onCreate(Bundle b) {

        // The flag stays true for the whole update and is cleared only in finishActivitySetResult
        // and terminarActualizacion. Every exit should go through one of them.
        EnquestSurvey.actualizando = true;

        lw = new LogWriting(getApplicationContext());
        // Logs the start of the sync as day-first date and 24-hour time.
        DateFormat hourdateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        //get current date time with Date()
        Date date = new Date();
        lw.writeStringLog(tag, hourdateFormat.format(date));
        super.onCreate(b);

        // Runs before any dialog or layout is created, so an override can prepare the activity
        // first.
        setPreFeatures();

        // On Lollipop and later the dialog uses the light Material alert theme; on older versions
        // themeId stays -1 and the builder's default theme is used.
        int themeId = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            themeId = android.R.style.Theme_Material_Light_Dialog_Alert;
        }
        if (themeId != -1) {
            alert = new AlertDialog.Builder(this, themeId).create();
        } else {
            alert = new AlertDialog.Builder(this).create();
        }

        LayoutInflater inflater = getLayoutInflater();
        v = inflater.inflate(R.layout.popupupdown, null);
        alert.setView(v);

        alert.setInverseBackgroundForced(true);
        alert.setIcon(R.drawable.icon);
        alert.setTitle(R.string.app_name);
        // Not cancelable and with its cancel button hidden, so the dialog closes only through the
        // handler or onDestroy.
        alert.setCancelable(false);
        text = (TextView) v.findViewById(R.id.TextView01);
        text.setText(R.string.popup_actualizando_datos);
        progressPercentage = (TextView) v.findViewById(R.id.percentProgress);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        // The bar starts at 0 and is advanced by the progress runnable in Descargas.
        progressBar.setVisibility(View.VISIBLE);
        Button cancelar = (Button) v.findViewById(R.id.Button01);
        cancelar.setVisibility(View.GONE);

        // Goes through a protected hook so a subclass can change how or whether the dialog is
        // shown.
        setAlertShow();

        uriServidor = getIntent().getStringExtra("uri");

        this.mostrarMensajes = getIntent().getBooleanExtra("mensajesistema", true);

        this.subida = getIntent().getIntExtra("subida", 0);

        // Device details are logged here and again at the start of actualizacion.
        Utilidades u = new Utilidades();
        lw.writeStringLog(tag, "Dispositivo " + u.getDeviceInfo());

        setManejador();

        // Read once and closed at once; the values are copied into fields so later steps need no
        // open handle. With no active user the fields keep their defaults, 0 and null.
        db = manejadorbd.getReadableDatabase();
        UsuarioAccesoBD uabd = new UsuarioAccesoBD();
        Usuario current = uabd.findUsuarioActivo(db, "1");
        manejadorbd.cerrarBasedatos(db);
        if (current != null) {
            idUsr = current.getId();
            idrUsr = current.getIdr();
            idGfk = current.getIdGfk();
            idgcm = current.getIdgcm();
            tipousuario = current.getTipoUsuario();
        }

        // Asynchronous: the token may arrive before, during or after the worker's sync, and its
        // listener registers the device by itself.
        getToken();

        // Started last, after the user fields are filled, because actualizacion and everything it
        // calls read them.
        setActualizacion();

    }

    protected void setAlertShow()
    {
        // Runs on the UI thread, as it is called from onCreate.
        alert.show();
    }

    /**
     * The listener is tied to this activity, so the Tasks API drops it when the activity stops. On
     * success the token replaces idgcm and, only when the network is available, updateIdGCM sends
     * it; failures of that call are logged and go no further.
     */
    private void getToken(){


        // Get token
        try {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(UpDown.this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            idgcm = instanceIdResult.getToken();
                            Log.e(tag, "Getting token");
                            Utilidades u = new Utilidades();
                            Context context = getApplicationContext();
                            boolean isOnline = u.isNetworkAvailable(context);
                            if(isOnline) {
                                try {
                                    updateIdGCM();
                                } catch (Exception e) {
                                    lw.writeExceptionLog(tag, e);
                                }
                            }
                        }
                    });

        }
        catch (Exception e){
            lw.writeExceptionLog(tag, e);
        }

    }

    protected void setActualizacion()
    {
        // Keeps actualizacion and all network and database work in it off the UI thread.
        new Thread(this).start();
    }

    /**
     * Online, the whole task runs through setTareaActualizacion. Offline, the current time is
     * stored under "ultimaactsinred", a toast is shown and the activity is finished with result 1;
     * execution still continues to the GPS check below, and run still posts to the handler
     * afterwards.
     */
    protected void actualizacion(){

        SharedPreferences settings = getSharedPreferences("configuracion", 0);
        Utilidades u = new Utilidades();
        lw.writeStringLog(tag, "Dispositivo " + u.getDeviceInfo());
        Context context = getApplicationContext();
        boolean isOnline = u.isNetworkAvailable(context);
        if(isOnline)
            setTareaActualizacion();
        else{
            String date=u.getCurrentTimestamp();
            // commit blocks until written, which happens on the worker thread here.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("ultimaactsinred", date);
            editor.commit();
            lw.writeStringLog(tag, "onCreate "+ getText(R.string.popup_imposible_conexion).toString());
            // A toast must be created on the UI thread, hence runOnUiThread.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Toast.makeText(UpDown.this, getText(R.string.popup_imposible_conexion), Toast.LENGTH_SHORT).show();
                }
            });//final
            finishActivitySetResult(1);
        }
        // Read after Descargas, which may have rewritten "buscar" from publication params; apply
        // has already updated the in-memory value, so this read sees it. Offline, the last stored
        // value is used. Only 1 starts LookingForThingsGPS.
        if(Integer.parseInt(settings.getString("buscar", "0")) == 1)
        {
            Log.d(tag, "Launch LookingForThingsGPS");
            final Intent i = new Intent(getBaseContext(), LookingForThingsGPS.class);
            startService(i);
        }
        else
            Log.d(tag, "NO Launch LookingForThingsGPS");

    }

    /**
     * Body of the worker thread: the whole sync, then an empty message to the main thread, sent
     * even when actualizacion already finished the activity.
     */
    public void run()
    {
        actualizacion();
        handler.sendEmptyMessage(0);
    }

    /**
     * Fetches messages newer than the stored "timestampMsj" (default "0") and stores each for
     * idUsr. The mark only moves forward: each inserted message whose date, compared as a long, is
     * greater replaces it. With a stored 100 and messages dated 150 then 120, the first sets 150
     * and the second leaves it, so 150 is saved.
     */
    protected void getMensajes(){

        SharedPreferences settings = getSharedPreferences("configuracion", 0);
        String timestamp = settings.getString("timestampMsj", "0");
        Utilidades util = new Utilidades();
        Context context = this;
        boolean isOnline = util.isNetworkAvailable(context);
        if(isOnline)
        {
            Parser_Pasarela p_mensaje = new Parser_Pasarela(getApplicationContext());
            String idUsrPaso = "";
            List<Mensaje> mensajes;

            try {
                // Remote users are identified by idGfk, all others by idrUsr; the comparison
                // ignores case.
                if( "usuarioremoto".equalsIgnoreCase(tipousuario) )
                    idUsrPaso = Integer.toString(idGfk);
                else
                    idUsrPaso = Integer.toString(idrUsr);
                mensajes = p_mensaje.parser_mensajes(idUsrPaso, timestamp, uriServidor, tipousuario);

                // A null list writes nothing and leaves the mark as it was.
                if(mensajes != null)
                {
                    SharedPreferences.Editor editor = settings.edit();

                    setManejador();
                    db=manejadorbd.getWritableDatabase();
                    for (int i = 0; i < mensajes.size(); i++) {
                        Log.d(tag, "Inserto msj de " + mensajes.get(i).getDate());
                        // A message that fails to insert does not move the mark by itself, so
                        // unless a later message passes it, its date is asked for again next time.
                        if (manejadorbd.insertarMensaje(db, mensajes.get(i), idUsr)) {
                            if (Long.parseLong(timestamp) < Long.parseLong(mensajes.get(i).getDate())) {
                                timestamp = mensajes.get(i).getDate();
                                editor.putString("timestampMsj", mensajes.get(i).getDate());
                            }

                        }

                    }
                    // The rows are written and the database closed before the mark is committed,
                    // so the stored mark never runs ahead of the stored messages.
                    manejadorbd.cerrarBasedatos(db);
                    editor.commit();
                }
            } catch (ParserConfigurationException e) {
                android.util.Log.d("MsjsParserConfigExcep", e.toString());
            } catch (SAXException e) {
                android.util.Log.d("MensajesSAXException", e.toString());
            }

        }
    }

    /**
     * Order matters: device registration, the optional upload when subida is 1, then Descargas,
     * then the recovery step, which depends on the enq_recuperacion flag that only Descargas sets,
     * then messages. The boolean from Descargas is not checked, so messages are fetched even when
     * downloads stopped early.
     */
    protected void setTareaActualizacion()
    {

        this.setRegisterDevice();

        if (this.subida == 1) {
            setManejador();
            // GestionCuestionarios receives the fresh helper together with the current value of
            // the field db.
            GestionCuestionarios gc = new GestionCuestionarios(getApplicationContext(), manejadorbd, db, uriServidor);
            gc.subida();
        }

        this.Descargas();

        // The archive is built for idrUsr, and the server is then told through a plain GET
        // request.
        if(enq_recuperacion) {
            // Se comprime la base de datos y los XMLs del usuario y se avisa al servidor
            RecuperacionDatos rdatos = new RecuperacionDatos(UpDown.this);
            rdatos.ZipearBDYXmls(Integer.toString(idrUsr));
            Pasarela pasarela_Generica = new Pasarela(getApplicationContext());
            pasarela_Generica.envio_get("http://servidor.example/public/dispositivos/emailme.php");

        }

        //Mensajes
        this.getMensajes();

    }

    protected void setRegisterDevice()
    {
        // Delegates the Play Services check and registration to GCMClass with this activity as
        // context; it runs on the worker at the start of every online sync.
        GCMClass gcmc = new GCMClass(UpDown.this);
        gcmc.comprobarPlayServices();
    }

    protected void checkPlayServices()
    {
        // On SUCCESS the app subscribes to the "all" messaging topic. A user-resolvable error
        // shows Google's own dialog with request code 1000; any other code shows an OK-only dialog
        // whose button just dismisses it.
        final int statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getApplicationContext());

        switch (statusCode) {
            case ConnectionResult.SUCCESS:
                FirebaseMessaging.getInstance().subscribeToTopic("all");
                break;
            default:
                if (GoogleApiAvailability.getInstance().isUserResolvableError(statusCode)) {
                    GoogleApiAvailability.getInstance().getErrorDialog(this, statusCode, 1000)
                            .show();
                } else {
                    // This device is not supported by Google Play Services.

                    this.showMessageOKCancel(
                            "You have to install Google Play Services",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                }
                            }, false, null);
                }

        }

    }

    //Para checkPlayServices
    protected void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, boolean cancelable, DialogInterface.OnClickListener cancelListener) {

        // cancelable only decides whether a Cancel button wired to cancelListener is added; both
        // dialogs are built with setCancelable(false), so back presses and outside taps never
        // close them.
        if(cancelable){
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.btn_ok, okListener)
                    .setNegativeButton(R.string.btn_cancel, cancelListener)
                    .setCancelable(false)
                    .create()
                    .show();

        }
        else {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.btn_ok, okListener)
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    @Override
    protected void onStop() {
        // Adds nothing to the default; the worker thread keeps running after the activity stops.
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The worker thread is not stopped here; its later message finds alert null and skips the
        // dismiss.
        super.onDestroy();
        if(alert!=null)
        {
            alert.dismiss();
            alert=null;
        }
    }




    /**
     * Sends idrUsr, idGfk, a unique id built from idrUsr, the current idgcm and the platform
     * "android" to the server. The first line of the reply decides: "true" in any case stores
     * idgcm and the unique id on the local row for idUsr, anything else is only logged. A null
     * stream changes nothing.
     */
    protected void updateIdGCM() {

        Pasarela p = new Pasarela(getApplicationContext());
        Utilidades u = new Utilidades();
        String identUnico = u.generarIdUnico(this, Integer.toString(idrUsr));
        InputStream is = p.registrarDispositivo(Integer.toString(idrUsr), Integer.toString(idGfk), identUnico, idgcm, "android", uriServidor, tipousuario);

        if (is != null) {

            BufferedReader lector = new BufferedReader(new InputStreamReader(is));
            String respuesta = "";

            try {
                // Only the first line is read; the reader and connection are closed before the
                // database is touched.
                respuesta = lector.readLine();

                lector.close();
                p.desconectar();

                if (respuesta.equalsIgnoreCase("true")) {
                    Log.d("ResRegistrarDispositivo", "TRUE");
                    setManejador();
                    db = manejadorbd.getWritableDatabase();

                    // Actualizamos el idgcm del usuario local
                    UsuarioAccesoBD datosUsuario = new UsuarioAccesoBD();
                    datosUsuario.updateIdGCM(db, idgcm, identUnico, idUsr);
                    manejadorbd.cerrarBasedatos(db);
                } else
                    Log.d("ResRegistrarDispositivo", "FALSE");

            } catch (IOException e) {
                lw.writeExceptionLog("ResRegistrarDispositivo", e);
                // The reader is closed first and the connection released in finally, so disconnect
                // runs even if close throws; a failure here is only logged.
                try {
                    try { lector.close(); } finally { p.desconectar(); }
                } catch (IOException e2) {
                    lw.writeExceptionLog("ResRegistrarDispositivo", e2);
                }
            }

        }
    }

    /**
     * For each local user, fetches the server's projects and their publications and brings the
     * local database in line: new projects are inserted and known ones reactivated, new
     * publications inside their date window are downloaded, changed ones replaced, expired ones
     * retired once their pending answers are uploaded, and publications missing from the server
     * retired at the end. Returns false as soon as a gateway list is null or an exception is
     * caught, which skips any remaining users.
     */
    public boolean Descargas(){
        List <String> datosUsuario=null;

        UsuarioAccesoBD id_locales = new UsuarioAccesoBD();

        ProyectoAccesoBD proyectosBD = new ProyectoAccesoBD();
        Pasarela_Encuesta pasarela_Encuesta = new Pasarela_Encuesta(getApplicationContext());

        setManejador();
        // Created once for the whole call: tmps collects form ids and tmps2 publication ids, in
        // matching order, for every publication kept from the server across all users and
        // projects.
        List <Integer>tmps= new ArrayList<>(),
                tmps2=new ArrayList<>();

        db=manejadorbd.getReadableDatabase();

        List <Integer>ids_usr= new ArrayList<>();
        ids_usr=id_locales.listUsuarios(db);
        manejadorbd.cerrarBasedatos(db);

        // Sent to the server as "android" plus the version name; "Desc" is used when the name
        // cannot be read.
        String version = "Desc";
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info;
            info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
        }catch (PackageManager.NameNotFoundException ex){
            Log.e("Version","No se puede obtener la version");
        }

        Utilidades utilidades = new Utilidades();

        for(int id: ids_usr)
        {
            // The loop's user id is the one sent to the gateway calls, while id_local below comes
            // from the stored user row.
            Long idlocalUsr=Long.valueOf(id) ;
            setManejador();
            db=manejadorbd.getReadableDatabase();
            datosUsuario=id_locales.DevuelveUsuarioLocal(db, String.valueOf(idlocalUsr));

            // The list holds the local id at 0, the user type at 1 and the gfk id at 2. An id of 0
            // skips the user.
            Log.d(tag, datosUsuario.get(0) + " " + datosUsuario.get(1));
            Long id_local= Long.parseLong(datosUsuario.get(0)) ;	manejadorbd.cerrarBasedatos(db);
            if(id_local!=0)
            {
                try {
                    // The unique installation id here is built from the gfk id in datosUsuario,
                    // not from idrUsr as in updateIdGCM.
                    List<Proyecto> proyectos = pasarela_Encuesta.parser_proyectos(idlocalUsr, uriServidor, datosUsuario.get(1), datosUsuario.get(2), "android"+version, utilidades.generarIdUnico(this, datosUsuario.get(2)), utilidades.getDeviceInfo());
                    // A null list ends the whole call with false; an empty list still reaches the
                    // cleanup below, which then retires every publication of this user not yet in
                    // the keep lists.
                    if(proyectos!=null)
                    {
                        lw.writeStringLog(tag, "Proyectos count=" + proyectos.size());
                        for (final Proyecto new_proyecto : proyectos) {

                            setManejador();
                            db=manejadorbd.getReadableDatabase();
                            // 0 means the remote project is not stored yet for this user.
                            int aux =proyectosBD.checkProyecto(db, new_proyecto.getIdproyR() ,String.valueOf(id_local));
                            manejadorbd.cerrarBasedatos(db);
                            if(aux==0)
                            {
                                setManejador();
                                db=manejadorbd.getWritableDatabase();
                                // The new row id, cast to int, becomes the local project id; a
                                // result of 0 skips the project's publications below.
                                aux=(int)proyectosBD.insertarProyecto(db, new_proyecto.getIdproyR(), new_proyecto.getCodigo() , new_proyecto.getNombre(), new_proyecto.getDescripcion(), new_proyecto.getTimestamp(), Integer.parseInt(String.valueOf(id_local)), 1);
                                manejadorbd.cerrarBasedatos(db);
                            }
                            else
                            {
                                setManejador();
                                db=manejadorbd.getReadableDatabase();
                                // Known project: its local id is looked up by remote id alone,
                                // then it is activated for this user.
                                aux=proyectosBD.findIdFromRemoteId(db, new_proyecto.getIdproyR());
                                proyectosBD.activarProyecto(db, aux, String.valueOf(id_local));
                                manejadorbd.cerrarBasedatos(db);

                            }
                            // Only a project with a local id gets its inbox fetched; a null inbox
                            // ends the whole call with false, leaving later projects and users
                            // unprocessed.
                            if(aux!=0){
                                new_proyecto.setIdproy(aux);
                                //Extrayendo publicaciones/bandeja entrada.
                                List<InfoPub> publicaciones = pasarela_Encuesta.parser_bandeja_entrada(idlocalUsr, uriServidor, new_proyecto.getIdproyR(), datosUsuario.get(1), datosUsuario.get(2), "android" + version, utilidades.generarIdUnico(this, datosUsuario.get(2)), utilidades.getDeviceInfo());
                                if(publicaciones==null) {
                                    lw.writeStringLog(tag, "BE sin listado");
                                    return false;
                                }
                                lw.writeStringLog(tag, "BE count=" + publicaciones.size());
                                for (final InfoPub InfoP : publicaciones) {

                                    lw.writeStringLog(tag, "InfoPub " + InfoP.getNombre() + " params " + InfoP.getParams());
                                    // Each publication joins the keep lists first; the expired-new
                                    // case below takes it out again.
                                    tmps.add(InfoP.getId_encuesta().intValue());
                                    tmps2.add(InfoP.getId_pubencuesta().intValue());
                                    // Matched without a trailing semicolon, unlike the flags
                                    // below; once true it stays true for the rest of the run.
                                    if (InfoP.getParams().contains("enq_recuperacion=1"))
                                        enq_recuperacion = true;

                                    //Visualizando si es buscar o no es buscar

                                    SharedPreferences.Editor editor = getSharedPreferences("configuracion", 0).edit();

                                    // Each flag is written only when "key=1;" or "key=0;" appears,
                                    // so a publication that omits a key leaves the stored value
                                    // alone, and a later publication overwrites an earlier one.
                                    // Params "buscar=1;debug=0;" set buscar to "1" and debug to
                                    // "0" and touch nothing else.
                                    if (InfoP.getParams().contains("buscar=1;"))
                                        editor.putString("buscar", "1");
                                    else if (InfoP.getParams().contains("buscar=0;"))
                                        editor.putString("buscar", "0");

                                    if (InfoP.getParams().contains("debug=1;"))
                                        editor.putString("debug", "1");
                                    else if (InfoP.getParams().contains("debug=0;"))
                                        editor.putString("debug", "0");

                                    if (InfoP.getParams().contains("escalamatriz=1;"))
                                        editor.putString("escalamatriz", "1");
                                    else if (InfoP.getParams().contains("escalamatriz=0;"))
                                        editor.putString("escalamatriz", "0");

                                    if (InfoP.getParams().contains("mostrarescala=1;"))
                                        editor.putString("mostrarescala", "1");
                                    else if (InfoP.getParams().contains("mostrarescala=0;"))
                                        editor.putString("mostrarescala", "0");

                                    if (InfoP.getParams().contains("permitiratras=1;"))
                                        editor.putString("permitiratras", "1");
                                    else if (InfoP.getParams().contains("permitiratras=0;"))
                                        editor.putString("permitiratras", "0");

                                    // swipe
                                    if (InfoP.getParams().contains("swipe=1;"))
                                        editor.putString("swipe", "1");
                                    else if (InfoP.getParams().contains("swipe=0;"))
                                        editor.putString("swipe", "0");

                                    // Mostrar códigos de preguntas
                                    if (InfoP.getParams().contains("mostrar_cod_pregs=1;"))
                                        editor.putString("mostrar_cod_pregs", "1");
                                    else if (InfoP.getParams().contains("mostrar_cod_pregs=0;"))
                                        editor.putString("mostrar_cod_pregs", "0");

                                    // Mostrar códigos de respuestas
                                    if (InfoP.getParams().contains("mostrar_cod_resps=1;"))
                                        editor.putString("mostrar_cod_resps", "1");
                                    else if (InfoP.getParams().contains("mostrar_cod_resps=0;"))
                                        editor.putString("mostrar_cod_resps", "0");

                                    // apply updates the in-memory preferences at once and writes
                                    // to disk in the background.
                                    editor.apply();

                                    setManejador();
                                    db=manejadorbd.getReadableDatabase();
                                    // 0 means this form and publication pair is not stored yet for
                                    // the local user, so it is handled as new.
                                    int id_publicacion=publicacionBD.checkPublicacion(db, InfoP.getId_encuesta().intValue(), InfoP.getId_pubencuesta().intValue(), String.valueOf(id_local));
                                    manejadorbd.cerrarBasedatos(db);

                                    if(id_publicacion==0) {
                                        // Publicación nueva: se descarga si está vigente
                                        try {
                                            // Dates are parsed as midnight at the start of the day
                                            // in the device's time zone. If parsing fails,
                                            // fecha_fin stays 0 and the publication counts as
                                            // expired.
                                            Long ahora=System.currentTimeMillis();
                                            SimpleDateFormat sdfFecha = new SimpleDateFormat("dd-MM-yyyy");
                                            Long fecha_fin = 0L, fecha_ini = 0L;
                                            try	{
                                                fecha_ini = sdfFecha.parse(InfoP.getFecha_ini()).getTime();
                                                fecha_fin = sdfFecha.parse(InfoP.getFecha_fin()).getTime();
                                            } catch (ParseException e) {
                                                Log.e(tag, "Parse fecha fin:" + e.toString());
                                            }
                                            // The window closes at the start of the end day: a
                                            // start day before today and an end day after today
                                            // pass, while an end day equal to today has already
                                            // passed at any time after midnight.
                                            if(fecha_fin>=ahora && fecha_ini<=ahora) {
                                                descargaEncuesta(InfoP, new_proyecto, idlocalUsr, id_local, datosUsuario.get(1), datosUsuario.get(2), "android" + version, utilidades.generarIdUnico(this, datosUsuario.get(2)), utilidades.getDeviceInfo());
                                                lw.writeStringLog(tag, "Nueva y no caducada. " + InfoP.getNombre());
                                            }
                                            else
                                            {
                                                lw.writeStringLog(tag, "Nueva y caducada. " + InfoP.getNombre());
                                                // The pair added last is removed by index, so both
                                                // lists stay paired. An expired new publication is taken out
                                                // of the keep lists, so the cleanup at the end of
                                                // the user treats it as unpublished.
                                                tmps.remove(tmps.size() - 1);
                                                tmps2.remove(tmps2.size() - 1);
                                            }
                                        } catch (Exception e) {
                                            manejadorbd.cerrarBasedatos(db);
                                            return false;
                                        }

                                    } else {
                                        // Already stored: the stored timestamp is compared with
                                        // the server's and the date window checked. The last local
                                        // id in the list is taken as the current copy in every
                                        // step below.
                                        lw.writeStringLog(tag, "YA Persisitida " + InfoP.getNombre());
                                        setManejador();
                                        db=manejadorbd.getReadableDatabase();
                                        String timestampLocal = publicacionBD.DevuelveTmp(db, String.valueOf(InfoP.getId_encuesta()), String.valueOf(InfoP.getId_pubencuesta()), String.valueOf(id_local));
                                        manejadorbd.cerrarBasedatos(db);
                                        setManejador();
                                        db=manejadorbd.getReadableDatabase();
                                        List <String>idsPublicacionesLocales=publicacionBD.DevuelveIdPublicacionLocal(db, String.valueOf(InfoP.getId_encuesta()), String.valueOf(InfoP.getId_pubencuesta()), String.valueOf(id_local));
                                        manejadorbd.cerrarBasedatos(db);

                                        // Both timestamps must be numeric strings; a failed parse
                                        // reaches the NumberFormatException handler below and ends
                                        // the call with false.
                                        Long fecha_local=Long.valueOf(timestampLocal);
                                        Long fecha_remota=Long.valueOf(InfoP.getTimestamp());
                                        Long ahora=System.currentTimeMillis();
                                        SimpleDateFormat sdfFecha = new SimpleDateFormat("dd-MM-yyyy");
                                        Long fecha_fin = 0L, fecha_ini = 0L;
                                        try	{
                                            fecha_ini = sdfFecha.parse(InfoP.getFecha_ini()).getTime();
                                            fecha_fin = sdfFecha.parse(InfoP.getFecha_fin()).getTime();

                                        } catch (ParseException e) {
                                            lw.writeExceptionLog(tag + " Parse fecha fin:", e);
                                            // Unlike the new-publication case, a bad date here
                                            // ends the whole call with false.
                                            return false;
                                        }
                                        if(fecha_fin>=ahora && fecha_ini<=ahora) {
                                            lw.writeStringLog(tag, "Desactivada y replanificada. " + InfoP.getNombre());
                                            // A newer server timestamp means the form changed:
                                            // pending answers are uploaded first, and only if that
                                            // succeeds are the XMLs dropped, the copy marked
                                            // inactive with the server's data and the form
                                            // downloaded again. If the upload fails nothing
                                            // changes, the timestamps still differ, and the next
                                            // sync enters this branch again.
                                            if(fecha_local<fecha_remota) {
                                                lw.writeStringLog(tag, "Desactivada, replanificada y modificada. " + InfoP.getNombre());
                                                setManejador();
                                                GestionCuestionarios gc = new GestionCuestionarios(getApplicationContext(), manejadorbd, db, uriServidor);
                                                boolean subido = gc.subirValoracionesPendientes(idsPublicacionesLocales.get(idsPublicacionesLocales.size() - 1), id_local);
                                                if (subido) {
                                                    dropXMLs(idsPublicacionesLocales.get(idsPublicacionesLocales.size() - 1));
                                                    setManejador();
                                                    db=manejadorbd.getWritableDatabase();
                                                    setBorrarPublicacion(db, Integer.valueOf(idsPublicacionesLocales.get(idsPublicacionesLocales.size() - 1)), id_local.intValue(), InfoP.getTimestamp(), InfoP.getParams(), InfoP.getFecha_ini(), InfoP.getFecha_fin());
                                                    manejadorbd.cerrarBasedatos(db);

                                                    try {
                                                        // A failed download puts the old copy back with its
                                                        // old timestamp, so the next sync tries again.
                                                        if (!descargaEncuesta(InfoP, new_proyecto, idlocalUsr, id_local, datosUsuario.get(1), datosUsuario.get(2), "android" + version, utilidades.generarIdUnico(this, datosUsuario.get(2)), utilidades.getDeviceInfo())) {
                                                            setManejador();
                                                            db=manejadorbd.getWritableDatabase();
                                                            publicacionBD.updateCaducidadPublicacion(db, idsPublicacionesLocales.get(idsPublicacionesLocales.size() - 1), id_local.intValue(), timestampLocal, 1, InfoP.getParams(), InfoP.getFecha_ini(), InfoP.getFecha_fin());
                                                            manejadorbd.cerrarBasedatos(db);
                                                        }
                                                    } catch (final Exception e2) {
                                                        lw.writeExceptionLog(tag + " Descargas", e2);
                                                        e2.printStackTrace();
                                                        manejadorbd.cerrarBasedatos(db);
                                                        return false;
                                                    }
                                                }
                                            }
                                            else{
                                                lw.writeStringLog(tag, "Desactivada, replanificada y NO modificada. " + InfoP.getNombre());

                                                setManejador();
                                                db=manejadorbd.getWritableDatabase();

                                                try {
                                                    manejadorbd.cerrarBasedatos(db);
                                                    setManejador();
                                                    db=manejadorbd.getWritableDatabase();
                                                    // persistirCuotas and persistirPremuestreo write
                                                    // through the field db, so this handle must be the
                                                    // one the transaction was opened on. A failed quota
                                                    // insert is rethrown, so the transaction rolls back;
                                                    // persistirPremuestreo still catches its own exceptions.
                                                    db.beginTransaction();

                                                    // Keeps the copy active with the server's timestamp,
                                                    // params and dates.
                                                    publicacionBD.updateCaducidadPublicacion(db,idsPublicacionesLocales.get(idsPublicacionesLocales.size()-1), id_local.intValue(), InfoP.getTimestamp(), 1, InfoP.getParams(), InfoP.getFecha_ini(), InfoP.getFecha_fin() );
                                                    persistirCuotas(InfoP, Long.parseLong(idsPublicacionesLocales.get(idsPublicacionesLocales.size()-1)));
                                                    persistirPremuestreo(InfoP, Long.parseLong(idsPublicacionesLocales.get(idsPublicacionesLocales.size()-1)));

                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    db.close();
                                                    manejadorbd.cerrarBasedatos(db);

                                                } catch (Exception e) { //thre is an error while persisting the db
                                                    lw.writeExceptionLog(tag+"PersistirEncuesta:", e);
                                                    e.printStackTrace();
                                                    if (db.inTransaction()) {
                                                        db.endTransaction();
                                                    }
                                                    db.close();
                                                }

                                                manejadorbd.cerrarBasedatos(db);

                                                Parser_P_Niveles_Estructura parser_p_niveles_estructura= new Parser_P_Niveles_Estructura();
                                                // Refreshes the level states for this form and
                                                // publication even when the transaction above
                                                // failed.
                                                parser_p_niveles_estructura.download_p_niveles_estados(getApplicationContext(),Long.toString(InfoP.getId_encuesta()), Long.toString(InfoP.getId_pubencuesta()), uriServidor );

                                            }

                                        }
                                        else// Caducada o planificada para más adelante
                                        {
                                            // Outside the window: once pending answers are
                                            // uploaded, the XMLs are dropped and the copy kept
                                            // with flag 0 and the server's data; if the upload
                                            // fails the copy stays as it is.
                                            lw.writeStringLog(tag, "Vieja y caducada o planificada despues. " + InfoP.getNombre());
                                            setManejador();
                                            GestionCuestionarios gc = new GestionCuestionarios(getApplicationContext(), manejadorbd, db, uriServidor);
                                            boolean subido = gc.subirValoracionesPendientes(idsPublicacionesLocales.get(idsPublicacionesLocales.size() - 1), id_local);
                                            if (subido) {
                                                dropXMLs(idsPublicacionesLocales.get(idsPublicacionesLocales.size() - 1));
                                                setManejador();
                                                db=manejadorbd.getWritableDatabase();
                                                publicacionBD.updateCaducidadPublicacion(db, idsPublicacionesLocales.get(idsPublicacionesLocales.size() - 1), id_local.intValue(), InfoP.getTimestamp(), 0, InfoP.getParams(), InfoP.getFecha_ini(), InfoP.getFecha_fin());
                                                manejadorbd.cerrarBasedatos(db);
                                            }
                                        }

                                        // Called for every already-stored publication, whichever
                                        // branch ran above, with the current copy's id and the
                                        // server's ids and timestamp.
                                        desactivarPublicaciones(id_local.intValue(), idsPublicacionesLocales.get(idsPublicacionesLocales.size() - 1), Long.toString(InfoP.getId_encuesta()), Long.toString(InfoP.getId_pubencuesta()), InfoP.getTimestamp());

                                    }

                                    runOnUiThread(new Runnable()
                                    {
                                        public void run() {
                                            // Each publication adds (100 / projects) /
                                            // (publications * 2) in integer division: 2 projects
                                            // and 5 publications add 50 / 10 = 5 each, so one
                                            // project's publications fill half its share. With 1
                                            // project and 51 publications each step is 100 / 102 =
                                            // 0. The lambda reads the lists' sizes, which stay
                                            // fixed during the loop.
                                            progress = progress + (100 / proyectos.size()) / (publicaciones.size() * 2);
                                            if (progress > 100)
                                                progress = 100;
                                            progressPercentage.setText(progress + "%");
                                            progressBar.setProgress(progress);
                                        }
                                    });
                                }

                            }
                        }
                        // Cleanup runs once per user after all its projects, using the keep lists
                        // gathered so far; tmps2 holds publication ids and tmps form ids, matching
                        // the parameter order.
                        borrarPublicacionDespublicada(tmps2, tmps, id_local);
                        borrarProyecto(id_local);
                    }else
                        return false;
                }catch (NumberFormatException nfe) {
                    // Every caught failure closes the current handle and ends the whole call with
                    // false, skipping any remaining users.
                    lw.writeExceptionLog(tag + " Descargas", nfe);
                    manejadorbd.cerrarBasedatos(db);
                    return false;
                } catch (ParserConfigurationException e) {
                    lw.writeExceptionLog(tag + " Descargas", e);
                    manejadorbd.cerrarBasedatos(db);
                    return false;
                } catch (SAXException e) {
                    lw.writeExceptionLog(tag + " Descargas", e);
                    manejadorbd.cerrarBasedatos(db);
                    return false;
                } catch (Exception ex) {
                    lw.writeExceptionLog(tag + " Descargas", ex);
                    if(db.isOpen())
                        manejadorbd.cerrarBasedatos(db);
                    return false;
                }
            }
        } //For
        // Reached only when every user was processed without an early return.
        return true;
    }

    /**
     * Opens its own writable handle; s is the current local copy's id, while id and id2 are the
     * remote form and publication ids passed by Descargas.
     */
    protected void desactivarPublicaciones(int id_local, String s, String id, String id2, String timestamp){
        // Desactivar las anteriores publicaciones sincronizadas

        setManejador();
        db=manejadorbd.getWritableDatabase();
        publicacionBD.desactivarPublicacionesAnteriores(db, id_local, s, id, id2, timestamp);
        manejadorbd.cerrarBasedatos(db);
    }

    /**
     * Writes each quota for local publication neupub through the field db, then each of its rules
     * linked by the quota's new row id. A null or empty list writes nothing.
     */
    protected void persistirCuotas(InfoPub InfoP, Long neupub){ //Persisitir Cuotas

        try{
            if(InfoP.getCuotas()!=null && InfoP.getCuotas().size()>0) {
                lw.writeStringLog(tag, "persistirCuotas "+InfoP.getId_encuesta()+" "+InfoP.getId_pubencuesta());

                for (int i = 0; i < InfoP.getCuotas().size(); i++) {
                    Cuota cuota = (Cuota) InfoP.getCuotas().get(i);
                    CuotaAccesoBD cuotaAccesoBD = new CuotaAccesoBD();
                    long cuotabd=cuotaAccesoBD.insertarCuota(db, neupub, cuota.getIdcuota(), cuota.getTexto());

                    for(int cont=0; cont<cuota.getReglas_cuota().size(); cont++)
                    {
                        ReglaCuota reglacuota=(ReglaCuota) cuota.getReglas_cuota().get(cont);
                        ReglaCuotaAccesoBD reglaCuotaAccesoBD = new ReglaCuotaAccesoBD();
                        reglaCuotaAccesoBD.insertarReglaCuota(db, cuotabd, reglacuota.getIdregla(), reglacuota.getCodigo(), reglacuota.getTotal(), reglacuota.getLlevas());

                    }
                }
            }

        }
        catch(Exception ex) { lw.writeExceptionLog(tag, ex); throw new RuntimeException(ex); }
    }

    /**
     * Same layout as persistirCuotas: each pre-sample row under neupub, then its options linked by
     * the pre-sample's new row id. Exceptions are logged and not rethrown, so rows written before
     * a failure stay in the caller's transaction and it still commits.
     */
    protected void persistirPremuestreo(InfoPub InfoP, Long neupub){ //Persisitir Prems

        try{
            if(InfoP.getPrems()!=null && InfoP.getPrems().size()>0) {
                lw.writeStringLog(tag, "persistirPremuestreo "+InfoP.getId_encuesta()+" "+InfoP.getId_pubencuesta());

                for(int i=0;i<InfoP.getPrems().size();i++)
                {
                    Premuestreo premuestreo=(Premuestreo) InfoP.getPrems().get(i);

                    PremuestreoAccesoBD premuestreoAccesoBD=new PremuestreoAccesoBD();
                    long preumbd=premuestreoAccesoBD.insertarPremuestreo(db, neupub, premuestreo.getOrden(), premuestreo.getName());

                    Log.i(tag, "Prem " + preumbd + " num opcs " + premuestreo.getOpciones().size());

                    for(int z=0;z<premuestreo.getOpciones().size();z++)
                    {
                        OpcionPremuestreo opcion=(OpcionPremuestreo) premuestreo.getOpciones().get(z);
                        OpcionAccesoBD opcionAccesoBD=new OpcionAccesoBD();
                        opcionAccesoBD.insertarOpcion(db, opcion.getIdopcion(), preumbd, opcion.getName(), opcion.getTotal(), opcion.getLlevas());
                    }
                }
            }
        }
        catch(Exception ex) { lw.writeExceptionLog(tag, ex); }
    }



    /**
     * Looks the publication up by local id and, only for form type 18, deletes its two level files
     * named from the remote form and publication ids: ider 12 and idpuber 5 give
     * "12_5niv_estructura" and "12_5niv_estados". For other types no file is removed here. Parser
     * errors are only printed.
     */
    private void dropXMLs(String sid_local_pubenc) {
        // Borra los XMLs de esta encuesta
        Log.d(tag, "dropXMLs "+sid_local_pubenc);
        setManejador();
        db=manejadorbd.getReadableDatabase();
        PublicacionAccesoBD publicacionBD=new PublicacionAccesoBD();
        Encuesta encuesta=publicacionBD.findPublicacion(db, sid_local_pubenc);
        manejadorbd.cerrarBasedatos(db);

        if (encuesta.getTipo() == 18)
        {

            Log.d(tag, "enc.getTipo() == 18");
            Parser_P_Niveles_Estructura parser_p_niveles_estructura = new Parser_P_Niveles_Estructura();
            try {
                parser_p_niveles_estructura.parser_p_niveles_estructura_borrado(getApplicationContext(), encuesta.getIder() + "_" + encuesta.getIdpuber() + "niv_estructura");
                parser_p_niveles_estructura.borrado_p_niveles_estados(getApplicationContext(), encuesta.getIder() + "_" + encuesta.getIdpuber() + "niv_estados");

            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Marks the publication inactive (flag 0) with the given timestamp, params and dates, on the
     * handle passed in; the caller opens and closes it.
     */
    protected void setBorrarPublicacion (SQLiteDatabase db, Integer id, int id_local, String timestamp, String params, String fecha_ini, String fecha_fin){
        Log.d(tag, "setBorrarPublicacion");
        PublicacionAccesoBD bd = new PublicacionAccesoBD();
        bd.updateCaducidadPublicacion(db,Integer.toString(id),id_local,timestamp,0,params, fecha_ini, fecha_fin);

    }
    /**
     * Runs after a user's projects were processed and calls desactivarProyectos for that user on a
     * fresh writable handle.
     */
    protected void borrarProyecto(Long id_local)
    {
        setManejador();
        db=manejadorbd.getWritableDatabase();
        final ProyectoAccesoBD datosbd = new ProyectoAccesoBD();
        datosbd.desactivarProyectos(db,id_local);
        manejadorbd.cerrarBasedatos(db);
    }

    /**
     * Creates a new helper on each call rather than reusing one; callers follow it with a
     * get...Database call and close with cerrarBasedatos.
     */
    protected void setManejador() {
        manejadorbd = new ManejadorBd(this, nombreBD, null, 1);
    }

    /**
     * Finds this user's stored publications whose form and publication pair is not in the keep
     * lists and retires each once its pending answers are uploaded: XMLs dropped, row marked
     * inactive with an empty timestamp, null params and "0" dates. Only the user id is bound as a
     * parameter; the pairs are written into the SQL as integers.
     */
    public void borrarPublicacionDespublicada(List <Integer> id_pubencs, List <Integer> id_encs,Long id_local){
        //Buscamos todas las publicaciones de este usuario que no vengan en el webservice de publicaciones del usuario
        setManejador();
        db=manejadorbd.getWritableDatabase();
        String consulta= "select id from publicacion where idusu = ?";
        int tamanio=id_encs.size();
        // With no pairs the query selects every publication of this user, so an empty inbox
        // retires them all. With ids [7, 9] and pubs [3, 4] the filter reads "(ider = 7 and
        // idpubr = 3) or (ider = 9 and idpubr = 4)".
        if (tamanio>0)
        {
            consulta= "select id from publicacion" +
                    " where idusu = ? and id not in (select id from publicacion where ";

            for(int i=0;i< id_encs.size();i++)
                if(i==0)
                    consulta += "(ider = " + id_encs.get(i) + " and idpubr = " + id_pubencs.get(i) + ")";
                else
                    consulta += " or (ider = " + id_encs.get(i) + " and idpubr = " + id_pubencs.get(i) + ")";
            consulta+=");";
        }
        PublicacionAccesoBD publicacionBD= new PublicacionAccesoBD();
        List<String> id_locales = publicacionBD.findPublicacionDespublicada(db, consulta, new String[]{Long.toString(id_local)});

        manejadorbd.cerrarBasedatos(db);

        Iterator<String> its=id_locales.iterator();

        final GestionCuestionarios gc = new GestionCuestionarios(getApplicationContext(),manejadorbd,db,uriServidor);

        while(its.hasNext()){
            String s=its.next();
            boolean subido=gc.subirValoracionesPendientes(s,id_local);
            // dropXMLs replaces manejadorbd, so the getWritableDatabase below opens through the
            // new helper.
            if (subido){
                dropXMLs(s);
                db=manejadorbd.getWritableDatabase();
                setBorrarPublicacion(db,Integer.valueOf(s), id_local.intValue(),"",null, "0", "0");
                manejadorbd.cerrarBasedatos(db);
            }
        }
    }


    /**
     * Downloads the full form for one publication, sets its remote publication id, project, GPS
     * flag, active flag 1, params, type and dates, persists it, then writes quotas and pre-samples
     * for the new local id in one transaction. Returns true whenever the form was downloaded, even
     * if a later persistence step failed.
     */
    private boolean descargaEncuesta(InfoPub InfoP, Proyecto proyecto, Long usuario, Long id_local, final String tipoUsuario, final String pid, final String appIdentifier, final String identInstalacion, final String devIdentifier){
        Pasarela_Encuesta pasarela_Encuesta = new Pasarela_Encuesta(getApplicationContext());

        // Reset so a failed download leaves null. Download exceptions are swallowed and end in the
        // retry pause below, and false is returned.
        theForm=null;
        try {
            theForm = pasarela_Encuesta.parser_download(String.valueOf(InfoP.getId_encuesta()), String.valueOf(InfoP.getId_pubencuesta()), usuario, uriServidor, InfoP.getTimestamp(), tipoUsuario, pid, appIdentifier, identInstalacion, devIdentifier);
        } catch (Exception e) {
        }

        if (theForm != null) {
            theForm.setIdpuber(InfoP.getId_pubencuesta().intValue());
            theForm.setIdproyecto(proyecto.getIdproy());
            theForm.setHayGPS(InfoP.getHayGPS());
            theForm.setActiva(1);
            //Inicializamos los Parametros
            theForm.setParams(InfoP.getParams());

            if(InfoP.getTipo()!=1) {  // Con tipo 1 se conserva el tipo del formulario descargado
                theForm.setTipo(InfoP.getTipo());
            }

            // Stored as millisecond strings; an unparseable end date is stored as "0", and after
            // an unparseable start date both are.
            SimpleDateFormat sdfFecha = new SimpleDateFormat("dd-MM-yyyy");
            Long fecha_fin=0L, fecha_ini=0L;
            try
            {
                fecha_ini = sdfFecha.parse(InfoP.getFecha_ini()).getTime();
                fecha_fin = sdfFecha.parse(InfoP.getFecha_fin()).getTime();
            }
            catch (ParseException e)
            { Log.e(tag, "Parse fecha fin:"+e.toString()); }

            theForm.setFecha_ini(Long.toString(fecha_ini));
            theForm.setFecha_fin(Long.toString(fecha_fin));

            Log.d(tag, "Param "+theForm.getParams());

            // Type 18 forms also need the structure XML, whose file name is appended to params:
            // params "a=1;" and a returned name N give "a=1;nomxml1=N;".
            if(theForm.getTipo() == 18)
            {
                Parser_P_Niveles_Estructura parser_p_niveles_estructura= new Parser_P_Niveles_Estructura();
                try {

                    String nomxml = parser_p_niveles_estructura.parser_p_niveles_estructura(

                        										/*Contexto:*/																	getApplicationContext(),
                        										/*Encuesta:*/																	theForm.getIder(),
                        										/*Publicacion:*/																theForm.getIdpuber(),
                        										/*URI servidor:*/																uriServidor,
                        										/*Id Local usuario:*/															usuario,
                                                                /*tipoUsuario*/                                                                 tipoUsuario,
                                                                /*pid*/                                                                         pid,
                                                                /*appIdentifier*/                                                               appIdentifier,
                                                                /*identInstalacion*/                                                            identInstalacion,
                                                                /*devIdentifier*/                                                               devIdentifier

                    );

                    theForm.setParams(theForm.getParams()+"nomxml1="+nomxml+";");

                    Log.d(tag, "Param tipo=18 "+theForm.getParams());

                } catch (ParserConfigurationException e) {
                    lw.writeExceptionLog(tag, e);
                } catch (SAXException e) {
                    lw.writeExceptionLog(tag, e);
                }

                // The level states are downloaded even when the structure parse above failed.
                parser_p_niveles_estructura.download_p_niveles_estados(getApplicationContext(), Integer.toString(theForm.getIder()),Integer.toString(theForm.getIdpuber()), uriServidor );
            }

            setManejador();
            // PersistirEncuesta receives the field db as it stands here together with the fresh
            // helper; its returned id keys the quotas and pre-samples below.
            PersistirEncuesta persistirEncuesta = new PersistirEncuesta(getApplicationContext(), theForm, db, manejadorbd);
            final Long idEncuestaBD = persistirEncuesta.PersistirEncuestaBD(id_local, InfoP.getTimestamp());

            try {
                setManejador();
                db=manejadorbd.getWritableDatabase();
                db.beginTransaction();

                persistirCuotas(InfoP, idEncuestaBD);
                persistirPremuestreo(InfoP, idEncuestaBD);

                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                manejadorbd.cerrarBasedatos(db);

            } catch (Exception e) { //thre is an error while persisting the db
                // Rolls back the quota and pre-sample writes but keeps the form already stored,
                // and the method still returns true.
                lw.writeExceptionLog(tag+"PersistirEncuesta:", e);
                e.printStackTrace();
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                db.close();
            }
        } else {
            // No se pudo descargar el formulario
            SystemClock.sleep(2000);
        }
        return theForm != null;
    }

    /**
     * With mostrarMensajes the system messages are checked and shown first, and
     * TareaMensajeSistema finishes the activity once they are closed.
     */
    protected void terminarActualizacion() {
        // Runs on the main thread from the handler. After the offline branch has called finish,
        // isFinishing is true and the else branch runs; otherwise the flag is cleared and result 1
        // set here, before the messages task starts.
        if (mostrarMensajes && !isFinishing()) {
            EnquestSurvey.actualizando = false;
            setResult(1);
            new TareaMensajeSistema(this, idUsr, idrUsr, uriServidor, tipousuario, idGfk).execute();
        } else
            finishActivitySetResult(1);
    }

    protected void finishActivitySetResult(int i)
    {
        // Clears the shared sync flag, then sets the result and finishes; every caller in this
        // class passes 1.
        EnquestSurvey.actualizando = false;
        setResult(i);
        finish();
    }

    /**
     * Empty default; onCreate calls it after super.onCreate and before building the dialog.
     */
    protected void setPreFeatures() {

    }

}
