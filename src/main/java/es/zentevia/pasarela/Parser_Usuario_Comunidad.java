/*
 * Fetches data through Pasarela and turns it into results: a ping reports whether a stream came
 * back, and the community-user download is read with an XmlPullParser into UsuarioComunidad
 * objects. Both methods build their own Pasarela from the stored Context. Errors are logged or
 * swallowed and reported as false or null instead of being thrown.
 */
package es.zentevia.pasarela;

import android.content.Context;
import android.util.Log;

import es.zentevia.estructura.UsuarioComunidad;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser de la informaci&oacute;n de los usuarios de comunidad.
 *
 */

public class Parser_Usuario_Comunidad {

	/**
	 * Etiqueta del log.
	 */
	private static String tag = "es.zentevia.pasarela.Parser_Usuario_Comunidad";
	
    /** Contexto del parser */
	protected Context context;
	
	/**
	 * Contructor.
	 * @param context	Contexto de la aplicacion
	 */
	public Parser_Usuario_Comunidad(Context context) {
		this.context = context;
	}


	/**
	 * Ping
	 * @param url	Direccion a comprobar
	 * @return	true si se obtiene respuesta, false en otro caso
	 */
	public Boolean parser_ping (String url){
		// The result depends only on whether pasarela.ping returned a non-null stream; its content
		// is never read.
		InputStream datos_en_flujo = null;
		try {
			Pasarela pasarela=new Pasarela(context);
			datos_en_flujo = pasarela.ping(url);
			Boolean valor = false;
			if (datos_en_flujo != null)
				valor = true;
			// Runs only when ping did not throw; on IOException the method returns false without
			// disconnecting.
			pasarela.desconectar();
			return valor;
		}
	    catch (IOException ioe ) { return false;}    
	}    	  

    
    /**
     * Selecciona los usuarios de comunidad asociados al esam.
     * @return	Conjunto de usuarios, o null si hay algun error.
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public List<UsuarioComunidad> parser_usuarios_comunidad(String user, String esam, String pwd, String codbarras,
			String identificacion) throws ParserConfigurationException, SAXException {
    	
    	List<UsuarioComunidad> todos =new ArrayList<UsuarioComunidad>();
    	InputStream datos_en_flujo = null;
    	Pasarela pasarela=new Pasarela(context);
        try {
        	datos_en_flujo = pasarela.downloadUsuariosComunidad(user, esam, pwd, codbarras, identificacion);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			// A null encoding lets the parser detect it from the stream.
			xpp.setInput(datos_en_flujo, null);
			int eventType = xpp.getEventType();
			UsuarioComunidad recuperado=null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
				 // Each usuario start tag begins a new object, the id, login, nombre and params
				 // child tags fill it, and the usuario end tag adds it to the list.
				 if(eventType == XmlPullParser.START_TAG) {
					 if(xpp.getName().equalsIgnoreCase("usuario")) {
						 recuperado=new UsuarioComunidad();
					 } 
					 else if (xpp.getName().equalsIgnoreCase("id")) {

						// A non-numeric id throws NumberFormatException, caught as
						// IllegalArgumentException, so the whole call returns null.
						recuperado.setIdremoto(Integer.valueOf(xpp.nextText()));
					} 
					 else if (xpp.getName().equalsIgnoreCase("login")) {
						 // A child tag before any usuario tag leaves recuperado null; the
						 // resulting NullPointerException is caught as RuntimeException and gives
						 // null.
						 recuperado.setLogin(xpp.nextText());
					} 
					 else if (xpp.getName().equalsIgnoreCase("nombre")) {
						 recuperado.setNombre(xpp.nextText());
					} 
					 else if (xpp.getName().equalsIgnoreCase("params")) {
						 recuperado.setParams(xpp.nextText());
					} 
				} 
				else if (eventType == XmlPullParser.END_TAG) {
					if (xpp.getName().equalsIgnoreCase("usuario")) {
						 todos.add(recuperado);
					}
				}
				// nextText leaves the parser on the child's end tag, so next moves on to the
				// following event without the child end tag reaching the END_TAG branch.
				eventType = xpp.next();
			}
			// On success, desconectar runs here and again in the finally block.
			pasarela.desconectar();
			datos_en_flujo.close();
			return todos;
		} 
		catch (XmlPullParserException e) {
			Log.d("Parser_Usuarios_Comunidad", "XmlPullParserException " + e.toString());
			return null;
        }
		catch (IllegalArgumentException e) {
			Log.d("Parser_Usuarios_Comunidad", "IllegalArgumentException " + e.toString());
			return null;
        }
		catch (IOException e) {
			Log.d("Parser_Usuarios_Comunidad", "IOException " + e.toString());
			return null;
        } 
		catch (RuntimeException e) {
			Log.d("Parser_Usuarios_Comunidad", "RuntimeException " + e.toString());
			return null;
        }
		finally {
			// Siempre se desconecta; si falla la desconexion se devuelve null
			try {
				// The finally block runs on every path, and its return null replaces whatever the
				// try or catch returned, so a failed disconnect turns even a full list into null.
				pasarela.desconectar();
			} 
			catch (IOException e1) {
				Log.d("Parser_Usuarios_Comunidad", "IOException " + e1.toString());
				return null;
			}
		}
	}
    
}
