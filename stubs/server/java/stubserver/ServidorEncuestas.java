// Stand-in for the survey server the app talks to (the real one cannot be had). It answers the
// PUT <any prefix>/rest/action/<name> calls that es.zentevia.pasarela.* make, in the forms their
// parsers read, computing each answer from the data files (data/servidor.xml, data/cuestionarios/,
// data/get/) and from what it is sent; it serves GET <prefix>/get/<file> (level files, autocomplete
// answers, media) and keeps every upload, with its Base64 photos, audio and signatures decoded,
// in a work folder. Plain JDK (com.sun.net.httpserver); the FTP side is ServidorFtp.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ServidorEncuestas {

	/** Tree-search items sent per descarga_busqueda iteration. */
	static final int POR_PAGINA = 4;
	private static final Pattern DIA = Pattern.compile("\\{dia([+-]\\d+)\\}");
	private static final Pattern NIVEL = Pattern.compile("niv(\\d+)=([^;]*);");

	private final HttpServer http;
	private final ExecutorService hilos = Executors.newCachedThreadPool();
	private final File datos, subidas;
	private final Element raiz;
	private final AtomicInteger cidr = new AtomicInteger(1000);
	/** Favourites by "p_id|ider|idpuber|gfk_id": {gfk_id, estado, timestamp, alias}. */
	private final Map<String, String[]> favoritos = new LinkedHashMap<>();
	/** Uploads received: {ider, idpubr, params, timestamp, idunico}. */
	private final List<String[]> recibidas = new ArrayList<>();
	private final Map<String, String> dispositivos = new LinkedHashMap<>();

	private ServidorEncuestas(int puerto, File datos, File trabajo) throws Exception {
		this.datos = datos;
		this.subidas = new File(trabajo, "subidas");
		subidas.mkdirs();
		raiz = parse(Files.readAllBytes(new File(datos, "servidor.xml").toPath()));
		for (Element f : todos("favorito"))
			favoritos.put(f.getAttribute("pid") + "|" + f.getAttribute("ider") + "|" + f.getAttribute("plan") + "|" + f.getAttribute("gfk_id"),
					new String[] {f.getAttribute("gfk_id"), f.getAttribute("estado"), f.getAttribute("timestamp"), f.getAttribute("alias")});
		http = HttpServer.create(new InetSocketAddress(puerto), 0);
		http.createContext("/", this::atender);
		http.setExecutor(hilos);
		http.start();
	}

	/** Starts the server on httpPort (0: any free port) with the data in dataDir; uploads go to workDir/subidas. */
	public static ServidorEncuestas start(int httpPort, File dataDir, File workDir) throws IOException {
		try {
			return new ServidorEncuestas(httpPort, dataDir, workDir);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** Folder where each upload is kept as <cidr>.xml, with its decoded files as <cidr>_<pubpr>_<valor>. */
	public File getSubidas() {
		return subidas;
	}

	public void stop() {
		http.stop(0);
		hilos.shutdownNow();
	}

	/** Arguments: httpPort [ftpPort|- [dataDir [workDir]]]. */
	public static void main(String[] args) throws Exception {
		File datos = new File(args.length > 2 ? args[2] : "stubs/server/data");
		File trabajo = args.length > 3 ? new File(args[3]) : Files.createTempDirectory("servidor").toFile();
		ServidorEncuestas s = start(Integer.parseInt(args[0]), datos, trabajo);
		System.out.println("HTTP " + s.getPort() + " datos " + datos.getAbsolutePath() + " trabajo " + trabajo.getAbsolutePath());
		if (args.length > 1 && !args[1].equals("-")) {
			ServidorFtp ftp = ServidorFtp.start(Integer.parseInt(args[1]), new File(trabajo, "ftp"));
			System.out.println("FTP " + ftp.getPort() + " " + ServidorFtp.USUARIO + "/" + ServidorFtp.CLAVE + " en " + ftp.getCarpeta());
		}
	}

	private void atender(HttpExchange ex) throws IOException {
		String ruta = ex.getRequestURI().getPath(), tipo = "text/xml; charset=UTF-8";
		byte[] cuerpo = ex.getRequestBody().readAllBytes(), res = null;
		int i = ruta.indexOf("/rest/action/"), g = ruta.indexOf("/get/");
		try {
			if ("PUT".equals(ex.getRequestMethod()) && i >= 0) {
				String base = "http://" + ex.getRequestHeaders().getFirst("Host") + ruta.substring(0, i);
				String s = accion(ruta.substring(i + 13), cuerpo);
				if (s != null) {
					if (!s.startsWith("<"))
						tipo = "text/plain; charset=UTF-8";
					else
						s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + s;
					res = variables(s, base).getBytes(StandardCharsets.UTF_8);
				}
			} else if ("GET".equals(ex.getRequestMethod()) && g >= 0 && !ruta.contains("..")) {
				File f = new File(new File(datos, "get"), ruta.substring(g + 5));
				if (f.isFile()) {
					res = Files.readAllBytes(f.toPath());
					if (f.getName().endsWith(".xml"))
						res = variables(new String(res, StandardCharsets.UTF_8), "http://" + ex.getRequestHeaders().getFirst("Host") + ruta.substring(0, g)).getBytes(StandardCharsets.UTF_8);
					else
						tipo = f.getName().endsWith(".png") ? "image/png" : "application/octet-stream";
				}
			}
		} catch (Exception e) {
			System.err.println("ServidorEncuestas " + ruta + ": " + e);
			res = null;
		}
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(res == null ? 404 : 200, res == null ? -1 : res.length);
		try (OutputStream o = ex.getResponseBody()) {
			if (res != null)
				o.write(res);
		}
	}

	/** The answer to one PUT action, or null (404) for an unknown one. */
	private String accion(String nombre, byte[] cuerpo) throws Exception {
		Element p;
		try {
			p = parse(cuerpo);
		} catch (Exception e) {
			System.err.println("ServidorEncuestas " + nombre + ": cuerpo no es XML: " + e);
			return nombre.equals("uploadphone_SMF") ? "false" : null;
		}
		switch (nombre) {
		case "usuario_SMF":
		case "gfk/usuario_GFK_GZIP":
			return login(texto(p, "user"), texto(p, "password"));
		case "registrar_dispositivo": {
			boolean ok = uno("usuario", "buzon", texto(p, "usuario")) != null;
			if (ok)
				synchronized (dispositivos) {
					dispositivos.put(texto(p, "identificador"), texto(p, "usuario"));
				}
			return ok ? "true" : "false";
		}
		case "gfk/estadoParticipante_GFK_GZIP": {
			Element u = uno("usuario", "buzon", texto(p, "id_usuario"));
			return "<participante>" + el("estado", u == null ? "0" : u.getAttribute("estado")) + "</participante>";
		}
		case "proyectos_SMF":
			return proyectos(uno("usuario", "buzon", texto(p, "id_usuario")));
		case "bandeja_entrada_SMF":
			return bandeja(uno("usuario", "buzon", texto(p, "id_usuario")), texto(p, "proyecto"));
		case "descargas_SMF":
			return cuestionario(publicacion(p, true));
		case "descarga_busqueda":
			return busquedaArbol(texto(p, "id_nodo"), texto(p, "iteracion"));
		case "busqueda_niveles":
			return niveles(publicacion(p, true));
		case "busqueda_niveles_estados_GZIP":
			return estadosNiveles(publicacion(p, false));
		case "uploadphone_SMF":
			return subida(p, cuerpo);
		case "obtener_mensajes":
			return mensajes(texto(p, "usuario"), numero(texto(p, "timestamp")));
		case "mensajes_sistema_GZIP":
			return avisos(texto(p, "id_usuario"), numero(texto(p, "timestamp")));
		case "descargas_Usuarios_Entrevista":
			return comunidad(texto(p, "id_encuesta"), texto(p, "id_planificacion"));
		case "gfk/favoritos_GZIP":
			return favoritos(p);
		case "gfk/sincronizar_busquedas_GZIP":
			return sincronizarBusquedas(p);
		case "gfk/busquedas_GZIP":
			return busquedasGfk(texto(p, "id_encuesta"), p.getElementsByTagName("nombre").getLength() > 0 ? texto(p, "nombre") : null);
		case "gfk/sincEESS_GFK_GZIP": {
			Element e = uno("establecimiento", "gfk_id", texto(p, "gfkid"));
			return e == null ? "<sinc estado=\"0\"/>" : "<sinc estado=\"1\">" + item(e) + "</sinc>";
		}
		default:
			return null;
		}
	}

	// Login: unknown user motivo 3, wrong password motivo 2, else valida 1 with the user's ids.
	private String login(String login, String clave) throws Exception {
		Element u = uno("usuario", "login", login);
		if (u == null || !u.getAttribute("password").equals(clave))
			return "<encuestador valida=\"0\" motivo_id=\"" + (u == null ? 3 : 2) + "\"/>";
		byte[] h = MessageDigest.getInstance("SHA-256").digest((login + ":" + clave).getBytes(StandardCharsets.UTF_8));
		StringBuilder s = new StringBuilder("<encuestador valida=\"1\" motivo_id=\"1\"");
		s.append(at("buzon_id", u.getAttribute("buzon"))).append(at("p_id", u.getAttribute("pid")))
			.append(at("tipo_usuario", u.getAttribute("tipo"))).append(at("hash", String.format("%064x", new java.math.BigInteger(1, h)).substring(0, 32)));
		if (u.hasAttribute("idioma"))
			s.append(at("idioma", u.getAttribute("idioma")));
		s.append(">");
		if (u.hasAttribute("conf")) {
			s.append("<conf>");
			for (String kv : u.getAttribute("conf").split(";"))
				s.append(el(kv.split("=")[0], kv.split("=")[1]));
			s.append("</conf>");
		}
		return s.append("</encuestador>").toString();
	}

	private List<Element> publicaciones(Element usuario) {
		List<Element> l = new ArrayList<>();
		if (usuario != null)
			for (String id : usuario.getAttribute("pubs").split(","))
				l.add(uno("publicacion", "id", id));
		return l;
	}

	private String proyectos(Element usuario) {
		StringBuilder s = new StringBuilder("<proyectos>");
		List<String> vistos = new ArrayList<>();
		for (Element pub : publicaciones(usuario)) {
			Element pr = uno("proyecto", "id", pub.getAttribute("proyecto"));
			if (vistos.contains(pr.getAttribute("id")))
				continue;
			vistos.add(pr.getAttribute("id"));
			s.append("<proyecto>");
			for (String a : new String[] {"id", "codigo", "nombre", "descripcion", "timestamp"})
				s.append(el(a, pr.getAttribute(a)));
			s.append("</proyecto>");
		}
		return s.append("</proyectos>").toString();
	}

	// The user's publications of one project, with their dates, version stamp, params, quotas.
	private String bandeja(Element usuario, String proyecto) throws Exception {
		StringBuilder s = new StringBuilder("<bandeja>");
		for (Element pub : publicaciones(usuario)) {
			if (!pub.getAttribute("proyecto").equals(proyecto))
				continue;
			s.append("<lista_encuestas>").append(el("id_encuesta", pub.getAttribute("id"))).append(el("id_pubencuesta", pub.getAttribute("plan")))
				.append(el("nombre", pub.getAttribute("nombre"))).append(el("fecha_ini", fecha(pub.getAttribute("ini"), "dd-MM-yyyy")))
				.append(el("fecha_fin", fecha(pub.getAttribute("fin"), "dd-MM-yyyy")))
				.append(el("timestamp", Long.toString(new File(datos, "cuestionarios/" + pub.getAttribute("id") + ".xml").lastModified())))
				.append(el("haygps", pub.hasAttribute("haygps") ? pub.getAttribute("haygps") : "0")).append(el("tipo", pub.getAttribute("tipo")))
				.append(el("multimedia", pub.getAttribute("multimedia"))).append(el("params", pub.getAttribute("params")));
			for (Element c : hijos(pub))
				s.append(xml(c));
			s.append("</lista_encuestas>");
		}
		return s.append("</bandeja>").toString();
	}

	/** The publication asked for (id_encuesta, id_pubencuesta), if it exists and, when checked, the user has it. */
	private Element publicacion(Element p, boolean deUsuario) {
		Element pub = uno("publicacion", "id", texto(p, "id_encuesta"));
		if (pub == null || !pub.getAttribute("plan").equals(texto(p, "id_pubencuesta")))
			return null;
		return !deUsuario || publicaciones(uno("usuario", "buzon", texto(p, "id_usuario"))).contains(pub) ? pub : null;
	}

	// The stored questionnaire, with the publication's ids, dates and image set on <form>.
	private String cuestionario(Element pub) throws Exception {
		if (pub == null)
			return "<encuesta/>";
		Element doc = parse(Files.readAllBytes(new File(datos, "cuestionarios/" + pub.getAttribute("id") + ".xml").toPath()));
		Element form = (Element) doc.getElementsByTagName("form").item(0);
		form.setAttribute("ider", pub.getAttribute("id"));
		form.setAttribute("idpuber", pub.getAttribute("plan"));
		form.setAttribute("fecha_ini", fecha(pub.getAttribute("ini"), "dd-MM-yyyy"));
		form.setAttribute("fecha_fin", fecha(pub.getAttribute("fin"), "dd-MM-yyyy"));
		if (!form.hasAttribute("name"))
			form.setAttribute("name", pub.getAttribute("nombre"));
		if (pub.hasAttribute("multimedia"))
			form.setAttribute("multimedia", pub.getAttribute("multimedia"));
		return xml(doc);
	}

	// Without iteracion: how many pages the tree of field id_nodo takes; with it, that page.
	private String busquedaArbol(String nodo, String iteracion) {
		Element arbol = uno("arbol", "nodo", nodo);
		List<Element> b = arbol == null ? new ArrayList<>() : hijos(arbol);
		if (iteracion.isEmpty())
			return "<busquedas total_iteraciones=\"" + (b.size() + POR_PAGINA - 1) / POR_PAGINA + "\"/>";
		StringBuilder s = new StringBuilder("<busquedas>");
		int k = (Integer.parseInt(iteracion) - 1) * POR_PAGINA;
		for (int i = Math.max(k, 0); i < Math.min(k + POR_PAGINA, b.size()); i++) {
			Element e = b.get(i);
			s.append("<busqueda>").append(el("activo", "true")).append(el("codigo", e.getAttribute("codigo")))
				.append(el("dependencia", e.getAttribute("dep"))).append(el("descripcion", e.getAttribute("nombre")))
				.append(el("id", e.getAttribute("id"))).append(el("id_busqueda", e.getAttribute("id")))
				.append(el("modificacion", Long.toString(new File(datos, "servidor.xml").lastModified())))
				.append(el("nivel", e.getAttribute("nivel"))).append(el("nombre", e.getAttribute("nombre")))
				.append(el("orden", Integer.toString(i + 1))).append(el("respuesta", e.getAttribute("resp"))).append(el("tipo", "L"))
				.append("</busqueda>");
		}
		return s.append("</busquedas>").toString();
	}

	private String niveles(Element pub) {
		StringBuilder s = new StringBuilder("<estructura>");
		if (pub != null && pub.hasAttribute("niveles"))
			for (String n : pub.getAttribute("niveles").split(","))
				s.append("<nivel").append(at("url", "{base}/get/" + n + ".xml")).append(at("nom_xml", n)).append("/>");
		return s.append("</estructura>").toString();
	}

	// States of level values: the data's, then each upload's deepest niv<N>=<val> counts as done (1).
	private String estadosNiveles(Element pub) {
		Map<String, String[]> m = new LinkedHashMap<>();
		if (pub != null) {
			for (Element e : todos("nivelestado"))
				if (e.getAttribute("pub").equals(pub.getAttribute("id")))
					m.put(e.getAttribute("val"), new String[] {e.getAttribute("estado"), e.getAttribute("time"), e.getAttribute("idunico")});
			synchronized (recibidas) {
				for (String[] r : recibidas) {
					if (!r[0].equals(pub.getAttribute("id")) || !r[1].equals(pub.getAttribute("plan")))
						continue;
					String val = null;
					int max = -1;
					for (Matcher x = NIVEL.matcher(r[2]); x.find();)
						if (Integer.parseInt(x.group(1)) > max) {
							max = Integer.parseInt(x.group(1));
							val = x.group(2);
						}
					if (val != null)
						m.put(val, new String[] {"1", r[3], r[4]});
				}
			}
		}
		StringBuilder s = new StringBuilder("<estados>");
		for (Map.Entry<String, String[]> e : m.entrySet())
			s.append("<estadoitem").append(at("estado", e.getValue()[0])).append(at("time", e.getValue()[1]))
				.append(at("val", e.getKey())).append(at("idunico", e.getValue()[2])).append("/>");
		return s.append("</estados>").toString();
	}

	// Keeps the upload as <cidr>.xml and each Base64 "upload" value as <cidr>_<pubpr>_<valor>;
	// answers cidr|timestamp.
	private String subida(Element p, byte[] cuerpo) throws Exception {
		Element pub = uno("publicacion", "id", p.getAttribute("ider"));
		NodeList cs = p.getElementsByTagName("cuestionario");
		if (!p.getTagName().equals("upload") || pub == null || !pub.getAttribute("plan").equals(p.getAttribute("idpubr")) || cs.getLength() == 0)
			return "false";
		int n = cidr.incrementAndGet();
		long ts = System.currentTimeMillis();
		Files.write(new File(subidas, n + ".xml").toPath(), cuerpo);
		NodeList rs = p.getElementsByTagName("respuesta");
		for (int i = 0; i < rs.getLength(); i++) {
			Element r = (Element) rs.item(i);
			if (r.getAttribute("upload").trim().length() > 0)
				Files.write(new File(subidas, n + "_" + r.getAttribute("pubpr") + "_" + new File(r.getAttribute("valor")).getName()).toPath(),
						Base64.getMimeDecoder().decode(r.getAttribute("upload").replace("data:image/png;base64,", "")));
		}
		String params = p.getAttribute("params");
		try {
			params = URLDecoder.decode(params, "UTF-8");
		} catch (IllegalArgumentException e) {
			// kept as sent
		}
		synchronized (recibidas) {
			recibidas.add(new String[] {p.getAttribute("ider"), p.getAttribute("idpubr"), params, Long.toString(ts), ((Element) cs.item(0)).getAttribute("idunico")});
		}
		return n + "|" + ts;
	}

	private String mensajes(String usuario, long desde) {
		StringBuilder s = new StringBuilder("<mensajes>");
		for (Element m : todos("mensaje"))
			if (m.getAttribute("usuario").equals(usuario) && numero(m.getAttribute("ts")) > desde)
				s.append("<mensaje>").append(el("titulo", m.getAttribute("titulo"))).append(el("texto", m.getAttribute("texto")))
					.append(el("timestamp", m.getAttribute("ts"))).append("</mensaje>");
		return s.append("</mensajes>").toString();
	}

	private String avisos(String buzon, long desde) {
		StringBuilder s = new StringBuilder("<avisos>");
		for (Element m : todos("aviso"))
			if ((!m.hasAttribute("usuario") || m.getAttribute("usuario").equals(buzon)) && numero(m.getAttribute("ts")) > desde)
				s.append("<mensajesistema>").append(el("idmensaje", m.getAttribute("id"))).append(el("titulo", m.getAttribute("titulo")))
					.append(el("cuerpo", m.getAttribute("cuerpo"))).append(el("tipo", m.getAttribute("tipo")))
					.append(el("mostrar", m.getAttribute("mostrar"))).append(el("timestamp", m.getAttribute("ts")))
					.append(el("fechaini", m.getAttribute("ini"))).append(el("fechafin", m.getAttribute("fin"))).append("</mensajesistema>");
		return s.append("</avisos>").toString();
	}

	private String comunidad(String encuesta, String plan) {
		Element pub = uno("publicacion", "id", encuesta);
		StringBuilder s = new StringBuilder("<usuarios>");
		for (Element c : todos("comunidad"))
			if (pub != null && pub.getAttribute("plan").equals(plan) && c.getAttribute("pub").equals(encuesta))
				s.append("<usuario>").append(el("id", c.getAttribute("id"))).append(el("login", c.getAttribute("login")))
					.append(el("nombre", c.getAttribute("nombre"))).append(el("params", c.getAttribute("params"))).append("</usuario>");
		return s.append("</usuarios>").toString();
	}

	// Merges the phone's favourites (the newer timestamp wins) and answers the whole list.
	private String favoritos(Element p) {
		String clave = p.getAttribute("p_id") + "|" + p.getAttribute("ider") + "|" + p.getAttribute("idpuber") + "|";
		StringBuilder s = new StringBuilder("<sinc estado=\"1\">");
		synchronized (favoritos) {
			for (Element i : hijos(p)) {
				String[] viejo = favoritos.get(clave + i.getAttribute("gfk_id"));
				if (viejo == null || numero(i.getAttribute("timestamp")) >= numero(viejo[2]))
					favoritos.put(clave + i.getAttribute("gfk_id"), new String[] {i.getAttribute("gfk_id"), i.getAttribute("estado"), i.getAttribute("timestamp"), i.getAttribute("alias")});
			}
			for (Map.Entry<String, String[]> f : favoritos.entrySet())
				if (f.getKey().startsWith(clave))
					s.append("<item").append(at("gfk_id", f.getValue()[0])).append(at("estado", f.getValue()[1]))
						.append(at("timestamp", f.getValue()[2])).append(at("alias", f.getValue()[3])).append("/>");
		}
		return s.append("</sinc>").toString();
	}

	// Establishments of ider changed after the phone's timestamp: "1"/"0" when it asks only
	// whether there are any, else the list.
	private String sincronizarBusquedas(Element p) {
		long desde = numero(p.getAttribute("timestamp"));
		StringBuilder s = new StringBuilder();
		for (Element e : todos("establecimiento"))
			if (e.getAttribute("ider").equals(p.getAttribute("ider")) && numero(e.getAttribute("ts")) > desde)
				s.append(item(e));
		if (p.getAttribute("requiereVueltaBoolean").equals("1"))
			return s.length() > 0 ? "1" : "0";
		return "<sincBD" + at("p_id", p.getAttribute("p_id")) + at("timestamp", Long.toString(System.currentTimeMillis())) + ">" + s + "</sincBD>";
	}

	private String item(Element e) {
		StringBuilder s = new StringBuilder("<item");
		for (String a : new String[] {"provincia", "municipio", "nombre", "direccion", "bandera", "gfk_id", "latitud", "longitud", "estado", "params"})
			s.append(at(a, e.getAttribute(a)));
		return s.append(at("last_update", new SimpleDateFormat("dd/MM/yy HH:mm:ss").format(new Date(numero(e.getAttribute("ts")))))).append("/>").toString();
	}

	// Without nombre: the filters, texts and the active establishments counted by province;
	// with nombre (one province or several joined by "|"): the records of those provinces.
	private String busquedasGfk(String ider, String nombre) {
		Element cfg = uno("gfk", "ider", ider);
		Map<String, List<Element>> prov = new LinkedHashMap<>();
		for (Element e : todos("establecimiento"))
			if (e.getAttribute("ider").equals(ider) && !e.getAttribute("estado").equals("0"))
				prov.computeIfAbsent(e.getAttribute("provincia").toUpperCase(), k -> new ArrayList<>()).add(e);
		String ahora = Long.toString(System.currentTimeMillis());
		StringBuilder s = new StringBuilder("<busquedas");
		if (nombre == null) {
			if (cfg != null)
				for (int i = 0; i < cfg.getAttributes().getLength(); i++)
					if (!cfg.getAttributes().item(i).getNodeName().equals("ider"))
						s.append(at(cfg.getAttributes().item(i).getNodeName(), cfg.getAttributes().item(i).getNodeValue()));
			s.append(at("timestamp", ahora)).append(">");
			for (Map.Entry<String, List<Element>> e : prov.entrySet())
				s.append("<busqueda").append(at("count", Integer.toString(e.getValue().size()))).append(at("codigo", e.getKey())).append("/>");
			return s.append("</busquedas>").toString();
		}
		s.append(at("provincia", nombre)).append(at("timestamp", ahora)).append(">");
		for (String pr : nombre.split("\\|"))
			for (Element e : prov.getOrDefault(pr.toUpperCase(), new ArrayList<>()))
				s.append("<registro").append(at("dato", String.join("|", e.getAttribute("provincia"), e.getAttribute("municipio"), e.getAttribute("nombre"),
						e.getAttribute("bandera"), "-", e.getAttribute("direccion"), e.getAttribute("gfk_id"), e.getAttribute("latitud"), e.getAttribute("longitud"))))
					.append(at("params", e.getAttribute("params"))).append("/>");
		return s.append("</busquedas>").toString();
	}

	// ---- data and XML helpers

	private List<Element> todos(String tag) {
		List<Element> l = new ArrayList<>();
		NodeList nl = raiz.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++)
			l.add((Element) nl.item(i));
		return l;
	}

	private Element uno(String tag, String atributo, String valor) {
		for (Element e : todos(tag))
			if (e.getAttribute(atributo).equals(valor))
				return e;
		return null;
	}

	private static List<Element> hijos(Element e) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				l.add((Element) n);
		return l;
	}

	private static Element parse(byte[] b) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(b)).getDocumentElement();
	}

	/** Text of the first element named tag in the request, "" if there is none. */
	private static String texto(Element p, String tag) {
		NodeList nl = p.getElementsByTagName(tag);
		return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
	}

	private static long numero(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Today plus the given days, e.g. "-30" with "dd-MM-yyyy". */
	private static String fecha(String dias, String patron) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, (int) numero(dias.replace("+", "")));
		return new SimpleDateFormat(patron).format(c.getTime());
	}

	/** Puts the server's own address for {base} and dates (dd/MM/yyyy) for {dia+N}. */
	private static String variables(String s, String base) {
		Matcher m = DIA.matcher(s.replace("{base}", base));
		StringBuffer b = new StringBuffer();
		while (m.find())
			m.appendReplacement(b, fecha(m.group(1), "dd/MM/yyyy"));
		return m.appendTail(b).toString();
	}

	private static String xml(Node n) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(n), new StreamResult(w));
		return w.toString();
	}

	private static String esc(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String el(String nombre, String valor) {
		return "<" + nombre + ">" + esc(valor) + "</" + nombre + ">";
	}

	private static String at(String nombre, String valor) {
		return " " + nombre + "=\"" + esc(valor) + "\"";
	}
}
