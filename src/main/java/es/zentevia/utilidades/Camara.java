package es.zentevia.utilidades;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilidades para las fotos de las preguntas de fotografia: ruta de la foto nueva, ruta de una
 * imagen de la galeria, escalado y giro segun su EXIF.
 */
public class Camara {

	private static final String tag = Camara.class.getName();
	// Lado mayor de las fotos que se guardan
	private static final int MAX_LADO = 1024;
	private Context context;

	public Camara(Context context) {
		this.context = context;
	}

	/**
	 * Genera (solo) la ruta del fichero en el que la camara guarda la foto nueva.
	 */
	public File generatePicturePath() {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null || (!dir.exists() && !dir.mkdirs())) {
			return null;
		}
		return new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
	}

	/**
	 * Ruta en disco de una imagen de la galeria.
	 */
	public String getPath(Uri uri) {
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Avisa a la galeria de la foto nueva.
	 */
	public void addMediaToGallery(String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(intent);
	}

	/**
	 * Reduce la foto a MAX_LADO y la gira segun su orientacion EXIF, sobre el mismo fichero.
	 */
	public void scaleAndRotatePicture(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int escala = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / (escala * 2) >= MAX_LADO) {
			escala *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = escala;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return;
		}
		Matrix matrix = new Matrix();
		ExifInterface exif = getExif(path);
		int orientacion = exif == null ? ExifInterface.ORIENTATION_NORMAL
				: exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		if (orientacion == ExifInterface.ORIENTATION_ROTATE_90) {
			matrix.postRotate(90);
		} else if (orientacion == ExifInterface.ORIENTATION_ROTATE_180) {
			matrix.postRotate(180);
		} else if (orientacion == ExifInterface.ORIENTATION_ROTATE_270) {
			matrix.postRotate(270);
		}
		Bitmap girada = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		try {
			try (FileOutputStream out = new FileOutputStream(path)) {
				girada.compress(Bitmap.CompressFormat.JPEG, 85, out);
			}
			// La foto guardada conserva sus fechas EXIF
			ExifInterface nueva = new ExifInterface(path);
			for (String fecha : new String[]{ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED}) {
				if (exif != null && exif.getAttribute(fecha) != null) {
					nueva.setAttribute(fecha, exif.getAttribute(fecha));
				}
			}
			nueva.saveAttributes();
		} catch (IOException e) {
			Log.e(tag, "scaleAndRotatePicture", e);
		}
	}

	/**
	 * Datos EXIF de la foto, o null si no se pueden leer.
	 */
	public ExifInterface getExif(String path) {
		try {
			return new ExifInterface(path);
		} catch (IOException e) {
			Log.e(tag, "getExif", e);
			return null;
		}
	}
}
