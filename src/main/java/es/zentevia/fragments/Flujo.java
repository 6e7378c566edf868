package es.zentevia.fragments;

import android.Manifest;
import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import es.zentevia.bd.CuestionarioAccesoBD;
import es.zentevia.bd.CuestionarioRespuestaAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PremuestreoAccesoBD;
import es.zentevia.bd.ReglaCuotaAccesoBD;
import es.zentevia.cuotas.ReglaCuota;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Busqueda;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Cuestionario;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.multimedia.VideoActivity;
import es.zentevia.pasarela.Parser_Preg_From_XML;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.preguntas.P_AutocompleteHTML;
import es.zentevia.preguntas.P_BarcodeHTML;
import es.zentevia.preguntas.P_BusquedaHTML;
import es.zentevia.preguntas.P_CheckBoxHTML;
import es.zentevia.preguntas.P_CountDownHTML;
import es.zentevia.preguntas.P_DatePickerHTML;
import es.zentevia.preguntas.P_EditBoxHTML;
import es.zentevia.preguntas.P_EditBoxMLTextHTML;
import es.zentevia.preguntas.P_GeneradorHTML_JS;
import es.zentevia.preguntas.P_Gps;
import es.zentevia.preguntas.P_GpsHTML;
import es.zentevia.preguntas.P_GroupButtonHTML;
import es.zentevia.preguntas.P_InfoHTML;
import es.zentevia.preguntas.P_MatrizHTML;
import es.zentevia.preguntas.P_OrdenacionHTML;
import es.zentevia.preguntas.P_PhotographyHTML;
import es.zentevia.preguntas.P_PickOneHTML;
import es.zentevia.premuestreo.OpcionPremuestreo;
import es.zentevia.premuestreo.Premuestreo;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.recuperacion.RecuperacionDatos;
import es.zentevia.recuperacion.XmlWriter;
import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;
import es.zentevia.utilidades.AudioUtils;
import es.zentevia.utilidades.Camara;
import es.zentevia.utilidades.PreguntaComparable;
import es.zentevia.utilidades.PreguntaOrden;
import es.zentevia.utilidades.PreguntaPagComparable;
import es.zentevia.utilidades.RespuestaComparable;
import es.zentevia.utilidades.RespuestaComparableValor;
import es.zentevia.utilidades.RespuestaOrden;
import es.zentevia.utilidades.Utilidades;
import es.zentevia.webview.ObservableWebView;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Flujo   extends AppCompatActivity implements LocationListener {
	protected String tag=Flujo.class.getName();
	//Constantes utilizadas para peticion de codigo de barras y QR
	private static final int ZBAR_SCANNER_REQUEST = 0;
	private static final int ZBAR_QR_SCANNER_REQUEST = 1;
	protected LinearLayout.LayoutParams llp_wrap_wrap;
	protected LinearLayout.LayoutParams llp_fill_fill;
	protected LinearLayout.LayoutParams llp_fill_wrap_1;
	protected ScrollView sv;
	protected RelativeLayout rl;
	protected LinearLayout ll;
	protected LinearLayout llContenedor;
	protected LinearLayout llCabecera;
	protected LinearLayout llCuestionario;
	protected LinearLayout llBotonera;
	protected static final String nombreBD="enquest";
	protected ImageView img_ant;
	protected ImageView img_sig;
	protected ImageView mImageView;
	protected String idusu;
	protected String cidr;
	protected String uriServidor;
	protected String busqueda;
	protected String idAudioPerm;
	protected String idPhotoPerm;
	//Estado envio encuesta actualmente
	protected int estadoEnvio;
	protected int estadoCompleto;
	//Estado de la pregunta actualmente (contestada-->diferente de 0)
	protected int contestada;
	protected int posCampo;
	protected int idseleccionada;
	protected int urlRedirect;
	protected ProgressDialog progressDialog;
	protected ArrayList<Campos_Encuesta> preguntasPagActual;
	protected Handler progressHandler;
	protected ManejadorBd manejadorbd;
	protected SQLiteDatabase db;
	protected boolean isSwipe;
	protected boolean isMostrarCodResp;
	protected boolean isMostrarCodPreg;
	protected boolean isDebug;
	protected boolean isPermitiratras;
	protected String currentPicturePath;
	protected final int REQUEST_CODE_ASK_PHOTO_PERMISSION = 125;
	protected final int REQUEST_CODE_ASK_AUDIO_PERMISSION = 126;
	final private static int VIDEO = 2000;
	protected int idc = -1;
	/**
	 * 1000 * 60 * 2 = 120000 ms.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	protected int idcAudio = -1;
	protected Boolean isMediaRecording;
	protected Camara ut;
	protected ExecutorService threadPool;
	protected LocationManager locationManager;
	protected String provider;
	protected PhoneGapComunication pgc;
	protected ObservableWebView wv;
	protected Boolean primeraComp = true;
	protected Vector<Integer> camino = new Vector<>();
	protected Encuesta mEnc=null;
	protected Menu m=null;
	protected String html="";
	protected TableLayout tl;
	protected TableRow tr;
	protected MediaRecorder mediaRecorder;
	protected String outputfile;
	protected String outputfile2;
	protected MediaPlayer mediaPlayer;
	protected File dir;
	protected String idFoto;
	protected String ider;
	protected String idpuber;
	protected Toolbar toolbar_bottom;
	protected String premuestreo;
	protected String cuotas_cumplidas;
	protected List<String> debugStrs;
	protected String equipo;
	protected LogWriting lw;
	protected Encuesta theForm;
	protected Location currentBestLocation=null;
	protected String gpsActivo="GPS NO Activo";
	protected String trackGPS="";
	protected boolean isPhotoSelected=false;
	protected boolean isCamaraSelected=false;
	protected boolean isGPSMenuSelected=false;
	protected boolean isVideoPlaySelected=false;
	protected String params="";
	protected String bundleParams="";
	protected boolean mostrarMensaje=true;
	protected boolean lastIsCierre=false;
	protected boolean lastIsCierreCuota=false;
	protected boolean isAdicional=false;
	protected int calendar=0;
	protected boolean firstDisplayForm=true;
	protected int cargaCC=1;
	protected int primeraVez=0;
	protected boolean isSecond=false;

	// recibe las actualizaciones de posicion
	private final BroadcastReceiver mHandleLocationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "Location" broadcast must carry extras with a Location parcelable under
			// "location"; without extras, getExtras() returns null and this line throws.
			Location location = (Location) intent.getExtras().getParcelable("location");
			locationChanged(location);
		}
	};


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Ignore orientation change because it is being handled
		super.onConfigurationChanged(newConfig);
		// Window features are reapplied after each configuration change.
		setPreFeatures();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remote WebView debugging is turned on only for debuggable builds on API 19 or later.
		if (Build.VERSION.SDK_INT >= 19) {
			if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		lw=new LogWriting(getApplicationContext());
		// Registered under the action "Location"; updates are passed to locationChanged.
		registerReceiver(mHandleLocationReceiver, new IntentFilter("Location"));


		setPreFeatures();
		setContentView(R.layout.flujo_webview);
		isMediaRecording=false;
		rl=(RelativeLayout) findViewById(R.id.rl);

		threadPool = Executors.newCachedThreadPool();

		// se recupera si debug está activado o desactivado
		SharedPreferences config = getSharedPreferences("configuracion", 0);


		// Preferences are stored as strings; only "1" enables a flag, and any other value disables
		// it.
		String sdebug=config.getString("debug", "0");
		debugStrs=new ArrayList<>();
		if(sdebug.equalsIgnoreCase("1"))
			isDebug=true;
		else
			isDebug=false;
		
		
		// Unlike the other flags, going back defaults to allowed.
		String permitir=config.getString("permitiratras", "1");
		if(permitir.equalsIgnoreCase("1"))
			isPermitiratras=true;
		else
			isPermitiratras=false;
		
		String mostrarPREG=config.getString("mostrar_cod_pregs", "0");
		if(mostrarPREG.equalsIgnoreCase("1"))
			isMostrarCodPreg=true;
		else
			isMostrarCodPreg=false;
		
		String mostrarRESP=config.getString("mostrar_cod_resps", "0");
		if(mostrarRESP.equalsIgnoreCase("1"))
			isMostrarCodResp=true;
		else
			isMostrarCodResp=false;
		
		String swipe=config.getString("swipe", "0");
		if(swipe.equalsIgnoreCase("1"))
			isSwipe=true;
		else
			isSwipe=false;

		final Intent intent=getIntent();

		setActionBar();




		// Reset before updateFlujoView so its idcAudio check sees -1.
		idc = -1;
		if (intent == null) {
			Log.e(tag, "No hay intent disponible.");
			finish();
			return;
		}
		ut=new Camara(getApplicationContext());

		// Defaults to 1 when the caller does not pass "cargacc".
		cargaCC=intent.getIntExtra("cargacc", 1); // por defecto carga los cc
		calendar=intent.getIntExtra("calendar", 0);

		if(intent.getStringExtra("params")!=null) {
			bundleParams = intent.getStringExtra("params");
		}

		if(intent.getStringExtra("premuestreo")!=null) {
			premuestreo = intent.getStringExtra("premuestreo");
		}


		urlRedirect=intent.getIntExtra("redirect",0);
		updateFlujoView(intent.getStringExtra("ider"),intent.getStringExtra("idpuber"),intent.getIntExtra("id",0),intent.getStringExtra("idusu"),  intent.getStringExtra("uriServidor"), intent.getStringExtra("busqueda"),intent.getIntExtra("contestada",0),
				intent.getIntExtra("estadoenvio",0),intent.getStringExtra("completo"));
		
	}

	protected void setActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar returns null when the theme has no action bar, so this needs a theme
		// that provides one.
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);


	}

	// cargamos las variables preguntando al Bundle
	protected void setParamsToVariable(String paramsBundle, String params_form) {
		Log.d(tag, "Params form " + params_form);
		String paramsFormUpdated = "";
		if(paramsBundle==null)
			paramsBundle="";
		if(params_form==null)
			params_form="";

		// The two strings are joined without a separator, so paramsBundle must end in ";" or its
		// last token merges with the first survey token.
		String paramsBundForm =	 paramsBundle + params_form;  // param procedentes del bundle y de la encuesta
		// escalamatriz, mostrarescala and swipe are only stored when the joined string also
		// contains "adicional" or "prem_equipo". Tokens are read in order, so a later "adicional="
		// in the survey params overrides one from the bundle.
		if(paramsBundForm.contains("adicional") || paramsBundForm.contains("prem_equipo")) {

			for (String param_name_value : paramsBundForm.split("\\;")) { // separados por ;
				// Matching uses contains(), so a token is handled by the first branch whose name
				// it includes, in this order.
				if(param_name_value.contains("adicional")) {
					String[] nombreAdicional = param_name_value.split("\\=");
					if (nombreAdicional.length > 1) {

						if (nombreAdicional[1].equalsIgnoreCase("1"))
							isAdicional = true;
						else
							isAdicional = false;
					}
				}
				else if(param_name_value.contains("prem_equipo")) {
					equipo=param_name_value;
				}
				else if(param_name_value.contains("escalamatriz")) {
					String[] nombreAdicional = param_name_value.split("\\=");
					if (nombreAdicional.length > 1) {
						SharedPreferences config = getSharedPreferences("configuracion", 0);
						config.edit().putString("escalamatriz", nombreAdicional[1]).apply();

					}
				}
				else if(param_name_value.contains("mostrarescala")) {
					String[] nombreAdicional = param_name_value.split("\\=");
					if (nombreAdicional.length > 1) {
						SharedPreferences config = getSharedPreferences("configuracion", 0);
						config.edit().putString("mostrarescala", nombreAdicional[1]).apply();

					}
				}
				else if(param_name_value.contains("swipe")) {
					String[] nombreAdicional = param_name_value.split("\\=");
					if (nombreAdicional.length > 1) {
						SharedPreferences config = getSharedPreferences("configuracion", 0);
						config.edit().putString("swipe", nombreAdicional[1]).apply();

					}
				}
			}
		}
		else
			isAdicional=false;

		// para sacar el resto de parametros que no sean de adicional
		for (String param_name_value : params_form.split("\\;")) { // separados por ;
			boolean existe=false;
			String [] nameParam = param_name_value.split("\\=");
			// An empty params_form splits to a single "", and contains("") is true, so nothing is
			// added.
			if(paramsBundle.contains(nameParam[0]))
				existe=true;

			if(!existe) // en caso de que no exista --> lo añadimos a los params de la encuesta
				paramsFormUpdated=paramsFormUpdated+param_name_value+";";
		}

		// When both strings are empty, params keeps its previous value.
		if(paramsBundle.length()>0 || params_form.length()>0)
			params = "params='" + paramsBundle + paramsFormUpdated + "'";
	}
	protected void setManejador() {
		manejadorbd = new ManejadorBd(Flujo.this, nombreBD, null, 1);
	}

	@JavascriptInterface
	public void updateFlujoView(String ider,String idpuber,int idseleccionada,String idusu, String uriServidor,String busqueda, int contestada, int estadoEnvio, String completo){
		this.ider=ider;
		this.idpuber=idpuber;
		this.idseleccionada=idseleccionada;
		this.idusu=idusu;
		this.uriServidor=uriServidor;
		this.busqueda=busqueda;
		this.contestada=contestada;
		// idcAudio takes contestada only while idc is still -1, which onCreate sets just before
		// calling this.
		if(idc==-1 && contestada!=0) {
			idcAudio = contestada;
		}
		this.estadoEnvio=estadoEnvio;
		// "completo" must be a numeric string; null or non-numeric input throws
		// NumberFormatException.
		estadoCompleto=Integer.parseInt(completo);
		Log.d(tag,"Ider " + this.ider + " idpuber " + this.idpuber + " idseleccionada " + this.idseleccionada + " EstadoEnvio:" + estadoEnvio + " contestada " + contestada + " estadocompleto " + estadoCompleto);
		lw.writeStringLog(tag,"updateFlujoView: ider:" + this.ider + " idpuber:" + this.idpuber);

		img_ant = (ImageView) findViewById(R.id.img_ant);
		img_ant.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// camino is a stack of visited pages. When it is empty, back just goes to the
				// previous page number.
				if(camino.isEmpty()){	
					theForm.setPagina_actual(theForm.getPagina_actual()-1);					
				}
				else{
					theForm.setPagina_actual(camino.lastElement());
					camino.removeElementAt(camino.size()-1);				
				}
				Log.d(tag, "DisplayForm:back");
				DisplayForm();
			}
		});

		img_sig = (ImageView) findViewById(R.id.img_sig);

		img_sig.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mostrarMensaje=true;

				// The checks run in order and each must pass before the next; any failure leaves
				// the page unchanged.
				if(CheckPagina()){									//De esta manera se comprueban todos los campos
					if(CheckPatron()){
						if(CompruebaMaxMin()){

							if(isDebug) // si nos encontramos en modo debug, lleno los arra de info debug
								initDebugStrs();
							boolean result=comprobarReglaPosteriori();

							if(result) {
								setTimes();
								try {
									// The current page is pushed before any jump so the back
									// button can return to it.
									camino.add(theForm.getPagina_actual());


									// When CompruebaSalto returns false the page simply advances
									// by one; otherwise the page it leaves is kept.
									if(!CompruebaSalto(theForm.getPagina_actual())){
										theForm.setPagina_actual(theForm.getPagina_actual()+1);
									}
									Log.d(tag, "DisplayForm:next");






									// Data is only saved on advance for surveys not yet sent
									// (estadoEnvio != 1) and entirely new ones (contestada == 0).
									if(estadoEnvio!=1)
									{
										if(contestada==0)//es una encuesta totalmente nueva
										{

											persistirConSiguiente();

										}
									}

								}
								catch(Exception exc){
									// On failure the form is still redisplayed, with whatever page
									// was set before the exception.
									Toast.makeText(Flujo.this,R.string.lab_vuelve_next,Toast.LENGTH_SHORT).show();
									lw.writeExceptionLog(tag+" Falla ",exc);
								}
								DisplayForm();
							}

						}
					}
				}

			}

		});

		toolbar_bottom = (Toolbar)findViewById(R.id.toolbar_bottom);
		// A value of "0" hides the bottom toolbar for good; the scroll callback only toggles it
		// for type "1".
		if(getString(R.string.tipo_toolbar_bottom).equalsIgnoreCase("0"))
			toolbar_bottom.setVisibility(View.GONE);// oculto




		// With id 0 no survey is loaded and nothing is displayed.
		if(this.idseleccionada!=0){



			llp_wrap_wrap=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp_fill_fill=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			llp_fill_wrap_1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			// The WebView, its bridge and settings are set up only on the first call; later calls
			// just redisplay the form.
			if(wv==null) {
				CargarEncuesta(this.idseleccionada);
				// This needs theForm, so it must follow CargarEncuesta.
				setParamsToVariable(bundleParams, theForm.getParams());  // seteo los parametros del Bundle y de la encuesta
				Log.d(tag, "Params " + params);
				Log.d(tag, "hayGPS " + theForm.getHayGPS());

				locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

				if (locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
					gpsActivo="GPS Activo";
				}
				preguntasPagActual=new ArrayList<>();
				Log.d(tag, "wv == null");
				wv = (ObservableWebView)findViewById(R.id.flujo_wv);
				if(isSwipe)
					wv.setGestureDetector(new GestureDetector(new CustomGestureDetector()));

				pgc=new PhoneGapComunication(Flujo.this,wv);

				// Page script reaches the bridge under the name "MyCls".
				wv.addJavascriptInterface(pgc, "MyCls");


				runOnUiThread(new Runnable(){
					public void run() {
						wv.loadUrl("file:///android_asset/www/index.html");
					}
				});

				wv.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// http and https links open in an external app. Any other scheme returns
						// false and loads inside the WebView.
						if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
							view.getContext().startActivity(
									new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							return true;
						} else {
							return false;
						}
					}
				});


				setWebViewPerformance(); // problemas de rendimiento web view
				setZoom(); //set del zoom
				setScrollBar(); //si debemos mostrar el scrollbar

			}		
			else
				Log.d(tag, "wv != null");	
			Log.d(tag, "DisplayForm:updateFlujoView " + theForm.getTemacssLocal());
			DisplayForm();
		}
	}

	protected void setWebViewPerformance() {

		WebSettings settings = wv.getSettings();
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		settings.setJavaScriptEnabled(true);
		// Chromium-based WebViews from API 19 use hardware layers; older ones fall back to
		// software rendering.
		if (Build.VERSION.SDK_INT >= 19) {
			// chromium, enable hardware acceleration
			wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {        // older android version, disable hardware acceleration
			wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// No cache, so every load reads the files fresh.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		settings.setDomStorageEnabled(true);
	}

	protected void setScrollBar() {
		// Appearance

		wv.setVerticalScrollBarEnabled(true);
		wv.setHorizontalScrollBarEnabled(false);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);

		wv.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback(){



			@Override
			public void onScroll(int x,int y){

				// Scroll-driven toolbar toggling only applies when tipo_toolbar_bottom is "1".
				if(getString(R.string.tipo_toolbar_bottom).equalsIgnoreCase("1")) {

					// The toolbar shows within 5 px of the bottom. Example: content height 1000,
					// scale 1.5 and view height 800 give a threshold of 1500 - 800 - 5 = 695.
					if(y >= (int)Math.floor(wv.getContentHeight()*wv.getScale()) - wv.getHeight()-5) {
						// bottom page
						if(toolbar_bottom.getVisibility()==View.GONE)
							toolbar_bottom.setVisibility(View.VISIBLE);
					}

					else if (x == 0 && y == 0) {
						// top page
						if(x == 0 && y == 0) {
							if(toolbar_bottom.getVisibility()==View.GONE)
								toolbar_bottom.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(toolbar_bottom.getVisibility()==View.VISIBLE)
							toolbar_bottom.setVisibility(View.GONE);
					}
				}
			}
		});

	}


	protected void setZoom() {
		Log.d(tag,"setZoom");
		WebSettings settings = wv.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
	}


	protected void loadCSS(){
		runOnUiThread(new Runnable() {
			public void run() {
				// The CSS is injected only once per activity, because firstDisplayForm is never
				// set back to true. The view key is ider_idpuber, e.g. "12_3".
				if (firstDisplayForm && theForm != null && theForm.getTemacssLocal() != null) {
					firstDisplayForm = false;
					String vista = theForm.getIder() + "_" + theForm.getIdpuber();
					wv.loadUrl("javascript:loadCSS('" + theForm.getTemacssLocal() + "', '" + vista + "');");
				}
			}
		});
	}
	/**
	 * Clears the page history so back cannot reach pages of a previously shown survey. Unlike the
	 * other overload, it does not build the WebView or reparse params, so it relies on an earlier
	 * setup.
	 */
	public void updateFlujoView(Encuesta enc, String usu, String uriServer, String busq, int cont) {
		camino.clear();
		this.ider = Integer.toString(enc.getIder());
		this.idpuber = Integer.toString(enc.getIdpuber());
		this.idseleccionada = enc.getId();
		this.idusu = usu;
		this.uriServidor = uriServer;
		this.busqueda = busq;
		this.contestada = cont;

		if (idseleccionada != 0) {
			llp_wrap_wrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp_fill_fill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			llp_fill_wrap_1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

			CargarEncuesta(idseleccionada);
			Log.d(tag, "DisplayForm:updateFlujoView2 "+theForm.getTemacssLocal());
			DisplayForm();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		

    }


	/**
	 * funcion para mostrar el mensaje del popup con el texto inicial de la encuesta
	 */
	protected void MostrarTxtInicial()
	{
		
		// No popup when the initial text is null or only whitespace.
		if(theForm.getTxtinicial()!=null && theForm.getTxtinicial().trim().length()>0)
		{
			final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();
			View vista = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
			alert.setView(vista);
			alert.setInverseBackgroundForced(true);
			alert.setIcon(R.drawable.icon);
			alert.setTitle(theForm.getFormName());
			// Not cancelable, so only the button closes the dialog.
			alert.setCancelable(false);
			TextView tvmensaje = (TextView)vista.findViewById(R.id.TextView01); 
			tvmensaje.setText(theForm.getTxtinicial());
			Button no = (Button)vista.findViewById(R.id.Button01);
    		no.setText(getText(R.string.btn_siguiente));
    		
    		no.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
				alert.cancel();
			}
			});
    		setTypeFaceText(tvmensaje);
    		setTypeFaceButton(no);
    		setTypeFaceAlertTittle(alert);
			alert.show();
		}
	}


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
							leerMultimedia(c4, c1.getMultimediaP());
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
						leerMultimedia(c4, c1.getMultimediaP());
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
						leerMultimedia(hh, pr.getMultimediaP());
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
							Campos_Encuesta subpregunta = pmatriz.get(aListaMatriz);
							if (formu.getPreguntasfijas() != null && formu.getPreguntasfijas().length() > 0) {
								listaFijas = formu.getRespuestasfijas().split("\\|");
							}
							if (listaFijas != null) {
								for (String aListaFijas : listaFijas) {
									if (subpregunta.getPubpr() == Integer.parseInt(aListaFijas)) {
										subpregunta.setFija(true);
									}
								}
							}
							oo.getPreguntasMatriz().add(subpregunta);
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
		int idencCondicion = -1;
		if(cuser1.moveToFirst()){
			do{
				if(cuser1.getInt(0)!=-1){
					idencCondicion = cuser1.getInt(0);
				}
			}while (cuser1.moveToNext());
		}
		cuser1.close();
		// If any condition of the rule is tied to a survey, only the conditions of the current
		// survey are used, and rows with -1 are then dropped. For example, rows with idenc -1 and
		// 12 and idseleccionada 5 yield no conditions.
		if(idencCondicion==-1){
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

    /**
     * Builds the HTML for the current page of encuesta into html and returns whether the page can
     * be shown. It returns false when the first answerable field is hidden, when a salto, cierre
     * or dummy field is reached, when a group's fields are all hidden, or when any exception is
     * thrown. preguntasPagActual is added to here but never cleared, so it carries fields over
     * from earlier calls.
     */
    protected boolean CrearContenido(Encuesta encuesta){
        List<Campos_Encuesta> preguntasPag= new ArrayList<>();
        Campos_Encuesta cePreguntaObligatoria= null;
        try {
            // html is rebuilt from scratch on every call, so content from a previous page never
            // leaks in.
            html="<div>";
            int i=0;
            boolean primeravisible= false, recarga= false;

            //Buscar la primera pregunta de la pagina actual que no sea grupo, salto, cierre ni dummy
            for (i=0; i< encuesta.fields.size(); i++){
                cePreguntaObligatoria= encuesta.fields.elementAt(i);
                // Every field outside a group is made visible again before the page is evaluated.
                // Visibility left over from an earlier evaluation does not carry into this one.
                if (!existeEnGrupo(cePreguntaObligatoria.getPubpr()))
                    cePreguntaObligatoria.setVisible(true);
                if (cePreguntaObligatoria.getPage()== encuesta.getPagina_actual()){
                    String tipo = cePreguntaObligatoria.getType();
                    if (tipo.equalsIgnoreCase(("grupo")) || tipo.equalsIgnoreCase(("salto")) ||
                            tipo.equalsIgnoreCase(("cierre")) || tipo.equalsIgnoreCase(("dummy"))){
                        continue;
                    }
                    break;
                }
                // A non-structural field from a later page ends the search with null. Fields of
                // the current page that come after it in the list are not considered.
                if (encuesta.fields.elementAt(i).getPage()> encuesta.getPagina_actual()
                        && !encuesta.fields.elementAt(i).getType().equalsIgnoreCase(("cierre"))
                        && !encuesta.fields.elementAt(i).getType().equalsIgnoreCase(("grupo"))
                        && !encuesta.fields.elementAt(i).getType().equalsIgnoreCase(("salto"))
                        && !encuesta.fields.elementAt(i).getType().equalsIgnoreCase(("dummy"))) {
                    cePreguntaObligatoria = null;
                    break;
                }
            }
            // i only equals the size when the loop ran out without a break. A match on the last
            // element leaves i at size minus one and keeps it.
            if (i == encuesta.fields.size())
                cePreguntaObligatoria = null;
            if (cePreguntaObligatoria!= null && !cePreguntaObligatoria.getType().equalsIgnoreCase(("grupo"))
                    && !cePreguntaObligatoria.getType().equalsIgnoreCase(("cierre"))
                    && !cePreguntaObligatoria.getType().equalsIgnoreCase(("salto"))
                    && !cePreguntaObligatoria.getType().equalsIgnoreCase(("dummy")))
                primeravisible= !comprobarCamposOcultosPre(cePreguntaObligatoria);
            else
                primeravisible= true;

            // When the first answerable field is hidden, nothing is rendered and only the wrapper,
            // footer and index are built.
            if (primeravisible) {
                for (i = 0; i < encuesta.fields.size(); i++) {
                    Campos_Encuesta ce = encuesta.fields.elementAt(i);
                    if (!existeEnGrupo(ce.getPubpr()))
                        ce.setVisible(true);
                    if (ce.getPage() == encuesta.getPagina_actual()) {
                        lw.writeStringLog(tag, "CrearContenido " +
                                encuesta.getPagina_actual() + " pubpr " +
                                ce.getPubpr()+ " respdef "+
                               ce.getRespdef());
                        //Limpiar bd si ya estuvo guardada
                        if (estadoEnvio!=1 && contestada== 0 && idc!=-1) {
                            setManejador();
                            db = manejadorbd.getReadableDatabase();
                            CuestionarioRespuestaAccesoBD crAccesoBd = new CuestionarioRespuestaAccesoBD();
                            crAccesoBd.borrarCRfromPubpr(db,
                                    ce.getPubpr(), idc);
                            manejadorbd.cerrarBasedatos(db);
                        }
                        //Cargar las respuestas de la pregunta
                        String tipo = ce.getType();
                        if (!tipo.equalsIgnoreCase(("grupo")) && !tipo.equalsIgnoreCase(("salto")) &&
                                !tipo.equalsIgnoreCase(("cierre")) && !tipo.equalsIgnoreCase(("dummy"))) {
                            if (ce.getRespuestas().size() == 0) {
                                Log.d(tag, "ce.getRespuestas().size() == 0");
                                setManejador();
                                db = manejadorbd.getReadableDatabase();
                                String[] selectiondata = new String[]{Integer.toString(idseleccionada),
                                        Integer.toString(encuesta.getIder()),
                                        Integer.toString(encuesta.getIdpuber()),
                                        Integer.toString(ce.getPubfr()),
                                        Integer.toString(ce.getPubbr()),
                                        Integer.toString(ce.getPubpr())};
                                String select = "select pubrr from catalogos where idp=? and ider=? " +
                                        "and idpubr=? and pubfr=? and pubbr=? and pubpr=? and ddtipoe<>15;";
                                Cursor cresp = db.rawQuery(select, selectiondata);
                                // "-1" means no catalogue row was found. With several rows, the
                                // loop keeps the value of the last one.
                                String pubrr = "-1";
                                if (cresp.moveToFirst()) {
                                    do {
                                        pubrr = cresp.getString(0);
                                    } while (cresp.moveToNext());
                                }
                                cresp.close();
                                manejadorbd.cerrarBasedatos(db);
                                // parseInt throws on a non-numeric catalogue value. The outer
                                // catch then makes the whole page return false.
                                if (Integer.parseInt(pubrr) == -1 && !ce.getType().equalsIgnoreCase("info")) {
                                    if (ce.getType().equalsIgnoreCase("matriz")) {
                                        loadRespuestas(ce);
                                        // A matrix loads its own options and then those of each
                                        // sub-question, skipping null entries.
                                        for (int j = 0; j < ce.getPreguntasMatriz().size(); j++) {
                                            Campos_Encuesta cem = (Campos_Encuesta) ce.getPreguntasMatriz().get(j);
                                            if (cem != null)
                                                loadRespuestas(cem);
                                        }
                                    } else {
                                        loadRespuestas(ce);
                                    }
                                } else if (!ce.getType().equalsIgnoreCase("autocomplete")) {
                                    ce.setOptions(null);
                                    ce.setSalto(null);
                                    ce.setPubrr(pubrr);
                                    Respuesta resp = new Respuesta();
                                    resp.setPubpr(ce.getPubpr());
                                    resp.setPubrr(pubrr);
                                    resp.setOrden(0);
                                    if (pubrr.equalsIgnoreCase(ce.getOtros()))
                                        resp.setOtros(true);
                                    ce.getRespuestas().put(pubrr, resp);
                                } else {
                                    Log.d(tag, "No carga pubrr por ser autocomplete");
                                }
                            } else {
                                Log.d(tag, "CrearContenido Pregunta " + ce.getType() + " " + ce.getPubpr()
                                        + " ce.respuestas = " + ce.getRespuestas().size());
                                Log.d(tag, "CrearContenido resp " + ce.getFormattedResult());
                            }
                            setManejador();
                            db = manejadorbd.getReadableDatabase();
                            // The connection stays open in the db field for the whole
                            // cargarReglasResp call, and ce is replaced by what it returns.
                            ce = cargarReglasResp(ce);
                            manejadorbd.cerrarBasedatos(db);
                        } else if (tipo.equalsIgnoreCase(("dummy"))) {
                            if (ce.getRespuestas().size() == 0) {
                                setManejador();
                                db = manejadorbd.getReadableDatabase();
                                String[] selectiondata = new String[]{Integer.toString(idseleccionada),
                                        Integer.toString(encuesta.getIder()),
                                        Integer.toString(encuesta.getIdpuber()),
                                        Integer.toString(ce.getPubfr()),
                                        Integer.toString(ce.getPubbr()),
                                        Integer.toString(ce.getPubpr())};
                                String select = "select pubrr from catalogos where idp=? and ider=? " +
                                        "and idpubr=? and pubfr=? and pubbr=? and pubpr=?;";
                                Cursor cresp = db.rawQuery(select, selectiondata);
                                if (cresp.moveToFirst()) {
                                    do {
                                        ce.setOptions(null);
                                        ce.setSalto(null);
                                        ce.setPubrr(cresp.getString(0));
                                        Respuesta resp = new Respuesta();
                                        resp.setPubpr(ce.getPubpr());
                                        resp.setPubrr(cresp.getString(0));
                                        resp.setOrden(0);
                                        ce.getRespuestas().put(cresp.getString(0), resp);
                                    } while (cresp.moveToNext());
                                }
                                cresp.close();

                                manejadorbd.cerrarBasedatos(db);
                            }
                        } else {
                            Log.d(tag, "???????");
                        }
                        if (isDebug)
                            debugStrs.add(addCampoDebugStr(ce));

                        // Falls back to the first answerable field met on this page when the first
                        // search found none.
                        if (cePreguntaObligatoria== null &&
                                !ce.getType().equalsIgnoreCase("grupo") &&
                                !ce.getType().equalsIgnoreCase("salto") &&
                                !ce.getType().equalsIgnoreCase("cierre")&&
                                !ce.getType().equalsIgnoreCase("dummy"))
                            cePreguntaObligatoria= ce;
                        // posCampo holds the index of the field being processed when
                        // comprobarReglaPriori runs.
                        posCampo= i;
                        //Evaluar una posible regla a priori
                        if (!ce.getType().equalsIgnoreCase("grupo")) {
                            comprobarReglaPriori();
                            // A salto, cierre or dummy field on the page stops rendering and makes
                            // the method return false.
                            if (ce.getType().equalsIgnoreCase(("salto")) || ce.getType().equalsIgnoreCase(("cierre"))
                                    || ce.getType().equalsIgnoreCase(("dummy"))) {
                                primeravisible = false;
                                break;
                            }
                        }
                        // The question index gets only visible fields that take an answer; info
                        // and structural fields are left out.
                        if (!ce.getType().equalsIgnoreCase(("info")) && !ce.getType().equalsIgnoreCase(("grupo")) &&
                                !ce.getType().equalsIgnoreCase(("salto")) && !ce.getType().equalsIgnoreCase(("cierre"))&&
                                !ce.getType().equalsIgnoreCase(("dummy")) &&
                                ce.isVisible()){
                            preguntasPag.add(ce);
                        }
                        if (ce.getType().equalsIgnoreCase("text") ||
                                ce.getType().equalsIgnoreCase("numeric")){
                            if (calendar == 0) {
                                ce.obj = new P_EditBoxHTML(ce.getLabel(), ce, "");
                            } else {
                                ce.obj = new P_EditBoxHTML(ce.getLabel(), ce, "", calendar);
                            }
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("info"))) {
                            ce.obj = new P_InfoHTML(this, ce.getLabel(), ce);
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("countdown"))) {
                           ce.obj = new P_CountDownHTML(ce.getLabel(), ce, "");
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("choice"))) {
                            // The "selectword" template takes precedence over the "desplegable"
                            // preference, which defaults to "custom". Only "default" is passed to
                            // the list as its display style.
                            String desplegable = getSharedPreferences("configuracion", Context.MODE_PRIVATE).getString("desplegable", "custom");
                            if (ce.getPlantillapreg() != null && ce.getPlantillapreg().equalsIgnoreCase(("selectword"))) {
                                ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "", ce.getPlantillapreg());
                            } else {
                                if (desplegable.equalsIgnoreCase("default")) {
                                    ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "", desplegable);
                                } else {
                                    if (calendar == 0) {
                                        ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "");
                                    } else {
                                        ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "", calendar);
                                    }
                                }
                            }
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("datepicker"))) {
                            ce.obj = new P_DatePickerHTML(ce.getLabel(), ce, "");
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("checkbox"))) {
                            if (ce.getPlantillapreg() != null && ce.getPlantillapreg().equalsIgnoreCase("selectword")) {
                                ce.obj = new P_CheckBoxHTML(ce.getLabel(), ce, "", ce.getPlantillapreg());
                            } else {
                                if (calendar == 0) {
                                    ce.obj = new P_CheckBoxHTML(ce.getLabel(), ce, "");
                                } else {
                                    ce.obj = new P_CheckBoxHTML(ce.getLabel(), ce, "", calendar);
                                }
                            }
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("groupbutton"))) {
                            if (ce.getPlantillapreg() != null && ce.getPlantillapreg().equalsIgnoreCase("selectword")) {
                                ce.obj = new P_GroupButtonHTML(ce.getLabel(), ce, "", ce.getPlantillapreg());
                            } else {
                                if (calendar == 0) {
                                    ce.obj = new P_GroupButtonHTML(ce.getLabel(), ce, "");
                                } else {
                                    ce.obj = new P_GroupButtonHTML(ce.getLabel(), ce, "", calendar);
                                }
                            }
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("autocomplete"))) {
                            Log.d(tag, "autocomplete "+ce.isVisible()+" resp "+ce.getRespuestas().size());
                            //Cargar respuestas
                            if (ce.isVisible() && ce.getRespuestas().size() == 0) {
                                // The parsed object replaces ce. It is written back at index i so
                                // that later passes over fields see the loaded answers.
                                ce = new Parser_Preg_From_XML().parser_autocomplete(this, ce.getPubpr(), ce.isVisible(), ce.getReglasPreg());
                                if (ce != null) {
                                    ce = cargarPregunta(ce);
                                    encuesta.fields.setElementAt(ce, i);
                                }
                            }
                            //Comparo pubpr porque ce puede apuntar ahora a otro objeto de la misma pregunta
                            if (cePreguntaObligatoria.getPubpr()== ce.getPubpr())
                                cePreguntaObligatoria= ce;
                            ce.obj = new P_AutocompleteHTML(ce.getLabel(), ce, "", "");
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("barcode"))) {
                            ce.obj = new P_BarcodeHTML(ce.getLabel(), ce, "");
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("ordenacion"))) {
                            ce.obj = new P_OrdenacionHTML(ce.getLabel(), ce, "");
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("photography"))) {
                            String desplegable = getSharedPreferences("configuracion", Context.MODE_PRIVATE).getString("galeria", "true");
                            ce.obj = new P_PhotographyHTML(ce.getLabel(), ce, "", desplegable);
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("gps"))) {
                            // A gps field gets its object but adds nothing to html here.
                            ce.obj = new P_Gps(this, ce.getLabel(), calculaVisibilidad(ce.getPage(), encuesta.getPagina_actual()));
                        }
                        //respuesta textarea
                        else if (ce.getType().equalsIgnoreCase(("mltext")) || ce.getType().equalsIgnoreCase(("mlnum"))) {
                            ce.obj = new P_EditBoxMLTextHTML(ce.getLabel(), ce, "");
                            html += ce.getHtml();
                        }
                        //opción de tipo matriz
                        else if (ce.getType().equalsIgnoreCase(("matriz"))) {
                            String desplegable = getSharedPreferences("configuracion", Context.MODE_PRIVATE).getString("matriz", "nopag");
							//plantilla de respuesta 83
                            if (ce.getPlantillaresp() != null && ce.getPlantillaresp().equalsIgnoreCase("83")) {
                                desplegable = "ejes";
                            }
                            ce.obj = new P_MatrizHTML(ce.getLabel(), ce, "", desplegable, getApplicationContext());
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("busqueda"))) {
                            ce.obj = new P_BusquedaHTML(ce.getLabel(), ce, "");
                            html += ce.getHtml();
                        } else if (ce.getType().equalsIgnoreCase(("grupo"))) {
                            // A group is ordered only once. isOrdenado keeps later calls from
                            // reshuffling it. The value "orden" is rewritten to "PAGORDEN" before
                            // reordenar is called. With no ordering given, the group is sorted
                            // with PreguntaPagComparable.
                            if (!ce.isOrdenado()) {
                                if (ce.getOrdenrespuestas() != null) {
                                    PreguntaOrden orden = new PreguntaOrden();
                                    if (ce.getOrdenrespuestas().equalsIgnoreCase(("orden"))) {
                                        ce.setOrdenrespuestas("PAGORDEN");
                                    }
                                    List listaOrdenada = orden.reordenar(ce.getPreguntasDelGrupo(), ce.getOrdenrespuestas());
                                    ce.preguntasDelGrupo = new ArrayList<>(listaOrdenada);
                                } else {
                                    Collections.sort(ce.getPreguntasDelGrupo(), new PreguntaPagComparable());
                                }
                                ce.setOrdenado(true);
                            }
                            //Las preguntas del grupo pasan a paginas consecutivas a partir de la actual
                            int npag = encuesta.getPagina_actual();
                            int a = -1;
                            for (Campos_Encuesta ceg : ce.preguntasDelGrupo) {
                                int b = ceg.getPage();
                                ceg.setVisible(true);
                                if (a != b && a != -1) {
                                    npag++;
                                }
                                a = b;
								//Añadir a la encuesta las preguntas del grupo que aún no estén
                                boolean existe = false;
                                for (int j = 0; j < encuesta.fields.size(); j++) {
                                    // Presence is checked by pubpr, so a member already in fields
                                    // keeps its page and is not added twice.
                                    if (encuesta.fields.get(j).getPubpr() == ceg.getPubpr()) {
                                        existe = true;
                                        break;
                                    }
                                }
                                if (!existe) {
                                    ceg.setPage(npag);
                                    // The outer loop reads fields.size() on every pass. Members
                                    // appended with the current page are therefore rendered later
                                    // in this same loop.
                                    encuesta.fields.add(ceg);
                                    recarga = true;
                                }
                            }
                            //Ahora se evalua una posible regla a priori en el grupo
                            comprobarReglaPriori();
                            // If every field of the group is hidden, rendering stops and the
                            // method returns false.
                            if (comprobarCamposGrupoOcultos(ce)) {
                                primeravisible= false;
                                break;
                            }
                        }

                        // A field is added only once, even when the page is built again.
                        if (!ce.getType().equalsIgnoreCase(("grupo")) && !preguntasPagActual.contains(ce))
                            preguntasPagActual.add(ce);
                    }
                }

                // The sort waits until after the loop because the loop walks fields by index and
                // writes back at index i.
                if (recarga) {
                    Collections.sort(encuesta.fields, new PreguntaPagComparable());
                }
				//Comprobar si el primer campo encontrado está oculto
                if (cePreguntaObligatoria!= null && !cePreguntaObligatoria.getType().equalsIgnoreCase(("grupo"))
                        && !cePreguntaObligatoria.getType().equalsIgnoreCase(("cierre"))
                        && !cePreguntaObligatoria.getType().equalsIgnoreCase(("salto"))
                        && !cePreguntaObligatoria.getType().equalsIgnoreCase(("dummy"))
                        && comprobarCamposOcultos(cePreguntaObligatoria))
                    primeravisible= false;
            }

            // The GPS block is added only on the last page, when hayGPS is 1 and html does not
            // already contain the closing form marker.
            if (encuesta.getPagina_actual()== encuesta.getPages() && encuesta.getHayGPS()== 1
                    && !html.contains(("</form></div>"))) {
                final Campos_Encuesta ce= new Campos_Encuesta();
                ce.setType(("gps"));
                // -999 in either coordinate selects the no-data text instead of the formatted
                // position.
                if (encuesta.getLatitud()!= -999
                        && encuesta.getLongitud() != -999){
                    ce.obj= new P_GpsHTML(String.format(getResources().getString(R.string.gps_data),
                            encuesta.getLatitud(), encuesta.getLongitud()),ce);
                } else {
                    ce.obj= new P_GpsHTML(getText(R.string.gps_no_data).toString(),ce);
                }

                html+= ce.getHtml();


            }
            html+= ("</div>");
            String htmlDebugStrs= "";
            if (isDebug && debugStrs.size() > 0 )
                htmlDebugStrs= debugStrsToStr();
            P_GeneradorHTML_JS jsHTML= new P_GeneradorHTML_JS();
            // The final order is footer, then question index, then debug lines, then the page
            // content wrapped in a div.
            html= jsHTML.genFooter(encuesta.getHayGPS(), gpsActivo)+
                    jsHTML.genIndicePreguntas(preguntasPag)+ htmlDebugStrs+ html;

            return primeravisible;
        } catch (Exception e){
            lw.writeExceptionLog(tag, e);
            return false;
        }
    }

    /**
     * Builds one debug line per field, with a link to the field's anchor named by its pubpr.
     * Min/Max and MinTxt/MaxTxt appear only when both values are non-null, and Patrón only when it
     * is non-empty.
     */
    protected String addCampoDebugStr(Campos_Encuesta ce){
        String debugstr= "C\u00f3digo:<a href='#"+
                ce.getPubpr()+ "'>"+ ce.getPubpr()+ "</a>, Oblig: ";
        if (ce.isRequired())
            debugstr+= "true, ";
        else
            debugstr+= "false, ";
        if (ce.getMin()!= null && ce.getMax()!= null)
            debugstr+= "Min/Max: "+ ce.getMin()+ "/"+ ce.getMax()+ ", ";
        if (ce.getMintxt()!= null && ce.getMaxtxt()!= null)
            debugstr+= "MinTxt/MaxTxt: "+ ce.getMintxt()+ "/"+ ce.getMaxtxt()+ ", ";
        if (ce.getPatron()!= null && ce.getPatron().length()> 0)
            debugstr+= "Patr\u00f3n: "+ ce.getPatron()+ ", ";
        // Nivel is theForm's current page, not the field's own page.
        debugstr+= "Nivel/Orden: "+ theForm.getPagina_actual()+ "/"+ ce.getOrden()+ ", ";
        debugstr+= "Orden Resps: "+ ce.getOrdenrespuestas()+ ".";
        return debugstr;

    }

    /**
     * Joins the debug lines with <br> for HTML display. The list is created by initDebugStrs.
     */
    protected String debugStrsToStr(){
        return TextUtils.join("<br>", debugStrs);
    }

    protected void initDebugStrs(){
        debugStrs = new ArrayList<>();
    }

    /**
     * Builds one HTML debug line for a rule and returns it without storing it. The "Ver regla"
     * link is added only when the rule has conditions; it passes every condition as a "Si
     * expression -> value" line, joined by <br>.
     */
    protected String addReglaDebugStr(Campos_Encuesta campos, Regla regla){
        String str = "";
        str = "- " + regla.getCodigo() + ", nodo: " + campos.getPubpr()+ ". " + regla.getTipo() + ", ";
        if (regla.getPubrr()!=null && regla.getPubrr().length()>0){
            str = str+regla.getPubrr()+" ";
        }
        String salto = "";
        for (int j=0;j<regla.getCondiciones().size();j++){
            Condicion cond = (Condicion) regla.getCondiciones().get(j);
            salto = salto + "Si " + cond.getExpresion() + " -> " + cond.getReturnVal() + "<br>";
        }
        if (salto.length()>0){
            str = str+"<a href=\"javascript:showDialogRegla('" + salto + "')\">Ver regla</a>, ";
        }
        return str;
    }

    /*
    * Carga desde la base de datos las respuestas de la pregunta
    * */
    protected void loadRespuestas(Campos_Encuesta camposEncuesta){

        // The database is opened for this load and closed at the end through the handler.
        setManejador();
        db = manejadorbd.getReadableDatabase();


        // Argument order must match the placeholders in the query. Only catalog rows with ddtipoe
        // 15 are read.
        String [] args = {Integer.toString(idseleccionada), Integer.toString(theForm.getIder()), Integer.toString(theForm.getIdpuber()), Integer.toString(camposEncuesta.getPubfr()), Integer.toString(camposEncuesta.getPubbr()), Integer.toString(camposEncuesta.getPubpr())};
        Cursor cursor = db.rawQuery("select pubrr,texto,salto,id,valueop,codresp from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and ddtipoe=15;",args);

        String[] mintxt = null;
        String[] maxtxt = null;
        String[] respuestasfijas = null;
        String[] patron = null;
        String[] respdef = null;
        if (camposEncuesta.getMintxt()!=null && camposEncuesta.getMintxt().length()>0){
            mintxt = camposEncuesta.getMintxt().split("\\|");
        }
        if (camposEncuesta.getMaxtxt()!=null && camposEncuesta.getMaxtxt().length()>0){
            maxtxt = camposEncuesta.getMaxtxt().split("\\|");
        }
        if (camposEncuesta.getRespuestasfijas()!=null && camposEncuesta.getRespuestasfijas().length()>0){
            respuestasfijas = camposEncuesta.getRespuestasfijas().split("\\|");
        }
        if (camposEncuesta.getPatron()!=null && camposEncuesta.getPatron().length()>0){
            patron = camposEncuesta.getPatron().split("\\|");
        }
        if (camposEncuesta.getRespdef()!=null){
            // respdef is a ';'-separated list of "pubrr|value" entries, e.g. "1|Si;2|No" gives
            // answer 1 the default "Si". Without ';' the whole text is one entry.
            if (camposEncuesta.getRespdef().length()>0 && camposEncuesta.getRespdef().contains(";")){
                respdef = camposEncuesta.getRespdef().split("\\;");
            } else {
                respdef = new String[1];
                respdef[0]=camposEncuesta.getRespdef();
            }
        }

        int i=0;
        String pubrr = null;
        String respuesta = null;
        String salto = null;
        if (cursor.moveToFirst()) {
            do {
                // Autocomplete rows without a label are skipped. Continue in a do-while still
                // moves to the next row, and skipped rows neither advance orden nor join the
                // options.
                if (camposEncuesta.getType().equalsIgnoreCase("autocomplete") && cursor.getString(1)==null){
                    continue;
                }
                // Before the first kept row, choice, ordenacion and autocomplete questions with a
                // default text get a fixed placeholder answer keyed "-1". It takes orden 0, so
                // real answers then start at orden 1. With no rows, no placeholder is added.
                if ((camposEncuesta.getType().equalsIgnoreCase("choice") || camposEncuesta.getType().equalsIgnoreCase("ordenacion") || camposEncuesta.getType().equalsIgnoreCase("autocomplete")) && i==0 && camposEncuesta.getTextodefecto()!=null){
                    Respuesta resp0 = new Respuesta();
                    resp0.setPubpr(camposEncuesta.getPubpr());
                    resp0.setPubrr("-1");
                    resp0.setLabel(camposEncuesta.getTextodefecto());
                    resp0.setOrden(i);
                    resp0.setFija(true);
                    camposEncuesta.getRespuestas().put("-1", resp0);
                    i++;
                } else if (camposEncuesta.getType().equalsIgnoreCase("ordenacion") && i==0 && camposEncuesta.getTextodefecto()==null){
                    Respuesta resp0 = new Respuesta();
                    resp0.setPubpr(camposEncuesta.getPubpr());
                    resp0.setPubrr("-1");
                    resp0.setLabel(getString(R.string.lab_selecc_ord));
                    resp0.setOrden(i);
                    resp0.setFija(true);
                    camposEncuesta.getRespuestas().put("-1", resp0);
                    i++;
                }

                Respuesta resp = new Respuesta();
                resp.setPubpr(camposEncuesta.getPubpr());
                resp.setPubrr(cursor.getString(0));
                resp.setLabel(cursor.getString(1));
                resp.setValueOp(cursor.getString(4));
                // Response codes are read only when showing them is enabled; otherwise they stay
                // unset.
                if (isMostrarCodResp){
                    resp.setCodResp(cursor.getString(5));
                }
                resp.setOrden(i);
                // The min and max lists are indexed by the running orden, which counts the
                // placeholder. With a placeholder, the first real answer reads segment 1, so each
                // list needs a segment for every orden used.
                if (mintxt!=null){
                    resp.setMinTxt(mintxt[i]);
                }
                if (maxtxt!=null){
                    resp.setMaxTxt(maxtxt[i]);
                }
                if (respuestasfijas!=null){
                    for (String s : respuestasfijas) {
                        if (resp.getPubrr().equalsIgnoreCase(s)){
                            resp.setFija(true);
                        }
                    }
                }
                if (patron!=null){
                    for (String s : patron) {
                        // Each patron entry is "pubrr#pattern". The part after '#' goes to the
                        // answer whose pubrr matches, ignoring case.
                        String[] p = s.split("\\#");
                        if (resp.getPubrr().equalsIgnoreCase(p[0])){
                            resp.setPatron(p[1]);
                        }
                    }
                }
                if (respdef!=null){
                    for (String value : respdef) {
                        String[] def = value.split("\\|");
                        if (resp.getPubrr().equalsIgnoreCase(def[0])) {
                            resp.setRespdef(def[1]);
                        }
                    }
                }

                i++;

                // otros and clean are pipe lists of pubrr codes. A case-insensitive match flags
                // the answer.
                if (camposEncuesta.getOtros()!=null){
                    String[] otros = camposEncuesta.getOtros().split("\\|");
                    if (otros.length>0){
                        for (String otro : otros) {
                            if (otro.equalsIgnoreCase(resp.getPubrr())) {
                                resp.setOtros(true);
                            }
                        }
                    }
                }
                if (camposEncuesta.getClean()!=null){
                    String[] clean = camposEncuesta.getClean().split("\\|");
                    if (clean.length>0){
                        for (String s : clean) {
                            if (s.equalsIgnoreCase(resp.getPubrr())) {
                                resp.setClean(true);
                            }
                        }
                    }
                }
                // options, pubrr and salto are pipe-joined in row order, e.g. rows 1 and 2 give
                // "1|2". salto skips null jumps, so it can hold fewer segments than pubrr and its
                // positions need not match.
                if (respuesta==null){
                    respuesta = new String(cursor.getString(1));
                } else{
                    respuesta = respuesta+"|"+cursor.getString(1);
                }
                if (pubrr==null){
                    pubrr = new String(cursor.getString(0));
                } else{
                    pubrr = pubrr+"|"+cursor.getString(0);
                }
                if (cursor.getString(2)!=null) {
                    if (salto==null){
                        salto = new String(cursor.getString(2));
                    } else{
                        salto = salto+"|"+cursor.getString(2);
                    }
                }

                String id[] = {cursor.getString(3)};
                Cursor multiData = db.rawQuery("select respuesta, formato, url, urllocal from multimedia where idcat=?;", id);
                if (multiData.moveToFirst()){
                    do{
                        Multimedia multi = new Multimedia();
                        multi.setRasociada(multiData.getString(0));
                        multi.setFormato(multiData.getString(1));
                        multi.setUrl(multiData.getString(2));
                        multi.setUrlLocal(multiData.getString(3));
                        // Every multimedia row for this catalog entry is stored under the same
                        // answer pubrr.
                        camposEncuesta.getMultimediaR().put(resp.getPubrr(), multi);
                    }while (multiData.moveToNext());
                }
                multiData.close();

                // Si es de tipo busqueda cargar datos
                if (camposEncuesta.getType().equalsIgnoreCase("busqueda")) {
                    int nivelant = -9;
                    int contnivel = 0;
                    String arg[] = {Integer.toString(idseleccionada), Integer.toString(camposEncuesta.getPubpr()), resp.getPubrr()};
                    Cursor cursorbusquedas = db.rawQuery("select id, idbusq, codigo, nivel, dependecia, tipo, nombre, descripcion, activo, pubpr, pubrr, orden, timestamp from busquedas where idpub=? and pubpr=? and pubrr=? order by nivel,dependecia;", arg);
                    if (cursorbusquedas.moveToFirst()) {
                        do {
                            // Only rows whose activo text parses as "true", ignoring case, are
                            // kept. Any other value drops the row.
                            if (Boolean.parseBoolean(cursorbusquedas.getString(8))) {
                                // Placeholder searches come from textodefecto entries
                                // "pubrr:text", separated by '|'. A level-0 row sets contnivel to
                                // the row count, which stops further placeholders for this answer;
                                // deeper rows only add one.
                                if (contnivel < cursorbusquedas.getCount() && camposEncuesta.getTextodefecto()!=null) {
                                    String[] textodef = camposEncuesta.getTextodefecto().split("\\|");
                                    for (int j=0;j<textodef.length;j++) {
                                        String[] textodefSplit = textodef[j].split("\\:");
                                        if (textodefSplit[0].equalsIgnoreCase(resp.getPubrr())) {
                                            // Rows arrive ordered by nivel and dependecia, so one
                                            // placeholder is inserted ahead of each new dependency
                                            // value. nivelant starts at -9, so the first matching
                                            // row gets one unless its dependency is -9.
                                            if (nivelant != cursorbusquedas.getInt(4)) {
                                                Busqueda fake = new Busqueda();
                                                fake.setId(-1);
                                                fake.setIdbusq(-1);
                                                fake.setCodigo("textodefecto");
                                                fake.setNivel(cursorbusquedas.getInt(3));
                                                fake.setDependencia(cursorbusquedas.getInt(4));
                                                fake.setTipo(cursorbusquedas.getString(5));
                                                fake.setNombre(textodefSplit[1]);
                                                fake.setDescripcion(textodefSplit[1]);
                                                fake.setActivo(true);
                                                fake.setPubpr(cursorbusquedas.getInt(9));
                                                fake.setPubrr(-1);
                                                fake.setOrden(0);
                                                fake.setTimestamp(cursorbusquedas.getString(12));
                                                resp.getBusquedas().add(fake);
                                                nivelant = fake.getDependencia();
                                            }
                                            if (cursorbusquedas.getInt(3) > 0) {
                                                contnivel++;
                                            } else {
                                                contnivel = cursorbusquedas.getCount();
                                            }
                                        }
                                    }
                                }

                                Busqueda busq = new Busqueda();
                                busq.setId(cursorbusquedas.getInt(0));
                                busq.setIdbusq(cursorbusquedas.getInt(1));
                                busq.setCodigo(cursorbusquedas.getString(2));
                                busq.setNivel(cursorbusquedas.getInt(3));
                                busq.setDependencia(cursorbusquedas.getInt(4));
                                busq.setTipo(cursorbusquedas.getString(5));
                                busq.setNombre(cursorbusquedas.getString(6));
                                busq.setDescripcion(cursorbusquedas.getString(7));
                                busq.setActivo(Boolean.parseBoolean(cursorbusquedas.getString(8)));
                                busq.setPubpr(cursorbusquedas.getInt(9));
                                busq.setPubrr(cursorbusquedas.getInt(10));
                                busq.setOrden(cursorbusquedas.getInt(11));
                                busq.setTimestamp(cursorbusquedas.getString(12));
                                resp.getBusquedas().add(busq);
                            }
                        } while (cursorbusquedas.moveToNext());
                    }
                    cursorbusquedas.close();
                }

                // Answers are keyed by pubrr. The placeholder uses "-1", so a catalog row with
                // that code would share its key.
                camposEncuesta.getRespuestas().put(resp.getPubrr(), resp);
            } while (cursor.moveToNext());

            // These setters run only when the query returned rows. With none, the question keeps
            // its previous options, pubrr and salto.
            camposEncuesta.setOptions(respuesta);
            camposEncuesta.setPubrr(pubrr);
            camposEncuesta.setSalto(salto);
        }
        cursor.close();

        manejadorbd.cerrarBasedatos(db);
    }

    /*
    * Construye las respuestas de la pregunta a partir de sus opciones ya cargadas
    * */
    private Campos_Encuesta cargarPregunta(Campos_Encuesta camposEncuesta) {
        // options and pubrr are parallel pipe lists, so each pubrr segment needs an options
        // segment at the same position. Java split drops trailing empty segments, so "a|b|" yields
        // two.
        String[] opciones = camposEncuesta.getOptions().split("\\|");
        String[] pubrrs = camposEncuesta.getPubrr().split("\\|");
        String[] valuesop = null;
        String[] codresp = null;
        if (camposEncuesta.getValuesOp()!=null){
            valuesop = camposEncuesta.getValuesOp().split("\\|");
        }
        if (camposEncuesta.getCodResp()!=null){
            codresp = camposEncuesta.getCodResp().split("\\|");
        }

        for (int i=0;i<pubrrs.length;i++){
            Respuesta resp = new Respuesta();
            resp.setPubpr(camposEncuesta.getPubpr());
            resp.setPubrr(pubrrs[i]);
            resp.setLabel(opciones[i]);
            resp.setOrden(i);

            if (camposEncuesta.getOtros()!=null){
                String[] otros = camposEncuesta.getOtros().split("\\|");
                if (otros.length>0){
                    for (String otro : otros) {
                        if (otro.equalsIgnoreCase(resp.getPubrr())) {
                            resp.setOtros(true);
                        }
                    }
                }
            }
            if (camposEncuesta.getClean()!=null){
                String[] clean = camposEncuesta.getClean().split("\\|");
                if (clean.length>0){
                    for (String s : clean) {
                        if (s.equalsIgnoreCase(resp.getPubrr())) {
                            resp.setClean(true);
                        }
                    }
                }
            }

            // valuesop and codresp entries are "key:value" and are matched by position, not by
            // key. Only the part after ':' is kept, and a missing or colon-less segment leaves the
            // field unset.
            if (valuesop!=null && valuesop.length>i){
                String[] values = valuesop[i].split("\\:");
                if (values.length>1){
                    resp.setValueOp(values[1]);
                }
            }
            if (codresp!=null && codresp.length>i){
                String[] values = codresp[i].split("\\:");
                if (values.length>1){
                    resp.setCodResp(values[1]);
                }
            }

            camposEncuesta.getRespuestas().put(resp.getPubrr(), resp);
        }
        return camposEncuesta;
    }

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

    /**
     * Rebuilds an already answered question: it updates the path of visited pages, loads fixed or
     * catalog answers, and then loads the stored value for answer contestada.
     */
    private void cargarPreguntaGrupoContestada(Campos_Encuesta preg, int paginaActual, List<Integer> grupos) {
        Campos_Encuesta tempPreg = preg;

        if (preg.getType().equalsIgnoreCase("info")) {
            // Earlier info pages are inserted into camino in ascending order so that camino stays
            // sorted.
            if ((preg.getPage() < paginaActual) && (!camino.contains(preg.getPage()))) {
                int t;
                for (t = 0; t < camino.size(); t++) {
                    if (preg.getPage() < camino.get(t))
                        break;
                }
                // A page larger than every entry in camino is not appended here; only pages that
                // fall before an existing entry are inserted.
                if (t == camino.size())
                    t = -1;
                if (t != -1)
                    camino.add(t, preg.getPage());
            } else {
                if (preg.getType().equalsIgnoreCase("info")) {   //Si es la página siguiente, entonces avanzo a ella
                    if (preg.getPage() == (paginaActual + 1)) {
                        // The insert index is page - 1, so camino must already hold at least page
                        // - 1 entries or add throws. The next page is then made the current one.
                        camino.add(preg.getPage() - 1, preg.getPage());
                        theForm.setPagina_actual(paginaActual + 1);
                    }
                }
            }
        } else {
            if (preg.getType().equalsIgnoreCase("matriz")) {
                for (int i = 0; i < grupos.size(); i++) {
                    // A matrix belongs to a group when its tipos string contains the group id
                    // followed by "|".
                    if (preg.getTiposPreg().contains(grupos.get(i) + "|")) {
                        if (!camino.contains(preg.getPage()))
                            camino.add(preg.getPage());
                        // Raising paginaActual here also moves the page < paginaActual check
                        // further down for this call.
                        if (preg.getPage() > paginaActual) {
                            paginaActual = preg.getPage();
                            theForm.setPagina_actual(paginaActual);
                        }
                    }
                }
            }
        }
        // Only questions on pages before the current one have their stored answers loaded.
        if (preg.getPage() < paginaActual) {
            if (preg.getType().equalsIgnoreCase("grupo") || preg.getType().equalsIgnoreCase("salto") || preg.getType().equalsIgnoreCase("cierre") || preg.getType().equalsIgnoreCase("dummy")) {
                if (preg.getType().equalsIgnoreCase("dummy")) {
                    if (preg.getRespuestas().size() == 0) { //Si no lleva respuestas, las cojo de catalogos
                        setManejador();
                        db = manejadorbd.getReadableDatabase();
                        String[] parametros = new String[]{Integer.toString(idseleccionada), Integer.toString(theForm.getIder()), Integer.toString(theForm.getIdpuber()), Integer.toString(preg.getPubfr()), Integer.toString(preg.getPubbr()), Integer.toString(preg.getPubpr())};
                        Cursor cr = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=?;", parametros);
                        if (cr.moveToFirst()) {
                            do {
                                // Each catalog row adds a response keyed by its pubrr. setPubrr is
                                // overwritten on every row, so the last row read is the one kept.
                                preg.setOptions(null);
                                preg.setSalto(null);
                                preg.setPubrr(cr.getString(0));
                                Respuesta r = new Respuesta();
                                r.setPubpr(preg.getPubpr());
                                r.setPubrr(cr.getString(0));
                                r.setOrden(0);
                                preg.getRespuestas().put(cr.getString(0), r);
                            } while (cr.moveToNext());
                        }
                        cr.close();
                        manejadorbd.cerrarBasedatos(db);
                    }
                } else {
                    if (preg.getType().equalsIgnoreCase("grupo")) {
                        for (int i = 0; i < preg.getPreguntasDelGrupo().size(); i++) {
                            // Child questions are loaded with the same paginaActual and group
                            // list.
                            cargarPreguntaGrupoContestada(preg.getPreguntasDelGrupo().get(i), paginaActual, grupos);
                        }
                    } else {
                        Log.d(tag, "???????");
                    }
                }
            } else {
                if (preg.getRespuestas().size() == 0) { //Si no lleva respuestas, busco en catalogos una respuesta fija
                    setManejador();
                    db = manejadorbd.getReadableDatabase();
                    String[] parametros = new String[]{Integer.toString(idseleccionada), Integer.toString(theForm.getIder()), Integer.toString(theForm.getIdpuber()), Integer.toString(preg.getPubfr()), Integer.toString(preg.getPubbr()), Integer.toString(preg.getPubpr())};
                    // Rows with ddtipoe 15 are excluded. When several rows remain, the last one
                    // read wins.
                    Cursor cr = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and ddtipoe<>15;", parametros);
                    String pubrr;
                    if (cr.moveToFirst()) {
                        do {
                            pubrr = cr.getString(0);
                        } while (cr.moveToNext());
                    } else {
                        pubrr = "-1";
                    }
                    cr.close();
                    manejadorbd.cerrarBasedatos(db);
                    // "-1" means no fixed answer was found, so the normal answers are loaded.
                    // parseInt throws if pubrr is not numeric.
                    if (Integer.parseInt(pubrr) == -1 && !preg.getType().equalsIgnoreCase("info")) {
                        if (preg.getType().equalsIgnoreCase("matriz")) {
                            loadRespuestas(preg);
                            for (int i = 0; i < preg.getPreguntasMatriz().size(); i++) {
                                loadRespuestas(preg.getPreguntasMatriz().get(i));
                            }
                        } else {
                            loadRespuestas(preg);
                        }
                    } else if (!preg.getType().equalsIgnoreCase("autocomplete")) {
                        preg.setOptions(null);
                        preg.setSalto(null);
                        preg.setPubrr(pubrr);
                        Respuesta r = new Respuesta();
                        r.setPubpr(preg.getPubpr());
                        r.setPubrr(pubrr);
                        r.setOrden(0);
                        if (pubrr.equalsIgnoreCase(preg.getOtros())) {
                            r.setOtros(true);
                        }
                        preg.getRespuestas().put(pubrr, r);
                    }
                }
                setManejador();
                db = manejadorbd.getReadableDatabase();
                // cargarReglasResp may return a different object, so every later read and write
                // uses tempPreg. It runs while db is open.
                tempPreg = cargarReglasResp(preg);
                manejadorbd.cerrarBasedatos(db);
            }

            //Carga el valor, ttotal y vecescargada; en las matrices, el valor de cada respuesta.

            setManejador();
            db = manejadorbd.getReadableDatabase();
            // contestada is matched against cr.idc, and the question's idcat is matched against
            // cr.idcat.
            String[] parametros = new String[]{String.valueOf(contestada), String.valueOf(tempPreg.getIdcat())};
            // An exact idcat match gives a single value. Otherwise every catalog row with the same
            // pubpr is read, because the question can have several values.
            Cursor cr = db.rawQuery("select valor, ttotal, vecescargada from cr where idc=? and idcat=?;", parametros);
            String valor = "";
            if (cr.moveToFirst()) {
                valor = cr.getString(0);
                tempPreg.setTtotal(cr.getFloat(1));
                tempPreg.setVecescargada(cr.getInt(2));
            } else {
                //Intento recuperar el valor por pubpr e idp, porque puede tener varios valores.
                String[] args = new String[]{String.valueOf(tempPreg.getPubpr()), Integer.toString(idseleccionada)};
                Cursor cursor = db.rawQuery("select id from catalogos where pubpr=? and idp=?;", args);
                if (cursor.moveToFirst()) {
                    do {
                        String[] parametross = new String[]{String.valueOf(contestada), cursor.getString(0)};
                        Cursor cursor2 = db.rawQuery("select valor, ttotal, vecescargada from cr where idc=? and idcat=?;", parametross);
                        if (cursor2.moveToFirst()) {
                            do {
                                // Multiple values are joined with a trailing separator. For
                                // checkbox values 3 and 5 the result is "3;5;". For busqueda the
                                // same values give "3|5|". Other types keep only the last value.
                                // ttotal and vecescargada always come from the last row read.
                                if ((tempPreg.getType().equalsIgnoreCase("checkbox") || tempPreg.getType().equalsIgnoreCase("mltext") || tempPreg.getType().equalsIgnoreCase("mlnum")))//Separador ; para checkbox, mltext y mlnum
                                    valor += cursor2.getString(0) + ";";
                                else {
                                    if (tempPreg.getType().equalsIgnoreCase("busqueda")) {
                                        valor += cursor2.getString(0) + "|";
                                    } else
                                        valor = cursor2.getString(0);
                                }
                                tempPreg.setTtotal(cursor2.getFloat(1));
                                tempPreg.setVecescargada(cursor2.getInt(2));
                            } while (cursor2.moveToNext());
                        }
                        cursor2.close();
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            cr.close();
            manejadorbd.cerrarBasedatos(db);

            if (tempPreg.getType().equalsIgnoreCase("matriz")) {
                String cadena = "";
                String valores;
                for (Campos_Encuesta preguntamatriz : tempPreg.getPreguntasMatriz()) {
                    for (Respuesta respuestamatriz : preguntamatriz.getRespuestas().values()) {
                        setManejador();
                        db = manejadorbd.getReadableDatabase();
                        String[] parms = new String[]{String.valueOf(contestada), respuestamatriz.getPubrr(), Integer.toString(idseleccionada)};
                        // Each matrix response is stored as "pubrr|valor;". Responses 12 and 13
                        // with values 4 and 2 give "12|4;13|2;". If several catalog rows share
                        // that pubrr, SQLite's scalar subquery uses only the first id.
                        Cursor crr = db.rawQuery("select valor from cr where idc=? and idcat = ( select id from catalogos where pubrr = ? and idp = ? );", parms);
                        String valormatriz = "";
                        if (crr.moveToFirst()) {
                            do {
                                valormatriz = crr.getString(0);
                                cadena += respuestamatriz.getPubrr() + "|" + valormatriz + ";";
                            } while (crr.moveToNext());
                        }
                        crr.close();
                        manejadorbd.cerrarBasedatos(db);
                    }
                }
                valores = cadena;
                tempPreg.setData(valores);
            } else {
                tempPreg.setData(valor);
            }
        }
    }

    /**
     * Builds this.html for the current page, filling each question with any stored answer from
     * submission "contestada". Returns true if the page is shown normally. Returns false if a
     * salto, cierre or dummy is reached on the page, if a hidden-field check asks to close, or if
     * any exception is thrown (it is logged, and html may be left half built).
     */
    protected boolean CrearContenidoContestada (Encuesta encuesta){

        Log.d(tag, "CrearContenidoContestada " + encuesta.getPagina_actual());
        try {
            List<Campos_Encuesta> list = new ArrayList<>();
            String                valor = "";
            Cursor                cursor;
            String sql;

            int i = 0;
            boolean cerrar = false;
            int uno = -1;
            this.html = "<div>";

            Campos_Encuesta mAnter = null;

            // The size is read again on every pass, so group members appended further down in this
            // loop are visited in the same pass. They are handled here only if they landed on the
            // current page.
            while( i < encuesta.fields.size()) {
                Campos_Encuesta campo = encuesta.fields.elementAt(i);
                Log.d(tag, "CrearContenidoContestada " + campo.getPubpr() +" "+campo.getType());
                if(!existeEnGrupo(campo.getPubpr()))
                    campo.setVisible(true);
                // Everything up to the end of this block only runs for fields on the current page.
                // Fields on other pages are just skipped; only the visibility reset above applies
                // to them.
                if (campo.getPage() == encuesta.getPagina_actual()) {
            /* Si está contestada "contestada" != 0 también se puede recoger la respuesta seleccionada.
             * Solo se puede recoger cuando no sea null
             */
                    if (!campo.getType().equalsIgnoreCase("grupo") &&
                            !campo.getType().equalsIgnoreCase("salto") &&
                            !campo.getType().equalsIgnoreCase("cierre") &&
                            !campo.getType().equalsIgnoreCase("dummy")) {
                        // Answers are loaded only while the map is empty, so a field that already
                        // has answers is not queried again on later calls.
                        if (campo.getRespuestas().size() == 0) {
                            setManejador();
                            db = manejadorbd.getReadableDatabase();
                            String[] param = {Integer.toString(idseleccionada), Integer.toString(encuesta.getIder()),
                                    Integer.toString(encuesta.getIdpuber()), Integer.toString(campo.getPubfr()),
                                    Integer.toString(campo.getPubbr()),
                                    Integer.toString(campo.getPubpr())};
                            cursor = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and ddtipoe<>15;", param);
                            // Default "-1" means there is no fixed answer. If several rows match,
                            // the last one wins. The value is parsed as an int below, so a
                            // non-numeric pubrr throws and the method returns false.
                            String pubrr = "-1";
                            if (cursor.moveToFirst()) {
                                do {
                                    pubrr = cursor.getString(0);
                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                            manejadorbd.cerrarBasedatos(db);

                            // Sin respuesta fija y no es info
                            if (Integer.parseInt(pubrr) == -1 && !campo.getType().equalsIgnoreCase("info")) {
                                // A matrix needs answers for itself and for each of its
                                // sub-questions.
                                if (campo.getType().equalsIgnoreCase("matriz")) {
                                    loadRespuestas(campo);
                                    for (int r = 0; r < campo.getPreguntasMatriz().size(); r++) {
                                        loadRespuestas(campo.getPreguntasMatriz().get(r));
                                    }
                                } else {
                                    loadRespuestas(campo);
                                }
                            } else if (!campo.getType().equalsIgnoreCase("autocomplete")) {
                                // Fixed answer: options and jump are cleared, and the single
                                // allowed answer is stored with orden 0, keyed by its pubrr. It is
                                // flagged as "otros" when it equals the field's otros code.
                                campo.setOptions(null);
                                campo.setSalto(null);
                                campo.setPubrr(pubrr);
                                Respuesta respuesta = new Respuesta();
                                respuesta.setPubpr(campo.getPubpr());
                                respuesta.setPubrr(pubrr);
                                respuesta.setOrden(0);
                                if (pubrr.equalsIgnoreCase(campo.getOtros()))
                                    respuesta.setOtros(true);
                                campo.getRespuestas().put(pubrr, respuesta);
                            }
                        }
                        // The db field is opened before cargarReglasResp and closed after it, so
                        // the call runs with an open readable database in db.
                        setManejador();
                        db = manejadorbd.getReadableDatabase();
                        campo = cargarReglasResp(campo);
                        manejadorbd.cerrarBasedatos(db);
                    } else if (campo.getType().equalsIgnoreCase("dummy") && campo.getRespuestas().size() == 0) {
                        setManejador();
                        db = manejadorbd.getReadableDatabase();
                        String[] param = {Integer.toString(idseleccionada), Integer.toString(encuesta.getIder()),
                                Integer.toString(encuesta.getIdpuber()), Integer.toString(campo.getPubfr()), Integer.toString(campo.getPubbr()), Integer.toString(campo.getPubpr())};
                        // Unlike the query above, this one has no ddtipoe filter. Every matching
                        // row becomes an answer, and the field's pubrr ends as the last row's.
                        cursor = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=?;", param);
                        if (cursor.moveToFirst()) {
                            do {
                                campo.setOptions(null);
                                campo.setSalto(null);
                                campo.setPubrr(cursor.getString(0));
                                Respuesta respuesta = new Respuesta();
                                respuesta.setPubpr(campo.getPubpr());
                                respuesta.setPubrr(cursor.getString(0));
                                respuesta.setOrden(0);
                                campo.getRespuestas().put(cursor.getString(0), respuesta);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        manejadorbd.cerrarBasedatos(db);
                    }

                    if(isDebug) {
                        debugStrs.add(addCampoDebugStr(campo));
                    }

                    // mAnter keeps the first answerable question met on the page (not grupo,
                    // salto, cierre or dummy). It drives the hidden-field check and the first
                    // DisplayForm after the loop.
                    if (mAnter == null) {
                        if(!campo.getType().equalsIgnoreCase("grupo") &&
                                !campo.getType().equalsIgnoreCase("salto") &&
                                !campo.getType().equalsIgnoreCase("cierre") &&
                                !campo.getType().equalsIgnoreCase("dummy"))
                            mAnter = campo;
                    }

            /* Si está CONTESTADA "contestada" != 0 también se puede recoger la respuesta. Todas.
             * Solo se busca si no es null.
             */
                    setManejador();
                    db = manejadorbd.getReadableDatabase();
                    valor = "";
                    String [] param;
                // First try the stored answer for this exact catalog id in submission
                // "contestada".
                param = new String[]{String.valueOf(this.contestada), String.valueOf(campo.getIdcat())};
                cursor = db.rawQuery("select valor, ttotal, vecescargada from cr where idc=? and idcat=?;", param);
                if (cursor.moveToFirst()) {
                    valor = cursor.getString(0);
                    campo.setTtotal(cursor.getFloat(1));
                    campo.setVecescargada(cursor.getInt(2));
                } else {
                    // Fallback: gather stored answers from every catalog row with the same pubpr
                    // in survey idseleccionada. ttotal and vecescargada come from the last row
                    // read.
                    param = new String[]{String.valueOf(campo.getPubpr()), Integer.toString(idseleccionada)};
                    Cursor cursorCat = db.rawQuery("select id from catalogos where pubpr=? and idp=?;", param);
                    if (cursorCat.moveToFirst()) {
                        do {
                            param = new String[]{String.valueOf(this.contestada), cursorCat.getString(0)};
                            Cursor cursorCr = db.rawQuery("select valor, ttotal, vecescargada from cr where idc=? and idcat=?;", param);
                            if (cursorCr.moveToFirst()) {
                                do {
                                    // Multi-value types join all rows; for example checkbox rows
                                    // "3" and "5" give "3;5;", and busqueda uses "|". Any other
                                    // type keeps only the last row.
                                    if (campo.getType().equalsIgnoreCase("checkbox") || campo.getType().equalsIgnoreCase("mltext") || campo.getType().equalsIgnoreCase("mlnum"))
                                        valor += cursorCr.getString(0) + ";";
                                    else if (campo.getType().equalsIgnoreCase("busqueda"))
                                        valor += cursorCr.getString(0) + "|";
                                    else {
                                        valor = cursorCr.getString(0);
                                    }
                                    campo.setTtotal(cursorCr.getFloat(1));
                                    campo.setVecescargada(cursorCr.getInt(2));
                                } while (cursorCr.moveToNext());
                            }
                            cursorCr.close();
                        } while (cursorCat.moveToNext());
                    }
                    cursorCat.close();
                }
            cursor.close();
            manejadorbd.cerrarBasedatos(db);

            Log.d("CrearContenido", "valor "+valor);

            // A matrix value is rebuilt as "pubrr|valor;" per stored sub-answer, e.g.
            // "12|3;13|1;", and replaces whatever was read above.
            if(campo.getType().equalsIgnoreCase("matriz")) {
                Iterator<Campos_Encuesta> it = campo.getPreguntasMatriz().iterator();
                valor = "";
                while (it.hasNext()) {
                    for (Respuesta respuesta : it.next().getRespuestas().values()) {
                        setManejador();
                        db = manejadorbd.getReadableDatabase();
                        param = new String[]{String.valueOf(this.contestada),
                                respuesta.getPubrr(), Integer.toString(idseleccionada)};
                        cursor = db.rawQuery("select valor from cr where idc=? and idcat = ( select id from catalogos where pubrr = ? and idp = ? );", param);
                        if (cursor.moveToFirst()) {
                            do {
                                valor += respuesta.getPubrr() + "|" + cursor.getString(0) + ";";
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        manejadorbd.cerrarBasedatos(db);
                    }
                }
            }

            if (campo.getType().equalsIgnoreCase("autocomplete")) {
                // This relies on manejadorbd having been set by setManejador earlier in this same
                // iteration.
                db = manejadorbd.getReadableDatabase();
                sql = "select idcat, ttotal, vecescargada from cr where idc=? and idcat<0 and valor like'%#"+campo.getPubpr()+"';";
                param = new String[]{String.valueOf(this.contestada)};
                cursor = db.rawQuery(sql, param);
                if (cursor.moveToFirst()) {
                    // An autocomplete choice is stored with a negated catalog id and a valor
                    // ending in "#" plus the pubpr. For example idcat -457 gives valor "457".
                    valor = Integer.toString(cursor.getInt(0) * -1);
                    campo.setTtotal(cursor.getFloat(1));
                    campo.setVecescargada(cursor.getInt(2));
                } else {
                    valor = "";
                }
                manejadorbd.cerrarBasedatos(db);
            }

                    posCampo = i;
                    // An autocomplete with no stored value is not added to the page list here. It
                    // may still be added further down once it is reparsed.
                    if(!campo.getType().equalsIgnoreCase("grupo")) {
                        if(!preguntasPagActual.contains(campo))
                            if(!campo.getType().equalsIgnoreCase("autocomplete") || valor.length() != 0)
                                preguntasPagActual.add(campo);
                        comprobarReglaPriori();
                        // A salto, cierre or dummy ends the page. Later fields are not visited and
                        // its own html is not added, but the code after the loop still runs.
                        if(    campo.getType().equalsIgnoreCase("salto") ||
                                campo.getType().equalsIgnoreCase("cierre") ||
                                campo.getType().equalsIgnoreCase("dummy")
                                ) {
                            cerrar = true;
                            break;
                        }
                    }

            if(    !campo.getType().equalsIgnoreCase("info") &&
                    !campo.getType().equalsIgnoreCase("grupo") &&
                    !campo.getType().equalsIgnoreCase("salto") &&
                    !campo.getType().equalsIgnoreCase("cierre") &&
                    !campo.getType().equalsIgnoreCase("dummy") && campo.isVisible()){
                        list.add(campo);
            }

                    // For answered fields other than photos and template "4", a value that refers
                    // to a ".3gp" file is replaced by the field's formatted result.
                    if(campo.isContestada() && !campo.getType().equalsIgnoreCase("photography") && !"4".equalsIgnoreCase(campo.getPlantillapreg()) && valor.contains(".3gp")) {
                        valor = campo.getFormattedResult();
                    }
            if(campo.getType().equalsIgnoreCase("text") || campo.getType().equalsIgnoreCase("numeric")){
                        // A non-zero calendar selects the widget constructor that takes it. The
                        // same rule applies to choice, checkbox and groupbutton.
                        if(calendar == 0) {
                    campo.obj = new P_EditBoxHTML(campo.getLabel(), campo, valor);
                } else {
                    campo.obj = new P_EditBoxHTML(campo.getLabel(), campo, valor, calendar);
                }
            }else if(campo.getType().equalsIgnoreCase("info")){
                campo.obj = new P_InfoHTML(this, campo.getLabel(), campo);
            }else if(campo.getType().equalsIgnoreCase("countdown")){
                campo.obj = new P_CountDownHTML(campo.getLabel(), campo, valor);
            }else if(campo.getType().equalsIgnoreCase("choice")){
                SharedPreferences preferencias = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
                String desplegable = preferencias.getString("desplegable", "custom");
                // Template "selectword" takes precedence over the "desplegable" preference. The
                // custom widget is used unless that preference is "default".
                if (campo.getPlantillapreg() != null && campo.getPlantillapreg().equalsIgnoreCase("selectword")){
                    campo.obj = new P_PickOneHTML(campo.getLabel(), campo, valor, campo.getPlantillapreg());
                } else if(desplegable.equalsIgnoreCase("default")) {
                    campo.obj = new P_PickOneHTML(campo.getLabel(), campo, valor, desplegable);
                } else {
                    if(calendar == 0)
                        campo.obj = new P_PickOneHTML(campo.getLabel(), campo, valor);
                    else {
                        campo.obj = new P_PickOneHTML(campo.getLabel(), campo, valor, calendar);
                    }
                }
            }else if(campo.getType().equalsIgnoreCase("datepicker")){
                campo.obj = new P_DatePickerHTML(campo.getLabel(), campo, valor);
            }else if(campo.getType().equalsIgnoreCase("checkbox")){
                if (campo.getPlantillapreg() != null && campo.getPlantillapreg().equalsIgnoreCase("selectword")){
                    campo.obj = new P_CheckBoxHTML(campo.getLabel(), campo, valor, campo.getPlantillapreg());
                } else {
                    if(calendar == 0)
                        campo.obj = new P_CheckBoxHTML(campo.getLabel(), campo, valor);
                    else {
                        campo.obj = new P_CheckBoxHTML(campo.getLabel(), campo, valor, calendar);
                    }
                }
            }else if(campo.getType().equalsIgnoreCase("groupbutton")){
                if (campo.getPlantillapreg() != null && campo.getPlantillapreg().equalsIgnoreCase("selectword")){
                    campo.obj = new P_GroupButtonHTML(campo.getLabel(), campo, valor, campo.getPlantillapreg());
                } else {
                    if(calendar == 0)
                        campo.obj = new P_GroupButtonHTML(campo.getLabel(), campo, valor);
                    else {
                        campo.obj = new P_GroupButtonHTML(campo.getLabel(), campo, valor, calendar);
                    }
                }
            }else if(campo.getType().equalsIgnoreCase("autocomplete")){
                        Log.d(tag, "autocomplete "+campo.isVisible()+" resp "+campo.getRespuestas().size()+" valor "+valor);
                        // A visible autocomplete with no answers is rebuilt from XML and swapped
                        // into encuesta.fields at index i. That index is still valid because
                        // fields are only re-sorted after the loop.
                        if (campo.isVisible() && campo.getRespuestas().size() == 0) {
                            campo = new Parser_Preg_From_XML().parser_autocomplete(this, campo.getPubpr(), campo.isVisible(), campo.getReglasPreg());
                            if(campo != null) {
                                campo = cargarPregunta(campo);
                                encuesta.fields.setElementAt(campo, i);
                                if (!preguntasPagActual.contains(campo))
                                    preguntasPagActual.add(campo);
                            }
                        } else if (campo.isVisible() && campo.getRespuestas().size() > 0) {
                            if (!preguntasPagActual.contains(campo))
                                preguntasPagActual.add(campo);
                        }
                        // Keep mAnter pointing at the replacement object when the rebuilt field is
                        // that first question.
                        if (mAnter.getPubpr() == campo.getPubpr()) {
                            mAnter = campo;
                        }
                campo.obj = new P_AutocompleteHTML(campo.getLabel(), campo, valor, "");
            }else if(campo.getType().equalsIgnoreCase("barcode")){
                campo.obj = new P_BarcodeHTML(campo.getLabel(), campo, valor);
            }else if(campo.getType().equalsIgnoreCase("busqueda")){
                campo.obj = new P_BusquedaHTML(campo.getLabel(), campo, valor);
            }else if(campo.getType().equalsIgnoreCase("ordenacion")){
                campo.obj = new P_OrdenacionHTML(campo.getLabel(), campo, valor);
                        Log.d(tag, "ordenacion "+campo.getHtml());
            }else if(campo.getType().equalsIgnoreCase("photography")){
                        Log.d("CrearContenido", "photography valor "+valor);
                        SharedPreferences ajustes = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
                        String foto = ajustes.getString("foto", "default");
                        String galeria = ajustes.getString("galeria", "true");
                        // Template "4" is audio. The submission id is taken from the file name
                        // prefix before "_", e.g. "812_x.3gp" gives 812. Without a prefix it falls
                        // back to idc when set, otherwise to contestada.
                        if(campo.getPlantillapreg().equalsIgnoreCase("4")){
                            String [] cads = valor.split("\\/");
                            if(cads[cads.length-1].contains("_"))
                                idcAudio = Integer.parseInt(cads[cads.length-1].split("\\_")[0]);
                            else
                                if(idc == -1 && contestada != 0)
                                    idcAudio = contestada;
                                else if(idc != -1)
                                    idcAudio = idc;
                        }
                if(foto.equalsIgnoreCase("custom")) {
                    campo.obj = new P_PhotographyHTML(campo.getLabel(), campo, valor, foto, galeria);
                }else
                    campo.obj = new P_PhotographyHTML(campo.getLabel(), campo, valor, galeria);
            }else if(campo.getType().equalsIgnoreCase("gps")){
                campo.obj = new P_Gps(this, campo.getLabel(), calculaVisibilidad(campo.getPage(), encuesta.getPagina_actual()));
            }else if(campo.getType().equalsIgnoreCase("mltext") || campo.getType().equalsIgnoreCase("mlnum")){
                campo.obj = new P_EditBoxMLTextHTML(campo.getLabel(), campo, valor);
            }else if(campo.getType().equalsIgnoreCase("matriz")){
                SharedPreferences preferencias = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
                        String matriz = preferencias.getString("matriz", "nopag");
                        campo.obj = new P_MatrizHTML(campo.getLabel(), campo, valor, matriz, getApplicationContext());
                    }
            if(campo.getPage() == encuesta.getPagina_actual()) {
                if(campo.getType().equalsIgnoreCase("grupo")) {
                    // A group is ordered only once. "orden" is renamed to "PAGORDEN" before
                    // reordering; with no order given, members are sorted by page.
                    if(!campo.isOrdenado()) {
                        Log.d(tag, "Desordenado!");
                        if (campo.getOrdenrespuestas() != null) {
                            PreguntaOrden pregunta = new PreguntaOrden();
                            if(campo.getOrdenrespuestas().equalsIgnoreCase("orden")) campo.setOrdenrespuestas("PAGORDEN");
                            campo.preguntasDelGrupo = new ArrayList<>(pregunta.reordenar(campo.getPreguntasDelGrupo(), campo.getOrdenrespuestas()));
                        } else {
                            Collections.sort(campo.getPreguntasDelGrupo(), new PreguntaPagComparable());
                        }
                        campo.setOrdenado(true);
                    }

                    // Añade a la encuesta las preguntas del grupo que aún no están, en páginas consecutivas
                    int iult = encuesta.getPagina_actual();
                    // Members not yet in the survey are packed onto consecutive pages starting at
                    // the current one. A new page starts whenever a member's own page differs from
                    // the previous member's. For example, pages 2, 2, 5 on current page 3 become
                    // 3, 3, 4.
                    int paginaAnterior = -1;
                    for(Campos_Encuesta r : campo.preguntasDelGrupo) {
                        Log.d(tag, "Post final resp "+r.getPubpr());
                        boolean contains = false;
                        r.setVisible(true);
                        int orden = r.getPage();
                        if(paginaAnterior != orden && paginaAnterior != -1) {
                            iult++;
                        }

                        for(Campos_Encuesta c : encuesta.fields) {
                            if (c.getPubpr() == r.getPubpr()) {
                                contains = true;
                                break;
                            }
                        }

                        // Membership is checked by pubpr, so a member already present is neither
                        // added again nor moved.
                        if(!contains) {
                            Log.d(tag, "Post final !contains "+r.getPubpr());
                            r.setPage(iult);
                            encuesta.fields.add(r);
                            // Marks that fields were appended out of page order and must be sorted
                            // after the loop.
                            uno = 1;
                        }
                        paginaAnterior = orden;
                    }

                    comprobarReglaPriori();

                    // If the group's checks ask to close, stop the page here as a jump would.
                    if (comprobarCamposGrupoOcultos(campo)) {
                        cerrar = true;
                        break;
                    }
                }
            }
                    if(!campo.getType().equalsIgnoreCase("grupo") &&
                            !campo.getType().equalsIgnoreCase("cierre") &&
                            !campo.getType().equalsIgnoreCase("salto") &&
                            !campo.getType().equalsIgnoreCase("dummy"))
                        this.html += campo.getHtml();
                }
                i++;
            }

       // Sort only after the loop, so that indices used during the loop stay valid.
       if(uno != -1){
                Collections.sort(encuesta.fields, new PreguntaPagComparable());
            }

            if(mAnter != null && !mAnter.getType().equalsIgnoreCase("grupo") &&
                    !mAnter.getType().equalsIgnoreCase("cierre") &&
                    !mAnter.getType().equalsIgnoreCase("salto") &&
                    !mAnter.getType().equalsIgnoreCase("dummy") ){
                if(comprobarCamposOcultos(mAnter)) {
                    cerrar = true;
                }else if (primeraVez == 0) {
                    primeraVez = 1;
                    Log.d(tag, "DisplayForm Primera vez");
                    DisplayForm();
                }
            }

            String htmlGps = "";
            if (encuesta.getPagina_actual() == encuesta.getPages()) {
                // The GPS block is only added on the last page, and not when the page already
                // holds a closing form. A -999 latitude or longitude in the survey means no
                // position is available.
                if (encuesta.getHayGPS() == 1 && !this.html.contains("</form></div>")) {
                    Campos_Encuesta gps = new Campos_Encuesta();
                    gps.setType("gps");
                    SharedPreferences ajustes = getSharedPreferences("configuracion", MODE_PRIVATE);
                    String latitud = ajustes.getString("latitud", "-999");
                    String longitud = ajustes.getString("longitud", "-999");
                    if (encuesta.getLatitud() == -999 || encuesta.getLongitud() == -999) {
                        gps.obj = new P_GpsHTML(this.getText(R.string.gps_no_data).toString(), gps);
                    } else {
                        gps.obj = new P_GpsHTML(String.format(getResources().getString(R.string.gps_data), encuesta.getLatitud(), encuesta.getLongitud()), gps);
                    }
                    htmlGps = gps.getHtml();
                }
            }
            if(isDebug && debugStrs.size()>0) {
                html = debugStrsToStr() + html;
            }
            html += htmlGps+"</div>";
            // Closing cases (jump, close, hidden check) return false so the caller does not just
            // show the page.
            return !cerrar;

        } catch (Exception e) {
            lw.writeExceptionLog(tag + "CREAR CONTENIDO CONTESTADA:", e);
            return false;
        }
    }
    /**
     * Comprueba si existen reglas a priori para la pregunta actual.
     */
    protected void comprobarReglaPriori() {
        // Works on the question at posCampo. The overload below repeats the same steps for a
        // question passed in.
        Campos_Encuesta pregunta = theForm.fields.get(posCampo);
        // Verificar si existen reglas a priori sobre las respuestas
        if(pregunta.getReglasResp().size() > 0){
            Collection<Respuesta> respuestas = pregunta.getRespuestas().values();
            for (Respuesta r : respuestas) {
                // The copy is set only while it is null, so it keeps the first label seen. Later
                // rule changes to the label never replace this baseline.
                if(r.getLabelCopy() == null)
                    r.setLabelCopy(r.getLabel());
            }
            ejecutarReglaResp(pregunta);
        }
        // Verificar si existen reglas a priori sobre la pregunta
        if(pregunta.getReglasPreg().size() > 0){
            // Same idea for the question: the untouched label and title are kept so the rules can
            // restore them.
            if(pregunta.getLabelCopy() == null)
                pregunta.setLabelCopy(pregunta.getLabel());
            if(pregunta.getTituloCopy() == null)
                pregunta.setTituloCopy(pregunta.getTitulo());
            ejecutarReglaPreg(pregunta);
        }
        else{
            // Jumps and closing are handled only when the question has no question rules. A
            // "salto" or "cierre" question that has rules never moves the page here.
            if(pregunta.getType().equalsIgnoreCase("salto")){
                /* Se obtiene el campo salto para recuperar su pubpr */
                setManejador();
                db = manejadorbd.getReadableDatabase();
                String[] str = {pregunta.getDato()};
                // The ordering means the lowest page tied to the pubpr in getDato() wins, for
                // example pages 4 and 7 give 4.
                Cursor c = db.rawQuery("select pagina from catalogos where pubpr=? order by pagina;", str);
                // With no matching row the current page stays as it is and the form is not
                // redrawn.
                if(c.moveToFirst()){
                    this.theForm.setPagina_actual(c.getInt(0));
                    Log.d(tag,"DisplayForm:comprobarReglaPriori:salto");
                    DisplayForm();
                }
                // The cursor and database are closed only after DisplayForm has run.
                c.close();
                manejadorbd.cerrarBasedatos(db);
            }
            else if (pregunta.getType().equalsIgnoreCase("cierre")){
                // The current page is set to getPages(), the page count, which sends the form to
                // its last page.
                this.theForm.setPagina_actual(this.theForm.getPages());
                Log.d(tag,"DisplayForm:comprobarReglaPriori:cierre");
                DisplayForm();
            }
        }
        // Comprobar a priori las preguntas de la matriz
        if(pregunta.getType().equalsIgnoreCase("matriz")){
            List<Campos_Encuesta> pm = pregunta.getPreguntasMatriz();
            for(Campos_Encuesta pm1 : pm){
                if(pm1 !=null ){
                    if(pm1.getReglasPreg().size() > 0){
                        if(pm1.getLabelCopy() == null)
                            pm1.setLabelCopy(pm1.getLabel());
                        // This checks and sets the title copy of the parent question, not of pm1.
                        if(pregunta.getTituloCopy() == null)
                            pregunta.setTituloCopy(pregunta.getTitulo());
                        ejecutarReglaPreg(pm1);
                    }
                    if(pm1.getReglasResp().size() > 0){
                        Collection<Respuesta> respuestas = pm1.getRespuestas().values();
                        for (Respuesta r : respuestas) {
                            if(r.getLabelCopy() == null)
                                r.setLabelCopy(r.getLabel());
                            // This call sits inside the response loop, so it runs once for each
                            // response of pm1.
                            ejecutarReglaResp(pm1);
                        }
                    }
                }
            }
        }
    }
    /**
     * Comprueba si existen reglas a priori para la pregunta correspondiente.
     */
    protected void comprobarReglaPriori(Campos_Encuesta pregunta) {
        // Verifica si la pregunta tiene respuestas con reglas a priori
        if(pregunta.getReglasResp().size() > 0){
            Collection<Respuesta> respuestas = pregunta.getRespuestas().values();
            for (Respuesta r : respuestas) {
                if(r.getLabelCopy() == null)
                    r.setLabelCopy(r.getLabel());
            }
            ejecutarReglaResp(pregunta);
        }
        if(pregunta.getReglasPreg().size() > 0){
            if(pregunta.getLabelCopy() == null)
                pregunta.setLabelCopy(pregunta.getLabel());
            if(pregunta.getTituloCopy() == null)
                pregunta.setTituloCopy(pregunta.getTitulo());
            ejecutarReglaPreg(pregunta);
        }
        else{
            // Same jump and close handling as the no-argument version, using the given question
            // instead of the one at posCampo.
            if(pregunta.getType().equalsIgnoreCase("salto")){
                setManejador();
                db = manejadorbd.getReadableDatabase();
                String[] str = {pregunta.getDato()};
                Cursor c = db.rawQuery("select pagina from catalogos where pubpr=? order by pagina;", str);
                if(c.moveToFirst()){
                    this.theForm.setPagina_actual(c.getInt(0));
                    Log.d(tag,"DisplayForm:comprobarReglaPriori:salto");
                    DisplayForm();
                }
                c.close();
                manejadorbd.cerrarBasedatos(db);
            }
            else if (pregunta.getType().equalsIgnoreCase("cierre")){
                this.theForm.setPagina_actual(this.theForm.getPages());
                Log.d(tag,"DisplayForm:comprobarReglaPriori:cierre");
                DisplayForm();
            }
        }
        // Comprobar las preguntas de la matriz
        if(pregunta.getType().equalsIgnoreCase("matriz")) {
            List<Campos_Encuesta> pm = pregunta.getPreguntasMatriz();
            for (Campos_Encuesta pm1 : pm) {
                if (pm1 != null) {
                    if (pm1.getReglasPreg().size() > 0) {
                        if (pm1.getLabelCopy() == null)
                            pm1.setLabelCopy(pm1.getLabel());
                        if (pregunta.getTituloCopy() == null)
                            pregunta.setTituloCopy(pregunta.getTitulo());
                        ejecutarReglaPreg(pm1);
                    }
                    if (pm1.getReglasResp().size() > 0) {
                        Collection<Respuesta> respuestas = pm1.getRespuestas().values();
                        for (Respuesta r : respuestas) {
                            if (r.getLabelCopy() == null)
                                r.setLabelCopy(r.getLabel());
                            ejecutarReglaResp(pm1);
                        }
                    }
                }
            }
        }
    }
    /**
     * Comprueba si existen reglas de masking para la pregunta correspondiente.
     */
    protected void comprobarMasking(Campos_Encuesta pregunta) {
        // Response rules run as in the a priori check. Question rules go through the masking
        // evaluation instead.
        if(pregunta.getReglasResp().size() > 0){
            Collection<Respuesta> respuestas = pregunta.getRespuestas().values();
            for (Respuesta r : respuestas) {
                if(r.getLabelCopy() == null)
                    r.setLabelCopy(r.getLabel());
            }
            ejecutarReglaResp(pregunta);
        }
        if(pregunta.getReglasPreg().size() > 0){
            if(pregunta.getLabelCopy() == null)
                pregunta.setLabelCopy(pregunta.getLabel());
            if(pregunta.getTituloCopy() == null)
                pregunta.setTituloCopy(pregunta.getTitulo());
            ejecutarReglaMasking(pregunta);
        }
        if(pregunta.getType().equalsIgnoreCase("matriz")) {
            List<Campos_Encuesta> pm = pregunta.getPreguntasMatriz();
            for (Campos_Encuesta pm1 : pm) {
                if (pm1 != null) {
                    if (pm1.getReglasPreg().size() > 0) {
                        if (pm1.getLabelCopy() == null)
                            pm1.setLabelCopy(pm1.getLabel());
                        if (pregunta.getTituloCopy() == null)
                            pregunta.setTituloCopy(pregunta.getTitulo());
                        ejecutarReglaMasking(pm1);
                    }
                    if (pm1.getReglasResp().size() > 0) {
                        Collection<Respuesta> respuestas = pm1.getRespuestas().values();
                        for (Respuesta r : respuestas) {
                            if (r.getLabelCopy() == null)
                                r.setLabelCopy(r.getLabel());
                            ejecutarReglaResp(pm1);
                        }
                    }
                }
            }
        }
    }
    /**
     * Evalua la regla de masking correspondiente.
     *
     * @param pregunta
     *            campo encuesta a tener en cuenta
     */
    protected void ejecutarReglaMasking(Campos_Encuesta pregunta) {
        try {
            boolean valida = true;
            boolean finaliza = false;
            boolean cumple = false;
            // Label and title are reset from the copies before evaluating. Masking therefore
            // always starts from the original text and changes do not pile up across calls. This
            // needs the copies set first, as comprobarMasking does.
            pregunta.setLabel(pregunta.getLabelCopy());
            pregunta.setTitulo(pregunta.getTituloCopy());
            for (int i = 0; i < pregunta.getReglasPreg().size(); i++) {
                Regla regla = pregunta.getReglasPreg().get(i);
                // Rules of any other type are ignored here.
                if (regla.getTipo().equalsIgnoreCase("masking")) {
                    String doMasking = "";
                    for (Condicion condicion : regla.getCondiciones()) {
                        // A condition result of "1" means met and "0" means not met; both stop the
                        // loop. Any other value marks the rule as not met so far and moves on to
                        // the next condition.
                        doMasking = evalCondicionMasking(condicion);
                        // Si la condición se cumple realizar el cambio de texto
                        if (doMasking.equalsIgnoreCase("1")) {
                            valida = true;
                            break;
                        }
                        // Si es 0 significa que no se cumple y se deja de evaluar la regla
                        if (doMasking.equalsIgnoreCase("0")) {
                            valida = false;
                            break;
                        }
                        // If a rule has no conditions, doMasking stays empty and valida keeps its
                        // previous value. Right after the reset that is true, so masking is
                        // applied.
                        valida = false;
                    }
                    // Una regla que no se cumple termina la evaluación
                    if (!doMasking.equalsIgnoreCase("1")) {
                        finaliza = true;
                        break;
                    }
                    cumple = true;
                }
            }
            // doMasking runs only when at least one masking rule was evaluated. valida is true
            // only if every evaluated rule ended in "1".
            if (finaliza || cumple)
                doMasking(pregunta, valida);
        } catch (Exception e) {
            lw.writeExceptionLog(
                    tag + "ejecutarReglaPreg", e);
        }
    }
    /**
     * Comprueba las reglas a posteriori de las preguntas que se encuentran en el contenedor preguntasPagActual.
     */
    protected boolean comprobarReglaPosteriori() {
        boolean valida = true;
        Campos_Encuesta pregunta = null;
        for (int i = 0; i < preguntasPagActual.size(); i++) {
            pregunta = preguntasPagActual.get(i);
            // Only visible questions on the current page are validated. The result is true when
            // none of them has question rules.
            if (pregunta.isVisible()
                    && pregunta.getPage() == theForm.getPagina_actual()) {
                if(pregunta.getReglasPreg().size() > 0){
                    valida = ejecutarReglaPregPosteriori(pregunta);
                    // Si al menos una de las preguntas no es válida se cancela el proceso.
                    if(!valida)
                        break;
                }
            }
        }
        return valida;
    }
    /**
     * Evalua las reglas de validación a posteriori para la pregunta correspondiente.
     */
    protected boolean ejecutarReglaPregPosteriori(Campos_Encuesta pregunta) {
        try {
            boolean valida = true;
            String toast = "";
            String valor = "";
            String debugStr = "";
            // Comprueba todas las reglas de validación
            for (Regla regla : pregunta.getReglasPreg()) {
                debugStr = addReglaDebugStr(pregunta, regla);
                if (regla.getTipo().equalsIgnoreCase("validacion")) {
                    lw.writeStringLog(tag, "ejecutarReglaPregPosteriori regla " + regla.getCodigo() + " " + regla.getTipo());
                    valida = true;
                    // A result of "0" fails the rule and "-1" skips to the next condition. Any
                    // other value passes the rule and stops checking it.
                    for (Condicion condicion : regla.getCondiciones()) {
                        valor = evalCondicionValidacion(condicion);
                        // Significa que la condición no se cumple
                        if(valor.equalsIgnoreCase("0")){
                            // toast keeps the text of the last rule that decided something. If
                            // every condition returns "-1", the rule passes and toast is
                            // unchanged.
                            toast = regla.getTexto();
                            valida = false;
                            break;
                        }
                        // Con -1 se pasa a evaluar la siguiente condición
                        else if(valor.equalsIgnoreCase("-1")){
                            continue;
                        }
                        else{
                            toast = regla.getTexto();
                            valida = true;
                            break;
                        }
                    }
                }
                // Rules that are not "validacion" keep valida unchanged. This is always true here,
                // because the loop stops at the first failure.
                if (valida) {
                    if (isDebug) {
                        debugStr = debugStr + "valida ";
                        debugStr = debugStr + toast;
                        debugStrs.add(debugStr);
                    }
                    continue;
                }
                if (isDebug) {
                    debugStr = debugStr + "NO valida ";
                    debugStr = debugStr + toast;
                    debugStrs.add(debugStr);
                }
                break;
            }
            // Si la condición de una regla no se cumple
            if (!valida) {
                // Mostrar mensaje de validación
                AlertDialog alert = new AlertDialog.Builder(this).create();
                // Set the custom layout as alert dialog view
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(
                        R.layout.popuptxtencuesta, null);
                alert.setView(dialogView);
                alert.setInverseBackgroundForced(true);
                alert.setIcon(R.drawable.icon);
                alert.setTitle(R.string.app_name);
                // The dialog cannot be dismissed with back or an outside touch; only the OK button
                // closes it.
                alert.setCancelable(false);
                TextView texto = (TextView) dialogView
                        .findViewById(R.id.TextView01);
                texto.setText(toast);
                Button button = (Button) dialogView
                        .findViewById(R.id.Button01);
                button.setText(getText(R.string.btn_ok));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.cancel();
                    }
                });
                setTypeFaceText(texto);
                setTypeFaceButton(button);
                setTypeFaceAlertTittle(alert);
                alert.show();
            }
            return valida;
        } catch (Exception e) {
            lw.writeExceptionLog(tag + "ejecutarReglaPregPosteriori", e);
            // On any exception the question counts as valid, so an error never blocks moving on.
            return true;
        }
    }

    /**
     * @param encuesta Recibe una encuesta para captura la regla que aplica en esa encuesta
     * */
    protected void ejecutarReglaPreg(Campos_Encuesta encuesta) {

        try {
            // Label and title are rebuilt from their copies on every run, so each
            // "$regla.<codigo>" placeholder is present again. The replacements below work on the
            // current text, so several substitution rules can each fill their own placeholder in
            // turn.
            encuesta.setLabel(encuesta.getLabelCopy());
            encuesta.setTitulo(encuesta.getTituloCopy());

            String mensaje_popupPregunta = "";
            boolean hay_masking = false;

            boolean hay_mensaje = false;
            boolean escondo = true;
            boolean cierra = false;
            boolean cierra_cuota = false;


            for (int i = 0; i < encuesta.reglasPreg.size(); i++) {
                Regla regla = encuesta.reglasPreg.get(i);
                // The rule's debug line, to which an outcome word is appended below.
                String debug = addReglaDebugStr(encuesta, regla);
                lw.writeStringLog("ejecutarReglaPreg", regla.toString());

                if (regla.getTipo().equalsIgnoreCase("masking")) {
                    hay_masking = true;

                    List<Condicion> cond_mask = regla.getCondiciones();


                    String evalMask = "";
                    // The first condition giving "1" sets escondo and "0" clears it. Any other
                    // result clears it and tries the next condition. With no conditions escondo
                    // keeps its value from before.
                    for (Condicion condMsk : cond_mask) {
                        evalMask = evalCondicionMasking(condMsk);

                        if (evalMask.equalsIgnoreCase("1")) {

                            escondo = true;
                            break;
                        } else if (evalMask.equalsIgnoreCase("0")) {

                            escondo = false;
                            break;
                        }
                        escondo = false;
                    }
                    if (isDebug) {
                        if (escondo) {
                            debug += "muestra";
                        } else {
                            debug += "oculta";
                        }
                        debugStrs.add(debug);
                    }

                    // Any masking result other than "1" stops the whole rule loop, so later rules
                    // of this question never run. This includes the "" left by an empty condition
                    // list.
                    if (!evalMask.equalsIgnoreCase("1")) {

                        break;
                    }
                } else { // Cualquier otra regla incluido sustitucion

                    if (regla.getTipo().equalsIgnoreCase("sustitucion")) {

                        for (int idx = 0; idx < regla.getCondiciones().size(); idx++) {
                            Condicion condSustit = regla.getCondiciones().get(idx);

                            // evalSustit1 is the outcome ("1", "-1" or other) and evalSustit2 the
                            // replacement text. Any "$node" references in the text are resolved
                            // first.
                            String evalSustit1 = evalCondicionSust2(condSustit);
                            String evalSustit2 = evalCondicionSust(condSustit);
                            if (evalSustit2.contains("$node"))
                                evalSustit2 = reemplazarCondiciones(evalSustit2);

                            if (encuesta.getType().equalsIgnoreCase("dummy")) {

                                // For dummy questions the text becomes the stored answer at
                                // getPubrr() instead of filling a label, and the page advances by
                                // one and is redrawn. A "-1" skips the condition.
                                if (!evalSustit1.equalsIgnoreCase("-1")) {
                                    if (evalSustit1.equalsIgnoreCase("1")) {

                                        Respuesta respuesta = encuesta.getRespuestas().get(encuesta.getPubrr());
                                        if (respuesta != null) {

                                            respuesta.setValor(evalSustit2);
                                            theForm.setPagina_actual(theForm.getPagina_actual() + 1);
                                            Log.d(tag, "DisplayForm:ejecutarReglaPreg:sustitucionDummy");
                                            if (isDebug) {
                                                debug += evalSustit2;
                                                debugStrs.add(debug);
                                            }

                                            // This break only leaves the condition loop, so later
                                            // rules of this question still run after the redraw.
                                            DisplayForm();
                                            break;
                                        }


                                    } else {
                                        if (idx == (regla.getCondiciones().size() - 1)) {

                                            Respuesta respuesta = encuesta.getRespuestas().get(encuesta.getPubrr());
                                            if (respuesta != null) {

                                                respuesta.setValor(evalSustit2);
                                                theForm.setPagina_actual(theForm.getPagina_actual() + 1);
                                                Log.d(tag, "DisplayForm:ejecutarReglaPreg:sustitucionDummy");
                                                if (isDebug) {
                                                    debug += evalSustit2;
                                                    debugStrs.add(debug);
                                                }

                                                DisplayForm();
                                                break;
                                            }

                                        }

                                    }
                                }
                            } else {


                                String[] tmpLabel = encuesta.getLabelCopy().split("\\$regla");


                                if (isDebug) {
                                    debug += evalSustit2;
                                    debugStrs.add(debug);
                                }
                                // This counts the "$regla" marks in the label copy: "x $regla.A y
                                // $regla.B" splits into three pieces, which is 2 marks. With two
                                // or more marks, both label and title are filled. Otherwise only
                                // one is filled, the title if its copy holds this placeholder,
                                // else the label.
                                if (tmpLabel.length - 1 > 1) {
                                    if (!evalSustit1.equalsIgnoreCase("-1")) {
                                        // A "1" applies this condition's text and stops. Any other
                                        // result except "-1" only applies on the last condition,
                                        // so the last condition's text works as the default.
                                        if (evalSustit1.equalsIgnoreCase("1")) {
                                            if ((encuesta.getLabelCopy() != null) && encuesta.getLabelCopy().contains("$regla." + regla.getCodigo())) {
                                                encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), evalSustit2));
                                            }
                                            if ((encuesta.getTituloCopy() != null) && encuesta.getTituloCopy().contains("$regla." + regla.getCodigo())) {
                                                encuesta.setTitulo(encuesta.getTitulo().replace("$regla." + regla.getCodigo(), evalSustit2));
                                            }

                                            break;
                                        } else {
                                            if (idx == (regla.getCondiciones().size() - 1)) {
                                                if ((encuesta.getLabelCopy() != null) && encuesta.getLabelCopy().contains("$regla." + regla.getCodigo())) {
                                                    encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), evalSustit2));

                                                }
                                                if ((encuesta.getTituloCopy() != null) && encuesta.getTituloCopy().contains("$regla." + regla.getCodigo())) {
                                                    encuesta.setTitulo(encuesta.getTitulo().replace("$regla." + regla.getCodigo(), evalSustit2));
                                                }
                                                break;

                                            }

                                        }
                                    } else {

                                        if ((encuesta.getLabelCopy() != null) && encuesta.getLabelCopy().contains("$regla." + regla.getCodigo())) {
                                            encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), ""));

                                        }
                                        if ((encuesta.getTituloCopy() != null) && encuesta.getTituloCopy().contains("$regla." + regla.getCodigo())) {
                                            encuesta.setTitulo(encuesta.getTitulo().replace("$regla." + regla.getCodigo(), ""));
                                        }

                                    }
                                }
                                else {
                                    if ((encuesta.getTituloCopy() != null) && encuesta.getTituloCopy().contains("$regla." + regla.getCodigo())) {
                                        if (!evalSustit1.equalsIgnoreCase("-1")) {
                                            if (evalSustit1.equalsIgnoreCase("1")) {

                                                encuesta.setTitulo(encuesta.getTitulo().replace("$regla." + regla.getCodigo(), evalSustit2));
                                                break;
                                            } else {
                                                if (idx == (regla.getCondiciones().size() - 1)) {
                                                    encuesta.setTitulo(encuesta.getTitulo().replace("$regla." + regla.getCodigo(), evalSustit2));
                                                    break;

                                                }

                                            }
                                        } else {

                                            encuesta.setTitulo(encuesta.getTitulo().replace("$regla." + regla.getCodigo(), ""));
                                        }
                                    }
                                    else if ((encuesta.getLabelCopy() != null) && encuesta.getLabelCopy().contains("$regla." + regla.getCodigo())) {
                                        if (!evalSustit1.equalsIgnoreCase("-1")) {
                                            if (evalSustit1.equalsIgnoreCase("1")) {

                                                encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), evalSustit2));
                                                break;
                                            } else {
                                                if (idx == (regla.getCondiciones().size() - 1)) {
                                                    encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), evalSustit2));
                                                    break;

                                                }

                                            }
                                        } else {

                                            encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), ""));
                                        }
                                    } else {
                                        if (!evalSustit1.equalsIgnoreCase("-1")) {
                                            if (evalSustit1.equalsIgnoreCase("1")) {

                                                encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), evalSustit2));
                                                break;
                                            } else {
                                                if (idx == (regla.getCondiciones().size() - 1)) {
                                                    encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), evalSustit2));
                                                    break;

                                                }

                                            }
                                        } else {

                                            encuesta.setLabel(encuesta.getLabel().replace("$regla." + regla.getCodigo(), ""));
                                        }




                                    }
                                }


                            }
                        }
                    } else if (regla.getTipo().equalsIgnoreCase("salto")) {

                        String evalSalto = "";
                        for (int idx = 0; idx < regla.getCondiciones().size(); idx++) {
                            Condicion condSal = regla.getCondiciones().get(idx);

                            evalSalto = evalCondicionSalto(condSal);
                            lw.writeStringLog(tag, "Res salto: " + evalSalto);

                            // A "1" jumps. A "0" stops and falls through to the next page. Other
                            // results try the next condition. Without any "1" the page advances by
                            // one.
                            if (evalSalto.equalsIgnoreCase("1")) {
                                setManejador();
                                db = manejadorbd.getReadableDatabase();

                                // The target is the lowest pagina in catalogos for this question's
                                // dato within the selected idp. With no matching row the current
                                // page is kept.
                                String[] parametros = new String[]{encuesta.getDato(), Integer.toString(idseleccionada)};
                                Cursor select = db.rawQuery("select pagina from catalogos where pubpr=? and idp=? order by pagina;", parametros);
                                if (select.moveToFirst()) {
                                    theForm.setPagina_actual(select.getInt(0));
                                    lw.writeStringLog(tag, "Salta a: " + select.getInt(0));
                                }
                                select.close();
                                manejadorbd.cerrarBasedatos(db);

                                break;
                            } else if (evalSalto.equalsIgnoreCase("0")) {
                                break;
                            }
                        }
                        if (!evalSalto.equalsIgnoreCase("1")) {
                            debug += "NO salta";
                            theForm.setPagina_actual(theForm.getPagina_actual() + 1);
                        } else {
                            debug += "salta a " + theForm.getPagina_actual();
                        }
                        if (isDebug) {
                            debugStrs.add(debug);
                        }
                        Log.d(tag, "DisplayForm:ejecutarReglaPreg:salto a " + theForm.getPagina_actual());
                        DisplayForm();

                    } else if (regla.getTipo().equalsIgnoreCase("cierre")) {

                        for (int idx = 0; idx < regla.getCondiciones().size(); idx++) {
                            Condicion cond_cierre = regla.getCondiciones().get(idx);

                            String eval = evalCondicionCierre(cond_cierre);
                            if (eval.equalsIgnoreCase("1")) {
                                cierra = true;
                                break;
                            } else if (eval.equalsIgnoreCase("0")) {
                                cierra = false;
                                break;
                            }
                            cierra = false;
                        }
                        // A closing moves to the last page, then shows a dialog whose OK persists
                        // and sends the questionnaire. Without a closing, the flow just goes to
                        // the next page.
                        if (cierra) {
                            if (isDebug) {
                                debug += "cierra";
                                debugStrs.add(debug);
                            }
                            launchLastPage();
                            // runOnUiThread lets the dialog be built whatever thread runs this
                            // method. setCancelable(false) leaves the OK button as the way out.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();

                                    View customView = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
                                    alert.setView(customView);

                                    alert.setInverseBackgroundForced(true);
                                    alert.setIcon(R.drawable.icon);
                                    alert.setTitle(R.string.app_name);
                                    alert.setCancelable(false);
                                    TextView txtTitulo = (TextView) customView.findViewById(R.id.TextView01);
                                    txtTitulo.setText(regla.getTexto());
                                    Button btnAceptar = (Button) customView.findViewById(R.id.Button01);
                                    btnAceptar.setText(getText(R.string.btn_ok));
                                    btnAceptar.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            alert.cancel();
                                            persistirEnviarCuestionario(null);
                                        }
                                    });


                                    setTypeFaceText(txtTitulo);
                                    setTypeFaceButton(btnAceptar);
                                    setTypeFaceAlertTittle(alert);
                                    alert.show();
                                }
                            });



                        } else {
                            if (isDebug) {
                                debug += "NO cierra";
                                debugStrs.add(debug);

                            }
                            lastIsCierre = false;
                            theForm.setPagina_actual(theForm.getPagina_actual() + 1);
                            Log.d(tag, "DisplayForm no es cierre");
                            DisplayForm();
                        }


                    } else if (regla.getTipo().equalsIgnoreCase("trigger")) {

                        for (int idx = 0; idx < regla.getCondiciones().size(); idx++) {
                            Condicion condTrg = regla.getCondiciones().get(idx);

                            String eval = evalCondicion(condTrg);


                            if (eval.equalsIgnoreCase("1")) {
                                if (isDebug) {
                                    debug += "trigger";
                                    debugStrs.add(debug);
                                }
                                break;
                            }
                        }


                    } else if (regla.getTipo().equalsIgnoreCase("mensaje")) {

                        // Only the text is kept here, and the popup is shown once after all rules
                        // have run. A later matching mensaje rule overrides an earlier one.
                        for (int idx = 0; idx < regla.getCondiciones().size(); idx++) {
                            Condicion condTrg = regla.getCondiciones().get(idx);

                            String eval = evalCondicion(condTrg);


                            if (eval.equalsIgnoreCase("1")) {
                                mensaje_popupPregunta = regla.getTexto();
                                hay_mensaje = true;
                                if (isDebug) {
                                    debug += "mensaje " + regla.getTexto();
                                    debugStrs.add(debug);
                                }
                                break;
                            }
                        }
                    } else if (regla.getTipo().equalsIgnoreCase("cuota")) {
                        String evalCuota = "";
                        for (int idx = 0; idx < regla.getCondiciones().size(); idx++) {
                            Condicion condCuota = regla.getCondiciones().get(idx);

                            // Quota conditions use the same evaluator as cierre rules, with the
                            // same "1", "0" and fall-through scheme.
                            evalCuota = evalCondicionCierre(condCuota);

                            lw.writeStringLog(tag, "Cuota " + evalCuota);
                            if (evalCuota.equalsIgnoreCase("1")) {
                                debug += "cumple cuota";


                                CuestionarioAccesoBD acceso = new CuestionarioAccesoBD();
                                setManejador();
                                db = manejadorbd.getReadableDatabase();
                                List<Cuestionario> list = acceso.listCuestionarioEstadoCuota(db, Integer.toString(idseleccionada));

                                manejadorbd.cerrarBasedatos(db);
                                // Two passes over the same list. The first sets llevas_sin to zero
                                // for every quota rule cited. The second adds one per
                                // questionnaire that cites it. In a single pass, a later reset
                                // would wipe counts already added for a rule shared by several
                                // questionnaires. Example: three listed questionnaires, two citing
                                // rule 7, leave rule 7 with llevas_sin 2.
                                if (list != null) {
                                    setManejador();
                                    db = manejadorbd.getWritableDatabase();
                                    for (int p = 0; p < list.size(); p++) {
                                        Cuestionario cuest = list.get(p);

                                        if (cuest.getCuota() != null) {
                                            String[] reglas_cuotas = cuest.getCuota().split("\\;");
                                            for (int rc = 0; rc < reglas_cuotas.length; rc++) {
                                                // Each entry of the ";" list must be an integer. An
                                                // empty or non-numeric entry throws
                                                // NumberFormatException, which the outer catch
                                                // swallows, and quota rows already written stay
                                                // changed.
                                                int idregla = Integer.parseInt(reglas_cuotas[rc]);
                                                ReglaCuotaAccesoBD cuotarcc = new ReglaCuotaAccesoBD();
                                                ReglaCuota cuota = cuotarcc.getReglaCuotaByRegla(db, Integer.toString(idseleccionada), idregla);

                                                cuotarcc.updateReglaCuotaLlevas_sin(db, cuota.getId(), 0);
                                            }
                                        }
                                    }

                                    manejadorbd.cerrarBasedatos(db);

                                }


                                if (list != null) {
                                    setManejador();
                                    db = manejadorbd.getWritableDatabase();
                                    for (int p = 0; p < list.size(); p++) {
                                        Cuestionario cuest = list.get(p);

                                        if (cuest.getCuota() != null) {
                                            String[] reglas_cuotas = cuest.getCuota().split("\\;");
                                            for (int rc = 0; rc < reglas_cuotas.length; rc++) {
                                                int idregla = Integer.parseInt(reglas_cuotas[rc]);
                                                ReglaCuotaAccesoBD cuotarcc = new ReglaCuotaAccesoBD();
                                                ReglaCuota cuota = cuotarcc.getReglaCuotaByRegla(db, Integer.toString(idseleccionada), idregla);
                                                cuota.setLlevas_sin(cuota.getLlevas_sin() + 1);

                                                cuotarcc.updateReglaCuotaLlevas_sin(db, cuota.getId(), cuota.getLlevas_sin());
                                            }
                                        }
                                    }

                                    manejadorbd.cerrarBasedatos(db);

                                }

                                setManejador();
                                db = manejadorbd.getReadableDatabase();

                                ReglaCuotaAccesoBD rcc = new ReglaCuotaAccesoBD();
                                ReglaCuota cuota = rcc.getReglaCuotaByRegla(db,  Integer.toString(idseleccionada), regla.getIdRegla());

                                manejadorbd.cerrarBasedatos(db);


                                if(cuota != null) {
                                    // Remaining places are total minus (llevas + llevas_sin), and
                                    // the quota closes at zero or below. Example: total 10, llevas
                                    // 7, llevas_sin 3 gives 0 and closes; llevas_sin 2 gives 1 and
                                    // stays open.
                                    if ((cuota.getTotal() - (cuota.getLlevas() + cuota.getLlevas_sin())) < 1) {
                                        cierra_cuota = true;
                                    }
                                    else cierra_cuota = false;

                                    // The rule id is appended whenever this condition gave "1" and
                                    // the row exists, whether or not the quota closes. Hits for
                                    // rules 5 and 8 leave "5;8;".
                                    if(cuotas_cumplidas == null)
                                        cuotas_cumplidas = Integer.toString(cuota.getIdregla()) + ";";
                                    else cuotas_cumplidas += Integer.toString(cuota.getIdregla()) + ";";
                                }
                                break;
                            }
                            else if (evalCuota.equalsIgnoreCase("0")) {
                                cierra_cuota = false;
                                break;
                            }
                            cierra_cuota = false;
                        }

                        if (cierra_cuota) {

                            if (isDebug) {
                                debug += "cierra cuota";
                                debugStrs.add(debug);
                            }

                            // The flow jumps straight to page getPages(). Both flags are set
                            // before DisplayForm so the redraw sees a closing by quota.
                            theForm.setPagina_actual(theForm.getPages());

                            Log.d(tag, "DisplayForm:ejecutarReglaPreg:cuota");
                            lastIsCierre = true;
                            lastIsCierreCuota = true;
                            DisplayForm();
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();

                                    View customView = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
                                    alert.setView(customView);

                                    alert.setInverseBackgroundForced(true);
                                    alert.setIcon(R.drawable.icon);
                                    alert.setTitle(R.string.app_name);

                                    alert.setCancelable(false);
                                    TextView txtTitulo = (TextView) customView.findViewById(R.id.TextView01);
                                    txtTitulo.setText(regla.getTexto());
                                    Button btnAceptar = (Button) customView.findViewById(R.id.Button01);
                                    btnAceptar.setText(getText(R.string.btn_ok));
                                    btnAceptar.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            alert.cancel();
                                            persistirEnviarCuestionario(null);

                                        }
                                    });


                                    setTypeFaceText(txtTitulo);
                                    setTypeFaceButton(btnAceptar);
                                    setTypeFaceAlertTittle(alert);
                                    alert.show();
                                }
                            });



                        } else {
                            debug += "NO cierra cuota";
                            // An unmet quota advances the page only when it is the last rule of
                            // the question and no closing is flagged.
                            if (((encuesta.reglasPreg.size() - 1) == i) && (!lastIsCierre) && (!lastIsCierreCuota)) {
                                lastIsCierre = false;
                                lastIsCierreCuota = false;
                                theForm.setPagina_actual(theForm.getPagina_actual() + 1);
                                Log.d(tag, "DisplayForm no cierra cuota");
                                DisplayForm();
                            }
                        }






                    } else if (regla.getTipo().equalsIgnoreCase("prem_list")) {

                        if(regla.getCodigo().contains(";") && equipo != null) { //Code is "codigo;equipo": the rule only applies when equipo matches

                            String[] spregs = regla.getCodigo().split("\\;");
                            String equip = spregs[1];

                            if(equipo.equalsIgnoreCase(equip)) {


                                List<String> pregs = new ArrayList<String>();

                                for (int cont = 0; cont < regla.getCondiciones().size(); cont++) {
                                    Condicion cond = regla.getCondiciones().get(cont);
                                    String e = evalCondicion(cond);
                                    // Results of "-1" are dropped and the rest become candidates
                                    // for selectNextPremuestreo.
                                    if (!e.equalsIgnoreCase("-1")) {
                                        pregs.add(e);
                                    }
                                }
                                if (pregs.size() > 0) {
                                    String label = selectNextPremuestreo(pregs, spregs[0]);
                                    // params has the form params='a;b;c'. Every entry that
                                    // contains the code, even as a substring, so that "P1" also
                                    // matches "P12", is replaced by the chosen label with no ";"
                                    // added. Other entries keep theirs. Example: params='a;P1;b'
                                    // becomes "params='a;" + label + "b;'".
                                    String[] spparams = params.replace("params='", "").replace("'", "").split("\\;");
                                    String nparams = "";
                                    for (int cont = 0; cont < spparams.length; cont++) {
                                        String p = spparams[cont];
                                        if (p.contains(spregs[0])) nparams += label;
                                        else nparams += p + ";";

                                    }

                                    params = "params='" + nparams + "'";
                                }
                            }
                        }
                        else //rule applies regardless of equipo
                        {
                            // This branch also runs when codigo has ";" but equipo is null. The
                            // whole codigo, separator included, is then the code searched for in
                            // params.
                            List<String> pregs = new ArrayList<String>();

                            for (int cont = 0; cont < regla.getCondiciones().size(); cont++) {
                                Condicion cond = regla.getCondiciones().get(cont);
                                String e = evalCondicion(cond);
                                if (!e.equalsIgnoreCase("-1")) {
                                    pregs.add(e);
                                }
                            }
                            if (pregs.size() > 0) {
                                String label = selectNextPremuestreo(pregs, regla.getCodigo());
                                String[] spparams = params.replace("params='", "").replace("'", "").split("\\;");
                                String nparams = "";
                                for (int cont = 0; cont < spparams.length; cont++) {
                                    String p = spparams[cont];
                                    if (p.contains(regla.getCodigo())) nparams += label;
                                    else nparams += p + ";";

                                }

                                params = "params='" + nparams + "'";
                            }

                        }
                    }

                }
            }


            if (hay_masking) {

                // With masking, the message popup only appears when escondo ended true. doMasking
                // gets the final escondo either way.
                if (escondo) {

                    if (hay_mensaje) {
                        // mostrarMensaje is cleared before showing, so the popup appears once
                        // until something sets it again.
                        if (mostrarMensaje) {
                            mostrarMensaje = false;
                            final String mensaje = mensaje_popupPregunta;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();

                                    View customView = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
                                    alert.setView(customView);

                                    alert.setInverseBackgroundForced(true);
                                    alert.setIcon(R.drawable.icon);
                                    alert.setTitle(R.string.app_name);
                                    alert.setCancelable(false);
                                    TextView txtTitulo = (TextView) customView.findViewById(R.id.TextView01);
                                    txtTitulo.setText(mensaje);
                                    Button btnAceptar = (Button) customView.findViewById(R.id.Button01);
                                    btnAceptar.setText(getText(R.string.btn_ok));
                                    btnAceptar.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            alert.cancel();

                                        }
                                    });


                                    setTypeFaceText(txtTitulo);
                                    setTypeFaceButton(btnAceptar);
                                    setTypeFaceAlertTittle(alert);
                                    alert.show();
                                }
                            });

                        }
                    }
                }

                doMasking(encuesta, escondo);


            } else {
                final String mensaje = mensaje_popupPregunta;
                if (hay_mensaje) {
                    if (mostrarMensaje) {
                        mostrarMensaje = false;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();

                                View customView = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
                                alert.setView(customView);

                                alert.setInverseBackgroundForced(true);
                                alert.setIcon(R.drawable.icon);
                                alert.setTitle(R.string.app_name);
                                alert.setCancelable(false);
                                TextView txtTitulo = (TextView) customView.findViewById(R.id.TextView01);
                                txtTitulo.setText(mensaje);
                                Button btnAceptar = (Button) customView.findViewById(R.id.Button01);
                                btnAceptar.setText(getText(R.string.btn_ok));
                                btnAceptar.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        alert.cancel();

                                    }
                                });


                                setTypeFaceText(txtTitulo);
                                setTypeFaceButton(btnAceptar);
                                setTypeFaceAlertTittle(alert);
                                alert.show();
                            }
                        });

                    }
                }

            }
        } catch (Exception e) {

            // Any exception ends the method with only a log line. Page moves, quota counts and
            // params already written stay as they are.
            lw.writeExceptionLog(tag + "ejecutarReglaPreg", e);
        }
    }

    protected void launchLastPage() {
        theForm.setPagina_actual(theForm.getPages());
        Log.d(tag, "DisplayForm:launchLastPage:cierre");
        lastIsCierre = true;
        DisplayForm();
    }

    private String selectNextPremuestreo(List<String> nombreVars, String encuesta) {
        // Casos:
        //      -Filtrado de aleatorios y que estos tengan cuotas.
        //      -De forma aleatoria se selecciona una trampa entre las opciones participantes en el premuestreo.
        //      -Si no tiene cuotas disponibles esta opción se excluye del premuestreo.
        PremuestreoAccesoBD pReader = new PremuestreoAccesoBD();
        setManejador();
        db = manejadorbd.getReadableDatabase();
        List<Premuestreo> premuestreos = pReader.listPremuestreoNameEncuesta(db, idseleccionada, encuesta);
        manejadorbd.cerrarBasedatos(db);

        String cadenaRet = "";
        for(int i = 0; i < premuestreos.size(); i++) {
            Premuestreo premuestreo = premuestreos.get(i);
            Log.i(tag, premuestreo.toString());
            if(premuestreo.getOrden().equalsIgnoreCase("aleatorio") || premuestreo.getOrden().equalsIgnoreCase("3")) {
                // Comprobar las opciones antes de poder buscar
                if(premuestreo.getOpciones() != null && premuestreo.getOpciones().size() > 0) {
                    // Aleatorio con cuotas
                    List<Integer> conCuotas = new ArrayList<>();
                    List<Integer> sinCuotas = new ArrayList<>();
                    for (int j = 0; j < premuestreo.getOpciones().size(); j++) {
                        OpcionPremuestreo opcion = (OpcionPremuestreo) premuestreo.getOpciones().get(j);
                        if (nombreVars.contains(Integer.toString(opcion.getIdopcion()))) {
                            // Comprobar si a la opcion le queda cuota disponible.
                            if (opcion.getTotal() > (opcion.getLlevas() + opcion.getLlevas_sin())) {
                                conCuotas.add(j);
                            }else {
                                sinCuotas.add(j);
                            }
                        } else {
                            sinCuotas.add(j);
                        }
                    }
                    if(conCuotas.size() > 0) {
                        int minIndex = -1;
                        int maxIndex = -1;
                        // Recorremos la lista y buscamos el menor y el mayor indice con cuota
                        for(int k = 0; k < conCuotas.size(); k++) {
                            if(k == 0) {
                                minIndex = conCuotas.get(k);
                                maxIndex = conCuotas.get(k);
                            }else {
                                if(conCuotas.get(k) < minIndex) {
                                    minIndex = conCuotas.get(k);
                                }
                                if(conCuotas.get(k) > maxIndex) {
                                    maxIndex = conCuotas.get(k);
                                }
                            }
                        }
                        if(minIndex != -1 && maxIndex != -1 && minIndex != maxIndex) {
                            Utilidades ut = new Utilidades();
                            List<Integer> idNums = ut.getDistintosRandomsEx(minIndex, maxIndex, 1, sinCuotas);

                            String trampa = ((OpcionPremuestreo) premuestreo.getOpciones().get(idNums.get(0))).getName();
                            int trampaNum = ((OpcionPremuestreo) premuestreo.getOpciones().get(idNums.get(0))).getIdopcion();
                            cadenaRet += premuestreo.getName() + "=" + trampa + ";";
                            cadenaRet += "trampa=" + trampa + ";";
                            cadenaRet += "trampanum=" + trampaNum + ";";
                        }else if(minIndex != -1 && maxIndex != -1 && minIndex == maxIndex) {
                            String trampa = ((OpcionPremuestreo) premuestreo.getOpciones().get(minIndex)).getName();
                            int trampaNum = ((OpcionPremuestreo) premuestreo.getOpciones().get(minIndex)).getIdopcion();
                            cadenaRet += premuestreo.getName() + "=" + trampa + ";";
                            cadenaRet += "trampa=" + trampa + ";";
                            cadenaRet += "trampanum=" + trampaNum + ";";
                        }
                    }
                }
            }
        }
        return cadenaRet;
    }

    protected Campos_Encuesta doMasking(Campos_Encuesta fld, boolean unmask) {
        if(fld.getType().equalsIgnoreCase("grupo")) {
            for(int i = 0; i < fld.getPreguntasDelGrupo().size(); i++) {
                Campos_Encuesta field = (Campos_Encuesta) fld.getPreguntasDelGrupo().get(i);
                field.setVisible(unmask);
                if (!unmask) {
                    fld.setContestada(false);
                    for (Respuesta resp : fld.getRespuestas().values()) {
                        resp.setContestada(false);
                        resp.setValor("");
                    }
                }
                for(int j = 0; j < theForm.getFields().size(); j++) {
                    Campos_Encuesta field2 = (Campos_Encuesta) theForm.getFields().get(j);
                    if(field.getPubpr() == field2.getPubpr()) {
                        field2.setVisible(unmask);
                        if (!unmask) {
                            fld.setContestada(false);
                            for (Respuesta resp : fld.getRespuestas().values()) {
                                resp.setContestada(false);
                                resp.setValor("");
                            }
                        }
                        doMasking(field2, unmask);
                    }
                }
                doMasking(field, unmask);
            }
        }else {
            fld.setVisible(unmask);
            if (!unmask) {
                fld.setContestada(false);
                for (Respuesta resp : fld.getRespuestas().values()) {
                    resp.setContestada(false);
                    resp.setValor("");
                }
            }
        }
        return fld;
    }

    protected void ejecutarReglaResp(Campos_Encuesta field) {
        try {
            //Volvemos a dejar visibles las respuestas y su label original por si en las siguientes queremos volver a hacer masking.
            for (Respuesta resp : field.getRespuestas().values()) {
                resp.setVisible(true);
                resp.setLabel(resp.getLabelCopy());
                if (field.getType().equalsIgnoreCase("matriz")) {
                    for (int m = 0; m < field.getPreguntasMatriz().size(); m++) {
                        for (Respuesta r : ((Campos_Encuesta) field.getPreguntasMatriz().get(m)).getRespsOrdenadas()) {
                            r.setVisible(true);
                        }
                    }
                }
            }

            for (int zz = 0; zz < field.reglasResp.size(); zz++) {
                Regla regla = field.reglasResp.get(zz);
                lw.writeStringLog(tag, "ejecutarReglaPregPosteriori regla " + regla.getCodigo() + " " + regla.getTipo());
                String debugTemp = addReglaDebugStr(field, regla);
                if (regla.getTipo().equalsIgnoreCase("masking")) {
                    String evalResp = "";

                    for (int i = 0; i < regla.getCondiciones().size(); i++) {
                        //"-1" - no valido, "0" - false, "1" - true.
                        evalResp = evalCondicionMasking((Condicion) regla.getCondiciones().get(i));
                        if (evalResp.equalsIgnoreCase("1") || evalResp.equalsIgnoreCase("0"))
                            break;
                    }
                    debugTemp += evalResp.equalsIgnoreCase("1") ? "muestra" : "oculta";
                    if (!evalResp.equalsIgnoreCase("1")) {
                        if (field.getType().equalsIgnoreCase("matriz")) {
                            int count = 0;
                            List<Respuesta> items = new ArrayList<>(field.getRespuestas().values());
                            if(field.getOrdenrespuestas() != null) {
                                RespuestaOrden rOrd = new RespuestaOrden();
                                items = rOrd.reordenar(items, field.getOrdenrespuestas());
                            }else {
                                Collections.sort(items, new RespuestaComparable());
                            }
                            field.setRespsOrdenadas(items);
                            field.setOrdenado(true);
                            for (Respuesta r : field.getRespsOrdenadas()) {
                                if (regla.getPubrr().equalsIgnoreCase(r.getPubrr())) {
                                    r.setVisible(false);
                                    r.setContestada(false);
                                    break;
                                }
                                count++;
                            }
                            for (int m = 0; m < field.getPreguntasMatriz().size(); m++) {
                                Campos_Encuesta theMatrix = (Campos_Encuesta) field.getPreguntasMatriz().get(m);
                                items = new ArrayList<>(theMatrix.getRespuestas().values());
                                if(theMatrix.getOrdenrespuestas() != null) {
                                    RespuestaOrden rOrd = new RespuestaOrden();
                                    items = rOrd.reordenar(items, theMatrix.getOrdenrespuestas());
                                }else {
                                    Collections.sort(items, new RespuestaComparable());
                                }
                                theMatrix.setRespsOrdenadas(items);
                                theMatrix.setOrdenado(true);
                                int n = 0;
                                for (Respuesta r : theMatrix.getRespsOrdenadas()) {
                                    if (n == count) {
                                        r.setVisible(false);
                                        r.setContestada(false);
                                    }
                                    n++;
                                }
                            }
                        } else {
                            Respuesta rsp = (Respuesta) field.getRespuestas().get(regla.getPubrr());
                            if (rsp != null) {
                                rsp.setVisible(false);
                                rsp.setContestada(false);
                            }
                        }
                    }
                    if (isDebug)
                        debugStrs.add(debugTemp);
                } else if (regla.getTipo().equalsIgnoreCase("sustitucion")) {
                    String evalResp = "";
                    Respuesta rsp = (Respuesta) field.getRespuestas().get(regla.getPubrr());
                    for (int i = 0; i < regla.getCondiciones().size(); i++) {
                        Condicion cnd = (Condicion) regla.getCondiciones().get(i);
                        evalResp = evalCondicionSust2(cnd);
                        String value = evalCondicionSust(cnd);
                        if (value.contains("$node")) {
                            value = reemplazarCondiciones(value);
                        }
                        debugTemp += value;
                        if ((rsp.getLabelCopy().split("$regla").length - 1) > 1) {
                            if (!evalResp.equalsIgnoreCase("-1")) {
                                if (evalResp.equalsIgnoreCase("1")) {
                                    //Si tenemos mas de un $regla en el label de la respuesta remplazamos la
                                    //condicion actual con el $regla actual por el valor si en esta
                                    //condicion evalResp es 1
                                    rsp.setLabel(rsp.getLabel().replace("$regla." + regla.getCodigo(), value));
                                    break;
                                } else {
                                    if (i == regla.getCondiciones().size() - 1) {
                                        //si estamos en la ultima condicion de las reglas
                                        //y ninguna dio 1, remplazamos el $regla con value
                                        rsp.setLabel(rsp.getLabel().replace("$regla." + regla.getCodigo(), value));
                                        break;
                                    }
                                }
                            } else {
                                rsp.setLabel(rsp.getLabel().replace("$regla." + regla.getCodigo(), ""));
                            }
                        } else {
                            if (!evalResp.equalsIgnoreCase("-1")) {
                                if (evalResp.equalsIgnoreCase("1")) {
                                    //si en esta condicion evalResp es 1 remplazamos el $regla por el valor
                                    rsp.setLabel(rsp.getLabel().replace("$regla." + regla.getCodigo(), value));
                                    break;
                                } else {
                                    if (i == regla.getCondiciones().size() - 1) {
                                        //si estamos en la ultima condicion de las reglas
                                        //y ninguna dio 1, remplazamos el $regla con value
                                        rsp.setLabel(rsp.getLabel().replace("$regla." + regla.getCodigo(), value));
                                        break;
                                    }
                                }
                            } else {
                                //si evalResp es "-1" se quita el $regla del label
                                rsp.setLabel(rsp.getLabel().replace("$regla." + regla.getCodigo(), ""));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        	lw.writeExceptionLog(tag + "ejecutarReglaResp", e);
        }
    }

    protected String evalCondicionMasking(Condicion cnd) {
        try {
            if (cnd.getExpresion().length() == 0)
            	cnd.setExpresion("1");
            String cadenaConsulta = reemplazarCondiciones(cnd.getExpresion());
            if(cnd.getExpresion().contains("random")){
            	cnd.setExpresion(cadenaConsulta);
            }
            String value = "-";
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cadenaConsulta.length() == 0 || cadenaConsulta == null)
            	cadenaConsulta = "0";
            Cursor c = db.rawQuery("select " + cadenaConsulta + ";", null);
            if (c.moveToFirst()) {
                value = c.getString(0);
            	c.close();
            	manejadorbd.cerrarBasedatos(db);
                if (value.equalsIgnoreCase("1")) {
                    value = reemplazarCondiciones(cnd.getReturnVal());
                } else
                    return "-1";
            } else {
            	c.close();
            	manejadorbd.cerrarBasedatos(db);
                return "-1";
            }
            return value;
        } catch (Exception e) {
        	manejadorbd.cerrarBasedatos(db);
        	lw.writeExceptionLog(tag + "evalCondicion", e);
            return "-1";
        }
    }

    protected String evalCondicionSalto(Condicion cnd) {
        try {
            if (cnd.getExpresion().length() == 0)
                cnd.setExpresion("1");
            String cadenaConsulta = reemplazarCondiciones(cnd.getExpresion());
            if(cnd.getExpresion().contains("random")){
                cnd.setExpresion(cadenaConsulta);
            }
            String value = "-";
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cadenaConsulta.length() == 0 || cadenaConsulta == null)
                cadenaConsulta = "0";
            Cursor c = db.rawQuery("select " + cadenaConsulta + ";", null);
            if (c.moveToFirst()) {
                lw.writeStringLog(tag,"evalCondicionSalto " + c.getString(0));
                if (c.getInt(0) == 1) {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    value = reemplazarCondiciones(cnd.getReturnVal());
                } else {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    return "-1";
                }
            } else {
                c.close();
                manejadorbd.cerrarBasedatos(db);
                return "-1";
            }
            return value;
        } catch (Exception e) {
            manejadorbd.cerrarBasedatos(db);
            lw.writeExceptionLog(tag + "evalCondicion", e);
            return "-1";
        }
    }

    protected String evalCondicion(Condicion cnd) {
        try {
            if (cnd.getExpresion().length() == 0)
                cnd.setExpresion("0");
            String cadenaConsulta = reemplazarCondiciones(cnd.getExpresion());
            if(cnd.getExpresion().contains("random")){
                cnd.setExpresion(cadenaConsulta);
            }
            String value = "-";
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cadenaConsulta.length() == 0 || cadenaConsulta == null)
                cadenaConsulta = "0";
            Cursor c = db.rawQuery("select " + cadenaConsulta + ";", null);
            if (c.moveToFirst()) {
                if (c.getInt(0) == 1) {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    value = reemplazarCondiciones(cnd.getReturnVal());
                } else {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    return "-1";
                }
            } else {
                c.close();
                manejadorbd.cerrarBasedatos(db);
                return "-1";
            }
            return value;
        } catch (Exception e) {
            manejadorbd.cerrarBasedatos(db);
            lw.writeExceptionLog(tag + "evalCondicion", e);
            return "-1";
        }
    }

    protected String evalCondicionEval(String cnd) {
        try {
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cnd.length() == 0 || cnd == null) {
                cnd = "0";
            }
            Cursor c = db.rawQuery("select " + cnd + ";", null);
            if (c.moveToFirst()) {
                    String value = c.getString(0);
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    return value;
            }
            c.close();
            manejadorbd.cerrarBasedatos(db);
            return "-1";
        } catch (Exception e) {
            manejadorbd.cerrarBasedatos(db);
            lw.writeExceptionLog(tag + "evalCondicionEval", e);
            return "-1";
        }
    }

    protected String evalCondicionCierre(Condicion cnd) {
        try {
            if (cnd.getExpresion().length() == 0)
                cnd.setExpresion("1");
            String cadenaConsulta = reemplazarCondiciones(cnd.getExpresion());
            if(cnd.getExpresion().contains("random")){
                cnd.setExpresion(cadenaConsulta);
            }
            String value = "-";
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cadenaConsulta.length() == 0 || cadenaConsulta == null)
                cadenaConsulta = "1";
            Cursor c = db.rawQuery("select " + cadenaConsulta + ";", null);
            if (c.moveToFirst()) {
                if (c.getInt(0) == 1) {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    value = reemplazarCondiciones(cnd.getReturnVal());
                } else {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    return "-1";
                }
            } else {
                c.close();
                manejadorbd.cerrarBasedatos(db);
                return "-1";
            }
            return value;
        } catch (Exception e) {
            manejadorbd.cerrarBasedatos(db);
            lw.writeExceptionLog(tag + "evalCondicion", e);
            return "-1";
        }
    }

    protected String evalCondicionValidacion(Condicion cnd) {
        try {
            if (cnd.getExpresion().length() == 0)
                cnd.setExpresion("1");
            String cadenaConsulta = reemplazarCondiciones(cnd.getExpresion());
            if(cnd.getExpresion().contains("random")){
                cnd.setExpresion(cadenaConsulta);
            }
            String value = "-";
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cadenaConsulta.length() == 0 || cadenaConsulta == null)
                cadenaConsulta = "0";
            Cursor c = db.rawQuery("select " + cadenaConsulta + ";", null);
            if (c.moveToFirst()) {
                if (c.getInt(0) == 1) {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    value = reemplazarCondiciones(cnd.getReturnVal());
                } else {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    return "-1";
                }
            } else {
                c.close();
                manejadorbd.cerrarBasedatos(db);
                return "-1";
            }
            return value;
        } catch (Exception e) {
            manejadorbd.cerrarBasedatos(db);
            lw.writeExceptionLog(tag + "evalCondicion", e);
            return "-1";
        }
    }

    protected String evalCondicionSust(Condicion cnd) {
        try {
            if (cnd.getExpresion().length() == 0)
                cnd.setExpresion("0");
            String cadenaConsulta = reemplazarCondiciones(cnd.getExpresion());
            if(cnd.getExpresion().contains("random")){
                cnd.setExpresion(cadenaConsulta);
            }
            String value = "-";
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cadenaConsulta.length() == 0 || cadenaConsulta == null)
                cadenaConsulta = "0";
            Cursor c = db.rawQuery("select " + cadenaConsulta + ";", null);
            if (c.moveToFirst()) {
                if (c.getInt(0) == 1) {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    value = reemplazarCondiciones(cnd.getReturnVal());
                } else {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    return reemplazarCondiciones(cnd.getReturnVal());
                }
            } else {
                c.close();
                manejadorbd.cerrarBasedatos(db);
                value = "-1";
            }
            return value;
        } catch (Exception e) {
        	manejadorbd.cerrarBasedatos(db);
        	lw.writeExceptionLog(tag + "evalCondicion", e);
            return "-1";
        }
    }

    protected String evalCondicionSust2(Condicion cnd) {
        try {
            if (cnd.getExpresion().length() == 0)
                cnd.setExpresion("0");
            String cadenaConsulta = reemplazarCondiciones(cnd.getExpresion());
            if(cnd.getExpresion().contains("random")){
                cnd.setExpresion(cadenaConsulta);
            }
            String value = "-";
            setManejador();
            db = manejadorbd.getReadableDatabase();
            if(cadenaConsulta.length() == 0 || cadenaConsulta == null)
                cadenaConsulta = "0";
            Cursor c = db.rawQuery("select " + cadenaConsulta + ";", null);
            if (c.moveToFirst()) {
                if (c.getInt(0) == 1) {
                    value = "1";
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                } else {
                    c.close();
                    manejadorbd.cerrarBasedatos(db);
                    value = "0";
                }
            } else {
                c.close();
                manejadorbd.cerrarBasedatos(db);
                value = "-1";
            }
            return value;
        } catch (Exception e) {
            manejadorbd.cerrarBasedatos(db);
            lw.writeExceptionLog(tag + "evalCondicion", e);
            return "-1";
        }
    }

    /**
     * Rewrites a condition one step per call and then calls itself on the result. A call resolves
     * either the first $ reference or one embedded function. It stops when no '$' remains and no
     * known function name is found. All $ references are resolved before any function runs, so
     * function arguments can be built from answer values. Any exception is logged, and the string
     * as it stood at that recursion level is returned, so a partly rewritten condition can come
     * back.
     */
    protected String reemplazarCondiciones(String cond) {
        String condicion = cond;
        lw.writeStringLog(tag, "reemplazarCondiciones " + condicion);
        try {
            // Without $ variables left, the embedded functions are evaluated
            if (!condicion.contains("$")) {
                // The branches test with contains(), so their order decides which function is
                // resolved first. Apart from random, num_cont, numAnswersCheck and eval, each name
                // is tested together with the "(" or "#" that follows it. This keeps, for example,
                // getDayWeek# from matching getDay# and listCopyEx# from matching listCopy#. Names
                // followed by "(" take comma-separated arguments. Names followed by "#" end at the
                // first "#)" and use "#," or "@," separators.
                if (condicion.contains("random")) {
                    // The argument runs up to the first ')' anywhere in the condition, so this
                    // call must come before any other ')'. Example: "random(1, 5) > 2" gives the
                    // parts "1" and " 5", and both are trimmed before parsing.
                    String rand = condicion.substring(condicion.indexOf("random(") + 7, condicion.indexOf(")"));
                    String[] randtr = rand.split("\\,");
                    int valor = new Utilidades().getRandom(Integer.parseInt(randtr[0].trim()), Integer.parseInt(randtr[1].trim()));
                    // String.replace changes every identical "random(1, 5)" at once, so repeated
                    // identical calls in one condition all get the same drawn value.
                    condicion = condicion.replace("random(" + rand + ")", Integer.toString(valor));
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("num_cont")) {
                    // Counts the fields whose pubpr is in the list and whose formatted result is
                    // non-empty. The ids are parsed without trim, so the list must contain no
                    // spaces. A field listed twice is counted twice. Example: num_cont(3,4) with
                    // field 3 answered and field 4 empty gives 1.
                    String rango = condicion.substring(condicion.indexOf("num_cont(") + 9, condicion.indexOf(")"));
                    String[] rangos = rango.split("\\,");
                    int respuestas = 0;
                    for (int u = 0; u < theForm.fields.size(); u++) {
                        Campos_Encuesta cmp = theForm.fields.get(u);
                        for (int r = 0; r < rangos.length; r++) {
                            if (cmp.getPubpr() == Integer.parseInt(rangos[r]) && cmp.getFormattedResult().length() > 0)
                                respuestas++;
                        }
                    }
                    condicion = condicion.replace("num_cont(" + rango + ")", Integer.toString(respuestas));
                    condicion = reemplazarCondiciones(condicion);

                } else if (condicion.contains("numAnswersCheck")) {
                    // Gives the number of ';'-separated entries in the answer to question
                    // pregunta, or 0 if it has no answer. Example: a formatted result "2;5;7"
                    // gives 3. If several answered fields share the pubpr, the last one wins.
                    String pregunta = condicion.substring(condicion.indexOf("numAnswersCheck(") + 16, condicion.indexOf(")"));
                    int respuestas = 0;
                    for (int i = 0; i < theForm.getFields().size(); i++) {
                        Campos_Encuesta campo = theForm.getFields().get(i);
                        if (campo.getPubpr() == Integer.parseInt(pregunta) && campo.getFormattedResult() != null && campo.getFormattedResult().length() > 0) {
                            String[] datos = campo.getFormattedResult().split("\\;");
                            respuestas = datos.length;
                        }
                    }
                    condicion = condicion.replace("numAnswersCheck(" + pregunta + ")", Integer.toString(respuestas));
                    condicion = reemplazarCondiciones(condicion);

                } else if (condicion.contains("paramin(")) {
                    // Unlike the other "(" functions, paramin( looks for the closing ')' starting
                    // from its own argument.
                    int inicio = condicion.indexOf("paramin(") + 8;
                    int fin = condicion.indexOf(")", inicio);
                    String param = condicion.substring(inicio, fin);
                    // Example: params "params='zona=3;tipo=A'" with paramin(ZONA) gives "3". Keys
                    // match ignoring case but are not trimmed. Entries without a value are
                    // skipped, and the last matching key wins. A missing key gives "-1".
                    String[] parametros = params.replace("params='", "").replace("'", "").split("\\;");
                    String rp = "-1";
                    for (String par : parametros) {
                        String[] trozos = par.split("\\=");
                        if (trozos.length > 1 && trozos[0].equalsIgnoreCase(param)) {
                            // Only the text between the first and second '=' of an entry is taken
                            // as its value.
                            rp = trozos[1];
                        }
                    }
                    condicion = condicion.replace("paramin(" + param + ")", rp);
                    condicion = reemplazarCondiciones(condicion);

                } else if (condicion.contains("paramin#")) {
                    int inicio = condicion.indexOf("paramin#(") + 9;
                    int fin = condicion.indexOf(")", inicio);
                    String param = condicion.substring(inicio, fin);
                    String[] parametros = params.replace("params='", "").replace("'", "").split("\\;");
                    String rp = "-1";
                    for (String par : parametros) {
                        String[] trozos = par.split("\\=");
                        if (trozos.length > 1 && trozos[0].equalsIgnoreCase(param)) {
                            rp = trozos[1];
                        }
                    }
                    condicion = condicion.replace("paramin#(" + param + "#)", rp);
                    condicion = reemplazarCondiciones(condicion);

                } else if (condicion.contains("compare(")) {
                    // Gives "1" if the first argument equals the second, ignoring case and
                    // surrounding spaces, and "0" otherwise. A first argument containing '|' is a
                    // list of alternatives: compare(a|b|c, B) gives "1". Only the first two
                    // arguments are read.
                    String rango = condicion.substring(condicion.indexOf("compare(") + 8, condicion.indexOf(")"));
                    lw.writeStringLog(tag, "Rango " + rango);
                    String[] rangos = rango.split("\\,");
                    String result = "0";
                    if (rangos[0].contains("|")) {
                        String[] rolistas = rangos[0].trim().split("\\|");
                        for (String rolista : rolistas) {
                            if (rolista.trim().equalsIgnoreCase(rangos[1].trim())) {
                                result = "1";
                                break;
                            }
                        }
                    } else {
                        if (rangos[0].trim().equalsIgnoreCase(rangos[1].trim())) {
                            result = "1";
                        }
                    }

                    condicion = condicion.replace("compare(" + rango + ")", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("compare#")) {
                    // Same test without the '|' alternatives. Arguments are still split on ',' and
                    // end at the first "#)".
                    String rango = condicion.substring(condicion.indexOf("compare#(") + 9, condicion.indexOf("#)"));
                    String[] rangos = rango.split("\\,");
                    String result = "0";
                    if (rangos[0].trim().equalsIgnoreCase(rangos[1].trim())) {
                        result = "1";
                    }

                    condicion = condicion.replace("compare#(" + rango + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("concat(")) {
                    // Joins the comma-separated pieces with nothing between them. A piece ending
                    // in two or more spaces is trimmed and given exactly one trailing space. Any
                    // other piece is kept as written, leading spaces included. Example: concat(a
                    // , b) gives "a " + " b" = "a  b".
                    String rango = condicion.substring(condicion.indexOf("concat(") + 7, condicion.indexOf(")"));
                    String[] rangos = rango.split("\\,");
                    String result = "";
                    for (int i = 0; i < rangos.length; i++) {
                        int count = 0;
                        int cont = rangos[i].length() - 1;
                        // The scan stops before index 0, so a piece made only of spaces is counted
                        // one short. For example, "  " counts 1 and is kept as it is.
                        while (cont > 0 && rangos[i].charAt(cont) == ' ') {
                            count++;
                            cont--;
                        }
                        if (count > 1) {
                            rangos[i] = rangos[i].trim() + " ";
                        } else {
                            rangos[i] = rangos[i];
                        }
                        result = result + rangos[i];
                    }
                    condicion = condicion.replace("concat(" + rango + ")", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("concat#")) {
                    // Same rules as concat(, but the pieces are separated by "#," and the argument
                    // ends at the first "#)", so pieces may contain commas.
                    String rango = condicion.substring(condicion.indexOf("concat#(") + 8, condicion.indexOf("#)"));
                    String[] rangos = rango.split("\\#\\,");
                    String result = "";
                    for (int i = 0; i < rangos.length; i++) {
                        int count = 0;
                        int cont = rangos[i].length() - 1;
                        while (cont > 0 && rangos[i].charAt(cont) == ' ') {
                            count++;
                            cont--;
                        }
                        if (count > 1) {
                            rangos[i] = rangos[i].trim() + " ";
                        } else {
                            rangos[i] = rangos[i];
                        }
                        result = result + rangos[i];
                    }
                    condicion = condicion.replace("concat#(" + rango + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("contains(")) {
                    // The last argument is the value looked for and the others are the candidates.
                    // Candidates are compared whole, ignoring case, without trimming. Example:
                    // contains(a,b,B) gives "1", while contains(a, b,b) gives "0" because " b"
                    // keeps its space. With a single argument the loop does not run and the result
                    // is "0".
                    String valores = condicion.substring(condicion.indexOf("contains(") + 9, condicion.indexOf(")"));
                    String[] datos = valores.split("\\,");
                    String result = "0";
                    for (int i = 0; i < datos.length - 1; i++) {
                        if (datos[datos.length - 1].equalsIgnoreCase(datos[i])) {
                            result = "1";
                            break;
                        }
                    }
                    condicion = condicion.replace("contains(" + valores + ")", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("contains#")) {
                    // Same as contains(, with "#,"-separated arguments ending at the first "#)".
                    String valores = condicion.substring(condicion.indexOf("contains#(") + 10, condicion.indexOf("#)"));
                    String[] datos = valores.split("\\#\\,");
                    String result = "0";
                    for (int i = 0; i < datos.length - 1; i++) {
                        if (datos[datos.length - 1].equalsIgnoreCase(datos[i])) {
                            result = "1";
                            break;
                        }
                    }
                    condicion = condicion.replace("contains#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("find(")) {
                    // Like contains(, but tests whether a candidate includes the last argument as
                    // a substring, case-sensitively. Example: find(casa,as) gives "1" and
                    // find(casa,AS) gives "0".
                    String valores = condicion.substring(condicion.indexOf("find(") + 5, condicion.indexOf(")"));
                    String[] datos = valores.split("\\,");
                    String result = "0";
                    for (int i = 0; i < datos.length - 1; i++) {
                        if (datos[i].contains(datos[datos.length - 1])) {
                            result = "1";
                            break;
                        }
                    }
                    condicion = condicion.replace("find(" + valores + ")", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("find#")) {
                    // Same as find(, with "#,"-separated arguments ending at the first "#)".
                    String valores = condicion.substring(condicion.indexOf("find#(") + 6, condicion.indexOf("#)"));
                    String[] datos = valores.split("\\#\\,");
                    String result = "0";
                    for (int i = 0; i < datos.length - 1; i++) {
                        if (datos[i].contains(datos[datos.length - 1])) {
                            result = "1";
                            break;
                        }
                    }
                    condicion = condicion.replace("find#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("eval")) {
                    // The argument is read from "eval#(" up to the first "#)". The whole
                    // eval#(...#) call is replaced by what evalCondicionEval returns.
                    String valores = condicion.substring(condicion.indexOf("eval#(") + 6, condicion.indexOf("#)"));
                    String result = evalCondicionEval(valores);
                    condicion = condicion.replace("eval#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("getDay#")) {
                    // The argument must match "yyyy-MM-dd hh:mm". An unparsable value throws
                    // ParseException, which the catch below logs. The day of month comes from a
                    // Calendar in the device's default time zone. An empty argument gives "".
                    String valores = condicion.substring(condicion.indexOf("getDay#(") + 8, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
                        Date date = dateFormat.parse(valores);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);

                        result = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
                    }
                    condicion = condicion.replace("getDay#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("getDayWeek#")) {
                    String valores = condicion.substring(condicion.indexOf("getDayWeek#(") + 12, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
                        Date date = dateFormat.parse(valores);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        // The weekday name is in the device's default locale, so any comparison
                        // against it depends on the device language.
                        result = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                    }
                    condicion = condicion.replace("getDayWeek#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("getMonth#")) {
                    String valores = condicion.substring(condicion.indexOf("getMonth#(") + 10, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
                        Date date = dateFormat.parse(valores);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        // Calendar.MONTH counts from 0, so January gives 0 and this returns "1".
                        result = Integer.toString(cal.get(Calendar.MONTH) + 1);
                    }
                    condicion = condicion.replace("getMonth#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("getMonthName#")) {
                    String valores = condicion.substring(condicion.indexOf("getMonthName#(") + 14, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
                        Date date = dateFormat.parse(valores);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        // The month name is localized the same way as in getDayWeek#.
                        result = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    }
                    condicion = condicion.replace("getMonthName#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("getYear#")) {
                    String valores = condicion.substring(condicion.indexOf("getYear#(") + 9, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
                        Date date = dateFormat.parse(valores);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);

                        result = Integer.toString(cal.get(Calendar.YEAR));
                    }
                    condicion = condicion.replace("getYear#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("add#")) {
                    // Joins the "@,"-separated arguments as text with nothing between them, so
                    // add#(1@,2#) gives "12", not 3.
                    String valores = condicion.substring(condicion.indexOf("add#(") + 5, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        String[] valoresSep = valores.split("\\@\\,");
                        for (int i = 0; i < valoresSep.length; i++) {
                            result = result + valoresSep[i];
                        }
                    }
                    condicion = condicion.replace("add#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("delete#")) {
                    // Removes from the second list every element that exactly equals an element of
                    // the first list (case-sensitive), then rejoins the rest with "#,". Example:
                    // delete#(b@,a#,b#,c#) gives "a#,c". With no "@," part, or when every element
                    // is removed, the result is "".
                    String valores = condicion.substring(condicion.indexOf("delete#(") + 8, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        String[] valoresSep = valores.split("\\@\\,");
                        if (valoresSep.length > 1) {
                            List<String> listafilter = new ArrayList<String>(Arrays.asList(valoresSep[0].split("\\#\\,")));
                            List<String> listaBase = new ArrayList<String>(Arrays.asList(valoresSep[1].split("\\#\\,")));

                            listaBase.removeAll(listafilter);
                            for (int d = 0; d < listaBase.size(); d++) {
                                if (d == 0)
                                    result = listaBase.get(d);
                                else
                                    result = result + "#," + listaBase.get(d);
                            }
                        }
                    }
                    condicion = condicion.replace("delete#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("locatedOnList#")) {
                    // The position is zero-based, and an index at or past the end of the list
                    // gives "". Example: locatedOnList#(1@,a#,b#,c#) gives "b".
                    String valores = condicion.substring(condicion.indexOf("locatedOnList#(") + 15, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        String[] valoresSep = valores.split("\\@\\,");
                        if (valoresSep.length > 1) {
                            List<String> listaDatos = new ArrayList<String>(Arrays.asList(valoresSep[1].split("\\#\\,")));
                            int pos = Integer.parseInt(valoresSep[0].trim());
                            if (listaDatos.size() > pos)
                                result = listaDatos.get(pos);
                        }
                    }
                    condicion = condicion.replace("locatedOnList#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("listPosition#")) {
                    // Gives the zero-based position of the last element equal to the trimmed
                    // value, or "-1" if it is absent. Only the searched value is trimmed, not the
                    // list elements. Example: listPosition#(b@,a#,b#,b#) gives "2".
                    String valores = condicion.substring(condicion.indexOf("listPosition#(") + 14, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        String[] valoresSep = valores.split("\\@\\,");
                        if (valoresSep.length > 1) {
                            List<String> listaDatos = new ArrayList<String>(Arrays.asList(valoresSep[1].split("\\#\\,")));
                            int pos = listaDatos.lastIndexOf(valoresSep[0].trim());
                            result = Integer.toString(pos);
                        }
                    }
                    condicion = condicion.replace("listPosition#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("listCopy#")) {
                    String valores = condicion.substring(condicion.indexOf("listCopy#(") + 10, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        String[] valoresSep = valores.split("\\@\\,");
                        if (valoresSep.length > 3) {

                            // This form needs four "@,"-separated parts with "select" first (any
                            // case). The third part lists positions and the fourth is the source;
                            // the second part is not read. Example:
                            // listCopy#(select@,x@,2#,0@,a#,b#,c#) gives "c#,a". No more positions
                            // are used than the source has elements, and each position must be a
                            // valid index into it.
                            if (valoresSep[0].equalsIgnoreCase("select")) {
                                List<String> listaBase = new ArrayList<String>(Arrays.asList(valoresSep[3].split("\\#\\,")));
                                List<String> listaPos = new ArrayList<String>(Arrays.asList(valoresSep[2].split("\\#\\,")));

                                for (int r = 0; r < listaPos.size(); r++) {
                                    if (r < listaBase.size()) {
                                        if (r == 0)
                                            result = listaBase.get(Integer.parseInt(listaPos.get(r).trim()));
                                        else
                                            result = result + "#," + listaBase.get(Integer.parseInt(listaPos.get(r).trim()));
                                    }

                                }

                            }
                        } else if (valoresSep.length > 2) {
                            if (valoresSep[0].equalsIgnoreCase("rand")) {
                                List<String> listaBase = new ArrayList<String>(Arrays.asList(valoresSep[2].split("\\#\\,")));
                                Utilidades util = new Utilidades();
                                List<Integer> listaPos = util.getDistintosRandoms(0, listaBase.size() - 1, Integer.parseInt(valoresSep[1].trim()));
                                for (int rr = 0; rr < listaPos.size(); rr++) {
                                    if (rr == 0)
                                        result = listaBase.get(listaPos.get(rr));
                                    else
                                        result = result + "#," + listaBase.get(listaPos.get(rr));
                                }
                            }
                        }
                    }
                    condicion = condicion.replace("listCopy#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("listCopyEx#")) {
                    String valores = condicion.substring(condicion.indexOf("listCopyEx#(") + 12, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        String[] valoresSep = valores.split("\\@\\,");
                        if (valoresSep.length > 2) {
                            // The first part is how many to draw, the second lists indices to
                            // exclude, and the third is the source list. The indices come from
                            // getDistintosRandomsEx over 0..size-1 with those exclusions. The
                            // chosen elements are joined with "#," in the order returned.
                            int num = Integer.parseInt(valoresSep[0].trim());
                            Utilidades util = new Utilidades();
                            List<String> listaBase = new ArrayList<String>(Arrays.asList(valoresSep[2].split("\\#\\,")));
                            List<String> listaEx = new ArrayList<String>(Arrays.asList(valoresSep[1].split("\\#\\,")));
                            List<Integer> listaNexc = new ArrayList<Integer>();
                            List<Integer> listaPos = new ArrayList<Integer>();
                            for (int e = 0; e < listaEx.size(); e++) {
                                listaNexc.add(Integer.parseInt(listaEx.get(e).trim()));
                            }

                            listaPos = util.getDistintosRandomsEx(0, listaBase.size() - 1, num, listaNexc);
                            for (int rr = 0; rr < listaPos.size(); rr++) {
                                if (rr == 0)
                                    result = listaBase.get(listaPos.get(rr));
                                else
                                    result = result + "#," + listaBase.get(listaPos.get(rr));
                            }

                        }
                    }
                    condicion = condicion.replace("listCopyEx#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);

                } else if (condicion.contains("getValue#")) {
                    // Picks one element of the "#,"-separated list through getRandom(0, size-1).
                    String valores = condicion.substring(condicion.indexOf("getValue#(") + 10, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        Utilidades util = new Utilidades();
                        List<String> listaDatos = new ArrayList<String>(Arrays.asList(valores.split("\\#\\,")));
                        int pos = util.getRandom(0, listaDatos.size() - 1);
                        result = listaDatos.get(pos);
                    }
                    condicion = condicion.replace("getValue#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else if (condicion.contains("getValueEx#")) {
                    String valores = condicion.substring(condicion.indexOf("getValueEx#(") + 12, condicion.indexOf("#)"));
                    String result = "";
                    if (valores != null && valores.length() > 0) {
                        // The first part lists values to avoid. Each one becomes its index in the
                        // second part, and a value not found there becomes -1. One index is then
                        // drawn through getDistintosRandomsEx and its element returned; if none
                        // comes back the result is "".
                        String[] valoresSep = valores.split("\\@\\,");
                        if (valoresSep.length > 1) {
                            Utilidades util = new Utilidades();
                            List<String> listaDatos = new ArrayList<String>(Arrays.asList(valoresSep[1].split("\\#\\,")));
                            List<String> listaEC = new ArrayList<String>(Arrays.asList(valoresSep[0].split("\\#\\,")));
                            List<Integer> listaNec = new ArrayList<Integer>();
                            for (int n = 0; n < listaEC.size(); n++) {
                                listaNec.add(listaDatos.indexOf(listaEC.get(n)));
                            }
                            List<Integer> listaBus = new ArrayList<Integer>();
                            listaBus = util.getDistintosRandomsEx(0, listaDatos.size() - 1, 1, listaNec);
                            if (listaBus != null && listaBus.size() > 0)
                                result = listaDatos.get(listaBus.get(0));
                        }
                    }
                    condicion = condicion.replace("getValueEx#(" + valores + "#)", result);
                    condicion = reemplazarCondiciones(condicion);
                } else {
                    // Base case: no $ reference and no known function is left.
                    return condicion;
                }
            } else if (condicion.contains("$form")) {
                return "";
            } else {
                // Replace the first $ variable reference and go on with the rest
                String datos = "";
                // The reference runs from the first '$' to the next space after it, or to the end
                // of the string. The first space is found from the start, so when it lies before
                // the '$' the search is repeated from the '$'. Example: in "x > 1 and $p.3.check"
                // the first space is at 1, so the token is "$p.3.check" up to the end.
                int posInicial = condicion.indexOf("$");
                int posFinal = condicion.indexOf(" ");
                if (posFinal < posInicial) {
                    posFinal = condicion.indexOf(" ", posInicial);
                }
                if (posFinal == -1)
                    posFinal = condicion.length();
                datos = condicion.substring(posInicial, posFinal);
                // espacioR is " " when a space follows the token. Replacements with text values
                // consume that space together with the token, while check results (1/0) leave it
                // in place. Example: "$p.12.input > 3" with the answer 7 becomes "7> 3".
                String espacioR = "";
                if (posFinal + 1 <= condicion.length())
                    espacioR = condicion.substring(posFinal, posFinal + 1);
                // tr[1] is the question's pubpr. With four parts, tr[2] is an answer code and
                // tr[3] the attribute (check, input, value, label, order). With three parts, tr[2]
                // is the attribute. The token therefore needs at least three dot-separated parts.
                String[] tr = datos.split("\\.");
                Campos_Encuesta q = new Campos_Encuesta();
                boolean b = false;
                // A matriz field matches on its own pubpr or on any sub-question's pubpr, and in
                // both cases q is the matriz field itself. If nothing matches, q is left at the
                // last field in the list. An empty list leaves a new Campos_Encuesta.
                for (int k = 0; k < theForm.fields.size(); k++) {
                    q = theForm.fields.get(k);
                    if (q.getType().equalsIgnoreCase("matriz")) {
                        for (int ma = 0; ma < q.getPreguntasMatriz().size(); ma++) {
                            Campos_Encuesta cmp = null;
                            cmp = q.getPreguntasMatriz().get(ma);
                            if (cmp != null && tr[1].equalsIgnoreCase(Integer.toString(cmp.getPubpr()))) {
                                b = true;
                                break;
                            }
                        }
                        if (b == true)
                            break;
                        if (tr[1].equalsIgnoreCase(Integer.toString(q.getPubpr())))
                            break;
                    } else if (tr[1].equalsIgnoreCase(Integer.toString(q.getPubpr())))
                        break;
                }

                if (tr.length > 3) {
                    if (tr[3].equalsIgnoreCase("check")) {
                        if (q.getFormattedResult() != null) {
                            if (q.getFormattedResult().length() > 0) {
                                // The code tr[2] counts only if it appears among the '|'-separated
                                // codes of getPubrr(). Otherwise respuesta stays empty and the
                                // result is "0".
                                String[] opCodes = q.getPubrr().split("\\|");
                                String respuesta = "";
                                for (int i = 0; i < opCodes.length; i++) {
                                    if (opCodes[i].equalsIgnoreCase(tr[2])) {
                                        respuesta = q.getOptions().split("\\|")[i];
                                        respuesta = opCodes[i];
                                    }
                                }

                                // For these types the formatted result is a ';'-separated list
                                // whose entries are either "code" or "code|text", and only the
                                // code part is compared. Example: the result "2|otro;5" with tr[2]
                                // "5" gives "1".
                                if (q.getType().equalsIgnoreCase("checkbox") || q.getType().equalsIgnoreCase("mltext") || q.getType().equalsIgnoreCase("mlnum")) {
                                    String resultados = q.getFormattedResult();
                                    String[] respuestasSep = resultados.split("\\;");
                                    boolean encontrado = false;
                                    for (int i = 0; i < respuestasSep.length; i++) {
                                        if (respuestasSep[i].contains("|")) {
                                            String[] respuestanm = respuestasSep[i].split("\\|");
                                            if (respuesta.length() > 0) {
                                                if (respuestanm[0].equalsIgnoreCase(respuesta)) {
                                                    condicion = condicion.replace(datos, "1");
                                                    encontrado = true;
                                                    break;
                                                }
                                            }

                                        } else {
                                            if (respuesta.length() > 0) {
                                                if (respuestasSep[i].equalsIgnoreCase(respuesta)) {
                                                    condicion = condicion.replace(datos, "1");
                                                    encontrado = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (!encontrado)
                                        condicion = condicion.replace(datos, "0");
                                } else if (q.getType().equalsIgnoreCase("matriz")) {

                                    // For a matrix the result is "1" if any visible sub-question
                                    // has an answer keyed tr[2] that is marked answered.
                                    boolean encontrado = false;
                                    for (int ma = 0; ma < q.getPreguntasMatriz().size(); ma++) {
                                        Campos_Encuesta cmp = null;
                                        cmp = q.getPreguntasMatriz().get(ma);
                                        if (cmp.isVisible()) {
                                            Respuesta r = cmp.getRespuestas().get(tr[2]);
                                            if (r != null) {
                                                Log.d(tag, "RespMat: " + r.getPubrr() + " " + r.isContestada());

                                                if (r.isContestada()) {
                                                    condicion = condicion.replace(datos, "1");
                                                    encontrado = true;
                                                }
                                            }
                                        }

                                    }
                                    if (!encontrado)
                                        condicion = condicion.replace(datos, "0");

                                } else {

                                    // For single-answer types, the code before any '|' in the
                                    // result is compared.
                                    String resultado = q.getFormattedResult();
                                    if (resultado.contains("|")) {
                                        String[] resultados = q.getFormattedResult().split("\\|");
                                        resultado = resultados[0];
                                    }
                                    if (respuesta.length() > 0) {
                                        if (resultado.equalsIgnoreCase(respuesta))
                                            condicion = condicion.replace(datos, "1");
                                        else
                                            condicion = condicion.replace(datos, "0");
                                    } else {
                                        condicion = condicion.replace(datos, "0");
                                    }

                                }
                            } else
                                condicion = condicion.replace(datos, "0");
                        } else
                            condicion = condicion.replace(datos, "0");


                    } else if (tr[3].equalsIgnoreCase("input")) {
                        // Looks up the description stored for the chosen value of answer tr[2]. If
                        // several rows match, the last one read wins; no row gives "".
                        if (q.getType().equalsIgnoreCase("busqueda")) {
                            Respuesta r = q.getRespuestas().get(tr[2]);
                            String[] param = {Integer.toString(idseleccionada), r.getValor()};
                            setManejador();
                            db = manejadorbd.getReadableDatabase();
                            Cursor cursor = db.rawQuery("select descripcion from busquedas where idpub=? and idbusq=?;", param);
                            String res = "";
                            if (cursor.moveToFirst()) {
                                do {
                                    res = cursor.getString(0);
                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                            manejadorbd.cerrarBasedatos(db);

                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, res);
                            else
                                condicion = condicion.replace(datos, res);
                        } else if (q.getFormattedResult() != null) {
                            if (q.getFormattedResult().length() > 0) {
                                // Entries written as "code|text" give their text when the code
                                // matches tr[2]. Plain entries are matched by position: entry i is
                                // compared with the i-th code in getPubrr(), so they must follow
                                // the option order. No match gives "".
                                if (q.getFormattedResult().contains(";")) {
                                    String[] resp = q.getFormattedResult().split("\\;");
                                    String[] opVals = q.getPubrr().split("\\|");
                                    boolean encontrado = false;
                                    for (int i = 0; i < resp.length; i++) {
                                        if (resp[i].contains("|")) {
                                            String[] resx = resp[i].split("\\|");
                                            if (tr[2].equalsIgnoreCase(resx[0])) {

                                                if (espacioR.equalsIgnoreCase(" "))
                                                    condicion = condicion.replace(datos + espacioR, resx[1]);
                                                else
                                                    condicion = condicion.replace(datos, resx[1]);
                                                encontrado = true;
                                                break;
                                            }
                                        } else {
                                            if (tr[2].equalsIgnoreCase(opVals[i])) {

                                                if (espacioR.equalsIgnoreCase(" "))
                                                    condicion = condicion.replace(datos + espacioR, resp[i]);
                                                else
                                                    condicion = condicion.replace(datos, resp[i]);
                                                encontrado = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!encontrado) {

                                        if (espacioR.equalsIgnoreCase(" "))
                                            condicion = condicion.replace(datos + espacioR, "");
                                        else
                                            condicion = condicion.replace(datos, "");
                                    }
                                } else if (q.getFormattedResult().contains("|")) {
                                    // A single "code|text" result gives its text, whatever tr[2]
                                    // is.
                                    String[] resx = q.getFormattedResult().split("\\|");

                                    if (espacioR.equalsIgnoreCase(" "))
                                        condicion = condicion.replace(datos + espacioR, resx[1]);
                                    else
                                        condicion = condicion.replace(datos, resx[1]);

                                } else {
                                    Respuesta r = null;
                                    // With several answers, the formatted result itself is the
                                    // answer key. With a single answer, the key is getPubrr().
                                    if (q.getRespuestas().size() > 1) {
                                        r = q.getRespuestas().get(q.getFormattedResult());
                                    } else
                                        r = q.getRespuestas().get(q.getPubrr());
                                    if (r != null) {
                                        if (q.getType().equalsIgnoreCase("text") || q.getType().equalsIgnoreCase("numeric")) {
                                            if (espacioR.equalsIgnoreCase(" "))
                                                condicion = condicion.replace(datos + espacioR, r.getValor());
                                            else {
                                                // An empty numeric value becomes "0" here, so the
                                                // comparison still sees a number.
                                                if (r.getValor().length() == 0 && q.getType().equalsIgnoreCase("numeric"))
                                                    condicion = condicion.replace(datos, "0");
                                                else
                                                    condicion = condicion.replace(datos, r.getValor());
                                            }
                                        } else if (q.getType().equalsIgnoreCase("datepicker")) {
                                            SimpleDateFormat sdfe = null;
                                            String fecha = null;
                                            // The shape of the value picks the pattern: a space
                                            // means date and time, a ':' alone means a time,
                                            // otherwise it is a plain date. Parsing and then
                                            // formatting with the same pattern writes it back in
                                            // that pattern's fixed field widths.
                                            if (r.getValor().contains(" ")) {
                                                sdfe = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                                Date date = sdfe.parse(r.getValor());
                                                fecha = sdfe.format(date);
                                                if (espacioR.equalsIgnoreCase(" "))
                                                    condicion = condicion.replace(datos + espacioR, fecha);
                                                else
                                                    condicion = condicion.replace(datos, fecha);
                                            } else if (r.getValor().contains(":")) {
                                                sdfe = new SimpleDateFormat("HH:mm");
                                                Date date = sdfe.parse(r.getValor());
                                                fecha = sdfe.format(date);
                                                if (espacioR.equalsIgnoreCase(" "))
                                                    condicion = condicion.replace(datos + espacioR, fecha);
                                                else
                                                    condicion = condicion.replace(datos, fecha);
                                            } else {
                                                sdfe = new SimpleDateFormat("yyyy-MM-dd");
                                                Date date = sdfe.parse(r.getValor());
                                                fecha = sdfe.format(date);
                                                if (espacioR.equalsIgnoreCase(" "))
                                                    condicion = condicion.replace(datos + espacioR, fecha + " 00:00");
                                                else
                                                    condicion = condicion.replace(datos, fecha + " 00:00");
                                            }
                                        } else {
                                            if (espacioR.equalsIgnoreCase(" "))
                                                condicion = condicion.replace(datos + espacioR, r.getLabel());
                                            else
                                                condicion = condicion.replace(datos, r.getLabel());
                                        }
                                    }
                                }
                            } else {
                                // When the formatted result is empty, a dummy field still supplies
                                // its stored value. Otherwise a numeric field gives "0" and other
                                // types give "".
                                if (q.getType().equalsIgnoreCase("dummy")) {
                                    Respuesta r = q.getRespuestas().get(q.getPubrr());
                                    if (r != null) {
                                        if (r.getValor() != null) {
                                            if (espacioR.equalsIgnoreCase(" "))
                                                condicion = condicion.replace(datos + espacioR, r.getValor());
                                            else
                                                condicion = condicion.replace(datos, r.getValor());
                                        } else {
                                            if (espacioR.equalsIgnoreCase(" "))
                                                condicion = condicion.replace(datos + espacioR, "");
                                            else
                                                condicion = condicion.replace(datos, "");
                                        }
                                    } else {
                                        if (espacioR.equalsIgnoreCase(" "))
                                            condicion = condicion.replace(datos + espacioR, "");
                                        else
                                            condicion = condicion.replace(datos, "");
                                    }
                                } else if (q.getType().equalsIgnoreCase("numeric")) {
                                    if (espacioR.equalsIgnoreCase(" "))
                                        condicion = condicion.replace(datos + espacioR, "0");
                                    else
                                        condicion = condicion.replace(datos, "0");
                                } else {
                                    if (espacioR.equalsIgnoreCase(" "))
                                        condicion = condicion.replace(datos + espacioR, "");
                                    else
                                        condicion = condicion.replace(datos, "");
                                }
                            }
                        } else {
                            // With no formatted result at all, a numeric field gives "0" and other
                            // types give "".
                            if (q.getType().equalsIgnoreCase("numeric")) {
                                if (espacioR.equalsIgnoreCase(" "))
                                    condicion = condicion.replace(datos + espacioR, "0");
                                else
                                    condicion = condicion.replace(datos, "0");
                            } else {
                                if (espacioR.equalsIgnoreCase(" "))
                                    condicion = condicion.replace(datos + espacioR, "");
                                else
                                    condicion = condicion.replace(datos, "");
                            }
                        }
                    } else if (tr[3].equalsIgnoreCase("value")) {
                        // value, label and order read the single answer keyed tr[2]. A missing
                        // answer gives "", or "0" for order.
                        Respuesta r = q.getRespuestas().get(tr[2]);
                        if (r != null) {
                            if (r.getValor() != null) {
                                if (espacioR.equalsIgnoreCase(" "))
                                    condicion = condicion.replace(datos + espacioR, r.getValueOp());
                                else
                                    condicion = condicion.replace(datos, r.getValueOp());
                            } else {
                                if (espacioR.equalsIgnoreCase(" "))
                                    condicion = condicion.replace(datos + espacioR, "");
                                else
                                    condicion = condicion.replace(datos, "");
                            }
                        } else {
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, "");
                            else
                                condicion = condicion.replace(datos, "");
                        }
                    } else if (tr[3].equalsIgnoreCase("label")) {
                        Respuesta r = q.getRespuestas().get(tr[2]);
                        if (r != null) {
                            if (r.getLabel() != null) {
                                if (espacioR.equalsIgnoreCase(" "))
                                    condicion = condicion.replace(datos + espacioR, r.getLabel());
                                else
                                    condicion = condicion.replace(datos, r.getLabel());
                            } else {
                                if (espacioR.equalsIgnoreCase(" "))
                                    condicion = condicion.replace(datos + espacioR, "");
                                else
                                    condicion = condicion.replace(datos, "");
                            }
                        } else {
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, "");
                            else
                                condicion = condicion.replace(datos, "");
                        }
                    } else if (tr[3].equalsIgnoreCase("order")) {
                        Respuesta r = q.getRespuestas().get(tr[2]);
                        if (r != null) {
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, Integer.toString(r.getOrden()));
                            else
                                condicion = condicion.replace(datos, Integer.toString(r.getOrden()));
                        } else {
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, "0");
                            else
                                condicion = condicion.replace(datos, "0");
                        }
                    }
                } else {

                    // Three-part form: tr[2] is the attribute, and it applies to the question as a
                    // whole.
                    if (tr[2].equalsIgnoreCase("check")) {
                        // A result of "-1" counts as unanswered for these types.
                        if (q.getType().equalsIgnoreCase("choice") || q.getType().equalsIgnoreCase("autocomplete")) {
                            if (q.getFormattedResult() != null) {
                                if (q.getFormattedResult().length() > 0) {
                                    if (q.getFormattedResult().equalsIgnoreCase("-1"))
                                        condicion = condicion.replace(datos, "0");
                                    else
                                        condicion = condicion.replace(datos, "1");
                                } else {
                                    condicion = condicion.replace(datos, "0");
                                }
                            } else {
                                condicion = condicion.replace(datos, "0");
                            }
                        } else if (q.getType().equalsIgnoreCase("busqueda")) {
                            // For busqueda, the first '|' part of the result is split on ';', and
                            // its second element is the chosen value. A value of "-1" or a missing
                            // element gives "0".
                            String[] resultados = q.getFormattedResult().split("\\|");
                            if (resultados.length > 0) {
                                String[] valores = resultados[0].split("\\;");
                                if (valores.length > 1) {
                                    if (valores[1].equalsIgnoreCase("-1")) {
                                        condicion = condicion.replace(datos, "0");
                                    } else {
                                        condicion = condicion.replace(datos, "1");
                                    }
                                } else {
                                    condicion = condicion.replace(datos, "0");
                                }
                            } else {
                                condicion = condicion.replace(datos, "0");
                            }
                        } else if (q.getType().equalsIgnoreCase("matriz")) {

                            // For a matrix the result is "1" if the sub-question whose pubpr is
                            // tr[1] is answered.
                            boolean encontrado = false;
                            for (Campos_Encuesta cmp : q.getPreguntasMatriz()) {
                                if (tr[1].equalsIgnoreCase(Integer.toString(cmp.getPubpr())) && cmp.isContestada()) {
                                    condicion = condicion.replace(datos, "1");
                                    encontrado = true;
                                }
                            }
                            if (!encontrado)
                                condicion = condicion.replace(datos, "0");

                        } else {
                            if (q.getFormattedResult() != null) {
                                if (q.getFormattedResult().length() > 0)
                                    condicion = condicion.replace(datos, "1");
                                else
                                    condicion = condicion.replace(datos, "0");
                            } else
                                condicion = condicion.replace(datos, "0");
                        }
                    } else if (tr[2].equalsIgnoreCase("value")) {
                        // Joins getValueOp() of every answer with "#," in the key order of
                        // getRespuestas(), answered or not.
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (conta == 0)
                                valores = r.getValueOp();
                            else
                                valores = valores + "#," + r.getValueOp();
                            conta++;
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valores);
                        else
                            condicion = condicion.replace(datos, valores);

                    } else if (tr[2].equalsIgnoreCase("input")) {
                        // Joins the values of answered answers only. When nothing is answered, a
                        // numeric field gives "0".
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (r.isContestada()) {
                                if (conta == 0)
                                    valores = r.getValor();
                                else
                                    valores = valores + "#," + r.getValor();
                                conta++;
                            }
                        }
                        if (espacioR.equalsIgnoreCase(" ")) {
                            if (valores.length() == 0 && q.getType().equalsIgnoreCase("numeric"))
                                condicion = condicion.replace(datos + espacioR, "0");
                            else
                                condicion = condicion.replace(datos + espacioR, valores);
                        } else {
                            if (valores.length() == 0 && q.getType().equalsIgnoreCase("numeric"))
                                condicion = condicion.replace(datos, "0");
                            else
                                condicion = condicion.replace(datos, valores);
                        }
                    } else if (tr[2].equalsIgnoreCase("label")) {
                        // Joins the labels of every answer with "#,", answered or not.
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (conta == 0)
                                valores = r.getLabel();
                            else
                                valores = valores + "#," + r.getLabel();
                            conta++;
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valores);
                        else
                            condicion = condicion.replace(datos, valores);

                    } else if (tr[2].equalsIgnoreCase("order")) {
                        // Joins the order of every answer with "#,", answered or not.
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (conta == 0)
                                valores = Integer.toString(r.getOrden());
                            else
                                valores = valores + "#," + Integer.toString(r.getOrden());
                            conta++;
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valores);
                        else
                            condicion = condicion.replace(datos, valores);

                    } else if (tr[2].equalsIgnoreCase("valueAnswerSimpleCheck")) {
                        // The first answered answer in key order supplies the value; none gives
                        // "".
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();

                        String valor = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (r.isContestada()) {
                                valor = r.getValueOp();
                                break;
                            }
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valor);
                        else
                            condicion = condicion.replace(datos, valor);

                    } else if (tr[2].equalsIgnoreCase("inputAnswerSimpleCheck")) {
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();

                        String valor = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (r.isContestada()) {
                                valor = r.getValor();
                                break;
                            }
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valor);
                        else
                            condicion = condicion.replace(datos, valor);

                    } else if (tr[2].equalsIgnoreCase("labelAnswerSimpleCheck")) {
                        // The answer key is the first code of the result, cut at '|' or ';'. A key
                        // with no answer, an empty result or no result gives "".
                        if (q.getFormattedResult() != null) {
                            if (q.getFormattedResult().length() > 0) {
                                if (!q.getType().equalsIgnoreCase("matriz")) {
                                    Respuesta r = null;
                                    if (q.getFormattedResult().contains("|")) {
                                        String[] resultados = q.getFormattedResult().split("\\|");
                                        r = q.getRespuestas().get(resultados[0]);

                                    } else if (q.getFormattedResult().contains(";")) {
                                        String[] resultados = q.getFormattedResult().split("\\;");
                                        r = q.getRespuestas().get(resultados[0]);
                                    } else
                                        r = q.getRespuestas().get(q.getFormattedResult());
                                    if (r != null)
                                        condicion = condicion.replace(datos, r.getLabel());
                                    else
                                        condicion = condicion.replace(datos, "");

                                } else {
                                    // For a matrix, the sub-question used is the one whose pubpr
                                    // is tr[1]. A label is found only when the result holds both
                                    // '|' and ';'; the first "code|..." entry whose code is among
                                    // that sub-question's answers is taken.
                                    Campos_Encuesta cmpM = null;
                                    for (int ma = 0; ma < q.getPreguntasMatriz().size(); ma++) {
                                        Campos_Encuesta cmp = q.getPreguntasMatriz().get(ma);
                                        if (cmp.getPubpr() == Integer.parseInt(tr[1])) {
                                            cmpM = cmp;
                                            break;
                                        }
                                    }
                                    if (cmpM != null) {
                                        Respuesta r = null;
                                        if (q.getFormattedResult().contains("|") && q.getFormattedResult().contains(";")) {
                                            String[] resultadosM = q.getFormattedResult().split("\\;");
                                            for (int p = 0; p < resultadosM.length; p++) {
                                                String[] a = resultadosM[p].split("\\|");
                                                if (cmpM.getRespuestas().get(a[0]) != null) {
                                                    r = cmpM.getRespuestas().get(a[0]);
                                                    break;
                                                }
                                            }
                                        }
                                        if (r != null)
                                            condicion = condicion.replace(datos, r.getLabel());
                                        else
                                            condicion = condicion.replace(datos, "");

                                    } else
                                        condicion = condicion.replace(datos, "");
                                }
                            } else
                                condicion = condicion.replace(datos, "");
                        } else
                            condicion = condicion.replace(datos, "");
                    } else if (tr[2].equalsIgnoreCase("orderAnswerSimpleCheck")) {
                        // Gives the order of the first answered answer, or "-1" if none is
                        // answered. For a matrix it reads the sub-question whose pubpr is tr[1].
                        if (q.getType().equalsIgnoreCase("matriz")) {

                            Campos_Encuesta cmpM = null;
                            for (int ma = 0; ma < q.getPreguntasMatriz().size(); ma++) {
                                Campos_Encuesta cmp = q.getPreguntasMatriz().get(ma);
                                if (cmp.getPubpr() == Integer.parseInt(tr[1])) {
                                    cmpM = cmp;
                                    break;
                                }
                            }
                            if (cmpM != null) {
                                String valor = "-1";
                                Iterator<String> keys = cmpM.getRespuestas().keySet().iterator();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    Respuesta r = cmpM.getRespuestas().get(key);
                                    lw.writeStringLog("Respuesta", r.toString());
                                    if (r.isContestada()) {
                                        valor = Integer.toString(r.getOrden());
                                        break;
                                    }
                                }
                                if (espacioR.equalsIgnoreCase(" "))
                                    condicion = condicion.replace(datos + espacioR, valor);
                                else
                                    condicion = condicion.replace(datos, valor);
                            } else
                                condicion = condicion.replace(datos, "-1");
                        } else {
                            lw.writeStringLog("Pregunta", "Pubpr " + q.getPubpr());
                            Iterator<String> keys = q.getRespuestas().keySet().iterator();
                            String valor = "-1";
                            while (keys.hasNext()) {
                                String key = keys.next();
                                Respuesta r = q.getRespuestas().get(key);
                                lw.writeStringLog("Respuesta", r.toString());
                                if (r.isContestada()) {
                                    valor = Integer.toString(r.getOrden());
                                    break;
                                }
                            }
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, valor);
                            else
                                condicion = condicion.replace(datos, valor);
                        }
                    } else if (tr[2].equalsIgnoreCase("valueAnswerListCheck")) {
                        // The ListCheck forms join one attribute of every answered answer with
                        // "#," in key order; none answered gives "".
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (r.isContestada()) {
                                if (conta == 0)
                                    valores = r.getValueOp();
                                else
                                    valores = valores + "#," + r.getValueOp();
                                conta++;
                            }
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valores);
                        else
                            condicion = condicion.replace(datos, valores);

                    } else if (tr[2].equalsIgnoreCase("inputAnswerListCheck")) {
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (r.isContestada()) {
                                if (conta == 0)
                                    valores = r.getValor();
                                else
                                    valores = valores + "#," + r.getValor();
                                conta++;
                            }
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valores);
                        else
                            condicion = condicion.replace(datos, valores);

                    } else if (tr[2].equalsIgnoreCase("labelAnswerListCheck")) {
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (r.isContestada()) {
                                if (conta == 0)
                                    valores = r.getLabel();
                                else
                                    valores = valores + "#," + r.getLabel();
                                conta++;
                            }
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valores);
                        else
                            condicion = condicion.replace(datos, valores);

                    } else if (tr[2].equalsIgnoreCase("orderAnswerListCheck")) {
                        Iterator<String> keys = q.getRespuestas().keySet().iterator();
                        int conta = 0;
                        String valores = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Respuesta r = q.getRespuestas().get(key);
                            if (r.isContestada()) {
                                if (conta == 0)
                                    valores = Integer.toString(r.getOrden());
                                else
                                    valores = valores + "#," + r.getOrden();
                                conta++;
                            }
                        }
                        if (espacioR.equalsIgnoreCase(" "))
                            condicion = condicion.replace(datos + espacioR, valores);
                        else
                            condicion = condicion.replace(datos, valores);

                    }
                    // MATRIX
                    if (q.getType().equalsIgnoreCase("matriz")) {
                        // These matrix attributes are tested after the chain above, none of whose
                        // names match them, so they never both apply. labelAnswerMatrixCheck joins
                        // the labels of answered sub-questions with "#,".
                        if (tr[2].equalsIgnoreCase("labelAnswerMatrixCheck")) {
                            String resultados = "";
                            int conta = 0;
                            for (Campos_Encuesta cmp : q.getPreguntasMatriz()) {
                                if (cmp.isContestada()) {
                                    if (conta == 0)
                                        resultados = cmp.getLabel();
                                    else
                                        resultados = resultados + "#," + cmp.getLabel();
                                    conta++;
                                }
                            }
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, resultados);
                            else
                                condicion = condicion.replace(datos, resultados);
                        } else if (tr[2].equalsIgnoreCase("orderAnswerMatrixCheck")) {
                            // Same, using the sub-questions' order values.
                            String resultados = "";
                            int conta = 0;
                            for (Campos_Encuesta cmp : q.getPreguntasMatriz()) {
                                if (cmp.isContestada()) {
                                    if (conta == 0)
                                        resultados = Integer.toString(cmp.getOrden());
                                    else
                                        resultados = resultados + "#," + cmp.getOrden();
                                    conta++;
                                }
                            }
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, resultados);
                            else
                                condicion = condicion.replace(datos, resultados);

                        } else if (tr[2].contains("labelAnswerMatrixCheck#(")) {
                            // The filter list is read from the whole condition, from
                            // "labelAnswerMatrixCheck#(" to the first "#)". The token ends at a
                            // space and is split on '.', so the list may contain neither. A
                            // sub-question is added once for each answered answer whose label is
                            // in the list.
                            String valores = condicion.substring(condicion.indexOf("labelAnswerMatrixCheck#(") + 24, condicion.indexOf("#)"));
                            List<String> listaRes = new ArrayList<String>(Arrays.asList(valores.split("\\#\\,")));
                            String resultados = "";
                            int conta = 0;
                            for (Campos_Encuesta cmp : q.getPreguntasMatriz()) {
                                if (cmp.isContestada()) {
                                    List<Respuesta> lresp = cmp.getRespsOrdenadas();
                                    for (Respuesta resp : lresp) {
                                        if (resp != null && resp.isContestada() && listaRes.contains(resp.getLabel())) {
                                            if (conta == 0)
                                                resultados = cmp.getLabel();
                                            else
                                                resultados = resultados + "#," + cmp.getLabel();
                                        }
                                        conta++;
                                    }
                                }
                            }
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, resultados);
                            else
                                condicion = condicion.replace(datos, resultados);
                            condicion = reemplazarCondiciones(condicion);
                        } else if (tr[2].contains("orderAnswerMatrixCheck#(")) {
                            // Same filter, using the sub-questions' order values.
                            String valores = condicion.substring(condicion.indexOf("orderAnswerMatrixCheck#(") + 24, condicion.indexOf("#)"));
                            List<String> listaRes = new ArrayList<String>(Arrays.asList(valores.split("\\#\\,")));
                            String resultados = "";
                            int conta = 0;
                            for (Campos_Encuesta cmp : q.getPreguntasMatriz()) {
                                if (cmp.isContestada()) {
                                    List<Respuesta> lresp = cmp.getRespsOrdenadas();
                                    for (Respuesta resp : lresp) {
                                        if (resp != null && resp.isContestada() && listaRes.contains(resp.getLabel())) {
                                            if (conta == 0)
                                                resultados = Integer.toString(cmp.getOrden());
                                            else
                                                resultados = resultados + "#," + cmp.getOrden();
                                        }
                                        conta++;
                                    }
                                }
                            }
                            if (espacioR.equalsIgnoreCase(" "))
                                condicion = condicion.replace(datos + espacioR, resultados);
                            else
                                condicion = condicion.replace(datos, resultados);
                            condicion = reemplazarCondiciones(condicion);

                        }
                    }
                }
                // Each call resolves one reference; recursing handles the remaining ones and then
                // the functions.
                condicion = reemplazarCondiciones(condicion);
            }
            lw.writeStringLog(tag, "cond replaced " + condicion);
        } catch (Exception ex) {
            lw.writeExceptionLog(tag + "reemplazarCondiciones", ex);
        }
        return condicion;
    }


    protected boolean DisplayForm(){ //cuando se esta rellenando la encuesta y hay que mostrar una nueva pagina
        // The bottom toolbar is shown only when the tipo_toolbar_bottom resource is "1". The
        // change is posted so it happens on the UI thread whichever thread calls this.
        if(getString(R.string.tipo_toolbar_bottom).equalsIgnoreCase("1")){
            if(toolbar_bottom.getVisibility()==View.GONE){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        toolbar_bottom.setVisibility(View.VISIBLE);

                    }
                });
            }
        }


        // From Honeycomb, execute() runs tasks one at a time on a shared serial executor. The
        // thread pool lets this page load run without queueing behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new DisplayFormAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new DisplayFormAsync().execute();
        }
        // Always returns false; the page is drawn asynchronously.
        return false;

    }
    public void DisplayFormWhenOrientation(){   //cuando se esta rellenando la encuesta y hay que mostrar una nueva pagina
        boolean first = true;
        // Fields are read in order, and the scan stops at the first "busqueda" or "choice" field
        // on the current page. The page is redrawn only if a "matriz" field with plantillaresp set
        // and not "83" came before that point.
        for (Campos_Encuesta camposEncuesta : preguntasPagActual) {
            if (camposEncuesta.getPage() == theForm.getPagina_actual()) {
                if (camposEncuesta.getType().equalsIgnoreCase("busqueda") || camposEncuesta.getType().equalsIgnoreCase("choice")) {
                    break;
                }
                if (camposEncuesta.getType().equalsIgnoreCase("matriz")) {
                    if(camposEncuesta.getPlantillaresp()!=null && !camposEncuesta.getPlantillaresp().equalsIgnoreCase("83")){
                        first = false;
                    }
                }
            }
        }
        if (!first) {
            Log.d(tag, "DisplayForm:DisplayFormWhenOrientation");
            DisplayForm();
        }
    }


    public void takePhoto(String id) {
        // From API 23 the camera launch goes through setPermissionPhoto. On older versions
        // permissions are granted at install, so the camera opens at once.
        if (Build.VERSION.SDK_INT >= 23) {
            setPermissionPhoto(id);
        } else { //version de android < 6.0
            takePhotoWithPerm(id);
        }
    }


    protected void takePhotoWithPerm(String id) {  //ABRE LA APLICACIPON DE LA CAMARA PARA SACAR FOTO
        isPhotoSelected = true;
        isCamaraSelected=true;
        idFoto = id;
        SharedPreferences prefs2 = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        String tipoCamara = prefs2.getString("lanzarcamara", "default");//custom
        // "lanzarcamara" defaults to "default", the system camera app (request 11). Any other
        // value opens SnapShot (request 10).
        if (tipoCamara.equalsIgnoreCase("default")) {
            try {
                Intent it1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File file= ut.generatePicturePath();   //genera solo el path
               // If no path is generated, the intent carries no EXTRA_OUTPUT and
               // currentPicturePath keeps its previous value.
               if (file!=null) {
                   if (Build.VERSION.SDK_INT>=24){
                       Log.d(tag,"img path " + file.getPath());
                       Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                       it1.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                   }else {
                       Uri fotoUri = Uri.fromFile(file);
                       it1.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri);
                   }
                   currentPicturePath = file.getAbsolutePath();
               }

                startActivityForResult(it1, 11);

            } catch (Exception exc) {
                lw.writeExceptionLog(tag, exc);
            }
        } else {
            Intent intent4 = new Intent(this, SnapShot.class);
            startActivityForResult(intent4, 10);
        }

    }

    /**
     * Records only the target field and camera state, so that setSelectBarcode writes to this id.
     */
    public void launchQRScanner(String id) {
        isCamaraSelected=true;
        idFoto = id;
        Utilidades util=new Utilidades();
    }

    /**
     * accion 0 makes every button just close the dialog. accion 1 makes the first button call
     * takePhoto and, with two buttons, the second call selectPhoto, both with params. Other values
     * leave the buttons without listeners. Only the first two labels are used, and an empty array
     * shows a single OK button.
     */
    public void launchPopup(String title, String text, String[] button, int accion, final String params) {  //se usa para visualizar el popup FOTO, ...
        // Layout for the dialog
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(this);
        final AlertDialog alert = alertDialog.create();
        LayoutInflater i = getLayoutInflater();
        @SuppressLint("InflateParams") View dialoglayout = i.inflate(R.layout.popuptxtencuesta, null);
        alert.setView(dialoglayout);
        alert.setInverseBackgroundForced(true);
        alert.setIcon(R.drawable.icon);
        alert.setTitle(title);
        TextView tv = dialoglayout
                .findViewById(R.id.TextView01);
        tv.setText(text);
        setTypeFaceText(tv);
        if (button.length > 0) {
            if (button.length == 1) {
                Button b = dialoglayout
                        .findViewById(R.id.Button01);
                b.setText(button[0]);
                if (accion == 0) {
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.cancel();
                        }

                    });
                } else if (accion == 1) {
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            takePhoto(params);
                            alert.cancel();
                        }

                    });
                }
                setTypeFaceButton(b);
            } else {
                Button b1 = dialoglayout
                        .findViewById(R.id.Button01);
                Button b2 = dialoglayout
                        .findViewById(R.id.Button02);
                b2.setVisibility(View.VISIBLE);
                // Two-button labels are parsed as HTML, while the single-button label is set as
                // plain text.
                b1.setText(Html.fromHtml(button[0]));
                b2.setText(Html.fromHtml(button[1]));
                if (accion == 0) {
                    b1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.cancel();
                        }

                    });
                    b2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.cancel();
                        }

                    });
                } else if (accion == 1) {
                    b1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Perform action on click
                            Log.i(tag, "launchPopup take id " + params);
                            takePhoto(params);
                            alert.cancel();
                        }

                    });

                    b2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i(tag, "launchPopup select id " + params);
                            selectPhoto(params);
                            alert.cancel();
                        }

                    });
                }
                setTypeFaceButton(b1);
                setTypeFaceButton(b2);
            }
        } else {
            Button b = dialoglayout.findViewById(R.id.Button01);
            b.setText(getText(R.string.btn_ok));
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.cancel();
                }

            });
            setTypeFaceButton(b);
        }
        setTypeFaceAlertTittle(alert);

        alert.show();
    }


    public void initAudio(String id) {
        // Same split as takePhoto, going through setPermissionAudio on API 23 and later.
        if (Build.VERSION.SDK_INT >= 23) {
            setPermissionAudio(id);
        } else {
            initAudioWithPerm(id);
        }
    }


    /**
     * Builds <external storage>/Android/data/<package>/files/audio/<idcAudio>_<id>.3gp; e.g.
     * idcAudio 7 and id "12" give ".../files/audio/7_12.3gp". It creates the folder if missing and
     * configures a 3GP/AAC microphone recorder without preparing it.
     */
    protected void initAudioOnRecord(String id) {//inicializa el grabador
        //para recogida de datos
        outputfile = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/Android/data/"
                + this.getPackageName() + "/files/audio/" + idcAudio + "_"
                + id + ".3gp";
        dir = new File(
                Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/Android/data/"
                        + this.getPackageName() + "/files/audio/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder
                .setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder
                .setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(outputfile);
        lw.writeStringLog(tag, "initAudio " + outputfile);


    }

    public boolean existeAudio(String id) {

        Log.d(tag,"existeAudio " + "/files/audio/" + idcAudio + "_"
                + id + ".3gp");
        // Side effect: outputfile is overwritten with this id's path even when the file does not
        // exist, so later playRecord and checkRecord use it.
        outputfile = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/Android/data/"
                + this.getPackageName() + "/files/audio/"+ idcAudio + "_"
                + id + ".3gp";


        File raiz = new File(outputfile);
        if (raiz.exists()){
            // With a null id only existence is checked; the field value is set only for a non-null
            // id.
            if (id!=null){
                setValue(id, outputfile);
            }
            return true;
        }
        return false;
    }


    public boolean tienePermisoAudio() {//devuelve si se posee de permisos o no
        List<String> listPermissionsNeeded=new ArrayList<>();
        ArrayList<String> permissions= new ArrayList<>();

        // Below API 23 the manifest permission is granted at install, so true is returned without
        // a check.
        if (Build.VERSION.SDK_INT >= 23) {
            if (this.checkSelfPermission(permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED  ) {
                Log.d(tag, "NO tienePermisoAudio");
                return false;
            }
            Log.d(tag, "tienePermisoAudio");
            return true;
        }else{
            Log.d(tag, "tienePermisoAudio");
            return true;
        }
    }

    private boolean validateMicAvailability(){
        Boolean available = true;
        // The buffer size argument is in bytes and reuses the 44100 sample rate value as the size.
        int sampleRate = 44100;
        AudioRecord recorder =
                new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_DEFAULT, sampleRate );
        try{
            // A recorder that is not STOPPED after construction, or that does not reach RECORDING
            // after start, is taken as an unavailable microphone; either case returns false.
            if( recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED ) {
                available = false;

            }

            recorder.startRecording();
            if( recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING ){
                recorder.stop();
                available = false;

            }
            recorder.stop();
        } finally{
            recorder.release();
            recorder = null;
        }

        return available;
    }

    public void recording(String id) {

        lw.writeStringLog(tag, "recording ");
        // initAudioOnRecord always builds a new recorder and output path from idcAudio and id,
        // replacing any recorder left set up by stopRecording.
        initAudioOnRecord(id);
        try {
            if (mediaRecorder != null) {
                isMediaRecording = true;
                try {
                    // A failed prepare is only logged. The start that follows then throws
                    // IllegalStateException, which the outer handler turns into a stopRecording
                    // call.
                    mediaRecorder.prepare();
                } catch (IOException exc) {
                    lw.writeExceptionLog(tag, exc);
                }
                mediaRecorder.start();
            } else {
                initAudio(id);
                isMediaRecording = true;
                try {
                    mediaRecorder.prepare();
                } catch (IOException exc) {
                    lw.writeExceptionLog(tag, exc);
                }
                mediaRecorder.start();
            }
        }catch(IllegalStateException exc){
            // Setting the flag forces stopRecording through its stop path. Its stop call may then
            // throw, and its handler resets and releases the recorder so the microphone is not
            // left held.
            lw.writeExceptionLog(tag, exc);
            isMediaRecording = true;
            stopRecording(id);
        }catch(Exception exc){
            lw.writeExceptionLog(tag, exc);
            isMediaRecording = true;
            stopRecording(id);
        }

    }


    public int stopRecording(String id) { //cuando se desea parar el grabador

        lw.writeStringLog(tag, "stopRecording ");
        int millSecond = 0;
        // isMediaRecording is a Boolean object, so it must have been set before this runs. The
        // method returns 0 when not recording, when there is no recorder, or after a failure.
        if (isMediaRecording) {
            try {
                if (mediaRecorder != null) {
                    // The order is stop, reset, release, then drop the reference. The duration is
                    // read from the file only after stop has finished it.
                    mediaRecorder.stop();
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    mediaRecorder = null;
                    isMediaRecording = false;
                    MediaMetadataRetriever mp = new MediaMetadataRetriever();
                    mp.setDataSource(outputfile);
                    String durationStr = mp
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A missing duration makes parseInt throw a NumberFormatException, which the
                    // RuntimeException handler catches. mediaRecorder is already null by then, so
                    // the method returns 0 and no new recorder is set up.
                    millSecond = Integer.parseInt(durationStr);
                    lw.writeStringLog(tag, "Duracion: " + millSecond);
                    // Runs only on the stop that follows a short take. isSecond is cleared whether
                    // the join succeeds or throws.
                    if (isSecond && outputfile2 != null) {
                        try {
                            AudioUtils Audio5segundos = new AudioUtils(outputfile,
                                    outputfile2, this);
                            isSecond = false;

                        } catch (IOException exc) {
                            lw.writeExceptionLog(tag, exc);
                            isSecond = false;
                        }
                    }

                    // Recordings shorter than 5000 ms (e.g. 3200) set up a second recorder on a
                    // "_2" file named with idc rather than idcAudio, and set isSecond so the next
                    // stop joins both files through AudioUtils. Recordings of 5000 ms or more set
                    // the recorder up again on the same outputfile.
                    if (millSecond < 5000) {
                        Log.d(tag,"millSecond < 5000");
                        outputfile2 = Environment.getExternalStorageDirectory()
                                .getAbsolutePath() + "/Android/data/"
                                + this.getPackageName() + "/files/audio/"
                                + idc + "_" + id + "_2.3gp";
                        // The new recorder is configured here but not prepared or started.
                        mediaRecorder = new MediaRecorder();
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mediaRecorder
                                .setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        mediaRecorder
                                .setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mediaRecorder.setOutputFile(outputfile2);
                        isSecond = true;

                    } else {
                        Log.d(tag,"millSecond > 5000");
                        mediaRecorder = new MediaRecorder();
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mediaRecorder
                                .setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        mediaRecorder
                                .setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mediaRecorder.setOutputFile(outputfile);
                        isSecond = false;
                    }
                    if (id!=null){
                        setValue(id, outputfile);
                    }

                    lw.writeStringLog(tag, "stopRecording " + millSecond);
                    return millSecond;
                } else {
                    lw.writeStringLog(tag, "stopRecording mediaRecorder == null");
                }
            } catch(RuntimeException exc){
                lw.writeExceptionLog(tag, exc);
                if (mediaRecorder != null) {
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
            }
        }
        return 0;

    }

    public void playRecord(final String id) { //se reproduce el audio grabado
        Log.d(tag,"playRecord");
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(outputfile);
            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // WebView calls must run on the UI thread, so the completion callback
                            // posts the script there. id is placed unquoted in the script, so it
                            // must be a valid JavaScript literal such as a number.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    wv.loadUrl("javascript:finishPlay("+id+");");


                                }
                            });
                        }
                    });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            lw.writeExceptionLog(tag, e);
        }

    }

    /**
     * Returns true only if outputfile can be opened, prepared and started. Any failure, including
     * a null path, is logged and gives false.
     */
    public boolean checkRecord() { //permiso del audio

        MediaPlayer mediaPlayerAux = new MediaPlayer();
        try {
            mediaPlayerAux.setDataSource(outputfile);
            mediaPlayerAux.prepare();
            mediaPlayerAux.start();
            mediaPlayerAux.stop();
            return true;
        } catch (Exception e) {
            lw.writeExceptionLog(tag, e);
            return false;
        }

    }

    /**
     * The date goes inside single quotes and id is unquoted, as in showList.
     */
    public void setDateValue(final String id, final String returnDate){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                wv.loadUrl("javascript:setFecha(" + id
                        + ", '" + returnDate + "');");
            }
        });
    }

    public void showList(final String id, String[] elementos) {

        // The first array element is the dialog title and the rest are the items. An empty array
        // throws on elementos[0], and a single element shows a title with no items.
        final List<String> seq = new ArrayList<>();
        //NOTA: El primer valor es el título
        for (int i = 1; i < elementos.length; i++)
            seq.add(elementos[i]);

        final CharSequence[] items = seq.toArray(new CharSequence[seq.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(elementos[0]);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, final int item) {

                dialog.dismiss();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Item text is placed inside single quotes in the script, so a single
                        // quote in the text breaks the call.
                        wv.loadUrl("javascript:getValue(" + id
                                + ", '" + items[item] + "');");

                    }

                });

            }

        });

        AlertDialog fList = builder.create();
        fList.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                ListView lv = ((AlertDialog) dialog).getListView();
                final ListAdapter originalAdapter = lv.getAdapter();
                // Wraps the dialog's own adapter, delegating every call and only restyling the
                // rows in getView.
                lv.setAdapter(new ListAdapter() {

                    @Override
                    public int getCount() {

                        return originalAdapter.getCount();
                    }

                    @Override
                    public Object getItem(int id) {

                        return originalAdapter.getItem(id);
                    }

                    @Override
                    public long getItemId(int id) {

                        return originalAdapter.getItemId(id);
                    }

                    @Override
                    public int getItemViewType(int id) {

                        return originalAdapter.getItemViewType(id);
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        View v = originalAdapter.getView(position, convertView, parent);

                        // The cast relies on the default dialog item view being a TextView.
                        TextView tv = (TextView) v;
                        tv.setTextColor(Color.BLACK);
                        // Rows share the list height evenly with a 40 px floor; e.g. a 600 px list
                        // with 20 items gives 30, raised to 40. getView is not called when the
                        // count is 0, so this division is not reached then.
                        int height = parent.getHeight() / originalAdapter.getCount();
                        if (height < 40)
                            height = 40;
                        v.setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT, height));
                        tv.setTextSize(15);

                        return v;
                    }

                    @Override
                    public int getViewTypeCount() {

                        return originalAdapter.getViewTypeCount();
                    }

                    @Override
                    public boolean hasStableIds() {

                        return originalAdapter.hasStableIds();
                    }

                    @Override
                    public boolean isEmpty() {

                        return originalAdapter.isEmpty();
                    }

                    @Override
                    public void registerDataSetObserver(DataSetObserver id) {

                        originalAdapter.registerDataSetObserver(id);
                    }

                    @Override
                    public void unregisterDataSetObserver(DataSetObserver id) {

                        originalAdapter.unregisterDataSetObserver(id);
                    }

                    @Override
                    public boolean areAllItemsEnabled() {

                        return originalAdapter.areAllItemsEnabled();
                    }

                    @Override
                    public boolean isEnabled(int id) {
                        return originalAdapter.isEnabled(id);
                    }

                });
            }

        });

        fList.show();
    }



    public void selectPhoto(String id) {
        isPhotoSelected = true;
        isCamaraSelected=false;
        idFoto = id;
        SharedPreferences prefs2 = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        // Here the preference defaults to "custom", so the chooser (request 2) is used unless
        // "lanzargaleria" is "default" (request 3).
        String tipoCamara = prefs2.getString("lanzargaleria", "custom");//custom
        if (tipoCamara.equalsIgnoreCase("default")){
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 3);
        }else{
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intent,
                    "Complete la accion usando.."), 2);
        }

    }

    /**
     * idFoto is the field id stored by the last takePhotoWithPerm, selectPhoto or launchQRScanner
     * call, so the result goes to that field.
     */
    public void setSelectPhoto(final String photoPath) {
        setValue(idFoto, photoPath);

    }


    /**
     * Writes to the same idFoto field that launchQRScanner recorded.
     */
    public void setSelectBarcode(final String barFormat) {
        setValue(idFoto, barFormat);

    }


    /**
     * The flag is toggled here only below Ice Cream Sandwich; playVideo toggles it on every call.
     */
    public void selectVideoPlay() {
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            isVideoPlaySelected = !isVideoPlaySelected;
        }
    }

    public void playVideo( String pathVideo) {
        isVideoPlaySelected = !isVideoPlaySelected;
        Intent i = new Intent(this, VideoActivity.class);
        i.putExtra("path", pathVideo);
        // Request code 2000 identifies the return from the video screen.
        startActivityForResult(i, 2000);

    }

    public void selectBackButton() {
        this.onStop();
    }


    public String generarDiv() {
        return html;
    }

    /**
     * Returns true and moves on when no non-"grupo" field on the passed field's page is visible,
     * not counting "cierre" and "salto". The page number is incremented only when CompruebaSalto
     * returns false. Any exception is logged and gives false.
     */
    protected boolean comprobarCamposGrupoOcultos(Campos_Encuesta campoEncuesta){  //se situa en el proximo campo del campo invisible (grupo que no cumpla la cond)
        boolean b = false;
        try {
            for (int i = 0; i < theForm.fields.size(); i++) {
                Campos_Encuesta camposEncuesta = theForm.fields.get(i);
                if (!camposEncuesta.getType().equalsIgnoreCase("grupo") && campoEncuesta.getPage() == camposEncuesta.getPage()) {
                    if (camposEncuesta.isVisible() && !camposEncuesta.getType().equalsIgnoreCase("cierre") && !camposEncuesta.getType().equalsIgnoreCase("salto")) {
                        b = true;
                    }
                }
            }
            if (!b) {
                if (!CompruebaSalto(theForm.getPagina_actual())) {
                    theForm.setPagina_actual(theForm.getPagina_actual() + 1);
                }
                Log.d(tag, "DisplayForm:comprobarCamposGrupoOcultos");
                DisplayForm();
                return true;
            }
        }catch (Exception e){
            lw.writeExceptionLog(tag + "compCamposGrupoOcultos", e);
        }
        return false;

    }

    /**
     * Applies masking to every field on the passed field's page except "cierre", "salto", "grupo"
     * and "dummy". The page advances only when none of them is visible and CheckPagina,
     * CheckPatron and CompruebaMaxMin all return true, evaluated in that order and stopping at the
     * first false.
     */
    protected boolean comprobarCamposOcultos(Campos_Encuesta campoEncuesta){  //se situa en el proximo campo del campo invisible (grupo que no cumpla la cond)
        boolean b = false;

        try {
            for (int i = 0; i < theForm.fields.size(); i++) {
                Campos_Encuesta camposEncuesta = theForm.fields.get(i);
                if (campoEncuesta.getPage() == camposEncuesta.getPage()) {
                    if (!camposEncuesta.getType().equalsIgnoreCase("cierre") && !camposEncuesta.getType().equalsIgnoreCase("salto") && !camposEncuesta.getType().equalsIgnoreCase("grupo") && !camposEncuesta.getType().equalsIgnoreCase("dummy")) {
                        comprobarMasking(camposEncuesta);

                        boolean visible = false;
                        // The responses checked belong to the passed field. If none of them is
                        // visible, including an empty map, the current loop field is hidden.
                        for (Respuesta respuesta : campoEncuesta.getRespuestas().values()) {
                            if(respuesta.isVisible()){
                                visible=true;
                                break;
                            }
                        }
                        if(!visible){
                            camposEncuesta.setVisible(false);
                        }

                            if (camposEncuesta.isVisible()) {
                                b = true;
                            }
                    }
                }
            }
            if (!b && CheckPagina() && CheckPatron() && CompruebaMaxMin()) {
                if (!CompruebaSalto(theForm.getPagina_actual())) {
                    theForm.setPagina_actual(theForm.getPagina_actual() + 1);
                }
                Log.d(tag, "DisplayForm:comprobarCamposOcultos");
                DisplayForm();
                return true;
            }
        }catch (Exception e){
            lw.writeExceptionLog(tag + "compCamposOcultos", e);
        }
        return false;

    }


    /**
     * Like comprobarCamposOcultos, but it does not hide fields by their responses, and the scan
     * ends early past the current page.
     */
    protected boolean comprobarCamposOcultosPre(Campos_Encuesta campoEncuesta){  //se situa en el proximo campo del campo invisible (grupo que no cumpla la cond)
        boolean b = false;

        try {
            for (int i = 0; i < theForm.fields.size(); i++) {
                Campos_Encuesta camposEncuesta = theForm.fields.get(i);
                if (campoEncuesta.getPage() == camposEncuesta.getPage()) {
                    if (!camposEncuesta.getType().equalsIgnoreCase("cierre") && !camposEncuesta.getType().equalsIgnoreCase("salto") && !camposEncuesta.getType().equalsIgnoreCase("grupo") && !camposEncuesta.getType().equalsIgnoreCase("dummy")) {
                        comprobarMasking(camposEncuesta);

                        if (camposEncuesta.isVisible()) {
                            b = true;
                        }
                    }
                }else{
                    // Fields are expected in page order: the scan stops at the first counted field
                    // on a page after the current one.
                    if (theForm.fields.elementAt(i).getPage()>this.theForm.getPagina_actual()){

                        if (!theForm.fields.elementAt(i).getType().equalsIgnoreCase("cierre") && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("grupo") && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("salto") && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("dummy")) {
                            break;

                        }
                    }
                }
            }
            if (!b && CheckPagina() && CheckPatron() && CompruebaMaxMin()) {
                if (!CompruebaSalto(theForm.getPagina_actual())) {
                    theForm.setPagina_actual(theForm.getPagina_actual() + 1);
                }
                Log.d(tag, "DisplayForm:comprobarCamposOcultos");
                DisplayForm();
                return true;
            }
        }catch (Exception e){
            lw.writeExceptionLog(tag + "compCamposOcultos", e);
        }
        return false;

    }


    /**
     * Builds one upload document for the publicacion id idPubpr and the current cuestionario idc,
     * then posts it to uriServidor. Returns true only when the server's first line is not "false".
     * Returns false when the user row is missing, when the stream is null, or when an IOException
     * or RuntimeException occurs during the exchange.
     */
    public boolean SubirDatos(String idPubpr) {
       Log.d("SubirDatos", "Entra");

        StringBuilder respuesta = new StringBuilder();
        List<String> lista = new ArrayList<>();
        respuesta.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>");

        int idEncuesta = 0;
        int idPubr = 0;
        int idUsuario = 0;

        String[] whereArgs = {idPubpr};
        setManejador();
        db = manejadorbd.getReadableDatabase();
        //estructura de tablas publicacion
        Cursor cursor = db.rawQuery("select ider,idpubr,idusu from publicacion where id=?;", whereArgs);

        // If several rows match, the last one wins. With no row, all three ids stay 0 and the user
        // lookup below finds nothing unless a user with id 0 exists.
        if (cursor.moveToFirst()) {
            do {
                idEncuesta = cursor.getInt(0);
                idPubr = cursor.getInt(1);
                idUsuario = cursor.getInt(2);
            } while (cursor.moveToNext());
        }
        cursor.close();
        manejadorbd.cerrarBasedatos(db);

        boolean valido = false;

        whereArgs = new String[]{(String.valueOf(idUsuario))};
        setManejador();
        db = manejadorbd.getReadableDatabase();
        String IdGfk = "";
        int idUr = 0;
        String tipousuario = "";
        cursor = db.rawQuery("select idr,idgfk,tipousuario from usuario where id=?;", whereArgs);
        if (cursor.moveToFirst()) {
            idUr = cursor.getInt(0);
            IdGfk = cursor.getString(1);
            tipousuario = cursor.getString(2);

            // Without a usuario row nothing is built or sent, and the method ends with false.
            valido = true;
        }
        cursor.close();
        manejadorbd.cerrarBasedatos(db);
        if (valido) {
            String version = "Desc";
            try {
                // "Desc" remains the version when the package lookup fails.
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                lw.writeExceptionLog(tag, e);
            }

            Log.d(tag, "Params Subir "+params);
            // A null params would otherwise be concatenated as the text "null".
            if(params==null){
                params="";
            }

            String foto ="";
            whereArgs = new String[]{String.valueOf(idc),String.valueOf(idUsuario)};
            setManejador();
            db = manejadorbd.getReadableDatabase();
            String estadoFotoTicket="";
            cursor = db.rawQuery("select estadoFoto from historico where idc=? and idusuario=?;", whereArgs);
            if (cursor.moveToFirst()) {
                estadoFotoTicket = cursor.getString(0);
            }
            cursor.close();
            manejadorbd.cerrarBasedatos(db);
            // "Falta Ticket" maps to isfoto=0 and "Ticket OK" maps to isfoto=1. Any other
            // non-empty state adds nothing, as does a missing historico row.
            if(estadoFotoTicket!=null && estadoFotoTicket.length()>0){

                if(estadoFotoTicket.equalsIgnoreCase("Falta Ticket")){
                    foto = "isfoto=0;";
                }else if(estadoFotoTicket.equalsIgnoreCase("Ticket OK")) {
                    foto = "isfoto=1;";
                }
            }else{
                foto = "";
            }

            params+=foto;

            // This strips the params=' wrapper and every single quote, then URL-encodes the rest.
            // For example, "params='a=1;'" plus "isfoto=1;" gives "a=1;isfoto=1;", which is sent
            // as "a%3D1%3Bisfoto%3D1%3B". The field itself is overwritten with the quoted, encoded
            // form.
            String params0 = params.replace("params='","");
            params0 = params0.replace("'","");
            String paramsF = "";
            try {
                paramsF = URLEncoder.encode(params0, "utf-8");
                params="params='"+paramsF+"'";
            } catch (UnsupportedEncodingException e) {
                lw.writeExceptionLog(tag, e);
            }

            String estadoCuest = "";
            // DESCARTADO needs lastIsCierre without lastIsCierreCuota, and CUOTAFULL needs both.
            // Every other combination, including lastIsCierreCuota alone, is CFIN. isAdicional
            // below overrides all three.
            if (lastIsCierre && !lastIsCierreCuota) {
                Log.d(tag, "lastIsCierre && !lastIsCierreCuota");
                estadoCuest = "DESCARTADO";
            } else if (lastIsCierre && lastIsCierreCuota) {
                Log.d(tag, "lastIsCierre && lastIsCierreCuota");
                estadoCuest = "CUOTAFULL";
            } else {
                Log.d(tag, "!lastIsCierre && !lastIsCierreCuota");
                estadoCuest = "CFIN";
            }
            //encuestas adicionales
            if (isAdicional) {
                estadoCuest = "ADICIONAL";
            }

            String idUnico = "";
            String marcaIni = "";
            String marcafin = "";
            Utilidades utilidades = new Utilidades();
            // params is inserted as a complete attribute, params='...'. dispositivo joins the
            // device info, the unique id and gpsActivo with '#'.
            respuesta.append("<upload p_id='"+IdGfk+"' ider='"+idEncuesta+"' idpubr='"+idPubr+"' idur='"+idUr+"' version='android"+
                    version+"' tipousuario='"+tipousuario+"' "+params+" dispositivo='"+utilidades.getDeviceInfo()+"#"+utilidades.generarIdUnico(getApplicationContext(),IdGfk)+"#"+gpsActivo+"'>");

            //obtenemos los datos de la base de datos
            setManejador();
            db = manejadorbd.getReadableDatabase();

            //estructura de tablas cuestionario
            String[] whereArg = {Integer.toString(idc)};
            cursor = db.rawQuery("select timestampini, timestampfin, idunico from cuestionario where id=?;", whereArg);

            // With no cuestionario row, both marks stay empty and idUnico stays "", so the idunico
            // attribute is omitted.
            if (cursor.moveToFirst()) {
                marcaIni = cursor.getString(0);
                marcafin = cursor.getString(1);
                idUnico = "idunico='" + cursor.getString(2) + "'";

            }
            cursor.close();
            manejadorbd.cerrarBasedatos(db);



            // One timestamp serves both marcatemporal and every file name in this upload.
            // idEncuesta 5, idPubr 7 and 1000 ms give "5_7_1000.jpg" or "5_7_1000.3gp", whichever
            // question the file belongs to.
            Date marcaTemporal = new Date();
            long marcaTemporalEntera = marcaTemporal.getTime();

            // This connection stays open through the whole answer loop and is closed only after
            // </cuestionario>.
            setManejador();
            db = manejadorbd.getReadableDatabase();

            // GPS attributes are written only when getHayGPS() is 1 and neither coordinate equals
            // -999.0. Otherwise latitud, longitud and precision are left out entirely.
            if (theForm.getHayGPS()==1 && (theForm.getLatitud()!=-999.0 && theForm.getLongitud()!=-999.0)) {
                respuesta.append("<cuestionario estado='"+estadoCuest+"' marcaini='"+marcaIni+"' marcafin='"+marcafin+"' marcatemporal='"+marcaTemporalEntera+"' "+
                        "latitud='"+theForm.getLatitud()+"' longitud='"+theForm.getLongitud()+"' "+
                        "precision='"+ theForm.getPrecision()+"' "+
                        idUnico + " track='"+trackGPS+"'>");
            } else {
                respuesta.append("<cuestionario estado='"+estadoCuest+"' marcaini='"+marcaIni+"' marcafin='"+marcafin+"'  marcatemporal='"+marcaTemporalEntera+"' "
                        + idUnico + " track='"+trackGPS+"'>");
            }

            // lista only ever receives idc, so the loop after a successful upload runs exactly
            // once, for this cuestionario.
            lista.add(Integer.toString(idc));

            //respuestas en las tablas de catalogo y cr
            cursor = db.rawQuery("select idcat,valor,fecha_inicio,fecha_contestada,tcontestacion,ttotal,tpromedio,vecescargada from cr where idc=? order by idcat;", whereArg);
            String rutaTmp = "";
            // el tipo de contenido se conserva entre respuestas hasta que se reinicia
            String contTipo = "";
            if (cursor.moveToFirst()) {
                do {

                    int idcat = cursor.getInt(0);
                    String valor = cursor.getString(1);
                    String fechainicio = cursor.getString(2);
                    String fechacontestada = cursor.getString(3);
                    float tcont = cursor.getFloat(4);
                    float ttotal = cursor.getFloat(5);
                    float tprom = cursor.getFloat(6);
                    int vcarga = cursor.getInt(7);


                    // A negative idcat holds valor as "pubrr#pubpr". A '#' must be present for
                    // att[1] to exist. The emitted pubrr is -idcat (idcat -12 gives pubrr='12'),
                    // not the text before '#'.
                    if (idcat<0) {  //SE TRATA DE UNA ENCUESTA ADICIONAL
                        final String[] att = valor.split("\\#");
                        final String pubrr = att[0];
                        final String pubpr = att[1];


                        // Rebinding whereArg does not affect the outer cursor, which already holds
                        // its own arguments.
                        whereArg = new String[]{pubpr, pubrr};
                        Cursor c = db.rawQuery("select pubfr,pubbr,orden,ddtipoe,plantillapreg from catalogos where pubpr=? and pubrr=?;", whereArg);

                        if (c.moveToFirst()) {
                            do {
                                int pubfr = c.getInt(0);
                                int pubbr = c.getInt(1);
                                // pubpr must be an integer string. This parse runs outside the
                                // upload try block, so a NumberFormatException leaves the method
                                // instead of returning false.
                                int pubprint = Integer.parseInt(pubpr);
                                int orden = c.getInt(2);
                                int ddtipoe = c.getInt(3);
                                String plantillapreg = c.getString(4);

                                String[] wContenido = new String[]{Integer.toString(ddtipoe)};
                                List<String> contenidoTipo = manejadorbd.listaResultados(db, wContenido, "select cod from ddtipoe where id=?;");
                                if (contenidoTipo.size() > 0) {
                                    contTipo = contenidoTipo.get(0);
                                }

                                //excepcion para campo de tipo audio
                                if (ddtipoe!=10 && valor!=null || (ddtipoe==10 && plantillapreg.equalsIgnoreCase("2")) || (ddtipoe==10 && plantillapreg.equalsIgnoreCase("4"))) {
                                    if (valor.contains("|")) {
                                        if (contTipo.equalsIgnoreCase("matriz")) {
                                            try {
                                                valor = URLEncoder.encode(valor, "utf-8");
                                            } catch (UnsupportedEncodingException e) {
                                                lw.writeExceptionLog(tag, e);
                                            }
                                            respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubprint+"' pubrr='"+(-idcat)+"' orden='"+
                                                    orden+"' valor='"+valor+"' upload='' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"'/>");
                                        } else {
                                            // Only the second '|' field is sent. "3|Madrid;"
                                            // becomes "Madrid", because a single ';' is dropped
                                            // only when it is the last character. "3|a;b;" keeps
                                            // its semicolons. "3|" splits to one element and sends
                                            // an empty valor.
                                            final String[] v = valor.split("\\|");
                                            if (v.length > 1){
                                                if (v[1].contains(";") && (v[1].indexOf(";") == (v[1].length() - 1)))
                                                    v[1] = v[1].replace(";", "");
                                                try {
                                                    v[1] = URLEncoder.encode(v[1], "utf-8");
                                                } catch (UnsupportedEncodingException e) {
                                                    lw.writeExceptionLog(tag, e);
                                                }
                                                respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubprint+"' pubrr='"+(-idcat)+"' orden='"+
                                                        orden+"' valor='"+v[1]+"' upload='' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"'/>");
                                            } else {
                                                respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubprint+"' pubrr='"+(-idcat)+"' orden='"+
                                                        orden+"' valor='"+""+"' upload='' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"'/>");
                                            }
                                        }
                                    } else {
                                        //si el campo es de tipo choice, checkbox, groupbutton o autocomplete, el contenido se mandará vacío
                                        if (contTipo.equalsIgnoreCase("choice") || contTipo.equalsIgnoreCase("checkbox") || contTipo.equalsIgnoreCase("groupbutton") || contTipo.equalsIgnoreCase("autocomplete")) {
                                            valor = "";
                                        }
                                        //obtenemos valor si es de tipo busqueda
                                        else if (contTipo.equalsIgnoreCase("busqueda")) {
                                            // A busqueda value needs a ';'. The part after the
                                            // first one is sent: "12;Sevilla" gives "Sevilla".
                                            // Without a ';', index 1 throws.
                                            valor = valor.split("\\;")[1];
                                        }
                                        // For template 4, only values containing "/files/audio/"
                                        // are sent as file content. The "file:/" prefix is removed
                                        // to form the path. ruta keeps the original text and valor
                                        // carries the generated .3gp name.
                                        if (ddtipoe==10 && plantillapreg.equalsIgnoreCase("4")) {
                                            if (valor.contains("/files/audio/")) {
                                                rutaTmp = valor.replace("file:/", "");
                                                File file = new File(rutaTmp);
                                                String fileName = idEncuesta +"_"+ idPubr +"_"+ marcaTemporalEntera + ".3gp";
                                                respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubprint+"' pubrr='"+(-idcat)+"' orden='"+
                                                        orden+"' valor='"+fileName+"' upload='"+utilidades.getStringFile(file)+"' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"' ruta='"+valor+"'/>");
                                                // valor is shared across the rows of c, so every
                                                // further catalog row for this same cr answer starts
                                                // from the stripped path, not the original text. The
                                                // same holds for the URL-encoded valor set in the
                                                // other branches.
                                                valor = rutaTmp;
                                            } else {
                                                try {
                                                    valor = URLEncoder.encode(valor, "utf-8");
                                                } catch (UnsupportedEncodingException e) {
                                                    lw.writeExceptionLog(tag, e);
                                                }
                                                respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubprint+"' pubrr='"+(-idcat)+"' orden='"+
                                                        orden+"' valor='"+valor+"' upload='' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"'/>");
                                            }
                                        } else {
                                            try {
                                                valor = URLEncoder.encode(valor, "utf-8");
                                            } catch (UnsupportedEncodingException e) {
                                                lw.writeExceptionLog(tag, e);
                                            }
                                            respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubprint+"' pubrr='"+(-idcat)+"' orden='"+
                                                    orden+"' valor='"+valor+"' upload='' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"'/>");
                                        }
                                    }
                                    // contTipo is reset only for rows that passed the condition
                                    // above. Skipped type 10 rows leave it set for the next row.
                                    contTipo="";
                                }
                            } while (c.moveToNext());
                        }
                        c.close();
                    } else {	//PREGUNTAS PARA LA ENCUESTA ORIGINAL

                        // Catalog rows with pubrr=-1 are excluded here. They only describe the
                        // question and are read separately for its type.
                        whereArg = new String[]{ Integer.toString(idcat)};

                        Cursor c = db.rawQuery("select pubfr,pubbr,pubpr,pubrr,orden,ddtipoe,plantillapreg from catalogos where id=? and pubrr<>-1;", whereArg);

                        if (c.moveToFirst()) {
                            do {
                                int pubfr = c.getInt(0);
                                int pubbr = c.getInt(1);
                                int pubpr = c.getInt(2);
                                int pubrr = c.getInt(3);
                                int orden = c.getInt(4);
                                int ddtipoe = c.getInt(5);
                                String plantillapreg = c.getString(6);



                                String[] wRelacion = new String[]{Integer.toString(pubpr)};
                                // The question type does not come from the answer row's own
                                // ddtipoe. It comes from the row with the same pubpr and pubrr=-1,
                                // whose ddtipoe is then mapped to a cod. If either lookup finds
                                // nothing, contTipo keeps whatever it held before.
                                List<String>lista_relacion=manejadorbd.listaResultados(db,wRelacion,"select ddtipoe from catalogos where pubpr=? and pubrr=-1;");
                                if(lista_relacion.size()>0){
                                    wRelacion=new String[]{lista_relacion.get(0)};

                                    List<String>lista_contenido=manejadorbd.listaResultados(db,wRelacion,"select cod from ddtipoe where id=?;");
                                    if(lista_contenido.size()>0){
                                        contTipo=lista_contenido.get(0);
                                    }

                                }


                                // Photo questions are type 10 with a template other than "2" or
                                // "4". A null valor falls to the else branch and is sent as an
                                // empty answer there.
                                if(ddtipoe == 10 && valor!=null && (!plantillapreg.equalsIgnoreCase("2") && !plantillapreg.equalsIgnoreCase("4"))){
                                    if (valor.length() > 0) {
                                        rutaTmp = valor.replace("file:/", "");
                                        File file = new File(rutaTmp);
                                        long size = file.length();//tamaño del archivo en bytes
                                        long mod = file.lastModified();//el tiempo del archivo sin convertir en milisegundos
                                        String fileName = idEncuesta + "_"+ idPubr + "_" + marcaTemporalEntera + ".jpg";

                                        String encodedImage = "";
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        //reducción de tamaño de imagen según el tamaño del archivo
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // inSampleSize is only set for a scale above 1. Otherwise
                                        // the image decodes at full size before being re-encoded
                                        // as JPEG at quality 80.
                                        int scale = obtenerEscala(size);

                                        if (scale > 1) {
                                            options.inSampleSize = scale;
                                        }
                                        Bitmap myBitmap;
                                        try {
                                            // A decode exception aborts the whole upload with
                                            // false before anything is sent.
                                            myBitmap = BitmapFactory.decodeFile(rutaTmp, options);
                                        } catch (Exception e) {
                                            lw.writeExceptionLog(tag, e);
                                            return false;
                                        }
                                        // decodeFile returns null when the file is missing or
                                        // cannot be decoded. In that case an empty answer is sent
                                        // and rutaTmp is cleared, so the following catalog rows
                                        // see an empty valor.
                                        if (myBitmap != null) {
                                           if(scale>1){
                                               myBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                           }else {
                                               myBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                           }
                                            myBitmap.recycle();

                                            byte[] bytes = stream.toByteArray();
                                            try {
                                                stream.close();
                                            }catch(IOException ioe){
                                                lw.writeExceptionLog(tag, ioe);
                                            }
                                            // Base64.DEFAULT wraps its output with line breaks,
                                            // and that text goes into the upload attribute as is.
                                            encodedImage = Base64.encodeToString(bytes, Base64.DEFAULT);
                                            Camara camara = new Camara(this);
                                            ExifInterface exif = camara.getExif(rutaTmp);


                                            String fecha_foto ="";
                                            // The file's modification time is formatted in the
                                            // EXIF date layout, so fecha_foto and fecha_foto_modif
                                            // can be compared field by field.
                                            String fecha_foto_modif= new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(mod);
                                            // The ORIGINAL and DIGITIZED tag constants exist in
                                            // the platform ExifInterface only from API 24. The
                                            // order is original, then digitized, then the plain
                                            // DATETIME tag. Below 24 only DATETIME is read.
                                            if(Build.VERSION.SDK_INT>=24) {
                                                fecha_foto = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                                                if (fecha_foto == null || fecha_foto.length() == 0) {
                                                    fecha_foto = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                                                }
                                                if (fecha_foto == null || fecha_foto.length() == 0) {
                                                    fecha_foto = exif.getAttribute(ExifInterface.TAG_DATETIME);
                                                }
                                            }else{
                                                fecha_foto = exif.getAttribute(ExifInterface.TAG_DATETIME);
                                            }
                                            String latitud="";
                                            String longitud="";
                                            float coordenadas[] = new float[2];
                                            // getLatLong returns false when the photo has no GPS
                                            // tags. latitud and longitud then stay as empty
                                            // strings.
                                            if (exif.getLatLong(coordenadas)) {
                                                latitud = Float.toString(coordenadas[0]);
                                                longitud = Float.toString(coordenadas[1]);
                                            }
                                            //se incluye la fecha de modificacion del archivo
                                            respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+
                                                    orden+"' valor=\""+fileName+"\" upload='"+encodedImage+"' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"' fecha_foto='"+fecha_foto+"' fecha_foto_modif='"+fecha_foto_modif+"' ruta='"+valor+"' latitud='"+latitud+"' longitud='"+longitud+"'/>");
                                            // This only hints at collection after the large Base64
                                            // string has been appended.
                                            System.gc();
                                        } else {
                                            respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+
                                                    orden+"' valor=\"\" upload=''  fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"'/>");
                                            System.gc();
                                            rutaTmp = "";
                                        }
                                    }else{
                                        respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+
                                                orden+"' valor='' upload='' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"'/>");
                                        rutaTmp = "";

                                    }
                                    // la siguiente fila del catalogo parte de la ruta sin prefijo
                                    valor = rutaTmp;
                                } else {
                                    if (valor!=null) {
                                        // Template 2 stores an inline data URI. Only the exact
                                        // "data:image/png;base64," prefix is removed, and the rest
                                        // is sent as upload under a .jpg name.
                                        if(ddtipoe == 10 && plantillapreg.equalsIgnoreCase("2")) {
                                            String fileName = idEncuesta+"_"+idPubr+"_"+ marcaTemporalEntera + ".jpg";
                                            String with="data:image/png;base64,";
                                            respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+
                                                    orden+"' valor='"+fileName+"' upload='"+valor.replace(with,"")+"' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"'/>");
                                        } else {
                                            if (valor.contains("|")) {
                                                if (contTipo.equalsIgnoreCase("matriz")) {
                                                    try {
                                                        valor = URLEncoder.encode(valor, "utf-8");
                                                    } catch (UnsupportedEncodingException e) {
                                                        lw.writeExceptionLog(tag, e);
                                                    }
                                                    respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+
                                                            orden+"' valor='"+valor+"' upload='' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"'/>");
                                                } else {
                                                    final String[] val = valor.split("\\|");
                                                    if(val.length > 1){
                                                        if (val[1].contains(";") && (val[1].indexOf(";") == (val[1].length() - 1)))
                                                            val[1] = val[1].replace(";", "");
                                                        try {
                                                            val[1] = URLEncoder.encode(val[1], "utf-8");
                                                        } catch (UnsupportedEncodingException e) {
                                                            lw.writeExceptionLog(tag, e);
                                                        }
                                                        respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+
                                                                orden+"' valor='"+val[1]+"' upload='' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"'/>");
                                                    }else{
                                                        respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+
                                                                orden+"' valor='"+ ""+"' upload='' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"'/>");
                                                    }
                                                }
                                            } else {
                                                //si el campo es de tipo choice, checkbox, groupbutton o autocomplete, el contenido se mandará vacío
                                                if (contTipo.equalsIgnoreCase("choice") || contTipo.equalsIgnoreCase("checkbox") || contTipo.equalsIgnoreCase("groupbutton") || contTipo.equalsIgnoreCase("autocomplete")) {
                                                    valor = "";
                                                }
                                                //obtenemos valor si es de tipo busqueda
                                                else if (contTipo.equalsIgnoreCase("busqueda")) {
                                                    valor = valor.split("\\;")[1];
                                                }
                                                if(ddtipoe==10 && plantillapreg.equalsIgnoreCase("4")){
                                                    if(valor.contains("/files/audio/")) {
                                                        rutaTmp = valor.replace("file:/", "");
                                                        File file = new File(rutaTmp);
                                                        String fileName = idEncuesta + "_" + idPubr + "_" + marcaTemporalEntera + ".3gp";
                                                        respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+
                                                                orden+"' valor='"+fileName+"' upload='"+utilidades.getStringFile(file)+"' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"' ruta='"+valor+"'/>");
                                                        valor=rutaTmp;
                                                    }else{
                                                        try {
                                                            valor = URLEncoder.encode(valor, "utf-8");
                                                        } catch (UnsupportedEncodingException e) {
                                                            lw.writeExceptionLog(tag, e);
                                                        }
                                                        respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+
                                                                orden+"' valor='"+valor+"' upload='' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"'/>");
                                                    }
                                                }else {
                                                    try {
                                                        valor = URLEncoder.encode(valor, "utf-8");
                                                    } catch (UnsupportedEncodingException e) {
                                                        lw.writeExceptionLog(tag, e);
                                                    }
                                                    respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+
                                                            orden+"' valor='"+valor+"' upload='' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"'/>");
                                                }
                                            }
                                        }
                                    } else {
                                        respuesta.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+
                                                orden+"' valor='' upload='' fecha_inicio='"+fechainicio+"' fecha_contestada='"+fechacontestada+"' tcontestacion='"+tcont+"' ttotal='"+ttotal+"' tpromedio='"+tprom+"' vecescargada='"+vcarga+"'/>");
                                        // Clearing valor means the following catalog rows for this
                                        // answer are also sent empty.
                                        valor = "";
                                    }
                                    // contTipo is cleared after every non-photo row. Photo rows
                                    // (the branch above) leave it as it was, so it carries into
                                    // the next row.
                                    contTipo="";
                                }

                            } while (c.moveToNext());
                        }
                        c.close();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            respuesta.append("</cuestionario>");

            manejadorbd.cerrarBasedatos(db);



            respuesta.append("</upload>");
            Pasarela p = new Pasarela(getApplicationContext());
            BufferedReader input = null;
            String res="";
            try {

                InputStream is = p.upload(respuesta, uriServidor);

                if (is != null) {
                    input = new BufferedReader(new InputStreamReader(is));
                    // Only the first response line is read. An empty stream yields null, and the
                    // equalsIgnoreCase call then throws a NullPointerException. The
                    // RuntimeException handler below catches it, so the method returns false.
                    try {
                        res = input.readLine();
                    } finally {
                        input.close();
                        p.desconectar();
                    }

                    Log.d(tag, "subirdatos:res:" + res);
                    lw.writeStringLog(tag, "subirdatos:res: " + res);

                    // Any first line other than "false" (case-insensitive) counts as accepted. It
                    // is split on '|': field 0 becomes cidr and field 1, when present, goes to
                    // updateHistorico. "A|B" sets cidr to "A" and passes "B".
                    if (!res.equalsIgnoreCase("false")) {
                        Iterator<String> it = lista.iterator();

                        while (it.hasNext()) {
                            String cuestionario[] = res.split("\\|");
                            Integer idC = Integer.valueOf(it.next());

                            setManejador();
                            db = manejadorbd.getReadableDatabase();
                            Integer idCatalogo = manejadorbd.DevuelveusuarioCuestionario(db, idC);
                            manejadorbd.cerrarBasedatos(db);


                            setManejador();
                            db = manejadorbd.getWritableDatabase();

                            if (cuestionario.length > 0) {
                                cidr = cuestionario[0];
                            }
                            if (cuestionario.length > 1) {
                                manejadorbd.updateHistorico(db, idC.intValue(), idCatalogo.intValue(), cuestionario[1]);
                            }
                            manejadorbd.cerrarBasedatos(db);
                            // Runs after the historico update for the same idC.
                            setOperacionesAdicionalesCuestionario(idC);
                        }
                        return true;
                    }else{
                        return false;
                    }
                } else {
                    return false; //no se subio
                }
            } catch (IOException e) {
                lw.writeExceptionLog(tag, e);
                // db is whichever connection was opened last. Closing it here also covers a
                // failure inside the post-upload loop.
                manejadorbd.cerrarBasedatos(db);
                return false;
            }catch (RuntimeException ex){
                lw.writeExceptionLog(tag, ex);
                manejadorbd.cerrarBasedatos(db);
                return false;
            }
        }
        return false;
    }

    /**
     * Lengths up to 750000 give 1. Above that the quotient is used plus one, so 1600000 gives
     * 2+1=3; a quotient above 12 is cut to 12, so 20000000 gives 12.
     */
    protected int obtenerEscala(long length){
        //Factor de escala
        Log.d(tag, "Length " + length);
        int scaleFactor = 1;
        if(length > 750000){
            scaleFactor = (int)(length/750000);
            if(scaleFactor > 12)
                scaleFactor = 12;
            else
                scaleFactor = scaleFactor + 1;
        }

        return scaleFactor;
    }

    /**
     * Returns null when the uri, the resolver or the query cursor is null. getColumnIndexOrThrow
     * throws if the DATA column is absent.
     */
    public String getRealPathFromURI(Uri contentUri) {
        if (contentUri != null) {
            String[] proj = {MediaStore.MediaColumns.DATA};
            ContentResolver cr = this.getContentResolver();
            if (cr != null) {
                Cursor cursor = cr.query(contentUri, proj, null, null, null);

                if (cursor == null)
                    return null;
                else {
                    cursor.moveToFirst();
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    String tmp = cursor.getString(column_index);
                    cursor.close();

                    return tmp;
                }
            } else {
                return null;
            }

        }else{
            return null;
        }

    }

    //Solo podran enviar lo que esten completos si el tratamiento de envio lo permite.
    protected void CrearBotonSubmit(){

        // Sending blocked or form not pending hides both submit (item 3) and save (item 0);
        // otherwise submit shows only on the last page.
        if(estadoEnvio==1 || estadoCompleto!=0){
            m.getItem(3).setVisible(false);
            m.getItem(0).setVisible(false);
        }else{
            if(theForm.getPagina_actual() == theForm.getPages())
                m.getItem(3).setVisible(true);
            else
                m.getItem(3).setVisible(false);
        }

        // Runs last because it can only hide save, never show it again.
        setOcultarBotonSave();
    }

    protected void setOcultarBotonSave(){
        //Control boton save
        boolean visible = true;
        if(params.contains("botonsave")){
            // Expects params like params='a=1;botonsave=0'. Entries without '=' are skipped; a
            // non-numeric botonsave value makes parseInt throw.
            String clean = params.replace("params='","").replace("'","");
            String[] plist = clean.split("\\;");
            for(String p : plist){
                String[] parameter = p.split("\\=");
                if(parameter.length>1)
                    if(parameter[0].equalsIgnoreCase("botonsave"))
                        if(Integer.parseInt(parameter[1]) == 0)
                            visible = false;
            }
        }

        if(!visible)
            m.getItem(0).setVisible(false);
    }

    public boolean isNetworkAvailable() {
        Context context = getApplicationContext();
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        if(netInfo != null) {
            for(int i =0; i<netInfo.length;i++){
                // One connected network of any type is enough.
                if(netInfo[i].getState() == State.CONNECTED)
                    return true;
            }
        }
        return false;

    }

    protected boolean persistirConSiguiente(){

        int submit = 0;


        // Only the last page can be submitted; any other page is saved with submit 0.
        if(theForm.getPagina_actual() == theForm.getPages()) {
            Iterator<Campos_Encuesta> fi = theForm.getFields().iterator();
            while (fi.hasNext()) {
                Campos_Encuesta f = fi.next();
                //En caso de llegar a la última página marcaremos que realizamos el cuestionario completo
                if(f.getPage() == theForm.getPagina_actual()){

                    // Checks rerun for every field on the page, so submit is 1 only when they pass
                    // on the last such field.
                    if(comprobarReglaPosteriori()
                            && CheckPagina()
                            && CheckPatron()
                            && CompruebaMaxMin()){
                        submit = 1;
                    }else{
                        submit = 0;
                    }


                }
            }
        }

        lw.writeStringLog(tag,"persistirConSiguiente Camino " + camino.toString());
        // Submit stays disabled while saving and is enabled again even when saving throws; a
        // thrown error is logged and returns false.
        m.getItem(3).setEnabled(false);
        boolean persistido = false;
        try{
            persistido = PersistirCuestionario(submit,null);
        }catch (Exception e){
            lw.writeExceptionLog(tag + " Falla " , e);
        }
        m.getItem(3).setEnabled(true);
        return persistido;
    }

	//
	//		PERSISTIR RESULTADOS
	//
	protected boolean PersistirCuestionario(int completo, String datoHistorico) {
		// pasa a true tras recorrer todos los campos; es lo que se devuelve si la bd falla despues
		boolean persistido = false;
		// Saves one questionnaire in two forms in a single pass: rows in bd (cuestionario,
		// answers, historico) and an XML upload document kept as a backup copy. The XML is built
		// while the rows are written. It returns true only after both are done.
		try
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>");

			String marcaini = theForm.getTimestampini();

			// When this questionnaire replaces an earlier one, the earlier timestampini is kept,
			// so the replacement keeps its original start time. The read-only handle is closed
			// before the writable one is opened.
			if (contestada != 0) {
				//si ya estaba contestada, usamos la marca temporal inicial de la anterior
				setManejador();
				db = manejadorbd.getReadableDatabase();
				String idContestada = Integer.toString(contestada);
				String sql = "select timestampini from cuestionario where id=?;";
				final String[] args = new String[] {idContestada};
				final Cursor dbc = db.rawQuery(sql, args);
				if (dbc.moveToFirst()) {
					marcaini = dbc.getString(0);
				}
				dbc.close();

				manejadorbd.cerrarBasedatos(db);
			}

			setManejador();
			db = manejadorbd.getWritableDatabase();

			String estado = "CFIN";

			// completo passed in is kept only for a normal end (estado CFIN). A break sets it to 2
			// and a quota close sets it to 4.
			if (lastIsCierre && !lastIsCierreCuota){ //cuestionario cerrado por una ruptura
				estado = "DESCARTADO";
				completo = 2;
				Log.d(tag, "lastIsCierre && !lastIsCierreCuota");
			}
			else if (lastIsCierre && lastIsCierreCuota){ //cerradas por cuotas
				estado = "CUOTAFULL";
				completo = 4;
				Log.d(tag, "lastIsCierre && lastIsCierreCuota");
			}
			else{//ni cierre ni cuotas, cuestionario correcto
				Log.d(tag, "!lastIsCierre && !lastIsCierreCuota");
			}

			// Checked after the closing cases, so an additional questionnaire is always ADICIONAL
			// with completo 3, even if it was also closed.
			if (isAdicional){
				estado = "ADICIONAL";
				completo = 3;
			}

			//id unico para relacionar este cuestionario y sus coordenadas
			final Utilidades util= new Utilidades();
			// marcaini followed by randomAlphaNumeric(10). The same value goes into the row and
			// the XML, which relates this questionnaire to its coordinates.
			final String idUnico=marcaini+util.randomAlphaNumeric(10);

			int idp=0;
			final String[] searchparams = new String[] {Integer.toString(theForm.getIder()),Integer.toString(theForm.getIdpuber()),idusu};
			// Takes the id from the first active publicacion matching ider, idpubr and idusu. This
			// id is the first key of every catalog lookup below.
			idp= Integer.valueOf(manejadorbd.listaResultados(db, searchparams, "select id from publicacion where ider=? and idpubr=? and idusu=? and activa=1;").get(0));

			final ContentValues values = new ContentValues();
			values.put("idpub",idp);
			values.put("idestado",1);
			long marcaTemporal = new Date().getTime();
			values.put("timestamp", Long.toString(marcaTemporal));
			values.put("idusuario", Integer.valueOf(idusu));
			values.put("timestampini", marcaini);
			values.put("timestampfin", Long.toString(marcaTemporal));
			values.put("idunico", idUnico);

			if (theForm.getHayGPS() == 1) {
				final SharedPreferences prefs = getSharedPreferences("configuracion",
						Context.MODE_PRIVATE);
				String latitud = prefs.getString("latitud", "-999");
				String longitud = prefs.getString("longitud", "-999");

				lw.writeStringLog(tag + "Persistir" ,
						"Shared " + latitud + "," + longitud
								+ " theForm " + theForm.getLatitud() + "," + theForm.getLongitud());

				// -999 marks a missing coordinate. Coordinates are saved to prefs and to the row
				// only when both are known. The prefs values read above are only logged.
				if (theForm.getLatitud() != -999 && theForm.getLongitud() != -999)
				{
					// guardo en las preferencias las ultimas coordenadas
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("latitud", Double.toString(theForm.getLatitud()));
					editor.putString("longitud", Double.toString(theForm.getLongitud()));
					editor.commit();

					values.put("latitud", theForm.getLatitud());
					values.put("longitud", theForm.getLongitud());
					String datosgps = theForm.getPrecision() + "#" + gpsActivo;
					values.put("precision", datosgps);
				}
			}

			// Turned into "" so the length check works and the XML gets track='' instead of
			// track='null'.
			if(trackGPS == null) {
				trackGPS="";
			}

			if(trackGPS.length()>0) {
				values.put("track",trackGPS);
			}

			// params must not be null here. An empty value sends no params attribute and leaves ""
			// in the upload tag.
			if(params.length()>0){
				// Drops the first 8 characters and the last one. Example: a 12-character value
				// keeps characters 8 to 10. Single quotes are then escaped because the result is
				// placed inside params='…' in the upload tag.
				params=params.substring(8, (params.length()-1));
				params = params.replaceAll( "'", "&#39;" ); // escapamos las comillas simples para no romper el xml
				params = "params='"+ params +"'";
				values.put("params",params);
			}

			if(cuotas_cumplidas!=null && cuotas_cumplidas.length()>0){
				values.put("cuota", cuotas_cumplidas);
			}

			if(premuestreo!=null && premuestreo.length()>0){
				values.put("premuestreo",premuestreo);
			}

			// idc == -1 means no row exists yet, so the first save inserts and later saves update
			// the same row. idcAudio takes the id of the first insert only.
			if(idc == -1)
			{
				Log.d(tag,"NEXT idc == -1");
				idc = (int) db.insert("cuestionario", null, values);

				if (idcAudio == -1) {
					idcAudio= idc;
				}
			}
			else
			{
				db.update("cuestionario", values, "id = " + idc , null);
			}

			// SQLiteDatabase.insert returns -1 when the row could not be written. No answers are
			// saved without a cuestionario id.
			if(idc == -1){
				return false;
			}

			Log.d(tag, "PersistirCuestionario:Camino " + camino.toString());

			//version del cliente
			String version="Desc";
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pInfo.versionName;
			} catch (final PackageManager.NameNotFoundException e) {
				lw.writeExceptionLog(tag, e);
			}

			int idr=0;
			String usuario="";
			String tipousuario="";

			final String[] searchParamsUsuario= new String[] {String.valueOf(idusu)};
			final Cursor user = db.rawQuery("select idr,idgfk,tipousuario from usuario where id=?;", searchParamsUsuario);
			if (user.moveToFirst()) {
				idr = user.getInt(0);
				usuario= user.getString(1);
				tipousuario= user.getString(2);
			}
			user.close();

			sb.append("<upload p_id='"+usuario+"' ider='"+theForm.getIder()+"' idpubr='"+theForm.getIdpuber()+"' idur='"+idr+"' "+
					"version='android"+version+"' tipousuario='"+tipousuario+"' "+
					params+" dispositivo='"+util.getDeviceInfo()+"#"+util.generarIdUnico(getApplicationContext(),usuario)+"#"+gpsActivo+"'>");

			String stridunico="idunico='"+idUnico+"'";

			// Same condition as for the row values, so the XML carries latitud, longitud and
			// precision exactly when the row does.
			if (theForm.getHayGPS() == 1 && theForm.getLatitud()!=-999 && theForm.getLongitud()!=-999) {
				sb.append("<cuestionario estado='" + estado + "' marcaini='" + marcaini
						+ "' marcafin='" + Long.toString(marcaTemporal) + "' marcatemporal='"
						+ marcaTemporal + "' latitud='"
						+ theForm.getLatitud() + "' longitud='"
						+ theForm.getLongitud() + "' precision='"
						+ theForm.getPrecision() + "' completo='" + completo + "' " + stridunico + " track='"+trackGPS+"'>");
			} else {
				sb.append("<cuestionario estado='" + estado + "' marcaini='" + marcaini
						+ "' marcafin='" + Long.toString(marcaTemporal) + "' marcatemporal='"
						+ marcaTemporal + "'" + " completo='" + completo + "' " + stridunico + " track='"+trackGPS+"'>" );
			}

			// The last argument is the chosen option code, matched against pubrr. Each selected
			// option therefore gets its own catalog id.
			final String sqlCatalogo = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
			String ticket=null;

			for (int a = 0; a < theForm.fields.size(); a++) {

				Campos_Encuesta cp = theForm.fields.elementAt(a);
				// && binds tighter than ||, so a "dummy" field is always written, even when its
				// page is not in camino or its data is null. Every other type needs both a visited
				// page and non-null data.
				if (camino.contains(theForm.fields.elementAt(a).getPage())
						&& theForm.fields.elementAt(a).getData() != null
						|| theForm.fields.elementAt(a).getType().equalsIgnoreCase("dummy")){

					if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("datepicker") || theForm.fields.elementAt(a).getType().equalsIgnoreCase("ratingbar") || theForm.fields.elementAt(a).getType().equalsIgnoreCase("timepicker") || theForm.fields.elementAt(a).getType().equalsIgnoreCase("gps"))
					{
						int idCatalogo=0;
						idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), theForm.fields.elementAt(a).getPubpr(), Integer.valueOf(theForm.fields.elementAt(a).getPubrr()));
						manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(), cp.getFechaContestada(), cp.getTcontestacion(), cp.getTtotal(), cp.getTpromedio(), cp.getVecescargada());
						sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
								"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
								"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
								"' pubrr='"+theForm.fields.elementAt(a).getPubrr()+
								"' orden='"+theForm.fields.elementAt(a).getOrden()+
								"' valor='"+theForm.fields.elementAt(a).getFormattedResult()+
								"' upload=''" +
								"" +
								"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
								"/>");
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("text") || theForm.fields.elementAt(a).getType().equalsIgnoreCase("numeric"))
					{
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){
							int idCatalogo=0;
							idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), theForm.fields.elementAt(a).getPubpr(), Integer.valueOf(theForm.fields.elementAt(a).getPubrr()));
							manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(),cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
							sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
									"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
									"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
									"' pubrr='"+theForm.fields.elementAt(a).getPubrr()+
									"' orden='"+theForm.fields.elementAt(a).getOrden()+
									"' valor='"+escaparAtributo(theForm.fields.elementAt(a).getFormattedResult())+
									"' upload=''" +
									"" +
									"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
									"/>");
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("choice") && theForm.fields.elementAt(a).getFormattedResult().length()>0) //select solo, para multiples es checkbox
					{
						// "-1" means nothing chosen, and the field is skipped.
						if (!theForm.fields.elementAt(a).getFormattedResult().equalsIgnoreCase("-1"))
						{
							// The result is either "code" or "code|text". The code becomes pubrr
							// and the text goes escaped into valor. Example: "3|otro" gives
							// pubrr='3' valor='otro'.
							if (!theForm.fields.elementAt(a).getFormattedResult().contains("|"))
							{
								final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),theForm.fields.elementAt(a).getFormattedResult()};
								int idCatalogo = Integer.valueOf(manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
								manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
								sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
										"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
										"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
										"' pubrr='"+theForm.fields.elementAt(a).getFormattedResult()+
										"' orden='"+theForm.fields.elementAt(a).getOrden()+
										"' valor=''"+
										" upload=''" +
										"" +
										"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
										"/>");
							}
							else
							{
								// String.split drops trailing empty parts, so "3|" gives one
								// element and valor stays empty.
								String[] reps = theForm.fields.elementAt(a).getFormattedResult().split("\\|");
								final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),reps[0]};
								int idCatalogo = Integer.valueOf(manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
								manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
								String resp = "";
								if (reps.length > 1)
								{
									resp = escaparAtributo(reps[1]);
								}
								sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
										"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
										"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
										"' pubrr='"+reps[0]+
										"' orden='"+theForm.fields.elementAt(a).getOrden()+
										"' valor='"+resp+
										"' upload=''" +
										"" +
										"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
										"/>");
							}
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("groupbutton") && theForm.fields.elementAt(a).getFormattedResult().length()>0)
					{
						// Same "code" or "code|text" format as choice, but there is no "-1" check
						// here.
						if (!theForm.fields.elementAt(a).getFormattedResult().contains("|"))
						{
							final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),theForm.fields.elementAt(a).getFormattedResult()};
							int idCatalogo = Integer.valueOf(manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
							manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
							sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
									"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
									"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
									"' pubrr='"+theForm.fields.elementAt(a).getFormattedResult()+
									"' orden='"+theForm.fields.elementAt(a).getOrden()+
									"' valor=''"+
									" upload=''" +
									"" +
									"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
									"/>");
						}
						else
						{
							String[] reps = theForm.fields.elementAt(a).getFormattedResult().split("\\|");
							final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),reps[0]};
							int idCatalogo = Integer.valueOf(manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
							manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
							if (reps.length > 1)
							{
								sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
										"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
										"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
										"' pubrr='"+reps[0]+
										"' orden='"+theForm.fields.elementAt(a).getOrden()+
										"' valor='"+escaparAtributo(reps[1])+
										"' upload=''" +
										"" +
										"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
										"/>");
							}
							else
							{
								sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
										"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
										"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
										"' pubrr='"+reps[0]+
										"' orden='"+theForm.fields.elementAt(a).getOrden()+
										"' valor=''"+
										" upload=''" +
										"" +
										"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
										"/>");
							}
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("autocomplete") && theForm.fields.elementAt(a).getFormattedResult().length()>0)
					{
						if (!theForm.fields.elementAt(a).getFormattedResult().equalsIgnoreCase("-1") ){

							//el id de autocompletado se guarda en negativo
							if (theForm.fields.elementAt(a).getFormattedResult().contains("|")==false){

								int idautocomplete= 0 - (Integer.valueOf(theForm.fields.elementAt(a).getFormattedResult()));
								manejadorbd.insertarCRAutocomplete(db, idc,idautocomplete,theForm.fields.elementAt(a).getPubpr(),
										theForm.fields.elementAt(a).getFormattedResult()+"#"+theForm.fields.elementAt(a).getPubpr(),
										cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
								sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
										"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
										"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
										"' pubrr='"+theForm.fields.elementAt(a).getFormattedResult()+
										"' orden='"+theForm.fields.elementAt(a).getOrden()+
										"' valor=''"+
										" upload=''" +
										"" +
										"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
										"/>");
							}
							else{
								String dataxml = theForm.fields.elementAt(a).getFormattedResult();
								String[] reps = dataxml.split("\\|");

								final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),reps[0]};
								manejadorbd.listaResultados(db, args, sqlCatalogo);

								// With "code|text", only the code part is negated and used as the
								// id.
								final int idauto=0 - Integer.valueOf(reps[0]);
								manejadorbd.insertarCRAutocomplete(db,idc,idauto,theForm.fields.elementAt(a).getPubpr(),theForm.fields.elementAt(a).getFormattedResult()+"#"+theForm.fields.elementAt(a).getPubpr(),cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());

								if (reps.length > 1)
								{
									sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
											"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
											"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
											"' pubrr='"+reps[0]+
											"' orden='"+theForm.fields.elementAt(a).getOrden()+
											"' valor='"+escaparAtributo(reps[1])+
											"' upload=''" +
											"" +
											"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
											"/>");
								}
								else
								{
									sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
											"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
											"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
											"' pubrr='"+reps[0]+
											"' orden='"+theForm.fields.elementAt(a).getOrden()+
											"' valor=''"+
											" upload=''" +
											"" +
											"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
											"/>");
								}
							}
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("checkbox") && theForm.fields.elementAt(a).getData() != null)//SELECT MULTIPLE(CHECKBOX)
					{
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){

							// The data holds ";"-separated entries, each "code" or "code|text".
							// Example: "2;5|abc" writes two respuestas, pubrr 2 and pubrr 5 with
							// valor abc. Empty entries between separators are skipped.
							String[] reps = ((String) theForm.fields.elementAt(a).getData()).split("\\;");
							for (int l = 0; l < reps.length; l++)
							{
								if (reps[l].compareToIgnoreCase("") != 0)
								{
									if (reps[l].contains("|")==false){
										final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),reps[l]};
										int idCatalogo = Integer.valueOf(manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
										manejadorbd.insertarCR(db, idc, idCatalogo, reps[l], cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());

										sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
												"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
												"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
												"' pubrr='"+reps[l]+
												"' orden='"+theForm.fields.elementAt(a).getOrden()+
												"' valor=''"+
												" upload=''" +
												"" +
												"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
												"/>");
									}
									else{
										String[] subreps = reps[l].split("\\|");
										final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),subreps[0]};
										int idCatalogo = Integer.valueOf(manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
										// The whole "code|text" entry is stored in bd, while the
										// XML splits it into pubrr and valor.
										manejadorbd.insertarCR(db, idc, idCatalogo, reps[l], cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
										String resp = "";
										if (subreps.length > 1)
										{
											resp = escaparAtributo(subreps[1]);
										}
										sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
												"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
												"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
												"' pubrr='"+subreps[0]+
												"' orden='"+theForm.fields.elementAt(a).getOrden()+
												"' valor='"+resp+
												"' upload=''" +
												"" +
												"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
												"/>");
									}
								}
							}
						}
					}
					else if ((theForm.fields.elementAt(a).getType().equalsIgnoreCase("mltext") || theForm.fields.elementAt(a).getType().equalsIgnoreCase("mlnum")) && theForm.fields.elementAt(a).getData() != null){
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){
							// Entries are "code|value" separated by ";". For example "1|10;2|20"
							// writes pubrr 1 valor 10 and pubrr 2 valor 20. Empty entries and a
							// bare "#" are skipped.
							String[] reps = theForm.fields.elementAt(a).getFormattedResult().split("\\;");
							for (int k = 0; k < reps.length; k++)
							{
								if (reps[k].compareToIgnoreCase("") != 0 && reps[k].compareToIgnoreCase("#") != 0)
								{
									String[] subreps = reps[k].split("\\|");
									// subreps[1] is read unconditionally below, so every remaining
									// entry must contain "|".
									final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),subreps[0]};
									int idCatalogo = Integer.valueOf(manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
									manejadorbd.insertarCR(db, idc, idCatalogo, reps[k], cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
									sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
											"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
											"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
											"' pubrr='"+subreps[0]+
											"' orden='"+theForm.fields.elementAt(a).getOrden()+
											"' valor='"+escaparAtributo(subreps[1])+
											"' upload=''" +
											"" +
											"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
											"/>");
								}
							}
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("barcode"))
					{
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){
							int idCatalogo=0;
							idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), theForm.fields.elementAt(a).getPubpr(), Integer.valueOf(theForm.fields.elementAt(a).getPubrr()));
							manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
							sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
									"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
									"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
									"' pubrr='"+theForm.fields.elementAt(a).getPubrr()+
									"' orden='"+theForm.fields.elementAt(a).getOrden()+
									"' valor='"+escaparAtributo(theForm.fields.elementAt(a).getFormattedResult())+
									"' upload=''" +
									"" +
									"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
									"/>");
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("ordenacion") && theForm.fields.elementAt(a).getData() != null)
					{
                        if (theForm.fields.elementAt(a).isVisible()) {

                            List<Respuesta> orden = null;
                            // Once contestada, the order comes from the answers' values through
                            // RespuestaComparableValor, not from the stored first ordering.
                            if(theForm.fields.elementAt(a).isContestada()){//si está contestada, sacamos el último orden asignado
                                orden = new ArrayList<>(theForm.fields.elementAt(a).getRespuestas().values());
                                Collections.sort(orden, new RespuestaComparableValor());

                            }else {
                                // The first ordering is kept in the field through
                                // setRespsOrdenadas and setOrdenado. Later saves of an unanswered
                                // field then send the same order rather than reordering.
                                if (!theForm.fields.elementAt(a).isOrdenado()) {//las ordenamos la 1ª vez
                                    orden = new ArrayList<>(theForm.fields.elementAt(a).getRespuestas().values());

                                    if (theForm.fields.elementAt(a).getOrdenrespuestas() != null) {
                                        RespuestaOrden ranker = new RespuestaOrden();
                                        orden = ranker.reordenar(orden, theForm.fields.elementAt(a).getOrdenrespuestas());
                                    } else {
                                        Collections.sort(orden, new RespuestaComparable());
                                    }

                                    //guardamos la 1ª ordenación
                                    theForm.fields.elementAt(a).setRespsOrdenadas(orden);
                                    theForm.fields.elementAt(a).setOrdenado(true);

                                } else {// ya están ordenadas usamos esa info
                                    orden = theForm.fields.elementAt(a).getRespsOrdenadas();
                                }
                            }
                            int rank = 1; //valor que se enviara
                            // rank counts only the visible answers that are not contestada. The
                            // answered ones send their own valor instead. Example: visible A
                            // (contestada, valor 5), B and C in that order give A=5, B=1, C=2.
                            // Hidden answers are neither stored nor sent.
                            for (int k = 0; k < orden.size(); k++) {
                                Respuesta mis = orden.get(k);
                                if (mis.isVisible()) {

                                    final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),mis.getPubrr()};
                                    int idCatalogo = Integer.valueOf(manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
                                    if (mis.isContestada()) {//la respondida se guarda con su valor

                                        manejadorbd.insertarCR(db, idc, idCatalogo, mis.getValor(), cp.getFechaInicio(), cp.getFechaContestada(), cp.getTcontestacion(), cp.getTtotal(), cp.getTpromedio(), cp.getVecescargada());
                                        sb.append("<respuesta pubfr='" + theForm.fields.elementAt(a).getPubfr() +
                                                "' pubbr='" + theForm.fields.elementAt(a).getPubbr() +
                                                "' pubpr='" + theForm.fields.elementAt(a).getPubpr() +
                                                "' pubrr='" + mis.getPubrr() +
                                                "' orden='" + theForm.fields.elementAt(a).getOrden() +
                                                "' valor='" + escaparAtributo(mis.getValor()) +
                                                "' upload=''" +
                                                "" +
                                                "  fecha_inicio='" + cp.getFechaInicio() + "' fecha_contestada='" + cp.getFechaContestada() + "' tcontestacion='" + cp.getTcontestacion() + "' ttotal='" + cp.getTtotal() + "' tpromedio='" + cp.getTpromedio() + "' vecescargada='" + cp.getVecescargada() + "'" +
                                                "/>");
                                    } else {
                                        //las demas se envian con su posicion
                                        manejadorbd.insertarCR(db, idc, idCatalogo, mis.getValor(), cp.getFechaInicio(), cp.getFechaContestada(), cp.getTcontestacion(), cp.getTtotal(), cp.getTpromedio(), cp.getVecescargada());
                                        sb.append("<respuesta pubfr='" + theForm.fields.elementAt(a).getPubfr() +
                                                "' pubbr='" + theForm.fields.elementAt(a).getPubbr() +
                                                "' pubpr='" + theForm.fields.elementAt(a).getPubpr() +
                                                "' pubrr='" + mis.getPubrr() +
                                                "' orden='" + theForm.fields.elementAt(a).getOrden() +
                                                "' valor='" + rank +
                                                "' upload=''" +
                                                "" +
                                                "  fecha_inicio='" + cp.getFechaInicio() + "' fecha_contestada='" + cp.getFechaContestada() + "' tcontestacion='" + cp.getTcontestacion() + "' ttotal='" + cp.getTtotal() + "' tpromedio='" + cp.getTpromedio() + "' vecescargada='" + cp.getVecescargada() + "'" +
                                                "/>");
                                        rank++;
                                    }
                                }
                            }
                            for (Respuesta mis : theForm.fields.elementAt(a).getRespuestas().values()) {
                                if (!mis.isVisible()) {
                                    // las respuestas no visibles no se envian
                                }
                            }
                        }
                    }
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("photography") && !theForm.fields.elementAt(a).getPlantillapreg().equalsIgnoreCase("2") && !theForm.fields.elementAt(a).getPlantillapreg().equalsIgnoreCase("4")){
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){

							int idCatalogo=0;
							idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), theForm.fields.elementAt(a).getPubpr(), Integer.valueOf(theForm.fields.elementAt(a).getPubrr()));
							manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());

							//la imagen va en base64 en el xml de subida
							String jpgname=theForm.getIder()+"_"+theForm.getIdpuber()+"_"+marcaTemporal+".jpg";

							final String image=theForm.fields.elementAt(a).getFormattedResult();
							// The stored result is a file URI. Removing "file:/" leaves the path
							// that File and decodeFile use.
							final String imgpath = image.replace("file:/","");
							final File file= new File(imgpath);
							// lanza IOException si no se puede leer la imagen
							new ExifInterface(file.getAbsolutePath());
							final long fsize = file.length();
							final ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
							final BitmapFactory.Options options = new BitmapFactory.Options();

							//compresion, varia segun el tamaño de la imagen
							final int scale=obtenerEscala(fsize);

							// inSampleSize N makes the decoder shrink each side by about N. For
							// example 2 gives half width and half height, a quarter of the pixels.
							// Smaller decodes are then saved at quality 70 instead of 90.
							if (scale>1){
								options.inSampleSize=scale;
							}

							Bitmap bmp;
							try {
								bmp= BitmapFactory.decodeFile(imgpath,options);
							} catch (final Exception e) {
								lw.writeExceptionLog(tag, e);
								// A decode failure ends the whole save with false, and no more
								// fields are processed.
								return false;
							}

							// decodeFile returns null when the file can't be decoded. The upload
							// attribute then carries the stored result instead of base64 image
							// data.
							if (bmp != null) {
								if (scale>1){
									bmp.compress(Bitmap.CompressFormat.JPEG,70,bytestream);
								}
								else
								{
									bmp.compress(Bitmap.CompressFormat.JPEG,90,bytestream);
								}
								bmp.recycle();

								final byte[] imageData = bytestream.toByteArray();

								try {
									bytestream.close();
								} catch (final IOException e) {
									lw.writeExceptionLog(tag, e);
								}

								final String encodedImageData = Base64.encodeToString(imageData, Base64.DEFAULT);

								sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
										"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
										"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
										"' pubrr='"+theForm.fields.elementAt(a).getPubrr()+
										"' orden='"+theForm.fields.elementAt(a).getOrden()+
										"' valor=\""+jpgname+"\""+
										" upload='"+encodedImageData+"'" +
										"   fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
										" ruta='"+image+"'" +
										"/>");
								System.gc();
							}
							else
							{
								sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
										"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
										"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
										"' pubrr='"+theForm.fields.elementAt(a).getPubrr()+
										"' orden='"+theForm.fields.elementAt(a).getOrden()+
										"' valor=\""+jpgname+"\""+
										" upload='"+theForm.fields.elementAt(a).getFormattedResult()+"'" +
										"   fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
										" ruta='"+image+"'" +
										"/>");
								System.gc();
							}

							// ticket ends as "Ticket OK" once any photo of this kind is saved. It
							// is passed to setValoresHistorico below.
							ticket="Ticket OK";
						}
						else
						{
							if (ticket!=null && !ticket.equalsIgnoreCase("Ticket OK"))
							{
								ticket="Falta Ticket";
							}
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("photography") && theForm.fields.elementAt(a).getPlantillapreg().equalsIgnoreCase("2")){
						// Plantilla 2 and 4 send their result directly in upload, with an empty
						// valor and no image reading.
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){
							int idCatalogo=0;
							idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), theForm.fields.elementAt(a).getPubpr(), Integer.valueOf(theForm.fields.elementAt(a).getPubrr()));
							manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
							sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
									"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
									"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
									"' pubrr='"+theForm.fields.elementAt(a).getPubrr()+
									"' orden='"+theForm.fields.elementAt(a).getOrden()+
									"' valor=\"\""+
									" upload='"+theForm.fields.elementAt(a).getFormattedResult()+"'" +
									"   fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
									"/>");
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("photography") && theForm.fields.elementAt(a).getPlantillapreg().equalsIgnoreCase("4")){
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){
							int idCatalogo=0;
							idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), theForm.fields.elementAt(a).getPubpr(), Integer.valueOf(theForm.fields.elementAt(a).getPubrr()));
							manejadorbd.insertarCR(db, idc, idCatalogo, theForm.fields.elementAt(a).getFormattedResult(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
							sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
									"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
									"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
									"' pubrr='"+theForm.fields.elementAt(a).getPubrr()+
									"' orden='"+theForm.fields.elementAt(a).getOrden()+
									"' valor=\"\""+
									" upload='"+theForm.fields.elementAt(a).getFormattedResult()+"'" +
									"   fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
									"/>");
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("matriz"))
					{
						// The catalog is looked up with each sub-question's pubpr. The XML keeps
						// the matrix field's own pubpr and tells the answers apart by pubrr.
						for (Campos_Encuesta preguntaMatriz : theForm.fields.elementAt(a).getPreguntasMatriz()) {
							for (Respuesta mis : preguntaMatriz.getRespuestas().values()) {
								// Only answered, non-empty responses are written. Unanswered cells
								// produce nothing.
								if (mis != null && mis.isContestada() && mis.getValor().length() > 0) {
									int idCatalogo=0;
									idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), preguntaMatriz.getPubpr(), Integer.valueOf(mis.getPubrr()));
									manejadorbd.insertarCR(db, idc, idCatalogo, mis.getValor(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
									sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
											"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
											"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
											"' pubrr='"+mis.getPubrr()+
											"' orden='"+theForm.fields.elementAt(a).getOrden()+
											"' valor='"+escaparAtributo(mis.getValor())+
											"' upload=''" +
											"" +
											"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
											"/>");
								}
							}
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("busqueda"))
					{
						if (theForm.fields.elementAt(a).getFormattedResult().length()>0){
							// The data holds "|"-separated entries of the form "code;other".
							// Entries without ";" are skipped, and so are those whose second part
							// is "-1". The code is sent both as pubrr and as valor.
							String[] reps = ((String) theForm.fields.elementAt(a).getData()).split("\\|");
							for (int k = 0; k < reps.length; k++)
							{
								if (reps[k].contains(";"))
								{
									String[] subreps = reps[k].split("\\;");
									if (!subreps[1].equalsIgnoreCase("-1"))
									{
										final String[] args = new String[] {String.valueOf(idp),String.valueOf(theForm.getIder()),String.valueOf(theForm.getIdpuber()),String.valueOf(theForm.fields.elementAt(a).getPubfr()),String.valueOf(theForm.fields.elementAt(a).getPubbr()),String.valueOf(theForm.fields.elementAt(a).getPubpr()),subreps[0]};
										int idCatalogo = Integer.valueOf(manejadorbd.listaResultados(db, args, sqlCatalogo).get(0));
										manejadorbd.insertarCR(db, idc, idCatalogo, reps[k], cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
										sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
												"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
												"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
												"' pubrr='"+subreps[0]+
												"' orden='"+theForm.fields.elementAt(a).getOrden()+
												"' valor='"+subreps[0]+
												"' upload=''" +
												"" +
												"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
												"/>");
									}
								}
							}
						}
					}
					else if (theForm.fields.elementAt(a).getType().equalsIgnoreCase("dummy") || theForm.fields.elementAt(a).getType().equalsIgnoreCase("countdown"))
					{
						// These fields have a single response, keyed by the field's own pubrr.
						// Nothing is written when it is missing or empty.
						Respuesta mis = theForm.fields.elementAt(a).getRespuestas().get(theForm.fields.elementAt(a).getPubrr());
						if (mis != null && mis.getValor().length() > 0) {
							int idCatalogo=0;
							idCatalogo = manejadorbd.leerCatalogo(db, idp, theForm.getIder() , theForm.getIdpuber(), theForm.fields.elementAt(a).getPubfr(), theForm.fields.elementAt(a).getPubbr(), theForm.fields.elementAt(a).getPubpr(), Integer.valueOf(theForm.fields.elementAt(a).getPubrr()));
							manejadorbd.insertarCR(db, idc, idCatalogo, mis.getValor(), cp.getFechaInicio(),cp.getFechaContestada(),cp.getTcontestacion(),cp.getTtotal(),cp.getTpromedio(),cp.getVecescargada());
							sb.append("<respuesta pubfr='"+theForm.fields.elementAt(a).getPubfr()+
									"' pubbr='"+theForm.fields.elementAt(a).getPubbr()+
									"' pubpr='"+theForm.fields.elementAt(a).getPubpr()+
									"' pubrr='"+mis.getPubrr()+
									"' orden='"+theForm.fields.elementAt(a).getOrden()+
									"' valor='"+escaparAtributo(mis.getValor())+
									"' upload=''" +
									"" +
									"  fecha_inicio='"+cp.getFechaInicio()+"' fecha_contestada='"+cp.getFechaContestada()+"' tcontestacion='"+cp.getTcontestacion()+"' ttotal='"+cp.getTtotal()+"' tpromedio='"+cp.getTpromedio()+"' vecescargada='"+cp.getVecescargada()+"'"+
									"/>");
						}
					}
				}
			}

			// All answers have reached bd at this point. A failure in the historico or backup
			// steps below still returns true, while one above it returns false through the catch
			// blocks.
			persistido = true;

			Calendar cal = Calendar.getInstance();
			// The three values it returns fill the historico row together with the time now, idusu
			// and completo. The result is only logged.
			String[] variables = setValoresHistorico(null, ticket, null, datoHistorico);
			if (manejadorbd.insertarORupdateHistorico(db, idc, variables[0], String.valueOf(cal.getTimeInMillis()), Integer.parseInt(idusu), variables[1], variables[2],0,completo)){
				Log.d("InsertORupdateHistorico", "True");
			} else {
				Log.d("InsertarHistorico", "False");
			}

			// The replaced questionnaire is deactivated only after the new one is recorded in
			// historico.
			if(contestada!=0){
				manejadorbd.desactivarCuestionarioHistorico(db, contestada);
			}

			sb.append("</cuestionario></upload>");
			// The name is ider_idpuber_idc_marcaTemporal. Example: 7, 3, 42 and 1000 give
			// "7_3_42_1000".
			setCopiaSeguridadXML(getApplicationContext(), theForm.getIder()+"_"+theForm.getIdpuber()+"_"+idc+"_" + marcaTemporal, sb.toString());
			setCopiaDeSeguridad();

			Log.d(tag, "Res persisitir true");
			manejadorbd.cerrarBasedatos(db);

			return true;
		}
		catch (final SQLiteFullException e)
		{
			Log.d(tag,"Bd llena,"+e);
			manejadorbd.cerrarBasedatos(db);
			return persistido;
		}
		catch (final SQLiteDiskIOException e) {
			Log.d(tag,"Error acceso I/O a bd,"+e);
			manejadorbd.cerrarBasedatos(db);
			return persistido;
		} catch (final SQLiteConstraintException e) {
			Log.d(tag,"Error constraint en bd,"+e);
			manejadorbd.cerrarBasedatos(db);
			return persistido;
		} catch (final SQLiteDatabaseCorruptException e) {
			Log.d(tag,"Bd corupta,"+e);
			manejadorbd.cerrarBasedatos(db);
			return persistido;
		} catch (final SQLException e) {
			Log.d(tag,"Error bd generico,"+e);
			manejadorbd.cerrarBasedatos(db);
			return persistido;
		} catch (final IOException e) {
			lw.writeExceptionLog(tag, e);
			return persistido;
		}

	}

	/**
	 * "&" is replaced first, so the entities added afterwards are not escaped twice. Example:
	 * "a'b&c" becomes "a&#39;b&amp;c". A null value becomes "null".
	 */
	private static String escaparAtributo(String valor) {
		return String.valueOf(valor)
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("'", "&#39;")
				.replace("\"", "&quot;");
	}

	protected void setCopiaSeguridadXML(Context ctx, String preg, String contestados) {
		// The backup file name is built as ider_idpuber_idc, so each form, project and record pair
		// gets its own file.
		new XmlWriter(getApplicationContext(), theForm.getIder() + "_" + theForm.getIdpuber() + "_" + idc).writeXml(contestados);
	}

	protected void setCopiaDeSeguridad() {
		try {
			new RecuperacionDatos(this).copiarBDaSD();

		} catch (Exception e1) {
			lw.writeExceptionLog(tag + " setCopiaDeSeguridad", e1);
		}
	}

	/**
	 * With no form name given, the current form's name is used and null project or date values
	 * become "". Otherwise the three arguments are returned as they are, and the repeater value
	 * takes the place of the date. Order: form, project, date/repeater.
	 */
	protected String[] setValoresHistorico(String nomform, String nomproy, String repetidor, String fecha) {
		String nombreform = "", nombrepuber = "", fecharepetidor = "";

		if (nomform == null) {
			nombreform = theForm.getFormName();
			nombrepuber = (nomproy != null) ? nomproy : "";
			fecharepetidor = (fecha != null) ? fecha : "";

		} else {
			nombreform = nomform;
			nombrepuber = nomproy;
			fecharepetidor = repetidor;
		}

		String[] datos_cuest = {nombreform, nombrepuber, fecharepetidor};
		return datos_cuest;
	}

	/**
	 * Pages are numbered from 1. Menu item 2 mirrors the next arrow and is hidden on the last
	 * page.
	 */
	protected void CrearBotonSiguiente() {
		// Si no estamos en la última página mostramos el botón sig
		if (theForm.getPagina_actual() < theForm.getPages()) {
			img_sig.setVisibility(View.VISIBLE);
			m.getItem(2).setVisible(true);

			// Si estamos en la última no lo mostramos
		} else {
			img_sig.setVisibility(View.INVISIBLE);
			m.getItem(2).setVisible(false);
		}
	}

	/**
	 * Each field on page idpagina may carry jump rules as "value-page" pairs joined by "|". For
	 * example, with "1-5|2-8" and data "2" the form moves to page 8. If several rules match, the
	 * last one scanned wins.
	 */
	protected boolean CompruebaSalto(int idpagina) {
		int salto = 0;

		boolean hasSaltado = false;

		for (int i = 0; i < theForm.fields.size(); i++) {
			if (theForm.fields.elementAt(i).getPage() == idpagina && theForm.fields.elementAt(i).getSalto() != null) {
				String[] saltos = theForm.fields.elementAt(i).getSalto().split("\\|");
				for (int k = 0; k < saltos.length; k++) {
					String[] datos = saltos[k].split("\\-");
					if (theForm.fields.elementAt(i).getData() != null && theForm.fields.elementAt(i).getData().equals(datos[0])) {
						// A matched rule without a "-page" part, or with a non-numeric page,
						// throws here. Nothing catches it in this method.
						salto = Integer.parseInt(datos[1]);
						hasSaltado = true;
					}
				}// FOR
			}
		}//FOR
		//En caso de que se produzca un salto reseteamos los campos intermedios a no contestadas y cambiamos la página actual al límite de salto indicado
		if (hasSaltado) {
			for (int j = 0; j < theForm.fields.size(); j++) {
				if (theForm.fields.elementAt(j).getPage() <= idpagina && theForm.fields.elementAt(j).getPage() >= salto) {
					theForm.fields.elementAt(j).obj = null;
				}
			}
			theForm.setPagina_actual(salto);
		}

		return hasSaltado;
	}

	protected void CrearBotonAnterior() {

		// Si no estamos en la primera página mostramos el botón ant
		if (theForm.getPagina_actual() > 1 && theForm.getPagina_actual() <= theForm.getPages() && !camino.isEmpty() && isPermitiratras) {
			img_ant.setVisibility(View.VISIBLE);
			m.getItem(1).setVisible(true);
			// En otro caso no lo mostramos
		} else {
			img_ant.setVisibility(View.INVISIBLE);
			m.getItem(1).setVisible(false);
		}
	}

	protected boolean CheckPatron() {
		try {
			Boolean good = true;

			for (int i = 0; i < theForm.fields.size() && good; i++) {

				if (theForm.fields.elementAt(i).getPage() == theForm.getPagina_actual()) {
					String fieldValue = (String) theForm.fields.elementAt(i).getData();
					Campos_Encuesta myCampo = theForm.fields.elementAt(i);

					if (myCampo.isVisible() && myCampo.getPatron() != null && myCampo.getPatron().length() > 0) {

						if (myCampo.getType().equalsIgnoreCase("text") || myCampo.getType().equalsIgnoreCase("numeric")) {
							// The pattern is stored as "prefix#regex" and only the part after "#"
							// is used. matches() must match the whole value, not just part of it.
							String[] vec = myCampo.getPatron().split("\\#");
							String patron = vec[1];

							if (!fieldValue.matches(patron)) {

								// A value that fails the pattern is rejected when the field is
								// required. On an optional field it is rejected only when
								// something was typed, so an empty answer still passes.
								if (myCampo.isRequired()) {
									good = false;

								} else if (!myCampo.isRequired() && fieldValue.length() > 0) {
									good = false;
								}
							}

						} else if (myCampo.getType().equalsIgnoreCase("mltext") || myCampo.getType().equalsIgnoreCase("mlnum")) {
							// Multi-line answers are encoded as "key|value;key|value". Each value
							// is checked against the pattern of the answer with that key. Keys
							// with no Respuesta are ignored.
							String[] respuestas = fieldValue.split("\\;");

							for (String res : respuestas) {
								String[] valores = res.split("\\|");
								Respuesta respuesta = myCampo.getRespuestas().get(valores[0]);

								if (respuesta != null) {
									String patron = respuesta.getPatron();

									if (!valores[1].matches(patron)) {
										good = false;
										break;
									}
								}
							}

						} else if (myCampo.getType().equalsIgnoreCase("groupbutton") && fieldValue.contains("|")) {
							String[] vec = fieldValue.split("\\|");
							Respuesta respAux = myCampo.getRespuestas().get(vec[0]);

							if (respAux != null && respAux.isOtros() && respAux.isContestada() && respAux.getPatron() != null && respAux.getPatron().length() > 0) {
								String patron = respAux.getPatron();

								if (!vec[1].matches(patron)) {
									good = false;
									break;
								}
							}

						} else if (myCampo.getType().equalsIgnoreCase("checkbox") && fieldValue.contains("|")) {
							String[] vec1 = fieldValue.split("\\;");

							for (String val : vec1) {
								String[] vec2 = val.split("\\|");
								Respuesta respAux = myCampo.getRespuestas().get(vec2[0]);

								if (respAux != null) {

									if (respAux.isOtros() && respAux.isContestada() && respAux.getPatron() != null && respAux.getPatron().length() > 0) {
										String patron = respAux.getPatron();

										if (!vec2[1].matches(patron)) {
											good = false;
											break;
										}
									}
								}
							}

						}
					}
					// Si el campo está en una página posterior y no es de control (cierre, grupo, salto, dummy), hemos terminado
				} else if (theForm.fields.elementAt(i).getPage() > theForm.getPagina_actual() && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("cierre") && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("grupo") && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("salto") && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("dummy")) {
					// Fields are assumed to be ordered by page, so the scan stops at the first
					// real question on a later page. Control fields (cierre, grupo, salto, dummy)
					// on later pages are skipped rather than ending the scan.
					break;
				}
			}
			// The dialog is built on the UI thread, so these checks can be called from a
			// background thread. Any exception above returns false without showing a dialog.
			if (!good) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();
						LayoutInflater factory = getLayoutInflater();
						final View view = factory.inflate(R.layout.popuptxtencuesta, null);
						alert.setView(view);
						alert.setInverseBackgroundForced(true);

						alert.setIcon(R.drawable.icon);
						alert.setTitle(R.string.app_name);
						// The dialog cannot be cancelled, so only the OK button closes it.
						alert.setCancelable(false);

						TextView texto = (TextView) view.findViewById(R.id.TextView01);
						texto.setText(getText(R.string.popup_patron_respuesta));

						Button bok = (Button) view.findViewById(R.id.Button01);
						bok.setText(getText(R.string.btn_ok));
						bok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alert.cancel();
							}
						});

						setTypeFaceText(texto);
						setTypeFaceButton(bok);
						setTypeFaceAlertTittle(alert);
						alert.show();
					}
				});
			}
			return good;

		} catch (Exception e) {
			Log.e(tag, "Error comprobando las obligatorias:" + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	protected boolean CheckPagina() {
		try {
			Boolean good = true;
			String aviso = "";
			Boolean otros = false;

			for (int i = 0; i < theForm.fields.size(); i++) {
				if (theForm.fields.elementAt(i).getPage() == theForm.getPagina_actual()) {
					String fieldValue = (String) theForm.fields.elementAt(i).getData();
					Campos_Encuesta myCampo = theForm.fields.elementAt(i);

					if (myCampo.isVisible()) {
						if (theForm.fields.elementAt(i).isRequired()) {

							if (fieldValue == null) {
								Log.d(tag, "Valor nulo");
								// Required INFO fields are display-only, so a null or blank value
								// is skipped instead of failing the page.
								if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("INFO")) {
									continue;
								} else {
									good = false;
									break;
								}

							} else if (fieldValue.trim().length() == 0) {
								Log.d(tag, "Valor vacío");
								if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("INFO")) {
									continue;
								} else {
									good = false;
									break;
								}

							} else if (myCampo.getType().equalsIgnoreCase("checkbox")) {
								String[] vector = fieldValue.split(";");
								for (int j = 0; j < vector.length; j++) {
									// An answer that ends in its first and only "|" means the
									// "otros" option was chosen without text. For example, "3|"
									// fails (indexOf 1 equals length-1), while "3|abc" passes.
									if (vector[j].contains("|") && vector[j].trim().indexOf("|") == vector[j].trim().length() - 1) {
										good = false;
										break;
									}
								}

							} else if (myCampo.getType().equalsIgnoreCase("groupbutton")) {
								if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
									good = false;
									break;
								}

							} else if (myCampo.getType().equalsIgnoreCase("autocomplete")) {
								Log.d(tag, "autocomplete " + fieldValue);
								Log.d(tag, "autocomplete " + myCampo.getAvisonocont());
								// The string "-1" means no option was selected.
								if (fieldValue.equalsIgnoreCase("-1")) {
									good = false;
									// Only autocomplete sets a custom warning. It is shown in
									// place of the generic required-field message.
									aviso = (myCampo.getAvisonocont() != null) ? myCampo.getAvisonocont() : "";
									break;
								}

								if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
									good = false;
									aviso = (myCampo.getAvisonocont() != null) ? myCampo.getAvisonocont() : "";
									break;
								}

							} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("CHOICE")) {

								if (fieldValue.equalsIgnoreCase("-1")) {
									good = false;
									break;
								}

								if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
									good = false;
									break;
								}

							} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("ordenacion")) {

								if (fieldValue.equalsIgnoreCase("-1")) {
									good = false;
									break;
								}

								if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
									good = false;
									break;
								}

							} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("MLTEXT") || theForm.fields.elementAt(i).getType().equalsIgnoreCase("MLNUM")) {

								for (String key : theForm.fields.elementAt(i).getRespuestas().keySet()) {
									Respuesta resp = theForm.fields.elementAt(i).getRespuestas().get(key);

									// This loop does not break, but once good is false it stays
									// false.
									if (resp.isVisible() && resp.getValor().length() == 0) {
										good = false;
									}
								}

							} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("MATRIZ")) {
								for (Campos_Encuesta encuesta : theForm.fields.elementAt(i).getPreguntasMatriz()) {

									if (!encuesta.getType().equalsIgnoreCase("info")) {
										// Lo comprobamos sólo con las visibles
										if (encuesta.getType().equalsIgnoreCase("MLTEXT") || encuesta.getType().equalsIgnoreCase("MLNUM") || encuesta.getType().equalsIgnoreCase("DATEPICKER")) {

											if (encuesta.isVisible()) {
												for (Respuesta resp : encuesta.getRespsOrdenadas()) {

													if (resp.isVisible() && resp.getValor().length() == 0) {
														good = false;
														break;
													}
												}
											}

										} else if (encuesta.getSubpreguntaValue().length() == 0 && encuesta.isVisible()) {
											good = false;
											break;
										}
									}
								}

							} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("BUSQUEDA")) {
								// Search answers are "id;value" entries joined by "|". An entry
								// whose value part is "-1" has not been answered.
								String[] preguntas = ((String) theForm.fields.elementAt(i).getData()).split("\\|");
								for (int p = 0; p < preguntas.length; p++) {
									if (preguntas[p].contains(";") && preguntas[p].split("\\;")[1].equalsIgnoreCase("-1")) {
										good = false;
										break;
									}
								}
							}

						} else if (myCampo.getType().equalsIgnoreCase("checkbox")) {
							// En las no obligatorias sólo comprobamos que las opciones "otros" marcadas tengan texto
							String[] vector = fieldValue.split(";");
							for (int j = 0; j < vector.length; j++) {
								if (vector[j].contains("|") && vector[j].trim().indexOf("|") == vector[j].trim().length() - 1) {
									good = false;
									otros = true;
									break;
								}
							}

						} else if (myCampo.getType().equalsIgnoreCase("groupbutton") || theForm.fields.elementAt(i).getType().equalsIgnoreCase("CHOICE") || myCampo.getType().equalsIgnoreCase("autocomplete")) {
							if (fieldValue == null) {
								good = false;
								otros = true;
								break;
							}

							if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
								good = false;
								otros = true;
								break;
							}

						} else {
							Log.d(tag, "Flujo :: tipo :: " + myCampo.getType());
							if (fieldValue == null) {
								fieldValue = "es nulo";
							}
							Log.d(tag, "Flujo :: fieldValue :: " + fieldValue);
							Log.d(tag, "Flujo :: good :: " + good);
							Log.d(tag, "Flujo :: otros :: " + otros);
						}
					}

					/* Si el campo está en una página posterior y no es de control
					 * (cierre, grupo, salto, dummy), hemos terminado */
				} else if (theForm.fields.elementAt(i).getPage() > theForm.getPagina_actual() && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("cierre") && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("grupo") && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("salto") && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("dummy")) {
					break;
				}
			}

			if (!good) {
				final boolean otros_final = otros;
				final String mensaje_final = aviso;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();
						LayoutInflater factory = getLayoutInflater();
						final View view = factory.inflate(R.layout.popuptxtencuesta, null);
						alert.setView(view);
						alert.setInverseBackgroundForced(true);

						alert.setIcon(R.drawable.icon);
						alert.setTitle(R.string.app_name);
						alert.setCancelable(false);

						TextView texto = (TextView) view.findViewById(R.id.TextView01);
						// Message priority is: missing "otros" text first, then the field's own
						// warning, then the generic required-field message.
						if (otros_final) {
							texto.setText(getText(R.string.popup_preguntas_otros));
						} else if (mensaje_final != null && mensaje_final.length() > 0) {
							texto.setText(mensaje_final);
						} else {
							texto.setText(getText(R.string.popup_preguntas_obligatorias));
						}


						Button bok = (Button) view.findViewById(R.id.Button01);
						bok.setText(getText(R.string.btn_ok));
						bok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alert.cancel();
							}
						});

						setTypeFaceText(texto);
						setTypeFaceButton(bok);
						setTypeFaceAlertTittle(alert);
						alert.show();
					}
				});
			}
			return good;

		} catch (Exception e) {
			Log.e(tag, "Error comprobando las obligatorias:" + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	protected void setTimes() {
		//Seteamos los tiempos de las preguntas visibles de la página actual
		Campos_Encuesta myCampo;

		for (int i = 0; i < theForm.fields.size(); i++) {
			if (theForm.fields.elementAt(i).getPage() == theForm.getPagina_actual()) {
				myCampo = theForm.fields.elementAt(i);

				// Times are recorded only for visible questions. Grupo, salto and cierre fields
				// are skipped because they are control fields.
				if (myCampo.isVisible() && !myCampo.getType().equalsIgnoreCase("grupo") && !myCampo.getType().equalsIgnoreCase("salto") && !myCampo.getType().equalsIgnoreCase("cierre")) {
					myCampo.setTimes();
				}

			}
		}
	}

	/**
	 * Checks a single visible question no matter whether it is required. Invisible questions
	 * always pass. The value comes from getFormattedResult(), not getData().
	 */
	protected boolean CheckPregunta(Campos_Encuesta myCampo) {
		try {
			Boolean good = true;

			String fieldValue = myCampo.getFormattedResult();
			if (myCampo.isVisible()) {
				if (fieldValue == null) {
					good = false;

				} else if (fieldValue.trim().length() == 0) {
					good = false;

				} else if (myCampo.getType().equalsIgnoreCase("checkbox")) {
					String[] vector = fieldValue.split(";");
					for (int j = 0; j < vector.length; j++) {
						if (vector[j].contains("|") && vector[j].trim().indexOf("|") == vector[j].trim().length() - 1) {
							good = false;
							break;
						}
					}

				} else if (myCampo.getType().equalsIgnoreCase("groupbutton")) {

					if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
						good = false;
					}

				} else if (myCampo.getType().equalsIgnoreCase("autocomplete")) {

					if (fieldValue.equalsIgnoreCase("-1")) {
						good = false;
					}

					if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
						good = false;
					}

				} else if (myCampo.getType().equalsIgnoreCase("CHOICE")) {
					if (fieldValue.equalsIgnoreCase("-1")) {
						good = false;
					}

					if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
						good = false;
					}

				} else if (myCampo.getType().equalsIgnoreCase("ordenacion")) {

					if (fieldValue.equalsIgnoreCase("-1")) {
						good = false;
					}

					if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
						good = false;
					}

				} else if (myCampo.getType().equalsIgnoreCase("MLTEXT") || myCampo.getType().equalsIgnoreCase("MLNUM")) {

					for (String key : myCampo.getRespuestas().keySet()) {
						Respuesta resp = myCampo.getRespuestas().get(key);

						if (resp.isVisible() && resp.getValor().length() == 0) {
							good = false;
							break;
						}
					}

				} else if (myCampo.getType().equalsIgnoreCase("MATRIZ")) {

					for (Campos_Encuesta encuesta : myCampo.getPreguntasMatriz()) {
						// Unlike CheckPagina, every non-info matrix subquestion must have a value,
						// whether or not it is visible.
						if (encuesta.getSubpreguntaValue().length() == 0) {
							if (!encuesta.getType().equalsIgnoreCase("info")) {
								good = false;
								break;
							}
						}
					}

				} else if (myCampo.getType().equalsIgnoreCase("BUSQUEDA")) {
					String[] preguntas = ((String) myCampo.getData()).split("\\|");
					for (int p = 0; p < preguntas.length; p++) {
						if (preguntas[p].contains(";") && preguntas[p].split("\\;")[1].equalsIgnoreCase("-1")) {
							good = false;
							break;
						}
					}
				}
			}

			return good;

		} catch (Exception e) {
			Log.e(tag, "Error comprobando las obligatorias:" + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

    /**
     * Comprueba que las respuestas de la página actual esten en su rango permitido.
     * Si no lo estan muestra un popup con el aviso.
     *
     * @return true si las respuestas son válidas
     */

    protected boolean CompruebaMaxMin() {
        // valido stays true unless a check fails. MaximoComp and minimpO keep the limits of the
        // most recent failing check, and descriptivo with textoDescriptivo replaces them with a
        // custom message when getDato supplies one.
        boolean valido = true;

        String MaximoComp = "";
        String minimpO = "";
        boolean descriptivo = false;
        String textoDescriptivo = "";
        try {
            //Recorro todas las preguntas.
            for (int i = 0; i < this.theForm.fields.size(); i++) {

                //Solo compruebo las preguntas de la página actual.
                if (this.theForm.fields.elementAt(i).getPage() == this.theForm.getPagina_actual()) {

                    //Variable donde meto el dato str
                    String datstr = this.theForm.fields.elementAt(i).getFormattedResult();

                    // Only visible fields are checked, and only when they are required or already
                    // hold an answer. An optional field left empty is never range-checked.
                    if (this.theForm.fields.elementAt(i).isVisible() && (this.theForm.fields.elementAt(i).isRequired() || datstr.length() > 0)) {

                        //Si NO es una pregunta númerica
                        if (!this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("numeric")) {

                            //Si es un campo de texto
                            if (this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("text")) {

                                //Si la logitud del campo dato esta entre el mínimo texto y máximo texto no hago nada
                                if (datstr.length() >= Integer.parseInt(this.theForm.fields.elementAt(i).getMintxt()) && datstr.length() <= Integer.parseInt(this.theForm.fields.elementAt(i).getMaxtxt())) {

                                } else {
                                    //Devuelvo falso
                                    valido = false;

                                    //Guardo el texto máximo.
                                    MaximoComp = this.theForm.fields.elementAt(i).getMaxtxt();

                                    //Guardo el texto mínimo.
                                    minimpO = this.theForm.fields.elementAt(i).getMintxt();

                                    if (this.theForm.fields.elementAt(i).getDato() != null && this.theForm.fields.elementAt(i).getDato().length() > 0) {

                                        if (this.theForm.fields.elementAt(i).getDato().contains("#")) {

                                            // Only the text after the first "#" is shown, ending
                                            // at a second "#" if there is one. For example,
                                            // "x#Texto" yields "Texto". A value ending in "#"
                                            // splits to one element, and index 1 throws.
                                            textoDescriptivo = this.theForm.fields.elementAt(i).getDato().split("\\#")[1];

                                        } else {
                                            textoDescriptivo = this.theForm.fields.elementAt(i).getDato();
                                        }

                                        // Any non-empty getDato makes the popup show its text
                                        // instead of the length limits.
                                        descriptivo = true;

                                    }

                                    // The first text field whose length falls outside
                                    // mintxt..maxtxt ends the field scan. Both limits are
                                    // inclusive and are parsed with Integer.parseInt.
                                    break;
                                }

                            } else {

                                //Si es una pregunta del tipo checkbox
                                if (this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("checkbox")) {

                                    //Separo los valores seleccionados.
                                    String[] temp = datstr.split("\\;");

                                    // A lone selection may carry a "|" suffix. Only the part
                                    // before it is used as the answer key, so "3|x" becomes "3".
                                    // If the key has no entry in getRespuestas, the isClean lookup
                                    // throws and the catch path runs.
                                    if (temp.length == 1) {
                                        if (temp[0].contains("|")) {
                                            temp[0] = temp[0].split("\\|")[0];
                                        }
                                    }

                                    //Si solo hay una seleccionada compruebo si tiene puesto el dato clean
                                    if (temp.length == 1 && ((Respuesta) this.theForm.fields.elementAt(i).getRespuestas().get(temp[0])).isClean()) {
                                    } else {

                                        // The selection count is the number of ";"-separated
                                        // pieces, and trailing empty pieces are dropped. For
                                        // example, "1;2;" counts 2 and "" counts 1.
                                        Integer integer = new Integer(temp.length);
                                        int seleccionadas = integer.intValue();

                                        integer = new Integer(this.theForm.fields.elementAt(i).getMin());
                                        int seleccionadasMin = integer.intValue();
                                        integer = new Integer(this.theForm.fields.elementAt(i).getMax());
                                        int seleccionadasMax = integer.intValue();

                                        //Y si el saco el tamaño de la cantidad seleccionada esta entre el min y max no pasa nada

                                        if (seleccionadas >= seleccionadasMin && seleccionadas <= seleccionadasMax) {

                                        } else {
                                            //Aqui muestro un popup indicando el mensaje y que elija el numero de opciones correspondiente
                                            valido = false;

                                            //Guardo el texto máximo.
                                            MaximoComp = this.theForm.fields.elementAt(i).getMax();

                                            //Guardo el numero mínimo de selecciones
                                            minimpO = this.theForm.fields.elementAt(i).getMin();
                                            String strMin;
                                            strMin = Integer.toString(seleccionadas - 1);

                                            break;
                                        }
                                    }

                                } else {

                                    if (this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("mltext")) {

                                        //Si tiene puestos el máximo y mímimo
                                        if (this.theForm.fields.elementAt(i).getMintxt().length() > 0 && this.theForm.fields.elementAt(i).getMaxtxt().length() > 0) {

                                            // Multi-line text answers come as "key|value" pairs
                                            // separated by ";".
                                            String[] temp = datstr.split("\\;");

                                            // String.split returns zero pieces only when datstr
                                            // consists solely of ";" characters, such as ";;".
                                            // Only that case reaches the else branch and is judged
                                            // invalid.
                                            if (temp.length > 0) {

                                                HashMap<String, String> respuestas = new HashMap<>();
                                                //recorro el array
                                                for (String res : temp) {

                                                    if (res.length() > 0) {
                                                        String[] tmp2 = res.split("\\|");
                                                        // Each piece must have the form "key|value". A piece
                                                        // with no text after "|", such as "4|", splits to
                                                        // one element, so index 1 throws and the catch path
                                                        // returns false.
                                                        respuestas.put(tmp2[0], tmp2[1]);
                                                    }
                                                }

                                                // Only answers that appear in datstr are checked. An
                                                // answer with no entry gives a null valor and is
                                                // skipped rather than treated as out of range.
                                                for (String key : this.theForm.fields.elementAt(i).getRespuestas().keySet()) {
                                                    Respuesta respuesta = this.theForm.fields.elementAt(i).getRespuestas().get(key);

                                                    String valor = respuestas.get(key);

                                                    if (valor != null) {
                                                        //Si la logitud del campo es superior al min y menor al max no hago nada
                                                        if (valor.length() >= Integer.parseInt(respuesta.getMinTxt()) && valor.length() <= Integer.parseInt(respuesta.getMaxTxt())) {

                                                        } else {
                                                            // The first answer out of range ends the answer
                                                            // loop, and the check below then ends the field
                                                            // loop.
                                                            valido = false;

                                                            //Guardo el texto máximo.
                                                            MaximoComp = respuesta.getMaxTxt();

                                                            //Guardo el texto mínimo.
                                                            minimpO = respuesta.getMinTxt();

                                                            if (this.theForm.fields.elementAt(i).getDato() != null) {
                                                                if (this.theForm.fields.elementAt(i).getDato().length() > 0) {

                                                                    // getDato holds one message per answer, separated by
                                                                    // "|". The first message that contains the answer's
                                                                    // pubrr as a substring wins, so a pubrr of "1" also
                                                                    // matches a message holding "12".
                                                                    String[] temp2 = this.theForm.fields.elementAt(i).getDato().split("\\|");

                                                                    for (int j = 0; j < temp2.length; j++) {

                                                                        String mensaje = temp2[j];

                                                                        if (mensaje.contains(respuesta.getPubrr())) {
                                                                            if (mensaje.contains("#")) {
                                                                                textoDescriptivo = mensaje.split("\\#")[1];
                                                                            } else {
                                                                                textoDescriptivo = mensaje;
                                                                            }

                                                                            break;
                                                                        }

                                                                    }

                                                                    // descriptivo is set only when a message matched, so
                                                                    // a field with no match falls back to the formatted
                                                                    // min/max text.
                                                                    if (textoDescriptivo.length() > 0) {
                                                                        descriptivo = true;
                                                                    }

                                                                }
                                                            }

                                                            break;

                                                        }
                                                    }

                                                }

                                            } else {
                                                valido = false;
                                            }

                                            // This stops the scan over fields after a multi-line
                                            // text failure, so the saved limits and message belong
                                            // to this field.
                                            if (!valido) {
                                                break;
                                            }

                                        }

                                    } else {

                                        if (this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("mlnum")) {

                                            //Si tiene puestos el máximo y mímimo
                                            if (this.theForm.fields.elementAt(i).getMintxt().length() > 0 && this.theForm.fields.elementAt(i).getMaxtxt().length() > 0) {

                                                // Multi-line numeric answers use the same
                                                // "key|value;key|value" layout as the multi-line
                                                // text answers.
                                                String[] temp = datstr.split("\\;");

                                                if (temp.length > 0) {

                                                    HashMap<String, String> respuestas = new HashMap<>();
                                                    //recorro el array
                                                    for (String res : temp) {

                                                        if (res.length() > 0) {
                                                            String[] tmp2 = res.split("\\|");
                                                            respuestas.put(tmp2[0], tmp2[1]);
                                                        }
                                                    }

                                                    for (String key : this.theForm.fields.elementAt(i).getRespuestas().keySet()) {
                                                        Respuesta respuesta = this.theForm.fields.elementAt(i).getRespuestas().get(key);

                                                        String valor = respuestas.get(key);

                                                        if (valor != null) {

                                                            // Float.parseFloat accepts only "." as the decimal
                                                            // mark, so a comma decimal such as "3,5" is
                                                            // rewritten to "3.5" first.
                                                            if (valor.contains(",")) {
                                                                valor = valor.replace(",", ".");
                                                            }

                                                            // Both limits are inclusive and are parsed as
                                                            // floats, so a limit written with a comma decimal
                                                            // throws.
                                                            if (Float.parseFloat(valor) < Float.parseFloat(respuesta.getMinTxt()) || Float.parseFloat(valor) > Float.parseFloat(respuesta.getMaxTxt())) {
                                                                valido = false;

                                                                //Guardo el texto máximo.
                                                                MaximoComp = respuesta.getMaxTxt();

                                                                //Guardo el texto mínimo.
                                                                minimpO = respuesta.getMinTxt();

                                                                if (this.theForm.fields.elementAt(i).getDato() != null) {
                                                                    if (this.theForm.fields.elementAt(i).getDato().length() > 0) {

                                                                        String[] temp2 = this.theForm.fields.elementAt(i).getDato().split("\\|");

                                                                        for (int j = 0; j < temp2.length; j++) {

                                                                            String mensaje = temp2[j];

                                                                            if (mensaje.contains(respuesta.getPubrr())) {

                                                                                if (mensaje.contains("#")) {
                                                                                    textoDescriptivo = mensaje.split("\\#")[1];
                                                                                } else {
                                                                                    textoDescriptivo = mensaje;
                                                                                }

                                                                                break;
                                                                            }

                                                                        }

                                                                        if (textoDescriptivo.length() > 0) {
                                                                            descriptivo = true;
                                                                        }

                                                                    }
                                                                }

                                                                break;
                                                            }
                                                        }

                                                    }

                                                } else {
                                                    valido = false;
                                                }

                                                // This stops the scan over fields after a multi-line
                                                // numeric failure.
                                                if (!valido) {
                                                    break;
                                                }

                                            }

                                        } else {

                                            if (this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("ordenacion")) {

                                                // Only answered responses are counted, and only
                                                // those whose pubrr is not "-1" and whose valor is
                                                // non-empty. The count is compared as a float
                                                // against min and max, with both bounds inclusive.
                                                if (this.theForm.fields.elementAt(i).getMin() != null && this.theForm.fields.elementAt(i).getMax() != null) {

                                                    if (this.theForm.fields.elementAt(i).getMin().length() > 0 && this.theForm.fields.elementAt(i).getMax().length() > 0) {

                                                        //Leo las respuestas
                                                        List<Integer> respuestas = new ArrayList<>();

                                                        for (String idrespuesta : this.theForm.fields.elementAt(i).getRespuestas().keySet()) {

                                                            Respuesta respuesta = this.theForm.fields.elementAt(i).getRespuestas().get(idrespuesta);

                                                            if (respuesta != null) {

                                                                if (respuesta.isContestada()) {

                                                                    if (!respuesta.getPubrr().equalsIgnoreCase("-1")) {

                                                                        if(respuesta.getValor() != null && respuesta.getValor().length() > 0) {
                                                                            // The parsed values go into the list, but only the
                                                                            // list size takes part in the range test. A
                                                                            // non-integer valor still throws here.
                                                                            respuestas.add(Integer.parseInt(respuesta.getValor()));
                                                                        }

                                                                    }
                                                                }
                                                            }
                                                        }

                                                        if (respuestas.size() < Float.parseFloat(this.theForm.fields.elementAt(i).getMin()) || respuestas.size() > Float.parseFloat(this.theForm.fields.elementAt(i).getMax())) {
                                                            valido = false;

                                                            //Guardo el texto máximo.
                                                            MaximoComp = this.theForm.fields.elementAt(i).getMax();

                                                            //Guardo el texto mínimo.
                                                            minimpO = this.theForm.fields.elementAt(i).getMin();
                                                        } else {
                                                            //Con la ordenación dentro del rango doy la comprobación por válida
                                                            valido = true;
                                                        }

                                                        // This break runs whether or not the count was in
                                                        // range. Once an ordering question with min and max
                                                        // is reached, no later field on the page is
                                                        // examined.
                                                        break;

                                                    }

                                                }

                                            } else {

                                                if (this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("matriz")) {

                                                    preguntas:
                                                    for (Campos_Encuesta pregunta : this.theForm.fields.elementAt(i).getPreguntasMatriz()) {

                                                        // A matrix sub-question with text limits has each
                                                        // answered response checked against that response's
                                                        // own limits, according to the sub-question's type.
                                                        // Without text limits, the number of answered
                                                        // responses is compared with the sub-question's min
                                                        // and max instead.
                                                        if (pregunta.isContestada() && pregunta.getMintxt() != null && pregunta.getMaxtxt() != null && pregunta.getMintxt().length() > 0 && pregunta.getMaxtxt().length() > 0) {

                                                            for (Respuesta respuesta : pregunta.getRespuestas().values()) {

                                                                //Comprobar que la respuesta esta respondida.
                                                                if (respuesta.isContestada() && respuesta.getValor().length() > 0) {
                                                                    //Obtener la respuesta y por lo tanto su valor
                                                                    String valor = respuesta.getValor();

                                                                    if (valor != null) {

                                                                        //Si es una pregunta númerica
                                                                        if (pregunta.getType().equalsIgnoreCase("mlnum")) {

                                                                            //Sustituyo la coma por punto para poder convertirlo a número.
                                                                            if (valor.contains(",")) {
                                                                                // The comma decimal is rewritten here for the same
                                                                                // reason as in the multi-line numeric check.
                                                                                valor = valor.replace(",", ".");
                                                                            }

                                                                            if (Float.parseFloat(valor) < Float.parseFloat(respuesta.getMinTxt()) || Float.parseFloat(valor) > Float.parseFloat(respuesta.getMaxTxt())) {
                                                                                valido = false;

                                                                                //Guardo el texto máximo.

                                                                                MaximoComp = respuesta.getMaxTxt();

                                                                                //Guardo el texto mínimo.
                                                                                minimpO = respuesta.getMinTxt();

                                                                                // The labelled break leaves only the matrix loop.
                                                                                // The field loop then carries on to later fields on
                                                                                // the page.
                                                                                break preguntas;
                                                                            }

                                                                        } else {

                                                                            //Si es una pregunta de texto.
                                                                            if (pregunta.getType().equalsIgnoreCase("mltext")) {

                                                                                if (valor.length() >= Integer.parseInt(respuesta.getMinTxt()) && valor.length() <= Integer.parseInt(respuesta.getMaxTxt())) {
                                                                                    //No hago nada
                                                                                } else {
                                                                                    valido = false;

                                                                                    //Guardo el texto máximo.

                                                                                    MaximoComp = respuesta.getMaxTxt();

                                                                                    //Guardo el texto mínimo.
                                                                                    minimpO = respuesta.getMinTxt();

                                                                                    break preguntas;
                                                                                }

                                                                            }

                                                                        }

                                                                    }

                                                                }
                                                            }

                                                        } else {

                                                            //NO tiene mintxt_y_maxtxt

                                                            if (pregunta.isContestada() && pregunta.getMin() != null && pregunta.getMax() != null) {

                                                                if (pregunta.getMin().length() > 0 && pregunta.getMax().length() > 0) {

                                                                    //Recorro las respuestas para saber las que estan contestadas

                                                                    int contestadas = 0;

                                                                    // Every response marked answered is counted,
                                                                    // whatever its value.
                                                                    for (Respuesta respuesta : pregunta.getRespuestas().values()) {
                                                                        if (respuesta.isContestada()) {
                                                                            contestadas++;
                                                                        }
                                                                    }

                                                                    //Compruebo contra min y max
                                                                    if (contestadas >= Integer.valueOf(pregunta.getMin()) && contestadas <= Integer.valueOf(pregunta.getMax())) {
                                                                        //No hago nada, todo parece correcto.
                                                                    } else {
                                                                        //Aqui muestro un popup indicando el mensaje y que elija el numero de opciones correspondiente
                                                                        valido = false;

                                                                        //Guardo el texto máximo.
                                                                        MaximoComp = pregunta.getMax();

                                                                        //Guardo el mínimo.
                                                                        minimpO = pregunta.getMin();

                                                                        // This break leaves the loop over sub-questions, not
                                                                        // the loop over form fields.
                                                                        break;
                                                                    }
                                                                }

                                                            }

                                                        }
                                                    }
                                                }

                                            }

                                        }
                                    }

                                }

                            }

                        } else {
                            //Si es una pregunta númerica
                            //Verifico si tiene . o ,
                            if (datstr.contains(",")) {
                                datstr = datstr.replace(",", ".");
                            }

                            //Obtengo el valor y lo comparo con los valores min y max
                            Float temp = Float.valueOf(datstr);

                            // A required numeric field with an empty or non-numeric answer makes
                            // Float.valueOf throw. Such input always ends in the catch popup with
                            // false. Both bounds are inclusive.
                            if (temp < Float.valueOf(this.theForm.fields.elementAt(i).getMintxt()) || temp > Float.valueOf(this.theForm.fields.elementAt(i).getMaxtxt())) {
                                //Devuelvo falso
                                valido = false;

                                //Guardo el maximo y minimo
                                MaximoComp = this.theForm.fields.elementAt(i).getMaxtxt();
                                minimpO = this.theForm.fields.elementAt(i).getMintxt();


                                // A numeric field out of range uses the same getDato message rule
                                // as a text field.
                                if (this.theForm.fields.elementAt(i).getDato() != null && this.theForm.fields.elementAt(i).getDato().length() > 0) {

                                    if (this.theForm.fields.elementAt(i).getDato().contains("#")) {

                                        textoDescriptivo = this.theForm.fields.elementAt(i).getDato().split("\\#")[1];

                                    } else {
                                        textoDescriptivo = this.theForm.fields.elementAt(i).getDato();
                                    }

                                    descriptivo = true;

                                }

                                break;
                            }
                        }

                    }


                } else {

                    //Al llegar a una pregunta real de una página posterior termino la comprobación.
                    if (this.theForm.fields.elementAt(i).getPage() > this.theForm.getPagina_actual()) {

                        // The scan assumes fields are ordered by page. Fields on earlier pages are
                        // passed over, and fields on a later page of type cierre, grupo, salto or
                        // dummy do not end it. The first later-page field of any other type ends
                        // the loop.
                        if (!this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("cierre") && !this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("grupo") && !this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("salto") && !this.theForm.fields.elementAt(i).getType().equalsIgnoreCase("dummy")) {
                            break;
                        }

                    }

                }

            }

            // Final copies let the anonymous Runnable capture the limits saved when the scan
            // finished.
            final String finalminpO1 = minimpO;
            final String finalmss1 = MaximoComp;

            if (valido) {
                return valido;
            } else {
                //Muestro un popup indicando el error
                final boolean finalDescriptivo = descriptivo;
                final String finalMuestroMensaje = textoDescriptivo;

                // The dialog is built on the UI thread, so this method can be called from any
                // thread. The method returns false right away, without waiting for the user to
                // dismiss the dialog.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        //Muestro un popup con el aviso
                        final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();

                        // Inflo el formato
                        LayoutInflater inflater = getLayoutInflater();
                        View myview = inflater.inflate(R.layout.popuptxtencuesta, null);

                        // Inserto el formato
                        alert.setView(myview);

                        // Fuerzo el fondo inverso
                        alert.setInverseBackgroundForced(true);

                        // Pongo la imagen del titulo
                        alert.setIcon(R.drawable.icon);

                        // Titulo
                        alert.setTitle(R.string.app_name);

                        // The dialog cannot be dismissed with back or an outside touch, so only
                        // the OK button closes it.
                        alert.setCancelable(false);

                        TextView texto = (TextView) myview.findViewById(R.id.TextView01);


                        // A descriptive message taken from getDato is preferred. Otherwise
                        // popup_comp_maxmin is filled with the minimum first and the maximum
                        // second.
                        if (finalDescriptivo && finalMuestroMensaje.length() > 0) {
                            texto.setText(finalMuestroMensaje);
                        } else {
                            texto.setText(String.format(getResources().getString(R.string.popup_comp_maxmin), finalminpO1, finalmss1));
                        }


                        // Botones
                        Button okBtn = (Button) myview.findViewById(R.id.Button01);

                        // Ok
                        okBtn.setText(getText(R.string.btn_ok));
                        // Pongo el HandleEvent
                        okBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                alert.cancel();

                            }
                        });


                        //Fuentes
                        setTypeFaceText(texto);
                        setTypeFaceButton(okBtn);
                        setTypeFaceAlertTittle(alert);


                        //Lo muestro
                        alert.show();
                    }

                });

            }

        } catch (Exception e) {
            // Any exception thrown during validation ends up here, such as a bad number, a missing
            // answer key or a short split. The generic min/max popup is shown with whatever limits
            // were saved before the failure, which may still be empty strings.
            Log.e(tag, "Error comprobando los max y min:" + e.getMessage());

            //Muestro un popup indicando el error

            final String finalmss = MaximoComp;
            final String finalminpO = minimpO;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    //Muestro un popup con el aviso
                    final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();

                    // Inflo el formato
                    LayoutInflater inflater = getLayoutInflater();
                    View myview = inflater.inflate(R.layout.popuptxtencuesta, null);

                    // Inserto el formato
                    alert.setView(myview);

                    // Fuerzo el fondo inverso
                    alert.setInverseBackgroundForced(true);

                    // Pongo la imagen del titulo
                    alert.setIcon(R.drawable.icon);

                    // Titulo
                    alert.setTitle(R.string.app_name);

                    alert.setCancelable(false);

                    TextView texto = (TextView) myview.findViewById(R.id.TextView01);


                    texto.setText(String.format(getResources().getString(R.string.popup_comp_maxmin), finalminpO, finalmss));


                    // Botones
                    Button okBtn = (Button) myview.findViewById(R.id.Button01);

                    // Ok
                    okBtn.setText(getText(R.string.btn_ok));
                    // Pongo el HandleEvent
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            alert.cancel();

                        }
                    });


                    //Fuentes
                    setTypeFaceText(texto);
                    setTypeFaceButton(okBtn);
                    setTypeFaceAlertTittle(alert);


                    //Lo muestro
                    alert.show();
                }

            });

            e.printStackTrace();
            // A validation that throws is always reported as invalid.
            return false;
        }

        // This is reached only when valido is false, because the valid case has already returned
        // above.
        return valido;
    }

	protected void setTextEnd(Button btnNext) {
		// Accepts null so callers without a next button can call this.
		if(btnNext ==null) return;
		btnNext.setText(getText(R.string.btn_finalizar));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so the save branch can reach menu items by position. It must be set before any item
		// is selected.
		this.m = menu;
		setMenuFlujo(menu);
		super.onCreateOptionsMenu(menu);
		if (theForm != null) {
			CrearBotonSubmit();
			displayLlBotonera();
		}
        return true;
	}

    protected void setMenuFlujo(Menu menu) {
        getMenuInflater().inflate(R.menu.flujo, menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handling here never consumes the event; the result always comes from super.
		setOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);
	}

	protected void setOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // While isVideoPlaySelected is set, Home shows no dialog here, but
            // super.onOptionsItemSelected still runs.
            if(!isVideoPlaySelected){
                LayoutInflater layoutInflater = getLayoutInflater();
                View view = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
                final AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setView(view);
                alert.setInverseBackgroundForced(true);
                alert.setIcon(R.drawable.icon);
                alert.setTitle(R.string.app_name);
                // Not cancelable, so only the two buttons close the dialog.
                alert.setCancelable(false);

                Button boton = (Button) view.findViewById(R.id.Button01);
                boton.setText(getText(R.string.btn_si));
                boton.setOnClickListener(new Button.OnClickListener() {

                    public void onClick(View v) {
                        alert.dismiss();
                        // An idc of -1 or 0 closes at once. Any other value first offers to store
                        // a note in the history.
                        if (idc == -1 || idc == 0) {
                            finish();
                        } else {
                            guardarNotaHistorico();
                        }
                    }
                });
                Button boton2 = (Button) view.findViewById(R.id.Button02);
                boton2.setText(getText(R.string.btn_no));
                boton2.setOnClickListener(new Button.OnClickListener() {

                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
                boton2.setVisibility(View.VISIBLE);

                TextView texto = (TextView) view.findViewById(R.id.TextView01);
                // contestada chooses which exit warning text is shown.
                if (contestada == 0) {
                    texto.setText(R.string.lab_salir_sin_guardar_no_hist);
                } else {
                    texto.setText(R.string.lab_salir_sin_guardar);
                }
                ProgressBar progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
                progressBar1.setVisibility(View.GONE);

                setTypeFaceText(texto);
                setTypeFaceButton(boton);
                setTypeFaceButton(boton2);
                setTypeFaceAlertTittle(alert);
                alert.show();
            }
        }else if (item.getItemId() == R.id.back) {
            // camino works as a stack of visited pages. With no history, Back just steps to the
            // previous page number.
            if (camino.isEmpty()) {
                theForm.setPagina_actual(theForm.getPagina_actual() - 1);
            } else {
                theForm.setPagina_actual(camino.lastElement());
                camino.removeElementAt(camino.size() - 1);
            }
            Log.d(tag, "DisplayForm:back");
            DisplayForm();
	    } else if (item.getItemId() == R.id.next) {
            // Set before the checks, so they run with it on. The && chain stops at the first check
            // that fails.
            mostrarMensaje = true;
            if (CheckPagina() && CheckPatron() && CompruebaMaxMin()) {
                if (isDebug) {
                    initDebugStrs();
                }
                if (comprobarReglaPosteriori()) {
                    setTimes();
                    try {
                        // The current page is pushed before any jump or advance, so Back returns
                        // to the page just left. If a later step throws, the page is already on
                        // the stack.
                        camino.add(theForm.getPagina_actual());
                        // The page advances by one only when CompruebaSalto returns false. A true
                        // result leaves pagina_actual as it is after that call.
                        if (!CompruebaSalto(theForm.getPagina_actual())) {
                            theForm.setPagina_actual(theForm.getPagina_actual() + 1);
                        }
                        Log.d(tag, "DisplayForm:next");
                        // Intermediate saving runs only while estadoEnvio is not 1 and contestada
                        // is 0.
                        if (estadoEnvio != 1 && (contestada == 0)) {
                            persistirConSiguiente();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.lab_vuelve_next, Toast.LENGTH_SHORT).show();
                        lw.writeExceptionLog(tag + " Falla ", e);
                    }
                    // Runs even after the exception toast, so the form is redrawn with whatever
                    // page state was reached.
                    DisplayForm();
                }
            }
        } else if (item.getItemId() == R.id.save) {
            // En la última página, el cuestionario queda completo si los campos de la página pasan las comprobaciones
            // (vale el resultado del último campo de la página)
            int obligatorio = 0;

            // Outside the last page obligatorio stays 0, so saving mid-form always stores the
            // questionnaire as incomplete.
            if (theForm.getPagina_actual() == theForm.getPages()) {
                for (Campos_Encuesta campos : theForm.getFields()) {
                    if (campos.getPage() == theForm.getPagina_actual()) {
                        if (comprobarReglaPosteriori() && CheckPagina() && CheckPatron() && CompruebaMaxMin()) {
                            obligatorio = 1;
                        } else {
                            obligatorio = 0;
                        }
                    }
                }
            }
            //actualiza la lista de páginas: simulamos que se ha ido siguiendo el path y se han consultado
            //todas las páginas restantes
            for (int i = theForm.getPagina_actual(); i <= theForm.getPages(); i++) {
                camino.add(i);
            }

            item.setEnabled(false);
            // Disables the menu item at position 3 by index, not by id, so reordering the menu
            // resource changes which item this reaches.
            m.getItem(3).setEnabled(false);
            guardarNotaHistorico(obligatorio);
        } else if (item.getItemId() == R.id.saveandsend) {
        	persistirEnviarCuestionario(item);
        }
    }

	/** Pregunta si se quiere añadir una nota; si se añade, la guarda en el histórico y cierra la actividad
	 */
	protected void guardarNotaHistorico() {
		LayoutInflater layoutInflater = getLayoutInflater();
		final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();
		final View v = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
		alert.setView(v);
		alert.setInverseBackgroundForced(true);
		alert.setIcon(R.drawable.icon);
		alert.setTitle(R.string.app_name);
		alert.setCancelable(false);
		TextView texto2 = (TextView) v.findViewById(R.id.TextView01);
		texto2.setText(R.string.popup_add_nota);

		final Button boton = (Button) v.findViewById(R.id.Button01);
		final Button boton2 = (Button) v.findViewById(R.id.Button02);

		boton.setText(getText(R.string.btn_si));
		boton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View view) {
				final EditText editPassword = (EditText) v.findViewById(R.id.editPassword);
				editPassword.setVisibility(View.VISIBLE);
				editPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				boton2.setText(R.string.btn_cancel);
				boton.setText(R.string.btn_ok);

				boton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view2) {
						String nota = editPassword.getText().toString();
						// guardar la nota en la bd
						setManejador();
						// The database is opened only around this write and closed before finish.
						db = manejadorbd.getWritableDatabase();
						// idusu must hold a decimal integer, or Integer.parseInt throws
						// NumberFormatException.
						manejadorbd.updateHistoricoEstadoES(db, idc, Integer.parseInt(idusu), nota);
						manejadorbd.cerrarBasedatos(db);
						finish();
					}
				});
				setTypeFaceButton(boton);
			}
		});

		boton2.setText(getText(R.string.btn_no));
		boton2.setVisibility(View.VISIBLE);
		boton2.setOnClickListener(new Button.OnClickListener() {

			// Button02 is relabelled as cancel after the first tap, but its listener stays the
			// same: it closes without storing anything.
			public void onClick(View view) {
				alert.cancel();
				finish();
			}
		});
		setTypeFaceText(texto2);
		setTypeFaceButton(boton);
		setTypeFaceButton(boton2);
		setTypeFaceAlertTittle(alert);
		alert.show();
	}

	/**
	 * Same two-step note dialog, but both answers store the questionnaire with completo. No stores
	 * it with a null note. The activity closes only after a successful store; on failure the user
	 * stays on the form.
	 */
	protected void guardarNotaHistorico(final int completo) {
		LayoutInflater layoutInflater = getLayoutInflater();
		final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();
		final View v = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
		alert.setView(v);
		alert.setInverseBackgroundForced(true);
		alert.setIcon(R.drawable.icon);
		alert.setTitle(R.string.app_name);
		alert.setCancelable(false);
		TextView texto2 = (TextView) v.findViewById(R.id.TextView01);
		texto2.setText(R.string.popup_add_nota);

		final Button boton = (Button) v.findViewById(R.id.Button01);
		final Button boton2 = (Button) v.findViewById(R.id.Button02);

		boton.setText(getText(R.string.btn_si));
		boton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View view) {
				final EditText editPassword = (EditText) v.findViewById(R.id.editPassword);
				editPassword.setVisibility(View.VISIBLE);
				editPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				boton2.setText(R.string.btn_cancel);
				boton.setText(R.string.btn_ok);

				boton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view1) {
						boolean resultado;
						String nota = editPassword.getText().toString();
						// The note dialog is closed whatever the result, before the outcome dialog
						// opens.
						resultado = PersistirCuestionario(completo, nota);
						alert.cancel();

						if (resultado) {
							final AlertDialog alert2 = new AlertDialog.Builder(Flujo.this).create();
							LayoutInflater layoutInflater = getLayoutInflater();
							View v2 = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
							alert2.setView(v2);
							alert2.setInverseBackgroundForced(true);
							alert2.setIcon(R.drawable.icon);
							alert2.setTitle(theForm.getFormName());
							alert2.setCancelable(false);
							TextView texto2 = (TextView) v2.findViewById(R.id.TextView01);
							texto2.setText(getText(R.string.valoracion_guardada));
							Button boton = (Button) v2.findViewById(R.id.Button01);
							boton.setText(getText(R.string.btn_ok));
							boton.setOnClickListener(new Button.OnClickListener() {
								public void onClick(View v) {
									alert2.dismiss();
									finish();
								}
							});

							alert2.show();
						} else {
							final AlertDialog alert2 = new AlertDialog.Builder(Flujo.this).create();
							LayoutInflater layoutInflater = getLayoutInflater();
							View v2 = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
							alert2.setView(v2);
							alert2.setInverseBackgroundForced(true);
							alert2.setIcon(R.drawable.icon);
							alert2.setTitle(theForm.getFormName());
							alert2.setCancelable(false);
							TextView texto2 = (TextView) v2.findViewById(R.id.TextView01);
							texto2.setText("No se ha podido almacenar la valoración en el dispositivo");
							Button boton = (Button) v2.findViewById(R.id.Button01);
							boton.setText(getText(R.string.btn_ok));
							boton.setOnClickListener(new Button.OnClickListener() {
								public void onClick(View v) {
									// On failure only the message closes, so the questionnaire
									// remains open and can be saved again.
									alert2.dismiss();
								}
							});
							alert2.show();
						}
					}
				});
			}
		});

		boton2.setText(getText(R.string.btn_no));
		boton2.setVisibility(View.VISIBLE);
		boton2.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View view) {
				alert.cancel();
				boolean resultado = PersistirCuestionario(completo, null);
				if (resultado) {
					final AlertDialog alert2 = new AlertDialog.Builder(Flujo.this).create();
					LayoutInflater layoutInflater = getLayoutInflater();
					View v2 = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
					alert2.setView(v2);
					alert2.setInverseBackgroundForced(true);
					alert2.setIcon(R.drawable.icon);
					alert2.setTitle(theForm.getFormName());
					alert2.setCancelable(false);
					TextView texto2 = (TextView) v2.findViewById(R.id.TextView01);
					texto2.setText(getText(R.string.valoracion_guardada));

					Button boton = (Button) v2.findViewById(R.id.Button01);
					boton.setText(getText(R.string.btn_ok));
					boton.setOnClickListener(new Button.OnClickListener() {
						public void onClick(View v) {
							alert2.dismiss();
							finish();
						}
					});

					alert2.show();
				} else {
					final AlertDialog alert2 = new AlertDialog.Builder(Flujo.this).create();
					LayoutInflater layoutInflater = getLayoutInflater();
					View v2 = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
					alert2.setView(v2);
					alert2.setInverseBackgroundForced(true);
					alert2.setIcon(R.drawable.icon);
					alert2.setTitle(theForm.getFormName());
					alert2.setCancelable(false);
					TextView texto2 = (TextView) v2.findViewById(R.id.TextView01);
					texto2.setText("No se ha podido almacenar la valoración en el dispositivo");
					Button boton = (Button) v2.findViewById(R.id.Button01);
					boton.setText(getText(R.string.btn_ok));
					boton.setOnClickListener(new Button.OnClickListener() {
						public void onClick(View v) {
							alert2.dismiss();
						}
					});
					alert2.show();
				}

			}
		});

		alert.show();

	}

	/**
	 * Runs only when getSubmitTo() equals "loopback" and all page checks pass; otherwise nothing
	 * happens and no message is shown.
	 */
	protected void persistirEnviarCuestionario(MenuItem item) {
		if ((comprobarReglaPosteriori() && theForm.getSubmitTo().equals("loopback") && CheckPagina() &&
				CheckPatron() && CompruebaMaxMin())) {
			// Records the last page in the path before storing, as the next and save branches do.
			camino.add(theForm.getPagina_actual());
			if (item != null) {
				// item may be null; when given, it stays disabled whatever the store result.
				item.setEnabled(false);
			}
			// Stored as complete (1) with no note. The upload task starts only after the local
			// store succeeds.
			if (PersistirCuestionario(1, null)) {
				SubirHistoricosAsync subirHistoricos = new SubirHistoricosAsync();
				subirHistoricos.execute();
			} else {
				final AlertDialog alert2 = new AlertDialog.Builder(Flujo.this).create();
				LayoutInflater layoutInflater = getLayoutInflater();
				View v2 = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
				alert2.setView(v2);
				alert2.setInverseBackgroundForced(true);
				alert2.setIcon(R.drawable.icon);
				alert2.setTitle(theForm.getFormName());
				alert2.setCancelable(false);
				TextView texto2 = (TextView) v2.findViewById(R.id.TextView01);
				texto2.setText("No se ha podido almacenar la valoración en el dispositivo");
				Button boton = (Button) v2.findViewById(R.id.Button01);
				boton.setText(getText(R.string.btn_ok));
				boton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						alert2.dismiss();
					}
				});
				setTypeFaceText(texto2);
				setTypeFaceButton(boton);
				setTypeFaceAlertTittle(alert2);
				alert2.show();
			}
		}
	}


	// Stores the value received for the answer idResp in the questions of the current page
	// and refreshes the form when the question requires it.
	// An id with the "t-" prefix carries the text of an "other" option.
	public void setValue(String idResp, String valueResp) {
        // preguntasPagActual must be set before any call, because this log reads its size before
        // idResp is checked for null.
        Log.d(tag,"id: "+ idResp + " value: "+ valueResp + " - "+ preguntasPagActual.size());

        Utilidades _u=new Utilidades();

        // stays set for the rest of the call once an id with the "t-" prefix arrives
        int device = 0;
        // A null id is ignored.
        if (idResp != null){
            // When idResp is set, valueResp must be non-null because it is read here. A value like
            // "a&nbsp;b" is stored as "a b".
            if (valueResp.contains("&nbsp;")){
                valueResp = valueResp.replace("&nbsp;", " ");
            }
            // Every question on the page is checked against the same id, so one call can update
            // and redraw several questions. Some branches rewrite idResp and device ("t-"
            // stripping, label lookup, ordering split), and the rewritten values carry over to the
            // questions checked after them.
            for (int i=0; i<preguntasPagActual.size(); i++) {
                Campos_Encuesta ce =preguntasPagActual.get(i);

                // Ids containing "|" address a matrix cell and are handled only by matrix
                // questions in the else branch below.
                if (!idResp.contains("|")){
                    if (ce.getType().equalsIgnoreCase("text") || ce.getType().equalsIgnoreCase("numeric")) {
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp!=null){
                            // A null value leaves the answer unchanged, but a trigger still
                            // redraws.
                            if (valueResp!= null) {
                                ce.setContestada(true);
                                resp.setValor(valueResp);
                                resp.setContestada(true);
                            }
                            if (ce.isTrigger()) {
                                Log.d(tag, "Text:Trigger:DisplayForm");
                                if (isDebug) {
                                    initDebugStrs();
                                }
                                DisplayForm();
                            }

                        }

                    } else if (ce.getType().equalsIgnoreCase("mltext") || ce.getType().equalsIgnoreCase("mlnum")) {
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp!=null){
                            if (valueResp != null) {
                                // An empty value clears this answer. The question stays answered
                                // only while some other answer of it is still answered.
                                if (valueResp.length() <= 0){
                                    resp.setValor(valueResp);
                                    resp.setContestada(false);
                                    // Comprobamos que alguna otra respuesta está contestada
                                    boolean hayContestada = false;
                                    for (Respuesta otraResp : ce.getRespuestas().values()){
                                        if (otraResp != null){
                                            if (otraResp.isContestada()){
                                                hayContestada = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (hayContestada == false){
                                        ce.setContestada(false);
                                    } else {
                                        ce.setContestada(true);
                                    }
                                } else {
                                    ce.setContestada(true);
                                    resp.setValor(valueResp);
                                    resp.setContestada(true);
                                    Log.d(tag, "RespTexto:" + resp.toString());
                                }
                            }

                            if (ce.isTrigger()) {
                                if (isDebug) {
                                    initDebugStrs();
                                }
                                Log.d(tag, "Trigger:DisplayForm ML " + ce.getPubpr());
                                DisplayForm();
                            }

                        }
                    }else if (ce.getType().equalsIgnoreCase("datepicker")) {
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp!=null){
                            if (valueResp!= null) {
                                ce.setContestada(true);
                                resp.setValor(valueResp);
                                resp.setContestada(true);
                            }

                            // Date and countdown questions redraw on every matched id, whether or
                            // not they are triggers.
                            Log.d(tag, "datepicker:Trigger:DisplayForm");
                            DisplayForm();

                        }
                    } else if (ce.getType().equalsIgnoreCase("countdown")) {
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp!=null){
                            if (valueResp!= null) {
                                ce.setContestada(true);
                                resp.setValor(valueResp);
                                resp.setContestada(true);
                            }

                            Log.d(tag, "countdown:Trigger:DisplayForm");
                            DisplayForm();

                        }
                    } else if (ce.getType().equalsIgnoreCase("barcode")) {
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp!=null){
                            if (valueResp!= null) {
                                ce.setContestada(true);
                                resp.setValor(valueResp);
                                resp.setContestada(true);
                            }

                            // tambien podemos llegar con una Photo
                            if (ce.isTrigger() || idFoto != null){
                                Log.d(tag, "barcode:Trigger:DisplayForm");
                                DisplayForm();

                                // reseteamos
                                idFoto = null;
                            }
                        }

                    } else if (ce.getType().equalsIgnoreCase("ordenacion")) {
                        // valueResp llega como "etiqueta#valor"
                        String[] info = valueResp.split("\\#");
                        valueResp = info[0];
                        // Without a "#" in the value, nothing is stored for this question. Only
                        // the label is left in valueResp for the lookup below.
                        if (info.length > 1){
                            String value = info[1];

                            //ejemplo idresp --> -1-10
                            if (idResp.contains("-")){
                                // The answer id is the middle field: "-1-10" splits into "", "1"
                                // and "10", and "1" is kept.
                                String[] idpair = idResp.split("\\-");
                                idResp = idpair[1];
                            }

                            List<Integer> listaOrdenada = new ArrayList<Integer>();
                            if (device == 0 && idResp != null) {
                                Log.d(tag, "ce.getPubpr() == Integer.parseInt(idresp)");
                                if (_u.isNumeric(idResp)) {
                                    // The label lookup runs only when idResp equals this
                                    // question's own id; otherwise idResp is used directly as the
                                    // answer key. There is no break, so the loop still collects
                                    // every answered position, and the last label match wins.
                                    if (ce.getPubpr() == Integer.parseInt(idResp)) {
                                        Log.d(tag, "Despues ce.getPubpr() == Integer.parseInt(idresp)");
                                        for (String key : ce.getRespuestas().keySet()) {
                                            Respuesta resp = (Respuesta) ce.getRespuestas().get(key);
                                            if (resp != null) {
                                                if (resp.getLabel().equalsIgnoreCase(valueResp)) {
                                                    idResp = resp.getPubrr();
                                                }

                                                // comprobamos los valores ordenados de las respuestas ya contestadas
                                                // para que la respuesta no sea mas alta que el valor ordenado anterior + 1
                                                if (resp.isContestada() && !resp.getPubrr().equalsIgnoreCase("-1") && resp.getValor() != null) {
                                                    if (resp.getValor().length() > 0)
                                                        listaOrdenada.add(Integer.parseInt(resp.getValor()));
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            Collections.sort(listaOrdenada);
                            int maxvalpos = -1;
                            // Finds the end of the gap-free run of positions starting at 0, and
                            // tolerates duplicates. For example, [0,1,3] gives 1 and [0,0,1] gives
                            // 1. [1,2] gives -1 because 0 is missing, and an empty list also
                            // leaves -1.
                            for (int j = 0; j < listaOrdenada.size(); j++) {
                                if ((maxvalpos + 1) < listaOrdenada.get(j)) {
                                    break; // found a gap!
                                } else {
                                    if (maxvalpos < listaOrdenada.get(j)) {
                                        maxvalpos = listaOrdenada.get(j);
                                    }
                                }
                            }

                            Log.d(tag, "idresp " + idResp + " valor " + value + " maxVal " + maxvalpos);

                            Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                            if (resp != null){
                                Log.d(tag, "t- resp != null");

                                // A position more than one past the run is pulled back to the next
                                // free slot. With the run ending at 1, "5" becomes "2" while "2"
                                // is kept. With no run, any value above 0 becomes "0".
                                if ((Integer.parseInt(value)-1) > maxvalpos) {

                                    if (maxvalpos == -1) {
                                        value = "0";
                                    } else if (listaOrdenada.size() == 0) {
                                        value = Integer.toString(maxvalpos);
                                    } else {
                                        value = Integer.toString(maxvalpos + 1);
                                    }
                                }

                                // recorrer respuestas y mirar cual tiene el mismo valor
                                for (Respuesta otraRadio : ce.getRespuestas().values()){

                                    if (otraRadio != null){
                                        if (!otraRadio.getPubrr().equalsIgnoreCase(idResp)){
                                            if (otraRadio.isContestada()){
                                                //apagar la otra debido a que tiene el mismo valor
                                                if (otraRadio.getValor().equalsIgnoreCase(value)){
                                                    otraRadio.setContestada(false);
                                                }
                                            }
                                        }
                                    }
                                }

                                ce.setContestada(true);
                                resp.setValor(value);
                                resp.setContestada(true);

                                if (resp.isOtros()){
                                    if (device != 0 && valueResp != null){
                                        resp.setTextoOtros(valueResp);
                                    }
                                }

                                // Ordering questions redraw on every stored position, whether or
                                // not they are triggers.
                                if (device == 0) {
                                    Log.d(tag, "Choice:DisplayForm");
                                    if (isDebug) {
                                        initDebugStrs();
                                    }
                                    DisplayForm();
                                }
                            }
                        }

                    }
                    else if (ce.getType().equalsIgnoreCase("photography")) {

                        String idResp2 = idResp;
                        // The prefix is stripped only for the lookup. idResp keeps "t-" and device
                        // is left unchanged, so later questions still see the original id.
                        if (idResp.contains("t-")){
                            idResp2 = idResp.replace("t-", "");
                        }

                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp2);
                        if (resp != null){

                            // A null value stores nothing, but the redraw below still happens.
                            if (valueResp!= null) {
                                ce.setContestada(true);
                                resp.setValor(valueResp);
                                resp.setContestada(true);
                            }
                            // con las plantillas 2 y 4 no se refresca la pagina tras tomar una foto
                            if (!ce.getPlantillapreg().equalsIgnoreCase("2") && !ce.getPlantillapreg().equalsIgnoreCase("4")){
                                if (isDebug) {
                                    initDebugStrs();
                                }
                                DisplayForm();
                            }
                        } else {
                            Log.d(tag, "Photo resp == null");
                        }
                    } else if (ce.getType().equalsIgnoreCase("groupbutton")) {

                        // Stripping "t-" also sets device for the rest of the call, so later
                        // questions on the page see the stripped id and skip their redraws.
                        // replace removes every "t-", not only a leading one.
                        if (idResp.contains("t-")){
                            idResp = idResp.replace("t-", "");
                            device = 1;
                        }
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp!=null){
                            // recorrer respuestas y dar el valor contestado al correcto y no contestada al resto
                            for (Respuesta otraResp : ce.getRespuestas().values()){
                                if (otraResp != null){
                                    if (!otraResp.getPubrr().equalsIgnoreCase(idResp)){
                                        ce.setContestada(true);
                                        otraResp.setContestada(false);
                                    } else {// marcada
                                        if (idResp!= null) {
                                            ce.setContestada(true);
                                            otraResp.setValor(idResp);
                                            otraResp.setContestada(true);
                                            if (otraResp.isOtros()){
                                                if (device != 0 && valueResp != null){
                                                    otraResp.setTextoOtros(valueResp);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Text for an "other" option (device 1) only updates textoOtros, so
                            // typing does not rebuild the form.
                            if (ce.isTrigger() && device == 0) {
                                if (isDebug) {
                                    initDebugStrs();
                                }
                                Log.d(tag, "Radio:Trigger:DisplayForm");
                                DisplayForm();
                            }
                        }
                    } else if (ce.getType().equalsIgnoreCase("autocomplete")) {
                        if (idResp.contains("t-")){
                            idResp = idResp.replace("t-", "");
                            device = 1;
                        }
                        Log.d(tag, "Resps autocomple " + ce.getRespuestas().size());
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp != null){
                            Log.d(tag, "t- resp != null");
                            // recorrer respuestas y dar el valor contestado al correcto y no contestada al resto
                            for (Respuesta otraRadio : ce.getRespuestas().values()){
                                if (otraRadio != null){
                                    if (!otraRadio.getPubrr().equalsIgnoreCase(idResp)){
                                        ce.setContestada(true);
                                        otraRadio.setContestada(false);
                                    } else {// marcada
                                        if (idResp!= null) {
                                            ce.setContestada(true);
                                            otraRadio.setValor(idResp);
                                            otraRadio.setContestada(true);
                                            if (otraRadio.isOtros()){
                                                if (device != 0 && valueResp != null){
                                                    otraRadio.setTextoOtros(valueResp);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (ce.isTrigger() && device == 0) {
                                if (isDebug) {
                                    initDebugStrs();
                                }
                                Log.d(tag, "Autocomplete:Trigger:DisplayForm");
                                DisplayForm();
                            }

                        }
                    } else if (ce.getType().equalsIgnoreCase("choice")) {
                        if (idResp.contains("t-")){
                            idResp = idResp.replace("t-", "");
                            device = 1;
                        }

                        // If any answer is an "other" option, a selection redraws even when the
                        // question is not a trigger, so the form can react to it.
                        boolean otros=false;
                        for (Respuesta otrasResps : ce.getRespuestas().values()){
                            if (otrasResps.isOtros()){
                                otros=true;
                                break;
                            }
                        }

                        // si idResp es el id de la pregunta, valueResp trae la etiqueta de la respuesta: buscamos su id
                        if (device == 0 && idResp != null) {
                            if (_u.isNumeric(idResp)) {
                                if (ce.getPubpr() == Integer.parseInt(idResp)) {
                                    for (String key : ce.getRespuestas().keySet()) {
                                        Respuesta otraRadio = (Respuesta) ce.getRespuestas().get(key);
                                        if (otraRadio != null) {
                                            // The first case-insensitive label match wins. If no
                                            // label matches, idResp stays the question id and is
                                            // then looked up as an answer key.
                                            if (otraRadio.getLabel().equalsIgnoreCase(valueResp)) {
                                                idResp = otraRadio.getPubrr();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);

                        if (resp != null){

                            // recorrer respuestas y dar el valor contestado al correcto y no contestada al resto
                            for (Respuesta otraRadio : ce.getRespuestas().values()){
                                if (otraRadio != null){
                                    if (!otraRadio.getPubrr().equalsIgnoreCase(idResp)){
                                        ce.setContestada(true);
                                        otraRadio.setContestada(false);
                                    } else {// marcada
                                        if (idResp!= null) {
                                            ce.setContestada(true);
                                            otraRadio.setValor(idResp);
                                            otraRadio.setContestada(true);

                                            if (otraRadio.isOtros()){
                                                if (device != 0 && valueResp != null){
                                                    otraRadio.setTextoOtros(valueResp);
                                                }
                                            }
                                        }
                                    }

                                }
                            }

                            if (ce.isTrigger() && device == 0) {
                                if (isDebug) {
                                    initDebugStrs();
                                }
                                Log.d(tag, "Choice:DisplayForm");
                                DisplayForm();
                            } else if (otros && device == 0){
                                Log.d(tag, "Choice:DisplayForm2");
                                DisplayForm();
                            }

                        }
                    } else if (ce.getType().equalsIgnoreCase("checkbox")) {

                        if (idResp.contains("t-")) {
                            idResp = idResp.replace("t-", "");
                            device = 1;
                        }
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp != null) {

                            // The value is set to the id before the toggle, so it is written even
                            // when the click unmarks the answer.
                            resp.setValor(idResp);
                            // un segundo clic desmarca una respuesta contestada que no es clean
                            if (resp.isContestada() && !resp.isClean() && device == 0) {
                                // A text update for "other" (device 1) never unmarks. The question
                                // stays marked answered even when this unmarks its last answer.
                                ce.setContestada(true);
                                resp.setContestada(false);
                            } else {// marcada
                                if (idResp != null) {
                                    ce.setContestada(true);
                                    resp.setContestada(true);

                                    // la respuesta otros puede llevar un campo de texto asociado
                                    if (resp.isOtros()) {
                                        if (device != 0 && valueResp != null) {
                                            resp.setTextoOtros(valueResp);
                                        }
                                    }
                                }
                            }

                            if (resp.isClean()) {// una respuesta clean (p. ej. ninguna) desmarca las demas
                                for (Respuesta otraResp : ce.getRespuestas().values()){
                                    if (otraResp != null) {
                                        if (!otraResp.getPubrr().equalsIgnoreCase(idResp)) {
                                            otraResp.setContestada(false);
                                        }
                                    }
                                }
                            } else { // si se marca otra, se desmarcan las respuestas clean
                                for (Respuesta otraResp : ce.getRespuestas().values()){
                                    if (otraResp != null) {
                                        // A clean answer is cleared only when it is not the one
                                        // just clicked.
                                        if (otraResp.isClean() && !otraResp.getPubrr().equalsIgnoreCase(idResp)) {
                                            otraResp.setContestada(false);
                                        }
                                    }
                                }
                            }
                            if (ce.isTrigger() && device == 0) {
                                if (isDebug) {
                                    initDebugStrs();
                                }
                                Log.d(tag, "Check:DisplayForm:Trigger2");
                                DisplayForm();
                            }
                        }
                    }
                    else if (ce.getType().equalsIgnoreCase("busqueda")) {
                        Respuesta resp = (Respuesta) ce.getRespuestas().get(idResp);
                        if (resp != null && valueResp != null){
                            // se desmarcan las respuestas de nivel igual o mayor
                            int nivel = ((Busqueda)resp.getBusquedas().get(0)).getNivel();

                            for (Respuesta otraResp : ce.getRespuestas().values()){
                                if (otraResp != null){
                                    if (!otraResp.getPubrr().equalsIgnoreCase(idResp)){
                                        // For example, picking a level-2 answer clears the other
                                        // level-2 and level-3 answers and keeps the level-1 ones.
                                        if (nivel <= ((Busqueda)otraResp.getBusquedas().get(0)).getNivel()){
                                            otraResp.setContestada(false);
                                        }
                                    } else {
                                        otraResp.setValor(valueResp);
                                        otraResp.setContestada(true);
                                    }
                                    ce.setContestada(true);
                                }
                            }
                            Log.d(tag, "DisplayForm:Busqueda " + idResp + " valor:" + valueResp);
                            if (isDebug) {
                                initDebugStrs();
                            }
                            // Search questions redraw on every stored value, whether or not they
                            // are triggers.
                            DisplayForm();
                        }
                    } else if (ce.getType().equalsIgnoreCase("matriz")) {

                        Log.d(tag, "Entramos matriz ");
                        // idResp is parsed as an int here. When a matrix is on the page, an id
                        // without "|" must be numeric, or Integer.parseInt throws
                        // NumberFormatException.
                        if (ce.getPubpr() == Integer.parseInt(idResp)) {
                            Log.d(tag, "Encontrada matriz " + idResp);
                            // The value has the form "rowQuestionId,v1,v2". For example, "12,3,4"
                            // sends "3" and "4" to the first two answers of row 12.
                            String[] info = valueResp.split("\\,");
                            Campos_Encuesta cePreg = null;
                            // buscar la pregunta
                            for (Campos_Encuesta pregunta : ce.getPreguntasMatriz()) {
                                if (pregunta.getPubpr() == Integer.parseInt(info[0])) {
                                    Log.d(tag, "Encontrada matriz " + info[0]);
                                    cePreg = pregunta;
                                    break; // already found question
                                }
                            }
                            if (cePreg == null) {
                                Log.d(tag, "cePreg == null");
                            } else {
                                ce.setContestada(true);
                                int c = 1; // the first value in the info is the id of the question

                                // Answers are numbered in the order values() returns them. Only
                                // the first two receive a value, and info needs an entry for each
                                // of them or indexing throws.
                                for (Respuesta resp : cePreg.getRespuestas().values()) {
                                    if (resp != null && c <= 2) {
                                        setValueMatriz(cePreg, resp, info[c], info[0], ce.isTrigger());
                                    }
                                    c++;
                                }
                            }
                        }

                    }
                }else {


                    Campos_Encuesta cePreg = null;
                    // aunque ce sea una matriz, puede llegar el idpreg de una pregunta que es un
                    // campo de la misma, la buscamos...
                    if (ce.getType().equalsIgnoreCase("matriz")){

                        // Matrix cell ids have the form "rowQuestionId|answerKey". For example,
                        // "12|34" sets answer "34" of row 12 to the whole valueResp.
                        if (idResp.contains("|")){
                            String[] info = idResp.split("\\|");

                            // There is no break, so the last matching row wins.
                            for (Campos_Encuesta pregunta : ce.getPreguntasMatriz()){
                                if (pregunta.getPubpr() == Integer.parseInt(info[0])){
                                    cePreg = pregunta;
                                }
                            }

                            if (cePreg != null){
                                ce.setContestada(true);
                                Respuesta resp = (Respuesta) cePreg.getRespuestas().get(info[1]);
                                if (resp != null){
                                    setValueMatriz(cePreg, resp, valueResp, info[0], ce.isTrigger());
                                }
                            }
                        }
                    }
                }
            }
        }

	}
	/**
	 * These permission request codes are kept apart from the request codes used in
	 * onActivityResult.
	 */
	protected static final int PERM_AUDIO = 126;
protected static final int PERM_PHOTO = 125;
	
	// Cuando un elemento pierde el foco se conteste crea el campo indice
	// Y se autoriza el avance a siguiente pregunta
	/**
	 * When an element loses the focus indice field is created
	 * And is authorizes the progress to next question
	 * 
	 * @param pubpr A question identifier
	 */
    public void setOnBlur(String pubpr) {
		// Only text, numeric, mltext and mlnum questions update the index, and every question
		// whose pubpr matches does so. The script call is posted to the UI thread because WebView
		// methods must run there.
		for(int i = 0; i < preguntasPagActual.size(); i++){
			final Campos_Encuesta ce = preguntasPagActual.get(i);
			if(Integer.toString(ce.getPubpr()).equalsIgnoreCase(pubpr) && (ce.getType().equalsIgnoreCase("text") || ce.getType().equalsIgnoreCase("numeric")
					|| ce.getType().equalsIgnoreCase("mltext") || ce.getType().equalsIgnoreCase("mlnum"))){
				
				if(CheckPregunta(ce)){
					ce.setContestadaIndice(true);
					runOnUiThread(new Runnable() {
					    public void run() {
					    	 wv.loadUrl("javascript:indiceRespondida(" +ce.getPubpr() + "," + ce.isRequired() + ");");
					    }
					});
				}else{
					ce.setContestadaIndice(false);
					runOnUiThread(new Runnable() {
					    public void run() {
					    	 wv.loadUrl("javascript:indiceNoRespondida(" +ce.getPubpr() + "," + ce.isRequired() + ");");
					    }
					});
				}
			}
		}
    }
	
	//Mantiene la respuesta dada a la pregunta matricial anterior
	/**
	 * Maintains the response to the previous matrix question
	 * 
	 * @param ce A {@link Campos_Encuesta} Object of type matrix
	 * @param respuesta {@link Respuesta} Object linked to the question
	 * @param valueResp Value of the response entered by the user
	 * @param pubpr Question to which the current response is associated
	 * @param forceDisplay Forces the form to be redrawn
	 */
	public void setValueMatriz(final Campos_Encuesta ce, Respuesta respuesta, String valueResp,String pubpr, boolean forceDisplay ){
		Log.d(tag,"ce tipo: " + ce.getType() + " Respuesta: " + respuesta.toString() + " - valueResp = " + valueResp);
		//Type text
		if(ce.getType().equalsIgnoreCase("text") || ce.getType().equalsIgnoreCase("numeric") || ce.getType().equalsIgnoreCase("datepicker") ){
			if(respuesta!= null && valueResp!=null){
				ce.setContestada(true);
				respuesta.setValor(valueResp);
				respuesta.setContestada(true);
				Log.d(tag,"RespTexto:" + respuesta.toString());
			}
			if(ce.isTrigger()){
				if(isDebug) {
					initDebugStrs();
				}
				Log.d(tag,"MatTexts:Trigger:" + "DisplayForm");
				DisplayForm();
			}
		}else if(ce.getType().equalsIgnoreCase("mltext") || ce.getType().equalsIgnoreCase("mlnum")){
			// Si es una respuesta valida
			if(respuesta!= null && valueResp!=null){
				// si esta vacia significa que no esta contestda
				if(valueResp.length() <=0 ){
					respuesta.setValor(valueResp);
					respuesta.setContestada(false);
					// recorremos el arrayList de respuesta a ver si hay al menos una contestada
					boolean nohay1contstada = true;
					for(Respuesta otraResp:ce.getRespuestas().values()){
						if(otraResp!=null){
							if(otraResp.isContestada()){
								nohay1contstada = false;
								break;
							}
						}
					}
					if(nohay1contstada){
						ce.setContestada(false);
					}else{
						ce.setContestada(true);
					}
				}else{
					// Hay un texto por lo que hay al menos una respuesta hecha
					ce.setContestada(true);
					respuesta.setValor(valueResp);
					respuesta.setContestada(true);
					Log.d(tag,"RespTexto:" + respuesta.toString());
				}
			}
			if(ce.isTrigger()){
				if(isDebug) {
					initDebugStrs();
				}
				Log.d(tag,"MatML:Trigger:" + "DisplayForm");
				DisplayForm();
			}
		}else if(ce.getType().equalsIgnoreCase("groupbutton")){
			// Si hay respuesta
			if(respuesta!= null){
				// recorremos el arrayList de respuesta a ver que respuesta es la que esta seleccionada
				for(Respuesta otraResp:ce.getRespuestas().values()){
					// Groupbutton rule: any non-null response marks the question answered. Only
					// responses whose pubpr equals the given pubpr change; the one whose pubrr
					// matches valueResp is selected and its siblings are cleared. A null valueResp
					// matches none, so all of them are cleared. A non-numeric pubpr makes parseInt
					// throw NumberFormatException.
					if(otraResp!=null){
						ce.setContestada(true);
						if(otraResp.getPubpr()==Integer.parseInt(pubpr)){
							if(!otraResp.getPubrr().equalsIgnoreCase(valueResp)){
								otraResp.setContestada(false);
							}else{
								if(valueResp!=null){
									otraResp.setValor(valueResp);
									otraResp.setContestada(true);
								}
							}
						}
					}
					// registramos esa respuesta en el log
					lw.writeStringLog("RespMat", otraResp.toString());
				}
				if(ce.isTrigger()){
					if(isDebug) {
						initDebugStrs();
					}
					Log.d(tag,"MATRadio:Trigger:" + "DisplayForm");
					DisplayForm();
				}
			}
		}else if(ce.getType().equalsIgnoreCase("autocomplete")){
			// Si hay respuesta
			if(respuesta!= null){
				// recorremos el arrayList de respuesta a ver que respuesta es la que esta seleccionada
				for(Respuesta otraResp:ce.getRespuestas().values()){
					if(otraResp!=null){
						ce.setContestada(true);
						if(otraResp.getPubpr()==Integer.parseInt(pubpr)){
							if(!otraResp.getPubrr().equalsIgnoreCase(valueResp)){
								otraResp.setContestada(false);
							}else{
								if(valueResp!=null){
									otraResp.setValor(valueResp);
									otraResp.setContestada(true);
								}
							}
						}
					}
						
				}
				
				if(ce.isTrigger()){
					if(isDebug) {
						initDebugStrs();
					}
					Log.d(tag,"MatAutoCom:Trigger:" + "DisplayForm");
					DisplayForm();
				}
			}
		}else if(ce.getType().equalsIgnoreCase("checkbox")){
			// Si hay respuesta
			if (respuesta!= null){
				respuesta.setValor(valueResp);
				ce.setContestada(true);
				
				int numContestadas = 0;
				
				
				// Si la opcion del check esta contestada y no es una opcion de limpiar
				// la ponemos como no contestada para que si se vuelve a clicar sobre ella se ponga contestada.
				// De lo contrario simplemente la marcamos como que esta contestada
				if(!(respuesta.isContestada() && !respuesta.isClean())){
					respuesta.setContestada(true);
				}else{
					respuesta.setContestada(false);
					for(Respuesta otraResp:ce.getRespuestas().values()){
						if(otraResp != null && otraResp.isContestada()){
							numContestadas++;
						}
					}
					if(numContestadas==0){
						ce.setContestada(false);
					}
				}
				
				// Si pulsa sobre una de las opciones "clean"
				// limpiamos todas las respuestas que no sean las de limpiar
				if(respuesta.isClean()){
					for(Respuesta otraResp:ce.getRespuestas().values()){
						if(otraResp!=null){
							if(!otraResp.getPubrr().equalsIgnoreCase(valueResp)){
								otraResp.setContestada(false);
							}
							
						}	
					}
					
				// En caso contrario se limpian las opciones "clean" distintas de la pulsada
				}else {
					for(Respuesta otraResp:ce.getRespuestas().values()){
						if(otraResp!=null){
							if(!otraResp.getPubrr().equalsIgnoreCase(valueResp) && otraResp.isClean()){
								otraResp.setContestada(false);
								
							}
						}
					}
				}

				if(ce.isTrigger()){
					if(isDebug) {
						initDebugStrs();
					}
					Log.d(tag,"MatCheck:DisplayForm:" + "Trigger2");
					DisplayForm();
				}
			}
			
		}
		
		// Si esta el forceDisplay se vuelve a pintar el formulario
		if(forceDisplay){
			if(isDebug) {
				initDebugStrs();
			}
			Log.d(tag,"Mat:Trigger:" + "DisplayForm");
	    	DisplayForm();
		}
		
	}
	
	@Override
	public void onBackPressed(){
    	setOnBackPressed();
    }
	
	protected void setOnBackPressed(){
		// Back is ignored while a video is playing. The dialog cannot be cancelled. Yes saves the
		// note only when idc is neither -1 nor 0, otherwise it just finishes; No only closes the
		// dialog.
		if(!isVideoPlaySelected){
			LayoutInflater li = getLayoutInflater();
			View layout = li.inflate(R.layout.popuptxtencuesta, null);
			final AlertDialog alert =  new AlertDialog.Builder(this).create();
			alert.setView(layout);
			alert.setInverseBackgroundForced(true);
			alert.setIcon(R.drawable.icon);
			alert.setTitle(R.string.app_name);
			alert.setCancelable(false);
			
			final Button btn = (Button)layout.findViewById(R.id.Button01);
			btn.setText(getText(R.string.btn_si));
			btn.setOnClickListener(
					new View.OnClickListener(){
						public void onClick(View v){
							alert.dismiss();
							if(idc != -1 && idc != 0){
								guardarNotaHistorico();
							}else{
								finish();		
							}
						}
					}
				);
			
			final Button btn1 = (Button)layout.findViewById(R.id.Button02);
			btn1.setText(getText(R.string.btn_no));
			btn1.setOnClickListener(
					new View.OnClickListener(){
						public void onClick(View v){
							alert.dismiss();
						}
					}
				);
			btn1.setVisibility(View.VISIBLE);

			final TextView tv2 = (TextView)layout.findViewById(R.id.TextView01);
			// The warning text depends on whether anything has been answered yet.
			if(contestada == 0){
				tv2.setText(R.string.lab_salir_sin_guardar_no_hist);
			}else{
				tv2.setText(R.string.lab_salir_sin_guardar);
			}
			
			ProgressBar pb = (ProgressBar) layout.findViewById(R.id.progressBar1);
			pb.setVisibility(View.GONE);

			setTypeFaceText(tv2);
			setTypeFaceButton(btn);
			setTypeFaceButton(btn1);
			setTypeFaceAlertTittle(alert);

			alert.show();
		}
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resCode,Intent arch)
	{
		super.onActivityResult(reqCode, resCode, arch);
		Log.d(tag,"onActivityResult " + resCode + " request " + reqCode);
		// Request codes 2000, 0 and 1 are handled whatever the result code; 2000 toggles the video
		// flag rather than clearing it. Every other request code is acted on only with RESULT_OK,
		// so a cancelled pick for codes 2, 3, 10 or 11 leaves isPhotoSelected as it was.
		if(reqCode == 2000){ 
			isVideoPlaySelected = !isVideoPlaySelected;
		}else if(reqCode == 0){
			 isPhotoSelected = false;
		}else if(reqCode == 1){
			 isPhotoSelected = false;
		}else if (resCode == RESULT_OK){
			
			if (reqCode == 2) 				// SELECCIONADA FOTO DE LA GALERIA
	        {
				if(!isCamaraSelected)
				{
					if(arch != null){
						Uri uriImage=arch.getData();
						//URI real path
						String realPath = getRealPathFromURI(uriImage);
						// When no real path can be resolved from the content URI, the URI's own
						// path is used instead.
						if(realPath == null && uriImage != null)
							realPath = uriImage.getPath();
						setSelectPhoto(realPath);
					}
					isPhotoSelected = false;						
				}

	        }else if (reqCode == 3) // SELECCIONADO DESDE LA GALERIA DE LA APLICACION, SE RECIBE UNA uri
			{										 
				String path = null;
				if(arch==null){ // NO SE HA SELECCIONADO NADA
					return;
				}
				Uri uriImage=arch.getData();
				if(uriImage==null||uriImage.getScheme()==null)
					return;			
					// A scheme containing "file" already carries a filesystem path. Other schemes
					// are resolved through ut; a failure is logged, path stays null and no photo
					// is set.
					if(uriImage.getScheme().contains("file")){
					// VIENE CON UNA RUTA DE FICHERO
					path=uriImage.getPath();
				}else{
					try{
						path=ut.getPath(uriImage);
					}catch(Exception ex){
						lw.writeExceptionLog(tag, ex);
					}
				}
				if(path!=null)
					setSelectPhoto(path);
				isPhotoSelected = false;// finalizada la recuperación de las imagenes des la galería de la aplicación
			}else if (reqCode == 10){
				if(isCamaraSelected){
					// The camera screen returns its result in the "data" extra; it is stored in
					// the field idFoto, and the form is then redrawn.
					String data = arch.getStringExtra("data");
					setValue(idFoto, data);
					Log.d(tag,"DisplayForm:Photo");
					DisplayForm();
					isPhotoSelected = false;
				}					
			}else if (reqCode == 11){
				// METER LA FOTO EN LA GALERIA
				if(currentPicturePath != null){
					ut.addMediaToGallery(currentPicturePath);
					ut.scaleAndRotatePicture(currentPicturePath);
					setSelectPhoto(currentPicturePath);
					currentPicturePath = null;
				}
				isPhotoSelected = false;
			}
	    }	
	}
	
	@Override
	public void onLocationChanged(Location loc) {
		// Fixes without accuracy are ignored, because the comparison relies only on accuracy.
		if (loc.hasAccuracy()) {
			if (isBetterLocation(loc, currentBestLocation)) 
			  {
				  currentBestLocation = loc;
				  theForm.setLatitud(currentBestLocation.getLatitude());
				  theForm.setLongitud(currentBestLocation.getLongitude());
				  theForm.setPrecision(currentBestLocation.getAccuracy());

				  // One entry is appended per accepted fix, each ending in '#'.
				  trackGPS += "" + currentBestLocation.getLatitude() + "," + currentBestLocation.getLongitude() 
				  						+ "," + currentBestLocation.getAccuracy() + "#";
			  }
		}
	}
	
	/**
	 * Same logic as onLocationChanged, callable directly; keep the two in step.
	 */
	public void locationChanged(Location loc) {
		if (loc.hasAccuracy()) {
			if (isBetterLocation(loc, currentBestLocation)) 
			  {
				  currentBestLocation = loc;
				  theForm.setLatitud(currentBestLocation.getLatitude());
				  theForm.setLongitud(currentBestLocation.getLongitude());
				  theForm.setPrecision(currentBestLocation.getAccuracy());

				  trackGPS += "" + currentBestLocation.getLatitude() + "," + currentBestLocation.getLongitude() 
				  						+ "," + currentBestLocation.getAccuracy() + "#";
			  }
		}
	}
	
	/**
	 * Returns the best fix's precision. It returns -1 while GPS is active but there is no fix yet,
	 * and -2 when GPS is not active.
	 */
	public float getGPSPrecision(){
		if(gpsActivo.equalsIgnoreCase("GPS Activo")){
			if(currentBestLocation != null)
				return theForm.getPrecision(); 
			else
				return -1; // Obteniendo precision
		}else{
			return -2; //GPS No Activo
		}
	}
	
	public int getHayGPS(){
		return theForm.getHayGPS();
	}
	
	/**
	 * A new fix replaces the current one only when it is more accurate by at least one whole
	 * metre; its time and provider do not decide the outcome, so an equally accurate newer fix is
	 * rejected.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) 
	{
	    if (currentBestLocation == null) 
	    {
	        // A new location is always better than no location
	        return true;
	    }

	    // Check whether the new location fix is newer or older
	    long timeDelta  = location.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > 0? true: false;
    	boolean isSignificantlyOlder = timeDelta < 0? true: false;
	    
	    boolean isMoreAccurate = false;
	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());

	    isMoreAccurate = accuracyDelta < 0? true: false;

	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = 
	    		isSameProvider(location.getProvider(),currentBestLocation.getProvider());

	    // Only accuracy decides whether the new location is better
	    if (isMoreAccurate) 
	    {
	        return true;
	    } 
	    
	    return isMoreAccurate;
	} 
	
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	    switch(status) {
	        case LocationProvider.OUT_OF_SERVICE:
	        	Log.v(tag, "Status Changed: Out of Service");
	            break;
	        case LocationProvider.TEMPORARILY_UNAVAILABLE:
	        	Log.v(tag, "Status Changed: Temporarily Unavailable");
	            break;
	        case LocationProvider.AVAILABLE:
	        	Log.v(tag, "Status Changed: Available");
	            break;
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The GPS state is refreshed on every resume, so a provider switched on or off in settings
		// while away is noticed. This happens only for forms with getHayGPS() == 1, and not with id
		// 0, where no form is loaded.
		if(theForm != null && theForm.getHayGPS() == 1)
		{
			if(locationManager != null){
				if(locationManager.isProviderEnabled ( LocationManager.GPS_PROVIDER )){
			    	gpsActivo = "GPS Activo";
			    }else{
			    	gpsActivo = "GPS NO Activo";
			    }
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// These flags mark that this activity was stopped because it opened a camera, gallery, GPS
		// menu or video screen and expects to come back. GPS updates are removed and RESULT_OK is
		// set only when none of them is set.
		if(!isPhotoSelected && !isGPSMenuSelected && !isVideoPlaySelected){//Si hay otra actividad seleccionada abierta no se detiene el GPS
			if(locationManager !=null){
				locationManager.removeUpdates(this);
			}
			setResult(RESULT_OK);
		}
	}
	
	private void releaseWebView(){
		if (rl != null) {
    		rl.removeAllViews();
    	} 
		if(wv != null ){
    		wv.setTag(null);
    		wv.clearHistory();
    		wv.removeAllViews();
            wv.clearView();
            wv.destroy();
            wv = null;
    	}
	}
	

	@Override
	public void onDestroy() {
		Log.d(tag,"onDestroy");
		super.onDestroy();
		// All teardown steps share one try block, so an exception in one skips the remaining steps
		// and is only logged.
		try{
			isMediaRecording = true;
			stopRecording(null);
			releaseWebView();
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; the catch below absorbs it.
			unregisterReceiver(mHandleLocationReceiver);
			Runtime.getRuntime().gc();
	        System.gc();
        } catch(Exception ex){
			lw.writeExceptionLog(tag, ex);
		}
	}
	
	/**
	 * When CAMERA is granted the photo is taken at once. When it is not granted and no rationale
	 * is due, an explanation dialog is shown first; OK requests the permission and Cancel shows a
	 * toast and closes the activity. When a rationale is due, the permission is requested without
	 * a dialog.
	 */
	protected void setPermissionPhoto(final String id){
		
		final List<String> permNoExis = new ArrayList<String>();
		List<String> permNoConcedidos = new ArrayList<String>();
		if(!addPermission(permNoExis, Manifest.permission.CAMERA))
			permNoConcedidos.add(getString(R.string.perm_camara));
		if(permNoExis.size() > 0)
		{
			if (permNoConcedidos.size() > 0){
				String message = getString(R.string.perm_necesario);
				// The message reads as the lead text, then the first name after a space and the
				// rest after ", ".
				for(int i = 0; i < permNoConcedidos.size(); i++){
					if(i == 0)
						message = message + " " + permNoConcedidos.get(i);
					else
						message = message + ", " + permNoConcedidos.get(i);
				}
				showMessageOKCancel(message,
			    		new DialogInterface.OnClickListener() {
						    	@Override
						      	public void onClick(DialogInterface dialog, int which) {
						    		dialog.dismiss();
						    		idPhotoPerm = id;
						    		requestPermissions(permNoExis.toArray(new String[permNoExis.size()]),
						          PERM_PHOTO);
						      	}
			    		},
			    		true,
			    		new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						    	String message = String.format(getString(R.string.perm_needed_denied), getString(R.string.app_name), getString(R.string.perm_camara));
						    	Toast.makeText(Flujo.this, message, Toast.LENGTH_SHORT).show();
						    	finish();
						    }
			    		});
					return;
			}else{
				requestPermissions(permNoExis.toArray(new String[permNoExis.size()]),
						PERM_PHOTO);
			}
		}else{
			takePhotoWithPerm(id);
		}
	}
	
	protected void setPermissionAudio(final String id){
		final List<String> permNoExis = new ArrayList<String>();
		List<String> permNoConcedidos = new ArrayList<String>();
		if(!addPermission(permNoExis, Manifest.permission.RECORD_AUDIO))
			permNoConcedidos.add(getString(R.string.perm_record_audio));
		if(permNoExis.size() > 0)
		{
			if (permNoConcedidos.size() > 0){
				String message = getString(R.string.perm_necesario);
				for(int i = 0; i < permNoConcedidos.size(); i++){
					if(i == 0)
						message = message + " " + permNoConcedidos.get(i);
					else
						message = message + ", " + permNoConcedidos.get(i);
				}
				showMessageOKCancel(message,
			    		new DialogInterface.OnClickListener() {
						    	@Override
						      	public void onClick(DialogInterface dialog, int which) {
						    		dialog.dismiss();
						    		idAudioPerm = id;
						    		requestPermissions(permNoExis.toArray(new String[permNoExis.size()]),
						          PERM_AUDIO);
						      	}
			    		},
			    		true,
			    		new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						    	String message = String.format(getString(R.string.perm_needed_denied), getString(R.string.app_name), getString(R.string.perm_record_audio));
						    	Toast.makeText(Flujo.this, message, Toast.LENGTH_SHORT).show();
						    	finish();
						    }
			    		});
					return;
			}else{
				requestPermissions(permNoExis.toArray(new String[permNoExis.size()]),
						PERM_AUDIO);
			}
		}else{
			initAudioWithPerm(id);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Log.d(tag,"onRequestPermissionsResult " + requestCode);
		switch (requestCode) {
			case PERM_PHOTO:
			{
				// Results are looked up by permission name, so the order of the arrays does not
				// matter.
				Map<String, Integer> perms = new HashMap<String, Integer>();
				perms.put(android.Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
				for (int i = 0; i < permissions.length; i++){
	                perms.put(permissions[i], grantResults[i]);
	            }
				if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
					takePhotoWithPerm(idPhotoPerm);
				}else if (perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
					noPermPhoto();
				}
				break;
			}
			case PERM_AUDIO:
			{
				Map<String, Integer> perms = new HashMap<String, Integer>();
				perms.put(android.Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
				for (int i = 0; i < permissions.length; i++){
	                perms.put(permissions[i], grantResults[i]);
	            }
				if (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
					initAudioWithPerm(idAudioPerm);
				}else if (perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
					noPermAudio();
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}
	
	/**
	 * Refusing the camera closes the whole activity on OK.
	 */
	protected void noPermPhoto(){
		String message = String.format(getString(R.string.perm_needed_denied), getString(R.string.app_name), getString(R.string.perm_camara));
		showMessageOKCancel(message,
	    		new DialogInterface.OnClickListener() {
			    	@Override
			      	public void onClick(DialogInterface dialog, int which) {
			    		finish();
			      	}
        		}, false, null);
	}
	
	/**
	 * Refusing audio only closes the dialog; the form stays open.
	 */
	protected void noPermAudio(){
		String message = String.format(getString(R.string.perm_needed_denied), getString(R.string.app_name), getString(R.string.perm_record_audio));
		showMessageOKCancel(message,
	    		new DialogInterface.OnClickListener() {
			    	@Override
			      	public void onClick(DialogInterface dialog, int which) {
			      	}
        		}, false, null);
	}
	
	/**
	 * The permission is added to the list whenever it is not granted. The method returns false
	 * only when it is not granted and no rationale is due, which happens on the first request or
	 * after "don't ask again".
	 */
	protected boolean addPermission(List<String> permissionsList, String permission) {
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);	    
	      	// Check for Rationale Option
			return shouldShowRequestPermissionRationale(permission);
		}
		return true;
	}
	
	/**
	 * Both variants cannot be cancelled, so the user must press a button. cancelListener is used
	 * only when showCancel is true.
	 */
	protected void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, boolean showCancel,
	        DialogInterface.OnClickListener cancelListener) {
		if(showCancel){
			new androidx.appcompat.app.AlertDialog.Builder(Flujo.this)
				.setMessage(message)
				.setPositiveButton(R.string.btn_ok, okListener)
				.setNegativeButton(R.string.btn_cancel, cancelListener)
				.setCancelable(false)
				.create()
				.show();
		}else{
			new androidx.appcompat.app.AlertDialog.Builder(Flujo.this)
				.setMessage(message)
				.setPositiveButton(R.string.btn_ok, okListener)
				.setCancelable(false)
				.create()
				.show();
		}
	}

	@SuppressWarnings({"UnusedParameters", "SameParameterValue" })
	protected void initAudioWithPerm(String id){}
	protected void setPreFeatures(){}
	protected void setTypeFaceText(TextView text){}
	protected void setTypeFaceButton(Button button){}
	protected void setTypeFaceAlertTittle(AlertDialog alert){}
	/**
	 * A mismatch returns INVISIBLE, so the view keeps its space in the layout rather than being
	 * removed.
	 */
	protected int calculaVisibilidad(int opcion, int version) {
		if(opcion == version){
			return View.VISIBLE;
		}
		return View.INVISIBLE;
	}
	protected void setOperacionesAdicionalesCuestionario(Integer idFlujo){}

    /**
     * DisplayFormAsync.
     * 
     * Clase que realiza la carga del formulario.
     * 
     */
    public class DisplayFormAsync extends AsyncTask<Void, Void, Boolean> {

        private ProgressBar progressBar;
        private TextView text;
        private View view;

        /**
         * Runs on the thread that creates the task. Both runnables are queued to the UI thread in
         * order, so the next controls are hidden before the submit button and button bar are
         * rebuilt.
         */
        public DisplayFormAsync() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (m != null) {
                            // Menu item 2 and the next arrow are disabled and hidden together
                            // while the page loads; onPostExecute enables them again.
                            m.getItem(2).setEnabled(false);
                            m.getItem(2).setVisible(false);
                            img_sig.setEnabled(false);
                            img_sig.setVisibility(View.INVISIBLE);
                            // Activity.invalidateOptionsMenu exists from API 11; older devices go
                            // through the compat calls.
                            if (Build.VERSION.SDK_INT >= 11) {
                                invalidateOptionsMenu();
                            } else {
                                ActivityCompat.invalidateOptionsMenu(Flujo.this);
                                supportInvalidateOptionsMenu();
                            }
                        }
                    } catch (Exception ex) {
                    	// If hiding fails, the next controls are enabled again so the user can
                    	// still move forward.
                    	if (m != null && m.size()>1) {
	                        m.getItem(2).setEnabled(true);
	                        img_sig.setEnabled(true);
	                        if (Build.VERSION.SDK_INT >= 11) {
	                            invalidateOptionsMenu();
	                        } else {
	                            ActivityCompat.invalidateOptionsMenu(Flujo.this);
	                            supportInvalidateOptionsMenu();
	                        }
                    	}
                        lw.writeExceptionLog(tag, ex);
                    }

                }
            });

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (m != null) {
                        CrearBotonSubmit();
                        displayLlBotonera();
                        if (Build.VERSION.SDK_INT >= 11) {
                            invalidateOptionsMenu();
                        } else {
                            ActivityCompat.invalidateOptionsMenu(Flujo.this);
                            supportInvalidateOptionsMenu();
                        }
                    }
                }
            });
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // No background work is done here; all page building happens in onPostExecute on the
            // UI thread.
            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // 0 means a new survey whose content is built from scratch. Any other value
                // rebuilds the answered content.
                if (contestada == 0) {

                    if (CrearContenido(theForm)) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                wv.loadUrl("javascript:inicializarForm();");
                            }
                        });

                    }

                } else {
                	// firstDisplayForm is cleared on first use, so saved answers (when cargaCC is
                	// 1) or the theme CSS are loaded only on the first display.
                	if(firstDisplayForm && cargaCC==1){
                		firstDisplayForm=false;                		
                		cargarContenidoContestada(theForm);
                	}else if(firstDisplayForm){
                		firstDisplayForm=false;
                		runOnUiThread(new Runnable() {
                			@Override
                			public void run() {
                				// Style key is ider and idpuber joined by "_", for example 12 and
                				// 3 give "12_3".
                				String estilo = theForm.getIder() + "_" + theForm.getIdpuber();
                				wv.loadUrl("javascript:loadCSS('" + theForm.getTemacssLocal() + "', '" + estilo + "');");
                			}
                		});
                	}
                	if(CrearContenidoContestada(theForm)) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                wv.loadUrl("javascript:inicializarForm();");
                            }
                        });
                    }

                    lw.writeStringLog(tag, "DisplayForm Camino Despues Crear" + camino.toString());
                }

            } catch (Exception ex) {
                lw.writeExceptionLog(tag, ex);
            }
            // The next controls are enabled again whatever happened above. The nested try repeats
            // the attempt once if the first one throws.
            try {
                if (m != null) {
                    m.getItem(2).setEnabled(true);
                    img_sig.setEnabled(true);
                }
            } catch (Exception ex) {
                lw.writeExceptionLog(tag, ex);
                try {
                    if (m != null) {
                        m.getItem(2).setEnabled(true);
                        img_sig.setEnabled(true);
                    }
                } catch (Exception ex2) {
                    lw.writeExceptionLog(tag, ex2);

                }
            }

        }

        @Override
        protected void onPreExecute() {
        }

    }

    /**
     * SubirHistoricosAsync.
     * 
     * Clase que realiza la subida asíncrona de la encuesta
     * 
     */

    public class SubirHistoricosAsync extends AsyncTask<Void, Void, Void> {

        private View popupView;
        private ProgressBar progressBar;
        private TextView text;
        /**
         * Built when the task is created, so the task must be created on the UI thread.
         */
        private AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();

        @Override
        protected void onPreExecute() {
            popupView = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
            alert.setView(popupView);
            alert.setInverseBackgroundForced(true);
            alert.setIcon(R.drawable.icon);
            alert.setTitle(R.string.app_name);
            // The dialog cannot be cancelled by touch or back, so only its button closes it.
            // Cancel dismisses it and runs the back action.
            alert.setCancelable(false);

            Button btn = (Button) popupView.findViewById(R.id.Button01);
            btn.setText(getText(R.string.btn_cancel));

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alert.dismiss();
                    onBackPressed();

                }

            });

            text = (TextView) popupView.findViewById(R.id.TextView01);
            text.setText(R.string.lab_subiendo_cuest);
            progressBar = (ProgressBar) popupView.findViewById(R.id.progressBar1);
            progressBar.setVisibility(View.VISIBLE);
            setTypeFaceText(text);
            setTypeFaceButton(btn);
            setTypeFaceAlertTittle(alert);
            alert.show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            Boolean subida = false;

            // With no network no upload is tried, and the result counts as stored rather than
            // sent.
            if (isNetworkAvailable()) {
                subida = SubirDatos(Integer.toString(idseleccionada));
            } else {
                subida = false;
            }

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Cerramos el ProgressBar
                    progressBar.setVisibility(View.GONE);

                }
            });
            
            String msjFinal;

            // The survey's own final text is shown only when the upload succeeded and the text is
            // not blank. It is converted from HTML to plain text.
            if (theForm.getTxtfinal() != null) {

                if (theForm.getTxtfinal().trim().length() > 0) {
                    if (subida)
                        msjFinal = Html.fromHtml(theForm.getTxtfinal()).toString();
                    else
                        msjFinal = getText(R.string.valoracion_almacenada).toString();
                } else {
                    if (subida) {
                        msjFinal = getText(R.string.valoracion_transmitida).toString();
                    } else {
                        msjFinal = getText(R.string.valoracion_almacenada).toString();
                    }
                }

            } else {

                if (subida) {
                    msjFinal = getText(R.string.valoracion_transmitida).toString();
                } else {
                    msjFinal = getText(R.string.valoracion_almacenada).toString();
                }
            }

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // When urlRedirect is 1 the closing message is skipped. The activity returns
                    // result code 24 with cidr in the "cidr" extra and finishes.
                    if (urlRedirect == 1) {
                        alert.dismiss();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("cidr", cidr);
                        setResult(24, returnIntent);
                        finish();

                    } else {

                        text.setText(msjFinal);
                        Button btn = (Button) popupView.findViewById(R.id.Button01);
                        // The button is relabelled for the final screen and now closes the
                        // activity instead of going back.
                        setTextEnd(btn);
                        btn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                                finish();
                            }

                        });
                    }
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
     * Permite definir el comportamiento de los gestos dentro de nuestra app
     * 
     * 
     */
    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // The start event of a fling can be null, so the gesture is ignored.
            if ((e1 == null) || (e2 == null)) {
                return false;
            }

            // Gestures with more than one pointer are not handled and are left to other handlers.
            if ((e1.getPointerCount() > 1) || (e2.getPointerCount() > 1)) {
                return false;
            }

            try {

                Log.d(tag, "Action " + e1.getActionMasked() + " " + e2.getActionMasked());

                // A left swipe needs more than 300 px of travel and more than 5000 px/s. The fling
                // is consumed even when validation stops the move.
                if (e1.getX() - e2.getX() > 300 && Math.abs(velocityX) > 5000) {
                    lw.writeStringLog(tag, "Swipe Next");
                    mostrarMensaje = true;
                    if(CheckPagina() && CheckPatron() && CompruebaMaxMin()){
    					if(isDebug){
	    	            	initDebugStrs();
    					}
						if(comprobarReglaPosteriori()){
							setTimes();
							try {
			                	//Vamos guardando las páginas recorridas
			               		
			                		camino.add(theForm.getPagina_actual());
			                        // When CompruebaSalto returns false the form simply advances
			                        // one page.
			                        if (!CompruebaSalto(theForm.getPagina_actual()))
			                            theForm.setPagina_actual(theForm.getPagina_actual() + 1);
			                        // Progress is saved only while estadoEnvio is not 1 and the
			                        // survey is a new one.
			                        if(estadoEnvio!=1 && contestada==0)
			                            persistirConSiguiente();
			                	}catch (Exception ex) {
									// If advancing fails the user is told and the form is still
									// redisplayed.
									Toast.makeText(Flujo.this,R.string.lab_vuelve_next, Toast.LENGTH_SHORT).show();
									lw.writeExceptionLog(tag+" Falla ", ex);
								}
							Log.d(tag, "DisplayForm:Fling");
							DisplayForm();
						}
					}    
                return true;
                }

                if (e2.getX() - e1.getX() > 300 && Math.abs(velocityX) > 5000) {
                    lw.writeStringLog(tag, "Swipe Prev");
                    // Back is ignored on page 1 or below, past the last page, or when no pages
                    // have been recorded.
                    if ((theForm.getPagina_actual() <= 1)||(theForm.getPagina_actual() > theForm.getPages())||(camino.isEmpty())) {
                        return true;
                    }
                    if(!isPermitiratras){
                    	return true;
                    }else{
	                    if(camino.isEmpty()){
	                    	theForm.setPagina_actual(theForm.getPagina_actual() - 1);
	                    }else{
	                    	// Pops the last recorded page. For example, with camino [1, 2, 5] on
	                    	// page 7 the form goes to 5 and camino becomes [1, 2].
	                    	theForm.setPagina_actual((int) camino.lastElement());
	                    	camino.removeElementAt(camino.size()-1);
	                    }
                    }
                	Log.d(tag, "DisplayForm:back");                    
					DisplayForm();

                    return true;
                }

                // Detectamos swipe de abajo arriba
                if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 1000) {
                    // True only when scrolled to the end of the scaled content. Otherwise false,
                    // so the WebView handles the swipe as normal scrolling.
                    if (wv.getScrollY() >= (wv.getScale() * (wv.getContentHeight() - wv.getHeight()))) {
                        lw.writeStringLog(tag, "Swipe Top");
                        return true;
                    } else {
                        return false;
                    }
                }

                // Downward swipes of more than 100 px and 1000 px/s are always consumed.
                if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 1000) {
                    lw.writeStringLog(tag, "Swipe Bottom");
                    return true;
                }

            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Carga las URL dentro del propio WebView
     * 
     * 
     */
    private class InsideWebViewClient extends WebViewClient {

        public InsideWebViewClient() {
        }

        /**
         * Every link is loaded in this same WebView. Returning true tells the WebView the URL has
         * been handled.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

    }

	/**
	 * Adds the media of the rows of cursor c (pregunta, formato, url, urllocal) to lista. One row
	 * keeps several media joined by "|" in formato and urllocal (PersistirEncuesta.bindearMultimedia),
	 * so each row gives one Multimedia per formato.
	 */
	protected void leerMultimedia(Cursor c, ArrayList<Multimedia> lista) {
		if (c.moveToFirst()) {
			do {
				String[] formatos = String.valueOf(c.getString(1)).split("\\|"), locales = String.valueOf(c.getString(3)).split("\\|");
				for (int im = 0; im < formatos.length; im++) {
					Multimedia m = new Multimedia();
					m.setRasociada(c.getString(0));
					m.setFormato(formatos[im]);
					m.setUrl(c.getString(2));
					m.setUrlLocal(locales[Math.min(im, locales.length - 1)]);
					lista.add(m);
				}
			} while (c.moveToNext());
		}
	}
}
