/*
 * Checks the SQLite layer under Robolectric. It checks that ManejadorBd and ManejadorBdCodec
 * create their tables, and how AccesoBD's list helpers answer when no row matches. It also runs a
 * full round trip: a questionnaire served by an in-process HttpServer is parsed by
 * Pasarela_Encuesta, stored by PersistirEncuesta and read back through the publication, question
 * and rule accessors. Each test opens its database from the Robolectric application context under
 * the name "enquest", version 1.
 */
package es.zentevia.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import es.zentevia.bd.acciones.PersistirEncuesta;
import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.pasarela.Pasarela_Encuesta;
import es.zentevia.reglas.Regla;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistenciaTest {

	/**
	 * Shared by the tests so they all open the same database name and version.
	 */
	private ManejadorBd manejador() {
		return new ManejadorBd(RuntimeEnvironment.getApplication(), "enquest", null, 1);
	}

	@Test
	public void creaLasTablas() {
		SQLiteDatabase db = manejador().getWritableDatabase();
		AccesoBD acceso = new AccesoBD();
		// sqlite_master holds one row per table, so the loop only checks that each expected name
		// is present; extra tables don't fail the test.
		List<String> tablas = acceso.listarStrings(db, null, "select name from sqlite_master where type='table'");
		for (String t : new String[]{"usuario", "publicacion", "catalogos", "regla", "condicion", "cuestionario", "cr", "historico", "mensaje"}) {
			assertTrue(t, tablas.contains(t));
		}
	}

	@Test
	public void creaLasTablasCodec() {
		AccesoBD acceso = new AccesoBD();
		// The codec handler is opened under the same name "enquest" and is expected to hold its
		// own search tables plus usuario.
		SQLiteDatabase dbCodec = new ManejadorBdCodec(RuntimeEnvironment.getApplication(), "enquest", null, 1).getWritableDatabase();
		List<String> tablas = acceso.listarStrings(dbCodec, null, "select name from sqlite_master where type='table'");
		assertTrue(tablas.contains("busquedascodec"));
		assertTrue(tablas.contains("textosBusquedasCodec"));
		assertTrue(tablas.contains("usuario"));
	}

	@Test
	public void accesoBdSinFilas() {
		SQLiteDatabase db = manejador().getWritableDatabase();
		AccesoBD acceso = new AccesoBD();
		// Two empty cases must both give 0 from listarEntero: a filtered query with no match, and
		// max(id) on an empty table, which yields one row holding NULL. listarString gives null
		// and listarEnteros an empty list.
		assertEquals(0, acceso.listarEntero(db, new String[]{"nadie"}, "select id from usuario where login=?"));
		assertEquals(0, acceso.listarEntero(db, null, "select max(id) from usuario"));
		assertNull(acceso.listarString(db, new String[]{"nadie"}, "select login from usuario where login=?"));
		assertTrue(acceso.listarEnteros(db, null, "select id from usuario").isEmpty());
	}

	@Test
	public void cuestionarioDescargadoSeGuardaYSeLee() throws Exception {
		// Port 0 lets the system choose a free port, read back with getAddress().getPort() to
		// build the address handed to parser_download.
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Only this path is served; the handler replies 200 with the exact length and the bytes of
		// the basico.xml test resource.
		servidor.createContext("/enquest/rest/action/descargas_SMF", ex -> {
			byte[] xml;
			try (InputStream in = getClass().getResourceAsStream("/cuestionarios/basico.xml")) {
				xml = in.readAllBytes();
			}
			ex.sendResponseHeaders(200, xml.length);
			ex.getResponseBody().write(xml);
			ex.close();
		});
		servidor.start();
		Encuesta enc;
		try {
			enc = new Pasarela_Encuesta(EnquestSurvey.applicationContext).parser_download("7", "70", 1L,
					"localhost:" + servidor.getAddress().getPort() + "/enquest", "123", "1", "1", "android5.7", "d", "i");
		} finally {
			// Stopping in finally ends the server even when parsing throws, so later tests don't
			// meet an open socket.
			servidor.stop(0);
		}
		assertEquals("Basico", enc.getFormName());
		assertEquals(3, enc.fields.size());
		// Params and the start and end dates are filled in on the parsed Encuesta before it is
		// persisted.
		enc.setParams("");
		enc.setFecha_ini("0");
		enc.setFecha_fin("9999999999999");

		ManejadorBd manejador = manejador();
		SQLiteDatabase db = manejador.getWritableDatabase();
		// PersistirEncuestaBD returns the new publication's id; a positive value is taken as
		// success, and the id, as a string, keys every read below.
		long idPub = new PersistirEncuesta(EnquestSurvey.applicationContext, enc, db, manejador).PersistirEncuestaBD(1L, "123");
		assertTrue(idPub > 0);

		db = manejador.getWritableDatabase();
		assertEquals("Basico", new PublicacionAccesoBD().findPublicacion(db, Long.toString(idPub)).getFormName());
		List<Campos_Encuesta> preguntas = new PreguntaAccesoBD().listPregunta(db, Long.toString(idPub), "7", "70", null);
		assertEquals(3, preguntas.size());
		// salto "3|": both options kept, the trailing empty entry too
		assertEquals(2, new AccesoBD().listarEntero(db, new String[] {Long.toString(idPub)}, "select count(*) from catalogos where ddtipoe=15 and idp=?"));
		// listReglaRespuesta takes the question id first and the publication id second.
		List<Regla> reglas = new ReglaAccesoBD().listReglaRespuesta(db, "1022", Long.toString(idPub));
		assertEquals(1, reglas.size());
		assertEquals("S", reglas.get(0).getTipo());
		assertEquals("R1022==1", reglas.get(0).getCondiciones().get(0).getExpresion());
	}
}
