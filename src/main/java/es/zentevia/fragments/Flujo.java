package es.zentevia.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.Camara;
import es.zentevia.webview.ObservableWebView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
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
				setParamsToVariable(bundleParams, theForm.getParams());  // seteo los parametros del Bunble y de la encuesta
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

}
