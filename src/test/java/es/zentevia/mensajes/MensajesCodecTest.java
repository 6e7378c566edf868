/*
 * Checks the panel app's message screen after logging in and syncing as the user panel, reached
 * both from the main screen's messages button and from a push notification. Before each test a
 * fresh stub server starts in a temporary folder, Sesion.entrarCodec logs in, and MainActivity is
 * set up with the resulting intent. The shared "configuracion" preferences hold the unread badge
 * count that both tests read. The helper mensajes builds a MensajesCodec from any start intent and
 * returns its list adapter, so both tests check the same list.
 */
package es.zentevia.mensajes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.menuppal.FcmListenerService;
import es.zentevia.menuppal.MainActivity;
import es.zentevia.menuppal.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.ServidorEncuestas;

/** The messages of the user panel/clave7 after a login and sync, from MainActivity and from a push. */
@RunWith(RobolectricTestRunner.class)
public class MensajesCodecTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ServidorEncuestas servidor;
	ActivityController<MainActivity> main;
	SharedPreferences conf;

	@Before
	public void entra() throws Exception {
		// The server has to be running before entrarCodec, because that login and sync talk to it.
		servidor = ServidorPruebas.arrancar(tmp.newFolder());
		Intent entrada = Sesion.entrarCodec("panel", "clave7");
		// The login's intent is retargeted to MainActivity, which skips the help screen a first
		// login leads to.
		main = Robolectric.buildActivity(MainActivity.class, entrada.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		// conf reads the same preferences file the activities write the badge into.
		conf = RuntimeEnvironment.getApplication().getSharedPreferences("configuracion", Context.MODE_PRIVATE);
	}

	@After
	public void para() {
		servidor.stop();
	}

	/** The adapter of the messages' list of a MensajesCodec started with intent. */
	static ExpandableListAdapter mensajes(Intent intent) {
		// setup() runs create, start and resume, so the list view already holds its adapter when
		// it is read.
		MensajesCodec m = Robolectric.buildActivity(MensajesCodec.class, intent).setup().get();
		return ((ExpandableListView) m.findViewById(R.id.expandableListView)).getExpandableListAdapter();
	}

	@Test
	public void listaLosMensajesSincronizados() {
		main.get().findViewById(R.id.btn_mensajes).performClick();
		// The intent queued by the button click becomes the MensajesCodec start intent.
		ExpandableListAdapter lista = mensajes(shadowOf(main.get()).getNextStartedActivity());
		assertEquals(1, lista.getGroupCount());
		assertTrue(lista.getGroup(0).toString().startsWith("<p align='left'>Panel</p>"));
		assertEquals("Gracias por participar en el panel.", lista.getChild(0, 0));
		// unread: the badge counts it
		assertEquals("1", conf.getString("badge", null));
	}

	@Test
	public void unPushSubeElContadorYSuAvisoAbreLosMensajes() {
		// antes falls back to 0 when no badge is stored, so the expected count is always one more
		// than before; for example a stored "1" must become "2".
		int antes = Integer.parseInt(conf.getString("badge", "0"));
		Intent push = new Intent(RuntimeEnvironment.getApplication(), FcmListenerService.class).putExtra("from", "servidor")
				.putExtra("titulo", "Aviso").putExtra("mensaje", "Nueva encuesta").putExtra("timestamp", "1767225600000");
		// startCommand hands the push intent and its extras to the service, as a real push would.
		Robolectric.buildService(FcmListenerService.class, push).create().startCommand(0, 1);

		assertEquals(Integer.toString(antes + 1), conf.getString("badge", null));
		// Pausing and resuming re-runs MainActivity's resume, which relabels the button with
		// msj_title followed by the count in parentheses, such as " (2)" when antes is 1.
		main.pause().resume();
		assertEquals(main.get().getString(R.string.msj_title) + " (" + (antes + 1) + ")", ((Button) main.get().findViewById(R.id.btn_mensajes)).getText().toString());

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification aviso = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Aviso", shadowOf(aviso).getContentTitle().toString());
		// getSavedIntent unwraps the notification's PendingIntent, so building an activity from it
		// stands for tapping the notice.
		Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
		assertEquals(MensajesCodec.class.getName(), abre.getComponent().getClassName());
		// The list opened from the notice still holds one group, the synced message.
		assertEquals(1, mensajes(abre).getGroupCount());
	}
}
