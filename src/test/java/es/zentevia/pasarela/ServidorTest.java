/*
 * Calls the survey app's Pasarela classes directly against the stub server, with no screen. It
 * covers login answers, parsing projects and the inbox, downloading a survey, storing an upload on
 * the server's disk, and listing messages filtered by a timestamp. uri is read from
 * R.string.Servidor, the same address the app uses, so the tests rely on that address reaching the
 * stub server. The stub server is started for each test in a temporary folder.
 */
package es.zentevia.pasarela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import es.zentevia.ServidorPruebas;
import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Encuestador;
import es.zentevia.estructura.InfoPub;
import es.zentevia.estructura.Proyecto;
import es.zentevia.mensajes.Mensaje;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServidorEncuestas;

/** The app's own Pasarela classes against the survey server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServidorTest {


	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ServidorEncuestas servidor;

	private String uri;

	@Before
	public void arrancar() throws Exception {
		// uri comes from the app's resources through EnquestSurvey.applicationContext, so no
		// activity is needed.
		uri = EnquestSurvey.applicationContext.getString(R.string.Servidor);
		servidor = ServidorPruebas.arrancar(tmp.newFolder());
	}

	@After
	public void parar() {
		servidor.stop();
	}

	@Test
	public void loginCompruebaUsuarioYClave() {
		Pasarela_Identificacion id = new Pasarela_Identificacion(EnquestSurvey.applicationContext);
		// getMotivo is 1 for a good login, 2 for a wrong password and 3 for an unknown user, as
		// asserted below.
		Encuestador bueno = id.login("varios", "clave1", "1", uri);
		assertEquals(1, bueno.getMotivo());
		assertEquals(101, bueno.getId_usuario());
		assertEquals(5101, bueno.getIdgfk());
		assertEquals(2, id.login("varios", "mala", "1", uri).getMotivo());
		assertEquals(3, id.login("nadie", "clave1", "1", uri).getMotivo());

		// The Codec variant accepts panel with clave7 and rejects clave1 with motivo 2, even
		// though clave1 is varios' password.
		Pasarela_Identificacion_Codec codec = new Pasarela_Identificacion_Codec(EnquestSurvey.applicationContext);
		assertEquals(107, codec.login("panel", "clave7", "1", uri).getId_usuario());
		assertEquals(2, codec.login("panel", "clave1", "1", uri).getMotivo());
	}

	@Test
	public void proyectosBandejaYDescarga() throws Exception {
		Pasarela_Encuesta pe = new Pasarela_Encuesta(EnquestSurvey.applicationContext);
		// Remote user 102 with idgfk "5102" has one project.
		List<Proyecto> proyectos = pe.parser_proyectos(102L, uri, "usuario", "5102", "android5.7", "d", "i");
		assertEquals(1, proyectos.size());
		// That project's inbox yields two publications, and the first has one quota.
		List<InfoPub> pubs = pe.parser_bandeja_entrada(102L, uri, proyectos.get(0).getIdproyR(), "usuario", "5102", "android5.7", "d", "i");
		assertEquals(2, pubs.size());
		InfoPub pub = pubs.get(0);
		assertEquals(1, pub.getCuotas().size());
		// The download uses the first publication's ids and timestamp, and the form it returns
		// carries the publication's name.
		Encuesta enc = pe.parser_download(pub.getId_encuesta().toString(), pub.getId_pubencuesta().toString(), 102L, uri,
				pub.getTimestamp(), "usuario", "5102", "android5.7", "d", "i");
		assertEquals(pub.getNombre(), enc.getFormName());
		assertTrue(enc.fields.size() > 10);
		assertTrue(enc.reglas.size() > 0);
	}

	@Test
	public void subidaQuedaGuardada() throws Exception {
		// One questionnaire with a single answer, 'hola', declared as ISO-8859-1.
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>"
				+ "<upload p_id='5102' ider='1001' idpubr='1' idur='102' version='5.7' tipousuario='usuario' params='' dispositivo='i'>"
				+ "<cuestionario estado='1' marcaini='1' marcafin='2'><respuesta pubfr='1' pubbr='1' pubpr='101' pubrr='10101' orden='1' valor='hola'/></cuestionario></upload>");
		String respuesta = new BufferedReader(new InputStreamReader(new Pasarela(EnquestSurvey.applicationContext).upload(xml, uri))).readLine();
		// The reply line has the form "digits|digits"; its first part names the file the server
		// saved, as in "12|3" giving 12.xml.
		String cidr = respuesta.split("\\|")[0];
		assertTrue(respuesta, respuesta.matches("\\d+\\|\\d+"));
		// The file is read in the same ISO-8859-1 encoding the upload declared.
		assertTrue(new String(Files.readAllBytes(new File(servidor.getSubidas(), cidr + ".xml").toPath()), "ISO-8859-1").contains("hola"));
	}

	@Test
	public void mensajesNuevos() throws Exception {
		Parser_Pasarela parser = new Parser_Pasarela(EnquestSurvey.applicationContext);
		// With "0" as the timestamp every message comes back (2); with the later timestamp only
		// the newer one does.
		List<Mensaje> todos = parser.parser_mensajes("101", "0", uri, "usuario");
		assertEquals(2, todos.size());
		List<Mensaje> nuevos = parser.parser_mensajes("101", "1735689600000", uri, "usuario");
		assertEquals(1, nuevos.size());
		assertNotNull(nuevos.get(0).getTitle());
	}
}
