/*
 * Turns gateway replies into results for callers. parser_ping reports whether the server answered
 * a ping. parser_mensajes streams the messages XML through a pull parser into Mensaje objects,
 * each marked with estado 0. Both create their own Pasarela from the stored context and disconnect
 * it when done.
 */
package es.zentevia.pasarela;

import android.content.Context;
import android.util.Log;

import es.zentevia.mensajes.Mensaje;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Parser_Pasarela {

	private static String tag = Parser_Pasarela.class.getName();
	
	protected Context context;

	public Parser_Pasarela(final Context context) {
		this.context = context;
	}

	public Boolean parser_ping(final String ip) {

		// Stays false on an IOException; otherwise true only when ping returned a non-null result.
		Boolean retorno = false;

		try {

			final Pasarela pasarela = new Pasarela(context);
			
			if (pasarela.ping(ip)!= null)
				retorno = true;
			
			pasarela.desconectar();

		} catch (IOException e) {
			retorno = false;
		}

		return retorno;

	}

	/**
	 * Returns an empty list when the reply has no mensaje elements, and null on any caught
	 * failure, so callers can tell the two apart.
	 */
	public List<Mensaje> parser_mensajes(final String url, final String clave, final String version, final String iddisp) throws ParserConfigurationException, SAXException {
		
		final List<Mensaje> listmensajes = new ArrayList<Mensaje>();
		final Pasarela pasarela = new Pasarela(context);
		
		try {

			final InputStream recvStream = pasarela.downloadMensajes(url, clave, version, iddisp);		
			
            final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser detect it from the stream or the XML declaration.
            parser.setInput(recvStream, null);

            int eventType = parser.getEventType();
            Mensaje mensaje = null;

            while (eventType != XmlPullParser.END_DOCUMENT){
                String name = null;
                switch (eventType){
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        // Each mensaje start tag begins a new object. A texto, timestamp or titulo
                        // tag before any mensaje hits a null reference, and that RuntimeException
                        // is caught below.
                        if(name.equalsIgnoreCase("mensaje")){
                        	mensaje = new Mensaje();
                        } else if (name.equalsIgnoreCase("texto")){
                        	// nextText consumes the element's text and moves to its end tag, so
                        	// that end tag never reaches the END_TAG case.
                        	mensaje.setBody(parser.nextText());
                        } else if (name.equalsIgnoreCase("timestamp")){
                        	mensaje.setDate(parser.nextText());
                        } else if (name.equalsIgnoreCase("titulo")){
                        	mensaje.setTitle(parser.nextText());
                        }
                    break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        // A message joins the list only when its end tag is seen, so one cut off
                        // by the end of the stream is left out.
                        if (name.equalsIgnoreCase("mensaje")){
                        	mensaje.setEstado(0);
                        	listmensajes.add(mensaje);
                        }
                        break;
                    }
                eventType = parser.next();
            }
            
            // On success the gateway is disconnected here and again in the finally block.
            pasarela.desconectar();
            recvStream.close();
		
		} catch (XmlPullParserException xppe) {

			Log.d("Parser_Mensajes", "XmlPullParserException " + xppe.toString());
			return null;
			

		} catch (IllegalArgumentException iae) {

			Log.d("Parser_Mensajes", "IllegalArgumentException " + iae.toString());
			return null;

		} catch (IOException ioe) {

			Log.d("Parser_Mensajes", "IOException " + ioe.toString());
			return null;

		} catch (RuntimeException re) {

			Log.d("Parser_Mensajes", "RuntimeException " + re.toString());
			return null;

		} finally {

			// Always disconnect; a failure here discards the result
			try {
				pasarela.desconectar();
			} catch (IOException ioe) {
				Log.d("Parser_Mensajes", "IOException " + ioe.toString());
				return null;
			}

		}
		
		return listmensajes;

	}	
	
}
