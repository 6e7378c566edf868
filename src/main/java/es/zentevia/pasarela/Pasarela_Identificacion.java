/*
 * Logs a user in by posting an XML request and reading the server's DOM reply into an Encuestador,
 * or returning null when the login is refused or fails. login calls login_usuario, which builds
 * the request body, uses escapeXml on the credentials and gets the endpoint from setUrlLogin,
 * which a subclass can override. Attributes on the reply's root element decide the outcome, and
 * the reply also writes values into the "configuracion" SharedPreferences. The idioma and hash
 * attributes and the children of every conf element are stored whether or not the login succeeds.
 */
package es.zentevia.pasarela;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.estructura.Encuestador;
import es.zentevia.utilidades.Utilidades;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Pasarela_Identificacion implements Serializable {
	private static final String tag = Pasarela_Identificacion.class.getName();
	
	private static final long serialVersionUID = 5000061646148996433L;
	
	protected Context context;
	private static final String gzip = "";
	
	/**
	 * The context is kept for the SharedPreferences, the PackageManager lookup and each Pasarela
	 * created by this class.
	 */
	public Pasarela_Identificacion(Context context) {
		this.context=context;
	}
	
	/**
	 * The result depends on the root attributes valida and motivo_id. With valida="1" and
	 * motivo_id="3" it returns a filled, active Encuestador. With valida="0" and motivo_id="5" it
	 * returns an Encuestador holding only motivo 5. With valida="1" and motivo_id="0", or with
	 * either attribute missing, it returns null. A non-numeric value makes Integer.valueOf throw
	 * NumberFormatException, which the IllegalArgumentException branch catches, and the method
	 * then returns null.
	 */
	public Encuestador login(String user, String password, String tipo_usuario, String host) {
		Encuestador ocult_enc = new Encuestador();
		// This is declared outside the try so the catch blocks can call desconectar on it.
		Pasarela my_pas = null;
		try {						
			my_pas = new Pasarela(context);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// If this is null, parsing is skipped and the fresh, empty Encuestador created above
			// is returned.
			InputStream in_login = login_usuario(user, password, tipo_usuario, host);
			if (in_login != null) {
				Document dom;
				// The finally block closes the stream even when parse throws.
				try {
					dom = builder.parse(in_login);
				} finally {
					in_login.close();
				}
				Element root = dom.getDocumentElement();
				if (root != null) {
					NamedNodeMap node = root.getAttributes();
					String valida = null, id_motivo = null;
					if (node.getNamedItem("valida") != null) {
						valida = node.getNamedItem("valida").getNodeValue();
					} 
					if (node.getNamedItem("motivo_id") != null) {
						id_motivo = node.getNamedItem("motivo_id").getNodeValue();
					} 						
					if (node.getNamedItem("idioma") != null) {
						// The language is saved before valida is checked, so a refused login still
						// updates it.
						SharedPreferences idiomashar = context.getSharedPreferences ("configuracion", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = idiomashar.edit();
						editor.putString("idioma", node.getNamedItem("idioma").getNodeValue());
						editor.commit();								
					}	
					if (node.getNamedItem("hash") != null) {
						SharedPreferences hash = context.getSharedPreferences ("configuracion", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = hash.edit();
						editor.putString("hash", node.getNamedItem("hash").getNodeValue());
						editor.commit();								
					}			
					//solo entra si valida y motivo son distintos de nulo y ambos no son 0
					if (valida != null && id_motivo != null && (Integer.valueOf(valida) != 0 && Integer.valueOf(id_motivo) != 0)) {
						ocult_enc.setActivo(true);
						// buzon_id and p_id are read without null checks. If either is absent, the
						// resulting NullPointerException reaches the generic Exception branch, and
						// the method returns null.
						ocult_enc.setId_usuario(Integer.valueOf(node.getNamedItem("buzon_id").getNodeValue()));
						ocult_enc.setIdgfk(Integer.valueOf(node.getNamedItem("p_id").getNodeValue()));
						ocult_enc.setUser(user);
						ocult_enc.setPassword(password);
						ocult_enc.setUrl(host);
						ocult_enc.setMotivo(Integer.valueOf(id_motivo));
						ocult_enc.setValida(Integer.valueOf(valida));
						// The time of a successful login is stored in milliseconds, as a string.
						ocult_enc.setTimestamp(String.valueOf(Calendar.getInstance().getTimeInMillis()));
						if (node.getNamedItem("tipo_usuario") != null) {
							ocult_enc.setTipousuario(node.getNamedItem("tipo_usuario").getNodeValue());
						} 
					}
					else if (valida != null && id_motivo != null && Integer.valueOf(valida) == 0) {
						// Valida = 0
						ocult_enc.setMotivo(Integer.valueOf(id_motivo));							
					} 
					else {
						ocult_enc = null;
					}
				}
				// This block runs whatever the login outcome. Each conf element gets its own
				// editor, which is committed after all its children. Child names are matched
				// ignoring case and stored under lowercase keys, and unrecognised names are
				// skipped. A later conf element overwrites the keys an earlier one set.
				NodeList configuracion = root.getElementsByTagName("conf");
				for (int j = 0; j < configuracion.getLength(); j++) {  
					NodeList obj_conf = configuracion.item(j).getChildNodes();
					SharedPreferences conf_pref = context.getSharedPreferences(
							"configuracion", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = conf_pref.edit();
					for (int k = 0; k < obj_conf.getLength(); k++) {
						Node nodo = obj_conf.item(k);
						Log.i(tag, "Nodo " +nodo.getNodeName());
						if ("historial".equalsIgnoreCase(nodo.getNodeName())) {
							editor.putString("historial", nodo.getTextContent());
						} 
						else if ("galeria".equalsIgnoreCase(nodo.getNodeName())) {
							editor.putString("galeria", nodo.getTextContent());
						} 
						else if ("desplegable".equalsIgnoreCase(nodo.getNodeName())) {
							editor.putString("desplegable", nodo.getTextContent());
						} 
						else if ("foto".equalsIgnoreCase(nodo.getNodeName())) {
							editor.putString("foto", nodo.getTextContent());
						} 
						else if ("matriz".equalsIgnoreCase(nodo.getNodeName())) {
							editor.putString("matriz", nodo.getTextContent());
						} 	
						else if ("notificaciones".equalsIgnoreCase(nodo.getNodeName())) {
							editor.putString("notificaciones", nodo.getTextContent());
						}				
						else if ("lanzarcamara".equalsIgnoreCase(nodo.getNodeName())) {
							editor.putString("lanzarcamara", nodo.getTextContent());
						}							
						else if ("lanzargaleria".equalsIgnoreCase(nodo.getNodeName())) {
							editor.putString("lanzargaleria", nodo.getTextContent());
						}								
					}
					editor.commit();
				}
			}
			my_pas.desconectar();
			return ocult_enc;
		}catch (IllegalArgumentException  iae) {						
			Log.d("parser_login:C1:", iae.toString());
			try {
				my_pas.desconectar();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}catch (IOException iae) {			
			Log.d("parser_login:C2:", iae.toString());
			try {
				my_pas.desconectar();
			} catch (IOException ioe) {
				Log.e(tag+"IOException", ioe.toString());
				ioe.printStackTrace();
			}
			return null;
		}catch (ParserConfigurationException pce) {			
			Log.e(tag+"ParserConfigurationExc", pce.toString());
		}catch (SAXException saxe) {			
			Log.e(tag+"SAXException", saxe.toString());
		}catch (Exception e) {
			Log.e(tag+"Exception", e.toString());
		}
		return null;
	}
	
	/**
	 * If the app version can't be read, "Desc" is sent instead. Only user and password pass
	 * through escapeXml, and the other values are concatenated as they are. The method returns
	 * whatever stream envio gives back for the endpoint from setUrlLogin.
	 */
	public InputStream login_usuario(String user, String password, String tipo_usuario, String host) {
		String versionName;
		
		PackageManager manager = this.context.getPackageManager(); 
		try {
			PackageInfo myinfo = manager.getPackageInfo(this.context.getPackageName(), 0);
			versionName = myinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Version", "No se puede obtener la version");
			versionName = "Desc";
		}
		Utilidades utilidades = new Utilidades();
		return (new Pasarela(this.context)).envio(setUrlLogin(host), "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?><encuestador><user>"+escapeXml(user)+"</user><password>"+escapeXml(password)+"</password><tipo_usuario>"+tipo_usuario+"</tipo_usuario><version>"+versionName+"</version><dispositivo>"+utilidades.getDeviceInfo()+"</dispositivo>"+"<idioma>"+utilidades.getIdioma()+"</idioma></encuestador>");		
	}	
		
	/**
	 * This is protected so a subclass can send the same login body to a different endpoint.
	 */
	protected String setUrlLogin(String host){
		return EnquestSurvey.applicationProtocolo+host+"/rest/action/usuario_SMF";
	}

	// Escapa los caracteres especiales de XML en los valores introducidos por el usuario
	static String escapeXml(String value) {
		// A null value stays null, so the concatenation in login_usuario writes the text "null"
		// into the element.
		return value == null ? null : TextUtils.htmlEncode(value);
	}
}
