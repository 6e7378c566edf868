/*
 * Robolectric tests for FlujoCodec, using a publication stored straight into the codec database
 * without a login. Setup starts the stub server, inserts the user and downloads form 6001 through
 * Pasarela_Encuesta. It then sets the form's type, params and an open date range, persists it, and
 * starts FlujoCodec with an establishment's extras, keeping the options menu and the MyCls bridge.
 * The tests check that the page offers only save-and-send, and that sending first stops on a
 * missing mandatory answer and then uploads, leaving only the history entry.
 */
package es.zentevia.estructura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static es.zentevia.Sesion.espera;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import es.zentevia.ServidorPruebas;
import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBdCodec;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.bd.acciones.PersistirEncuesta;
import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.fragments.PhoneGapComunication;
import es.zentevia.menuppal.R;
import es.zentevia.pasarela.Pasarela_Encuesta;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ServidorEncuestas;

/**
 * FlujoCodec on publication 6001 (user "panel"), stored as UpDownCodec stores it, started with the
 * extras OffEncuestas gives for a chosen establishment.
 */
@RunWith(RobolectricTestRunner.class)
public class FlujoCodecTest {

	// the server the app is set to (R.string.Servidor, "localhost:N/enquest")
	String uri;
	ServidorEncuestas servidor;
	long idUsu;
	FlujoCodec f;
	Menu menu;
	PhoneGapComunication pagina;

	@Before
	public void abre() throws Exception {
		uri = EnquestSurvey.applicationContext.getString(R.string.Servidor);
		servidor = ServidorPruebas.arrancar(Files.createTempDirectory("srv").toFile());
		ManejadorBdCodec manejador = new ManejadorBdCodec(EnquestSurvey.applicationContext, "enquest", null, 1);
		SQLiteDatabase db = manejador.getWritableDatabase();
		// Inserts user 107 pointed at the configured server; the returned row id becomes the idusu
		// extra and is the key checked on the history row.
		idUsu = new UsuarioAccesoBD().insertarUsuario(db, 107, "panel", "clave7", 1, uri, 5107, "0", "usuarioremoto");
		Encuesta enc = new Pasarela_Encuesta(EnquestSurvey.applicationContext).parser_download("6001", "1", 107L, uri, "0", "usuarioremoto", "5107", "android5.7", "d", "i");
		enc.setIdpuber(1);
		enc.setActiva(1);
		enc.setTipo(11);
		enc.setParams("buscar=0;");
		// A start of 0 and an end of 9999999999999 in milliseconds make the publication's date
		// window cover any current time.
		enc.setFecha_ini("0");
		enc.setFecha_fin("9999999999999");
		long idPub = new PersistirEncuesta(EnquestSurvey.applicationContext, enc, db, manejador).PersistirEncuestaBD(idUsu, "0");
		Intent i = new Intent(EnquestSurvey.applicationContext, FlujoCodec.class);
		i.putExtra("id", (int) idPub);
		i.putExtra("idusu", Long.toString(idUsu));
		// busqueda carries the chosen establishment's code and params its channel, as OffEncuestas
		// passes them.
		i.putExtra("busqueda", "7002");
		i.putExtra("uriServidor", uri);
		i.putExtra("params", "canal=hosteleria;");
		i.putExtra("completo", "0");
		f = Robolectric.buildActivity(FlujoCodec.class, i).setup().get();
		espera();
		// The menu is read after espera, so it reflects the page as built.
		menu = shadowOf(f).getOptionsMenu();
		pagina = (PhoneGapComunication) shadowOf((WebView) f.findViewById(R.id.flujo_wv)).getJavascriptInterface("MyCls");
	}

	@After
	public void cierra() {
		servidor.stop();
	}


	String dialogo() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.TextView01)).getText().toString();
	}

	int cuenta(String sql, String... args) {
		SQLiteDatabase bd = new ManejadorBdCodec(EnquestSurvey.applicationContext, "enquest", null, 1).getReadableDatabase();
		// args fill the ? placeholders in sql, and a call may pass none.
		int n = new AccesoBD().listarEntero(bd, args, sql);
		bd.close();
		return n;
	}

	@Test
	public void paginaSinGuardarNiSiguiente() {
		String html = f.generarDiv();
		assertTrue(html.contains("showlist('60011'") && html.contains("id=\"600121\""));
		// Save and next are both hidden, so saveandsend is the only way to end the form.
		assertFalse(menu.findItem(R.id.save).isVisible());
		assertFalse(menu.findItem(R.id.next).isVisible());
		assertTrue(menu.findItem(R.id.saveandsend).isVisible());
	}

	@Test
	public void enviarPideLaObligatoriaYLuegoSube() throws Exception {
		f.onOptionsItemSelected(menu.findItem(R.id.saveandsend));
		espera();
		assertEquals(f.getString(R.string.popup_preguntas_obligatorias), dialogo());
		// Nothing reaches the server's upload folder while a mandatory answer is missing.
		assertEquals(0, servidor.getSubidas().list().length);

		pagina.showValue("60011", " 4");
		pagina.showValue("600121", "Buen trato");
		f.onOptionsItemSelected(menu.findItem(R.id.saveandsend));
		// Polls up to 100 times for the history row to be marked sent, then waits once more so the
		// final dialog is in place.
		for (int k = 0; k < 100 && cuenta("select count(*) from historico where estadoEnvio=1") == 0; k++)
			espera();
		espera();
		assertEquals(1, cuenta("select count(*) from historico where estadoEnvio=1 and idusuario=?", Long.toString(idUsu)));
		// once sent, the codec keeps only the history entry
		assertEquals(0, cuenta("select count(*) from cuestionario"));
		String xml = new String(Files.readAllBytes(servidor.getSubidas().listFiles()[0].toPath()), "ISO-8859-1");
		// Answers are URL-encoded in the XML, so the space in Buen trato appears as a plus sign.
		assertTrue(xml.contains("pubrr='600114'") && xml.contains("valor='Buen+trato'"));
		assertEquals(f.getString(R.string.valoracion_transmitida), dialogo());
	}
}
