/*
 * Lists the current user's stored publications from a local SQLite database and builds one
 * expandable block per entry, each tagged "ll" plus the entry's name so that later handlers can
 * find it with findViewWithTag. On every resume the activity compares two stored timestamps. It
 * then either hands off to UpDownCodec for a refresh, or loads the rows into encuestas and draws
 * them. Entries of tipo 11, 1 and 13 get their own block, while all tipo 12 entries are merged
 * into one shared block with a spinner. Expanding a block fills the busquedas map from
 * bvaloraciones, and the filter form in rellenarComponentes narrows busquedascodec rows before
 * inserting a new saved search. Tapping a saved search runs SincEESS, which refreshes that row
 * from the server and then offers to open FlujoCodec; hm and hm2 record which blocks and forms are
 * open, and onResume rebuilds every one of these lists and maps.
 */
package es.zentevia.listadoE;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.zentevia.bd.ManejadorBdCodec;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.estructura.Busquedas;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Campos_Encuesta_Codec;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.FlujoCodec;
import es.zentevia.estructura.Usuario;
import es.zentevia.menuppal.R;
import es.zentevia.pasarela.Parser_Pasarela_Codec;
import es.zentevia.updown.UpDownCodec;
import es.zentevia.utilidades.Utilidades;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Every database step creates a new ManejadorBdCodec and reassigns the shared db field, and click
 * handlers reuse the same two fields. So each access must run to cerrarBasedatos before another
 * handler reassigns them; the handlers all run on the main thread, so they cannot interleave.
 */
public class OffEncuestasOld extends AppCompatActivity {

    String tag = OffEncuestasOld.class.getName();
    /**
     * llEstablecimientos comes from R.layout.bestablecimientos and receives every block through
     * addView(view, 3). ViewGroup throws IndexOutOfBoundsException for an index above its child
     * count, so the layout must already hold at least three children.
     */
    LinearLayout llEstablecimientos, llEncuestaCompra;
    LinearLayout llCompras;
    /**
     * encuestas holds every row read for the user. encuestasCompra holds only the tipo 12 rows, in
     * the same order as the shared spinner's items after its placeholder, so spinner position p
     * maps to encuestasCompra.get(p - 1).
     */
    private ArrayList<Encuesta> encuestas = null,encuestasCompra = new ArrayList<Encuesta>();
    Spinner spinnerCompras;
    Button addCompra;
    /**
     * Keys are Encuesta ids whose block is currently expanded; only the presence of a key is
     * tested, and every put stores true.
     */
    HashMap<Integer, Boolean> hm = new HashMap<Integer, Boolean>();
    /**
     * Keys are Encuesta ids whose add-search form (llBusqueda) is open. Closing a form or a
     * successful insert removes the key, so the next tap on the add link opens the form again
     * instead of closing it.
     */
    HashMap<Integer, Boolean> hm2 = new HashMap<Integer, Boolean>();
    Boolean desplegado= false;


    /**
     * idusu and uriServidor come from the launching intent and are passed on to FlujoCodec,
     * UpDownCodec and SincEESS. The delete handlers parse idusu with Integer.valueOf, which throws
     * NumberFormatException for a non-numeric value.
     */
    String idusu;
    String uriServidor;

    /**
     * Every ManejadorBdCodec in this activity opens this database name with version 1 and a null
     * cursor factory.
     */
    private static final String nombreBD = "enquest";

    /**
     * The field has the same name as its class, so Java resolves calls written as
     * ManejadorBdCodec.method(...) to this field, while new ManejadorBdCodec(...) still names the
     * type.
     */
    private ManejadorBdCodec ManejadorBdCodec;
    private SQLiteDatabase db;
    /**
     * Maps an Encuesta id to the ids of its saved searches (bvaloraciones.idbusqueda). For tipo 12
     * entries it maps to the shop names picked in the spinner. Loads and inserts append to the
     * existing list rather than replacing it.
     */
    private HashMap<Integer, ArrayList<String>> busquedas = new HashMap<>();
    float textSize = 10;

    /**
     * Only reads the intent extras and prepares the action bar. onResume always follows onCreate
     * in the lifecycle, and it replaces this content view and does all the list building.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bestablecimientos);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        // The up arrow enabled here is handled in onOptionsItemSelected, which turns
        // android.R.id.home into a back press.
        ab.setTitle(R.string.estudios_title);

        llEstablecimientos = (LinearLayout) findViewById(R.id.llEstablecimientos);

        Intent intent = getIntent();

        idusu = intent.getStringExtra("idusu");
        uriServidor = intent.getStringExtra("uriServidor");
        encuestas = new ArrayList<Encuesta>();

    }

    /**
     * Rebuilds the screen from scratch on each resume, including returns from FlujoCodec or
     * UpDownCodec, and clears every cached list and map. This way blocks, listeners and the hm/hm2
     * marks from the previous visit cannot stack or go stale.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Calling setContentView again gives a fresh, empty container. Without it, each resume
        // would insert a second copy of every block into the old view tree.
        setContentView(R.layout.bestablecimientos);
        llEstablecimientos = (LinearLayout) findViewById(R.id.llEstablecimientos);
        encuestas = new ArrayList<Encuesta>();
        busquedas = new HashMap<>();
        hm = new HashMap<Integer, Boolean>();
        hm2 = new HashMap<Integer, Boolean>();
        encuestasCompra = new ArrayList<Encuesta>();
        Utilidades utilidades = new Utilidades();

        // Both timestamps default to "0" when never written. That makes the first-run check in the
        // else-if branch pass, because any current time minus 0 is at or above 7200000.
        SharedPreferences prefs = getSharedPreferences("configuracion",
                Context.MODE_PRIVATE);
        String ultimaActConRed = prefs.getString("ultimaactconred", "0");
        String ultimaActSinRed = prefs.getString("ultimaactsinred", "0");

        SharedPreferences.Editor editor = prefs.edit();
        // The value is parsed with Long.parseLong below, so getCurrentTimestamp must return a
        // plain decimal number, in the same units as the stored values.
        String currentTimestamp = utilidades.getCurrentTimestamp();

        Log.d(tag, "Actualizacion sin red time "+(Long.parseLong(currentTimestamp) - Long.parseLong(ultimaActSinRed))+" current " + currentTimestamp + " sinred " + ultimaActSinRed);
        Log.d(tag, "Actualizacion con red time "+(Long.parseLong(currentTimestamp) - Long.parseLong(ultimaActConRed))+" current " + currentTimestamp + " sinred " + ultimaActConRed);
        // First branch: a no-network attempt was recorded, it is newer than the last networked
        // update, and at least 1000 * 500 = 500000 units have passed since it. Example: conred
        // 1000, sinred 2000, current 503000 gives 503000 - 2000 = 501000, which is at least
        // 500000, so a refresh is tried.
        if(Long.parseLong(ultimaActSinRed) != 0 && Long.parseLong(ultimaActConRed) < Long.parseLong(ultimaActSinRed) && (Long.parseLong(currentTimestamp) - Long.parseLong(ultimaActSinRed)) >= (1000 * 500)){
                // With a network, control leaves to UpDownCodec and this screen builds no list.
                // The list is drawn when the activity resumes again after that refresh.
                if (utilidades.isNetworkAvailable(getApplicationContext())) {
                    // There IS a network connection.
                    Intent intent = new Intent(this, UpDownCodec.class);
                    intent.putExtra("uri", uriServidor);
                    intent.putExtra("actualizar", true);
                    startActivity(intent);
                }else{
                    // Without a network the attempt time is saved and the stored list is shown.
                    editor.putString("ultimaactsinred",currentTimestamp);
                    // commit writes synchronously, so the next onResume reads the new
                    // ultimaactsinred. That moves the retry decision to the shorter 500000 wait of
                    // the first branch.
                    editor.commit();
                    inicializarEncuestas();
                    mostrarEncuestas();
                }
        }else if((Long.parseLong(currentTimestamp) - Long.parseLong(ultimaActConRed)) >= (1000 * 7200 )){
            if (utilidades.isNetworkAvailable(getApplicationContext())) {
                // There IS a network connection.
                Intent intent = new Intent(this, UpDownCodec.class);
                intent.putExtra("uri",uriServidor);
                intent.putExtra("actualizar", true);
                startActivity(intent);
            } else{
                // Recording this attempt time makes ultimaactsinred newer than ultimaactconred, so
                // later resumes are ruled by the first branch's shorter interval rather than this
                // one.
                editor.putString("ultimaactsinred",currentTimestamp);
                editor.commit();
                inicializarEncuestas();
                mostrarEncuestas();
            }
        }else {

            // No refresh is due: load the rows and draw them straight away.
            inicializarEncuestas();
            mostrarEncuestas();

        }
    }

    /**
     * Fills encuestas with every publicacion row for idusu, sorted by name in descending order;
     * mostrarEncuestas relies on that order when it inserts blocks. Each catch closes the
     * database, so a failure leaves encuestas empty and the screen shows no entries.
     */
    private void inicializarEncuestas() {
        try {
            // Preparar la conexión a la base de datos y obtener el cursor
            ManejadorBdCodec = new ManejadorBdCodec(this, nombreBD, null, 1);
            db = ManejadorBdCodec.getReadableDatabase();

            // The column order here fixes the cursor indexes read below: 0 id, 1 name, 2 ider, 3
            // tipo, 4 ayuda, 5 activa. Reordering the select means changing the getInt and
            // getString indexes as well.
            Cursor cursor = db
                    .rawQuery(
                            "select id, name, ider, tipo, ayuda, activa from publicacion where idusu=? order by name desc;",
                            new String[]{idusu});

            // An empty result skips the loop and leaves the empty list that onResume created, so
            // mostrarEncuestas adds no blocks.
            if (cursor.moveToFirst()) {

                encuestas = new ArrayList<Encuesta>();

                // Reads the current row first and then advances, stopping when moveToNext reports
                // no further row. This reads each row exactly once without reading past the end.
                while (true) {
                    // Creamos el formulario y recogemos los datos de la entrada
                    Encuesta encuesta = new Encuesta();

                    encuesta.setId(cursor.getInt(0));
                    encuesta.setFormName(cursor.getString(1));
                    encuesta.setIder(cursor.getInt(2));
                    encuesta.setTipo(cursor.getInt(3));
                    encuesta.setTextoAyuda(cursor.getString(4));
                    encuesta.setActiva(cursor.getInt(5));

                    encuestas.add(encuesta);

                    if (!cursor.moveToNext())
                        break;
                }
            }
            // The cursor is closed before the database, as a cursor on a closed database can no
            // longer be read.
            cursor.close();

            ManejadorBdCodec.cerrarBasedatos(db);
        } catch (SQLiteFullException sfe) {
            Log.d(tag, "Bd llena," + sfe);
            ManejadorBdCodec.cerrarBasedatos(db);
        } catch (SQLiteDiskIOException sdioe) {
            Log.d(tag, "Error acceso I/O a bd," + sdioe);
            ManejadorBdCodec.cerrarBasedatos(db);
        } catch (SQLiteConstraintException sce) {
            Log.d(tag, "Error constraint en bd," + sce);
            ManejadorBdCodec.cerrarBasedatos(db);
        } catch (SQLiteDatabaseCorruptException sdce) {
            Log.d(tag, "Bd corupta," + sdce);
            ManejadorBdCodec.cerrarBasedatos(db);
        } catch (SQLException sqle) {
            Log.d(tag, "Error bd generico," + sqle);
            ManejadorBdCodec.cerrarBasedatos(db);
        } catch (Exception ex) {
            ManejadorBdCodec.cerrarBasedatos(db);
            Log.e("BACKGROUND_PROC", ex.getMessage());
        }
    }

    /**
     * Builds the one shared block for all tipo 12 entries and keys it by the first of them. It
     * must run only after mostrarEncuestas has collected at least one such entry, because
     * encuestasCompra.get(0) throws on an empty list. The spinner is built here, but
     * mostrarEncuestas sets its adapter once this method returns.
     */
    private void inicializarCompras(){

        Log.d("inicializarCompras","inicializarCompras");
        spinnerCompras = new Spinner(this);
        spinnerCompras.setBackgroundResource(R.drawable.spinner_mini_selector);
        // LinearLayout.LayoutParams sizes are raw pixels, so the spinner is 50 px tall whatever
        // the screen density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 50);
        spinnerCompras.setLayoutParams(params);
        // The spinner and button start hidden; the add link's click handler below shows and hides
        // them together with llBusqueda.
        spinnerCompras.setVisibility(View.GONE);

        addCompra = new Button(this);
        addCompra.setText("A\u00f1adir");
        addCompra.setBackgroundResource(R.drawable.perfil);
        addCompra.setVisibility(View.GONE);

        LayoutInflater lI = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout llEstaciones = (LinearLayout) lI.inflate(
                R.layout.desplegar, null);
        // The first tipo 12 entry stands for the whole group. Its name builds the block tag "ll" +
        // name that desplegarCompras and mostrarBusquedasCompras search for, and its id is the hm
        // and hm2 key.
        final Encuesta enc = encuestasCompra.get(0);
        llEstaciones.setTag("ll" + enc.getFormName());

        // Creo un layout con el nombre del establecimiento y su estado
        LinearLayout llEncuesta = new LinearLayout(this);
        llEncuesta.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        float density = getResources()
                .getDisplayMetrics().density;
        // Converts 10 dp to pixels for the side margins: at density 2.0 this gives 20 px. The top
        // margin of 5 is passed as raw pixels.
        int px = (int) (10 * density);
        params2.setMargins(px, 5, px, 0);
        llEncuesta.setLayoutParams(params2);

        // Weight 0.7 lets the title take the spare width of the horizontal row, and the status
        // text keeps only its own width.
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                (float) 0.7);

        TextView txtEncuesta = new TextView(this);
        txtEncuesta.setTextAppearance(this,
                R.style.txtListadoEstablecimientos);
        txtEncuesta.setText("Mis compras Online");
        // Tagging the title with the entry name lets desplegarCompras find this TextView with
        // findViewWithTag and swap its click listener.
        txtEncuesta.setTag(enc.getFormName());
        txtEncuesta.setLayoutParams(params3);

        TextView txtEstado = new TextView(this);

        txtEstado.setTextAppearance(this, R.style.estadoActivo);

        // The shared block shows the active style and text without checking activa, unlike the
        // per-entry blocks in mostrarEncuestas.
        txtEstado.setText("\u00a1Activo!");

        txtEstado.setTag("estadoMisComprasOnline");

        // Only the first click comes here. desplegarCompras replaces this listener on the same
        // TextView, so later clicks only toggle visibility and no longer reload from the database.
        txtEncuesta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                desplegarCompras();
            }
        });

        llEncuesta.addView(txtEncuesta);
        llEncuesta.addView(txtEstado);

        TextView ayudaEstudio = (TextView) llEstaciones
                .findViewById(R.id.ayuda_estudio);

        // The help text resource contains HTML markup, which Html.fromHtml turns into styled text.
        String texto = getText(R.string.busqueda_texto_ayuda_compras).toString();
        ayudaEstudio.setText(Html.fromHtml(texto));
        // Index 0 puts the title row above the inflated panel, help text and add link.
        llEstaciones.addView(llEncuesta, 0);

        LinearLayout llBusqueda = (LinearLayout) llEstaciones
                .findViewById(R.id.llBusqueda);

        addCompra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The spinner's first item is the placeholder that mostrarEncuestas inserts at
                // position 0, so choosing it is caught here by comparing its text.
                String compra = (String) spinnerCompras.getSelectedItem();
                if (compra.equalsIgnoreCase("Seleccione una tienda online")){
                    Toast.makeText(OffEncuestasOld.this,"Debe seleccionar una tienda online",Toast.LENGTH_LONG).show();

                }else {
                    // Subtracts 1 to skip the placeholder. Example: position 2 is the second shop
                    // name, and encuestasCompra.get(1) is the second tipo 12 entry, because both
                    // lists were appended in the same loop.
                    Encuesta compraOnline = encuestasCompra.get(spinnerCompras.getSelectedItemPosition() - 1);

                    TableLayout llDesplegar = (TableLayout) llEstaciones
                            .findViewById(R.id.llDesplegar);
                    TableRow tableRow3 = new TableRow(OffEncuestasOld.this);
                    TableLayout.LayoutParams tableRowParams3 = new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.WRAP_CONTENT,
                            TableLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    tableRow3.setLayoutParams(tableRowParams3);
                    ManejadorBdCodec = new ManejadorBdCodec(OffEncuestasOld.this,
                            nombreBD, null, 1);
                    db = ManejadorBdCodec.getWritableDatabase();
                    // Saves the chosen shop name as the search id with an empty alias. The
                    // returned code picks the branch: 0 means stored, and 1, 2 and 3 each have
                    // their own message.
                    int res = ManejadorBdCodec.insertarBValoracion(db,
                            compraOnline.getId(), (String) spinnerCompras.getSelectedItem(), "", idusu);
                    ManejadorBdCodec.cerrarBasedatos(db);
                    // On success the name is appended to busquedas under the chosen entry's id.
                    // The table is then redrawn, and the form is closed and unmarked in hm2 so the
                    // next tap on the add link opens it again.
                    if (res == 0) {
                        Log.d("Insertar", "Insertar");
                        if (busquedas.containsKey(compraOnline.getId())) {
                            ArrayList<String> busq = busquedas.get(compraOnline.getId());

                            busq.add((String) spinnerCompras
                                    .getSelectedItem());

                            busquedas.put(compraOnline.getId(), busq);

                        } else {
                            ArrayList<String> busq = new ArrayList<String>();

                            busq.add((String) spinnerCompras
                                    .getSelectedItem());

                            busquedas.put(compraOnline.getId(), busq);
                        }
                        // Redraws the table inside the shared block from the busquedas list of
                        // compraOnline's own id.
                        mostrarBusquedasCompras(compraOnline);

                        hm2.remove(compraOnline.getId());
                        llBusqueda.setVisibility(View.GONE);
                    } else {
                        // Any code other than 0 to 3 falls through to the generic insert-error
                        // message.
                        if (res == 1) {

                            Toast.makeText(OffEncuestasOld.this,
                                    R.string.busqueda_duplicado,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if (res == 2) {
                                Toast.makeText(OffEncuestasOld.this,
                                        R.string.busqueda_alias_duplicado,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                if (res == 3) {
                                    Toast.makeText(OffEncuestasOld.this,
                                            R.string.busqueda_es_alias_duplicado,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(OffEncuestasOld.this,
                                            R.string.busqueda_err_insertando,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }

            }
        });

        // The spinner and button built above go into the inflated llBusqueda container, which the
        // add link shows and hides.
        llBusqueda.addView(spinnerCompras);
        llBusqueda.addView(addCompra);

        TextView txtAddCompra = (TextView) llEstaciones
                .findViewById(R.id.txt_add_estacion);
        // Toggles the add form for the shared block, using hm2 under the group's id to remember
        // whether it is open.
        txtAddCompra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                        if (hm2.containsKey(enc.getId())) {

                            hm2.remove(enc.getId());

                            llBusqueda.setVisibility(View.GONE);

                            spinnerCompras.setVisibility(spinnerCompras.GONE);

                            addCompra.setVisibility(TextView.GONE);

                        } else {

                            //Pongo a true para que se muestre el LL con la info
                            hm2.put(enc.getId(), true);

                            llBusqueda.setVisibility(View.VISIBLE);

                            spinnerCompras.setVisibility(View.VISIBLE);

                            addCompra.setVisibility(TextView.VISIBLE);

                        }
                    }
            });

        // Index 3 places the shared block ahead of the per-entry blocks inserted before it, as
        // each insert at 3 pushes earlier ones down.
        llEstablecimientos.addView(llEstaciones, 3);

    }

    /**
     * Expands or collapses the shared tipo 12 block. It first loads the group's active saved
     * searches into busquedas, then flips the panel, help text and add link. When opening, it
     * closes every other expanded block, marks the group in hm, draws its rows and swaps the
     * title's click listener.
     */
    private void desplegarCompras(){

        final Encuesta enc = encuestasCompra.get(0);
        // Finds the block by the tag that inicializarCompras set; the block must already exist in
        // llEstablecimientos.
        final LinearLayout llEncuesta = (LinearLayout) llEstablecimientos.findViewWithTag("ll"+enc.getFormName());
        final LinearLayout llDesplegar = (LinearLayout) llEncuesta.findViewById(R.id.llDesplegar);
        try {

            //Obtenemos todas las busquedas de la publicacion
            ManejadorBdCodec = new ManejadorBdCodec(this,
                    nombreBD, null, 1);
            db = ManejadorBdCodec.getReadableDatabase();
            String[] reg = new String[]{Integer.toString(enc.getId())};
            // Only rows with estado = 1 count as saved searches, and they are read in idbusqueda
            // order.
            Cursor cursor = db
                    .rawQuery(
                            "select idbusqueda from bvaloraciones where idpublicacion=? and estado=1 order by idbusqueda;",
                            reg);

            if (cursor.moveToFirst()) {
                while (true) {

                    String busq = cursor.getString(0);

                    // Each search id is appended to whatever busquedas already holds for this id,
                    // or starts a new list.
                    if (busquedas.containsKey(enc.getId())) {
                            ArrayList<String> lista = busquedas.get(enc.getId());
                            lista.add(busq);
                            busquedas.put(enc.getId(), lista);

                    } else {
                        ArrayList<String> lista = new ArrayList<String>();
                        lista.add(busq);
                        busquedas.put(enc.getId(), lista);
                    }

                    if (!cursor.moveToNext())
                        break;
                }
            }
            cursor.close();

            ManejadorBdCodec.cerrarBasedatos(db);
        } catch (SQLiteFullException sfe) {
            Log.d(tag, "Bd llena," + sfe);
            ManejadorBdCodec.cerrarBasedatos(db);
        } catch (SQLiteDiskIOException sdioe) {
            Log.d(tag, "Error acceso I/O a bd," + sdioe);
            ManejadorBdCodec.cerrarBasedatos(db);
        } catch (SQLiteConstraintException sce) {
            Log.d(tag, "Error constraint en bd," + sce);
            ManejadorBdCodec.cerrarBasedatos(db);
        } catch (SQLiteDatabaseCorruptException sdce) {
            Log.d(tag, "Bd corupta," + sdce);
            ManejadorBdCodec.cerrarBasedatos(db);
        } catch (SQLException sqle) {
            Log.d(tag, "Error bd generico," + sqle);
            ManejadorBdCodec.cerrarBasedatos(db);
        } catch (Exception ex) {
            Log.e("BACKGROUND_PROC", ex.getMessage());
        }

        // The panel's visibility decides the flip: a visible panel is hidden with its help text
        // and add link, and a hidden one is shown.
        if (llDesplegar.getVisibility() == LinearLayout.VISIBLE) {
            llDesplegar.setVisibility(LinearLayout.GONE);
            ((TextView) llEncuesta.findViewById(R.id.ayuda_estudio)).setVisibility(LinearLayout.GONE);
            ((TextView) llEncuesta.findViewById(R.id.txt_add_estacion)).setVisibility(TextView.GONE);

        } else {
            llDesplegar.setVisibility(LinearLayout.VISIBLE);
            ((TextView) llEncuesta.findViewById(R.id.ayuda_estudio)).setVisibility(LinearLayout.VISIBLE);
            ((TextView) llEncuesta.findViewById(R.id.txt_add_estacion)).setVisibility(TextView.VISIBLE);
        }

        // An id already in hm means the block was open, so it is only unmarked. Otherwise the else
        // branch closes the others and opens this one.
        if (hm.containsKey(enc.getId())) {

            hm.remove(enc.getId());

        } else {
            //remueve todos las otras encuestas desplegadas

            for (int i = 0; i < encuestas.size(); i++) {

                if (hm.containsKey(encuestas.get(i).getId())) {
                    hm.remove(encuestas.get(i).getId());
                    // This lookup only works for entries that have a block tagged "ll" + name.
                    LinearLayout llSubencuesta = (LinearLayout) llEstablecimientos
                            .findViewWithTag("ll" + encuestas.get(i).getFormName());
                    LinearLayout llSubencuestaDesplegar = (LinearLayout) llSubencuesta
                            .findViewById(R.id.llDesplegar);

                    llSubencuestaDesplegar.setVisibility(LinearLayout.GONE);
                    ((TextView) llSubencuesta.findViewById(R.id.ayuda_estudio)).setVisibility(LinearLayout.GONE);
                    ((TextView) llSubencuesta.findViewById(R.id.txt_add_estacion)).setVisibility(TextView.GONE);
                    ((LinearLayout) llSubencuesta.findViewById(R.id.llBusqueda)).setVisibility(View.GONE);

                    if (hm2.containsKey(encuestas.get(i).getId())) {

                        hm2.remove(encuestas.get(i).getId());

                    }
                }
            }

            //Pongo a true para que se muestre el LL con la info
            hm.put(enc.getId(), true);

            // The same block as llEncuesta above, looked up again for use inside the new click
            // listener.
            final LinearLayout llEstaciones = (LinearLayout) llEstablecimientos.findViewWithTag("ll"+enc.getFormName());
            final LinearLayout llBusqueda = (LinearLayout) llEstaciones.findViewById(R.id.llBusqueda);
            final TextView txtAddEstacion = (TextView) llEstaciones.findViewById(R.id.txt_add_estacion);

            // Draws the saved searches into the shared block's table, keeping its first row.
            mostrarBusquedasCompras(enc);

            TextView txtNombre = ((TextView) llEstaciones.findViewWithTag(enc.getFormName()));
            // Replaces the click listener that inicializarCompras set, so later title clicks
            // toggle here without reloading from the database.
            txtNombre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Still marked open: hide the panel, help, add link and form, then unmark the
                    // block so the next click takes the else branch.
                    if (hm.containsKey(enc.getId())) {
                        ((LinearLayout) llEstaciones
                                .findViewById(R.id.llDesplegar))
                                .setVisibility(TableLayout.GONE);
                        ((TextView) llEstaciones
                                .findViewById(R.id.ayuda_estudio))
                                .setVisibility(TextView.GONE);
                        txtAddEstacion.setVisibility(TextView.GONE);
                        llBusqueda.setVisibility(View.GONE);
                        hm.remove(enc.getId());

                    } else {

                        LinearLayout llSubencuesta = (LinearLayout) llEstablecimientos
                                .findViewWithTag("ll" + enc.getFormName());
                        LinearLayout llSubencuestaDesplegar = (LinearLayout) llSubencuesta
                                .findViewById(R.id.llDesplegar);


                        // Reopening flips the panel based on its current visibility, then
                        // collapses the others in the loop below.
                        if (llSubencuestaDesplegar.getVisibility() == LinearLayout.VISIBLE) {
                            llSubencuestaDesplegar.setVisibility(TableLayout.GONE);
                            ((TextView) llSubencuesta.findViewById(R.id.ayuda_estudio)).setVisibility(TextView.GONE);
                            ((TextView) llSubencuesta.findViewById(R.id.txt_add_estacion)).setVisibility(TextView.GONE);

                        } else {
                            llSubencuestaDesplegar.setVisibility(TableLayout.VISIBLE);
                            ((TextView) llSubencuesta.findViewById(R.id.ayuda_estudio)).setVisibility(TextView.VISIBLE);
                            ((TextView) llSubencuesta.findViewById(R.id.txt_add_estacion)).setVisibility(TextView.VISIBLE);
                        }

                        //remueve todos las otras encuestas desplegadas
                        for (int i = 0; i < encuestas.size(); i++) {

                            if (hm.containsKey(encuestas.get(i).getId())) {
                                hm.remove(encuestas.get(i).getId());
                                LinearLayout llSubencuesta2 = (LinearLayout) llEstablecimientos
                                        .findViewWithTag("ll" + encuestas.get(i).getFormName());
                                LinearLayout llSubencuestaDesplegar2 = (LinearLayout) llSubencuesta2
                                        .findViewById(R.id.llDesplegar);

                                llSubencuestaDesplegar2.setVisibility(LinearLayout.GONE);
                                ((TextView) llSubencuesta2.findViewById(R.id.ayuda_estudio)).setVisibility(LinearLayout.GONE);
                                ((TextView) llSubencuesta2.findViewById(R.id.txt_add_estacion)).setVisibility(TextView.GONE);
                                ((LinearLayout) llSubencuesta2.findViewById(R.id.llBusqueda)).setVisibility(View.GONE);

                                if (hm2.containsKey(encuestas.get(i).getId())) {

                                    hm2.remove(encuestas.get(i).getId());

                                }
                            }
                        }
                        //Pongo a true para que se muestre el LL con la info
                        hm.put(enc.getId(), true);

                        // Redraws the rows from busquedas as it stands, with no new database read.
                        mostrarBusquedasCompras(enc);

                    }
                }
            });
        }
    }

    /**
     * Draws the loaded entries. Tipo 11, 1 and 13 each get a block with a title, an active or
     * inactive status, and a click handler that calls desplegar. Tipo 12 names and entries are
     * gathered for the single shared block, which is built after the loop so its spinner can be
     * filled.
     */
    private void mostrarEncuestas() {

        LayoutInflater lI = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Iterator<Encuesta> it = encuestas.iterator();

        List<String> pendientes = new ArrayList<String>();
        while (it.hasNext()) {
            final Encuesta encuesta = it.next();

            // abrir bd gestor de base de datos
            ManejadorBdCodec = new ManejadorBdCodec(this,
                    nombreBD, null, 1);
            db = ManejadorBdCodec.getReadableDatabase();
            String[] reg = new String[]{Integer.toString(encuesta.getId())};
            ManejadorBdCodec
                    .listaResultados(db, reg, "select ddtipoe from catalogos where idp=? and pagina = 1");
            ManejadorBdCodec.cerrarBasedatos(db);

            // Only these three tipo values get an individual block; other values, including 12,
            // get none.
            if ((encuesta.getTipo() == 11) || (encuesta.getTipo() == 1) || (encuesta.getTipo() == 13)) {

                String alias = "";

                // abrir bd gestor de base de datos
                ManejadorBdCodec = new ManejadorBdCodec(this,
                        nombreBD, null, 1);
                db = ManejadorBdCodec.getReadableDatabase();
                // If several rows match, the loop keeps the txtanyadir of the last row.
                Cursor cursorAlias = db
                        .rawQuery(
                                "select txtanyadir from textosBusquedasCodec where idpub=?",
                                reg);

                if (cursorAlias.moveToFirst()) {
                    while (true) {

                        alias = cursorAlias.getString(0);

                        if (!cursorAlias.moveToNext())
                            break;
                    }
                }
                cursorAlias.close();

                ManejadorBdCodec.cerrarBasedatos(db);

                LinearLayout llEstaciones = (LinearLayout) lI
                        .inflate(R.layout.desplegar, null);
                // This tag is how desplegar, rellenarComponentes and mostrarBusquedas find the
                // block later, so two entries with the same name would resolve to the first block
                // found.
                llEstaciones.setTag("ll" + encuesta.getFormName());

                TextView txtAddEstacion = (TextView) llEstaciones
                        .findViewById(R.id.txt_add_estacion);

                // An empty alias keeps the add link's text from the layout.
                if (alias.length() > 0)
                    txtAddEstacion.setText(alias);

                // Creo un layout con el nombre del establecimiento y su
                // estado
                LinearLayout llEncuesta = new LinearLayout(this);
                llEncuesta.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                float density = getResources()
                        .getDisplayMetrics().density;
                // As in inicializarCompras, the side margins are 10 dp converted to pixels and the
                // top margin is 5 raw pixels.
                int px = (int) (10 * density);
                params2.setMargins(px, 5, px, 0);
                llEncuesta.setLayoutParams(params2);

                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                        (float) 0.7);

                TextView txtEncuesta = new TextView(this);
                txtEncuesta.setTextAppearance(this,
                        R.style.txtListadoEstablecimientos);
                txtEncuesta.setText(encuesta.getFormName());
                txtEncuesta.setTag(encuesta.getFormName());
                txtEncuesta.setLayoutParams(params3);

                TextView txtEstado = new TextView(this);

                txtEstado.setTextAppearance(this, R.style.estadoActivo);

                // activa 1 shows the active text. Any other value switches to the inactive style
                // and text, and desplegar ignores clicks on such entries.
                if (encuesta.getActiva() == 1) {

                    txtEstado.setText("Activo");

                } else {
                    txtEstado.setTextAppearance(this, R.style.estadoInactivo);

                    txtEstado.setText("Inactivo");
                }

                txtEstado.setTag("estado" + encuesta.getFormName());
                Log.d(tag, encuesta.getFormName() + " " + txtEstado.getText());
                // The listener captures this entry, so each title opens its own block through
                // desplegar.
                txtEncuesta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        desplegar(encuesta);
                    }
                });

                llEncuesta.addView(txtEncuesta);
                llEncuesta.addView(txtEstado);

                llEstaciones.addView(llEncuesta, 0);

                // Every block goes in at index 3, so each new one lands above the previous ones.
                // With rows read by name descending C, B, A, inserting C, then B, then A at 3
                // leaves A, B, C on screen.
                llEstablecimientos.addView(llEstaciones, 3);
            }
            // Tipo 12 entries get no block of their own. The name and the entry are appended
            // together so spinner positions line up with encuestasCompra.
            if((encuesta.getTipo() == 12)) {
                Log.d("Sin 23",encuesta.getFormName());

                pendientes.add(encuesta.getFormName());
                encuestasCompra.add(encuesta);

            }
        }

        // The order matters here. inicializarCompras creates spinnerCompras, and only then is the
        // placeholder put at position 0 and the adapter attached; this is why the add handler
        // subtracts 1 from the spinner position.
        if(pendientes.size()>0){
            inicializarCompras();
            pendientes.add(0,"Seleccione una tienda online");
            ArrayAdapter<String> adaptadorZonasest = new ArrayAdapter<String>(
                    OffEncuestasOld.this,
                    android.R.layout.select_dialog_item, pendientes);
            spinnerCompras.setAdapter(adaptadorZonasest);
        }
    }

    /**
     * Handles a click on an individual entry's title, and only for entries with activa 1. Tipo 11
     * and 13 entries set up their expandable panel with search form and saved searches. A tipo 1
     * entry opens FlujoCodec directly.
     */
    private void desplegar(final Encuesta enc){

        // abrir bd gestor de base de datos
        ManejadorBdCodec = new ManejadorBdCodec(OffEncuestasOld.this,
                nombreBD, null, 1);
        db = ManejadorBdCodec.getReadableDatabase();
        String[] reg = new String[]{Integer.toString(enc.getId())};
        ManejadorBdCodec
                .listaResultados(db, reg, "select ddtipoe from catalogos where idp=? and pagina = 1");
        ManejadorBdCodec.cerrarBasedatos(db);

        // Inactive entries do nothing on click.
        if(enc.getActiva() == 1) {

            if ((enc.getTipo() == 11) || (enc.getTipo() == 13)) {

                // An empty fields list means this Encuesta object has not been set up yet, so the
                // search-field definition and saved searches are loaded once. onResume creates new
                // Encuesta objects, so this runs again after each resume.
                if(enc.getFields().size() == 0){
                    // Recuperamos el campo de búsqueda de la encuesta
                    ManejadorBdCodec = new ManejadorBdCodec(
                            OffEncuestasOld.this, nombreBD, null, 1);
                    db = ManejadorBdCodec.getReadableDatabase();

                    String[] regFiltro = new String[] { Integer.toString(enc.getId()) };
                    // Reads the page-1 catalog row with ddtipoe 23 for this entry, which holds the
                    // field settings copied below.
                    Cursor cursor = db
                            .rawQuery(
                                    "select obligatorio,texto,filtro,resultado,dato,id from catalogos where idp=? and pagina = 1 and ddtipoe=23",
                                    regFiltro);

                    // The field object is added to fields even when no row matched. That keeps
                    // fields non-empty, so this loading step is not repeated for the same object.
                    Campos_Encuesta_Codec campo = new Campos_Encuesta_Codec();

                    // Inicializar listado campo encuesta
                    if (cursor.moveToFirst()) {

                        // 0 means not required; any other value means required.
                        int int_obligatorio = cursor.getInt(0);

                        if (int_obligatorio == 0)
                            campo.setRequired(false);
                        else
                            campo.setRequired(true);

                        // The field name joins the text with the entry id. Example: texto "Tienda"
                        // and id 7 give "Tienda7".
                        campo.setName(cursor.getString(1)
                                + Integer.toString(enc.getId()));
                        campo.setLabel(cursor.getString(1));
                        campo.setFiltros(cursor.getString(2));
                        campo.setResultado(cursor.getString(3));
                        campo.setDato(cursor.getString(4));
                        campo.setIdcat(cursor.getString(5));

                    }
                    cursor.close();

                    ManejadorBdCodec.cerrarBasedatos(db);

                    // Añadimos el campo a la lista
                    enc.getFields().add(campo);

                    //Obtenemos todas las busquedas de la publicacion
                    try {
                        // Loads the entry's active saved searches (estado 1) into busquedas,
                        // appending to any list already present.
                        ManejadorBdCodec = new ManejadorBdCodec(this,
                                nombreBD, null, 1);
                        db = ManejadorBdCodec.getReadableDatabase();
                        String[] reg2 = new String[]{Integer.toString(enc.getId())};
                        Cursor cursor2 = db
                                .rawQuery(
                                        "select idbusqueda from bvaloraciones where idpublicacion=? and estado=1 order by idbusqueda;",
                                        reg2);

                        if (cursor2.moveToFirst()) {
                            while (true) {

                                String busq = cursor2.getString(0);

                                if (busquedas.containsKey(enc.getId())) {
                                        ArrayList<String> lista = busquedas.get(enc.getId());
                                        lista.add(busq);
                                        busquedas.put(enc.getId(), lista);

                                } else {
                                    ArrayList<String> lista = new ArrayList<String>();
                                    lista.add(busq);
                                    busquedas.put(enc.getId(), lista);
                                }

                                if (!cursor2.moveToNext())
                                    break;
                            }
                        }
                        cursor2.close();

                        ManejadorBdCodec.cerrarBasedatos(db);
                    } catch (SQLiteFullException sfe) {
                        Log.d(tag, "Bd llena," + sfe);
                        ManejadorBdCodec.cerrarBasedatos(db);
                    } catch (SQLiteDiskIOException sdioe) {
                        Log.d(tag, "Error acceso I/O a bd," + sdioe);
                        ManejadorBdCodec.cerrarBasedatos(db);
                    } catch (SQLiteConstraintException sce) {
                        Log.d(tag, "Error constraint en bd," + sce);
                        ManejadorBdCodec.cerrarBasedatos(db);
                    } catch (SQLiteDatabaseCorruptException sdce) {
                        Log.d(tag, "Bd corupta," + sdce);
                        ManejadorBdCodec.cerrarBasedatos(db);
                    } catch (SQLException sqle) {
                        Log.d(tag, "Error bd generico," + sqle);
                        ManejadorBdCodec.cerrarBasedatos(db);
                    } catch (Exception ex) {
                        Log.e("BACKGROUND_PROC", ex.getMessage());
                    }
                }

                // An id already in hm is only unmarked here. Otherwise other open blocks are
                // closed and this panel's form and rows are set up.
                if (hm.containsKey(enc.getId())) {

                    hm.remove(enc.getId());

                } else {
                    //remueve todos las otras encuestas desplegadas

                    for (int i = 0; i < encuestas.size(); i++) {

                        if (hm.containsKey(encuestas.get(i).getId())) {
                            hm.remove(encuestas.get(i).getId());
                            LinearLayout llSubencuesta = (LinearLayout) llEstablecimientos
                                    .findViewWithTag("ll" + encuestas.get(i).getFormName());
                            LinearLayout llSubencuestaDesplegar = (LinearLayout) llSubencuesta
                                    .findViewById(R.id.llDesplegar);

                            llSubencuestaDesplegar.setVisibility(LinearLayout.GONE);
                            ((TextView) llSubencuesta.findViewById(R.id.ayuda_estudio)).setVisibility(LinearLayout.GONE);
                            ((TextView) llSubencuesta.findViewById(R.id.txt_add_estacion)).setVisibility(TextView.GONE);
                            ((LinearLayout) llSubencuesta.findViewById(R.id.llBusqueda)).setVisibility(View.GONE);

                            if (hm2.containsKey(encuestas.get(i).getId())) {

                                hm2.remove(encuestas.get(i).getId());

                            }
                        }
                    }

                    //Pongo a true para que se muestre el LL con la info
                    hm.put(enc.getId(), true);

                    // A new busqueda form is inflated into llBusqueda. The title's listener is
                    // replaced below, so this setup runs once per block after each resume.
                    LayoutInflater lI = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    LinearLayout llEstaciones = (LinearLayout) llEstablecimientos.findViewWithTag("ll"+enc.getFormName());
                    LinearLayout llBusqueda;
                    llBusqueda = (LinearLayout) llEstaciones.findViewById(R.id.llBusqueda);

                    LinearLayout busqueda = (LinearLayout) lI
                            .inflate(R.layout.busqueda, null);
                    // Añadimos el formulario de búsqueda

                    llBusqueda.addView(busqueda);

                    TextView txtAddEstacion = (TextView) llEstaciones
                            .findViewById(R.id.txt_add_estacion);
                    // The add link toggles the form with hm2. Closing it clears the alias box.
                    // Opening it calls rellenarComponentes, which reloads all spinners and
                    // reattaches every form listener each time.
                    txtAddEstacion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (hm2.containsKey(enc.getId())) {

                                hm2.remove(enc.getId());

                                llBusqueda.setVisibility(View.GONE);
                                ((EditText) llBusqueda.findViewById(R.id.cajaAlias)).setText("");

                            } else {

                                //Pongo a true para que se muestre el LL con la info
                                hm2.put(enc.getId(), true);

                                llBusqueda.setVisibility(View.VISIBLE);

                                rellenarComponentes(enc);
                            }
                        }
                    });

                    // Mostramos las búsquedas ya existentes para la encuesta
                    mostrarBusquedas(enc);
                    // mostrarBusquedas has just drawn the rows and shown the add link. The title's
                    // listener set in mostrarEncuestas is now replaced, so later clicks toggle the
                    // panel here and do not return to desplegar.
                    TextView txtEstacion = ((TextView) llEstaciones.findViewWithTag(enc.getFormName()));
                    txtEstacion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Collapse: hide the panel, help text, add link and form, clear the
                            // alias, and unmark the block.
                            if (hm.containsKey(enc.getId())) {
                                ((LinearLayout) llEstaciones
                                        .findViewById(R.id.llDesplegar))
                                        .setVisibility(TableLayout.GONE);
                                ((TextView) llEstaciones
                                        .findViewById(R.id.ayuda_estudio))
                                        .setVisibility(TextView.GONE);
                                txtAddEstacion.setVisibility(TextView.GONE);
                                llBusqueda.setVisibility(View.GONE);
                                ((EditText) llBusqueda.findViewById(R.id.cajaAlias)).setText("");
                                hm.remove(enc.getId());

                            } else {

                                //remueve todos las otras encuestas desplegadas

                                for (int i = 0; i < encuestas.size(); i++) {

                                    // Reopen: collapse every other marked block and clear its form
                                    // mark, then mark this one and redraw its rows, which also
                                    // makes the table visible.
                                    if (hm.containsKey(encuestas.get(i).getId())) {
                                        hm.remove(encuestas.get(i).getId());
                                        LinearLayout llSubencuesta = (LinearLayout) llEstablecimientos
                                                .findViewWithTag("ll" + encuestas.get(i).getFormName());
                                        LinearLayout llSubencuestaDesplegar = (LinearLayout) llSubencuesta
                                                .findViewById(R.id.llDesplegar);

                                        llSubencuestaDesplegar.setVisibility(LinearLayout.GONE);
                                        ((TextView) llSubencuesta.findViewById(R.id.ayuda_estudio)).setVisibility(LinearLayout.GONE);
                                        ((TextView) llSubencuesta.findViewById(R.id.txt_add_estacion)).setVisibility(TextView.GONE);
                                        ((LinearLayout) llSubencuesta.findViewById(R.id.llBusqueda)).setVisibility(View.GONE);

                                        if (hm2.containsKey(encuestas.get(i).getId())) {

                                            hm2.remove(encuestas.get(i).getId());

                                        }
                                    }
                                }
                                //Pongo a true para que se muestre el LL con la info
                                hm.put(enc.getId(), true);

                                mostrarBusquedas(enc);

                            }
                        }
                    });


                }
            }else if(enc.getTipo() == 1){

                // Tipo 1 entries skip the panel and open FlujoCodec with an empty busqueda and
                // completo "0". Request code 2 is used, and onActivityResult finishes this screen
                // if FlujoCodec returns result code 2.
                Intent intent = new Intent(this, FlujoCodec.class);
                intent.putExtra("id", enc.getId());
                intent.putExtra("idusu", idusu);
                intent.putExtra("busqueda", "");
                intent.putExtra("uriServidor", uriServidor);
                intent.putExtra("completo", "0");
                startActivityForResult(intent, 2);
            }

            }

    }

    /**
     * Fills the search form of one tipo 11 or 13 entry. Labels come from the busquedascodec row
     * with dato -1, and texts from textosBusquedasCodec. Province values feed a cascade: choosing
     * a province reloads the municipalities, and either choice resets the results list. The filter
     * button fills the results, and the add button stores the chosen establishment. Each call sets
     * the listeners again, and setOn...Listener replaces the earlier ones instead of adding more.
     */
    protected void rellenarComponentes(Encuesta enc) {

        final Encuesta encuesta = enc;

        final LinearLayout llEstacionesfinal = (LinearLayout) llEstablecimientos.findViewWithTag("ll"+enc.getFormName());

        final LinearLayout formulario = (LinearLayout) llEstacionesfinal.findViewById(R.id.llBusqueda);

        /** Campos de la búsqueda */
        final EditText filtro3 = (EditText) formulario.findViewById(R.id.filtro3);

        ((Campos_Encuesta) encuesta.getFields().get(0)).getIdcat();

        final Spinner listadoResultados = (Spinner) formulario.findViewById(R.id.listadoResultados);
        List<String> list = new ArrayList<String>();
        // The results spinner starts with this single prompt until the filter button loads real
        // establishments.
        list.add("Aplica primero un filtro");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(OffEncuestasOld.this,R.layout.spinnertxt,list);
        listadoResultados.setAdapter(dataAdapter);

        String filtros1 = "";
        String filtros2 = "";
        String filtros3 = "";
        String resultado = "";


        //Accedo a la bd y compruebo si tengo unos valores para el filtro 1, 2, 3
        //y los valores que aparecerán cuando no se hayan aplicado filtros

        String[] regFiltro = new String[] { Integer.toString(encuesta
                .getId()) };

        ManejadorBdCodec = new ManejadorBdCodec(
                OffEncuestasOld.this, nombreBD, null, 1);
        db = ManejadorBdCodec.getReadableDatabase();

        // Listado de todos los resultados de la encuesta ...
        Cursor cursor = db
                .rawQuery(
                        "select upper(filtro1), upper(filtro2), upper(filtro3), upper(resultado) from busquedascodec where idpub=? and dato=-1",
                        regFiltro);

        if (cursor.moveToFirst()) {
            while (true) {

                filtros1 = cursor.getString(0);
                filtros2 = cursor.getString(1);
                filtros3 = cursor.getString(2);
                resultado = cursor.getString(3);

                if (!cursor.moveToNext())
                    break;
            }
        }
        cursor.close();

        ManejadorBdCodec.cerrarBasedatos(db);


        TextView txtFiltro1 = (TextView) formulario.findViewById(R.id.textoFiltro1);
        // The first filter's label is set unconditionally, even to an empty heading.
        txtFiltro1.setText(filtros1);

        // A heading of "-" hides the municipality spinner and still writes "-" into its label. An
        // empty heading leaves the layout's own label, and any other text replaces it.
        if (!filtros2.equalsIgnoreCase("-") ){

            if(filtros2.length() > 0){
                TextView txtFiltro2 = (TextView) formulario.findViewById(R.id.textoFiltro2);
                txtFiltro2.setText(filtros2);
            }

        }else{

            TextView txtFiltro2 = (TextView) formulario.findViewById(R.id.textoFiltro2);
            txtFiltro2.setText(filtros2);
            Spinner spinFiltro2 = (Spinner) formulario.findViewById(R.id.listadoFiltro2);
            spinFiltro2.setVisibility(View.GONE);
        }

        // A heading of "-" hides both the address label and its text box, so filtro3 stays empty
        // and the filter queries below take their address-free forms.
        if (!filtros3.equalsIgnoreCase("-")){

            if(filtros3.length() > 0){
                TextView txtFiltro3 = (TextView) formulario.findViewById(R.id.textoFiltro3);
                txtFiltro3.setText(filtros3);
            }

        }else{

            TextView txtFiltro3 = (TextView) formulario.findViewById(R.id.textoFiltro3);
            txtFiltro3.setVisibility(View.GONE);
            EditText filtroDir = (EditText) formulario.findViewById(R.id.filtro3);
            filtroDir.setVisibility(View.GONE);
        }

        if (resultado.length() > 0){

            TextView txtResultados = (TextView) formulario.findViewById(R.id.textoResultados);
            txtResultados.setText(resultado);
        }
        //Ahora recojo los texto de la pantalla
        String input2="";
        String alias="";
        String resultadoDefecto="";
        String info="";
        String popup = "";
        String popupDel = "";

        ManejadorBdCodec = new ManejadorBdCodec(
                OffEncuestasOld.this, nombreBD, null, 1);
        db = ManejadorBdCodec.getReadableDatabase();

        // Column to variable mapping: txttitdesc to info, txtresultdefecto to resultadoDefecto,
        // txtdefecto to input2, txtcontdesc to popup, txtbtndesc to popupDel, txtalias to alias.
        // The last matching row wins.
        cursor = db
                .rawQuery(
                        "select txttitdesc, txtresultdefecto, txtdefecto, txtcontdesc, txtbtndesc, txtalias from textosBusquedasCodec where idpub=?",
                        regFiltro);

        if (cursor.moveToFirst()) {
            while (true) {

                info = cursor.getString(0);
                resultadoDefecto = cursor.getString(1);
                input2 = cursor.getString(2);
                popup = cursor.getString(3);
                popupDel = cursor.getString(4);
                alias=cursor.getString(5);

                if (!cursor.moveToNext())
                    break;
            }
        }
        cursor.close();

        ManejadorBdCodec.cerrarBasedatos(db);

        //Pongo el texto del alias
        TextView cajaAlias = (TextView) formulario.findViewById(R.id.textAlias);
        // Each text from the database replaces the layout's default only when non-empty.
        if (alias.length() > 0)
            cajaAlias.setText(alias);

        TextView etiquetaDesconocida = (TextView) formulario.findViewById(R.id.textPassword);
        if (info.length() > 0) {
            etiquetaDesconocida.setText(info);
        }

        TextView txtEDesconocida = (TextView) formulario.findViewById(R.id.textoEDesconocida);
        if (popup.length() > 0) {
            txtEDesconocida.setText(popup);
        }

        Button btnEDesconocida = (Button) formulario.findViewById(R.id.botonEDesconocida);
        if (popupDel.length() > 0) {
            btnEDesconocida.setText(popupDel);
        }


        // Copies into final locals so the anonymous listeners below can capture them.
        final String input = input2;
        final String resultadoDefectoFinal = resultadoDefecto;

        // Textos por defecto de los spinners separados por '|'
        final String[] txtsdefecto = input.split("\\|");

        // Cargamos el filtro Provincia
        final Spinner provincia = (Spinner) formulario.findViewById(R.id.listadoFiltro1);
        List<String> list1 = new ArrayList<String>();

        // A province prompt is used only if there is a second part and it is non-empty; otherwise
        // the built-in text goes at position 0.
        if (txtsdefecto.length > 1){
            if(txtsdefecto[1].length()>0){
                list1.add(txtsdefecto[1]);
            }else{
                list1.add("Seleccione una provincia");
            }
        }else{
            list1.add("Seleccione una provincia");
        }
        final String[] args = new String[] {Integer
                .toString(encuesta.getId())};

        ManejadorBdCodec = new ManejadorBdCodec(this,
                nombreBD, null, 1);
        db = ManejadorBdCodec.getReadableDatabase();

        // Distinct upper-cased provinces from active rows (estado not 0), leaving out the heading
        // row with dato -1.
        List<String> listProvincia = ManejadorBdCodec
                .listaResultados(
                        db,
                        args,
                        "select distinct upper(filtro1) from busquedascodec where idpub=? and estado <> 0 and dato <> -1 order by 1;");

        Object[] objArr = listProvincia.toArray();
        // Re-sorts with a Spanish Collator. SQLite's default text ordering compares bytes, which
        // puts accented values such as "ÁVILA" after "ZAMORA"; the collator places them next to
        // their unaccented neighbours.
        Arrays.sort(objArr, Collator.getInstance(new Locale("es")));
        listProvincia.clear();
        for (int i = 0; i < objArr.length; i++) {
            listProvincia.add((String) objArr[i]);
        }

        list1.addAll(listProvincia);
        ManejadorBdCodec.cerrarBasedatos(db);

        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(OffEncuestasOld.this,R.layout.spinnertxt,list1);
        provincia.setAdapter(dataAdapter1);

        // Any province selection rebuilds the municipality list and resets the address box and
        // results spinner. This stops an establishment from an earlier province from staying
        // selectable.
        provincia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {

                final Spinner municipio = (Spinner) formulario
                        .findViewById(R.id.listadoFiltro2);
                List<String> list2 = new ArrayList<String>();

                if(txtsdefecto.length > 2){
                    if(txtsdefecto[2].length()>0){
                        list2.add(txtsdefecto[2]);
                    }else{
                        list2.add("Seleccione un municipio");
                    }
                }else{
                    list2.add("Seleccione un municipio");
                }

                // The province goes to a LIKE with no wildcards added, so it matches whole values;
                // SQLite's LIKE compares ASCII letters without regard to case.
                final String[] args = new String[] {
                        Integer.toString(encuesta.getId()),
                        provincia.getSelectedItem().toString() };

                ManejadorBdCodec = new ManejadorBdCodec(
                        OffEncuestasOld.this, nombreBD, null, 1);
                db = ManejadorBdCodec.getReadableDatabase();
                // Upper-casing the whole statement leaves it working, because SQLite keywords and
                // column names are case-insensitive and the ? placeholders are unaffected. Only
                // the bound arguments carry the province text.
                List<String> listMunicipio = ManejadorBdCodec
                        .listaResultados(
                                db,
                                args,
                                "select distinct upper(filtro2) from busquedascodec where idpub=?  and estado <> 0  and dato <> -1 and filtro1 like ? order by 1;"
                                        .toUpperCase());

                Object[] objArr1 = listMunicipio.toArray();
                Arrays.sort(objArr1, Collator.getInstance(new Locale("es")));
                listMunicipio.clear();
                for (int i = 0; i < objArr1.length; i++) {
                    listMunicipio.add((String) objArr1[i]);
                }

                list2.addAll(listMunicipio);
                ManejadorBdCodec.cerrarBasedatos(db);

                ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(OffEncuestasOld.this,R.layout.spinnertxt,list2);

                municipio.setAdapter(dataAdapter2);

                // Clears the address and leaves only the default-result text at position 0. The
                // add button rejects position 0, so nothing can be added until the filter runs
                // again.
                filtro3.setText("");

                Spinner listadoResultados = (Spinner) formulario.findViewById(R.id.listadoResultados);
                List<String> list3 = new ArrayList<String>();
                    list3.add(resultadoDefectoFinal);

                ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(OffEncuestasOld.this,R.layout.spinnertxt,list3);
                listadoResultados.setAdapter(dataAdapter3);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Cargamos el filtro 2 Municipio
        final Spinner municipio = (Spinner) formulario.findViewById(R.id.listadoFiltro2);
        List<String> list2 = new ArrayList<String>();
        if(txtsdefecto.length > 2){
            if(txtsdefecto[2].length()>0){
                list2.add(txtsdefecto[2]);
            }else{
                list2.add("Seleccione un municipio");
            }
        }else{
            list2.add("Seleccione un municipio");
        }
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(OffEncuestasOld.this,R.layout.spinnertxt,list2);
        municipio.setAdapter(dataAdapter2);
        // Changing the municipality resets the address and results the same way, without reloading
        // anything.
        municipio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {

                filtro3.setText("");

                Spinner listadoResultados = (Spinner) formulario.findViewById(R.id.listadoResultados);
                List<String> list3 = new ArrayList<String>();
                list3.add(resultadoDefectoFinal);

                ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(OffEncuestasOld.this,R.layout.spinnertxt,list3);
                listadoResultados.setAdapter(dataAdapter3);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Filtrado
        Button btnFiltrado = (Button) formulario.findViewById(R.id.botonFiltrado);

        btnFiltrado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Spinner listadoResultados = (Spinner) formulario.findViewById(R.id.listadoResultados);
                List<String> list3 = new ArrayList<String>();

                // Position 0 is the province prompt, so filtering needs a real province. The toast
                // uses the stored prompt when one exists.
                if (provincia.getSelectedItemPosition() == 0) {

                    //Mostrar mensaje selecciona provincia. Si hay mensaje en base de datos mostrarlo en texto filtro 1
                    if(txtsdefecto.length > 1){
                        if(txtsdefecto[1].length()>0){
                            Toast.makeText(OffEncuestasOld.this, txtsdefecto[1],Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(OffEncuestasOld.this, "Debe seleccionar una provincia",Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(OffEncuestasOld.this, "Debe seleccionar una provincia",Toast.LENGTH_LONG).show();
                    }
                } else {

                    String[] args3 = null;
                    String sqlResultado = "";

                    // The query is chosen from two tests: whether a municipality is selected and
                    // whether the address box is empty. Example: municipality at position 3 and
                    // address "mayor" pick the fourth form, with arguments id, province,
                    // municipality and "%MAYOR%".
                    if (municipio.getSelectedItemPosition() == 0
                            && filtro3.getText().length() == 0) {
                        sqlResultado = "select upper(filtro3) from busquedascodec where idpub=?  and estado <> 0  and dato <> -1 and filtro1 like ? order by 1;";
                        args3 = new String[] {
                                Integer.toString(encuesta.getId()),
                                provincia.getSelectedItem().toString() };
                    } else if (municipio.getSelectedItemPosition() != 0
                            && filtro3.getText().length() == 0) {
                        sqlResultado = "select upper(filtro3) from busquedascodec where idpub=?  and estado <> 0  and dato <> -1 and filtro1 like ? and filtro2 like ? order by 1;";
                        args3 = new String[] {
                                Integer.toString(encuesta.getId()),
                                provincia.getSelectedItem().toString(),
                                municipio.getSelectedItem().toString() };
                    } else if (municipio.getSelectedItemPosition() == 0
                            && filtro3.getText().length() != 0) {
                        sqlResultado = "select upper(filtro3) from busquedascodec where idpub=?  and estado <> 0  and dato <> -1 and filtro1 like ? and filtro3 like ? order by 1;";

                        args3 = new String[] {
                                Integer.toString(encuesta.getId()),
                                provincia.getSelectedItem().toString(),
                                "%" + filtro3.getText().toString().toUpperCase()
                                        + "%" };
                    } else if (municipio.getSelectedItemPosition() != 0
                            && filtro3.getText().length() != 0) {

                        sqlResultado = "select upper(filtro3) from busquedascodec where idpub=?  and estado <> 0  and dato <> -1 and filtro1 like ? and filtro2 like ? and filtro3 like ? order by 1;";

                        args3 = new String[] {
                                Integer.toString(encuesta.getId()),
                                provincia.getSelectedItem().toString(),
                                municipio.getSelectedItem().toString(),
                                "%" + filtro3.getText().toString().toUpperCase()
                                        + "%" };
                    }

                    Log.d("Filtrar","Direccion:"+filtro3.getText().length()+" "+sqlResultado);
                    // Hago la consulta para obtener los datos deseados y los cargo en el spinner
                    ManejadorBdCodec = new ManejadorBdCodec(OffEncuestasOld.this,
                            nombreBD, null, 1);
                    db = ManejadorBdCodec.getReadableDatabase();

                    // The results spinner gets its prompt at position 0 first, so the add button
                    // can treat position 0 as "nothing chosen".
                    if (txtsdefecto.length > 0) {
                        if (txtsdefecto[0].length() > 0) {
                            list3.add(txtsdefecto[0]);
                        } else {
                            list3.add("Selecciona un establecimiento");
                        }
                    } else {
                        list3.add("Selecciona un establecimiento");
                    }

                    // sqlResultado is upper-cased like the other statements; the arguments built
                    // above are bound unchanged.
                    List<String> listEstablecimiento = ManejadorBdCodec
                            .listaResultados(db, args3,
                                    sqlResultado.toUpperCase());

                    Object[] objArr2 = listEstablecimiento.toArray();
                    // The same Spanish collation is used as for the provinces, so accented names
                    // sort next to their plain forms.
                    Arrays.sort(objArr2, Collator.getInstance(new Locale("es")));
                    listEstablecimiento.clear();
                    for (int i = 0; i < objArr2.length; i++) {
                        listEstablecimiento.add((String) objArr2[i]);
                    }

                    list3.addAll(listEstablecimiento);
                    ManejadorBdCodec.cerrarBasedatos(db);

                    ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(OffEncuestasOld.this,R.layout.spinnertxt,list3);
                    listadoResultados.setAdapter(dataAdapter3);

                }
            }
        });

        // Añadir
        Button btnAddEstablecimiento = (Button) formulario.findViewById(R.id.botonAnadir);
        btnAddEstablecimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This blocks repeated taps while the insert runs, and turns them back on once the
                // insert has returned or no selection was made.
                v.setClickable(false);
                // Position 0 is the prompt or the default-result text, never a real establishment,
                // so a message is shown and the button is made clickable again.
                if (listadoResultados.getSelectedItemPosition() == 0) {

                    if(txtsdefecto.length > 0){
                        if(txtsdefecto[0].length()>0){
                            Toast.makeText(
                                    OffEncuestasOld.this,
                                    txtsdefecto[0],
                                    Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(OffEncuestasOld.this, "Debe seleccionar un establecimiento de la lista",Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(
                                OffEncuestasOld.this,
                                "Debe seleccionar un establecimiento de la lista",
                                Toast.LENGTH_LONG).show();
                    }

                    v.setClickable(true);
                } else {
                    // Generamos los parametros para comprobar la búsqueda
                    String[] args2 = null;

                    // Looks up the dato key of the establishment whose filtro3 equals the selected
                    // text, among active non-heading rows.
                    String sqlBusqueda = "select dato from busquedascodec where idpub=?  and estado <> 0  and dato <> -1 and filtro3=?";

                    args2 = new String[] {
                            Integer.toString(encuesta.getId()),
                            listadoResultados.getSelectedItem().toString() };

                    Log.d(tag,"select dato from busquedascodec where idpub="+encuesta.getId()+"  and estado <> 0  and dato <> -1 and filtro3="+listadoResultados.getSelectedItem().toString());

                    // Obtenemos el dato del establecimiento seleccionado
                    ManejadorBdCodec = new ManejadorBdCodec(OffEncuestasOld.this,
                            nombreBD, null, 1);
                    db = ManejadorBdCodec.getReadableDatabase();

                    // lista.get(0) takes the first dato if several rows share that name; an empty
                    // result makes get(0) throw.
                    List<String> lista = ManejadorBdCodec
                            .listaResultados(db, args2,
                                    sqlBusqueda.toUpperCase());

                    ManejadorBdCodec.cerrarBasedatos(db);

                    // Comprobamos que el alias no haya sido utilizado todavía
                    ManejadorBdCodec = new ManejadorBdCodec(OffEncuestasOld.this,
                            nombreBD, null, 1);
                    db = ManejadorBdCodec.getWritableDatabase();

                    String alias = "";
                    // The alias is optional and stays an empty string when the box is empty.
                    final EditText cajaAlias = (EditText) formulario.findViewById(R.id.cajaAlias);
                    if (cajaAlias.getText().length() > 0) {
                        alias = cajaAlias.getText().toString();
                    }

                    // Stores the establishment's dato as a saved search with the alias. As in the
                    // shared block, 0 means stored, 1 to 3 have their own messages, and any other
                    // code gets the generic error.
                    int res = ManejadorBdCodec.insertarBValoracion(db,
                            encuesta.getId(), lista.get(0), alias,idusu);
                    Log.d(tag,"Insertando BValoracion "+res);
                    ManejadorBdCodec.cerrarBasedatos(db);
                    // Re-enabled as soon as the insert returns, before its result is handled.
                    v.setClickable(true);

                    // On success the dato is appended to busquedas, the rows are redrawn, and the
                    // form is closed and unmarked in hm2 so the add link opens it again on the
                    // next tap.
                    if (res == 0) {
                        if (busquedas.containsKey(encuesta.getId())) {
                            ArrayList<String> busq = busquedas.get(encuesta.getId());
                            busq.add(lista.get(0));

                            busquedas.put(encuesta.getId(), busq);

                        } else {
                            ArrayList<String> busq = new ArrayList<String>();
                            busq.add(lista.get(0));

                            busquedas.put(encuesta.getId(), busq);
                        }
                        mostrarBusquedas(encuesta);
                        hm2.remove(encuesta.getId());
                        formulario.setVisibility(LinearLayout.GONE);
                        cajaAlias.setText("");

                    } else {
                        if (res == 1) {

                            Toast.makeText(OffEncuestasOld.this,
                                    R.string.busqueda_duplicado,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if (res == 2) {
                                Toast.makeText(OffEncuestasOld.this,
                                        R.string.busqueda_alias_duplicado,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                if (res == 3) {
                                    Toast.makeText(OffEncuestasOld.this,
                                            R.string.busqueda_es_alias_duplicado,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(OffEncuestasOld.this,
                                            R.string.busqueda_err_insertando,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }

            }
        });

        // Valorar establecimiento desconocido
        final Button btnww = (Button) formulario.findViewById(R.id.botonEDesconocida);
        // The unknown-establishment button opens FlujoCodec with busqueda "-1" instead of a saved
        // search id. It also clears the alias and closes the form.
        btnww.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                ((EditText) formulario.findViewById(R.id.cajaAlias)).setText("");
                Intent intent = new Intent(OffEncuestasOld.this,
                        FlujoCodec.class);
                intent.putExtra("id", encuesta.getId());
                intent.putExtra("idusu", idusu);
                intent.putExtra("busqueda", "-1");
                intent.putExtra("uriServidor", uriServidor);
                intent.putExtra("completo", "0");
                startActivityForResult(intent, 2);
                hm2.remove(encuesta.getId());
                formulario.setVisibility(LinearLayout.GONE);


            }
        });

        // For tipo 13 the unknown-establishment label, text and button are hidden, which leaves
        // that path unreachable from the screen.
        if(enc.getTipo() == 13){
            txtEDesconocida.setVisibility(View.GONE);
            btnEDesconocida.setVisibility(View.GONE);
            etiquetaDesconocida.setVisibility(View.GONE);

        }

    }

    // Mostrar las búsquedas que se tienen almacenadas
    void mostrarBusquedasCompras(final Encuesta enc) {

        //Busco el layout para insertar las búsquedas debajo de este
        final LinearLayout llEstaciones = (LinearLayout) llEstablecimientos.findViewWithTag("ll"+encuestasCompra.get(0).getFormName());
        // Redraws the saved-search table of the shared tipo 12 block; the block is always the one
        // tagged from encuestasCompra.get(0), whichever enc is passed. It keeps the table's first
        // row and adds one row per string in busquedas under enc's id, each with a rate button and
        // a delete button.
        final TableLayout busquedasLayout = (TableLayout) llEstaciones.findViewById(R.id.llDesplegar);
        final LinearLayout llBusqueda = (LinearLayout) llEstaciones.findViewById(R.id.llBusqueda);

        // Eliminamos todas las filas menos la primera
        if (busquedasLayout.getChildCount() > 1) {
            // Removes every row after the first. Example: 4 children give removeViews(1, 3), which
            // leaves only the row at index 0.
            busquedasLayout.removeViews(1,
                    busquedasLayout.getChildCount() - 1);
        }

        // Obtenemos los textos de los avisos
        String[] argsValorar2 = new String[] { Integer
                .toString(enc.getId()) };

        ManejadorBdCodec = new ManejadorBdCodec(OffEncuestasOld.this,
                nombreBD, null, 1);
        db = ManejadorBdCodec.getReadableDatabase();

        // Defaults of "" stand in when no text row exists. The delete dialog then falls back to
        // its built-in question because popupDel is empty.
        String[] decripValoracion = new String[] { "", "", "", "" };

        Cursor cursorDescrip = db
                .rawQuery(
                        "select txtpopup, txtpopup2, txtpopupdel, txtpopupdel2 from textosBusquedasCodec where idpub=?",
                        argsValorar2);

        if (cursorDescrip.moveToFirst()) {
            while (true) {

                decripValoracion[0] = cursorDescrip.getString(0);
                decripValoracion[1] = cursorDescrip.getString(1);
                decripValoracion[2] = cursorDescrip.getString(2);
                decripValoracion[3] = cursorDescrip.getString(3);

                if (!cursorDescrip.moveToNext())
                    break;
            }
        }

        cursorDescrip.close();

        ManejadorBdCodec.cerrarBasedatos(db);

        // Obtenemos las búsquedas para la encuesta
        ArrayList<String> lista = busquedas.get(enc.getId());
        // A missing entry in busquedas is treated as an empty list, so only the first row remains.
        if (lista == null)
            lista = new ArrayList<String>();

        for (final String valoracion : lista) {

            TableRow tableRow = new TableRow(this);

            TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.MATCH_PARENT, 1.0f);

            tableRow.setLayoutParams(tableRowParams);

            TextView txtEstacion = new TextView(this);

            txtEstacion.setText(valoracion);
            txtEstacion
                    .setTextAppearance(OffEncuestasOld.this, R.style.txtEntradaTabla);

            ImageView btnValorar = new ImageView(this);
            btnValorar.setImageResource(R.drawable.valorar_estudio);

            ImageView btnEliminar = new ImageView(this);
            btnEliminar.setImageResource(R.drawable.eliminar_estudio);

            //Añadir variables finales
            final String popup = decripValoracion[0];
            final String popup2 = decripValoracion[1];

            // Rating starts SincEESS with the active user's idr, idGfk and type. When there is no
            // active user these become -1, "" and -1. The app's version name falls back to "Desc"
            // if the package lookup fails.
            btnValorar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ManejadorBdCodec = new ManejadorBdCodec(getApplicationContext(),
                            nombreBD, null, 1);
                    db = ManejadorBdCodec.getReadableDatabase();

                    UsuarioAccesoBD usuarioAccesoBD = new UsuarioAccesoBD();
                    Usuario usuario = usuarioAccesoBD.findUsuarioActivo(db, "1");
                    ManejadorBdCodec.cerrarBasedatos(db);
                    int idr;
                    String tipoUsuario;
                    int idGfk;
                    if (usuario != null) {
                        idr = usuario.getIdr();
                        idGfk = usuario.getIdGfk();
                        tipoUsuario = usuario.getTipoUsuario();
                    } else {
                        idr = -1;
                        tipoUsuario = "";
                        idGfk = -1;
                    }

                    String version = "Desc";
                    try {
                        version = getPackageManager().getPackageInfo(
                                getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("Version", "No se puede obtener la version");
                    }

                    Utilidades utilidades = new Utilidades();
                    String identificador = utilidades.generarIdUnico(getApplicationContext(),Integer.toString(idGfk));
                    String dispositivo = utilidades.getDeviceInfo();

                    // The constructor arguments are positional. idGfk goes into the pid slot and
                    // the shop name into the gfkid slot as well as TxtValoracion. Empty idbusq,
                    // params and timestamp are passed for shop entries.
                    new SincEESS(idr, uriServidor, tipoUsuario, idGfk,
                            "android" + version, identificador, dispositivo,
                            valoracion, popup, valoracion, popup2, llBusqueda,
                            enc, "", "","").execute();

                }
            });

            final String popupDel = decripValoracion[2];
            final String popupDel2 = decripValoracion[3];
            btnEliminar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete dialog joins popupDel, a space, the shop name and popupDel2. When
                    // there is no stored text it asks the built-in question instead.
                    AlertDialog alert = new AlertDialog.Builder(OffEncuestasOld.this)
                            .create();
                    if (popupDel.length() > 0)
                        alert.setMessage(popupDel + " " + valoracion + popupDel2);
                    else
                        alert.setMessage("¿Estás seguro de que deseas eliminar el establecimiento de "
                                + valoracion + "?");

                    alert.setButton("Aceptar", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On Aceptar the row is updated through updateBValoracion, the entry's
                            // form name is removed from the cached list, and the table is redrawn.
                            // The writable database is closed only after the redraw.
                            ManejadorBdCodec codec = new ManejadorBdCodec(
                                    OffEncuestasOld.this, nombreBD, null, 1);
                            SQLiteDatabase writableDatabase = codec.getWritableDatabase();
                            codec.updateBValoracion(writableDatabase,
                                   enc.getFormName() , Integer.valueOf(idusu));
                            if (busquedas.containsKey(enc.getId())) {
                                ArrayList<String> busq = busquedas.get(enc.getId());
                                busq.remove(enc.getFormName());

                                busquedas.put(enc.getId(), busq);

                            } else {
                                ArrayList<String> busq = new ArrayList<String>();
                                busquedas.put(enc.getId(), busq);
                            }

                            mostrarBusquedasCompras(enc);

                            codec.cerrarBasedatos(writableDatabase);
                        }
                    });
                    alert.setButton2(getText(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alert.cancel();
                                }
                            });
                    alert.show();
                }
            });

            // Each row holds the shop name, then the rate image, then the delete image, in that
            // order.
            tableRow.addView(txtEstacion);
            tableRow.addView(btnValorar);
            tableRow.addView(btnEliminar);
            busquedasLayout.addView(tableRow);

        }
    }

    // Mostrar las búsquedas que se tienen almacenadas
    void mostrarBusquedas(final Encuesta enc) {

        //Busco el layout para insertar las búsquedas debajo de este
        final LinearLayout llEstaciones = (LinearLayout) llEstablecimientos.findViewWithTag("ll"+enc.getFormName());
        // Redraws the saved-search table of an individual entry's block. For each cached dato it
        // reads the alias from bvaloraciones and the name, params and timestamp from
        // busquedascodec, then builds a row with rate and delete buttons. It finishes by showing
        // the add link and the table.
        final TableLayout busquedasLayout = (TableLayout) llEstaciones.findViewById(R.id.llDesplegar);
        final TextView txtAddCompra = (TextView) llEstaciones.findViewById(R.id.txt_add_estacion);
        final LinearLayout llBusqueda = (LinearLayout) llEstaciones.findViewById(R.id.llBusqueda);

        // Eliminamos todas las filas menos la primera
        if (busquedasLayout.getChildCount() > 1) {
            busquedasLayout.removeViews(1,
                    busquedasLayout.getChildCount() - 1);
        }

        final TextView ayudaEstudio = (TextView) llEstaciones.findViewById(R.id.ayuda_estudio);
        // The add link is shown on every redraw, so opening a block through desplegar or the title
        // listener always offers adding.
        txtAddCompra.setVisibility(TextView.VISIBLE);
        // Obtenemos los textos de los avisos
        String[] argsValorar2 = new String[] { Integer
                .toString(enc.getId()) };

        ManejadorBdCodec = new ManejadorBdCodec(OffEncuestasOld.this,
                nombreBD, null, 1);
        db = ManejadorBdCodec.getReadableDatabase();

        // Empty defaults are kept when the entry has no text row; the delete dialog then uses its
        // built-in question.
        String[] decripValoracion = new String[] { "", "", "", "" };

        Cursor cursorDescrip = db
                .rawQuery(
                        "select txtpopup, txtpopup2, txtpopupdel, txtpopupdel2 from textosBusquedasCodec where idpub=?",
                        argsValorar2);

        if (cursorDescrip.moveToFirst()) {
            while (true) {

                decripValoracion[0] = cursorDescrip.getString(0);
                decripValoracion[1] = cursorDescrip.getString(1);
                decripValoracion[2] = cursorDescrip.getString(2);
                decripValoracion[3] = cursorDescrip.getString(3);

                if (!cursorDescrip.moveToNext())
                    break;
            }
        }

        cursorDescrip.close();

        ManejadorBdCodec.cerrarBasedatos(db);

        // Obtenemos las búsquedas para la encuesta
        ArrayList<String> lista = busquedas.get(enc.getId());
        if (lista == null)
            lista = new ArrayList<String>();

        // Each cached value is a busquedascodec dato saved in bvaloraciones. The loop reads it
        // back against both tables.
        for (final String valoracionchar : lista) {

            // Obtenemos el alias y la valoración de la búsqueda
            String[] argsValorar = new String[] { valoracionchar,
                    Integer.toString(enc.getId()) };

            String alias = "";
            ManejadorBdCodec = new ManejadorBdCodec(OffEncuestasOld.this,
                    nombreBD, null, 1);
            db = ManejadorBdCodec.getReadableDatabase();

            String sqlAlias = "select alias from bvaloraciones where idbusqueda=? and idpublicacion=? and idusuario="+idusu;

            Cursor cursorAlias = db.rawQuery(sqlAlias, argsValorar);

            if (cursorAlias.moveToFirst()) {
                while (true) {

                    alias = cursorAlias.getString(0);

                    if (!cursorAlias.moveToNext())
                        break;
                }
            }

            cursorAlias.close();

            ManejadorBdCodec.cerrarBasedatos(db);

            ManejadorBdCodec = new ManejadorBdCodec(OffEncuestasOld.this,
                    nombreBD, null, 1);
            db = ManejadorBdCodec.getReadableDatabase();

            String valoracion = "", params = "", timestamp = "";

            // Reads the upper-cased name, params and timestamp of the saved search, but only from
            // active rows; the last matching row wins.
            Cursor cursor = db
                    .rawQuery(
                            "select upper(filtro3), params, timestamp from busquedascodec where dato=? and idpub=?  and estado <> 0 and dato <> -1 ",
                            argsValorar);

            if (cursor.moveToFirst()) {
                while (true) {

                    valoracion = cursor.getString(0);
                    params = cursor.getString(1);
                    timestamp = cursor.getString(2);

                    if (!cursor.moveToNext())
                        break;
                }
            }

            cursor.close();

            ManejadorBdCodec.cerrarBasedatos(db);

            TableRow tableRow = new TableRow(this);

            TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.MATCH_PARENT, 1.0f);

            tableRow.setLayoutParams(tableRowParams);

            TextView txtEstacion = new TextView(this);
            // Mostramos en el cuadro el alias o el nombre de búsqueda y
            // creo las imágenes para valoración y eliminación
            if (valoracion.equalsIgnoreCase(""))
                continue;

            // A non-empty alias is put in front of the name. Example: alias "Casa" and name
            // "MERCADO" show "Casa - MERCADO".
            if (alias != null && alias.length() > 0)
                valoracion = alias + " - " + valoracion;

            txtEstacion.setText(valoracion);
            txtEstacion
                    .setTextAppearance(OffEncuestasOld.this, R.style.txtEntradaTabla);

            ImageView btnValorar = new ImageView(this);

            btnValorar.setImageResource(R.drawable.valorar_estudio);

            ImageView btnEliminar = new ImageView(this);
            btnEliminar.setImageResource(R.drawable.eliminar_estudio);

            //Añadir variables finales
            final String popup = decripValoracion[0];
            // Final copies so the listeners below capture this row's values and not the loop
            // variables.
            final String valoracion2 = valoracion;
            final String popup2 = decripValoracion[1];

            final String paramsFinal = params;
            final String timestampFinal = timestamp;

            btnValorar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ManejadorBdCodec = new ManejadorBdCodec(getApplicationContext(),
                            nombreBD, null, 1);
                    db = ManejadorBdCodec.getReadableDatabase();

                    UsuarioAccesoBD usuarioAccesoBD = new UsuarioAccesoBD();
                    Usuario usuario = usuarioAccesoBD.findUsuarioActivo(db, "1");
                    ManejadorBdCodec.cerrarBasedatos(db);
                    int idr;
                    String tipoUsuario;
                    int idGfk;
                    if (usuario != null) {
                        idr = usuario.getIdr();
                        idGfk = usuario.getIdGfk();
                        tipoUsuario = usuario.getTipoUsuario();
                    } else {
                        idr = -1;
                        tipoUsuario = "";
                        idGfk = -1;
                    }

                    String version = "Desc";
                    try {
                        version = getPackageManager().getPackageInfo(
                                getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("Version", "No se puede obtener la version");
                    }

                    Utilidades utilidades = new Utilidades();
                    String identificador = utilidades.generarIdUnico(getApplicationContext(),Integer.toString(idGfk));
                    String dispositivo = utilidades.getDeviceInfo();

                    // Unlike the shared block, this passes the saved dato as idbusq, along with
                    // the row's params and timestamp. SincEESS sends the timestamp to the server
                    // and forwards idbusq and params to FlujoCodec.
                    new SincEESS(idr, uriServidor, tipoUsuario, idGfk,
                            "android" + version, identificador, dispositivo,
                            valoracionchar, popup, valoracion2, popup2, llBusqueda,
                            enc, valoracionchar, paramsFinal, timestampFinal).execute();
                }
            });

            final String popupDel = decripValoracion[2];
            final String popupDel2 = decripValoracion[3];
            btnEliminar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alert = new AlertDialog.Builder(OffEncuestasOld.this)
                            .create();
                    // Here popupDel, the name and popupDel2 are joined without a separating space,
                    // unlike the shared block's dialog.
                    if (popupDel.length() > 0)
                        alert.setMessage(popupDel + valoracion2 + popupDel2);
                    else
                        alert.setMessage("¿Estás seguro de que deseas eliminar el establecimiento de "
                                + valoracion2 + "?");

                    alert.setButton("Aceptar", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ManejadorBdCodec codec = new ManejadorBdCodec(
                                    OffEncuestasOld.this, nombreBD, null, 1);
                            SQLiteDatabase writableDatabase = codec.getWritableDatabase();
                            // argsValorar[0] is this row's dato. It is passed to updateBValoracion
                            // and removed from the cached list before the table is redrawn.
                            codec.updateBValoracion(writableDatabase,
                                    argsValorar[0], Integer.valueOf(idusu));
                            if (busquedas.containsKey(enc.getId())) {
                                ArrayList<String> busq = busquedas.get(enc.getId());
                                busq.remove(argsValorar[0]);

                                busquedas.put(enc.getId(), busq);

                            } else {
                                ArrayList<String> busq = new ArrayList<String>();
                                busq.remove(argsValorar[0]);

                                busquedas.put(enc.getId(), busq);
                            }

                            mostrarBusquedas(enc);

                            codec.cerrarBasedatos(writableDatabase);
                        }
                    });
                    alert.setButton2(getText(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    alert.cancel();
                                }
                            });
                    alert.show();
                }
            });

            tableRow.addView(txtEstacion);
            tableRow.addView(btnValorar);
            tableRow.addView(btnEliminar);

            busquedasLayout.addView(tableRow);

        }

        // Makes the table visible even when it holds only its first row.
        busquedasLayout.setVisibility(TableLayout.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 2 from an activity launched with request code 2 closes this screen; the
        // request code is not checked. For any other result code the screen is rebuilt by
        // onResume.
        if (resultCode == 2) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(tag, "onOptionsItemSelected:" + item.getItemId());
        // Home, meaning the action-bar up arrow, behaves like the back button; the call still
        // continues to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(tag, "onOptionsItemSelected:Home");
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes one saved search from the server before it is rated. onPreExecute shows a progress
     * dialog that cannot be cancelled. doInBackground runs the XML request off the main thread.
     * onPostExecute replaces the local busquedascodec row, then either asks to start FlujoCodec or
     * reports that the establishment is disabled.
     */
    public class SincEESS extends AsyncTask<Void, Void, Void> {

        private TextView text;
        private ProgressBar pb;
        /**
         * This is the progress dialog. The question dialogs in onPostExecute are separate local
         * variables that hide this name, so their buttons reach this one through
         * SincEESS.this.alert.
         */
        private AlertDialog alert = new AlertDialog.Builder(
                OffEncuestasOld.this).create();
        private View v;
        private Button boton;
        /**
         * Stays null when the parser throws, and onPostExecute then skips the database update.
         */
        private Busquedas busq = null;

        private int idusuario;
        private String url;
        String tipousuario;
        private int pid;
        private String version;
        private String iddisp;
        private String disp;
        private String gfkid;

        private String txtpopupFinal;
        private String TxtValoracion;
        private String txtpopup2Final;
        private LinearLayout llBusqueda;
        private Encuesta enc;
        private String idbusq;
        private String paramsFinal;
        private String timestamp;

        /**
         * Only stores the arguments. Callers pass them by position, and some slots receive values
         * other than their names suggest.
         */
        public SincEESS(int idusuario, String url, String tipousuario,
                        int pid, String version, String iddisp2, String disp2,
                        String gfkid, String txtpopupFinal, String TxtValoracion,
                        String txtpopup2Final2, LinearLayout llBusqueda,
                        Encuesta enc, String idbusq, String paramsFinal, String timestamp) {
            super();
            this.idusuario = idusuario;
            this.url = url;
            this.tipousuario = tipousuario;
            this.pid = pid;
            this.version = version;
            this.iddisp = iddisp2;
            this.disp = disp2;
            this.gfkid = gfkid;
            this.txtpopupFinal = txtpopupFinal;
            this.TxtValoracion = TxtValoracion;
            this.txtpopup2Final = txtpopup2Final2;
            this.llBusqueda = llBusqueda;
            this.enc = enc;
            this.idbusq = idbusq;
            this.paramsFinal = paramsFinal;
            this.timestamp = timestamp;
        }

        @Override
        protected void onPreExecute() {

            LayoutInflater inflater = getLayoutInflater();
            // The popup layout supplies the message text, the progress bar and a button that is
            // hidden while loading.
            v = inflater.inflate(R.layout.popupupdown, null);

            // Tomamos campos de texto y barra
            alert.setView(v);
            alert.setInverseBackgroundForced(true);
            alert.setIcon(R.drawable.icon);
            alert.setTitle(az.plainpie.R.string.app_name);
            // Not cancellable, so the user cannot dismiss it before onPostExecute closes it.
            alert.setCancelable(false);

            text = (TextView) v.findViewById(R.id.TextView01);
            text.setText(R.string.popup_actualizando_datos);
            TextView tv = (TextView) v.findViewById(R.id.percentProgress);

            pb = (ProgressBar) v.findViewById(R.id.progressBar1);
            pb.setVisibility(ProgressBar.VISIBLE);

            boton = (Button) v.findViewById(R.id.Button01);
            boton.setVisibility(LinearLayout.GONE);

            alert.show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Obtener datos de sincronizacion establecimiento
            try {
                // The network request and parsing happen here, off the main thread; the result is
                // handed to onPostExecute through the busq field.
                Parser_Pasarela_Codec procesarXML = new Parser_Pasarela_Codec(OffEncuestasOld.this);
                this.busq = procesarXML.parser_sinc_eess(idusuario, url,
                        tipousuario, pid, version, iddisp, disp,
                        gfkid, timestamp);
            } catch (ParserConfigurationException e) {

                // Parser failures are only printed. busq stays null, and the user is still asked
                // to rate using the texts passed in.
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Defaults to true, so when there is no response the question dialog is shown.
            boolean estado = true;

            // Insertar o eliminar los datos recibidos en la bd
            if (busq != null) {

                // A non-empty dato means the server returned the establishment. Local rows for
                // this ider with that dato are deleted and the fresh copy is inserted, so the list
                // holds a single up-to-date row.
                if (busq.getDato().length() > 0) {
                    // Borrar los que se borran en el servidor
                    ManejadorBdCodec = new ManejadorBdCodec(
                            getApplicationContext(), nombreBD, null, 1);
                    db = ManejadorBdCodec.getWritableDatabase();
                    ManejadorBdCodec.borrarBusquedasIn(db, enc.getIder(),
                            busq.getDato());
                    ManejadorBdCodec.insertarBusqueda(db, busq, enc.getId(),
                            enc.getIder(), enc.getIdpuber());
                    ManejadorBdCodec.cerrarBasedatos(db);
                    // The dialog and intent then use the server's name and params instead of the
                    // ones passed in.
                    TxtValoracion = busq.getFiltro3();
                    // An estado of "0" marks the establishment as disabled. Any other value,
                    // including "", allows rating.
                    estado = !busq.getEstado().equalsIgnoreCase("0");
                    paramsFinal = busq.getParams();


                }
            }

            // The progress dialog is closed before either result dialog appears.
            alert.dismiss();
            if (estado) {
                AlertDialog alert = new AlertDialog.Builder(OffEncuestasOld.this).create();
                if (txtpopupFinal.length() > 0)
                    alert.setMessage(txtpopupFinal + " " + TxtValoracion + txtpopup2Final);
                else
                    alert.setMessage("¿Deseas valorar el establecimiento de " + TxtValoracion + "?");
                // Aceptar closes the entry's form, clears its hm2 mark and opens FlujoCodec with
                // the saved search id and params. Request code 2 lets onActivityResult finish this
                // screen when FlujoCodec returns result code 2.
                alert.setButton("Aceptar", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        hm2.remove(enc.getId());

                        llBusqueda.setVisibility(View.GONE);
                        Intent intent = new Intent(OffEncuestasOld.this,
                                FlujoCodec.class);

                        intent.putExtra("id", enc.getId());
                        intent.putExtra("idusu",idusu);
                        Log.d(tag, "Busqueda " + idbusq);
                        intent.putExtra("busqueda", idbusq);
                        intent.putExtra("uriServidor", uriServidor);

                        intent.putExtra("params", paramsFinal);

                        intent.putExtra("completo", "0");

                        startActivityForResult(intent, 2);
                    }
                });
                alert.setButton2(getText(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Cancel closes the progress dialog again and calls onResume
                                // directly, which rebuilds the whole list from the database.
                                SincEESS.this.alert.cancel();
                                onResume();
                            }
                        });
                alert.show();
            } else {
                AlertDialog alert = new AlertDialog.Builder(OffEncuestasOld.this).create();
                // A disabled establishment cannot be rated. After the message the list is rebuilt
                // so the refreshed data is shown.
                alert.setMessage("El establecimiento " + TxtValoracion + " ha sido desactivado y ya no puedes valorarlo.");
                alert.setButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SincEESS.this.alert.cancel();
                        onResume();

                    }
                });
                alert.show();
            }
        }
    }
}
