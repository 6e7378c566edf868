package es.zentevia.utilidades;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a list of files into zip archives under dir. name is appended to dir as given, so it
 * starts with "/". Each file goes in at the archive root under its own name; paths that are null
 * or do not exist are skipped.
 */
public class Compress {

	private static final String tag = Compress.class.getName();
	private static final int BUFFER = 8192;
	/**
	 * Bytes of input per volume. A file bigger than this gets a volume of its own.
	 */
	protected static final long TAM_VOLUMEN = 5L * 1024 * 1024;

	private List<String> files;
	private String dir;
	private String name;

	public Compress(List<String> files, String dir, String name) {
		this.files = files;
		this.dir = dir;
		this.name = name;
	}

	/**
	 * Writes every file into dir + name + ".zip". Returns false if the zip could not be written.
	 */
	public boolean zip() {
		return escribirZip(dir + name + ".zip", existentes());
	}

	/**
	 * Splits the files into volumes of about TAM_VOLUMEN bytes of input, in list order, and writes
	 * each as a complete zip: dir + name + "_1.zip", "_2.zip" and so on. Returns false if a volume
	 * could not be written.
	 */
	public boolean zipConVolumenes() {
		List<File> volumen = new ArrayList<File>();
		long tam = 0;
		int num = 1;
		boolean escrito = true;
		for (File f : existentes()) {
			if (!volumen.isEmpty() && tam + f.length() > TAM_VOLUMEN) {
				escrito &= escribirZip(dir + name + "_" + num + ".zip", volumen);
				num++;
				volumen = new ArrayList<File>();
				tam = 0;
			}
			volumen.add(f);
			tam += f.length();
		}
		if (!volumen.isEmpty()) {
			escrito &= escribirZip(dir + name + "_" + num + ".zip", volumen);
		}
		return escrito;
	}

	private List<File> existentes() {
		List<File> lista = new ArrayList<File>();
		for (String ruta : files) {
			if (ruta != null && new File(ruta).isFile()) {
				lista.add(new File(ruta));
			} else {
				Log.d(tag, "No existe " + ruta);
			}
		}
		return lista;
	}

	private boolean escribirZip(String destino, List<File> entradas) {
		byte[] data = new byte[BUFFER];
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(destino));
			for (File f : entradas) {
				Log.d(tag, "Adding: " + f.getAbsolutePath());
				BufferedInputStream origin = new BufferedInputStream(new FileInputStream(f), BUFFER);
				try {
					out.putNextEntry(new ZipEntry(f.getName()));
					int count;
					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
					out.closeEntry();
				} finally {
					origin.close();
				}
			}
			out.close();
			return true;
		} catch (IOException e) {
			Log.e(tag, "zip " + destino + ": " + e.toString());
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(tag, e.toString());
				}
			}
		}
	}
}
