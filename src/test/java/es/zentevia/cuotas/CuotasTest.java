/*
 * Logs in as unico through LoginPrincipal, opens MenuTab from the Intent the sync returned and
 * walks from its publication list to the quota screens, checking the texts they show. abrir turns
 * the Intent an activity left pending into a running activity of the expected class. fila reads
 * two text views of one adapter row, and tartas gathers chart titles and subtitles from a view
 * tree. The second test builds ListadoReglaCuotasActivity straight from extras instead of reaching
 * it through a long quota.
 */
package es.zentevia.cuotas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.enquestaudit.MenuTab;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Encuesta;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServidorEncuestas;

/**
 * The quota screens opened from MenuTab's list after logging in and syncing as "unico": 1001 has
 * the quota "Sexo" with rules Hombres 12/50 and Mujeres 20/50.
 */
@RunWith(RobolectricTestRunner.class)
public class CuotasTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ServidorEncuestas servidor;
	MenuTab menu;

	@Before
	public void entra() throws Exception {
		servidor = ServidorPruebas.arrancar(tmp.newFolder());
		menu = Robolectric.buildActivity(MenuTab.class, Sesion.entrarPrincipal("unico", "clave2")).setup().get();
		// Runs the main looper once more so work MenuTab posts during setup is done before the
		// tests read its list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void para() {
		servidor.stop();
	}

	/**
	 * Fails when the pending Intent names another activity; getNextStartedActivity also removes it
	 * from the queue, so each started activity is opened once.
	 */
	static <T extends Activity> T abrir(Activity desde, Class<T> clase) {
		Intent i = shadowOf(desde).getNextStartedActivity();
		assertEquals(clase.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(clase, i).setup().get();
	}

	/**
	 * Asks the adapter for a fresh view of row k (null convertView) instead of reading on-screen
	 * children, then joins the two texts with a space, as in "Sexo 32/100".
	 */
	static String fila(ListView l, int k, int id1, int id2) {
		View v = l.getAdapter().getView(k, null, l);
		return ((TextView) v.findViewById(id1)).getText() + " " + ((TextView) v.findViewById(id2)).getText();
	}

	/** Titles and "n de total" of every pie chart under v. */
	static void tartas(View v, List<String> out) {
		// Depth-first in child order, so each title comes just before its subtitle; a view
		// matching either id isn't searched further.
		if (v.getId() == R.id.tv_title_cuota)
			out.add(((TextView) v).getText().toString());
		else if (v.getId() == R.id.tv_subtitle)
			out.add(((TextView) v).getText().toString());
		else if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				tartas(((ViewGroup) v).getChildAt(k), out);
	}

	@Test
	public void lasPantallasDeCuotasMuestranLasReglasSincronizadas() {
		ListView publicaciones = ((ListFragment) menu.getFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
		View conCuotas = publicaciones.getAdapter().getView(0, null, publicaciones);
		// The second publication has no quotas, so its quota icon is GONE; the first one's icon is
		// clicked next.
		assertEquals(View.GONE, publicaciones.getAdapter().getView(1, null, publicaciones).findViewById(R.id.img_cuota).getVisibility());
		conCuotas.findViewById(R.id.img_cuota).performClick();
		ListadoCuotasActivity listado = abrir(menu, ListadoCuotasActivity.class);
		ListView cuotas = (ListView) listado.findViewById(R.id.lv);
		assertEquals(1, cuotas.getCount());
		// The quota row sums its rules: 12 + 20 consumed of 50 + 50 gives "32/100".
		assertEquals("Sexo 32/100", fila(cuotas, 0, R.id.tv_dia_estado, R.id.tv_dia_consumos));
		// two rules: pie charts
		shadowOf(cuotas).performItemClick(0);
		CuotasActivity tartas = abrir(listado, CuotasActivity.class);
		List<String> textos = new ArrayList<String>();
		tartas(tartas.findViewById(R.id.ll_content), textos);
		// Order follows the view tree: each rule's title, then its "n de total".
		assertEquals("[Hombres, 12 de 50, Mujeres, 20 de 50]", textos.toString());
	}

	@Test
	public void reglaDeUnaCuotaLarga() {
		// the list ListadoCuotasActivity opens for quotas of more than ten rules, and one rule of it
		Intent i = new Intent(menu, ListadoReglaCuotasActivity.class);
		ListView publicaciones = ((ListFragment) menu.getFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
		// The Encuesta behind the first row supplies the publication id passed as "idenc".
		i.putExtra("idenc", ((Encuesta) publicaciones.getItemAtPosition(0)).getId());
		// the local id of the only quota stored
		i.putExtra("idcuota", 1);
		ListadoReglaCuotasActivity reglas = Robolectric.buildActivity(ListadoReglaCuotasActivity.class, i).setup().get();
		ListView l = (ListView) reglas.findViewById(R.id.lv);
		// Row 1 is the second rule, Mujeres, with 20 consumed of 50.
		assertEquals("Mujeres 20/50", fila(l, 1, R.id.tv_dia_estado, R.id.tv_dia_consumos));
		shadowOf(l).performItemClick(1);
		ReglaCuotaActivity regla = abrir(reglas, ReglaCuotaActivity.class);
		assertEquals("Mujeres", ((TextView) regla.findViewById(R.id.tv_title_cuota)).getText().toString());
		assertEquals("20 de 50", ((TextView) regla.findViewById(R.id.tv_subtitle)).getText().toString());
	}
}
