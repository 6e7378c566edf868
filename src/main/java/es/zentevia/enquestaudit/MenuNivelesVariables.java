/*
 * An activity that walks the user through a chain of nested choice levels read from parsed
 * P_Niveles XML data. When the floating button is pressed, it turns the chosen values into a
 * semicolon-separated params string handed to Flujo. onCreate checks the local SQLite database for
 * an active user and loads the publication and a map of leaf states; setMenuView then builds the
 * first selector, and each selection parses the chosen node and adds a child Spinner or
 * AutoCompleteTextView. The lists tipos_niveles, tipos_niveles_vista and respuestas_niveles and
 * the children of ll_niveles are kept aligned by slot index, which is a node's level minus the
 * starting level nivel. NivelArrayAdapter labels each leaf row with a state taken from the local
 * history table or from the parsed state map, whichever is newer. The options menu is rebuilt on
 * every prepare and offers update, backup, data wipe and messages, while a local broadcast redraws
 * the unread-message badge.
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
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.shamanland.fab.FloatingActionButton;

import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.CuestionarioAccesoBD;
import es.zentevia.bd.HistoricoAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.MensajeAccesoBD;
import es.zentevia.bd.ProyectoAccesoBD;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.EntradaHistorico;
import es.zentevia.estructura.P_Niveles;
import es.zentevia.estructura.P_Niveles_Estado;
import es.zentevia.estructura.Usuario;
import es.zentevia.fragments.Flujo;
import es.zentevia.gps.MyService;
import es.zentevia.listadoE.ListadoUsuarios;
import es.zentevia.mensajes.Mensajes;
import es.zentevia.pasarela.Parser_P_Niveles_Estructura;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.recuperacion.RecuperacionDatos;
import es.zentevia.updown.UpDown;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The lifecycle overrides mostly delegate to protected methods (setMenuView, setMenuActionBar,
 * setOptionsMenu, setOptionsItemSelected, setOnResumeActions), so screen building, menu handling
 * and resume work each sit in one overridable place.
 */
public class MenuNivelesVariables extends AppCompatActivity {
    /**
     * Log tag used with both android.util.Log and LogWriting, so entries from this screen can be
     * told apart in the written log.
     */
    final String tag = MenuNivelesVariables.class.getName();
    /**
     * Server base URI taken from the "uri" extra and passed on unchanged to every screen started
     * from here (Flujo, login, user list, project list, UpDown, Mensajes).
     */
    protected String uriServidor = "";
    /**
     * Publication loaded by inicializarEncuestas; it stays null when that lookup throws, and then
     * setMenuView builds no selectors and onCreate skips the GPS check.
     */
    protected Encuesta enc = null;
    /**
     * Menu captured by setOptionsMenu each time the options menu is prepared; it is null until
     * then, so every caller checks it before touching items.
     */
    protected Menu m = null;
    protected LogWriting lw;
    /**
     * Last "timestamp" extra received by mHandleBadge; only its presence matters, because the
     * badge number itself is read from preferences.
     */
    protected String timestamp;

    /**
     * Publication id from the "idenc" extra, -1 when the extra is missing; inicializarEncuestas
     * looks the publication up by it.
     */
    protected int idenc;
    /**
     * Set first by comprobarUsrActivo from the database, then replaced by the "idusu" extra
     * (default -1) in onCreate; every later query and the Flujo intent use the replaced value.
     */
    protected int idUsr;
    /**
     * Filled from the active user's getIdr() alongside idUsr in comprobarUsrActivo.
     */
    protected int idrUsr;
    /**
     * Result of comprobarUsrActivo; only when true are the extras read and the level selectors
     * built.
     */
    protected Boolean hayUsr;
    protected int idGfk;

    /**
     * A new helper is created by every setManejador call; each method opens db from it and closes
     * it with cerrarBasedatos before returning, so no connection is held between calls.
     */
    protected ManejadorBd manejadorbd;
    /**
     * Shared handle reassigned by every method that queries, including the adapter's row
     * rendering, so a method must finish with it before another one opens it.
     */
    protected SQLiteDatabase db;
    /**
     * Filter box under the title; every spinner created by addSpinner attaches its own watcher to
     * it.
     */
    protected EditText et_filtrado;
    /**
     * Database name passed to ManejadorBd together with schema version 1 in setManejador.
     */
    protected static final String nombreBD = "enquest";
    protected UsuarioAccesoBD usuarioAccesoBD = new UsuarioAccesoBD();
    protected ProyectoAccesoBD proyectoAccesoBD = new ProyectoAccesoBD();
    protected MensajeAccesoBD mensajeAccesoBD = new MensajeAccesoBD();
    protected PublicacionAccesoBD publicacionAccesoBD = new PublicacionAccesoBD();

    /**
     * Root node parsed in setMenuView; the floating button ignores presses and only logs while it
     * is null.
     */
    protected P_Niveles p_niv;
    /**
     * Forwarded to Flujo as the "calendar" extra; this class only initialises it to 0.
     */
    protected int calendar=0;
    /**
     * Rebuilt from paramsFijo on every floating-button press, so repeated presses do not pile up
     * old level entries.
     */
    protected String params="";
    /**
     * Fixed prefix from the "params" extra; besides starting each params string, it is scanned for
     * nivN entries when NivelArrayAdapter computes leaf states. It can be null when the extra is
     * absent.
     */
    protected String paramsFijo="";
    /**
     * XML name passed to the P_Niveles constructor for the root node.
     */
    protected String nomxml="";
    /**
     * Id of the node whose children form the first selector; passed to parser_p_niveles_padres.
     */
    protected String idpadre="";
    /**
     * Level number of the first slot: slot index = node level - nivel. With nivel 2, a node at
     * level "3" goes to slot 1; with the default 0 the slot equals the level number.
     */
    protected int nivel=0;
    /**
     * View shown for each slot (Spinner or AutoCompleteTextView), indexed like tipos_niveles.
     */
    protected List<View> tipos_niveles_vista;
    /**
     * Vista code of each slot: "L" means Spinner, "B" means AutoCompleteTextView, any other
     * non-null code is treated as a Spinner; the submit loop and setOnResumeActions use it to know
     * how to cast the view.
     */
    protected List<String> tipos_niveles;
    /**
     * Node chosen in each slot; the submit loop reads autocomplete answers from here instead of
     * from the view.
     */
    protected List<P_Niveles> respuestas_niveles;
    protected TextView tv_titulo;
    protected TextView tv_desc_titulo;
    /**
     * Container whose child at a given index is the view of that slot; addSpinner and
     * addAutocomplete replace the child at the slot index before adding.
     */
    protected LinearLayout ll_niveles;
    protected FloatingActionButton fab;
    /**
     * Leaf states parsed from the publication's state file, keyed by level values joined with "|",
     * for example "5|8|12"; it stays empty if inicializarEncuestas fails before assigning it.
     */
    private HashMap<String, P_Niveles_Estado> hm = new HashMap<String, P_Niveles_Estado>();



    /**
     * getMensajesNoLeidos and inicializarEncuestas read idUsr and idenc, so the extras are read
     * before them, and setMenuView needs enc, so inicializarEncuestas runs before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        lw=new LogWriting(getApplicationContext());
        params="";
        paramsFijo="";
        nomxml="";
        nivel=0;

        // Rebuilds the configuration locale from the language code alone, so a device locale such
        // as es_ES is reapplied as plain es without its country.
        String s = getResources().getConfiguration().locale.getLanguage();
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(s);
        res.updateConfiguration(conf, dm);

        uriServidor = getIntent().getStringExtra("uri");
        // A true result also fills idUsr and idrUsr from the database row.
        hayUsr=comprobarUsrActivo();

        if (hayUsr){
            idUsr=getIntent().getIntExtra("idusu", -1);
            idenc=getIntent().getIntExtra("idenc", -1);
            // May be null if the caller gave no "params" extra; the state lookup and the submit
            // loop then work without a fixed prefix.
            paramsFijo=getIntent().getStringExtra("params");
            Log.d(tag, "paramsFijo "+paramsFijo);
            nomxml=getIntent().getStringExtra("nomxml");
            idpadre=getIntent().getStringExtra("idpadre");
            nivel=getIntent().getIntExtra("nivel", 0);

            //Guardado en las preferencias del numero de mensajes no leidos
            SharedPreferences prefs = getSharedPreferences("configuracion", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("badge", getMensajesNoLeidos());
            editor.commit();

            Log.d(tag, "Encuesta "+idenc);
            inicializarEncuestas();
            // Location checks and the location service start only for publications whose GPS flag
            // is exactly 1.
            if (enc!=null && enc.getHayGPS()==1){
                CheckEnableGPS();
                //Call our information service
                startService(new Intent(getBaseContext(),MyService.class));
            }

            // setMenuView calls setContentView, and the action bar is configured after that.
            setMenuView();
            setMenuActionBar();
        }else if (!comprobarUsrNoActivo()){
            finish();
            Intent i = new Intent(MenuNivelesVariables.this, LoginPrincipal.class);
            startActivity(i);
        }else{
            Intent i = new Intent(MenuNivelesVariables.this, ListadoUsuarios.class);
            i.putExtra("uri", uriServidor);
            startActivity(i);
        }
        // When a menu has already been captured, re-enables items 0 to 2 and the first two entries
        // of item 2's submenu, then redraws the badge.
        if (m!=null){
            m.getItem(0).setEnabled(true);
            m.getItem(1).setEnabled(true);
            m.getItem(2).setEnabled(true);
            m.getItem(2).getSubMenu().getItem(0).setEnabled(true);
            m.getItem(2).getSubMenu().getItem(1).setEnabled(true);
            setBadgeMensajes(m);
        }

        // The services check runs only when a network is available.
        if (EnquestSurvey.ut.isNetworkAvailable(getApplicationContext())){
            //Verificamos que Google Service Play este instalado
            EnquestSurvey.ut.checkGooglePlayServices(MenuNivelesVariables.this);
        }

        // Register mHandleBadge to receive intents broadcast by your app.
        LocalBroadcastManager.getInstance(this).registerReceiver(mHandleBadge,
                new IntentFilter("es.zentevia.GCM.DISPLAY_MESSAGE"));
    }

    /**
     * Checks which location providers are enabled and, if any is missing,
     * offers to open the location settings.
     * */
    private void CheckEnableGPS(){
        // LOCATION_PROVIDERS_ALLOWED holds the enabled providers as a comma-separated string, and
        // contains() tests it for the provider names. "gps,network" shows no dialog, "gps" alone
        // or "network" alone shows the matching warning, and an empty list shows the no-services
        // warning.
        String provider = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (provider.contains("gps") && !provider.contains("network")){ //if gps is enabled
            new AlertDialog.Builder(this)
                    .setMessage("Solo está activa la localización GPS")
                    .setPositiveButton("Habilitar Servicios de localización",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The positive button of each dialog opens the system location
                                    // settings so the user can enable the missing provider.
                                    startActivity(new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                    .setNegativeButton("Cerrar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The negative button only closes the dialog; nothing is
                                    // re-checked afterwards.
                                    dialog.cancel();
                                }
                            }).create().show();
        }else if (!provider.contains("gps") && provider.contains("network")){
            new AlertDialog.Builder(this)
                    .setMessage("Solo está activa la localización por red")
                    .setPositiveButton("Habilitar Servicios de localización",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                    .setNegativeButton("Cerrar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).create().show();
        }else if (!provider.contains("gps") && !provider.contains("network")){
            new AlertDialog.Builder(this)
                    .setMessage("No hay servicios de localización activos")
                    .setPositiveButton("Habilitar Servicios de localización",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                    .setNegativeButton("Cerrar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).create().show();
        }
    }

    /**
     * Returns the unread count as the string produced by countMensajesNoLeidos; the initial "0" is
     * overwritten by that call.
     */
    private String getMensajesNoLeidos(){
        String resul="0";
        setManejador();
        db = manejadorbd.getReadableDatabase();
        // Counts for idUsr, so this must run after the "idusu" extra has been read.
        resul=mensajeAccesoBD.countMensajesNoLeidos(db, Integer.toString(idUsr));

        manejadorbd.cerrarBasedatos(db);
        return resul;
    }

    /**
     * Every database access in this class calls this first, because the helper from an earlier
     * call has already had its database closed.
     */
    protected void setManejador(){
        manejadorbd=new ManejadorBd(this, nombreBD, null, 1);
    }

    /**
     * Shows the up arrow with an empty title; the home item it produces is handled in
     * setOptionsItemSelected by onBackPressed.
     */
    protected void setMenuActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
    }

    /**
     * Creates fresh slot lists, wires the floating button, parses the root node and adds its
     * selector at slot 0.
     */
    protected void setMenuView(){
        setContentView(R.layout.menu_niveles);
        tipos_niveles_vista=new ArrayList<View>();
        tipos_niveles=new ArrayList<String>();
        respuestas_niveles=new ArrayList<P_Niveles>();

        tv_titulo=(TextView)findViewById(R.id.tv_titulo);
        tv_desc_titulo=(TextView)findViewById(R.id.tv_desc_titulo);

        ll_niveles=(LinearLayout)findViewById(R.id.ll_niveles);
        et_filtrado=(EditText)findViewById(R.id.et_filtrado);
        // Made visible here because spinners added by addSpinner filter their lists through it.
        et_filtrado.setVisibility(View.VISIBLE);
        fab=(FloatingActionButton)findViewById(R.id.fab);
        // The press handler walks every slot in index order, appends each choice to params, and
        // uses the state of the last slot visited to decide whether Flujo may open.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //cogemos el valor
                if (p_niv!=null){
                    // Starts again from the fixed prefix, so only the current chain of choices is
                    // encoded.
                    params=paramsFijo;
                    // solo cuenta lo contestado en el ultimo spinner recorrido
                    boolean contestadas=false;
                    // estado, idc and idunico are also overwritten slot by slot, so the values of
                    // the last slot visited are the ones used after the loop.
                    int estado=0;
                    int idc=0;
                    int nivelact=0;
                    String idunico=null;

                    // For the current slot, exactly one of sp and actv is set from the vista code
                    // in tipos_niveles; a null code leaves both null and skips the slot.
                    for (int i = 0; i < tipos_niveles_vista.size(); i++) { //for que recorre todos los niveles rellenados
                        String t = tipos_niveles.get(i);
						 AutoCompleteTextView actv=null;
						 Spinner sp=null;
						 if (t!=null){
							 if (t.equalsIgnoreCase("L")){
								 sp = (Spinner) tipos_niveles_vista.get(i);
							 }else if (t.equalsIgnoreCase("B")){
								 actv = (AutoCompleteTextView) tipos_niveles_vista.get(i);
							 }else{
								 sp = (Spinner) tipos_niveles_vista.get(i);
							 }
						 }
                        if (sp!=null){
                            // Reads the currently selected row of the spinner, which after
                            // filtering is an item of the filtered list.
                            P_Niveles n = (P_Niveles)sp.getSelectedItem();
                            Log.d(tag, "Niveles " + n.getId()+" "+n.getValor());
                            // A known level is also remembered in nivelact, so a following item
                            // without a level is numbered one higher. Example: level "2", value
                            // "12", id "7" gives "niv2=12;nivid2=7;".
                            if (n.getNivel()!=null){
                                nivelact=Integer.parseInt(n.getNivel());
                                params+="niv"+n.getNivel()+"="+n.getValor()+";nivid"+n.getNivel()+"="+n.getId()+";";
                                // The item's own params are appended verbatim unless null or the
                                // literal text "null".
                                if (n.getParams()!=null && !n.getParams().equalsIgnoreCase("null")){
                                    params+=n.getParams();
                                }
                            }else{
                                // No level on the item: uses the previous slot's level plus one,
                                // so on the first slot with nivelact still 0 it writes niv1 and
                                // nivid1.
                                params+="niv"+(nivelact+1)+"="+n.getValor()+";nivid"+(nivelact+1)+"="+n.getId()+";";
                                if (n.getParams()!=null && !n.getParams().equalsIgnoreCase("null")){
                                    params+=n.getParams();
                                }
                            }
                            contestadas=true;
                            // A leaf (no children) still showing the -1 prompt means nothing was
                            // chosen on it.
                            if (n.getSubniveles()==null || n.getSubniveles().size()==0){
                                if (n.getValor().equalsIgnoreCase("-1")){
                                    contestadas=false;
                                }
                            }
                            estado=n.getEstado();
                            idc=n.getIdc();
                            // idunico keeps the last non-null value seen, so a later slot without
                            // one does not erase it.
                            if (n.getIdunico()!=null){
                                idunico=n.getIdunico();
                            }
                        }else if (actv!=null){
                            // Autocomplete slots take their answer from respuestas_niveles, which
                            // the item click handler fills, rather than from the text typed into
                            // the view.
                            P_Niveles n = respuestas_niveles.get(i);
                            if (n.getNivel()!=null){
                                nivelact=Integer.parseInt(n.getNivel());
                                params+="niv"+n.getNivel()+"="+n.getValor()+";nivid"+n.getNivel()+"="+n.getId()+";";
                                if (n.getParams()!=null && !n.getParams().equalsIgnoreCase("null")){
                                    params+=n.getParams();
                                }
                            }else{
                                params+="niv"+(nivelact+1)+"="+n.getValor()+";nivid"+(nivelact+1)+"="+n.getId()+";";
                                if (n.getParams()!=null && !n.getParams().equalsIgnoreCase("null")){
                                    params+=n.getParams();
                                }
                            }
                            estado=n.getEstado();
                            idc=n.getIdc();
                            if (n.getIdunico()!=null){
                                idunico=n.getIdunico();
                            }
                        }
                    }

                    // Nothing is opened unless the last spinner visited held a real answer;
                    // otherwise the no_niveles_contestados toast is shown.
                    if (contestadas){
                        // State 1 marks the leaf as completed, so only the nivel_completo toast is
                        // shown and Flujo does not open.
                        if (estado!=1){
                            // State 3 adds saltoespecial=1 and adicional=1, plus idunico taken
                            // from the item or, failing that, from the cuestionario row whose id
                            // is idc; if neither gives a non-empty value, no idunico entry is
                            // added.
                            if (estado==3){
                                params+="saltoespecial=1;";
                                params+="adicional=1;";
                                if (idunico!=null && idunico.length()>0){
                                    params+="idunico="+idunico+";";
                                }else if (idc!=0){
                                    setManejador();
                                    db = manejadorbd.getReadableDatabase();
                                    AccesoBD acceso_bd=new AccesoBD();
                                    String[] param={Integer.toString(idc)};
                                    // Looks up the idunico column of the local questionnaire row
                                    // with the stored id.
                                    idunico=acceso_bd.listarString(db, param, "select idunico from cuestionario where id = ?");
                                    // Cerramos la base de datos
                                    manejadorbd.cerrarBasedatos(db);
                                    if (idunico!=null && idunico.length()>0){
                                        params+="idunico="+idunico+";";
                                    }
                                }
                            }else{
                                // Every other state (0, 2 or unknown) adds both flags with value
                                // 0.
                                params+="saltoespecial=0;";
                                params+="adicional=0;";
                            }
                            // Carries the publication ids, user, server URI and the built params
                            // to Flujo.
                            final Intent i = new Intent(MenuNivelesVariables.this, Flujo.class);

                            i.putExtra("ider", Integer.toString(enc.getIder()));
                            i.putExtra("idpuber", Integer.toString(enc.getIdpuber()));
                            i.putExtra("id", enc.getId());
                            i.putExtra("idusu", Integer.toString(idUsr));
                            i.putExtra("uriServidor", uriServidor);
                            i.putExtra("busqueda", "-1");
                            // States 2 and 3 reopen an existing local questionnaire by passing its
                            // id; for example, state 2 with idc 41 passes 41, while state 0 passes
                            // 0.
                            if ((estado==2 || estado==3) && idc!=0){
                                i.putExtra("contestada", idc);
                            }else{
                                i.putExtra("contestada", 0);
                            }
                            // States 0, 2 and 3 pass completo "0"; any other value that reaches
                            // this point passes "1".
                            if (estado==0 || estado==2 || estado==3){
                                i.putExtra("completo", "0");
                            }else{
                                i.putExtra("completo", "1");
                            }
                            i.putExtra("calendar", calendar);
                            i.putExtra("params", params);
                            // cargacc is only added for state 3.
                            if (estado==3){
                                i.putExtra("cargacc", 0);
                            }
                            startActivity(i);

                        }else{
                            Toast toast2 = Toast.makeText(getApplicationContext(), R.string.nivel_completo, Toast.LENGTH_LONG);
                            toast2.show();
                        }
                    }else{
                        Toast toast2 = Toast.makeText(getApplicationContext(), R.string.no_niveles_contestados, Toast.LENGTH_LONG);
                        toast2.show();
                    }
                }else{
                    lw.writeStringLog(tag, "NO tiene niveles para enviar");
                }
            }
        });
        // Without a publication no selector is built and the screen shows only its empty title
        // views.
        if (enc!=null){
            p_niv=new P_Niveles(nomxml);
            try {
                // Parses the children of idpadre from nomxml into p_niv; a false result only logs,
                // leaving the screen without selectors.
                boolean parseado=p_niv.parser_p_niveles_padres(getApplicationContext(), idpadre);
                if (parseado){
                    //parsear el resultado
                    tv_titulo.setText(p_niv.getTitulo());
                    tv_desc_titulo.setText(p_niv.getDesc_titulo());
                    // A root without children produces no selector, so the floating button finds
                    // no slot and shows the no-answers toast.
                    if (p_niv.getSubniveles().size()>0){
                        // For an "L" root, a prompt entry with value -1 is put at index 0 when
                        // there is more than one child and the first is not already -1. Its name
                        // is descxdefecto, or descripcion when that is empty. Children [A, B] with
                        // descxdefecto "Pick one" become ["Pick one", A, B], so the spinner starts
                        // on a non-answer.
                        if (p_niv.getVista().equalsIgnoreCase("L")){
                            //recorrer subniveles
                            if (p_niv.getDescxdefecto()!=null && p_niv.getDescxdefecto().length()>0 && !p_niv.getSubniveles().get(0).getValor().equalsIgnoreCase("-1") && p_niv.getSubniveles().size()>1){
                                P_Niveles hijo = new P_Niveles();
                                hijo.setNombre(p_niv.getDescxdefecto());
                                hijo.setNivel(p_niv.getNivel());
                                hijo.setValor("-1");
                                p_niv.getSubniveles().add(0, hijo);
                            }else if (p_niv.getDescripcion()!=null && p_niv.getDescripcion().length()>0 && !p_niv.getSubniveles().get(0).getValor().equalsIgnoreCase("-1") && p_niv.getSubniveles().size()>1){
                                P_Niveles hijo = new P_Niveles();
                                hijo.setNombre(p_niv.getDescripcion());
                                hijo.setNivel(p_niv.getNivel());
                                hijo.setValor("-1");
                                p_niv.getSubniveles().add(0, hijo);
                            }
                            addSpinner(p_niv);
                        }else if (p_niv.getVista().equalsIgnoreCase("B")){
                            addAutocomplete(p_niv);
                        }else{
                            if (p_niv.getDescripcion()!=null && p_niv.getDescripcion().length()>0 && !p_niv.getSubniveles().get(0).getValor().equalsIgnoreCase("-1") && p_niv.getSubniveles().size()>1){
                                P_Niveles hijo = new P_Niveles();
                                hijo.setNombre(p_niv.getDescripcion());
                                hijo.setNivel(p_niv.getNivel());
                                hijo.setValor("-1");
                                p_niv.getSubniveles().add(0, hijo);
                            }
                            addSpinner(p_niv);
                        }
                    }
                }else{
                    Log.d(tag, "Problema parseando NIVELES!!");
                }
            } catch (ParserConfigurationException e) {
                lw.writeExceptionLog(tag, e);
            } catch (SAXException e) {
                lw.writeExceptionLog(tag, e);
            }
        }
    }

    /**
     * Builds a spinner over the node's children and registers it at slot (node level - nivel) in
     * the slot lists and in ll_niveles, replacing whatever was there. Its selection handler adds
     * child selectors, trims deeper slots and records the choice.
     */
    protected void addSpinner(final P_Niveles p_niv){
        final Spinner sp = new Spinner(this);
        // The adapter works on the node's own children list object, not on a copy.
        final NivelArrayAdapter dataAdapter = new NivelArrayAdapter(this,
                android.R.layout.simple_spinner_item, p_niv.getSubniveles());
        sp.setBackgroundResource(R.drawable.spinner_material_selector);

        sp.setAdapter(dataAdapter);
        // Each spinner adds another watcher, so typing in the one filter box filters every spinner
        // created so far.
        et_filtrado.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-filters this spinner's adapter on every keystroke with the full current text.
                dataAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // LinearLayout margins are in pixels, so this gives 15 px above and below regardless of
        // screen density.
        params.setMargins(0, 15, 0, 15);
        sp.setLayoutParams(params);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Android fires this once with position 0 when the spinner is first laid out, so a
            // fresh slot records its first row (often the -1 prompt) here without user action.
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {
                // Here you get the current item (a P_Niveles object) that is selected by its position
                P_Niveles selected = (P_Niveles) parent.getItemAtPosition(position);
                // Children without a level inherit parent level plus one; parent "2" gives "3".
                // The slot arithmetic below needs a numeric level.
                if (selected.getNivel()==null){
                    selected.setNivel(Integer.toString(Integer.parseInt(p_niv.getNivel())+1));
                }


                //Removes other levels
                for (int i=tipos_niveles.size()-2;i>Integer.parseInt(p_niv.getNivel())-nivel;i--){
                    Log.d(tag, "Adding remove "+i+" nivel "+respuestas_niveles.get(i).getNivel()+" nombre "+respuestas_niveles.get(i).getNombre());
                    tipos_niveles.remove(i);
                    tipos_niveles_vista.remove(i);
                    if (respuestas_niveles.get(i).getNom_xml()!=null && respuestas_niveles.get(i).getNom_xml().length()>0 && ll_niveles.getChildAt(i)!=null){
                        ll_niveles.removeViewAt(i);
                    }
                    respuestas_niveles.remove(i);
                }
                // If the last recorded choice sits at this slot it is replaced; otherwise the new
                // choice is inserted at the slot index.
                if (respuestas_niveles.size()==Integer.parseInt(p_niv.getNivel())-nivel+1){
                    respuestas_niveles.remove(Integer.parseInt(p_niv.getNivel())-nivel);
                }
                respuestas_niveles.add(Integer.parseInt(p_niv.getNivel())-nivel, selected);

                Log.d(tag, "onItemSelected "+selected.toString());
                if (!selected.getValor().equalsIgnoreCase("-1")){
                    // A choice with its own XML is a branch: its children are parsed and a child
                    // selector is built; a choice without XML is a leaf.
                    if (selected.getNom_xml()!=null && selected.getNom_xml().length()>0){
                        //parsear el resultado
                        try {
                            // Parsing happens once per node. Because the prompt check looks at the
                            // first child, choosing the same node again does not add a second
                            // prompt.
                            if (!selected.isParseado()){
                                selected.parser_p_niveles_padres(getApplicationContext(), selected.getId());
                            }
                            if (selected.getNivel()==null){
                                selected.setNivel(Integer.toString(Integer.parseInt(p_niv.getNivel())+1));
                            }
                            // Only nodes of tipo "V" produce a child selector; other tipos are
                            // recorded but add nothing below.
                            if (selected.getTipo().equalsIgnoreCase("V")){
                                if (selected.getVista().equalsIgnoreCase("L")){
                                    Log.d(tag, "Subniveles.size "+selected.getSubniveles().size());
                                    // Same prompt rule as for the root: more than one child, first
                                    // not -1, name from descxdefecto or else descripcion. Unlike
                                    // the root, other vista codes here also try descxdefecto
                                    // first.
                                    if (selected.getDescxdefecto()!=null && selected.getDescxdefecto().length()>0 && !selected.getSubniveles().get(0).getValor().equalsIgnoreCase("-1")  && selected.getSubniveles().size()>1){
                                        P_Niveles hijo = new P_Niveles();
                                        hijo.setNombre(selected.getDescxdefecto());
                                        hijo.setNivel(selected.getNivel());
                                        hijo.setValor("-1");
                                        selected.getSubniveles().add(0, hijo);
                                    }else if (selected.getDescripcion()!=null && selected.getDescripcion().length()>0 && !selected.getSubniveles().get(0).getValor().equalsIgnoreCase("-1")  && selected.getSubniveles().size()>1){
                                        P_Niveles hijo = new P_Niveles();
                                        hijo.setNombre(selected.getDescripcion());
                                        hijo.setNivel(selected.getNivel());
                                        hijo.setValor("-1");
                                        selected.getSubniveles().add(0, hijo);
                                    }
                                    addSpinner(selected);
                                }else if (selected.getVista().equalsIgnoreCase("B")){
                                    addAutocomplete(selected);
                                }else{
                                    if (selected.getDescxdefecto()!=null && selected.getDescxdefecto().length()>0 && !selected.getSubniveles().get(0).getValor().equalsIgnoreCase("-1")  && selected.getSubniveles().size()>1){
                                        P_Niveles hijo = new P_Niveles();
                                        hijo.setNombre(selected.getDescxdefecto());
                                        hijo.setNivel(selected.getNivel());
                                        hijo.setValor("-1");
                                        selected.getSubniveles().add(0, hijo);
                                    }else if (selected.getDescripcion()!=null && selected.getDescripcion().length()>0 && !selected.getSubniveles().get(0).getValor().equalsIgnoreCase("-1")  && selected.getSubniveles().size()>1){
                                        P_Niveles hijo = new P_Niveles();
                                        hijo.setNombre(selected.getDescripcion());
                                        hijo.setNivel(selected.getNivel());
                                        hijo.setValor("-1");
                                        selected.getSubniveles().add(0, hijo);
                                    }
                                    addSpinner(selected);
                                }
                            }
                        } catch (ParserConfigurationException e) {
                            lw.writeExceptionLog(tag, e);
                        } catch (SAXException e) {
                            lw.writeExceptionLog(tag, e);
                        }
                    }else{
                        // Leaf choice: the same spinner is also stored at the slot for the leaf's
                        // level (parent level + 1 when the leaf had none), so the submit loop
                        // reaches it as the last slot and reads its selection there.
                        String value = selected.getValor();
                        if (tipos_niveles.size()==Integer.parseInt(selected.getNivel())-nivel+1){
                            tipos_niveles.remove(Integer.parseInt(selected.getNivel())-nivel);
                        }
                        tipos_niveles.add(Integer.parseInt(selected.getNivel())-nivel, selected.getVista());
                        if (tipos_niveles_vista.size()==Integer.parseInt(selected.getNivel())-nivel+1){
                            tipos_niveles_vista.remove(Integer.parseInt(selected.getNivel())-nivel);
                        }
                        tipos_niveles_vista.add(Integer.parseInt(selected.getNivel())-nivel, sp);
                        Log.d(tag, "Adding view in "+(Integer.parseInt(selected.getNivel())-nivel));
                    }
                }else{
                    // Choosing the -1 prompt drops every slot after this one, so a half-built
                    // chain below it cannot be submitted.
                    Log.d(tag, "Adding press -1 count "+ll_niveles.getChildCount());
                    //borrar niveles de esta hoja hacia adelante
                    for (int i=tipos_niveles.size()-1;i>Integer.parseInt(p_niv.getNivel())-nivel;i--){
                        Log.d(tag, "Adding remove "+i+" nivel "+respuestas_niveles.get(i).getNivel()+" nombre "+respuestas_niveles.get(i).getNombre());
                        tipos_niveles.remove(i);
                        tipos_niveles_vista.remove(i);
                        if (respuestas_niveles.get(i).getNom_xml()!=null && respuestas_niveles.get(i).getNom_xml().length()>0 && ll_niveles.getChildAt(i)!=null){
                            ll_niveles.removeViewAt(i);
                        }
                        respuestas_niveles.remove(i);
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Slot registration: when the lists hold exactly slot+1 entries, the last one is this slot
        // and is replaced; otherwise the view is inserted at the slot index, shifting any later
        // entries. With nivel 1 and level "2" (slot 1), a size of 2 replaces index 1 and a size of
        // 1 appends.
        if (tipos_niveles.size()==Integer.parseInt(p_niv.getNivel())-nivel+1){
            tipos_niveles.remove(Integer.parseInt(p_niv.getNivel())-nivel);
        }
        tipos_niveles.add(Integer.parseInt(p_niv.getNivel())-nivel, p_niv.getVista());
        if (tipos_niveles_vista.size()==Integer.parseInt(p_niv.getNivel())-nivel+1){
            tipos_niveles_vista.remove(Integer.parseInt(p_niv.getNivel())-nivel);
        }
        tipos_niveles_vista.add(Integer.parseInt(p_niv.getNivel())-nivel, sp);
        // Any view already at this index in ll_niveles is removed first so the new spinner takes
        // its place instead of sitting beside it.
        if (ll_niveles.getChildAt(Integer.parseInt(p_niv.getNivel())-nivel)!=null){
            ll_niveles.removeViewAt(Integer.parseInt(p_niv.getNivel())-nivel);
        }
        ll_niveles.addView(sp, Integer.parseInt(p_niv.getNivel())-nivel);
        Log.d(tag, "Adding view in "+(Integer.parseInt(p_niv.getNivel())-nivel));

    }

    /**
     * Spinner adapter that, besides the name, icon and note taken from each item's params, works
     * out a completion state for every leaf row each time the row is drawn.
     */
    public class NivelArrayAdapter extends ArrayAdapter<P_Niveles> {
        private List<P_Niveles> items;
        private ArrayList<P_Niveles> itemsAll;
        private ArrayList<P_Niveles> suggestions;
        private int viewResourceId;

        /**
         * The list passed in must really be an ArrayList or the cast throws ClassCastException;
         * itemsAll is a shallow snapshot taken before any filtering.
         */
        public NivelArrayAdapter(Context context, int viewResourceId, List<P_Niveles> items) {
            super(context, viewResourceId, items);
            this.items = items;
            this.itemsAll = (ArrayList<P_Niveles>) ((ArrayList<P_Niveles>)items).clone();
            this.suggestions = new ArrayList<P_Niveles>();
        }

        /**
         * Reuses the recycled view when given one, so each field is reset to GONE or overwritten
         * below rather than assumed fresh.
         */
        public View getCustomView(final int position, View v, ViewGroup parent){
            View view;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.spinner_niveles, parent, false);
            }else{
                view = v;
            }
            P_Niveles p = getItem(position);
            if (p != null) {
                TextView text1 = (TextView) view.findViewById(R.id.txt_princ);
                TextView text2 = (TextView) view.findViewById(R.id.txt_sec);
                // The secondary line and the icon start hidden and are shown only by the item's
                // params or by the state lookup.
                text2.setVisibility(View.GONE);
                ImageView img_imp=(ImageView) view.findViewById(R.id.img_importante);
                img_imp.setVisibility(View.GONE);
                if (p.getDescripcion()!=null && p.getDescripcion().length()>0){
                    text1.setText(p.getNombre()+" ("+p.getDescripcion()+")");
                }else{
                    text1.setText(p.getNombre());
                }
                if (p.getParams()!=null && p.getParams().length()>0){
                    // Params such as "importante=1;estado=open" show the icon and put "open" in
                    // the secondary line; entries without "=" or with other keys are ignored.
                    String[] nuevos_params=p.getParams().split("\\;"); //p. ej. importante=1;estado=texto
                    for (int i=0;i<nuevos_params.length;i++){
                        String[] variable=nuevos_params[i].split("\\=");
                        if (variable.length>1){
                            if (variable[0].equalsIgnoreCase("importante")){
                                if (variable[1].equalsIgnoreCase("1")){
                                    //mostrar imagen
                                    img_imp.setVisibility(View.VISIBLE);
                                }
                            }else if (variable[0].equalsIgnoreCase("estado")){
                                text2.setVisibility(View.VISIBLE);
                                text2.setText(variable[1]);
                            }
                        }
                    }
                }

                // States are computed only for leaf rows (no own XML) that are not the -1 prompt;
                // prompt rows hide the secondary line, and branch rows keep whatever their params
                // set.
                if (p.getNom_xml()==null || p.getNom_xml().length()==0){
                    if (!p.getValor().equalsIgnoreCase("-1")){
                        //estado
                        String params_enc_nivestados=enc.getParams();
                        Log.d(tag, "ENC Params "+params_enc_nivestados+" fijos "+paramsFijo);
                        String[] param_nivestados=null;
                        if (params_enc_nivestados!=null && params_enc_nivestados.length()>0){
                            String[] nuevos_params=params_enc_nivestados.split("\\;");
                            for (int i=0;i<nuevos_params.length;i++){
                                if (nuevos_params[i].contains("nivestado")){
                                    String[] variable=nuevos_params[i].split("\\=");
                                    if (variable.length>1){
                                        param_nivestados=variable[1].split("\\|");
                                    }
                                }
                            }
                        }

                        String p_estado="";
                        String val_estado="";
                        // Without such an entry, the niv1 and niv2 entries of paramsFijo are used
                        // in their order. paramsFijo "niv1=5;niv2=8;" with leaf value 12 gives
                        // p_estado "niv1=5;%niv2=8;%=12;" and val_estado "5|8|12".
                        if (paramsFijo!=null && paramsFijo.length()>0 && param_nivestados==null){
                            String[] nuevos_params=paramsFijo.split("\\;");
                            for (int i=0;i<nuevos_params.length;i++){
                                String[] variable=nuevos_params[i].split("\\=");
                                if (variable.length>1){
                                    if (variable[0].equalsIgnoreCase("niv1")){
                                        p_estado+=nuevos_params[i]+";%";
                                        val_estado+=variable[1]+"|";
                                    }else if (variable[0].equalsIgnoreCase("niv2")){
                                        p_estado+=nuevos_params[i]+";%";
                                        val_estado+=variable[1]+"|";
                                    }
                                }
                            }
                            p_estado+="="+p.getValor()+";";
                            val_estado+=p.getValor();
                        }else if (paramsFijo!=null && paramsFijo.length()>0 && param_nivestados!=null){
                            String[] nuevos_params=paramsFijo.split("\\;");
                            for (int i=0;i<nuevos_params.length;i++){
                                String[] variable=nuevos_params[i].split("\\=");
                                if (variable.length>1){
                                    for (int y=0;y<param_nivestados.length;y++){
                                        if (!param_nivestados[y].equalsIgnoreCase("U") && variable[0].equalsIgnoreCase("niv"+param_nivestados[y])){
                                            Log.d(tag, "nivestados "+param_nivestados[y]+" params "+nuevos_params[i]);
                                            p_estado+=nuevos_params[i]+";%";
                                            val_estado+=variable[1]+"|";
                                        }
                                    }
                                }
                            }
                            // The leaf's own value is appended only when the last token is "U";
                            // without it, the key ends after the fixed levels.
                            if (param_nivestados[param_nivestados.length-1].equalsIgnoreCase("U")){
                                p_estado+="="+p.getValor()+";";
                                val_estado+=p.getValor();
                            }
                        }

                        Log.d(tag, "Val_estado "+val_estado+" "+p_estado);

                        // This runs for every leaf row on every redraw, so each redraw opens and
                        // closes the database once per leaf row.
                        setManejador();
                        db = manejadorbd.getReadableDatabase();
                        CuestionarioAccesoBD cuestionarios=new CuestionarioAccesoBD();
                        int iduni=0;
                        EntradaHistorico his=null;
                        if (p_estado!=null && p_estado.length()>0){
                            // Id of a local questionnaire for this publication and user whose
                            // params match the built pattern; 0 means none was found and no
                            // history is read.
                            iduni=cuestionarios.existCuestionarioConParam(db, Integer.toString(enc.getId()) ,Integer.toString(idUsr), p_estado);
                            if (iduni!=0){
                                HistoricoAccesoBD hisac= new HistoricoAccesoBD();
                                his=hisac.findHistorico(db, Integer.toString(iduni));
                            }
                        }

                        // Cerramos la base de datos
                        manejadorbd.cerrarBasedatos(db);

                        // With both a local questionnaire and its history entry, the newer of the
                        // server state and the local history decides the label.
                        if (iduni!=0 && his!=null){
                            //comprobar timestamp servidor con local
                            Log.i(tag, "Val_estado en local ");
                            P_Niveles_Estado p_est=hm.get(val_estado);
                            // The server state wins only when its time is numerically greater than
                            // the local history timestamp; both must be numeric strings or
                            // parseLong throws.
                            if (p_est!=null && Long.parseLong(p_est.getTime())>Long.parseLong(his.getTimestamp())){
                                Log.i(tag, "Val_estado en local coge el nuevo");
                                // Server states map to labels and colours: 0 blue, 1 green, 2 red,
                                // 3 orange. States 2 and 3 also copy the server idunico onto the
                                // item so the submit handler can pass it on; any other value is
                                // reset to 0 and shown blue.
                                p.setEstado(p_est.getEstado());
                                if (p_est.getEstado() == 0){
                                    text2.setText(R.string.estado_nivel0);
                                    text2.setTextColor(getResources().getColor(R.color.blue_mat1)); // blue
                                }else if (p_est.getEstado() == 1){
                                    text2.setText(R.string.estado_nivel1);
                                    text2.setTextColor(getResources().getColor(R.color.green)); // green
                                }else if (p_est.getEstado() == 2){
                                    text2.setText(R.string.estado_nivel2);
                                    text2.setTextColor(getResources().getColor(R.color.red)); // red
                                    p.setIdunico(p_est.getIdunico());
                                }else if (p_est.getEstado() == 3){
                                    text2.setText(R.string.estado_nivel3);
                                    text2.setTextColor(getResources().getColor(R.color.orange)); // orange
                                    p.setIdunico(p_est.getIdunico());
                                }else{
                                    p.setEstado(0);
                                    text2.setText(R.string.estado_nivel0);
                                    text2.setTextColor(getResources().getColor(R.color.blue_mat1)); // blue
                                }
                            }else{
                                // Local history mapping by estadoCompleto: "1" and "3" give state
                                // 3 (orange, with the questionnaire id stored in idc) when
                                // estadoFoto is "Falta Ticket", else state 1 (green); "0" gives 2
                                // (red, id stored); "2" gives 0 (blue); anything else shows the
                                // grey description label and leaves the state as it was.
                                Log.d(tag, iduni+" ESTADO "+p.getNombre()+" comp "+his.getEstadoCompleto()+" foto "+his.getEstadoFoto());
                                if (his.getEstadoCompleto().equalsIgnoreCase("1")){
                                    if (his.getEstadoFoto().equalsIgnoreCase("Falta Ticket")){
                                        text2.setVisibility(View.VISIBLE);
                                        p.setEstado(3);
                                        text2.setText(R.string.estado_nivel3);
                                        text2.setTextColor(getResources().getColor(R.color.orange)); // orange
                                        p.setIdc(iduni);
                                    }else{
                                        text2.setVisibility(View.VISIBLE);
                                        p.setEstado(1);
                                        text2.setText(R.string.estado_nivel1);
                                        text2.setTextColor(getResources().getColor(R.color.green)); // green
                                    }
                                }else if (his.getEstadoCompleto().equalsIgnoreCase("0")){
                                    text2.setVisibility(View.VISIBLE);
                                    p.setEstado(2);
                                    text2.setText(R.string.estado_nivel2);
                                    text2.setTextColor(getResources().getColor(R.color.red)); // red
                                    p.setIdc(iduni);
                                }else if (his.getEstadoCompleto().equalsIgnoreCase("2")){
                                    text2.setVisibility(View.VISIBLE);
                                    p.setEstado(0);
                                    text2.setText(R.string.estado_nivel0);
                                    text2.setTextColor(getResources().getColor(R.color.blue_mat1)); // blue
                                }else if (his.getEstadoCompleto().equalsIgnoreCase("3")){
                                    if (his.getEstadoFoto().equalsIgnoreCase("Falta Ticket")){
                                        text2.setVisibility(View.VISIBLE);
                                        p.setEstado(3);
                                        text2.setText(R.string.estado_nivel3);
                                        text2.setTextColor(getResources().getColor(R.color.orange)); // orange
                                        p.setIdc(iduni);
                                    }else{
                                        text2.setVisibility(View.VISIBLE);
                                        p.setEstado(1);
                                        text2.setText(R.string.estado_nivel1);
                                        text2.setTextColor(getResources().getColor(R.color.green)); // green
                                    }
                                }else{
                                    text2.setVisibility(View.VISIBLE);
                                    text2.setText(R.string.estado_nivel_desc);
                                    text2.setTextColor(getResources().getColor(R.color.grey)); // grey
                                }
                            }
                        }else{
                            // Without a local questionnaire, the server map alone decides, and a
                            // leaf missing from it defaults to state 0 in blue.
                            Log.i(tag, "Val_estado no en local");
                            P_Niveles_Estado p_est=hm.get(val_estado);
                            text2.setVisibility(View.VISIBLE);
                            if (p_est!=null){
                                Log.i(tag, "Val_estado no en local. ESTADO "+p_est.getEstado());
                                p.setEstado(p_est.getEstado());
                                if (p_est.getEstado() == 0){
                                    text2.setText(R.string.estado_nivel0);
                                    text2.setTextColor(getResources().getColor(R.color.blue_mat1)); // blue
                                }else if (p_est.getEstado() == 1){
                                    text2.setText(R.string.estado_nivel1);
                                    text2.setTextColor(getResources().getColor(R.color.green)); // green
                                }else if (p_est.getEstado() == 2){
                                    text2.setText(R.string.estado_nivel2);
                                    text2.setTextColor(getResources().getColor(R.color.red)); // red
                                    p.setIdunico(p_est.getIdunico());
                                }else if (p_est.getEstado() == 3){
                                    text2.setText(R.string.estado_nivel3);
                                    text2.setTextColor(getResources().getColor(R.color.orange)); // orange
                                    p.setIdunico(p_est.getIdunico());
                                }else{
                                    p.setEstado(0);
                                    text2.setText(R.string.estado_nivel0);
                                    text2.setTextColor(getResources().getColor(R.color.blue_mat1)); // blue
                                }
                            }else{
                                p.setEstado(0);
                                text2.setText(R.string.estado_nivel0);
                                text2.setTextColor(getResources().getColor(R.color.blue_mat1)); // blue
                            }
                        }
                        Log.d(tag, "Estado "+p.getNombre()+" "+p.getEstado());
                    }else{
                        text2.setVisibility(View.GONE);
                    }
                }
            }

            return view;
        }


        /**
         * The closed spinner and its drop-down rows share the same builder, so the selected row
         * also shows its state label.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            return getCustomView(position, v, parent);
        }
        @Override
        public View getDropDownView(int position, View v, ViewGroup parent) {
            return getCustomView(position, v, parent);
        }

        Filter nameFilter = new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                P_Niveles p = (P_Niveles)resultValue;
                return p.toString();
            }
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                if(constraint != null) {
                    suggestions.clear();
                    for (P_Niveles customer : itemsAll) {
                        if(customer.getNombre().toLowerCase().contains(constraint.toString().toLowerCase())){
                            suggestions.add(customer);
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                    return filterResults;
                } else {
                    return new FilterResults();
                }
            }
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                ArrayList<P_Niveles> filteredList = (ArrayList<P_Niveles>) results.values;
                if(results != null && results.count > 0) {
                    clear();
                    for (Iterator<P_Niveles> iterator = filteredList.iterator(); iterator.hasNext();) {
                        P_Niveles c = iterator.next();
                        add(c);
                    }
                    notifyDataSetChanged();
                }
            }
        };
    }


    /**
     * Builds a type-to-search selector over the node's children and registers it at slot (node
     * level - nivel) exactly as addSpinner does.
     */
    protected void addAutocomplete(final P_Niveles p_niv){
        final AutoCompleteTextView sp = new AutoCompleteTextView(this);
        // AutoCompleteTextView applies a threshold of 1 for any value of 0 or less, so suggestions
        // appear from the first typed character.
        sp.setThreshold(0);
        sp.setBackgroundResource(R.drawable.edittext_material_selector);
        // The adapter gets a copy of the children, so its filtering changes that copy and not the
        // node's own list.
        CustomerAdapter dataAdapter = new CustomerAdapter(this,
                android.R.layout.simple_spinner_item, new ArrayList<P_Niveles>(p_niv.getSubniveles()));

        sp.setAdapter(dataAdapter);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 15, 0, 15);
        sp.setLayoutParams(params);
        sp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is read against the adapter's current, possibly filtered, list.
                P_Niveles selected = (P_Niveles) parent.getItemAtPosition(position);
                if (selected.getNivel()==null){
                    selected.setNivel(Integer.toString(Integer.parseInt(p_niv.getNivel())+1));
                }

                // Replaces the recorded choice at this slot when it is the last entry, otherwise
                // inserts at the slot index, the same rule used for the spinner's choices.
                if (respuestas_niveles.size()==Integer.parseInt(p_niv.getNivel())-nivel+1){
                    respuestas_niveles.remove(Integer.parseInt(p_niv.getNivel())-nivel);
                }
                respuestas_niveles.add(Integer.parseInt(p_niv.getNivel())-nivel, selected);

                Log.d(tag, "onItemClick "+selected.toString());
                // Same branch and leaf handling as the spinner, except that no level is filled in
                // after parsing and deeper slots are not trimmed before the child selector is
                // added.
                if (!selected.getValor().equalsIgnoreCase("-1")){
                    if (selected.getNom_xml()!=null && selected.getNom_xml().length()>0){
                        //parsear el resultado
                        try {
                            if (!selected.isParseado()){
                                selected.parser_p_niveles_padres(getApplicationContext(), selected.getId());
                            }
                            if (selected.getTipo().equalsIgnoreCase("V")){
                                if (selected.getVista().equalsIgnoreCase("L")){
                                    if (selected.getDescxdefecto()!=null && selected.getDescxdefecto().length()>0 && !selected.getSubniveles().get(0).getValor().equalsIgnoreCase("-1")  && selected.getSubniveles().size()>1){
                                        P_Niveles hijo = new P_Niveles();
                                        hijo.setNombre(selected.getDescxdefecto());
                                        hijo.setNivel(selected.getNivel());
                                        hijo.setValor("-1");
                                        selected.getSubniveles().add(0, hijo);
                                    }else if (selected.getDescripcion()!=null && selected.getDescripcion().length()>0 && !selected.getSubniveles().get(0).getValor().equalsIgnoreCase("-1")  && selected.getSubniveles().size()>1){
                                        P_Niveles hijo = new P_Niveles();
                                        hijo.setNombre(selected.getDescripcion());
                                        hijo.setNivel(selected.getNivel());
                                        hijo.setValor("-1");
                                        selected.getSubniveles().add(0, hijo);
                                    }
                                    addSpinner(selected);
                                }else if (selected.getVista().equalsIgnoreCase("B")){
                                    addAutocomplete(selected);
                                }else{
                                    if (selected.getDescxdefecto()!=null && selected.getDescxdefecto().length()>0 && !selected.getSubniveles().get(0).getValor().equalsIgnoreCase("-1") && selected.getSubniveles().size()>1){
                                        P_Niveles hijo = new P_Niveles();
                                        hijo.setNombre(selected.getDescxdefecto());
                                        hijo.setNivel(selected.getNivel());
                                        hijo.setValor("-1");
                                        selected.getSubniveles().add(0, hijo);
                                    }else if (selected.getDescripcion()!=null && selected.getDescripcion().length()>0 && !selected.getSubniveles().get(0).getValor().equalsIgnoreCase("-1")  && selected.getSubniveles().size()>1){
                                        P_Niveles hijo = new P_Niveles();
                                        hijo.setNombre(selected.getDescripcion());
                                        hijo.setNivel(selected.getNivel());
                                        hijo.setValor("-1");
                                        selected.getSubniveles().add(0, hijo);
                                    }
                                    addSpinner(selected);
                                }
                            }
                        } catch (ParserConfigurationException e) {
                            lw.writeExceptionLog(tag, e);
                        } catch (SAXException e) {
                            lw.writeExceptionLog(tag, e);
                        }
                    }else{
                        String value = selected.getValor();
                        // For a leaf the autocomplete view is also stored at the leaf's slot, so
                        // the submit loop treats it as the final autocomplete slot and reads
                        // respuestas_niveles there.
                        if (tipos_niveles.size()==Integer.parseInt(selected.getNivel())-nivel+1){
                            tipos_niveles.remove(Integer.parseInt(selected.getNivel())-nivel);
                        }
                        tipos_niveles.add(Integer.parseInt(selected.getNivel())-nivel, selected.getVista());
                        if (tipos_niveles_vista.size()==Integer.parseInt(selected.getNivel())-nivel+1){
                            tipos_niveles_vista.remove(Integer.parseInt(selected.getNivel())-nivel);
                        }
                        tipos_niveles_vista.add(Integer.parseInt(selected.getNivel())-nivel, sp);
                        Log.d(tag, "Adding view in autocomplete "+(Integer.parseInt(selected.getNivel())-nivel));
                    }
                }else{
                    // Picking the -1 entry removes all slots after the selected level's slot;
                    // layout children are removed whenever present, and answers only where the
                    // list is long enough.
                    int y=Integer.parseInt(selected.getNivel())-nivel;
                    for (int i=tipos_niveles.size()-1;i>y;i--){
                        tipos_niveles.remove(i);
                        tipos_niveles_vista.remove(i);
                        if (ll_niveles.getChildAt(i)!=null){
                            ll_niveles.removeViewAt(i);
                        }

                        if (respuestas_niveles.size()>i){
                            respuestas_niveles.remove(i);
                        }
                    }
                }
            }
        });
        //Agregando campos a lista
        if (tipos_niveles.size()==Integer.parseInt(p_niv.getNivel())-nivel+1){
            tipos_niveles.remove(Integer.parseInt(p_niv.getNivel())-nivel);
        }
        tipos_niveles.add(Integer.parseInt(p_niv.getNivel())-nivel, p_niv.getVista());
        if (tipos_niveles_vista.size()==Integer.parseInt(p_niv.getNivel())-nivel+1){
            tipos_niveles_vista.remove(Integer.parseInt(p_niv.getNivel())-nivel);
        }
        tipos_niveles_vista.add(Integer.parseInt(p_niv.getNivel())-nivel, sp);
        if (ll_niveles.getChildAt(Integer.parseInt(p_niv.getNivel())-nivel)!=null){
            ll_niveles.removeViewAt(Integer.parseInt(p_niv.getNivel())-nivel);
        }
        ll_niveles.addView(sp, Integer.parseInt(p_niv.getNivel())-nivel);
        Log.d(tag, "Adding view in "+(Integer.parseInt(p_niv.getNivel())-nivel));
    }

    /**
     * Autocomplete adapter that draws the same row layout and params markers as NivelArrayAdapter
     * but computes no completion state.
     */
    public class CustomerAdapter extends ArrayAdapter<P_Niveles> {
        private ArrayList<P_Niveles> items;
        private ArrayList<P_Niveles> itemsAll;
        private ArrayList<P_Niveles> suggestions;
        private int viewResourceId;

        public CustomerAdapter(Context context, int viewResourceId, ArrayList<P_Niveles> items) {
            super(context, viewResourceId, items);
            this.items = items;
            // Snapshot of the full suggestion list taken before any filtering.
            this.itemsAll = (ArrayList<P_Niveles>) items.clone();
            this.suggestions = new ArrayList<P_Niveles>();
            this.viewResourceId = viewResourceId;
        }

        public View getCustomView(final int position, View v, ViewGroup parent){
            Log.d(tag, "auto getCustomView");
            // A new row view is inflated on every call; recycled views are not reused here.
            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = vi.inflate(R.layout.spinner_niveles, parent, false);

            P_Niveles customer = getItem(position);
            if (customer != null) {
                TextView text1 = (TextView) view.findViewById(R.id.txt_princ);
                TextView text2 = (TextView) view.findViewById(R.id.txt_sec);
                text2.setVisibility(View.GONE);
                ImageView img_imp=(ImageView) view.findViewById(R.id.img_importante);
                img_imp.setVisibility(View.GONE);
                if (customer.getDescripcion()!=null && customer.getDescripcion().length()>0){
                    text1.setText(customer.getNombre()+" ("+customer.getDescripcion()+")");
                }else{
                    text1.setText(customer.getNombre());
                }
                if (customer.getParams()!=null && customer.getParams().length()>0){
                    String[] nuevos_params=customer.getParams().split("\\;"); //p. ej. importante=1;estado=texto
                    for (int i=0;i<nuevos_params.length;i++){
                        String[] variable=nuevos_params[i].split("\\=");
                        if (variable.length>1){
                            if (variable[0].equalsIgnoreCase("importante")){
                                if (variable[1].equalsIgnoreCase("1")){
                                    //mostrar imagen
                                    img_imp.setVisibility(View.VISIBLE);
                                }
                            }else if (variable[0].equalsIgnoreCase("estado")){
                                text2.setVisibility(View.VISIBLE);
                                text2.setText(variable[1]);
                            }
                        }
                    }
                }
            }
            return view;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            return getCustomView(position, v, parent);
        }
        @Override
        public View getDropDownView(int position, View v, ViewGroup parent) {
            return getCustomView(position, v, parent);
        }

        Filter nameFilter = new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                P_Niveles customer = (P_Niveles)resultValue;
                return customer.toString();
            }
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                if(constraint != null) {
                    suggestions.clear();
                    for (P_Niveles customer : itemsAll) {
                        if(customer.toString().toLowerCase().contains(constraint.toString().toLowerCase())){
                            suggestions.add(customer);
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                    return filterResults;
                } else {
                    return new FilterResults();
                }
            }
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                ArrayList<P_Niveles> filteredList = (ArrayList<P_Niveles>) results.values;
                if(results != null && results.count > 0) {
                    clear();
                    for (Iterator<P_Niveles> iterator = filteredList.iterator(); iterator.hasNext();) {
                        P_Niveles c = iterator.next();
                        add(c);
                    }
                    notifyDataSetChanged();
                }
            }
        };
    }

    //Manual Checking si el usuario esta activo o no.
    public boolean comprobarUsrActivo(){
        // Looks up the user stored with active flag "1"; when one exists, its id and idr are
        // copied into idUsr and idrUsr before the database is closed.
        setManejador();
        db = manejadorbd.getReadableDatabase();

        //Cojemos los datos del usuario
        Usuario usuario=usuarioAccesoBD.findUsuarioActivo(db, "1");

        // Cerramos la base de datos
        manejadorbd.cerrarBasedatos(db);

        if (usuario!=null){
            idUsr=usuario.getId();
            idrUsr=usuario.getIdr();
            return true;
        }else{
            return false;
        }
    }

    //Manual Checking si el usuario pero no esta logueado.
    /*
      El método "comprobarUsrNoActivo()" comprueba que existe en la BD un usuario pero no esta activo.
        Si no hay ningun usuario nos redirige a la pantalla de LoginPrincipal.java.
        Si hay un usuario en la BD y esta desconectado nos redirige a la pantalla ListadoUsuarios.java.
     */
    public boolean comprobarUsrNoActivo(){
        // Uses the same lookup with flag "0" and only reports whether such a user exists; no field
        // is filled.
        boolean resul;
        setManejador();
        db = manejadorbd.getReadableDatabase();

        //Cojemos los datos del usuario
        Usuario usuario=usuarioAccesoBD.findUsuarioActivo(db, "0");

        // Cerramos la base de datos
        manejadorbd.cerrarBasedatos(db);

        if (usuario!=null){
            resul=true;
        }else{
            resul=false;
        }
        return resul;
    }

    /**
     * Nothing of this screen's own is stored, so after recreation onCreate rebuilds the selectors
     * from the intent.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Re-enables the first two menu items, since the update item was disabled when UpDown was
        // launched, and refreshes the badge.
        if (m!=null){
            m.getItem(0).setEnabled(true);
            m.getItem(1).setEnabled(true);
            setBadgeMensajes(m);
        }
        Log.d(tag, "onActivityResult "+resultCode+" request "+requestCode);
        // Request 20 comes from launchUpDown. With more than one project (for example 3) the
        // project list opens on top of a cleared stack; with 1 or 0, which is also what a failed
        // count returns, RESULT_FIRST_USER goes back to the caller.
        if (requestCode == 20) { //request actualizar
            if (numProyectos()>1){
                finish();
                Intent i = new Intent(this, ListadoProyectos.class);
                i.putExtra("idusu", idUsr);
                i.putExtra("uri", uriServidor);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }else{
                setResult(RESULT_FIRST_USER);
                finish();
            }
        }else if (resultCode==-2){
            //si da error se cierra la pantalla
            finish();
        }
    }

    /**
     * Returns the project's unique id for idUsr, or 0 when any exception occurs; the catches run
     * from the most specific SQLite types up to Exception, as Java requires for subclasses.
     */
    protected int getIdProyecto(){
        int resul=0;
        try{
            setManejador();
        db = manejadorbd.getReadableDatabase();
        resul=proyectoAccesoBD.findIdUnicoProyecto(db, Integer.toString(idUsr));
        // Cerramos la base de datos
        manejadorbd.cerrarBasedatos(db);
        } catch (SQLiteFullException e) {
            lw.writeExceptionLog(tag+"Bd llena,",e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteDiskIOException e){
            lw.writeExceptionLog(tag+"Error acceso I/O a bd,",e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteConstraintException e){
            lw.writeExceptionLog(tag+"Error constraint en bd,",e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteDatabaseCorruptException e){
            lw.writeExceptionLog(tag+"Bd corupta,",e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLException e){
            lw.writeExceptionLog(tag+"Error bd generico,",e);
            manejadorbd.cerrarBasedatos(db);
        }catch (Exception e){
            // The general catch logs without closing the database, unlike the SQLite-specific ones
            // above it.
            lw.writeExceptionLog(tag,e);
        }

        return resul;
    }

    /**
     * Counts the user's projects; any failure leaves 0, which onActivityResult treats like a
     * single project.
     */
    protected int numProyectos(){
        int resul=0;
        try{
        setManejador();
        db = manejadorbd.getReadableDatabase();
        resul=proyectoAccesoBD.countProyectos(db, Integer.toString(idUsr));
        // Cerramos la base de datos
        manejadorbd.cerrarBasedatos(db);
        }  catch (SQLiteFullException e) {
            lw.writeExceptionLog(tag+"Bd llena,",e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteDiskIOException e){
            lw.writeExceptionLog(tag+"Error acceso I/O a bd,",e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteConstraintException e){
            lw.writeExceptionLog(tag+"Error constraint en bd,",e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteDatabaseCorruptException e){
            lw.writeExceptionLog(tag+"Bd corupta,",e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLException e){
            lw.writeExceptionLog(tag+"Error bd generico,",e);
            manejadorbd.cerrarBasedatos(db);
        }catch (Exception e){
            lw.writeExceptionLog(tag,e);
        }
        return resul;
    }

    /**
     * Resolves a media content URI to the file path in its DATA column, read from the first row;
     * managedQuery ties the cursor to this activity, and a null cursor returns null.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor == null){
            return null;
        }
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String res = cursor.getString(column_index);
        cursor.close();
        return res;
    }

    /**
     * Loads the publication and the leaf-state map. If findPublicacion returns null, enc.getIder()
     * throws, the last catch logs it, enc stays null and hm keeps its previous map.
     */
    protected void inicializarEncuestas(){
        try{
        setManejador();
        db = manejadorbd.getReadableDatabase();

        enc=publicacionAccesoBD.findPublicacion(db, Integer.toString(idenc));
        // Cerramos la base de datos
        manejadorbd.cerrarBasedatos(db);

        Parser_P_Niveles_Estructura p_niv=new Parser_P_Niveles_Estructura();
        // The state file name is built from the publication ids; ider 4 and idpuber 9 give
        // "4_9niv_estados".
        hm=p_niv.parser_p_niveles_estados(getApplicationContext(),enc.getIder()+"_"+enc.getIdpuber()+"niv_estados");
        }  catch (SQLiteFullException e) {
            lw.writeExceptionLog(tag+"Bd llena,",e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteDiskIOException e){
            lw.writeExceptionLog(tag+"Error acceso I/O a bd,",e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteConstraintException e){
            lw.writeExceptionLog(tag+"Error constraint en bd,",e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLiteDatabaseCorruptException e){
            lw.writeExceptionLog(tag+"Bd corupta,",e);
            manejadorbd.cerrarBasedatos(db);
        }catch (SQLException e){
            lw.writeExceptionLog(tag+"Error bd generico,",e);
            manejadorbd.cerrarBasedatos(db);
        }catch (Exception e){
            lw.writeExceptionLog(tag,e);
        }
    }


    @Override
    public void onDestroy(){
        // Pairs with the registration at the end of onCreate, so no badge broadcasts reach a
        // destroyed activity.
        super.onDestroy();
        // Unregister since the activity is no longer visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandleBadge);
    }

    /**
     * Broadcast receiver that updates the unread messages badge
     * when a broadcast with a timestamp arrives.
     */
    protected final BroadcastReceiver mHandleBadge = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching local broadcast carrying a timestamp triggers a badge redraw.
            Log.d(tag, "mHandleBadge:onReceive");
            // The count shown still comes from the "badge" preference, so whoever sends the
            // broadcast must have updated that preference first.
            timestamp = intent.getExtras().getString("timestamp");
            Log.d(tag, "mHandleBadge:onReceive time:"+timestamp);
            if (timestamp!=null){
                setBadgeMensajes(m);
            }
        }
    };
    /**
     * Shows the stored unread count through the level of menu item 0's icon; "4" sets level 4, and
     * a non-numeric stored value makes parseInt throw.
     */
    protected void setBadgeMensajes(Menu actionMenu){
        // reads the badge count from persistent storage.
        SharedPreferences prefs = getSharedPreferences("configuracion", 0);
        String badge = prefs.getString("badge", "0");
        Log.d(tag, "setBadgeMensajes "+badge);

        // Item 0 must have an icon, and the same drawable is set back after its level changes.
        Drawable count = actionMenu.getItem(0).getIcon();

        count.setLevel(Integer.parseInt(badge));
        actionMenu.getItem(0).setIcon(count);
        // Forces the drawable to redraw with the new level.
        count.invalidateSelf();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        setOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code 20 is the one onActivityResult matches to decide where to go after the update.
     */
    protected void launchUpDown(){
        Log.d(tag, "Llamada actualizar MenuNivelesVariablesPrice!");
        Intent i = new Intent(this, UpDown.class);
        i.putExtra("uri", uriServidor);
        startActivityForResult(i, 20);
    }

    /**
     * Dispatches menu choices by item id; ids not listed fall through with no action.
     */
    protected void setOptionsItemSelected(final MenuItem item){
        Log.d(tag, "onOptionsItemSelected:"+item.getItemId());
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }else if (item.getItemId() == R.id.actualizar) {
            // Disabled while the update runs; it comes back when the menu is re-prepared or when
            // onActivityResult re-enables the first items.
            item.setEnabled(false);
            Log.d(tag, "Llamada actualizar MenuTab!");
            launchUpDown();
        }else if (item.getItemId() == R.id.enviar_recuperacion) {
            item.setEnabled(false);

            // A non-cancelable confirmation dialog; yes starts the backup task and closes this
            // dialog, no just cancels it.
            final AlertDialog alert = new AlertDialog.Builder(this).create();
            View v = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
            alert.setView(v);
            alert.setInverseBackgroundForced(true);
            alert.setIcon(R.drawable.icon);
            alert.setTitle(R.string.app_name);
            alert.setCancelable(false);

            TextView text = (TextView) v.findViewById(R.id.TextView01);
            text.setText(R.string.popup_enviar_copia_conf);

            Button boton= (Button)v.findViewById(R.id.Button01);
            Button boton2= (Button)v.findViewById(R.id.Button02);

            boton.setText(getText(R.string.btn_si));
            boton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The task opens its own progress dialog, so this confirmation is dismissed
                    // right after starting it.
                    RecuperacionDatosAsync up= new RecuperacionDatosAsync();
                    up.execute();
                    alert.dismiss();
                }
            });

            boton2.setText(getText(R.string.btn_no));
            boton2.setVisibility(View.VISIBLE);
            boton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.cancel();
                }
            });

            alert.show();
            // Re-enabled as soon as the confirmation is shown; the non-cancelable dialog blocks
            // further taps meanwhile.
            item.setEnabled(true);
        }else if (item.getItemId() == R.id.borrar_datos) {
            item.setEnabled(false);
            try{
                // The task's onPreExecute shows the wipe confirmation dialog; the item is
                // re-enabled straight after starting it.
                BorrarDatosAsync up= new BorrarDatosAsync();
                up.execute();
                item.setEnabled(true);
            }  catch (Exception e) {
                lw.writeExceptionLog(tag,e);
            }
        }else if (item.getItemId() == R.id.mensajes) {
            item.setEnabled(false);

            // Opens the message list with the server URI; returning from it triggers onResume,
            // which refreshes the badge.
            Intent i = new Intent(MenuNivelesVariables.this, Mensajes.class);
            i.putExtra("uri", uriServidor);
            startActivity(i);
            item.setEnabled(true);
        }
    }

    /**
     * Stores the freshly inflated menu in m so other methods can update its items and badge later.
     */
    protected void setOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        getMenuInflater().inflate(R.menu.main, menu);

        setEnviarRecuperacion(menu);
        setBadgeMensajes(menu);
        m=menu;
    }

    /**
     * Assumes the inflated menu has at least three items and that item 2 has a submenu with at
     * least two entries; otherwise getItem throws.
     */
    protected void setEnviarRecuperacion(Menu menu){
        SharedPreferences prefs = getSharedPreferences("configuracion", 0);
        String mensajes = prefs.getString("notificaciones", "false");
        menu.getItem(0).setVisible(true);
        menu.getItem(1).setVisible(true);
        menu.getItem(2).setVisible(true);
        menu.getItem(2).getSubMenu().getItem(0).setVisible(true);
        menu.getItem(2).getSubMenu().getItem(1).setVisible(true);
    }

    @Override
    public void onResume(){
        // Resume work is delegated so it can be changed in one place.
        super.onResume();
        setOnResumeActions();
    }

    protected void setOnResumeActions(){
        // HONEYCOMB is API level 11; before it, the compat helpers invalidate the options menu
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            invalidateOptionsMenu();
        }else{
            ActivityCompat.invalidateOptionsMenu(this);
            supportInvalidateOptionsMenu();
        }
        if (m!=null){
            setBadgeMensajes(m);
        }
        // Redraws every spinner so NivelArrayAdapter recomputes each leaf's state after returning
        // from Flujo or an update. Skipped when setMenuView has not created the slot lists.
        for (int i = 0; tipos_niveles_vista!=null && i < tipos_niveles_vista.size(); i++) { //for que recorre todos los niveles rellenados
            String t = tipos_niveles.get(i);
            AutoCompleteTextView actv=null;
            Spinner sp=null;
            if (t!=null){
                if (t.equalsIgnoreCase("L")){
                    sp = (Spinner) tipos_niveles_vista.get(i);
                }else if (t.equalsIgnoreCase("B")){
                    actv = (AutoCompleteTextView) tipos_niveles_vista.get(i);
                }else{
                    sp = (Spinner) tipos_niveles_vista.get(i);
                }
            }
            // Only spinner adapters are refreshed; autocomplete slots are left as they are.
            if (sp!=null){
                ((BaseAdapter) sp.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Two-step confirmation dialog for wiping local data; all the wiping is triggered from the
     * dialog's button listeners on the UI thread.
     */
    public class BorrarDatosAsync extends AsyncTask<Void, Void, Void> {
        private View v;
        private TextView text;
        private AlertDialog alert;

        public BorrarDatosAsync() {
            // The dialog is created in the constructor, so the task must be constructed on the UI
            // thread, as the menu handler does.
            alert = new AlertDialog.Builder(MenuNivelesVariables.this).create();
        }

        @Override
        protected void onPreExecute() {
            v = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
            alert.setView(v);
            alert.setInverseBackgroundForced(true);
            alert.setIcon(R.drawable.icon);
            alert.setTitle(R.string.app_name);
            alert.setCancelable(false);

            text = (TextView) v.findViewById(R.id.TextView01);
            text.setText(R.string.popup_borrar_datos_conf);

            final Button boton= (Button)v.findViewById(R.id.Button01);
            final Button boton2= (Button)v.findViewById(R.id.Button02);

            boton.setText(getText(R.string.btn_si));
            // The first yes reveals the password field and relabels the buttons, then replaces
            // this listener with one that checks the password.
            boton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final EditText editPassword=(EditText)v.findViewById(R.id.editPassword);
                    editPassword.setVisibility(View.VISIBLE);
                    boton2.setText(R.string.btn_cancel);
                    boton.setText(R.string.btn_ok);
                    boton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view2) {
                            // The typed text is compared ignoring case with the fixed string in
                            // this code; only a match runs the wipe.
                            if (editPassword.getText().toString().equalsIgnoreCase("BORRADO_PASSWORD_PLACEHOLDER")){
                                TextView textPassword = (TextView) v.findViewById(R.id.textPassword);
                                textPassword.setVisibility(View.GONE);
                                RecuperacionDatos rec= new RecuperacionDatos(MenuNivelesVariables.this);
                                // Result codes select the message: 0 success and 3 (no_log) hide
                                // both buttons and close the screen after 4000 ms, while 1
                                // (no_almac_ext) and 2 (no_bd) leave an OK button that cancels the
                                // dialog.
                                int resul=rec.deleteAllData();
                                if (resul==0){
                                    editPassword.setVisibility(View.GONE);
                                    text.setText(R.string.popup_borrar_datos_ok);
                                    boton.setVisibility(View.GONE);
                                    boton2.setVisibility(View.GONE);
                                    text.postDelayed(new Runnable() {
                                        public void run() {
                                            finish();
                                        }
                                    }, 4000);
                                }else if (resul==1){
                                    editPassword.setVisibility(View.GONE);
                                    text.setText(R.string.popup_borrar_datos_no_almac_ext);
                                    boton.setVisibility(View.GONE);
                                    boton2.setText(R.string.btn_ok);
                                }else if (resul==2){
                                    editPassword.setVisibility(View.GONE);
                                    text.setText(R.string.popup_borrar_datos_no_bd);
                                    boton.setVisibility(View.GONE);
                                    boton2.setText(R.string.btn_ok);
                                }else if (resul==3){
                                    editPassword.setVisibility(View.GONE);
                                    text.setText(R.string.popup_borrar_datos_no_log);
                                    boton.setVisibility(View.GONE);
                                    boton2.setVisibility(View.GONE);
                                    text.postDelayed(new Runnable() {
                                        public void run() {
                                            finish();
                                        }
                                    }, 4000);
                                }
                            }else{
                                // A wrong password leaves the dialog open and shows the warning
                                // text so the user can try again.
                                TextView textPassword = (TextView) v.findViewById(R.id.textPassword);
                                textPassword.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                }
            });

            boton2.setText(getText(R.string.btn_no));
            boton2.setVisibility(View.VISIBLE);
            boton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In both steps the second button only cancels the dialog; nothing is deleted.
                    alert.cancel();
                }
            });

            alert.show();
        }

        @Override
        protected Void doInBackground(Void... v) {


            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

        }
    }


    /**
     * Creates a backup archive from the database and XML files behind a progress dialog, then
     * sends a request to a fixed server address.
     */
    public class RecuperacionDatosAsync extends AsyncTask<Void, Void, Void> {
        private View v;
        private ProgressBar pb;
        private TextView text;
        private AlertDialog alert;

        public RecuperacionDatosAsync() {
            // Created in the constructor for the same reason as in BorrarDatosAsync: the dialog is
            // built on the thread that constructs the task.
            alert = new AlertDialog.Builder(MenuNivelesVariables.this).create();
        }

        @Override
        protected void onPreExecute() {
            v = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
            alert.setView(v);
            alert.setInverseBackgroundForced(true);
            alert.setIcon(R.drawable.icon);
            alert.setTitle(R.string.app_name);
            alert.setCancelable(false);

            text = (TextView) v.findViewById(R.id.TextView01);
            text.setText(R.string.popup_envio_recuperacion);

            pb = (ProgressBar)v.findViewById(R.id.progressBar1);
            // The progress bar stays visible until doInBackground posts the result.
            pb.setVisibility(View.VISIBLE);

            alert.show();
        }

        @Override
        protected Void doInBackground(Void... vs) {

            // Runs off the UI thread; ZipearBDYXmls reports success as a boolean, which selects
            // the message shown.
            RecuperacionDatos rec=new RecuperacionDatos(MenuNivelesVariables.this);
            if (rec.ZipearBDYXmls()){
                // Views can only be changed on the UI thread, so each update from this background
                // method is posted with runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        text.setText("Copia de seguridad generada");
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    public void run() {
                        text.setText("Copia de seguridad NO generada, vuelva a intentarlo. Si el problema persiste p\u00f3ngase en contacto con el equipo t\ufffd\ufffd\ufffdcnico.");
                    }
                });
            }

            // After either outcome the progress bar is hidden and the first button becomes a
            // finish button that closes the dialog.
            runOnUiThread(new Runnable() {
                public void run() {
                    pb.setVisibility(View.GONE);

                    final Button boton= (Button)v.findViewById(R.id.Button01);
                    boton.setText(getText(R.string.btn_finalizar));
                    boton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                        }
                    });
                }
            });


            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // The GET request is sent whatever the backup result was, and it runs after the dialog
            // has been updated.
            Pasarela pas=new Pasarela(getApplicationContext());
            pas.envio_get("http://servidor.example/public/dispositivos/emailme.php");

            // The dialog stays open until Finish is tapped.

        }
    }

}
