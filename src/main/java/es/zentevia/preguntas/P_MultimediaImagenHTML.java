/*
 * Builds an HTML img tag and keeps it in html for getHtml. The path constructor embeds the file as
 * a base64 data URI: GIF bytes are copied unchanged, and other images are decoded with size-based
 * subsampling, then re-encoded as PNG or JPEG. The other two constructors use the given id
 * directly as the src with size attributes. html stays empty when the path is empty or the image
 * cannot be decoded.
 */
package es.zentevia.preguntas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Clase P_MultimediaImagenHTML.java, clase que contendra en formato HTML una imagen; las imagenes de fichero
 * se codifican a base 64.
 * 
 */
public class P_MultimediaImagenHTML {

	private String html="";

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * Constructor utilizado para la imagen, lee el fichero de la ruta indicada y lo incluye codificado en base 64.
	 * @param ruta
	 */
	public P_MultimediaImagenHTML (String ruta){
		if (ruta.length()>0){
			String base64="";
			// The extension runs from the last dot and keeps the dot, for example ".PNG" for
			// "foto.PNG"; it is compared case-insensitively.
			String extensionImagen = ruta.substring(ruta.lastIndexOf("."));
			if(extensionImagen.equalsIgnoreCase(".gif")){
				File file = new File(ruta);
		        BufferedInputStream bufferedInputStream = null;
				try {
					bufferedInputStream = new BufferedInputStream(new FileInputStream(file), (int) file.length());
					bufferedInputStream.mark((int) file.length());
			        ByteArrayOutputStream baos = new ByteArrayOutputStream();
			        byte[] buffer = new byte[1000000];
			        try {
						int n = 0;
						// Copies chunks of up to the buffer size until read returns -1 at end of
						// stream.
						while ( (n = bufferedInputStream.read(buffer)) != -1)
						    baos.write(buffer, 0, n);
						bufferedInputStream.close();				
					} catch (IOException e) {
						e.printStackTrace();
					}
			        byte[] bytes = baos.toByteArray();			          
		            try {
		                baos.close();				
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
			        base64 = "data:image/gif;base64,"+Base64.encodeToString(bytes, Base64.DEFAULT);
					System.gc();
					this.html="<img src=\""+base64+"\">";
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}			
			}else{			
				File file = new File(ruta);				
				long fileSizeInMB = file.length();				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				//Creamos el BMOPtions para poder manipular el bitmap mediante ciertos parámetros
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();				
				// file.length() gives the size in bytes, not megabytes, despite the variable name.
				int escalaImagen = obtenerEscala(fileSizeInMB);			
				if (escalaImagen>1)
					bmOptions.inSampleSize = escalaImagen;		        				
				Bitmap bitmap = null;		
				try{					
					bitmap = BitmapFactory.decodeFile(ruta,bmOptions);					
				}catch(Exception e){}			
				if (bitmap!=null){						
					if(extensionImagen.equalsIgnoreCase(".png")){						
						// PNG is lossless, so Android ignores the quality value of 70 here; it
						// only affects JPEG.
						bitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);
					}
					else{
						bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);								
					}
					// The bitmap is released once its compressed bytes are in baos; it is not used
					// after this.
					bitmap.recycle();
					byte[] bytes = baos.toByteArray();		            
		          try {
		              baos.close();				
		          } catch (IOException e) {
		             e.printStackTrace();
		          }
					if(extensionImagen.equalsIgnoreCase(".png"))
						base64 = "data:image/png;base64,"+Base64.encodeToString(bytes, Base64.DEFAULT);
					else
						base64 = "data:image/jpeg;base64,"+Base64.encodeToString(bytes, Base64.DEFAULT);
					System.gc(); 
					this.html="<img src=\""+base64+"\">";
				}else{
					this.html="";
				}			
			}			
		}		
	}

	/**
	 * Turns the byte size into a sample factor: 200000 gives 1, 1000000 gives 1000000/250000+1 =
	 * 5, and 3500000 gives 14, which is capped to 12.
	 */
	private int obtenerEscala(long fileSizeInMB){
		
		int escalaImagen = 1;
		
		//Para evitar OOM se detectará la escala que se aplicará a la imagen
		if ( fileSizeInMB > 250000 ){
			int imagenDividida = (int) (fileSizeInMB/250000);
			if (imagenDividida>12)
				escalaImagen = 12;
			else
				escalaImagen = imagenDividida + 1;
			}
		
		return escalaImagen;
	}
	
	/**
	 * The float is concatenated as is, so 50 becomes width="50.0%".
	 */
	public P_MultimediaImagenHTML(String id_multimedia, float porcentaje){

		this.html = "<img src=\"" + id_multimedia + "\" width=\"" + porcentaje + "%\">";
	}

	public P_MultimediaImagenHTML(String id_multimedia, float alto, float ancho){

		this.html = "<img src=\"" + id_multimedia + "\" height=\"" + alto + "\" width=\"" + ancho + "\">";
	}	
}
