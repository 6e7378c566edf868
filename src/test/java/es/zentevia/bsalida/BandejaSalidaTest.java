/*
 * Runs the codec program's outbox end to end. Setup starts the server replacement, logs in as
 * panel with Sesion.entrarCodec and builds MainActivity from the Intent the sync returned. Each
 * test first stores one complete rating through FlujoCodec with the server stopped. It then opens
 * BandejaSalida from MainActivity's button and checks what the row offers and what sending does,
 * reading the latest dialog's text and estadoEnvio counts in historico. A test that needs the
 * server again starts a fresh one.
 */
package es.zentevia.bsalida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static es.zentevia.Sesion.espera;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBdCodec;
import es.zentevia.contacto.ContactoActivity;
import es.zentevia.estructura.FlujoCodec;
import es.zentevia.fragments.PhoneGapComunication;
import es.zentevia.menuppal.MainActivity;
import es.zentevia.menuppal.R;

import java.nio.file.Files;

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

import stubserver.ServidorEncuestas;

/**
 * The outbox of the user panel/clave7 after a login and sync, holding one questionnaire filled in
 * FlujoCodec while the server was down.
 */
@RunWith(RobolectricTestRunner.class)
public class BandejaSalidaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set to null by valoraSinServidor once stopped and replaced when a test restarts the server;
	 * para checks for null so a stopped server isn't stopped twice.
	 */
	ServidorEncuestas servidor;
	MainActivity main;

	@Before
	public void entra() throws Exception {
		servidor = ServidorPruebas.arrancar(tmp.newFolder());
		Intent entrada = Sesion.entrarCodec("panel", "clave7");
		// The Intent the sync produced is reused with its class set explicitly to MainActivity,
		// keeping its extras.
		main = Robolectric.buildActivity(MainActivity.class, entrada.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
	}

	@After
	public void para() {
		if (servidor != null)
			servidor.stop();
	}


	String dialogo() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.TextView01)).getText().toString();
	}

	/**
	 * Opens a new readable handle on the codec database for one integer and closes it again after
	 * each query. listarEntero gives 0 when no row comes back.
	 */
	int cuenta(String sql) {
		SQLiteDatabase db = new ManejadorBdCodec(main, "enquest", null, 1).getReadableDatabase();
		int n = new AccesoBD().listarEntero(db, null, sql);
		db.close();
		return n;
	}

	/** Rates the favourite 7002 in FlujoCodec with the server down: stored complete, not sent. */
	void valoraSinServidor() throws Exception {
		// Stopping the server first lets the rating be stored complete but not sent, which is what
		// places it in the outbox.
		servidor.stop();
		servidor = null;
		Intent i = new Intent(main, FlujoCodec.class);
		// The publication and active user ids come from the synced database; "id" is put as an
		// int, "idusu" as a string.
		i.putExtra("id", cuenta("select id from publicacion"));
		i.putExtra("idusu", Integer.toString(cuenta("select id from usuario where activo=1")));
		i.putExtra("busqueda", "7002");
		i.putExtra("uriServidor", main.getString(R.string.Servidor));
		i.putExtra("params", "canal=hosteleria;");
		i.putExtra("completo", "0");
		FlujoCodec f = Robolectric.buildActivity(FlujoCodec.class, i).setup().get();
		espera();
		// The object registered on the WebView under "MyCls" is fetched from its shadow, and
		// showValue is called on it as the page's scripts would.
		PhoneGapComunication pagina = (PhoneGapComunication) shadowOf((WebView) f.findViewById(R.id.flujo_wv)).getJavascriptInterface("MyCls");
		pagina.showValue("60011", " 4");
		pagina.showValue("600121", "Buen trato");
		Menu menu = shadowOf(f).getOptionsMenu();
		f.onOptionsItemSelected(menu.findItem(R.id.saveandsend));
		// Polls at most 200 times; each espera sleeps 10 × 10 ms, so the wait for the
		// stored-rating dialog is bounded near 20 seconds of sleeping.
		for (int k = 0; k < 200 && !f.getString(R.string.valoracion_almacenada).equals(dialogo()); k++)
			espera();
	}

	/**
	 * The outbox is built from the Intent that pressing btn_bandeja leaves pending on
	 * MainActivity.
	 */
	BandejaSalida abreBandeja() {
		main.findViewById(R.id.btn_bandeja).performClick();
		return Robolectric.buildActivity(BandejaSalida.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Presses the send button of the outbox' only row and waits for the dialog's final text. */
	void envia(BandejaSalida b) throws InterruptedException {
		((RecyclerView) b.findViewById(R.id.bandejaSalidaRecycler_view)).getChildAt(0).findViewById(R.id.bandejaSalidaBoton).performClick();
		// Stops polling on either final text, sent or not sent, or after 200 rounds; the caller's
		// assertion then tells which one appeared.
		for (int k = 0; k < 200 && !dialogo().equals(b.getString(R.string.valoracion_transmitida)) && !dialogo().equals(b.getString(R.string.valoracion_no_transmitida)); k++)
			espera();
		espera(); // the task's onPostExecute redraws the outbox
	}

	@Test
	public void listaLasCompletasSinEnviarYEnviaUna() throws Exception {
		// Restarted only after the rating is stored, so the outbox item can now be sent.
		valoraSinServidor();
		servidor = ServidorPruebas.arrancar(tmp.newFolder());
		BandejaSalida b = abreBandeja();
		LinearLayout bandeja = b.findViewById(R.id.ll_bsalida);
		assertEquals(1, bandeja.getChildCount());
		RecyclerView lista = bandeja.findViewById(R.id.bandejaSalidaRecycler_view);
		// A single list child means exactly one complete unsent rating is listed.
		assertEquals(1, lista.getChildCount());
		View fila = lista.getChildAt(0);
		assertEquals("CAFÉ LUNA", ((TextView) fila.findViewById(R.id.bandejaSalidaTexto)).getText().toString());

		envia(b);
		assertEquals(b.getString(R.string.valoracion_transmitida), dialogo());
		// The server's first uploaded file is read as ISO-8859-1; the answer typed on the page
		// appears form-encoded, its space as "+".
		String xml = new String(Files.readAllBytes(servidor.getSubidas().listFiles()[0].toPath()), "ISO-8859-1");
		assertTrue(xml.contains("valor='Buen+trato'"));
		// A successful send marks the historico row with estadoEnvio=1.
		assertEquals(1, cuenta("select count(*) from historico where estadoEnvio=1"));
		assertEquals(View.VISIBLE, bandeja.getChildAt(0).findViewById(R.id.txt_no).getVisibility());
		// The recycler view is looked up again because the outbox is redrawn after sending; it
		// must now hold no rows.
		assertEquals(0, ((RecyclerView) bandeja.findViewById(R.id.bandejaSalidaRecycler_view)).getChildCount());
	}

	@Test
	public void unaDesactivadaNoOfreceEnviar() throws Exception {
		valoraSinServidor();
		SQLiteDatabase db = new ManejadorBdCodec(main, "enquest", null, 1).getWritableDatabase();
		// Forcing estadoEnvio=2 directly in historico leaves the row listed, but its send button
		// must be GONE.
		db.execSQL("update historico set estadoEnvio=2");
		db.close();
		View fila = ((RecyclerView) abreBandeja().findViewById(R.id.bandejaSalidaRecycler_view)).getChildAt(0);
		assertEquals(View.GONE, fila.findViewById(R.id.bandejaSalidaBoton).getVisibility());
	}

	@Test
	public void sinServidorNoSeEnviaYSigueEnLaLista() throws Exception {
		// The server stays stopped, so the send fails: the row remains and no historico row
		// reaches estadoEnvio=1.
		valoraSinServidor();
		BandejaSalida b = abreBandeja();
		envia(b);
		assertEquals(b.getString(R.string.valoracion_no_transmitida), dialogo());
		assertEquals(1, ((RecyclerView) b.findViewById(R.id.bandejaSalidaRecycler_view)).getChildCount());
		assertEquals(0, cuenta("select count(*) from historico where estadoEnvio=1"));

		b.findViewById(R.id.tv_contacta).performClick();	// the footer
		// The footer's link starts ContactoActivity.
		assertEquals(ContactoActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
	}
}
