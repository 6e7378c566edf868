/*
 * Builds XML request bodies for a set of endpoints and sends each with an HTTP PUT through the
 * inherited connection helpers. Every method puts the target into the inherited url, appends its
 * body to the shared envio buffer, then calls conection_put, which opens conn and sets the body
 * length, and then enviar, which writes the body. The response stream comes back through
 * getReturn. These methods always use conn, never the https branch that makePut picks. Because
 * envio is only appended to, each instance carries one request, and desconectar later sets envio
 * to null.
 */
package es.zentevia.pasarela;

import android.content.Context;
import android.util.Log;

import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.estructura.Favoritos;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class PasarelaCodec extends Pasarela
{
	/**
	 * Hides the empty-valued constant in Pasarela, so every path built here ends in _GZIP, e.g.
	 * servidor "host" gives applicationProtocolo + "host/rest/action/gfk/favoritos_GZIP".
	 */
	private static final String gzip = "_GZIP";
	private static final long serialVersionUID = 33013101768862857L;
	
	
	public PasarelaCodec(Context context)
	{
		super(context);
		
	}
	/**
	 * Lista los favoritos contra el GFK
	 * 
	 */
	
	public InputStream listadoFavoritos(String pId, String servidor, List <Favoritos> favoritos, int ider, int idPublicador, int requiereVuelta, String version, String idDisp, String dispositivo) throws IOException, SocketException
	{
		
		url = new URL (EnquestSurvey.applicationProtocolo+servidor+"/rest/action/gfk/favoritos"+gzip);
	
		// Values go in unescaped inside single-quoted attributes; timestamp and hash are always
		// sent empty.
		envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>" +
				"<sinc p_id='" + pId +"' timestamp='' hash='' ider='" + ider + "' idpuber='" + idPublicador + "' requiereVueltaBoolean='" + requiereVuelta + "' version='" + version + "' iddisp='" + idDisp + "' dispositivo='" + dispositivo + "'>");
		if (favoritos!=null)
			for (Iterator <Favoritos> iterador = favoritos.iterator();iterador.hasNext();)
			{
				Favoritos fav = iterador.next();
				// Sets the alias on the caller's own Favoritos object, because reemplazarCaracter
				// calls contains on it and would fail on null.
				if (fav.getAlias()==null) fav.setAlias("");
				envio.append("<item gfk_id='" + fav.getGfk_id() + "' estado='" + fav.getEstado() +"' timestamp='" + fav.getTimestamp() + "' alias=\"" + reemplazarCaracter(fav.getAlias()) + "\"/>");
			}
		envio.append("</sinc>");
		// The length counts chars; enviar writes them with writeBytes, one byte per char, so it
		// matches the bytes sent.
		conection_put(envio.length());
		enviar();
		// conection_put leaves conn null when opening the connection fails.
		if (conn == null){
			return null;
		}else{
			return getReturn(conn.getInputStream());
		}
		
		
	}
	/**
	 * Keeps an alias legal inside its double-quoted attribute: Tom & "Jo" becomes Tom   'Jo', with
	 * the ampersand turned into a space.
	 */
	private String reemplazarCaracter(String cadena)
	{
		if (cadena.contains("\"")) cadena = cadena.replace("\"", "'");
		
		if (cadena.contains("&")) cadena = cadena.replace("&", " ");
		
		return cadena;
	}
	
	/**
	 * Lista las búsquedas contra el GFK
	 *  
	 */	
	public InputStream listadoBusquedas(String timestamp, String pId, int ider, String servidor, int requiereVuelta, String version, String idDisp, String dispositivo) throws IOException
	{
		// Unlike the other methods here, an IOException ends in a null return and is not passed to
		// the caller.
		try
		{
			url = new URL (EnquestSurvey.applicationProtocolo+servidor+"/rest/action/gfk/sincronizar_busquedas"+gzip);
		
			envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>" +
					"<sincBD timestamp='" + timestamp + "' p_id='" + pId +"' ider='" + ider + "' requiereVueltaBoolean='" + requiereVuelta + "' version='" + version + "' iddisp='" + idDisp + "' dispositivo='" + dispositivo + "'></sincBD>");

			conection_put(envio.length());
			enviar();
			if (conn == null)
			{
				return null;
			}
			else
			{
				return getReturn(conn.getInputStream());
			}
		} catch (IOException e)
		{
			// a failed request returns null
		}
		
		return null;
	}
	
	
	
	
	/**
	 * Descarga todas las búsquedas contra el GFK
	 * @param idEncuesta
	 * @param idPubEncuesta
	 * @param servidor
	 * @return
	 */
	
	public InputStream downloadBusquedas(String idEncuesta, String idPubEncuesta, String servidor) throws IOException, SocketException
	{
		

		url = new URL (EnquestSurvey.applicationProtocolo+servidor+"/rest/action/gfk/busquedas"+gzip);
	
		envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>" +
				"<publicacion>" +
				"<id_encuesta>"+idEncuesta+"</id_encuesta>" +
				"<id_pubencuesta>"+idPubEncuesta+"</id_pubencuesta>" +
				"</publicacion>");
		conection_put(envio.length());

		enviar();
		if (conn != null){
			return getReturn(conn.getInputStream());
		}
				
		return null;
	}
	
	
	/**
	 * Descarga todas las búsquedas contra el GFK para una provincia concreta
	 * @param idEncuesta
	 * @param idPubEncuesta
	 * @param nombre
	 * @param servidor
	 * @return
	 */
	
	public InputStream downloadBusquedasProvincia(String idEncuesta, String idPubEncuesta, String nombre, String servidor) throws IOException, SocketException
	{
		

		// Uses the same endpoint as downloadBusquedas; the only difference is the added nombre
		// element, which narrows the result.
		url = new URL (EnquestSurvey.applicationProtocolo+servidor+"/rest/action/gfk/busquedas"+gzip);
	
		envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>" +
				"<publicacion>" +
				"<id_encuesta>"+idEncuesta+"</id_encuesta>" +
				"<id_pubencuesta>"+idPubEncuesta+"</id_pubencuesta>" +
				"<nombre>"+nombre+"</nombre>" +
				"</publicacion>");
		Log.d("downloadBusquedasProv", url.toString()+"\n"+envio.toString());
		conection_put(envio.length());
		enviar();
		if (conn != null){
			return getReturn(conn.getInputStream());
		}
				
		return null;
	}
	

	

}
