package es.zentevia.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.pasarela.Parser_Preg_From_XML;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.PreguntaOrden;
import es.zentevia.utilidades.PreguntaPagComparable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class Flujo extends AppCompatActivity implements LocationListener  {

	protected LogWriting lw;

	/**
	 *  LISTA CON PAGINAS QUE CONFORMAN EL FLUJO
	 */
	protected Vector<Integer> camino;

	/**
	 *  OBJETO SQLITEDATABASE PARA MANEJAR LA BASE DE DATOS
	 */
	protected SQLiteDatabase db;

	/**
	 *  OBJETO MANEJADOR PARA MANEJAR LA BASE DE DATOS
	 */
	protected ManejadorBd manejadorbd;

	/**
	 * ENCUESTA SELECCCIONADA PARA HACER FLUJO
	 *
	 */
	protected int idseleccionada;

	/**
	 * ID DE LA CARGA DE LA ENCUESTA QUE ESTÁ CONTESTADA
	 */
	protected int contestada;

	protected String tag = Flujo.class.getName();

	/**
	 * METODO QUE CARGA EL CONTENIDO DE LA ENCUESTA SELECCIONADA DE ACUERDO A LOS CAMPOS CONTESTADOS
	 * @param encuesta OBJETO ENCUESTA EN EL QUE SE MANEJA LA RECUPERACIÓN DE INFORMACIÓN
	 */
	protected void cargarContenidoContestada(Encuesta encuesta){
		try{
			int lastPage = 0; //INICIALMENTE BUSCA EN LA PRIMERA PAGINA
			boolean ghostpage = false;//PROPOSITO: VERIFICAR SI UNA PAGINA FANTASMA SE DEBE CONTEMPLAR EN EL FLUJO
			String VALOR;

			Cursor cur;
			List<Integer> multiplefields = new ArrayList<Integer>();

			Campos_Encuesta obj_campo;//propiedades de la pregunta en proceso

				setManejador();
				db = manejadorbd.getReadableDatabase();

				String s = "select pagina, pubpr, ddtipoe from catalogos cat where cat.idp="+idseleccionada+" and cat.id in (select cr1.idcat from cr cr1 where cr1.idc="+contestada+") or cat.pubpr in (select replace(cr2.valor, rtrim(cr2.valor, replace(cr2.valor, '#', '' ) ), '') from cr cr2 where cr2.idc="+contestada+" and cr2.idcat < -1) order by cat.pagina";
				Log.d(tag, s);
				String pquery[] = new String[]{String.valueOf(idseleccionada), String.valueOf(contestada), String.valueOf(contestada)};
				// Page numbers come back in ascending order, which the loop below relies on to add
				// each page to camino only once. An entry counts as answered if its id is in cr
				// for this load with idcat above -1, or if its pubpr matches the text after the
				// last '#' of a cr valor whose idcat is below -1. The rtrim cuts the value back to
				// its last '#', and replace then drops that prefix, so "12#345" gives "345"; a
				// value with no '#' is kept whole.
				cur = db.rawQuery("select pagina, pubpr, ddtipoe from catalogos cat where cat.idp=? and (cat.id in (select cr1.idcat from cr cr1 where cr1.idc=? and cr1.idcat > -1) or cat.pubpr in (select replace(cr2.valor, rtrim(cr2.valor, replace(cr2.valor, '#', '' ) ), '') from cr cr2 where cr2.idc=? and cr2.idcat < -1)) order by cat.pagina", pquery);

				if (cur.moveToFirst()) {
					do {
						// Rows with ddtipoe 29 take no part in the page path.
						if (cur.getInt(2) != 29) {
							if (cur.getInt(0) > lastPage) {
								lastPage = cur.getInt(0);
								camino.add(cur.getInt(0));
							} else if (cur.getInt(0) == 0) {
								multiplefields.add(cur.getInt(1));
							}
						}
					} while (cur.moveToNext());
				}
				cur.close();
				manejadorbd.cerrarBasedatos(db);

				encuesta.setPagina_actual(lastPage);
				Collections.sort(encuesta.fields,new PreguntaPagComparable());
				Campos_Encuesta campos;
				int tmpi;
				for (int i = 0; i < encuesta.fields.size(); i++) {
						obj_campo = encuesta.fields.elementAt(i);
						if (obj_campo.getType().equalsIgnoreCase("info")) {    //preguntas informativas sin link

							// An info page below the last answered page is inserted before the
							// first larger page, which keeps camino ascending. If no larger page
							// exists, it is not added.
							if (obj_campo.getPage() < lastPage && !camino.contains(obj_campo.getPage())) {
								tmpi = -1;

								for (int j = 0; j < camino.size(); j++) {
									if (obj_campo.getPage() < camino.get(j)) {
										tmpi = j;
										break;
									}
								}

								if (tmpi != -1) {
								/*
								Si el campo info se encuentra entre los elementos
								almacenados en el vector de paginas, insertarlo sin
								afectar dichos elementos
								*/
									camino.add(tmpi, obj_campo.getPage());
								}

							} else if (obj_campo.getType().equalsIgnoreCase("info") && (obj_campo.getPage() == (lastPage + 1))) {
                            /*
                            Si el campo info se encuentra despues de los elementos almacenados
                            en el arreglo de paginas, insertarlo sin afectar dichos elementos
                            */
								try {
									// Vector.add(index, ...) throws ArrayIndexOutOfBoundsException
									// when page-1 is above the current size or is negative (page
									// 0). For example, page 5 with three pages stored throws, and
									// the page is appended at the end instead.
									camino.add(obj_campo.getPage() - 1, obj_campo.getPage());
									encuesta.setPagina_actual(lastPage + 1);
									Log.d(tag, "lastPage1 " + encuesta.getPagina_actual());
								} catch (ArrayIndexOutOfBoundsException aioobe) {
									lw.writeExceptionLog(tag, aioobe);
									camino.add(obj_campo.getPage());
								}

							}
						} else if (obj_campo.getType().equalsIgnoreCase("matriz")) {

							for (int k = 0; k < multiplefields.size(); k++) {
								tmpi = multiplefields.get(k);

								if (obj_campo.getTiposPreg().contains(tmpi + "|")) {
									if (!camino.contains(obj_campo.getPage())) {
										if (obj_campo.getPage() < lastPage) {
											tmpi = -1;

											for (int j = 0; j < camino.size(); j++) {
												if (obj_campo.getPage() < camino.get(j)) {
													tmpi = j;
													break;
												}
											}

											if (tmpi != -1) {
											/*
											Si la pagina de la matriz se encuentra entre los elementos
											almacenados en el vector de paginas, insertarla sin
											afectar dichos elementos
											*/
												camino.add(tmpi, obj_campo.getPage());
											}

										} else {
											camino.add(obj_campo.getPage());
										}
									}

									// A matrix past the last answered page raises lastPage.
									// ghostpage then triggers a second pass that adds group
									// questions on pages that were skipped before.
									if (obj_campo.getPage() > lastPage) {
										lastPage = obj_campo.getPage();
										encuesta.setPagina_actual(lastPage);
										Log.d(tag, "lastPage2 " + encuesta.getPagina_actual());
										ghostpage = true;
									}
								}
							}
						}

						// Only fields up to the last answered page get their stored answers
						// restored.
						if (obj_campo.getPage() <= lastPage) {

							if (!obj_campo.getType().equalsIgnoreCase("grupo") && (!obj_campo.getType().equalsIgnoreCase("salto")) && !obj_campo.getType().equalsIgnoreCase("cierre") && !obj_campo.getType().equalsIgnoreCase("dummy")) {
								if (obj_campo.getRespuestas().size() == 0) {

									setManejador();
									db = manejadorbd.getReadableDatabase();
									pquery = new String[]{
											Integer.toString(idseleccionada),
											Integer.toString(encuesta.getIder()),
											Integer.toString(encuesta.getIdpuber()),
											Integer.toString(obj_campo.getPubfr()),
											Integer.toString(obj_campo.getPubbr()),
											Integer.toString(obj_campo.getPubpr())
									};

									cur = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and ddtipoe<>15;", pquery);

									String pubrr = "-1";
									Respuesta resp;

									if (cur.moveToFirst()) {
										do {

											// Only the last matching row's pubrr is kept; "-1"
											// remains when there is no row.
											pubrr = cur.getString(0);
										} while (cur.moveToNext());
									}

									cur.close();
									manejadorbd.cerrarBasedatos(db);

									// parseInt throws NumberFormatException for a non-numeric
									// pubrr; the outer catch then abandons the rest of the load. A
									// value of -1 means no stored answer was found, so the option
									// list is loaded instead.
									if (Integer.parseInt(pubrr) == -1 && !obj_campo.getType().equalsIgnoreCase("info")) {
										if (obj_campo.getType().equalsIgnoreCase("matriz")) {
											loadRespuestas(obj_campo);

											for (int k = 0; k < obj_campo.getPreguntasMatriz().size(); k++) {
												loadRespuestas(obj_campo.getPreguntasMatriz().get(k));
											}
										} else if (obj_campo.getType().equalsIgnoreCase("autocomplete")) {
											loadRespuestas(obj_campo);
											if(obj_campo.isVisible() && obj_campo.getRespuestas().size()==0){
												obj_campo = new Parser_Preg_From_XML().parser_autocomplete(this, obj_campo.getPubpr(), obj_campo.isVisible(), obj_campo.getReglasPreg());
												if (obj_campo != null) {
													obj_campo = cargarPregunta(obj_campo);
												}
											}
										} else {
											loadRespuestas(obj_campo);
										}
									} else if (!obj_campo.getType().equalsIgnoreCase("autocomplete")) {
										obj_campo.setOptions(null);
										obj_campo.setSalto(null);
										obj_campo.setPubrr(pubrr);

										resp = new Respuesta();
										resp.setPubpr(obj_campo.getPubpr());
										resp.setPubrr(pubrr);
										resp.setOrden(0);

										// Marks the answer as the "otros" option when the stored
										// pubrr equals it.
										if (pubrr.equalsIgnoreCase(obj_campo.getOtros())) {
											resp.setOtros(true);
										}

										obj_campo.getRespuestas().put(pubrr, resp);
									} else {
										obj_campo = new Parser_Preg_From_XML().parser_autocomplete(this, obj_campo.getPubpr(), obj_campo.isVisible(), obj_campo.getReglasPreg());
										if (obj_campo != null) {
											obj_campo = cargarPregunta(obj_campo);
										}
									}
								}

								setManejador();
								db = manejadorbd.getReadableDatabase();
								obj_campo = cargarReglasResp(obj_campo);
								manejadorbd.cerrarBasedatos(db);

							} else if (obj_campo.getType().equalsIgnoreCase("dummy")) {
								if (obj_campo.getRespuestas().size() == 0) {
										setManejador();
										db = manejadorbd.getReadableDatabase();
										pquery = new String[]{
												Integer.toString(idseleccionada),
												Integer.toString(encuesta.getIder()),
												Integer.toString(encuesta.getIdpuber()),
												Integer.toString(obj_campo.getPubfr()),
												Integer.toString(obj_campo.getPubbr()),
												Integer.toString(obj_campo.getPubpr())
										};

										cur = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=?;", pquery);
										if (cur.moveToFirst()) {
											Respuesta resp;
											do {
												obj_campo.setOptions(null);
												obj_campo.setSalto(null);
												obj_campo.setPubrr(cur.getString(0));

												resp = new Respuesta();
												resp.setPubpr(obj_campo.getPubpr());
												resp.setPubrr(cur.getString(0));
												resp.setOrden(0);
												obj_campo.getRespuestas().put(cur.getString(0), resp);
											} while (cur.moveToNext());
										}

										cur.close();
										manejadorbd.cerrarBasedatos(db);

								}
							} else if (obj_campo.getType().equalsIgnoreCase("grupo")) {
								if (!obj_campo.isOrdenado()) {
									Log.d(tag, "Desordenado!");
									if (obj_campo.getOrdenrespuestas() != null) {
										PreguntaOrden ptasorden = new PreguntaOrden();
										if(obj_campo.getOrdenrespuestas().equalsIgnoreCase("orden")){
											obj_campo.setOrdenrespuestas("PAGORDEN");
										}
										obj_campo.preguntasDelGrupo = new ArrayList<Campos_Encuesta>(ptasorden.reordenar(obj_campo.getPreguntasDelGrupo(), obj_campo.getOrdenrespuestas()));
									}else{
										Collections.sort(obj_campo.getPreguntasDelGrupo(),new PreguntaPagComparable());
									}
									obj_campo.setOrdenado(true);
								}
								for (int j = 0; j < obj_campo.getPreguntasDelGrupo().size(); j++) {
									campos = obj_campo.getPreguntasDelGrupo().get(j);

									cargarPreguntaGrupoContestada(campos, lastPage, multiplefields);

									// Group children are appended to fields while the outer loop
									// runs. Because the loop reads size() on every pass, those
									// children are processed later in the same loop.
									encuesta.fields.add(campos);
								}

							}

							setManejador();
							db = manejadorbd.getReadableDatabase();
							pquery = new String[]{
									String.valueOf(contestada),
									String.valueOf(obj_campo.getIdcat())
							};

							// Looks up the stored value directly by the field's idcat; the else
							// branch searches through catalog ids by pubpr.
							cur = db.rawQuery("select valor, ttotal, vecescargada from cr where idc=? and idcat=?;", pquery);

							if (cur.moveToFirst()) {
								VALOR = cur.getString(0);
								obj_campo.setTtotal(cur.getFloat(1));
								obj_campo.setVecescargada(cur.getInt(2));

							} else {
								if (obj_campo.getType().equalsIgnoreCase("autocomplete")) {

									VALOR = "";
									pquery = new String[]{String.valueOf(obj_campo.getPubpr()), Integer.toString(idseleccionada)};
									Cursor cur2 = db.rawQuery("select id from catalogos where pubpr=? and idp=?;", pquery);

									if (cur2.moveToFirst()) {
										do {
											pquery = new String[]{String.valueOf(contestada)};
											// Autocomplete answers are kept under a negative
											// idcat, with valor ending in '#' plus the pubpr. The
											// answer is the idcat with its sign flipped, so -57
											// gives "57". When several rows match, the last one
											// wins.
											Cursor cur3 = db.rawQuery("select idcat, ttotal, vecescargada from cr where idc=? and idcat<0 and valor like '%#" + obj_campo.getPubpr() + "';", pquery);

											if (cur3.moveToFirst()) {
												do {
													VALOR = Integer.toString(cur3.getInt(0) * -1);
													obj_campo.setTtotal(cur3.getFloat(1));
													obj_campo.setVecescargada(cur3.getInt(2));
												} while (cur3.moveToNext());
											}
											cur3.close();
										} while (cur2.moveToNext());
									}
									cur2.close();
								} else {
									VALOR = "";
									pquery = new String[]{String.valueOf(obj_campo.getPubpr()), Integer.toString(idseleccionada)};
									Cursor cur2 = db.rawQuery("select id from catalogos where pubpr=? and idp=?;", pquery);

									if (cur2.moveToFirst()) {
										do {
											pquery = new String[]{String.valueOf(contestada), cur2.getString(0)};
											Cursor cur3 = db.rawQuery("select valor, ttotal, vecescargada from cr where idc=? and idcat=?;", pquery);

											if (cur3.moveToFirst()) {
												do {
													// Multi-value types join every stored value with ';'
													// and busqueda joins with '|', for example "a;b;".
													// Any other type keeps only the last row.
													if (obj_campo.getType().equalsIgnoreCase("checkbox") || obj_campo.getType().equalsIgnoreCase("mltext") || obj_campo.getType().equalsIgnoreCase("mlnum")) {
														VALOR += cur3.getString(0) + ";";
													} else {
														if (obj_campo.getType().equalsIgnoreCase("busqueda")) {
															VALOR += cur3.getString(0) + "|";
														} else {
															VALOR = cur3.getString(0);
														}
													}
													obj_campo.setTtotal(cur3.getFloat(1));
													obj_campo.setVecescargada(cur3.getInt(2));
												} while (cur3.moveToNext());
											}
											cur3.close();
										} while (cur2.moveToNext());
									}
									cur2.close();
								}
							}

							// db stays open until here because the fallback lookups above still
							// use it.
							cur.close();
							manejadorbd.cerrarBasedatos(db);

							// A matrix overwrites VALOR with one "pubrr|valor;" entry per answered
							// sub-option, for example "301|2;302|5;".
							if (obj_campo.getType().equalsIgnoreCase("matriz")) {
								VALOR = "";

								for (Campos_Encuesta preg : obj_campo.getPreguntasMatriz()) {
									for (Respuesta respm : preg.getRespuestas().values()) {
										setManejador();
										db = manejadorbd.getReadableDatabase();
										pquery = new String[]{
												String.valueOf(contestada),
												respm.getPubrr(),
												Integer.toString(idseleccionada)
										};

										cur = db.rawQuery("select valor from cr where idc=? and idcat = ( select id from catalogos where pubrr = ? and idp = ? );", pquery);

										if (cur.moveToFirst()) {
											do {
												VALOR += respm.getPubrr() + "|" + cur.getString(0) + ";";
											} while (cur.moveToNext());
										}

										cur.close();
										manejadorbd.cerrarBasedatos(db);
									}
								}
							}
							obj_campo.setData(VALOR);

							if(obj_campo.getType().equalsIgnoreCase("autocomplete")){
								// The autocomplete object may have been replaced by a freshly
								// parsed one, so it is written back into its slot.
								encuesta.fields.setElementAt(obj_campo, i);
							}
						}
				}
				// Second pass: groups below the new lastPage whose page is not in camino get their
				// children loaded and appended to fields.
				if(ghostpage){
					for (int k = 0; k < encuesta.fields.size(); k++) {
						obj_campo = encuesta.fields.get(k);
						if(obj_campo.getType().equalsIgnoreCase("grupo")) {
							if(obj_campo.getPage()!=0) {
								if (obj_campo.getPage() < lastPage && !camino.contains(obj_campo.getPage())) {

									for (int i = 0; i < obj_campo.getPreguntasDelGrupo().size(); i++) {
										campos = obj_campo.getPreguntasDelGrupo().get(i);

										cargarPreguntaGrupoContestada(campos, lastPage, multiplefields);
										encuesta.fields.add(campos);
									}
								}
							}
						}
					}
				}
				Collections.sort(camino);
				// Drops the highest page after sorting. If camino is empty, index -1 throws
				// ArrayIndexOutOfBoundsException, which the catch below only logs.
				camino.removeElementAt((camino.size()-1));

		}catch(Exception e){
			// Any failure is only logged, leaving encuesta and camino partly loaded.
			lw.writeExceptionLog(tag+"CARGAR CONTENIDO CONTESTADA:",e);
		}
	}

}
