package es.zentevia.fragments;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.location.LocationListener;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.reglas.Regla;
import es.zentevia.utilidades.PreguntaComparable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Activity base that builds a survey (Encuesta) from the local SQLite database into theForm for
 * subclasses to display.
 */
public class Flujo extends AppCompatActivity implements LocationListener {
	protected LogWriting lw;	
	protected ManejadorBd manejadorbd;
	
	protected Encuesta theForm;
	protected String tag = Flujo.class.getName();

	protected SQLiteDatabase db;

	protected boolean isMostrarCodPreg; //Hay que mostrar codpreg en la encuesta?
	protected boolean isMostrarCodResp; //Hay que mostrar codrespuesta en la encuesta?

	// Loads the survey from the database into theForm: the publication, then each question
	// with its media and rules; finally sorts the questions and adds the closing info fields.
	protected void CargarEncuesta(int idcat){
		
		// theForm is replaced on every call, so a load that fails part way leaves a partly filled
		// survey behind.
		theForm = new Encuesta();
		// Questions flagged as part of a matrix are held here, keyed by pubpr as a decimal string
		// so they can be matched against the ids listed in the matrix's tiposPreg.
		HashMap<String,Campos_Encuesta> preguntasIncluidasEnMatriz = new HashMap<String,Campos_Encuesta>();
		try{
			// Timestamp inicial
			long ldate = new Date().getTime();

			setManejador();

			db = manejadorbd.getReadableDatabase();

			// CARGAMOS PUBLICACIÓN
			boolean isMatriz = false; //Almacena si existe algún tipo Matriz dentro publicación.
			String[] args = new String[] {Integer.toString(idcat)};	            
			Cursor cPublic = db.rawQuery("select ider,idpubr,fecha_ini,fecha_fin,paginas,name,txtinicial,txtfinal,tieneGPS,params,temacsslocal from publicacion where id =?;", args);
			// If several publication rows match, the last one read wins. If none match, theForm
			// keeps the values Encuesta starts with, and those are what the question query below
			// filters on.
			if(cPublic.moveToFirst()){					
				do{						
					theForm.setIder(cPublic.getInt(0));
					theForm.setIdpuber(cPublic.getInt(1));
					theForm.setFecha_ini(cPublic.getString(2));
					theForm.setFecha_fin(cPublic.getString(3));
					theForm.setPages(cPublic.getInt(4));
					theForm.setFormName(cPublic.getString(5));
					theForm.setPagina_actual(1);
					theForm.setSubmitTo("loopback");
					theForm.setTxtinicial(cPublic.getString(6));
					theForm.setTxtfinal(cPublic.getString(7));
					theForm.setHayGPS(cPublic.getInt(8));
					theForm.setParams(cPublic.getString(9));
					theForm.setTemacssLocal(cPublic.getString(10));
					// Start time in milliseconds since the epoch, kept as text.
					theForm.setTimestampini(Long.toString(ldate));

					// Inicializamos
					theForm.setCierre(false);
				} while (cPublic.moveToNext());
			}
			cPublic.close();

			// CARGAMOS PREGUNTAS
			String[] args2 = new String[] {Integer.toString(idcat), Integer.toString(theForm.getIder()),Integer.toString(theForm.getIdpuber())};
			// Rows of type 15 are left out. Ordering by page and then orden puts a group row ahead
			// of the rows after it, which matters because wasGroup only changes from false to
			// true.
			Cursor c = db.rawQuery("select pubfr,pubbr,pubpr,pubrr,ddtipoe,texto,pagina,orden,salto,obligatorio,numstars,valorstars,max,min,maxtxt,mintxt,filtro,resultado,dato,id,otros,clean,textopreg,tipospreg,textodefecto,ordenrespuestas,respuestasfijas,patron,titulo,mostrarmaxmin,ordenpreguntas,preguntasfijas,plantillapreg,ayuda,ayudares,avisonocont,permitiratras,respdef,plantillaresp,minotros,maxotros,ordcopia,tipolabelresp,tipolabelsubpreg,config,nummaxelem,valueop,codpreg,codresp from catalogos where idp=? and ider=? and idpubr=? and ddtipoe<>15 order by pagina,orden;", args2);
			if(c.moveToFirst()){
				// Once a group row (type 26) has been seen, every later row goes through the
				// existeEnGrupo check for the rest of the loop.
				boolean wasGroup = false;
				do{
					Campos_Encuesta c1 = new Campos_Encuesta();
					// set stuff on c1
					c1.setVisible(true);
					// Fixed is false by default and only becomes true in the matrix assembly
					// below.
					c1.setFija(false);//For use first in matrix type.
					int nElem = c.getInt(4);

					if (nElem == 26) {
					//If this is a GROUP
						Campos_Encuesta gr = cargarReglas(cargarGrupo(c.getInt(2)));
						theForm.fields.add(gr);
						wasGroup = true;
					  } else if (wasGroup) {
					// Was a previous group
						if (!existeEnGrupo(c.getInt(2))) {
							c1.setPubfr(c.getInt(0));
							c1.setPubbr(c.getInt(1));
							c1.setPubpr(c.getInt(2));
							// This name is temporary; it is overwritten with type plus pubpr once
							// the type is known.
							c1.setName(c.getString(5)+theForm.getId());
							c1.setLabel(c.getString(5));
							c1.setNumStars(c.getInt(10));
							c1.setOrden(c.getInt(7));
							c1.setPage(c.getInt(6));
							c1.setTimepicker(true);
							c1.setRating(c.getFloat(11));
							c1.setMax(c.getString(12));
							c1.setMin(c.getString(13));
							c1.setMaxtxt(c.getString(14));
							c1.setMintxt(c.getString(15));
							c1.setFiltros(c.getString(16));
							c1.setResultado(c.getString(17));
							c1.setDato(c.getString(18));
							c1.setIdcat(c.getString(19));
							c1.setOtros(c.getString(20)); //Añadimos campo OTROS.
							c1.setClean(c.getString(21)); //Añadimos campo CLEAN.
							c1.setPreguntaDeMatriz(c.getString(22)); //Añadimos campo PREGUNTADEMATRIZ.
							c1.setTiposPreg(c.getString(23)); //Añadimos campo TIPOSPREG.
							c1.setTextodefecto(c.getString(24)); //Añadimos valor por defecto si lo hay.
							c1.setOrdenrespuestas(c.getString(25)); //Añadimos campo ORDENRESPUESTAS.
							c1.setRespuestasfijas(c.getString(26)); //Añadimos campo RESPUESTASFIJAS.
							c1.setOrdenado(false);//por defecto respuestas SIN ordenar
							c1.setPatron(c.getString(27)); //Añadimos campo PATRON.
							c1.setTitulo(c.getString(28)); //Añadimos campo TITULO.
							if(c.getInt(29) == 1){
								c1.setMostrarMaxMin(true); //Mostramos etiquetas máx/mín.
							}else{
								c1.setMostrarMaxMin(false); //NO mostramos etiquetas máx/mín.
							}
							c1.setOrdenpreguntas(c.getString(30)); //Añadimos campo ORDENPREGUNTAS.
							c1.setPreguntasfijas(c.getString(31)); //Añadimos campo PREGUNTASFIJAS.
							c1.setPlantillapreg(c.getString(32)); //Añadimos campo PLANTILLAPREG.
							c1.setAyuda(c.getString(33)); //Añadimos campo AYUDA.
							c1.setAyudares(c.getString(34)); //Añadimos campo AYUDARES.
							c1.setAvisonocont(c.getString(35)); //Añadimos campo AVISONOCONT.

							// Back navigation is allowed unless the value is "N" in any case;
							// null, "Y" or any other value gives true.
							String puedeVolverAtras = c.getString(36); //Obtenemos campo PERMITIRATRAS

							if(puedeVolverAtras!=null){
								//Si vemos una "Y", ponemos el boolean a "true", y si vemos una "N", lo ponemos a "false".
								if(puedeVolverAtras.equalsIgnoreCase("Y")){
									c1.setPermitiratras(true);
								}else{
									if(puedeVolverAtras.equalsIgnoreCase("N")){
										c1.setPermitiratras(false);
									}else{
										c1.setPermitiratras(true);
									}
								}
							}else{
								c1.setPermitiratras(true);
							}
							c1.setRespdef(c.getString(37)); //Añadimos campo RESPDEF.
							c1.setPlantillaresp(c.getString(38)); //Añadimos campo PLANTILLARESP.
							c1.setMinotros(c.getString(39)); //Añadimos campo MINOTROS.
							c1.setMaxotros(c.getString(40)); //Añadimos campo MAXOTROS.
							c1.setOrdcopia(c.getString(41)); //Añadimos campo ORDCOPIA.
							c1.setTipolabelresp(c.getString(42)); //Añadimos campo TIPOLABELRESP.
							c1.setTipolabelsubpreg(c.getString(43)); //Añadimos campo TIPOLABELSUBPREG.
							c1.setConfig(c.getString(44)); //Añadimos campo CONFIG.
							c1.setNummaxelem(c.getInt(45)); //Añadimos campo NUMMAXELEM.
							c1.setValuesOp(c.getString(46)); //Añadimos campo VALUESOP.
							// The code columns are read only when the matching display flag is on;
							// otherwise the question keeps its default.
							if(isMostrarCodPreg)
								c1.setCodPreg(c.getString(47)); //Añadimos campo CODPREG.
							if(isMostrarCodResp)
								c1.setCodResp(c.getString(48)); //Añadimos campo CODRESP.
				

							// Any nonzero value, including a negative one, makes the question
							// required.
							if (c.getInt(9) == 0) 				//Añadimos campo required 
								c1.setRequired(false);
							else 
								c1.setRequired(true);

							String[] tipoE = new String[]{c.getString(4)};	            
							// The type code comes from the ddtipoe table. If no row matches,
							// setType is not called and the type stays as it was.
							Cursor c3 = db.rawQuery("select cod from ddtipoe where id=?;", tipoE);
							if(c3.moveToFirst()){
								c1.setType(c3.getString(0));

							}

								/* Controlamos si la pregunta es tipo matriz */
								if(c1.getType().equalsIgnoreCase("matriz"))
									isMatriz = true;

								if(c1.getType().equalsIgnoreCase("cierre"))
									theForm.setCierre(true);
								c3.close();

							// For example, type "matriz" with pubpr 12 gives the name "matriz12".
							c1.setName(c1.getType() + c1.getPubpr());

							//Añadimos campos multimedia.

							String[] args3 = new String[]{c.getString(19)};	            
							// Media rows are matched by the catalog id in column 19, not by pubpr.
							Cursor c4 = db.rawQuery("select pregunta, formato, url, urllocal from multimedia where idcat=?;", args3);
							if(c4.moveToFirst()){
								do {
									Multimedia a1=new Multimedia();
									a1.setRasociada(c4.getString(0));
									a1.setFormato(c4.getString(1));
									a1.setUrl(c4.getString(2));
									a1.setUrlLocal(c4.getString(3));
									c1.getMultimediaP().add(a1);
								} while(c4.moveToNext());
							}
							c4.close();

							
							/* Controlamos si la pregunta viene de una matriz */
							if(c1.getPreguntaDeMatriz().equalsIgnoreCase("Y"))
								preguntasIncluidasEnMatriz.put(Integer.toString(c1.getPubpr()), c1);
							else
								theForm.getFields().add(c1);
								
								cargarReglas(c1);
						}
					} else {
						c1.setPubfr(c.getInt(0));
						c1.setPubbr(c.getInt(1));
						c1.setPubpr(c.getInt(2));
						c1.setLabel(c.getString(5));
						c1.setNumStars(c.getInt(10));
						c1.setOrden(c.getInt(7));
						c1.setPage(c.getInt(6));
						c1.setTimepicker(true);
						c1.setRating(c.getFloat(11));
						c1.setMax(c.getString(12));
						c1.setMin(c.getString(13));
						c1.setMaxtxt(c.getString(14));
						c1.setMintxt(c.getString(15));
						c1.setFiltros(c.getString(16));
						c1.setResultado(c.getString(17));
						c1.setDato(c.getString(18));
						c1.setIdcat(c.getString(19));
						c1.setOtros(c.getString(20)); //Añadimos campo OTROS.
						c1.setClean(c.getString(21)); //Añadimos campo CLEAN.
						c1.setPreguntaDeMatriz(c.getString(22)); //Añadimos campo PREGUNTADEMATRIZ.
						c1.setTiposPreg(c.getString(23)); //Añadimos campo TIPOSPREG.
						c1.setTextodefecto(c.getString(24)); //Añadimos valor por defecto si lo hay.
						c1.setOrdenrespuestas(c.getString(25)); //Añadimos campo ORDENRESPUESTAS.
						c1.setRespuestasfijas(c.getString(26)); //Añadimos campo RESPUESTASFIJAS.
						c1.setOrdenado(false);//por defecto respuestas SIN ordenar
						c1.setPatron(c.getString(27)); //Añadimos campo PATRON.
						c1.setTitulo(c.getString(28)); //Añadimos campo TITULO.
						if(c.getInt(29) == 1){
							c1.setMostrarMaxMin(true); //Mostramos etiquetas máx/mín.
						}else{
							c1.setMostrarMaxMin(false); //NO mostramos etiquetas máx/mín.
						}
						c1.setOrdenpreguntas(c.getString(30)); //Añadimos campo ORDENPREGUNTAS.
						c1.setPreguntasfijas(c.getString(31)); //Añadimos campo PREGUNTASFIJAS.
						c1.setPlantillapreg(c.getString(32)); //Añadimos campo PLANTILLAPREG.
						c1.setAyuda(c.getString(33)); //Añadimos campo AYUDA.
						c1.setAyudares(c.getString(34)); //Añadimos campo AYUDARES.
						c1.setAvisonocont(c.getString(35)); //Añadimos campo AVISONOCONT.

						String puedeVolverAtras = c.getString(36); //Obtenemos campo PERMITIRATRAS

						if(puedeVolverAtras!=null){
							//Si vemos una "Y", ponemos el boolean a "true", y si vemos una "N", lo ponemos a "false".
							if(puedeVolverAtras.equalsIgnoreCase("Y")){
								c1.setPermitiratras(true);
							}else{
								if(puedeVolverAtras.equalsIgnoreCase("N")){
									c1.setPermitiratras(false);
								}else{
									c1.setPermitiratras(true);
								}
							}
						}else{
							c1.setPermitiratras(true);
						}
						c1.setRespdef(c.getString(37)); //Añadimos campo RESPDEF.
						c1.setPlantillaresp(c.getString(38)); //Añadimos campo PLANTILLARESP.
						c1.setMinotros(c.getString(39)); //Añadimos campo MINOTROS.
						c1.setMaxotros(c.getString(40)); //Añadimos campo MAXOTROS.
						c1.setOrdcopia(c.getString(41)); //Añadimos campo ORDCOPIA.
						c1.setTipolabelresp(c.getString(42)); //Añadimos campo TIPOLABELRESP.
						c1.setTipolabelsubpreg(c.getString(43)); //Añadimos campo TIPOLABELSUBPREG.
						c1.setConfig(c.getString(44)); //Añadimos campo CONFIG.
						c1.setNummaxelem(c.getInt(45)); //Añadimos campo NUMMAXELEM.
						c1.setValuesOp(c.getString(46)); //Añadimos campo VALUESOP.
						if(isMostrarCodPreg)
							c1.setCodPreg(c.getString(47)); //Añadimos campo CODPREG.
						if(isMostrarCodResp)
							c1.setCodResp(c.getString(48)); //Añadimos campo CODRESP.
						if (c.getInt(9) == 0) 				//Añadimos campo required 
							c1.setRequired(false);
						else 
							c1.setRequired(true);

						String[] tipoE = new String[]{c.getString(4)};	            
						Cursor c3 = db.rawQuery("select cod from ddtipoe where id=?;", tipoE);
						if(c3.moveToFirst()){
							c1.setType(c3.getString(0));
						}
						c3.close();
						
						/* Controlamos si la pregunta es tipo matriz */
						if		 (c1.getType().equalsIgnoreCase("matriz"))
							isMatriz = true;
						if (c1.getType().equalsIgnoreCase("cierre"))
							theForm.setCierre(true);
						c1.setName(c1.getType() + c1.getPubpr());

						String[] args3 = new String[]{c.getString(19)};	            
						Cursor c4 = db.rawQuery("select pregunta, formato, url, urllocal from multimedia where idcat=?;", args3);
						if(c4.moveToFirst()){
							do {
								Multimedia a1=new Multimedia();
								a1.setRasociada(c4.getString(0));
								a1.setFormato(c4.getString(1));
								a1.setUrl(c4.getString(2));
								a1.setUrlLocal(c4.getString(3));
								c1.getMultimediaP().add(a1);

							} while(c4.moveToNext());
						}
						c4.close();

						/* Controlamos si la pregunta viene de una matriz */
						if(c1.getPreguntaDeMatriz().equalsIgnoreCase("Y")){
							preguntasIncluidasEnMatriz.put(Integer.toString(c1.getPubpr()), c1);
						}else{
							theForm.getFields().add(c1);
						}
							
							cargarReglas(c1);
					}
				} while (c.moveToNext());
			}
			c.close();
			
			
			// The database is closed before the matrix assembly and the sort, which only work on
			// objects already in memory.
			manejadorbd.cerrarBasedatos(db);
			
			// Incorporate the included questions into each matrix question
			if(isMatriz){
				for(Campos_Encuesta p : theForm.getFields()){
					//Si el tipo de la pregunta es Matriz, incluimos sus preguntas internas.
					if(p.getType().equalsIgnoreCase("matriz")){
						//Se crea un array con cada pregunta incluida.
						String[] PreguntasIncluidas = p.getTiposPreg().split("\\|");
						for(String pregId : PreguntasIncluidas){
							// we get now the question and add it...
							Campos_Encuesta q1 = preguntasIncluidasEnMatriz.get(pregId);
							
							final String[] idsPregFijas;
							//Se carga y se ordena de tipo array el campo preguntasfijas (en la pregunta tipo matriz)
							if (p.getPreguntasfijas() != null && p.getPreguntasfijas().length() > 0) {
				            	// Fixed ids must be plain integers because each one goes through
				            	// Integer.parseInt below.
				            	idsPregFijas = p.getPreguntasfijas().split("\\|");
							} else {
								idsPregFijas = null;
							}
							
							//Se comprueba si así como la pregunta está dentro del campo pregfijas y la id coincide con su pubpr asignarle true a fija si no false.
							if (idsPregFijas != null) {
								for (String idPregFija : idsPregFijas) {
									// A sub-question is fixed when its pubpr matches any listed
									// id. For example, preguntasfijas "12|20" marks the
									// sub-question with pubpr 20.
									if(q1.getPubpr() == Integer.parseInt(idPregFija))
										q1.setFija(true);
								}
							}
							p.getPreguntasMatriz().add(q1);
						}
					}
				}
			}
			
			// Order questions.
			Collections.sort(this.theForm.getFields(), new PreguntaComparable());

		// Add a closing info page if the survey has a close and the last field is not info
		try {
			// If the field list is empty, lastElement throws. The catch below logs it, and then no
			// closing page is added.
			if(theForm.isCierre() && !(theForm.getFields().lastElement().getType().equalsIgnoreCase("info"))){
				Campos_Encuesta cLast = theForm.getFields().lastElement();
				Campos_Encuesta a1 = new Campos_Encuesta();
				a1.setType("info");
				a1.setLabel(getText(R.string.lab_last_label).toString());
				if (cLast != null) {
					// The closing page goes one page and one position after the last question. For
					// example, a last question on page 3 with orden 7 gives page 4, orden 8, and
					// the page count goes up by one.
					a1.setPage(cLast.getPage() + 1);
					a1.setOrden(cLast.getOrden() + 1);
					theForm.setPages(theForm.getPages() + 1);
					theForm.getFields().add(a1);
				}
			}
		} catch (Exception ex) {
			lw.writeExceptionLog(tag,ex);
		}

		// Add a closing info page if the last question has a masking rule
			try {
				// This runs after the block above, so if that block added an info page, the
				// masking check looks at that new page. Each block can add its own page.
				if(preguntaTieneMasking(theForm.getFields().lastElement())){
					Campos_Encuesta cLast = theForm.getFields().lastElement();
						Campos_Encuesta a1 = new Campos_Encuesta();
						a1.setType("info");
						a1.setLabel(getText(R.string.lab_last_label).toString());
						if (cLast != null) {
							a1.setPage(cLast.getPage() + 1);
							a1.setOrden(cLast.getOrden() + 1);
							theForm.setPages(theForm.getPages() + 1);
							theForm.getFields().add(a1);
						}
				}
			} catch (Exception ex) {
				lw.writeExceptionLog(tag,ex);
			}
		}
		catch (SQLiteFullException sqlff) {
			Log.d(tag,"Bd llena,"+sqlff);
			manejadorbd.cerrarBasedatos(db);
		}
		catch (SQLiteDiskIOException sqldo) {
			Log.d(tag,"Error acceso I/O a bd,"+sqldo);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteConstraintException sqlco) {
			Log.d(tag,"Error constraint en bd,"+sqlco);
			manejadorbd.cerrarBasedatos(db);
		}
		catch (SQLiteDatabaseCorruptException sqlco) {
			Log.d(tag,"Bd corupta,"+sqlco);
			manejadorbd.cerrarBasedatos(db);
		}
		catch (SQLException sqlex){
			Log.d(tag,"Error bd generico,"+sqlex);
			manejadorbd.cerrarBasedatos(db);
		}
	}

	/**
	 * Returns true if any rule on the question has type "masking" in any case. A question with no
	 * rules gives false.
	 */
	protected boolean preguntaTieneMasking(Campos_Encuesta infoElem) {
		//Check for rules
		for (Regla r : infoElem.getReglasPreg()) {
			if (r.getTipo().equalsIgnoreCase("masking")) {
				return true;
			}
		}
		return false;
	}
}
