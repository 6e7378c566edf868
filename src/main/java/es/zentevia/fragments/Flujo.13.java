package es.zentevia.fragments;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.location.LocationListener;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.VideoActivity;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.AudioUtils;
import es.zentevia.utilidades.Camara;
import es.zentevia.utilidades.Utilidades;
import es.zentevia.webview.ObservableWebView;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that draws survey pages in a WebView and hosts the camera, gallery, audio, date and
 * list helpers, whose results go back to the page through setValue or JavaScript calls.
 */
public class Flujo extends AppCompatActivity implements LocationListener {


    protected Encuesta theForm;
    protected ObservableWebView wv;

    protected ArrayList<Campos_Encuesta> preguntasPagActual;
    protected Toolbar toolbar_bottom;
    protected String idFoto;
    protected Camara ut;

    protected MediaPlayer mediaPlayer;
    protected MediaRecorder mediaRecorder;
    protected Boolean isMediaRecording;
    protected int idcAudio;
    protected LogWriting lw;
    protected String tag = Flujo.class.getName();
    protected String outputfile;
    protected String outputfile2;
    protected String currentPicturePath; //para tomar fotos
    protected File dir;
    protected boolean isPhotoSelected;
    protected boolean isSecond;   //para comprobar que se ha realizado la grabacion de 5 seg. y el original
    protected int idc;

    protected String html;
    protected boolean isCamaraSelected;
    protected boolean isVideoPlaySelected;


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

    public void showList(final String id, String[] strliestings) {

        // The first array element is the dialog title and the rest are the items. An empty array
        // throws on strliestings[0], and a single element shows a title with no items.
        final List<String> seq = new ArrayList<>();
        //NOTA: El primer valor es el título
        for (int i = 1; i < strliestings.length; i++)
            seq.add(strliestings[i]);

        final CharSequence[] items = seq.toArray(new CharSequence[seq.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strliestings[0]);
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

}
