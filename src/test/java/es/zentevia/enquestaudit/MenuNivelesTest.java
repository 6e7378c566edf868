/*
 * Robolectric tests for MenuNiveles, which shows one selector per level inside ll_niveles and adds
 * the next level's selector once a choice is made. Setup logs in as rutas, checks that login leads
 * to MenuNiveles, builds it visible and clears the queued launches. The tests pick items through
 * elegir and then press the fab. A valid choice starts Flujo with params naming each chosen level,
 * a level that is already complete is refused with a toast, and pressing with nothing chosen shows
 * another toast; neither refused case starts any activity.
 */
package es.zentevia.enquestaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.estructura.P_Niveles;
import es.zentevia.fragments.Flujo;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServidorEncuestas;

/** MenuNiveles after rutas' login and sync: publication 4001 (tipo 18), zones then shops; shop T22 done on the server. */
@RunWith(RobolectricTestRunner.class)
public class MenuNivelesTest {

	ServidorEncuestas servidor;
	MenuNiveles m;
	LinearLayout niveles;

	@Before
	public void entra() throws Exception {
		servidor = ServidorPruebas.arrancar(Files.createTempDirectory("srv").toFile());
		Intent i = Sesion.entrarPrincipal("rutas", "clave6");
		assertEquals(MenuNiveles.class.getName(), i.getComponent().getClassName());
		m = Robolectric.buildActivity(MenuNiveles.class, i).setup().visible().get();
		niveles = (LinearLayout) m.findViewById(R.id.ll_niveles);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	@After
	public void para() {
		servidor.stop();
	}

	/** Chooses item k of the selector at slot; the state of the chosen row is worked out as it is drawn. */
	Spinner elegir(int slot, int k) {
		// slot indexes the children of ll_niveles, one Spinner per level, with slot 0 holding the
		// zones.
		Spinner sp = (Spinner) niveles.getChildAt(slot);
		sp.setSelection(k);
		Sesion.esperar(() -> true);
		return sp;
	}

	@Test
	public void primerNivelYElBotonAbreFlujoConLosNiveles() {
		assertEquals("Ruta de tiendas", ((TextView) m.findViewById(R.id.tv_titulo)).getText().toString());
		assertEquals(1, niveles.getChildCount());
		Spinner zonas = (Spinner) niveles.getChildAt(0);
		// Three entries: the prompt at position 0 followed by the zones.
		assertEquals(3, zonas.getCount());
		assertEquals("Elija una zona", ((P_Niveles) zonas.getItemAtPosition(0)).getNombre());
		elegir(0, 2);
		// Choosing zone 2 adds the shops selector as a second child.
		assertEquals(2, niveles.getChildCount());
		Spinner tiendas = elegir(1, 1);
		assertEquals("Tienda Plaza", ((P_Niveles) tiendas.getSelectedItem()).getNombre());
		m.findViewById(R.id.fab).performClick();
		Intent f = shadowOf(m).getNextStartedActivity();
		assertEquals(Flujo.class.getName(), f.getComponent().getClassName());
		assertEquals("4001", f.getStringExtra("ider"));
		assertEquals(0, f.getIntExtra("contestada", -1));
		// The whole params string is compared, so the order of its keys matters; it names the
		// chosen zone id 2 and the shop T21 with id 21.
		assertEquals("nomxml1=niv_zonas;niv2=S;nivid2=2;niv3=T21;nivid3=21;tienda=T21;saltoespecial=0;adicional=0;", f.getStringExtra("params"));
	}

	@Test
	public void nivelCompletoSeRechazaConSuMensaje() {
		elegir(0, 2);
		Spinner tiendas = elegir(1, 2);
		// Item 2 of the shops shows Completo in its secondary text, and that mark is what makes
		// the fab refuse it.
		assertEquals("Completo",
				((TextView) tiendas.getSelectedView().findViewById(R.id.txt_sec)).getText().toString());
		m.findViewById(R.id.fab).performClick();
		assertEquals(m.getString(R.string.nivel_completo), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(m).getNextStartedActivity());
	}

	@Test
	public void sinElegirNadaNoAbreFlujo() {
		m.findViewById(R.id.fab).performClick();
		assertEquals(m.getString(R.string.no_niveles_contestados), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(m).getNextStartedActivity());
	}
}
