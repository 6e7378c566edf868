/*
 * Tests OffEncuestas, reached from MainActivity's studies button after logging in as "panel"
 * through Sesion.entrarCodec against a stub server started in a temporary folder. Every test works
 * inside the block of the study ESTUDIO: its favourites table, the search by province,
 * municipality and name, adding and removing favourites, and starting a rating in FlujoCodec.
 * Checks read view tags built from the study name, the spinners' texts, the latest toast and the
 * bvaloraciones table. Each click goes through pulsa so Sesion.espera runs before the next check.
 */
package es.zentevia.listadoE;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static es.zentevia.Sesion.espera;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBdCodec;
import es.zentevia.estructura.FlujoCodec;
import es.zentevia.menuppal.MainActivity;
import es.zentevia.menuppal.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServidorEncuestas;

/** The studies and establishments of the user panel/clave7, opened from MainActivity after a login and sync. */
@RunWith(RobolectricTestRunner.class)
public class OffEncuestasTest {

	/**
	 * View tags are built from this name: the title carries it as is, the block "ll" plus it and
	 * the status label "estado" plus it.
	 */
	static final String ESTUDIO = "Valoración de establecimientos";
	static final String LUNA = "CAFÉ LUNA", GIRALDA = "BAR GIRALDA";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ServidorEncuestas servidor;
	OffEncuestas o;
	LinearLayout bloque;

	@Before
	public void abre() throws Exception {
		servidor = ServidorPruebas.arrancar(tmp.newFolder());
		Intent entrada = Sesion.entrarCodec("panel", "clave7");
		// The login intent is pointed at MainActivity with setClass before building it; the
		// studies button then records the OffEncuestas intent used next.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, entrada.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		main.findViewById(R.id.btn_estudios).performClick();
		o = Robolectric.buildActivity(OffEncuestas.class, shadowOf(main).getNextStartedActivity()).setup().get();
		bloque = o.findViewById(R.id.llEstablecimientos).findViewWithTag("ll" + ESTUDIO);
	}

	@After
	public void para() {
		servidor.stop();
	}


	void pulsa(View v) throws InterruptedException {
		v.performClick();
		espera();
	}

	/** The texts of the favourites' rows (the table's first row is its header). */
	List<String> filas() {
		// Row 0 of the table is the header, so counting starts at 1; each text is alias, " - " and
		// name, for example "Mi café - CAFÉ LUNA".
		TableLayout tabla = bloque.findViewById(R.id.llDesplegar);
		List<String> l = new ArrayList<>();
		for (int k = 1; k < tabla.getChildCount(); k++)
			l.add(((TextView) tabla.getChildAt(k).findViewById(R.id.txt_nombre)).getText().toString());
		return l;
	}

	View fila(int k) {
		// k counts favourites from 0; 1 is added to skip the header row.
		return ((TableLayout) bloque.findViewById(R.id.llDesplegar)).getChildAt(k + 1);
	}

	/**
	 * The spinner's items in order; the first is its prompt, such as "Elija una provincia".
	 */
	List<String> opciones(int spinner) {
		Spinner s = bloque.findViewById(spinner);
		List<String> l = new ArrayList<>();
		for (int k = 0; k < s.getCount(); k++)
			l.add(s.getItemAtPosition(k).toString());
		return l;
	}

	/**
	 * Selects by the option's text through its index in the spinner, then waits for the spinners
	 * that depend on it to refill.
	 */
	void elige(int spinner, String valor) throws InterruptedException {
		((Spinner) bloque.findViewById(spinner)).setSelection(opciones(spinner).indexOf(valor));
		espera();
	}

	int favoritos(String idbusqueda, int estado) {
		// Opens its own handle on "enquest" and closes it after counting bvaloraciones rows for
		// the search id and state.
		SQLiteDatabase db = new ManejadorBdCodec(o, "enquest", null, 1).getReadableDatabase();
		int n = new AccesoBD().listarEntero(db, new String[] { idbusqueda, Integer.toString(estado) },
				"select count(*) from bvaloraciones where idbusqueda=? and estado=?");
		db.close();
		return n;
	}

	/**
	 * The list holds four blocks, and this study's block shows its name and "Activo".
	 */
	@Test
	public void listaLosEstudiosDelUsuario() {
		assertEquals(4, ((LinearLayout) o.findViewById(R.id.llEstablecimientos)).getChildCount());
		assertEquals(ESTUDIO, ((TextView) bloque.findViewWithTag(ESTUDIO)).getText().toString());
		assertEquals("Activo", ((TextView) bloque.findViewWithTag("estado" + ESTUDIO)).getText().toString());
	}

	@Test
	public void laBusquedaFiltraLosEstablecimientosSincronizados() throws Exception {
		// Tapping the study's title unfolds its favourites, one row for CAFÉ LUNA.
		pulsa(bloque.findViewWithTag(ESTUDIO));
		assertEquals(Arrays.asList("Mi café - " + LUNA), filas());
		pulsa(bloque.findViewById(R.id.btn_plus));
		// Filtering before choosing a province only shows a toast.
		pulsa(bloque.findViewById(R.id.botonFiltrado));
		assertEquals("Elija una provincia", ShadowToast.getTextOfLatestToast());

		assertEquals(Arrays.asList("Elija una provincia", "MADRID", "SEVILLA"), opciones(R.id.listadoFiltro1));
		elige(R.id.listadoFiltro1, "MADRID");
		// The municipality spinner is refilled once a province is chosen.
		assertEquals(Arrays.asList("Elija un municipio", "ALCALÁ DE HENARES", "MADRID"), opciones(R.id.listadoFiltro2));
		pulsa(bloque.findViewById(R.id.botonFiltrado));
		// the establishment with estado 0 (Super Norte) is left out
		assertEquals(Arrays.asList("Elija un local", "BAR SOL", LUNA), opciones(R.id.listadoResultados));
		elige(R.id.listadoFiltro2, "MADRID");
		pulsa(bloque.findViewById(R.id.botonFiltrado));
		// Narrowing to the municipality MADRID leaves only CAFÉ LUNA of the earlier results.
		assertEquals(Arrays.asList("Elija un local", LUNA), opciones(R.id.listadoResultados));
		elige(R.id.listadoFiltro2, "Elija un municipio");
		((EditText) bloque.findViewById(R.id.filtro3)).setText("sol");
		// With the municipality back on its prompt, the lowercase text "sol" matches "BAR SOL"
		// among MADRID's establishments.
		pulsa(bloque.findViewById(R.id.botonFiltrado));
		assertEquals(Arrays.asList("Elija un local", "BAR SOL"), opciones(R.id.listadoResultados));
	}

	/**
	 * The full add sequence: open the search, choose a province, filter, pick the establishment,
	 * type the alias and press add; the alias may be empty.
	 */
	void anade(String provincia, String local, String alias) throws InterruptedException {
		pulsa(bloque.findViewById(R.id.btn_plus));
		elige(R.id.listadoFiltro1, provincia);
		pulsa(bloque.findViewById(R.id.botonFiltrado));
		elige(R.id.listadoResultados, local);
		((EditText) bloque.findViewById(R.id.cajaAlias)).setText(alias);
		pulsa(bloque.findViewById(R.id.botonAnadir));
	}

	@Test
	public void anadirLoHaceFavoritoYUnDuplicadoSeRechaza() throws Exception {
		pulsa(bloque.findViewWithTag(ESTUDIO));
		anade("SEVILLA", GIRALDA, "Giralda");
		// The new favourite is listed with its alias, the search panel is hidden and search 7004
		// is stored with estado 1.
		assertEquals(Arrays.asList("Mi café - " + LUNA, "Giralda - " + GIRALDA), filas());
		assertEquals(View.GONE, bloque.findViewById(R.id.llBusqueda).getVisibility());
		assertEquals(1, favoritos("7004", 1));

		// CAFÉ LUNA is already a favourite, so adding it again only shows the duplicate toast and
		// leaves two rows.
		anade("MADRID", LUNA, "");
		assertEquals(o.getString(R.string.busqueda_duplicado), ShadowToast.getTextOfLatestToast());
		assertEquals(2, filas().size());
	}

	@Test
	public void quitarloLoBorraDeLosFavoritos() throws Exception {
		pulsa(bloque.findViewWithTag(ESTUDIO));
		// Row 0's remove button asks first; accepting empties the table, and search 7002 stays in
		// bvaloraciones with estado 0.
		pulsa(fila(0).findViewById(R.id.btn_eliminar));
		AlertDialog pregunta = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("¿QuitarMi café - " + LUNA + "de favoritos?", shadowOf(pregunta).getMessage().toString());
		pulsa(pregunta.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(0, filas().size());
		assertEquals(1, favoritos("7002", 0));
	}

	@Test
	public void valorarPreguntaAlServidorYAbreElFlujoConSusParams() throws Exception {
		pulsa(bloque.findViewWithTag(ESTUDIO));
		pulsa(fila(0).findViewById(R.id.btn_valorar));
		// The rating asks the server first; polls up to 200 rounds until the dialog's message is
		// set.
		for (int k = 0; k < 200 && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() == null; k++)
			espera();
		AlertDialog pregunta = ShadowAlertDialog.getLatestAlertDialog();
		// the name comes from the server's answer (sincEESS), not from the row with its alias
		assertEquals("¿Valorar CAFÉ LUNA-GRAN VÍA 20-CADENA LUNA?", shadowOf(pregunta).getMessage().toString());
		// Accepting starts FlujoCodec with search 7002, the server's "params" value and "0" as
		// "completo".
		pulsa(pregunta.getButton(AlertDialog.BUTTON_POSITIVE));
		Intent flujo = shadowOf(o).getNextStartedActivity();
		assertEquals(FlujoCodec.class.getName(), flujo.getComponent().getClassName());
		assertEquals("7002", flujo.getStringExtra("busqueda"));
		assertEquals("canal=hosteleria;", flujo.getStringExtra("params"));
		assertEquals("0", flujo.getStringExtra("completo"));
	}
}
