/*
 * Parses server replies, read as streams from PasarelaCodec or Pasarela, into Favoritos, Busquedas
 * and ListadoBusqueda objects, mostly with DOM parsing and, for per-province records, with an
 * XmlPullParser. Each public parser method opens its own PasarelaCodec, parses, calls desconectar,
 * and returns null on most I/O or parse failures. For the full download, parser_downloadBusquedas
 * fills the header of the shared listadoServidor and then calls parserBusqueda. parserBusqueda
 * launches one ParserBusqueda task per busqueda node, or per batch of five, and spins until the
 * tasks have raised lockCont far enough. The tasks append records to listadoServidor under the
 * instance lock, and a task that gives up sets busquedasOK to false and lockCont to 99999 so the
 * wait ends.
 */
package es.zentevia.pasarela;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.estructura.Busquedas;
import es.zentevia.estructura.Favoritos;
import es.zentevia.estructura.ListadoBusqueda;
import es.zentevia.utilidades.Utilidades;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Parser_Pasarela_Codec extends Parser_Pasarela {
	private static final String tag = Parser_Pasarela_Codec.class.getName();
	/**
	 * Kept for the codec and connectivity calls, and cast to Activity in parserBusqueda and
	 * BusquedaCodec to post task launches on the UI thread, so the batch download needs an
	 * Activity here.
	 */
	private Context context;
	
	public Parser_Pasarela_Codec(Context _context){
		super(_context);
		context = _context;
	}
	/**
	 * Fetches the favourites list through PasarelaCodec.listadoFavoritos, passing Lista and the
	 * other arguments through, and maps each item element's gfk_id, estado, timestamp and alias
	 * attributes onto a new Favoritos, leaving absent attributes unset. A null stream makes
	 * DocumentBuilder.parse throw IllegalArgumentException, which returns null.
	 */
	public List<Favoritos> parser_listadoFavoritos(String ruta,String tipo,List<Favoritos> Lista,int iduser,int iddto,int opcion,String version,String iddisp,String dispositivo) throws SAXException, ParserConfigurationException{
		List<Favoritos> listadoFavoritos = new ArrayList<Favoritos>();
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		PasarelaCodec inputStream = new PasarelaCodec(context);
		DocumentBuilder docBuilder;
		 
		try { 
			docBuilder = dbfac.newDocumentBuilder();
			Document doc;
			doc = docBuilder.parse(inputStream.listadoFavoritos(ruta,tipo,Lista,iduser,iddto,opcion,version,iddisp,dispositivo));
			
			Element raiz = doc.getDocumentElement();
			if(raiz != null){
				// Items are read only when the root's estado is "1", ignoring case; any other
				// value gives an empty list rather than null.
				if(raiz.getAttribute("estado").equalsIgnoreCase("1")){
					NodeList items = raiz.getElementsByTagName("item");

					for(int i = 0; i < items.getLength(); i++){
						Node hijo = items.item(i);

						NamedNodeMap attr = hijo.getAttributes();
						Favoritos favoritos = new Favoritos();

						if(attr.getNamedItem("gfk_id")!= null){
							favoritos.setGfk_id(attr.getNamedItem("gfk_id").getNodeValue());
						}
						if(attr.getNamedItem("estado")!= null){
							favoritos.setEstado(attr.getNamedItem("estado").getNodeValue());
						}
						if(attr.getNamedItem("timestamp")!= null){
							favoritos.setTimestamp(attr.getNamedItem("timestamp").getNodeValue());
						}
						if(attr.getNamedItem("alias")!= null){
							favoritos.setAlias(attr.getNamedItem("alias").getNodeValue());
						}
						listadoFavoritos.add(favoritos);
					}
				}
			}
			
			inputStream.desconectar();
		} catch (IllegalArgumentException e) {
			Log.d("IllegalArgumentExc", e.toString());
			return null;
		} catch (SAXParseException e) {
			Log.d("SAXParseException", e.toString());
			return null;
		} catch (SAXException e) {
			Log.d("SAXException", e.toString());
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				// A return inside finally replaces any earlier outcome, so an IOException from
				// this second desconectar turns even a fully parsed list into null.
				inputStream.desconectar();
			} catch (IOException e) {
				return null;
			}
		}
		
		
		return listadoFavoritos;
	}
	
	/**
	 * Reads the root's p_id and timestamp into the ListadoBusqueda and turns each item element
	 * into a Busquedas appended to getBusquedas(). SAXException is not caught here and propagates
	 * to the caller after the finally block runs.
	 */
	public ListadoBusqueda parser_listadoBusquedas(String ruta,String tipo,int iduser,String iddisp,int iddto,String version,String opcion,String dispositivo) throws SAXException, ParserConfigurationException{
		ListadoBusqueda listadoBusquedas = new ListadoBusqueda();
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		PasarelaCodec inputStream = new PasarelaCodec(context);
		DocumentBuilder docBuilder;
		 
		try {
			docBuilder = dbfac.newDocumentBuilder();
			Document doc;
			doc = docBuilder.parse(inputStream.listadoBusquedas(ruta,tipo,iduser,iddisp,iddto,version,opcion,dispositivo));
			
			Element raiz = doc.getDocumentElement();
			if(raiz != null){
				listadoBusquedas.setPid(raiz.getAttribute("p_id"));
				listadoBusquedas.setTimestamp(raiz.getAttribute("timestamp"));

				NodeList items = raiz.getElementsByTagName("item");

				for(int i = 0; i < items.getLength(); i++){
					Node hijo = items.item(i);

					NamedNodeMap attr = hijo.getAttributes();
					Busquedas bs = new Busquedas();
					if(attr.getNamedItem("provincia")!= null){
						// Each text value is upper-cased, encoded with the platform default
						// charset and decoded again as UTF-8; an UnsupportedEncodingException
						// would land in the IOException handler and yield null.
						bs.setFiltro1(new String(attr.getNamedItem("provincia").getNodeValue().toUpperCase().getBytes(), "UTF-8"));
					}
					if(attr.getNamedItem("municipio")!= null){
						bs.setFiltro2(new String(attr.getNamedItem("municipio").getNodeValue().toUpperCase().getBytes(), "UTF-8"));
					}
					// filtro3 is built as nombre-direccion-bandera in upper case, e.g. nombre
					// "Norte", direccion "Calle Mayor 1", bandera "Azul" gives "NORTE-CALLE MAYOR
					// 1-AZUL", and without bandera it keeps the trailing dash, "NORTE-CALLE MAYOR
					// 1-".
					String aux = "";
					if(attr.getNamedItem("nombre")!= null){
						aux = new String(attr.getNamedItem("nombre").getNodeValue().toUpperCase().getBytes(), "UTF-8")+"-";
						bs.setFiltro3(aux);
					}
					if(attr.getNamedItem("direccion")!= null){
						aux = aux+new String(attr.getNamedItem("direccion").getNodeValue().toUpperCase().getBytes(), "UTF-8")+"-";
						bs.setFiltro3(aux);
						// resultado keeps direccion in its original case, unlike the upper-cased
						// filter fields.
						bs.setResultado(new String(attr.getNamedItem("direccion").getNodeValue().getBytes(), "UTF-8"));
					}
					if(attr.getNamedItem("bandera")!= null){
						bs.setFiltro3(aux+new String(attr.getNamedItem("bandera").getNodeValue().toUpperCase().getBytes(), "UTF-8"));
					}					
					if(attr.getNamedItem("gfk_id")!= null){
						bs.setDato(attr.getNamedItem("gfk_id").getNodeValue());
					}
					if(attr.getNamedItem("latitud")!= null){
						bs.setLatitud(attr.getNamedItem("latitud").getNodeValue());
					}
					if(attr.getNamedItem("longitud")!= null){
						bs.setLongitud(attr.getNamedItem("longitud").getNodeValue());
					}					
					if(attr.getNamedItem("estado")!= null){
						bs.setEstado(attr.getNamedItem("estado").getNodeValue());
					}	
					if(attr.getNamedItem("last_update")!= null){
						bs.setLast_update(attr.getNamedItem("last_update").getNodeValue());
					}	
					if(attr.getNamedItem("params")!= null){
						bs.setParams(attr.getNamedItem("params").getNodeValue());
					}	
					listadoBusquedas.getBusquedas().add(bs);
				}
			}
			
			inputStream.desconectar();
		} catch (IllegalArgumentException e) {
			Log.d(tag, e.toString());
			return null;
		} catch (IOException e) {
			Log.d(tag, e.toString());
			return null;
		} finally {
			try {
				inputStream.desconectar();
			} catch (IOException e) {
				Log.d(tag, e.toString());
				return null;
			}
		}
		
		
		return listadoBusquedas;
	}	
	
	/**
	 * Asks the same listadoBusquedas endpoint but reads only the first line of the reply as plain
	 * text; the result is true only when that line is "1", ignoring case.
	 */
	public boolean parser_hayBusquedas(String ruta,String tipo,int iduser,String iddisp,int iddto,String version,String opcion,String dispositivo) throws SAXException, ParserConfigurationException{
		PasarelaCodec inputStream = new PasarelaCodec(context);
		

		try {			
			InputStream gzipStream = inputStream.listadoBusquedas(ruta,tipo,iduser,iddisp,iddto,version,opcion,dispositivo);
					
			String data ="";
			
				
			if (gzipStream!=null){
				BufferedReader reader = new BufferedReader(new InputStreamReader(gzipStream));
				// One line is enough for the flag, so the reader is closed straight away; a null
				// stream or an empty reply falls through to the final return false.
				String line = reader.readLine();
				reader.close();
				
				inputStream.desconectar();
					
				Log.d("parser_hayBusquedas", "Resultado:"+line);
				if(line != null){
					data=line;
				
					if(data.equalsIgnoreCase("1")){
					return true;
					}else{ //no hay busquedas en el servidor
						return false;
					}
				}
				
			}
			
		}catch (IOException e) {
			// Any read failure counts as "no searches" after a best-effort disconnect.
			Log.d("parser_hayBusquedas", e.toString());
			
				try {
					inputStream.desconectar();
				}catch(IOException e2){
					e2.printStackTrace();
				}				
			return false;
		}
		return false;
	}
	
	/**
	 * Shared accumulator: parser_downloadBusquedas writes its header fields, and every
	 * ParserBusqueda task appends record strings to its getBusquedasString() list. It is created
	 * once, so every call returns this same instance.
	 */
	ListadoBusqueda listadoServidor = new ListadoBusqueda();
	/**
	 * Copies of the last parser_downloadBusquedas arguments, read later by the runnables in
	 * parserBusqueda and BusquedaCodec when they build task parameters, so they must be set before
	 * those launch.
	 */
	private String idencuesta,idpubencuesta,url;
	/**
	 * Parses the root's text attributes into listadoServidor, then hands the busqueda elements to
	 * parserBusqueda, which blocks until all per-province downloads have reported back. Returns
	 * null if parserBusqueda reports -1 or on I/O failure.
	 */
	public ListadoBusqueda parser_downloadBusquedas(String idencuesta,String idpubencuesta,String url) throws SAXException, ParserConfigurationException{
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		PasarelaCodec inputStream = new PasarelaCodec(context);
		DocumentBuilder docBuilder;
		this.url = url;
		this.idencuesta = idencuesta;
		this.idpubencuesta = idpubencuesta;		
		
		try {
			docBuilder = dbfac.newDocumentBuilder();
			Document doc;
			
			doc = docBuilder.parse(inputStream.downloadBusquedas(idencuesta,idpubencuesta,url));
			 
			Element raiz = doc.getDocumentElement();
			if(raiz != null){
				listadoServidor.setFiltro(raiz.getAttribute("filtro"));
				listadoServidor.setTimestamp(raiz.getAttribute("timestamp"));
				listadoServidor.setResultado(raiz.getAttribute("resultado"));
				listadoServidor.setTxttitdesc(raiz.getAttribute("txttitdesc"));
				listadoServidor.setTxtresultdefecto(raiz.getAttribute("txtresultdefecto"));
				listadoServidor.setTxtpopup(raiz.getAttribute("txtpopup"));
				listadoServidor.setTxtpopup2(raiz.getAttribute("txtpopup2"));
				// The setter for txtpopupdel reads the attribute named "txtpopdel", and the next
				// line likewise reads "txtpopdel2".
				listadoServidor.setTxtpopupdel(raiz.getAttribute("txtpopdel"));
				listadoServidor.setTxtpopupdel2(raiz.getAttribute("txtpopdel2"));
				listadoServidor.setTxtdefecto(raiz.getAttribute("txtdefecto"));
				listadoServidor.setTxtcontdesc(raiz.getAttribute("txtcontdesc"));
				listadoServidor.setTxtbtndesc(raiz.getAttribute("txtbtndesc"));
				listadoServidor.setTxtanyadir(raiz.getAttribute("txtanyadir"));
				listadoServidor.setTxtalias(raiz.getAttribute("txtalias"));
				
				NodeList busquedas = raiz.getElementsByTagName("busqueda");
				Log.d(tag,"Num busq "+busquedas.getLength());

				// Records from an earlier download are removed before the tasks start appending,
				// since the list lives on the shared listadoServidor.
				listadoServidor.getBusquedasString().clear();
				if(parserBusqueda(busquedas)==-1){
					return null;
				}
				
			}
			
			inputStream.desconectar();
		} catch (IllegalArgumentException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				inputStream.desconectar();
			} catch (IOException e) {
				return null;
			}
		}
		
		
		return listadoServidor;
	}
	/**
	 * Count of ParserBusqueda tasks that have finished successfully; volatile so the spinning
	 * loops in parserBusqueda and BusquedaCodec see updates made by the task threads. 99999 is
	 * written on failure to push it past any wait target.
	 */
	private volatile int lockCont=0;
	/**
	 * Set to false by a task that gives up; parserBusqueda then returns -1 even though lockCont
	 * ended its wait.
	 */
	private boolean busquedasOK=true;

	
	/**
	 * Background download of one province code, or a "|"-joined batch of codes. Parameters are, in
	 * order, idencuesta, idpubencuesta, url, count and codigo, matching the arrays built in
	 * parserBusqueda.
	 */
	private class ParserBusqueda extends AsyncTask<String,Void,Void>  {
		
		Vector<String> busquedas;
		int reintentos=0;
		
		@Override
		protected void onPreExecute() {
			Log.d(tag, "ParserBusqueda onPreExecute");
			busquedas=new Vector<String>();						
		}
		@Override
		protected Void doInBackground(String... params) {
			try {
				Log.d(tag, "ParserBusqueda doInBackground");
				// A non-empty vector counts as success; an empty vector and null both go to the
				// retry logic below.
				busquedas = parser_busquedas(params[0],params[1],params[2],params[3],params[4]);
	
				if (busquedas!= null){
					if (busquedas.size()>0){
						// Locks on the outer instance because several tasks can run at once on
						// THREAD_POOL_EXECUTOR and append to the same list and counters.
						synchronized (Parser_Pasarela_Codec.this) {
						listadoServidor.getBusquedasString().addAll(busquedas);
						establecimientoCont=establecimientoCont+busquedas.size();							
						lockCont++;
						}
					}else{
						Log.d("ParserDownload","Fallo Busquedas Provincia "+params[4]+".Reintentamos!");
						Utilidades utilidades=new Utilidades();
						// Retries by calling doInBackground again on the same thread while
						// reintentos is 0, 1 or 2, so a province gets at most four attempts;
						// without network, or after the third retry, the task marks failure
						// instead.
						if (reintentos<=2){
							if (utilidades.isNetworkAvailable(context)){  //hay conexion disponible
								reintentos=reintentos+1;
								doInBackground(params);
							}else{ //hay reintentos y no hay conexion disponible
								// 99999 exceeds any wait target in parserBusqueda, so the spinning
								// caller stops and then sees busquedasOK false.
								lockCont=99999;
								busquedasOK=false;
							}
						}else{
							lockCont=99999;
							busquedasOK=false;
						}
					}
				}else{
					
						Log.d("ParserDownload","Fallo Busquedas Provincia "+params[4]+".Reintentamos!");
						Utilidades utilidades=new Utilidades();
						if (reintentos<=2){
							if (utilidades.isNetworkAvailable(context)){  //hay conexion disponible
								reintentos=reintentos+1;
								doInBackground(params);
							}else{ //hay reintentos y no hay conexion disponible
								lockCont=99999;
								busquedasOK=false;
							}
						}else{
							lockCont=99999;
							busquedasOK=false;
						}					
				}	
	
			} catch (NumberFormatException e) {
				// These four exceptions are only logged; they leave lockCont and busquedasOK
				// unchanged.
				Log.d("ParserDownload", e.toString());
				e.printStackTrace();
	
			} catch (DOMException e) {
				Log.d("ParserDownload", e.toString());
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				Log.d("ParserDownload", e.toString());
				e.printStackTrace();
			} catch (SAXException e) {
				Log.d("ParserDownload", e.toString());
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				Log.d("XmlPullParserException", e.toString());
				e.printStackTrace();
				// A malformed pull-parser stream is treated as a hard failure, like running out of
				// retries.
				busquedasOK=false;
				lockCont=99999;
			}	
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d(tag, "ParserBusqueda doInBackground "+result);
		}	
	}
	/**
	 * Running total of record strings appended by all tasks, logged by BusquedaCodec; it is added
	 * to under the instance lock and not reset in this class.
	 */
	private int establecimientoCont = 0;
	/**
	 * AsyncTask form of parserBusqueda: onPreExecute measures the connection and resets lockCont
	 * on the UI thread, and doInBackground launches the same batched or per-node tasks and spins
	 * on lockCont off the UI thread, returning the count or -1.
	 */
	private class BusquedaCodec extends AsyncTask<NodeList, Void,Integer> {
		int res=-1;
		boolean connectionFast;
		@Override
		protected void onPreExecute() {
			Log.d(tag, "BusquedaCodec onPreExecute");
			Utilidades utilidades = new Utilidades();
			connectionFast = true;
			// On a connection isConnectedFast does not report as fast, nodes are grouped in fives
			// to cut the number of requests.
			if (!utilidades.isConnectedFast(context)){
				connectionFast = false;
			}
			// Reset before doInBackground so counts left by an earlier run do not satisfy the
			// wait.
			lockCont=0;
			Log.d(tag, "FIN onPreExecute");
		}
		@Override
		protected Integer doInBackground(NodeList... params) {
			
			
			Log.d(tag, "BusquedaCodec doInBackground");
			if (!connectionFast){			
				String count = "";
				String codigo = "";	
			
				for (int i=0;i<params[0].getLength();i++){
					if(params[0].item(i).getNodeType() == Element.ELEMENT_NODE){
		
						NamedNodeMap attrbusqueda = params[0].item(i).getAttributes();
						if ((i+1)%5==0){
							count =count+"|"+attrbusqueda.getNamedItem("count").getNodeValue();
							codigo = codigo+"|"+attrbusqueda.getNamedItem("codigo").getNodeValue();
							final String countF = count;
							final String codigoF =codigo;
							((Activity)context).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									ParserBusqueda downloader= new ParserBusqueda();
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
										downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] {idencuesta,idpubencuesta,url,countF,codigoF});
									} else {
										downloader.execute(new String[] {idencuesta,idpubencuesta,url,countF,codigoF});
									 }
								}
							});
							
							count="";
							codigo="";
						}else if ((i+1)!=params[0].getLength()){
							if(i%5==0){
								count =count + attrbusqueda.getNamedItem("count").getNodeValue();
								codigo = codigo +attrbusqueda.getNamedItem("codigo").getNodeValue();
							}else{
								count =count +"|"+ attrbusqueda.getNamedItem("count").getNodeValue();
								codigo = codigo +"|"+ attrbusqueda.getNamedItem("codigo").getNodeValue();
							}
								
						}else{
							count =count +"|"+ attrbusqueda.getNamedItem("count").getNodeValue();
							codigo = codigo +"|"+ attrbusqueda.getNamedItem("codigo").getNodeValue();
							final String countF = count;
							final String codigoF =codigo;
							
							((Activity)context).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									ParserBusqueda downloader= new ParserBusqueda();
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
										downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] {idencuesta,idpubencuesta,url,countF,codigoF});
									} else {
										downloader.execute(new String[] {idencuesta,idpubencuesta,url,countF,codigoF});
									 }
								}
							});
							
							count="";
							codigo="";
						}
					}				

				}			
				
			}else{
				for (int i=0;i<params[0].getLength();i++){
					if(params[0].item(i).getNodeType() == Element.ELEMENT_NODE){
		
						final NamedNodeMap attrbusqueda = params[0].item(i).getAttributes();
						
						

						((Activity)context).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ParserBusqueda downloader= new ParserBusqueda();
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
									downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] {idencuesta,idpubencuesta,url,attrbusqueda.getNamedItem("count").getNodeValue(),
										attrbusqueda.getNamedItem("codigo").getNodeValue()});
								} else {
								    downloader.execute(new String[] {idencuesta,idpubencuesta,url,attrbusqueda.getNamedItem("count").getNodeValue(),
										attrbusqueda.getNamedItem("codigo").getNodeValue()});
								 }
							}
						});
						
					}				
				}
			}			
	if (!connectionFast){
		// Slow mode launches one task per five nodes, rounded up, so it waits for (n+4)/5
		// completions; fast mode waits for n.
		while (lockCont<(params[0].getLength()+4)/5){}
		res = lockCont;
		
	}else{
		while (lockCont<params[0].getLength()){}
		res= lockCont;
	}
	if (!busquedasOK){
		return -1;
	}
	Log.d(tag, "FIN doInBackground");
			return res;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			Log.d(tag, "BusquedaCodec onPostExecute "+result);
			Log.d(tag, "BusquedaCodec onPostExecute establecimientoCont"+establecimientoCont);
	}	
}	


	/**
	 * Suffix appended to the sincEESS_GFK endpoint path in sincEESS.
	 */
	private static final String gzip = "_GZIP";
	/**
	 * Launches one ParserBusqueda per busqueda node, or per group of five on a slow connection,
	 * then spins the calling thread until lockCont reaches the number of launched tasks. Returns
	 * that count, or -1 if any task set busquedasOK to false. For an empty NodeList both targets
	 * are 0, so it returns 0 at once.
	 */
	public int parserBusqueda(final NodeList busquedas){
		Utilidades utilidades = new Utilidades();
		boolean connectedFast = utilidades.isConnectedFast(context);
		lockCont=0;
		if (!connectedFast){
			String count = "";
			String codigo = "";	
			

			for (int i=0;i<busquedas.getLength();i++){
				if(busquedas.item(i).getNodeType() == Element.ELEMENT_NODE){

					NamedNodeMap attrbusqueda = busquedas.item(i).getAttributes();
					// Batch assembly by index: i%5==0 starts a batch without a leading "|",
					// (i+1)%5==0 closes and launches it. For seven nodes a to g this sends
					// "a|b|c|d|e" at i=4 and "f|g" for the final two, two tasks in all, matching
					// (7+4)/5.
					if ((i+1)%5==0){
						count =count+"|"+attrbusqueda.getNamedItem("count").getNodeValue();
						codigo = codigo+"|"+attrbusqueda.getNamedItem("codigo").getNodeValue();
						final String countF = count;
						final String codigoF =codigo;
						((Activity)context).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ParserBusqueda downloader= new ParserBusqueda();
								// From Honeycomb on, plain execute() runs AsyncTasks one at a
								// time, so the thread pool executor is used to run the downloads
								// in parallel.
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
									downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] {idencuesta,idpubencuesta,url,countF,codigoF});
								} else {
									downloader.execute(new String[] {idencuesta,idpubencuesta,url,countF,codigoF});
								 }
							}
						});
						
						count="";
						codigo="";
					}else if ((i+1)!=busquedas.getLength()){
						if(i%5==0){
							count =count + attrbusqueda.getNamedItem("count").getNodeValue();
							codigo = codigo +attrbusqueda.getNamedItem("codigo").getNodeValue();
						}else{
							count =count +"|"+ attrbusqueda.getNamedItem("count").getNodeValue();
							codigo = codigo +"|"+ attrbusqueda.getNamedItem("codigo").getNodeValue();
						}
							
					}else{
						// The last node closes a partial batch and always prefixes "|"; with six
						// nodes the final batch is the single element sent as "|f".
						count =count +"|"+ attrbusqueda.getNamedItem("count").getNodeValue();
						codigo = codigo +"|"+ attrbusqueda.getNamedItem("codigo").getNodeValue();
						final String countF = count;
						final String codigoF =codigo;
						
						((Activity)context).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ParserBusqueda downloader= new ParserBusqueda();
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
									downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] {idencuesta,idpubencuesta,url,countF,codigoF});
								} else {
									downloader.execute(new String[] {idencuesta,idpubencuesta,url,countF,codigoF});
								 }
							}
						});
						
						count="";
						codigo="";
					}
				}				

			}			
			
		}else{
			// Fast mode gives every node its own task, reading count and codigo when the runnable
			// runs on the UI thread.
			for (int i=0;i<busquedas.getLength();i++){
				if(busquedas.item(i).getNodeType() == Element.ELEMENT_NODE){

					final NamedNodeMap attrbusqueda = busquedas.item(i).getAttributes();
					
					

					((Activity)context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ParserBusqueda downloader= new ParserBusqueda();
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
								downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] {idencuesta,idpubencuesta,url,attrbusqueda.getNamedItem("count").getNodeValue(),
									attrbusqueda.getNamedItem("codigo").getNodeValue()});
							} else {
							    downloader.execute(new String[] {idencuesta,idpubencuesta,url,attrbusqueda.getNamedItem("count").getNodeValue(),
									attrbusqueda.getNamedItem("codigo").getNodeValue()});
							 }
						}
					});
					
				}				
			}
		}			
		int res =-1;
		// Espera activa hasta que las descargas lanzadas actualicen lockCont
		if (!connectedFast){
			// Targets are ceil(n/5) for batches and n for single nodes; a failing task's 99999
			// also ends the loop.
			while (lockCont<(busquedas.getLength()+4)/5){}
			res = lockCont;
			
		}else{
			while (lockCont<busquedas.getLength()){}
			res= lockCont;
		}
		// A failure reported by any task overrides the completion count.
		if (!busquedasOK){
			return -1;
		}
		Log.d(tag, "FIN doInBackground");
		return res;
	}
	
	/**
	 * Downloads the records for codigo through downloadBusquedasProvincia and pull-parses them,
	 * turning each registro start tag into one string. Returns null on I/O, illegal-argument or
	 * runtime failures, while XmlPullParserException propagates so ParserBusqueda can mark the
	 * whole download as failed.
	 */
	public Vector<String> parser_busquedas(String idencuesta,String idpubencuesta,String url,String count,String codigo) throws SAXException, ParserConfigurationException, XmlPullParserException{
			PasarelaCodec inputStream = new PasarelaCodec(context);
			Vector<String> vector = new Vector<String>();
			try {
				InputStream gzipStream = inputStream.downloadBusquedasProvincia(idencuesta,idpubencuesta,codigo,url);
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				// A null encoding lets the pull parser pick the encoding from the stream itself.
				parser.setInput(gzipStream, null);
			 
				int eventType = parser.getEventType();
				String data ="";
				while(eventType !=XmlPullParser.END_DOCUMENT){
					switch(eventType)
					{
						case XmlPullParser.START_DOCUMENT:break;
									            
						case XmlPullParser.START_TAG:
											                
							// In the busquedas tag a missing provincia attribute makes
							// equalsIgnoreCase run on null, which lands in the RuntimeException
							// handler and yields null.
							if (parser.getName().equalsIgnoreCase("busquedas")){
								if((parser.getAttributeValue(null, "provincia").equalsIgnoreCase(codigo))&&(parser.getAttributeValue(null, "timestamp")!=null)){
									parser.getAttributeValue(null, "timestamp");
									}
								}else if (parser.getName().equalsIgnoreCase("registro")){
									// Each record becomes "dato#params", e.g. dato "123" and
									// params "x=1" give "123#x=1"; without params it is just
									// "123", without dato "#x=1", and with neither an empty string
									// is still added.
									data = "";
									if(parser.getAttributeValue(null, "dato")!= null)
									{
										data = data+parser.getAttributeValue(null, "dato");
									}
									if(parser.getAttributeValue(null, "params")!= null)
									{
										data = data+"#"+parser.getAttributeValue(null, "params");
									}
									vector.add(data);
								}
								break;
							case XmlPullParser.END_TAG:break;
						}
				        eventType=parser.next();
					}
					inputStream.desconectar();
					gzipStream.close();
				} catch (IllegalArgumentException e) {
					return null;
				} catch (IOException e) {
					return null;
				}catch (RuntimeException e) {
					Log.d("Download","RuntimeException "+e.toString());
					return null;
				}finally{	
					
					try {
						inputStream.desconectar();
					} catch (IOException e) {
						return null;
					}					
				}
			
			
			return vector;
		}
	/**
	 * Builds an ISO-8859-1 XML body with the user, device and version fields plus gfkid and
	 * timestamp, posts it with Pasarela.envio and returns the raw reply stream for the caller to
	 * parse.
	 */
	private InputStream sincEESS(int idencuestador,String url,String nusuario,int iddispositivo,String version,String iddisp,String dispositivo,String gfkid,String timestamp) throws IOException{
    	Pasarela pasarela =new Pasarela(context);
    	 InputStream inputstream = null;
			// The final address is applicationProtocolo + url +
			// "/rest/action/gfk/sincEESS_GFK_GZIP", since gzip holds "_GZIP".
			url=EnquestSurvey.applicationProtocolo +url + "/rest/action/gfk/sincEESS_GFK"+gzip;
			String xml = "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>"+
				"<encuestador>"+
				"<id_usuario>"+idencuestador+"</id_usuario>"+
				"<tipo_usuario>"+nusuario+"</tipo_usuario>"+
				"<p_id>"+iddispositivo+"</p_id>"+
				"<version>"+version+"</version>"+
				"<iddisp>"+iddisp+"</iddisp>"+
				"<dispositivo>"+dispositivo+"</dispositivo>"+
				"<gfkid>"+gfkid+"</gfkid>"+
				"<timestamp>"+timestamp+"</timestamp>"+
				"</encuestador>";
			inputstream = pasarela.envio(url,xml);
      
        return inputstream;
    	}
    /**
     * Parses the sincEESS reply with the same attribute mapping as parser_listadoBusquedas, except
     * that last_update is converted to epoch milliseconds. Returns a single Busquedas, or null
     * when there are no items or on failure.
     */
    public Busquedas parser_sinc_eess(int idencuestador,String url,String nusuario,int iddispositivo,String version,String iddisp,String dispositivo,String gfkid,String timestamp) throws SAXException, ParserConfigurationException{
    	DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		PasarelaCodec inputStream = new PasarelaCodec(context);
		DocumentBuilder docBuilder;
		Busquedas listado=null;
		try {
			docBuilder = dbfac.newDocumentBuilder();
			Document doc;
			doc = docBuilder.parse(sincEESS(idencuestador,url,nusuario,iddispositivo,version,iddisp,dispositivo,gfkid,timestamp));
			Element raiz = doc.getDocumentElement();
			if(raiz != null){
				// An empty or non-numeric estado makes Integer.parseInt throw
				// NumberFormatException, a subclass of IllegalArgumentException, so the handler
				// below returns null.
				int estado= Integer.parseInt(raiz.getAttribute("estado"));
				Log.d(tag,"estado "+estado);
				NodeList items = raiz.getElementsByTagName("item");

				for(int i = 0; i < items.getLength(); i++){
					Node hijo = items.item(i);

					NamedNodeMap attr = hijo.getAttributes();
					Busquedas bs = new Busquedas();
					if(attr.getNamedItem("provincia")!= null){
						bs.setFiltro1(new String(attr.getNamedItem("provincia").getNodeValue().toUpperCase().getBytes(), "UTF-8"));
					}
					if(attr.getNamedItem("municipio")!= null){
						bs.setFiltro2(new String(attr.getNamedItem("municipio").getNodeValue().toUpperCase().getBytes(), "UTF-8"));
					}
					String aux = "";
					if(attr.getNamedItem("nombre")!= null){
						aux = new String(attr.getNamedItem("nombre").getNodeValue().toUpperCase().getBytes(), "UTF-8")+"-";
						bs.setFiltro3(aux);
					}
					if(attr.getNamedItem("direccion")!= null){
						aux = aux+new String(attr.getNamedItem("direccion").getNodeValue().toUpperCase().getBytes(), "UTF-8")+"-";
						bs.setFiltro3(aux);
						bs.setResultado(new String(attr.getNamedItem("direccion").getNodeValue().getBytes(), "UTF-8"));
					}
					if(attr.getNamedItem("bandera")!= null){
						bs.setFiltro3(aux+new String(attr.getNamedItem("bandera").getNodeValue().toUpperCase().getBytes(), "UTF-8"));
					}					
					if(attr.getNamedItem("gfk_id")!= null){
						bs.setDato(attr.getNamedItem("gfk_id").getNodeValue());
					}
					if(attr.getNamedItem("latitud")!= null){
						bs.setLatitud(attr.getNamedItem("latitud").getNodeValue());
					}
					if(attr.getNamedItem("longitud")!= null){
						bs.setLongitud(attr.getNamedItem("longitud").getNodeValue());
					}					
					if(attr.getNamedItem("estado")!= null){
						bs.setEstado(attr.getNamedItem("estado").getNodeValue());
					}	
					if(attr.getNamedItem("last_update")!= null){
						if(attr.getNamedItem("last_update").getNodeValue().length()>0){
							// last_update must match dd/MM/yy HH:mm:ss and is read in the default
							// time zone; a value that does not parse is logged and leaves
							// last_update unset while the item is still kept.
							SimpleDateFormat sdf= new SimpleDateFormat("dd/MM/yy HH:mm:ss");
							try{
								java.util.Date date = sdf.parse(attr.getNamedItem("last_update").getNodeValue());								
								bs.setLast_update(Long.toString(date.getTime()));
							}catch(DOMException| ParseException e){
								e.printStackTrace();
							}
						}
					}	
					if(attr.getNamedItem("params")!= null){
						bs.setParams(attr.getNamedItem("params").getNodeValue());
					}	
					// Each item overwrites listado, so with several items only the last one is
					// returned.
					listado=bs;
				}
				if (listado!=null){
					Log.d(tag, "estado busq "+listado.toString());
				}
			}
			inputStream.desconectar();
		} catch (IllegalArgumentException e) {
			Log.d(tag, e.toString());
			return null;
		} catch (IOException e) {
			Log.d(tag, e.toString());
			return null;
		} finally {
			try {
				inputStream.desconectar();
			} catch (IOException e) {
				Log.d(tag, e.toString());
				return null;
			}
		}
		
		
		return listado;
	
        
    }	
}
