/*
 * Reads one survey question from the file auto<orden>.xml in the app's external files directory
 * and copies the root element's attributes into a Campos_Encuesta. The root element's type
 * attribute picks the path: "salto" and "cierre" take a short attribute set and return early,
 * while every other type takes the common attributes and then the attributes for its type. Many
 * absent optional attributes get defaults, such as required false, permitiratras true and
 * nummaxelem -1. IO and illegal-argument failures are logged through LogWriting and give null,
 * while parser configuration and SAX errors go to the caller.
 */
package es.zentevia.pasarela;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.reglas.Regla;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.SAXException;

/**
 * Holds no fields, so one instance can serve any number of calls.
 */
public class Parser_Preg_From_XML {



	/**
	 * Lee los datos de la pregunta generada por un xml local (auto&lt;orden&gt;.xml) en una estructura Campos_Encuesta
	 *
	 * @param context	Contexto de la aplicacion
	 * @param orden	Orden de la pregunta
	 * @param visible	Si es visible
	 * @param reglas	Conjunto de reglas relativas a la pregunta
	 * @return	datos de la pregunta, o null si no se puede leer el xml
	 */
	public Campos_Encuesta parser_autocomplete(Context context, int orden, boolean visible, ArrayList<Regla> reglas)
	throws ParserConfigurationException, SAXException {
		// Created before the try so both catch blocks can write to it.
		LogWriting log=new LogWriting(context);
		try{
			// getExternalFilesDir returns null when shared storage is unavailable, so the same
			// directory is then built by hand from the storage root.
			File sourceLocation=context.getExternalFilesDir(null);
			if(sourceLocation== null){
				// Ruta alternativa si no hay directorio externo de la aplicacion
				File sourceLocationOtro=Environment.getExternalStorageDirectory();
				// For example, a root of /storage/emulated/0 gives
				// /storage/emulated/0/Android/data/<package>/files.
				sourceLocation= new File(sourceLocationOtro,"/Android/data/" + context.getPackageName() + "/files");
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document=null;
			final String direc ="file://"+ sourceLocation.getAbsolutePath()+"/auto"+orden+".xml";
			document = builder.parse(direc);
			Element ele = document.getDocumentElement();
			if (ele!= null) {
				Log.d("Parser_Preg_From_XML", "FIELD");
				NamedNodeMap attr=ele.getAttributes();
				Campos_Encuesta entrada=new Campos_Encuesta();
				entrada.setVisible(visible);
				entrada.setReglasPreg(reglas);
				// type must be present: otherwise getNamedItem returns null and the
				// NullPointerException is not one of the caught exceptions, so it reaches the
				// caller.
				entrada.setType(attr.getNamedItem("type").getNodeValue());

				// These two types keep only name, pubpr, page, orden and options, and options is
				// stored as dato, not as options.
				if(entrada.getType().equalsIgnoreCase("salto")|| entrada.getType().equalsIgnoreCase("cierre")){
					if(attr.getNamedItem("name")!=null)
						entrada.setName(attr.getNamedItem("name").getNodeValue());

					if(attr.getNamedItem("pubpr")!=null)
						entrada.setPubpr(Integer.parseInt(attr.getNamedItem("pubpr").getNodeValue()));

					if(attr.getNamedItem("page")!=null)
						entrada.setPage(Integer.parseInt(attr.getNamedItem("page").getNodeValue()));

					if(attr.getNamedItem("orden")!=null)
						entrada.setOrden(Integer.parseInt(attr.getNamedItem("orden").getNodeValue()));

					if(attr.getNamedItem("options")!=null)
						entrada.setDato(attr.getNamedItem("options").getNodeValue());

					// Matches the value other types get when pubrr is absent.
					entrada.setPubrr("0");
					return entrada;
				}

				if(attr.getNamedItem("name")!=null)
					entrada.setName(attr.getNamedItem("name").getNodeValue());

				if(attr.getNamedItem("label")!=null)
					entrada.setLabel(attr.getNamedItem("label").getNodeValue());

	            // Only an exact, case-sensitive "Y" sets required; "y", "N" or an absent attribute
	            // all give false.
	            if(attr.getNamedItem("required")!=null){
	                if(attr.getNamedItem("required").getNodeValue().equals("Y"))
	                    entrada.setRequired(true);
	                else
	                    entrada.setRequired(false);
	            }
	            else{
	                entrada.setRequired(false);
	            }

				if(attr.getNamedItem("matriz")!=null)
					entrada.setPreguntaDeMatriz(attr.getNamedItem("matriz").getNodeValue());

				if(attr.getNamedItem("page")!=null)
					entrada.setPage(Integer.parseInt(attr.getNamedItem("page").getNodeValue()));

				if(attr.getNamedItem("pubfr")!=null) {
					int pubfr = Integer.parseInt(attr.getNamedItem("pubfr").getNodeValue());
					entrada.setPubfr(pubfr);
				}

				if(attr.getNamedItem("pubbr")!=null)
					entrada.setPubbr(Integer.parseInt(attr.getNamedItem("pubbr").getNodeValue()));

				if(attr.getNamedItem("pubpr")!=null)
					entrada.setPubpr(Integer.parseInt(attr.getNamedItem("pubpr").getNodeValue()));

				// Three outcomes: absent gives "0", a value of length 0 or 1 gives "-1", and a
				// longer value is kept, so "5" becomes "-1" but "12" stays "12".
				if(attr.getNamedItem("pubrr")!=null) {
					if(attr.getNamedItem("pubrr").getNodeValue().length() > 1)
						entrada.setPubrr(attr.getNamedItem("pubrr").getNodeValue());
					else
						entrada.setPubrr("-1");
				}
				else
					entrada.setPubrr("0");


				// Same length rule as pubrr, except that an absent attribute also gives "-1".
				if(attr.getNamedItem("valuesOp")!=null){
					if(attr.getNamedItem("valuesOp").getNodeValue().length()>1)
						entrada.setValuesOp(attr.getNamedItem("valuesOp").getNodeValue());
					else
						entrada.setValuesOp("-1");
				}
				else
					entrada.setValuesOp("-1");

				if(attr.getNamedItem("ordenrespuestas")!=null)
					entrada.setOrdenrespuestas(attr.getNamedItem("ordenrespuestas").getNodeValue());

				if(attr.getNamedItem("respuestasfijas")!=null)
					entrada.setRespuestasfijas(attr.getNamedItem("respuestasfijas").getNodeValue());

				if(attr.getNamedItem("patron")!=null)
					entrada.setPatron(attr.getNamedItem("patron").getNodeValue());

				if(attr.getNamedItem("titulo")!=null)
					entrada.setTitulo(attr.getNamedItem("titulo").getNodeValue());

				// Only the number 1 gives true; a non-numeric value throws NumberFormatException,
				// which the IllegalArgumentException handler turns into null for the whole
				// question.
				if(attr.getNamedItem("mostrarmaxmin")!=null) {
					int mostrar = Integer.parseInt(attr.getNamedItem("mostrarmaxmin").getNodeValue());
					if (mostrar == 1)
						entrada.setMostrarMaxMin(true);
					else
						entrada.setMostrarMaxMin(false);
				} else{
					entrada.setMostrarMaxMin(false);
				}

				if(attr.getNamedItem("ayuda")!=null)
					entrada.setAyuda(attr.getNamedItem("ayuda").getNodeValue());

				if(attr.getNamedItem("ayudares")!=null)
					entrada.setAyudares(attr.getNamedItem("ayudares").getNodeValue());

				if(attr.getNamedItem("avisonocont")!=null)
					entrada.setAvisonocont(attr.getNamedItem("avisonocont").getNodeValue());

				// Only "N" in any case disables going back; "Y", any other value or no attribute
				// enables it.
				if(attr.getNamedItem("permitiratras")!=null) {
					if(attr.getNamedItem("permitiratras").getNodeValue().equalsIgnoreCase("Y")) {
						entrada.setPermitiratras(true);
					}
					else if(attr.getNamedItem("permitiratras").getNodeValue().equalsIgnoreCase("N")){
						entrada.setPermitiratras(false);
					}
					else{
						entrada.setPermitiratras(true);
					}
				}
				else{
					entrada.setPermitiratras(true);
				}


				if(attr.getNamedItem("minotros")!=null)
					entrada.setMinotros(attr.getNamedItem("minotros").getNodeValue());

				if(attr.getNamedItem("maxotros")!=null)
					entrada.setMaxotros(attr.getNamedItem("maxotros").getNodeValue());

				if(attr.getNamedItem("respdef")!=null)
					entrada.setRespdef(attr.getNamedItem("respdef").getNodeValue());

				if(attr.getNamedItem("plantillarespuesta")!=null)
					entrada.setPlantillaresp(attr.getNamedItem("plantillarespuesta").getNodeValue());

				if(attr.getNamedItem("plantillapregunta")!=null)
					entrada.setPlantillapreg(attr.getNamedItem("plantillapregunta").getNodeValue());

				if(attr.getNamedItem("ordcopia")!=null)
					entrada.setOrdcopia(attr.getNamedItem("ordcopia").getNodeValue());

				if(attr.getNamedItem("tipolabelresp")!=null)
					entrada.setTipolabelresp(attr.getNamedItem("tipolabelresp").getNodeValue());

				if(attr.getNamedItem("tipolabelsubpreg")!=null)
					entrada.setTipolabelsubpreg(attr.getNamedItem("tipolabelsubpreg").getNodeValue());

				if(attr.getNamedItem("config")!=null)
					entrada.setConfig(attr.getNamedItem("config").getNodeValue());

				// -1 stands for no maximum being given.
				if(attr.getNamedItem("nummaxelem")!=null)
					entrada.setNummaxelem(Integer.parseInt(attr.getNamedItem("nummaxelem").getNodeValue()));
				else
					entrada.setNummaxelem(-1);

				//Independiente del tipo
				entrada.setOrden(Integer.parseInt(attr.getNamedItem("orden").getNodeValue()));

				//Dependiente del tipo
				if(entrada.getType().equalsIgnoreCase("checkbox") || entrada.getType().equalsIgnoreCase("groupbutton") || entrada.getType().equalsIgnoreCase("choice")
					|| entrada.getType().equalsIgnoreCase("mltext") || entrada.getType().equalsIgnoreCase("mlnum") || entrada.getType().equalsIgnoreCase("matriz") || entrada.getType().equalsIgnoreCase("ordenacion") || entrada.getType().equalsIgnoreCase("autocomplete")) {
					// The eight list types need an options attribute; without it the
					// NullPointerException is not caught here.
					entrada.setOptions(attr.getNamedItem("options").getNodeValue());
					// otros applies only to four of the eight list types; the others ignore it.
					if (entrada.getType().equalsIgnoreCase("checkbox") || entrada.getType().equalsIgnoreCase("groupbutton") || entrada.getType().equalsIgnoreCase("choice") || entrada.getType().equalsIgnoreCase("autocomplete")) {
						if(attr.getNamedItem("otros")!=null)
							entrada.setOtros(attr.getNamedItem("otros").getNodeValue());
					}
					if(entrada.getType().equalsIgnoreCase("checkbox")) {
						// The unico attribute is stored through setClean.
						if(attr.getNamedItem("unico")!=null)
							entrada.setClean(attr.getNamedItem("unico").getNodeValue());
					}
					if(entrada.getType().equalsIgnoreCase("choice")) {
						// The attribute is named textodefectos and stored with setTextodefecto.
						if(attr.getNamedItem("textodefectos")!=null)
							entrada.setTextodefecto(attr.getNamedItem("textodefectos").getNodeValue());
					}
				}

				// Both numStars and rating must exist; an empty value falls back to 5 stars and a
				// rating of 2.5.
				if(entrada.getType().equalsIgnoreCase("ratingbar")){
					if (!attr.getNamedItem("numStars").getNodeValue().equals(""))
						entrada.setNumStars(Integer.parseInt(attr.getNamedItem("numStars").getNodeValue()));
					else entrada.setNumStars(Integer.parseInt("5"));
					if (!attr.getNamedItem("rating").getNodeValue().equals(""))
						entrada.setRating(Float.parseFloat(attr.getNamedItem("rating").getNodeValue()));
					else entrada.setRating(Float.parseFloat("2.5"));
				}

				if(entrada.getType().equalsIgnoreCase("timepicker")){
					// Only the exact string "false" gives false; "true" and any other value give
					// true, and a missing fulltime attribute throws.
					if (attr.getNamedItem("fulltime").getNodeValue().equals("false"))
						entrada.setTimepicker(false);
					else if (attr.getNamedItem("fulltime").getNodeValue().equals("true"))
						entrada.setTimepicker(true);
					else entrada.setTimepicker(true);
				}

				// options copies the pubrr value set above, so this block must stay after the
				// pubrr handling; with no pubrr attribute, options becomes "0".
				if(entrada.getType().equalsIgnoreCase("datepicker")){
					if(attr.getNamedItem("dato")!=null)
						entrada.setDato(attr.getNamedItem("dato").getNodeValue());
					entrada.setOptions(entrada.getPubrr());
				}

				if(attr.getNamedItem("salto")!=null)
					entrada.setSalto(attr.getNamedItem("salto").getNodeValue());

				// min and max are stored only as a pair; if one is missing, neither is set.
				if(entrada.getType().equalsIgnoreCase("checkbox") || entrada.getType().equalsIgnoreCase("datepicker") || entrada.getType().equalsIgnoreCase("timepicker")) {
					if(attr.getNamedItem("min")!=null && attr.getNamedItem("max")!=null) {
						entrada.setMin(attr.getNamedItem("min").getNodeValue());
						entrada.setMax(attr.getNamedItem("max").getNodeValue());
					}
				}

				// The text limits follow the same pair rule, and dato is read for these numeric
				// and multi-line types.
				if(entrada.getType().equalsIgnoreCase("numeric")
					|| entrada.getType().equalsIgnoreCase("mltext") || entrada.getType().equalsIgnoreCase("mlnum")) {
					if(attr.getNamedItem("mintxt")!=null && attr.getNamedItem("maxtxt")!=null) {
						entrada.setMintxt(attr.getNamedItem("mintxt").getNodeValue());
						entrada.setMaxtxt(attr.getNamedItem("maxtxt").getNodeValue());
					}
					if(attr.getNamedItem("dato")!=null)
						entrada.setDato(attr.getNamedItem("dato").getNodeValue());
				}

				// For matrices, preguntas is stored as the subquestion types, together with their
				// ordering and fixed positions.
				if(entrada.getType().equalsIgnoreCase("matriz")) {

					if(attr.getNamedItem("preguntas")!=null)
						entrada.setTiposPreg(attr.getNamedItem("preguntas").getNodeValue());

					if(attr.getNamedItem("ordenpreguntas")!=null)
						entrada.setOrdenpreguntas(attr.getNamedItem("ordenpreguntas").getNodeValue());

					if(attr.getNamedItem("preguntasfijas")!=null)
						entrada.setPreguntasfijas(attr.getNamedItem("preguntasfijas").getNodeValue());

				}

				// For groups, an empty or absent seleccion gives 0, and ordenpreguntas and
				// preguntasfijas go into the answer-order and fixed-answer fields rather than the
				// matrix fields.
				if(entrada.getType().equalsIgnoreCase("grupo")) {

                    if(attr.getNamedItem("seleccion")!=null) {
                        if (attr.getNamedItem("seleccion").getNodeValue().length() > 0)
                            entrada.setSeleccion(Integer.parseInt(attr.getNamedItem("seleccion").getNodeValue()));
						else entrada.setSeleccion(0);
                    }else entrada.setSeleccion(0);
					if(attr.getNamedItem("tipo")!=null)
						entrada.setTipo(attr.getNamedItem("tipo").getNodeValue());
					if(attr.getNamedItem("dato")!=null)
						entrada.setPregsGrupo(attr.getNamedItem("dato").getNodeValue());

					if(attr.getNamedItem("ordenpreguntas")!=null)
						entrada.setOrdenrespuestas(attr.getNamedItem("ordenpreguntas").getNodeValue());

					if (attr.getNamedItem("preguntasfijas") != null)
						entrada.setRespuestasfijas(attr.getNamedItem("preguntasfijas").getNodeValue());
				}

				return entrada;
			}
			else {
				// Reached only if parsing succeeds without a root element.
				Log.d("FORM", "NO COGE EL XML");
				return null;
			}
		}catch( IOException ioe ) {
			// Covers a missing or unreadable auto<orden>.xml.
			log.writeExceptionLog("Parser_preg_xml", ioe);
			return null;
		}
		catch( IllegalArgumentException iae ) {
			// NumberFormatException extends IllegalArgumentException, so a malformed number in any
			// Integer.parseInt or Float.parseFloat above also ends here with null.
			log.writeExceptionLog("Parser_preg_xml", iae);
			return null;
		}

	}
}
