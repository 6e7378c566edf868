/*
 * Runs a full-screen camera capture screen on the legacy android.hardware.Camera API and hands the
 * saved photo's file Uri back to the calling activity. The SurfaceHolder callbacks open,
 * configure, preview and release the camera as the preview surface comes and goes. The capture
 * menu item takes a picture, with autofocus retries first when the camera supports it, and
 * onPictureTaken passes the JPEG bytes to insertImage. insertImage downsamples, recompresses,
 * turns landscape frames upright and writes the file, leaving its Uri in imageFileUri or null on
 * failure. The save item then finishes with RESULT_OK and a "data" extra holding that Uri string;
 * back navigation and camera errors finish with RESULT_FIRST_USER.
 */
package es.zentevia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.zentevia.enquestaudit.R;
import es.zentevia.recuperacion.LogWriting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class SnapShot extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback,
        Camera.PictureCallback {

    final String tag = SnapShot.class.getName();
    /**
     * Created in onCreate; every catch block in this class writes through it.
     */
    protected LogWriting logWriter;
    /**
     * The open camera, or null before opening and after release; surfaceChanged opens a new one
     * when it finds null.
     */
    Camera camera;
    SurfaceView cameraView;
    SurfaceHolder surfaceHolder;
    LayoutInflater inflater;
    ViewGroup.LayoutParams layoutParamsControl;
    String idFoto;
    /**
     * Set by insertImage to the written file and cleared to null when decoding or writing fails;
     * the save item returns it to the caller.
     */
    Uri imageFileUri;
    /**
     * Captured in onCreateOptionsMenu; item 0 is shown before a capture and item 1 after one.
     */
    Menu menu = null;
    /**
     * Carries the result extras; replaced after each picture so only the latest capture's Uri is
     * returned.
     */
    Intent intent = new Intent();
    /**
     * Set once the camera reports support for "auto" focus; decides whether a capture goes through
     * autofocus or fires at once.
     */
    boolean autofocus = false;
    /**
     * Counts consecutive failed focus attempts and is reset to zero after every capture.
     */
    int contAutoFocus = 0;

    /**
     * Retries focus after each failure and captures as soon as focus succeeds, or anyway once the
     * limit is hit, so a camera that never locks still takes a picture. Starting at 0, each
     * failure re-focuses and increments the count up to 30; the 31st failure in a row captures.
     * The fourth takePicture argument makes onPictureTaken receive the JPEG bytes.
     */
    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            try {
                if (success) {
                    Log.d(tag, "Autofocus");
                    camera.takePicture(null, null, null, SnapShot.this);
                    contAutoFocus = 0;
                } else {
                    if (contAutoFocus < 30) {
                        Log.d(tag, "NO Autofocus");
                        camera.autoFocus(myAutoFocusCallback);
                        contAutoFocus++;
                    } else {
                        camera.takePicture(null, null, null, SnapShot.this);
                        contAutoFocus = 0;
                    }
                }
            } catch (RuntimeException e) {
                logWriter.writeExceptionLog(tag + " AutoFocusCallback", e);
            } catch (Exception e) {
                logWriter.writeExceptionLog(tag + " AutoFocusCallback", e);
            }
        }
    };

    /**
     * Prepares the preview surface and registers this activity for its callbacks; the camera
     * itself is opened later, in surfaceCreated, once the surface exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            logWriter = new LogWriting(getApplicationContext());
            setContentView(R.layout.view_camara);
            ActionBar bar = getSupportActionBar();
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            cameraView = (SurfaceView) findViewById(R.id.cameraView);
            surfaceHolder = cameraView.getHolder();
            // Push buffers are needed on old Android versions for a camera preview surface; newer
            // versions set the type on their own.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceHolder.addCallback(this);
            surfaceHolder.setSizeFromLayout();
            cameraView.setFocusable(true);
            cameraView.setFocusableInTouchMode(true);
            cameraView.setClickable(true);
            cameraView.setOnClickListener(this);
            layoutParamsControl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            Toast.makeText(this, R.string.snapshot_take_photo, Toast.LENGTH_LONG).show();
            if (menu != null) {
                menu.getItem(0).setVisible(true);
                menu.getItem(0).setEnabled(true);
                menu.getItem(1).setVisible(false);
            }
        } catch (RuntimeException e) {
            logWriter.writeExceptionLog(tag + " OnCreate", e);
            e.printStackTrace();
        } catch (Exception e) {
            logWriter.writeExceptionLog(tag + " OnCreate", e);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View arg0) {
    }

    /**
     * When the camera is already open this only restarts the preview. When it is null, as after
     * the IOException branch of surfaceCreated, it opens and configures it again; unlike
     * surfaceCreated, portrait here also sets the JPEG rotation to 90. Any failure ends the
     * activity with RESULT_FIRST_USER.
     */
    @Override
    public void surfaceChanged(SurfaceHolder arg0, int format, int width, int height) {
        try {
            if (camera != null) {
                camera.startPreview();
            } else {
                camera = Camera.open();
                Camera.Parameters p = camera.getParameters();
                // Any orientation other than landscape is treated as portrait, and the preview is
                // turned 90 degrees.
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    p.set("orientation", "portrait");
                    p.setRotation(90);
                    camera.setDisplayOrientation(90);
                } else {
                    p.set("orientation", "landscape");
                    camera.setDisplayOrientation(0);
                }
                // Flash and focus are switched to "auto" only when the camera lists that mode;
                // getFlashMode returns null on cameras without flash, so the null check comes
                // first.
                if (p.getFlashMode() != null && p.getSupportedFlashModes().contains("auto")) {
                    p.setFlashMode("auto");
                }
                p.setJpegQuality(100);
                if (p.getFocusMode() != null && p.getSupportedFocusModes().contains("auto")) {
                    autofocus = true;
                    p.setFocusMode("auto");
                }
                camera.setParameters(p);
                camera.setPreviewDisplay(arg0);
                camera.startPreview();
            }
        } catch (Exception e) {
            logWriter.writeExceptionLog(tag + " surfaceChanged", e);
            setResult(RESULT_FIRST_USER);
            finish();
        }

    }

    /**
     * Opens and configures the camera for the new surface. An IOException, which setPreviewDisplay
     * can throw, releases the camera but keeps the activity open, so the following surfaceChanged
     * reopens it. Other failures release the camera and finish with RESULT_FIRST_USER.
     */
    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        try {
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                p.set("orientation", "portrait");
                camera.setDisplayOrientation(90);
            } else {
                p.set("orientation", "landscape");
                camera.setDisplayOrientation(0);
            }
            if (p.getFlashMode() != null && p.getSupportedFlashModes().contains("auto")) {
                p.setFlashMode("auto");
            }
            p.setJpegQuality(100);
            if (p.getFocusMode() != null && p.getSupportedFocusModes().contains("auto")) {
                autofocus = true;
                p.setFocusMode("auto");
            }
            camera.setParameters(p);
            camera.setPreviewDisplay(arg0);
            camera.startPreview();

        } catch (IOException e) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
            logWriter.writeExceptionLog(tag + " surfaceCreated", e);
        } catch (RuntimeException e) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
            logWriter.writeExceptionLog(tag + " surfaceCreated", e);
            setResult(RESULT_FIRST_USER);
            finish();
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
            logWriter.writeExceptionLog(tag + " surfaceCreated", e);
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    /**
     * Stops and releases the camera whenever the surface goes away; the field is nulled so the
     * next surface cycle opens a fresh instance instead of reusing a released one.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (RuntimeException e) {
            logWriter.writeExceptionLog(tag + " surfaceDestroyed", e);
        } catch (Exception e) {
            logWriter.writeExceptionLog(tag + " surfaceDestroyed", e);
        }
    }

    /**
     * Called with the JPEG bytes once takePicture completes. It saves them, then swaps the menu so
     * the save item replaces the capture item.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            Toast.makeText(this, "Foto realizada", Toast.LENGTH_SHORT).show();
            insertImage(data);
            intent = new Intent();
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(true);
        } catch (RuntimeException e) {
            logWriter.writeExceptionLog(tag + " onPictureTaken", e);
        } catch (Exception e) {
            logWriter.writeExceptionLog(tag + " onPictureTaken", e);
        }
    }

    /**
     * Saves to external app storage when it is mounted writable, otherwise to an app-private
     * directory. When the external write fails with "No space left on device" it retries once
     * internally. imageFileUri points at the file; it is null, and the file deleted, when decoding
     * or writing fails.
     */
    public void insertImage(byte[] data) {
        File pictureFile = null;
        //Recursos utilizados para obtener la ruta donde se guarda la imagen.
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // La tarjeta externa se encuentra disponible.
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // La tarjeta externa no se encuentra disponible para escritura.
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Nada de lo anterior
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        //Salvaguarda la imagen.
        Calendar horaSistema = Calendar.getInstance();
        // Zeroing the time of day makes the folder name the millis of today's midnight, so photos
        // taken on the same day share one folder; the file name uses the exact current millis.
        horaSistema.set(Calendar.HOUR_OF_DAY, 0);
        horaSistema.set(Calendar.MINUTE, 0);
        horaSistema.set(Calendar.SECOND, 0);
        horaSistema.set(Calendar.MILLISECOND, 0);
        // Only a writable mount counts; read-only external storage falls through to the private
        // directory.
        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            //Carpeta que contendra el archivo, nombrada con el valor de millis.
            File pictureDirectory = new File(getExternalFilesDir(null) + "/fotos/" + String.valueOf(horaSistema.getTimeInMillis()));
            //Se crea la carpeta.
            pictureDirectory.mkdirs();
            //Contruyo el nombre y el path de la imagen.
            pictureFile = new File(pictureDirectory, "enquestaudit_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        } else {
            // getDir returns an app-private directory named after "fotos", and the day folder is
            // created inside it.
            ContextWrapper cw = new ContextWrapper(this);
            File pictureDirectory = new File(cw.getDir("fotos", Context.MODE_PRIVATE), String.valueOf(horaSistema.getTimeInMillis()));
            pictureDirectory.mkdirs();
            pictureFile = new File(pictureDirectory.getAbsolutePath(), "enquestaudit_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        }
        //Si se ha obtenido la imagen.
        if (data != null) {
            // The Uri is set before writing and cleared on every failure path; the finally block
            // relies on that null to delete the partial file.
            imageFileUri = Uri.fromFile(pictureFile);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(pictureFile);
                Bitmap imagenfoto;
                //Conversor de array de byte a ByteArrayOutputStream
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                //Configuracion del Bitmap
                BitmapFactory.Options options = new BitmapFactory.Options();
                //Escala segun el tamano de la foto
                int escala = obtenerEscala(data.length);
                //Si la escala es mayor de una la cambiamos
                if (escala > 1) {
                    options.inSampleSize = escala;
                }
                //Obtenemos la imagen
                try {
                    // Decode exceptions are turned into a null bitmap so they take the same path
                    // as undecodable data.
                    imagenfoto = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                } catch (Exception e) {
                    imagenfoto = null;
                }
                //Si la imagen ha sido decodificada correctamente
                if (imagenfoto != null) {
                    // Recompresses at quality 80 and decodes the result again; the file itself is
                    // written later at quality 90, after any rotation. Each recycle frees a bitmap
                    // whose pixels are no longer needed.
                    imagenfoto.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    imagenfoto.recycle();
                    imagenfoto = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.size());
                    bos.flush();
                    bos.close();
                    Matrix matrix = new Matrix();
                    // Frames wider than tall are turned 90 degrees so the stored photo is upright,
                    // for example 1600x1200 becomes 1200x1600; square frames stay as they are.
                    if (imagenfoto.getWidth() > imagenfoto.getHeight()) {
                        Log.d(tag, "Rotate");
                        matrix.postRotate(90);
                        imagenfoto = Bitmap.createBitmap(imagenfoto, 0, 0, imagenfoto.getWidth(), imagenfoto.getHeight(),
                                matrix, true);
                    }
                    if (imagenfoto != null) {
                        imagenfoto.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    } else {
                        imageFileUri = null;
                    }
                    imagenfoto.recycle();
                    fos.flush();
                    fos.close();
                } else {
                    // Undecodable data leaves the Uri null, so saving reports failure.
                    imageFileUri = null;
                }
            } catch (FileNotFoundException e) {
                //Control para la memoria interna.
                imageFileUri = null;
                logWriter.writeExceptionLog(tag + " insertImage", e);
                // Running out of space is recognised only from the exception text. The fallback
                // runs only when this attempt went to external storage; a failure in private
                // storage has nowhere else to go and ends in the dialog branch.
                if (e.toString().contains("No space left on device")) {
                    if (mExternalStorageAvailable && mExternalStorageWriteable) {
                        //Cambio de memoria a memoria interna.
                        ContextWrapper cw = new ContextWrapper(this);
                        // The retry repeats the decode, recompress, rotate and write steps into
                        // the private folder. pictureFile is reassigned, so the finally block
                        // deletes this copy if the retry also fails.
                        File pictureDirectory = new File(cw.getDir("fotos", Context.MODE_PRIVATE), String.valueOf(horaSistema.getTimeInMillis()));
                        pictureDirectory.mkdirs();
                        pictureFile = new File(pictureDirectory.getAbsolutePath(), "enquestaudit_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                        if (data != null) {
                            imageFileUri = Uri.fromFile(pictureFile);
                            try {
                                fos = new FileOutputStream(pictureFile);
                                Bitmap imagenfoto;
                                //Conversor de array de byte a ByteArrayOutputStream
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                //Configuracion del Bitmap
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                //Escala segun el tamano de la foto
                                int escala = obtenerEscala(data.length);
                                //Si la escala es mayor de una la cambiamos
                                if (escala > 1) {
                                    options.inSampleSize = escala;
                                }
                                //Obtenemos la imagen
                                try {
                                    imagenfoto = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                } catch (Exception e2) {
                                    imagenfoto = null;
                                }
                                //Si la imagen ha sido decodificada correctamente
                                if (imagenfoto != null) {
                                    imagenfoto.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                                    imagenfoto.recycle();
                                    imagenfoto = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.size());
                                    bos.flush();
                                    bos.close();
                                    Matrix matrix = new Matrix();
                                    if (imagenfoto.getWidth() > imagenfoto.getHeight()) {
                                        Log.d(tag, "Rotate");
                                        matrix.postRotate(90);
                                        imagenfoto = Bitmap.createBitmap(imagenfoto, 0, 0, imagenfoto.getWidth(),
                                                imagenfoto.getHeight(),
                                                matrix, true);
                                    }
                                    if (imagenfoto != null) {
                                        imagenfoto.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                    } else {
                                        imageFileUri = null;
                                    }
                                    imagenfoto.recycle();
                                    fos.flush();
                                    fos.close();
                                } else {
                                    imageFileUri = null;
                                }
                            } catch (FileNotFoundException e2) {
                                // A second failure leaves no file and shows the error dialog
                                // prefixed with "Memoria interna".
                                imageFileUri = null;
                                logWriter.writeExceptionLog(tag + " Memoria interna insertImage", e2);
                                showFalloCamara("Memoria interna " + e2.toString());
                            } catch (IOException e2) {
                                imageFileUri = null;
                                logWriter.writeExceptionLog(tag + " Memoria interna insertImage", e2);
                                showFalloCamara("Memoria interna " + e2.toString());
                            }
                        }
                    }
                } else {
                    //Otro error al abrir el archivo
                    showFalloCamara(e.toString());
                }
            } catch (IOException e) {
                // Write or close failures on the first attempt clear the Uri and show the dialog,
                // so saving later reports no photo.
                imageFileUri = null;
                logWriter.writeExceptionLog(tag + "insertImage", e);
                showFalloCamara(e.toString());
            } finally {
                // fos may be the retry stream; closing it again after the inner close does no
                // harm.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        logWriter.writeExceptionLog(tag + " insertImage", e);
                    }
                }
                // pictureFile is whichever target was tried last, so a failed save leaves no
                // partial image behind.
                if (imageFileUri == null) {
                    pictureFile.delete();
                }
            }
        }
    }

    /**
     * Shows a modal alert with the failure text appended to the localised camera error message.
     * Back presses and outside touches do not dismiss it; only its button does.
     */
    protected void showFalloCamara(String msg) {
        final AlertDialog alerta = new AlertDialog.Builder(this).create();
        View layout = this.getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
        alerta.setView(layout);
        alerta.setInverseBackgroundForced(true);
        alerta.setIcon(R.drawable.icon);
        alerta.setTitle(R.string.app_name);
        alerta.setCancelable(false);
        TextView texto = (TextView) layout.findViewById(R.id.TextView01);
        texto.setText(getText(R.string.popup_fallo_camara) + " " + msg);
        Button boton = (Button) layout.findViewById(R.id.Button01);
        boton.setText(getText(R.string.btn_ok));
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alerta.cancel();
            }
        });
        alerta.show();
    }

    /**
     * Picks a BitmapFactory inSampleSize from the JPEG byte count: 1 up to 250000 bytes, otherwise
     * total/250000 plus one. For example, 250001 gives 2, 600000 gives 3, and 3000000 gives a
     * quotient of 12 and so 13. Quotients above 12 return 12 directly; 3500000 gives 14, which
     * returns 12. The decoder may round the value down to a power of two.
     */
    private int obtenerEscala(long total) {
        int numero = 1;
        if (total > 250000) {
            numero = (int) (total / 250000);
            if (numero > 12) {
                return 12;
            }
            numero++;
        }
        return numero;
    }

    /**
     * Always reports RESULT_FIRST_USER, so no Uri reaches the caller even when a picture was taken
     * but not saved.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_FIRST_USER);
        super.onBackPressed();
        finish();
    }

    /**
     * Keeps the menu for later toggling; the capture item starts visible and the save item hidden
     * until a picture is taken.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(tag, "onCreateOptionsMenu");
        this.menu = menu;
        getMenuInflater().inflate(R.menu.camara, menu);
        super.onCreateOptionsMenu(menu);
        this.menu.getItem(0).setVisible(true);
        this.menu.getItem(1).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(tag, "onOptionsItemSelected:" + item.getItemId());
        if (item.getItemId() == android.R.id.home) {
            Log.d(tag, "onOptionsItemSelected:Home");
            onBackPressed();
        } else if (item.getItemId() == R.id.takephoto) {
            try {
                Log.d(tag, "takephoto");
                // Disabling the capture item stops a second takePicture while one is running; it
                // stays disabled after the capture because onPictureTaken only changes visibility.
                item.setEnabled(false);
                if (autofocus) {
                    camera.autoFocus(myAutoFocusCallback);
                } else {
                    camera.takePicture(null, null, null, this);
                }
            } catch (Exception e) {
                logWriter.writeExceptionLog(tag + " onOptionsItemSelected R.id.takephoto", e);
            }
        } else if (item.getItemId() == R.id.savephoto) {
            try {
                // Without a saved file the activity ends the same way as back, with
                // RESULT_FIRST_USER and no extra.
                if (imageFileUri != null) {
                    intent.putExtra("data", imageFileUri.toString());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
            } catch (Exception e) {
                logWriter.writeExceptionLog(tag + " onOptionsItemSelected R.id.savephoto", e);
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
