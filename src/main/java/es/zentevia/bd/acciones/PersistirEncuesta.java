/*
 * Copies a parsed Encuesta form into SQLite tables, using one DatabaseUtils.InsertHelper per
 * table. PersistirEncuestaBD drives the work inside a single transaction. It inserts the
 * publicacion row first, and that row id links every catalogos, busquedas, multimedia and regla
 * row; conditions go through a condicion helper created per rule. The helpers share the form in
 * theForm and the database in db, and theForm's id must be set from the publicacion row before
 * busquedas are bound. Remote style sheets, images and multimedia are downloaded with Utilidades
 * while rows are being bound. The public list-based bindearBusquedas runs on its own, in its own
 * transaction on the database it is given.
 */
package es.zentevia.bd.acciones;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.DatabaseUtils.InsertHelper;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PreguntaAccesoBD;
import es.zentevia.estructura.Busqueda;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;
import es.zentevia.utilidades.Utilidades;

import java.util.List;

public class PersistirEncuesta {

	protected static final String tag = PersistirEncuesta.class.getName();

	/**
	 * Replaced by manejadorbd.getWritableDatabase() at the start of PersistirEncuestaBD, so the
	 * constructor's value is not used there; bindearReglas builds its condicion helper on this
	 * field, so it must hold that same open database.
	 */
	protected SQLiteDatabase db;

	protected ManejadorBd manejadorbd;

	/**
	 * Source of every value bound by the form-based methods; bindearCatalogos, bindearMultimedia
	 * and bindearMultimediaResp read the field at a given position from theForm.fields.
	 */
	protected Encuesta theForm;

	protected Context context;

	/**
	 * Built from the context in both constructors; every catch block in this class logs through
	 * it.
	 */
	protected LogWriting lw;

	public PersistirEncuesta(Context context, Encuesta theForm,
			SQLiteDatabase db, ManejadorBd manejadorbd) {
		this.theForm = theForm;
		this.context = context;
		this.db = db;
		this.manejadorbd = manejadorbd;
		lw = new LogWriting(this.context);
	}

	/**
	 * Leaves theForm null. Only the list-based bindearBusquedas reads nothing from the form, so it
	 * is the only entry point that can run on an instance built this way.
	 */
	public PersistirEncuesta(Context context, SQLiteDatabase db,
			ManejadorBd manejadorbd) {
		this.context = context;
		this.db = db;
		this.manejadorbd = manejadorbd;
		lw = new LogWriting(this.context);
	}


	/**
	 * Writes the form in one transaction. It stores the publicacion row, then one catalogos row
	 * per field without options, or one row per option plus one question row for fields with
	 * options. It then adds their busquedas and multimedia, and finally the rules with their
	 * conditions. Returns the publicacion row id, or -1 when nothing is kept. Needs the
	 * constructor that sets theForm.
	 */
	public Long PersistirEncuestaBD(Long idenc, String publoadTs) {
		lw.writeStringLog(this.tag, "PersistirEncuesta " + theForm.getFormName());
		// Stays -1 when the publicacion insert fails, and is reset to -1 in the catch once an open
		// transaction is rolled back.
		Long idPublicacion = -1L;
		// Looks up the ddtipoe code for a field from its upper-cased type name, on the same
		// database the helpers write to.
		PreguntaAccesoBD pregunta = new PreguntaAccesoBD();

		// The helpers below are bound to this database, so they must be created after this call
		// and before beginTransaction.
		db = manejadorbd.getWritableDatabase();
		//Prepared statements para insertar
		DatabaseUtils.InsertHelper hpublicacion = new DatabaseUtils.InsertHelper(
				db, "publicacion");
		DatabaseUtils.InsertHelper hcatalogo = new DatabaseUtils.InsertHelper(
				db, "catalogos");
		DatabaseUtils.InsertHelper hbusquedas = new DatabaseUtils.InsertHelper(
				db, "busquedas");
		DatabaseUtils.InsertHelper hregla = new DatabaseUtils.InsertHelper(
				db, "regla");
		DatabaseUtils.InsertHelper hmultimedia = new DatabaseUtils.InsertHelper(
				db, "multimedia");

		try {
			// Every insert of the form, including those done by the bindear* helpers, runs inside
			// this one transaction, so a thrown exception discards them all together.
			db.beginTransaction();
			// The publicacion row goes first, because its row id is the idp/idpub/idenc value
			// written into all later rows.
			idPublicacion = bindearPublicacion(hpublicacion, idenc, publoadTs);
			if (idPublicacion != -1) {
				// bindearBusquedas reads the publication id back through theForm.getId(), so it
				// has to be set before the field loop.
				theForm.setId(idPublicacion.intValue());
				boolean obligatorio = false;
				// For each field this ends up as the row id of the field's own question row, which
				// the question multimedia row links to. A failed insert leaves -1, and that value
				// is then stored as idcat.
				int idResultado = -1;
				// The loop index doubles as the posicion argument, and bindearCatalogos uses it to
				// read the per-field columns from theForm.fields.
				for (int i = 0; i < theForm.fields.size(); i++) {
					obligatorio = theForm.fields.elementAt(i).isRequired();
					// A field with no options gets a single catalogos row that holds both the
					// question and its limits, filters, resultado and matrix text.
					if (theForm.fields.elementAt(i).getOptions() == null) {
						// An autocomplete field has its pubrr set to "-1" before it is parsed with
						// Integer.valueOf below. The parse happens here in the caller, so a
						// non-numeric pubrr throws outside bindearCatalogos's own try.
						if (theForm.fields.elementAt(i).getType()
								.equalsIgnoreCase("autocomplete")) {
							theForm.fields.elementAt(i).setPubrr("-1");
						}
						// Sin opciones
						idResultado = bindearCatalogos(hcatalogo,
								idPublicacion,
								Integer.valueOf(theForm.fields.elementAt(i)
										.getPubrr()), pregunta.findDdtipoe(db,
										theForm.fields.elementAt(i).getType().toUpperCase()), 
										theForm.fields.elementAt(i).getLabel(), null,
										(obligatorio ? 1 : 0), theForm.fields.elementAt(i).getMax(), 
										theForm.fields.elementAt(i).getMin(),
										theForm.fields.elementAt(i).getMaxtxt(), 
										theForm.fields.elementAt(i).getMintxt(),
										theForm.fields.elementAt(i).getFiltros(), 
										theForm.fields.elementAt(i).getResultado(),
										theForm.fields.elementAt(i).getDato(),
										theForm.fields.elementAt(i).getPreguntaDeMatriz(),
										null, i, theForm.fields.elementAt(i).getValuesOp(),
										theForm.fields.elementAt(i).getCodResp());
						// The failure is only logged. The loop goes on, and the transaction is
						// still marked successful at the end.
						if (idResultado == -1) {
							lw.writeStringLog(tag, "PersistirEncuesta: Error bindeando catalogos");
						}
					} else {
						// Options, pubrr and valuesOp are "|"-separated lists matched by index,
						// e.g. options "Yes|No", pubrr "11|12", valuesOp "a:1|a:2" give rows
						// ("Yes", 11, "a:1") and ("No", 12, "a:2"). pubrr needs at least as many
						// entries as options, and valuesOp must be non-null; split without a limit
						// drops trailing empty entries.
						String[] allLabels = theForm.fields.elementAt(i).getOptions().split("\\|");
						String[] pubrrs = theForm.fields.elementAt(i).getPubrr().split("\\|");
						String[] allValuesOps = theForm.fields.elementAt(i).getValuesOp().split("\\|");
						// Stays empty when the field has no codResp, so every option row gets a
						// null codResp.
						String[] allCodResps = new String[0];
						String cod;
						if (theForm.fields.elementAt(i).getCodResp() != null) {
							allCodResps = theForm.fields.elementAt(i).getCodResp().split("\\|");
						}
						for (int j = 0; j < allLabels.length; j++) {
							cod = null;
							// When valuesOp has fewer entries than there are options, the extra
							// options get a null cod.
							if (allValuesOps.length > j) {
								cod = allValuesOps[j];
							}
							String codResp = null;
							if (allCodResps.length > 0 && allCodResps.length > j) {
								codResp = allCodResps[j];
							}
							// When salto holds "|", its k-th entry goes with the k-th option. An
							// option with no matching entry is stored with a null salto, and
							// empty entries, trailing ones included, are stored as "".
							if (theForm.fields.elementAt(i).getSalto() != null) {
								if (theForm.fields.elementAt(i).getSalto().contains("|")) {
									// The -1 limit keeps trailing empty entries. Example: salto
									// "p2||p4" with option j=1 gives ["p2","","p4"], and the loop
									// binds "" at k=1. With j=3 the loop runs to k=3, which is
									// past the array, so salto is null.
									String[] salto = theForm.fields.elementAt(i).getSalto().split("\\|", -1);
									for (int k = 0; k < Math.max(salto.length, j + 1); k++) {
										if (k == j) {
											// Each option row is stored with ddtipoe 15, whatever
											// the field's type, and with null max, min, text
											// limits, filter, resultado and matrix text; only the
											// field's dato is copied.
											int idPadre = bindearCatalogos(hcatalogo, idPublicacion, Integer.valueOf(pubrrs[j]),
													15,
													allLabels[j],
													(k < salto.length ? salto[k] : null),
													(!obligatorio ? 0 : 1),
													null,
													null,
													null,
													null,
													null,
													null,
													this.theForm.fields.elementAt(i).getDato(),
													null,
													null,
													i,
													cod,
													codResp);
											if (idPadre == -1) {
												lw.writeStringLog(tag, "PersistirEncuesta: Error bindeando catalogos");
											}
											// Answer multimedia is looked up per option by its
											// pubrr string and linked to the option row just
											// inserted.
											if (theForm.fields.elementAt(i).getMultimediaR().size() > 0) {
												bindearMultimediaResp(hmultimedia, idPublicacion,
														idPadre, (!obligatorio ? 0 : 1), i, pubrrs[j]);
											}
										}

									}
								} else {
									// A salto without "|" is a single target shared by every
									// option of the field.
									int idPadre = bindearCatalogos(hcatalogo, idPublicacion,
											Integer.valueOf(pubrrs[j]),
											15,
													allLabels[j],
													theForm.fields.elementAt(i).getSalto(),
													(!obligatorio ? 0 : 1), null, null, null, null, null, null,
													this.theForm.fields.elementAt(i).getDato(),
													null, null, i, cod, codResp);
									if (idPadre == -1) {
										lw.writeStringLog(tag, "PersistirEncuesta: Error bindeando catalogos");
									}
									if (theForm.fields.elementAt(i).getMultimediaR().size() > 0) {
										bindearMultimediaResp(hmultimedia, idPublicacion,
												idPadre, (!obligatorio ? 0 : 1), i, pubrrs[j]);
									}
								}
							} else {
								// With no salto, the option rows get a null salto column.
								int idPadre = bindearCatalogos(hcatalogo, idPublicacion,
										Integer.valueOf(pubrrs[j]),
										15,
												allLabels[j], null, (!obligatorio ? 0 : 1), null,
												null, null, null, null, null,
												this.theForm.fields.elementAt(i).getDato(),
												null, null, i, cod, codResp);
								if (idPadre == -1) {
									lw.writeStringLog(tag, "PersistirEncuesta: Error bindeando catalogos");
								}
								if (theForm.fields.elementAt(i).getMultimediaR().size() > 0) {
									bindearMultimediaResp(hmultimedia, idPublicacion,
											idPadre, (!obligatorio ? 0 : 1), i, pubrrs[j]);
								}
							}
						}
						// Registro de la propia pregunta, sin respuesta asociada
						int ddtipoe = pregunta.findDdtipoe(db,
								theForm.fields.elementAt(i).getType().toUpperCase());
						idResultado = bindearCatalogos(hcatalogo, idPublicacion, -1, ddtipoe,
								theForm.fields.elementAt(i).getLabel(), null,
								(obligatorio ? 1 : 0), theForm.fields.elementAt(i).getMax(),
								theForm.fields.elementAt(i).getMin(),
								theForm.fields.elementAt(i).getMaxtxt(),
								theForm.fields.elementAt(i).getMintxt(),
								null, null,
								theForm.fields.elementAt(i).getDato(),
								theForm.fields.elementAt(i).getPreguntaDeMatriz(),
								theForm.fields.elementAt(i).getTiposPreg(),
								i, theForm.fields.elementAt(i).getValuesOp(),
								theForm.fields.elementAt(i).getCodResp());
						if (idResultado == -1) {
							lw.writeStringLog(tag, "PersistirEncuesta: Error bindeando catalogos");
						}
						// Tipo de pregunta con busquedas asociadas
						if (ddtipoe == 23) {
							bindearBusquedas(hbusquedas, idResultado, idPublicacion, i);
						}
					}
					// Runs for both branches, so question multimedia links to the single row of a
					// plain field or to the question row of an option field.
					if (theForm.fields.elementAt(i).getMultimediaP().size() > 0) {
						bindearMultimedia(hmultimedia, idPublicacion,
								idResultado, i);
					}
				}
				// Rules come after all fields. A failure here throws into the catch and discards
				// the whole form.
				bindearReglas(hregla, idPublicacion);
				lw.writeStringLog(this.tag, "acaba bindear reglas");
			} else {
				lw.writeStringLog(tag, "PersistirEncuesta: Error bindeando publicacion");
			}
			// Reached even when some catalogos inserts returned -1. Those failures were only
			// logged, so the rows that did insert are committed.
			db.setTransactionSuccessful();
			lw.writeStringLog(tag, "setTransactionSuccessful");
			// The helpers are closed while the transaction is still open, and endTransaction then
			// commits. The database is closed after that, so the next PersistirEncuestaBD call has
			// to reopen it through getWritableDatabase.
			hpublicacion.close();
			hcatalogo.close();
			hmultimedia.close();
			hbusquedas.close();
			hregla.close();
			db.endTransaction();
			db.close();
		} catch (Exception e) {
			// Any exception ends up here, including a NumberFormatException from a pubrr. The
			// transaction ends without being marked successful, so nothing is kept, and the method
			// returns -1.
			lw.writeExceptionLog(tag + "PersistirEncuesta:", e);
			hpublicacion.close();
			hcatalogo.close();
			hmultimedia.close();
			hbusquedas.close();
			hregla.close();
			 // The id is reset only when a transaction is still open. An exception from db.close()
			 // after the commit therefore keeps the committed id.
			 if (db.inTransaction()) {
				 db.endTransaction();
				 idPublicacion = -1L;
			 }
			 db.close();
		}

		return idPublicacion;
	}

	/*
	 * Persiste las busquedas
	 */

	protected void bindearBusquedas(InsertHelper hbusquedas, int idcat,
			Long idp, int i) {
		Log.d(tag, "bindearBusquedas");
		int idbusqIndex = hbusquedas.getColumnIndex("idbusq");
		int codigoIndex = hbusquedas.getColumnIndex("codigo");
		int nivelIndex = hbusquedas.getColumnIndex("nivel");
		int dependeciaIndex = hbusquedas.getColumnIndex("dependecia");
		int tipoIndex = hbusquedas.getColumnIndex("tipo");
		int nombreIndex = hbusquedas.getColumnIndex("nombre");
		int descripcionIndex = hbusquedas.getColumnIndex("descripcion");
		int activoIndex = hbusquedas.getColumnIndex("activo");
		int pubprIndex = hbusquedas.getColumnIndex("pubpr");
		int pubrrIndex = hbusquedas.getColumnIndex("pubrr");
		int ordenIndex = hbusquedas.getColumnIndex("orden");
		int timestampIndex = hbusquedas.getColumnIndex("timestamp");
		int idpIndex = hbusquedas.getColumnIndex("idpub");
		Busqueda bu;
		Campos_Encuesta campo;
		campo = theForm.fields.elementAt(i);
		// An empty busquedas list writes nothing.
		if (campo.getBusquedas().size() > 0) {
			for (int j = 0; j < campo.getBusquedas().size(); j++) {
				bu = (Busqueda) campo.getBusquedas().get(j);
				hbusquedas.prepareForInsert();
				hbusquedas.bind(idbusqIndex, bu.getId());
				hbusquedas.bind(codigoIndex, bu.getCodigo());
				hbusquedas.bind(nivelIndex, bu.getNivel());
				hbusquedas.bind(dependeciaIndex, bu.getDependencia());
				hbusquedas.bind(tipoIndex, bu.getTipo());
				hbusquedas.bind(nombreIndex, bu.getNombre());
				hbusquedas.bind(descripcionIndex, bu.getDescripcion());
				// activo is stored as the text "true" or "false", not as a number.
				hbusquedas.bind(activoIndex, Boolean.toString(bu.isActivo()));
				// Unlike the list-based overload, pubpr is taken from the owning field, not from
				// each Busqueda.
				hbusquedas.bind(pubprIndex, campo.getPubpr());
				hbusquedas.bind(pubrrIndex, bu.getPubrr());
				hbusquedas.bind(ordenIndex, bu.getOrden());
				hbusquedas.bind(timestampIndex, bu.getTimestamp());
				hbusquedas.bind(idpIndex, theForm.getId());
				hbusquedas.execute();
			}
		}

	}

	/**
	 * Stores a list of busquedas for an existing publication in its own transaction, using each
	 * Busqueda's own pubpr and the given idpublicacion. It commits only if every insert succeeds.
	 * On an exception it logs and rolls back. It closes the database it was given in every case.
	 */
	public void bindearBusquedas(SQLiteDatabase db, List<Busqueda> busquedas,
			int idpublicacion) {
		DatabaseUtils.InsertHelper hbusquedas = new DatabaseUtils.InsertHelper(
				db, "busquedas");
		try {

			Log.d(tag, "bindearBusquedas");
			// The transaction starts after the helper is created and before any column lookup, so
			// the finally block always has a transaction to end.
			db.beginTransaction();
			int idbusqIndex = hbusquedas.getColumnIndex("idbusq");
			int codigoIndex = hbusquedas.getColumnIndex("codigo");
			int nivelIndex = hbusquedas.getColumnIndex("nivel");
			int dependeciaIndex = hbusquedas.getColumnIndex("dependecia");
			int tipoIndex = hbusquedas.getColumnIndex("tipo");
			int nombreIndex = hbusquedas.getColumnIndex("nombre");
			int descripcionIndex = hbusquedas.getColumnIndex("descripcion");
			int activoIndex = hbusquedas.getColumnIndex("activo");
			int pubprIndex = hbusquedas.getColumnIndex("pubpr");
			int pubrrIndex = hbusquedas.getColumnIndex("pubrr");
			int ordenIndex = hbusquedas.getColumnIndex("orden");
			int timestampIndex = hbusquedas.getColumnIndex("timestamp");
			int idpIndex = hbusquedas.getColumnIndex("idpub");
			Busqueda bu;

			// An empty list commits an empty transaction.
			for (int i = 0; i < busquedas.size(); i++) {
				bu = (Busqueda) busquedas.get(i);
				hbusquedas.prepareForInsert();
				hbusquedas.bind(idbusqIndex, bu.getId());
				hbusquedas.bind(codigoIndex, bu.getCodigo());
				hbusquedas.bind(nivelIndex, bu.getNivel());
				hbusquedas.bind(dependeciaIndex, bu.getDependencia());
				hbusquedas.bind(tipoIndex, bu.getTipo());
				hbusquedas.bind(nombreIndex, bu.getNombre());
				hbusquedas.bind(descripcionIndex, bu.getDescripcion());
				hbusquedas.bind(activoIndex, Boolean.toString(bu.isActivo()));
				hbusquedas.bind(pubprIndex, bu.getPubpr());
				hbusquedas.bind(pubrrIndex, bu.getPubrr());
				hbusquedas.bind(ordenIndex, bu.getOrden());
				hbusquedas.bind(timestampIndex, bu.getTimestamp());
				hbusquedas.bind(idpIndex, idpublicacion);
				hbusquedas.execute();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			lw.writeExceptionLog(tag + " PersistirEncuesta:", e);
			e.printStackTrace();
		} finally {
			// Closing the helper, then ending the transaction, then closing the database: the
			// commit or rollback happens in endTransaction, depending on whether
			// setTransactionSuccessful was reached.
			hbusquedas.close();
			db.endTransaction();
			db.close();
		}
	}

	/*
	 * Persiste las reglas
	 */
	protected void bindearReglas(InsertHelper hreglas, Long idp) {
		int idreglar = hreglas.getColumnIndex("idregla");
		int idencr = hreglas.getColumnIndex("idenc");
		int idpr = hreglas.getColumnIndex("idpub");
		int pubpr = hreglas.getColumnIndex("pubpr");
		int pubrr = hreglas.getColumnIndex("pubrr");
		int tipor = hreglas.getColumnIndex("tipo");
		int codigor = hreglas.getColumnIndex("codigo");
		int textor = hreglas.getColumnIndex("texto");
		int numcontr = hreglas.getColumnIndex("numcont");
		
		Log.d("bindearReglas", "Idenc:" + idp);
		
		
		Regla r;
		for (int i = 0; i < theForm.reglas.size(); i++) {
			r= (Regla) theForm.reglas.get(i);
			hreglas.prepareForInsert();
			hreglas.bind(idreglar, r.getIdRegla());
			// The publication id is turned into an int through its decimal string. An id above
			// Integer.MAX_VALUE, e.g. 3000000000, throws NumberFormatException, and that abandons
			// the whole form.
			hreglas.bind(idencr, Integer.valueOf(String.valueOf(idp))
					.intValue());
			// Stores the same id on the rule as text, so bindearCondiciones can bind it as each
			// condition's idenc. It must therefore run before that call.
			r.setIdenc(String.valueOf(idp));
			if (r.getIdpub() != null) {
				hreglas.bind(idpr, r.getIdpub());
			} else {
				hreglas.bindNull(idpr);
			}
			if (r.getPubpr() != null) {
				hreglas.bind(pubpr, r.getPubpr());
			} else {
				hreglas.bindNull(pubpr);
			}
			if (r.getPubrr() != null) {
				hreglas.bind(pubrr, r.getPubrr());
			} else {
				hreglas.bindNull(pubrr);
			}
			hreglas.bind(tipor, r.getTipo());
			if (r.getCodigo() != null) {
				hreglas.bind(codigor, r.getCodigo());
			} else {
				hreglas.bindNull(codigor);
			}
			if (r.getTexto() != null) {
				hreglas.bind(textor, r.getTexto());
			} else {
				hreglas.bindNull(textor);
			}
			hreglas.bind(numcontr, r.getNumcont());
			// Aunque la insercion se haga en bindearCondiciones debe hacerse
			// antes
			//Aqui tenemos 	que crear un insert helper para condicion porque una regla puede tener varios valores
			int idReglaInsertada = (int) hreglas.execute();
			// A fresh helper for each rule, closed in the finally block even when a condition
			// insert throws; the exception still reaches PersistirEncuestaBD's catch.
			DatabaseUtils.InsertHelper hcondicion = new DatabaseUtils.InsertHelper(
					db, "condicion");
			// Conditions link by the rule's own getIdRegla(), not by the new row id; idReglaInsertada
			// only decides whether they are written.
			try {
				bindearCondiciones(hcondicion, idReglaInsertada, r);
			} finally {
				hcondicion.close();
			}
		}
	}

	/*
	 * Persiste las condiciones
	 */
	protected void bindearCondiciones(
			DatabaseUtils.InsertHelper hcondiciones, int idreglar, Regla r) {
		int idreglai = hcondiciones.getColumnIndex("idregla");
		int idcond = hcondiciones.getColumnIndex("expresion");
		int iri = hcondiciones.getColumnIndex("return");
		int idcondp = hcondiciones.getColumnIndex("idenc");
		Condicion c;
		if (idreglar != -1) {
			for (int i = 0; i < r.getCondiciones().size(); i++) {
				c = (Condicion) r.getCondiciones().get(i);
				hcondiciones.prepareForInsert();
				hcondiciones.bind(idreglai, r.getIdRegla());
				c.getExpresion();
				// An empty expression or return value is stored as "", so these columns hold text
				// rather than NULL.
				if (c.getExpresion().length() > 0) {
					hcondiciones.bind(idcond, c.getExpresion());
				} else {
					hcondiciones.bind(idcond, "");
				}
				if (c.getReturnVal().length() > 0) {
					hcondiciones.bind(iri, c.getReturnVal());
				} else {
					hcondiciones.bind(iri, "");
				}
				// Parses the id that bindearReglas stored on the rule. When it is absent or empty,
				// -1 is stored instead.
				if (r.getIdenc() != null && r.getIdenc().length() > 0) {
					hcondiciones.bind(idcondp,
							Integer.valueOf(r.getIdenc()).intValue());
				} else {
					hcondiciones.bind(idcondp, -1);

				}
				hcondiciones.execute();
			}
		}
	}

	/*
	 * Persiste la publicacion
	 */
	protected Long bindearPublicacion(InsertHelper hpublicacion, Long idu,
			String tsu) {
		int idr = hpublicacion.getColumnIndex("ider");
		int idpubr = hpublicacion.getColumnIndex("idpubr");
		int fecha_inir = hpublicacion.getColumnIndex("fecha_ini");
		int fecha_finr = hpublicacion.getColumnIndex("fecha_fin");
		int pagesr = hpublicacion.getColumnIndex("paginas");
		int name = hpublicacion.getColumnIndex("name");
		int txtinicialr = hpublicacion.getColumnIndex("txtinicial");
		int txtfinalr = hpublicacion.getColumnIndex("txtfinal");
		int idur = hpublicacion.getColumnIndex("idusu");
		int ts = hpublicacion.getColumnIndex("timestamp");
		int idpr = hpublicacion.getColumnIndex("idproy");
		int gpsr = hpublicacion.getColumnIndex("tieneGPS");
		int activar = hpublicacion.getColumnIndex("activa");
		int ayudar = hpublicacion.getColumnIndex("ayuda");
		int tipor = hpublicacion.getColumnIndex("tipo");
		int tsdatosr = hpublicacion.getColumnIndex("timestamp_datos");
		int templCssR = hpublicacion.getColumnIndex("temacss");
		int templCssLocalR = hpublicacion.getColumnIndex("temacsslocal");
		int pmodifR = hpublicacion.getColumnIndex("permitirmodif");
		int configR = hpublicacion.getColumnIndex("config");
		int mostrarpagR = hpublicacion.getColumnIndex("mostrarpag");
		int paramsR = hpublicacion.getColumnIndex("params");
		int multimediaR = hpublicacion.getColumnIndex("multimedia");
		int multimediaLocalR = hpublicacion.getColumnIndex("multimedialocal");
		hpublicacion.prepareForInsert();
		hpublicacion.bind(idr, theForm.getIder());
		hpublicacion.bind(idpubr, theForm.getIdpuber());
		hpublicacion.bind(fecha_inir, theForm.getFecha_ini());
		hpublicacion.bind(fecha_finr, theForm.getFecha_fin());
		hpublicacion.bind(pagesr, theForm.getPages());
		hpublicacion.bind(name, theForm.getFormName());
		hpublicacion.bind(txtinicialr, theForm.getTxtinicial());
		hpublicacion.bind(txtfinalr, theForm.getTxtfinal());
		hpublicacion.bind(idur, Integer.valueOf(String.valueOf(idu)).intValue());
		hpublicacion.bind(ts, tsu);
		hpublicacion.bind(idpr, theForm.getIdproyecto());
		hpublicacion.bind(gpsr, theForm.getHayGPS());
		hpublicacion.bind(activar, theForm.getActiva());
		hpublicacion.bind(ayudar, theForm.getTextoAyuda());
		hpublicacion.bind(tipor, theForm.getTipo());
		hpublicacion.bind(tsdatosr, theForm.getTimestamp_datos());
		if (theForm.getConfig() != null) {
			hpublicacion.bind(configR, theForm.getConfig());
		} else {
			hpublicacion.bindNull(configR);
		}
		if(theForm.isPermitirmodif()){
			hpublicacion.bind(pmodifR, "Y");
		} else {
			hpublicacion.bind(pmodifR, "N");			
		}

		if (theForm.getTemacss() != null) {
			hpublicacion.bind(templCssR, theForm.getTemacss());
		} else {
			hpublicacion.bindNull(templCssR);
		}

		
		
		// A non-empty CSS URL is downloaded into the "css" directory under the name ider + "_" +
		// idpuber, e.g. ider 4 and idpuber 7 give "4_7". The returned local path is written to
		// both the form and the row. The download finishes before the insert, inside the open
		// transaction.
		if (theForm.getTemacss() != null) {
			if (theForm.getTemacss().length() > 0) {
				String filename = theForm.getIder() + "_"
						+ theForm.getIdpuber();
				String directory = "css";
				Utilidades u = new Utilidades();
				String urllocal = u.DownloadFromUrl(this.context,theForm.getTemacss(),filename,directory);
				theForm.setTemacssLocal(urllocal);
				hpublicacion.bind(templCssLocalR, urllocal);
			} else {
				hpublicacion.bindNull(templCssLocalR);
			}
		} else {
			hpublicacion.bindNull(templCssLocalR);
		}

		if (theForm.getMultimedia() != null) {
			hpublicacion.bind(multimediaR, theForm.getMultimedia());
		} else {
			hpublicacion.bindNull(multimediaR);
		}

		// Same scheme as the CSS theme, in the "image" directory and with the same file name, so
		// the two files differ only by directory. An empty or null URL leaves the local column
		// NULL.
		if (theForm.getMultimedia() != null) {
			if (theForm.getMultimedia().length() > 0) {
				String filename = theForm.getIder() + "_"
						+ theForm.getIdpuber();
				String directory = "image";
				Utilidades u = new Utilidades();
				String urllocal = u.DownloadFromUrl(this.context,theForm.getMultimedia(),filename,directory);
				theForm.setMultimediaLocal(urllocal);
				hpublicacion.bind(multimediaLocalR, urllocal);
			} else {
				hpublicacion.bindNull(multimediaLocalR);
			}
		} else {
			hpublicacion.bindNull(multimediaLocalR);
		}


		
		if(theForm.isMostrarpag()){
			hpublicacion.bind(mostrarpagR, "Y");
		} else {
			hpublicacion.bind(mostrarpagR, "N");			
		}
		Log.d(tag,"Param "+theForm.getParams());
		if (theForm.getParams() != null) {  
			hpublicacion.bind(paramsR, theForm.getParams() );
		} else {
			hpublicacion.bindNull(paramsR);
		}
		
		return hpublicacion.execute();
	}

	/*
	 * Crea el catalogo
	 */
	private int bindearCatalogos(InsertHelper hcat, Long idp, 
			int pubrr, int ddtipoe, 
			String texto, String salto, 
			int obligatorio, String max, 
			String min, String maxl, 
			String minl, String filtrol, 
			String resultado, String dato, 
			String pregunta, String tipospreg, int posicion, String valuesOp, String codResp) {
		try {
		// Column indexes are looked up again on every call. Any column name missing from the table
		// makes getColumnIndex throw, which ends in the -1 return.
		int pubfrix = hcat.getColumnIndex("pubfr");
		int pubbrix = hcat.getColumnIndex("pubbr");
		int pubprix = hcat.getColumnIndex("pubpr");
		int pubrrix = hcat.getColumnIndex("pubrr");
		int idpix = hcat.getColumnIndex("idp");
		int iderix = hcat.getColumnIndex("ider");
		int idpubrix = hcat.getColumnIndex("idpubr");
		int ddtipoeix = hcat.getColumnIndex("ddtipoe");
		int textoix = hcat.getColumnIndex("texto");
		int odenix = hcat.getColumnIndex("orden");
		int saltoix = hcat.getColumnIndex("salto");
		int pagix = hcat.getColumnIndex("pagina");
		int obligatorioix = hcat.getColumnIndex("obligatorio");
		int nstarsix = hcat.getColumnIndex("numstars");
		int vstarsix = hcat.getColumnIndex("valorstars");
		int maxix = hcat.getColumnIndex("max");
		int minix = hcat.getColumnIndex("min");
		int maxtxtix = hcat.getColumnIndex("maxtxt");
		int mintxtix = hcat.getColumnIndex("mintxt");
		int filtroix = hcat.getColumnIndex("filtro");
		int resultadoix = hcat.getColumnIndex("resultado");
		int datoix = hcat.getColumnIndex("dato");
		int otrosix = hcat.getColumnIndex("otros");
		int cleanix = hcat.getColumnIndex("clean");
		int textopregix = hcat.getColumnIndex("textopreg");
		int tipospregix = hcat.getColumnIndex("tipospreg");
		int textodefectox = hcat.getColumnIndex("textodefecto");
		int seleccionix = hcat.getColumnIndex("seleccion");
		int tipoix = hcat.getColumnIndex("tipo");
		int pregsgrupoix = hcat.getColumnIndex("pregsgrupo");
		
		int ordenrespix = hcat.getColumnIndex("ordenrespuestas");
		int fijasix = hcat.getColumnIndex("respuestasfijas");
		int patronix = hcat.getColumnIndex("patron");
		
		int tituloix = hcat.getColumnIndex("titulo");
		int mostrarmaxminix = hcat.getColumnIndex("mostrarmaxmin");
		
		int ordenpregix = hcat.getColumnIndex("ordenpreguntas");
		int fijaspix = hcat.getColumnIndex("preguntasfijas");
		
		int ayudaix = hcat.getColumnIndex("ayuda");
		int ayudaresix = hcat.getColumnIndex("ayudares");
		int avisonocontix = hcat.getColumnIndex("avisonocont");
		int permitiratrasix = hcat.getColumnIndex("permitiratras");

		int respdefix = hcat.getColumnIndex("respdef");

		int plantillarespix = hcat.getColumnIndex("plantillaresp");
		int plantillapregix = hcat.getColumnIndex("plantillapreg");

		int minotrosix = hcat.getColumnIndex("minotros");
		int maxotrosix = hcat.getColumnIndex("maxotros");

		int ordcopiaix = hcat.getColumnIndex("ordcopia");

		int tipolabelrespix = hcat.getColumnIndex("tipolabelresp");
		int tipolabelsubpregix = hcat.getColumnIndex("tipolabelsubpreg");
		
		int configix = hcat.getColumnIndex("config");
		int nummaxelemix = hcat.getColumnIndex("nummaxelem");
		
		int valueopix = hcat.getColumnIndex("valueop");
		
		int codPregix = hcat.getColumnIndex("codpreg");
		int codRespix = hcat.getColumnIndex("codresp");
		
		
		
			hcat.prepareForInsert();
			// The publication id goes through the same decimal-string conversion as elsewhere and
			// must fit in an int.
			hcat.bind(idpix, Integer.valueOf(String.valueOf(idp)).intValue());
			hcat.bind(iderix, theForm.getIder());
			hcat.bind(idpubrix, theForm.getIdpuber());
			hcat.bind(pubfrix, theForm.fields.elementAt(posicion).getPubfr());
			hcat.bind(pubbrix, theForm.fields.elementAt(posicion).getPubbr());
			hcat.bind(pubprix, theForm.fields.elementAt(posicion).getPubpr());
			hcat.bind(pubrrix, pubrr);

			hcat.bind(ddtipoeix, ddtipoe);
			hcat.bind(textoix, texto);
			hcat.bind(pagix, theForm.fields.elementAt(posicion).getPage());
			hcat.bind(odenix, theForm.fields.elementAt(posicion).getOrden());
			hcat.bind(saltoix, salto);
			hcat.bind(obligatorioix, obligatorio);
			hcat.bind(nstarsix, theForm.fields.elementAt(posicion)
					.getNumStars());
			hcat
					.bind(vstarsix, theForm.fields.elementAt(posicion)
							.getRating());

			hcat.bind(otrosix, theForm.fields.elementAt(posicion).getOtros());
			
			hcat.bind(cleanix, theForm.fields.elementAt(posicion).getClean());			

			if (max != null) {
				hcat.bind(maxix, max);
			} else {
				hcat.bindNull(maxix);
			}

			if (min != null) {
				hcat.bind(minix, min);
			} else {
				hcat.bindNull(minix);
			}

			if (maxl != null) {
				hcat.bind(maxtxtix, maxl);
			} else {
				hcat.bindNull(maxtxtix);
			}

			if (minl != null) {
				hcat.bind(mintxtix, minl);
			} else {
				hcat.bindNull(mintxtix);
			}

			if (filtrol != null) {
				hcat.bind(filtroix, filtrol);
			} else {
				hcat.bindNull(filtroix);
			}

			if (resultado != null) {
				hcat.bind(resultadoix, resultado);
			} else {
				hcat.bindNull(resultadoix);
			}

			if (dato != null) {
				hcat.bind(datoix, dato);
			} else {
				hcat.bindNull(datoix);
			}
			
			// The matrix text parameter is bound only when the field has a matrix question list.
			// Option rows pass null here, so they get a null textopreg even for matrix fields.
			if(theForm.fields.elementAt(posicion).getPreguntasMatriz() != null){
				hcat.bind(textopregix, pregunta);
			} else {
				hcat.bindNull(textopregix);			
			}
			
			if(theForm.fields.elementAt(posicion).getTiposPreg() != null){
				hcat.bind(tipospregix, tipospreg);
			} else {
				hcat.bindNull(tipospregix);			
			}
			
			// seleccion depends on the field's tipo being non-null, not on seleccion itself, so a
			// null tipo leaves both columns NULL.
			if(this.theForm.fields.elementAt(posicion).getTipo() == null){
				hcat.bindNull(seleccionix);
			} else {
				hcat.bind(seleccionix, this.theForm.fields.elementAt(posicion).getSeleccion());
			}
			if(this.theForm.fields.elementAt(posicion).getTipo() == null){
				hcat.bindNull(tipoix);
			} else {
				hcat.bind(tipoix, this.theForm.fields.elementAt(posicion).getTipo());
			}			
			// pregsgrupo is kept only for fields whose type is "grupo", compared ignoring case.
			if(this.theForm.fields.elementAt(posicion).getType().equalsIgnoreCase("grupo")){
				if(this.theForm.fields.elementAt(posicion).getPregsGrupo() == null){
					hcat.bindNull(pregsgrupoix);
				} else {
					hcat.bind(pregsgrupoix, this.theForm.fields.elementAt(posicion).getPregsGrupo());
				}
			} else {
				hcat.bindNull(pregsgrupoix);
			}
			// textodefecto is stored only on rows with pubrr -1: the question row of an option
			// field, or an autocomplete field. Option rows and plain fields with a real pubrr get
			// NULL.
			if(pubrr == -1){
				if(this.theForm.fields.elementAt(posicion).getTextodefecto() == null){
					hcat.bindNull(textodefectox);
				} else {
					hcat.bind(textodefectox, this.theForm.fields.elementAt(posicion).getTextodefecto());
				}
			} else {
				hcat.bindNull(textodefectox);
			}
			
			if(this.theForm.fields.elementAt(posicion).getOrdenrespuestas() == null){
				hcat.bindNull(ordenrespix);
			} else {
				hcat.bind(ordenrespix, this.theForm.fields.elementAt(posicion).getOrdenrespuestas());
			}
			if(this.theForm.fields.elementAt(posicion).getRespuestasfijas() == null){
				hcat.bindNull(fijasix);
			} else {
				hcat.bind(fijasix, this.theForm.fields.elementAt(posicion).getRespuestasfijas());
			}
			if(this.theForm.fields.elementAt(posicion).getPatron() == null){
				hcat.bindNull(patronix);
			} else {
				hcat.bind(patronix, this.theForm.fields.elementAt(posicion).getPatron());
			}
			
			
			if(this.theForm.fields.elementAt(posicion).getTitulo() == null){
				hcat.bindNull(tituloix);
			} else {
				hcat.bind(tituloix, this.theForm.fields.elementAt(posicion).getTitulo());
			}
			if (this.theForm.fields.elementAt(posicion).isMostrarMaxMin()) {
				hcat.bind(mostrarmaxminix, 1);
			} else {
				hcat.bind(mostrarmaxminix, 0);
			}

			if(this.theForm.fields.elementAt(posicion).getOrdenpreguntas() == null){
				hcat.bindNull(ordenpregix);
			} else {
				hcat.bind(ordenpregix, this.theForm.fields.elementAt(posicion).getOrdenpreguntas());
			}
			if(this.theForm.fields.elementAt(posicion).getPreguntasfijas() == null){
				hcat.bindNull(fijaspix);
			} else {
				hcat.bind(fijaspix, this.theForm.fields.elementAt(posicion).getPreguntasfijas());
			}
			
			if(this.theForm.fields.elementAt(posicion).getAyuda() == null){
				hcat.bindNull(ayudaix);
			} else {
				hcat.bind(ayudaix, this.theForm.fields.elementAt(posicion).getAyuda());
			}

			if(this.theForm.fields.elementAt(posicion).getAyudares() == null){
				hcat.bindNull(ayudaresix);
			} else {
				hcat.bind(ayudaresix, this.theForm.fields.elementAt(posicion).getAyudares());
			}
			
			if(this.theForm.fields.elementAt(posicion).getAvisonocont() == null){
				hcat.bindNull(avisonocontix);
			} else {
				hcat.bind(avisonocontix, this.theForm.fields.elementAt(posicion).getAvisonocont());
			}
			
			if(theForm.fields.elementAt(posicion).isPermitiratras()){
				hcat.bind(permitiratrasix, "Y");
			} else {
				hcat.bind(permitiratrasix, "N");			
			}
			
			if(this.theForm.fields.elementAt(posicion).getRespdef() == null){
				hcat.bindNull(respdefix);
			} else {
				hcat.bind(respdefix, this.theForm.fields.elementAt(posicion).getRespdef());
			}
			
			if(this.theForm.fields.elementAt(posicion).getPlantillaresp() == null){
				hcat.bindNull(plantillarespix);
			} else {
				hcat.bind(plantillarespix, this.theForm.fields.elementAt(posicion).getPlantillaresp());
			}
			
			if(this.theForm.fields.elementAt(posicion).getPlantillapreg() == null){
				hcat.bindNull(plantillapregix);
			} else {
				hcat.bind(plantillapregix, this.theForm.fields.elementAt(posicion).getPlantillapreg());
			}
			
			if(this.theForm.fields.elementAt(posicion).getMinotros() == null){
				hcat.bindNull(minotrosix);
			} else {
				hcat.bind(minotrosix, this.theForm.fields.elementAt(posicion).getMinotros());
			}
			
			if(this.theForm.fields.elementAt(posicion).getMaxotros() == null){
				hcat.bindNull(maxotrosix);
			} else {
				hcat.bind(maxotrosix, this.theForm.fields.elementAt(posicion).getMaxotros());
			}
			
			if(this.theForm.fields.elementAt(posicion).getOrdcopia() == null){
				hcat.bindNull(ordcopiaix);
			} else {
				hcat.bind(ordcopiaix, this.theForm.fields.elementAt(posicion).getOrdcopia());
			}
			
			if(this.theForm.fields.elementAt(posicion).getTipolabelresp() == null){
				hcat.bindNull(tipolabelrespix);
			} else {
				hcat.bind(tipolabelrespix, this.theForm.fields.elementAt(posicion).getTipolabelresp());
			}
			
			if(this.theForm.fields.elementAt(posicion).getTipolabelsubpreg() == null){
				hcat.bindNull(tipolabelsubpregix);
			} else {
				hcat.bind(tipolabelsubpregix, this.theForm.fields.elementAt(posicion).getTipolabelsubpreg());
			}
			
			if(this.theForm.fields.elementAt(posicion).getConfig() == null){
				hcat.bindNull(configix);
			} else {
				hcat.bind(configix, this.theForm.fields.elementAt(posicion).getConfig());
			}
			
			hcat.bind(nummaxelemix, this.theForm.fields.elementAt(posicion).getNummaxelem());
			
			// A value with "|" is stored whole. Otherwise the part after the first ":" is stored,
			// e.g. "a:1" stores "1" and "a:1:2" stores "1". A single option entry such as "1",
			// with neither separator, leaves valueop unbound, and so does a null valuesOp.
			if(valuesOp != null){
				if(valuesOp.contains("|")){
					hcat.bind(valueopix, valuesOp);
				} else {
					//Si no existe "|", existe una pregunta adicional 
					String[] split = valuesOp.split("\\:");
					if(split.length > 1){
						hcat.bind(valueopix, split[1]);
					}
					
				}
			}
			
			hcat.bind(codPregix, this.theForm.fields.elementAt(posicion).getCodPreg());
			
			// Same rule as valueop: "|"-lists stay whole, "x:7" stores "7", and a value with no
			// ":" is not bound.
			if(codResp != null){
				if(codResp.contains("|")){
					hcat.bind(codRespix, codResp);
				} else {
					//Si no existe "|", existe una pregunta adicional 
					String[] split = codResp.split("\\:");
					if(split.length > 1){
						hcat.bind(codRespix, split[1]);
					}
					
				}
			}
						
			return (int) hcat.execute();
		} catch (Exception e) {
			lw.writeExceptionLog(tag, e);
			return -1;
		}
	}

	
	/**
	 * Writes at most one multimedia row for a single option, looked up in the field's answer
	 * multimedia by the option's pubrr string (indice) and linked to the option's catalogos row.
	 * The file is downloaded as ider + field name + "-" + indice, e.g. "4p1-12", with the entry's
	 * formato as the directory argument.
	 */
	private void bindearMultimediaResp(InsertHelper hmultimedia, Long idPublicacion,
			int idCatalogo, int obligatorio, int posicion, String indice) {
		Utilidades u = new Utilidades();
		String urllocal= "";
		int idpix = hmultimedia.getColumnIndex("idpub");
		int idcatix = hmultimedia.getColumnIndex("idcat");
		int preguntaix = hmultimedia.getColumnIndex("pregunta");
		int respuestaix = hmultimedia.getColumnIndex("respuesta");
		int formatoix = hmultimedia.getColumnIndex("formato");
		int urlix = hmultimedia.getColumnIndex("url");
		int urllocalix = hmultimedia.getColumnIndex("urllocal");
	
	
		if(theForm.fields.elementAt(posicion).getMultimediaR().size() > 0){
			for(int j=0; j < theForm.fields.elementAt(posicion).getMultimediaR().size();j++){
				// The lookup does not depend on j. The first match is inserted and the method
				// returns; a missing entry is logged once per element of the collection and writes
				// nothing.
				if(theForm.fields.elementAt(posicion).getMultimediaR().get(indice) != null){
					Log.d(tag,theForm.fields.elementAt(posicion).getPubpr()+" multi para "+indice+" = "+theForm.fields.elementAt(posicion).getMultimediaR().get(indice).toString());
					String filename = theForm.getIder() + theForm.fields.elementAt(posicion).getName()+"-"+indice;
					urllocal= u.DownloadFromUrl(this.context, ((Multimedia) theForm.fields.elementAt(posicion).getMultimediaR().get(indice)).getUrl(), filename, ((Multimedia) theForm.fields.elementAt(posicion).getMultimediaR().get(indice)).getFormato());
					hmultimedia.prepareForInsert();
					// Any id above int range makes the conversion throw. That propagates to
					// PersistirEncuestaBD's catch, because this method has no try of its own.
					hmultimedia.bind(idpix, Integer.valueOf(String.valueOf(idPublicacion)).intValue());
					hmultimedia.bind(idcatix, Integer.valueOf(String.valueOf(idCatalogo)).intValue());
					// respuesta holds the entry's answer text, and pregunta is set to NULL below,
					// the reverse of the question multimedia row.
					hmultimedia.bind(respuestaix, ((Multimedia) theForm.fields.elementAt(posicion).getMultimediaR().get(indice)).getRasociada());
					hmultimedia.bind(formatoix, ((Multimedia) theForm.fields.elementAt(posicion).getMultimediaR().get(indice)).getFormato());
					hmultimedia.bind(urlix, ((Multimedia) theForm.fields.elementAt(posicion).getMultimediaR().get(indice)).getUrl());
					hmultimedia.bind(urllocalix, urllocal);
					hmultimedia.bindNull(preguntaix);
					hmultimedia.execute();
					return;
				} else {
					Log.d(tag,theForm.fields.elementAt(posicion).getPubpr()+" multi para "+indice+" = NULL");
				}
			}
			//En este punto directamente no hay.
		}
	
	}
	
	
	/**
	 * Packs all question multimedia of the field into one row. pregunta, formato and urllocal are
	 * "|"-joined in list order, while url keeps only the first remote URL. File names are ider +
	 * name + i for entry i, e.g. "4p10", "4p11", "4p12". The
	 * first entry's pregunta text comes from getPasociada and the rest from getRasociada;
	 * respuesta stays null.
	 */
	private void bindearMultimedia(InsertHelper hmultimedia, Long idPublicacion,
			int idCatalogo, int posicion) {
		Utilidades u = new Utilidades();
		int idpix = hmultimedia.getColumnIndex("idpub");
		int idcatix = hmultimedia.getColumnIndex("idcat");
		int preguntaix = hmultimedia.getColumnIndex("pregunta");
		int respuestaix = hmultimedia.getColumnIndex("respuesta");
		int formatoix = hmultimedia.getColumnIndex("formato");
		int urlix = hmultimedia.getColumnIndex("url");
		int urllocalix = hmultimedia.getColumnIndex("urllocal");
		String urllocal= "";
		String preg="";
		String form="";
		// A field with no question multimedia writes no row. PersistirEncuestaBD already checks
		// this before calling.
		if(theForm.fields.elementAt(posicion).getMultimediaP().size() > 0){
			String filename = theForm.getIder() + theForm.fields.elementAt(posicion).getName()+"0";
			// The first entry is downloaded before the insert is prepared; its URL is the only
			// remote URL kept in the url column.
			urllocal= u.DownloadFromUrl(this.context, ((Multimedia) theForm.fields.elementAt(posicion).getMultimediaP().get(0)).getUrl(), filename, ((Multimedia) theForm.fields.elementAt(posicion).getMultimediaP().get(0)).getFormato());

			hmultimedia.prepareForInsert();
			hmultimedia.bind(idpix, Integer.valueOf(String.valueOf(idPublicacion)).intValue());
			hmultimedia.bind(idcatix, Integer.valueOf(String.valueOf(idCatalogo)).intValue());
			preg = ((Multimedia) theForm.fields.elementAt(posicion).getMultimediaP().get(0)).getPasociada();
			form = ((Multimedia) theForm.fields.elementAt(posicion).getMultimediaP().get(0)).getFormato();
			for(int i=1;i<theForm.fields.elementAt(posicion).getMultimediaP().size();i++){
				filename = theForm.getIder() + theForm.fields.elementAt(posicion).getName()+i;
				String urlrem = ((Multimedia) theForm.fields.elementAt(posicion).getMultimediaP().get(i)).getUrl();
				String desturl = u.DownloadFromUrl(this.context, urlrem, filename, ((Multimedia) theForm.fields.elementAt(posicion).getMultimediaP().get(i)).getFormato());
				 preg += "|"+((Multimedia) theForm.fields.elementAt(posicion).getMultimediaP().get(i)).getRasociada();	
				 form += "|"+((Multimedia) theForm.fields.elementAt(posicion).getMultimediaP().get(i)).getFormato();
				// Entry k lands at the same "|" position in pregunta, formato and urllocal, e.g.
				// three entries give urllocal "L0|L1|L2" and formato "F0|F1|F2".
				urllocal += "|"+desturl;
			}
			hmultimedia.bind(preguntaix, preg);
			hmultimedia.bind(formatoix, form);
			hmultimedia.bind(urlix, ((Multimedia) theForm.fields.elementAt(posicion).getMultimediaP().get(0)).getUrl());
			hmultimedia.bind(urllocalix, urllocal);
			hmultimedia.bindNull(respuestaix);
			hmultimedia.execute();

		}

	}
	
	
	
}
