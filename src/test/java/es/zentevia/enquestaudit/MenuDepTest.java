/*
 * Robolectric tests for MenuDep, the list of a header form and the dependent forms that the header
 * unlocks. Each test starts the stub server, logs in as hogar and clears the queued launches.
 * rellenarCabecera drives the header form through Flujo and its JavaScript bridge, saving it
 * either complete or incomplete. The tests check that pausing and resuming after a complete header
 * opens a second MenuDep for the dependents, that an incomplete header opens nothing, and that
 * saved questionnaires upload one at a time or all together to the stub server's upload folder,
 * while cuenta counts rows directly in the local database.
 */
package es.zentevia.enquestaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.fragments.Flujo;
import es.zentevia.fragments.PhoneGapComunication;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ServidorEncuestas;

/** MenuDep after hogar's login and sync: header form 2001 (goto=1), dependents 2002 and 2003. */
@RunWith(RobolectricTestRunner.class)
public class MenuDepTest {

	ServidorEncuestas servidor;
	Intent menu;

	@Before
	public void entra() throws Exception {
		servidor = ServidorPruebas.arrancar(Files.createTempDirectory("srv").toFile());
		menu = Sesion.entrarPrincipal("hogar", "clave3");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	@After
	public void para() {
		servidor.stop();
	}

	/**
	 * A null convertView makes the adapter inflate a new view for row k, so no row built before a
	 * click is reused afterwards.
	 */
	static View fila(ListView lv, int k) {
		return lv.getAdapter().getView(k, null, lv);
	}

	static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Opens a separate readable handle on the enquest database, takes the single integer the query
	 * returns and closes the handle again; the value may be a count or any one-column result.
	 */
	static int cuenta(String sql) {
		SQLiteDatabase bd = new ManejadorBd(RuntimeEnvironment.getApplication(), "enquest", null, 1).getReadableDatabase();
		int n = new AccesoBD().listarEntero(bd, null, sql);
		bd.close();
		return n;
	}

	/** Opens the header form from the list's first row and saves it on its only page; personas empty leaves it incomplete. */
	static void rellenarCabecera(MenuDep m, String personas) {
		ListView lv = (ListView) m.findViewById(R.id.listFormCuest);
		assertEquals("Hogar", texto(fila(lv, 0), R.id.tv_label_princ));
		fila(lv, 0).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		// ider tells Flujo which form to load, and the header row must open form 2001.
		assertEquals("2001", i.getStringExtra("ider"));
		Flujo f = Robolectric.buildActivity(Flujo.class, i).setup().get();
		Sesion.esperar(() -> true);
		// The bridge object registered on the WebView under MyCls is the one the page calls, so
		// calling showValue on it enters answers the way the page would.
		PhoneGapComunication pagina = (PhoneGapComunication) shadowOf((WebView) f.findViewById(R.id.flujo_wv)).getJavascriptInterface("MyCls");
		// Question 200111 takes the number of persons and 200121 the address; only the persons
		// answer changes between callers.
		pagina.showValue("200111", personas);
		pagina.showValue("200121", "Calle Mayor 1");
		f.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		Sesion.esperar(() -> true);
		// no note, then OK to "saved"
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Button02).performClick();
		Sesion.esperar(() -> true);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Button01).performClick();
		// Returns only once Flujo is finishing, so the caller sees the form after it has been
		// saved and closed.
		Sesion.esperar(f::isFinishing);
	}

	@Test
	public void cabeceraCompletaAbreSusDependientes() throws Exception {
		ActivityController<MenuDep> c = Robolectric.buildActivity(MenuDep.class, menu).setup().visible();
		rellenarCabecera(c.get(), "3");
		// A pause followed by a resume makes MenuDep check the header again; with a complete
		// header, the resume starts the dependents' MenuDep.
		c.pause().resume();
		Intent i = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MenuDep.class.getName(), i.getComponent().getClassName());
		// The launch carries tipo 21, an idunico that is passed on to the dependent forms, and a
		// list of two publication ids.
		assertEquals(21, i.getIntExtra("tipo", 0));
		String idunico = i.getStringExtra("idunico");
		assertEquals(2, i.getIntegerArrayListExtra("idenc").size());

		MenuDep dep = Robolectric.buildActivity(MenuDep.class, i).setup().visible().get();
		ListView lv = (ListView) dep.findViewById(R.id.listFormCuest);
		// 2002 repeats up to cont=2 members; 2003 lists its blocks
		String[] filas = {"Miembros del hogar", "Miembro 1", "Miembro 2", "Gastos por bloque", "Alimentación 4", "Transporte 5"};
		assertEquals(filas.length, lv.getAdapter().getCount());
		for (int k = 0; k < filas.length; k++)
			assertEquals(filas[k], texto(fila(lv, k), R.id.tv_label_princ));
		// A new member row starts incomplete; row 1 is Miembro 1.
		assertEquals(dep.getString(R.string.estado_incompleto), texto(fila(lv, 1), R.id.tv_formcuest_estado));

		fila(lv, 5).performClick();
		Intent f = shadowOf(dep).getNextStartedActivity();
		assertEquals(Flujo.class.getName(), f.getComponent().getClassName());
		assertEquals("2003", f.getStringExtra("ider"));
		// Row 5 is the second block of 2003, and its params must carry the header's idunico and
		// idbloque=2; the message argument prints the actual params if the check fails.
		assertTrue(f.getStringExtra("params"), f.getStringExtra("params").contains("idunico=" + idunico + ";idbloque=2;"));
	}

	@Test
	public void cabeceraIncompletaNoAbreDependientes() throws Exception {
		ActivityController<MenuDep> c = Robolectric.buildActivity(MenuDep.class, menu).setup().visible();
		rellenarCabecera(c.get(), "");
		// Even an incomplete save writes one history row, with estadoCompleto set to 0.
		assertEquals(1, cuenta("select count(*) from historico where estadoCompleto = 0"));
		c.pause().resume();
		// The resume started nothing, so getNextStartedActivity returns null.
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void abiertaConUnaSolaPublicacion() {
		// as MenuTab.launchMenuDep opens it: idenc an int, with the publication's tipo
		Intent i = new Intent(menu).putExtra("idenc", cuenta("select id from publicacion where ider = 2002")).putExtra("tipo", 21);
		ListView lv = (ListView) Robolectric.buildActivity(MenuDep.class, i).setup().visible().get().findViewById(R.id.listFormCuest);
		// Only 2002's rows appear: its heading and its two members.
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("Miembros del hogar", texto(fila(lv, 0), R.id.tv_label_princ));
	}

	@Test
	public void subeUnCuestionario() throws Exception {
		// The header is saved from one MenuDep, then a new one is built so that its list shows the
		// saved state.
		rellenarCabecera(Robolectric.buildActivity(MenuDep.class, menu).setup().visible().get(), "3");
		MenuDep m = Robolectric.buildActivity(MenuDep.class, menu).setup().visible().get();
		ListView lv = (ListView) m.findViewById(R.id.listFormCuest);
		// Row 1 now shows the saved questionnaire as complete, and its upload icon sends that
		// questionnaire alone.
		View hecho = fila(lv, 1);
		assertEquals(m.getString(R.string.estado_completo), texto(hecho, R.id.tv_formcuest_estado));
		hecho.findViewById(R.id.img_formcuest_upload).performClick();
		TextView aviso = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.TextView01);
		// Polls until the dialog text moves on from the uploading message, then expects the
		// transmitted message.
		Sesion.esperar(() -> !aviso.getText().toString().equals(m.getString(R.string.lab_subiendo_cuest)));
		assertEquals(m.getString(R.string.valoracion_transmitida), aviso.getText().toString());
		assertEquals(1, cuenta("select count(*) from historico where estadoEnvio = 1"));
		File[] subidas = servidor.getSubidas().listFiles((d, n) -> n.endsWith(".xml"));
		assertEquals(1, subidas.length);
		// The upload is read as ISO-8859-1 and must name form 2001.
		assertTrue(new String(Files.readAllBytes(subidas[0].toPath()), "ISO-8859-1").contains("ider='2001'"));
	}

	@Test
	public void subeTodosDesdeElMenu() throws Exception {
		rellenarCabecera(Robolectric.buildActivity(MenuDep.class, menu).setup().visible().get(), "3");
		MenuDep m = Robolectric.buildActivity(MenuDep.class, menu).setup().visible().get();
		m.onOptionsItemSelected(new RoboMenuItem(R.id.upload_all));
		// upload_all finishes asynchronously, so the test polls the history table until its single
		// row is marked sent.
		Sesion.esperar(() -> cuenta("select count(*) from historico where estadoEnvio = 1") == 1);
		assertEquals(1, servidor.getSubidas().listFiles((d, n) -> n.endsWith(".xml")).length);
	}
}
