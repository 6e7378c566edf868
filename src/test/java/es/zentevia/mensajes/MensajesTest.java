/*
 * Checks the survey app's messages screen. The test logs in as "varios", picks the messages item
 * in ListadoProyectos' options menu, and opens Mensajes with the intent that starts. It waits for
 * the list to load, then expands a message and watches the badge in "configuracion" drop. Each
 * test gets a fresh stub server in a temporary folder, which is stopped afterwards.
 */
package es.zentevia.mensajes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.enquestaudit.ListadoProyectos;
import es.zentevia.enquestaudit.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServidorEncuestas;

/** The messages screen opened from the projects' menu, after logging in and syncing as "varios". */
@RunWith(RobolectricTestRunner.class)
public class MensajesTest {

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

	@Test
	public void listaLosMensajesYLeerUnoBajaElContador() {
		ListadoProyectos listado = Robolectric.buildActivity(ListadoProyectos.class, Sesion.entrarPrincipal("varios", "clave1")).setup().get();
		// The menu item is passed straight to onOptionsItemSelected, as a tap on it would be.
		listado.onOptionsItemSelected(shadowOf(listado).getOptionsMenu().findItem(R.id.mensajes));
		Intent i = shadowOf(listado).getNextStartedActivity();
		assertEquals(Mensajes.class.getName(), i.getComponent().getClassName());
		Mensajes mensajes = Robolectric.buildActivity(Mensajes.class, i).setup().get();
		ExpandableListView lista = (ExpandableListView) mensajes.findViewById(R.id.expandableListView);
		// the list is built when the loading task ends
		Sesion.esperar(() -> lista.getExpandableListAdapter() != null);
		// The adapter is read only after the wait, since it is null until the loading task ends.
		ExpandableListAdapter a = lista.getExpandableListAdapter();
		// newest first: title, then the date
		assertEquals(2, a.getGroupCount());
		// Html.fromHtml strips the markup, so the check runs on the visible title text.
		assertTrue(Html.fromHtml(a.getGroup(0).toString()).toString().startsWith("Recordatorio"));
		assertTrue(Html.fromHtml(a.getGroup(1).toString()).toString().startsWith("Bienvenida"));
		assertEquals("Tiene encuestas nuevas en el proyecto de movilidad.", a.getChild(1, 0));
		// Both messages are unread before any is opened, so the badge is 2.
		assertEquals("2", mensajes.getSharedPreferences("configuracion", Context.MODE_PRIVATE).getString("badge", null));
		// Expanding a group marks that message read, taking the badge from 2 to 1.
		lista.expandGroup(1);
		assertEquals("1", mensajes.getSharedPreferences("configuracion", Context.MODE_PRIVATE).getString("badge", null));
		// once read, opening it again does not count it twice
		lista.collapseGroup(1);
		lista.expandGroup(1);
		// A message that is already read is not subtracted again, so the badge stays at 1.
		assertEquals("1", mensajes.getSharedPreferences("configuracion", Context.MODE_PRIVATE).getString("badge", null));
	}
}
