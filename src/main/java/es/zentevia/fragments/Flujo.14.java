package es.zentevia.fragments;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.estructura.Encuesta;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.Camara;
import es.zentevia.utilidades.Utilidades;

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
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Flujo extends AppCompatActivity implements LocationListener {

    protected String tag = Flujo.class.getName();
    protected String gpsActivo;
    protected String cidr;
    protected String trackGPS;
    protected boolean lastIsCierre;
    protected boolean lastIsCierreCuota;
    protected boolean isAdicional;
    protected int idc;
    protected String params;
    protected String uriServidor;
    protected LogWriting lw;
    protected Encuesta theForm;
    protected SQLiteDatabase db;
    protected ManejadorBd manejadorbd;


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
                    res = input.readLine();
                    input.close();
                    p.desconectar();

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

}
