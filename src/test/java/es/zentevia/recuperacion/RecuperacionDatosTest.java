/*
 * Checks "send recovery data" from MenuTab's menu. Logged in as unico, the test confirms the
 * prompt and waits for the progress dialog to report the outcome, while a stub FTP server receives
 * the zip. Both servers start from fresh temporary folders. The second test stops the FTP server
 * early to get the failure message.
 */
package es.zentevia.recuperacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.enquestaudit.MenuTab;
import es.zentevia.enquestaudit.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ServidorEncuestas;
import stubserver.ServidorFtp;

/** "Send recovery data" from MenuTab's menu, after logging in and syncing as "unico". */
@RunWith(RobolectricTestRunner.class)
public class RecuperacionDatosTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ServidorEncuestas servidor;
	ServidorFtp ftp;

	@Before
	public void arranca() throws Exception {
		servidor = ServidorPruebas.arrancar(tmp.newFolder());
		ftp = ServidorPruebas.arrancarFtp(tmp.newFolder());
	}

	@After
	public void para() {
		ftp.stop();
		servidor.stop();
	}

	/** Sends the recovery data from MenuTab's menu and returns the message it ends with. */
	String enviarRecuperacion() throws Exception {
		// Logs in and builds MenuTab, then selects the menu item directly through
		// onOptionsItemSelected.
		MenuTab menu = Robolectric.buildActivity(MenuTab.class, Sesion.entrarPrincipal("unico", "clave2")).setup().get();
		menu.onOptionsItemSelected(shadowOf(menu).getOptionsMenu().findItem(R.id.enviar_recuperacion));
		// The latest alert dialog at this point is the confirmation prompt.
		AlertDialog pregunta = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.popup_enviar_copia_conf), ((TextView) pregunta.findViewById(R.id.TextView01)).getText().toString());
		// Button01 confirms, and the progress dialog becomes the latest alert dialog.
		pregunta.findViewById(R.id.Button01).performClick();
		AlertDialog progreso = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		TextView texto = (TextView) progreso.findViewById(R.id.TextView01);
		// Polls up to 500 times with 20 ms sleeps, about 10 seconds, running the main looper so
		// the background work's updates reach the dialog; it stops at text starting with "Copia",
		// which both the success and failure messages share.
		for (int k = 0; k < 500 && !texto.getText().toString().startsWith("Copia"); k++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// If the wait runs out, whatever text is showing is returned, and the callers' assertions
		// fail on it.
		return texto.getText().toString();
	}

	@Test
	public void enviarRecuperacionLlegaAlFtp() throws Exception {
		assertEquals("Copia de seguridad generada", enviarRecuperacion());
		// Exactly one file reaches the FTP folder.
		File[] subidos = ftp.getCarpeta().listFiles();
		assertEquals(1, subidos.length);
		// named after the user's remote id; holds the database
		assertTrue(subidos[0].getName(), subidos[0].getName().matches("Enquest_Survey_102_.*\\.zip"));
		List<String> dentro = new ArrayList<String>();
		// Try-with-resources closes the zip once its entry names are collected.
		try (ZipFile zip = new ZipFile(subidos[0])) {
			zip.stream().forEach(e -> dentro.add(e.getName()));
		}
		assertTrue(dentro.toString(), dentro.contains("enquestsurveyandroid.db"));
	}

	@Test
	public void sinFtpLaCopiaNoSeDaPorGenerada() throws Exception {
		// With the FTP server stopped before the send, the upload cannot complete.
		ftp.stop();
		assertTrue(enviarRecuperacion().startsWith("Copia de seguridad NO generada"));
	}
}
