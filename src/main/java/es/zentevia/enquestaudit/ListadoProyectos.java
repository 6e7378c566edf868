/*
 * Lists the projects of the locally active user from the SQLite database "enquest" and opens, for
 * a tapped project, a menu activity chosen from the number and type of that project's active
 * publications. onCreate looks for an active user. If one is found, it stores the unread-message
 * count as the "badge" preference, fills the list and may start MyService. If not, it goes to the
 * user list or to the login screen. Each database helper creates a fresh ManejadorBd, overwrites
 * the shared manejadorbd and db fields, and closes db before returning. The options menu refreshes
 * data through UpDown (request code 20), sends a backup, deletes data behind a password, or opens
 * messages. A local broadcast updates the badge.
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
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.MensajeAccesoBD;
import es.zentevia.bd.ProyectoAccesoBD;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.estructura.Proyecto;
import es.zentevia.estructura.Usuario;
import es.zentevia.gps.MyService;
import es.zentevia.listadoE.ListadoUsuarios;
import es.zentevia.mensajes.Mensajes;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.recuperacion.RecuperacionDatos;
import es.zentevia.updown.UpDown;

import java.util.ArrayList;
import java.util.Locale;

public class ListadoProyectos extends AppCompatActivity
{
    /**
     * Used both as the Android log tag and as the tag passed to LogWriting.
     */
    String tag = ListadoProyectos.class.getName();
    /**
     * Copied from the "uri" extra in onCreate and forwarded as "uri" in every intent this activity
     * launches.
     */
    protected String uriServidor = "";
    /**
     * Projects in the same order as the names in encs, so list positions index both. It stays null
     * until inicializarEncuestas gets a result from listProyecto.
     */
    protected ArrayList<Proyecto> encuestas = null;
    /**
     * Backing list of adapter. inicializarEncuestas only appends to it, so a refresh must install
     * a new list before reloading.
     */
    protected ArrayList<String> encs = new ArrayList<String>();
    protected ArrayAdapter<String> adapter = null;
    /**
     * First set by comprobarUsrActivo from the active user row, then replaced in onCreate by the
     * "idusu" extra, which gives -1 when the extra is absent.
     */
    protected int  idUsr;
    /**
     * Set together with idUsr from the active user's getIdr().
     */
    protected int  idrUsr;
    protected ListView lista;
    /**
     * Replaced by setManejador before each query, so two database helpers must not run interleaved
     * on these fields.
     */
    protected ManejadorBd manejadorbd;
    protected SQLiteDatabase db;
    protected LogWriting lw;
    protected static final String nombreBD = "enquest";
    protected Boolean hayUsr;
    protected int idGfk;
    /**
     * Last menu built by setOptionsMenu. While it is null, the badge updates in onCreate and
     * setOnResumeActions are skipped.
     */
    protected Menu m = null;
    protected int cont = 0;

    /**
     * Last "timestamp" extra received by mHandleBadge.
     */
    protected String timestamp;

    protected UsuarioAccesoBD usuarioAccesoBD = new UsuarioAccesoBD();
    protected ProyectoAccesoBD proyectoAccesoBD = new ProyectoAccesoBD();
    protected MensajeAccesoBD mensajeAccesoBD = new MensajeAccesoBD();

    /**
     * Registered in onCreate for the local action "es.zentevia.GCM.DISPLAY_MESSAGE" and
     * unregistered in onDestroy. When the broadcast carries a timestamp, the badge is redrawn from
     * the stored "badge" preference, not from the broadcast itself.
     */
    protected final BroadcastReceiver mHandleBadge = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(tag, "mHandleBadge:onReceive");
            timestamp = intent.getExtras().getString("timestamp");
            Log.d(tag, "mHandleBadge:onReceive time:" + timestamp);
            if(timestamp != null)
            {
                Log.d(tag, "mHandleBadge setbadge");
                setBadgeMensajes(m);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lista);

        lista = (ListView) findViewById(R.id.listaView);
        setListaOnClickItem();

        lw = new LogWriting(getApplicationContext());

        // Sets the resources locale to a Locale built from the language code alone. A locale such
        // as es_ES therefore becomes plain "es", dropping the country part.
        String idioma = getResources().getConfiguration().locale.getLanguage();
        Resources resources = getResources();
        Log.d("TAG", idioma);

        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.locale = new Locale(idioma);
        resources.updateConfiguration(conf, dm);

        uriServidor = getIntent().getStringExtra("uri");

        // Registered before the user check, so the receiver is live in all three branches below.
        LocalBroadcastManager.getInstance(this).registerReceiver(mHandleBadge, new IntentFilter("es.zentevia.GCM.DISPLAY_MESSAGE"));

        // Three outcomes. An active user (flag "1") loads the project list. A user row with flag
        // "0" opens ListadoUsuarios. No user at all finishes this activity and opens
        // LoginPrincipal.
        if ((hayUsr = comprobarUsrActivo()) == true)
        {
            setMenuActionBar();

            idUsr = this.getIntent().getIntExtra("idusu", -1);

            // The count is stored as a string. setBadgeMensajes later parses it with
            // Integer.parseInt, so it must stay numeric.
            SharedPreferences settings = this.getSharedPreferences("configuracion", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("badge", getMensajesNoLeidos());
            editor.commit();

            // The adapter must exist before inicializarEncuestas, which calls
            // adapter.notifyDataSetChanged at its end.
            adapter = new ArrayAdapter<String>(this.getApplicationContext(), R.layout.itemlistview_proy, encs);
            lista.setAdapter(adapter);

            inicializarEncuestas();

            PublicacionAccesoBD publicacionAccesoBD = new PublicacionAccesoBD();
            // If the user has any GPS publication, the location check runs and MyService starts.
            // onBackPressed and onDestroy stop that service again.
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(publicacionAccesoBD.checkPublicacionGPS(db, Integer.toString(idUsr)) > 0)
            {
                CheckEnableGPS();
                this.startService(new Intent(getBaseContext(), MyService.class));
            }
            manejadorbd.cerrarBasedatos(db);
        }

        else if (!(comprobarUsrNoActivo())) {


            this.finish();
            this.startActivity(new Intent(this,LoginPrincipal.class));
        }
        else
        {
            // In this branch the activity is not finished, so it stays in the back stack below the
            // user list.
            Intent loadListado = new Intent(ListadoProyectos.this, ListadoUsuarios.class);
            loadListado.putExtra("uri", uriServidor);
            this.startActivity(loadListado);
        }

        // Runs only if a menu was already prepared. Submenu item 2 is skipped here, matching
        // setEnviarRecuperacion, which hides it.
        if (this.m != null)
        {
            this.m.getItem(0).setEnabled(true);
            this.m.getItem(1).setEnabled(true);
            this.m.getItem(2).setEnabled(true);
            this.m.getItem(2).getSubMenu().getItem(0).setEnabled(true);
            this.m.getItem(2).getSubMenu().getItem(1).setEnabled(true);
            this.m.getItem(2).getSubMenu().getItem(3).setEnabled(true);
            setBadgeMensajes(this.m);
        }

        // The Google Play services check is only made when a network is reported available.
        if(EnquestSurvey.ut.isNetworkAvailable(getApplicationContext()))
            EnquestSurvey.ut.checkGooglePlayServices(this);
    }

    protected void setMenuActionBar()
    {
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.tit_proyectos);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Reads the allowed location providers as a comma-separated string and shows one of three
     * dialogs: GPS only, network only, or neither. Each dialog can open the system location
     * settings. When both providers are present, no dialog appears.
     */
    private void CheckEnableGPS()
    {
        String provider = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if(provider.contains("gps") && !provider.contains("network")){
            final AlertDialog.Builder builder =  new AlertDialog.Builder(this);
            builder.setMessage("Solo está activa la localización GPS")
                    .setPositiveButton("Habilitar Servicios de localización", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            ListadoProyectos.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("Cerrar", new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
        else if(!provider.contains("gps") && provider.contains("network")){
            final AlertDialog.Builder builder =  new AlertDialog.Builder(this);
            builder.setMessage("Solo está activa la localización por red")
                    .setPositiveButton("Habilitar Servicios de localización", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            ListadoProyectos.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
        else if(!provider.contains("gps") && !provider.contains("network")){
            final AlertDialog.Builder builder =  new AlertDialog.Builder(this);
            builder.setMessage("No hay servicios de localización activos")
                    .setPositiveButton("Habilitar Servicios de localización", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            ListadoProyectos.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Creates its own helper and database handle, asks MensajeAccesoBD for the unread count of
     * idUsr as a string, and closes the database. onCreate stores the result as the "badge"
     * preference.
     */
    private String getMensajesNoLeidos()
    {
        manejadorbd = new ManejadorBd(this, nombreBD, null, 1);
        db = manejadorbd.getReadableDatabase();
        String count = mensajeAccesoBD.countMensajesNoLeidos(db, Integer.toString(idUsr));
       
        Log.d(tag, "getMensajesNoLeidos " + count + " usu " + idUsr);

        manejadorbd.cerrarBasedatos(db);
        
        return count;
    }

    /**
     * Sets the level of the first menu item's icon drawable to the stored count. For example, a
     * "badge" value of "3" gives level 3. The default "0" is used when the preference was never
     * written, and a non-numeric value makes parseInt throw.
     */
    protected void setBadgeMensajes(Menu menu)
    {
        SharedPreferences settings = this.getSharedPreferences("configuracion", MODE_PRIVATE);
        String newnumMsg = settings.getString("badge", "0");
        Log.d(tag, "setBadgeMensajes " + newnumMsg);
        Drawable icon = menu.getItem(0).getIcon();
        icon.setLevel(Integer.parseInt(newnumMsg));
        icon.invalidateSelf();
        menu.getItem(0).setIcon(icon);
    }


    /**
     * The tapped position is used as an index into encuestas, which relies on encuestas and encs
     * having been filled in the same order. Request code 1 returns through onActivityResult, where
     * RESULT_OK leads to login and -2 finishes this activity.
     */
    protected void setListaOnClickItem()
    {
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                Log.d(tag, "setListaOnClickItem");
                lista.setItemChecked(position, true);

                Proyecto selected = encuestas.get(position);
                Intent loadMenuTab = setEncuestaType(selected.getIdproy());
                startActivityForResult(loadMenuTab, 1);
            }
        });
    }

    /**
     * Picks the target activity for a project. It first counts the project's active publications
     * and reads a tipo value, then closes the database. Each later query opens and closes its own
     * connection. With more than one active publication, the tipo read here is not used.
     */
    protected Intent setEncuestaType(int idproy)
    {
        int tipo = -1;
        int idenc = -1;
        setManejador();
        Intent loadMenuTab = null;
        db = manejadorbd.getReadableDatabase();
        AccesoBD accesoBD = new AccesoBD();

        int numeroe = accesoBD.listarEntero(db, null, "select count(id) from publicacion where activa = 1 and idproy = "+idproy+";");
        tipo = accesoBD.listarEntero(db, null, "select tipo from publicacion where activa = 1 and idproy = "+idproy+";");
        manejadorbd.cerrarBasedatos(db);

        // Several active publications: exactly one of tipo 20 opens MenuDep for that one. For
        // example, three active publications with one of tipo 20 open MenuDep. Two of tipo 20, or
        // none, open MenuTab with only idproy.
        if(numeroe > 1) {
            setManejador();
            db = manejadorbd.getReadableDatabase();
            int numdep = accesoBD.listarEntero(db, null, "select count(id) from publicacion where activa = 1 and tipo = 20 and idproy = "+idproy+";");
            manejadorbd.cerrarBasedatos(db);
            if(numdep == 1) {
               setManejador();
               db = manejadorbd.getReadableDatabase();
               idenc = accesoBD.listarEntero(db, null, "select id from publicacion where activa = 1 and tipo = 20 and idproy = "+idproy+";");
               manejadorbd.cerrarBasedatos(db);

               ArrayList<Integer> encuestas = new ArrayList<Integer>();
               encuestas.add(idenc);

               loadMenuTab = new Intent(ListadoProyectos.this, MenuDep.class);
               loadMenuTab.putExtra("idusu", idUsr);
               loadMenuTab.putExtra("uri", uriServidor);
               loadMenuTab.putExtra("idproy", idproy);
               // "idenc" is an ArrayList<Integer> holding one id, here and in the case 20/21
               // branch below.
               loadMenuTab.putExtra("idenc", encuestas);
            }
            else {
                Log.d(tag, "Calling Menutab");
                loadMenuTab = new Intent(ListadoProyectos.this, MenuTab.class);
                loadMenuTab.putExtra("idusu", idUsr);
                loadMenuTab.putExtra("uri", uriServidor);
                loadMenuTab.putExtra("idproy", idproy);
            }
        }
        else{
            // A single active publication: the menu activity depends on its type
            switch (tipo) {
                case 14:
                case 15:
                    setManejador();
                    db = manejadorbd.getReadableDatabase();
                    // The same tipo is reused in the query, so types 14 and 15 each look up their
                    // own publication id.
                    idenc = accesoBD.listarEntero(db, null, "select id from publicacion where tipo = "+tipo+" and activa = 1 and idproy = "+idproy+";");
                    manejadorbd.cerrarBasedatos(db);
                    loadMenuTab = new Intent(ListadoProyectos.this,
                            MenuConsumo.class);
                    loadMenuTab.putExtra("idusu", idUsr);
                    loadMenuTab.putExtra("uri", uriServidor);
                    // MenuConsumo and MenuNiveles receive idenc as a plain int and no idproy,
                    // unlike MenuDep.
                    loadMenuTab.putExtra("idenc", idenc);

                    break;
                case 18:
                    setManejador();
                    db = manejadorbd.getReadableDatabase();
                    idenc = accesoBD.listarEntero(db, null, "select id from publicacion where tipo = 18 and activa = 1 and idproy = "+idproy+";");
                    manejadorbd.cerrarBasedatos(db);
                    loadMenuTab = new Intent(ListadoProyectos.this, MenuNiveles.class);
                    loadMenuTab.putExtra("idusu", idUsr);
                    loadMenuTab.putExtra("uri", uriServidor);
                    loadMenuTab.putExtra("idenc", idenc);
                    break;
                case 20:
                case 21:
                    setManejador();
                    db = manejadorbd.getReadableDatabase();
                    idenc = accesoBD.listarEntero(db, null, "select id from publicacion where activa = 1 and tipo = "+tipo+" and idproy = "+idproy+";");
                    manejadorbd.cerrarBasedatos(db);
                    ArrayList<Integer> encuestas = new ArrayList<Integer>();
                    encuestas.add(idenc);

                    loadMenuTab = new Intent(ListadoProyectos.this, MenuDep.class);
                    loadMenuTab.putExtra("idusu", idUsr);
                    loadMenuTab.putExtra("uri", uriServidor);
                    loadMenuTab.putExtra("idproy", idproy);
                    loadMenuTab.putExtra("idenc", encuestas);

                    break;
                default:
                    Log.d(tag, "Calling Menutab 2");
                    loadMenuTab = new Intent(ListadoProyectos.this, MenuTab.class);
                    loadMenuTab.putExtra("idusu", idUsr);
                    loadMenuTab.putExtra("uri", uriServidor);
                    loadMenuTab.putExtra("idproy", idproy);

                    break;
            }
        }

        return loadMenuTab;
    }

    /**
     * Creates a new helper for the database "enquest" at version 1. Callers then open db from it
     * and close it through cerrarBasedatos.
     */
    protected void setManejador()
    {
        manejadorbd = new ManejadorBd(this, nombreBD, null, 1);
    }

    /**
     * Looks up the user whose flag matches "1". When a row is found, it copies its id and idr into
     * the fields before returning true.
     */
    protected boolean comprobarUsrActivo()
    {
        Usuario usr;
        setManejador();
        db = manejadorbd.getReadableDatabase();
        usr = usuarioAccesoBD.findUsuarioActivo(db,"1");
        manejadorbd.cerrarBasedatos(db);

        if (usr != null)
        {
            this.idUsr = usr.getId();
            this.idrUsr = usr.getIdr();
            return true;
        }
        return false;
    }

    /**
     * Same lookup with flag "0". Only the existence of a row matters; no field is changed.
     */
    protected boolean comprobarUsrNoActivo()
    {
        Usuario usr;
        setManejador();
        db = manejadorbd.getReadableDatabase();
        usr = usuarioAccesoBD.findUsuarioActivo(db,"0");
        manejadorbd.cerrarBasedatos(db);

        if (usr != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setOnResumeActions();
    }

    /**
     * Invalidating the options menu makes onPrepareOptionsMenu rebuild it, and with it the badge.
     * The direct badge update reaches an already-built menu without waiting for that rebuild.
     */
    protected void setOnResumeActions()
    {
        if(Build.VERSION.SDK_INT >= 11) {
            invalidateOptionsMenu();
        } else {
            ActivityCompat.invalidateOptionsMenu(this);
            supportInvalidateOptionsMenu();
        }

        if(m != null){
            Log.d(tag, "setOnResumeActions setbadge");
            setBadgeMensajes(m);
        }
    }

    /**
     * Loads the user's projects and appends their names to encs. On any exception it closes the
     * database and logs the error. The adapter is notified in both cases, so a failure leaves
     * whatever names were added before it.
     */
    protected void inicializarEncuestas() {

        try
        {
            setManejador();
            db = manejadorbd.getReadableDatabase();
        
            encuestas = proyectoAccesoBD.listProyecto(db, Integer.toString(idUsr));
        
            for (Proyecto proy : encuestas) {
                encs.add(proy.getNombre());
            }

            manejadorbd.cerrarBasedatos(db);

       }
       catch (Exception e){
            manejadorbd.cerrarBasedatos(db);
            lw.writeExceptionLog(tag, e);
            Log.e("BACKGROUND_PROC", e.toString());

       }
       adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart()
    {
        Log.d(tag, "onStart");
        super.onStart();
 
        lista.setHeaderDividersEnabled(true);
        // Single choice mode lets setItemChecked in the click handlers keep the tapped row
        // highlighted.
        lista.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Request code 20 comes from launchUpDown and is handled whatever the result code. It rebuilds
     * the list from the database with a new encs list and a new adapter. After a refresh, a tap
     * always opens MenuTab instead of going through setEncuestaType. Other request codes look only
     * at the result code: RESULT_OK (-1) opens login, -2 finishes, and any other value leaves the
     * activity as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "reqC" + requestCode + " resC" + resultCode);
        if (requestCode == 20) {

            // A new list is needed because inicializarEncuestas appends. Reusing the old one would
            // show each name twice.
            encs = new ArrayList<String>();
            lista = (ListView) findViewById(R.id.listaView);
            lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> l, View v, int position,
                                        long id) {
                    lista.setItemChecked(position, true);
                    
                    Log.d(tag, "Calling Menutab 3");
                    Intent loadMenuTab = new Intent(ListadoProyectos.this,
                            MenuTab.class);
                    loadMenuTab.putExtra("idusu", idUsr);
                    loadMenuTab.putExtra("idproy", encuestas.get(position)
                            .getIdproy());
                    loadMenuTab.putExtra("uri", uriServidor);
                    startActivityForResult(loadMenuTab, 1);
                }
            });
            adapter = new ArrayAdapter<String>(this.getApplicationContext(),
                    R.layout.itemlistview_proy, encs);
            lista.setAdapter(adapter);
            
            inicializarEncuestas();

            // numProyectos returns 0 on a database error, so a failed count also ends this
            // activity and opens MenuTab for getIdProyecto's project.
            int nproy = numProyectos();
            if (nproy <= 1){
                this.finish();
                setLoadMenuActivity();
            }
        }
        else if (resultCode == RESULT_OK) {
            this.finish();
            this.startActivity(new Intent(this, LoginPrincipal.class));
        }
        else if (resultCode == -2) {
            this.finish();
        }
    }

    /**
     * Opens MenuTab for the single project found by getIdProyecto. That method returns 0 when the
     * lookup throws.
     */
    protected void setLoadMenuActivity()
    {
        Log.d(tag, "Calling Menutab 4");
        Intent loadMenuTab = new Intent(ListadoProyectos.this, MenuTab.class);
        loadMenuTab.putExtra("idusu", idUsr);
        loadMenuTab.putExtra("uri", uriServidor);
        loadMenuTab.putExtra("idproy", getIdProyecto());
        this.startActivity(loadMenuTab);
    }

    /**
     * Returns the user's project count, or 0 on any exception. The catch order runs from the
     * specific SQLite subclasses, to android.database.SQLException, to Exception, as Java requires
     * subclasses to be caught before their supertypes. Only the last branch does not close db.
     */
    protected int numProyectos() {
        try
        {
            setManejador();
            db = manejadorbd.getReadableDatabase();
            int nproys = proyectoAccesoBD.countProyectos(db, Integer.toString(idUsr));
            manejadorbd.cerrarBasedatos(db);
            return nproys;
        }
        catch (SQLiteFullException stor) {
            Log.e(tag, "Bd llena," + stor);
            manejadorbd.cerrarBasedatos(db);
            return 0;
        }
        catch (SQLiteDiskIOException dios) {
            Log.e(tag, "Error acceso I/O a bd," + dios);
            manejadorbd.cerrarBasedatos(db);
            return 0;
        }
        catch (SQLiteConstraintException scon) {
            Log.e(tag, "Error constraint en bd," + scon);
            manejadorbd.cerrarBasedatos(db);
            return 0;
        }
        catch (SQLiteDatabaseCorruptException scor) {
            Log.e(tag, "Bd corupta," + scor);
            manejadorbd.cerrarBasedatos(db);
            return 0;
        }
        catch (SQLException se) {
            Log.e(tag, "Error bd generico," + se);
            manejadorbd.cerrarBasedatos(db);
            return 0;
        }
        catch (Exception e){
            Log.e("BACKGROUND_PROC", e.toString());
            return 0;
        }
    }

    /**
     * Starts from 0 and keeps it when the lookup throws. Errors go to the LogWriting exception log
     * instead of the return value.
     */
    protected int getIdProyecto()
    {
        int idproy = 0;
        try
        {
            setManejador();
            db = manejadorbd.getReadableDatabase();
            idproy = proyectoAccesoBD.findIdUnicoProyecto(db, Integer.toString(idUsr));
            manejadorbd.cerrarBasedatos(db);
        }
        catch(SQLiteFullException stor) {
            lw.writeExceptionLog(tag, stor);
            manejadorbd.cerrarBasedatos(db);
        }
        catch(SQLiteDiskIOException dios) {
            lw.writeExceptionLog(tag, dios);
            manejadorbd.cerrarBasedatos(db);
        }
        catch(SQLiteConstraintException scon) {
            lw.writeExceptionLog(tag, scon);
            manejadorbd.cerrarBasedatos(db);
        }
        catch(SQLiteDatabaseCorruptException scor) {
            lw.writeExceptionLog(tag, scor);
            manejadorbd.cerrarBasedatos(db);
        }
        catch(SQLException se) {
            lw.writeExceptionLog(tag, se);
            manejadorbd.cerrarBasedatos(db);
        }
        catch (Exception e){
            Log.e("BACKGROUND_PROC", e.toString());
            lw.writeExceptionLog(tag, e);
        }
        return idproy;
    }


    /**
     * The menu is built here on every preparation instead of in onCreateOptionsMenu.
     * setOptionsMenu clears it before inflating, so repeated preparation does not duplicate items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        setOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Inflating must come before the visibility and badge calls, which address items 0 to 2 by
     * index. The prepared menu is then kept in m for later badge updates.
     */
    protected void setOptionsMenu(Menu menu)
    {
        menu.clear();
        getMenuInflater().inflate(R.menu.main, menu);
        setEnviarRecuperacion(menu);
        setBadgeMensajes(menu);

        this.m = menu;
    }

    /**
     * Request code 20 is what makes onActivityResult reload the project list on return.
     */
    protected void launchUpDown()
    {
        Log.d(tag,"Llamada actualizar ListadoProyectos!");
        Intent intent = new Intent(ListadoProyectos.this, UpDown.class);
        intent.putExtra("uri", uriServidor);
        startActivityForResult(intent, 20);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.d(tag,"onOptionsItemSelected:"+item.getItemId());
        switch (item.getItemId())
        {
            // Goes through onBackPressed, so the Up button also stops MyService.
            case android.R.id.home:
                this.onBackPressed();

                break;
            case R.id.actualizar:

                launchUpDown();
                break;
            // Asks for confirmation in a non-cancelable dialog. Yes starts RecuperacionDatosAsync
            // and No just closes the dialog.
            case R.id.enviar_recuperacion:
                final AlertDialog alert = new AlertDialog.Builder(this).create();
                final View popupView = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);

                alert.setView(popupView);
                alert.setInverseBackgroundForced(true);
                alert.setIcon(R.drawable.icon);
                alert.setTitle(R.string.app_name);
                alert.setCancelable(false);
                TextView textView = (TextView) popupView.findViewById(R.id.TextView01);
                textView.setText(R.string.popup_enviar_copia_conf);

                Button boton1 = (Button) popupView.findViewById(R.id.Button01);
                Button boton2 = (Button) popupView.findViewById(R.id.Button02);
                boton1.setText(getText(R.string.btn_si));
                boton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new RecuperacionDatosAsync().execute();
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
                break;

            // BorrarDatosAsync shows its own confirmation dialog in onPreExecute, so nothing is
            // deleted until the user confirms.
            case R.id.borrar_datos:
                try {
                    new BorrarDatosAsync().execute();
                }
                catch(Exception e){
                    lw.writeExceptionLog(tag, e);
                }
                break;
            case R.id.mensajes:
                // The item is disabled and re-enabled within the same call around startActivity.
                item.setEnabled(false);
                Intent loadMens = new Intent(ListadoProyectos.this, Mensajes.class);
                loadMens.putExtra("uri", uriServidor);
                this.startActivity(loadMens);
                item.setEnabled(true);
                break;
            // Opens an external web page for password recovery with ACTION_VIEW.
            case R.id.cambiar_pass:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://recovery.example/paginas/RecoveryPassword/index.html"));
                startActivity(intent);
                break;
        }
        // Every selected item also falls through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Assumes the inflated menu has at least three top-level items and that item 2 has a submenu
     * of at least four entries. Submenu entry 2 is the only one hidden.
     */
    protected void setEnviarRecuperacion(Menu menu)
    {
        getSharedPreferences("configuracion", MODE_PRIVATE).getString("notificaciones", "false");
        menu.getItem(0).setVisible(true);
        menu.getItem(1).setVisible(true);
        menu.getItem(2).setVisible(true);
        menu.getItem(2).getSubMenu().getItem(0).setVisible(true);
        menu.getItem(2).getSubMenu().getItem(1).setVisible(true);
        menu.getItem(2).getSubMenu().getItem(2).setVisible(false);
        menu.getItem(2).getSubMenu().getItem(3).setVisible(true);
    }

    @Override
    public void onBackPressed()
    {
        // Stops MyService before the default back handling finishes the activity.
        this.stopService(new Intent(getBaseContext(), MyService.class));
        super.onBackPressed();
    }

    /**
     * Stops the location service and unregisters mHandleBadge to match its registration in
     * onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.stopService(new Intent(getBaseContext(), MyService.class));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandleBadge);
    }

    /**
     * All the work runs in onPreExecute on the UI thread, and doInBackground does nothing. The
     * first Yes reveals a password field and turns the buttons into OK and Cancel. OK compares the
     * entered text, ignoring case, with a fixed value.
     */
    public class BorrarDatosAsync extends AsyncTask<Void, Void, Void>
    {
        private View popupView;
        private TextView text;
        private ProgressBar pb;
        private AlertDialog alert;

        public BorrarDatosAsync(){
            alert = new AlertDialog.Builder(ListadoProyectos.this).create();
        }
        @Override
        protected void onPreExecute() {

            popupView = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);

            alert.setView(popupView);
            alert.setInverseBackgroundForced(true);
            alert.setIcon(R.drawable.icon);
            alert.setTitle(R.string.app_name);
            alert.setCancelable(false);
            text = (TextView) popupView.findViewById(R.id.TextView01);
            text.setText(R.string.popup_borrar_datos_conf);

            final Button boton1 = (Button) popupView.findViewById(R.id.Button01);
            final Button boton2 = (Button) popupView.findViewById(R.id.Button02);
            boton1.setText(getText(R.string.btn_si));
            boton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText editPassword = (EditText) popupView.findViewById(R.id.editPassword);
                    editPassword.setVisibility(View.VISIBLE);
                    boton2.setText(R.string.btn_cancel);
                    boton1.setText(R.string.btn_ok);
                    boton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On a match, a zipped backup is attempted and all data is deleted
                            // whatever the backup result. deleteAllData codes 0 and 3 show a
                            // message and finish after 4000 ms. Codes 1 and 2 show a message and
                            // leave only the second button, now labelled OK, which still cancels
                            // the dialog. Any other code changes nothing on screen.
                            if (editPassword.getText().toString().equalsIgnoreCase("<DELETE_PASSWORD>")){
                                ((TextView) popupView.findViewById(R.id.textPassword)).setVisibility(View.GONE);
                                RecuperacionDatos rd = new RecuperacionDatos(ListadoProyectos.this);
                                boolean cpyOK = rd.ZipearBDYXmls();
                                if(cpyOK){
                                    lw.writeStringLog(tag, "Copia de seguridad generada");
                                }
                                int borrado = rd.deleteAllData();
                                if(borrado == 0){
                                    editPassword.setVisibility(View.GONE);
                                    text.setText(R.string.popup_borrar_datos_ok);
                                    boton1.setVisibility(View.GONE);
                                    boton2.setVisibility(View.GONE);
                                    text.postDelayed(new Runnable() {
                                        public void run() {
                                            finish();
                                        }
                                    }, 4000);
                                }
                                else if(borrado == 1){
                                    editPassword.setVisibility(View.GONE);
                                    text.setText(R.string.popup_borrar_datos_no_almac_ext);
                                    boton1.setVisibility(View.GONE);
                                    boton2.setText(R.string.btn_ok);
                                }
                                else if(borrado == 2) {
                                    editPassword.setVisibility(View.GONE);
                                    text.setText(R.string.popup_borrar_datos_no_bd);
                                    boton1.setVisibility(View.GONE);
                                    boton2.setText(R.string.btn_ok);
                                }
                                else if(borrado == 3){
                                    editPassword.setVisibility(View.GONE);
                                    text.setText(R.string.popup_borrar_datos_no_log);
                                    boton1.setVisibility(View.GONE);
                                    boton2.setVisibility(View.GONE);
                                    text.postDelayed(new Runnable() {
                                        public void run() {
                                            finish();
                                        }
                                    }, 4000);
                                }
                            }
                            else{
                                ((TextView) popupView.findViewById(R.id.textPassword)).setVisibility(View.VISIBLE);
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
                    alert.cancel();
                }
            });

            alert.show();
        }
        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }



    /**
     * onPreExecute shows a non-cancelable dialog with a progress bar. doInBackground builds the
     * zipped backup off the UI thread and posts every view change through runOnUiThread, because
     * views may only be changed on the UI thread. onPostExecute then calls Pasarela.envio_get on a
     * fixed endpoint, whether or not the backup was created.
     */
    public class RecuperacionDatosAsync extends AsyncTask<Void, Void, Void> {
        private View popupView;
        private TextView text;
        private ProgressBar pb;
        private AlertDialog alert;
        public RecuperacionDatosAsync(){
            alert = new AlertDialog.Builder(ListadoProyectos.this).create();
        }
        @Override
        protected void onPreExecute() {
            popupView = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);

            alert.setView(popupView);
            alert.setInverseBackgroundForced(true);
            alert.setIcon(R.drawable.icon);
            alert.setTitle(R.string.app_name);
            alert.setCancelable(false);
            text = (TextView) popupView.findViewById(R.id.TextView01);
            text.setText(R.string.popup_envio_recuperacion);
            pb = (ProgressBar) popupView.findViewById(R.id.progressBar1);
            pb.setVisibility(View.VISIBLE);

            alert.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            RecuperacionDatos rd = new RecuperacionDatos(ListadoProyectos.this);
            boolean cpyOK = rd.ZipearBDYXmls();
            // The message depends on whether RecuperacionDatos reported a successful copy.
            if(cpyOK){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        text.setText("Copia de seguridad generada");
                    }
                });
            }
            else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        text.setText("Copia de seguridad NO generada, vuelva a intentarlo. Si el problema persiste póngase en contacto con el equipo t\ufffd\ufffdcnico.");
                    }
                });
            }

            // Replaces the first button with a finish button that closes the dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.GONE);
                    Button boton1 = (Button) popupView.findViewById(R.id.Button01);
                    boton1.setText(getText(R.string.btn_finalizar));
                    boton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                }
            });

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Pasarela pw = new Pasarela(getApplicationContext());
            pw.envio_get("http://devices.example/public/dispositivos/emailme.php");
        }
    }
}
