/*
 * Robolectric tests for MenuTab, the tabbed menu of publications, after logging in as unico. Setup
 * starts the stub server in a JUnit temporary folder, builds the activity and drains the main
 * looper so that any posted work has run. Helpers read the list of the fragment in
 * fragment_container, count rows in the local database, and select an options item after clearing
 * earlier dialogs. The tests cover opening a publication into Flujo, the random list function in
 * conditions, the inactive-publications option on the history tab, deleting data behind a
 * password, and the change-password link.
 */
package es.zentevia.enquestaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.estructura.Encuesta;
import es.zentevia.fragments.Flujo;
import es.zentevia.gps.MyService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServidorEncuestas;

/** MenuTab after logging in and syncing as "unico" (one project: 1001 and the GPS publication 1002). */
@RunWith(RobolectricTestRunner.class)
public class MenuTabTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ServidorEncuestas servidor;
	MenuTab menu;

	@Before
	public void entra() throws Exception {
		servidor = ServidorPruebas.arrancar(tmp.newFolder());
		menu = Robolectric.buildActivity(MenuTab.class, Sesion.entrarPrincipal("unico", "clave2")).setup().get();
		idle();
	}

	@After
	public void para() {
		servidor.stop();
	}

	static void idle() {
		// Runs every task now queued on the main looper without moving the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	ListView lista() {
		return ((ListFragment) menu.getFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
	}

	int cuenta(String sql) {
		SQLiteDatabase bd = new ManejadorBd(menu, "enquest", null, 1).getReadableDatabase();
		int n = new AccesoBD().listarEntero(bd, null, sql);
		bd.close();
		return n;
	}

	void opcion(int id) {
		// Clears the recorded dialogs so that getLatestAlertDialog can only return one opened by
		// this option.
		ShadowAlertDialog.reset();
		// m is the options menu the activity keeps, and items are looked up there by id.
		menu.onOptionsItemSelected(menu.m.findItem(id));
		idle();
	}

	@Test
	public void abrirPublicacionArrancaFlujoConSusExtras() {
		// a GPS publication in the only project: the location service runs while the menu is open
		assertEquals(MyService.class.getName(), shadowOf(menu.getApplication()).getNextStartedService().getComponent().getClassName());
		ListView l = lista();
		assertEquals(2, l.getCount());
		assertEquals("Movilidad urbana", ((Encuesta) l.getItemAtPosition(0)).getFormName());
		shadowOf(l).performItemClick(0);
		Intent i = shadowOf(menu).getNextStartedActivity();
		assertEquals(Flujo.class.getName(), i.getComponent().getClassName());
		assertEquals("1001", i.getStringExtra("ider"));
		assertEquals(((Encuesta) l.getItemAtPosition(0)).getId(), i.getIntExtra("id", 0));
		// The params are the publication's own and are compared as a whole string.
		assertEquals("buscar=0;debug=0;swipe=0;permitiratras=1;zona=3;", i.getStringExtra("params"));
	}

	@Test
	public void unValorAlAzarDeLaListaNoSaleDeElla() {
		Encuesta enc = (Encuesta) lista().getItemAtPosition(0);
		for (int k = 0; k < 40; k++) {
			// The list a,b,c must only ever give b or c. If a were drawn a third of the time, all
			// 40 draws would miss it with a chance of (2/3)^40, about 1 in 11 million.
			String uno = menu.reemplazarCondiciones("getValueEx#(a@,a#,b#,c#)", "", enc);
			assertTrue(uno, uno.equals("b") || uno.equals("c"));
		}
	}

	@Test
	public void mostrarInactivasSoloEnHistorialYConLasCaducadas() {
		// The option is hidden on the first tab and appears only after tab 1, the history, is
		// selected.
		assertTrue(!menu.m.findItem(R.id.mostrar_inactivas).isVisible());
		menu.getActionBar().selectTab(menu.getActionBar().getTabAt(1));
		idle();
		assertTrue(menu.m.findItem(R.id.mostrar_inactivas).isVisible());
		// the GPS publication expires (as a sync with past dates leaves it)
		SQLiteDatabase bd = new ManejadorBd(menu, "enquest", null, 1).getWritableDatabase();
		// Sets the GPS publication inactive directly in the database; the option then reloads the
		// list.
		bd.execSQL("update publicacion set activa=0 where ider=1002");
		bd.close();
		opcion(R.id.mostrar_inactivas);
		ListView l = lista();
		// With inactive publications shown there are two rows, and the expired GPS publication
		// comes second.
		assertEquals(2, l.getCount());
		assertEquals("Visita con GPS", ((Encuesta) l.getItemAtPosition(1)).getFormName());
		// it has no saved questionnaires
		shadowOf(l).performItemClick(1);
		assertEquals(menu.getString(R.string.popup_no_datos), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void borrarDatosRechazaClaveMalaYVaciaConLaBuena() {
		opcion(R.id.borrar_datos);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(R.id.Button01).performClick();
		EditText clave = (EditText) d.findViewById(R.id.editPassword);
		clave.setText("otra");
		d.findViewById(R.id.Button01).performClick();
		// A wrong password shows the textPassword message and leaves the single user row in place.
		assertEquals(View.VISIBLE, d.findViewById(R.id.textPassword).getVisibility());
		assertEquals(1, cuenta("select count(*) from usuario"));
		clave.setText("borradoenquest.13");
		d.findViewById(R.id.Button01).performClick();
		// the done message stays on screen four seconds, then the menu closes
		assertEquals(menu.getString(R.string.popup_borrar_datos_ok), ((TextView) d.findViewById(R.id.TextView01)).getText().toString());
		assertFalse(menu.isFinishing());
		// idleFor moves the looper clock forward four seconds, which runs the delayed close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(menu.isFinishing());
		// Users, publications and rules are all emptied, so the three counts add up to 0.
		assertEquals(0, cuenta("select count(*) from usuario") + cuenta("select count(*) from publicacion") + cuenta("select count(*) from regla"));
	}

	@Test
	public void cambiarClaveAbreLaPaginaDeRecuperacion() {
		assertTrue(menu.m.findItem(R.id.cambiar_pass).isVisible());
		opcion(R.id.cambiar_pass);
		Intent i = shadowOf(menu).getNextStartedActivity();
		// The option opens a view intent for the recovery page, not an activity of the app.
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://survey.example/paginas/RecoveryPassword/index.html", i.getDataString());
	}
}
