/*
 * Checks menuppal's Login against the stub server. A first login syncs the user's data into the
 * local database and leads to AyudaActivity. A wrong password shows its error and stores nothing.
 * An inactive participant is stopped by the UpDownCodec sync, and Login finishes. Each test gets
 * its own server in a temporary folder, and entero reads single integers from the "enquest"
 * database to check what the sync stored.
 */
package es.zentevia.menuppal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.ayuda.AyudaActivity;
import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBdCodec;
import es.zentevia.updown.UpDownCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServidorEncuestas;

/** Login (menuppal) logging in against the server replacement and syncing with UpDownCodec. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ServidorEncuestas servidor;

	@Before
	public void arrancar() throws Exception {
		servidor = ServidorPruebas.arrancar(tmp.newFolder());
	}

	@After
	public void parar() {
		servidor.stop();
	}

	private static int entero(String sql) {
		// Opens the "enquest" database through ManejadorBdCodec and returns the one integer the
		// query yields, such as a count or an id.
		return new AccesoBD().listarEntero(new ManejadorBdCodec(RuntimeEnvironment.getApplication(), "enquest", null, 1).getReadableDatabase(), null, sql);
	}

	@Test
	public void primeraVezAyudaYDespuesMainActivity() {
		Intent siguiente = Sesion.entrarCodec("panel", "clave7");
		assertEquals(AyudaActivity.class.getName(), siguiente.getComponent().getClassName());
		// The row matches only if every stored field agrees with what the server gave for panel:
		// remote id 107, idgfk 5107, remote user type, active, and a non-empty device id.
		int idUsr = entero("select id from usuario where login='panel' and idr=107 and idgfk=5107 and tipousuario='usuarioremoto' and activo=1 and iddisp<>''");
		// The idusu handed on is the local row id found above, not the remote 107.
		assertEquals(idUsr, siguiente.getIntExtra("idusu", -1));
		assertTrue(idUsr > 0);
		assertEquals(1, entero("select count(*) from proyecto where idproy=60"));
		assertEquals(1, entero("select count(*) from publicacion where ider=6001 and tipo=11 and activa=1"));
		assertTrue(entero("select count(*) from catalogos where ider=6001") > 0);
		// Both system messages from the server are stored by the first sync.
		assertEquals(2, entero("select count(*) from mensajesistema"));

		// AyudaActivity's last button clears firsttime; the next start syncs the stored user again
		RuntimeEnvironment.getApplication().getSharedPreferences("configuracion", Context.MODE_PRIVATE).edit().putBoolean("firsttime", false).commit();
		// arrancar starts a fresh Login and sincronizar follows the sync it launches, returning
		// the next screen's intent; with firsttime cleared that screen must be MainActivity.
		Intent despues = Sesion.sincronizar(Sesion.arrancar(Login.class));
		assertEquals(MainActivity.class.getName(), despues.getComponent().getClassName());
		assertEquals(idUsr, despues.getIntExtra("idusu", -1));
	}

	@Test
	public void claveMalaDaSuMensajeYNoGuardaNada() {
		// clave1 is not panel's password, so the login is rejected.
		Login pantalla = (Login) Sesion.pulsarEntrar(Login.class, "panel", "clave1");
		assertEquals(pantalla.getString(R.string.login_pass_no_valido), ((TextView) pantalla.findViewById(R.id.msgError)).getText().toString());
		assertEquals(View.GONE, pantalla.findViewById(R.id.btn_registrarme).getVisibility());	// Login has no registration
		// Nothing is launched and the usuario table stays empty, so a failed login leaves no local
		// user.
		assertNull(shadowOf(pantalla).getNextStartedActivity());
		assertEquals(0, entero("select count(*) from usuario"));
	}

	@Test
	public void participanteDeBajaNoPasa() {
		Login pantalla = (Login) Sesion.pulsarEntrar(Login.class, "baja", "clave8");
		// Login starts the sync for a result; pedida keeps the intent so the sync activity can be
		// built from it.
		ShadowActivity.IntentForResult pedida = shadowOf(pantalla).getNextStartedActivityForResult();
		UpDownCodec sincro = Robolectric.buildActivity(UpDownCodec.class, pedida.intent).setup().get();
		String noActivo = pantalla.getString(R.string.codec_usr_no_activo);
		// The sync runs asynchronously, so the test waits until the dialog with the not-active
		// text is showing.
		Sesion.esperar(() -> aviso(noActivo) != null);
		aviso(noActivo).findViewById(R.id.Button01).performClick();

		// After the notice is dismissed, the sync ends with result code -2.
		assertEquals(-2, shadowOf(sincro).getResultCode());
		// The result is delivered to Login by hand, since the two activities are built separately
		// here.
		shadowOf(pantalla).receiveResult(pedida.intent, -2, null);
		assertTrue(pantalla.isFinishing());
		// The only started intent is still the sync's own, so nothing else was launched after it.
		assertSame(pedida.intent, shadowOf(pantalla).getNextStartedActivity());	// nothing started after the sync
	}

	private static Dialog aviso(String texto) {
		// Returns the first shown dialog that is still showing and whose TextView01 reads exactly
		// texto, or null if there is none.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView t = d.findViewById(R.id.TextView01);
			if (d.isShowing() && t != null && t.getText().toString().equals(texto))
				return d;
		}
		return null;
	}
}
