/*
 * Exercises MenuTab's history tab against a stub survey server started in a fresh temporary folder
 * for each test, logged in as "unico". Most tests first run guardarIncompleta: it opens the list's
 * first publication in Flujo, pushes three answers through the page's JavaScript bridge and saves
 * mid-form. The tests then open the history list, filter it by date, reopen an entry or upload
 * entries. Each UI step is followed by Sesion.espera before anything is checked. Database counts
 * read the same "enquest" database the app writes, through a new helper each time.
 */
package es.zentevia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static es.zentevia.Sesion.espera;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.MenuTab;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.EntradaHistorico;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.ServidorEncuestas;

/**
 * MenuTab's history after logging in and syncing as "unico" and saving questionnaires of 1001
 * through Flujo, opened from MenuTab's list.
 */
@RunWith(RobolectricTestRunner.class)
public class HistorialTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ServidorEncuestas servidor;
	ActivityController<MenuTab> controlador;
	MenuTab menu;

	/**
	 * Runs before each test: the stub server is started first, then MenuTab is built with setup(),
	 * which drives it through create, start and resume with the login intent from
	 * Sesion.entrarPrincipal.
	 */
	@Before
	public void entra() throws Exception {
		servidor = ServidorPruebas.arrancar(tmp.newFolder());
		controlador = Robolectric.buildActivity(MenuTab.class, Sesion.entrarPrincipal("unico", "clave2")).setup();
		menu = controlador.get();
		espera();
	}

	/**
	 * Stops the stub server that entra started, so the next test can start its own.
	 */
	@After
	public void para() {
		servidor.stop();
	}


	/**
	 * The list of whichever ListFragment sits in fragment_container, so its content depends on the
	 * selected tab and on what was clicked last; the cast fails if another kind of fragment is
	 * there.
	 */
	ListView lista() {
		return ((android.app.ListFragment) menu.getFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
	}

	/**
	 * Latest alert dialog shown by any code in the test; opcion resets the record so a later call
	 * sees only dialogs from that step.
	 */
	AlertDialog dialogo() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Reads the message view TextView01 of the app's own dialog layout; dialogs without that view
	 * give a NullPointerException here.
	 */
	String texto(AlertDialog d) {
		return ((TextView) d.findViewById(R.id.TextView01)).getText().toString();
	}

	/** 1001 opened from the list, page one answered through the page's bridge. */
	Flujo rellenar() throws Exception {
		// Robolectric only records the intent from the row click, so Flujo is built here from that
		// intent and driven through setup by hand.
		shadowOf(lista()).performItemClick(0);
		Flujo f = Robolectric.buildActivity(Flujo.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		espera();
		// The bridge object Flujo registered on its web view under "MyCls"; each showValue call
		// passes a key and a value as the page itself would.
		PhoneGapComunication pagina = (PhoneGapComunication) shadowOf(f.wv).getJavascriptInterface("MyCls");
		pagina.showValue("102", " Hombre");
		pagina.showValue("10301", "30");
		pagina.showValue("10401", "Ana");
		return f;
	}

	/** Saved from the menu mid-form, without a note: incomplete. */
	void guardarIncompleta() throws Exception {
		Flujo f = rellenar();
		// Save is dispatched through the menu Flujo keeps in its field m, and the dialog's
		// Button02 is then pressed, which leaves the entry incomplete and unsent (as
		// listaLaGuardadaYAbreSuEntrada asserts).
		f.onOptionsItemSelected(f.m.findItem(R.id.save));
		espera();
		dialogo().findViewById(R.id.Button02).performClick();
		espera();
	}

	void opcion(int id) throws InterruptedException {
		// Cleared first, so dialogo() after this step returns only a dialog this option opened.
		ShadowAlertDialog.reset();
		// the menu is rebuilt on the next frame after the screen changes
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		MenuItem item = shadowOf(menu).getOptionsMenu().findItem(id);
		// Fails early if the option is not offered on the current screen, instead of dispatching
		// an item the user could not reach.
		assertTrue(item.isVisible());
		// Goes through onMenuItemSelected with the options-panel feature, the same entry point a
		// tap on the menu item reaches.
		menu.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		espera();
	}

	/** Historial tab, then the publication 1001: its history list. */
	ListView historial() throws InterruptedException {
		// Tab 1 is the history tab; its first row is publication 1001, whose entries are then
		// listed under the tag "Historial".
		menu.getActionBar().selectTab(menu.getActionBar().getTabAt(1));
		espera();
		shadowOf(lista()).performItemClick(0);
		espera();
		return ((ListaHistorialFragment) menu.getFragmentManager().findFragmentByTag("Historial")).getListView();
	}

	EntradaHistorico entrada(ListView l, int k) {
		// position 0 is the totals header
		return (EntradaHistorico) l.getItemAtPosition(k + 1);
	}

	/**
	 * Opens its own readable handle on "enquest" version 1 and closes it after the query; with
	 * null arguments the SQL must carry no placeholders.
	 */
	int cuenta(String sql) {
		SQLiteDatabase bd = new ManejadorBd(menu, "enquest", null, 1).getReadableDatabase();
		int n = new AccesoBD().listarEntero(bd, null, sql);
		bd.close();
		return n;
	}

	void esperaTexto(AlertDialog d, String s) throws InterruptedException {
		// Polls up to 200 espera rounds for the expected text, then asserts, so a timeout fails
		// showing the text actually reached.
		for (int k = 0; k < 200 && !texto(d).equals(s); k++)
			espera();
		assertEquals(s, texto(d));
	}

	/**
	 * One saved entry gives two rows: the header "Total 1 (0 enviado(s)..." and the entry, which
	 * is unsent and incomplete. Opening it starts Flujo with its idc as "contestada" and "0" as
	 * "completo".
	 */
	@Test
	public void listaLaGuardadaYAbreSuEntrada() throws Exception {
		guardarIncompleta();
		ListView l = historial();
		assertEquals(2, l.getCount());
		assertTrue(((TextView) l.getAdapter().getView(0, null, l)).getText().toString().startsWith("Total 1 (0 enviado(s)"));
		// the totals header opens nothing
		assertFalse(l.getAdapter().isEnabled(0));
		EntradaHistorico e = entrada(l, 0);
		assertEquals(menu.getString(R.string.estado_no_enviado), e.getEstadoEnvio());
		assertEquals(menu.getString(R.string.estado_incompleto), e.getEstadoCompleto());
		shadowOf(l).performItemClick(1);
		Intent i = shadowOf(menu).getNextStartedActivity();
		assertEquals(Flujo.class.getName(), i.getComponent().getClassName());
		assertEquals(e.getIdc(), i.getIntExtra("contestada", -1));
		assertEquals("0", i.getStringExtra("completo"));
	}

	/** Picks a day, offset from today, through the field's date dialog. */
	void fecha(View campo, int dias) throws InterruptedException {
		campo.performClick();
		espera();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The offset is applied with Calendar.add, so -1 on the first of a month gives the last
		// day of the month before.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, dias);
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		espera();
	}

	/**
	 * Opens the filter screen from the history menu, sets both dates through their dialogs and
	 * applies the filter; the returned fragment is the history list shown again afterwards.
	 */
	ListaHistorialFragment filtrar(int desde, int hasta) throws InterruptedException {
		opcion(R.id.filtro);
		FiltrarHistorialFragment filtro = (FiltrarHistorialFragment) menu.getFragmentManager().findFragmentByTag("FiltrarHistorial");
		fecha(filtro.getView().findViewById(R.id.filtrarEditDesde), desde);
		fecha(filtro.getView().findViewById(R.id.filtrarEditHasta), hasta);
		opcion(R.id.filtrar);
		// the filter goes back (onBackPressed), which on a device pops the fragment back stack;
		// Robolectric's Activity.onBackPressed only finishes
		assertTrue(menu.isFinishing());
		// The finishing flag is cleared and the back stack popped by hand, doing what the back
		// press does on a device, so the test can keep using the same MenuTab.
		shadowOf(menu).resetIsFinishing();
		menu.getFragmentManager().popBackStackImmediate();
		return (ListaHistorialFragment) menu.getFragmentManager().findFragmentByTag("Historial");
	}

	@Test
	public void elFiltroAcotaPorFechas() throws Exception {
		guardarIncompleta();
		historial();
		// The entry was saved today: two days ago to yesterday excludes it, yesterday to tomorrow
		// includes it.
		assertEquals(0, filtrar(-2, -1).entradas.size());
		ListaHistorialFragment h = filtrar(-1, 1);
		assertEquals(1, h.entradas.size());
		ListView l = h.getListView();
		// the entry still opens after filtering
		EntradaHistorico e = entrada(l, 0);
		// Position 1 is the first entry after the header; its click must still carry the same idc.
		shadowOf(l).performItemClick(1);
		assertEquals(e.getIdc(), shadowOf(menu).getNextStartedActivity().getIntExtra("contestada", -1));
	}

	/**
	 * The start-date dialog is opened and the activity recreated as on a rotation; the dialog must
	 * be showing again, still on the current year since no date was picked.
	 */
	@Test
	public void elDialogoDeFechaAbiertoVuelveTrasGirarLaPantalla() throws Exception {
		guardarIncompleta();
		historial();
		opcion(R.id.filtro);
		((FiltrarHistorialFragment) menu.getFragmentManager().findFragmentByTag("FiltrarHistorial")).getView().findViewById(R.id.filtrarEditDesde).performClick();
		espera();
		// recreate yields a new MenuTab instance; the field is replaced so the helpers read the
		// new one.
		menu = controlador.recreate().get();
		espera();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), d.getDatePicker().getYear());
	}

	@Test
	public void subirUnaLlegaAlServidorYQuedaEnviada() throws Exception {
		guardarIncompleta();
		ListView l = historial();
		// A fresh view of row 1, the saved entry, whose upload button starts the upload of that
		// entry alone.
		View fila = l.getAdapter().getView(1, null, l);
		fila.findViewById(R.id.uploadCuest).performClick();
		// incomplete: asks first
		assertEquals(menu.getString(R.string.lab_subir_incompleta), texto(dialogo()));
		// Button01 accepts uploading the incomplete entry; the dialog then shown is polled until
		// it reports the transmission.
		dialogo().findViewById(R.id.Button01).performClick();
		AlertDialog d = dialogo();
		esperaTexto(d, menu.getString(R.string.valoracion_transmitida));
		// The stub server keeps each upload as a file in its uploads folder; exactly one .xml must
		// have arrived.
		File[] subidas = servidor.getSubidas().listFiles((dir, n) -> n.endsWith(".xml"));
		assertEquals(1, subidas.length);
		// Read as ISO-8859-1; "valor='30'" is the answer given to key 10301 in rellenar.
		assertTrue(new String(Files.readAllBytes(subidas[0].toPath()), "ISO-8859-1").contains("valor='30'"));
		assertEquals(1, cuenta("select count(*) from historico where estadoEnvio=1"));
		// Closing the result dialog refreshes the list: the entry reads as sent and the header
		// counts one sent.
		d.findViewById(R.id.Button01).performClick();
		espera();
		assertEquals(menu.getString(R.string.estado_enviado), entrada(l, 0).getEstadoEnvio());
		assertTrue(((TextView) l.getAdapter().getView(0, null, l)).getText().toString().startsWith("Total 1 (1 enviado(s)"));
	}

	@Test
	public void subirTodasEnviaSoloLasCompletas() throws Exception {
		// one stored complete by Flujo's own persistence, one saved mid-form
		Flujo f = rellenar();
		// PersistirCuestionario with 1 must store the first questionnaire as complete;
		// guardarIncompleta then adds a second, incomplete one, so upload_all has one of each.
		assertTrue(f.PersistirCuestionario(1, null));
		guardarIncompleta();
		historial();
		opcion(R.id.upload_all);
		// The breakdown string is formatted with 1 for both counts.
		esperaTexto(dialogo(), menu.getString(R.string.valoraciones_transmitidas_desglose, 1, 1));
		assertEquals(1, servidor.getSubidas().listFiles((dir, n) -> n.endsWith(".xml")).length);
		// Only the complete entry is marked sent; the incomplete one stays unsent and incomplete.
		assertEquals(1, cuenta("select count(*) from historico where estadoEnvio=1 and estadoCompleto=1"));
		assertEquals(1, cuenta("select count(*) from historico where estadoEnvio=0 and estadoCompleto=0"));
	}
}
