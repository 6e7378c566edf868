/*
 * Acts as the JavaScript bridge for a WebView form: each method annotated with
 * @JavascriptInterface can be called from page script and is passed on to the Flujo it was built
 * with. Most methods forward their arguments unchanged and return Flujo's result. Several adapt
 * the page's string arguments first. launchPopup and showList split '#'-separated strings into
 * arrays. launchDatePicker packs its arguments into a one-element JSONArray for DatePickerPlugin.
 * getResourceString looks up an Android string resource by name through Utilidades.
 */
package es.zentevia.fragments;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import es.zentevia.plugins.DatePickerPlugin;
import es.zentevia.utilidades.Utilidades;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneGapComunication {
    String tag = PhoneGapComunication.class.getName();	

	/**
	 * Every bridge call is handled by this Flujo, which is the object set in the constructor.
	 */
	private Flujo flujo; 
	/**
	 * Kept from the constructor; no method here reads it.
	 */
	private WebView mAppView;
	
	public PhoneGapComunication( Flujo f,WebView wv) {
		this.mAppView = wv;
		this.flujo = f;
	}
	

	/**
	 * Only methods carrying this annotation can be called from page script on API 17 and later, so
	 * any new bridge method needs it too.
	 */
	@JavascriptInterface 
	public String generarDiv () {	
		return flujo.generarDiv();
	}
	
	@JavascriptInterface 
	public void takePhoto(String id) { 
		flujo.takePhoto(id);		
	}
	
	@JavascriptInterface      
	public void selectPhoto (String id) {  		
		Log.i(tag,"selectPhoto id " + id);
		flujo.selectPhoto(id);
	}   
	
	@JavascriptInterface
	public void selectVideoPlay() { flujo.selectVideoPlay();};
	
	@JavascriptInterface      
	public void selectBackButton() { flujo.selectBackButton();};

	@JavascriptInterface
    public void showValue (String id,String resultado) {
		Log.d(tag,"showValue " + id + " " + resultado);
		flujo.setValue(id, resultado);
    }	
	
	@JavascriptInterface
	public void playVideo(String param) {
		flujo.playVideo(param);
	}
	 
	// muestra formulario
	@JavascriptInterface       
	public void DisplayForm() {
		flujo.DisplayForm();
	}
	
	// Mostrar formulario cuando se rota la pantalla
	@JavascriptInterface       
	public void DisplayFormWhenOrientation() {
		flujo.DisplayFormWhenOrientation();
	}
	
    @JavascriptInterface
    public void setOnBlur (String id) {
     flujo.setOnBlur(id);
    }
    
    @JavascriptInterface
    public float getGPSPrecision() { 
     return flujo.getGPSPrecision();
    }
  
    @JavascriptInterface
    public int getHayGPS() {
     return flujo.getHayGPS();
    }
    
    @JavascriptInterface
    public void launchQRScanner(String id) {
    	flujo.launchQRScanner(id);
    }
    
    @JavascriptInterface
    public void launchPopup (String titulo,String mensaje, String botones, int tipo, String id) {
     Log.d(tag,"launchPopup " + titulo + " texto " + mensaje + " botones " + botones + " tipo " +  tipo + " params id " + id);
     // The separator is escaped because split takes a regular expression. Trailing empty parts are
     // dropped: "Si#No#" gives ["Si","No"], and an empty string gives one empty element.
     String[] b = botones.split("\\#");
     flujo.launchPopup(titulo,mensaje,b,tipo,id);
    }
          
    @JavascriptInterface
    public void showList(String id,String listaValRes)
    { 
     // Uses the same '#' split as launchPopup, so an entry cannot itself contain '#'.
     String[] miArray=listaValRes.split("\\#");
     flujo.showList(id,miArray);
    }
  
    @JavascriptInterface
    public void launchDatePicker(String id,String date,String tipo,String min,String max)
    { 
        Log.d(tag,"id " + id + " date " + date + " tipo " + tipo + " min " + min + " max " + max);    
        // A new plugin is created for every call, and flujo is passed to show together with the
        // argument array.
        DatePickerPlugin dpp = new DatePickerPlugin();
        JSONArray a = new JSONArray();
        // tipo goes under the key "mode". A null argument leaves its key out, because
        // JSONObject.put with a null value removes the mapping.
        JSONObject p = new JSONObject();
        try {
            p.put("id", id);
            p.put("date",date);
            p.put("mode",tipo);
            p.put("min",min);
            p.put("max",max);
        } catch (JSONException e) {
            // If a put fails, the exception is only printed and the partly filled object is still
            // sent to the plugin.
            e.printStackTrace();
        }
        // The plugin receives its options as the first element of the array.
        a.put(p);
        dpp.show(flujo, a);
    }   

    @JavascriptInterface
    public void loadCSS() { 
     flujo.loadCSS();
    }
    
    @JavascriptInterface
    public void initAudio(String nombre) {
    	flujo.initAudio(nombre);
    }
    
    @JavascriptInterface
    public boolean existeAudio(String nombre) {
    	return flujo.existeAudio(nombre);
    }
    @JavascriptInterface
    public boolean tienePermisoAudio() {
    	return flujo.tienePermisoAudio();
    }
    @JavascriptInterface
    public void recording(String file) {
    	flujo.recording(file);
    }
    @JavascriptInterface
    public int stopRecording(String file) {
    	return flujo.stopRecording(file);
    }
    @JavascriptInterface
    public void playRecord(String file) {
    	flujo.playRecord(file);
    }
    @JavascriptInterface
    public boolean checkRecord() {    
    	return flujo.checkRecord();
    }

    @JavascriptInterface
    public String getResourceString(String name) {
     // Passes flujo and the resource name to Utilidades and returns whatever string that lookup
     // produces.
     return Utilidades.getStringResourceByName(flujo,name);
	}
}
