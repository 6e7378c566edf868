/*
 * Runs once per user row from usuarios. Each run logs in through LoginPrincipal and syncs with
 * Sesion.entrarPrincipal, then passes when the screen started next is the class listed for that
 * user. A fresh server replacement is started before each run and stopped after it.
 */
package es.zentevia.enquestaudit;

import static org.junit.Assert.assertEquals;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import stubserver.ServidorEncuestas;

/** The screen LoginPrincipal opens after the sync: by project count, then by the publications' tipo. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LoginPrincipalDestinoTest {

	/**
	 * The name "{0}" labels each run with its login.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> usuarios() {
		return Arrays.asList(new Object[][] {
			{"varios", "clave1", ListadoProyectos.class},	// four projects
			{"hogar", "clave3", MenuDep.class},			// tipo 20 with its dependents (21)
			{"consumo", "clave4", MenuConsumo.class},		// tipo 14
			{"rutas", "clave6", MenuNiveles.class},		// tipo 18
		});
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ServidorEncuestas servidor;
	/**
	 * Filled by the constructor from one row of usuarios; the runner builds one instance per row.
	 */
	private final String login, clave;
	private final Class<?> destino;

	public LoginPrincipalDestinoTest(String login, String clave, Class<?> destino) {
		this.login = login;
		this.clave = clave;
		this.destino = destino;
	}

	@Before
	public void arrancar() throws Exception {
		servidor = ServidorPruebas.arrancar(tmp.newFolder());
	}

	@After
	public void parar() {
		servidor.stop();
	}

	@Test
	public void abreLaPantallaQueToca() {
		assertEquals(destino.getName(), Sesion.entrarPrincipal(login, clave).getComponent().getClassName());
	}
}
