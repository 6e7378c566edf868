/*
 * Models one node of a level tree that is read from an XML file on the device and can be passed
 * between Android components as a Parcelable. A node is created with the name of its XML file,
 * then parser_p_niveles_padres opens that file through getXML. It finds the first items element
 * whose id matches the requested parent, copies that element's attributes into this node, and
 * turns each child element into a new P_Niveles in subniveles. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order. subniveles is written as a list of
 * Parcelables, so children travel nested inside their parent.
 */
package es.zentevia.estructura;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.recuperacion.LogWriting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class P_Niveles implements Parcelable{
	
	/**
	 * Log tag built from the fully qualified class name.
	 */
	protected final static String tag=P_Niveles.class.getName();

	private String id;
	private String nom_xml;
	private String padre;
	private String nivel;
	private String vista;
	private String ubicacion;
	private String tipo;
	private String nombre;
	private String descripcion;
	private String nomxdefecto;
	private String descxdefecto;
	private String titulo;
	private String desc_titulo;
	private String url;
	private String timestamp;
	private String params;
	private String valor;
	/**
	 * Becomes true only at the end of a parse that raises no error, even when no items element
	 * matched.
	 */
	private boolean parseado=false;
	private int estado=0;
	private int idc=0;

	private String idunico;


	/**
	 * Child nodes built by the parser. It starts empty so the Parcel constructor can read into it.
	 * A match in the parser replaces it with a new list, so parsing the same node twice does not
	 * duplicate children.
	 */
	List<P_Niveles>subniveles=new ArrayList<P_Niveles>();

	public P_Niveles(){

	}

	/**
	 * nom_xml names the file that getXML opens, so it must be set before parsing.
	 */
	public P_Niveles(String nom_xml){
		this.nom_xml=nom_xml;
	}


	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() {
	    return 0;
	}
	/**
	 * Each new field must be written here and read in the Parcel constructor at the same position,
	 * or every later field is read into the wrong member. The boolean goes as a byte, 1 for true
	 * and 0 for false, because it is written as one.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(nom_xml);
		dest.writeString(padre);
		dest.writeString(nivel);
		dest.writeString(vista);
		dest.writeString(ubicacion);
		dest.writeString(tipo);
		dest.writeString(nombre);
		dest.writeString(descripcion);
		dest.writeString(nomxdefecto);
		dest.writeString(descxdefecto);
		dest.writeString(titulo);
		dest.writeString(desc_titulo);
		dest.writeString(url);
		dest.writeString(timestamp);
		dest.writeString(params);
		dest.writeString(valor);
		dest.writeByte((byte) (this.parseado ? 1 : 0));
		dest.writeInt(this.estado);
		dest.writeInt(this.idc);
		dest.writeString(idunico);
		dest.writeList(subniveles);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. readList appends to the
	 * empty list made by the field initializer, and the class loader lets it rebuild the nested
	 * P_Niveles children.
	 */
	public P_Niveles(Parcel in){
		this.id=in.readString();
		this.nom_xml=in.readString();
		this.padre=in.readString();
		this.nivel=in.readString();
		this.vista=in.readString();
		this.ubicacion=in.readString();
		this.tipo=in.readString();
		this.nombre=in.readString();
		this.descripcion=in.readString();
		this.nomxdefecto=in.readString();
		this.descxdefecto=in.readString();
		this.titulo=in.readString();
		this.desc_titulo=in.readString();
		this.url=in.readString();
		this.timestamp=in.readString();
		this.params=in.readString();
		this.valor=in.readString();
		this.parseado=in.readByte() != 0;
		this.estado=in.readInt();
		this.idc=in.readInt();
		this.idunico=in.readString();
		in.readList(subniveles, P_Niveles.class.getClassLoader());
	}

	/**
	 * Android uses this static CREATOR to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<P_Niveles> CREATOR=new Parcelable.Creator<P_Niveles>() {
	    @Override
	    public P_Niveles createFromParcel(Parcel source) {
	        return new P_Niveles(source);
	    }

	    @Override
	    public P_Niveles[] newArray(int size) {
	        return new P_Niveles[size];
	    }
	};

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNom_xml() {
		return nom_xml;
	}

	public void setNom_xml(String nom_xml) {
		this.nom_xml = nom_xml;
	}

	public String getPadre() {
		return padre;
	}

	public void setPadre(String padre) {
		this.padre = padre;
	}

	public String getNivel() {
		return nivel;
	}

	public void setNivel(String nivel) {
		this.nivel = nivel;
	}

	public String getVista() {
		return vista;
	}

	public void setVista(String vista) {
		this.vista = vista;
	}

	public String getUbicacion() {
		return ubicacion;
	}

	public void setUbicacion(String ubicacion) {
		this.ubicacion = ubicacion;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getNomxdefecto() {
		return nomxdefecto;
	}

	public void setNomxdefecto(String nomxdefecto) {
		this.nomxdefecto = nomxdefecto;
	}

	public String getDescxdefecto() {
		return descxdefecto;
	}

	public void setDescxdefecto(String descxdefecto) {
		this.descxdefecto = descxdefecto;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getDesc_titulo() {
		return desc_titulo;
	}

	public void setDesc_titulo(String desc_titulo) {
		this.desc_titulo = desc_titulo;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<P_Niveles> getSubniveles() {
		return subniveles;
	}

	public void setSubniveles(List<P_Niveles> subniveles) {
		this.subniveles = subniveles;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	public boolean isParseado() {
		return parseado;
	}

	public void setParseado(boolean parseado) {
		this.parseado = parseado;
	}

	public int getEstado() {
		return estado;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

	public int getIdc() {
		return idc;
	}

	public void setIdc(int idc) {
		this.idc = idc;
	}

	public String getIdunico() {
		return idunico;
	}

	public void setIdunico(String idunico) {
		this.idunico = idunico;
	}

	/**
	 * Shows only the size of subniveles, not its contents, and leaves out nomxdefecto,
	 * descxdefecto, estado, idc and idunico.
	 */
	@Override
	public String toString() {
		return "P_Niveles [id=" + id + ", nom_xml=" + nom_xml + ", padre=" + padre + ", nivel=" + nivel + ", vista="
				+ vista + ", ubicacion=" + ubicacion + ", tipo=" + tipo + ", nombre=" + nombre + ", descripcion="
				+ descripcion + ", titulo=" + titulo + ", desc_titulo=" + desc_titulo + ", url=" + url + ", timestamp="
				+ timestamp + ", params=" + params + ", valor=" + valor + ", parseado=" + parseado + ", subniveles="
				+ subniveles.size() + "]";
	}


	/**
	 * Opens the file at directory + "/" + nom_xml + ".xml". For example, nom_xml "zona2" opens
	 * "zona2.xml" in the chosen directory. A missing file throws FileNotFoundException, which is
	 * an IOException. The caller owns the stream it gets back and must close it.
	 */
	@SuppressWarnings("deprecation")
	private InputStream getXML() throws IOException, SocketException {
		InputStream is=null;
		boolean sdDisponible=false;
		boolean sdEscribible=false;
		String state=Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)){//Accedo la SD card
			sdDisponible=true;
			sdEscribible=true;

		} else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
			//Se puede leer de la SD pero no se puede escribir
			sdDisponible=true;
			sdEscribible=false;
		}else{
			sdDisponible=false;
			sdEscribible=false;
		}
		File mediaFile=null;
		// Both flags are true only when storage is mounted read-write. A read-only card therefore
		// falls back to the app-private "media" directory, just as unmounted storage does.
		if(sdEscribible && sdDisponible){
			LogWriting lw=new LogWriting(EnquestSurvey.applicationContext);
			mediaFile=lw.getExternalStorage(EnquestSurvey.applicationContext);
		}
		else{
			ContextWrapper wrapper=new ContextWrapper(EnquestSurvey.applicationContext);
			mediaFile=wrapper.getDir("media", Context.MODE_PRIVATE);
		}
		File imageFilFile=new File(mediaFile.getAbsolutePath()+"/"+this.nom_xml+".xml");
		//Abrimos el fichero para poder leerlo
		is=new FileInputStream(imageFilFile);

		return is;
	}

	/**
	 * Parseamos el XML de este nivel
	 * @param context
	 * @param padre
	 * @return 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public boolean parser_p_niveles_padres (Context context,String padre)throws ParserConfigurationException, SAXException{
		try{

			Log.d(tag,"parser_p_niveles_padres "+this.toString());
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			//No expandimos entidades externas
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db=dbf.newDocumentBuilder();
			Document doc;
			InputStream xml=getXML();
			// The finally block closes the stream even when parsing throws.
			try{
				doc=db.parse(xml);
			}finally{
				xml.close();
			}
			NodeList nodelist = null;
			Node nodo = null;
			NamedNodeMap attr = null;
			Element root=doc.getDocumentElement();
			if(root!=null){
				// Searches every descendant of the root, not just direct children, in document
				// order.
				nodelist=root.getElementsByTagName("items");

				for(int i=0; i<nodelist.getLength();i++){//Una serie de items
					nodo=nodelist.item(i);
					attr=nodo.getAttributes();
					// An items element without an id attribute is compared using this node's
					// current id.
					String idItem=this.id;
					if(attr.getNamedItem("id")!=null){//Podemos encontrarlo con el id
						idItem=attr.getNamedItem("id").getNodeValue();
					}
					Log.d(tag,"ID "+idItem+" parent "+padre);
					// A match is when id equals padre ignoring case, or when padre sits between
					// pipes inside id: id "|4|9|" matches padre "9" but id "49" does not. With
					// padre null the first items element matches. An element without an id
					// attribute is compared through this node's own id, and only a matching
					// element's id is kept.
					if(padre==null || (idItem!=null && (idItem.equalsIgnoreCase(padre) 
							|| idItem.contains("|"+padre+"|")))){//Verificamos el padre
						// The matched element's id replaces this node's id, which matters when it
						// matched through the pipe form.
						this.id=idItem;

						if(attr.getNamedItem("padre")!=null){
							this.padre=attr.getNamedItem("padre").getNodeValue();
						}
						// Keeps a nivel that was already set and takes the attribute only when
						// nivel is null or empty.
						if(this.nivel==null || this.nivel.length()==0){
							if(attr.getNamedItem("nivel")!=null){
								this.nivel=attr.getNamedItem("nivel").getNodeValue();
							}
						}
						if(attr.getNamedItem("vista")!=null){
							this.vista=attr.getNamedItem("vista").getNodeValue();
						}
						if(attr.getNamedItem("ubicacion")!=null){
							this.ubicacion=attr.getNamedItem("ubicacion").getNodeValue();
						}
						if(attr.getNamedItem("tipo")!=null){
							this.tipo=attr.getNamedItem("tipo").getNodeValue();
						}
						// With no parent, the element's name and description become this node's
						// own. With a parent, they go into the default fields instead, so nombre
						// and descripcion keep their earlier values.
						if(padre==null){
							if(attr.getNamedItem("nombre")!=null){
								this.nombre=attr.getNamedItem("nombre").getNodeValue();
							}
							if(attr.getNamedItem("descripcion")!=null){
								this.descripcion=attr.getNamedItem("descripcion").getNodeValue();
							}
						}else{
							if(attr.getNamedItem("nombre")!=null){
								this.nomxdefecto=attr.getNamedItem("nombre").getNodeValue();
							}
							if(attr.getNamedItem("descripcion")!=null){
								this.descxdefecto=attr.getNamedItem("descripcion").getNodeValue();
							}
						}
						if(attr.getNamedItem("titulo")!=null){
							this.titulo=attr.getNamedItem("titulo").getNodeValue();
						}
						if(attr.getNamedItem("desc_titulo")!=null){
							this.desc_titulo=attr.getNamedItem("desc_titulo").getNodeValue();
						}
						if(attr.getNamedItem("timestamp")!=null){
							this.timestamp=attr.getNamedItem("timestamp").getNodeValue();
						} 
						if(attr.getNamedItem("params")!=null){
							this.params=attr.getNamedItem("params").getNodeValue();
						}
						if(attr.getNamedItem("nom_xml")!=null){
							this.nom_xml=attr.getNamedItem("nom_xml").getNodeValue();
						}
						this.subniveles=new ArrayList<P_Niveles>();

						// Only direct children are visited, so deeper descendants of an items
						// element do not become subniveles.
						NodeList nodes_items=nodo.getChildNodes();

						//Recorremos los elementos hijos del item
						for(int y=0;y<nodes_items.getLength();y++){
							NamedNodeMap p_niveles=nodes_items.item(y).getAttributes();
							// Text and comment nodes return null attributes and are skipped.
							// Whitespace between elements would otherwise become empty children.
							if(p_niveles==null){//Nodos de texto sin atributos
								continue;
							}
							// A child takes id, nombre, descripcion, valor, url (from the
							// url_subitems attribute), nom_xml, timestamp and params. Its other
							// fields stay null or at their defaults, and its own subniveles stays
							// empty until it is parsed.
							P_Niveles pn=new P_Niveles();
							if(p_niveles.getNamedItem("id")!=null){
								pn.setId(p_niveles.getNamedItem("id").getNodeValue());
							}
							if(p_niveles.getNamedItem("nombre")!=null){
								pn.setNombre(p_niveles.getNamedItem("nombre").getNodeValue());
							}
							if(p_niveles.getNamedItem("descripcion")!=null){
								pn.setDescripcion(p_niveles.getNamedItem("descripcion").getNodeValue());
							}
							if(p_niveles.getNamedItem("valor")!=null){
								pn.setValor(p_niveles.getNamedItem("valor").getNodeValue());
							}
							if(p_niveles.getNamedItem("url_subitems")!=null){
								pn.setUrl(p_niveles.getNamedItem("url_subitems").getNodeValue());
							}
							if(p_niveles.getNamedItem("nom_xml")!=null){
								pn.setNom_xml(p_niveles.getNamedItem("nom_xml").getNodeValue());
							}
							if(p_niveles.getNamedItem("timestamp")!=null){
								pn.setTimestamp(p_niveles.getNamedItem("timestamp").getNodeValue());
							}
							if(p_niveles.getNamedItem("params")!=null){
								pn.setParams(p_niveles.getNamedItem("params").getNodeValue());
							}
							this.subniveles.add(pn);
						}
						// Only the first matching items element is used.
						break;
					}
					else{//No encuentro el id
						Log.d(tag,"No encuentro id");
					}
				}
			}
		}catch(IllegalArgumentException a){
			Log.d(tag,a.toString());		
			return false;
		} catch (IOException e) {
			Log.d(tag,e.toString());		
			return false;
		}
		// Also reached when no element matched. In that case the fields keep their previous values
		// and true is still returned.
		this.parseado=true;//Significa que ha recurrido al xml y lo ha parseado
		return true;
	}

}
