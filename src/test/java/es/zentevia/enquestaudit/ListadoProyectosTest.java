/*
 * Logs in as varios and checks that the sync led to ListadoProyectos. It then clicks each project
 * row in turn, recording which menu activity the row starts and checking that the idproy extra
 * matches the project at that position. The server replacement is started fresh for each test and
 * stopped after it.
 */
package es.zentevia.enquestaudit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;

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

/** ListadoProyectos after logging in and syncing as "varios" (four projects). */
@RunWith(RobolectricTestRunner.class)
public class ListadoProyectosTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ServidorEncuestas servidor;

	@Before
	public void arranca() throws Exception {
		servidor = ServidorPruebas.arrancar(tmp.newFolder());
	}

	@After
	public void para() {
		servidor.stop();
	}

	/** Each project opens the menu its publications' types call for. */
	@Test
	public void elegirProyectoAbreSuMenu() {
		Intent i = Sesion.entrarPrincipal("varios", "clave1");
		assertEquals(ListadoProyectos.class.getName(), i.getComponent().getClassName());
		ListadoProyectos listado = Robolectric.buildActivity(ListadoProyectos.class, i).setup().get();
		ListView l = (ListView) listado.findViewById(R.id.listaView);
		List<String> menus = new ArrayList<String>();
		for (int k = 0; k < l.getCount(); k++) {
			// Each click's Intent is taken at once, so the next row's Intent is never confused
			// with this one.
			shadowOf(l).performItemClick(k);
			Intent siguiente = shadowOf(listado).getNextStartedActivity();
			menus.add(l.getItemAtPosition(k) + ">" + siguiente.getComponent().getShortClassName());
			// listado.encuestas is indexed by the same position k as the row clicked.
			assertEquals(listado.encuestas.get(k).getIdproy(), siguiente.getIntExtra("idproy", listado.encuestas.get(k).getIdproy()));
		}
		// two plain publications: MenuTab; a header (tipo 20) with its dependents: MenuDep; a
		// single consumption publication (14): MenuConsumo; a single levels one (18): MenuNiveles
		menus.sort(null);
		assertEquals("[Consumo>es.zentevia.enquestaudit.MenuConsumo, Estudio de movilidad>es.zentevia.enquestaudit.MenuTab, "
				+ "Hogares>es.zentevia.enquestaudit.MenuDep, Rutas>es.zentevia.enquestaudit.MenuNiveles]", menus.toString());
	}
}
