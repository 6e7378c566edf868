/*
 * Lists the current user's surveys from the local SQLite database as expandable panels and lets
 * the user attach saved searches (establishments or online shops) to them. onCreate reads the user
 * id and server URI from the intent, loads publicacion rows, then builds one panel per survey of
 * tipo 1, 11 or 13 and one shared panel for all tipo 12 surveys. Tapping a title expands its panel
 * and collapses any other marked open, using the shared hm and hm2 maps, while the busquedas map
 * caches per-survey search ids that the row builders redraw. A row's rate button runs SincEESS to
 * refresh that search from the server before opening FlujoCodec, and onResume separately decides
 * from stored timestamps whether to start UpDownCodec.
 */
package es.zentevia.listadoE;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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

public class OffEncuestas extends AppCompatActivity {
	/**
	 * Database name handed to every ManejadorBdCodec created here; each access builds a new helper
	 * with it, opens db and closes it through cerrarBasedatos before moving on.
	 */
	private static final String nombreBD = "enquest";
	/**
	 * Reassigned before each database access, including from click listeners and SincEESS,
	 * together with the db field; every block that opens db from it closes db again before
	 * returning.
	 */
	private ManejadorBdCodec ManejadorBdCodec;
	// las encuestas se almacenan en un ArrayList de Encuesta, el objeto Encuesta es cada uno de los campos y el modo de
	// mostrarlos.
	String tag = OffEncuestas.class.getName();
	/**
	 * Surveys of the current user in the query's descending name order; stays the empty list set
	 * in onCreate when the query finds nothing, and the collapse loops walk it to find panels
	 * marked open.
	 */
	private ArrayList<Encuesta> encuestas = null;
	/**
	 * Tipo 12 surveys in the order met. Index 0 names the shared purchases panel, and spinner
	 * position p maps to index p - 1 because position 0 of the shop spinner holds the prompt.
	 */
	private ArrayList<Encuesta> encuestasCompra = new ArrayList<>();
	Spinner spinnerCompras;
	Button addCompra;
	LinearLayout llEstablecimientos, llCompras, llEncuestaCompra;
	/**
	 * Keys are survey ids; only presence is checked, and every put stores true.
	 */
	HashMap<Integer, Boolean> hm = new HashMap<>(); // Hashmap para saber que pestaña esta abierta o cerrada
	/**
	 * Presence of a survey id means the add-search form under that panel is showing.
	 */
	HashMap<Integer, Boolean> hm2 = new HashMap<>(); // Hashmap para saber que búsqueda esta abierta o cerrada
	Boolean desplegado = false;
	// cada encuesta se ha creado por un usuario con una id que me permitirá mostrarle solo sus encuestas.
	String idusu, uriServidor;
	// me almaceno la base de datos de trabajo
	private SQLiteDatabase db;
	/**
	 * Cache of saved search ids per survey id, filled from bvaloraciones when a panel first opens
	 * and appended after each successful insert; mostrarBusquedas and mostrarBusquedasCompras draw
	 * one row per entry.
	 */
	private HashMap<Integer, ArrayList<String>> busquedas = new HashMap<>();
	float textSize = (float) 10.0;

	/**
	 * Expects string extras idusu and uriServidor: idusu filters the publicacion query and is
	 * stored with each new search, and uriServidor is passed on to every activity and server call
	 * started here. Loading must finish before mostrarEncuestas, which only reads the in-memory
	 * list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bestablecimientos);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show the Up button in the action bar.
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		Utilidades.changeToolbarFont(toolbar, this, "fonts/insightdisplaylight.ttf");
		llEstablecimientos = findViewById(R.id.llEstablecimientos);

		idusu = getIntent().getStringExtra("idusu");
		uriServidor = getIntent().getStringExtra("uriServidor");
		// Starts with an empty list so mostrarEncuestas builds nothing when the query returns no
		// rows or fails.
		encuestas = new ArrayList<>();
		inicializarEncuestas();
		mostrarEncuestas();
	}

	/**
	 * Decides whether to start UpDownCodec with actualizar=true. Both stored timestamps default to
	 * "0" and are compared as longs in whatever units getCurrentTimestamp returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		llEstablecimientos = findViewById(R.id.llEstablecimientos);
		Utilidades utilidades = new Utilidades();

		SharedPreferences getPrefs = getSharedPreferences("configuracion", 0);
		String ultimaactconred = getPrefs.getString("ultimaactconred", "0");
		String ultimaactsinred = getPrefs.getString("ultimaactsinred", "0");
		SharedPreferences.Editor editor = getPrefs.edit();

		String currentTimeStamp = utilidades.getCurrentTimestamp();
		Log.d(tag, "Actualizacion sin red time " + (Long.parseLong(currentTimeStamp) - Long.parseLong(ultimaactsinred)) + " current " + currentTimeStamp + " sinred " + ultimaactsinred);
		Log.d(tag, "Actualizacion con red time " + (Long.parseLong(currentTimeStamp) - Long.parseLong(ultimaactconred)) + " current " + currentTimeStamp + " sinred " + ultimaactconred);
		// First branch: an attempt without network was recorded, it is newer than the last
		// networked update, and at least 500000 units have passed since it. E.g. sinred=1000,
		// conred=500, current=501000 gives 501000 - 1000 = 500000, so the update is tried again;
		// with current=1100 the gap is only 100 and control falls to the second test, where 1100 -
		// 500 = 600 is below 7200000, so nothing happens.
		if (Long.parseLong(ultimaactsinred) != 0 && Long.parseLong(ultimaactconred) < Long.parseLong(ultimaactsinred) && Long.parseLong(currentTimeStamp) - Long.parseLong(ultimaactsinred) >= 500000) {
			if (utilidades.isNetworkAvailable(getApplicationContext())) {
				Intent i = new Intent(this, UpDownCodec.class);
				i.putExtra("uri", uriServidor);
				i.putExtra("actualizar", true);
				startActivity(i);
			} else {

				// Without network only the offline timestamp moves forward, so the 500000 wait
				// restarts from now; ultimaactconred is not written by this activity.
				editor.putString("ultimaactsinred", currentTimeStamp);
				editor.commit();
			}
		} else if ((Long.parseLong(currentTimeStamp) - Long.parseLong(ultimaactconred) >= 7200000)) {
			if (utilidades.isNetworkAvailable(getApplicationContext())) {
				Intent i = new Intent(this, UpDownCodec.class);
				i.putExtra("uri", uriServidor);
				i.putExtra("actualizar", true);
				startActivity(i);
			} else {
				editor.putString("ultimaactsinred", currentTimeStamp);
				editor.commit();
			}
		}
	}

	/*
	 * Este método es el que se encarga de recuperar las encuestas almacenadas en la base de datos en ejecución
	 */
	private void inicializarEncuestas() {

		try {
			Cursor c;
			// Columns are read back by position below, so the select list order id, name, ider,
			// tipo, ayuda, activa must stay as written.
			ManejadorBdCodec = new ManejadorBdCodec(this, nombreBD, null, 1);
			db = ManejadorBdCodec.getReadableDatabase();
			String q1 = "select id, name, ider, tipo, ayuda, activa from publicacion where idusu=? order by name desc;";
			c = db.rawQuery(q1, new String[] { idusu });

			if (c.moveToFirst()) {
				// A fresh list is made only once a first row exists; an error partway through the
				// loop leaves the rows already added.
				encuestas = new ArrayList<>();
				do {
					Encuesta enc = new Encuesta();
					enc.setId(c.getInt(0));
					enc.setFormName(c.getString(1));
					enc.setIder(c.getInt(2));
					enc.setTipo(c.getInt(3));
					enc.setTextoAyuda(c.getString(4));
					enc.setActiva(c.getInt(5));
					encuestas.add(enc);
				} while (c.moveToNext());
			}
			c.close();
			ManejadorBdCodec.cerrarBasedatos(db);

		} catch (SQLiteFullException ex) {
			// Each failure is logged and the connection closed; the activity carries on with
			// whatever surveys were loaded.
			Log.d(tag, "Bd llena," + ex);
			ManejadorBdCodec.cerrarBasedatos(db);
		} catch (SQLiteDiskIOException ex) {
			Log.d(tag, "Error acceso I/O a bd," + ex);
			ManejadorBdCodec.cerrarBasedatos(db);
		} catch (SQLiteConstraintException ex) {
			Log.d(tag, "Error constraint en bd," + ex);
			ManejadorBdCodec.cerrarBasedatos(db);
		} catch (SQLiteDatabaseCorruptException ex) {
			Log.d(tag, "Bd corupta," + ex);
			ManejadorBdCodec.cerrarBasedatos(db);
		} catch (SQLException ex) {
			Log.d(tag, "Error bd generico," + ex);
			ManejadorBdCodec.cerrarBasedatos(db);
		} catch (Exception e) {
			ManejadorBdCodec.cerrarBasedatos(db);
			Log.e("BACKGROUND_PROC", e.getMessage());
		}
	}

	/**
	 * Builds the single shared panel for all tipo 12 surveys, tagged from the first one's name,
	 * with a shop spinner and an Añadir button placed in its search area. Called only from
	 * mostrarEncuestas once at least one tipo 12 survey was found, so encuestasCompra.get(0)
	 * exists; the spinner's adapter is set by the caller afterwards.
	 */
	private void inicializarCompras() {
		Log.d("inicializarCompras", "inicializarCompras");
		spinnerCompras = new Spinner(this);

		spinnerCompras.setBackgroundResource(R.drawable.spinner_mini_selector);
		// Asignamos parámetros al spinner: el ancho llena el padre y el alto es de 50
		spinnerCompras.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50));
		// Spinner and button start hidden; the plus icon shows and hides them together with the
		// search area.
		spinnerCompras.setVisibility(View.GONE);

		addCompra = new Button(this);
		addCompra.setText("Añadir");
		addCompra.setBackgroundResource(R.drawable.perfil);
		addCompra.setVisibility(View.GONE);

		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout llEstaciones = (LinearLayout) mLayoutInflater.inflate(R.layout.desplegar, null);

		// The panel, its tags and its hm and hm2 marks all use the first purchases survey, while
		// the spinner chooses among all of them.
		final Encuesta enc = encuestasCompra.get(0);
		// The "ll" + name tag is how desplegarCompras and mostrarBusquedasCompras find this panel
		// again.
		llEstaciones.setTag("ll" + enc.getFormName());

		LinearLayout ll2 = new LinearLayout(this);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		                                                             LinearLayout.LayoutParams.WRAP_CONTENT);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int seisDp = (int) (6 * metrics.density); // pixeles en 6 dp
		lp.setMargins(seisDp, seisDp, seisDp, seisDp); // izquierda, arriba, derecha, abajo
		ll2.setLayoutParams(lp); // ll2 donde se almacena el textview título de la encuesta y el estado
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.7);

		TextView genericText = new TextView(this);
		genericText.setTextAppearance(this, R.style.txtListadoEstablecimientos);
		genericText.setBackgroundColor(getResources().getColor(R.color.orange));
		genericText.setText("Mis compras Online");
		// The title carries the bare form name as tag so it can be found inside the panel, which
		// itself carries the "ll" prefix.
		genericText.setTag(enc.getFormName());
		genericText.setLayoutParams(params2);
		genericText.setPadding(seisDp, seisDp, seisDp, seisDp);

		TextView Estado = new TextView(this);
		Estado.setTextAppearance(this, R.style.estadoActivo);
		Estado.setBackgroundColor(getResources().getColor(R.color.orange));
		Estado.setPadding(seisDp, seisDp, seisDp, seisDp);
		Estado.setText("¡Activo!");
		Estado.setTag("estadoMisComprasOnline");
		// First tap goes through desplegarCompras, which loads stored searches and then installs
		// its own title listener in place of this one.
		genericText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				desplegarCompras();
			}
		});
		ll2.addView(genericText);
		ll2.addView(Estado);

		TextView ayudaComp = llEstaciones.findViewById(R.id.ayuda_estudio);
		// The help string resource is rendered as HTML markup.
		ayudaComp.setText(Html.fromHtml(getText(R.string.busqueda_texto_ayuda_compras).toString()));

		// Title row goes in at index 0 so it sits above the inflated desplegar content.
		llEstaciones.addView(ll2, 0);
		LinearLayout llBusqueda = llEstaciones.findViewById(R.id.llBusqueda);

		addCompra.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Matching the prompt text added at position 0 by mostrarEncuestas rejects an add
				// without a chosen shop.
				if (((String) spinnerCompras.getSelectedItem()).equalsIgnoreCase("Seleccione una tienda online")) {
					Toast.makeText(OffEncuestas.this, "Debe seleccionar una tienda online", Toast.LENGTH_LONG).show();
				} else {
					// Spinner positions are one ahead of encuestasCompra: position 2 selects
					// encuestasCompra.get(1).
					Encuesta enc = encuestasCompra.get(spinnerCompras.getSelectedItemPosition() - 1);
					TableLayout tl = llEstaciones.findViewById(R.id.llDesplegar);
					TableRow tbrow = new TableRow(OffEncuestas.this);
					TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT, 1.0f);
					tbrow.setLayoutParams(params);
					OffEncuestas.this.ManejadorBdCodec = new ManejadorBdCodec(OffEncuestas.this, nombreBD, null, 1);
					db = ManejadorBdCodec.getWritableDatabase();
					// The chosen shop name is stored as the search id under the chosen survey's
					// id, with an empty alias and the current user id; the returned code picks the
					// feedback below.
					int resultado = OffEncuestas.this.ManejadorBdCodec.insertarBValoracion(db, enc.getId(), (String) spinnerCompras.getSelectedItem(), "", idusu);
					ManejadorBdCodec.cerrarBasedatos(db);
					// Code 0 is handled as success: the name is cached under that survey id, the
					// rows are redrawn and the add form is closed.
					if (resultado == 0) {
						Log.d("Insertar", "Insertar");

						ArrayList<String> busqs;
						if (busquedas.containsKey(enc.getId())) {
							busqs = busquedas.get(enc.getId());
							busqs.add((String) spinnerCompras.getSelectedItem());
							busquedas.put(enc.getId(), busqs);
						} else {
							busqs = new ArrayList<>();
							busqs.add((String) spinnerCompras.getSelectedItem());
							busquedas.put(enc.getId(), busqs);
						}
						// Rows are drawn into the shared panel from the cache entry of this enc's
						// id.
						mostrarBusquedasCompras(enc);
						hm2.remove(enc.getId());
						llBusqueda.setVisibility(View.GONE);
					} else if (resultado == 1) {
						Toast.makeText(OffEncuestas.this, R.string.busqueda_duplicado, Toast.LENGTH_LONG).show();
					} else if (resultado == 2) {
						Toast.makeText(OffEncuestas.this, R.string.busqueda_alias_duplicado, Toast.LENGTH_LONG).show();
					} else if (resultado == 3) {
						Toast.makeText(OffEncuestas.this, R.string.busqueda_es_alias_duplicado, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(OffEncuestas.this, R.string.busqueda_err_insertando, Toast.LENGTH_LONG).show();
					}
				}

			}
		});

		// The spinner and button are appended after whatever children the inflated llBusqueda
		// already holds.
		llBusqueda.addView(spinnerCompras);
		llBusqueda.addView(addCompra);
		ImageView plus = llEstaciones.findViewById(R.id.btn_plus);
		plus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The plus icon toggles the add form, recording it open in hm2 under the first
				// purchases survey's id.
				if (hm2.containsKey(enc.getId())) {
					hm2.remove(enc.getId());
					llBusqueda.setVisibility(View.GONE);
					spinnerCompras.setVisibility(View.GONE);
					addCompra.setVisibility(View.GONE);
				} else {
					hm2.put(enc.getId(), true);
					llBusqueda.setVisibility(View.VISIBLE);
					spinnerCompras.setVisibility(View.VISIBLE);
					addCompra.setVisibility(View.VISIBLE);

				}
			}
		});

		// Index 3 requires llEstablecimientos to hold at least three children already. Because
		// this runs after every survey panel was inserted at the same index, the purchases panel
		// ends up above all of them.
		llEstablecimientos.addView(llEstaciones, 3);
	}

	/**
	 * Handles a tap on the purchases title: appends the first purchases survey's active stored
	 * searches to the cache, toggles the panel's table, help text and add row, and on opening
	 * collapses any other survey panel marked in hm before marking this one and installing a title
	 * listener that handles later taps without reading the database.
	 */
	private void desplegarCompras() {
		final Encuesta enc = encuestasCompra.get(0);

		LinearLayout ll = (LinearLayout) llEstablecimientos.findViewWithTag("ll" + enc.getFormName());
		LinearLayout llB = ll.findViewById(R.id.llDesplegar);

		try {
			Cursor c;
			ManejadorBdCodec = new ManejadorBdCodec(OffEncuestas.this, nombreBD, null, 1);
			db = ManejadorBdCodec.getReadableDatabase();
			// estado=1 limits the read to active stored searches, returned in idbusqueda order.
			String q1 = "select idbusqueda from bvaloraciones where idpublicacion=? and estado=1 order by idbusqueda;";
			String[] p1 = new String[] { Integer.toString(enc.getId()) };
			c = db.rawQuery(q1, p1);

			if (c.moveToFirst()) {
				ArrayList<String> busqs;

				do {
					String onombre = c.getString(0);
					if (busquedas.containsKey(enc.getId())) {
						busqs = busquedas.get(enc.getId());
						busqs.add(onombre);
						busquedas.put(enc.getId(), busqs);
					} else {
						busqs = new ArrayList<>();
						busqs.add(onombre);
						busquedas.put(enc.getId(), busqs);
					}
				} while (c.moveToNext());
			}
			c.close();
			ManejadorBdCodec.cerrarBasedatos(db);

		} catch (SQLiteFullException ex) {
			Log.d(tag, "Bd llena," + ex);
			ManejadorBdCodec.cerrarBasedatos(db);
		} catch (SQLiteDiskIOException ex) {
			Log.d(tag, "Error acceso I/O a bd," + ex);
			ManejadorBdCodec.cerrarBasedatos(db);
		} catch (SQLiteConstraintException ex) {
			Log.d(tag, "Error constraint en bd," + ex);
			ManejadorBdCodec.cerrarBasedatos(db);
		} catch (SQLiteDatabaseCorruptException ex) {
			Log.d(tag, "Bd corupta," + ex);
			ManejadorBdCodec.cerrarBasedatos(db);
		} catch (SQLException ex) {
			Log.d(tag, "Error bd generico," + ex);
			ManejadorBdCodec.cerrarBasedatos(db);
		} catch (Exception e) {
			Log.e("BACKGROUND_PROC", e.getMessage());
		}

		// The current visibility of llDesplegar alone decides the direction; the help text and the
		// add row follow it.
		if (llB.getVisibility() == View.VISIBLE) {
			llB.setVisibility(View.GONE);
			((TextView) ll.findViewById(R.id.ayuda_estudio)).setVisibility(View.GONE);
			((LinearLayout) ll.findViewById(R.id.txt_add_estacion)).setVisibility(View.GONE);

		} else {
			llB.setVisibility(View.VISIBLE);
			((TextView) ll.findViewById(R.id.ayuda_estudio)).setVisibility(View.VISIBLE);
			((LinearLayout) ll.findViewById(R.id.txt_add_estacion)).setVisibility(View.VISIBLE);
		}

		// A present hm mark means this panel was marked open, so only the mark is dropped;
		// otherwise each other marked panel is collapsed and unmarked, and its add-form mark in
		// hm2 cleared, before this one is marked.
		if (hm.containsKey(enc.getId())) {
			hm.remove(enc.getId());
		} else { // cuando pulso en una IComentario cierro todos los demás que pueden estar abiertos y abro el fragmento

			for (int k = 0; k < encuestas.size(); k++) {
				if (hm.containsKey(encuestas.get(k).getId())) {
					hm.remove(encuestas.get(k).getId());
					// Lookup by "ll" + form name relies on names being distinct, as
					// findViewWithTag returns the first match.
					LinearLayout llOEncuesta = (LinearLayout) llEstablecimientos.findViewWithTag("ll" + encuestas.get(k).getFormName());
					LinearLayout llBusqueda = llOEncuesta.findViewById(R.id.llDesplegar);
					llBusqueda.setVisibility(View.GONE);
					LinearLayout ll2 = llOEncuesta;
					((TextView) ll2.findViewById(R.id.ayuda_estudio)).setVisibility(View.GONE);
					((LinearLayout) ll2.findViewById(R.id.txt_add_estacion)).setVisibility(View.GONE);
					((LinearLayout) llOEncuesta.findViewById(R.id.llBusqueda)).setVisibility(View.GONE);
					if (hm2.containsKey(encuestas.get(k).getId())) {
						hm2.remove(encuestas.get(k).getId());
					}

				}

			}
			hm.put(enc.getId(), true);

			LinearLayout l2 = (LinearLayout) llEstablecimientos.findViewWithTag("ll" + enc.getFormName());
			final LinearLayout llBusqueda = l2.findViewById(R.id.llBusqueda);
			final LinearLayout llEstaciones = l2;
			final LinearLayout txtAddEstacion = l2.findViewById(R.id.txt_add_estacion);

			mostrarBusquedasCompras(enc);
			TextView txt = l2.findViewWithTag(enc.getFormName());
			// Replaces the listener set in inicializarCompras, so from here on taps toggle by the
			// hm mark and llDesplegar visibility alone.
			txt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d(tag, "Desplegar compras");

					// Marked open: hide the table, help text, add row and search area, then
					// unmark.
					if ((hm.containsKey(enc.getId()))) {

						LinearLayout llOEncuesta = (LinearLayout) llEstaciones.findViewById(R.id.llDesplegar);
						llOEncuesta.setVisibility(View.GONE);
						((TextView) llEstaciones.findViewById(R.id.ayuda_estudio)).setVisibility(View.GONE);

						txtAddEstacion.setVisibility(View.GONE);
						llBusqueda.setVisibility(View.GONE);
						hm.remove(enc.getId());

					} else {

						LinearLayout l2 = (LinearLayout) llEstablecimientos.findViewWithTag("ll" + enc.getFormName());
						LinearLayout llB = l2.findViewById(R.id.llDesplegar);

						if (llB.getVisibility() == View.VISIBLE) {
							llB.setVisibility(View.GONE);
							((TextView) l2.findViewById(R.id.ayuda_estudio)).setVisibility(View.GONE);
							((LinearLayout) l2.findViewById(R.id.txt_add_estacion)).setVisibility(View.GONE);

						} else {
							llB.setVisibility(View.VISIBLE);
							((TextView) l2.findViewById(R.id.ayuda_estudio)).setVisibility(View.VISIBLE);
							((LinearLayout) l2.findViewById(R.id.txt_add_estacion)).setVisibility(View.VISIBLE);
						}
						// Same collapse of other marked panels as on the first open, keeping at
						// most one panel marked in hm.
						for (int k = 0; k < encuestas.size(); k++) {
							if (hm.containsKey(encuestas.get(k).getId())) {
								hm.remove(encuestas.get(k).getId());
								LinearLayout llOEncuesta = (LinearLayout) llEstablecimientos.findViewWithTag("ll" + encuestas.get(k).getFormName());
								((LinearLayout) llOEncuesta.findViewById(R.id.llDesplegar)).setVisibility(View.GONE);
								((TextView) llOEncuesta.findViewById(R.id.ayuda_estudio)).setVisibility(View.GONE);

								((LinearLayout) llOEncuesta.findViewById(R.id.txt_add_estacion)).setVisibility(View.GONE);
								((LinearLayout) llOEncuesta.findViewById(R.id.llBusqueda)).setVisibility(View.GONE);
								if (hm2.containsKey(encuestas.get(k).getId())) {
									hm2.remove(encuestas.get(k).getId());
								}

							}
						}
						hm.put(enc.getId(), true);
						mostrarBusquedasCompras(enc);
					}
				}
			});

		}
	}

	/**
	 * Builds the visible list: one inflated panel with title and status per survey of tipo 1, 11
	 * or 13, while tipo 12 surveys are collected for the shared purchases panel; other tipos get
	 * no view.
	 */
	private void mostrarEncuestas() {
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Iterator<Encuesta> it = encuestas.iterator();

		List<String> lista = new ArrayList<>();

		while (it.hasNext()) { // recorro todas las encuestas que tiene el usuario

			Encuesta enc = it.next();
			this.ManejadorBdCodec = new ManejadorBdCodec(this, nombreBD, null, 1);
			db = ManejadorBdCodec.getReadableDatabase();
			String q1 = "select ddtipoe from catalogos where idp=? and pagina = 1";
			String[] p1 = new String[] { Integer.toString(enc.getId()) };
			ManejadorBdCodec.listaResultados(db, p1, q1);
			ManejadorBdCodec.cerrarBasedatos(db);
			// These three tipos get a panel here; desplegar decides by tipo what a tap on the
			// title opens.
			if (enc.getTipo() == 11 || enc.getTipo() == 1 || enc.getTipo() == 13) {
				this.ManejadorBdCodec = new ManejadorBdCodec(this, nombreBD, null, 1);
				db = ManejadorBdCodec.getReadableDatabase();
				// Only the last txtanyadir row survives the loop; with no row, or an empty text,
				// the layout's own tooltip text stays.
				String q2 = "select txtanyadir from textosBusquedasCodec where idpub=?";
				String[] p2 = new String[] { Integer.toString(enc.getId()) };
				Cursor c = db.rawQuery(q2, p2);
				String txTanyadir = "";
				if (c.moveToFirst()) {
					do {
						txTanyadir = c.getString(0);
					} while (c.moveToNext());
				}
				c.close();
				ManejadorBdCodec.cerrarBasedatos(db);

				LinearLayout llEstaciones = (LinearLayout) mLayoutInflater.inflate(R.layout.desplegar, null);
				// The "ll" + name tag is how every later method finds this panel again.
				llEstaciones.setTag("ll" + enc.getFormName());
				TextView textTPanyadir = llEstaciones.findViewById(R.id.txt_tooltip);
				if (txTanyadir.length() > 0) {
					textTPanyadir.setText(txTanyadir);
				}

				LinearLayout ll2 = new LinearLayout(this);
				ll2.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				                                                             LinearLayout.LayoutParams.WRAP_CONTENT);
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int seisDp = (int) (6 * metrics.density); // number of pixels in 6DP
				lp.setMargins(seisDp, seisDp, seisDp, seisDp); // L, T, R, B ---left,top,right,bottom coordinates of the margins
				ll2.setLayoutParams(lp);

				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
				                                                                  (float) 0.7);

				TextView genericText = new TextView(this);
				genericText.setTextAppearance(this, R.style.txtListadoEstablecimientos);

				genericText.setPadding(seisDp, seisDp, seisDp, seisDp);
				genericText.setBackgroundColor(getResources().getColor(R.color.orange));

				genericText.setText(enc.getFormName()); // en el texto hijo se muestra el nombre de la encuesta
				genericText.setTag(enc.getFormName());
				genericText.setLayoutParams(params2);

				TextView Estado = new TextView(this);
				Estado.setTextAppearance(this, R.style.estadoActivo);
				// activa 1 shows Activo in the active style; any other value switches to the
				// inactive style, and desplegar ignores taps on such surveys.
				if (enc.getActiva() == 1) {
					Estado.setText("Activo");
				} else {
					Estado.setTextAppearance(this, R.style.estadoInactivo);
					Estado.setText("Inactivo");
				}
				Estado.setBackgroundColor(getResources().getColor(R.color.orange));
				Estado.setPadding(seisDp, seisDp, seisDp, seisDp);
				Estado.setTag("estado" + enc.getFormName());
				Log.d(tag, enc.getFormName() + " " + Estado.getText());
				genericText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						desplegar(enc);
					}
				});
				ll2.addView(genericText); // El addview añade en orden los view a mi layout
				ll2.addView(Estado);
				llEstaciones.addView(ll2, 0);
				// Each panel goes in at index 3, pushing earlier ones down; with the query's
				// descending names, Z inserted first and A second leaves A above Z, so panels read
				// in ascending order.
				llEstablecimientos.addView(llEstaciones, 3);
			} else if (enc.getTipo() == 12) {
				Log.d("Sin 23", enc.getFormName());

				lista.add(enc.getFormName());
				encuestasCompra.add(enc);
			}
		}

		// The purchases panel exists only when a tipo 12 survey was found; the prompt is put at
		// position 0 after the names, which is why the add handler subtracts one from the
		// position.
		if (lista.size() > 0) {

			// Must run before setAdapter, since it creates spinnerCompras.
			inicializarCompras();

			lista.add(0, "Seleccione una tienda online");
			// Creamos el adaptador
			ArrayAdapter<String> adapterCompras = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, lista);
			spinnerCompras.setAdapter(adapterCompras);

		}

	}

	/**
	 * Opens a survey when its title is tapped; inactive surveys do nothing. Tipo 11 and 13 expand
	 * inline with a search form, loading the first-page ddtipoe 23 catalog field and the stored
	 * active searches only on the first tap; tipo 1 starts FlujoCodec for a new response with
	 * request code 2.
	 */
	@SuppressWarnings("unlikely-arg-type")
	private void desplegar(final Encuesta enc) {

		this.ManejadorBdCodec = new ManejadorBdCodec(this, nombreBD, null, 1);
		db = ManejadorBdCodec.getReadableDatabase();
		String q1 = "select ddtipoe from catalogos where idp=? and pagina = 1";
		String[] p1 = new String[] { Integer.toString(enc.getId()) };
		ManejadorBdCodec.listaResultados(db, p1, q1);
		ManejadorBdCodec.cerrarBasedatos(db);
		if (enc.getActiva() == 1) {
			// 1ªfase : Si está contraida la desplegamos
			if (enc.getTipo() == 11 || enc.getTipo() == 13) {

				// An empty field list serves as the first-tap check, so the catalog and
				// bvaloraciones reads happen once per Encuesta object.
				if(enc.getFields().size()==0) {

					this.ManejadorBdCodec = new ManejadorBdCodec(this, nombreBD, null, 1);
					db = ManejadorBdCodec.getReadableDatabase();
					// Only the first matching catalog row is read; with no row the field is still
					// added with its defaults, so this block does not run again either.
					String q2 = "select obligatorio,texto,filtro,resultado,dato,id from catalogos where idp=? and pagina = 1 and ddtipoe=23";
					String[] p2 = new String[] { Integer.toString(enc.getId()) };
					Cursor c = db.rawQuery(q2, p2);
					Campos_Encuesta_Codec ef = new Campos_Encuesta_Codec();
					if (c.moveToFirst()) {
						if (c.getInt(0) == 0) {
							ef.setRequired(false);
						} else {
							ef.setRequired(true);
						}
						// Name is the label text with the survey id appended, e.g. label Estación
						// on survey 7 gives Estación7.
						ef.setName(c.getString(1) + Integer.toString(enc.getId()));
						ef.setLabel(c.getString(1));
						ef.setFiltros(c.getString(2));
						ef.setResultado(c.getString(3));
						ef.setDato(c.getString(4));
						ef.setIdcat(c.getString(5));
					}
					c.close();
					ManejadorBdCodec.cerrarBasedatos(db);
					enc.getFields().add(ef);
					try {
						Cursor c2;
						ManejadorBdCodec = new ManejadorBdCodec(OffEncuestas.this, nombreBD, null, 1);
						db = ManejadorBdCodec.getReadableDatabase();
						String q3 = "select idbusqueda from bvaloraciones where idpublicacion=? and estado=1 order by idbusqueda;";
						String[] p3 = new String[] { Integer.toString(enc.getId()) };
						c2 = db.rawQuery(q3, p3);

						if (c2.moveToFirst()) {
							ArrayList<String> busqs;

							do {
								String onombre = c2.getString(0);
								if (busquedas.containsKey(enc.getId())) {
									busqs = busquedas.get(enc.getId());
									busqs.add(onombre);
									busquedas.put(enc.getId(), busqs);
								} else {
									busqs = new ArrayList<>();
									busqs.add(onombre);
									busquedas.put(enc.getId(), busqs);
								}
							} while (c2.moveToNext());
						}
						c2.close();
						ManejadorBdCodec.cerrarBasedatos(db);

					} catch (SQLiteFullException ex) {
						// Errors while reading stored searches are logged and leave the cache with
						// whatever ids were added before.
						Log.d(tag, "Bd llena," + ex);
						ManejadorBdCodec.cerrarBasedatos(db);
					} catch (SQLiteDiskIOException ex) {
						Log.d(tag, "Error acceso I/O a bd," + ex);
						ManejadorBdCodec.cerrarBasedatos(db);
					} catch (SQLiteConstraintException ex) {
						Log.d(tag, "Error constraint en bd," + ex);
						ManejadorBdCodec.cerrarBasedatos(db);
					} catch (SQLiteDatabaseCorruptException ex) {
						Log.d(tag, "Bd corupta," + ex);
						ManejadorBdCodec.cerrarBasedatos(db);
					} catch (SQLException ex) {
						Log.d(tag, "Error bd generico," + ex);
						ManejadorBdCodec.cerrarBasedatos(db);
					} catch (Exception e) {
						Log.e("BACKGROUND_PROC", e.getMessage());
					}
				}

				// If already marked open, only the mark is dropped.
				if (hm.containsKey(enc.getId())) {
					hm.remove(enc.getId());
				} else { // cuando pulso en una IComentario cierro todos los demás que pueden estar abiertos y abro el fragmento

					for (int k = 0; k < encuestas.size(); k++) {
						if (hm.containsKey(encuestas.get(k).getId())) {
							hm.remove(encuestas.get(k).getId());
							LinearLayout llOEncuesta = (LinearLayout) llEstablecimientos.findViewWithTag("ll" + encuestas.get(k).getFormName());
							LinearLayout llB = llOEncuesta.findViewById(R.id.llDesplegar);
							llB.setVisibility(View.GONE);
							((TextView) llOEncuesta.findViewById(R.id.ayuda_estudio)).setVisibility(View.GONE);

							((LinearLayout) llOEncuesta.findViewById(R.id.txt_add_estacion)).setVisibility(View.GONE);
							((LinearLayout) llOEncuesta.findViewById(R.id.llBusqueda)).setVisibility(View.GONE);
							if (hm2.containsKey(encuestas.get(k).getId())) {
								hm2.remove(encuestas.get(k).getId());
							}
						}
					}
					hm.put(enc.getId(), true);

					LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					LinearLayout l2 = (LinearLayout) llEstablecimientos.findViewWithTag("ll" + enc.getFormName());
					final LinearLayout llBusqueda = l2.findViewById(R.id.llBusqueda);

					final LinearLayout llEstaciones = l2;
					// A fresh busqueda layout is inflated and appended to llBusqueda each time
					// this branch runs.
					LinearLayout inflate = (LinearLayout) mLayoutInflater.inflate(R.layout.busqueda, null);
					llBusqueda.addView(inflate);
					final LinearLayout txtAddEstacion = l2.findViewById(R.id.txt_add_estacion);

					ImageView plus = l2.findViewById(R.id.btn_plus);
					// The plus icon toggles the add form: opening reloads it through
					// rellenarComponentes, closing clears the alias box.
					plus.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (hm2.containsKey(enc.getId())) {
								hm2.remove(enc.getId());
								llBusqueda.setVisibility(View.GONE);
								EditText cajaAlias = llBusqueda.findViewById(R.id.cajaAlias);

								cajaAlias.setText("");

							} else {
								hm2.put(enc.getId(), true);
								llBusqueda.setVisibility(View.VISIBLE);
								rellenarComponentes(enc);

							}
						}
					});
					// Draws the saved-search rows before the title listener below takes over later
					// taps.
					mostrarBusquedas(enc);
					TextView txt = l2.findViewWithTag(enc.getFormName());
					// Replaces the listener set in mostrarEncuestas, so later taps toggle here and
					// desplegar is not entered again for this panel.
					txt.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							if ((hm.containsKey(enc.getId()))) {
								Log.d(tag, "Desplegar hm.containsKey(enc.getId())");

								LinearLayout llOEncuesta = (LinearLayout) llEstaciones.findViewById(R.id.llDesplegar);
								llOEncuesta.setVisibility(View.GONE);
								((TextView) llEstaciones.findViewById(R.id.ayuda_estudio)).setVisibility(View.GONE);

								txtAddEstacion.setVisibility(View.GONE);
								llBusqueda.setVisibility(View.GONE);
								EditText cajaAlias = llBusqueda.findViewById(R.id.cajaAlias);

								// Closing also clears the alias so a half-typed alias does not
								// carry over to the next opening.
								cajaAlias.setText("");
								hm.remove(enc.getId());

							} else {
								Log.d(tag, "NOT Desplegar hm.containsKey(enc.getId())");

								for (int k = 0; k < encuestas.size(); k++) {
									if (hm.containsKey(encuestas.get(k).getId())) {
										hm.remove(encuestas.get(k).getId());
										LinearLayout llOEncuesta = (LinearLayout) llEstablecimientos.findViewWithTag("ll" + encuestas.get(k).getFormName());
										((LinearLayout) llOEncuesta.findViewById(R.id.llDesplegar)).setVisibility(View.GONE);
										((TextView) llOEncuesta.findViewById(R.id.ayuda_estudio)).setVisibility(View.GONE);

										((LinearLayout) llOEncuesta.findViewById(R.id.txt_add_estacion)).setVisibility(View.GONE);
										((LinearLayout) llOEncuesta.findViewById(R.id.llBusqueda)).setVisibility(View.GONE);
										if (hm2.containsKey(encuestas.get(k).getId())) {
											hm2.remove(encuestas.get(k).getId());
										}

									}
								}
								hm.put(enc.getId(), true);
								mostrarBusquedas(enc);
							}
						}
					});

				}
			} else if (enc.getTipo() == 1) {
				// busqueda "" and completo "0" are passed; the result arrives in onActivityResult.
				Intent i = new Intent(this, FlujoCodec.class);
				i.putExtra("id", enc.getId());
				i.putExtra("idusu", idusu);
				i.putExtra("busqueda", "");
				i.putExtra("uriServidor", uriServidor);
				i.putExtra("completo", "0");

				startActivityForResult(i, 2);
			}
		}

	}

	/**
	 * Fills a survey's add-search form: filter headings from the busquedascodec row with dato -1,
	 * texts from textosBusquedasCodec, and a cascade of province, municipality and result
	 * spinners, then wires the filter, add and unknown-establishment buttons. Runs each time the
	 * form is opened; set listeners replace the previous ones rather than stacking.
	 */
	protected void rellenarComponentes(final Encuesta enc) {
		LinearLayout llEstaciones = (LinearLayout) llEstablecimientos.findViewWithTag("ll" + enc.getFormName());
		LinearLayout llBusqueda = llEstaciones.findViewById(R.id.llBusqueda);

		final EditText direccion = llBusqueda.findViewById(R.id.filtro3);
		((Campos_Encuesta) enc.getFields().get(0)).getIdcat();
		final Spinner listadoResultados = llBusqueda.findViewById(R.id.listadoResultados);

		List<String> resultadosBusqueda = new ArrayList<>();
		// Placeholder until a filter is applied; position 0 of the results spinner always holds a
		// prompt, which the add button relies on.
		resultadosBusqueda.add("Aplica primero un filtro");
		ArrayAdapter<String> adapterBusqueda = new ArrayAdapter<>(this, R.layout.spinnertxt, resultadosBusqueda);
		listadoResultados.setAdapter(adapterBusqueda);

		String f1 = "";
		String f2 = "";
		String f3 = "";
		String res = "";

		Cursor c;
		this.ManejadorBdCodec = new ManejadorBdCodec(this, nombreBD, null, 1);
		db = ManejadorBdCodec.getReadableDatabase();
		// The dato -1 row holds the headings, not an establishment; every data query below
		// excludes it with dato <> -1. Only the last matching row is kept.
		String q3 = "select upper(filtro1), upper(filtro2), upper(filtro3), upper(resultado) from busquedascodec where idpub=? and dato=-1";
		String[] p3 = new String[] { Integer.toString(enc.getId()) };
		c = db.rawQuery(q3, p3);
		if (c.moveToFirst()) {
			do {
				f1 = c.getString(0);
				f2 = c.getString(1);
				f3 = c.getString(2);
				res = c.getString(3);
			} while (c.moveToNext());
		}
		c.close();
		ManejadorBdCodec.cerrarBasedatos(db);

		// Rellenamos los campos en el layout
		TextView filtro1 = llBusqueda.findViewById(R.id.textoFiltro1);
		filtro1.setText(f1);

		TextView filtro2 = llBusqueda.findViewById(R.id.textoFiltro2);

		// A heading of "-" marks the second filter unused: its spinner is hidden while the label
		// shows the dash.
		if (f2.equalsIgnoreCase("-")) {
			filtro2.setText(f2);
			Spinner listadoFiltro2 = llBusqueda.findViewById(R.id.listadoFiltro2);
			listadoFiltro2.setVisibility(View.GONE);
		} else {
			if (f2.length() > 0) {
				filtro2.setText(f2);
			}
		}

		TextView filtro3 = llBusqueda.findViewById(R.id.textoFiltro3);

		// For the third filter "-" hides both the label and the address box.
		if (f3.equalsIgnoreCase("-")) {
			filtro3.setVisibility(View.GONE);
			EditText filtro3Dir = llBusqueda.findViewById(R.id.filtro3);
			filtro3Dir.setVisibility(View.GONE);
		} else {
			if (f3.length() > 0) {
				filtro3.setText(f3);
			}
		}

		TextView resultados = llBusqueda.findViewById(R.id.textoResultados);

		if (res.length() > 0) {
			resultados.setText(res);
		}

		String textAlias = "", textPassword = "", consejoBusqueda = "",BotonResultados = "",popupañadir="",txtres="";
		this.ManejadorBdCodec = new ManejadorBdCodec(this, nombreBD, null, 1);
		db = ManejadorBdCodec.getReadableDatabase();
		// Columns map by position: txttitdesc to the password label, txtresultdefecto to the
		// results prompt after a province or municipality change, txtdefecto to the pipe-separated
		// prompts, txtcontdesc and txtbtndesc to the unknown-establishment text and button,
		// txtalias to the alias label.
		String q4 = "select txttitdesc, txtresultdefecto, txtdefecto, txtcontdesc, txtbtndesc, txtalias from textosBusquedasCodec where idpub=?";
		String[] p4 = new String[] { Integer.toString(enc.getId()) };
		c = db.rawQuery(q4, p4);
		if (c.moveToFirst()) {
			do {
				textPassword = c.getString(0);
				txtres = c.getString(1);
				consejoBusqueda = c.getString(2);
				popupañadir = c.getString(3);
				BotonResultados = c.getString(4);
				textAlias = c.getString(5);

			} while (c.moveToNext());
		}
		c.close();
		ManejadorBdCodec.cerrarBasedatos(db);

		TextView escribirAlias = llBusqueda.findViewById(R.id.textAlias);
		if (textAlias.length() > 0) {
			escribirAlias.setText(textAlias);
		}
		TextView escribirPassword = llBusqueda.findViewById(R.id.textPassword);

		if (textPassword.length() > 0) {
			escribirPassword.setText(textPassword);
		}
		TextView txtDontRecordEst = llBusqueda.findViewById(R.id.textoEDesconocida);
		if (popupañadir.length() > 0) {
			txtDontRecordEst.setText(popupañadir);
		}
		Button boton1 = llBusqueda.findViewById(R.id.botonEDesconocida);
		if (BotonResultados.length() > 0) {
			boton1.setText(BotonResultados);
		}

		// Index 0 serves the results spinner and its toast, 1 the province prompt, 2 the
		// municipality prompt. "Elige|Provincia|" yields two entries, since split drops trailing
		// empties, so the municipality default is used; an empty string yields one empty entry and
		// every default.
		final String[] array = consejoBusqueda.split("\\|");

		final Spinner provincia = llBusqueda.findViewById(R.id.listadoFiltro1);

		List<String> variables = new ArrayList<>();
		if (array.length > 1) {
			if (array[1].length() > 0) {
				variables.add(array[1]);
			} else {
				variables.add("Seleccione una provincia");
			}
		} else {
			variables.add("Seleccione una provincia");
		}

		this.ManejadorBdCodec = new ManejadorBdCodec(this, nombreBD, null, 1);
		db = ManejadorBdCodec.getReadableDatabase();
		// Distinct upper-cased province values of active rows, re-sorted with a Spanish Collator
		// so accented values sort beside their base letter instead of by code point.
		String q5 = "select distinct upper(filtro1) from busquedascodec where idpub=? and estado <> 0 and dato <> -1 order by 1;";
		String[] p5 = new String[] { Integer.toString(enc.getId()) };
		List<String> lista = ManejadorBdCodec.listaResultados(db, p5, q5);
		Object a[] = lista.toArray();
		Arrays.sort(a, Collator.getInstance(new Locale("es")));
		lista.clear();
		for (int i = 0; i < a.length; i++) {
			lista.add((String) a[i]);
		}
		variables.addAll(lista);
		ManejadorBdCodec.cerrarBasedatos(db);

		// Creamos el adaptador
		ArrayAdapter<String> adaptador = new ArrayAdapter<>(this, R.layout.spinnertxt, variables);
		provincia.setAdapter(adaptador);
		final String txtres2=txtres;
		final Spinner spinner1 = provincia;
		// Any province selection, including the prompt at position 0, rebuilds the municipality
		// list for that text and resets the address box and the results spinner, so stale results
		// never outlive a province change.
		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

			@SuppressWarnings("unlikely-arg-type")
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				final Spinner municpio = llBusqueda.findViewById(R.id.listadoFiltro2);
				List<String> variables2 = new ArrayList<>();
				if (array.length > 2) {
					if (array[2].length() > 0) {
						variables2.add(array[2]);
					} else {
						variables2.add("Seleccione un municipio");
					}
				} else {
					variables2.add("Seleccione un municipio");
				}

				// filtro1 like ? with the province text and no wildcards matches the whole value,
				// case-insensitively for ASCII in SQLite; upper-casing the query text leaves
				// keywords, column names and placeholders meaning the same.
				String q5 = "select distinct upper(filtro2) from busquedascodec where idpub=?  and estado <> 0  and dato <> -1 and filtro1 like ? order by 1;";
				String[] p5 = new String[] { Integer.toString(enc.getId()), provincia.getSelectedItem().toString() };
				ManejadorBdCodec = new ManejadorBdCodec(OffEncuestas.this, nombreBD, null, 1);
				db = ManejadorBdCodec.getReadableDatabase();
				List<String> lista2 = ManejadorBdCodec.listaResultados(db, p5, q5.toUpperCase());
				Object a[] = lista2.toArray();
				Arrays.sort(a, Collator.getInstance(new Locale("es")));
				lista2.clear();
				for (int i = 0; i < a.length; i++) {
					lista2.add((String) a[i]);

				}

				variables2.addAll(lista2);
				ManejadorBdCodec.cerrarBasedatos(db);

				ArrayAdapter<String> adaptador = new ArrayAdapter<>(OffEncuestas.this, R.layout.spinnertxt, variables2);
				municpio.setAdapter(adaptador);
				direccion.setText("");
				Spinner listadoResultados = llBusqueda.findViewById(R.id.listadoResultados);
				List<String> resultadosBusqueda = new ArrayList<>();
				resultadosBusqueda.add(txtres2);
				ArrayAdapter<String> adapterBusqueda = new ArrayAdapter<>(OffEncuestas.this, R.layout.spinnertxt, resultadosBusqueda);
				listadoResultados.setAdapter(adapterBusqueda);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
		spinner1.setOnItemSelectedListener(listener);
		// Initial municipality list holds only the prompt until a province is chosen.
		final Spinner municpio = llBusqueda.findViewById(R.id.listadoFiltro2);

		List<String> variables2 = new ArrayList<>();
		if (array.length > 2) {
			if (array[2].length() > 0) {
				variables2.add(array[2]);
			} else {
				variables2.add("Seleccione un municipio");
			}
		} else {
			variables2.add("Seleccione un municipio");
		}

		ArrayAdapter<String> adaptador2 = new ArrayAdapter<>(this, R.layout.spinnertxt, variables2);
		municpio.setAdapter(adaptador2);

		// A municipality change clears the address box and resets the results to the prompt.
		municpio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@SuppressWarnings("unlikely-arg-type")
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				direccion.setText("");
				Spinner listadoResultados = llBusqueda.findViewById(R.id.listadoResultados);
				List<String> resultadosBusqueda = new ArrayList<>();
				resultadosBusqueda.add(txtres2);
				ArrayAdapter<String> adapterBusqueda = new ArrayAdapter<>(OffEncuestas.this, R.layout.spinnertxt, resultadosBusqueda);
				listadoResultados.setAdapter(adapterBusqueda);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		Button botonFiltrado = llBusqueda.findViewById(R.id.botonFiltrado);
		botonFiltrado.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("unlikely-arg-type")
			@Override
			public void onClick(View v) {
				String msg = "";
				Spinner listadoResultados = llBusqueda.findViewById(R.id.listadoResultados);
				List<String> resultadosBusqueda = new ArrayList<>();
				// Filtering needs a province; position 0 is the prompt, and the toast uses the
				// custom text in array[1] when present.
				if ((spinner1.getSelectedItemPosition()) == 0) {
					if (array.length > 1) {
						if (array[1].length() > 0) {
							msg = array[1];
						} else {
							msg = "Debe seleccionar una provincia";
						}
					} else {
						msg = "Debe seleccionar una provincia";
					}

					Toast.makeText(OffEncuestas.this, msg, Toast.LENGTH_LONG).show();
				} else {

					String[] params = null;
					String q5 = "";
					// Four query variants by whether a municipality (position not 0) and an
					// address were given; e.g. a chosen municipality with address "mayor" binds
					// province, municipality and %MAYOR%, matching any establishment name
					// containing it.
					if (((municpio.getSelectedItemPosition() == 0) && (direccion.getText().length() == 0))) {

						params = new String[] { Integer.toString(enc.getId()), provincia.getSelectedItem().toString() };

						q5 = "select upper(filtro3) from busquedascodec where idpub=?  and estado <> 0  and dato <> -1 and filtro1 like ? order by 1;";

					} else if ((municpio.getSelectedItemPosition() != 0) && (direccion.getText().length() == 0)) {

						params = new String[] { Integer.toString(enc.getId()), provincia.getSelectedItem().toString(), municpio.getSelectedItem().toString() };
						q5 = "select upper(filtro3) from busquedascodec where idpub=?  and estado <> 0  and dato <> -1 and filtro1 like ? and filtro2 like ? order by 1;";

					} else if ((municpio.getSelectedItemPosition() == 0) && (direccion.getText().length() != 0)) {
						params = new String[] { Integer.toString(enc.getId()), provincia.getSelectedItem().toString(),
						                        "%" + direccion.getText().toString().toUpperCase() + "%" };

						q5 = "select upper(filtro3) from busquedascodec where idpub=?  and estado <> 0  and dato <> -1 and filtro1 like ? and filtro3 like ? order by 1;";
					} else if ((municpio.getSelectedItemPosition() != 0) && (direccion.getText().length() != 0)) {
						params = new String[] { Integer.toString(enc.getId()), provincia.getSelectedItem().toString(),
						                        municpio.getSelectedItem().toString(), "%" + direccion.getText().toString().toUpperCase() + "%" };

						q5 = "select upper(filtro3) from busquedascodec where idpub=?  and estado <> 0  and dato <> -1 and filtro1 like ? and filtro2 like ? and filtro3 like ? order by 1;";
					}

					Log.d("Filtrar", "Direccion:" + direccion.getText().length() + " " + q5);

					ManejadorBdCodec = new ManejadorBdCodec(OffEncuestas.this, nombreBD, null, 1);
					db = ManejadorBdCodec.getReadableDatabase();
					// The results prompt comes first so position 0 stays a non-selectable entry.
					if (array.length > 0) {
						if (array[0].length() > 0) {
							resultadosBusqueda.add(array[0]);
						} else {
							resultadosBusqueda.add("Selecciona un establecimiento");
						}
					} else {
						resultadosBusqueda.add("Selecciona un establecimiento");
					}
					List<String> lista = ManejadorBdCodec.listaResultados(db, params, q5.toUpperCase());
					Object a[] = lista.toArray();
					Arrays.sort(a, Collator.getInstance(new Locale("es")));
					lista.clear();
					for (int i = 0; i < a.length; i++) {
						lista.add((String) a[i]);

					}
					resultadosBusqueda.addAll(lista);
					ManejadorBdCodec.cerrarBasedatos(db);
					ArrayAdapter<String> adapterBusqueda = new ArrayAdapter<>(OffEncuestas.this, R.layout.spinnertxt, resultadosBusqueda);
					listadoResultados.setAdapter(adapterBusqueda);
				}
			}
		});

		Button boton2 = llBusqueda.findViewById(R.id.botonAnadir);
		boton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks are blocked before the lookup and insert, and turned back on once the
				// insert has returned or no selection was made.
				v.setClickable(false);
				Spinner listadoResultados = (Spinner) llBusqueda.findViewById(R.id.listadoResultados);
				// Position 0 is the prompt, so only a real choice is looked up: the dato of the
				// active row whose filtro3 equals the chosen text becomes the stored search id.
				if (listadoResultados.getSelectedItemPosition() != 0) {
					String[] params = new String[] { Integer.toString(enc.getId()), listadoResultados.getSelectedItem().toString() };

					Log.d(tag,
						  "select dato from busquedascodec where idpub=" + enc.getId() + "  and estado <> 0  and dato <> -1 and filtro3="
						  + listadoResultados.getSelectedItem().toString());
					ManejadorBdCodec = new ManejadorBdCodec(OffEncuestas.this, nombreBD, null, 1);
					db = ManejadorBdCodec.getReadableDatabase();
					// Rellenará la variable con los datos de la base de datos
					List<String> lista = ManejadorBdCodec.listaResultados(db, params,
							"select dato from busquedascodec where idpub=?  and estado <> 0  and dato <> -1 and filtro3=?".toUpperCase());
					ManejadorBdCodec.cerrarBasedatos(db);

					ManejadorBdCodec = new ManejadorBdCodec(OffEncuestas.this, nombreBD, null, 1);
					db = ManejadorBdCodec.getWritableDatabase();

					EditText cajaAlias = llBusqueda.findViewById(R.id.cajaAlias);
					String valoracion = "";
					if (cajaAlias.getText().length() > 0) {
						valoracion = cajaAlias.getText().toString();

					}

					// The first matching dato is stored with the alias box text, empty when
					// nothing was typed.
					int resultado = ManejadorBdCodec.insertarBValoracion(db, enc.getId(), lista.get(0), valoracion, idusu);
					Log.d(tag, "Insertando BValoracion " + resultado);
					ManejadorBdCodec.cerrarBasedatos(db);
					v.setClickable(true);
					// Same handling of codes as the purchases add: 0 caches and redraws and closes
					// the form, 1 to 3 show their duplicate messages, anything else the insert
					// error.
					if (resultado == 0) {

						ArrayList<String> busqs;
						if (busquedas.containsKey(enc.getId())) {
							busqs = busquedas.get(enc.getId());
							busqs.add(lista.get(0));
							busquedas.put(enc.getId(), busqs);
						} else {
							busqs = new ArrayList<>();
							busqs.add(lista.get(0));
							busquedas.put(enc.getId(), busqs);
						}
						mostrarBusquedas(enc);
						hm2.remove(enc.getId());
						llBusqueda.setVisibility(View.GONE);
						cajaAlias.setText("");
					} else if (resultado == 1) {
						Toast.makeText(OffEncuestas.this, R.string.busqueda_duplicado, Toast.LENGTH_LONG).show();
					} else if (resultado == 2) {
						Toast.makeText(OffEncuestas.this, R.string.busqueda_alias_duplicado, Toast.LENGTH_LONG).show();
					} else if (resultado == 3) {
						Toast.makeText(OffEncuestas.this, R.string.busqueda_es_alias_duplicado, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(OffEncuestas.this, R.string.busqueda_err_insertando, Toast.LENGTH_LONG).show();
					}

				} else {
					String msg;
					if (array.length > 0) {
						if (array[0].length() > 0) {
							msg = array[0];
						} else {
							msg = "Debe seleccionar un establecimiento de la lista";
						}
					} else {
						msg = "Debe seleccionar un establecimiento de la lista";
					}
					Toast.makeText(OffEncuestas.this, msg, Toast.LENGTH_LONG).show();
					v.setClickable(true);
				}

			}
		});

		// Starts FlujoCodec with busqueda "-1" for an establishment not in the list and closes the
		// add form.
		Button boton3 = llBusqueda.findViewById(R.id.botonEDesconocida);
		boton3.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("unlikely-arg-type")
			@Override
			public void onClick(View v) {
				EditText cajaAlias = llBusqueda.findViewById(R.id.cajaAlias);

				cajaAlias.setText("");
				Intent i = new Intent(OffEncuestas.this, FlujoCodec.class);
				i.putExtra("id", enc.getId());
				i.putExtra("idusu", idusu);
				i.putExtra("busqueda", "-1");
				i.putExtra("uriServidor", uriServidor);
				i.putExtra("completo", "0");
				startActivityForResult(i, 2);
				hm2.remove(enc.getId());
				llBusqueda.setVisibility(View.GONE);
			}
		});
		// Tipo 13 hides the unknown-establishment text and button and the password label.
		if (enc.getTipo() == 13) {
			((TextView) llBusqueda.findViewById(R.id.textoEDesconocida)).setVisibility(View.GONE);
			((Button) llBusqueda.findViewById(R.id.botonEDesconocida)).setVisibility(View.GONE);
			TextView pass = llBusqueda.findViewById(R.id.textPassword);
			pass.setVisibility(View.GONE);
		}

	}

	/**
	 * Draws into the panel of the first purchases survey, while texts and cached ids come from
	 * enc. Each row's rate button runs SincEESS with the shop name; the delete button asks for
	 * confirmation before calling updateBValoracion and redrawing.
	 */
	void mostrarBusquedasCompras(final Encuesta enc) {

		// Redibuja las filas de las búsquedas guardadas de la encuesta, conservando la primera fila de la tabla.
		LinearLayout llEstaciones = (LinearLayout) llEstablecimientos.findViewWithTag("ll" + encuestasCompra.get(0).getFormName());
		TableLayout tl = llEstaciones.findViewById(R.id.llDesplegar);

		LinearLayout llBusqueda = llEstaciones.findViewById(R.id.llBusqueda);

		TableRow tbrow = new TableRow(this);

		TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT, 1.0f);
		tbrow.setLayoutParams(params);

		// With four children, removeViews(1, 3) drops indices 1 to 3 and keeps the row at index 0;
		// with one or none nothing is removed.
		if (tl.getChildCount() > 1) {
			tl.removeViews(1, tl.getChildCount() - 1);
		}

		ArrayList<String> busqs;
		String ayudaCont = "", ayudaRegistroMult = "",ayudareg="",mostrarTResultados="";

		Cursor c2;
		this.ManejadorBdCodec = new ManejadorBdCodec(OffEncuestas.this, nombreBD, null, 1);
		db = ManejadorBdCodec.getReadableDatabase();
		// Only the last row's texts survive; columns map to the rate dialog's leading and trailing
		// text and the delete dialog's leading and trailing text.
		String q5 = "select txtpopup, txtpopup2, txtpopupdel, txtpopupdel2 from textosBusquedasCodec where idpub=?";
		String[] p5 = new String[] { Integer.toString(enc.getId()) };
		c2 = db.rawQuery(q5, p5);
		if (c2.moveToFirst()) {
			do {
				ayudaCont = c2.getString(0);
				ayudaRegistroMult = c2.getString(1);
				ayudareg = c2.getString(2);
				mostrarTResultados = c2.getString(3);
			} while (c2.moveToNext());
		}
		c2.close();
		ManejadorBdCodec.cerrarBasedatos(db);

		busqs = busquedas.get(enc.getId());
		// A survey with no cached searches draws no rows.
		if (busqs == null) {
			busqs = new ArrayList<>();
		}
		for (final String busqueda : busqs) {

			View inflate1 = getLayoutInflater().inflate(R.layout.estaciones_lista_fila, null);
			TextView nombre = inflate1.findViewById(R.id.txt_nombre);

			final String onombre = busqueda;
			nombre.setText(onombre);

			Button btn_valorar = inflate1.findViewById(R.id.btn_valorar);
			Button btn_eliminar = inflate1.findViewById(R.id.btn_eliminar);

			final String ayudaCont3=ayudaCont;
			final String ayudaRegistroMult3=ayudaRegistroMult;
			final String ayudareg3=ayudareg;
			final String mostrarTResultados3=mostrarTResultados;
			btn_valorar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ManejadorBdCodec = new ManejadorBdCodec(getApplicationContext(), nombreBD, null, 1);
					db = ManejadorBdCodec.getReadableDatabase();
					UsuarioAccesoBD usuAccesoBD = new UsuarioAccesoBD();
					// Without an active user the server call goes out with -1 ids and an empty
					// user type.
					Usuario usuarioActivo = usuAccesoBD.findUsuarioActivo(db, "1");

					ManejadorBdCodec.cerrarBasedatos(db);


					int recolector = -1;
					int idgfk2 = -1;
					String tipousuario = "";
					if (usuarioActivo != null) {
						recolector = usuarioActivo.getIdr();
						idgfk2 = usuarioActivo.getIdGfk();
						tipousuario = usuarioActivo.getTipoUsuario();
					}
					String versionCode;
					try {
						PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						versionCode = pInfo.versionName;
					} catch (PackageManager.NameNotFoundException e) {
						Log.e("Version", "No se puede obtener la version");
						versionCode = "Desc";
					}
					Utilidades utilidad = new Utilidades();
					// The shop name fills both the gfkid slot and the label slot; idbusq, params
					// and timestamp are empty, so FlujoCodec later receives an empty busqueda and
					// params only if the server answer supplies them.
					new SincEESS(recolector, uriServidor, tipousuario, idgfk2, "android" + versionCode,
					             utilidad.generarIdUnico(OffEncuestas.this.getApplicationContext(), Integer.toString(idgfk2)), utilidad.getDeviceInfo(),
					             onombre, ayudaCont3, onombre, ayudaRegistroMult3, llBusqueda,
					             enc, "", "","").execute();
				}
			});

			btn_eliminar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final AlertDialog alert = new AlertDialog.Builder(OffEncuestas.this).create();

					// With a custom text the message is that text, the shop name and the trailing
					// text; otherwise a fixed question naming the shop.
					if (ayudareg3.length() > 0) {
						alert.setMessage(ayudareg3 + " " + onombre + mostrarTResultados3);

					} else {
						alert.setMessage("¿Estás seguro de que deseas eliminar el establecimiento de " + onombre + "?");
					}

					alert.setButton("Aceptar", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							ManejadorBdCodec dbHelper = new ManejadorBdCodec(OffEncuestas.this, nombreBD, null, 1);
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							dbHelper.updateBValoracion(db, enc.getFormName(), Integer.valueOf(idusu));
							ArrayList<String> busqs;
							if (busquedas.containsKey(enc.getId())) {
								busqs = busquedas.get(enc.getId());
								busqs.remove(enc.getFormName());
								busquedas.put(enc.getId(), busqs);
							} else {
								busqs = new ArrayList<>();
								busquedas.put(enc.getId(), busqs);
							}
							mostrarBusquedasCompras(enc);
							dbHelper.cerrarBasedatos(db);

						}
					});
					alert.setButton2(getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							alert.cancel();
						}
					});
					alert.show();
				}
			});

			tl.addView(inflate1);

		}


	}

	/**
	 * Redraws the saved-search rows of an inline survey panel. For each cached id it reads the
	 * alias from bvaloraciones and the name, params and timestamp from busquedascodec, skips ids
	 * with no active row, and adds a row whose rate button runs SincEESS and whose delete button
	 * asks before calling updateBValoracion.
	 */
	void mostrarBusquedas(final Encuesta enc) {

		// Redibuja las filas de las búsquedas guardadas de la encuesta, conservando la primera fila de la tabla.
		LinearLayout llEstaciones = (LinearLayout) llEstablecimientos.findViewWithTag("ll" + enc.getFormName());
		TableLayout tl = llEstaciones.findViewById(R.id.llDesplegar);

		final LinearLayout llBusqueda = llEstaciones.findViewById(R.id.txt_add_estacion);
		final LinearLayout llCombo = llEstaciones.findViewById(R.id.llBusqueda);

		if (tl.getChildCount() > 1) {
			tl.removeViews(1, tl.getChildCount() - 1);
		}

		ArrayList<String> lista;

		TextView nombre;
		Button btn_valorar, btn_eliminar;

		TextView topearCont = llEstaciones.findViewById(R.id.ayuda_estudio);
		// The add-establishment row is shown every time the list is redrawn.
		llBusqueda.setVisibility(View.VISIBLE);

		String txtpopup="",ayudaCont="",ayudaRegistroMult="",mostrarTResultados="";

        Cursor c3;
		this.ManejadorBdCodec = new ManejadorBdCodec(this, nombreBD ,null, 1);
		db = ManejadorBdCodec.getReadableDatabase();

		String q5 = "select txtpopup, txtpopup2, txtpopupdel, txtpopupdel2 from textosBusquedasCodec where idpub=?";
		String[] p5 = new String[] { Integer.toString(enc.getId()) };
		c3 = db.rawQuery(q5, p5);
		if (c3.moveToFirst()) {
			do {
				ayudaCont = c3.getString(0);
				ayudaRegistroMult = c3.getString(1);
				 txtpopup= c3.getString(2);
				 mostrarTResultados= c3.getString(3);
			} while (c3.moveToNext());
		}
		c3.close();
		ManejadorBdCodec.cerrarBasedatos(db);

		lista = busquedas.get(enc.getId());
		if (lista == null) {
			lista = new ArrayList<>();
		}
		for (final String busqueda : lista) {
			final String datoFiltro1=busqueda;
			String alias = "";
			Cursor c2;
			this.ManejadorBdCodec = new ManejadorBdCodec(OffEncuestas.this, nombreBD, null, 1);
			db = ManejadorBdCodec.getReadableDatabase();
			String q4 = "select alias from bvaloraciones where idbusqueda=? and idpublicacion=? and idusuario=?";
			String[] p4 = new String[] { busqueda, Integer.toString(enc.getId()), idusu };
			c2 = db.rawQuery(q4, p4);

			if (c2.moveToFirst()) {

				do {
					// Only the last alias row survives; it may be null or empty.
					alias = c2.getString(0);
				} while (c2.moveToNext());
			}
			c2.close();
			ManejadorBdCodec.cerrarBasedatos(db);

			String params2 = "", timestamp = "";
			String idfiltro1 = "";

			Cursor c;
			this.ManejadorBdCodec = new ManejadorBdCodec(OffEncuestas.this, nombreBD, null, 1);
			db = ManejadorBdCodec.getReadableDatabase();
			// dato is the stored search id; an id with no active row leaves idfiltro1 empty and
			// gets no row below.
			String qd3 = "select upper(filtro3), params, timestamp from busquedascodec where dato=? and idpub=?  and estado <> 0 and dato <> -1 ";
			String[] pd3 = new String[] { busqueda, Integer.toString(enc.getId()) };
			c = db.rawQuery(qd3, pd3);
			if (c.moveToFirst()) {
				do {
					idfiltro1 = c.getString(0);
					params2 = c.getString(1);
					timestamp = c.getString(2);
				} while (c.moveToNext());
			}
			c.close();
			ManejadorBdCodec.cerrarBasedatos(db);

			/* Tendre que llamar tantas veces como estaciones haya quedado fijadas por el usuario*/

			TableRow tbrow = new TableRow(OffEncuestas.this);
			TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT, 1.0f);
			tbrow.setLayoutParams(params);
			View inflate1 = getLayoutInflater().inflate(R.layout.estaciones_lista_fila, null);
			nombre = inflate1.findViewById(R.id.txt_nombre);

			final String idbusq=busqueda;

			if (!idfiltro1.equalsIgnoreCase("")) {
				String Filtro1=idfiltro1;
				// Alias "Casa" with name "CALLE MAYOR" shows as "Casa - CALLE MAYOR"; without an
				// alias only the name shows.
				if ((alias != null) && (alias.length() > 0)) {
					Filtro1 = alias + " - " + idfiltro1;
				}
				nombre.setText(Filtro1); // Establecemos nombre.

				nombre.setTextAppearance(this, R.style.txtEntradaTabla);

				btn_valorar = inflate1.findViewById(R.id.btn_valorar);
				btn_eliminar = inflate1.findViewById(R.id.btn_eliminar);
				final String ayudaCont2=ayudaCont;
				final String ayudaRegistroMult2=ayudaRegistroMult;
				final String txtpopup2=txtpopup;
				final String mostrarTResultados2=mostrarTResultados;
				final String Filtro2=Filtro1;
				final String paramsFinal=params2;
				final String timestampFinal=timestamp;
				btn_valorar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ManejadorBdCodec = new ManejadorBdCodec(getApplicationContext(), nombreBD, null, 1);
						db = ManejadorBdCodec.getReadableDatabase();

						UsuarioAccesoBD usuAccesoBD = new UsuarioAccesoBD();
						Usuario usuarioActivo = usuAccesoBD.findUsuarioActivo(db, "1");

						ManejadorBdCodec.cerrarBasedatos(db);
						int recolector = -1;
						int idgfk2 = -1;
						String tipousuario = "";
						if (usuarioActivo != null) {
							recolector = usuarioActivo.getIdr();
							idgfk2 = usuarioActivo.getIdGfk();
							tipousuario = usuarioActivo.getTipoUsuario();
						}
						String versionCode;
						try {
							PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							versionCode = pInfo.versionName;
						} catch (PackageManager.NameNotFoundException e) {
							Log.e("Version", "No se puede obtener la version");
							versionCode = "Desc";
						}
						Utilidades utilidad = new Utilidades();

						// The search id fills both the gfkid slot and the idbusq slot, the row
						// label is the initial label, and the stored params and timestamp go
						// along; the timestamp reaches parser_sinc_eess.
						new SincEESS(recolector, uriServidor, tipousuario, idgfk2, "android" + versionCode,
						             utilidad.generarIdUnico(OffEncuestas.this.getApplicationContext(), Integer.toString(idgfk2)),
						             utilidad.getDeviceInfo(), idbusq, ayudaCont2, Filtro2, ayudaRegistroMult2, llCombo,
						             enc, idbusq, paramsFinal, timestampFinal).execute();

					}
				});
				btn_eliminar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final AlertDialog alert = new AlertDialog.Builder(OffEncuestas.this).create();

						if (txtpopup2.length() > 0) {
							alert.setMessage(txtpopup2 + Filtro2 + mostrarTResultados2);

						} else {

							alert.setMessage("¿Estás seguro de que deseas eliminar el establecimiento de " + Filtro2 + "?");
						}

						alert.setButton("Aceptar", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								ManejadorBdCodec dbHelper = new ManejadorBdCodec(OffEncuestas.this, nombreBD, null, 1);
								SQLiteDatabase db = dbHelper.getWritableDatabase();
								// The stored row is updated for this user by search id, then the
								// id is dropped from the cache and the table redrawn.
								dbHelper.updateBValoracion(db, datoFiltro1, Integer.valueOf(idusu));
								ArrayList<String> busqs;
								if (busquedas.containsKey(enc.getId())) {
									busqs = busquedas.get(enc.getId());
									busqs.remove(datoFiltro1);
									busquedas.put(enc.getId(), busqs);
								} else {
									busqs = new ArrayList<>();
									busqs.remove(datoFiltro1);
									busquedas.put(enc.getId(), busqs);
								}
								mostrarBusquedas(enc);
								dbHelper.cerrarBasedatos(db);
							}
						});
						alert.setButton2(getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								alert.cancel();
							}
						});
						alert.show();
					}
				});

				tl.addView(inflate1);
			}
		}

		// The table is shown even when no rows were added.
		tl.setVisibility(View.VISIBLE);
	}

	/**
	 * Only resultCode 2 is acted on, whatever the request: the activity finishes. Both FlujoCodec
	 * launches here use request code 2.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == 2) {
			finish();
		}
	}

	/**
	 * The toolbar Up arrow behaves as Back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(tag, "onOptionsItemSelected:" + item.getItemId());
		if (item.getItemId() == android.R.id.home) // app icon in action bar clicked; go home
		{
			Log.d(tag, "onOptionsItemSelected:Home");
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Refreshes one saved search from the server before rating: shows a non-cancelable progress
	 * dialog, calls parser_sinc_eess off the main thread, stores the returned search locally, then
	 * asks to open FlujoCodec, or reports the establishment as deactivated when the server state
	 * is "0".
	 */
	public class SincEESS extends AsyncTask<Void, Void, Void> {

		private int idusuario;
		private String url, version, iddisp, disp, gfkid;
		private int pid;
		/**
		 * Progress dialog built at construction; dismissed in onPostExecute and cancelled again by
		 * the follow-up dialogs' buttons.
		 */
		private AlertDialog alert = new AlertDialog.Builder(OffEncuestas.this).create();
		private Busquedas busq = null;
		private TextView text;
		private Button boton;
		private View v;
		private LinearLayout llBusqueda;
		private Encuesta enc;
		private String idbusq;
		/**
		 * Label shown in the confirmation; replaced by the server's filtro3 when data comes back.
		 */
		private String TxtValoracion;
		private String txtpopupFinal;
		private String txtpopup2Final;
		private String paramsFinal;
		private String timestamp;
		private ProgressBar pb;
		String tipousuario = "";

		/**
		 * Sixteen arguments, most of them Strings, are matched by position only, so two swapped at
		 * a call site still compile.
		 */
		public SincEESS(int idusuario, String url, String tipousuario, int pid, String version, String iddisp, String disp, String gfkid,
		                final String txtpopupFinal, final String TxtValoracion, final String txtpopup2Final, LinearLayout llBusqueda,
		                final Encuesta enc, final String idbusq, final String paramsFinal, final String timestamp) {
			this.idusuario = idusuario;
			this.url = url;
			this.tipousuario = tipousuario;
			this.pid = pid;
			this.version = version;
			this.iddisp = iddisp;
			this.disp = disp;
			this.gfkid = gfkid;
			this.txtpopupFinal = txtpopupFinal;
			this.TxtValoracion = TxtValoracion;
			this.txtpopup2Final = txtpopup2Final;
			this.llBusqueda = llBusqueda;
			this.enc = enc;
			this.idbusq = idbusq;
			this.paramsFinal = paramsFinal;
			this.timestamp=timestamp;

		}

		@Override
		protected void onPreExecute() {

			LayoutInflater inflater = OffEncuestas.this.getLayoutInflater();
			v = inflater.inflate(R.layout.popupupdown, null);
			alert.setView(v);
			alert.setInverseBackgroundForced(true);

			alert.setIcon(R.drawable.icon);
			alert.setTitle(az.plainpie.R.string.app_name);
			// Not cancelable, so the user waits for the server call to end.
			alert.setCancelable(false);

			text = v.findViewById(R.id.TextView01);
			text.setText(R.string.popup_actualizando_datos);
			final TextView percentage = v.findViewById(R.id.percentProgress);
			pb = v.findViewById(R.id.progressBar1);
			pb.setVisibility(View.VISIBLE);
			boton = v.findViewById(R.id.Button01);
			boton.setVisibility(View.GONE);
			alert.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Parser_Pasarela_Codec ppc = new Parser_Pasarela_Codec(OffEncuestas.this);
				// Only parser configuration and SAX exceptions are caught; they leave busq null,
				// which onPostExecute treats as no update.
				busq = ppc.parser_sinc_eess(idusuario, url, tipousuario, pid, version, iddisp, disp, gfkid, this.timestamp);

			} catch (ParserConfigurationException e) {

				e.printStackTrace();

			} catch (SAXException e) {

				e.printStackTrace();
			}

			return null;

		}

		@Override
		// cuando acaba el thread recuperando los datos por el servicio
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			boolean activa = true;

			// Server data counts only when busq exists with a non-empty dato; then
			// borrarBusquedasIn is given the survey's ider and that dato before insertarBusqueda
			// stores the new search.
			if ((busq != null) && (busq.getDato().length() > 0)) {

				ManejadorBdCodec = new ManejadorBdCodec(getApplicationContext(), nombreBD, null, 1);
				db = ManejadorBdCodec.getWritableDatabase();

				ManejadorBdCodec.borrarBusquedasIn(db, enc.getIder(), busq.getDato());

				ManejadorBdCodec.insertarBusqueda(db, busq, enc.getId(), enc.getIder(), enc.getIdpuber());
				ManejadorBdCodec.cerrarBasedatos(db);

				TxtValoracion = busq.getFiltro3();
				// Server state "0" switches to the deactivated message instead of the
				// confirmation.
				if (busq.getEstado().equalsIgnoreCase("0")) {

					activa = false;
				}
				this.paramsFinal = busq.getParams();

			}
			alert.dismiss();
			// activa is also true when no data came back, so a failed refresh still offers to open
			// FlujoCodec with the row's own label and params.
			if (activa) {

				AlertDialog alert = new AlertDialog.Builder(OffEncuestas.this).create();

				// With a custom text the message is that text, the label and the trailing text;
				// otherwise a fixed question naming the label.
				if (txtpopupFinal.length() > 0) {
					alert.setMessage(txtpopupFinal + " " + TxtValoracion + txtpopup2Final);
				} else {

					alert.setMessage("¿Deseas valorar el establecimiento de " + TxtValoracion + "?");
				}

				alert.setButton("Aceptar", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Closes the add form, then opens FlujoCodec with the search id and the
						// latest params under request code 2.
						hm2.remove(enc.getId());
						llBusqueda.setVisibility(View.GONE);
						Intent i = new Intent(OffEncuestas.this, FlujoCodec.class);
						i.putExtra("id", enc.getId());
						i.putExtra("idusu", idusu);
						Log.d(tag, "Busqueda " + idbusq);
						i.putExtra("busqueda", idbusq);
						i.putExtra("uriServidor", uriServidor);
						i.putExtra("params", paramsFinal);
						i.putExtra("completo", "0");

						startActivityForResult(i, 2);

					}
				});
				alert.setButton2(getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SincEESS.this.alert.cancel();

						// Cancels the already dismissed progress dialog and calls onResume
						// directly, rerunning the update-timing check.
						onResume();
					}
				});
				alert.show();

			} else {

				final AlertDialog alert = new AlertDialog.Builder(OffEncuestas.this).create();

				// The label comes from the server's filtro3, as this branch is reached only after
				// data came back.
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
