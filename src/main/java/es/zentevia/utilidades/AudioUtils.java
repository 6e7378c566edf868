package es.zentevia.utilidades;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Une dos grabaciones de la pregunta de audio: el audio de "segunda" se pone a continuacion del
 * de "primera" y el resultado sustituye a "primera" (mismo contenedor 3GP). Si falta alguno de los
 * ficheros o no se pueden leer, lanza IOException y "primera" queda como estaba.
 */
public class AudioUtils {

	public AudioUtils(String primera, String segunda, Context context) throws IOException {
		File destino = new File(primera);
		File anadida = new File(segunda);
		if (!destino.isFile())
			throw new FileNotFoundException(primera);
		if (!anadida.isFile())
			throw new FileNotFoundException(segunda);
		File temporal = new File(destino.getPath() + ".tmp");
		MediaMuxer muxer = new MediaMuxer(temporal.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP);
		MediaExtractor[] partes = {new MediaExtractor(), new MediaExtractor()};
		try {
			partes[0].setDataSource(destino.getPath());
			partes[1].setDataSource(anadida.getPath());
			int pista = -1;
			long desfase = 0;
			ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			for (MediaExtractor parte : partes) {
				parte.selectTrack(0);
				if (pista < 0) {
					pista = muxer.addTrack(parte.getTrackFormat(0));
					muxer.start();
				}
				// La segunda parte empieza una muestra despues de la ultima de la primera
				long ultima = 0, anterior = 0;
				while ((info.size = parte.readSampleData(buffer, 0)) >= 0) {
					info.offset = 0;
					info.presentationTimeUs = desfase + parte.getSampleTime();
					info.flags = (parte.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
					muxer.writeSampleData(pista, buffer, info);
					anterior = ultima;
					ultima = info.presentationTimeUs;
					parte.advance();
				}
				desfase = ultima + (ultima - anterior);
			}
			muxer.stop();
		} catch (RuntimeException e) {
			temporal.delete();
			throw new IOException("No se pueden unir " + primera + " y " + segunda, e);
		} finally {
			partes[0].release();
			partes[1].release();
			muxer.release();
		}
		Files.move(temporal.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
