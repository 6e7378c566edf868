package es.zentevia.fragments;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.recuperacion.LogWriting;
import java.util.Iterator;
import java.util.Vector;

// Flow handling for the survey screens: computing a scale from a length, reading file paths,
// managing the submit and save menu items, checking network availability, and persisting the
// current page. These members are declared elsewhere in the class and are used here:
//   protected boolean comprobarReglaPosteriori()
//   protected boolean PersistirCuestionario(int i, String s)
//   protected boolean CheckPatron()
//   protected boolean CheckPagina()
//   protected boolean CompruebaMaxMin()
public class Flujo extends AppCompatActivity implements LocationListener{

	protected Encuesta theForm;
	protected String tag = Flujo.class.getName();

    protected LogWriting lw;
    protected Vector<Integer> camino;
    protected Menu m;
    protected int estadoEnvio;
    protected int estadoCompleto;
    protected String params;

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
}
