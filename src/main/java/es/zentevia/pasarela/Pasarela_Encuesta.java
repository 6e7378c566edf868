/*
 * Fetches survey data from a server through Pasarela and turns the XML replies into app objects:
 * project lists, the inbox of published surveys with their quotas and pre-samplings, and a full
 * survey form with its rules, media and fields. Each public parser sends a request through its own
 * Pasarela instance to a path made of EnquestSurvey.applicationProtocolo, the given server url and
 * a REST action. It then reads the reply with either an XmlPullParser or a DOM tree.
 * parser_download calls parser_iteraciones_busqueda and then parser_busqueda once per page for
 * each busqueda field, and ends each regular field with the overridable setAddFuncionesField hook.
 * Most failures are absorbed rather than thrown: list and survey parsers give null and the page
 * counter gives 0, so callers must check for those values.
 */
package es.zentevia.pasarela;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import es.zentevia.cuotas.Cuota;
import es.zentevia.cuotas.ReglaCuota;
import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.estructura.Busqueda;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.InfoPub;
import es.zentevia.estructura.Proyecto;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.premuestreo.OpcionPremuestreo;
import es.zentevia.premuestreo.Premuestreo;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Keeps no parse state between calls; every method builds its own Pasarela, parser and result
 * objects, so the only state the methods share is the Context and the LogWriting built from it in
 * the constructor.
 */
public class Pasarela_Encuesta implements Serializable {
	private static final long serialVersionUID = -7917116741869338903L;
	/**
	 * Log tag; it holds the fully qualified name of Pasarela_Identificacion, so log lines from
	 * this class appear under that name.
	 */
	private final static String tag = Pasarela_Identificacion.class.getName();
 	/**
 	 * Needed by every Pasarela created here and by bandeja_entrada to read the configuracion
 	 * preferences.
 	 */
 	protected Context context;
	private final static String gzip = "";
 	/**
 	 * Exception log used only by parser_download's catch blocks; the autocomplete branch builds a
 	 * separate local LogWriting on the application context instead.
 	 */
 	protected LogWriting lw;
	
	/**
	 * Builds the LogWriting once from the same context, so exception logging in parser_download
	 * needs no further setup.
	 */
	public Pasarela_Encuesta(Context context){
		this.context = context;
		this.lw = new LogWriting(this.context);
	}
	/**
	 * Streams the project list with a pull parser: each proyecto start tag opens a new Proyecto,
	 * the codigo, descripcion, id, nombre and timestamp tags inside it fill that object, and the
	 * matching end tag appends it to the result. A child tag read before any proyecto start tag
	 * would dereference a null proy; that NullPointerException is caught as RuntimeException and
	 * the whole result becomes null. A well-formed reply with no proyecto elements returns an
	 * empty list.
	 */
	public List<Proyecto> parser_proyectos(Long id_proy, String url, String tipoUsuario, String pid, String version, String iddisp, String dispositivo) throws ParserConfigurationException, SAXException {
		
		Pasarela pasarela = new Pasarela(context);
		Proyecto proy = null;
		List<Proyecto> proys = null;
		
		try {
			proys = new ArrayList<Proyecto>();
			// The request is fully sent before parsing starts; id_proy travels as the id_usuario
			// element of the body built by downloadProyectos.
			InputStream in = downloadProyectos(id_proy, url, tipoUsuario, pid, version, iddisp, dispositivo);
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        XmlPullParser xpp = factory.newPullParser();
	        xpp.setInput(in, null);

	        // nextText consumes an element's text and leaves the parser on its end tag, so the
	        // next() at the bottom of the loop moves past that closing tag and it is never seen as
	        // a separate END_TAG event here.
	        int eventType = xpp.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {

	        	if (eventType == XmlPullParser.START_TAG) {
		        	if (xpp.getName().equalsIgnoreCase("proyecto")){
		        		proy = new Proyecto();
				    } else if (xpp.getName().equalsIgnoreCase("codigo")){
				    	proy.setCodigo(xpp.nextText());
				    } else if (xpp.getName().equalsIgnoreCase("descripcion")){
				    	proy.setDescripcion(xpp.nextText());
				    } else if (xpp.getName().equalsIgnoreCase("id")){
				    	// Integer.parseInt throws NumberFormatException on an empty or non-numeric
				    	// id; that is a subclass of IllegalArgumentException, so the second catch
				    	// handles it and the method returns null.
				    	proy.setIdproyR(Integer.parseInt(xpp.nextText()));
				    } else if (xpp.getName().equalsIgnoreCase("nombre")){
				    	proy.setNombre(xpp.nextText());
				    } else if (xpp.getName().equalsIgnoreCase("timestamp")){
				    	proy.setTimestamp(xpp.nextText());
				    }
		        } else if (eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase("proyecto")) { 
		        	proys.add(proy);
		        }
		        eventType = xpp.next();
	        }
			// Disconnects and closes the stream on success; the finally block calls desconectar
			// again on every path, including after a catch has already chosen null.
			pasarela.desconectar();
	        in.close();
	        
		} catch (XmlPullParserException e) {
	    	// Every catch logs and returns null, so a caller cannot tell a network failure from
	    	// malformed XML or a bad number.
	    	Log.d("parser_proyectos","XmlPullParserException " + e.toString());
			return null;
		} catch (IllegalArgumentException e) {
			Log.d("parser_proyectos","IllegalArgumentException "+e.toString());
			return null;
        } catch (IOException e) {
        	Log.d("parser_proyectos","IOException "+e.toString());
        	return null;
		} catch (RuntimeException e){
        	Log.d("parser_proyectos","RuntimeException "+e.toString());
        	return null;
        
		} finally {
        	// Make sure the connection is closed in every situation
			try {
				pasarela.desconectar();
	        } catch (IOException e) {
	        	Log.d("parser_proyectos","IOException "+e.toString());
				// A return inside finally replaces any earlier result: if this second desconectar
				// throws, the method returns null even after a successful parse.
				return null;
	        }
		}
	        
		return proys;
	}
	
	/**
	 * Builds the encuestador request body by string concatenation, declared as ISO-8859-1, and
	 * posts it to the proyectos_SMF action; a null argument appears as the text null inside its
	 * element, e.g. a null pid gives <p_id>null</p_id>.
	 */
	private InputStream downloadProyectos(Long id_usuario, String url, String tipoUsuario, String pid, String version, String iddisp, String dispositivo) throws IOException {

		Pasarela pasarela = new Pasarela(context);
		
		String postParv = "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>"
				+ "<encuestador>"
				+ "<id_usuario>"+id_usuario+"</id_usuario>"
				+ "<tipo_usuario>"+tipoUsuario+"</tipo_usuario>"
				+ "<p_id>"+pid+"</p_id>"
				+ "<version>"+version+"</version>"
				+ "<iddisp>"+iddisp+"</iddisp>"
				+ "<dispositivo>"+dispositivo+"</dispositivo>"
				+ "</encuestador>";

		// The URL is the protocol prefix from EnquestSurvey, then the caller's url, then the REST
		// path; a prefix P and url host:8080 give P followed by
		// host:8080/rest/action/proyectos_SMF.
		InputStream in = pasarela.envio(EnquestSurvey.applicationProtocolo +url+"/rest/action/proyectos_SMF", postParv);

		return in;
	}
	
	/**
	 * Builds a DOM tree from the inbox reply and turns each lista_encuestas element found anywhere
	 * under the root into one InfoPub, in document order. Only direct children of that element are
	 * examined, matched by name ignoring case; unknown children and whitespace text nodes fall
	 * through every branch. ParserConfigurationException and SAXException from the parse are not
	 * caught and reach the caller, while a bad number or an IOException yields null.
	 */
	public List<InfoPub> parser_bandeja_entrada(Long id_usuario, String url, int id_proyecto, String tipoUsuario, String pid, String version, String iddisp, String dispositivo) throws ParserConfigurationException, SAXException {
		InfoPub encuesta = null;
		List<InfoPub> encuestas = null;
		
		Pasarela pasarela = new Pasarela(context);
		try {
			org.w3c.dom.Document dom = null;
			DocumentBuilderFactory docf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = docf.newDocumentBuilder();

			// bandeja_entrada sends the request and the whole reply is read into the DOM before
			// any element is inspected.
			dom = builder.parse(bandeja_entrada(id_usuario, url, id_proyecto, tipoUsuario, pid, version, iddisp, dispositivo));
			Element docEle = dom.getDocumentElement();
			if (docEle != null) {
				encuestas = new ArrayList<InfoPub>();
				NodeList nl = docEle.getElementsByTagName("lista_encuestas");
				Element el = null;
			
				for (int i = 0; i < nl.getLength(); i++) {
					el = (Element) nl.item(i);
					NodeList nl1 = el.getChildNodes();
					
					// A fresh InfoPub for each list element; a missing child leaves that property
					// at whatever value InfoPub starts with.
					encuesta = new InfoPub();
					for(int k=0;k<nl1.getLength();k++){
						Node item = nl1.item(k);
						if ("fecha_ini".equalsIgnoreCase(item.getNodeName())) {
							encuesta.setFecha_ini(item.getTextContent());
						} else if ("fecha_fin".equalsIgnoreCase(item.getNodeName())) {
							encuesta.setFecha_fin(item.getTextContent());
						} else if ("id_encuesta".equalsIgnoreCase(item.getNodeName())) {
							// Long.valueOf here and Integer.parseInt for haygps and tipo throw
							// NumberFormatException on empty or non-numeric text, which makes the
							// whole inbox null rather than skipping one survey.
							encuesta.setId_encuesta(Long.valueOf(item.getTextContent()));
						} else if ("id_pubencuesta".equalsIgnoreCase(item.getNodeName())) {
							encuesta.setId_pubencuesta(Long.valueOf(item.getTextContent()));
						} else if ("nombre".equalsIgnoreCase(item.getNodeName())) {
							encuesta.setNombre(item.getTextContent());
						} else if ("timestamp".equalsIgnoreCase(item.getNodeName())) {
							encuesta.setTimestamp(item.getTextContent());
						} else if ("haygps".equalsIgnoreCase(item.getNodeName())) {
							encuesta.setHayGPS(Integer.parseInt(item.getTextContent()));
						} else if ("tipo".equalsIgnoreCase(item.getNodeName())) {
							encuesta.setTipo(Integer.parseInt(item.getTextContent()));
						} else if ("multimedia".equalsIgnoreCase(item.getNodeName())) {
							encuesta.setMultimedia(item.getTextContent());
						} else if ("params".equalsIgnoreCase(item.getNodeName())) {
							encuesta.setParams(item.getTextContent());
							Log.d(tag, "Params "+item.getTextContent());
						} else if ("cuotas".equalsIgnoreCase(item.getNodeName())) {
							// Each cuota child becomes a Cuota with optional id and texto
							// attributes, and each of its reglascuota children a ReglaCuota whose
							// id, total and llevas are parsed as integers and codigo kept as text;
							// a cuota with id A and one reglascuota with id 3, total 50 and llevas
							// 12 gives one Cuota A holding rule 3 with total 50 and llevas 12.
							NodeList cuotas = item.getChildNodes();
							for(int x=0;x<cuotas.getLength();x++){
								Node cuota = cuotas.item(x);
								// Text nodes report the name #text, so this name test skips the
								// whitespace between elements without a separate node-type check.
								if (("cuota").equalsIgnoreCase(cuota.getNodeName())) {
									NamedNodeMap attr = cuota.getAttributes();
									Cuota c = new Cuota();
									if (attr.getNamedItem("id")!=null){
										c.setIdcuota(attr.getNamedItem("id").getNodeValue());
									}
									if (attr.getNamedItem("texto")!=null){
										c.setTexto(attr.getNamedItem("texto").getNodeValue());
									}
									NodeList reglascuota = cuota.getChildNodes(); 
									for(int y=0;y<reglascuota.getLength();y++){
										Node reglajeCuota = reglascuota.item(y);
										if (("reglascuota").equalsIgnoreCase(reglajeCuota.getNodeName())) {
											NamedNodeMap attrrc = reglajeCuota.getAttributes();
											ReglaCuota rc = new ReglaCuota();
											if (attrrc.getNamedItem("id")!=null){
												rc.setIdregla(Integer.parseInt(attrrc.getNamedItem("id").getNodeValue()));
											}
											if (attrrc.getNamedItem("codigo")!=null){
												rc.setCodigo(attrrc.getNamedItem("codigo").getNodeValue());
											}
											if (attrrc.getNamedItem("total")!=null){
												rc.setTotal(Integer.parseInt(attrrc.getNamedItem("total").getNodeValue()));
											}
											if (attrrc.getNamedItem("llevas")!=null){
												rc.setLlevas(Integer.parseInt(attrrc.getNamedItem("llevas").getNodeValue()));
											}
											// Relies on getReglas_cuota returning a live, non-null
											// list that belongs to the Cuota.
											c.getReglas_cuota().add(rc);
										}
									}
									encuesta.getCuotas().add(c);
								}
							}
						} else if ("premuestreos".equalsIgnoreCase(item.getNodeName())){
							// Pre-samplings mirror the quota layout: each premuestreo with
							// optional orden and name holds opcion children whose id, total and
							// llevas are parsed as integers and whose name is kept as text.
							NodeList premuestreos = item.getChildNodes();
							for(int x=0;x<premuestreos.getLength();x++){
								Node premuestreo = premuestreos.item(x);
								if (("premuestreo").equalsIgnoreCase(premuestreo.getNodeName())) {
									NamedNodeMap attr = premuestreo.getAttributes();
									Premuestreo p = new Premuestreo();
									if (attr.getNamedItem("orden")!=null){
										p.setOrden(attr.getNamedItem("orden").getNodeValue());
									}
									if (attr.getNamedItem("name")!=null){
										p.setName(attr.getNamedItem("name").getNodeValue());
									}
									NodeList opcionesPre = premuestreo.getChildNodes(); 
									for(int y=0;y<opcionesPre.getLength();y++){
										Node opPre = opcionesPre.item(y);
										if (("opcion").equalsIgnoreCase(opPre.getNodeName())) {
											NamedNodeMap attrrc = opPre.getAttributes();
											OpcionPremuestreo op = new OpcionPremuestreo();
											if (attrrc.getNamedItem("id")!=null){
												op.setIdopcion(Integer.parseInt(attrrc.getNamedItem("id").getNodeValue()));
											}
											if (attrrc.getNamedItem("name")!=null){
												op.setName(attrrc.getNamedItem("name").getNodeValue());
											}
											if (attrrc.getNamedItem("total")!=null){
												op.setTotal(Integer.parseInt(attrrc.getNamedItem("total").getNodeValue()));
											}
											if (attrrc.getNamedItem("llevas")!=null){
												op.setLlevas(Integer.parseInt(attrrc.getNamedItem("llevas").getNodeValue()));
											}
											p.getOpciones().add(op);
										}
									}
									encuesta.getPrems().add(p);
								}
							}
						}
					}
					Log.d(tag, "INFO "+encuesta.getNombre()+" "+encuesta.getId_encuesta()+" "+encuesta.getId_pubencuesta()+" "+encuesta.getFecha_ini()+" "+encuesta.getFecha_fin()+encuesta.getParams());
					encuestas.add(encuesta);
				}
			} 
			pasarela.desconectar();
		} catch (IllegalArgumentException e) {
			// Neither catch logs, so a failure here leaves no trace beyond the null result.
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				pasarela.desconectar();
            } catch (IOException e) {
            	// As in parser_proyectos, a failing desconectar inside finally overrides the
            	// result with null.
            	return null;
            }
		} 
		 
		return encuestas;
	}
	
	/**
	 * Posts the inbox request to bandeja_entrada_SMF and returns the raw reply stream for the
	 * caller to parse and close. The two possible bodies differ only in an idioma element, which
	 * is included only when the idioma preference holds a non-empty string.
	 */
	public InputStream bandeja_entrada(Long id_usuario, String url, int id_proyecto, String tipoUsuario, String pid, String version, String iddisp, String dispositivo) throws IOException {

		Pasarela pasarela = new Pasarela(context);
		
		// Mode 0 is Context.MODE_PRIVATE; the empty-string default means an unset language takes
		// the branch without idioma.
		SharedPreferences pref = context.getSharedPreferences("configuracion", 0);
		String idioma = pref.getString("idioma", "");
		String postPar;
		
		if(idioma.length()>0){
			postPar = "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>"
					+ "<encuestador>"
					+ "<id_usuario>"+id_usuario+"</id_usuario>"
					+ "<proyecto>"+id_proyecto+"</proyecto>"
					+ "<tipo_usuario>"+tipoUsuario+"</tipo_usuario>"
					+ "<p_id>"+pid+"</p_id>"
					+ "<version>"+version+"</version>"
					+ "<iddisp>"+iddisp+"</iddisp>"
					+ "<dispositivo>"+dispositivo+"</dispositivo>"
					+ "<idioma>"+idioma+"</idioma>"
					+ "</encuestador>";
		}else{
			postPar = "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>"
					+ "<encuestador>"
					+ "<id_usuario>"+id_usuario+"</id_usuario>"
					+ "<proyecto>"+id_proyecto+"</proyecto>"
					+ "<tipo_usuario>"+tipoUsuario+"</tipo_usuario>"
					+ "<p_id>"+pid+"</p_id>"
					+ "<version>"+version+"</version>"
					+ "<iddisp>"+iddisp+"</iddisp>"
					+ "<dispositivo>"+dispositivo+"</dispositivo>"
					+ "</encuestador>";
		}

		InputStream in = pasarela.envio(EnquestSurvey.applicationProtocolo +url+"/rest/action/bandeja_entrada_SMF", postPar);

		return in;
	}

	
	/**
	 * Posts a publicacion request naming both the survey and its publication to descargas_SMF and
	 * returns the reply stream that parser_download parses; SocketException is a subclass of
	 * IOException, so the throws clause adds no separate case.
	 */
	private InputStream download(String idEncuesta, String idPubEncuesta, String url, Long idUsuario, String tipoUsuario, String pid, String version, String iddisp,String dispositivo) throws IOException, SocketException {
		
		Pasarela pasarela = new Pasarela(context);
		
		String postPar = "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>"
				+ "<publicacion>"
				+ "<id_encuesta>"+idEncuesta+"</id_encuesta>"
				+ "<id_pubencuesta>"+idPubEncuesta+"</id_pubencuesta>"
				+ "<id_usuario>"+idUsuario+"</id_usuario>"
				+ "<tipo_usuario>"+tipoUsuario+"</tipo_usuario>"
				+ "<p_id>"+pid+"</p_id>"
				+ "<version>"+version+"</version>"
				+ "<iddisp>"+iddisp+"</iddisp>"
				+ "<dispositivo>"+dispositivo+"</dispositivo>"
				+ "</publicacion>";
		
		InputStream in = pasarela.envio(EnquestSurvey.applicationProtocolo +url+"/rest/action/descargas_SMF", postPar);

		return in;
	}
	
	/**
	 * Opens a file named after nombreArchivo with an .xml extension directly under the external
	 * storage root, e.g. auto42 opens auto42.xml there; a missing file throws
	 * FileNotFoundException, an IOException, and the caller must close the returned stream.
	 */
	private InputStream downloadXML(String nombreArchivo, String url, String tipoEnc) throws IOException, SocketException {
		
		File archivo = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/" + nombreArchivo + ".xml");
        InputStream inputStream = new FileInputStream(archivo); 

		return inputStream;
	}
	
	/**
	 * Downloads one published survey and builds an Encuesta from it in three passes over the whole
	 * DOM: regla elements into rules, multimedia elements into a map keyed by associated question,
	 * then field elements into Campos_Encuesta objects that take their media from that map. The
	 * map must be complete before fields are read, which is why the passes run in this order.
	 * Returns null when there is no form element, on IOException or a bad number, when a search
	 * page fails twice, or when setAddFuncionesField returns -1; a missing required attribute
	 * raises an uncaught NullPointerException instead.
	 */
	public Encuesta parser_download(String idEncuesta, String idPubEncuesta, Long idUsuario, String url, String timestampDatos, String tipoEnc, String pid, String version, String iddisp,String dispositivo) throws ParserConfigurationException, SAXException {
		Encuesta enc = null;
		Pasarela pasarela = new Pasarela(context);
		// Maps question code, as the pasociada text, to all media attached to it in document
		// order; media without pasociada collect under the null key, which no field lookup uses
		// because lookups always pass the decimal text of pubpr.
		HashMap<String, ArrayList<Multimedia>> hashMultimedia = new HashMap<String, ArrayList<Multimedia>>();
		
		try {
			org.w3c.dom.Document dom = null;
			DocumentBuilderFactory docf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = docf.newDocumentBuilder();
			// tipoEnc is passed in download's tipoUsuario position, so it goes out as the
			// tipo_usuario element of the request.
			InputStream in = download(idEncuesta, idPubEncuesta, url, idUsuario, tipoEnc, pid, version, iddisp, dispositivo);

			dom = builder.parse(in);
			
			Element docEle = dom.getDocumentElement();
			
			if (docEle != null) {
				// Only the first form element is read; getElementsByTagName searches all
				// descendants in document order and item(0) is null only when none exists.
				NodeList nl = docEle.getElementsByTagName("form");
				Element el = null;
				
				
				if(nl.item(0) == null){
					Log.e("ERROR", "FORM ES NULO");
					return null;
				}else{
					Log.d("parser_download", "FORM NOOOO ES NULO");
				}
				enc = new Encuesta();
					el = (Element) nl.item(0);
						NamedNodeMap nl2 = el.getAttributes();
						// ider, idpuber, fecha_ini, fecha_fin, name and pages are read without
						// null checks, so the form must carry all six; a non-numeric ider, idpuber
						// or pages throws NumberFormatException, caught below as
						// IllegalArgumentException.
						enc.setIder(Integer.valueOf(nl2.getNamedItem("ider").getNodeValue()));
						enc.setIdpuber(Integer.valueOf(nl2.getNamedItem("idpuber").getNodeValue()));
						enc.setFecha_ini(nl2.getNamedItem("fecha_ini").getNodeValue());
						enc.setFecha_fin(nl2.getNamedItem("fecha_fin").getNodeValue());
						enc.setFormName(nl2.getNamedItem("name").getNodeValue());
						Log.d(tag, "FORM "+enc.getFormName()+" "+enc.getIder()+" "+enc.getIdpuber());
						enc.setPages(Integer.parseInt(nl2.getNamedItem("pages").getNodeValue()));
						if (nl2.getNamedItem("txtinicial")!=null){
							enc.setTxtinicial(nl2.getNamedItem("txtinicial").getNodeValue());
						}
						if (nl2.getNamedItem("ayuda")!=null){
							// The ayuda attribute is stored as the survey's final text.
							enc.setTxtfinal(nl2.getNamedItem("ayuda").getNodeValue());
						}
						// set actual page
						enc.setPagina_actual(1);
						
						// Without a submitTo attribute the survey is marked loopback.
						if (nl2.getNamedItem("submitTo")!=null){
							enc.setSubmitTo(nl2.getNamedItem("submitTo").getNodeValue());
						}else{
							enc.setSubmitTo("loopback");
						}
						
						if (nl2.getNamedItem("ayudaresumen")!=null){
							enc.setTextoAyuda(nl2.getNamedItem("ayudaresumen").getNodeValue());
						}
						if (nl2.getNamedItem("tipoFormulario")!=null){
							enc.setTipo(Integer.parseInt(nl2.getNamedItem("tipoFormulario").getNodeValue()));
						}
						
						// Only an explicit N, in any case, turns modification off; a missing
						// attribute or any other value allows it. mostrarpag below follows the
						// same rule.
						if (nl2.getNamedItem("permitirmodif")!=null){
							if (nl2.getNamedItem("permitirmodif").getNodeValue().equalsIgnoreCase("Y")){
								enc.setPermitirmodif(true);
							}else if (nl2.getNamedItem("permitirmodif").getNodeValue().equalsIgnoreCase("N")){
								enc.setPermitirmodif(false);
							}else{
								enc.setPermitirmodif(true);
							}
						}else{
							enc.setPermitirmodif(true);
						}
						
						if (nl2.getNamedItem("config")!=null){
							enc.setConfig(nl2.getNamedItem("config").getNodeValue());
						}
						if (nl2.getNamedItem("temacss")!=null){
							enc.setTemacss(nl2.getNamedItem("temacss").getNodeValue());
						}
						if (nl2.getNamedItem("multimedia")!=null){
							enc.setMultimedia(nl2.getNamedItem("multimedia").getNodeValue());
						}
						if (nl2.getNamedItem("mostrarpag")!=null){
							if (nl2.getNamedItem("mostrarpag").getNodeValue().equalsIgnoreCase("Y")){
								enc.setMostrarpag(true);
							}else if (nl2.getNamedItem("mostrarpag").getNodeValue().equalsIgnoreCase("N")){
								enc.setMostrarpag(false);
							}else{
								enc.setMostrarpag(true);
							}
						}else{
							enc.setMostrarpag(true);
						}
						// The caller's timestampDatos is stored as is; it is not part of the
						// download request.
						enc.setTimestamp_datos(timestampDatos);
					
					
						// reglas
						NodeList listaDeReglas = docEle.getElementsByTagName("regla");
						// Every regla element in the document becomes at least one Regla; id, tipo
						// and codigo are mandatory, and numcont defaults to -1 when absent.
						for (int i = 0; i < listaDeReglas.getLength(); i++ ) {
							Node node = listaDeReglas.item(i);
							NamedNodeMap atributos = node.getAttributes();
							Regla r = new Regla();
							r.setIdRegla(Integer.parseInt(atributos.getNamedItem("id").getNodeValue()));
							r.setTipo(atributos.getNamedItem("tipo").getNodeValue());
							r.setCodigo(atributos.getNamedItem("codigo").getNodeValue());
							if (atributos.getNamedItem("preg")!=null){
								r.setPubpr(atributos.getNamedItem("preg").getNodeValue());
							}
							if (atributos.getNamedItem("resp")!=null){
								r.setPubrr(atributos.getNamedItem("resp").getNodeValue());
							}
							if (atributos.getNamedItem("texto")!=null){
								r.setTexto(atributos.getNamedItem("texto").getNodeValue());
							}
							if (atributos.getNamedItem("numcont")!=null){
								int num = Integer.parseInt(atributos.getNamedItem("numcont").getNodeValue());
								r.setNumcont(num);
							}else{
								r.setNumcont(-1);
							}
							// Each element child becomes one Condicion tagged with the rule's id,
							// with a mandatory return attribute and an optional expresion;
							// clearing first makes the list hold only the conditions read here.
							NodeList nodosHijos = node.getChildNodes();
							r.getCondiciones().clear();
							for (int j = 0; j < nodosHijos.getLength(); j++){
								// The ELEMENT_NODE test skips the whitespace text nodes between
								// condition elements, which have no attributes to read.
								if (nodosHijos.item(j).getNodeType() == Node.ELEMENT_NODE){
									Node hijo = (Node) nodosHijos.item(j);			
									NamedNodeMap attr = hijo.getAttributes();
									Condicion c = new Condicion();
									c.setIdregla(r.getIdRegla());
									c.setReturnVal(attr.getNamedItem("return").getNodeValue());
									if (attr.getNamedItem("expresion")!=null){
										c.setExpresion(attr.getNamedItem("expresion").getNodeValue());
									}
									r.getCondiciones().add(c);
								}
							}
							// Se crean tantas reglas de RR como numero respuestas asociadas
							if (r.getPubrr()!=null && r.getPubrr().contains("|")){
								// split takes a regular expression, so the pipe must be escaped;
								// trailing empty strings are dropped, so 12|15| yields two codes.
								String[] rr = r.getPubrr().split("\\|");
								for(int k=0;k<rr.length;k++){
									Regla rclon = new Regla();
									rclon.setCodigo(r.getCodigo());
									rclon.setCondiciones(r.getCondiciones());
									rclon.setIdenc(r.getIdenc());
									rclon.setIdpub(r.getIdpub());
									rclon.setIdRegla(r.getIdRegla());
									rclon.setTexto(r.getTexto());
									rclon.setTipo(r.getTipo());
									rclon.setPubrr(rr[k]);
									enc.reglas.add(rclon);
								}
							}
							// Se crean tantas reglas de PR como numero preguntas asociadas
							if (r.getPubpr()!=null && r.getPubpr().contains("|")){
								String[] pr =  r.getPubpr().split("\\|");
								r.setPubpr(pr[0]);
								r.setPubrr(null);
								for(int k=1;k<pr.length;k++){
									Regla rclon = new Regla();
									rclon.setCodigo(r.getCodigo());
									rclon.setCondiciones(r.getCondiciones());
									rclon.setIdenc(r.getIdenc());
									rclon.setIdpub(r.getIdpub());
									rclon.setIdRegla(r.getIdRegla());
									rclon.setTexto(r.getTexto());
									rclon.setTipo(r.getTipo());
									rclon.setPubpr(pr[k]);
									enc.reglas.add(rclon);
								}
							}
							// r goes in last, after any clones made from it, so a rule's clones
							// always precede it in enc.reglas.
							enc.reglas.add(r);
						}
					
										
					// Multimedia multiple
					NodeList listaDeMultimedia = docEle.getElementsByTagName("multimedia");
					// formato and url are required on every multimedia element; pasociada is
					// optional, and rasociada defaults to the empty string, which later marks
					// media attached to the question rather than to one of its responses.
					for (int i = 0; i < listaDeMultimedia.getLength(); i++ ) {
						NamedNodeMap attr = listaDeMultimedia.item(i).getAttributes();
						Multimedia m = new Multimedia();
						m.setFormato(attr.getNamedItem("formato").getNodeValue());
						if (attr.getNamedItem("pasociada")!=null){
							m.setPasociada(attr.getNamedItem("pasociada").getNodeValue());
						}
						if (attr.getNamedItem("rasociada")!=null){
							m.setRasociada(attr.getNamedItem("rasociada").getNodeValue());
						}else{
							m.setRasociada("");
						}
						m.setUrl(attr.getNamedItem("url").getNodeValue());
						
						// MAPA CON LA MULTIMEDIA POR PREGUNTA ASOCIADA
						if (hashMultimedia.containsKey(m.getPasociada())){
							ArrayList<Multimedia> lista = hashMultimedia.get(m.getPasociada());
							lista.add(m);
							hashMultimedia.put(m.getPasociada(), lista);
						}else{
							ArrayList<Multimedia> lista = new ArrayList<Multimedia>();
							lista.add(m);
							hashMultimedia.put(m.getPasociada(), lista);
						}
					}
					
					// Each field element becomes one Campos_Encuesta appended to enc.getFields()
					// in document order; the type attribute is mandatory for every field.
					NodeList fields = docEle.getElementsByTagName("field");
					
					 // Iterar por los campos de la encuesta
					for (int i = 0; i < fields.getLength(); i++) {
						Node node = fields.item(i);
						NamedNodeMap attr = node.getAttributes();
						Campos_Encuesta c_enc = new Campos_Encuesta();
						// set type
						c_enc.setType(attr.getNamedItem("type").getNodeValue());
						
						// salto and cierre fields take only name, pubpr, page, orden and options,
						// store options as dato, get pubrr 0, and skip all type-specific parsing
						// and the custom hook.
						if (c_enc.getType().equalsIgnoreCase("salto")||
								c_enc.getType().equalsIgnoreCase("cierre")){
							
							if (attr.getNamedItem("name")!=null){
								c_enc.setName(attr.getNamedItem("name").getNodeValue());
							}
							if (attr.getNamedItem("pubpr")!=null){
								c_enc.setPubpr(Integer.parseInt(attr.getNamedItem("pubpr").getNodeValue()));
							}
							if (attr.getNamedItem("page")!=null){
								c_enc.setPage(Integer.parseInt(attr.getNamedItem("page").getNodeValue()));
							}
							if (attr.getNamedItem("orden")!=null){
								c_enc.setOrden(Integer.parseInt(attr.getNamedItem("orden").getNodeValue()));
							}
							if (attr.getNamedItem("options")!=null){
								c_enc.setDato(attr.getNamedItem("options").getNodeValue());
							}
							c_enc.setPubrr("0");
						}else{
				
							// set name
							if (attr.getNamedItem("name")!=null){
								c_enc.setName(attr.getNamedItem("name").getNodeValue());
							}
							
							// set label
							if (attr.getNamedItem("label")!=null){
								c_enc.setLabel(attr.getNamedItem("label").getNodeValue());
							}
							
							// set required
							if (attr.getNamedItem("required")!=null){
								// required is true only for an exact, case-sensitive Y, unlike the
								// Y/N tests elsewhere in this method, which ignore case.
								if (attr.getNamedItem("required").getNodeValue().equals("Y")){
									c_enc.setRequired(true);
								}else{
									c_enc.setRequired(false);
								}
							}else{
								c_enc.setRequired(false);
							}
							
							if (attr.getNamedItem("matriz") != null) {
								c_enc.setPreguntaDeMatriz(attr.getNamedItem("matriz").getNodeValue());
							}
							
							// set page
							if (attr.getNamedItem("page")!=null){
								c_enc.setPage(Integer.parseInt(attr.getNamedItem("page").getNodeValue()));
							}
							
							// set pubfr
							if (attr.getNamedItem("pubfr")!=null){
								c_enc.setPubfr(Integer.parseInt(attr.getNamedItem("pubfr").getNodeValue()));
							}
							
							// set pubbr
							if (attr.getNamedItem("pubbr")!=null){
								c_enc.setPubbr(Integer.parseInt(attr.getNamedItem("pubbr").getNodeValue()));
							}
							
							// set pubpr
							if (attr.getNamedItem("pubpr")!=null){
								// pubpr is the number later used as the media key, the search id
								// and the autocomplete file suffix; without the attribute those
								// steps use whatever value Campos_Encuesta starts with.
								c_enc.setPubpr(Integer.parseInt((attr.getNamedItem("pubpr").getNodeValue())));
							}
							
							// set pubrr		
							if (attr.getNamedItem("pubrr")!=null){
								// Values of at least two characters are kept and shorter ones
								// become -1, so 12 stays 12 while 7 or an empty value becomes -1;
								// a missing attribute gives 0.
								if (attr.getNamedItem("pubrr").getNodeValue().length() > 1){
									c_enc.setPubrr(attr.getNamedItem("pubrr").getNodeValue());
								}else{
									c_enc.setPubrr("-1");
								}
							}else{
								c_enc.setPubrr("0");
							}
												
							// set values options
							if (attr.getNamedItem("valuesOp")!=null){
								// An empty or missing valuesOp is normalised to -1.
								if (attr.getNamedItem("valuesOp").getNodeValue().length() > 0){
									c_enc.setValuesOp(attr.getNamedItem("valuesOp").getNodeValue());
								}else{
									c_enc.setValuesOp("-1");
								}
							}else{
								c_enc.setValuesOp("-1");
							}
							
							// set cod_pregil si tiene la regla tendra un codPreg
							if (attr.getNamedItem("codPreg")!=null && attr.getNamedItem("codPreg").getNodeValue().length() > 0){
								// Set only for a non-empty codPreg; codResp below follows the same
								// rule, so empty values leave both unset.
								c_enc.setCodPreg(attr.getNamedItem("codPreg").getNodeValue());
							}
							
							if (attr.getNamedItem("codResp")!=null && attr.getNamedItem("codResp").getNodeValue().length() > 0){
								c_enc.setCodResp(attr.getNamedItem("codResp").getNodeValue());
							}
							
							if (attr.getNamedItem("ordenrespuestas")!=null){
								String ordenrespuestas = attr.getNamedItem("ordenrespuestas").getNodeValue();
								c_enc.setOrdenrespuestas(ordenrespuestas);
							}
							if (attr.getNamedItem("respuestasfijas")!=null){
								String respuestasfijas = attr.getNamedItem("respuestasfijas").getNodeValue();
								c_enc.setRespuestasfijas(respuestasfijas);
							}
							
							if (attr.getNamedItem("patron")!=null){
								c_enc.setPatron(attr.getNamedItem("patron").getNodeValue());
							}
							if (attr.getNamedItem("titulo")!=null){
								c_enc.setTitulo(attr.getNamedItem("titulo").getNodeValue());
							}
							if (attr.getNamedItem("mostrarmaxmin")!=null){
								// mostrarmaxmin must be an integer; only 1 shows the limits, and a
								// non-numeric value throws NumberFormatException and ends the
								// whole download with null.
								int mostrarMaxMin = Integer.parseInt(attr.getNamedItem("mostrarmaxmin").getNodeValue());
								if (mostrarMaxMin==1){
									c_enc.setMostrarMaxMin(true);
								}else{
									c_enc.setMostrarMaxMin(false);
								}
							}else{
								c_enc.setMostrarMaxMin(false); // por defecto no mostrar maximo y minimo
							}
							if (attr.getNamedItem("ayuda")!=null){
								c_enc.setAyuda(attr.getNamedItem("ayuda").getNodeValue());
							}
							if (attr.getNamedItem("ayudares")!=null){
								c_enc.setAyudares(attr.getNamedItem("ayudares").getNodeValue());
							}
							if (attr.getNamedItem("avisonocont")!=null){
								c_enc.setAvisonocont(attr.getNamedItem("avisonocont").getNodeValue());
							}
							// permitiratras follows the form-level rule: only N, in any case,
							// stops going back.
							if (attr.getNamedItem("permitiratras")!=null){
								if (attr.getNamedItem("permitiratras").getNodeValue().equalsIgnoreCase("Y")){
									c_enc.setPermitiratras(true);
								}else if (attr.getNamedItem("permitiratras").getNodeValue().equalsIgnoreCase("N")){
									c_enc.setPermitiratras(false);
								}else{
									c_enc.setPermitiratras(true);
								}
							}else{
								c_enc.setPermitiratras(true);
							}
							if (attr.getNamedItem("minotros")!=null){
								c_enc.setMinotros(attr.getNamedItem("minotros").getNodeValue());
							}
							if (attr.getNamedItem("maxotros")!=null){
								c_enc.setMaxotros(attr.getNamedItem("maxotros").getNodeValue());
							}
							if (attr.getNamedItem("respdef")!=null){
								c_enc.setRespdef(attr.getNamedItem("respdef").getNodeValue());
							}
							if (attr.getNamedItem("plantillarespuestas")!=null){
								c_enc.setPlantillaresp(attr.getNamedItem("plantillarespuestas").getNodeValue());
							}
							if (attr.getNamedItem("plantillapregunta")!=null){
								c_enc.setPlantillapreg(attr.getNamedItem("plantillapregunta").getNodeValue());
							}
							if (attr.getNamedItem("ordcopia")!=null){
								c_enc.setOrdcopia(attr.getNamedItem("ordcopia").getNodeValue());
							}
							if (attr.getNamedItem("tipolabelresp")!=null){
								c_enc.setTipolabelresp(attr.getNamedItem("tipolabelresp").getNodeValue());
							}
							if (attr.getNamedItem("tipolabelsubpreg")!=null){
								c_enc.setTipolabelsubpreg(attr.getNamedItem("tipolabelsubpreg").getNodeValue());
							}
							if (attr.getNamedItem("config")!=null){
								Log.d(tag, "config "+attr.getNamedItem("config"));
								c_enc.setConfig(attr.getNamedItem("config").getNodeValue());
							} else {
								Log.d(tag, "config NULL");
							}
							if (attr.getNamedItem("nummaxelem")!=null){
								// A non-numeric nummaxelem throws NumberFormatException; a missing
								// one gives -1.
								int num = Integer.parseInt(attr.getNamedItem("nummaxelem").getNodeValue());
								c_enc.setNummaxelem(num);
							}else{
								c_enc.setNummaxelem(-1);
							}
							
							// Looks media up by the decimal text of pubpr, so pubpr 42 finds key
							// 42. Items with an empty rasociada go to the question's list; the
							// others go to the response map keyed by rasociada, but only when
							// pubrr is not -1, so a field whose pubrr was normalised to -1 above
							// drops its response media. The casts require getMultimediaP and
							// getMultimediaR to return an ArrayList and a HashMap.
							if (hashMultimedia.containsKey(Integer.toString(c_enc.getPubpr()))){
								ArrayList<Multimedia> lista = hashMultimedia.get(Integer.toString(c_enc.getPubpr()));
								for (int j=0; j< lista.size(); j++){
									if (lista.get(j).getRasociada().length()==0){ // Multimedia en la pregunta
										((ArrayList<Multimedia>) c_enc.getMultimediaP()).add(lista.get(j));
									}else{ // Multimedia en las respuestas
										if (!c_enc.getPubrr().equalsIgnoreCase("-1")){
											((HashMap<String, Multimedia>) c_enc.getMultimediaR()).put(lista.get(j).getRasociada(), lista.get(j));	
										}								
									}
								}
							}
							
								
							// set orden
							c_enc.setOrden(Integer.parseInt(attr.getNamedItem("orden").getNodeValue()));
							
							// SET otros para photography
						
							if (c_enc.getType().equalsIgnoreCase("photography")){
								// photography fields keep an optional otros attribute.
								if (attr.getNamedItem("otros")!=null){
									c_enc.setOtros(attr.getNamedItem("otros").getNodeValue());
								}
							}
							
							// SET options = checkbox || groupbutton || choice || mltext || mlnum || matriz || ordenacion
							if (c_enc.getType().equalsIgnoreCase("checkbox") ||
									c_enc.getType().equalsIgnoreCase("groupbutton") ||
									c_enc.getType().equalsIgnoreCase("choice")||
									c_enc.getType().equalsIgnoreCase("mltext")||
									c_enc.getType().equalsIgnoreCase("mlnum")||
									c_enc.getType().equalsIgnoreCase("matriz")||
									c_enc.getType().equalsIgnoreCase("ordenacion")){
								
								// options is mandatory for these seven types; a field of one of
								// them without it throws a NullPointerException that is not caught
								// here.
								c_enc.setOptions(attr.getNamedItem("options").getNodeValue());
								
								// check use other op
								if (c_enc.getType().equalsIgnoreCase("checkbox")||
										c_enc.getType().equalsIgnoreCase("groupbutton")||
										c_enc.getType().equalsIgnoreCase("choice")){
									if (attr.getNamedItem("otros")!=null){
										c_enc.setOtros(attr.getNamedItem("otros").getNodeValue());
									}
								}
								
								// check unique
								if (c_enc.getType().equalsIgnoreCase("checkbox")){
									// For checkbox, the unico attribute is stored through
									// setClean.
									if (attr.getNamedItem("unico") != null){
										String unico = attr.getNamedItem("unico").getNodeValue();
										c_enc.setClean(unico);
									}
								}
								
								if (c_enc.getType().equalsIgnoreCase("choice")){
									if (attr.getNamedItem("textodefectos") != null){
										String textodefectos = attr.getNamedItem("textodefectos").getNodeValue();
										c_enc.setTextodefecto(textodefectos);
									}
								}
								
							}
							
							// SET RATINGBAR
							if (c_enc.getType().equalsIgnoreCase("ratingbar")){
								// Comprobar si esta vacio el campo
								if (!attr.getNamedItem("numStars").getNodeValue().equals("")){
									// ratingbar fields must carry both numStars and rating; empty
									// values fall back to 5 stars and a rating of 2.5, and
									// non-numeric ones throw NumberFormatException, ending the
									// download with null.
									c_enc.setNumStars(Integer.parseInt(attr.getNamedItem("numStars").getNodeValue()));
								}else{
									c_enc.setNumStars(Integer.parseInt("5")); // numero de estrellas por defecto
								}
								if (!attr.getNamedItem("rating").getNodeValue().equals("")){
									c_enc.setRating(Float.parseFloat((attr.getNamedItem("rating").getNodeValue())));
								}else{
									c_enc.setRating(Float.parseFloat("2.5")); // valoracion por defecto
								}
							}
							
							// SET TIMEPICKER
							if (c_enc.getType().equalsIgnoreCase("timepicker")){
								// fulltime is mandatory for timepicker; only the exact text false
								// disables it, so true, TRUE or any other value enables it.
								if (attr.getNamedItem("fulltime").getNodeValue().equals("false")){
									c_enc.setTimepicker(false);
								}else if (attr.getNamedItem("fulltime").getNodeValue().equals("true")){
									c_enc.setTimepicker(true);
								}else{
									c_enc.setTimepicker(true);
								}
							}
							
							// set datepicker
							if (c_enc.getType().equalsIgnoreCase("datepicker")){
								if (attr.getNamedItem("dato")!=null){
									c_enc.setDato(attr.getNamedItem("dato").getNodeValue());
								}
								// Datepicker options are copied from pubrr, e.g. -1 when pubrr was
								// normalised above.
								c_enc.setOptions(c_enc.getPubrr());
							}
							
							// check use salto
							if (attr.getNamedItem("salto")!=null){
								c_enc.setSalto(attr.getNamedItem("salto").getNodeValue());
							}
		
							// SET min max
							if ((c_enc.getType().equalsIgnoreCase("checkbox") ||
									c_enc.getType().equalsIgnoreCase("datepicker") ||
									c_enc.getType().equalsIgnoreCase("timepicker") ||
									c_enc.getType().equalsIgnoreCase("ordenacion")
									)){
								// Limits are taken only as a pair; a field with just min or just
								// max gets neither.
								if (attr.getNamedItem("min")!=null && attr.getNamedItem("max")!=null){
									c_enc.setMin(attr.getNamedItem("min").getNodeValue());
									c_enc.setMax(attr.getNamedItem("max").getNodeValue());
								}
							}
		
							// MINMAXTXT FOR NUMERIC & MLTEXT & MLNUM & TEXT
							if (c_enc.getType().equalsIgnoreCase("numeric")||
									c_enc.getType().equalsIgnoreCase("mltext")||
									c_enc.getType().equalsIgnoreCase("mlnum")||
									c_enc.getType().equalsIgnoreCase("text")){
								// As with min and max, mintxt and maxtxt are stored only together;
								// dato holds the sublabels for these four types.
								if (attr.getNamedItem("mintxt")!=null && attr.getNamedItem("maxtxt")!=null){
									c_enc.setMintxt(attr.getNamedItem("mintxt").getNodeValue());
									c_enc.setMaxtxt(attr.getNamedItem("maxtxt").getNodeValue());
								}
								// GET SUBLABELS
								if (attr.getNamedItem("dato")!=null){
									c_enc.setDato(attr.getNamedItem("dato").getNodeValue());
								}
							}
								
							// MATRIZ TYPE
							if (c_enc.getType().equalsIgnoreCase("matriz")){
								// Matrix fields keep their sub-question types, sub-question order
								// and fixed sub-questions as raw text for later use.
								if (attr.getNamedItem("preguntas")!=null){
									c_enc.setTiposPreg(attr.getNamedItem("preguntas").getNodeValue());
								}
								if (attr.getNamedItem("ordenpreguntas")!=null){
									c_enc.setOrdenpreguntas(attr.getNamedItem("ordenpreguntas").getNodeValue());
								}
								if (attr.getNamedItem("preguntasfijas")!=null){
									c_enc.setPreguntasfijas(attr.getNamedItem("preguntasfijas").getNodeValue());
								}
							}
		
							// GRUPO
							if (c_enc.getType().equalsIgnoreCase("grupo")){
								// Tipo de grupo
								if (attr.getNamedItem("seleccion")!=null){
									// An empty or missing seleccion means group type 0; a
									// non-numeric one throws NumberFormatException.
									if (attr.getNamedItem("seleccion").getNodeValue().length() > 0){
										c_enc.setSeleccion(Integer.parseInt(attr.getNamedItem("seleccion").getNodeValue()));
									}else{
										c_enc.setSeleccion(0);
									}
								}else{
									c_enc.setSeleccion(0);
								}
								if (attr.getNamedItem("tipo")!=null){
									c_enc.setTipo(attr.getNamedItem("tipo").getNodeValue());
								}
								// get pregsGrupo
								if (attr.getNamedItem("dato")!=null){
									c_enc.setPregsGrupo(attr.getNamedItem("dato").getNodeValue());
								}
								if (attr.getNamedItem("ordenpreguntas")!=null){
									// For groups, question order and fixed questions reuse the
									// ordenrespuestas and respuestasfijas setters, replacing any
									// values read from the ordenrespuestas and respuestasfijas
									// attributes earlier.
									String ordenrespuestas = attr.getNamedItem("ordenpreguntas").getNodeValue();
									c_enc.setOrdenrespuestas(ordenrespuestas);
								}
								if (attr.getNamedItem("preguntasfijas")!=null){
									String respuestasfijas = attr.getNamedItem("preguntasfijas").getNodeValue();
									c_enc.setRespuestasfijas(respuestasfijas);
								}
							}
									
							// BUSQUEDA TYPE
								
							if (c_enc.getType().equalsIgnoreCase("busqueda")){
								String tagParserDownload = tag+" parser_download";
								Log.d(tagParserDownload, enc.getIder()+" "+enc.getIdpuber());
								
								long inicio = System.currentTimeMillis();
								
								// Obtener hasta donde hay que recorrerse la busqueda
								int numIteracionesBusq = parser_iteraciones_busqueda(idUsuario, c_enc.getPubpr(), null, url);
								Log.d(tag,"Iteraciones "+numIteracionesBusq);
								List<Busqueda> busquedas = new ArrayList<Busqueda>();
								// Pages are numbered from 1, so with 3 iterations the loop
								// requests pages 1, 2 and 3 and concatenates them in that order. A
								// null page is requested once more; a second null abandons the
								// whole survey with null, after the finally block runs.
								for (int j=0;j<numIteracionesBusq;j++){
									List<Busqueda> busquedas2 = parser_busqueda(idUsuario, c_enc.getPubpr(), j+1, null, url);
									if (busquedas2 != null) {
										busquedas.addAll(busquedas2);
										Log.d(tag,"Busquedas "+j+" "+"numBusq="+busquedas.size());
									} else {
										// Volver a intentar la descarga
										busquedas2 = parser_busqueda(idUsuario, c_enc.getPubpr(), j+1, null, url);
										if (busquedas2 == null) {
											return null;
										}
										busquedas.addAll(busquedas2);
										Log.d(tag,"Busquedas "+j+" "+"numBusq="+busquedas.size());
									}
								}
								
								// set mensaje x defecto en el campo texto
								if (attr.getNamedItem("textodefectob") != null){
									String textodefectos = attr.getNamedItem("textodefectob").getNodeValue();
									c_enc.setTextodefecto(textodefectos);
								}
								
								c_enc.setBusquedas(busquedas);
								// Search options are copied from pubrr, as for datepicker.
								c_enc.setOptions(c_enc.getPubrr());
								
								// Elapsed time is logged in seconds, e.g. 1530 ms prints 1.53.
								long fin = System.currentTimeMillis();
		
								long tiempo = fin - inicio;
								Log.d(tag,"Descarga&Parseo Busqueda:"+(tiempo/1000.0F));
							}		
								
							// AUTOCOMPLETE TYPE
							if (c_enc.getType().equalsIgnoreCase("autocomplete") && 
								attr.getNamedItem("options").getNodeValue().length() == 0){
								// An autocomplete field with empty options fetches its list from
								// the URL in rol into a file named auto plus pubpr with an xml
								// extension, e.g. auto42; the result is only logged, options stay
								// unset, and a failed download does not stop parsing. Both
								// autocomplete branches require an options attribute.
								if (attr.getNamedItem("rol")!=null){
									String nombreArchivo = EnquestSurvey.ut.DownloadFromUrl(context, attr.getNamedItem("rol").getNodeValue(),"auto"+c_enc.getPubpr(),"xml");
									
									// This local LogWriting is built on
									// EnquestSurvey.applicationContext and hides the lw field for
									// the rest of this block.
									LogWriting lw = new LogWriting(EnquestSurvey.applicationContext);
									// A null or empty file name counts as a failed download.
									if(nombreArchivo != null && nombreArchivo.length() != 0){
										lw.writeStringLog(tag, "Descargado "+attr.getNamedItem("rol").getNodeValue()+" a "+nombreArchivo);
									}else{
										lw.writeStringLog(tag, "NO descargado "+attr.getNamedItem("rol").getNodeValue());
									}
								}else{
									Log.d(tag, "Descargar autocomplete: NO url");
								}
							} else if (c_enc.getType().equalsIgnoreCase("autocomplete") && 
									attr.getNamedItem("options").getNodeValue().length() > 0){
								// Non-empty options are used directly, with textodefectos as the
								// default text.
								c_enc.setOptions(attr.getNamedItem("options").getNodeValue());
								if (attr.getNamedItem("textodefectos")!=null){
									c_enc.setTextodefecto(attr.getNamedItem("textodefectos").getNodeValue());
								}
							}
								
							// Funciones custom del campo; si devuelve -1 se aborta la descarga
							if (setAddFuncionesField(enc, c_enc, attr, node)==-1){
								return null;
							}
						}							
						enc.getFields().add(c_enc);    			
					}
			} else {
				// Without a root element the survey result is null.
				Log.d("FORM", "NO COGE EL XML");
				enc = null;
			}
			pasarela.desconectar();
		} catch (IllegalArgumentException e) {
			// A NumberFormatException from any parseInt or valueOf above lands here and is written
			// to the exception log before returning null.
			lw.writeExceptionLog(tag, e);
			return null;
		} catch (IOException e) {
			lw.writeExceptionLog(tag, e);
			return null;
		} finally {
			try {
				pasarela.desconectar();
            } catch (IOException e) {
            	lw.writeExceptionLog(tag, e);
    			// As in the other parsers, a failing desconectar inside finally overrides the
    			// result with null.
    			return null;
            }
		} 
		 
		return enc;
	}
	
	/*
	 * Parsear las iteraciones de la busqueda
	 */
	public int parser_iteraciones_busqueda(Long idUsuario, int pubpr, String timestamp, String url) throws ParserConfigurationException, SAXException {

		Pasarela pasarela = new Pasarela(context);
		int numIteracionesBusq = 0;
		
		try {
			Log.d(tag,"timestamp "+timestamp);
			// The null fourth argument is what separates this request from parser_busqueda's,
			// which passes the page number as text there.
			InputStream in = pasarela.downloadIteracionesBusqueda(idUsuario, pubpr, timestamp, null, url);
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        XmlPullParser xpp = factory.newPullParser();
	        xpp.setInput(in, null);
	        
	        int eventType = xpp.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	
	        	if (eventType == XmlPullParser.START_TAG) {
		        	if (xpp.getName().equalsIgnoreCase("busquedas")){
		        		if(xpp.getAttributeValue(null, "total_iteraciones")!=null){
		        			numIteracionesBusq = Integer.parseInt(xpp.getAttributeValue(null, "total_iteraciones"));
		        		}
				    }
		        }
		        eventType = xpp.next();
	        }
			pasarela.desconectar();
	        in.close();
		} catch (XmlPullParserException e) {
	    	Log.d("parser_iteraciones_busq","XmlPullParserException " + e.toString());
			return 0;
		} catch (IllegalArgumentException e) {
			Log.d("parser_iteraciones_busq","IllegalArgumentException "+e.toString());
			return 0;
        } catch (IOException e) {
        	Log.d("parser_iteraciones_busq","IOException "+e.toString());
        	return 0;
		} catch (RuntimeException e){
        	Log.d("parser_iteraciones_busq","RuntimeException "+e.toString());
        	return 0;
        
		} finally {
        	// Make sure the connection is closed in every situation
			try {
				pasarela.desconectar();
	        } catch (IOException e) {
	        	Log.d("parser_iteraciones_busq","IOException "+e.toString());
				return 0;
	        }
		}
	        
		return numIteracionesBusq;
	}
	
	/*
	 * Parsear jerarquia de la busqueda
	 */
	public List<Busqueda> parser_busqueda(Long idUsuario, int pubpr, int iteracionBusq, String timestamp, String url) throws ParserConfigurationException, SAXException {

		Pasarela pasarela = new Pasarela(context);
		Busqueda busq = null;
		List<Busqueda> busquedas = new ArrayList<Busqueda>();
		
		try {
			Log.d(tag,"timestamp "+timestamp);
			// The page number travels as decimal text, e.g. iteration 3 becomes the string 3.
			InputStream in = pasarela.downloadIteracionesBusqueda(idUsuario, pubpr, timestamp, Integer.toString(iteracionBusq), url);
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        XmlPullParser xpp = factory.newPullParser();
	        xpp.setInput(in, null);
	
	        int eventType = xpp.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	
	        	if (eventType == XmlPullParser.START_TAG) {
		        	if (xpp.getName().equalsIgnoreCase("busqueda")){
		        		busq = new Busqueda();
		        		busq.setPubpr(pubpr);
				    } else if (xpp.getName().equalsIgnoreCase("activo")){
				    	
				    	// activo is true only for the text true, in any case; anything else,
				    	// including an empty element, is false.
				    	if(xpp.nextText().equalsIgnoreCase("true")){
				    		busq.setActivo(true);
				    	}else{
				    		busq.setActivo(false);
				    	}
				    	
				    } else if (xpp.getName().equalsIgnoreCase("codigo")){
				    	busq.setCodigo(xpp.nextText());
				    } else if (xpp.getName().equalsIgnoreCase("dependencia")){
				    	// An empty dependencia leaves the dependency unset instead of making
				    	// parseInt fail.
				    	String dep = xpp.nextText();
				    	if(dep.length()>0){
				    		busq.setDependencia(Integer.parseInt(dep));
				    	} 
				    } else if (xpp.getName().equalsIgnoreCase("descripcion")){
				    	busq.setDescripcion(xpp.nextText());
				    } else if (xpp.getName().equalsIgnoreCase("id")){
				    	// id, id_busqueda, nivel, orden and respuesta must be integers; a bad
				    	// value throws NumberFormatException and the whole page becomes null.
				    	busq.setId(Integer.parseInt(xpp.nextText()));
				    } else if (xpp.getName().equalsIgnoreCase("id_busqueda")){
				    	busq.setIdbusq(Integer.parseInt(xpp.nextText()));
				    }else if (xpp.getName().equalsIgnoreCase("modificacion")){
				    	busq.setTimestamp(xpp.nextText());
				    }else if (xpp.getName().equalsIgnoreCase("nivel")){
				    	busq.setNivel(Integer.parseInt(xpp.nextText()));
				    }else if (xpp.getName().equalsIgnoreCase("nombre")){
				    	busq.setNombre(xpp.nextText());
				    }else if (xpp.getName().equalsIgnoreCase("orden")){
				    	busq.setOrden(Integer.parseInt(xpp.nextText()));
				    }else if (xpp.getName().equalsIgnoreCase("respuesta")){
				    	busq.setPubrr(Integer.parseInt(xpp.nextText()));
				    }else if (xpp.getName().equalsIgnoreCase("tipo")){
				    	busq.setTipo(xpp.nextText());
				    }
		        } else if (eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase("busqueda")){
		        	// Each closing busqueda tag appends the current object; a child tag before any
		        	// busqueda start would hit a null busq and make the page null.
		        	busquedas.add(busq);
		        }
		        eventType = xpp.next();
	        }
			pasarela.desconectar();
	        in.close();
		} catch (XmlPullParserException e) {
	    	Log.d("parser_busqueda","XmlPullParserException " + e.toString());
			return null;
		} catch (IllegalArgumentException e) {
			Log.d("parser_busqueda","IllegalArgumentException "+e.toString());
			return null;
        } catch (IOException e) {
        	Log.d("parser_busqueda","IOException "+e.toString());
        	return null;
		} catch (RuntimeException e){
        	Log.d("parser_busqueda","RuntimeException "+e.toString());
        	return null;
        
		} finally {
        	// Make sure the connection is closed in every situation
			try {
				pasarela.desconectar();
	        } catch (IOException e) {
	        	Log.d("parser_busqueda","IOException "+e.toString());
				return null;
	        }
		}
	        
		return busquedas;
	}
	
	/*
	 * Añadir a los campos custom funciones
	 */
	protected int setAddFuncionesField(Encuesta enc, Campos_Encuesta c_enc, NamedNodeMap attr, Node node){
		return 0;
	}
}
