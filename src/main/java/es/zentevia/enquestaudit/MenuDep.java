/*
 * Lists a user's saved questionnaires for one or more publications from the local SQLite database,
 * and lets the user start, continue or upload them. setMenuFragment drives each rebuild. It calls
 * inicializarFormCuest, which loads the publications and, through inicializarCuest or
 * inicializarCuestBloque, fills cuests_encs with row lists and conts_encs with counters keyed by
 * publication id. The rows are then summed and flattened into FormCuestListViewAdapter. Row clicks
 * open Flujo, or a new MenuDep in tipo 21 for dependent publications, and record ultIdEnc so the
 * next resume rebuilds only that publication. SubirDatos turns one questionnaire into an XML
 * upload document and posts it; the two AsyncTasks run uploads off the UI thread. Every database
 * access first calls setManejador and then opens the shared db field.
 */
package es.zentevia.enquestaudit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.shamanland.fab.FloatingActionButton;

import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.HistoricoAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.EntradaHistorico;
import es.zentevia.fragments.Flujo;
import es.zentevia.mensajes.Mensajes;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.updown.GestionCuestionarios;
import es.zentevia.updown.UpDown;
import es.zentevia.utilidades.Camara;
import es.zentevia.utilidades.EntradaHistoricoComparable;
import es.zentevia.utilidades.Utilidades;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * db, manejadorbd, idUsr, uriServidor, lw, m, idproy, historial, actualizar and encs_params are
 * not declared in this class and are inherited from MenuTab.
 */
public class MenuDep extends MenuTab {

	/**
	 * Log tag. The adapter declares its own tag, which hides this one inside its methods.
	 */
	final String tag = MenuDep.class.getName();
	boolean actualizacion = false;
	/**
	 * Publication ids taken from the "idenc" extra. A null value means every publication of the
	 * current tipo is listed.
	 */
	private ArrayList<Integer> idencs = new ArrayList<Integer>();
	/**
	 * Listing mode from the "tipo" extra, default 20. With 20 each publication shows only its
	 * saved questionnaires. Any other value (this class itself sends 21 for dependent
	 * publications) builds rows from the publication's params, including placeholders and blocks.
	 */
	private int tipo = 20;
	/**
	 * When set from the extra, only questionnaires whose params contain "idunico=<value>;" are
	 * listed, and the value is appended to the params passed to Flujo.
	 */
	private String idunico, tipousuario;
	/**
	 * Publications being shown. The adapter receives this same list and maps each row back to its
	 * publication by id.
	 */
	private List<Encuesta> encs = new ArrayList<Encuesta>();
	/**
	 * Rows per publication id. Each list starts with a header row: id -1 from inicializarCuest, id
	 * -3 from inicializarCuestBloque.
	 */
	private SparseArray<List<EntradaHistorico>> cuests_encs = new SparseArray<List<EntradaHistorico>>();
	/**
	 * Five counters per publication id in a fixed order: total, sent, sent and discarded, sent and
	 * incomplete, not sent. setMenuFragment reads them by index, so the order must not change.
	 */
	private SparseArray<List<Integer>> conts_encs = new SparseArray<List<Integer>>();
	/**
	 * Params per publication id and then per questionnaire id. inicializarParams fills a slot
	 * once, and inicializarCuest overwrites its values with evaluated ones.
	 */
	private SparseArray<SparseArray<HashMap<String, String>>> encs_hm_params = new SparseArray<SparseArray<HashMap<String, String>>>();
	protected FloatingActionButton fab;
	/**
	 * -1 makes inicializarFormCuest rebuild every publication. Any other value limits the rebuild
	 * to the publication with that id. Adapter clicks set it before opening Flujo.
	 */
	private int ultIdEnc = -1;
	/**
	 * Set together with encGoTo when a tipo 20 header row is clicked. Both are consumed once in
	 * setOnResumeActions, which clears them.
	 */
	private boolean goToEnc = false;
	private Encuesta encGoTo = null;

	/**
	 * When true, rows whose estadoEnvio is 2 are listed as well. Such rows are never added to the
	 * total counter either way.
	 */
	protected boolean mostrarDesactivados = false;

	/**
	 * Loads the publications to show and fills cuests_encs, conts_encs and encs_params for them.
	 * encs is replaced only when listing by tipo; with explicit ids, found publications are
	 * appended to the existing list.
	 */
	private void inicializarFormCuest() {
		HashMap<String, String> hm;
		// getIntegerArrayListExtra yields null when the extra holds a single int, hence the
		// fallback below. If the extra is absent, idencs stays null.
		idencs = getIntent().getIntegerArrayListExtra("idenc");
		if (idencs == null && getIntent().hasExtra("idenc")) // some callers put a single int
			idencs = new ArrayList<Integer>(Collections.singletonList(getIntent().getIntExtra("idenc", -1)));
		tipo = getIntent().getIntExtra("tipo", 20);
		idunico = getIntent().getStringExtra("idunico");
		uriServidor = getIntent().getStringExtra("uri");
		Log.d(tag, "inicializarFormCuest " + idunico);
		String idusr = Integer.toString(idUsr);
		// This handle is closed before the per-publication work, because each helper method opens
		// its own through setManejador.
		setManejador();
		db = manejadorbd.getReadableDatabase();
		Encuesta enc;
		PublicacionAccesoBD pubacc = new PublicacionAccesoBD();
		// Replaces encs with every publication of this tipo for the user.
		if (idencs == null)
			encs = pubacc.listPublicacionTipo(db, idusr, Integer.toString(tipo));
		else {
			for (int i = 0; i < idencs.size(); i++) {
				Log.d(tag, "Encuesta id " + idencs.get(i));
				enc = pubacc.findPublicacion(db,
						Integer.toString(idencs.get(i)));
				// Ids with no matching publication are skipped silently.
				if (enc != null)
					encs.add(enc);
			}
		}
		manejadorbd.cerrarBasedatos(db);
		if (encs != null) {
			if (ultIdEnc == -1) {

				for (int a = 0; a < encs.size(); a++) {
					enc = encs.get(a);
					List<EntradaHistorico> cuests;
					// In tipo 20 only saved questionnaires are listed, and the publication params
					// are not parsed into encs_params.
					if (tipo == 20) {
						Log.d(tag, "Encuesta " + enc.getIder() + " tipo == 20");
						inicializarCuest(enc);
					} else {

						// Block format: entries are split by ';' into key=value, and the "bloques"
						// value holds blocks split by "##", each a comma list of name#$value
						// pairs. For example, "bloques=idbloque#$7,cond#$1##idbloque#$8,cond#$0"
						// yields two entries, idBloque 7 and 8, whose params hold cond 1 and cond
						// 0. Here every ';' entry must contain '=', since clavevalor[1] is read
						// unconditionally. The check is a substring match on the whole params
						// string.
						if (enc.getParams().contains("bloques")) {
							Log.d(tag, "Encuesta " + enc.getIder()
									+ " tipo != 20 bloques");
							List<EntradaHistorico> ehs = new ArrayList<EntradaHistorico>();
							String[] datos = enc.getParams().split("\\;");
							hm = new HashMap<String, String>();
							for (int i = 0; i < datos.length; i++) {
								String[] clavevalor = datos[i].split("\\=");
								hm.put(clavevalor[0], clavevalor[1]);
								if (clavevalor[0].equalsIgnoreCase("bloques")) {
									String[] bloques = clavevalor[1]
											.split("\\#\\#");
									for (int j = 0; j < bloques.length; j++) {
										EntradaHistorico eh = new EntradaHistorico();
										eh.setIdpub(enc.getId());
										String[] atributos_valor = bloques[j]
												.split("\\,");
										for (int k = 0; k < atributos_valor.length; k++) {
											String[] atr_valor = atributos_valor[k]
													.split("\\#\\$");
											if (atr_valor[0]
													.equalsIgnoreCase("idbloque"))
												eh.setIdBloque(atr_valor[1]);
											else
												eh.getParams().put(
														atr_valor[0],
														atr_valor[1]);
										}
										ehs.add(eh);
									}
								}
							}
							// The raw, unevaluated map is cached per publication. Block params are
							// evaluated later, per questionnaire, inside inicializarCuestBloque.
							encs_params.put(enc.getId(), hm);

							inicializarCuestBloque(enc, ehs);

						} else {
							Log.d(tag, "Encuesta " + enc.getIder()
									+ " tipo != 20 NO bloques");
							hm = new HashMap<String, String>();
							// Params are parsed and evaluated only on the first build of this
							// publication. Later rebuilds reuse the cached map, so its values are
							// not evaluated again.
							if (encs_params.get(enc.getId()) == null) {
								String[] datos = enc.getParams().split(
										"\\;");

								for (int i = 0; i < datos.length; i++) {
									String[] clavevalor = datos[i]
											.split("\\=");
									// Entries without '=' are skipped in this branch.
									if (clavevalor.length > 1)
										hm.put(clavevalor[0], clavevalor[1]);
								}
								// The shared db field stays open while every value goes through
								// reemplazarCondiciones with "-1" as the questionnaire id, meaning
								// no questionnaire exists yet.
								setManejador();
								db = manejadorbd.getReadableDatabase();
								Set<Map.Entry<String, String>> entrySet = hm
										.entrySet();
								for (Map.Entry<String, String> me : entrySet) {
									String key = me.getKey();
									String value = me.getValue();
									Log.d(tag, "key = " + key);
									String value_calc = reemplazarCondiciones(
											value, "-1", enc);
									Log.d(tag, "key = " + key + " value= "
											+ value_calc + " ;");
									// Replacing the value of an existing key is not a structural
									// change to the HashMap, so the loop over entrySet continues
									// without a ConcurrentModificationException.
									hm.put(key, value_calc);
								}
								manejadorbd.cerrarBasedatos(db);
								encs_params.put(enc.getId(), hm);

							} else {
								hm = encs_params.get(enc.getId());
							}
							// inicializarCuest stores the header plus the saved rows in
							// cuests_encs. The list read back here is then extended with
							// placeholders.
							inicializarCuest(enc);
							cuests = cuests_encs.get(enc.getId());

							Log.d(tag, "Cuests " + cuests.size() + " cont "
									+ hm.get("cont") + " cond "
									+ hm.get("cond"));

							// "cont" and "cond" must be present and integer, or parseInt throws.
							// Worked example: cont=3 with a list holding the header plus one saved
							// row gives n=2. j then runs 0..1 (inclusive bound) and adds two
							// placeholders, so the list ends with the header plus three rows; the
							// header row is what the inclusive bound offsets.
							if (cuests.size() <= Integer.parseInt(hm
									.get("cont"))
									&& Integer.parseInt(hm.get("cond")) == 1) {
								int n = cuests == null || cuests.size() == 0 ? 0
										: cuests.size();
								Log.d(tag, "n Cuests " + n + " cont "
										+ hm.get("cont"));
								for (int j = 0; j <= Integer.parseInt(hm
										.get("cont")) - n; j++) {
									EntradaHistorico eh = new EntradaHistorico();
									eh.setEstadoCompleto(getText(
											R.string.estado_incompleto)
											.toString());
									eh.setEstadoEnvio(getText(
											R.string.estado_no_enviado)
											.toString());
									// id -2 with idc -1 marks a placeholder without a saved
									// questionnaire. For idc -1 the adapter hides the upload and
									// view icons and opens Flujo with contestada 0.
									eh.setId(-2);
									eh.setIdc(-1);
									eh.setIdpub(enc.getId());
									// An "iterator" of 0 makes the adapter show the title without
									// the position suffix. It defaults to 1.
									if (hm.containsKey("iterator"))
										eh.setIterator(Integer.parseInt(hm
												.get("iterator")));
									else
										eh.setIterator(1);
									eh.setParams(hm);
									// "label_p" overrides the row title. label_s1 to label_s5 fill
									// the secondary lines; a missing one leaves its TextView
									// invisible in the adapter.
									if (hm.containsKey("label_p"))
										eh.setNombre(hm.get("label_p"));
									else
										eh.setNombre(enc.getFormName());
									if (hm.containsKey("label_s1"))
										eh.setLabel_sec1(hm.get("label_s1"));
									if (hm.containsKey("label_s2"))
										eh.setLabel_sec2(hm.get("label_s2"));
									if (hm.containsKey("label_s3"))
										eh.setLabel_sec3(hm.get("label_s3"));
									if (hm.containsKey("label_s4"))
										eh.setLabel_sec4(hm.get("label_s4"));
									if (hm.containsKey("label_s5"))
										eh.setLabel_sec5(hm.get("label_s5"));

									cuests.add(eh);
								}
								cuests_encs.put(enc.getId(), cuests);
							} else if (Integer.parseInt(hm.get("cond")) == 0) {
								cuests_encs.remove(enc.getId());
							}
						}
					}
				}
			} else {
				// Partial rebuild after returning from Flujo. Only the publication matching
				// ultIdEnc goes through the same steps as above; the other publications keep their
				// rows and counters from the earlier pass.
				for (int a = 0; a < encs.size(); a++) {
					enc = encs.get(a);

					List<EntradaHistorico> cuests;
					if (ultIdEnc == enc.getId()) {
						if (tipo == 20) {
							inicializarCuest(enc);
						} else {

							if (enc.getParams().contains("bloques")) {
								List<EntradaHistorico> ehs = new ArrayList<EntradaHistorico>();
								String[] datos = enc.getParams().split(
										"\\;");
								hm = new HashMap<String, String>();
								for (int i = 0; i < datos.length; i++) {
									String[] clavevalor = datos[i]
											.split("\\=");
									hm.put(clavevalor[0], clavevalor[1]);
									if (clavevalor[0]
											.equalsIgnoreCase("bloques")) {
										String[] bloques = clavevalor[1]
												.split("\\#\\#");
										for (int j = 0; j < bloques.length; j++) {
											EntradaHistorico eh = new EntradaHistorico();
											eh.setIdpub(enc.getId());
											String[] atributos_valor = bloques[j]
													.split("\\,");
											for (int k = 0; k < atributos_valor.length; k++) {
												String[] atr_valor = atributos_valor[k]
														.split("\\#\\$");
												if (atr_valor[0]
														.equalsIgnoreCase("idbloque"))
													eh.setIdBloque(atr_valor[1]);
												else
													eh.getParams().put(
															atr_valor[0],
															atr_valor[1]);
											}
											ehs.add(eh);
										}
									}
								}
								encs_params.put(enc.getId(), hm);
								inicializarCuestBloque(enc, ehs);
							} else {
								hm = new HashMap<String, String>();
								if (encs_params.get(enc.getId()) == null) {
									String[] datos = enc.getParams().split(
											"\\;");
									for (int i = 0; i < datos.length; i++) {
										String[] clavevalor = datos[i]
												.split("\\=");
										if (clavevalor.length > 1)
											hm.put(clavevalor[0],
													clavevalor[1]);
									}
									setManejador();
									db = manejadorbd.getReadableDatabase();
									Set<Map.Entry<String, String>> entrySet = hm
											.entrySet();
									for (Map.Entry<String, String> me : entrySet) {
										String key = me.getKey();
										String value = me.getValue();
										String value_calc = reemplazarCondiciones(
												value, "-1", enc);
										hm.put(key, value_calc);
									}
									manejadorbd.cerrarBasedatos(db);
									encs_params.put(enc.getId(), hm);
								} else {
									hm = encs_params.get(enc.getId());
								}

								inicializarCuest(enc);
								cuests = cuests_encs.get(enc.getId());
								Log.d(tag, "Cuests " + cuests.size() + " cont "
										+ hm.get("cont") + " cond "
										+ hm.get("cond"));
								if (cuests.size() <= Integer.parseInt(hm
										.get("cont"))
										&& Integer.parseInt(hm.get("cond")) == 1) {

									int n = cuests == null
											|| cuests.size() == 0 ? 0
											: cuests.size();
									Log.d(tag, "n Cuests " + n + " cont "
											+ hm.get("cont"));
									for (int j = 0; j <= Integer.parseInt(hm
											.get("cont")) - n; j++) {
										EntradaHistorico eh = new EntradaHistorico();
										eh.setEstadoCompleto(getText(
												R.string.estado_incompleto)
												.toString());
										eh.setEstadoEnvio(getText(
												R.string.estado_no_enviado)
												.toString());
										eh.setId(-2);
										eh.setIdc(-1);
										eh.setIdpub(enc.getId());
										eh.setParams(hm);
										if (hm.containsKey("iterator"))
											eh.setIterator(Integer.parseInt(hm
													.get("iterator")));
										else
											eh.setIterator(1);
										if (hm.containsKey("label_p"))
											eh.setNombre(hm.get("label_p"));
										else
											eh.setNombre(enc.getFormName());
										if (hm.containsKey("label_s1"))
											eh.setLabel_sec1(hm.get("label_s1"));
										if (hm.containsKey("label_s2"))
											eh.setLabel_sec2(hm.get("label_s2"));
										if (hm.containsKey("label_s3"))
											eh.setLabel_sec3(hm.get("label_s3"));
										if (hm.containsKey("label_s4"))
											eh.setLabel_sec4(hm.get("label_s4"));
										if (hm.containsKey("label_s5"))
											eh.setLabel_sec5(hm.get("label_s5"));

										cuests.add(eh);
									}
									cuests_encs.put(enc.getId(), cuests);
								} else if (Integer.parseInt(hm.get("cond")) == 0) {
									cuests_encs.remove(enc.getId());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Parses enc's raw params into a key=value map and stores it at
	 * encs_hm_params[publication][idC]. It does nothing when that slot is already filled or the
	 * params are null or empty. Both branches store a fresh single-entry SparseArray, so the
	 * second branch drops maps stored for other questionnaires of the same publication: after
	 * calls for idC 5 and then 6, only 6 remains.
	 */
	private void inicializarParams(Encuesta enc, int idC) {
		if (enc.getParams() != null
				&& enc.getParams().length() > 0
				&& encs_hm_params.get(enc.getId()) == null) {
			String[] datos = enc.getParams().split("\\;");
			Log.d(tag, "inicializarParams " + enc.getParams());
			SparseArray<HashMap<String, String>> array_hms = new SparseArray<HashMap<String, String>>();
			HashMap<String, String> hm = new HashMap<String, String>();
			for (int i = 0; i < datos.length; i++) {
				String[] clavevalor = datos[i].split("\\=");
				if (clavevalor.length > 1)
					hm.put(clavevalor[0], clavevalor[1]);
			}
			Log.d(tag, "inicializarParams hm.size " + hm.size());
			// A params string without any '=' entry stores nothing, so the caller finds no map for
			// this questionnaire.
			if (hm.size() > 0) {
				Log.d(tag, "inicializarParams insert en " + idC);
				array_hms.put(idC, hm);
				encs_hm_params.put(enc.getId(), array_hms);
			}
		} else if (enc.getParams() != null
				&& enc.getParams().length() > 0
				&& encs_hm_params.get(enc.getId()) != null
				&& encs_hm_params.get(enc.getId()).get(idC) == null) {

			String[] datos = enc.getParams().split("\\;");
			Log.d(tag, "inicializarParams " + enc.getParams());
			SparseArray<HashMap<String, String>> array_hms = new SparseArray<HashMap<String, String>>();
			HashMap<String, String> hm = new HashMap<String, String>();
			for (int i = 0; i < datos.length; i++) {
				String[] clavevalor = datos[i].split("\\=");
				if (clavevalor.length > 1)
					hm.put(clavevalor[0], clavevalor[1]);
			}
			Log.d(tag, "inicializarParams hm.size " + hm.size());
			if (hm.size() > 0) {
				Log.d(tag, "inicializarParams insert en " + idC);
				array_hms.put(idC, hm);
				encs_hm_params.put(enc.getId(), array_hms);
			}
		}
	}

	/**
	 * Evaluates an expression by letting SQLite run "select <expression>;" and returns the first
	 * column as text: "3>2" gives "1" and "2+2" gives "4". Empty input is evaluated as "0". No
	 * row, or any exception (including a null input failing at length()), yields "-1". The
	 * expression becomes part of the SQL text as is, so it must be valid SQLite syntax.
	 */
	@Override
	protected String evalCondicionEval(String eval) {
		// Own helper and handle, which it closes; the caller's db stays open.
		ManejadorBd manejadorbd = new ManejadorBd(this, "enquest", null, 1);
		SQLiteDatabase db = null;
		try {
			Log.d("evalCondicionEval", eval);
			db = manejadorbd.getReadableDatabase();
			String expresion = eval;
			if (eval.length() == 0 || eval == null) {
				expresion = "0";
			}
			Cursor c = db.rawQuery("select " + expresion + ";", null);
			if (c.moveToFirst()) {
				String resp = c.getString(0);
				c.close();
				manejadorbd.cerrarBasedatos(db);
				return resp;
			}
			c.close();
			manejadorbd.cerrarBasedatos(db);
		} catch (Exception e) {
			// cerrarBasedatos is reached even when db is still null because opening it failed.
			manejadorbd.cerrarBasedatos(db);
			lw.writeExceptionLog(this.tag, e);
		}

		return "-1";
	}

	/**
	 * Builds the row list and counters for one publication from the cuestionario and historico
	 * tables. Each of the user's questionnaires (filtered by idunico when set) has its params
	 * evaluated with its own id, and each of its historico rows becomes one EntradaHistorico. The
	 * rows are sorted, a header with id -1 goes first, and the list and five counters are stored
	 * under the publication id. On an exception the error is logged and both maps keep their
	 * previous entries for this publication.
	 */
	private void inicializarCuest(Encuesta enc) {
		Log.d(tag, "inicializarCuest");
		try {
			setManejador();
			db = manejadorbd.getReadableDatabase();
			EntradaHistorico eh;
			HashMap<String, String> hm;
			List<EntradaHistorico> cc = new ArrayList<EntradaHistorico>();
			// The argument count must match the placeholders of whichever query is chosen below.
			String[] argumentos = new String[idunico != null ? 3 : 2];
			int enviados = 0, noenviados = 0, descay = 0, descn = 0, total = 0;
			String sql = "";
			if (idunico != null)
				sql = "select id, idunico from cuestionario where idusuario=? and idpub=? and params like ?;";
			else
				sql = "select id, idunico from cuestionario where idusuario=? and idpub=?;";

			Log.d(tag, "cuestionario " + sql);
			argumentos[0] = Integer.toString(idUsr);
			argumentos[1] = String.valueOf(enc.getId());
			if (idunico != null)
				argumentos[2] = "%idunico=" + idunico + ";%";
			Cursor c = db.rawQuery(sql, argumentos);
			if (c.moveToFirst()) {
				do {
					// A new two-element array is built for the historico query, while the outer
					// cursor keeps its own arguments.
					argumentos = new String[2];
					argumentos[0] = Integer.toString(idUsr);
					argumentos[1] = c.getString(0);
					Log.d(tag, "INI " + c.getString(0));
					// The params slot for this questionnaire is filled only if empty. The map is
					// then read back and each value is passed to reemplazarCondiciones with this
					// questionnaire's id.
					inicializarParams(enc, Integer.parseInt(c.getString(0)));
					SparseArray<HashMap<String, String>> array_hm = encs_hm_params
							.get(enc.getId());
					hm = new HashMap<String, String>();
					// hm stays an empty map when the publication has no params array. It becomes
					// null when the array lacks this questionnaire, and the null checks below
					// cover that case.
					if (array_hm != null) {
						hm = array_hm.get(Integer.parseInt(c.getString(0)));
						if (hm != null) {
							for (Map.Entry<String, String> entrada : hm
									.entrySet()) {
								String key = entrada.getKey().toString();
								String value = entrada.getValue().toString();
								Log.d(tag, "inicializarCuest " + key + " "
										+ value);
								String value_eval = reemplazarCondiciones(
										value, c.getString(0), enc);
								// Values in the cached map are overwritten in place, so on a later
								// rebuild the already evaluated values are passed to
								// reemplazarCondiciones again.
								hm.put(key, value_eval);
							}
							array_hm.put(Integer.parseInt(c.getString(0)), hm);
							encs_hm_params.put(enc.getId(), array_hm);
						}
					}
					Log.d(tag, "FIN " + c.getString(0));
					Cursor pcursor = db
							.rawQuery(
									"select nombre, timestamp, estadoEnvio, estadoCompleto from historico where idusuario=? and idc=?",
									argumentos);
					if (pcursor.moveToFirst()) {
						do {
							eh = new EntradaHistorico();
							eh.setIdpub(enc.getId());
							eh.setIdunico(c.getString(1));
							// Same label rules as for placeholders. Without label_p, the historico
							// nombre becomes the title.
							if (hm != null && hm.containsKey("iterator")) {
								eh.setIterator(Integer.parseInt(hm
										.get("iterator")));
							} else
								eh.setIterator(1);
							eh.setParams(hm);
							if (hm != null && hm.containsKey("label_p")) {
								eh.setNombre(hm.get("label_p"));
							} else
								eh.setNombre(pcursor.getString(0));
							if (hm != null && hm.containsKey("label_s1"))
								eh.setLabel_sec1(hm.get("label_s1"));
							if (hm != null && hm.containsKey("label_s2"))
								eh.setLabel_sec2(hm.get("label_s2"));
							if (hm != null && hm.containsKey("label_s3"))
								eh.setLabel_sec3(hm.get("label_s3"));
							if (hm != null && hm.containsKey("label_s4"))
								eh.setLabel_sec4(hm.get("label_s4"));
							if (hm != null && hm.containsKey("label_s5"))
								eh.setLabel_sec5(hm.get("label_s5"));
							// The timestamp column is read as epoch milliseconds and shown in the
							// device locale's format.
							Timestamp ts = new Timestamp(
									Long.parseLong(pcursor.getString(1)));
							eh.setTimestamp(ts.toLocaleString());
							// estadoEnvio: 0 means not sent, 1 sent, and any other value
							// deactivated. Only 0 and 1 are counted.
							if (pcursor.getInt(2) == 0) {
								eh.setEstadoEnvio(getText(
										R.string.estado_no_enviado).toString());
								noenviados++;
							} else {
								if (pcursor.getInt(2) == 1) {
									eh.setEstadoEnvio(getText(
											R.string.estado_enviado).toString());
									enviados++;
								} else {
									eh.setEstadoEnvio(getText(
											R.string.estado_desactivado)
											.toString());
								}
							}
							// estadoCompleto: 0 means incomplete, 2 discarded, and anything else
							// complete. descay counts sent incomplete rows and descn sent
							// discarded ones, so setMenuFragment can derive sent complete as sent
							// - descn - descay.
							if (pcursor.getInt(3) == 0) {
								if (pcursor.getInt(2) == 1) {
									descay++;
								}
								eh.setEstadoCompleto(getText(
										R.string.estado_incompleto).toString());
							} else {
								if (pcursor.getInt(3) == 2) {
									if (pcursor.getInt(2) == 1) {
										descn++;
									}
									eh.setEstadoCompleto(getText(
											R.string.estado_descartado)
											.toString());
								} else {
									eh.setEstadoCompleto(getText(
											R.string.estado_completo)
											.toString());
								}
							}
							// idc carries the questionnaire id. The adapter uses it for the upload
							// and as the "contestada" extra for Flujo.
							eh.setIdc(c.getInt(0));
							// Rows with estadoEnvio 2 are added only when mostrarDesactivados is
							// set, and are never counted in total. Every other row is both listed
							// and counted.
							if (pcursor.getInt(2) == 2) {
								if (mostrarDesactivados)
									cc.add(eh);
							} else {
								total++;
								cc.add(eh);
							}
						} while (pcursor.moveToNext());
					} else {
						Log.d(tag, "No pubs");
					}
					pcursor.close();
				} while (c.moveToNext());
			} else {
				Log.d(tag, "No cuests");
			}
			c.close();
			manejadorbd.cerrarBasedatos(db);
			// Sorting runs before the header is inserted, so the header stays at index 0.
			Collections.sort(cc, new EntradaHistoricoComparable());
			eh = new EntradaHistorico();
			eh.setId(-1);
			eh.setIdpub(enc.getId());
			eh.setNombre(enc.getFormName());
			cc.add(0, eh);
			cuests_encs.put(enc.getId(), cc);
			// The counter order must match the indexes read in setMenuFragment.
			List<Integer> cuentas = new ArrayList<Integer>();
			cuentas.add(total);
			cuentas.add(enviados);
			cuentas.add(descn);
			cuentas.add(descay);
			cuentas.add(noenviados);
			conts_encs.put(enc.getId(), cuentas);
		} catch (SQLiteFullException e) {
			lw.writeExceptionLog(tag + "Bd llena,", e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteDiskIOException e) {
			lw.writeExceptionLog(tag + "Error acceso I/O a bd,", e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteConstraintException e) {
			lw.writeExceptionLog(tag + "Error constraint en bd,", e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteDatabaseCorruptException e) {
			lw.writeExceptionLog(tag + "Bd corupta,", e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLException e) {
			lw.writeExceptionLog(tag + "Error bd generico,", e);
			manejadorbd.cerrarBasedatos(db);
		} catch (Exception e) {
			lw.writeExceptionLog(tag, e);
		}
	}

	/**
	 * Block variant of inicializarCuest; ehs holds one entry per block parsed from the "bloques"
	 * param. Each block is matched to saved questionnaires by idunico and idbloque in their
	 * params. Matched blocks get their historico state, and unmatched ones become placeholders.
	 * Only entries whose evaluated "cond" is 1 are kept; they stay in block order (no sort) behind
	 * a header with id -3.
	 */
	private void inicializarCuestBloque(Encuesta enc,
			List<EntradaHistorico> ehs) {
		Log.d(tag, "inicializarCuestBloque " + ehs.size());
		try {
			setManejador();
			db = manejadorbd.getReadableDatabase();
			List<EntradaHistorico> cc = new ArrayList<EntradaHistorico>();
			String[] argumentos = new String[4];
			int enviados = 0, noenviados = 0, descay = 0, descn = 0, total = 0;
			String sql = "";
			int idpub = enc.getId();

			for (int j = 0; j < ehs.size(); j++) {
				EntradaHistorico eh = ehs.get(j);
				argumentos = new String[4];
				argumentos[0] = Integer.toString(idUsr);
				argumentos[1] = String.valueOf(idpub);
				// With a null idunico the concatenation yields the pattern "%idunico=null;%".
				argumentos[2] = "%idunico=" + idunico + ";%";
				// Both LIKE patterns must match, so a questionnaire's params need this block's
				// idunico and idbloque, e.g. "...idunico=ab;idbloque=7;...".
				argumentos[3] = "%idbloque=" + eh.getIdBloque() + ";%";
				sql = "select id, idunico from cuestionario where idusuario=? and idpub=? and params like ? and params like ?;";

				Log.d(tag, "bloque " + sql);

				Cursor c = db.rawQuery(sql, argumentos);
				if (c.moveToFirst()) {
					do {
						// Every matching cursor row writes into the same eh. With several matching
						// questionnaires, the entry ends with the last one's id and idunico.
						eh.setId(c.getInt(0));
						eh.setIdunico(c.getString(1));
						argumentos = new String[2];
						argumentos[0] = Integer.toString(idUsr);
						argumentos[1] = c.getString(0);
						// Block params are evaluated with the matched questionnaire's id,
						// overwriting eh's own map.
						for (Map.Entry<String, String> entrada : eh.getParams()
								.entrySet()) {
							String key = entrada.getKey().toString();
							String value = entrada.getValue().toString();
							String value_eval = reemplazarCondiciones(value,
									c.getString(0), enc);
							eh.getParams().put(key, value_eval);
						}
						// With a missing cond, or one other than 1, the historico is not read and
						// eh is not added to cc. The block stays hidden even though a
						// questionnaire exists.
						if (eh.getParams().get("cond") != null
								&& Integer.parseInt(eh.getParams()
										.get("cond")) == 1) {
							Cursor pcursor = db
									.rawQuery(
											"select nombre, timestamp, estadoEnvio, estadoCompleto from historico where idusuario=? and idc=?",
											argumentos);
							if (pcursor.moveToFirst()) {
								do {
									if (eh.getParams().containsKey("iterator"))
										eh.setIterator(Integer.parseInt(eh
												.getParams().get("iterator")));
									else
										eh.setIterator(1);
									if (eh.getParams().containsKey("label_p"))
										eh.setNombre(eh.getParams().get(
												"label_p"));
									else
										eh.setNombre(pcursor.getString(0));
									if (eh.getParams().containsKey("label_s1"))
										eh.setLabel_sec1(eh.getParams().get(
												"label_s1"));
									if (eh.getParams().containsKey("label_s2"))
										eh.setLabel_sec2(eh.getParams().get(
												"label_s2"));
									if (eh.getParams().containsKey("label_s3"))
										eh.setLabel_sec3(eh.getParams().get(
												"label_s3"));
									if (eh.getParams().containsKey("label_s4"))
										eh.setLabel_sec4(eh.getParams().get(
												"label_s4"));
									if (eh.getParams().containsKey("label_s5"))
										eh.setLabel_sec5(eh.getParams().get(
												"label_s5"));

									Timestamp ts = new Timestamp(
											Long.parseLong(pcursor.getString(1)));
									eh.setTimestamp(ts.toLocaleString());
									if (pcursor.getInt(2) == 0) {
										eh.setEstadoEnvio(getText(
												R.string.estado_no_enviado)
												.toString());
										noenviados++;
									} else {
										if (pcursor.getInt(2) == 1) {
											eh.setEstadoEnvio(getText(
													R.string.estado_enviado)
													.toString());
											enviados++;
										} else {
											eh.setEstadoEnvio(getText(
													R.string.estado_desactivado)
													.toString());
										}
									}
									if (pcursor.getInt(3) == 0) {
										if (pcursor.getInt(2) == 1) {
											descay++;
										}
										eh.setEstadoCompleto(getText(
												R.string.estado_incompleto)
												.toString());
									} else {
										if (pcursor.getInt(3) == 2) {
											if (pcursor.getInt(2) == 1) {
												descn++;
											}
											eh.setEstadoCompleto(getText(
													R.string.estado_descartado)
													.toString());
										} else {
											eh.setEstadoCompleto(getText(
													R.string.estado_completo)
													.toString());
										}
									}

									// eh is added once per historico row, so the same instance can
									// appear in cc more than once.
									if (pcursor.getInt(2) == 2) {
										if (mostrarDesactivados)
											cc.add(eh);
									} else {
										total++;
										cc.add(eh);
									}
								} while (pcursor.moveToNext());

							} else {
								Log.d(tag, "No pubs");
							}
							pcursor.close();
						}
					} while (c.moveToNext());

				} else {
					// No saved questionnaire exists for this block, so it becomes a placeholder
					// (id -2, idc -1). Its params are evaluated with "-1" and it is always added
					// to cc; the cond filter below decides whether it is shown. Placeholders do
					// not touch the counters.
					eh.setId(-2);
					eh.setIdc(-1);
					for (Map.Entry<String, String> entrada : eh.getParams()
							.entrySet()) {
						String key = entrada.getKey().toString();
						String value = entrada.getValue().toString();
						String value_eval = reemplazarCondiciones(value, "-1",
								enc);
						eh.getParams().put(key, value_eval);
					}
					if (eh.getParams().containsKey("iterator"))
						eh.setIterator(Integer.parseInt(eh.getParams().get(
								"iterator")));
					else
						eh.setIterator(1);
					if (eh.getParams().containsKey("label_p"))
						eh.setNombre(eh.getParams().get("label_p"));
					else
						eh.setNombre(enc.getFormName());
					if (eh.getParams().containsKey("label_s1"))
						eh.setLabel_sec1(eh.getParams().get("label_s1"));
					if (eh.getParams().containsKey("label_s2"))
						eh.setLabel_sec2(eh.getParams().get("label_s2"));
					if (eh.getParams().containsKey("label_s3"))
						eh.setLabel_sec3(eh.getParams().get("label_s3"));
					if (eh.getParams().containsKey("label_s4"))
						eh.setLabel_sec4(eh.getParams().get("label_s4"));
					if (eh.getParams().containsKey("label_s5"))
						eh.setLabel_sec5(eh.getParams().get("label_s5"));
					eh.setEstadoCompleto(getText(R.string.estado_incompleto)
							.toString());
					eh.setEstadoEnvio(getText(R.string.estado_no_enviado)
							.toString());
					cc.add(eh);
				}
				c.close();
			}
			manejadorbd.cerrarBasedatos(db);
			List<EntradaHistorico> cc_aux = new ArrayList<EntradaHistorico>();
			// A second filter on the evaluated cond. Matched entries already passed it, so this
			// mainly drops placeholders whose cond is not 1; a missing cond also drops the entry.
			for (int i = 0; i < cc.size(); i++) {
				EntradaHistorico eh = cc.get(i);
				Log.d(tag, "EH id " + eh.getId() + " cond "
						+ eh.getParams().get("cond"));
				if (eh.getParams().get("cond") != null
						&& Integer.parseInt(eh.getParams().get("cond")) == 1) {
					cc_aux.add(eh);
				}
			}
			EntradaHistorico eh = new EntradaHistorico();
			// -3 marks a block-mode header. The adapter draws it like the -1 header but gives it
			// no click action.
			eh.setId(-3);
			eh.setIdpub(idpub);
			eh.setNombre(enc.getFormName());
			cc_aux.add(0, eh);

			Log.d(tag, "Cuestionarios " + cc_aux.size());
			cuests_encs.put(enc.getId(), cc_aux);
			List<Integer> cuentas = new ArrayList<Integer>();
			cuentas.add(total);
			cuentas.add(enviados);
			cuentas.add(descn);
			cuentas.add(descay);
			cuentas.add(noenviados);
			conts_encs.put(enc.getId(), cuentas);
		} catch (SQLiteFullException e) {
			lw.writeExceptionLog(tag + "Bd llena,", e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteDiskIOException e) {
			lw.writeExceptionLog(tag + "Error acceso I/O a bd,", e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteConstraintException e) {
			lw.writeExceptionLog(tag + "Error constraint en bd,", e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteDatabaseCorruptException e) {
			lw.writeExceptionLog(tag + "Bd corupta,", e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLException e) {
			lw.writeExceptionLog(tag + "Error bd generico,", e);
			manejadorbd.cerrarBasedatos(db);
		} catch (Exception e) {
			lw.writeExceptionLog(tag, e);
		}
	}

	/**
	 * Each database access in this class builds a fresh helper for the "enquest" database, version
	 * 1, and then opens db from it. The db field must be opened after this call, since it is taken
	 * from the current manejadorbd.
	 */
	@Override
	protected void setManejador() {
		manejadorbd = new ManejadorBd(this, "enquest", null, 1);
	}

	/**
	 * Rebuilds the data, then the screen. Totals summed over all publications go into the summary
	 * line, and every row list is flattened into one adapter. Called on resume (except on the
	 * "goto" path) and after a reload triggered by UpDown.
	 */
	@Override
	protected void setMenuFragment() {
		inicializarFormCuest();
		TextView tv_cuests = (TextView) findViewById(R.id.tv_cuests);
		ListView listFormCuest = (ListView) findViewById(R.id.listFormCuest);
		// Si hay datos cargo la lista
		if (encs != null) {
			// t, e, d, i and n sum indexes 0 to 4 of each counter list. The complete count is
			// derived: e=10 sent, d=2 sent discarded and i=3 sent incomplete show 10-2-3 = 5 sent
			// complete.
			int t = 0, e = 0, d = 0, i = 0, n = 0;
			// Publications removed from cuests_encs by cond 0 still contribute here, because
			// conts_encs keeps their counters.
			for (int k = 0; k < conts_encs.size(); k++) {
				int key = conts_encs.keyAt(k);
				List<Integer> value = conts_encs.get(key);
				t = t + value.get(0);
				e = e + value.get(1);
				d = d + value.get(2);
				i = i + value.get(3);
				n = n + value.get(4);
			}
			tv_cuests.setText("Total " + t + " (" + e + " "
					+ getString(R.string.lab_estado_enviado) + " " + "( " + d
					+ " " + getString(R.string.lab_estado_descartado) + ", "
					+ i + " " + getString(R.string.lab_estado_incompleto) + ", "
					+ (e - d - i) + " " + getString(R.string.lab_estado_completo)
					+ "), " + n + " NO "
					+ getString(R.string.lab_estado_enviado) + ") ");
			List<EntradaHistorico> listado = new ArrayList<EntradaHistorico>();
			// SparseArray iterates keys in ascending order, so publications appear ordered by id
			// whatever their order in encs. Each list brings its own header first.
			for (int k = 0; k < cuests_encs.size(); k++) {
				int key = cuests_encs.keyAt(k);
				List<EntradaHistorico> value = cuests_encs.get(key);
				listado.addAll(value);
			}
			final FormCuestListViewAdapter adapter = new FormCuestListViewAdapter(
					this, this, R.layout.fragment_horario, listado, encs,
					idUsr, uriServidor);

			listFormCuest.setAdapter(adapter);
			// The floating button is hidden on this screen.
			fab = (FloatingActionButton) findViewById(R.id.fab);
			fab.setVisibility(View.GONE);
		} else {
			tv_cuests.setText(R.string.popup_no_datos);
			listFormCuest.setVisibility(View.GONE);
		}
		SharedPreferences preferences = getSharedPreferences("configuracion",
				MODE_PRIVATE);
		actualizacion = preferences.getBoolean("actualizacion", false);
	}

	/**
	 * Items are addressed by position in the main_dep menu: four top items and four entries of the
	 * fourth item's submenu. Reordering the menu resource changes which item each line controls.
	 * Submenu entry 2 is shown only when historial is not 0.
	 */
	@Override
	protected void setEnviarRecuperacion(Menu menu) {
		SharedPreferences preferencias;
		preferencias = getSharedPreferences("configuracion", MODE_PRIVATE);
		preferencias.getString("notificaciones", "false");
		menu.getItem(0).setVisible(true);
		menu.getItem(1).setVisible(true);
		menu.getItem(2).setVisible(true);
		menu.getItem(3).setVisible(true);
		menu.getItem(3).getSubMenu().getItem(0).setVisible(true);
		menu.getItem(3).getSubMenu().getItem(1).setVisible(true);
		if (historial == 0)
			menu.getItem(3).getSubMenu().getItem(2).setVisible(false);
		else
			menu.getItem(3).getSubMenu().getItem(2).setVisible(true);
		menu.getItem(3).getSubMenu().getItem(3).setVisible(true);

	}

	/**
	 * The up arrow is handled as android.R.id.home in setOptionsItemSelected, which goes back.
	 */
	@Override
	protected void setMenuActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The menu_dep layout must contain tv_cuests, listFormCuest and fab, which setMenuFragment
	 * looks up.
	 */
	@Override
	protected void setMenuView() {
		setManejador();
		db = manejadorbd.getReadableDatabase();
		setContentView(R.layout.menu_dep);

	}

	/**
	 * m keeps the menu so that onActivityResult and setOnResumeActions can re-enable items and
	 * refresh the message badge.
	 */
	@Override
	protected void setOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.main_dep, menu);
		setEnviarRecuperacion(menu);
		setBadgeMensajes(menu);
		m = menu;
	}

	/**
	 * Request code 20 ties the result to the reload handling in onActivityResult.
	 */
	@Override
	protected void launchUpDown() {
		Intent ActividadX;
		ActividadX = new Intent(this, UpDown.class);
		ActividadX.putExtra("uri", uriServidor);
		ActividadX.putExtra("subida", 1);
		startActivityForResult(ActividadX, 20);
	}

	/**
	 * Items are disabled while their action starts. "actualizar" stays disabled until
	 * onActivityResult re-enables the first two menu items. The others are re-enabled right after
	 * their task or activity is launched, before it finishes.
	 */
	@Override
	protected void setOptionsItemSelected(MenuItem item) {
		Log.d(tag, "onOptionsItemSelected:" + item.getItemId());
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.actualizar) {
			item.setEnabled(false);
			Log.d(tag, "Llamada actualizar MenuTab!");
			launchUpDown();
		} else if (item.getItemId() == R.id.upload_all) {
			item.setEnabled(false);
			// The task runs in the background and the item is re-enabled at once, so another
			// upload can be started while one is running.
			SubirHistoricosAsync shubirhist = new SubirHistoricosAsync();
			shubirhist.execute();
			item.setEnabled(true);
		} else if (item.getItemId() == R.id.enviar_recuperacion) {
			item.setEnabled(false);
			final AlertDialog alert = new AlertDialog.Builder(MenuDep.this)
					.create();
			View v = getLayoutInflater()
					.inflate(R.layout.popuptxtencuesta, null);
			alert.setView(v);
			alert.setInverseBackgroundForced(true);
			alert.setIcon(R.drawable.icon);
			alert.setTitle(R.string.app_name);
			alert.setCancelable(false);
			TextView txt = (TextView) v.findViewById(R.id.TextView01);
			txt.setText(R.string.popup_enviar_copia_conf);
			final Button si = (Button) v.findViewById(R.id.Button01);
			final Button no = (Button) v.findViewById(R.id.Button02);
			si.setText(getText(R.string.btn_si));
			si.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RecuperacionDatosAsync rda = new RecuperacionDatosAsync();
					rda.execute();
					alert.dismiss();
				}
			});
			no.setText(getText(R.string.btn_no));
			no.setVisibility(View.VISIBLE);
			// si es no, solo se cierra el dialogo
			no.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alert.cancel();
				}
			});
			alert.show();
			item.setEnabled(true);

		} else if (item.getItemId() == R.id.borrar_datos) {
			item.setEnabled(false);
			try {
				BorrarDatosAsync bdd = new BorrarDatosAsync();
				bdd.execute();
				item.setEnabled(true);
			} catch (Exception e) {
				lw.writeExceptionLog(tag, e);
			}

		} else if (item.getItemId() == R.id.mensajes) {
			item.setEnabled(false);
			Intent mensajes = new Intent(this, Mensajes.class);
			mensajes.putExtra("uri", uriServidor);
			startActivity(mensajes);
			item.setEnabled(true);
		} else if (item.getItemId() == R.id.mostrar_inactivas) {
			showInactivas();
		} else if (item.getItemId() == R.id.cambiar_pass) {
			// Opens a fixed password recovery web page in the browser.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://portal.example/paginas/RecoveryPassword/index.html"));
			startActivity(browserIntent);
		}
	}

	/**
	 * Runs on every resume. If the user started a new questionnaire from a tipo 20 header
	 * (goToEnc) and that publication has "goto" in its params, the last saved historico is
	 * checked. When it is complete, the active publications declaring "depende=<ider>;" open in a
	 * new MenuDep in tipo 21, filtered by that questionnaire's idunico. On the "goto" path the
	 * list is not rebuilt; every other path calls setMenuFragment.
	 */
	@Override
	protected void setOnResumeActions() {
		if (encGoTo != null)
			Log.d(tag, "setOnResumeActions " + goToEnc + " enc id="
					+ encGoTo.getId() + " ider=" + encGoTo.getIder()
					+ " encGoTo.getParams() " + encGoTo.getParams());
		else
			Log.d(tag, "setOnResumeActions " + goToEnc);
		// invalidateOptionsMenu exists from API 11 on, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
		if (m != null)
			setBadgeMensajes(m);


		if (goToEnc && encGoTo != null) {
			goToEnc = false;
			if (encGoTo.getParams().contains("goto")) {
				setManejador();
				db = manejadorbd.getReadableDatabase();
				HistoricoAccesoBD hacc = new HistoricoAccesoBD();
				// findLastHistorico is queried by publication id. Its estadoCompleto must be a
				// numeric string for the parseInt below, where 1 means complete.
				EntradaHistorico eh = hacc.findLastHistorico(db,
						Integer.toString(encGoTo.getId()));
				Log.d(tag, "setOnResumeActions " + eh.getEstadoCompleto() + " "
						+ eh.getIdunico());
				if (Integer.parseInt(eh.getEstadoCompleto()) == 1) {

					AccesoBD acc = new AccesoBD();
					List<Integer> encs = acc
							.listarEnteros(
									db,
									null,
									"select id from publicacion where activa = 1 and params like '%depende="
											+ encGoTo.getIder() + ";%'");
					if (encs.size() > 0) {
						Intent i = new Intent(this, MenuDep.class);
						i.putExtra("idusu", idUsr);
						i.putExtra("uri", uriServidor);
						// The cast requires listarEnteros to return an ArrayList.
						i.putIntegerArrayListExtra("idenc", (ArrayList<Integer>) encs);
						i.putExtra("idunico", eh.getIdunico());
						i.putExtra("tipo", 21);
						i.putExtra("idproy", idproy);
						startActivity(i);
					}
				}
				manejadorbd.cerrarBasedatos(db);
			} else
				setMenuFragment();
			// Cleared after use, so a later resume falls back to the normal rebuild.
			encGoTo = null;
		} else
			setMenuFragment();

	}

	/**
	 * Request 20 comes from launchUpDown. Result code 2 closes this screen. Any other result
	 * returns to the project list when the user has more than one project (clearing the activities
	 * above it), or reloads the current project. Request 21 only resets actualizar. For other
	 * requests, a result of -2 is passed to this activity's caller and the screen closes, so -2
	 * unwinds a chain of screens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Re-enables the first two menu items, which setOptionsItemSelected disables when it
		// starts UpDown.
		if (m != null) {
			m.getItem(0).setEnabled(true);
			m.getItem(1).setEnabled(true);
			setBadgeMensajes(m);
		}
		Log.d(tag, "onActivityResult " + resultCode + " request " + requestCode);
		if (requestCode == 20) {
			actualizar = false;
			if (resultCode != 2) {
				// Comprobacion de numero de proyectos
				Intent ListProj;
				int nump = numProyectos();
				if (nump > 1) {
					finish();
					ListProj = new Intent(this, ListadoProyectos.class);
					ListProj.putExtra("idusu", idUsr);
					ListProj.putExtra("uri", uriServidor);
					ListProj.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(ListProj);
				} else {
					// idproy is refreshed before the rebuild, so later intents carry the current
					// project.
					idproy = getIdProyecto();
					setMenuFragment();
				}
			}
			else {
				finish();
			}
		} else if (requestCode == 21) {
			actualizar = false;
		} else {
			if (resultCode == -2) {
				setResult(-2);
				finish();
			}
		}
	}

	/**
	 * Uploads one saved questionnaire (idc) of publication idpub. It reads the publication, user,
	 * historico and cuestionario rows and writes one XML upload document: a cuestionario element
	 * with one respuesta element per answer in cr. The document is posted through Pasarela and the
	 * server's reply is stored in the historico. Returns true only when the first reply line is
	 * non-null and not "false". A missing user row, a failed image decode, no response or an I/O
	 * error returns false.
	 */
	public boolean SubirDatos(int idpub, int idc) {
		Log.d("SubirDatos", "Entra");
		int ider = 0, idpubr = 0, idusu = 0, idur = 0;
		int tieneGPS = 0;
		StringBuilder xmlinput = new StringBuilder();
		List<String> borrar = new ArrayList<String>();
		// URL-encoded values below are pure ASCII, whatever the declared encoding.
		xmlinput.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>");
		Cursor c;
		String[] argumentos;
		argumentos = new String[1];
		argumentos[0] = Integer.toString(idpub);
		setManejador();
		db = manejadorbd.getReadableDatabase();
		c = db.rawQuery(
				"select ider,idpubr,idusu,tieneGPS from publicacion where id=?;",
				argumentos);
		// If several rows match, the last one wins. With no row, every id stays 0.
		if (c.moveToFirst()) {
			// recorremos el cursor hasta que no haya más registros
			do {
				ider = c.getInt(0);
				idpubr = c.getInt(1);
				idusu = c.getInt(2);
				tieneGPS = c.getInt(3);
			} while (c.moveToNext());
		}
		c.close();
		manejadorbd.cerrarBasedatos(db);

		Cursor u;
		boolean encontrado = false;
		String[] argumento;
		argumento = new String[1];
		argumento[0] = String.valueOf(idusu);
		setManejador();
		db = manejadorbd.getReadableDatabase();
		u = db.rawQuery(
				"select idr,idgfk,tipousuario from usuario where id=?;",
				argumento);
		String idgfk = "", tipousuario = "";
		if (u.moveToFirst()) {
			encontrado = true;
			idur = u.getInt(0);
			idgfk = u.getString(1);
			tipousuario = u.getString(2);
		}
		u.close();
		manejadorbd.cerrarBasedatos(db);

		// A user row is required; without it nothing is sent.
		if (encontrado) {
			// Obtenemos el estado del ticket del historico del
			// cuestionario
			Cursor historicoCuestionario;
			String[] args = { String.valueOf(idc), String.valueOf(idusu) };
			setManejador();
			db = manejadorbd.getReadableDatabase();
			historicoCuestionario = db
					.rawQuery(
							"select estadoFoto from historico where idc=? and idusuario=?;",
							args);
			String estadoFoto = "";
			if (historicoCuestionario.moveToFirst()) {
				estadoFoto = historicoCuestionario.getString(0);
			}
			historicoCuestionario.close();
			manejadorbd.cerrarBasedatos(db);

			setManejador();
			db = manejadorbd.getReadableDatabase();
			// "Desc" is sent when the package info cannot be read.
			String version = "Desc";
			try {
				PackageInfo info = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				version = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				lw.writeExceptionLog(tag, e);
			}
			Utilidades utilidades = new Utilidades();
			Cursor datosGPS;
			// -999 marks missing coordinates. The cuestionario element carries latitud, longitud
			// and precision only when tieneGPS is 1 and both coordinates were read.
			double latitud = -999, longitud = -999;

			String precis = "0", track = "", params = "";
			if (tieneGPS == 1) {
				argumentos = new String[1];
				argumentos[0] = Integer.toString(idc);
				datosGPS = db
						.rawQuery(
								"select latitud, longitud, precision, params, track from cuestionario where id=?;",
								argumentos);
				if (datosGPS.moveToFirst()) {
					latitud = datosGPS.getDouble(0);
					longitud = datosGPS.getDouble(1);
					precis = datosGPS.getString(2);
					params = datosGPS.getString(3);
					track = datosGPS.getString(4);
				}
				datosGPS.close();
			} else {
				argumentos = new String[1];
				argumentos[0] = Integer.toString(idc);
				datosGPS = db.rawQuery(
						"select params from cuestionario where id=?;",
						argumentos);
				if (datosGPS.moveToFirst()) {
					params = datosGPS.getString(0);
				}
				datosGPS.close();
			}

			String precision = precis;
			String provider = "GPS NO Activo";
			if (precis != null) {
				// precision holds "accuracy#provider": "12.5#gps" gives precision 12.5 and
				// provider gps. Without '#', the provider stays "GPS NO Activo", and it is sent
				// inside the dispositivo attribute.
				String[] essplit = precis.split("\\#");
				if (essplit.length > 0)
					precision = essplit[0];
				if (essplit.length > 1)
					provider = essplit[1];
			}
			params = params == null ? "" : params;

			String pvr = "";
			// estadoFoto adds a flag to the params: "Falta Ticket" gives isfoto=0, "Ticket OK"
			// gives isfoto=1, and anything else adds nothing.
			if (estadoFoto != null && estadoFoto.length() > 0) {
				if (estadoFoto.equalsIgnoreCase("Falta Ticket"))
					pvr = "isfoto=0;";
				else if (estadoFoto.equalsIgnoreCase("Ticket OK"))
					pvr = "isfoto=1;";
			}
			// Example: params "a=1;" with estadoFoto "Ticket OK" becomes "a=1;isfoto=1;". Any
			// params=' prefix and all quotes are removed, and the rest is URL-encoded into
			// params='a%3D1%3Bisfoto%3D1%3B'. Removing the quotes keeps the single-quoted
			// attribute intact.
			String parametros = params + pvr;
			try {
				parametros = parametros.replace("params='", "");
				parametros = parametros.replace("'", "");
				parametros = "params='" + URLEncoder.encode(parametros, "utf-8")
						+ "'";
			} catch (UnsupportedEncodingException e) {
				lw.writeExceptionLog(tag, e);
			}
			// dispositivo joins the device info, the id from generarIdUnico and the provider with
			// '#'.
			xmlinput.append("<upload p_id='" + idgfk + "' ider='" + ider
					+ "' idpubr='" + idpubr + "' idur='" + idur
					+ "' version='android" + version + "' tipousuario='"
					+ tipousuario + "' " + parametros + " dispositivo='"
					+ utilidades.getDeviceInfo() + "#"
					+ utilidades.generarIdUnico(this.getApplicationContext(), idgfk) + "#"
					+ provider + "'>");
			Cursor ini;
			String tini = "", tfin = "", idunico2 = "";
			argumentos = new String[1];
			argumentos[0] = Integer.toString(idc);
			ini = db.rawQuery(
					"select timestampini, timestampfin, idunico from cuestionario where id=?;",
					argumentos);
			if (ini.moveToFirst()) {
				tini = ini.getString(0);
				tfin = ini.getString(1);
				// idunico is emitted as a ready-made attribute, or as nothing when the
				// questionnaire row is missing.
				idunico2 = "idunico='" + ini.getString(2) + "'";
			}
			ini.close();
			// Marca temporal de subida
			long tt = (new Date()).getTime();

			// Consultamos el estado del historico
			Cursor historico;
			argumentos = new String[1];
			argumentos[0] = Integer.toString(idc);
			historico = db.rawQuery(
					"select estadoCompleto from historico where idc=?;",
					argumentos);
			String estadoCompleto = "";
			// historico.estadoCompleto maps to the estado attribute: 2 DESCARTADO, 0 ABIERTO, 3
			// ADICIONAL, 4 CUOTAFULL. 1, any other value, or no row gives CFIN.
			if (historico.moveToFirst())
				if (historico.getInt(0) == 2)
					estadoCompleto = "DESCARTADO";
				else if (historico.getInt(0) == 0)
					estadoCompleto = "ABIERTO";
				else if (historico.getInt(0) == 3)
					estadoCompleto = "ADICIONAL";
				else if (historico.getInt(0) == 4)// cuota lleno
					estadoCompleto = "CUOTAFULL";
				else
					estadoCompleto = "CFIN";
			else
				estadoCompleto = "CFIN";
			historico.close();

			if (tieneGPS == 1 && latitud != -999 && longitud != -999) {
				xmlinput.append("<cuestionario estado='" + estadoCompleto
						+ "' marcaini='" + tini + "' marcafin='" + tfin
						+ "' marcatemporal='" + tt + "' latitud='" + latitud
						+ "' longitud='" + longitud + "' precision='"
						+ precision + "' " + idunico2 + " track='" + track
						+ "'>");
			} else {
				xmlinput.append("<cuestionario estado='" + estadoCompleto
						+ "' marcaini='" + tini + "' marcafin='" + tfin
						+ "' marcatemporal='" + tt + "' " + idunico2
						+ " track='" + track + "'>");
			}

			// Answers are read in idcat order; argumentos still holds idc here.
			c = db.rawQuery(
					"select idcat,valor,fecha_inicio,fecha_contestada,tcontestacion,ttotal,tpromedio,vecescargada from cr where idc=? order by idcat;",
					argumentos);
			borrar.add(Integer.toString(idc));
			if (c.moveToFirst()) {
				String ddtipo = "";
				// recorremos el cursor hasta que no haya más registros
				do {
					int idcat = c.getInt(0);
					String value = c.getString(1);
					String inicio = c.getString(2);
					String fin = c.getString(3);
					float tcontestacion = c.getFloat(4);
					float ttotal = c.getFloat(5);
					float tpromedio = c.getFloat(6);
					int vecescargada = c.getInt(7);
					// A negative idcat marks an answer from an alternative catalog. Its value
					// holds "idbr#idpubi", and the question is looked up by pubpr=idpubi and
					// pubrr=idbr, while the emitted pubrr is -idcat. For example, idcat -15 with
					// value "9#40" queries pubpr 40 and pubrr 9 and emits pubrr 15.
					if (idcat < 0) {
						String[] valor = value.split("\\#");
						String idbr = valor[0];
						String idpubi = valor[1];
						argumentos = new String[2];
						argumentos[0] = idpubi;
						argumentos[1] = idbr;
						Cursor cursorpr;
						cursorpr = db
								.rawQuery(
										"select pubfr,pubbr,orden,ddtipoe,plantillapreg from catalogos where pubpr=? and pubrr=?;",
										argumentos);
						if (cursorpr.moveToFirst()) {
							// recorremos el cursor hasta que no haya más
							// registros
							do {
								int fr = cursorpr.getInt(0);
								int br = cursorpr.getInt(1);
								int pr = Integer.parseInt(idpubi);
								int rr = -idcat;
								int orden = cursorpr.getInt(2);
								int ddtipoe = cursorpr.getInt(3);
								String plantillapreg = cursorpr.getString(4);
								Log.d("SubirDatos", "fr" + fr + " br" + br
										+ " pr" + pr + " rr" + rr + " orden"
										+ orden + " ddtipoe" + ddtipoe);
								argumentos = new String[1];
								argumentos[0] = Integer.toString(ddtipoe);
								List<String> codddtipoe = manejadorbd
										.listaResultados(
												db,
												argumentos,
												"select cod from ddtipoe where id=?;");
								// ddtipo holds this question's input type code and is reset after
								// each written answer.
								if (codddtipoe.size() > 0)
									ddtipo = codddtipoe.get(0);
								// An answer is written when a non-10 type has a value, or when
								// type 10 uses template 2 (signature) or 4 (audio). Other type 10
								// rows are skipped in this branch.
								if ((ddtipoe != 10 && value != null)
										|| (ddtipoe == 10 && plantillapreg
												.equalsIgnoreCase("2"))
										|| (ddtipoe == 10 && plantillapreg
												.equalsIgnoreCase("4"))) {
									if (ddtipoe == 10
											&& plantillapreg
													.equalsIgnoreCase("2")) {// PreguntaFirma
										// Signature answers arrive as a PNG data URL. Stripping
										// the prefix leaves the base64 content for upload, while
										// valor carries a generated .jpg name.
										String ruta = value;
										String img64 = ruta.replace(
												"data:image/png;base64,", "");
										xmlinput.append("<respuesta pubfr='"
												+ fr + "' pubbr='" + br
												+ "' pubpr='" + pr + "' pubrr='"
												+ rr + "' orden='" + orden
												+ "' valor='" + ider + "_"
												+ idpubr + "_" + tt
												+ ".jpg' upload='" + img64
												+ "' fecha_inicio='" + inicio
												+ "' fecha_contestada='" + fin
												+ "' tcontestacion='"
												+ tcontestacion + "' ttotal='"
												+ ttotal + "' tpromedio='"
												+ tpromedio + "' vecescargada='"
												+ vecescargada + "'/>");

									} else if (ddtipoe != 10
											|| !plantillapreg
													.equalsIgnoreCase("2")) {
										// Without '|', choice, checkbox, groupbutton and
										// autocomplete answers are sent with an empty valor. Other
										// types send the value URL-encoded.
										if (!value.contains("|")) {
											value = !ddtipo
													.equalsIgnoreCase("choice")
													&& !ddtipo
															.equalsIgnoreCase("checkbox")
													&& !ddtipo
															.equalsIgnoreCase("groupbutton")
													&& !ddtipo
															.equalsIgnoreCase("autocomplete") ? value
													: "";// choice=""
											// A busqueda value is split on ';' and only the second
											// field is sent: "7;Madrid;x" sends "Madrid". The
											// value needs at least one ';'.
											if (ddtipo
													.equalsIgnoreCase("busqueda")) {
												Log.d(tag, pr + " " + rr
														+ " Busqueda valor:"
														+ value);
												String[] valores = value
														.split("\\;");
												value = valores[1];
											}
											if (ddtipoe == 10
													&& plantillapreg
															.equalsIgnoreCase("4")) {// preguntaaudio
												// For an audio answer stored under /files/audio/,
												// the file content goes into upload via
												// getStringFile and the generated .3gp name into
												// valor. Other audio values are sent as text.
												if (value
														.contains("/files/audio/")) {
													String ruta_audio = value
															.replace(
																	"file:/",
																	"");
													File fi = new File(
															ruta_audio);
													String const_audio = ider
															+ "_" + idpubr
															+ "_" + tt
															+ ".3gp";
													xmlinput.append("<respuesta pubfr='"
															+ fr
															+ "' pubbr='"
															+ br
															+ "' pubpr='"
															+ pr
															+ "' pubrr='"
															+ rr
															+ "' orden='"
															+ orden
															+ "' valor='"
															+ const_audio
															+ "' upload='"
															+ utilidades
																	.getStringFile(fi)
															+ "' fecha_inicio='"
															+ inicio
															+ "' fecha_contestada='"
															+ fin
															+ "' tcontestacion='"
															+ tcontestacion
															+ "' ttotal='"
															+ ttotal
															+ "' tpromedio='"
															+ tpromedio
															+ "' vecescargada='"
															+ vecescargada
															+ "' ruta='"
															+ value
															+ "'/>");
													value = ruta_audio;
												} else {
													try {
														value = URLEncoder
																.encode(value,
																		"utf-8");
													} catch (UnsupportedEncodingException e) {
														lw.writeExceptionLog(
																tag, e);
													}
													xmlinput.append("<respuesta pubfr='"
															+ fr
															+ "' pubbr='"
															+ br
															+ "' pubpr='"
															+ pr
															+ "' pubrr='"
															+ rr
															+ "' orden='"
															+ orden
															+ "' valor='"
															+ value
															+ "' upload='' fecha_inicio='"
															+ inicio
															+ "' fecha_contestada='"
															+ fin
															+ "' tcontestacion='"
															+ tcontestacion
															+ "' ttotal='"
															+ ttotal
															+ "' tpromedio='"
															+ tpromedio
															+ "' vecescargada='"
															+ vecescargada
															+ "'/>");
												}
											} else {
												try {
													value = URLEncoder
															.encode(value,
																	"utf-8");
												} catch (UnsupportedEncodingException e) {
													lw.writeExceptionLog(
															tag, e);
												}
												xmlinput.append("<respuesta pubfr='"
														+ fr
														+ "' pubbr='"
														+ br
														+ "' pubpr='"
														+ pr
														+ "' pubrr='"
														+ rr
														+ "' orden='"
														+ orden
														+ "' valor='"
														+ value
														+ "' upload='' fecha_inicio='"
														+ inicio
														+ "' fecha_contestada='"
														+ fin
														+ "' tcontestacion='"
														+ tcontestacion
														+ "' ttotal='"
														+ ttotal
														+ "' tpromedio='"
														+ tpromedio
														+ "' vecescargada='"
														+ vecescargada
														+ "'/>");

											}
										} else if (ddtipo.equalsIgnoreCase("matriz")) {
											try {
												value = URLEncoder.encode(
														value, "utf-8");
											} catch (UnsupportedEncodingException e) {
												lw.writeExceptionLog(tag, e);
											}
											xmlinput.append("<respuesta pubfr='"
													+ fr
													+ "' pubbr='"
													+ br
													+ "' pubpr='"
													+ pr
													+ "' pubrr='"
													+ rr
													+ "' orden='"
													+ orden
													+ "' valor='"
													+ value
													+ "' upload='' fecha_inicio='"
													+ inicio
													+ "' fecha_contestada='"
													+ fin
													+ "' tcontestacion='"
													+ tcontestacion
													+ "' ttotal='"
													+ ttotal
													+ "' tpromedio='"
													+ tpromedio
													+ "' vecescargada='"
													+ vecescargada + "'/>");
										} else {
											// Other '|' values send only the part after the first
											// '|'. A single trailing ';' is dropped first, so
											// "3|Azul;" becomes "Azul". A value with nothing after
											// '|', such as "3|", gives an empty valor.
											String[] finval = value.split("\\|");
											if (finval.length > 1) {
												// Se quita el ';' final
												if (finval[1].contains(";")
														&& finval[1].indexOf(";") == finval[1]
																.length() - 1)
													finval[1] = finval[1].replace(";", "");
												try {
													finval[1] = URLEncoder
															.encode(finval[1],
																	"utf-8");
												} catch (UnsupportedEncodingException e) {
													lw.writeExceptionLog(tag, e);
												}
												xmlinput.append("<respuesta pubfr='"
														+ fr
														+ "' pubbr='"
														+ br
														+ "' pubpr='"
														+ pr
														+ "' pubrr='"
														+ rr
														+ "' orden='"
														+ orden
														+ "' valor='"
														+ finval[1]
														+ "' upload='' fecha_inicio='"
														+ inicio
														+ "' fecha_contestada='"
														+ fin
														+ "' tcontestacion='"
														+ tcontestacion
														+ "' ttotal='"
														+ ttotal
														+ "' tpromedio='"
														+ tpromedio
														+ "' vecescargada='"
														+ vecescargada + "'/>");
											} else {
												xmlinput.append("<respuesta pubfr='"
														+ fr
														+ "' pubbr='"
														+ br
														+ "' pubpr='"
														+ pr
														+ "' pubrr='"
														+ rr
														+ "' orden='"
														+ orden
														+ "' valor='"
														+ ""
														+ "' upload='' fecha_inicio='"
														+ inicio
														+ "' fecha_contestada='"
														+ fin
														+ "' tcontestacion='"
														+ tcontestacion
														+ "' ttotal='"
														+ ttotal
														+ "' tpromedio='"
														+ tpromedio
														+ "' vecescargada='"
														+ vecescargada + "'/>");
											}
										}
									}
									ddtipo = "";
								}

							} while (cursorpr.moveToNext());
						}
						cursorpr.close();
					} else {// no hay que buscar catalogos alternativos
						// A positive idcat is the catalog row id, and rows with pubrr -1 are
						// excluded. Below, the pubrr -1 row of the same pubpr supplies the type
						// code ddtipo.
						argumentos = new String[1];
						argumentos[0] = Integer.toString(idcat);
						Cursor cursorpr = db
								.rawQuery(
										"select pubfr,pubbr,pubpr,pubrr,orden,ddtipoe,plantillapreg from catalogos where id=? and pubrr<>-1;",
										argumentos);
						if (cursorpr.moveToFirst()) {
							// valor is shared by all catalog rows of this idcat. It is rewritten
							// as each answer is written: to the file path, to "", or to its
							// encoded form.
							String valor = value;
							// recorremos el cursor hasta que no haya más
							// registros
							do {
								int fr = cursorpr.getInt(0);
								int br = cursorpr.getInt(1);
								int pr = cursorpr.getInt(2);
								int rr = cursorpr.getInt(3);
								int orden = cursorpr.getInt(4);
								int ddtipoe = cursorpr.getInt(5);
								String plantillapreg = cursorpr.getString(6);
								Log.d("SubirDatos", "fr" + fr + " br" + br
										+ " pr" + pr + " rr" + rr + " orden"
										+ orden + " ddtipoe" + ddtipoe);
								String[] argumentos_pr = new String[1];
								argumentos_pr[0] = Integer.toString(pr);
								List<String> codddtipoe2 = manejadorbd
										.listaResultados(
												db,
												argumentos_pr,
												"select ddtipoe from catalogos where pubpr=? and pubrr=-1;");
								if (codddtipoe2.size() > 0) {
									String[] argumentos_ddtipo = {
											codddtipoe2.get(0)
													.toString() };
									List<String> codddtipoe2_2 = manejadorbd
											.listaResultados(
													db,
													argumentos_ddtipo,
													"select cod from ddtipoe where id=?;");
									if (codddtipoe2_2.size() > 0)
										ddtipo = codddtipoe2_2.get(0)
												.toString();
								}
								// Type 10 with a template other than 2 or 4 is a photo. The file
								// is downsampled by obtenerEscala, recompressed as JPEG at quality
								// 70, and base64-encoded into upload. It is sent with the EXIF
								// date and coordinates and the file's modification time.
								if (ddtipoe == 10 && valor != null
										&& !plantillapreg.equalsIgnoreCase("2")
										&& !plantillapreg.equalsIgnoreCase("4")) {// Imagen
									if (valor.length() > 0) {
										String ruta = valor.replace("file:/",
												"");
										Log.d(tag, "rutaFoto:" + ruta);
										File f = new File(ruta);
										long tamaFoto = f.length();
										// lastModified is formatted with the EXIF pattern
										// "yyyy:MM:dd HH:mm:ss", so both dates share one format.
										long lastModif = f.lastModified();
										String const_rutas = ider + "_" + idpubr + "_"
												+ tt + ".jpg";
										ByteArrayOutputStream stream = new ByteArrayOutputStream();

										BitmapFactory.Options options = new BitmapFactory.Options();
										int s = obtenerEscala(tamaFoto);
										if (s > 1) {
											options.inSampleSize = s;
										}
										Bitmap bmImg = null;
										try {
											bmImg = BitmapFactory.decodeFile(
													ruta, options);
										} catch (Exception e) {
											lw.writeExceptionLog(tag, e);
											// A decode exception aborts the whole upload with
											// false.
											return false;
										}
										// A null bitmap, such as from a missing or unreadable
										// file, still sends the answer, with an empty valor and
										// upload.
										if (bmImg != null) {
											bmImg.compress(
													Bitmap.CompressFormat.JPEG,
													70, stream);
											// recycle frees the pixels once the JPEG bytes are in
											// the stream. System.gc below is a hint issued after
											// each image.
											bmImg.recycle();
											byte[] byte_arr = stream
													.toByteArray();
											try {
												stream.close();
											} catch (IOException e) {
												lw.writeExceptionLog(tag, e);
											}
											String img64 = Base64
													.encodeToString(byte_arr,
															Base64.DEFAULT);
											Camara camara = new Camara(this);
											ExifInterface exif = camara
													.getExif(ruta);
											String dateT = exif
													.getAttribute("DateTime");
											// From API 24 on, the original capture time is
											// preferred, then the digitized time, then DateTime.
											if (Build.VERSION.SDK_INT >= 24) {
												dateT = exif
														.getAttribute("DateTimeOriginal");
												if (dateT == null
														|| dateT.length() == 0) {
													dateT = exif
															.getAttribute("DateTimeDigitized");
													if (dateT == null
															|| dateT.length() == 0)
														dateT = exif
																.getAttribute("DateTime");
												}
											}
											SimpleDateFormat df = new SimpleDateFormat(
													"yyyy:MM:dd HH:mm:ss");
											String fmLastModif = df
													.format(lastModif);
											String lat = "";
											String lng = "";
											float[] latLongArray = new float[2];
											boolean b = exif
													.getLatLong(latLongArray);

											// getLatLong returns false when there are no GPS tags,
											// leaving latitud and longitud empty.
											if (b) {
												lat = Float
														.toString(latLongArray[0]);
												lng = Float
														.toString(latLongArray[1]);
											}

											xmlinput.append("<respuesta pubfr='"
													+ fr
													+ "' pubbr='"
													+ br
													+ "' pubpr='"
													+ pr
													+ "' pubrr='"
													+ rr
													+ "' orden='"
													+ orden
													+ "' valor=\""
													+ const_rutas
													+ "\" upload='"
													+ img64
													+ "' fecha_inicio='"
													+ inicio
													+ "' fecha_contestada='"
													+ fin
													+ "' tcontestacion='"
													+ tcontestacion
													+ "' ttotal='"
													+ ttotal
													+ "' tpromedio='"
													+ tpromedio
													+ "' vecescargada='"
													+ vecescargada
													+ "' fecha_foto='"
													+ dateT
													+ "' fecha_foto_modif='"
													+ fmLastModif
													+ "' ruta='"
													+ valor
													+ "' latitud='"
													+ lat
													+ "' longitud='"
													+ lng
													+ "'/>");
											valor = ruta;
											System.gc();
										} else {
											xmlinput.append("<respuesta pubfr='"
													+ fr
													+ "' pubbr='"
													+ br
													+ "' pubpr='"
													+ pr
													+ "' pubrr='"
													+ rr
													+ "' orden='"
													+ orden
													+ "' valor=\""
													+ ""
													+ "\" upload=''  fecha_inicio='"
													+ inicio
													+ "' fecha_contestada='"
													+ fin
													+ "' tcontestacion='"
													+ tcontestacion
													+ "' ttotal='"
													+ ttotal
													+ "' tpromedio='"
													+ tpromedio
													+ "' vecescargada='"
													+ vecescargada + "'/>");
											valor = "";
											System.gc();
										}
									} else {
										xmlinput.append("<respuesta pubfr='"
												+ fr + "' pubbr='" + br
												+ "' pubpr='" + pr + "' pubrr='"
												+ rr + "' orden='" + orden
												+ "' valor='" + "' upload='' fecha_inicio='"
												+ inicio + "' fecha_contestada='"
												+ fin + "' tcontestacion='"
												+ tcontestacion + "' ttotal='"
												+ ttotal + "' tpromedio='"
												+ tpromedio + "' vecescargada='"
												+ vecescargada + "'/>");
										valor = "";
									}
								} else if (valor == null) {
									ddtipo = "";
								} else if (ddtipoe == 10
										&& plantillapreg
												.equalsIgnoreCase("2")) {// Pad de firma
									String ruta = valor;
									String img64 = ruta.replace(
											"data:image/png;base64,", "");
									xmlinput.append("<respuesta pubfr='" + fr
											+ "' pubbr='" + br + "' pubpr='"
											+ pr + "' pubrr='" + rr
											+ "' orden='" + orden + "' valor='"
											+ ider + "_" + idpubr + "_" + tt
											+ ".jpg' upload='" + img64
											+ "' fecha_inicio='" + inicio
											+ "' fecha_contestada='" + fin
											+ "' tcontestacion='" + tcontestacion
											+ "' ttotal='" + ttotal
											+ "' tpromedio='" + tpromedio
											+ "' vecescargada='" + vecescargada
											+ "'/>");
									ddtipo = "";

								} else {
									// Same value rules as for alternative catalogs, except that
									// matriz values with '|' get no special case and no trailing
									// ';' is removed after '|'.
									if (!valor.contains("|")) {
										valor = ddtipo.equalsIgnoreCase("choice")
												|| ddtipo
														.equalsIgnoreCase("checkbox")
												|| ddtipo
														.equalsIgnoreCase("groupbutton")
												|| ddtipo
														.equalsIgnoreCase("autocomplete") ? ""
												: valor;// choice=""
										if (ddtipo
												.equalsIgnoreCase("busqueda")) {
											Log.d(tag, pr + " " + rr
													+ " Busqueda valor:" + valor);
											String[] valores = valor
													.split("\\;");
											valor = valores[1];
										}
										if (ddtipoe == 10
												&& plantillapreg
														.equalsIgnoreCase("4")) {// preguntaaudio
											if (valor.contains("/files/audio/")) {
												String ruta_audio = valor
														.replace("file:/", "");
												File fi = new File(ruta_audio);
												String const_audio = ider + "_"
														+ idpubr + "_" + tt
														+ ".3gp";
												xmlinput.append("<respuesta pubfr='"
														+ fr
														+ "' pubbr='"
														+ br
														+ "' pubpr='"
														+ pr
														+ "' pubrr='"
														+ rr
														+ "' orden='"
														+ orden
														+ "' valor='"
														+ const_audio
														+ "' upload='"
														+ utilidades
																.getStringFile(fi)
														+ "' fecha_inicio='"
														+ inicio
														+ "' fecha_contestada='"
														+ fin
														+ "' tcontestacion='"
														+ tcontestacion
														+ "' ttotal='"
														+ ttotal
														+ "' tpromedio='"
														+ tpromedio
														+ "' vecescargada='"
														+ vecescargada
														+ "' ruta='" + valor
														+ "'/>");
												valor = ruta_audio;
											} else {
												try {
													valor = URLEncoder.encode(
															valor, "utf-8");
												} catch (UnsupportedEncodingException e) {
													lw.writeExceptionLog(tag, e);
												}
												xmlinput.append("<respuesta pubfr='"
														+ fr
														+ "' pubbr='"
														+ br
														+ "' pubpr='"
														+ pr
														+ "' pubrr='"
														+ rr
														+ "' orden='"
														+ orden
														+ "' valor='"
														+ valor
														+ "' upload='' fecha_inicio='"
														+ inicio
														+ "' fecha_contestada='"
														+ fin
														+ "' tcontestacion='"
														+ tcontestacion
														+ "' ttotal='"
														+ ttotal
														+ "' tpromedio='"
														+ tpromedio
														+ "' vecescargada='"
														+ vecescargada + "'/>");
											}
										} else {
											try {
												valor = URLEncoder.encode(valor,
														"utf-8");
											} catch (UnsupportedEncodingException e) {
												lw.writeExceptionLog(tag, e);
											}
											xmlinput.append("<respuesta pubfr='"
													+ fr
													+ "' pubbr='"
													+ br
													+ "' pubpr='"
													+ pr
													+ "' pubrr='"
													+ rr
													+ "' orden='"
													+ orden
													+ "' valor='"
													+ valor
													+ "' upload='' fecha_inicio='"
													+ inicio
													+ "' fecha_contestada='"
													+ fin
													+ "' tcontestacion='"
													+ tcontestacion
													+ "' ttotal='"
													+ ttotal
													+ "' tpromedio='"
													+ tpromedio
													+ "' vecescargada='"
													+ vecescargada + "'/>");

										}
									} else {
										String[] finval = valor.split("\\|");
										if (finval.length > 1) {
											try {
												finval[1] = URLEncoder.encode(
														finval[1], "utf-8");
											} catch (UnsupportedEncodingException e) {
												lw.writeExceptionLog(tag, e);
											}
											xmlinput.append("<respuesta pubfr='"
													+ fr
													+ "' pubbr='"
													+ br
													+ "' pubpr='"
													+ pr
													+ "' pubrr='"
													+ rr
													+ "' orden='"
													+ orden
													+ "' valor='"
													+ finval[1]
													+ "' upload='' fecha_inicio='"
													+ inicio
													+ "' fecha_contestada='"
													+ fin
													+ "' tcontestacion='"
													+ tcontestacion
													+ "' ttotal='"
													+ ttotal
													+ "' tpromedio='"
													+ tpromedio
													+ "' vecescargada='"
													+ vecescargada + "'/>");
										} else {
											xmlinput.append("<respuesta pubfr='"
													+ fr
													+ "' pubbr='"
													+ br
													+ "' pubpr='"
													+ pr
													+ "' pubrr='"
													+ rr
													+ "' orden='"
													+ orden
													+ "' valor='"
													+ ""
													+ "' upload='' fecha_inicio='"
													+ inicio
													+ "' fecha_contestada='"
													+ fin
													+ "' tcontestacion='"
													+ tcontestacion
													+ "' ttotal='"
													+ ttotal
													+ "' tpromedio='"
													+ tpromedio
													+ "' vecescargada='"
													+ vecescargada + "'/>");
										}
									}
									ddtipo = "";
								}
							} while (cursorpr.moveToNext());
						}
						cursorpr.close();
					}
				} while (c.moveToNext());
			}
			c.close();
			// The closing tags are appended, and the db is closed before the network call.
			xmlinput.append("</cuestionario>");
			manejadorbd.cerrarBasedatos(db);

			xmlinput.append("</upload>");
			boolean continuar = false;
			Pasarela pasarela = new Pasarela(this);
			BufferedReader br1 = null;
			try {
				InputStream inStrm;
				inStrm = pasarela.upload(xmlinput, uriServidor);
				if (inStrm != null) {
					br1 = new BufferedReader(
							new InputStreamReader(inStrm));
					// Only the first reply line matters. For a reply such as "OK|123", the second
					// field "123" goes to updateHistorico for this questionnaire and its owner.
					String st = br1.readLine();
					br1.close();
					pasarela.desconectar();
					lw.writeStringLog(tag, "Resultado=" + st);
					if (st != null && !st.equalsIgnoreCase("false")) {
						String[] valores = st.split("\\|");
						setManejador();
						db = manejadorbd.getReadableDatabase();
						// The owner id comes from DevuelveusuarioCuestionario, not from idusu.
						Integer us = manejadorbd.DevuelveusuarioCuestionario(
								db, idc);
						manejadorbd.cerrarBasedatos(db);
						setManejador();
						db = manejadorbd.getWritableDatabase();
						// A reply without '|' still returns true but leaves the historico
						// unchanged.
						if (valores.length > 1) {
							manejadorbd.updateHistorico(db, idc, us,
									valores[1]);
						}
						manejadorbd.cerrarBasedatos(db);
						continuar = true;
					}

				} else {
					continuar = false;
				}
			} catch (IOException e) {
				// On an I/O failure the reader and connection are closed and false is returned.
				lw.writeExceptionLog(tag, e);
				try {
					if (br1 != null)
						br1.close();
					pasarela.desconectar();
				} catch (IOException e1) {
					lw.writeExceptionLog(tag, e1);
				}
				manejadorbd.cerrarBasedatos(db);
				continuar = false;
			}
			if (continuar) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Obtiene cuanto se debe escalar una imagen para reducir el tamaño a
	 * determinados Kb
	 * 
	 * @param tama
	 *            tamaño de la imagen original
	 */
	protected int obtenerEscala(long tama) {
		// The target size is 250000 bytes. Larger files get (size / 250000) + 1, so 1,000,000
		// bytes gives 4 + 1 = 5, and files of 3,250,000 bytes or more get 12. Files at or below
		// the target get 1, which SubirDatos leaves unset.
		long tamfinal = 250000;
		if (tama > tamfinal) {
			int dif = (int) (tama / tamfinal);
			if (dif > 12)
				return 12;
			else
				return dif + 1;
		} else
			return 1;
	}

	/**
	 * Uploads all pending questionnaires through GestionCuestionarios while a non-cancelable
	 * dialog shows progress. The dialog is built when the task object is created, so the task must
	 * be created on the UI thread. The background step posts text and button changes through
	 * runOnUiThread, and closing the dialog calls onStart on the activity.
	 */
	public class SubirHistoricosAsync extends AsyncTask<Void, Void, Void> {
		private AlertDialog alert = new AlertDialog.Builder(MenuDep.this).create();
		private View v;
		private TextView text;
		private ProgressBar pb;

		@Override
		protected void onPreExecute() {
			v = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
			alert.setView(v);
			alert.setInverseBackgroundForced(true);
			alert.setIcon(R.drawable.icon);
			alert.setTitle(R.string.app_name);
			alert.setCancelable(false);
			text = (TextView) v.findViewById(R.id.TextView01);
			text.setText(R.string.lab_subiendo_cuests);
			pb = (ProgressBar) v.findViewById(R.id.progressBar1);
			pb.setVisibility(View.VISIBLE);
			alert.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Utilidades utils = new Utilidades();
			// Without network nothing is uploaded: the dialog shows the not-transmitted message
			// while the progress bar stays visible.
			if (utils.isNetworkAvailable(getApplicationContext())) {
				setManejador();
				// GestionCuestionarios receives the new helper and the current value of the db
				// field.
				GestionCuestionarios gc = new GestionCuestionarios(
						getApplicationContext(), manejadorbd, db, uriServidor);
				gc.subida();
				String toastLabel = getResources().getString(
						R.string.cuests_subidos);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pb.setVisibility(View.GONE);
						text.setText(toastLabel);
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						text.setText(getText(R.string.valoracion_no_transmitida));
					}
				});

			}
			// The finish button is wired in both cases. Its click is the only way to close the
			// dialog, since the dialog is not cancelable.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Button alert_button = (Button) v.findViewById(R.id.Button01);
					alert_button.setText(getText(R.string.btn_finalizar));
					alert_button
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									alert.dismiss();
									onStart();
								}
							});
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Renders the flattened row list. Rows are told apart by id: -1 is a publication header,
	 * clickable only for tipo 20 publications. -3 is a block header with no action. Any other id
	 * is a questionnaire or placeholder with state texts, icons, and a click that continues it or
	 * opens dependent publications. Each row is matched to its publication in encs by idpub; rows
	 * without a match are returned blank.
	 */
	public class FormCuestListViewAdapter extends
			ArrayAdapter<EntradaHistorico> {
		private Context context;
		private Activity act;
		private List<EntradaHistorico> items;
		private List<Encuesta> encs;
		private int idUsr;
		private String uriServidor;
		private final String tag = FormCuestListViewAdapter.class.getName();

		public FormCuestListViewAdapter(Context context, Activity act,
				int textViewResourceId, List<EntradaHistorico> objects,
				List<Encuesta> objEncs, int idUsr, String uriServidor) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.act = act;
			this.items = objects;
			this.encs = objEncs;
			this.idUsr = idUsr;
			this.uriServidor = uriServidor;
			Log.d(tag, "Items " + items.size());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A fresh view is inflated for every position.
			View v = inflater.inflate(R.layout.row_form_cuest, parent, false);
			final EntradaHistorico eh = items.get(position);
			if (eh != null) {
				TextView tv_label_princ = (TextView) v
						.findViewById(R.id.tv_label_princ);
				TextView tv_label_sec1 = (TextView) v
						.findViewById(R.id.tv_label_sec1);
				TextView tv_label_sec2 = (TextView) v
						.findViewById(R.id.tv_label_sec2);
				TextView tv_label_sec3 = (TextView) v
						.findViewById(R.id.tv_label_sec3);
				TextView tv_label_sec4 = (TextView) v
						.findViewById(R.id.tv_label_sec4);
				TextView tv_label_sec5 = (TextView) v
						.findViewById(R.id.tv_label_sec5);
				TextView tvfecha = (TextView) v
						.findViewById(R.id.tv_formcuest_fecha);
				TextView tv_estado = (TextView) v
						.findViewById(R.id.tv_formcuest_estado);
				TextView tv_estado_envio = (TextView) v
						.findViewById(R.id.tv_formcuest_estado_envio);
				ImageView img_formcuest_upload = (ImageView) v
						.findViewById(R.id.img_formcuest_upload);
				ImageView img_formcuest_edit = (ImageView) v
						.findViewById(R.id.img_formcuest_edit);
				ImageView img_formcuest_look = (ImageView) v
						.findViewById(R.id.img_formcuest_look);
				ImageView img_go_to_enc = (ImageView) v
						.findViewById(R.id.img_go_to_enc);
				// The position suffix is the row's index in the whole list, headers of every
				// publication included: the first row under a single header shows "Name 1".
				if (eh.getIterator() == 0)
					tv_label_princ.setText(eh.getNombre());
				else if (eh.getId() == -1 || eh.getId() == -3)
					tv_label_princ.setText(eh.getNombre());
				else
					tv_label_princ.setText(eh.getNombre() + " " + position);

				Encuesta encEncontrada = null;
				// Linear search by id; the first publication with a matching id wins.
				for (int i = 0; i < encs.size(); i++) {
					if (eh.getIdpub() == encs.get(i).getId()) {
						encEncontrada = encs.get(i);
						break;
					}

				}
				if (encEncontrada != null) {
					final Encuesta enc = encEncontrada;
					// For a tipo 20 publication, a header click starts a new questionnaire in
					// Flujo. It also records the publication in ultIdEnc, goToEnc and encGoTo, so
					// setOnResumeActions can act on return.
					if (eh.getId() == -1) {
						v.setBackgroundColor(getResources().getColor(R.color.blue_mat1));
						tv_label_sec1.setVisibility(View.GONE);
						tv_label_sec2.setVisibility(View.GONE);
						tv_label_sec3.setVisibility(View.GONE);
						tv_label_sec4.setVisibility(View.GONE);
						tv_label_sec5.setVisibility(View.GONE);
						tvfecha.setVisibility(View.GONE);
						tv_estado.setVisibility(View.GONE);
						tv_estado_envio.setVisibility(View.GONE);
						img_formcuest_upload.setVisibility(View.GONE);
						img_formcuest_edit.setVisibility(View.GONE);
						img_formcuest_look.setVisibility(View.GONE);
						if (enc.getTipo() == 20) {
							img_go_to_enc.setVisibility(View.VISIBLE);
							v.setOnClickListener(new View.OnClickListener() {
								Encuesta enc_aux;

								// setEnc hands the publication to the anonymous listener and
								// returns the listener, so it can be passed to setOnClickListener
								// in one expression.
								public View.OnClickListener setEnc(Encuesta enc) {
									enc_aux = enc;
									return this;
								}

								public void onClick(View v) {
									ultIdEnc = enc_aux.getId();
									goToEnc = true;
									encGoTo = enc_aux;
									Intent f = new Intent(context, Flujo.class);
									f.putExtra("ider",
											Integer.toString(enc_aux.getIder()));
									f.putExtra("idpuber", Integer.toString(enc_aux
											.getIdpuber()));
									f.putExtra("id", enc_aux.getId());
									f.putExtra("idusu", Integer.toString(idUsr));
									f.putExtra("uriServidor", uriServidor);
									f.putExtra("busqueda", "-1");
									f.putExtra("contestada", 0);
									f.putExtra("completo", "0");
									f.putExtra("calendar", 0);
									HashMap<String, String> hm = eh.getParams();
									// Params are serialized as "key=value;" pairs followed by
									// idunico, idbloque and the list position, e.g.
									// "cond=1;idunico=ab;idbloque=7;posicion=4;". Flujo receives
									// them as the "params" extra. The order of the HashMap part is
									// not fixed.
									String paramsbloque = "";
									if (hm != null) {
										for (Map.Entry<String, String> entrada : eh
												.getParams().entrySet()) {
											paramsbloque += entrada.getKey()
													+ "=" + entrada.getValue()
													+ ";";

										}
									}
									if (idunico != null)
										paramsbloque += "idunico=" + idunico
												+ ";";
									if (eh.getIdBloque() != null) {
										paramsbloque += "idbloque="
												+ eh.getIdBloque() + ";";

									}
									paramsbloque += "posicion=" + position + ";";
									Log.d(tag,
											"Params eh " + eh.getParams().toString());
									if (paramsbloque.length() > 0)
										f.putExtra("params", paramsbloque);

									context.startActivity(f);

								}
							}.setEnc(enc));
						} else {
							img_go_to_enc.setVisibility(View.GONE);
						}

						return v;
					} else {
						if (eh.getId() == -3) {
							v.setBackgroundColor(getResources().getColor(R.color.blue_mat1));
							tv_label_sec1.setVisibility(View.GONE);
							tv_label_sec2.setVisibility(View.GONE);
							tv_label_sec3.setVisibility(View.GONE);
							tv_label_sec4.setVisibility(View.GONE);
							tv_label_sec5.setVisibility(View.GONE);
							tvfecha.setVisibility(View.GONE);
							tv_estado.setVisibility(View.GONE);
							tv_estado_envio.setVisibility(View.GONE);
							img_formcuest_upload.setVisibility(View.GONE);
							img_formcuest_edit.setVisibility(View.GONE);
							img_formcuest_look.setVisibility(View.GONE);
							img_go_to_enc.setVisibility(View.GONE);
							return v;
						} else {
							// Data row. The state texts are the localized strings set when the
							// rows were built, so the comparisons below must use the same
							// resources.
							tv_estado.setText(eh.getEstadoCompleto());
							tv_estado_envio.setText(eh.getEstadoEnvio());
							img_go_to_enc.setVisibility(View.INVISIBLE);
							tvfecha.setText(eh.getTimestamp());
							// A missing secondary label leaves its line invisible but still taking
							// space.
							if (eh.getLabel_sec1() != null)
								tv_label_sec1.setText(eh.getLabel_sec1());
							else
								tv_label_sec1.setVisibility(View.INVISIBLE);
							if (eh.getLabel_sec2() != null)
								tv_label_sec2.setText(eh.getLabel_sec2());
							else
								tv_label_sec2.setVisibility(View.INVISIBLE);
							if (eh.getLabel_sec3() != null)
								tv_label_sec3.setText(eh.getLabel_sec3());
							else
								tv_label_sec3.setVisibility(View.INVISIBLE);
							if (eh.getLabel_sec4() != null)
								tv_label_sec4.setText(eh.getLabel_sec4());
							else
								tv_label_sec4.setVisibility(View.INVISIBLE);
							if (eh.getLabel_sec5() != null)
								tv_label_sec5.setText(eh.getLabel_sec5());
							else
								tv_label_sec5.setVisibility(View.INVISIBLE);

							if (eh.getEstadoCompleto().equalsIgnoreCase(
									context.getText(R.string.estado_incompleto)
											.toString()))
								v.setBackgroundColor(getResources().getColor(
										R.color.red_soft));
							// idc -1 marks a placeholder without a saved questionnaire, so it gets
							// no upload and no view icon.
							if (eh.getIdc() == -1) {
								img_formcuest_upload.setVisibility(View.GONE);
								img_formcuest_look.setVisibility(View.GONE);
							} else {
								if (img_formcuest_upload != null) {
									// The upload icon shows only for rows not yet sent whose state
									// is complete, discarded or incomplete. Incomplete ones ask
									// for confirmation before uploading.
									if ((eh.getEstadoEnvio().equalsIgnoreCase(context
											.getText(R.string.estado_no_enviado)
											.toString()) && eh
											.getEstadoCompleto()
											.equalsIgnoreCase(
													context.getText(
															R.string.estado_completo)
															.toString()))
											|| (eh.getEstadoEnvio()
													.equalsIgnoreCase(
															context.getText(
																	R.string.estado_no_enviado)
																	.toString()) && eh
													.getEstadoCompleto()
													.equalsIgnoreCase(
															context.getText(
																	R.string.estado_descartado)
																	.toString()))
											|| (eh.getEstadoEnvio()
													.equalsIgnoreCase(
															context.getText(
																	R.string.estado_no_enviado)
																	.toString()) && eh
													.getEstadoCompleto()
													.equalsIgnoreCase(
															context.getText(
																	R.string.estado_incompleto)
																	.toString()))) {
										img_formcuest_upload
												.setVisibility(View.VISIBLE);
										if (eh.getEstadoEnvio()
												.equalsIgnoreCase(
														context.getText(
																R.string.estado_no_enviado)
																.toString())
												&& eh.getEstadoCompleto()
														.equalsIgnoreCase(
																context.getText(
																		R.string.estado_incompleto)
																		.toString())) {
											img_formcuest_upload
													.setOnClickListener(new View.OnClickListener() {
														public void onClick(
																View v) {
															View popup = act.getLayoutInflater()
																	.inflate(
																			R.layout.popuptxtencuesta,
																			null);
															final AlertDialog alert = new AlertDialog.Builder(
																	act)
																	.create();
															alert.setView(popup);
															alert.setInverseBackgroundForced(true);
															alert.setIcon(R.drawable.icon);
															alert.setTitle(R.string.app_name);
															alert.setCancelable(false);
															final Button siButton = (Button) popup
																	.findViewById(R.id.Button01);
															siButton.setText(context
																	.getText(R.string.btn_si));
															siButton.setOnClickListener(new View.OnClickListener() {
																public void onClick(
																		View v) {
																	SubirHistoricoAsync shas = new SubirHistoricoAsync();
																	// The confirmation dialog is dismissed right after
																	// the task starts, and the task shows its own
																	// progress dialog.
																	shas.execute(eh);

																	alert.dismiss();
																}
															});
															Button noButton = (Button) popup
																	.findViewById(R.id.Button02);
															noButton.setText(context
																	.getText(R.string.btn_no));
															noButton.setOnClickListener(new View.OnClickListener() {
																public void onClick(
																		View v) {
																	alert.dismiss();
																}
															});
															noButton.setVisibility(View.VISIBLE);
															TextView txt = (TextView) popup
																	.findViewById(R.id.TextView01);
															txt.setText(R.string.lab_subir_incompleta);
															final ProgressBar pb = (ProgressBar) popup
																	.findViewById(R.id.progressBar1);
															pb.setVisibility(View.GONE);

															alert.show();

														}
													});
										} else {
											img_formcuest_upload
													.setOnClickListener(new View.OnClickListener() {
														public void onClick(
																View v) {
															SubirHistoricoAsync shas = new SubirHistoricoAsync();
															shas.execute(eh);

														}
													});
										}

									} else {
										img_formcuest_upload
												.setVisibility(View.GONE);
									}
								}
								// Complete rows hide the edit icon.
								if (eh.getEstadoCompleto()
										.equalsIgnoreCase(context.getText(
												R.string.estado_completo)
												.toString()))
									img_formcuest_edit.setVisibility(View.GONE);
							}

							v.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Clicking a complete row opens the active publications that
									// declare "depende=<ider>;" in a new MenuDep (tipo 21),
									// filtered by this row's idunico; nothing happens if there are
									// none. Discarded rows do nothing on click. Any other row
									// reopens its questionnaire in Flujo.
									if (eh.getEstadoCompleto().equalsIgnoreCase(
											context.getText(
													R.string.estado_completo)
													.toString())) {
										setManejador();
										db = manejadorbd.getReadableDatabase();
										AccesoBD acc = new AccesoBD();
										List<Integer> encs = acc
												.listarEnteros(
														db,
														null,
														"select id from publicacion where activa = 1 and params like '%depende="
																+ enc.getIder()
																+ ";%'");
										if (encs.size() > 0) {
											Intent i = new Intent(context,
													MenuDep.class);
											i.putExtra("idusu", idUsr);
											i.putExtra("uri", uriServidor);
											i.putIntegerArrayListExtra("idenc",
													(ArrayList<Integer>) encs);
											i.putExtra("idunico", eh.getIdunico());
											i.putExtra("tipo", 21);
											i.putExtra("idproy", idproy);
											act.startActivity(i);
										}
										manejadorbd.cerrarBasedatos(db);
										
									} else if (!eh.getEstadoCompleto()
											.equalsIgnoreCase(
													context.getText(
															R.string.estado_descartado)
															.toString())) {
										// actualizar and ultIdEnc are set so that the return
										// rebuilds only this publication.
										actualizar = true;
										ultIdEnc = enc.getId();
										Intent f = new Intent(context,
												Flujo.class);
										f.putExtra("ider", Integer.toString(enc
												.getIder()));
										f.putExtra("idpuber", Integer
												.toString(enc.getIdpuber()));
										f.putExtra("id", enc.getId());
										f.putExtra("idusu", Integer.toString(idUsr));
										f.putExtra("uriServidor", uriServidor);
										f.putExtra("busqueda", "-1");
										// A placeholder (idc -1) starts a new questionnaire with
										// contestada 0. Otherwise the saved questionnaire's id is
										// passed.
										if (eh.getIdc() != -1)
											f.putExtra("contestada", eh.getIdc());
										else
											f.putExtra("contestada", 0);
										// completo is "0" for the localized incomplete text or a
										// raw "0", and "1" otherwise.
										if (eh.getEstadoCompleto().equalsIgnoreCase(
												getString(R.string.estado_incompleto))
												|| eh.getEstadoCompleto()
														.equalsIgnoreCase("0"))
											f.putExtra("completo", "0");
										else
											f.putExtra("completo", "1");
										f.putExtra("calendar", 0);
										String paramsbloque = "";
										if (eh.getParams() != null) {
											for (Map.Entry<String, String> entrada : eh
													.getParams().entrySet()) {
												paramsbloque += entrada.getKey()
														+ "="
														+ entrada.getValue() + ";";

											}
										}
										if (idunico != null)
											paramsbloque += "idunico=" + idunico
													+ ";";
										if (eh.getIdBloque() != null) {
											paramsbloque += "idbloque="
													+ eh.getIdBloque() + ";";

										}
										paramsbloque += "posicion=" + position
												+ ";";
										Log.d(tag,
												"Params eh "
														+ eh.getParams()
																.toString());
										if (paramsbloque.length() > 0)
											f.putExtra("params", paramsbloque);
										context.startActivity(f);
									}

								}
							});

							return v;
						}
					}

				} else {
					return v;
				}

			} else {
				return v;
			}

		}

	}

	/**
	 * Uploads the single row passed to execute, through SubirDatos on the background thread. A
	 * non-cancelable progress dialog, built when the task is created, is shown meanwhile. Only
	 * rows whose state text is complete, discarded or incomplete are sent; others report that the
	 * questionnaire is not complete. The finish button closes the dialog and calls onResume on the
	 * activity.
	 */
	public class SubirHistoricoAsync extends
			AsyncTask<EntradaHistorico, Void, Void> {
		private AlertDialog alert = new AlertDialog.Builder(MenuDep.this).create();
		Utilidades utils = new Utilidades();
		private View v;
		private TextView text;
		private ProgressBar pb;

		@Override
		protected void onPreExecute() {
			v = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
			alert.setView(v);
			alert.setInverseBackgroundForced(true);
			alert.setIcon(R.drawable.icon);
			alert.setTitle(R.string.app_name);
			alert.setCancelable(false);
			text = (TextView) v.findViewById(R.id.TextView01);
			text.setText(R.string.lab_subiendo_cuest);
			pb = (ProgressBar) v.findViewById(R.id.progressBar1);
			pb.setVisibility(View.VISIBLE);
			alert.show();
		}

		@Override
		protected Void doInBackground(EntradaHistorico... arg0) {

			// toastText is final so the Runnable can read it, and every branch assigns it exactly
			// once.
			final String toastText;

			if (utils.isNetworkAvailable(getApplicationContext())) {

				if (!arg0[0].getEstadoCompleto().equalsIgnoreCase(
						getText(R.string.estado_completo).toString())
						&& !arg0[0].getEstadoCompleto().equalsIgnoreCase(
								getText(R.string.estado_descartado).toString())
						&& !arg0[0].getEstadoCompleto().equalsIgnoreCase(
								getText(R.string.estado_incompleto).toString())) {
					toastText = getText(R.string.valoracion_no_completa)
							.toString();
				} else {
					if (SubirDatos(arg0[0].getIdpub(), arg0[0].getIdc())) {
						toastText = getText(R.string.valoracion_transmitida)
								.toString();
					} else {
						toastText = getText(R.string.valoracion_no_transmitida)
								.toString();
					}
				}
			} else
				toastText = getText(R.string.valoracion_no_transmitida)
						.toString();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pb.setVisibility(View.GONE);
					text.setText(toastText);
					Button alert_button = (Button) v.findViewById(R.id.Button01);
					alert_button.setText(getText(R.string.btn_finalizar));
					alert_button
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									alert.dismiss();
									onResume();
								}
							});
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

}
