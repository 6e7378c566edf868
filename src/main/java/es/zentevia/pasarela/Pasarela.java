package es.zentevia.pasarela;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.enquestaudit.R;
import es.zentevia.recuperacion.LogWriting;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds XML request bodies, sends them with PUT to REST endpoints formed from
 * EnquestSurvey.applicationProtocolo and the server name, and returns the raw response stream. The
 * builders here return null instead of throwing when the request fails.
 */
public class Pasarela implements Serializable{

	private static final long serialVersionUID = 4922959511430878461L;
	protected String tag = Pasarela.class.getName();
	protected URL url = null;
	/**
	 * Builders append to this buffer and nothing in the class empties it, so one instance carries
	 * one request; a second builder call on the same instance sends both bodies back to back.
	 */
	protected StringBuilder envio = new StringBuilder();
	protected HttpURLConnection conn = null;
	protected HttpsURLConnection connHttps = null;
	protected LogWriting lw = new LogWriting();
	private static final String gzip = "";
	private SSLContext sslContext;
	

	
	public Pasarela (Context context)
	{
		// Replaces the LogWriting made by the field initializer with one tied to the given
		// context.
		lw = new LogWriting(context);
		if(EnquestSurvey.applicationProtocolo.equalsIgnoreCase("https://")){
		}
		
	}
	
	/**
	 * Releases the request data and closes the open connection
	 * @throws IOException
	 */
	public void desconectar() throws IOException
	{
		
		// After this, envio is null, so no builder on this instance can append to it again.
		url = null;
		envio = null;
		// The connection closed is chosen by applicationProtocolo at the time of this call, the
		// same test makePut uses to choose which one to open.
		if(EnquestSurvey.applicationProtocolo.equalsIgnoreCase("https://")){
			if (connHttps != null){
				connHttps.disconnect();
			}
		}else{
			if (conn != null)
				conn.disconnect();
		}
		
	}
	
	/**
	 * Sends envio to url with PUT over the connection type picked by applicationProtocolo. Returns
	 * null when the connection could not be opened or anything throws, after logging it.
	 */
	public InputStream makePut()
	{
		InputStream inputStream = null;
		try
		{
			if(EnquestSurvey.applicationProtocolo.equalsIgnoreCase("https://")){
				// Content-Length is the char count of envio; that equals the bytes written because
				// writeBytes emits one byte per char.
				conection_put_secure(envio.length());
				enviar_secure();
				// conection_put_secure sets connHttps to null when openConnection fails, which
				// ends up here.
				if (connHttps == null)
				{
					return null;
				}
				else
				{
					inputStream = getReturn(connHttps.getInputStream());
				}
			}else {
				conection_put(envio.length());
				enviar();
				if (conn == null)
				{
					return null;
				}
				else
				{
					inputStream = getReturn(conn.getInputStream());
				}
			}
			
			return inputStream;
		} catch (IOException e)
		{
			lw.writeExceptionLog(tag+" registrarDispositivo ",e);
		} catch (Exception e)
		{
			lw.writeExceptionLog(tag+" registrarDispositivo ",e);
		}
		
		return null;
	}
	
	
	/**
	 * Registers the device and its users on the server
	 * @param pUsuario phone person who owns it.
	 * @param pUsuarioRemoto phone user who is bringing it and to whom the data will be transmitted
	 * @param identificador device's unique identifier
	 * @param pIdNotificaciones device's push notification registration ID
	 * @param pTipoDispositivo the type of device
	 * @param servidor url which to connect
	 * @param tipo_usuario the user's type
	 * @return server response stream, or null on failure
	 */
	public InputStream registrarDispositivo(String pUsuario, String pUsuarioRemoto, String identificador, String pIdNotificaciones, String pTipoDispositivo, String servidor, String tipo_usuario)
	{
		try
		{
			url = new URL(EnquestSurvey.applicationProtocolo +servidor+"/rest/action/registrar_dispositivo");
						
			// Arguments go in XML-escaped; a null one is written as the word null, e.g.
			// <usuarioremoto>null</usuarioremoto>.
			envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>" +
						"<dispositivo>"+
						"<usuario>"+Pasarela_Identificacion.escapeXml(pUsuario)+"</usuario>"+
						"<usuarioremoto>"+Pasarela_Identificacion.escapeXml(pUsuarioRemoto)+"</usuarioremoto>"+
						"<identificador>"+Pasarela_Identificacion.escapeXml(identificador)+"</identificador>"+
						"<idNotificaciones>"+Pasarela_Identificacion.escapeXml(pIdNotificaciones)+"</idNotificaciones>"+
						"<tipoDispositivo>"+Pasarela_Identificacion.escapeXml(pTipoDispositivo)+"</tipoDispositivo>"+
						"<tipo_usuario>"+Pasarela_Identificacion.escapeXml(tipo_usuario)+"</tipo_usuario>"+
						"</dispositivo>");
			lw.writeStringLog(tag,"registrarDispositivo "+url.toString()+" "+envio.toString());

			return makePut();

		} catch (IOException e)
		{
			lw.writeExceptionLog(tag+" registrarDispositivo ", e);
			} catch (Exception e)
		{
			lw.writeExceptionLog(tag+" registrarDispositivo ", e);
		}
		
		return null;
	}
	/**
	 * Requests the user's messages from the server
	 * @param pUsuario phone's unique id
	 * @param timestamp the last sync timestamp
	 * @param servidor url which to connect
	 * @param tipo_usuario the user's type
	 * @return server response stream, or null on failure
	 */
	public InputStream downloadMensajes(String pUsuario, String timestamp, String servidor, String tipo_usuario)
	{

		try
		{
			url = new URL(EnquestSurvey.applicationProtocolo +servidor+"/rest/action/obtener_mensajes");

			envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>" +
					"<peticion>"+
					"<usuario>"+pUsuario+"</usuario>"+
					"<timestamp>"+timestamp+"</timestamp>"+
					"<tipo_usuario>"+tipo_usuario+"</tipo_usuario>"+
					"</peticion>");
			lw.writeStringLog(tag, "downloadMensajes "+ url.toString()+" "+envio.toString());
			return makePut();

		} catch (IOException e)
		{
			lw.writeExceptionLog(tag+" downloadMensajes ", e);
			} catch (Exception e)
		{
			lw.writeExceptionLog(tag+" downloadMensajes ", e);
		}
		
		return null;
	}
	/**
	 * Requests the search iterations from the server
	 * @param idUsuario user id
	 * @param idNodo user's node
	 * @param timestamp the last sync timestamp, omitted when null
	 * @param iteracion the iteration, omitted when null
	 * @param servidor url which to connect
	 * @return server response stream, or null on failure
	 */
	public InputStream downloadIteracionesBusqueda(Long idUsuario, int idNodo, String timestamp, String iteracion, String servidor) throws IOException
	{
		String filtroIteracion = "";
		String filtroTimeStamp = "";
		
		try
		{
			url = new URL(EnquestSurvey.applicationProtocolo +servidor+"/rest/action/descarga_busqueda");
			// Each optional element is left out entirely when its value is null, so with both null
			// and idNodo 7 the body ends <id_nodo>7</id_nodo></download_busqueda>.
			if(timestamp != null){
				filtroTimeStamp = "<timestamp>"+timestamp+"</timestamp>";
			}
			if(iteracion != null){
				filtroIteracion = "<iteracion>"+iteracion+"</iteracion>";
			}

			envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>" +
					"<download_busqueda>"+
					"<id_usuario>"+idUsuario+"</id_usuario>"+
					"<id_nodo>"+idNodo+"</id_nodo>"+
					filtroTimeStamp+
					filtroIteracion+
					"</download_busqueda>");
			lw.writeStringLog(tag, "downloadIteracionesBusqueda "+ url.toString()+" "+envio.toString());
			return makePut();
		} catch (IOException e)
		{
			lw.writeExceptionLog(tag+" downloadIteracionesBusqueda ", e);
		} 
		return null;
	}
	/**
	 * Get communities participant's information
	 * @param servidor url which to connect
	 * @param idUsuario person's unique id
	 * @param tipoUsuario person's profile
	 * @param idEncuesta survey's unique id
	 * @param idPlanificacion the phases' unique id
	 * @return server response stream, or null on failure
	 */
	public InputStream downloadUsuariosComunidad(String servidor, String idUsuario, String tipoUsuario, String idEncuesta, String idPlanificacion) 
	{
		
		try
		{
			url = new URL(EnquestSurvey.applicationProtocolo +servidor+"/rest/action/descargas_Usuarios_Entrevista");

			envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>" +
					"<infoentrevista>"+
					"<id_usuario>"+idUsuario+"</id_usuario>"+
					"<tipo_usuario>"+tipoUsuario+"</tipo_usuario>"+
					"<id_encuesta>"+idEncuesta+"</id_encuesta>"+
					"<id_planificacion>"+idPlanificacion+"</id_planificacion>"+
					"</infoentrevista>");
			lw.writeStringLog(tag, "downloadUsuarioComunidad "+ url.toString()+" "+envio.toString());
			Log.d(tag, "downloadUsuarioComunidad "+ url.toString()+" "+envio.toString());
			return makePut();

		} catch (IOException e)
		{
			lw.writeExceptionLog(tag+" downloadUsuarioComunidad ", e);
			} catch (Exception e)
		{
			lw.writeExceptionLog(tag+" downloadUsuarioComunidad ", e);
		}
		
		return null;
	}
	/**
	 * Sends the upload data to the server
	 * @param envio data which to send
	 * @param servidor url which to connect
	 * @return server response stream, or null on failure
	 */
	public InputStream upload(StringBuilder envio, String servidor) throws IOException
	{
		// Unlike the other builders, a malformed url throws out of this method instead of
		// returning null.
		url = new URL(EnquestSurvey.applicationProtocolo +servidor+"/rest/action/uploadphone_SMF");
		// The caller's builder replaces envio rather than being appended to it, so that object is
		// what gets sent and anything already in the old buffer is not.
		this.envio = envio;
		lw.writeStringLog(tag, "upload "+ url.toString()+" "+this.envio.toString());

		return makePut();
	}
	/**
	 * Check connection
	 * @param host host which to connect
	 * @return server response stream, or null on failure
	 */
	public InputStream ping(String host)
	{

		try {
			//Comprobamos la existencia del servicio
			url =  new URL("http://"+host+"/seam/resource/rest/action/ping");
			conection_get();
			if (conn != null){
				return getReturn(conn.getInputStream());
			}
		}catch (IOException e){
		}
		return null;

	}

	/**
	 * Sends a message to the given address
	 * @param direccion url which to connect
	 * @param mensaje data which to send
	 * @return server response stream, or null on failure
	 */
	protected InputStream envio(String direccion, String mensaje)
	{
		
		try
		{		
			// direccion is the full URL; applicationProtocolo is not prepended here.
			url = new URL(direccion);
			
			envio.append(mensaje);
			lw.writeStringLog(tag, "envio "+url.toString()+" "+envio.toString());

			return makePut();
		} catch (IOException e)
		{
			e.printStackTrace();
			lw.writeExceptionLog(tag+" envio", e);
		}
		
		return null;
	}
		
	/**
	 * Fetches direccion with GET and only logs the body, with line breaks dropped by readLine. The
	 * connection is a local one; it is closed in the finally block, not by desconectar.
	 */
	public void envio_get(String direccion){
		HttpURLConnection conn = null;
		BufferedReader in = null;
		try {
		    // StrictMode exists from API 9; permitAll lets network I/O run on the calling thread,
		    // the main one included, without NetworkOnMainThreadException. The policy stays on
		    // that thread after this method returns.
		    if (android.os.Build.VERSION.SDK_INT > 9) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		    }

		    String inputLine;
		    URL myFileUrl = new URL (direccion);
		    conn = (HttpURLConnection) myFileUrl.openConnection();
		    conn.setRequestMethod("GET");

		    in = new BufferedReader(
		    new InputStreamReader(conn.getInputStream()));
		    StringBuffer sb = new StringBuffer();

		    while ((inputLine = in.readLine()) != null) {
		      sb.append(inputLine);
		    }

		    in.close();

		    String salida = sb.toString();

		    Log.d(tag, salida);

		    } catch (MalformedURLException e) {
		    lw.writeExceptionLog(tag, e);
		    } catch (IOException e) {
		    lw.writeExceptionLog(tag, e);
		    } finally {
		    if (in != null) {
		      try {
		        in.close();
		      } catch (IOException e) {
		        lw.writeExceptionLog(tag, e);
		      }
		    }
		    if (conn != null) {
		      conn.disconnect();
		    }
		    }
	}
	
	/**
	 * Opens a PUT connection to the current url
	 * @param tamanno request body length
	 */
	protected void conection_put(int tamanno) throws IOException {
		
		try {
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			// 60 s to establish the connection. No read timeout is set, so HttpURLConnection's
			// default of 0 lets a server that accepts but never replies block getInputStream.
			conn.setConnectTimeout(60000);
			conn.setAllowUserInteraction(false);
			conn.setRequestMethod("PUT");
			conn.setRequestProperty("Content-Type", "text/xml");
			conn.setRequestProperty("Content-Length", "" + tamanno);
			
		} catch (IOException e) {
			lw.writeExceptionLog(tag+" conection_put ", e);
			// The IOException is logged and conn set to null; callers test conn for null rather
			// than catching.
			conn = null;
		}
		
	}
	
	protected void conection_put_secure(int tamanno) throws IOException {
		
		try {
			
			// Requires an https url, since the cast fails for any other scheme.
			connHttps = (HttpsURLConnection) url.openConnection();
			connHttps.setDoOutput(true);
			connHttps.setConnectTimeout(60000);
			connHttps.setAllowUserInteraction(false);
			connHttps.setRequestMethod("PUT");
			connHttps.setRequestProperty("Content-Type", "text/xml");
			connHttps.setRequestProperty("Content-Length", "" + tamanno);
			
		} catch (IOException e) {
			lw.writeExceptionLog(tag+" conection_put ", e);
			connHttps = null;
		}
		
	}
		
	/**
	 * Opens a GET connection to the current url
	 */
	protected void conection_get() {
		
		try {
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(false);
			// 3 s to connect, so ping gives up quickly on an unreachable host.
			conn.setConnectTimeout(3000);
			conn.setAllowUserInteraction(false);
			conn.setRequestMethod("GET");
			
		} catch (IOException e) {
			conn = null;
		}
		
	}
	
	/**
	 * Writes the request body to the connection
	 */
	protected void enviar() {
		try {
			DataOutputStream outputStream;			
			
		    // Same thread policy change as in envio_get; it lets this write run on whichever
		    // thread calls it.
		    if (android.os.Build.VERSION.SDK_INT > 9) {
			      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			      StrictMode.setThreadPolicy(policy);
			}
		    if(conn==null){
		    	Log.d(tag,"Conn == null");
		    }
			outputStream = new DataOutputStream(conn.getOutputStream());

			// writeBytes keeps only the low 8 bits of each char: ñ (U+00F1) goes out as the byte
			// 0xF1, matching the ISO-8859-1 declared in the bodies, while chars above U+00FF lose
			// their high byte.
			outputStream.writeBytes(envio.toString());
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			lw.writeExceptionLog(tag+" enviar ", e);
			e.printStackTrace();
		}	
		
	}
	
	protected void enviar_secure() {
		try {
			DataOutputStream outputStream;			
			
		    if (android.os.Build.VERSION.SDK_INT > 9) {
			      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			      StrictMode.setThreadPolicy(policy);
			}
		    if(connHttps==null){
		    	Log.d(tag,"Conn == null");
		    }
		    outputStream = new DataOutputStream(connHttps.getOutputStream());

			outputStream.writeBytes(envio.toString());
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			lw.writeExceptionLog(tag+" enviar ", e);
			e.printStackTrace();
		}	
		
	}
	
	/**
	 * Hook for subclasses to wrap the response stream; returns it unchanged
	 * @param inputStream response stream
	 * @return the response stream
	 */
	protected InputStream getReturn(InputStream inputStream) throws IOException {
		return inputStream;
	}
	
	
	/**
	 * Installs, process-wide, a default SSL socket factory that trusts only the CA in the asset
	 * enquest4uves.crt. It applies to every HttpsURLConnection created afterwards that sets no
	 * factory of its own. On any failure the stack trace is printed and the previous default
	 * stays.
	 */
	public static void allowMySSL() {
		
		CertificateFactory cf;
		try {
			cf = CertificateFactory.getInstance("X.509");
			InputStream caInput;
			caInput = EnquestSurvey.applicationContext.getResources().getAssets().open("enquest4uves.crt");
			
			Certificate ca;
			try {
			    ca = cf.generateCertificate(caInput);
			} finally {
			    caInput.close();
			}
			 
			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore;
			keyStore = KeyStore.getInstance(keyStoreType);
			// load(null, null) initialises an empty in-memory keystore; setCertificateEntry throws
			// KeyStoreException on a keystore that was never loaded.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			 
			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf;
			tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);
			 
			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			
		
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		}

	
	}
	/**
	 * Builds sslContext from the asset survey.crt, then makes one HTTPS GET to the root of
	 * R.string.Servidor with it and logs the whole reply, blocking on the network while it does.
	 */
	private void trustCertificate(){
		
		CertificateFactory cf;
		try {
			cf = CertificateFactory.getInstance("X.509");
			InputStream caInput; 
			caInput = EnquestSurvey.applicationContext.getResources().getAssets().open("survey.crt");
			
			Certificate ca;
			try {
			    ca = cf.generateCertificate(caInput);
			    Log.i(tag, "ca=" + ((X509Certificate) ca).getSubjectDN());
			} finally {
			    try {
					caInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			 
			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore;
			keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			 
			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf;
			tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);
			//Create an SSLContext that uses our TrustManager
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), null);
			
			
			//Prueba
			URL url;
			InputStream inputStream = null;
			url = new URL("https://" + EnquestSurvey.applicationContext.getString(R.string.Servidor));
			HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
			httpsUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
			httpsUrlConnection.setHostnameVerifier(hostnameVerifier);

			// getInputStream performs the connect and TLS handshake, so a rejected certificate
			// surfaces here as an IOException.
			inputStream = httpsUrlConnection.getInputStream();
			
			Log.i(tag, "TrustCertified " + convertinputStreamToString(inputStream));
			
		} catch (CertificateException e) {
			Log.i(tag, e.toString());
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.i(tag, e.toString());
			e.printStackTrace();
		} catch (KeyStoreException e) {
			Log.i(tag, e.toString());
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			Log.i(tag, e.toString());

			e.printStackTrace();
		} catch (IOException e) {
			Log.i(tag, e.toString());

			e.printStackTrace();
		} catch (KeyManagementException e) {
			Log.i(tag, e.toString());

			e.printStackTrace();
		}
		
	}
	/**
	 * Looks up the default verifier on every call, so a later
	 * HttpsURLConnection.setDefaultHostnameVerifier also applies here.
	 */
	HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
	
	/**
	 * Reads the stream as UTF-8 and ends every line, the last one included, with \n; e.g. "a\r\nb"
	 * gives "a\nb\n". null gives "". An IOException during reading is logged and passed on.
	 */
	public String convertinputStreamToString(InputStream ists) throws IOException {
		if (ists != null) {
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				BufferedReader r1 = new BufferedReader(new InputStreamReader(ists, "UTF-8"));
				while ((line = r1.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} catch (IOException e) {
				Log.i("convertinputStream" , e.toString());
				throw e;
			}
			return sb.toString();
		} else {
			return "";
		}
	}


}
