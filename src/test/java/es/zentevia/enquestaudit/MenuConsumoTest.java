package es.zentevia.enquestaudit;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import es.zentevia.ServidorPruebas;
import es.zentevia.Sesion;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServidorEncuestas;

@RunWith(RobolectricTestRunner.class)
public class MenuConsumoTest {
	ServidorEncuestas servidor;

	@Before
	public void arranca() throws Exception {
		servidor = ServidorPruebas.arrancar(Files.createTempDirectory("srv").toFile());
	}

	@After
	public void para() {
		servidor.stop();
	}

	@Test
	public void muestraDias() throws Exception {
		Intent i = Sesion.entrarPrincipal("consumo", "clave4");
		System.out.println("INTENT " + i + " " + i.getExtras());
		assertEquals(MenuConsumo.class.getName(), i.getComponent().getClassName());
	}
}
