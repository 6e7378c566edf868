/*
 * Shows an outbox of completed survey entries that have not been sent, grouped by publication, and
 * lets the user upload each one. onCreate reads the user id and server URI from the intent and
 * loads the user's publications. drawBSalida then queries each publication's pending historico
 * rows through inicializarEntradas and fills one RecyclerView per publication through
 * BandejaSalidaAdapter. A row's send button starts SubirHistoricoAsync, which checks the network,
 * calls SubirDatos to build an XML document from the local SQLite tables and post it, and then
 * redraws the list. The manejadorbd and db fields are shared by every database method, and each
 * method reassigns them before use.
 */
package es.zentevia.bsalida;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.ManejadorBdCodec;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.contacto.ContactoActivity;
import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.EntradaHistorico;
import es.zentevia.listadoE.ListadoUpload;
import es.zentevia.menuppal.R;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.Camara;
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
import java.util.Date;
import java.util.List;

public class BandejaSalida extends AppCompatActivity {
	/**
	 * Name of the SQLite database opened by every helper created in this class, always with
	 * version 1.
	 */
	private static final String nombreBD="enquest";
	private LinearLayout ll_bsalida;
	private Typeface typeFaceReg;
	private ManejadorBd manejadorbd;
	
	/**
	 * The log tag is ListadoUpload's class name, so this activity's log lines appear under that
	 * class name.
	 */
	String tag=ListadoUpload.class.getName(); 
	/**
	 * Loaded once in onCreate. drawBSalida iterates this list on every redraw, so a redraw after
	 * an upload queries the entries again but not the publications.
	 */
	protected List<Encuesta> encuestas=null;
	/**
	 * Supplies the publication list for the user in inicializarEncuestas.
	 */
	protected PublicacionAccesoBD publicacionAccesoBD=new PublicacionAccesoBD();
	
	
	
	/**
	 * Copied from the intent in onCreate. idusu is bound into the publication and historico
	 * queries, and uriServidor is the upload target.
	 */
	String idr;
	String idusu;
	String uriServidor;
	/**
	 * Shared handle. inicializarEncuestas, inicializarEntradas and SubirDatos each reassign it
	 * before use and close it through manejadorbd.cerrarBasedatos.
	 */
	private SQLiteDatabase db;
	/**
	 * Writes the server's reply line and some encoding failures raised in SubirDatos.
	 */
	protected LogWriting lw;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bandeja_salida);
		// Created before anything else so the upload code can log through it.
		lw=new LogWriting(this);
		
		Intent intent = getIntent();
		idr=intent.getStringExtra("idr");
		idusu=intent.getStringExtra("idusu");
		uriServidor=getIntent().getStringExtra("uriServidor");
		
		Toolbar myToolbar=(Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		// Shows the up arrow. Taps on it reach onSupportNavigateUp, which behaves like Back.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		Utilidades.changeToolbarFont(myToolbar, BandejaSalida.this, "fonts/insightdisplaylight.ttf");
		
		TextView titulo= findViewById(R.id.bandejaSalidaTitulo);
		TextView texto= findViewById(R.id.bandejaSalidaTexto);
				

		// Kept in a field because drawBSalida applies it to every inflated publication row.
		typeFaceReg = Typeface.createFromAsset(getAssets(), "fonts/latoregular.ttf");
		
		titulo.setTypeface(typeFaceReg);
		texto.setTypeface(typeFaceReg);
		
		ll_bsalida=findViewById(R.id.ll_bsalida);
		// Starts empty, so drawBSalida draws nothing if inicializarEncuestas fails before
		// assigning a result.
		encuestas=new ArrayList<Encuesta>();
		
		// Must run before drawBSalida, which iterates the publications this loads.
		inicializarEncuestas();
		
		drawBSalida();
		setFooter();
	}
	
	private void drawBSalida(){
		// Clears the previous rows so that a redraw after an upload does not append duplicates.
		ll_bsalida.removeAllViews();
		
		View v=null;
		boolean hayPendientes=false;
		for(Encuesta encuesta: encuestas){
			List<EntradaHistorico> s=null;
			// A fresh row view for each publication. Each one holds its own RecyclerView.
			v=getLayoutInflater().inflate(R.layout.bandeja_salida_elem, null);
			
			LinearLayout ll_encabezado=v.findViewById(R.id.ll_encabezado);
			
			TextView txt_bsalida_tit=v.findViewById(R.id.txt_bsalida_tit);
			
			txt_bsalida_tit.setText(encuesta.getFormName());
			
			TextView txt_no=v.findViewById(R.id.txt_no);
			
			txt_bsalida_tit.setTypeface(typeFaceReg);
			txt_no.setTypeface(typeFaceReg);
			
			//obtener entradas pendientes de la encuesta
						
			
			s=inicializarEntradas(Integer.toString(encuesta.getId()));
			
			// inicializarEntradas never returns null. An empty list, from no matching rows or a
			// database error, shows the no-entries text and hides the column header.
			if (s !=null && s.size()>0){
				txt_no.setVisibility(TextView.GONE);
				ll_encabezado.setVisibility(LinearLayout.VISIBLE);
				hayPendientes=true;
				BandejaSalidaAdapter mAdapter = new BandejaSalidaAdapter(s);
				
				RecyclerView mRecyclerView = v.findViewById(R.id.bandejaSalidaRecycler_view);
				// Each publication's RecyclerView gets its own layout manager, because one cannot
				// be attached to two RecyclerViews.
				RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
				mRecyclerView.setLayoutManager(mLayoutManager);
				mRecyclerView.setItemAnimator(new DefaultItemAnimator());
				mRecyclerView.setAdapter(mAdapter);
			}
			else{
				txt_no.setVisibility(TextView.VISIBLE);
				ll_encabezado.setVisibility(LinearLayout.GONE);
			}
			
			ll_bsalida.addView(v);
		}
		// Only hides the shared message. inicializarEntradas makes it visible whenever a
		// publication has no pending rows.
		if(hayPendientes)
			findViewById(R.id.txt_enviadas).setVisibility(View.GONE);
	}
	
	/**
	 * Uploads one outbox entry off the main thread while a non-cancelable dialog shows progress.
	 * When done it replaces the progress bar with the outcome text and a finish button. Only
	 * params[0] is read, so each execute call handles one entry.
	 */
	public class SubirHistoricoAsync extends AsyncTask<EntradaHistorico, Void, Void> {

		/**
		 * Written on the worker thread in doInBackground and read inside the Runnable posted to
		 * the UI thread.
		 */
		String msjFinal="";
		/**
		 * Built when the task is constructed, which happens on the main thread inside the send
		 * button's click listener.
		 */
		AlertDialog alert=new AlertDialog.Builder(BandejaSalida.this).create();
		ProgressBar pb;
		View v;
		TextView text;
		
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground. The inflated view also holds the
			// finish button that is wired after the upload.
			v=getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
						    
		    //Personalizar el Dialog
		    alert.setView(v);
		    alert.setInverseBackgroundForced(true);
		    alert.setIcon(R.drawable.icon);
		    alert.setTitle(az.plainpie.R.string.app_name);
		    // The dialog cannot be dismissed with Back. It stays until the finish button is
		    // pressed.
		    alert.setCancelable(false);
		    text=(TextView)v.findViewById(R.id.TextView01);
		    text.setText(R.string.lab_subiendo_cuest);
		    pb=(ProgressBar)v.findViewById(R.id.progressBar1);
		    pb.setVisibility(View.VISIBLE);
		    
		    alert.show();
		}
		
		@Override
		protected Void doInBackground(final EntradaHistorico... params) {				
			Utilidades utilidades=new Utilidades();				
			Log.d(tag,params[0].toString());
			
			// Without a network connection SubirDatos is skipped and the not-transmitted message
			// is shown.
			if(utilidades.isNetworkAvailable(getApplicationContext())){
				// SubirDatos runs here on the worker thread, so its database reads, image encoding
				// and HTTP upload stay off the UI thread.
				boolean resSubidaDatos = SubirDatos(params[0].getIdpub(), params[0].getIdc());
				if(resSubidaDatos){
					msjFinal=  getText(R.string.valoracion_transmitida).toString();
				}
				else
					msjFinal=  getText(R.string.valoracion_no_transmitida).toString();					
			}else
				msjFinal=  getText(R.string.valoracion_no_transmitida).toString();
			
			
			// View changes must happen on the main thread, so the outcome is posted with
			// runOnUiThread instead of being applied here.
			runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	pb.setVisibility(View.GONE);
			    	text.setText(msjFinal);
			    	Button ok = (Button)v.findViewById(R.id.Button01);
					ok.setText(getText(R.string.btn_finalizar));
					ok.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							// Dismissing also calls onStart on this activity directly.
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
			// Runs on the main thread. The redraw runs inicializarEntradas again, so entries that
			// no longer match the pending query (estadoEnvio <> 1 and estadoCompleto = 1)
			// disappear.
			super.onPostExecute(result);
			//redibujar la Bandeja de Salida
			
			drawBSalida();
		}			
	}
	
	/**
	 * Binds one publication's pending entries to rows showing a date, a name and a send button.
	 * The list comes from inicializarEntradas, and the adapter never modifies it.
	 */
	public class BandejaSalidaAdapter extends RecyclerView.Adapter<BandejaSalidaAdapter.MyViewHolder> {
		private List<EntradaHistorico> entradas;
		/**
		 * Holds only the most recently inflated row. Each onCreateViewHolder call overwrites it.
		 */
		View itemView;
		
		
		
		/**
		 * Constructor con la lista de entradas .
		 *
		 */
		public BandejaSalidaAdapter(List<EntradaHistorico> entradas){
		    this.entradas=entradas;			
		}
		
		/**
		 * Caches the three row views so binding does not search the layout again.
		 */
		public class MyViewHolder extends RecyclerView.ViewHolder {
		    public TextView fecha;
		    public TextView nombre;
		    public Button enviar;
		    
		    public MyViewHolder(View view) {
		        super(view);
		        fecha=view.findViewById(R.id.bandejaSalidaFecha);
		        nombre=view.findViewById(R.id.bandejaSalidaTexto);
		        enviar=view.findViewById(R.id.bandejaSalidaBoton);
		    }
		}
		
		
		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			
			// attachToRoot is false so the row takes its layout params from the RecyclerView,
			// while the RecyclerView itself attaches the row.
			itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.bandeja_entrada_lista_fila, parent, false);
			
			TextView fecha=itemView.findViewById(R.id.bandejaSalidaFecha);
			TextView nombre=itemView.findViewById(R.id.bandejaSalidaTexto);

			// Fonts are set once for each created row rather than on each bind, because recycled
			// holders keep them.
			Typeface type = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/latobold.ttf");    
			fecha.setTypeface(type);
			
			type = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/latoregular.ttf");    
			nombre.setTypeface(type);
			
			return new MyViewHolder(itemView);
		}
		
		@Override
	    public void onBindViewHolder(MyViewHolder holder, int position) {
			// The position comes from the RecyclerView and is within 0 to getItemCount minus one.
			final EntradaHistorico entrada = entradas.get(position);
			holder.fecha.setText(entrada.getTimestamp());
	        holder.nombre.setText(entrada.getNombre());
	        
	        // Compares against the same localized not-sent label that inicializarEntradas stores,
	        // read here through EnquestSurvey.applicationContext. Both reads must resolve to the
	        // same language for the button to appear.
	        if(entrada.getEstadoEnvio().equalsIgnoreCase(EnquestSurvey.applicationContext.getText(R.string.estado_no_enviado).toString()))
	        {
	        	holder.enviar.setVisibility(View.VISIBLE);
	        	holder.enviar.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Each tap starts a new task for this entry.
						new SubirHistoricoAsync().execute(entrada);
						
					}
				});
	        }
	        else
	        {	        	
	        	// Hidden explicitly because holders are recycled and may still show the button
	        	// from an earlier not-sent entry.
	        	holder.enviar.setVisibility(View.GONE);
	        }
	        
		}

		@Override
		public int getItemCount() {
			// Fixed for the adapter's life, because the list is never changed after construction.
			return entradas.size();
		}
	}
	
	/**
	 * Creates a new ManejadorBd on each call. It replaces whatever handler is in the field,
	 * including the ManejadorBdCodec that inicializarEntradas stores.
	 */
	protected void setManejador(){
		manejadorbd = new ManejadorBd(this, nombreBD, null, 1);                
	}

	/**
	 * Loads the user's publications into encuestas. On any exception the field keeps its previous
	 * value and the error is only logged.
	 */
	protected void inicializarEncuestas() {
		
		Log.d(tag, "inicializarEncuestas");
		try {
			
			setManejador();					
			db=manejadorbd.getReadableDatabase();
			
			// idusu comes from the intent extra read in onCreate.
			encuestas = publicacionAccesoBD.listPublicacion(db, idusu);
			
			manejadorbd.cerrarBasedatos(db);
			
			return;
		}catch (SQLiteFullException e) {
			Log.e(tag, "Bd llena," +  e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteDiskIOException e) {	
			Log.e(tag, "Error acceso I/O a bd," +  e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteConstraintException e) {
			Log.e(tag, "Error constraint en bd," +  e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteDatabaseCorruptException e) {
			Log.e(tag, "Bd corupta," +  e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLException e) {
			Log.e(tag, "Error bd generico," +  e);
			manejadorbd.cerrarBasedatos(db);
		} catch (Exception e) {
			Log.e("BACKGROUND_PROC", e.toString());
		}
		return;
		
	}
	
	/**
	 * Returns the user's completed entries for one publication that are not yet sent, joining
	 * historico to cuestionario by idc. It never returns null: on a database error it returns
	 * whatever rows were read before the failure.
	 */
	private List<EntradaHistorico> inicializarEntradas(String idPub) {
		List<EntradaHistorico> entradas=new ArrayList<EntradaHistorico>();
		Cursor c = null;
		
		try {
			
			// Uses ManejadorBdCodec instead of ManejadorBd and stores it in the shared field, so
			// the next setManejador call replaces it.
			manejadorbd=new ManejadorBdCodec(this, nombreBD, null, 1);
			db=manejadorbd.getReadableDatabase();
			
			String[] params=new String[2];
			// Bind order matches the placeholders: the user id first, then the publication id.
			params[0]=idusu;
			params[1]=idPub;
			
			// Columns by position are 0 nombre, 1 timestamp, 2 estadoFoto, 3 estadoES, 4
			// estadoEnvio and 5 idc. The code below reads them by these indices.
			c = db.rawQuery("select h.nombre, h.timestamp, h.estadoFoto, h.estadoES, h.estadoEnvio, h.idc from historico h, cuestionario c where h.idusuario=? and h.idc = c.id and c.idpub = ? and estadoEnvio <> 1 and estadoCompleto = 1;", params);
			if (c.moveToFirst()) {
				//Recorremos el cursor hasta que no haya más registros
				EntradaHistorico entrada =null;
				do {
					entrada = new EntradaHistorico();					
					// idPub must be numeric. A NumberFormatException is caught by the generic
					// handler below, which returns the rows collected so far.
					entrada.setIdpub(Integer.parseInt(idPub));
					entrada.setNombre(c.getString(0));					
					// The timestamp column holds epoch milliseconds as text. For example "0"
					// formats as 01/01/1970 00:00:00 when the default zone is UTC.
					Timestamp ts = new Timestamp(Long.parseLong(c.getString(1)));
					String format = "dd/MM/yyyy HH:mm:ss";
					// A new formatter is built for each row, using the device's default locale and
					// time zone.
					SimpleDateFormat sdf = new SimpleDateFormat(format);					   
					entrada.setTimestamp(sdf.format(ts));
					
					// The fifth selected column maps 0 to the not-sent label, 1 to sent and
					// anything else to disabled. The adapter shows the send button only for the
					// not-sent label.
					if(c.getInt(4) == 0)
						entrada.setEstadoEnvio(getText(R.string.estado_no_enviado).toString());
					else if(c.getInt(4) == 1)
						entrada.setEstadoEnvio(getText(R.string.estado_enviado).toString());
					else
						entrada.setEstadoEnvio(getText(R.string.estado_desactivado).toString());
					
					// The label depends on columns 3 and 2. Column 3 at 0 with column 2 at 1 gives
					// incompleto, and column 3 at 2 with column 2 at 1 gives descartado. Any other
					// column-3 value gives completo. A column-3 value of 0 or 2 with a column-2
					// value other than 1 leaves no label set.
					if(c.getInt(3) == 0){
						if(c.getInt(2) == 1)
							entrada.setEstadoCompleto(getText(R.string.estado_incompleto).toString());
					}else if(c.getInt(3) == 2){
						if(c.getInt(2) == 1)
							entrada.setEstadoCompleto(getText(R.string.estado_descartado).toString());
					}
					else{
						entrada.setEstadoCompleto(getText(R.string.estado_completo).toString());
					}
					// The idc is what SubirHistoricoAsync later passes to SubirDatos as the
					// questionnaire id.
					entrada.setIdc(c.getInt(5));
					entrada.setEstadoES(c.getString(4));
					entradas.add(entrada);						
					
				} while(c.moveToNext());
			} else{
				// This view is made visible whenever any publication has no pending rows, and
				// drawBSalida hides it again when another publication has pending rows.
				TextView txt_no_enviadas= findViewById(R.id.txt_enviadas);
				txt_no_enviadas.setVisibility(TextView.VISIBLE);
			}
			
			//no olviden cerrar lo abierto
			c.close();
			// Closes on the success path. The finally block below closes the cursor if an
			// exception skipped this point.
			manejadorbd.cerrarBasedatos(db);
			
			
			return entradas;
		} catch (SQLiteFullException e) {
			Log.d(tag, "Bd llena," +  e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteDiskIOException e) {	
			Log.d(tag, "Error acceso I/O a bd," +  e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteConstraintException e) {
			Log.d(tag, "Error constraint en bd," +  e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteDatabaseCorruptException e) {
			Log.d(tag, "Bd corupta," +  e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLException e) {
			Log.d(tag, "Error bd generico," +  e);
			manejadorbd.cerrarBasedatos(db);
		} catch (Exception e) {
			Log.e("BACKGROUND_PROC", e.toString());
			manejadorbd.cerrarBasedatos(db);
		} finally {
			// Runs on every path, so the cursor is not left open when a row conversion throws.
			if (c != null && !c.isClosed())
				c.close();
		}
		return entradas;
		
	}
	
	/**
	 * Wires the footer links. Contact opens ContactoActivity and finishes this activity, so Back
	 * from there does not return here. Legal opens the url_legal string resource in an external
	 * viewer through ACTION_VIEW.
	 */
	private void setFooter() {
		//FindIds
		TextView tv_contacta= findViewById(R.id.tv_contacta);
		TextView tv_legal= findViewById(R.id.tv_legal);
		TextView tv_gfk= findViewById(R.id.tv_gfk);
		
		//Typefaces
		Typeface typeFaceReg = Typeface.createFromAsset(getAssets(), "fonts/latoregular.ttf");
		
		//Changing fonts
		tv_contacta.setTypeface(typeFaceReg);
		tv_legal.setTypeface(typeFaceReg);
		tv_gfk.setTypeface(typeFaceReg);
		
		//OnclickListeners
		tv_contacta.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent i = new Intent(BandejaSalida.this, ContactoActivity.class);
				BandejaSalida.this.startActivity(i);
				finish();
			}
		});
		
		tv_legal.setOnClickListener(new View.OnClickListener() {			
			
			public void onClick(View v) {
				String idioma=getSharedPreferences("configuracion", Context.MODE_PRIVATE).getString("idioma", "");
				
				Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(getString(R.string.url_legal)));
				
				BandejaSalida.this.startActivity(i);
			}
		});
	}
	
	// Subir Historico
	public boolean SubirDatos(int idPublicacion, int idCuestionario) {
		// Builds one upload document for questionnaire idCuestionario from the publicacion,
		// usuario, historico, cuestionario, cr, catalogos and ddtipoe tables, posts it to
		// uriServidor, and updates historico on an accepted reply. It returns false when the
		// usuario row is missing, when the gateway returns no stream, when the reply is null or
		// "false", on IOException, and when a photo decode throws.
		Log.d("SubirDatos", "Entra");
		StringBuilder documento = new StringBuilder();
		
		List<String> encuestasSubidas = new ArrayList<String>();
		
		// The declaration names ISO-8859-1. The encoding actually used on the wire is decided by
		// Pasarela.upload.
		documento.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>");
									
			//obtenemos el IDER
			int ider=0;
			int idpubr=0;
			// This local int, read from the publicacion row, hides the String field of the same
			// name, so the usuario lookup below uses it rather than the intent extra.
			int idusu=0;
			int tieneGPS=0;
			String[] params = new String[1];
			params[0] = Integer.toString(idPublicacion);
			
			setManejador();
			
			db = manejadorbd.getReadableDatabase();
			Cursor c = db.rawQuery("select ider,idpubr,idusu,tieneGPS from publicacion where id=?;", params);
			
			// If several rows match, the loop keeps the last row's values. If none match, all four
			// stay 0.
			if (c.moveToFirst()) {
			    //Recorremos el cursor hasta que no haya más registros
			    do {
			    	ider = c.getInt(0);
			    	idpubr = c.getInt(1);
			    	idusu = c.getInt(2);
			    	tieneGPS = c.getInt(3);
			    } while(c.moveToNext());
			}
			c.close();
			manejadorbd.cerrarBasedatos(db);
			
			
			// This local idr hides the field of the same name. It is filled from usuario and sent
			// as idur.
			int idr = 0;
			String p_id = "";
			String tipoUsuario = "";
			int insertar = 0;
			
			params = new String[1];
			params[0] = String.valueOf(idusu);
			
			setManejador();
			
			db = manejadorbd.getReadableDatabase();
			c = db.rawQuery("select idr,idgfk,tipousuario from usuario where id=?;", params);
			
			// insertar becomes 1 only when the usuario row exists. Otherwise nothing is built or
			// sent, and the method returns false at its end.
			if (c.moveToFirst()) {
		    	idr = c.getInt(0);
		    	p_id = c.getString(1);
		    	tipoUsuario = c.getString(2);
		    	insertar = 1;
			}
			c.close();
			manejadorbd.cerrarBasedatos(db);
			
			if(insertar!=0){
				params = new String[2];
				params[0] = String.valueOf(idCuestionario);
				params[1] = String.valueOf(idusu);
				
				
				String estadoFoto = "";
				setManejador();
				
				db = manejadorbd.getReadableDatabase();
				// Only the first matching row's estadoFoto is used.
				c = db.rawQuery("select estadoFoto from historico where idc=? and idusuario=?;", params);
				
				if (c.moveToFirst()) {
			    	estadoFoto = c.getString(0);
				}
				c.close();
				manejadorbd.cerrarBasedatos(db);
				
				setManejador();
				// This handle stays open for all remaining reads, up to the close after the
				// cuestionario element is finished.
				db = manejadorbd.getReadableDatabase();
					
				String params2="";
				String params3="";
				String track="";
				String params4="";
				// -999 marks the coordinates as unread. The GPS attributes are written only when
				// both differ from it.
				double latitud=-999;
				double longitud=-999;
				String precision ="0";
				PackageInfo pInfo;
				// Sent as "android" followed by versionName. It stays Desc if the package lookup
				// fails.
				String version = "Desc";
				try {
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					version = pInfo.versionName;
				} catch (PackageManager.NameNotFoundException e1) {
					Log.e("Version", "No se puede obtener la version");
				}  

				Utilidades utilidades=new Utilidades();
				
				// Coordinates, precision, params and track are read only when tieneGPS is 1.
				// Otherwise track stays empty and precision stays "0".
				if(tieneGPS==1){
					params = new String[1];
					params[0] = Integer.toString(idCuestionario);
					
					c = db.rawQuery("select latitud, longitud, precision, params, track from cuestionario where id=?;", params);
					
					if (c.moveToFirst()) {
				    	latitud=c.getDouble(0);
				    	longitud=c.getDouble(1);
				    	precision = c.getString(2);
				    	params3  = c.getString(3);
				    	track=c.getString(4);
					}
					c.close();
				}
				
				String dispositivo = "GPS NO Activo";
				if (precision != null) {
					// precision is stored as value#device. "5.0#gps" gives precision 5.0 and
					// dispositivo gps, while a value without '#' keeps dispositivo as GPS NO
					// Activo.
					String[] lprec = precision.split("\\#"); 
					if (lprec.length>0) {
						precision = lprec[0];
					}
					if (lprec.length>1) {
						dispositivo = lprec[1];
					}
				}
				
				// A null params column would otherwise print as "null" in the concatenation below.
				if (params3==null)
					params3="";
									
				// Only the two exact estadoFoto labels, compared case-insensitively, add an isfoto
				// flag. Any other value adds nothing.
				if(estadoFoto!=null && estadoFoto.length()>0)
				{	
					if(estadoFoto.equalsIgnoreCase("Falta Ticket")){
						params2 = "isfoto=0;";
					}
					else if(estadoFoto.equalsIgnoreCase("Ticket OK")){
						params2 = "isfoto=1;";
					}					
				}
				
				
				// params3 may already be wrapped as params='...'. The wrapper and all single
				// quotes are stripped, and the content is URL-encoded and wrapped again. For
				// example, params='a=1;' plus isfoto=1; becomes params='a%3D1%3Bisfoto%3D1%3B'.
				// When every part is empty the result is params=''.
				String tipoUsuarioParam=params3+params2+params4;
				try {
					tipoUsuarioParam=tipoUsuarioParam.replace("params='", "");
					tipoUsuarioParam=tipoUsuarioParam.replace("'", "");
					tipoUsuarioParam = URLEncoder.encode(tipoUsuarioParam,"utf-8");				
					tipoUsuarioParam="params='"+tipoUsuarioParam+"'";
				} catch (UnsupportedEncodingException e) {
					Log.d(tag, "UnsupportedEncodingException " + e.toString());
				}
				
				// dispositivo joins three parts with '#': the device info, the unique id generated
				// from p_id, and the GPS device part taken from precision.
				documento.append("<upload p_id='" + p_id + "' ider='" + ider + "' idpubr='" + idpubr + "' idur='" + idr + "' version='android" + version + "' tipousuario='" + tipoUsuario + "' " + tipoUsuarioParam + " dispositivo='" + utilidades.getDeviceInfo() + "#" + utilidades.generarIdUnico(getApplicationContext(), p_id) + "#" + dispositivo + "'>");
				
				params = new String[1];
				params[0] = Integer.toString(idCuestionario);
				
				String marcaini="";
				String marcafin="";
				String idunico="";
				
				c = db.rawQuery("select timestampini, timestampfin, idunico from cuestionario where id=?;", params);
				
				if (c.moveToFirst()) {
			    	marcaini = c.getString(0);
			    	marcafin = c.getString(1);
			    	// idunico holds a complete attribute text, or stays empty when no cuestionario
			    	// row matches.
			    	idunico = "idunico='"+c.getString(2)+"'";
				}
				c.close();
				
				
									
				//obtenemos los Datos asociados al IDC (Cr)
				
				Long tsLong = (new Date()).getTime();
				
				// CFIN is kept for estadoCompleto 1, for any unlisted value, or when there is no
				// historico row. The values 2, 0, 3 and 4 map to DESCARTADO, ABIERTO, ADICIONAL
				// and CUOTAFULL.
				String estadoCuestionario = "CFIN";
				
				params = new String[1];
				params[0] = Integer.toString(idCuestionario);
				c = db.rawQuery("select estadoCompleto from historico where idc=?;", params);
				
				if (c.moveToFirst()) {
				    if (c.getInt(0) == 2) {
				    	estadoCuestionario = "DESCARTADO";
				    }else if(c.getInt(0) == 0){
				    	estadoCuestionario = "ABIERTO";
				    }else if(c.getInt(0) == 3){
				    	estadoCuestionario = "ADICIONAL";
				    }else if(c.getInt(0) == 4){
				    	estadoCuestionario = "CUOTAFULL";
				    }
				}
				
				c.close();
				
				// With GPS on but a coordinate still at -999, the element is written without
				// latitud, longitud and precision.
				if (tieneGPS==1 && latitud!=-999 && longitud!=-999) {
					documento.append("<cuestionario estado='" + estadoCuestionario + "' marcaini='" + marcaini + "' marcafin='" + marcafin + "' marcatemporal='" + tsLong + "' latitud='" + latitud + "' longitud='" + longitud + "' precision='" + precision + "' " + idunico + " track='" + track + "'>");
				}else{
					documento.append("<cuestionario estado='" + estadoCuestionario + "' marcaini='" + marcaini + "' marcafin='" + marcafin + "' marcatemporal='" + tsLong + "' " + idunico + " track='" + track + "'>");
				}
				
				params = new String[1];
				params[0] = Integer.toString(idCuestionario);
				// Answers are written in idcat order, so negative idcat rows, the matrix answers,
				// come first.
				c = db.rawQuery("select idcat,valor,fecha_inicio,fecha_contestada,tcontestacion,ttotal,tpromedio,vecescargada from cr where idc=? order by idcat;", params);
				encuestasSubidas.add(Integer.toString(idCuestionario));
				if (c.moveToFirst()) {
				    //Recorremos el cursor hasta que no haya más registros
					int idcat=0;
					String valorCR="";
					String codigoDinamico = "";
					String fechaInicioCR="";
					String fechaContestadaCR="";
					float tcontestacionCR=0;
					float ttotalCR=0;
					float tpromedioCR=0;
					int vecesCargadaCR=0;
				    do {
				    	idcat = c.getInt(0);
				    	valorCR= c.getString(1);
				    	fechaInicioCR=c.getString(2);
				    	fechaContestadaCR=c.getString(3);
				    	tcontestacionCR=c.getFloat(4);
				    	ttotalCR=c.getFloat(5);
				    	tpromedioCR=c.getFloat(6);
				    	vecesCargadaCR=c.getInt(7);
				    	
				    	// A negative idcat has a valor of the form "rr#pr". With idcat -7 and
				    	// valor "3#12", the lookup uses catalogos pubpr 12 and pubrr 3, and the
				    	// element sends pubpr 12 and pubrr 7.
				    	if (idcat<0) {
				    		//Buscar en ObjectCRS y CR en el campo valor para recuperar la respuesta de una Matriz
				    		String[] rr = valorCR.split("\\#");
				    		// valor must contain '#' for rr[1] to exist.
				    		String[] catalogos_params = new String[2];
				    		catalogos_params[0] = rr[1];
				    		catalogos_params[1] = rr[0];
				    		Cursor c2 = db.rawQuery("select pubfr,pubbr,orden,ddtipoe,plantillapreg from catalogos where pubpr=? and pubrr=?;", catalogos_params);
				    						    		
				    		if(c2.moveToFirst())
				    		{
				    			do{
				    				int idcatalogos_pubfrb=  c2.getInt(0);
				    				int idcatalogos_pubbb=  c2.getInt(1);
				    				int idcatalogos_pubpb= Integer.parseInt(rr[1]);
				    				int idcatalogos_pubrb=  -idcat;
				    				int idcatalogos_orden=  c2.getInt(2);
				    				int idcatalogos_ddtipoe=  c2.getInt(3);
				    				String plantillapreg=c2.getString(4);
				    				Log.d("SubirDatos", "fr"+idcatalogos_pubfrb+" br"+idcatalogos_pubbb+" pr"+idcatalogos_pubpb+" rr"+idcatalogos_pubrb+ " orden"+ idcatalogos_orden + " ddtipoe" + idcatalogos_ddtipoe);
				    				String[] params_ddtipoe = new String[1];
									params_ddtipoe[0] = Integer.toString(idcatalogos_ddtipoe);
									// Translates the ddtipoe id into its cod, which selects the
									// value formatting below. If nothing is found, the code from
									// the previous row stays.
									List<String> l = manejadorbd.listaResultados(db, params_ddtipoe, "select cod from ddtipoe where id=?;");
									if (l.size()>0) {
										codigoDinamico = l.get(0);
									}
				    				
				    				// A row is written when its type is not 10 and valor is
				    				// non-null, or when its type is 10 with plantillapreg 2 or 4.
				    				// Other type-10 rows write nothing in this branch.
				    				if((idcatalogos_ddtipoe != 10 && valorCR != null) || (idcatalogos_ddtipoe == 10 && plantillapreg.equalsIgnoreCase("2")) || (idcatalogos_ddtipoe == 10 && plantillapreg.equalsIgnoreCase("4")) )
					    			{	
					    				if(idcatalogos_ddtipoe == 10 && plantillapreg.equalsIgnoreCase("2")) //Es una Firma
						    			{
						    				// The PNG data-URL prefix is removed so that upload
						    				// carries only the base64 payload. The file name is
						    				// ider_idpubr_tsLong.jpg.
						    				documento.append("<respuesta pubfr='"+idcatalogos_pubfrb+"' pubbr='"+idcatalogos_pubbb+"' pubpr='"+idcatalogos_pubpb+"' pubrr='"+idcatalogos_pubrb+"' orden='"+idcatalogos_orden+"' valor='"+ider+"_"+idpubr+"_"+tsLong+".jpg' upload='"+valorCR.replace("data:image/png;base64,", "")+"' fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"'/>");
						    			}
					    				else if(!valorCR.contains("|"))
					    				{
					    					// For these choice-like codes, a value without '|' is
					    					// sent empty.
					    					if(codigoDinamico.equalsIgnoreCase("choice") || codigoDinamico.equalsIgnoreCase("checkbox") || codigoDinamico.equalsIgnoreCase("groupbutton") || codigoDinamico.equalsIgnoreCase("autocomplete"))
					    					{
						    					valorCR = "";
					    					}
						    				else{
						    					if(codigoDinamico.equalsIgnoreCase("busqueda"))
												{
													Log.d(tag,""+idcatalogos_pubpb+" "+idcatalogos_pubrb+" Busqueda valor:"+valorCR);
													// busqueda keeps the text after the first ';', so
													// "12;Madrid" sends Madrid.
													valorCR=valorCR.split("\\;")[1];
												}
						    				}
					    					
						    				if(idcatalogos_ddtipoe == 10 && plantillapreg.equalsIgnoreCase("4")){ //Es una grabacion de audio
						    					
						    					// Only values pointing into a /files/audio/ path are
						    					// read from disk and embedded through getStringFile.
						    					// The file:/ prefix is stripped to leave a plain
						    					// path, and the original value is sent as ruta.
						    					if(valorCR.contains("/files/audio/")){
							    					String rutaAudio=valorCR.replace("file:/","");
							    					
							    					File fAudio=new File(rutaAudio);
							    					documento.append("<respuesta pubfr='"+idcatalogos_pubfrb+"' pubbr='"+idcatalogos_pubbb+"' pubpr='"+idcatalogos_pubpb+"' pubrr='"+idcatalogos_pubrb+"' orden='"+idcatalogos_orden+"' valor='"+ider+"_"+idpubr+"_"+tsLong+".3gp' upload='"+utilidades.getStringFile(fAudio)+"' fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"' ruta='"+valorCR+"'/>");
							    					
							    					valorCR = rutaAudio;
							    				}
						    					else{
							    					try {
							    						// Any other audio value is sent URL-encoded as
							    						// valor, with an empty upload.
							    						valorCR = URLEncoder.encode(valorCR,"utf-8");
													} catch (UnsupportedEncodingException e) {
														lw.writeExceptionLog(tag, e);
													}
							    					documento.append("<respuesta pubfr='"+idcatalogos_pubfrb+"' pubbr='"+idcatalogos_pubbb+"' pubpr='"+idcatalogos_pubpb+"' pubrr='"+idcatalogos_pubrb+"' orden='"+idcatalogos_orden+"' valor='"+valorCR+"' upload='' fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"'/>");
						    					}					    					
							    			}
							    			else{
							    				try {
							    					valorCR = URLEncoder.encode(valorCR,"utf-8");
												} catch (UnsupportedEncodingException e) {
													Log.d(tag, "UnsupportedEncodingException " + e.toString());
												}
							    				
							    				documento.append("<respuesta pubfr='"+idcatalogos_pubfrb+"' pubbr='"+idcatalogos_pubbb+"' pubpr='"+idcatalogos_pubpb+"' pubrr='"+idcatalogos_pubrb+"' orden='"+idcatalogos_orden+"' valor='"+valorCR+"' upload='' fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"'/>");				    				
							    			}
					    				}
					    				else if(codigoDinamico.equalsIgnoreCase("matriz"))
					    				{
						    				// A matriz value containing '|' is sent whole,
						    				// URL-encoded.
						    				try {
									    		valorCR = URLEncoder.encode(valorCR,"utf-8");
											} catch (UnsupportedEncodingException e) {
												Log.d(tag, "UnsupportedEncodingException " + e.toString());
											}
											documento.append("<respuesta pubfr='"+idcatalogos_pubfrb+"' pubbr='"+idcatalogos_pubbb+"' pubpr='"+idcatalogos_pubpb+"' pubrr='"+idcatalogos_pubrb+"' orden='"+idcatalogos_orden+"' valor='"+valorCR+"' upload='' fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"'/>");
					    				}
					    				else{
						    				// Otherwise the answer is the text after the first
						    				// '|', so "4|Rojo;" sends Rojo. The trailing ';' is
						    				// removed only when it is the first ';' in that text.
						    				// With nothing after the '|', split drops the empty
						    				// part and valor is sent empty.
						    				String[] splitV=valorCR.split("\\|");
							    			
							    			if(splitV.length>1)
							    			{
							    				if(splitV[1].contains(";"))
							    				{
							    					if(splitV[1].indexOf(";")==splitV[1].length()-1)
							    					splitV[1]=splitV[1].replace(";", "");
							    				}
							    				try {
								    					splitV[1] = URLEncoder.encode(splitV[1],"utf-8");
												} catch (UnsupportedEncodingException e) {
														Log.d(tag, "UnsupportedEncodingException " + e.toString());
												}
												
								    				documento.append("<respuesta pubfr='"+idcatalogos_pubfrb+"' pubbr='"+idcatalogos_pubbb+"' pubpr='"+idcatalogos_pubpb+"' pubrr='"+idcatalogos_pubrb+"' orden='"+idcatalogos_orden+"' valor='"+splitV[1]+"' upload='' fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"'/>");							    				
							    			}
							    			else
							    			{
							    				documento.append("<respuesta pubfr='"+idcatalogos_pubfrb+"' pubbr='"+idcatalogos_pubbb+"' pubpr='"+idcatalogos_pubpb+"' pubrr='"+idcatalogos_pubrb+"' orden='"+idcatalogos_orden+"' valor='' upload='' fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"'/>");							    				
							    			}
					    				}
					    				
					    				// Reset so that a later catalog row whose ddtipoe lookup
					    				// finds nothing does not reuse this code.
					    				codigoDinamico = "";
					    			}
				    			}while(c2.moveToNext());				    					    			
				    		}
				    		
				    		c2.close();
				    	}
				    	else{
				    		String[] obj_params = new String[1];
				    		obj_params[0] = Integer.toString(idcat);
				    		//Leemos el Objeto para tener los pr y rr (su valor del pedido, tendrá el idcat del objeto seleccionado)
				    		Cursor c2 = db.rawQuery("select pubfr,pubbr,pubpr,pubrr,orden,ddtipoe,plantillapreg from catalogos where id=? and pubrr<>-1;", obj_params);
				    		if(c2.moveToFirst())
				    		{
				    			do{
				    				int idcatalogos_pubfr=  c2.getInt(0); 
				    				int idcatalogos_pubbr=  c2.getInt(1); 
				    				int idcatalogos_pubpr=  c2.getInt(2); 
				    				int idcatalogos_pubrr=  c2.getInt(3);
				    				int idcatalogos_orden=  c2.getInt(4);
				    				int idcatalogos_ddtipoe=  c2.getInt(5);
				    				String plantillapreg=c2.getString(6);
				    				Log.d("SubirDatos", "fr"+idcatalogos_pubfr+" br"+idcatalogos_pubbr+" pr"+idcatalogos_pubpr+" rr"+idcatalogos_pubrr+ " orden"+ idcatalogos_orden + " ddtipoe" + idcatalogos_ddtipoe);
				    					
				    				String[] params_ddtipoe = new String[1];
									params_ddtipoe[0] = Integer.toString(idcatalogos_pubpr);
									// Two-step lookup: first the ddtipoe of the catalogos row with
									// this pubpr and pubrr -1, then that id's cod.
									List<String> l = manejadorbd.listaResultados(db, params_ddtipoe, "select ddtipoe from catalogos where pubpr=? and pubrr=-1;");
									if (l.size()>0) {
										params_ddtipoe = new String[1];
										params_ddtipoe[0] = l.get(0);
										l = manejadorbd.listaResultados(db, params_ddtipoe, "select cod from ddtipoe where id=?;");
										if (l.size()>0) {
											codigoDinamico = l.get(0);
										}
									}
				    				
				    				
				    				// Type 10 with plantillapreg other than 2 or 4 holds a photo
				    				// path. An empty value sends an empty respuesta.
				    				if(idcatalogos_ddtipoe == 10 && valorCR != null && !plantillapreg.equalsIgnoreCase("2") && !plantillapreg.equalsIgnoreCase("4")) {
					    			  if (valorCR.length()>0) {
					    				  
					    				String rutaFoto="";
					    				byte[] bytes_tot;
					    				String code="";
					    				
					    				// Strips the file:/ prefix to get a filesystem path. The
					    				// original valor is still sent as ruta.
					    				rutaFoto=valorCR.replace("file:/","");
					    				
					    				Log.d(tag, "rutaFoto:" + rutaFoto);
					    				File ifoto = new File(rutaFoto);
					    				// File.length is 0 for a missing file, which gives scale
					    				// 1. decodeFile then returns null, and an empty respuesta
					    				// is written.
					    				Long len = ifoto.length();		    				
					    				Long valorLastModified = ifoto.lastModified();								    				
					    				
					    				// tsLong was taken once before the answers loop, so every
					    				// photo, signature and audio in one upload shares the
					    				// ider_idpubr_tsLong stem and differs only in extension.
					    				String fotoName=ider+"_"+idpubr+"_"+tsLong+".jpg";
							            ByteArrayOutputStream baos = new ByteArrayOutputStream();
							            
							            BitmapFactory.Options options = new BitmapFactory.Options();
							            
							            // obtenerEscala receives the file length in bytes. Larger
							            // files are decoded at a lower resolution.
							            int scale = obtenerEscala(len);
							            if (scale > 1) {
							            	options.inSampleSize = scale;
							            }
							            
							            Bitmap bitmap = null;
							            try {
											bitmap = BitmapFactory.decodeFile(rutaFoto, options);
										} catch (Exception e) {
											// A decode exception ends the whole upload with false.
											return false;
										}
							            if (bitmap != null) {
							            	// The image is re-encoded as JPEG at quality 70
							            	// whatever the source format. recycle frees the pixels
							            	// once they are compressed.
							            	bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
								            bitmap.recycle();
								            
								            bytes_tot = baos.toByteArray();
								            try {
												baos.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
								            
								            // Base64.DEFAULT wraps its output with line breaks, so
								            // the upload attribute spans several lines.
								            code = Base64.encodeToString(bytes_tot, Base64.DEFAULT);
   
				    			    		String exifDateTime = "";
				    			    		//Leemos la fecha de foto de la foto de los metadatos.
				    			    		Camara camara=new Camara(BandejaSalida.this);
				    						ExifInterface exif = camara.getExif(rutaFoto);
				    			            exifDateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
				    			            
				    			            // Below API 24 only TAG_DATETIME is read. From API 24
				    			            // the original date is tried first, then the digitized
				    			            // date, then the plain date.
				    			            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){				    			            	
				    			            	exifDateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
				    			            	if(exifDateTime==null || exifDateTime.length()==0){
				    			            		exifDateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
				    			            		
				    			            		if(exifDateTime==null || exifDateTime.length()==0)
				    			            			exifDateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);					    			            		
				    			            	}
				    			            }				    			            
						            		
						            		// The file's modification time, formatted in the same
						            		// yyyy:MM:dd HH:mm:ss style as EXIF dates.
						            		String valorLastModifiedNew = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(valorLastModified);						            		
						            		
				    			            float[] latt_long = new float[2];								            		
						            		String strLongitud = "",strLatitud="";
											
											// getLatLong fills the array and returns true only
											// when the EXIF data carries a position. Otherwise
											// both attributes are sent empty.
											if (exif.getLatLong(latt_long)) {
												strLatitud = Float.toString(latt_long[0]);
												strLongitud = Float.toString(latt_long[1]);
											}
											
											// valor is double-quoted here, unlike in the other
											// respuesta elements.
											documento.append("<respuesta pubfr='"+idcatalogos_pubfr+"' pubbr='"+idcatalogos_pubbr+"' pubpr='"+idcatalogos_pubpr+"' pubrr='"+idcatalogos_pubrr+"' orden='"+idcatalogos_orden+"' valor=\""+fotoName+"\" upload='"+code+"' fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"' fecha_foto='"+ exifDateTime + "' fecha_foto_modif='" + valorLastModifiedNew + "' ruta='" + valorCR + "' latitud='" + strLatitud + "' longitud='" + strLongitud + "'/>");
											valorCR=rutaFoto;
					            }
					            else{
					            	documento.append("<respuesta pubfr='"+idcatalogos_pubfr+"' pubbr='"+idcatalogos_pubbr+"' pubpr='"+idcatalogos_pubpr+"' pubrr='"+idcatalogos_pubrr+"' orden='"+idcatalogos_orden+"' valor=\"\" upload=''  fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"'/>");	
					            	valorCR="";
					            }
					            // Requests a garbage collection after each photo, whose bitmap and
					            // base64 string can be large.
					            System.gc();
					    			  }
					    			  else{
						    				documento.append("<respuesta pubfr='"+idcatalogos_pubfr+"' pubbr='"+idcatalogos_pubbr+"' pubpr='"+idcatalogos_pubpr+"' pubrr='"+idcatalogos_pubrr+"' orden='"+idcatalogos_orden+"' valor='' upload='' fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"'/>");
					    			  }
					    			}
					    			else if(valorCR != null)
					    			{
					    				// Same value handling as the matrix branch, except that pr
					    				// and rr come from the catalogos row.
					    				if(idcatalogos_ddtipoe == 10 && plantillapreg.equalsIgnoreCase("2")) //Es una Firma
						    			{
						    				documento.append("<respuesta pubfr='"+idcatalogos_pubfr+"' pubbr='"+idcatalogos_pubbr+"' pubpr='"+idcatalogos_pubpr+"' pubrr='"+idcatalogos_pubrr+"' orden='"+idcatalogos_orden+"' valor='"+ider+"_"+idpubr+"_"+tsLong+".jpg' upload='"+valorCR.replace("data:image/png;base64,", "")+"' fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"'/>");
						    			}
				    					else if(!valorCR.contains("|"))
						    			{				    						
						    				if(codigoDinamico.equalsIgnoreCase("choice") || codigoDinamico.equalsIgnoreCase("checkbox") || codigoDinamico.equalsIgnoreCase("groupbutton") || codigoDinamico.equalsIgnoreCase("autocomplete"))
					    					{
						    					valorCR = "";
					    					}
						    				else{						    					
						    					if(codigoDinamico.equalsIgnoreCase("busqueda"))
													{
														Log.d(tag,""+idcatalogos_pubpr+" "+idcatalogos_pubrr+" Busqueda valor:"+valorCR);
														valorCR=valorCR.split("\\;")[1];
													}
						    				}
						    				
						    		    if(idcatalogos_ddtipoe == 10 && plantillapreg.equalsIgnoreCase("4")){ //Es un audio
						    		    	if(valorCR.contains("/files/audio/")){
						    		    		String rutaAudio=valorCR.replace("file:/","");					    					
						    					File fAudio=new File(rutaAudio);
						    					documento.append("<respuesta pubfr='"+idcatalogos_pubfr+"' pubbr='"+idcatalogos_pubbr+"' pubpr='"+idcatalogos_pubpr+"' pubrr='"+idcatalogos_pubrr+"' orden='"+idcatalogos_orden+"' valor='"+ider+"_"+idpubr+"_"+tsLong+".3gp' upload='"+utilidades.getStringFile(fAudio)+"' fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"' ruta='"+valorCR+"'/>");
		    		    	
						    					valorCR = rutaAudio;		    		    		
						    		    	}
						    		    	else{
						    		    		try {
						    		    			valorCR = URLEncoder.encode(valorCR,"utf-8");
						    		    		} catch (UnsupportedEncodingException e) {
						    		    			lw.writeExceptionLog(tag, e);
						    		    		}			
						    		    		documento.append("<respuesta pubfr='"+idcatalogos_pubfr+"' pubbr='"+idcatalogos_pubbr+"' pubpr='"+idcatalogos_pubpr+"' pubrr='"+idcatalogos_pubrr+"' orden='"+idcatalogos_orden+"' valor='"+valorCR+"' upload='' fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"'/>");
						
						    		    	}		    						
						    		    }
						    		    else{
						    		    	try {
								    			valorCR = URLEncoder.encode(valorCR,"utf-8");
											} catch (UnsupportedEncodingException e) {
												Log.d(tag, "UnsupportedEncodingException " + e.toString());
											}
								    		documento.append("<respuesta pubfr='"+idcatalogos_pubfr+"' pubbr='"+idcatalogos_pubbr+"' pubpr='"+idcatalogos_pubpr+"' pubrr='"+idcatalogos_pubrr+"' orden='"+idcatalogos_orden+"' valor='"+valorCR+"' upload='' fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"'/>");
						    		    }
						    			
						    			
						    		}
						    		else{
					    				// Unlike in the matrix branch, a trailing ';' after the
					    				// '|' is kept here.
					    				String[] splitV=valorCR.split("\\|");
						    			
						    			if(splitV.length>1)
						    			{
						    				try {
							    					splitV[1] = URLEncoder.encode(splitV[1],"utf-8");
											} catch (UnsupportedEncodingException e) {
													Log.d(tag, "UnsupportedEncodingException " + e.toString());
											}
											
							    				documento.append("<respuesta pubfr='"+idcatalogos_pubfr+"' pubbr='"+idcatalogos_pubbr+"' pubpr='"+idcatalogos_pubpr+"' pubrr='"+idcatalogos_pubrr+"' orden='"+idcatalogos_orden+"' valor='"+splitV[1]+"' upload='' fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"'/>");							    				
						    			}
						    			else
						    			{
						    				documento.append("<respuesta pubfr='"+idcatalogos_pubfr+"' pubbr='"+idcatalogos_pubbr+"' pubpr='"+idcatalogos_pubpr+"' pubrr='"+idcatalogos_pubrr+"' orden='"+idcatalogos_orden+"' valor='' upload='' fecha_inicio='"+fechaInicioCR+"' fecha_contestada='"+fechaContestadaCR+"' tcontestacion='"+tcontestacionCR+"' ttotal='"+ttotalCR+"' tpromedio='"+tpromedioCR+"' vecescargada='"+vecesCargadaCR+"'/>");							    				
						    			}
						    		}
						    			
						    			codigoDinamico = "";
					    			}				    					
				    			}while(c2.moveToNext());				    					    			
				    		}
				    		c2.close();
				    	}
				    } while(c.moveToNext());
				}
				c.close();
				documento.append("</cuestionario>");
		
			// Closes the handle opened before the GPS query.
			manejadorbd.cerrarBasedatos(db);
							
				
		// The upload element always holds a single cuestionario element.
		documento.append("</upload>");
		
		
		boolean result=false;
		Pasarela pasarela=new Pasarela(BandejaSalida.this);
		try {
			// Pasarela.upload returns the reply stream or null. Null ends the method with false.
			InputStream is= pasarela.upload(documento, uriServidor);
			if(is!=null){
										
				BufferedReader lector = new BufferedReader(new InputStreamReader(is));
				String linea;
				try {
					// Only the first line of the reply is read. The nested finally blocks close
					// the reader and disconnect the gateway even if reading or closing throws.
					linea=lector.readLine();
				} finally {
					try {
						lector.close();
					} finally {
						pasarela.desconectar();
					}
				}
				
				lw.writeStringLog(tag, "Resultado="+linea);
				
				// Any non-null first response line other than "false" counts as accepted. The text after
				// the first '|' is passed to updateHistorico, so "a|b" passes "b". Without a '|'
				// the result is still true but historico is left unchanged.
				if(linea!=null && !linea.equalsIgnoreCase("false")){
					String[] splitResult = linea.split("\\|");
					
					setManejador();
					
					db = manejadorbd.getReadableDatabase();
					
					// The historico owner is read through a readable handle, and a separate
					// writable handle then performs the update.
					Integer idUsuario = manejadorbd.DevuelveusuarioCuestionario(db, idCuestionario);				
					manejadorbd.cerrarBasedatos(db);
					
					setManejador();
					
					db = manejadorbd.getWritableDatabase();
					
					if(splitResult.length > 1)
						manejadorbd.updateHistorico(db, idCuestionario, idUsuario, splitResult[1]);
					
					manejadorbd.cerrarBasedatos(db);
					
					// true means the server accepted the upload, whether or not historico was
					// updated.
					result=true;				
				}
			}
			else return false;			
		} catch (IOException e) {
			// An IOException from the upload or the reply read returns false and closes db.
			Log.d("EX", e.toString());	
			result=false;//Cerrar base de datos en caso de excepcion
			manejadorbd.cerrarBasedatos(db);
		}
		
		return result;
		
			}
			return false;
	}
	
	/**
	 * Maps a byte count to a BitmapFactory inSampleSize. Up to 250000 bytes gives 1. Above that
	 * the result is the quotient plus one, so 1000000 gives 4 + 1 = 5. A quotient over 12 becomes
	 * 12 without the plus one, so 3000000 gives 13 while 3250000 gives 12.
	 */
	protected int obtenerEscala(long valorLastModified) {
		int scale = 1;
		int limit=250000;
		
		if (valorLastModified > limit) {
			scale = (int)(valorLastModified/limit);
			if (scale > 12)
				scale = 12;
			else
				scale = scale + 1;
		}
		
		return scale;		
    }
	
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

}//end BandejaSalida
