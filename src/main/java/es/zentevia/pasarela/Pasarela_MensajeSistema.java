/*
 * Fetches system messages for a user and device. downloadMensajeSistema posts an XML request
 * carrying the ids, version, device data and a timestamp. parser_mensajesistema pull-parses the
 * reply and builds one MensajeSistema from each mensajesistema element, copying known child tags
 * into it. It returns the list in document order, or null when reading or parsing fails.
 */
package es.zentevia.pasarela;

import android.content.Context;
import android.util.Log;

import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.mensajes.sistema.MensajeSistema;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Pasarela_MensajeSistema implements Serializable {

	private static final String tag = Pasarela_MensajeSistema.class.getName();
	protected Context context;
	private static final long serialVersionUID = -7917116741869338903L;

	public Pasarela_MensajeSistema(Context context){
		this.context = context;
	}
	
	/**
	 * A reply without mensajesistema elements yields an empty list. A child tag that comes before
	 * any mensajesistema start tag hits a null object, and the RuntimeException branch then
	 * returns null. The same happens if tipo or mostrar holds non-integer text. A child tag after
	 * a closing tag updates the object already in the list.
	 */
	public List<MensajeSistema> parser_mensajesistema(int id_gfk, String hostname, String tipo_usuario, int p_id, String version,String iddisp, String dispositivo, String timestamp,ArrayList<MensajeSistema> mensajes)  throws ParserConfigurationException, SAXException {
		
		Pasarela my_pas = new Pasarela(this.context);
		List <MensajeSistema> destinos;
		InputStream is = null;
		
		try {
			// The list is created inside the try, so every failure path returns null rather than a
			// partial list.
			destinos = new ArrayList <MensajeSistema>();
			is = downloadMensajeSistema(id_gfk, hostname, tipo_usuario, p_id, version, iddisp, dispositivo, timestamp,mensajes);
		    XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
	        xpp.setInput(is, null);
	       
	        int eventType = xpp.getEventType();
	        MensajeSistema mensajesistema = null ;
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	if (eventType == XmlPullParser.START_TAG) {
	        		if (xpp.getName().equalsIgnoreCase("mensajesistema")) {
	        			mensajesistema = new MensajeSistema();
	        			// Every parsed message starts with estado 0.
	        			mensajesistema.setEstado(0);
	        		}
	        		else if (xpp.getName().equalsIgnoreCase("idmensaje")) {
	        			mensajesistema.setIdremoto(xpp.nextText());
	        		}
	        		else if (xpp.getName().equalsIgnoreCase("titulo")) {
	        			mensajesistema.setTitle(xpp.nextText());
	        		}
	        		else if (xpp.getName().equalsIgnoreCase("cuerpo")) {
	        			mensajesistema.setBody(xpp.nextText());
	        		}
	        		else if (xpp.getName().equalsIgnoreCase("tipo")) {
	        			// This value and mostrar must be integer text, otherwise
	        			// NumberFormatException ends the parse with null.
	        			mensajesistema.setTipo(Integer.parseInt(xpp.nextText()));
	        		}
	        		else if (xpp.getName().equalsIgnoreCase("mostrar")) {
	        			mensajesistema.setMostrar(Integer.parseInt(xpp.nextText()));
	        		}	
	        		else if (xpp.getName().equalsIgnoreCase("timestamp")) {
	        			mensajesistema.setTimestamp(xpp.nextText());
	        		}	
	        		else if (xpp.getName().equalsIgnoreCase("fechaini")) {
	        			mensajesistema.setFechaini(xpp.nextText());
	        		}
	        		else if (xpp.getName().equalsIgnoreCase("fechafin")) {
	        			mensajesistema.setFechafin(xpp.nextText());
	        		}
	        	}
	        	else if (eventType == XmlPullParser.END_TAG) {
	        		// A message is added only when its closing tag arrives, after all its children
	        		// have been read.
	        		if (xpp.getName().equalsIgnoreCase("mensajesistema")) {
	        			destinos.add(mensajesistema);
	        		}
	        	}
	        	eventType = xpp.next();
	        }	  	        	        
			// The finally block repeats the disconnect and close.
			my_pas.desconectar();
			is.close();
			return destinos;
		}catch (XmlPullParserException xppe) {
			Log.d(tag, "XmlPullParserException "+(xppe.toString()));
			return null;
		}catch (IllegalArgumentException iae) {
			Log.d(tag, "IllegalArgumentException "+(iae.toString()));
			return null;
		}catch (IOException ioe) {
			Log.d(tag, "IOException "+(ioe.toString()));
			return null;
		}catch (RuntimeException rte) {
			Log.d(tag, "RuntimeException "+(rte.toString()));
			return null;
		}finally{
			if (is != null) { try {is.close();} catch (IOException ioe) {Log.d(tag, "IOException "+(ioe.toString()));} }
			// If this disconnect fails, its return null replaces the list returned by the try.
			try {my_pas.desconectar();} catch (IOException ioe) {Log.d(tag, "IOException "+(ioe.toString()));return null;}
		}

	}
	
	/**
	 * Values are concatenated into the XML unescaped. The timestamp is sent as given by the
	 * caller.
	 */
	private InputStream downloadMensajeSistema(int id_gfk, String hostname, String tipo_usuario, int p_id, String version,String iddisp, String dispositivo, String timestamp, List<MensajeSistema> mensajes) throws IOException{
		Pasarela my_pas = new Pasarela(this.context);
	 	
		return my_pas.envio(EnquestSurvey.applicationProtocolo + hostname+ "/rest/action/mensajes_sistema_GZIP" , "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?><mensajesistema><id_usuario>"+id_gfk+"</id_usuario><tipo_usuario>"+tipo_usuario+"</tipo_usuario><p_id>"+p_id+"</p_id><version>"+version+"</version><iddisp>"+iddisp+"</iddisp><dispositivo>"+dispositivo+"</dispositivo><timestamp>"+timestamp+"</timestamp></mensajesistema>");
				
		
	}
	
}
