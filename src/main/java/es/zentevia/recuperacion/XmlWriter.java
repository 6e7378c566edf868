/*
 * Appends survey text to a named .xml file inside the xml folder of the app's external files
 * directory, the folder RecuperacionDatos collects for its backups. Failures are recorded through
 * LogWriting and reported as false.
 */
package es.zentevia.recuperacion;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class XmlWriter {

	private static final String tag = XmlWriter.class.getName();
	
	LogWriting lw;
	File xmlFile;
	
	
	public XmlWriter(Context context, String nombre){
		lw = new LogWriting(context);
		File f= lw.getExternalStorage(context);
		File dir = new File(f+"/xml");
		dir.mkdir();
		xmlFile = new File(dir, nombre+".xml" );
	}
	
	
	public boolean writeXml(String encuesta){
		
		BufferedWriter buf = null;
		try {
			
			// Append mode means two calls with the same name add both texts to one file.
			buf = new BufferedWriter(new FileWriter(
					xmlFile, true)); 
			
			buf.write(encuesta);
			buf.close();
			
		} catch (IOException e) {
			lw.writeExceptionLog(tag, e);
			e.printStackTrace();
			return false;
		} finally {
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		return true;
		
	}
	
	
}
