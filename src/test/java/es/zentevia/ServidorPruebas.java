package es.zentevia;

import es.zentevia.menuppal.R;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

import stubserver.ServidorEncuestas;
import stubserver.ServidorFtp;

/** Starts the server replacements on the ports the app's settings name (R.string.Servidor, PuertoFtp). */
public final class ServidorPruebas {

	private ServidorPruebas() {
	}

	public static ServidorEncuestas arrancar(File trabajo) throws IOException {
		return arrancar(trabajo, new File("stubs/server/data"));
	}

	/** The server answering from the data files in datos. */
	public static ServidorEncuestas arrancar(File trabajo, File datos) throws IOException {
		String servidor = RuntimeEnvironment.getApplication().getString(R.string.Servidor);
		int puerto = Integer.parseInt(servidor.replaceAll("^[^:]*:(\\d+).*$", "$1"));
		return ServidorEncuestas.start(puerto, datos, trabajo);
	}

	public static ServidorFtp arrancarFtp(File carpeta) throws Exception {
		return ServidorFtp.start(Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.PuertoFtp)), carpeta);
	}
}
