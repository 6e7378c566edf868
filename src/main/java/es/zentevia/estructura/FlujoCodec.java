/*
 * Specializes the Flujo questionnaire screen for the Codec variant: it supplies its own database
 * handler, fonts, toolbar and menu, turns off zoom in the web view, builds history rows from the
 * busquedascodec table, and adds a photo check before saving and sending. Sending runs the page
 * checks, an optional photo confirmation dialog, then PersistirCuestionario followed by
 * SubirHistoricosAsync, or onBackPressed if saving fails. Deleting a questionnaire also removes
 * its local history copy through ManejadorBdCodec. Most methods replace Flujo behaviour and use
 * fields inherited from it, such as db, manejadorbd, theForm, busqueda, camino and wv.
 */
package es.zentevia.estructura;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

import es.zentevia.bd.ManejadorBdCodec;
import es.zentevia.fragments.Flujo;
import es.zentevia.menuppal.R;
import es.zentevia.utilidades.Utilidades;

/**
 * Description: Pantalla de flujo de cuestionario de Codec, extiende de flujo
 */
public class FlujoCodec extends Flujo {

    /**
     * Log tag used by setMenuFlujo.
     */
    String tag = FlujoCodec.class.getName();

    /**
     * Crear manejador BD para la actividad de la clase
     */
    protected void setManejador(){
        // Each call builds a new handler with the name "enquest", a null third argument and 1,
        // replacing whatever manejadorbd held before.
        manejadorbd = new ManejadorBdCodec(this, "enquest", null, 1);
    }

    /**
     * Setear tipo de fuente
     */
    protected void setTypeFaceText(TextView textView){
        // Loads the font from the app's assets on every call; no Typeface is cached between calls.
        textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/latoregular.ttf"));
    }

    /**
     * Setear tipo de fuente
     */
    @Override
    protected void setTypeFaceButton(Button button) {
        button.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/latoregular.ttf"));
    }

    /**
     * Setear tipo de fuente
     */
    protected void setTypeFaceAlertTittle(AlertDialog alert){
        if(alert!=null) {
            // Does nothing for a null dialog; otherwise the inflated title_alert view becomes the
            // dialog's custom title, with only its txt_title styled here.
            View v= getLayoutInflater().inflate(R.layout.title_alert,null);
            final Typeface face = Typeface.createFromAsset(getAssets(),
                    "fonts/insightdisplaylight.ttf");
            TextView title= (TextView) v.findViewById(R.id.txt_title);
            title.setTypeface(face);
            alert.setCustomTitle(v);
        }
    }

    /**
     * Setear barra superior para la actividad sin icono
     */
    @Override
    protected void setActionBar(){
        //Setear barra superior para la actividad sin icono
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        // Installing the toolbar first is what lets getSupportActionBar below return it instead of
        // null.
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Utilidades.changeToolbarFont(tb, this, "fonts/insightdisplaylight.ttf");
    }

    @Override
    protected String[] setValoresHistorico(String nombre,String timestamp,String ires,String hayFoto){
        // Builds a history row as {label, timestamp, status}, where label comes from
        // busquedascodec or falls back to the form name.
        String fila[]=new String[3];
        String estadoES=null;
        String linea=null;
        // A busqueda of "-1" skips the query and marks the row "NO ENCONTRADO" with status "Falta
        // ES".
        if(busqueda.equalsIgnoreCase("-1")){
            linea="NO ENCONTRADO";
            estadoES="Falta ES";
        }else{
            String[] args = new String[]{busqueda};
            // Only rows whose estado is not 0 count; busqueda is bound as a query argument, not
            // concatenated into the SQL.
            Cursor c1 = db.rawQuery("select filtro3 from busquedascodec where dato=?  and estado <> 0", args);
            if(c1.moveToFirst()){
                do {
                    // With several matching rows the loop overwrites linea each time, so the last
                    // row returned wins.
                    linea=c1.getString(0);
                } while(c1.moveToNext());
                estadoES="ES OK";
            }else{
                // No matching row leaves linea null, so the label falls back to the form name and
                // the status becomes ires.
                estadoES=ires;
            }
            c1.close();
        }
        // Also covers a matching row whose filtro3 column is null.
        if(linea==null){
            linea=theForm.getFormName();
        }
        // Reached when ires was null, so the status column is never null in the returned row.
        if(estadoES==null){
            estadoES="Falta ES";
        }
        fila[0]=linea;
        fila[1]=timestamp;
        fila[2]=estadoES;
        return fila;
    }

    /**
     * setea el zoom sobre la vista para la actividad
     */
    protected void setZoom(){
        // Both zoom support and the built-in zoom controls are turned off on wv.
        WebSettings settings=wv.getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
    }

    protected void setCopiaDeSeguridad(){

    }

    @Override
    protected void guardarNotaHistorico() {
        // Closes the screen instead of storing a history note.
        finish();
    }

    @Override
    protected void setCopiaSeguridadXML(Context context, String al,String fechalimite){

    }

    /**
     * Dibujar el menu del flujo
     */
    @Override protected void setMenuFlujo(Menu menu){
        Log.d(tag, "setMenuFlujoCodec");
        // The flujo menu is inflated here; setOcultarBotonSave depends on its item order.
        getMenuInflater().inflate(R.menu.flujo, menu);
    }

    @Override
    protected void setOcultarBotonSave(){
        // Hides whichever item sits at index 0 of the menu held in m.
        m.getItem(0).setVisible(false);
    }

    /**
     * Subir datos al back para un codec
     */
    @Override
    protected void persistirEnviarCuestionario(final MenuItem item){
        // Only a form whose submit target is "loopback" is sent; any other target makes this
        // method do nothing.
        if(theForm.getSubmitTo().equals("loopback")){
            // The three checks run left to right and stop at the first false, so a failing page
            // check skips the pattern and range checks.
            if(CheckPagina() && CheckPatron() && CompruebaMaxMin()) {
                // The photo prompt applies only when going back is allowed and a visible
                // photography field exists; otherwise the form is saved and sent at once.
                if(isPermitiratras && hayFoto()){
                    if(comprobarFoto()){
                        // The current page is recorded in camino and the menu item is disabled
                        // before saving, so a second tap cannot start another save while this one
                        // runs.
                        camino.add(theForm.getPagina_actual());
                        item.setEnabled(false);
                        boolean resultado=PersistirCuestionario(1,null);
                        if(resultado) {
                            // Upload starts only after PersistirCuestionario(1, null) returns
                            // true; a failed save leaves the screen through onBackPressed instead.
                            new FlujoCodec.SubirHistoricosAsync().execute();
                        }else{
                            onBackPressed();
                        }
                    }else{
                        // Non-cancelable confirmation shown when a photo field is visible but no
                        // photo was taken; only the yes button goes on to save and send.
                        final AlertDialog alert= new AlertDialog.Builder(this).create();
                        final View vi = getLayoutInflater().inflate(R.layout.popuptxtencuesta,null);
                        alert.setView(vi);
                        alert.setInverseBackgroundForced(true);
                        alert.setIcon(R.drawable.icon);
                        alert.setTitle(theForm.getFormName());
                        alert.setCancelable(false);
                        TextView spinTextView = (TextView) vi.findViewById(R.id.TextView01);
                        spinTextView.setText("Se va a enviar tu valoracion sin una imagen del ticket, deseas continuar?");
                        Button enviar = (Button) vi.findViewById(R.id.Button01);
                        enviar.setText(getText(R.string.btn_si));
                        enviar.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alert.dismiss();
                                        // Same save-and-upload steps as the direct path, run only
                                        // after the user confirms sending without a photo.
                                        camino.add(theForm.getPagina_actual());
                                        item.setEnabled(false);
                                        boolean resultado=PersistirCuestionario(1,null);
                                        if(resultado) {
                                            new FlujoCodec.SubirHistoricosAsync().execute();
                                        }else{
                                            onBackPressed();
                                        }
                                    }
                                }
                        );
                        Button cancelTxt = (Button) vi.findViewById(R.id.Button02);
                        cancelTxt.setVisibility(View.VISIBLE);
                        cancelTxt.setText(getText(R.string.btn_no));
                        cancelTxt.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Dismissing without saving leaves the item enabled and
                                        // camino unchanged, so the user can add a photo and try
                                        // again.
                                        alert.dismiss();
                                    }
                                });
                        alert.show();
                    }
                }else{
                    camino.add(theForm.getPagina_actual());
                    item.setEnabled(false);
                    boolean resultado=PersistirCuestionario(1,null);
                    if(resultado) {
                        new FlujoCodec.SubirHistoricosAsync().execute();
                    }else{
                        onBackPressed();
                    }

                }
            }
        }
    }

    /**
     * True once any photography field, visible or not, has a non-null, non-empty formatted result;
     * e.g. one photo field with result "img.jpg" gives true, an empty result gives false.
     */
    private boolean comprobarFoto(){
        boolean es=false;
        List<Campos_Encuesta> campos_encuestas=theForm.getFields();
        for(Campos_Encuesta campo:campos_encuestas){
            if(campo.getType().equalsIgnoreCase("photography")){
                if(campo.getFormattedResult()!=null && campo.getFormattedResult().length()>0){
                    es=true;
                    break;
                }
            }
        }
        return es;
    }

    /**
     * True when at least one photography field is visible; the type match ignores case.
     */
    private boolean hayFoto(){
        boolean es=false;
        List<Campos_Encuesta> campos_encuestas=theForm.getFields();
        for(Campos_Encuesta campo:campos_encuestas){
            if(campo.getType().equalsIgnoreCase("photography") && campo.isVisible()){
                es=true;
                break;
            }
        }
        return es;
    }

    /**
     * Ejecutar operacion adicional al borrar cuestionario, codec borra historicos
     */
    @Override
    protected void setOperacionesAdicionalesCuestionario(Integer idCuestionario) {
        // A fresh handler and writable database are opened here, replacing the shared manejadorbd
        // and db fields before the history rows for idCuestionario are deleted and the database is
        // closed.
        setManejador();
        db= manejadorbd.getWritableDatabase();
        //Se borra la tabla local de cuestionarios historicos
        manejadorbd.borrarCuestionarioHistorico(db,idCuestionario);
        manejadorbd.cerrarBasedatos(db);
    }
}
