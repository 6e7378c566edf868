/*
 * Lists the survey history of one user for one publication and uploads finished questionnaires as
 * XML to a server. onStart clears entradas and calls inicializarEncuestas, which reads the
 * cuestionario ids for idusu and idenc. For each id it reads the matching historico rows with a
 * query chosen by the filter flags, turns each row into an EntradaHistorico, updates the counters
 * and sorts the list. onStart then wraps entradas in a new HistorialListViewAdapter and writes the
 * totals into a header row. Row buttons and the menu start SubirHistoricoAsync or
 * SubirHistoricosAsync, which call SubirDatos on a background thread and call onStart again when
 * the user closes the result dialog. idusu, idenc, encuesta and uriServidor are supplied through
 * setters and must be set before onStart runs.
 */
package es.zentevia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

import androidx.fragment.app.ListFragment;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.MenuTab;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.EntradaHistorico;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.recuperacion.LogWriting;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host activity must implement OnListaHistorialSelectedListener, which onAttach checks. It
 * must also be a MenuTab, because inicializarEncuestas casts getActivity() to MenuTab to open and
 * close its database and to call reemplazarCondiciones.
 */
public class ListaHistorialFragment extends ListFragment {

	/**
	 * The class name serves as the Logcat tag and as the tag passed to LogWriting.
	 */
	private static final String tag = ListaHistorialFragment.class.getName();

	// Bbdd
	protected static final String nombreBD = "enquest";
	/**
	 * setManejador replaces this with a new ManejadorBd on every call. SubirDatos declares its own
	 * local ManejadorBd and SQLiteDatabase, so it does not touch these two fields.
	 */
	protected ManejadorBd manejadorbd;
	/**
	 * Reassigned by inicializarEncuestas, borrarHistorico and activarHistorico. Each of them
	 * closes it through cerrarBasedatos before returning normally.
	 */
	protected SQLiteDatabase db;
	
	/**
	 * Header row created by the first onStart that finds the list without a header. Later onStart
	 * calls reuse it and only rewrite its text.
	 */
	protected TextView tv;
	
	/**
	 * Target passed to Pasarela.upload in SubirDatos. It stays empty until setUriServidor is
	 * called.
	 */
	protected String uriServidor = "";

	/**
	 * Source of the params string that inicializarParams parses. inicializarEncuestas dereferences
	 * it for every historico row, so it must be set through setEncuesta before onStart whenever
	 * rows exist.
	 */
	protected Encuesta encuesta;

	protected LogWriting lw;
	
	/**
	 * idusu and idenc are the two bind arguments of the first query in inicializarEncuestas.
	 * Together they decide which questionnaires are listed at all.
	 */
	protected String idusu;
	protected int idGfk;
	protected int idenc;
	protected int idrUsr;

	/**
	 * All five counters are reset to zero at the start of inicializarEncuestas and feed only the
	 * header text. cuest_total skips rows with estadoEnvio 2. The enviado and no_enviado counters
	 * follow estadoEnvio 1 and 0. The descartados and incompletos counters count only rows that
	 * were sent.
	 */
	protected int cuest_total;
	protected int cuest_enviados;
	protected int cuest_enviados_descartados;
	protected int cuest_enviados_incompletos;
	protected int cuest_no_enviados;

	/**
	 * onStart replaces this with a fresh list. The adapter keeps a reference to that same list,
	 * and onListItemClick and SubirHistoricosAsync index into it. Because of this, the adapter and
	 * these readers stay consistent only until the next onStart.
	 */
	protected ArrayList<EntradaHistorico> entradas = new ArrayList<EntradaHistorico>();
	/**
	 * Rebuilt on every onStart around the current entradas list.
	 */
	protected HistorialListViewAdapter adapter = null;

	protected Menu m = null;	
	

	/**
	 * Dates in dd/MM/yyyy format. They are read only when filtrado is true.
	 */
	protected String fechaDesde="";
	protected String fechaHasta="";
	/**
	 * When filtrado is true, the four estado flags choose the historico query in
	 * inicializarEncuestas. mostrarDesactivados decides whether rows with estadoEnvio 2 are added
	 * to the list.
	 */
	protected boolean estadoEnviado = false;
	protected boolean estadoNoEnviado = false;
	protected boolean estadoCompleto = false;
	protected boolean estadoIncompleto = false;
	protected boolean filtrado=false;
	protected boolean mostrarDesactivados = false;

	/**
	 * Two-level cache keyed by encuesta id and then by questionnaire id, holding the key/value
	 * pairs parsed from Encuesta params. inicializarEncuestas overwrites the values in place with
	 * reemplazarCondiciones on every historico row it reads.
	 */
	protected SparseArray<SparseArray<HashMap<String, String>>> encs_hm_params = new SparseArray<SparseArray<HashMap<String, String>>>(); 


	// The container Activity must implement this interface so the frag can deliver messages
	public interface OnListaHistorialSelectedListener {
		/** Called when a list item is selected */
		public void onHistorialItemSelected(EntradaHistorico entrada);

		/**
		 * Called by filtrarHistoricos with the current idenc when the filter menu item is chosen.
		 */
		public void onFiltrarSelected(int idpub);
	}

	/**
	 * Set in onAttach. onListItemClick and filtrarHistoricos call it without a null check.
	 */
	protected OnListaHistorialSelectedListener mCallback;

	/**
	 * The LogWriting instance needs the activity, so it is created here. setHasOptionsMenu(true)
	 * is what makes onPrepareOptionsMenu and onOptionsItemSelected run for this fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lw = new LogWriting(this.getActivity());
		setHasOptionsMenu(true);
	}	

	@Override
	public void onResume() {
		super.onResume();
		// Only logs. getListAdapter() and adapter are assigned in onStart, which the lifecycle
		// runs before onResume.
		Log.d(tag,"Adapter:"+getListAdapter().getCount()+" "+adapter.getCount()+"\nEncs:"+entradas.size());
	}
	
	/**
	 * Opens the "enquest" database at schema version 1, with no cursor factory.
	 */
	protected void setManejador() {
		manejadorbd= new ManejadorBd(getActivity(), nombreBD, null, 1);
	}

	/**
	 * Parses enc.getParams(), a string of the form "k=v;k=v", into a map and stores it under
	 * enc.getId() and then id_cuestionario. Both branches parse the string the same way. The first
	 * runs when the encuesta has no entry yet. The second runs when the encuesta has an entry but
	 * no map for this questionnaire. inicializarEncuestas reads the cache back with idenc, so
	 * entries are found there only when encuesta.getId() equals idenc.
	 */
	private void inicializarParams(Encuesta enc, int id_cuestionario){
		// The call does nothing when params is null or empty, or when a map is already stored for
		// this encuesta and questionnaire. After the first successful parse, repeated calls for
		// the same pair therefore return at once.
		if ((enc.getParams()!=null && enc.getParams().length()>0) && encs_hm_params.get(enc.getId())==null){
			String []partes_params=enc.getParams().split("\\;");
			Log.d(tag,"inicializarParams "+enc.getParams());
			SparseArray<HashMap<String, String>> sa_hm = new SparseArray<HashMap<String, String>>();
			HashMap<String, String> hm=new HashMap<String, String>();
			String []key_value;
			for (int i=0; i<partes_params.length;i++){
				// A piece without '=' yields one element and is skipped. "a=b=c" yields three
				// elements and stores a→b. For example, "label_s1=Zona;x" stores only
				// {label_s1=Zona}.
				key_value=partes_params[i].split("\\=");
				if(key_value.length > 1) hm.put(key_value[0], key_value[1]);
			}
			Log.d(tag,"inicializarParams hm.size "+hm.size());
			// An empty map is not stored, so the next call for the same pair parses the string
			// again.
			if (hm.size()>0) {
				Log.d(tag,"inicializarParams insert en "+id_cuestionario);
				sa_hm.put(id_cuestionario, hm);
				encs_hm_params.put(enc.getId(), sa_hm);
			}
		
		} else if ((enc.getParams()!=null && enc.getParams().length()>0) && (encs_hm_params.get(enc.getId())!=null && encs_hm_params.get(enc.getId()).get(id_cuestionario)==null)){
			// Same parsing as the first branch. This path is reached when the encuesta already has
			// an entry but has no map under this questionnaire id.
			String []partes_params=enc.getParams().split("\\;");
			Log.d(tag,"inicializarParams "+enc.getParams());
			SparseArray<HashMap<String, String>> sa_hm = new SparseArray<HashMap<String, String>>();
			HashMap<String, String> hm=new HashMap<String, String>();
			String []key_value;
			for (int i=0; i<partes_params.length;i++){
				key_value=partes_params[i].split("\\=");
				if(key_value.length > 1) hm.put(key_value[0], key_value[1]);
			}
			Log.d(tag,"inicializarParams hm.size "+hm.size());
			if (hm.size()>0) {
				Log.d(tag,"inicializarParams insert en "+id_cuestionario);
				sa_hm.put(id_cuestionario, hm);
				encs_hm_params.put(enc.getId(), sa_hm);
			}
			
		}
	}

	/**
	 * Fills entradas and the counters from two nested cursors: cuestionario ids for the user and
	 * publication, then historico rows for each id. The status codes of each row become localized
	 * texts. Rows are then sorted with EntradaHistoricoComparable. Every exception is caught here,
	 * so onStart always goes on to build the adapter from whatever was collected.
	 */
	private void inicializarEncuestas() {
		Cursor cur1 = null;
		Cursor cur2 = null;
		try{
			setManejador();
			// Abrimos la base de datos 'enquest' en modo lectura
			db= manejadorbd.getReadableDatabase();

			// Counters are reset here rather than in onStart. This keeps them matching the rows
			// that this call adds to the new entradas list.
			this.cuest_total= 0;
			this.cuest_enviados= 0;
			this.cuest_enviados_descartados= 0;
			this.cuest_enviados_incompletos=0;
			this.cuest_no_enviados= 0;

			// Bind arguments are idusu and idenc as a string. Each returned id becomes the idc
			// bind argument of the historico query below.
			String sql1 = "select id from cuestionario where idusuario=? and idpub=?;";
			// si ningun filtro coincide se mantiene la consulta anterior
			String sql2 = sql1;
			// Placeholder only. Each pass of the loop assigns a new argument array before the
			// second query runs.
			String[] con2 ={"","","",""};
			String[] con={idusu,String.valueOf(idenc)};

			cur1 = db.rawQuery(sql1, con);
			if(cur1.moveToFirst()){
				do{
					// With the filter on, the query takes four arguments: user, questionnaire id,
					// and the start and end of the date window in milliseconds.
					if(filtrado){
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
						// Throws ParseException unless fechaDesde is dd/MM/yyyy. That exception
						// reaches the generic catch at the end, which logs, closes the cursors and
						// the database and sorts the entries already collected.
						String fecha_desde_valida = Long.toString(dateFormat.parse(fechaDesde).getTime());
						// The end bound is the parsed end day plus ((3600*24)-1)*1000 =
						// 86,399,000 ms. With fechaHasta "05/03/2020" at 00:00:00 local time, the
						// window closes at 23:59:59 of that same day.
						String fecha_hasta_valida = Long.toString(dateFormat.parse(fechaHasta).getTime()+((3600*24)-1)*1000);
						con2 = new String[]{idusu, cur1.getString(0),fecha_desde_valida,fecha_hasta_valida};
						Log.d(tag,fecha_desde_valida+" "+fecha_hasta_valida);
						// Sent and unsent both chosen. The completeness flags then narrow only the
						// unsent rows, and sent rows always pass.
						if(estadoEnviado&&estadoNoEnviado){
							Log.d(tag,"enviado & noenviado");
							if(estadoCompleto&&estadoIncompleto){
								Log.d(tag,"completo & incompleto");
								sql2 = "select nombre, timestamp, estadoEnvio, estadoCompleto, estadoES from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=?;";
							}
							else if(estadoCompleto&&!estadoIncompleto){
								Log.d(tag,"completo & !incompleto");
								// Keeps every sent row plus unsent rows with estadoCompleto 1.
								sql2 = "select nombre, timestamp, estadoEnvio, estadoCompleto, estadoES from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=? and ((estadoEnvio =1) or (estadoEnvio = 0 and estadoCompleto = 1));";
							}
							else if(!estadoCompleto&&estadoIncompleto){
								Log.d(tag,"!completo & incompleto");
								sql2 = "select nombre, timestamp, estadoEnvio, estadoCompleto, estadoES from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=? and ((estadoEnvio =1) or (estadoEnvio = 0 and estadoCompleto = 0));";
							}
						}
						else if(estadoEnviado&&!estadoNoEnviado){
							Log.d(tag,"enviado & !noenviado");
							// Only sent rows are kept; the completeness flags are ignored.
							sql2 = "select nombre, timestamp, estadoEnvio, estadoCompleto, estadoES from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=? and estadoEnvio =1;";
						}
						else if(!estadoEnviado&&!estadoNoEnviado){
							Log.d(tag,"!enviado & !noenviado");
							// With neither send state chosen, only rows with estadoEnvio -1 match.
							sql2 = "select nombre, timestamp, estadoEnvio, estadoCompleto, estadoES from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=? and estadoEnvio =-1;";
						}
						else if(!estadoEnviado&&estadoNoEnviado){
							Log.d(tag,"!enviado & noenviado"+estadoCompleto+" "+estadoIncompleto);
							if(estadoCompleto&&estadoIncompleto){
								Log.d(tag,"completo & incompleto");
								// Only unsent rows; both completeness flags chosen means no
								// completeness condition.
								sql2 = "select nombre, timestamp, estadoEnvio, estadoCompleto, estadoES from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=? and estadoEnvio =0;";
							}
							else if(estadoCompleto&&!estadoIncompleto){
								Log.d(tag,"completo & !incompleto");
								sql2 = "select nombre, timestamp, estadoEnvio, estadoCompleto, estadoES from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=? and estadoEnvio =0 and estadoCompleto=1;";
							}
							else if(!estadoCompleto&&estadoIncompleto){
								Log.d(tag,"!completo & incompleto");
								sql2 = "select nombre, timestamp, estadoEnvio, estadoCompleto, estadoES from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=? and estadoEnvio =0 and estadoCompleto=0;";
							}
						}
					}
					else{
						// Without the filter, every historico row of this user and questionnaire
						// is listed, with no date window.
						con2 = new String[]{idusu, cur1.getString(0)};
						sql2 = "select nombre, timestamp, estadoEnvio, estadoCompleto, estadoES from historico where idusuario=? and idc=?";
					}

					cur2=db.rawQuery(sql2, con2);
					if(cur2.moveToFirst()){
						do{
							// Runs for each historico row, but after the first successful parse it
							// returns at once for the same encuesta and questionnaire.
							inicializarParams(encuesta, Integer.parseInt(cur1.getString(0)));
							
							((MenuTab) this.getActivity()).setManejadorBd();
							((MenuTab) this.getActivity()).openReadableDB();
							
							// Looked up with idenc. hm stays an empty map when nothing is cached,
							// and becomes null when the encuesta is cached but this questionnaire
							// is not.
							SparseArray<HashMap<String, String>> sa_hm=encs_hm_params.get(idenc);
							HashMap<String, String> hm=new HashMap<String, String>();
							if(sa_hm!=null){
								hm=sa_hm.get(Integer.parseInt(cur1.getString(0))); //id_cuestionario
								
								if(hm!=null){
									// put on a key that already exists only changes its value, so
									// it is not a structural change and the iteration goes on.
									// Each further historico row of the same questionnaire runs
									// reemplazarCondiciones again on the values already rewritten.
									for (Map.Entry<String, String> entry : hm.entrySet()) {
										String key = entry.getKey();	
										String value = entry.getValue();
										hm.put(key, ((MenuTab) this.getActivity()).reemplazarCondiciones(value, cur1.getString(0) ,encuesta));
									}
								
									sa_hm.put(Integer.parseInt(cur1.getString(0)),hm);
									encs_hm_params.put(idenc, sa_hm);
								}
							}	
							
							((MenuTab)this.getActivity()).closeDB();

							EntradaHistorico eh = new EntradaHistorico();
							eh.setIdpub(idenc);
							eh.setNombre(cur2.getString(0));
							// Column 1 holds epoch milliseconds as text. It is shown as dd/MM/yyyy
							// HH:mm:ss in the device time zone. A non-numeric value throws
							// NumberFormatException, which the generic catch handles.
							Timestamp ts=new Timestamp(Long.parseLong(cur2.getString(1)));
							DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
							eh.setTimestamp(df.format(ts));

							// estadoEnvio 0 maps to not sent and 1 maps to sent. Any other value,
							// including 2 and -1, maps to the deactivated text.
							if (cur2.getInt(2)==0){
								this.cuest_no_enviados=this.cuest_no_enviados+1;					
								eh.setEstadoEnvio(getText(R.string.estado_no_enviado).toString());
							}
							else if (cur2.getInt(2)==1){
								this.cuest_enviados=this.cuest_enviados+1;
								eh.setEstadoEnvio(getText(R.string.estado_enviado).toString());
							}
							else{ 
								eh.setEstadoEnvio(getText(R.string.estado_desactivado).toString());
							}

							// estadoCompleto 0 maps to incomplete and 2 maps to discarded. Every
							// other value, such as 1, 3 or 4, shows as complete.
							if (cur2.getInt(3)==0){
								if (cur2.getInt(2)==1){
									this.cuest_enviados_incompletos=this.cuest_enviados_incompletos+1;
								}
								eh.setEstadoCompleto(getText(R.string.estado_incompleto).toString());
							}
							else if(cur2.getInt(3)==2){
								if (cur2.getInt(2)==1){
									this.cuest_enviados_descartados=this.cuest_enviados_descartados+1;
								}
								eh.setEstadoCompleto(getText(R.string.estado_descartado).toString());
							}
							else{
								eh.setEstadoCompleto(getText(R.string.estado_completo).toString());
							}

							// idc is the cuestionario id from the outer cursor. SubirDatos and
							// borrarHistorico later use it as their key.
							eh.setIdc(cur1.getInt(0));

							eh.setEstadoES(cur2.getString(4));
							// Up to five section labels come from the cached params map, under the
							// keys label_s1 to label_s5.
							if(hm!=null && hm.containsKey("label_s1"))eh.setLabel_sec1(hm.get("label_s1"));
							if(hm!=null && hm.containsKey("label_s2"))eh.setLabel_sec2(hm.get("label_s2"));
							if(hm!=null && hm.containsKey("label_s3"))eh.setLabel_sec3(hm.get("label_s3"));
							if(hm!=null && hm.containsKey("label_s4"))eh.setLabel_sec4(hm.get("label_s4"));
							if(hm!=null && hm.containsKey("label_s5"))eh.setLabel_sec5(hm.get("label_s5"));
							Log.d(tag,"label_s1 "+eh.getLabel_sec1()+
									"label_s2 "+eh.getLabel_sec2()+
									"label_s3 "+eh.getLabel_sec3()+
									"label_s4 "+eh.getLabel_sec4()+
									"label_s5 "+eh.getLabel_sec5());

							// Rows with estadoEnvio 2 are never counted in cuest_total, and they
							// are listed only when mostrarDesactivados is set. Rows with other
							// values, such as -1, are counted and listed.
							if(cur2.getInt(2)==2){
								if(mostrarDesactivados){ 
									entradas.add(eh);
								}
							}
							else{
								this.cuest_total=this.cuest_total+1;
								entradas.add(eh);
							}
						}while (cur2.moveToNext());
					}
					else{
						Log.d(tag,"No pubs");
					}
					// The inner cursor is closed after each questionnaire, before the outer cursor
					// moves on.
					cur2.close();
				}
				while (cur1.moveToNext());
			}
			else{
				Log.d(tag,"No cuests");
			}
			cur1.close();
			// Closed before sorting; the sort needs only the in-memory list.
			manejadorbd.cerrarBasedatos(db);	

			// Sorting happens after all rows are added. Any SQL exception skips it, because those
			// catch blocks only log and close.
			Collections.sort(entradas, new EntradaHistoricoComparable());
		} catch (SQLiteFullException s) {
			// This and the following SQL catches only log and close the database, so entries added
			// before the failure stay in the list unsorted.
			Log.d(tag,"Bd llena,"+s);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteDiskIOException d) {
			Log.d(tag,"Error acceso I/O a bd,"+d);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteConstraintException c) {
			Log.d(tag,"Error constraint en bd,"+c);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteDatabaseCorruptException s) {
			Log.d(tag,"Bd corupta,"+s);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLException e) {
			Log.d(tag,"Error bd generico,"+e);
			manejadorbd.cerrarBasedatos(db);
		} catch (Exception e) {
			// Catches everything else, including ParseException from the date filter and
			// NumberFormatException from the timestamp. It closes both cursors and the database,
			// then sorts what was collected.
			Log.e("BACKGROUND_PROC", e.toString());
			if (cur2 != null) cur2.close();
			if (cur1 != null) cur1.close();
			manejadorbd.cerrarBasedatos(db);
			Collections.sort(entradas, new EntradaHistoricoComparable());
		}

	}

	/**
	 * Also called directly after a delete and from the Finish button of both upload dialogs, to
	 * query the database again and rebind the list.
	 */
	@Override
	public void onStart() {
		Log.d(tag,"onStart "+fechaDesde+" "+fechaHasta);
		super.onStart();
		
		//rellenar la lista de encuestas
		entradas= new ArrayList<EntradaHistorico>();
		// Must run before the adapter is built, because the adapter keeps a reference to the
		// entradas list that this call fills.
		inicializarEncuestas();

		adapter = new HistorialListViewAdapter(getActivity(), R.layout.itemlistview, entradas);
		// The header is added only once. It takes list position 0, which shifts every data row by
		// one position.
		if (getListView().getHeaderViewsCount() == 0){
			tv = new TextView(getActivity());
			tv.setGravity(android.view.Gravity.CENTER);
			tv.setBackgroundColor(getResources().getColor(R.color.grey));
			tv.setTypeface(null, android.graphics.Typeface.BOLD);
			// isSelectable false means tapping the header does not reach onListItemClick.
			this.getListView().addHeaderView(tv, null, false);
		}
		// The completos figure is derived: enviados − descartados − incompletos. With 10 sent, 2
		// discarded and 3 incomplete, it shows 5 complete. That figure includes sent rows with
		// estadoCompleto 1, 3 or 4.
		tv.setText("Total "+cuest_total+
				" ("+cuest_enviados+" enviado(s) ( "+cuest_enviados_descartados +" descartados, "+cuest_enviados_incompletos+" incompletos, "+(cuest_enviados-cuest_enviados_descartados-cuest_enviados_incompletos)+" completos)"+
				", "+cuest_no_enviados+" NO enviado(s)) ");
		setListAdapter(adapter);
		Log.d(tag,"Entradas:"+entradas.size());
		Log.d(tag,"Adapter:"+getListAdapter().getCount()+" "+adapter.getCount());
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(tag,"onAttach");
		// Uses the Activity overload of onAttach; the cast below fails fast if the host lacks the
		// listener.
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnListaHistorialSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position − 1 removes the header offset. Tapping the first data row, at position 1,
		// passes entradas.get(0).
		Log.d(tag,"onListItemClick"+(position-1));
		// Notify the parent activity of selected item
		mCallback.onHistorialItemSelected(entradas.get(position-1));
		// Set the item as checked
		getListView().setItemChecked(position, true);
	}

	/**
	 * @return the idusu
	 */
	public String getIdusu() {
		return idusu;
	}

	/**
	 * @param idusu the idusu to set
	 */
	public void setIdusu(String idusu) {
		this.idusu = idusu;
	}

	/**
	 * @return the idenc
	 */
	public int getIdenc() {
		return idenc;
	}

	/**
	 * @param idenc the idenc to set
	 */
	public void setIdenc(int idenc) {
		this.idenc = idenc;
	}

	/**
	 * @return the fecha_desde
	 */
	public String getFechaDesde() {
		return fechaDesde;
	}

	/**
	 * @param fecha_desde the fecha_desde to set
	 */
	public void setFechaDesde(String fecha_desde) {
		this.fechaDesde = fecha_desde;
	}

	/**
	 * @return the fecha_hasta
	 */
	public String getFechaHasta() {
		return fechaHasta;
	}

	/**
	 * @param fecha_hasta the fecha_hasta to set
	 */
	public void setFechaHasta(String fecha_hasta) {
		this.fechaHasta = fecha_hasta;
	}

	/**
	 * @return the estado_enviado
	 */
	public boolean isEstadoEnviado() {
		return estadoEnviado;
	}

	/**
	 * @param estado_enviado the estado_enviado to set
	 */
	public void setEstadoEnviado(boolean estado_enviado) {
		this.estadoEnviado = estado_enviado;
	}

	/**
	 * @return the estado_no_enviado
	 */
	public boolean isEstadoNoEnviado() {
		return estadoNoEnviado;
	}

	/**
	 * @param estado_no_enviado the estado_no_enviado to set
	 */
	public void setEstadoNoEnviado(boolean estado_no_enviado) {
		this.estadoNoEnviado = estado_no_enviado;
	}

	/**
	 * @return the estado_completo
	 */
	public boolean isEstadoCompleto() {
		return estadoCompleto;
	}

	/**
	 * @param estado_completo the estado_completo to set
	 */
	public void setEstadoCompleto(boolean estado_completo) {
		this.estadoCompleto = estado_completo;
	}

	/**
	 * @return the estado_incompleto
	 */
	public boolean isEstadoIncompleto() {
		return estadoIncompleto;
	}

	/**
	 * @param estado_incompleto the estado_incompleto to set
	 */
	public void setEstadoIncompleto(boolean estado_incompleto) {
		this.estadoIncompleto = estado_incompleto;
	}

	/**
	 * @return the filtrado
	 */
	public boolean isFiltrado() {
		return filtrado;
	}

	/**
	 * @param filtrado the filtrado to set
	 */
	public void setFiltrado(boolean filtrado) {
		// Setters change only the fields. The list reflects them at the next onStart, and with
		// filtrado true the dates must already be valid dd/MM/yyyy strings.
		this.filtrado = filtrado;
	}	

	/**
	 * Only forwards the publication id to the host activity; the filter fields of this fragment
	 * are not changed here.
	 */
	protected void filtrarHistoricos(int fr) {
		// Notify the parent activity of selected item
		mCallback.onFiltrarSelected(fr);
	}

	/**
	 * Deletes the questionnaire by its idc through ManejadorBd. There is no try block, so a
	 * database exception reaches the caller, here the delete button's click handler.
	 */
	private void borrarHistorico(EntradaHistorico c) {
		setManejador();
		// Obtenemos permisos de escritura sobre la base de datos
		db = manejadorbd.getWritableDatabase();
		manejadorbd.borrarCuestionarioHistorico(db,c.getIdc());
		manejadorbd.cerrarBasedatos(db);
	}

	/**
	 * Same open, act and close pattern as borrarHistorico, but calls activarCuestionarioHistorico
	 * for the entry's idc.
	 */
	private void activarHistorico(EntradaHistorico c) {
		setManejador();
		// Obtenemos permisos de escritura sobre la base de datos
		db = manejadorbd.getWritableDatabase();
		manejadorbd.activarCuestionarioHistorico(db,c.getIdc());
		manejadorbd.cerrarBasedatos(db);
	}


	/**
	 * Builds one XML upload for questionnaire idCuest of publication idPubl and posts it, on the
	 * calling thread. It reads publicacion, usuario, historico, cuestionario, cr, catalogos and
	 * ddtipoe, one response element per catalog row. It returns true only when the server's first
	 * reply line is non-null and not "false", after updating historico. It returns false when no
	 * usuario row exists, when photo decoding throws, when the stream is null, or on IOException.
	 */
	public boolean SubirDatos (int idPubl, int idCuest){	
		Log.d("SubirDatos","Entra");
		StringBuilder sb1 = new StringBuilder();
		List<String> datos = new ArrayList<String>();

		//generamos xml
		sb1.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>");

		//Obtenemos los datos de la publicacion
		String[] con={Integer.toString(idPubl)};
		// These stay 0 when no publicacion row matches. If several rows match, the last one wins.
		int ider=0, idpubr=0, idu=0;
		boolean esta_user= false;
		int gps=0;

		// Local manejadorbd and db shadow the fields. Each lookup below opens its own connection
		// and closes it before the next one.
		ManejadorBd manejadorbd = new ManejadorBd(getActivity(), nombreBD, null, 1);
		SQLiteDatabase db = manejadorbd.getReadableDatabase();
		String sql = "select ider,idpubr,idusu,tieneGPS from publicacion where id=?;";
		Cursor cur = db.rawQuery(sql, con);
		if (cur.moveToFirst()) {
			do {
				ider = cur.getInt(0);
				idpubr = cur.getInt(1);
				idu = cur.getInt(2);
				gps=cur.getInt(3);		
			} while(cur.moveToNext());
		}
		cur.close();
		manejadorbd.cerrarBasedatos(db);

		//Obtenemos los datos del usuario
		con= new String[]{String.valueOf(idu)};
		String id = "";
		int idr = 0;
		String tipousuario = "";
		manejadorbd = new ManejadorBd(getActivity(), nombreBD, null, 1);
		db = manejadorbd.getReadableDatabase();
		sql = "select idr,idgfk,tipousuario from usuario where id=?;";
		cur = db.rawQuery(sql, con);
		if (cur.moveToFirst()) {
			esta_user=true;
			idr = cur.getInt(0);
			id = cur.getString(1);
			tipousuario = cur.getString(2);
		}
		cur.close();
		manejadorbd.cerrarBasedatos(db);

		// Without a usuario row for the publication's idusu, nothing is uploaded and the method
		// returns false.
		if (esta_user){
			//Obtenemos el estado de la foto
			con = new String[] {String.valueOf(idCuest), String.valueOf(idu)};
			String estadofoto = "";
			manejadorbd = new ManejadorBd(getActivity(), nombreBD, null, 1);
			db = manejadorbd.getReadableDatabase();
			// estadoFoto is read only to decide the isfoto flag appended to params below.
			sql = "select estadoFoto from historico where idc=? and idusuario=?;";
			cur = db.rawQuery(sql, con);
			if (cur.moveToFirst()) {
				estadofoto = cur.getString(0);
			}
			cur.close();
			manejadorbd.cerrarBasedatos(db);

			//Obtenemos la version de la aplicacion y los datos de GPS del cuestionario
			manejadorbd = new ManejadorBd(getActivity(), nombreBD, null, 1);
			db = manejadorbd.getReadableDatabase();
			// Stays "Desc" if the package lookup fails. It is sent as part of the version
			// attribute, for example "androidDesc".
			String nombre_app="Desc";
			try {
				nombre_app =	getActivity().getPackageManager().getPackageInfo( getActivity().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("Version","No se puede obtener la version");
			}		

			Utilidades util=new Utilidades();
			// -999 is a sentinel. The coordinates change only when the publication has GPS and the
			// cuestionario row exists. The cuestionario element includes latitude and longitude
			// only when both differ from -999.
			double latitud=-999;
			double longitud=-999;
			String precision="0";
			String params="";
			String track="";
			if(gps==1){
				con= new String[]{Integer.toString(idCuest)};
				sql="select latitud, longitud, precision, params, track from cuestionario where id=?;";
				cur=db.rawQuery(sql, con);
				if (cur.moveToFirst()){
					latitud=cur.getDouble(0);
					longitud=cur.getDouble(1);
					precision=cur.getString(2);
					params=cur.getString(3);
					track=cur.getString(4);
				}
				cur.close();
			}

			// precision is stored as "value#device state". "12.5#On" gives precision "12.5" and
			// disp_GPS_ini "On". Without '#', the device state stays "GPS NO Activo". Without GPS,
			// precision stays "0".
			String disp_GPS_ini = "GPS NO Activo";
			if(precision!=null){
				String []partice_precision=precision.split("\\#");	
				if(partice_precision.length>0) precision=partice_precision[0];
				if(partice_precision.length>1) disp_GPS_ini = partice_precision[1];
			}


			//cambiamos null por vacio en los parametros
			if(params==null) params = "";
			//se añade isfoto a los parametros segun el estado de la foto
			String isFoto_params = ""; 
			// "Falta Ticket" adds isfoto=0 and "Ticket OK" adds isfoto=1, compared ignoring case.
			// Any other state adds nothing.
			if (estadofoto!=null && estadofoto.length()>0){
				if(estadofoto.equalsIgnoreCase("Falta Ticket")){
					isFoto_params = "isfoto=0;";
				} else if (estadofoto.equalsIgnoreCase("Ticket OK")){
					isFoto_params = "isfoto=1;";
				}	
			}

			// The flag is appended after the stored params. "a=1;" becomes "a=1;isfoto=1;".
			params += isFoto_params;

			String params_encode = "";
			
			try {
				// Strips any "params='" prefix and every single quote, then URL-encodes with
				// UTF-8. "a=1;isfoto=1;" becomes "a%3D1%3Bisfoto%3D1%3B", wrapped back as
				// params='...'. If encoding throws, params keeps its raw text without the wrapper.
				params_encode = URLEncoder.encode(params.replace("params='", "").replace("'", ""), "utf-8");
				params = "params='"+params_encode+"'";
			} catch (UnsupportedEncodingException e) {
				Log.d(tag,"UnsupportedEncodingException "+e.toString());
			}

			// The dispositivo attribute joins three values with '#': device info, the unique id
			// generated for p_id, and the GPS device state.
			sb1.append("<upload p_id='"+id+"'" +
					" ider='"+ider+"'" +
					" idpubr='"+idpubr+"' " +
					"idur='"+idr+"' " +
					"version='android"+nombre_app+"' " +
					"tipousuario='"+tipousuario+"' "+params+" " +
					"dispositivo='"+util.getDeviceInfo()+"#"+util.generarIdUnico(this.getActivity().getApplicationContext(),id)+"#"+disp_GPS_ini+"'>");


			//Obtenemos las marcas de inicio y fin de la encuesta y la marca final en formato timestamp
			con = new String[]{Integer.toString(idCuest)};
			sql="select timestampini, timestampfin, idunico from cuestionario where id=?;";
			String marca_ini="",marca_fin="", idunico="";
			cur=db.rawQuery(sql, con);
			if (cur.moveToFirst()){
				marca_ini=cur.getString(0);
				marca_fin=cur.getString(1);
				// The whole attribute is built here, so it stays an empty string when the
				// cuestionario row is missing.
				idunico="idunico='"+cur.getString(2)+"'";
			}
			cur.close();

			Date d=new Date();
			// This one timestamp, taken once per call, is used for marcatemporal and for every
			// generated file name. With ider 5, idpubr 7 and marcat 1000, photos are named
			// "5_7_1000.jpg" and audio "5_7_1000.3gp".
			long marcat=d.getTime();

			con = new String[]{Integer.toString(idCuest)};
			sql="select estadoCompleto from historico where idc=?;";
			// historico estadoCompleto maps 2 to DESCARTADO, 0 to ABIERTO, 3 to ADICIONAL and 4 to
			// CUOTAFULL. Value 1, any other value, or no row keeps CFIN.
			String estado="CFIN";
			cur=db.rawQuery(sql, con);
			if (cur.moveToFirst()){
				if (cur.getInt(0)==2){
					estado="DESCARTADO";
				}
				else if (cur.getInt(0)==0){
					estado="ABIERTO";
				}
				else if (cur.getInt(0)==3){
					estado="ADICIONAL";
				}
				else if (cur.getInt(0)==4){
					estado="CUOTAFULL";
				}
			}
			cur.close();

			//Obtenemos los datos de la encuesta
			if(gps==1 && latitud!=-999 && longitud!=-999)sb1.append("<cuestionario estado='"+estado+"' marcaini='"+marca_ini+"' marcafin='"+marca_fin+"' marcatemporal='"+marcat+"' latitud='"+latitud+"' longitud='"+longitud+"' precision='"+precision+"' "+idunico+" track='"+track+"'>");
			else sb1.append("<cuestionario estado='"+estado+"' marcaini='"+marca_ini+"' marcafin='"+marca_fin+"' marcatemporal='"+marcat+"' "+idunico+" track='"+track+"'>");

			//Obtenemos las respuestas
			sql = "select idcat,valor,fecha_inicio,fecha_contestada,tcontestacion,ttotal,tpromedio,vecescargada from cr where idc=? order by idcat;";
			cur = db.rawQuery(sql, con);
			// These variables live outside the loop, so a field not reset at the end of a pass
			// keeps its value into the next row. tipopregunta is cleared after each emitted
			// response for that reason.
			int idcat=0, fr=0, br=0, pr=0, rr=0, ordencat=0, tipopreg=0;
			String valor="",tipopregunta="",foto="", data="";
			String fecha_inicio="",fecha_contestada="", fecha_foto = "", fecha_foto_modif = "", ruta_audio="";
			String lat = "", lon = "";
			float tcontestacion=0, ttotal=0, tpromedio=0;
			int vecescargada=0;
			// This initial content is discarded, because datos is reassigned by every
			// listaResultados call below.
			datos.add(Integer.toString(idCuest));
			if (cur.moveToFirst()){
				do{
					idcat=cur.getInt(0);
					valor=cur.getString(1);	
					fecha_inicio=cur.getString(2);
					fecha_contestada=cur.getString(3);
					tcontestacion=cur.getFloat(4);
					ttotal=cur.getFloat(5);
					tpromedio=cur.getFloat(6);
					vecescargada=cur.getInt(7);

					//es una respuesta agrupada
					if(idcat < 0){
						String []partice_valor=valor.split("\\#");
						String pr_aux=partice_valor[0], rr_aux=partice_valor[1];
						String []con3={rr_aux,pr_aux};

						String sql3="select pubfr,pubbr,orden,ddtipoe,plantillapreg from catalogos where pubpr=? and pubrr=?;";
						Cursor cur3=db.rawQuery(sql3,con3);
						if(cur3.moveToFirst()){
							do{
								fr=cur3.getInt(0);
								br=cur3.getInt(1);
								pr=Integer.parseInt(rr_aux);
								// For example, idcat −8 is sent as pubrr 8.
								rr=-idcat;
								ordencat=cur3.getInt(2);
								tipopreg=cur3.getInt(3);
								String plantillalabel=cur3.getString(4);

								Log.d("SubirDatos","fr"+fr+" br"+br+" pr"+pr+" rr"+rr+" orden"+ordencat+
										" ddtipoe"+tipopreg);

								// The ddtipoe id of the catalog row is turned into its cod, for
								// example "matriz" or "busqueda". The cod then picks the encoding
								// below. When no cod is found, tipopregunta stays as it was.
								int idddtipoe=tipopreg;
								String []con5={Integer.toString(idddtipoe)};
								String sql5="select cod from ddtipoe where id=?;";
								datos = manejadorbd.listaResultados(db, con5, sql5 );
								if(datos.size()>0){tipopregunta=datos.get(0);}

								//plantillalabel 2: imagen en base64, 4: audio
								if((tipopreg!=10 && valor!=null) || (tipopreg==10 && plantillalabel.equalsIgnoreCase("2")) || (tipopreg==10 && plantillalabel.equalsIgnoreCase("4"))){

									// The PNG data-URL prefix is removed and the rest goes into
									// upload unchanged, under a .jpg file name.
									if(tipopreg==10 && plantillalabel.equalsIgnoreCase("2")){
										sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
												"orden='"+ordencat+"' " +
												"valor='"+ider+"_"+idpubr+"_"+marcat+".jpg' " +
												"upload='"+valor.replace("data:image/png;base64,", "")+"' " +
												"fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
									}	
									//respuesta con valores separados por |
									else if(valor.contains("|")){							
										// For "matriz", the whole '|'-separated value is
										// URL-encoded and sent.
										if(tipopregunta.equalsIgnoreCase("matriz")){
											data=valor;
											try {
												data = URLEncoder.encode(valor,"utf-8");
											} catch (UnsupportedEncodingException e) {
												Log.d(tag,"UnsupportedEncodingException "+e.toString());
											}
											valor=data;										
											sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
													"orden='"+ordencat+"' " +
													"valor='"+valor+"' " +
													"upload='' " +
													"fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
										}
										else{
											// Otherwise only the text after the first '|' is sent.
											// A ';' is removed only when its first occurrence is
											// the last character. "3|Otro;" sends "Otro", while
											// "3|a;b;" sends "a%3Bb%3B".
											String [] list_aux2=valor.split("\\|");
											if(list_aux2.length>1){
												if(list_aux2[1].contains(";")&&list_aux2[1].indexOf(";")==(list_aux2[1].length()-1)){
													list_aux2[1]=list_aux2[1].replace(";", "");
												}
												try {
													list_aux2[1] = URLEncoder.encode(list_aux2[1],"utf-8");
												} catch (UnsupportedEncodingException e) {
													Log.d(tag,"UnsupportedEncodingException "+e.toString());
												}

												sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
														"orden='"+ordencat+"' " +
														"valor='"+list_aux2[1]+"' " +
														"upload='' " +
														"fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
											}
											else{
												// split drops trailing empty strings, so "3|" gives
												// one element and the response is sent with an empty
												// valor.
												sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
														"orden='"+ordencat+"' " +
														"valor='' " +
														"upload='' " +
														"fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
											}
										}
									}				
									else{
										String respuesta_result="";

										// For choice-like types the answer text is not sent; valor
										// goes out empty. For "busqueda", the part after the first
										// ';' is sent: "7;Madrid" sends "Madrid", and a value
										// without ';' throws.
										if(tipopregunta.equalsIgnoreCase("choice") || tipopregunta.equalsIgnoreCase("checkbox")
												|| tipopregunta.equalsIgnoreCase("groupbutton")|| tipopregunta.equalsIgnoreCase("autocomplete")){
											respuesta_result="";
										}
										else if(tipopregunta.equalsIgnoreCase("busqueda")){
											Log.d(tag,pr+" "+rr+" Busqueda valor:"+valor);
											String [] partes_valores = valor.split("\\;");
											respuesta_result=partes_valores[1];
										}
										else{
											respuesta_result=valor;
										}

										// Template 4 values containing "/files/audio/" are read
										// from disk with "file:/" removed. The contents go into
										// upload under a .3gp name, and ruta keeps the unstripped
										// value.
										if(tipopreg==10 && plantillalabel.equalsIgnoreCase("4")){
											if(respuesta_result.contains("/files/audio/")){

												ruta_audio = respuesta_result.replace("file:/", "");
												File f_aux = new File(ruta_audio);
												String audio = util.getStringFile(f_aux);

												valor = ider+"_"+idpubr+"_"+marcat+".3gp";//nombre 

												sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
														"orden='"+ordencat+"' " +
														"valor='"+valor+"' " +
														"upload='"+audio+"' " +
														"fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"' " +
														"ruta='"+respuesta_result+"'/>");
												// valor is set to the stripped path so that further
												// catalog rows in this cur3 loop see the path, not
												// the generated name.
												valor = ruta_audio;
											}
											else{
												
												valor=respuesta_result;
												try {
													valor = URLEncoder.encode(valor,"utf-8");
												} catch (UnsupportedEncodingException e) {
													lw.writeExceptionLog(tag, e);
												}
												sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
														"orden='"+ordencat+"' " +
														"valor='"+valor+"' " +
														"upload='' " +
														"fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
											}
											
										}
										else{									
											valor=respuesta_result;
											try {
												valor = URLEncoder.encode(valor,"utf-8");
											} catch (UnsupportedEncodingException e) {
												Log.d(tag,"UnsupportedEncodingException "+e.toString());
											}									

											sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
													"orden='"+ordencat+"' " +
													"valor='"+valor+"' " +
													"upload='' " +
													"fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
										}									
									}						
									// Cleared so the next catalog row does not inherit this code
									// when its own ddtipoe lookup returns nothing.
									tipopregunta="";
								}
							}
							while (cur3.moveToNext());
						}
						cur3.close();
					}

					//es una respuesta no agrupada
					else{												
						// Non-grouped responses look up the catalog row by id. pubrr −1 rows, the
						// question-level rows, are excluded here.
						String []con3={Integer.toString(idcat)};

						String sql3="select pubfr,pubbr,pubpr,pubrr,orden,ddtipoe,plantillapreg from catalogos where id=? and pubrr<>-1;";
						Cursor cur3=db.rawQuery(sql3,con3);
						if(cur3.moveToFirst()){
							do{
								fr=cur3.getInt(0);
								br=cur3.getInt(1);
								pr=cur3.getInt(2);
								rr=cur3.getInt(3);
								ordencat=cur3.getInt(4);
								tipopreg=cur3.getInt(5);
								String plantillalabel=cur3.getString(6);

								Log.d("SubirDatos","fr"+fr+" br"+br+" pr"+pr+" rr"+rr+" orden"+ordencat+
										" ddtipoe"+tipopreg);

								// The type code comes from the question-level row (pubpr = pr,
								// pubrr = −1), not from this answer row. It takes two lookups:
								// that row's ddtipoe, then the ddtipoe cod.
								String []con4={Integer.toString(pr)};
								String sql4="select ddtipoe from catalogos where pubpr=? and pubrr=-1;";
								datos = manejadorbd.listaResultados(db, con4, sql4);
								if(datos.size()>0){
									String []con5={datos.get(0)};
									String sql5="select cod from ddtipoe where id=?;";
									datos = manejadorbd.listaResultados(db, con5, sql5 );
									if(datos.size()>0){tipopregunta=datos.get(0);}
								}

								// Type 10 with any template other than 2 or 4 is treated as a
								// photo file path.
								if(tipopreg==10 && valor!=null && !plantillalabel.equalsIgnoreCase("2") && !plantillalabel.equalsIgnoreCase("4")){

									if(valor.length()>0 ){
										foto = valor.replace("file:/", "");				
										Log.d(tag,"rutaFoto:"+foto);
										File f = new File(foto);

										// File.length() returns 0 for a missing file, which keeps
										// the scale at 1.
										long tamanio=f.length();

										String nombre_foto=ider+"_"+idpubr+"_"+marcat+".jpg";//nombre 
										ByteArrayOutputStream  bos = new ByteArrayOutputStream();

										Bitmap bm;

										BitmapFactory.Options ops = new BitmapFactory.Options();
										int scala = obtenerEscala(tamanio);
										// Subsampling is applied only above 250,000 bytes.
										// BitmapFactory rounds inSampleSize down to a power of
										// two, so a scale of 3 decodes at half width and half
										// height.
										if(scala>1) ops.inSampleSize = scala;
										try{
											// decodeFile returns null when the file cannot be
											// decoded, which leads to the empty response below. A
											// thrown exception instead makes SubirDatos return
											// false at once.
											bm = BitmapFactory.decodeFile(foto, ops);
										} 
										catch(Exception exep){
											return false;
										}
										if(bm != null){
											// Re-encoded as JPEG at quality 70 whatever the source
											// format. Base64 flag 0 (DEFAULT) wraps the output in
											// lines of 76 characters.
											bm.compress(Bitmap.CompressFormat.JPEG, 70, bos);
											bm.recycle();
											byte[] b = bos.toByteArray();
											try {
												bos.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
											bos=null;
											data = Base64.encodeToString(b, 0);

											Camara camara= new Camara(getActivity());
											// From Android N onwards, the date prefers
											// DATETIME_ORIGINAL, then DATETIME_DIGITIZED, then
											// DATETIME, skipping null or empty values. On older
											// versions only DATETIME is read.
											ExifInterface exif = camara.getExif(foto);
											fecha_foto=exif.getAttribute(ExifInterface.TAG_DATETIME);
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
												fecha_foto = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
												if(fecha_foto==null || fecha_foto.length()==0){
													fecha_foto = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
													if(fecha_foto==null || fecha_foto.length()==0){
														fecha_foto = exif.getAttribute(ExifInterface.TAG_DATETIME);
													}				
												}				
											}					

											// The file's modification time is written in the same
											// "yyyy:MM:dd HH:mm:ss" layout as EXIF dates.
											fecha_foto_modif = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(Long.valueOf(f.lastModified()));										

											float []partes_gps = new float[]{0,0};
											// getLatLong fills the array only when the EXIF GPS
											// tags exist. Otherwise lat and lon are sent as empty
											// strings.
											boolean tiene_gps = exif.getLatLong(partes_gps);
											if(tiene_gps){
												lat=Float.toString(partes_gps[0]);
												lon=Float.toString(partes_gps[1]);
											}
											else{
												lat="";
												lon="";
											}

											sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
													"orden='"+ordencat+"' " +
													"valor=\""+nombre_foto+"\" " +
													"upload='"+data+"' " +
													"fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"' " +
													"fecha_foto='"+fecha_foto+"' fecha_foto_modif='"+fecha_foto_modif+"' ruta='"+valor+"' latitud='"+lat+"' longitud='"+lon+"'/>");
											exif=null;
											data = "";
											// valor now holds the stripped path, which is what
											// further catalog rows in this cur3 loop see.
											valor = foto;
											System.gc();
										}
										else{
											//cuando no se carga la imagen porque no la encontro
											sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
													"orden='"+ordencat+"' " +
													"valor=\"\" " +
													"upload='' "+
													" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
											data = "";
											valor = "";
											System.gc();
										}
									}
									else{
										//cuando no ha cargado la imagen
										sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
												"orden='"+ordencat+"' " +
												"valor='' " +
												"upload='' "+
												"fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
										data = "";
										valor = "";
									}
								} 
								else if(valor!=null){
									if(tipopreg==10 && plantillalabel.equalsIgnoreCase("2")){
										
										sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
												"orden='"+ordencat+"' " +
												"valor='"+ider+"_"+idpubr+"_"+marcat+".jpg' " +
												"upload='"+valor.replace("data:image/png;base64,", "")+"' " +
												"fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
										
									} 
									
									//respuesta con valores separados por |
									else if(valor.contains("|")){
										// Unlike the grouped branch, there is no "matriz" case and
										// no trailing ';' removal: "3|Otro;" sends "Otro%3B".
										String []list_aux=valor.split("\\|");
										if(list_aux.length>1){
											try {
												list_aux[1] = URLEncoder.encode(list_aux[1],"utf-8");
											} catch (UnsupportedEncodingException e) {
												Log.d(tag,"UnsupportedEncodingException "+e.toString());
											}

											sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
													"orden='"+ordencat+"' " +
													"valor='"+list_aux[1]+"' " +
													"upload='' " +
													"fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
										}
										else{
											sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
													"orden='"+ordencat+"' " +
													"valor='' " +
													"upload='' " +
													"fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
										}
									}
									else{ //no tiene imagen o es preguntas o audio

										String respuesta_result="";

										// Same choice and busqueda rules as in the grouped branch.
										// This time the code comes from the question-level catalog
										// row.
										if(tipopregunta.equalsIgnoreCase("choice") || tipopregunta.equalsIgnoreCase("checkbox")
												|| tipopregunta.equalsIgnoreCase("groupbutton")|| tipopregunta.equalsIgnoreCase("autocomplete")){
											respuesta_result="";
										}
										else if(tipopregunta.equalsIgnoreCase("busqueda")){
											Log.d(tag,pr+" "+rr+" Busqueda valor:"+valor);
											String [] partes_valores = valor.split("\\;");
											respuesta_result=partes_valores[1];
										}
										else{
											respuesta_result=valor;
										}

										if(tipopreg==10 && plantillalabel.equalsIgnoreCase("4")){
											if(respuesta_result.contains("/files/audio/")){

												ruta_audio = respuesta_result.replace("file:/", "");
												File f_aux = new File(ruta_audio);
												String audio = util.getStringFile(f_aux);

												valor = ider+"_"+idpubr+"_"+marcat+".3gp";//nombre 

												sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
														"orden='"+ordencat+"' " +
														"valor='"+valor+"' " +
														"upload='"+audio+"' " +
														"fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"' " +
														"ruta='"+respuesta_result+"'/>");
												valor = ruta_audio;
											}
											else{
												valor=respuesta_result;
												try {
													valor = URLEncoder.encode(valor,"utf-8");
												} catch (UnsupportedEncodingException e) {
													lw.writeExceptionLog(tag, e);
												}
												sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
														"orden='"+ordencat+"' " +
														"valor='"+valor+"' " +
														"upload='' " +
														"fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
											}
										}
										else{									
											valor=respuesta_result;
											try {
												valor = URLEncoder.encode(valor,"utf-8");
											} catch (UnsupportedEncodingException e) {
												Log.d(tag,"UnsupportedEncodingException "+e.toString());
											}									

											sb1.append("<respuesta pubfr='"+fr+"' pubbr='"+br+"' pubpr='"+pr+"' pubrr='"+rr+"' " +
													"orden='"+ordencat+"' " +
													"valor='"+valor+"' " +
													"upload='' " +
													"fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
										}									
									}
									tipopregunta="";
								}
							}
							while (cur3.moveToNext());
						}
						cur3.close();
					}	
				}
				while (cur.moveToNext());
			}
			cur.close();

			// The cuestionario element is closed after the last response row, and the database is
			// closed before the network call.
			sb1.append("</cuestionario>");
			manejadorbd.cerrarBasedatos(db);

			sb1.append("</upload>");

			//enviar xml
			Pasarela p = new Pasarela(getActivity());
			InputStream in2;
			try {
				// Sends the whole XML text to uriServidor. A null stream counts as a failed
				// upload.
				in2 = p.upload(sb1, uriServidor);
				if(in2!=null){
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in2));
					String line="";
					try {
						// Only the first reply line is read. The finally block closes the reader
						// and disconnects even when readLine throws.
						line=bufferedReader.readLine();
					} finally {
						bufferedReader.close();
						p.desconectar();
					}
					lw.writeStringLog(tag, "Resultado="+line);
					// Any first line other than "false", ignoring case, counts as success. For
					// "ok|X", historico is updated with "X". A reply without '|' returns true
					// without updating historico.
					if(line!=null && !line.equalsIgnoreCase("false")){
						String []datos_result=line.split("\\|");

						manejadorbd = new ManejadorBd(getActivity(), nombreBD, null, 1);
						db = manejadorbd.getReadableDatabase();
						// The owning user is read on a read-only connection, closed, and then
						// passed to updateHistorico on a separate writable one.
						Integer user=manejadorbd.DevuelveusuarioCuestionario(db,idCuest);
						manejadorbd.cerrarBasedatos(db);

						manejadorbd = new ManejadorBd(getActivity(), nombreBD, null, 1);
						db = manejadorbd.getWritableDatabase();
						if(datos_result.length>1)manejadorbd.updateHistorico(db,idCuest,user,datos_result[1]);
						manejadorbd.cerrarBasedatos(db);

						return true;
					}
					else{
						return false;
					}
				}
				else{
					return false;
				}
			} catch (IOException e) {
				Log.d("EX",e.toString());
				// On IOException the database is closed again before returning false.
				manejadorbd.cerrarBasedatos(db);
				return false;
			}
		}


		else{
			return false;
		}
	}

	/**
	 * Returns 1 up to 250,000 bytes. Above that it returns size/250,000 + 1, capped at 12 once the
	 * quotient passes 12. For example, 600,000 bytes gives 2 + 1 = 3, and 4,000,000 bytes gives
	 * 16, capped to 12.
	 */
	protected int obtenerEscala(long tamanio){
		int res=1;

		if(tamanio > 250000) {
			//escala en funcion del tamanio, maximo 12
			res = (int) (tamanio/250000);

			if(res>12){
				res = 12;
			}
			else {
				res++;
			}
		}
		return res;
	}	

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing first means items are not added again each time the menu is prepared.
		menu.clear();
		
		this.getActivity().getMenuInflater().inflate(R.menu.historial, menu);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(tag,"onOptionsItemSelected:"+item.getItemId());

		//upload_all
		if (item.getItemId() == R.id.upload_all) {
			// Uploads every complete, unsent entry in entradas. The filter item only notifies the
			// activity.
			SubirHistoricosAsync shda = new SubirHistoricosAsync();
			shda.execute();
		} else if (item.getItemId() == R.id.filtro) {
			filtrarHistoricos(idenc);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * items is the same list object that onStart assigned to entradas.
	 */
	public class HistorialListViewAdapter extends ArrayAdapter<EntradaHistorico> {
		private ArrayList<EntradaHistorico> items;

		public HistorialListViewAdapter(Context context, int textViewResourceId, ArrayList<EntradaHistorico> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// convertView is not reused, so every call inflates a new row view.
			v = vi.inflate(R.layout.historiallistview, parent, false);
			EntradaHistorico o = items.get(position);
			if (o != null) {
				TextView nombre = (TextView) v.findViewById(R.id.nomCuest);
				TextView timestamp = (TextView) v.findViewById(R.id.fechaCuest);
				TextView estadoCompleto = (TextView) v.findViewById(R.id.estadoCompCuest);
				TextView estadoEnvio = (TextView) v.findViewById(R.id.estadoEnvioCuest);
				TextView estadoES = (TextView) v.findViewById(R.id.notaCuest);

				ImageView botonUpload = (ImageView) v.findViewById(R.id.uploadCuest);
				ImageView botonDelete = (ImageView) v.findViewById(R.id.deleteCuest);

				TextView labelSec1 = (TextView) v.findViewById(R.id.tv_label_sec1);
				TextView labelSec2 = (TextView) v.findViewById(R.id.tv_label_sec2);
				TextView labelSec3 = (TextView) v.findViewById(R.id.tv_label_sec3);
				TextView labelSec4 = (TextView) v.findViewById(R.id.tv_label_sec4);
				TextView labelSec5 = (TextView) v.findViewById(R.id.tv_label_sec5);


				if (nombre != null){
					nombre.setText(o.getNombre());
				}
				if (timestamp!= null){
					timestamp.setText(o.getTimestamp());	
				}				
				if (estadoCompleto!= null){
					estadoCompleto.setText(o.getEstadoCompleto());	
				}
				if (estadoEnvio!= null){
					Log.d(tag, "estadoEnvioCuest != null) {"+o.getEstadoEnvio());
					estadoEnvio.setText(o.getEstadoEnvio());
				}
				else {
					Log.d(tag, "estadoEnvioCuest == null) {"+o.getEstadoEnvio());
				}
				if (estadoES!= null){
					estadoES.setText(o.getEstadoES());
				}

				// States are compared as localized resource texts, so they must match the texts
				// set in inicializarEncuestas. The discarded colour is applied last and overrides
				// the deactivated grey.
				if (o.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_desactivado).toString())){
					v.setBackgroundColor(getResources().getColor(R.color.grey));
				}			
				if (o.getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_descartado).toString())){
					v.setBackgroundColor(getResources().getColor(R.color.red_soft));
				}


				// Empty or missing labels hide their view, so a row shows only the sections that
				// have text.
				if(o.getLabel_sec1()!=null && o.getLabel_sec1().length()>0){
					labelSec1.setText(o.getLabel_sec1());
					labelSec1.setVisibility(View.VISIBLE);
				}
				else{
					labelSec1.setVisibility(View.GONE);
				}

				if(o.getLabel_sec2()!=null && o.getLabel_sec2().length()>0){
					labelSec2.setText(o.getLabel_sec2());
					labelSec2.setVisibility(View.VISIBLE);
				}
				else{
					labelSec2.setVisibility(View.GONE);
				}

				if(o.getLabel_sec3()!=null && o.getLabel_sec3().length()>0){
					labelSec3.setText(o.getLabel_sec3());
					labelSec3.setVisibility(View.VISIBLE);
				}
				else{
					labelSec3.setVisibility(View.GONE);
				}

				if(o.getLabel_sec4()!=null && o.getLabel_sec4().length()>0){
					labelSec4.setText(o.getLabel_sec4());
					labelSec4.setVisibility(View.VISIBLE);
				}
				else{
					labelSec4.setVisibility(View.GONE);
				}

				if(o.getLabel_sec5()!=null && o.getLabel_sec5().length()>0){
					labelSec5.setText(o.getLabel_sec5());
					labelSec5.setVisibility(View.VISIBLE);
				}
				else{
					labelSec5.setVisibility(View.GONE);
				}

				if (botonUpload != null) {			

					// The upload button appears only for unsent rows whose completeness text is
					// complete, discarded or incomplete.
					if((o.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_no_enviado).toString())&&o.getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_completo).toString()))
							||(o.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_no_enviado).toString())&&o.getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_descartado).toString()))
							||(o.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_no_enviado).toString())&&o.getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_incompleto).toString()))
							){

						botonUpload.setVisibility(View.VISIBLE);

						// Incomplete rows ask for confirmation before uploading; complete and
						// discarded rows upload on the first tap.
						if((o.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_no_enviado).toString())&&o.getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_incompleto).toString()))){

							botonUpload.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {

									LayoutInflater li = getActivity().getLayoutInflater();
									final View popup = li.inflate(R.layout.popuptxtencuesta,
											null);
									final AlertDialog alert = new AlertDialog.Builder(
											getActivity()).create();
									alert.setView(popup);
									alert.setInverseBackgroundForced(true);
									alert.setIcon(R.drawable.icon);
									alert.setTitle(R.string.app_name);
									alert.setCancelable(false);

									// Ok
									Button si = (Button) popup
											.findViewById(R.id.Button01);
									si.setText(getText(R.string.btn_si));
									si.setOnClickListener(new View.OnClickListener() {

										public void onClick(View v) {

											// A new task per tap, since an AsyncTask instance can
											// run only once.
											SubirHistoricoAsync shda=new SubirHistoricoAsync();
											shda.execute(o);

											alert.dismiss();
										}
									});						

									Button no = (Button) popup
											.findViewById(R.id.Button02);
									no.setText(getText(R.string.btn_no));

									no.setOnClickListener(new View.OnClickListener() {

										public void onClick(View v) {

											alert.dismiss();
										}
									});

									no.setVisibility(View.VISIBLE);

									TextView text = (TextView) popup
											.findViewById(R.id.TextView01);
									text.setText(R.string.lab_subir_incompleta);

									ProgressBar pb = (ProgressBar) popup
											.findViewById(R.id.progressBar1);
									pb.setVisibility(View.GONE);

									alert.show();						


								}
							});
						}
						else{
							botonUpload.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {						

									SubirHistoricoAsync shda=new SubirHistoricoAsync();
									shda.execute(o);					

								}
							});
						}					
					}
					else{
						botonUpload.setVisibility(View.GONE);
					}						
				}		

				if (botonDelete != null) {	
					// Only unsent, incomplete rows can be deleted. After the delete, onStart is
					// called directly to rebuild the list from the database.
					if((o.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_no_enviado).toString())
							&&o.getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_incompleto).toString()))){
						botonDelete.setVisibility(View.VISIBLE);
						botonDelete.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								borrarHistorico(o);
								onStart();
							}
						});
					}
					else{
						botonDelete.setVisibility(View.GONE);
					}						
				}		
			}
			return v;
		}
	}

	/**
	 * The dialog is created when the task object is constructed, so the task must be constructed
	 * while the fragment is attached. Dialog views are updated only on the UI thread.
	 */
	public class SubirHistoricoAsync extends AsyncTask<EntradaHistorico, Void, Void> {

		private AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
		private ProgressBar pb;
		private TextView text;
		private View v;

		protected void onPreExecute() {
			LayoutInflater li = getActivity().getLayoutInflater();
			v = li.inflate(R.layout.popuptxtencuesta, null);
			alert.setView(v);
			alert.setInverseBackgroundForced(true);
			alert.setIcon(R.drawable.icon);
			alert.setTitle(R.string.app_name);
			alert.setCancelable(false);

			text= (TextView)v.findViewById(R.id.TextView01);
			text.setText(R.string.lab_subiendo_cuest);
			pb=(ProgressBar)v.findViewById(R.id.progressBar1);
			pb.setVisibility(View.VISIBLE);
			alert.show();
		}

		@Override
		protected Void doInBackground(EntradaHistorico... params) {
			
			String msg_alerta;
			if (new Utilidades().isNetworkAvailable(getActivity().getApplicationContext())){

				// An entry whose completeness text is none of complete, discarded or incomplete
				// gets the not-complete message and is not uploaded.
				if(!params[0].getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_completo).toString())&&
						!params[0].getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_descartado).toString())&&
						!params[0].getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_incompleto).toString())){
					msg_alerta=getText(R.string.valoracion_no_completa).toString();
				}
				else{
					msg_alerta=SubirDatos(params[0].getIdpub(),params[0].getIdc())?getText(R.string.valoracion_transmitida).toString():getText(R.string.valoracion_no_transmitida).toString();
				}
			}
			else{
				msg_alerta=getText(R.string.valoracion_no_transmitida).toString();
			}

			final String msj = msg_alerta;
			// doInBackground runs off the UI thread, so dialog changes are posted back. The Finish
			// button closes the dialog and reloads the list.
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					pb.setVisibility(View.GONE);
					text.setText(msj);

					Button boton = (Button) v.findViewById(R.id.Button01);
					boton.setText(getText(R.string.btn_finalizar));
					boton.setOnClickListener(new View.OnClickListener() {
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
	 * Uploads every entry that is both complete and unsent, on a background thread. Each iteration
	 * reads the shared entradas list.
	 */
	public class SubirHistoricosAsync extends AsyncTask<Void, Void, Void> {

		private AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
		private ProgressBar pb;
		private TextView text;
		private View v;

		protected void onPreExecute() {
			LayoutInflater li = getActivity().getLayoutInflater();
			v = li.inflate(R.layout.popuptxtencuesta, null);
			alert.setView(v);
			alert.setInverseBackgroundForced(true);
			alert.setIcon(R.drawable.icon);
			alert.setTitle(R.string.app_name);
			alert.setCancelable(false);

			text= (TextView)v.findViewById(R.id.TextView01);
			text.setText(R.string.lab_subiendo_cuests);
			pb=(ProgressBar)v.findViewById(R.id.progressBar1);
			pb.setVisibility(View.VISIBLE);

			alert.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			int correctos = 0;
			int errores = 0;
			
			if (new Utilidades().isNetworkAvailable(getActivity().getApplicationContext())){
				for(EntradaHistorico eh:entradas){
					Log.d(tag,getText(R.string.estado_completo).toString()+" subirHistoricos "+eh.getEstadoCompleto()+" "+eh.getEstadoEnvio());
					// errores counts every entry that is not complete, whatever its send state. A
					// failed upload of a complete entry adds to neither count. With two complete
					// unsent entries, one accepted, plus one incomplete sent entry, correctos is 1
					// and errores is 1.
					if (eh.getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_completo).toString())){
						if (eh.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_no_enviado).toString())){
							if(SubirDatos(eh.getIdpub(),eh.getIdc())){
								correctos++;
							}
						}	
					} else {
						errores++;
					}					
				}
				
				// The resource string must be a format taking two integers: successful uploads,
				// then non-complete entries.
				final String msj = String.format(getResources().getString(R.string.valoraciones_transmitidas_desglose), correctos, errores); 
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						pb.setVisibility(View.GONE);
						text.setText(msj);
					}
				});

			}
			else{
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						text.setText(getText(R.string.valoracion_no_transmitida));
					}
				});
			}	

			// The Finish button is set up whether or not the network was available, and it reloads
			// the list through onStart.
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Button boton = (Button) v.findViewById(R.id.Button01);
					boton.setText(getText(R.string.btn_finalizar));
					boton.setOnClickListener(new View.OnClickListener() {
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
	 * @return the uriServidor
	 */
	public String getUriServidor() {
		return uriServidor;
	}

	/**
	 * @param uriServidor the uriServidor to set
	 */
	public void setUriServidor(String uriServidor) {
		// Used at the next SubirDatos call; it has no effect on the list itself.
		this.uriServidor = uriServidor;
	}


	/**
	 * Must be set before onStart whenever historico rows exist, because inicializarParams reads
	 * this object's params.
	 */
	public void setEncuesta(Encuesta encuesta) {
		this.encuesta = encuesta;
	}
}
