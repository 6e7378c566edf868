/*
 * Robolectric tests for MenuConsumo. Each test starts the stub survey server in a new temporary
 * folder, logs in as consumo through Sesion to get the main-menu intent, and clears the queue of
 * started activities so later checks see only what MenuConsumo launches. One test reads the day
 * list's rows through its adapter and clicks a day to check the calendar intent. The other writes
 * a postponement row into the local database before building the activity, because the activity
 * reads that row during setup.
 */
package es.zentevia.enquestaudit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.bd.AplazadoAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.horario.HorarioActivity;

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

import stubserver.ServidorEncuestas;

/** MenuConsumo after consumo's login and sync: publication 3001 (tipo 14), today 09-13, tomorrow 16-19, the day after 10-12, by the hour. */
@RunWith(RobolectricTestRunner.class)
public class MenuConsumoTest {

	ServidorEncuestas servidor;
	Intent menu;
	/**
	 * Tomorrow as now plus 86400000 ms (24 hours), formatted dd/MM/yyyy in the default time zone;
	 * both the day row's text and the postponement key are compared against this exact string.
	 */
	final String manana = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 86400000L));

	@Before
	public void entra() throws Exception {
		servidor = ServidorPruebas.arrancar(Files.createTempDirectory("srv").toFile());
		menu = Sesion.entrarPrincipal("consumo", "clave4");
		// Drops any activity launches queued during login, so getNextStartedActivity later returns
		// only one started by MenuConsumo.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	@After
	public void para() {
		servidor.stop();
	}

	static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void diasYEstadosDeLasFranjas() {
		MenuConsumo m = Robolectric.buildActivity(MenuConsumo.class, menu).setup().get();
		ListView lv = (ListView) m.findViewById(R.id.listDias);
		assertEquals(3, lv.getAdapter().getCount());
		// Passing a null convertView makes the adapter inflate a new row, so each call gives a
		// separate view; position 0 is today.
		View hoy = lv.getAdapter().getView(0, null, lv);
		// val1: the day's state text; res1: 09:00-10:00 answered
		assertEquals("Abierto", texto(hoy, R.id.tv_estado_dia));
		// The franjas text holds one line per hour slot separated by newlines, and only the first
		// line is checked here.
		assertEquals("09:00 - 10:00  Contestada", texto(hoy, R.id.tv_franjas).split("\n")[0]);
		View dia = lv.getAdapter().getView(1, null, lv);
		// Tomorrow's row shows the localized day prefix, the date and the whole range in brackets,
		// and each of its three one-hour slots is pending.
		assertEquals(m.getString(R.string.consumo_dia) + " " + manana + " (16:00 - 19:00)", texto(dia, R.id.tv_dia));
		assertEquals("16:00 - 17:00  Pendiente\n17:00 - 18:00  Pendiente\n18:00 - 19:00  Pendiente", texto(dia, R.id.tv_franjas));
		// a day opens the calendar on its page
		dia.performClick();
		Intent h = shadowOf(m).getNextStartedActivity();
		assertEquals(HorarioActivity.class.getName(), h.getComponent().getClassName());
		// pos carries the clicked row's index, 1; getIntExtra falls back to 0, so a missing extra
		// would fail this check.
		assertEquals(1, h.getIntExtra("pos", 0));
	}

	@Test
	public void franjaAplazadaSeMuestraAplazada() {
		// Opens the app's own enquest database at version 1 and stores a postponement for
		// publication 3001 keyed on tomorrow's 17:00-18:00 slot; the activity is built afterwards
		// so that it reads the row.
		SQLiteDatabase db = new ManejadorBd(RuntimeEnvironment.getApplication(), "enquest", null, 1).getWritableDatabase();
		new AplazadoAccesoBD().insertarAplazado(db, 3001, 1, "id=" + manana + ",17:00,18:00,60;", 1, "Médico");
		db.close();
		MenuConsumo m = Robolectric.buildActivity(MenuConsumo.class, menu).setup().get();
		ListView lv = (ListView) m.findViewById(R.id.listDias);
		// Row 1 is tomorrow, and line index 1 is its second slot, 17:00-18:00, which now reads as
		// postponed and pending.
		assertEquals("17:00 - 18:00  Aplazada, pendiente", texto(lv.getAdapter().getView(1, null, lv), R.id.tv_franjas).split("\n")[1]);
	}
}
