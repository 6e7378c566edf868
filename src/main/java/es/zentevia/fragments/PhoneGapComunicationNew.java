/*
 * Exposes methods to JavaScript running in a WebView through Android's @JavascriptInterface
 * bridge, so page scripts can call them by name on the object the WebView registers. Nearly every
 * method passes its arguments unchanged to the FlujoNew instance given at construction and returns
 * that call's result. Three methods reshape their input first: two split '#'-separated strings
 * into arrays, and the date picker call packs its arguments into a JSON array for
 * DatePickerPlugin. The bridge invokes these methods on a background thread rather than the main
 * thread.
 */
package es.zentevia.fragments;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import es.zentevia.plugins.DatePickerPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneGapComunicationNew {

    String tag = PhoneGapComunicationNew.class.getName();
    private WebView mAppView;
    private FlujoNew flujo;

    /**
     * Every bridge method reaches flujo, so it must be non-null before the page starts calling in;
     * the WebView reference is only stored.
     */
    public PhoneGapComunicationNew(FlujoNew flujo, WebView view) {
        mAppView = view;
        this.flujo = flujo;
    }

    @JavascriptInterface
    public String generarDiv() {
        return flujo.generarDiv();
    }

    @JavascriptInterface
    public void takePhoto(String id) {
        flujo.takePhoto(id);
    }

    @JavascriptInterface
    public void selectPhoto(String id) {
        Log.i(tag, "selectPhoto id " + id);
        flujo.selectPhoto(id);
    }

    @JavascriptInterface
    public void selectVideoPlay() {
        flujo.selectVideoPlay();
    }

    @JavascriptInterface
    public void selectBackButton() {
        flujo.selectBackButton();
    }

    @JavascriptInterface
    public void showValue(String id, String value) {
        Log.d(tag, "showValue " + id + " " + value);
        flujo.setValue(id, value);
    }

    @JavascriptInterface
    public void playVideo(String id) {
        flujo.playVideo(id);
    }

    @JavascriptInterface
    public void DisplayForm() {
        flujo.DisplayForm();
    }

    @JavascriptInterface
    public void DisplayFormWhenOrientation() {
        flujo.DisplayFormWhenOrientation();
    }

    @JavascriptInterface
    public void setOnBlur(String id) {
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
    public void launchQRScanner(String callbackId) {
        flujo.launchQRScanner(callbackId);
    }

    @JavascriptInterface
    public void launchPopup(String titulo, String texto, String botones, int tipo, String id) {
        Log.d(tag, "launchPopup " + titulo + " texto " + texto + " botones " + botones + " tipo " + tipo + " params id " + id);
        String[] listaBotones = botones.split("\\#");
        flujo.launchPopup(titulo, texto, listaBotones, tipo, id);
    }

    @JavascriptInterface
    public void showList(String idLista, String datos) {
        // Uses the same '#' convention as launchPopup: "a#b#c" becomes three entries for the list
        // named idLista.
        flujo.showList(idLista, datos.split("\\#"));
    }

    @JavascriptInterface
    public void launchDatePicker(String id, String date, String tipo,
                                 String min, String max) {
        Log.d(tag, "id " + id + " date " + date + " tipo " + tipo + " min " + min
                + " max " + max);
        // DatePickerPlugin.show receives a one-element array whose object carries the keys id,
        // date, mode (taken from tipo), min and max. A JSONException only prints its trace, and
        // the object still goes out with whichever keys were put before the failure.
        DatePickerPlugin picker = new DatePickerPlugin();
        JSONArray listaParams = new JSONArray();
        JSONObject params = new JSONObject();
        try {
            params.put("id", id);
            params.put("date", date);
            params.put("mode", tipo);
            params.put("min", min);
            params.put("max", max);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listaParams.put(params);
        picker.show(flujo, listaParams);
    }

    @JavascriptInterface
    public void loadCSS() {
        flujo.loadCSS();
    }

    @JavascriptInterface
    public void initAudio(String filename) {
        flujo.initAudio(filename);
    }

    @JavascriptInterface
    public boolean existeAudio(String filename) {
        return flujo.existeAudio(filename);
    }

    @JavascriptInterface
    public boolean tienePermisoAudio() {
        return flujo.tienePermisoAudio();
    }

    @JavascriptInterface
    public void recording(String fileName) {
        flujo.recording(fileName);
    }

    @JavascriptInterface
    public int stopRecording(String fileName) {
        return flujo.stopRecording(fileName);
    }

    @JavascriptInterface
    public void playRecord(String fileName) {
        flujo.playRecord(fileName);
    }

    @JavascriptInterface
    public boolean checkRecord() {
        return flujo.checkRecord();
    }

}
