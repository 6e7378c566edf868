/*
 * The activity fills in the hooks of a shared base login flow: which database helper and server
 * address to use, which layouts to show, how notifications are set up, and how credentials are
 * checked. Credentials are checked by ParserLoginCodec in the background. A local "usuario" row
 * matching all four values wins; otherwise the server is asked, and an accepted answer is stored
 * as the new active user. Either way the ids are left in the inherited fields idUsr, idrUsr, idGfk
 * and tipousuario, which setRegistrarDispositivo and onActivityResult read later. After the data
 * sync in UpDownCodec, result 1 closes this screen and opens the help or main screen, and -2 just
 * closes it.
 */
package es.zentevia.menuppal;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;

import es.zentevia.GCM.GCMClass;
import es.zentevia.ayuda.AyudaActivity;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.ManejadorBdCodec;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.enquestaudit.LoginPrincipal;
import es.zentevia.estructura.Encuestador;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.pasarela.Pasarela_Identificacion_Codec;
import es.zentevia.updown.UpDownCodec;
import es.zentevia.utilidades.Utilidades;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class Login extends LoginPrincipal {
    /**
     * Used as the log tag and as the prefix of entries written to the exception log.
     */
    final String tag = Login.class.getName();

    /**
     * Opens the database through the helper chosen in setManejador and closes the helper at once.
     * It then deletes "enquest.db3", which is a different file name from the "enquest" name given
     * to the helper.
     */
    protected void setCreateBD(){
        setManejador();
        db = manejadorbd.getReadableDatabase();
        manejadorbd.close();
        //Borramos antigua Base de Datos
        deleteDatabase("enquest.db3");
    }

    /**
     * Uses the Codec helper for the "enquest" database at version 1. Other methods here build a
     * plain ManejadorBd with the same name and version.
     */
    protected void setManejador(){
        manejadorbd = new ManejadorBdCodec(this, "enquest", null, 1);
    }

    /**
     * The address read from R.string.Servidor is later passed to device registration and, as the
     * "uri" extra, to the sync screen and the screen opened after it.
     */
    protected void setUriServidor() {
        uriServidor = getString(R.string.Servidor);
    }

    protected void setContentSplash(){
        setContentView(R.layout.splash);
    }   //Metodo para añadir contentView a splash

    /**
     * The display font goes only on the title, and the regular font goes on every other text view,
     * the button and both input fields.
     */
    protected void setContentLogin(){
        setContentView(R.layout.login);

        final TextView v = (TextView) findViewById(R.id.imgTit);
        TextView txtOlvido = (TextView) findViewById(R.id.txtOlvido);
        TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
        TextView msgError = (TextView) findViewById(R.id.msgError);
        TextView txtTit = (TextView) findViewById(R.id.txtTit);
        Button btnLogin = (Button) findViewById(R.id.btn_login);
        EditText txtUser = (EditText) findViewById(R.id.editTxtUser);
        EditText txtPass = (EditText) findViewById(R.id.editTxtPassword);

        Typeface tipo = Typeface.createFromAsset(getAssets(),"fonts/insightdisplaylight.ttf");
        v.setTypeface(tipo);

        tipo = Typeface.createFromAsset(getAssets(),"fonts/latoregular.ttf");
        txtOlvido.setTypeface(tipo);
        txtVersion.setTypeface(tipo);
        msgError.setTypeface(tipo);
        txtTit.setTypeface(tipo);
        btnLogin.setTypeface(tipo);
        txtUser.setTypeface(tipo);
        txtPass.setTypeface(tipo);

        // The forgotten-password link opens the remember page outside the app through ACTION_VIEW.
        // Its address is R.string.url_codec followed by a fixed path.
        txtOlvido.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                final String urlBase = getString(R.string.url_codec);
                String urlRemember = urlBase + "/remember;jsessionid=54A1C09E1E0DA469CAAC7D8B6828208B";
                i.setData(Uri.parse(urlRemember));
                startActivity(i);
            }
        });
    }   //Metodo para añadir contentView a Login

    /**
     * The order matters: FirebaseApp is initialized before getToken asks for the token. loguear
     * runs last, once the Play Services checks have been made.
     */
    protected void setNotification(){
        new GCMClass(getApplicationContext()).comprobarPlayServices();
        FirebaseApp.initializeApp(this);
        getToken();
        checkPlayServices();
        loguear();
    }   //Inicializamos las notificaciones leyendo el token

    /**
     * Relies on idrUsr, idGfk and tipousuario, which the credential check leaves set, and on idgcm
     * from the token step. The unique id is generated from the server user id idrUsr.
     */
    protected void setRegistrarDispositivo(){
        Pasarela pasarela = new Pasarela(getApplicationContext());
        Utilidades utilidades = new Utilidades();
        String enc = utilidades.generarIdUnico(this, Integer.toString(idrUsr));
        InputStream responseDisp = pasarela.registrarDispositivo(
                Integer.toString(idrUsr),
                Integer.toString(idGfk),
                enc,
                idgcm,
                "android",
                uriServidor,
                tipousuario);
        // A null stream means there is no response, so nothing is read and the local database is
        // left as it is.
        if (responseDisp != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseDisp));
            String responseTrue = "";
            try {
                responseTrue = reader.readLine();
                reader.close();
                pasarela.desconectar();

                // Only a first line equal to "true", ignoring case, stores the token and the
                // generated id. They are stored against the local row id idUsr, not the server id
                // sent in the request.
                if ("true".equalsIgnoreCase(responseTrue)) {
                    Log.d("ResRegistrarDispositivo", "TRUE");
                    manejadorbd = new ManejadorBd(this, "enquest", null, 1);
                    db = manejadorbd.getWritableDatabase();
                    UsuarioAccesoBD udb = new UsuarioAccesoBD();
                    udb.updateIdGCM(db, idgcm, enc, idUsr);
                    manejadorbd.cerrarBasedatos(db);
                } else {
                    Log.d("ResRegistrarDispositivo", "FALSE");
                }
            } catch (IOException e) {
                Log.d("ResRegistrarDispositivo", e.toString());
                cerrarRespuesta(reader, pasarela);
            }
        }
    }   //Metodo para registrar el dispositivo en el servidor

    /**
     * The registration button is hidden, so this login offers no self-registration.
     */
    protected void setBtnRegistrar(){
        findViewById(R.id.btn_registrarme).setVisibility(View.GONE);
    }   //Metodo para establecer el boton registrar

    /**
     * This hook and the next two are left empty, so this screen adds no action bar menu, no splash
     * menu and no reminder text.
     */
    protected void setMenuActionBar(){
    }   //Metodo para hinchar menu de la action bar

    protected void setMenuActionBarSplash(){
    }   //Metodo para hinchar el menu de la actionbar para el splash

    protected void setTxtRecordatorio(){
    }   //Metodo para añadir recordatorio para el login

    /**
     * Each receiver is unregistered in its own try block. The IllegalArgumentException that
     * unregisterReceiver throws for a receiver that is not registered is logged, and it does not
     * stop the second receiver from being released.
     */
    protected void setUnregisterMessageReceiver(){
        try{
            unregisterReceiver(mHandleMessageReceiver);
        }catch(IllegalArgumentException e){
            lw.writeExceptionLog(tag + ":setUnregisterMessageReceiver:", e);
        }
        try{
            unregisterReceiver(mHandleMessageError);
        }catch(IllegalArgumentException e){
            lw.writeExceptionLog(tag + ":setUnregisterMessageError:", e);
        }
    }   //Liberamos los recursos de los receivers de los mensajes de la notificacion

    /**
     * Starts the sync screen for result with request code 1, passing the server address and
     * "actualizar" as false. Its result code is handled in onActivityResult.
     */
    protected void startUpDownActivity(){
        Intent i = new Intent(this, UpDownCodec.class);
        i.putExtra("uri", uriServidor);
        i.putExtra("actualizar", false);
        startActivityForResult(i, 1);
    }   //Inicializar la ActivityForResult para la MainActiviy de la actualizacion de datos

    /**
     * The four task arguments are user, password, the user type from R.string.tipo_usuario, and
     * url. This is the order of the placeholders in the task's SQL. get() waits for the task's
     * code: 1 for a successful login, otherwise the server's reason code.
     */
    protected Integer comprobarUsuario(String text0, String text1, String url){
        //Tarea en segundo plano para comprobar user and pass
        ParserLoginCodec ct = new ParserLoginCodec();
        ct.execute(text0, text1, getText(R.string.tipo_usuario).toString(), url);

        // 5 is returned when the wait is interrupted or the task throws, and also when the task
        // itself got no server answer.
        Integer result = 5;  //Genérico
        try {
            result = ct.get();
        }catch(InterruptedException e){
            Log.d("InterruptedException", e.toString());
        }catch (ExecutionException e){
            Log.d("ExecutionException", e.toString());
        }

        return result;
    }   //Metodo para verificar usuario y contraseña contra el servidor

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, 0, data);
        Log.d(tag, "onActivityResult " + resultCode + " request " + requestCode);
        // Result 1 marks a finished sync. This activity closes, and the chosen screen receives the
        // local user id and the server address.
        if(resultCode == 1){
            finish();
            //Actualización OK
            SharedPreferences settings = getSharedPreferences("configuracion", MODE_PRIVATE);
            // The credential task sets "firsttime" to true in onPostExecute after each check. The
            // main screen opens only when the flag is false or absent, since the default is false.
            if (settings.getBoolean("firsttime", false)) {
                //Entra en el Activity de Ayuda
                Intent intentAyuda = new Intent(this, AyudaActivity.class);
                intentAyuda.putExtra("idusu", idUsr);
                intentAyuda.putExtra("uri", uriServidor);
                startActivity(intentAyuda);
            } else {
                //Entra en la aplicacion
                Intent in = new Intent(this, MainActivity.class);
                in.putExtra("idusu", idUsr);
                in.putExtra("uri", uriServidor);
                startActivity(in);
            }
        } else if( resultCode == -2){
            //ERROR al actualizar
            finish();
        }
    }

    /**
     * addPermission fills the request list, and a false return adds the readable name to a second
     * list. Storage depends on the version: write access is asked for below Android 10 (Q), and
     * read access from Q on.
     */
    protected void setPermissions(){
        List<String> listPermissionsNeeded = new ArrayList<>();
        List<String> listPermissionsNeededNames = new ArrayList<>();
        if (!addPermission(listPermissionsNeeded, Manifest.permission.CAMERA)) {
            listPermissionsNeededNames.add(getString(R.string.perm_camara));
        }
        if (!addPermission(listPermissionsNeeded, Manifest.permission.READ_PHONE_STATE)) {
            listPermissionsNeededNames.add(getString(R.string.perm_phone_state));
        }
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
            if (!addPermission(listPermissionsNeeded, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                listPermissionsNeededNames.add(getString(R.string.perm_almacenamiento));
            }
        } else {
            if (!addPermission(listPermissionsNeeded, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                listPermissionsNeededNames.add(getString(R.string.perm_almacenamiento));
            }
        }

        if (listPermissionsNeeded.size() > 0) {
            // With named permissions, a dialog appears before the system request. Its text is
            // perm_necesario followed by the names joined with ", ", for example camera and
            // storage give "<perm_necesario> <camera>, <storage>". Cancelling closes the activity.
            if (listPermissionsNeededNames.size()>0){

                String msgPermisos = getString(R.string.perm_necesario);
                for(int i=0; i<listPermissionsNeededNames.size(); i++){
                    if (i==0)
                        msgPermisos += " " + listPermissionsNeededNames.get(i);
                    else
                        msgPermisos += ", " + listPermissionsNeededNames.get(i);
                }

                // Need Rationale
                final List<String> permissionsToRequest = listPermissionsNeeded;
                showMessageOKCancel(msgPermisos,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            }
                        }, true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Login.this.finish();
                            }
                        });
                // Returning here skips createContentAfterPerm, which then runs from
                // onRequestPermissionsResult once the user has answered.
                return;
            } else {
                // Permissions are needed but none has a name to show, so the system request is
                // made without a dialog first.
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                return;
            }
        }

        // Reached only when the request list is empty, so the content is created straight away.
        createContentAfterPerm();   // permisos concedidos
    }   //Solicitamos al usuario los permisos necesarios para la aplicación

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Log.d(tag, "onRequestPermissionsResult " + requestCode);
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
            {
                // Every permission that matters starts as granted and is then overwritten by the
                // actual results. Any of them missing from this request therefore counts as
                // granted.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
                    perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                }
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                    perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                }
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Only the storage permission that matches the running version is checked,
                // mirroring the choice made in setPermissions.
                boolean denegado_almacenamiento=false;
                if ((Build.VERSION.SDK_INT<Build.VERSION_CODES.Q && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) ||
                        (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)){
                    denegado_almacenamiento=true;
                }
                // The content is created only when phone state, camera and the version's storage
                // permission are all granted. Otherwise only the first denial is reported, checked
                // in the order phone state, storage, camera. Each case shows a dialog whose button
                // closes the activity.
                if ((perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && !denegado_almacenamiento &&
                        perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                )) {
                    // All Permissions Granted

                    createContentAfterPerm();
                } else if (perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                    // Permission Denied
                    showMessageOKCancel(String.format(getString(R.string.perm_needed_denied),getString(R.string.app_name),getString(R.string.perm_phone_state)),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Login.this.finish();
                                }
                            },false,null);
                    // Only a phone-state denial also shows a short toast.
                    Toast.makeText(this, R.string.perm_necesario, Toast.LENGTH_SHORT)
                            .show();
                }
                else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    // Permission Denied
                    showMessageOKCancel(String.format(getString(R.string.perm_needed_denied),getString(R.string.app_name),getString(R.string.perm_almacenamiento)),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Login.this.finish();
                                }
                            },false,null);
                }
                else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    // Permission Denied
                    showMessageOKCancel(String.format(getString(R.string.perm_needed_denied),getString(R.string.app_name),getString(R.string.perm_almacenamiento)),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Login.this.finish();
                                }
                            },false,null);
                }
                else if (perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                    // Permission Denied
                    showMessageOKCancel(String.format(getString(R.string.perm_needed_denied),getString(R.string.app_name),getString(R.string.perm_camara)),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Login.this.finish();
                                }
                            },false,null);
                }
            }
            break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }   //Verificamos la respuesta del usuario con los permisos enviados

    /************************************************************************* - CLASES HILOS EN SEGUNDO PLANO - *******************************************************************************/
    public class ParserLoginCodec extends AsyncTask<String, Void, Integer>{

        /**
         * The progress dialog is tied to the activity. It is shown in onPreExecute and dismissed
         * in onPostExecute.
         */
        private ProgressDialog Dialog = new ProgressDialog(Login.this);

        @Override
        protected void onPreExecute(){
            Dialog.setMessage(getText(R.string.popup_credenciales));
            Dialog.show();
        }

        @Override
        protected Integer doInBackground(String... arg0){
            /*
            arg0[0] = user
            arg0[1] = pass
            arg0[2] = tipo de usuario
            arg0[3] = url
            */
            Integer comprobado = 5;
            Pasarela_Identificacion_Codec pasarela;
            Encuestador encuestador = null;

            pasarela = new Pasarela_Identificacion_Codec(Login.this);

            manejadorbd = new ManejadorBd(Login.this, "enquest", null, 1);
            db = manejadorbd.getWritableDatabase();
            String sqlLogin1 = "select id,idr,idgfk,tipousuario from usuario where login = ? and pass = ? and tipousuario = ? and url = ?;";
            Cursor cLogin = db.rawQuery(sqlLogin1, arg0);
            // A local match sets the fields without any server call. With several matching rows,
            // the loop leaves the values of the last one.
            if (cLogin.moveToFirst()) {
                do {
                    idUsr = cLogin.getInt(0);
                    idrUsr = cLogin.getInt(1);
                    idGfk = cLogin.getInt(2);
                    tipousuario = cLogin.getString(3);
                } while (cLogin.moveToNext());
                comprobado = 1;
                cLogin.close();
            } else {
                // With no local row, the server is asked. A NumberFormatException leaves
                // encuestador null, so the result stays 5.
                try {
                    encuestador = pasarela.login(arg0[0], arg0[1], arg0[2], arg0[3]);
                } catch (NumberFormatException e) {
                    Log.d("NumberFormatException", e.toString());
                }
                if (encuestador != null) {
                    // Reason 1 means accepted. Every existing user row is marked inactive first,
                    // because a null where clause updates all rows. Then the server's data is
                    // inserted as the single active row.
                    if (encuestador.getMotivo() == 1) {
                        ContentValues activo = new ContentValues();
                        activo.put("activo", 0);
                        db.update("usuario", activo, null, null);
                        ContentValues dato = new ContentValues();
                        dato.put("idr", encuestador.getId_usuario());
                        dato.put("login", encuestador.getUser());
                        dato.put("pass", encuestador.getPassword());
                        dato.put("activo", 1);
                        dato.put("url", encuestador.getUrl());
                        dato.put("idgfk", encuestador.getIdgfk());
                        dato.put("timestamp", encuestador.getTimestamp());
                        dato.put("tipousuario", encuestador.getTipousuario());

                        // idUsr becomes the row id returned by insert. idrUsr keeps the server id,
                        // which is converted from long to int through its decimal text.
                        idUsr = (int) db.insert("usuario", null, dato);
                        idrUsr = Integer.valueOf(Long.toString(encuestador.getId_usuario()));
                        idGfk = encuestador.getIdgfk();
                        tipousuario = encuestador.getTipousuario();
                        comprobado = 1;
                    } else {
                        // Any other reason code is returned unchanged for the caller to interpret.
                        comprobado = encuestador.getMotivo();
                    }
                }
            }
            // Closes the cursor on the server path as well, before the database is closed.
            cLogin.close();

            manejadorbd.cerrarBasedatos(db);

            return comprobado;
        }

        @Override
        public void onPostExecute(Integer result){
            try {
                SharedPreferences settings = getSharedPreferences("configuracion", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("firsttime", true);
                editor.apply();

                Dialog.dismiss();
            }catch (IllegalArgumentException e){
                Log.d(tag, e.toString());
            }
        }
    }
}
