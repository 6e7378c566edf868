/*
 * Checks the community user lists a manager reaches. It logs in as gestor and opens MenuTab's tipo
 * 14 publication to get MenuConsumo. From there its buttons open ListadoUsuariosActivity, whose
 * rows lead to HorarioActivity and, for an assigned time slot, to Flujo. entra builds MenuConsumo
 * and then clears pending started intents, so each test reads only the intents its own clicks
 * start. usuarios clicks a button, builds the list screen from the started intent and waits for
 * the list to load from the server. The server's folder comes from Files.createTempDirectory
 * rather than a TemporaryFolder rule.
 */
package es.zentevia.usuarios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.enquestaudit.MenuConsumo;
import es.zentevia.enquestaudit.MenuTab;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Encuesta;
import es.zentevia.fragments.Flujo;
import es.zentevia.horario.HorarioActivity;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ServidorEncuestas;

/** gestor's community users, from MenuTab's consumption publication (tipo 14) and MenuConsumo's manager buttons. */
@RunWith(RobolectricTestRunner.class)
public class ListadoUsuariosActivityTest {

	ServidorEncuestas servidor;
	MenuConsumo consumo;

	@Before
	public void entra() throws Exception {
		servidor = ServidorPruebas.arrancar(Files.createTempDirectory("srv").toFile());
		MenuTab t = Robolectric.buildActivity(MenuTab.class, Sesion.entrarPrincipal("gestor", "clave5")).setup().get();
		// Only publications of tipo 14 are opened; the next started intent taken below is the
		// first one they start.
		for (Encuesta e : new PublicacionAccesoBD().listPublicacion(new ManejadorBd(t, "enquest", null, 1).getReadableDatabase(), "1"))
			if (e.getTipo() == 14)
				t.onItemSelected(e);
		consumo = Robolectric.buildActivity(MenuConsumo.class, shadowOf(t).getNextStartedActivity()).setup().get();
		// Clears the started intents left by the login and MenuTab, so later reads see only the
		// tests' own clicks.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	@After
	public void para() {
		servidor.stop();
	}

	/** The users' list that the manager button opens, once loaded from the server. */
	ListadoUsuariosActivity usuarios(int boton) {
		consumo.findViewById(boton).performClick();
		// visible() attaches the window so the list can lay out and build its rows.
		ListadoUsuariosActivity l = Robolectric.buildActivity(ListadoUsuariosActivity.class, shadowOf(consumo).getNextStartedActivity()).setup().visible().get();
		// The adapter is set when the list has loaded from the server, so the test waits for it.
		Sesion.esperar(() -> l.getListAdapter() != null);
		return l;
	}

	static String texto(View v, int id) {
		// Returns the text of the TextView with that id inside v.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listaLosUsuariosDeLaComunidadYAbreSuHorario() {
		// a questionnaire done on the device for user 710 does not count for user 71
		SQLiteDatabase bd = new ManejadorBd(consumo, "enquest", null, 1).getWritableDatabase();
		// The inserted row takes the first publication and user, since only its params value
		// matters for this check.
		bd.execSQL("insert into cuestionario (idpub, idestado, timestamp, idusuario, params) select p.id, 1, '0', u.id, ? from publicacion p, usuario u limit 1", new Object[] {"idusuariosuplantado=710;"});
		bd.close();
		ListadoUsuariosActivity l = usuarios(R.id.btn_diario);
		ListView lv = l.getListView();
		// The community has two users.
		assertEquals(2, lv.getAdapter().getCount());
		View ana = lv.getAdapter().getView(0, null, lv);
		assertEquals("Ana López", texto(ana, R.id.nombre));
		// one res entry in her params
		assertEquals("1 de 48", texto(ana, R.id.contador));
		assertEquals("Luis Pérez", texto(lv.getAdapter().getView(1, null, lv), R.id.nombre));
		// Loading the list also stores both users in usuariocomunidad for ider 3002 and idpuber 1.
		assertEquals(2, new AccesoBD().listarEntero(new ManejadorBd(l, "enquest", null, 1).getReadableDatabase(), null,
				"select count(*) from usuariocomunidad where ider = 3002 and idpuber = 1"));

		// Clicking the first row starts HorarioActivity with that user's id, "71", as
		// idusuariosuplantado.
		shadowOf(lv).performItemClick(0);
		Intent i = shadowOf(l).getNextStartedActivity();
		assertEquals("71", i.getStringExtra("idusuariosuplantado"));
		HorarioActivity h = Robolectric.buildActivity(HorarioActivity.class, i).setup().visible().get();
		ViewPager vp = (ViewPager) h.findViewById(R.id.pager);
		// The pager adds its page asynchronously, so the test waits for one child.
		Sesion.esperar(() -> vp.getChildCount() == 1);
		ListView horas = (ListView) vp.getChildAt(0).findViewById(R.id.lv_horario);
		// The schedule shows four hour rows, and the first is answered once.
		assertEquals(4, horas.getAdapter().getCount());
		assertEquals("Contestada (1)", texto(horas.getAdapter().getView(0, null, horas), R.id.tv_estado_hora));
	}

	@Test
	public void momentosHumedosResponderFranjaAsignada() {
		ListadoUsuariosActivity l = usuarios(R.id.btn_momentos_humedos);
		ListView lv = l.getListView();
		assertEquals("Eva Ruiz", texto(lv.getAdapter().getView(0, null, lv), R.id.nombre));
		shadowOf(lv).performItemClick(0);
		HorarioActivity h = Robolectric.buildActivity(HorarioActivity.class, shadowOf(l).getNextStartedActivity()).setup().visible().get();
		ViewPager vp = (ViewPager) h.findViewById(R.id.pager);
		Sesion.esperar(() -> vp.getChildCount() == 1);
		ListView horas = (ListView) vp.getChildAt(0).findViewById(R.id.lv_horario);
		// 09-10 is in her franjas, 10-11 is not
		View asignada = horas.getAdapter().getView(0, null, horas);
		assertEquals("Asignada", texto(asignada, R.id.tv_estado_hora));
		assertEquals("Sin asignar", texto(horas.getAdapter().getView(1, null, horas), R.id.tv_estado_hora));
		// A slot outside her franjas hides its answer button.
		assertEquals(View.GONE, horas.getAdapter().getView(1, null, horas).findViewById(R.id.btn_responder).getVisibility());
		// Answering the assigned slot starts Flujo with ider 3001 and calendar 1.
		asignada.findViewById(R.id.btn_responder).performClick();
		Intent f = shadowOf(h).getNextStartedActivity();
		assertEquals(Flujo.class.getName(), f.getComponent().getClassName());
		assertEquals("3001", f.getStringExtra("ider"));
		assertEquals(1, f.getIntExtra("calendar", 0));
		// params is built from the second word of section_label followed by the slot; if that word
		// is D, params is "id=D,09:00,10:00,60;".
		assertEquals(f.getStringExtra("params"), "id=" + texto(vp.getChildAt(0), R.id.section_label).split(" ")[1] + ",09:00,10:00,60;");
	}
}
