/*
 * Checks menuppal's main screen after logging in as panel. The first entry goes through the help
 * pager to MainActivity, and a later app start goes straight there. Each button opens its screen
 * with the extras it needs, and the help, about, information and contact screens show their
 * content. The setup starts the stub server and keeps the login's next intent in entrada; tests
 * reuse it as MainActivity's start intent because it carries idusu. pulsa clicks a view, runs the
 * main looper and returns the next started intent, so every navigation check goes through it.
 */
package es.zentevia.menuppal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.ayuda.AyudaActivity;
import es.zentevia.ayuda.QueHacerActivity;
import es.zentevia.bsalida.BandejaSalida;
import es.zentevia.contacto.ContactoActivity;
import es.zentevia.listadoE.OffEncuestas;
import es.zentevia.mensajes.MensajesCodec;
import es.zentevia.quienes.QuienesSomosActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.ServidorEncuestas;

/** menuppal's main screen after a login and sync of the user panel/clave7. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ServidorEncuestas servidor;
	Intent entrada;

	@Before
	public void entra() throws Exception {
		servidor = ServidorPruebas.arrancar(tmp.newFolder());
		// On this first login entrada targets AyudaActivity.
		entrada = Sesion.entrarCodec("panel", "clave7");
	}

	@After
	public void para() {
		servidor.stop();
	}

	/** Clicks the view id of a and returns the screen it starts. */
	static Intent pulsa(Activity a, int id) {
		a.findViewById(id).performClick();
		// Running the looper lets work posted by the click happen, so an activity started through
		// the handler is queued before it is read.
		ShadowLooper.idleMainLooper();
		// getNextStartedActivity takes the intent off the queue, so consecutive pulsa calls each
		// see their own start.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void laPrimeraEntradaPasaPorLaAyudaYLaSiguienteVaDirecta() throws Exception {
		assertEquals(AyudaActivity.class.getName(), entrada.getComponent().getClassName());
		AyudaActivity ayuda = Robolectric.buildActivity(AyudaActivity.class, entrada).setup().get();
		((ViewPager) ayuda.findViewById(R.id.view_pager)).setCurrentItem(2);
		// btn_comenzar is pressed on the last pager page, selected just above, and leads to
		// MainActivity with idusu and the server uri.
		Intent main = pulsa(ayuda, R.id.btn_comenzar);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The defaults -1 and -2 differ, so a missing extra on either side fails the check.
		assertEquals(entrada.getIntExtra("idusu", -1), main.getIntExtra("idusu", -2));
		assertEquals(ayuda.getString(R.string.Servidor), main.getStringExtra("uri"));
		// The help screen finishes itself once it has started MainActivity.
		assertTrue(ayuda.isFinishing());

		// the next start of the app syncs the stored user and goes straight to the main screen
		Intent otra = Sesion.sincronizar(Sesion.arrancar(Login.class));
		assertEquals(MainActivity.class.getName(), otra.getComponent().getClassName());
	}

	@Test
	public void cadaBotonAbreSuPantallaConSusExtras() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, entrada).setup().get();
		// OffEncuestas and BandejaSalida receive idusu as a String, so the expected value is
		// converted once here.
		String idusu = Integer.toString(entrada.getIntExtra("idusu", -1));

		Intent i = pulsa(main, R.id.btn_estudios);
		assertEquals(OffEncuestas.class.getName(), i.getComponent().getClassName());
		assertEquals(idusu, i.getStringExtra("idusu"));
		assertEquals(main.getString(R.string.Servidor), i.getStringExtra("uriServidor"));
		i = pulsa(main, R.id.btn_bandeja);
		assertEquals(BandejaSalida.class.getName(), i.getComponent().getClassName());
		// idr: the user's id on the server (login buzon)
		assertEquals("107", i.getStringExtra("idr"));
		assertEquals(idusu, i.getStringExtra("idusu"));
		// The remaining buttons are checked only for the class they open.
		assertEquals(MensajesCodec.class.getName(), pulsa(main, R.id.btn_mensajes).getComponent().getClassName());
		assertEquals(QueHacerActivity.class.getName(), pulsa(main, R.id.btn_que_hacer).getComponent().getClassName());
		assertEquals(QuienesSomosActivity.class.getName(), pulsa(main, R.id.btn_quienes).getComponent().getClassName());
		assertEquals(Informacion.class.getName(), pulsa(main, R.id.btn_informacion).getComponent().getClassName());
	}

	@Test
	public void lasPantallasDeAyudaInformacionYContactoAbren() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, entrada).setup().get();
		// Each screen is built from the intent its button started, so its content is checked as it
		// would really open.
		QueHacerActivity queHacer = Robolectric.buildActivity(QueHacerActivity.class, pulsa(main, R.id.btn_que_hacer)).setup().get();
		assertEquals(main.getString(R.string.que_hacer_paso1_texto), ((TextView) queHacer.findViewById(R.id.queHacerPaso1Texto)).getText().toString());
		QuienesSomosActivity quienes = Robolectric.buildActivity(QuienesSomosActivity.class, pulsa(main, R.id.btn_quienes)).setup().get();
		assertEquals(main.getString(R.string.quienes_1), ((TextView) quienes.findViewById(R.id.textView10)).getText().toString());
		Informacion info = Robolectric.buildActivity(Informacion.class, pulsa(main, R.id.btn_informacion)).setup().get();
		// Informacion's expandable list has five groups.
		assertEquals(5, ((android.widget.ExpandableListView) info.findViewById(R.id.expandableListView)).getExpandableListAdapter().getGroupCount());

		// The contact screen is reached from the about screen's tv_contacta.
		Intent contacto = pulsa(quienes, R.id.tv_contacta);
		assertEquals(ContactoActivity.class.getName(), contacto.getComponent().getClassName());
		ContactoActivity c = Robolectric.buildActivity(ContactoActivity.class, contacto).setup().get();
		Intent correo = pulsa(c, R.id.btn_escribir);
		// btn_escribir hands off to a mail app through ACTION_SENDTO with a mailto: uri built from
		// contacto_correo.
		assertEquals(Intent.ACTION_SENDTO, correo.getAction());
		assertEquals("mailto:" + c.getString(R.string.contacto_correo), correo.getDataString());
	}
}
