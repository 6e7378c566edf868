/*
 * Exercises LoginPrincipal through its own screens against the server replacement, started before
 * and stopped after each test. It covers a full login with sync, empty and wrong credentials, a
 * stored user entering with the server down, and adding a second user from ListadoUsuarios. It
 * also covers two users syncing without removing each other's data, a changed questionnaire that
 * fails to download, and system notices shown during the sync. Results are checked on screen and
 * in the "enquest" database, through bd and entero.
 */
package es.zentevia.enquestaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;
import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.listadoE.ListadoUsuarios;
import es.zentevia.updown.UpDown;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServidorEncuestas;

/** LoginPrincipal (enquestaudit) logging in against the server replacement and syncing with UpDown. */
@RunWith(RobolectricTestRunner.class)
public class LoginPrincipalTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ServidorEncuestas servidor;

	@Before
	public void arrancar() throws Exception {
		servidor = ServidorPruebas.arrancar(tmp.newFolder());
	}

	@After
	public void parar() {
		servidor.stop();
	}

	/**
	 * Same database name and version as the app, so the tests read what LoginPrincipal and UpDown
	 * stored.
	 */
	static SQLiteDatabase bd() {
		return new ManejadorBd(RuntimeEnvironment.getApplication(), "enquest", null, 1).getWritableDatabase();
	}

	/**
	 * args bind the ? placeholders in order; listarEntero gives 0 when no row matches, which the
	 * "> 0" checks rely on.
	 */
	static int entero(String sql, String... args) {
		return new AccesoBD().listarEntero(bd(), args, sql);
	}

	private static String texto(LoginPrincipal pantalla, int id) {
		return ((TextView) pantalla.findViewById(id)).getText().toString();
	}

	@Test
	public void entraGuardaSincronizaYVaAMenuTab() {
		Intent siguiente = Sesion.entrarPrincipal("unico", "clave2");

		// user stored (password not in clear) with its device registered
		int idUsr = entero("select id from usuario where login='unico' and idr=102 and idgfk=5102 and activo=1 and pass<>'clave2' and iddisp<>''");
		assertTrue(idUsr > 0);
		// its project, both publications with their questionnaires, and the system message
		int idProy = entero("select id from proyecto where idproy=10 and idusuario=? and activo=1", "" + idUsr);
		// Both publications of the project are stored active, and more than ten catalog rows with
		// ider 1001 show its questionnaire was stored.
		assertEquals(2, entero("select count(*) from publicacion where activa=1 and idproy=?", "" + idProy));
		assertTrue(entero("select count(*) from catalogos where ider=1001") > 10);
		assertEquals(1, entero("select count(*) from mensajesistema where idmensaje='1'"));

		assertEquals(MenuTab.class.getName(), siguiente.getComponent().getClassName());
		// The extras carry local database ids: idProy is the proyecto row's id, not the server's
		// idproy 10 used in the query above.
		assertEquals(idUsr, siguiente.getIntExtra("idusu", -1));
		assertEquals(idProy, siguiente.getIntExtra("idproy", -1));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Servidor), siguiente.getStringExtra("uri"));
	}

	@Test
	public void campoVacioMuestraElPopupDeError() {
		LoginPrincipal pantalla = Sesion.pulsarEntrar(LoginPrincipal.class, "unico", "");
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals(pantalla.getString(R.string.login_msg_err), ((TextView) popup.findViewById(R.id.TextView01)).getText().toString());
		// The empty password leaves the button disabled until the popup's button is pressed, and
		// no activity is started.
		assertFalse(pantalla.findViewById(R.id.btn_login).isEnabled());

		popup.findViewById(R.id.Button01).performClick();
		assertTrue(pantalla.findViewById(R.id.btn_login).isEnabled());
		assertNull(shadowOf(pantalla).getNextStartedActivity());
	}

	@Test
	public void claveOUsuarioMaloDaSuMensajeYNoGuardaNada() {
		LoginPrincipal pantalla = Sesion.pulsarEntrar(LoginPrincipal.class, "varios", "mala");
		// A wrong password for a known login and an unknown login give different messages; neither
		// starts an activity nor stores a user.
		assertEquals(pantalla.getString(R.string.login_pass_no_valido), texto(pantalla, R.id.msgError));
		assertTrue(pantalla.findViewById(R.id.btn_login).isEnabled());

		Sesion.pulsarEntrar(pantalla, "nadie", "clave1");
		assertEquals(pantalla.getString(R.string.login_usr_no_valido), texto(pantalla, R.id.msgError));

		assertNull(shadowOf(pantalla).getNextStartedActivity());
		assertEquals(0, entero("select count(*) from usuario"));
	}

	@Test
	public void usuarioGuardadoEntraSinServidor() {
		LoginPrincipal pantalla = Sesion.arrancar(LoginPrincipal.class);
		String uri = pantalla.getString(R.string.Servidor), tipo = pantalla.getString(R.string.tipo_usuario);
		// The user is stored as active (1) before the server is stopped. A wrong password then
		// gets the connection message, and the right one still starts UpDown.
		new UsuarioAccesoBD().insertarUsuario(bd(), 102, "unico", "clave2", 1, uri, 5102, "1", tipo);
		servidor.stop();

		Sesion.pulsarEntrar(pantalla, "unico", "mala");
		assertEquals(pantalla.getString(R.string.login_conex_no_valido), texto(pantalla, R.id.msgError));
		Sesion.pulsarEntrar(pantalla, "unico", "clave2");
		assertEquals(UpDown.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anadirUsuarioDesdeLaListaAbreElFormularioYGuardaLosDos() {
		// varios is stored inactive (0), so starting LoginPrincipal opens the user list instead of
		// syncing.
		new UsuarioAccesoBD().insertarUsuario(bd(), 101, "varios", "clave1", 0, RuntimeEnvironment.getApplication().getString(R.string.Servidor), 5101, "1", "usuario");
		Intent lista = shadowOf(Sesion.arrancar(LoginPrincipal.class)).getNextStartedActivity();	// the inactive user: the list
		ListadoUsuarios listado = Robolectric.buildActivity(ListadoUsuarios.class, lista).setup().get();
		shadowOf(listado).clickMenuItem(R.id.add_usuario);
		LoginPrincipal formulario = Robolectric.buildActivity(LoginPrincipal.class, shadowOf(listado).getNextStartedActivity()).setup().get();
		Sesion.pulsarEntrar(formulario, "unico", "clave2");
		// UpDown is only started, not run, yet the list already shows both users and unico is
		// stored active.
		assertEquals(UpDown.class.getName(), shadowOf(formulario).getNextStartedActivityForResult().intent.getComponent().getClassName());

		ListView filas = Robolectric.buildActivity(ListadoUsuarios.class).setup().get().findViewById(R.id.listaUsu);
		assertEquals(2, filas.getAdapter().getCount());
		assertEquals(1, entero("select count(*) from usuario where login=? and activo=1", "unico"));
	}

	@Test
	public void laSincronizacionDeUnUsuarioNoRetiraLasPublicacionesDeOtro() {
		Sesion.entrarPrincipal("unico", "clave2");
		bd().execSQL("update usuario set activo=0");	// as the user list leaves it before another user is chosen
		ListadoUsuarios listado = Robolectric.buildActivity(ListadoUsuarios.class).setup().get();
		shadowOf(listado).clickMenuItem(R.id.add_usuario);
		LoginPrincipal formulario = Robolectric.buildActivity(LoginPrincipal.class, shadowOf(listado).getNextStartedActivity()).setup().get();
		Sesion.pulsarEntrar(formulario, "varios", "clave1");
		// Runs the UpDown that formulario started; afterwards the levels file for 4001 must exist
		// in the app's media directory.
		Sesion.sincronizar(formulario);
		assertTrue(nivelesDe4001().exists());
		// the next start syncs both users, unico's (without 4001) first
		Sesion.sincronizar(Sesion.arrancar(LoginPrincipal.class));
		// The file must survive the second sync, in which unico's data, lacking 4001, is handled
		// first.
		assertTrue(nivelesDe4001().exists());
	}

	@Test
	public void unCuestionarioCambiadoQueNoLlegaSigueActivo() throws Exception {
		servidor.stop();
		// the server answers from a copy of its data files
		File datos = tmp.newFolder();
		Path origen = Paths.get("stubs/server/data");
		// Files.walk visits each directory before its contents, so every directory is created
		// before files are copied into it.
		for (Path p : (Iterable<Path>) Files.walk(origen)::iterator) {
			Path copia = datos.toPath().resolve(origen.relativize(p));
			if (Files.isDirectory(p))
				Files.createDirectories(copia);
			else
				Files.copy(p, copia);
		}
		// The new server answers from the copy, so rewriting a file there leaves stubs/server/data
		// untouched.
		servidor = ServidorPruebas.arrancar(tmp.newFolder(), datos);
		Sesion.entrarPrincipal("unico", "clave2");
		// 1002 changes on the server, but its new version can't be downloaded
		File cuestionario = new File(datos, "cuestionarios/1002.xml");
		// Only "<form" is written, leaving a truncated document, and the modification time is
		// moved 60 000 ms ahead to mark the file as changed.
		Files.write(cuestionario.toPath(), "<form".getBytes());
		cuestionario.setLastModified(System.currentTimeMillis() + 60_000);
		Sesion.sincronizar(Sesion.arrancar(LoginPrincipal.class));
		// The failed download must leave the stored publication active.
		assertEquals(1, entero("select count(*) from publicacion where ider=1002 and activa=1"));
	}

	private static File nivelesDe4001() {
		// Looked for in the private "media" directory the app gets from getDir.
		return new File(RuntimeEnvironment.getApplication().getDir("media", 0), "4001_1niv_estructura.xml");
	}

	@Test
	public void losAvisosDelSistemaSeMuestranAntesDeSeguir() {
		new UsuarioAccesoBD().insertarUsuario(bd(), 102, "unico", "clave2", 1, RuntimeEnvironment.getApplication().getString(R.string.Servidor), 5102, "1", "usuario");
		LoginPrincipal pantalla = Sesion.arrancar(LoginPrincipal.class);	// a stored user: splash and sync
		UpDown sincro = Robolectric.buildActivity(UpDown.class, shadowOf(pantalla).getNextStartedActivityForResult().intent).setup().get();
		// esperar polls for up to 120 000 ms until a showing dialog holds the notice's OK button;
		// UpDown must not have finished meanwhile.
		Sesion.esperar(() -> aviso() != null);
		assertEquals("Aviso", shadowOf((AlertDialog) aviso()).getTitle().toString());
		assertFalse(sincro.isFinishing());

		aviso().findViewById(R.id.checkMostrarMsjSist).performClick();	// not to be shown again
		aviso().findViewById(R.id.botonIzqMsjSist).performClick();
		// Only pressing OK lets UpDown finish, with result code 1, and the ticked box is stored as
		// estado 1 for message '1'.
		assertTrue(sincro.isFinishing());
		assertEquals(1, shadowOf(sincro).getResultCode());
		assertEquals(1, entero("select estado from mensajesistema where idmensaje='1'"));
	}

	private static Dialog aviso() {
		// Returns the first showing dialog that contains botonIzqMsjSist, or null; this is the
		// same test Sesion.esperarFin uses to find notices to close.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.botonIzqMsjSist) != null)
				return d;
		return null;
	}
}
