package es.zentevia.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.Camara;
import es.zentevia.webview.ObservableWebView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Flujo extends AppCompatActivity implements LocationListener{
	/**
	 * These permission request codes are kept apart from the request codes used in
	 * onActivityResult.
	 */
	protected static final int PERM_AUDIO = 126;
protected static final int PERM_PHOTO = 125;
protected int contestada;
	protected ObservableWebView wv;	
	protected Encuesta theForm;
	protected String idFoto;
	protected String idPhotoPerm;
	protected String idAudioPerm;
	
	protected LocationManager locationManager; //GPS	
	protected boolean isCamaraSelected;
	protected boolean isPhotoSelected;
	protected boolean isGPSMenuSelected;
	protected boolean isVideoPlaySelected;
	protected RelativeLayout rl;
	protected Camara ut;
	
	//variables hereda todas
	protected Location currentBestLocation;	// GPS	
	protected String gpsActivo;	//GPS
	protected String trackGPS;
	private final BroadcastReceiver mHandleLocationReceiver;
	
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
				  						+ currentBestLocation.getAccuracy() + "#";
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
				  						+ currentBestLocation.getAccuracy() + "#";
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
		// while away is noticed. This happens only for forms with getHayGPS() == 1.
		if(theForm.getHayGPS() == 1)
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
	protected ArrayList<Campos_Encuesta> preguntasPagActual;
	protected LogWriting lw;
    protected boolean isDebug;
	protected int idc;
	protected String tag = Flujo.class.getName(); //TAG usado en los Log.d
	protected String currentPicturePath;
	protected Boolean isMediaRecording;
}
