/*
 * Downloads and reads the survey level XML files. parser_p_niveles_estructura posts a request to
 * the server, saves the reply, and reads each "nivel" element. For each one it fetches the file at
 * its url, saved under its nom_xml name. parser_p_niveles_estructura_borrado reads that same saved
 * file again to delete every listed file and then itself. The states flow works in parallel:
 * download_p_niveles_estados saves the state XML, parser_p_niveles_estados turns its "estadoitem"
 * elements into a map, and borrado_p_niveles_estados removes the file. isInsideFolder limits every
 * nom_xml to the storage folder.
 */
package es.zentevia.pasarela;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.util.Log;

import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.estructura.P_Niveles_Estado;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.Utilidades;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Parser_P_Niveles_Estructura {

	final protected static String tag = Parser_P_Niveles_Estructura.class.getName();
	/**
	 * Shared logger for the exceptions the public methods catch. It is built from the
	 * application's global context, not the context passed to each method.
	 */
	protected LogWriting logWriter = new LogWriting(EnquestSurvey.applicationContext);

	public Parser_P_Niveles_Estructura()	{
		super();
	}

	/**
	 * Returns the nom_xml of the first "nivel" element, or null. It stays null when there are no
	 * elements or the first one is skipped, even if later elements download.
	 */
	public String parser_p_niveles_estructura(final Context context, final int id_encuesta, final int id_pubencuesta, final String host, final Long id_usuario, final String tipo_usuario, final String p_id, final String version, final String iddisp, final String dispositivo) throws ParserConfigurationException, SAXException	{
		
		String path_xml = null;		
		
		try {

			Log.d(tag, "parser_p_niveles_estructura");
			
			
			Utilidades utilidades = new Utilidades();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		    DocumentBuilder builder = dbf.newDocumentBuilder();
			
			final InputStream inputStream = download(context, id_encuesta, id_pubencuesta, host, id_usuario, tipo_usuario, p_id, version, iddisp, dispositivo);
		    
			// The saved reply is named from both ids, for example 12 and 3 give
			// "12_3niv_estructura". The returned string is then opened as a file path.
			final String downloaded_xml = utilidades.DownloadFromInputStream(context, inputStream, id_encuesta+"_"+id_pubencuesta+"niv_estructura", "xml");

			// Chosen once, before the loop, so every nom_xml is checked against the same folder.
			final File storageDIR = getStorageDir(context);
		    
			Document xml_doc;			

			File file = new File(downloaded_xml);
			xml_doc = builder.parse(file);

			Element rootElement = xml_doc.getDocumentElement();

			if (rootElement != null)	{

				NodeList nodes = rootElement.getElementsByTagName("nivel");

				int nivel_nodes_tam = nodes.getLength();				

				path_xml = null;
				
				for (int i = 0; i < nivel_nodes_tam; i++) {

					Node niveldata = nodes.item(i);

					NamedNodeMap data = niveldata.getAttributes();
					
					String url = null;
					if (data.getNamedItem("url")!=null)	{
						url = data.getNamedItem("url").getNodeValue();										
					}			
					String nom_xml = null;
					if (data.getNamedItem("nom_xml")!=null)	{
						nom_xml = data.getNamedItem("nom_xml").getNodeValue();										
					}					
											
					// An element is used only when it has both attributes and its name resolves
					// inside the storage folder. Anything else is skipped without stopping the
					// loop.
					if ((nom_xml != null) && (url != null) && isInsideFolder(storageDIR, nom_xml))	{
						
						if (i == 0)	{
							path_xml = nom_xml;							
						}
						
						// Downloads happen one at a time, in document order, on the calling
						// thread.
						utilidades.DownloadFromUrl(context, url, nom_xml, "xml");
					
					}
										
				}

			} else	{

				Log.d("FORM", "NO COGE EL XML");

			}
			
		} catch (IllegalArgumentException iae) {

			// Caught here, IllegalArgumentException and IOException leave whatever path_xml was
			// already set as the result. XML parser and configuration errors propagate to the
			// caller.
			logWriter.writeExceptionLog(tag, iae);

		} catch (IOException ioe) {

			logWriter.writeExceptionLog(tag, ioe);

		}
		
		return path_xml;
		
	}
	
	/**
	 * file is the base name without ".xml" that the download step saved. Every nom_xml listed in
	 * it is deleted first, then the file itself.
	 */
	public void parser_p_niveles_estructura_borrado(final Context context, final String file)	throws ParserConfigurationException, SAXException {

		try {

			Log.d(tag, "parser_p_niveles_estructura");
			
			String state = Environment.getExternalStorageState();
			boolean mExternalStorageAvailable = false;
			boolean mExternalStorageWriteable = false;

			// Only a writable mount selects external storage. A read-only mount falls back to the
			// private "media" folder, like an unmounted card.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mExternalStorageAvailable = mExternalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				mExternalStorageAvailable = true;
				mExternalStorageWriteable = false;
			} else {
				mExternalStorageAvailable = mExternalStorageWriteable = false;
			}

			File fileDIR = null;
			if (mExternalStorageAvailable && mExternalStorageWriteable)  {
				LogWriting logWriter = new LogWriting(context);
				fileDIR = logWriter.getExternalStorage(context);
			} else {
				ContextWrapper cw = new ContextWrapper(context);
				fileDIR = cw.getDir("media", Context.MODE_PRIVATE);
			}

			String path = fileDIR.getAbsolutePath() + "/" + file + ".xml";

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document xml_doc;			

			File xml = new File(path);
			xml_doc = builder.parse(xml);

			Element rootElement = xml_doc.getDocumentElement();

			if (rootElement != null)	{
				
				Utilidades utilidades = new Utilidades();

				NodeList nodes = rootElement.getElementsByTagName("nivel");

				int nivel_nodes_tam = nodes.getLength();				

				for (int i = 0; i < nivel_nodes_tam; i++) {

					Node niveldata = nodes.item(i);

					NamedNodeMap data = niveldata.getAttributes();
					
					if (data.getNamedItem("url")!=null)	{
						data.getNamedItem("url").getNodeValue();										
					}
					String nom_xml = null;
					if (data.getNamedItem("nom_xml")!=null)	{
						nom_xml = data.getNamedItem("nom_xml").getNodeValue();										
					}

					// The same folder check as in the download step, so a crafted name cannot
					// delete outside fileDIR.
					if (nom_xml != null && isInsideFolder(fileDIR, nom_xml))
						utilidades.removeFile(context, nom_xml, "xml");
					
				}
				
				// The structure file is removed last, because the loop above needs to read it.
				utilidades.removeFile(context, file, "xml");						

			} else	{

				Log.d("FORM", "NO COGE EL XML");

			}
			
		} catch (IllegalArgumentException iae) {

			logWriter.writeExceptionLog(tag, iae);

		} catch (IOException ioe) {

			logWriter.writeExceptionLog(tag, ioe);

		}
		
	}

	/**
	 * Uses external storage whenever the card is mounted. Otherwise it uses the app's private
	 * "media" folder, which getDir creates when missing.
	 */
	private File getStorageDir(final Context context) throws IOException {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			LogWriting logWriter = new LogWriting(context);
			return logWriter.getExternalStorage(context);
		}
		ContextWrapper cw = new ContextWrapper(context);
		return cw.getDir("media", Context.MODE_PRIVATE);
	}

	/**
	 * Compares canonical paths, which resolve ".." and links. For example, with base /d/media,
	 * "lvl1" gives /d/media/lvl1.xml, which is accepted, and "../x" gives /d/x.xml, which is
	 * refused. The trailing separator also refuses a sibling such as /d/media2.
	 */
	private boolean isInsideFolder(final File base, final String name) throws IOException {
		final String basePath = base.getCanonicalPath();
		final String target = new File(base, name + ".xml").getCanonicalPath();
		if (target.startsWith(basePath + File.separator)) {
			return true;
		}
		Log.d(tag, "nom_xml fuera de la carpeta: " + name);
		return false;
	}

	private InputStream download(final Context context, final int id_encuesta, final int id_pubencuesta, final String host, final Long id_usuario, final String tipo_usuario, final String p_id, final String version, final String iddisp, final String dispositivo) throws IOException, SocketException	{
		
		final Pasarela pasarela = new Pasarela(context);
		// The request body is an ISO-8859-1 XML document whose element values are the arguments as
		// given, with no escaping.
		final InputStream recvStream1 = pasarela.envio(EnquestSurvey.applicationProtocolo+host+"/rest/action/busqueda_niveles", "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?><publicacion><id_encuesta>" + id_encuesta + "</id_encuesta><id_pubencuesta>" + id_pubencuesta + "</id_pubencuesta>" + "<id_usuario>" + id_usuario + "</id_usuario><tipo_usuario>" + tipo_usuario + "</tipo_usuario><p_id>" + p_id + "</p_id><version>"+ version +"</version><iddisp>" + iddisp + "</iddisp><dispositivo>" + dispositivo + "</dispositivo></publicacion>");
				
		return recvStream1;
		
	}

	/**
	 * Keys each state by its val attribute, so a later item with the same val replaces the earlier
	 * one. Each missing attribute simply leaves that setter uncalled.
	 */
	public HashMap<String, P_Niveles_Estado> parser_p_niveles_estados(final Context context, final String file)	throws ParserConfigurationException, SAXException {
		
		HashMap<String, P_Niveles_Estado> p_estados = new HashMap<String, P_Niveles_Estado>();

		try {

			Log.d(tag, "parser_p_niveles_estructura");
			
			String state = Environment.getExternalStorageState();
			boolean mExternalStorageAvailable = false;
			boolean mExternalStorageWriteable = false;

			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mExternalStorageAvailable = mExternalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				mExternalStorageAvailable = true;
				mExternalStorageWriteable = false;
			} else {
				mExternalStorageAvailable = mExternalStorageWriteable = false;
			}

			File fileDIR = null;
			if (mExternalStorageAvailable && mExternalStorageWriteable)  {
				LogWriting logWriter = new LogWriting(context);
				fileDIR = logWriter.getExternalStorage(context);
			} else {
				ContextWrapper cw = new ContextWrapper(context);
				fileDIR = cw.getDir("media", Context.MODE_PRIVATE);
			}

			String path = fileDIR.getAbsolutePath() + "/" + file + ".xml";

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document xml_doc;			

			File xml = new File(path);
			xml_doc = builder.parse(xml);

			Element rootElement = xml_doc.getDocumentElement();

			if (rootElement != null)	{
				
				Utilidades utilidades = new Utilidades();

				NodeList nodes = rootElement.getElementsByTagName("estadoitem");

				int nivel_nodes_tam = nodes.getLength();				

				for (int i = 0; i < nivel_nodes_tam; i++) {

					Node niveldata = nodes.item(i);

					NamedNodeMap data = niveldata.getAttributes();
					
					final P_Niveles_Estado pne = new P_Niveles_Estado();
					
					if (data.getNamedItem("estado")!=null)	{
						// A non-numeric estado makes parseInt throw NumberFormatException. That is
						// an IllegalArgumentException, so the catch below discards every state
						// read so far.
						pne.setEstado(	Integer.parseInt(	data.getNamedItem("estado").getNodeValue()			)		);										
					}	
					
					if (data.getNamedItem("time")!=null)	{
						pne.setTime(	data.getNamedItem("time").getNodeValue()				);										
					}	

					if (data.getNamedItem("val")!=null)	{
						pne.setVal(	data.getNamedItem("val").getNodeValue()					);										
					}
					
					if (data.getNamedItem("idunico")!=null)	{
						pne.setIdunico(	data.getNamedItem("idunico").getNodeValue()					);										
					}	
					
					p_estados.put(pne.getVal(), pne);
					
				}

			} else	{

				Log.d("FORM", "NO COGE EL XML");

			}
			
		} catch (IllegalArgumentException iae) {

			logWriter.writeExceptionLog(tag, iae);
			// On failure the caller gets an empty map rather than null or a partial one.
			p_estados = new HashMap<String, P_Niveles_Estado>();

		} catch (IOException ioe) {

			logWriter.writeExceptionLog(tag, ioe);
			p_estados = new HashMap<String, P_Niveles_Estado>();

		}
		
		return p_estados;
		
	}	

	/**
	 * Returns the saved file's path, or "" when the server returns no stream or a caught exception
	 * occurs.
	 */
	public String download_p_niveles_estados(final Context context, final String id_encuesta, final String id_pubencuesta, final String host)	{

		String path = "";
		
		try {

			Log.d(tag, "download_p_niveles_estados");

			Utilidades utilidades = new Utilidades();

			final InputStream inputStream = download_estados(context, id_encuesta, id_pubencuesta, host);

			if (inputStream!=null)	{
								
				path = utilidades.DownloadFromInputStream(context, inputStream, id_encuesta+"_"+id_pubencuesta+"niv_estados", "xml");
								
			}

		} catch (IllegalArgumentException iae) {

			logWriter.writeExceptionLog(tag, iae);

		} catch (IOException ioe) {

			logWriter.writeExceptionLog(tag, ioe);

		}
		
		return path;
		
	}

	/**
	 * path is passed to removeFile as a name with "xml" as the type, the same pair used when the
	 * file was saved. The result string comes back unchanged.
	 */
	public String borrado_p_niveles_estados(final Context context, final String path)	{

		final Utilidades utilidades = new Utilidades();
		
		final String res = utilidades.removeFile(context, path, "xml");							
			
		return res;
		
	}

	private InputStream download_estados(final Context context, final String id_encuesta, final String id_pubencuesta, final String host)throws IOException, SocketException {

		final Pasarela pasarela = new Pasarela(context);
		// This endpoint differs from the structure request; its body carries only the two ids.
		final InputStream recvStream1 = pasarela.envio(EnquestSurvey.applicationProtocolo+host+"/rest/action/busqueda_niveles_estados_GZIP", "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?><publicacion><id_encuesta>" + id_encuesta + "</id_encuesta><id_pubencuesta>" + id_pubencuesta + "</id_pubencuesta></publicacion>");
				
		return recvStream1;
		
	}
		
}
