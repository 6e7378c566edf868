/*
 * Opens HorarioActivity from MenuConsumo's daily button for user "consumo" against a stub server,
 * then postpones tomorrow's second row with a typed reason. The check covers the row's state, the
 * options menu and the aplazado table, then pause and resume the activity and check the rebuilt
 * page.
 */
package es.zentevia.horario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.MenuConsumo;
import es.zentevia.enquestaudit.R;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ServidorEncuestas;

/** HorarioActivity from consumo's MenuConsumo: one page per day of publication 3001. */
@RunWith(RobolectricTestRunner.class)
public class HorarioActivityTest {

	ServidorEncuestas servidor;
	/**
	 * Tomorrow's date in dd/MM/yyyy (now plus 86400000 ms, 24 hours); it finds tomorrow's page by
	 * its title and builds the slot key stored in aplazado.
	 */
	final String manana = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 86400000L));

	@Before
	public void arranca() throws Exception {
		servidor = ServidorPruebas.arrancar(Files.createTempDirectory("srv").toFile());
	}

	@After
	public void para() {
		servidor.stop();
	}

	/** The list of the page whose title ends with dia. */
	static ListView pagina(HorarioActivity h, String dia) {
		ViewPager vp = (ViewPager) h.findViewById(R.id.pager);
		for (int c = 0; c < vp.getChildCount(); c++)
			if (((TextView) vp.getChildAt(c).findViewById(R.id.section_label)).getText().toString().endsWith(dia))
				return (ListView) vp.getChildAt(c).findViewById(R.id.lv_horario);
		throw new AssertionError("no page " + dia);
	}

	/**
	 * Builds a new row view from the adapter each call, so it reflects the adapter's current data
	 * rather than a view already on screen.
	 */
	static String texto(ListView lv, int fila, int id) {
		return ((TextView) lv.getAdapter().getView(fila, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void aplazaUnaFranjaConSuMotivo() {
		MenuConsumo m = Robolectric.buildActivity(MenuConsumo.class, Sesion.entrarPrincipal("consumo", "clave4")).setup().get();
		// Clears earlier recorded starts so getNextStartedActivity returns the activity the daily
		// button starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		m.findViewById(R.id.btn_diario).performClick();
		// visible() attaches the window so the ViewPager lays out its pages as children, which
		// pagina depends on.
		ActivityController<HorarioActivity> c = Robolectric.buildActivity(HorarioActivity.class, shadowOf(m).getNextStartedActivity()).setup().visible();
		HorarioActivity h = c.get();
		ViewPager vp = (ViewPager) h.findViewById(R.id.pager);
		Sesion.esperar(() -> vp.getChildCount() == 2);
		// to the day after and back: other days' pages are built after tomorrow's
		vp.setCurrentItem(2);
		vp.setCurrentItem(1);
		// A RoboMenu filled by the activity's own onCreateOptionsMenu, so item visibility can be
		// read after each selection.
		Menu menu = new RoboMenu(h);
		h.onCreateOptionsMenu(menu);
		ListView lv = pagina(h, manana);
		assertEquals("Pendiente", texto(lv, 1, R.id.tv_estado_hora));
		// Selecting the pending row is what makes the postpone action visible.
		shadowOf(lv).performItemClick(1);
		assertTrue(menu.findItem(R.id.action_aplazar).isVisible());
		h.onOptionsItemSelected(menu.findItem(R.id.action_aplazar));
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("De viaje");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Called with a condition that always holds.
		Sesion.esperar(() -> true);
		// shown postponed at once; stored with its reason
		assertEquals("Aplazada", texto(lv, 1, R.id.tv_estado_hora));
		assertFalse(menu.findItem(R.id.action_aplazar).isVisible());
		// Counts rows keyed by tomorrow's 17:00-18:00 slot that carry the typed reason and have
		// aplazado set to 1; exactly one must exist.
		assertEquals(1, new AccesoBD().listarEntero(new ManejadorBd(h, "enquest", null, 1).getReadableDatabase(), new String[] {"id=" + manana + ",17:00,18:00,60;"},
				"select count(*) from aplazado where idhora = ? and razon = 'De viaje' and aplazado = 1"));
		// reloaded: postponed and not yet due, with the reason
		c.pause().resume();
		final ListView antes = lv;
		Sesion.esperar(() -> pagina(h, manana) != antes);
		lv = pagina(h, manana);
		assertEquals("Aplazada, pendiente", texto(lv, 1, R.id.tv_estado_hora));
		assertEquals("De viaje", texto(lv, 1, R.id.tv_razon));
		// Row 0 has no reason, so its reason view is hidden.
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_razon).getVisibility());
	}
}
