package es.zentevia.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class Flujo extends AppCompatActivity implements LocationListener {

	protected SQLiteDatabase db;
	protected int idseleccionada;
	protected Encuesta theForm;

	/**
	 * Loads the group whose pubpr is id and builds it with its questions, rules and matrix
	 * children. Returns null when no group row matches, so callers must check for null.
	 */
	protected Campos_Encuesta cargarGrupo(int id) {
		Campos_Encuesta formu = null;
		int hayMatriz = 0;
		HashMap<String, Campos_Encuesta> pmatriz = new HashMap<String, Campos_Encuesta>();
		// 26 is the ddtipoe value this code treats as a group; the same value marks nested groups
		// inside the loop.
		String[] selection = {Integer.toString(idseleccionada), Integer.toString(theForm.getIder()), Integer.toString(theForm.getIdpuber()), "26", Integer.toString(id)};
		// Only the first matching row is read; any further rows are ignored.
		Cursor cursor = db.rawQuery("select pubfr,pubbr,ddtipoe,pagina,orden,obligatorio,pregsgrupo,id,seleccion,tipo,ordenrespuestas,respuestasfijas from catalogos where idp=? and ider=? and idpubr=? and ddtipoe=? and pubpr=? order by pagina,orden;", selection);
		if(cursor.moveToFirst()){
			formu = new Campos_Encuesta();
			formu.setFija(false);
			formu.setVisible(true);
			formu.setPubfr(cursor.getInt(0));
			formu.setPubbr(cursor.getInt(1));
			formu.setPubpr(id);
			formu.setOrden(cursor.getInt(4));
			formu.setPage(cursor.getInt(3));
			formu.setTimepicker(true);
			formu.setPregsGrupo(cursor.getString(6));
			formu.setIdcat(cursor.getString(7));
			formu.setSeleccion(cursor.getInt(8));
			formu.setTipo(cursor.getString(9));
			formu.setOrdenrespuestas(cursor.getString(10));
			formu.setRespuestasfijas(cursor.getString(11));
			String[] listaEspecial = null;
			if(formu.getRespuestasfijas()!=null&&formu.getRespuestasfijas().length()>0){
				// split takes a regex, so the pipe must be escaped. Every entry is later passed to
				// Integer.parseInt, so a non-numeric entry throws NumberFormatException.
				listaEspecial = formu.getRespuestasfijas().split("\\|");
			}
			// Only 0 makes the group optional; any other value makes it required.
			if(cursor.getInt(5)==0)
				formu.setRequired(false);
			else
				formu.setRequired(true);
			String[] selection1 = {cursor.getString(2)};
			Cursor cursor1 = db.rawQuery("select cod from ddtipoe where id=?;", selection1);
			if(cursor1.moveToFirst()){
				formu.setType(cursor1.getString(0));
			}
			cursor1.close();
			// One closing-type field anywhere marks the whole form as having a close. The flag is
			// never reset here.
			if(formu.getType().equalsIgnoreCase("cierre")==true){
				theForm.setCierre(true);
			}
			/*
			 * Con el array de ids de pregunta vamos a cargar todas las preguntas del grupo
			 */
			String[] listaPregs = formu.getPregsGrupo().split("\\|");
			/*
			 * Compruebo el orden de las respuestas que tiene
			 */
			if(formu.getOrdenrespuestas()!=null&&formu.getOrdenrespuestas().equalsIgnoreCase("aleatorio")){
				/*
				 * Entonces ordenamos aleatoriamente las preguntas
				 */
				Collections.shuffle(Arrays.asList(listaPregs));
			}
			/*
			 * El tema del aleatorio lo hago directamente porque este bucle determina
			 * que tipo de pregunta es y ahi ya machaco todos los parametros.
			 */
			for(int i=0;i<listaPregs.length;i++) {
				// If no row matches this id, this object is dropped and the question is skipped.
				Campos_Encuesta pr = new Campos_Encuesta();
				String[] selectionargs = {Integer.toString(idseleccionada), Integer.toString(theForm.getIder()), Integer.toString(theForm.getIdpuber()), listaPregs[i]};
				// Rows with ddtipoe 15 are excluded, so such ids load nothing here.
				cursor1 = db.rawQuery("select pubfr,pubbr,pubpr,pubrr,ddtipoe,texto,pagina,orden,salto,obligatorio,numstars,valorstars,max,min,maxtxt,mintxt,filtro," +
						"resultado,dato,id,otros,clean,textopreg,tipospreg,textodefecto,ordenrespuestas," +
						"respuestasfijas,patron,titulo,mostrarmaxmin,ordenpreguntas,preguntasfijas,plantillapreg," +
						"ayuda,ayudares,avisonocont,permitiratras,respdef,plantillaresp,minotros,maxotros,ordcopia," +
						"tipolabelresp,tipolabelsubpreg,config,nummaxelem,valueop from catalogos " +
						"where idp=? and ider=? and idpubr=? and ddtipoe<>15 and pubpr=? order by pagina,orden;", selectionargs);
				pr.setVisible(true);
				if(cursor1.moveToFirst()){
					// A nested group is loaded by recursion. It does not go through the matrix or
					// list handling below; it only gets its rules.
					if(cursor1.getInt(4)==26){
						/*
						 * Si entro aqui tengo un grupo de preguntas dentro del grupo, se carga recursivamente
						 */
						pr = cargarGrupo(cursor1.getInt(2));
					}else {
						pr.setPubfr(cursor1.getInt(0));
						pr.setPubbr(cursor1.getInt(1));
						pr.setPubpr(cursor1.getInt(2));
						// The name is the label plus the form id, so "Edad" in form 7 becomes
						// "Edad7".
						pr.setName(cursor1.getString(5) + Integer.toString(theForm.getId()));
						pr.setLabel(cursor1.getString(5));
						pr.setNumStars(cursor1.getInt(10));
						pr.setOrden(cursor1.getInt(7));
						pr.setPage(cursor1.getInt(6));
						pr.setTimepicker(true);
						pr.setRating(cursor1.getFloat(11));
						pr.setMax(cursor1.getString(12));
						pr.setMin(cursor1.getString(13));
						pr.setMaxtxt(cursor1.getString(14));
						pr.setMintxt(cursor1.getString(15));
						pr.setFiltros(cursor1.getString(16));
						pr.setResultado(cursor1.getString(17));
						pr.setDato(cursor1.getString(18));
						pr.setIdcat(cursor1.getString(19));
						pr.setOtros(cursor1.getString(20));
						pr.setClean(cursor1.getString(21));
						pr.setPreguntaDeMatriz(cursor1.getString(22));
						pr.setTiposPreg(cursor1.getString(23));
						pr.setTextodefecto(cursor1.getString(24));
						pr.setOrdenrespuestas(cursor1.getString(25));
						pr.setRespuestasfijas(cursor1.getString(26));
						pr.setOrdenado(false);
						pr.setPatron(cursor1.getString(27));
						pr.setTitulo(cursor1.getString(28));
						// Only 1 turns the max/min display on.
						if (cursor1.getInt(29) == 1) {
							pr.setMostrarMaxMin(true);
						} else {
							pr.setMostrarMaxMin(false);
						}
						pr.setOrdenpreguntas(cursor1.getString(30));
						pr.setPreguntasfijas(cursor1.getString(31));
						pr.setPlantillapreg(cursor1.getString(32));
						pr.setAyuda(cursor1.getString(33));
						pr.setAyudares(cursor1.getString(34));
						pr.setAvisonocont(cursor1.getString(35));
						// Only "N" (any case) blocks going back. Null, "Y" or any other value
						// allows it.
						String stat = cursor1.getString(36);
						if (stat != null) {
							if (stat.equalsIgnoreCase("Y"))
								pr.setPermitiratras(true);
							else if (stat.equalsIgnoreCase("N"))
								pr.setPermitiratras(false);
							else
								pr.setPermitiratras(true);
						} else {
							pr.setPermitiratras(true);
						}
						pr.setRespdef(cursor1.getString(37));
						pr.setPlantillaresp(cursor1.getString(38));
						pr.setMinotros(cursor1.getString(39));
						pr.setMaxotros(cursor1.getString(40));
						pr.setOrdcopia(cursor1.getString(41));
						pr.setTipolabelresp(cursor1.getString(42));
						pr.setTipolabelsubpreg(cursor1.getString(43));
						pr.setConfig(cursor1.getString(44));
						pr.setNummaxelem(cursor1.getInt(45));
						pr.setValuesOp(cursor1.getString(46));
						if (listaEspecial != null) {
							for (String aListaEspecial : listaEspecial) {
								// Marks the question as fixed when its pubpr appears in the
								// group's pipe list, e.g. "4|9" fixes questions 4 and 9.
								if (pr.getPubpr() == Integer.parseInt(aListaEspecial)) {
									pr.setFija(true);
								}
							}
						}
						if (cursor1.getInt(9) == 0) {
							pr.setRequired(false);
						} else {
							pr.setRequired(true);
						}
						String[] aux = {cursor1.getString(4)};
						Cursor cursor2 = db.rawQuery("select cod from ddtipoe where id=?;", aux);
						if (cursor2.moveToFirst()) {
							pr.setType(cursor2.getString(0));
						}
						cursor2.close();
						// The flag means a pass over the matrix questions is needed after the
						// loop.
						if (pr.getType().equalsIgnoreCase("matriz")) {
							hayMatriz = 1;
						}
						if (pr.getType().equalsIgnoreCase("cierre") == true) {
							theForm.setCierre(true);
						}
						String[] gg = {cursor1.getString(19)};
						Cursor hh = db.rawQuery("select pregunta, formato, url, urllocal from multimedia where idcat=?;", gg);
						if (hh.moveToFirst()) {
							do {
								Multimedia aux2 = new Multimedia();
								aux2.setRasociada(hh.getString(0));
								aux2.setFormato(hh.getString(1));
								aux2.setUrl(hh.getString(2));
								aux2.setUrlLocal(hh.getString(3));
								pr.getMultimediaP().add(aux2);
							} while (hh.moveToNext());
						}
						hh.close();
					/*
					 * La borro de la lista general; si es de matriz, me guardo aparte la referencia
					 */
						borrarPregunta(pr);
						// Matrix sub-questions are kept aside, keyed by their pubpr, instead of
						// being listed in the group. A repeated pubpr overwrites the earlier
						// entry.
						if (pr.getPreguntaDeMatriz().equalsIgnoreCase("Y") == true) {
							pmatriz.put(Integer.toString(pr.getPubpr()), pr);
						} else {
							formu.preguntasDelGrupo.add(pr);
						}
					}
					/*
					 * Lo de las reglas lo dejo en el mismo bucle para asegurarme y que no me deje ninguna por el camino
					 */
					pr = cargarReglas(pr);
				}
				cursor1.close();
			}
			cursor.close();
			// Runs only after every question has been loaded, because a matrix may name
			// sub-questions that come later in the list.
			if(hayMatriz!=0){
				/*
				 * Hay preguntas matriz, lo que voy a hacer es coger la info de las preguntas que se
				 * han metido en el HashMap y se las coloco a la matriz en el campo correcto y preparada
				 * para usarla correctamente.
				 */
				for (Campos_Encuesta oo : formu.preguntasDelGrupo) {
					if (oo.getType().equalsIgnoreCase("matriz")) {
						// tipospreg lists the sub-question pubpr ids separated by pipes. Their
						// order becomes the order of preguntasMatriz.
						String[] listaMatriz = oo.getTiposPreg().split("\\|");
						String[] listaFijas = null;
						for (String aListaMatriz : listaMatriz) {
							Campos_Encuesta eey = pmatriz.get(aListaMatriz);
							if (formu.getPreguntasfijas() != null && formu.getPreguntasfijas().length() > 0) {
								listaFijas = formu.getRespuestasfijas().split("\\|");
							}
							if (listaFijas != null) {
								for (String aListaFijas : listaFijas) {
									if (eey.getPubpr() == Integer.parseInt(aListaFijas)) {
										eey.setFija(true);
									}
								}
							}
							oo.getPreguntasMatriz().add(eey);
						}
					}
				}
			}
		}else{
			Log.d("CargarGrupo","NULL");
			cursor.close();
		}
		return formu;
	}

	/**
	 * Relies on the equals of Campos_Encuesta to find the entry. Only the first equal entry is
	 * removed.
	 */
	protected void borrarPregunta(Campos_Encuesta borrada){
		if(theForm.fields.contains(borrada)){
			theForm.fields.remove(borrada);
		}
	}

	/**
	 * Searches one level only: questions directly inside fields of type "grupo". Groups nested
	 * inside groups are not searched.
	 */
	protected boolean existeEnGrupo(int pubpr){
		/*
		 * Este metodo sirve para buscar una pregunta dentro de un grupo, si se encuentra, devuelvo true
		 */
		for (Campos_Encuesta grupo : theForm.fields){
			if(grupo.getType().equalsIgnoreCase("grupo")){
				for(Campos_Encuesta um: grupo.preguntasDelGrupo){
					if(pubpr==um.getPubpr()){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Fills the given object in place and returns that same object.
	 */
	protected Campos_Encuesta cargarReglas(Campos_Encuesta campos){
		/*
		 * Le paso el objeto de campos de la encuesta y con el codigo publico, compruebo la tabla de reglas.
		 */
		String[] selection = {Integer.toString(campos.getPubpr()),Integer.toString(idseleccionada)};
		Cursor cursor = db.rawQuery("select idregla, tipo, codigo, texto, id from regla where pubpr=? and idenc=?;",selection);
		if(cursor.moveToFirst()){
			do {
				Regla regla = new Regla();
				regla.setIdRegla(cursor.getInt(0));
				regla.setPubpr(Integer.toString(campos.getPubpr()));
				regla.setTipo(cursor.getString(1));
				regla.setCodigo(cursor.getString(2));
				regla.setTexto(cursor.getString(3));
				regla.setId(cursor.getInt(4));
				//Tengo la regla, meto las condiciones asociadas a ella
				regla.setCondiciones(getCondiciones(regla.getIdRegla()));
				regla.setIdenc(Integer.toString(idseleccionada));
				// Any one rule of type "trigger" sets the flag. It is never cleared here.
				if(regla.getTipo().equalsIgnoreCase("trigger")){
					//Entonces tengo que ponerlo a true
					campos.setTrigger(true);
				}
				campos.reglasPreg.add(regla);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return campos;
	}

	/**
	 * Returns null unchanged. pubrr may be a single id or a pipe-separated list. In the list case,
	 * each id is queried separately, and each rule stores the single id it matched.
	 */
	protected Campos_Encuesta cargarReglasResp(Campos_Encuesta campos){
		/*
		 * Le paso el objeto de campos de la encuesta y con el codigo publico, compruebo la tabla de reglas.
		 */
		if(campos!=null) {
			if (campos.getPubrr() != null) {
				if(!campos.getPubrr().contains("|")){
					String[] selection = {campos.getPubrr(), Integer.toString(idseleccionada)};
					Cursor cursor = db.rawQuery("select idregla, tipo, codigo, texto, id from regla where pubrr=? and idenc=?;", selection);
					if (cursor.moveToFirst()) {
						do {
							Regla regla = new Regla();
							regla.setIdRegla(cursor.getInt(0));
							regla.setPubrr(campos.getPubrr());
							regla.setTipo(cursor.getString(1));
							regla.setCodigo(cursor.getString(2));
							regla.setTexto(cursor.getString(3));
							regla.setId(cursor.getInt(4));
							//Tengo la regla, meto las condiciones asociadas a ella
							regla.setCondiciones(getCondiciones(regla.getIdRegla()));
							regla.setIdenc(Integer.toString(idseleccionada));
							campos.reglasResp.add(regla);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}else{
					String[] selection = campos.getPubrr().split("\\|");
					for(int i=0;i<selection.length;i++){
						String[] xx = {selection[i],Integer.toString(idseleccionada)};
						Cursor cursor = db.rawQuery("select idregla, tipo, codigo, texto, id from regla where pubrr=? and idenc=?;", xx);
						if (cursor.moveToFirst()) {
							do {
								Regla regla = new Regla();
								regla.setIdRegla(cursor.getInt(0));
								regla.setPubrr(selection[i]);
								regla.setTipo(cursor.getString(1));
								regla.setCodigo(cursor.getString(2));
								regla.setTexto(cursor.getString(3));
								regla.setId(cursor.getInt(4));
								//Tengo la regla, meto las condiciones asociadas a ella
								regla.setCondiciones(getCondiciones(regla.getIdRegla()));
								regla.setIdenc(Integer.toString(idseleccionada));
								campos.reglasResp.add(regla);
							} while (cursor.moveToNext());
						}
						cursor.close();
					}
				}
			}
		}
		return campos;
	}

	/**
	 * Returns an empty list when the rule has no conditions.
	 */
	protected ArrayList<Condicion> getCondiciones(int idregla){
		ArrayList<Condicion> re = new ArrayList<Condicion>();
		/*
		 * Primero compruebo si hay algun codigo de encuesta para esta regla
		 */

		String[] select1 = {Integer.toString(idregla)};
		Cursor cuser1 = db.rawQuery("select idenc from condicion where idregla=?;",select1);
		// Ends as the last idenc other than -1, or stays -1 when every row is -1.
		int xki = -1;
		if(cuser1.moveToFirst()){
			do{
				if(cuser1.getInt(0)!=-1){
					xki = cuser1.getInt(0);
				}
			}while (cuser1.moveToNext());
		}
		cuser1.close();
		// If any condition of the rule is tied to a survey, only the conditions of the current
		// survey are used, and rows with -1 are then dropped. For example, rows with idenc -1 and
		// 12 and idseleccionada 5 yield no conditions.
		if(xki==-1){
			/*
			 * No hay encuesta y por tanto hay que usar todo
			 */
			Cursor cursor = db.rawQuery("select expresion, return from condicion where idregla=?;",select1);
			if(cursor.moveToFirst()){
				do {
					Condicion pp = new Condicion();
					pp.setIdregla(idregla);
					pp.setExpresion(cursor.getString(0));
					pp.setReturnVal(cursor.getString(1));
					re.add(pp);
				}while (cursor.moveToNext());
			}
			cursor.close();
		}else{
			/*
			 * Hay encuesta y hay que elegir la regla de esta encuesta
			 */
			String[] select = {Integer.toString(idregla), Integer.toString(idseleccionada)};
			Cursor cursor = db.rawQuery("select expresion, return from condicion where idregla=? and idenc=?;",select);
			if(cursor.moveToFirst()){
				do {
					Condicion pp = new Condicion();
					pp.setIdregla(idregla);
					pp.setExpresion(cursor.getString(0));
					pp.setReturnVal(cursor.getString(1));
					re.add(pp);
				}while (cursor.moveToNext());
			}
			cursor.close();
		}
		return re;
	}

	protected void displayLlBotonera(){
		CrearBotonAnterior();
		CrearBotonSiguiente();
	}
}
