/*
 * Reuses the parent's login flow against a different endpoint and adds a participant-status check.
 * checkUser posts the user, project and device data as XML, and parser_check_user pull-parses the
 * reply for an estado value. Any failure during the check counts as connected, so the check
 * returns true.
 */
package es.zentevia.pasarela;

import android.content.Context;
import android.util.Log;

import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.utilidades.Utilidades;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Pasarela_Identificacion_Codec extends Pasarela_Identificacion {
	private static final String tag = Pasarela_Identificacion_Codec.class.getName();
	private static final long serialVersionUID = -2414008032848098598L;
	private static final String gzip = "_GZIP";

	
	public Pasarela_Identificacion_Codec(Context context) {
		super(context);
	}
	
	/**
	 * login_usuario in the parent calls this, so the inherited login posts here instead.
	 */
	@Override
	protected String setUrlLogin(String host){
		return EnquestSurvey.applicationProtocolo+host+"/rest/action/gfk/usuario_GFK_GZIP";
	}	

	/**
	 * All values are inserted into the XML unescaped.
	 */
	private InputStream checkUser(int id_gfk, String hostname, String tipo_usuario, int p_id, String version,String iddisp, String dispositivo) throws IOException{
		Pasarela my_pas = new Pasarela(this.context);
		return my_pas.envio(EnquestSurvey.applicationProtocolo + hostname+"/rest/action/gfk/estadoParticipante_GFK_GZIP" , "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?><encuestador><id_usuario>"+id_gfk+"</id_usuario><tipo_usuario>"+tipo_usuario+"</tipo_usuario><p_id>"+p_id+"</p_id><version>"+version+"</version><iddisp>"+iddisp+"</iddisp><dispositivo>"+dispositivo+"</dispositivo></encuestador>");
	
	}
	
	/**
	 * It returns true when the last estado element holds 1 or when no estado element appears, and
	 * false for any other integer. For example, <estado>0</estado> gives false. A parse error, an
	 * I/O error or a non-numeric estado, which raises NumberFormatException, all give true.
	 */
	public boolean parser_check_user(int id_gfk, String hostname, String tipo_usuario, int p_id, String version,String iddisp, String dispositivo)  throws ParserConfigurationException, SAXException {
		Pasarela my_pas = new Pasarela(this.context);
		InputStream is = null;
		try {
			is = this.checkUser(id_gfk, hostname, tipo_usuario, p_id, version, iddisp, dispositivo);
 		   	Utilidades utilidades = new Utilidades();
 		   		
			Log.d(tag, "parser_check_user despues checkUser");
		    // Starting at 1 means a reply without an estado element counts as connected.
		    int estado = 1;
		    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
	        // A null encoding lets the parser detect the encoding from the stream.
	        parser.setInput(is, null);
	       
	        int eventType = parser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	if (eventType == XmlPullParser.START_TAG) {
	        		if (parser.getName().equalsIgnoreCase("estado")) {
	        			// nextText consumes the text and moves to the end tag. If estado appears
	        			// more than once, the last value wins.
	        			estado = Integer.parseInt(parser.nextText());
	        			Log.d(tag, "estado "+estado);
	        		}

	        	}	
	        	eventType = parser.next();
	        }	        	        
			// The finally block repeats the disconnect and close, so on this path both run twice.
			my_pas.desconectar();
			is.close();
	        if (estado == 1) {
				return true;
	        } else {
	        	return false;
	        }
		}catch (XmlPullParserException xppe) {
			Log.d("parser_proyectos", "XmlPullParserException "+(xppe.toString()));
			return true; //por defecto se considera conectado
		}catch (IllegalArgumentException iae) {
			Log.d("parser_proyectos", "IllegalArgumentException "+(iae.toString()));
			return true; //por defecto se considera conectado
		}catch (IOException ioe) {
			Log.d("parser_proyectos", "IOException "+(ioe.toString()));
			return true; //por defecto se considera conectado
		}catch (RuntimeException rte) {
			Log.d("parser_proyectos", "RuntimeException "+(rte.toString()));
			return true; //por defecto se considera conectado
		}finally{
			if (is != null) {
				try {is.close();} catch (IOException ioe) {Log.d("parser_proyectos", "IOException "+(ioe.toString()));}
			}
			// A return in finally replaces any earlier return. If this disconnect fails, the
			// method returns true even when estado gave false.
			try {my_pas.desconectar();} catch (IOException ioe) {Log.d("parser_proyectos", "IOException "+(ioe.toString()));return true;	} //por defecto se considera conectado
		}
	}
}
