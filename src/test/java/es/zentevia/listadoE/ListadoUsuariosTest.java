/*
 * Tests ListadoUsuarios over two users, "varios" and "unico", inserted directly into the app's
 * "enquest" database before each test. Picking a row must leave only that user active and send the
 * next LoginPrincipal start to UpDown. Confirming the row's delete icon must remove that user.
 */
package es.zentevia.listadoE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import es.zentevia.Sesion;
import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.enquestaudit.LoginPrincipal;
import es.zentevia.enquestaudit.R;
import es.zentevia.updown.UpDown;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The stored users' list: choosing one makes it the only active user; the delete icon removes one. */
@RunWith(RobolectricTestRunner.class)
public class ListadoUsuariosTest {

	/**
	 * Writable handle opened in usuarios and used by login to read back the table state.
	 */
	private SQLiteDatabase db;

	@Before
	public void usuarios() {
		db = new ManejadorBd(RuntimeEnvironment.getApplication(), "enquest", null, 1).getWritableDatabase();
		// Both users get the server address from the app's own Servidor resource.
		String uri = RuntimeEnvironment.getApplication().getString(R.string.Servidor);
		new UsuarioAccesoBD().insertarUsuario(db, 101, "varios", "clave1", 0, uri, 5101, "1", "usuario");
		new UsuarioAccesoBD().insertarUsuario(db, 102, "unico", "clave2", 0, uri, 5102, "1", "usuario");
	}

	private String login(String where, String... args) {
		// group_concat joins the matching logins with commas, so "unico" means exactly that one
		// row matched and two matches would read "varios,unico"; the where text is spliced in and
		// its ? values bound from args.
		return new AccesoBD().listarString(db, args, "select group_concat(login) from usuario where " + where);
	}

	/**
	 * Starting LoginPrincipal with no active user leads to the list; choosing row 1, "unico",
	 * closes the list, makes it the only active user, and the next LoginPrincipal start goes to
	 * UpDown.
	 */
	@Test
	public void elUsuarioElegidoQuedaActivo() {
		// with no active user LoginPrincipal opens the list
		Intent lista = shadowOf(Sesion.arrancar(LoginPrincipal.class)).getNextStartedActivity();
		// The list is built from the intent LoginPrincipal started, since Robolectric only records
		// it.
		ListadoUsuarios listado = Robolectric.buildActivity(ListadoUsuarios.class, lista).setup().get();
		ListView filas = listado.findViewById(R.id.listaUsu);
		assertEquals(2, filas.getAdapter().getCount());

		// Clicks position 1, "unico", passing its row view and the id 1.
		filas.performItemClick(filas.getAdapter().getView(1, null, filas), 1, 1);
		assertTrue(listado.isFinishing());
		assertEquals("unico", login("activo=?", "1"));

		// the chosen user is the one the next start syncs
		Intent sincro = shadowOf(Sesion.arrancar(LoginPrincipal.class)).getNextStartedActivity();
		assertEquals(UpDown.class.getName(), sincro.getComponent().getClassName());
	}

	@Test
	public void borraElUsuarioTrasConfirmar() {
		// Built without an intent, since deleting needs no active user.
		ListadoUsuarios listado = Robolectric.buildActivity(ListadoUsuarios.class).setup().get();
		ListView filas = listado.findViewById(R.id.listaUsu);
		RelativeLayout fila = filas.getAdapter().getView(0, null, filas).findViewById(R.id.icon_row_user_layout);
		// The last child of the row layout is taken as the delete icon.
		fila.getChildAt(fila.getChildCount() - 1).performClick();	// the delete icon

		// Button01 confirms the deletion in the dialog the icon opened.
		View si = ShadowDialog.getLatestDialog().findViewById(R.id.Button01);
		si.performClick();
		assertTrue(listado.isFinishing());
		// "1=1" lists every remaining login, so only "unico" left means row 0, "varios", was
		// removed.
		assertEquals("unico", login("1=1"));
	}
}
