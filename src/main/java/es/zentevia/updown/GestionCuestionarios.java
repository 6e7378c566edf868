/*
 * Builds one XML upload per pending questionnaire of a publication from the local SQLite tables,
 * posts it to a server, and records the server's timestamp in the history row when the reply is
 * accepted. subida() walks every distinct publication id, subida(String) handles a single
 * publication, and subirValoracionesPendientes first checks that state-"1" questionnaires exist
 * for a user before delegating. SubirDatos resolves the survey's remote ids and remote user, then
 * for each eligible questionnaire appends a cuestionario element with one respuesta element per
 * stored answer, embedding photos as Base64 text and audio as the text returned by the file
 * utility. Every method reassigns the shared db field, opening and closing it around its own
 * lookups, so two uploads should not run at once on one instance.
 */
package es.zentevia.updown;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import es.zentevia.bd.CuestionarioAccesoBD;
import es.zentevia.bd.CuestionarioRespuestaAccesoBD;
import es.zentevia.bd.HistoricoAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PreguntaAccesoBD;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Cuestionario;
import es.zentevia.estructura.CuestionarioRespuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.EntradaHistorico;
import es.zentevia.estructura.Usuario;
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
import java.util.List;

/**
 * Holds the Android context, the database helper, the log writer and the server address; the
 * data-access helpers below take the currently open database handle as an argument on every call.
 */
public class GestionCuestionarios {

    /**
     * Fully qualified class name, used as the prefix of every Log and LogWriting message written
     * here.
     */
    protected static final String tag = GestionCuestionarios.class.getName();
    protected Context context;
    protected ManejadorBd manejadorbd;
    /**
     * Overwritten by each method with a fresh handle from manejadorbd before use, so the handle
     * passed to the constructor is replaced on the first call.
     */
    protected SQLiteDatabase db;
    protected LogWriting lw;
    /**
     * Endpoint handed to Pasarela.upload for every questionnaire sent by SubirDatos.
     */
    protected String uriServidor;

    /**
     * Data-access helpers for questionnaires, publications, users, history, answers and questions;
     * each call receives the db handle explicitly.
     */
    CuestionarioAccesoBD cuestionarioBD = new CuestionarioAccesoBD();
    PublicacionAccesoBD publicacionBD = new PublicacionAccesoBD();
    UsuarioAccesoBD usuarioAccesoBD = new UsuarioAccesoBD();
    HistoricoAccesoBD historicoAccesoBD = new HistoricoAccesoBD();
    CuestionarioRespuestaAccesoBD cuestionarioRespuestaAccesoBD = new CuestionarioRespuestaAccesoBD();
    PreguntaAccesoBD preguntaAccesoBD = new PreguntaAccesoBD();

    /**
     * Stores the collaborators and creates the log writer from the same context; no database work
     * happens here.
     */
    public GestionCuestionarios(Context context,ManejadorBd manejadorbd,SQLiteDatabase db,String uriServidor) {
        this.context = context;
        this.manejadorbd = manejadorbd;
        this.db = db;
        this.uriServidor = uriServidor;
        this.lw = new LogWriting(this.context);
    }

    /**
     * Counts questionnaires in state "1" for this publication and user, and only then runs the
     * specific upload; with a count of zero it returns true without contacting the server.
     * idUsuario must be non-null because toString is called on it.
     */
    public boolean subirValoracionesPendientes(String idPublicacion, Long idUsuario) {
        boolean res = true;
        db = manejadorbd.getReadableDatabase();
        int existe = cuestionarioBD.existenCuestionariosPorSubir(db, idPublicacion, "1", idUsuario.toString());
        // The read handle is closed before uploading because SubirDatos opens and closes its own
        // handles.
        manejadorbd.cerrarBasedatos(db);
        Log.d(tag,"subirValoracionesPendientes idpub="+idPublicacion+" usuario="+idUsuario+" existe="+existe);
        if (existe > 0) {
            res = subida(idPublicacion);
        }
        return res;
    }

    //SUBIDA GENERAL
    public boolean subida(){
        // General upload: gets every distinct publication id and uploads each in turn with
        // SubirDatos. It stops at the first publication that returns false, leaving later ones
        // unsent while earlier ones stay uploaded; an empty id list returns true.
        try {
            List<String> codigosIds = new ArrayList<String>();
            db = manejadorbd.getReadableDatabase();
            PublicacionAccesoBD publicacionAccesoBD = new PublicacionAccesoBD();
            // Distinct publication ids taken from the local publication table, each one driving a
            // separate SubirDatos call.
            codigosIds = publicacionAccesoBD.listIdDistinct(db);
            manejadorbd.cerrarBasedatos(db);

            // Order matters only for how far the loop gets: a failure on the second of three ids
            // means the third is never attempted.
            for (String aux : codigosIds) {
                if (SubirDatos(aux)) {
                    Log.d(tag,"Datos subidos:"+ aux);
                }else{
                    return false;
                }
            }
        } catch (final Exception e) {
            // Any exception, including number parsing errors thrown inside SubirDatos, ends the
            // whole run with false after being written to the log.
            this.lw.writeExceptionLog(tag+"subida", e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //SUBIDA ESPECIFICA
    public boolean subida(String idpublicacion) {
        // Specific upload for one publication: logs success, returns false when SubirDatos does,
        // and turns any exception from SubirDatos into false.
        try {
            if (SubirDatos(idpublicacion)) {
                this.lw.writeStringLog(tag, "Datos subidos:"+ idpublicacion);
            }else{
                return false;
            }
        } catch (final Exception e) {
            this.lw.writeExceptionLog(tag + " subida:", e);
            return false;
        }
        return true;
    }

    /** Sube al servidor los cuestionarios pendientes de una publicación. */
    public boolean SubirDatos(String idPublicacion){

        // Returns false when the publication is not found, when the upload throws IOException, or
        // when decoding a photo throws; otherwise it returns true, including when no remote user
        // exists, when no questionnaire qualifies and when the server answers "false".
        this.lw.writeStringLog(tag, "SubirDatos "+idPublicacion);
        Encuesta encuesta;
        List<String> idsSubidos = new ArrayList<>();

        //Publicación
        db = manejadorbd.getReadableDatabase();
        // The returned survey carries the remote survey id, remote publication id, owner user id
        // and GPS flag; null means the publication is unknown locally.
        encuesta = publicacionBD.findIdRemotoPublicacion(db,idPublicacion);
        manejadorbd.cerrarBasedatos(db);

        if(encuesta==null){
            return false;
        }

        // These four values are fixed for the whole call: the first two go into every upload
        // header and file name, idusu selects the user, and hayGPS equal to 1 enables coordinates
        // in the cuestionario element.
        int ider = encuesta.getIder();
        int idpuber = encuesta.getIdpuber();
        int idusu = encuesta.getIdusu();
        int hayGPS = encuesta.getHayGPS();

        //Usuario
        boolean existe_usuario = false;
        // Defaults stay in place only when no remote user is found, and in that case nothing is
        // sent.
        int idr = 0;
        String idGfk = "";
        String tipoUsuario = "";
        Usuario usuario;
        db = manejadorbd.getReadableDatabase();
        // The remote user is looked up by the survey's owner id, not by the user who filled the
        // questionnaire.
        usuario = usuarioAccesoBD.findUsuarioRemoto(db,String.valueOf(idusu));
        manejadorbd.cerrarBasedatos(db);

        if (usuario != null) {
            idr = usuario.getIdr();
            idGfk = Integer.toString((usuario.getIdGfk()));
            tipoUsuario = usuario.getTipoUsuario();
            existe_usuario = true;
        }

        // Without a remote user the method skips all questionnaires and still returns true.
        if(existe_usuario){

            // Versión de la aplicación que se envía al servidor
            String version="";
            // The app's versionName is sent in the header as "android" followed by the version.
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                this.lw.writeExceptionLog(tag + " SubirDatos", e);
                // Fallback version text used when the package cannot be resolved.
                version = "Desc";//Desconocida
            }

            // Se recuperan los cuestionarios de esa encuesta pendientes de enviar
            db = manejadorbd.getReadableDatabase();
            // Only questionnaires in state "1" are listed, the same state counted by
            // subirValoracionesPendientes.
            List<Cuestionario> listacuestionarios = cuestionarioBD.listCuestionarioEstado(db,idPublicacion, "1");
            if(listacuestionarios.size()>0) {
                // -999 acts as the "no coordinate" marker checked before adding latitude and
                // longitude.
                double latitud=-999;
                double longitud=-999;
                String tipoe ="";
                int id_cuestionario = 0;

                int _estadoEnvio = 0;
                int _estadoCompleto = 0;
                String _estadoFoto = "";

                for (Cuestionario cuestionario : listacuestionarios) {

                    // Null params become empty so the concatenation below never inserts the text
                    // "null".
                    if (cuestionario.getParams()==null){
                        cuestionario.setParams("");
                    }

                    String parametros_envio = cuestionario.getParams();

                    id_cuestionario = cuestionario.getId();

                    // Estado del histórico del cuestionario
                    EntradaHistorico entradaHistorico = historicoAccesoBD.findHistorico(db,Integer.toString(id_cuestionario));

                    // A missing history row gives estadoCompleto 0, which is not among the
                    // sendable states, so that questionnaire is skipped; a non-numeric state
                    // throws NumberFormatException out of the method.
                    if (entradaHistorico != null) {
                        _estadoEnvio = Integer.parseInt(entradaHistorico.getEstadoEnvio());
                        _estadoCompleto = Integer.parseInt(entradaHistorico.getEstadoCompleto());
                        _estadoFoto = entradaHistorico.getEstadoFoto();
                    } else {
                        _estadoEnvio = 0;
                        _estadoCompleto = 0;
                        _estadoFoto = "";
                    }

                    String _addparamsfoto = "";
                    // Photo state text is matched case-insensitively and turned into an isfoto
                    // flag appended to the params; any other or empty state adds nothing.
                    if (_estadoFoto!=null && _estadoFoto.length()>0) {
                        if (_estadoFoto.equalsIgnoreCase("Falta Ticket")) {
                            _addparamsfoto = "isfoto=0;";
                        } else
                        if (_estadoFoto.equalsIgnoreCase("Ticket OK")) {
                            _addparamsfoto = "isfoto=1;";
                        }
                    }
                    parametros_envio = parametros_envio+_addparamsfoto;

                    try {
                        // The params' quoting is removed, the text is URL-encoded and re-wrapped;
                        // for example "params='a=1;'" plus "isfoto=1;" becomes "a=1;isfoto=1;" and
                        // then params='a%3D1%3Bisfoto%3D1%3B'. If encoding fails the unencoded
                        // text is sent.
                        String parametros = parametros_envio.replace("params='", "").replace("'", "");
                        parametros_envio = "params='" + URLEncoder.encode(parametros, "utf-8") + "'";
                    } catch (UnsupportedEncodingException e) {
                        Log.d(tag, "UnsupportedEncodingException " + e.toString());
                    }

                    // Precision is stored as "value#source": "12.5#gps" gives precision "12.5" and
                    // gpsprecision "gps"; a null value or one without "#" leaves "GPS NO Activo".
                    String gpsprecision_fragment = cuestionario.getPrecision();
                    String gpsprecision = "GPS NO Activo";
                    String precision = "";
                    if (gpsprecision_fragment!=null) {
                        String[] toks = cuestionario.getPrecision().split("\\#");
                        if (toks.length > 0) {
                            precision = toks[0];
                        }
                        if (toks.length > 1) {
                            gpsprecision = toks[1];
                        } else {
                            gpsprecision = "GPS NO Activo";
                        }
                    }
                    // // ZONA POST ********* ******//
                    StringBuilder buffer = new StringBuilder();
                    Utilidades util = new Utilidades();

                    // Header element; the dispositivo attribute joins device info, a unique id
                    // derived from idGfk and the GPS source with "#".
                    buffer.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>");
                    buffer.append( "<upload p_id='" + idGfk + "' ider='" +  ider + "' idpubr='" + idpuber + "' idur='" + idr + "' version='android" + version + "' tipousuario='" + tipoUsuario + "' " + parametros_envio + " dispositivo='"+ util.getDeviceInfo() + "#" + util.generarIdUnico(context,idGfk) + "#" + gpsprecision + "'>");

                    // Only questionnaires not yet sent (estadoEnvio 0) whose completion state is
                    // 1, 2, 3 or 4 are posted; for any other state the header just built is
                    // discarded and no request is made.
                    if (_estadoEnvio == 0 && _estadoCompleto == 1 || _estadoEnvio == 0 && _estadoCompleto == 2 ||
                            _estadoEnvio == 0 && _estadoCompleto == 3 || // Cuestionario adicional
                            _estadoEnvio == 0 && _estadoCompleto == 4) { // Cuestionario finalizado por cuota llena

                        // Captura de geolocalización
                        latitud = -999;
                        // Coordinates are reset for each questionnaire so values from the previous
                        // one never carry over.
                        longitud = -999;
                        // Both values must be present; non-numeric text throws
                        // NumberFormatException, which ends the method.
                        if ((cuestionario.getLatitud() != null) && (cuestionario.getLongitud() != null)) {
                            latitud = Double.parseDouble(cuestionario.getLatitud());
                            longitud = Double.parseDouble(cuestionario.getLongitud());
                        }

                        // Captura de marca de tiempo de inicio y finalización del cuestionario
                        String marcaini = cuestionario.getTimestampini();
                        String marcafin = cuestionario.getTimestampfin();

                        // One timestamp per questionnaire, used as marcatemporal and in every
                        // generated photo, signature or audio file name, so all files of this
                        // questionnaire share it.
                        long curDate = new Date().getTime();

                        String tipoEstado="";
                        // Completion state 2 maps to DESCARTADO, 3 to ADICIONAL, 4 to CUOTAFULL
                        // and 1 to CFIN.
                        if (_estadoCompleto == 2) {
                            tipoEstado="DESCARTADO";
                        } else if (_estadoCompleto == 3) {
                            //Cuestionario subido desde un cuestionario extra.
                            tipoEstado="ADICIONAL";
                        } else if (_estadoCompleto == 4) {
                            //Cuestionario subido desde un cuestionario bloqueado por cuota llena.
                            tipoEstado="CUOTAFULL";
                        } else {
                            //Cuestionario subido desde un cuestionario finalizado.
                            tipoEstado="CFIN";
                        }

                        String strIdunico= "idunico='"+cuestionario.getIdunico()+"'";
                        // Coordinates and precision are sent only when the survey has GPS enabled
                        // and both coordinates were parsed.
                        if (hayGPS == 1 && (latitud != -999) && (longitud != -999)) {
                            buffer.append("<cuestionario estado='"+tipoEstado+"' marcaini='"+marcaini+"' marcafin='"+marcafin+"' marcatemporal='" + curDate+"' latitud='"+latitud+"' longitud='"+longitud+"' precision='"+precision+"' "+strIdunico+" track='"+cuestionario.getTrack()+"'>");
                        } else {
                            buffer.append("<cuestionario estado='"+tipoEstado+"' marcaini='"+marcaini+"' marcafin='"+marcafin+"' marcatemporal='" + curDate+"' "+strIdunico+" track='"+cuestionario.getTrack()+"'>");
                        }

                        // Every stored answer of this questionnaire becomes zero or more respuesta
                        // elements below.
                        List<CuestionarioRespuesta> listrespuesta = cuestionarioRespuestaAccesoBD.listCuestionarioRespuesta(db, Integer.toString(cuestionario.getId()));

                        idsSubidos.add(Integer.toString(cuestionario.getId()));

                        for (CuestionarioRespuesta cuestionarioRespuesta : listrespuesta) {
                            // A negative idcat marks an answer resolved through the catalogos
                            // table; zero or positive ids are looked up as questions.
                            int idcat = cuestionarioRespuesta.getIdcat();

                            String valor = cuestionarioRespuesta.getValor();
                            String fecha_inicio= cuestionarioRespuesta.getFecha_inicio();
                            String fecha_contestada= cuestionarioRespuesta.getFecha_contestada();
                            float  tcontestacion= cuestionarioRespuesta.getTcontestacion();
                            float  ttotal= cuestionarioRespuesta.getTtotal();
                            float  tpromedio= cuestionarioRespuesta.getTpromedio();
                            int vecescargada= cuestionarioRespuesta.getVecescargada();

                            // valor holds "pubrr#pubpr"; for "15#302" the query uses pubpr 302 and
                            // pubrr 15, while the pubrr attribute sent is taken from the negated
                            // idcat.
                            if (idcat < 0) {// entrada cuestionario update

                                // El valor contiene "pubrr#pubpr"
                                String[] datos = valor.split("\\#");
                                String pubrr = datos[0];//idpubrr - ordenamiento
                                String pubpr = datos[1];//idpubpr
                                String[] argumentosSQL = {pubpr, pubrr};

                                // One respuesta element may be appended for each catalogos row
                                // matching the pair.
                                Cursor cc = db.rawQuery("select pubfr,pubbr,orden,ddtipoe,plantillapreg from catalogos where pubpr=? and pubrr=?;", argumentosSQL);

                                int pubfr = 0;
                                int pubbr = 0;
                                int iorden = 0;
                                String orden = "";
                                int ddtipoe = 0;
                                String plantillapreg = "";

                                if (cc.moveToFirst()) {
                                    do {

                                        pubfr = cc.getInt(0);
                                        pubbr = cc.getInt(1);
                                        int idPubpr = Integer.parseInt(pubpr);
                                        // For example idcat -15 yields 15 as the pubrr sent.
                                        int negativoIdcat = (idcat * -1);
                                        int ipubrr = negativoIdcat;

                                        iorden = cc.getInt(2);
                                        ddtipoe = cc.getInt(3);
                                        plantillapreg = cc.getString(4);

                                        orden = Integer.toString(iorden);

                                        Log.d("SubirDatos", "fr" + pubfr + " br" + pubbr + " pr" + idPubpr + " rr" + ipubrr + " orden" + orden + " ddtipoe" + ddtipoe);
                                        String[] parametros_consulta = {Integer.toString(ddtipoe)};
                                        // The type code comes from ddtipoe; when no row exists,
                                        // tipoe keeps its earlier value, which is empty after each
                                        // appended answer.
                                        List<String> lista_codigo = manejadorbd.listaResultados(db,parametros_consulta,"select cod from ddtipoe where id=?;");

                                        if (lista_codigo.size() > 0) {
                                            tipoe = lista_codigo.get(0);
                                        }

                                        // Non-media types need a non-null value; type 10 is only
                                        // handled for templates "2" and "4", other type-10 rows
                                        // append nothing here.
                                        if ((ddtipoe != 10 && valor != null) ||
                                                (ddtipoe==10 && plantillapreg.equalsIgnoreCase("2")) ||
                                                (ddtipoe==10 && plantillapreg.equalsIgnoreCase("4"))) {

                                            // Template "2" stores an image data URL: the PNG
                                            // prefix is stripped and the rest goes in upload, with
                                            // a generated name of the form
                                            // ider_idpuber_curDate.jpg.
                                            if (ddtipoe==10 && plantillapreg.equalsIgnoreCase("2")) {

                                                buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + idPubpr + "' pubrr='" + ipubrr + "' orden='" + orden + "' valor='" + ider + "_" + idpuber + "_" + curDate +".jpg"+"' upload='" + valor.replace("data:image/png;base64,", "") + "' fecha_inicio='" + fecha_inicio + "' fecha_contestada='" + fecha_contestada + "' tcontestacion='" + tcontestacion + "' ttotal='" + ttotal + "' tpromedio='" + tpromedio + "' vecescargada='" + vecescargada + "'/>");

                                            } else {
                                                // Values without "|" are plain answers; values with
                                                // "|" carry a code and a text part.
                                                if (!valor.contains("|")) {
                                                    // Las respuestas choice, checkbox, groupbutton y autocomplete se envían sin valor
                                                    if (tipoe.equalsIgnoreCase("choice") || tipoe.equalsIgnoreCase("checkbox") || tipoe.equalsIgnoreCase("groupbutton") || tipoe.equalsIgnoreCase("autocomplete")) {
                                                        valor = "";
                                                    } else if (tipoe.equalsIgnoreCase("busqueda")) {
                                                        Log.d(tag, idPubpr + " " + ipubrr + " Busqueda valor:" + valor);
                                                        // For a search answer only the part after the first
                                                        // ";" is sent, so "3;Madrid" becomes "Madrid"; a
                                                        // value without ";" throws
                                                        // ArrayIndexOutOfBoundsException.
                                                        valor = valor.split("\\;")[1];
                                                    }

                                                    // Template "4" with ddtipoe 10 is an audio answer.
                                                    if (ddtipoe==10 && plantillapreg.equalsIgnoreCase("4")) {
                                                        if (valor.contains("/files/audio/")) {

                                                            // The "file:/" prefix is removed to get a filesystem
                                                            // path; the file's contents go in upload and the
                                                            // original value in ruta.
                                                            String _path_filename=valor.replace("file:/","");
                                                            File file = new File(_path_filename);

                                                            String sendstring = util.getStringFile(file);
                                                            String _nfile = ider + "_" + idpuber + "_" + curDate +".3gp";

                                                            buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + idPubpr + "' pubrr='" + ipubrr + "' orden='" + orden + "' valor='" + _nfile + "' upload='" + sendstring + "' fecha_inicio='" + fecha_inicio + "' fecha_contestada='" + fecha_contestada + "' tcontestacion='" + tcontestacion + "' ttotal='" + ttotal + "' tpromedio='" + tpromedio + "' vecescargada='" + vecescargada + "' ruta='" + valor + "'/>");

                                                            valor=_path_filename;
                                                        } else {
                                                            try {
                                                                valor = URLEncoder.encode(valor, "utf-8");
                                                            } catch (UnsupportedEncodingException e) {
                                                                lw.writeExceptionLog(tag , e);
                                                            }
                                                            buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + idPubpr + "' pubrr='" + ipubrr + "' orden='" + orden + "' valor='" + valor + "' upload='' fecha_inicio='" + fecha_inicio + "' fecha_contestada='" + fecha_contestada + "' tcontestacion='" + tcontestacion + "' ttotal='" + ttotal + "' tpromedio='" + tpromedio + "' vecescargada='" + vecescargada + "'/>");
                                                        }
                                                    } else {
                                                        try {
                                                            valor = URLEncoder.encode(valor, "utf-8");
                                                        } catch (UnsupportedEncodingException e) {
                                                            Log.d(tag, "UnsupportedEncodingException " + e.toString());
                                                        }

                                                        buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + idPubpr + "' pubrr='" + ipubrr + "' orden='" + orden + "' valor='" + valor + "' upload='' fecha_inicio='" + fecha_inicio + "' fecha_contestada='" + fecha_contestada + "' tcontestacion='" + tcontestacion + "' ttotal='" + ttotal + "' tpromedio='" + tpromedio + "' vecescargada='" + vecescargada + "'/>");
                                                    }
                                                } else if (tipoe.equalsIgnoreCase("matriz")) {
                                                    try {
                                                        valor = URLEncoder.encode(valor, "utf-8");
                                                    } catch (UnsupportedEncodingException e) {
                                                        Log.d(tag, "UnsupportedEncodingException " + e.toString());
                                                    }
                                                    buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + idPubpr + "' pubrr='" + ipubrr + "' orden='" + orden + "' valor='" + valor + "' upload='' fecha_inicio='" + cuestionarioRespuesta.getFecha_inicio() + "' fecha_contestada='" + cuestionarioRespuesta.getFecha_contestada() + "' tcontestacion='" + cuestionarioRespuesta.getTcontestacion() + "' ttotal='" + cuestionarioRespuesta.getTtotal() + "' tpromedio='" + cuestionarioRespuesta.getTpromedio() + "' vecescargada='" + cuestionarioRespuesta.getVecescargada() + "'/>");
                                                } else {
                                                    // Se envía la parte del valor que sigue a "|"
                                                    String[] partes = valor.split("\\|");
                                                    if (partes.length > 1) {
                                                        // Se quita el ";" final
                                                        if (partes[1].contains(";") && partes[1].indexOf(";") == partes[1].length() - 1) {
                                                            partes[1] = partes[1].replace(";", "");
                                                        }
                                                        try {
                                                            partes[1] = URLEncoder.encode(partes[1], "utf-8");
                                                        } catch (UnsupportedEncodingException e) {
                                                            Log.d(tag, "UnsupportedEncodingException " + e.toString());
                                                        }
                                                        buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + idPubpr + "' pubrr='" + ipubrr + "' orden='" + orden + "' valor='" + partes[1] + "' upload='' fecha_inicio='" + cuestionarioRespuesta.getFecha_inicio() + "' fecha_contestada='" + cuestionarioRespuesta.getFecha_contestada() + "' tcontestacion='" + cuestionarioRespuesta.getTcontestacion() + "' ttotal='" + cuestionarioRespuesta.getTtotal() + "' tpromedio='" + cuestionarioRespuesta.getTpromedio() + "' vecescargada='" + cuestionarioRespuesta.getVecescargada() + "'/>");
                                                    } else {
                                                        // A value ending in "|" has no second part, so an
                                                        // empty valor is sent.
                                                        buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + idPubpr + "' pubrr='" + ipubrr + "' orden='" + orden + "' valor='' upload='' fecha_inicio='" + cuestionarioRespuesta.getFecha_inicio() + "' fecha_contestada='" + cuestionarioRespuesta.getFecha_contestada() + "' tcontestacion='" + cuestionarioRespuesta.getTcontestacion() + "' ttotal='" + cuestionarioRespuesta.getTtotal() + "' tpromedio='" + cuestionarioRespuesta.getTpromedio() + "' vecescargada='" + cuestionarioRespuesta.getVecescargada() + "'/>");
                                                    }
                                                }

                                            }

                                            // Clearing tipoe here stops the next catalogos row
                                            // from reusing this row's type code.
                                            tipoe = "";

                                        }
                                    } while (cc.moveToNext());
                                }
                                // The cursor is closed after all matching rows are processed, also
                                // when none matched.
                                cc.close();
                            } else {
                                // Question metadata by id; a null result means the answer is
                                // skipped without output.
                                Campos_Encuesta campoEncuesta = preguntaAccesoBD.findPregunta(db,Integer.toString(idcat));

                                if(campoEncuesta!=null){

                                    int pubfr = campoEncuesta.getPubfr();
                                    int pubbr = campoEncuesta.getPubbr();
                                    int pubpr = campoEncuesta.getPubpr();
                                    // pubrr is stored as text and parsed here; non-numeric text
                                    // throws out of the method.
                                    int pubrr = Integer.parseInt(campoEncuesta.getPubrr());
                                    int orden = campoEncuesta.getOrden();
                                    int ddtipoe = campoEncuesta.getDdtipoe();
                                    String plantillapreg = campoEncuesta.getPlantillapreg();
                                    String codigoDdtipoe = "";
                                    // Type code of the first answer type linked to the question;
                                    // when none exists or it has no code, the current tipoe is
                                    // used instead.
                                    List<String> lista_idDdtipoe = preguntaAccesoBD.listDdtipoeRespuestas(db,Integer.toString(pubpr));
                                    if(lista_idDdtipoe.size()>0){
                                        codigoDdtipoe = preguntaAccesoBD.findCodDdtipoe(db,lista_idDdtipoe.get(0));
                                        if(codigoDdtipoe==null){
                                            codigoDdtipoe = tipoe;
                                        }
                                    }else{
                                        codigoDdtipoe = tipoe;
                                    }

                                    //Foto
                                    if (ddtipoe == 10 && valor != null && !plantillapreg.equalsIgnoreCase("2") && !plantillapreg.equalsIgnoreCase("4")) {
                                        if (valor.length() > 0) {

                                            String _file = valor.replace("file:/", "");

                                            File file = new File(_file);
                                            // A missing file reports length 0, which yields a
                                            // scale of 1 below.
                                            long tamanioFichero = file.length();
                                            long lastModified = file.lastModified();
                                            tipoe = codigoDdtipoe;
                                            String nameFoto = ider + "_" + idpuber + "_" + curDate +".jpg";

                                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                                            Bitmap bitmap;
                                            BitmapFactory.Options options = new BitmapFactory.Options();

                                            // Larger files get a higher sample size, shrinking the
                                            // decoded bitmap and the Base64 text sent.
                                            int inSampleSize = obtenerEscala(tamanioFichero);

                                            if (inSampleSize > 1) {
                                                options.inSampleSize = inSampleSize;
                                            }

                                            try {
                                                // An exception while decoding ends the method with
                                                // false at once; a null bitmap is handled below
                                                // instead.
                                                bitmap = BitmapFactory.decodeFile(_file, options);
                                            } catch (Exception e) {
                                                return false;
                                            }

                                            if (bitmap != null) {
                                                if (inSampleSize > 1) {
                                                    // Downsampled images are recompressed at JPEG
                                                    // quality 70, full-size ones at 100.
                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
                                                } else {
                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                                                }

                                                // The bitmap is released once its compressed bytes
                                                // are held in the stream.
                                                bitmap.recycle();
                                                byte[] bytes = byteArrayOutputStream.toByteArray();
                                                try {
                                                    byteArrayOutputStream.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                String base64Photo = Base64.encodeToString(bytes, Base64.DEFAULT);

                                                String fecha_foto_modif = "";

                                                Camara cam = new Camara(context);

                                                // The photo date starts from TAG_DATETIME; on
                                                // Android N and later the original date is
                                                // preferred, then the digitized date, then
                                                // TAG_DATETIME again.
                                                ExifInterface exif = cam.getExif(_file);
                                                String buff = exif.getAttribute(ExifInterface.TAG_DATETIME);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    buff = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                                                    if(buff==null || buff.length()==0){
                                                        buff = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                                                        if(buff==null || buff.length()==0){
                                                            buff = exif.getAttribute(ExifInterface.TAG_DATETIME);
                                                        }
                                                    }
                                                }

                                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                                                // The file's last-modified time is formatted like
                                                // EXIF dates, "yyyy:MM:dd HH:mm:ss", and sent as
                                                // fecha_foto_modif.
                                                fecha_foto_modif = simpleDateFormat.format(lastModified);
                                                String sLatitudFoto = "";
                                                String sLongitudFoto = "";

                                                float[] latlong = new float[2];
                                                // Si la imagen fue georreferenciada, se almacenan sus coordenadas en los campos latitud y longitud
                                                if (exif.getLatLong(latlong)) {
                                                    sLatitudFoto = Float.toString(latlong[0]);
                                                    sLongitudFoto = Float.toString(latlong[1]);
                                                }

                                                // Unlike the other elements, valor is written in
                                                // double quotes here; ruta keeps the original path
                                                // text.
                                                buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + pubpr + "' pubrr='" + pubrr + "' orden='" + orden + "' valor=\"" + nameFoto + "\" upload='" + base64Photo + "' fecha_inicio='" + fecha_inicio + "' fecha_contestada='" + fecha_contestada + "' tcontestacion='" + tcontestacion + "' ttotal='" + ttotal + "' tpromedio='" + tpromedio + "' vecescargada='" + vecescargada + "' fecha_foto='" + buff + "' fecha_foto_modif='" + fecha_foto_modif + "' ruta='" + valor + "' latitud='" + sLatitudFoto + "' longitud='" + sLongitudFoto + "'/>");
                                                System.gc();
                                            } else {
                                                // An undecodable image is sent as an answer with
                                                // empty valor and upload.
                                                buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + pubpr + "' pubrr='" + pubrr + "' orden='" + orden + "' valor=\"" + "" + "\" upload=''  fecha_inicio='" + fecha_inicio + "' fecha_contestada='" + fecha_contestada + "' tcontestacion='" + tcontestacion + "' ttotal='" + ttotal + "' tpromedio='" + tpromedio + "' vecescargada='" + vecescargada + "'/>");
                                                System.gc();
                                            }

                                        } else {
                                            // An empty path still produces an answer with empty
                                            // valor so the question is reported.
                                            tipoe = codigoDdtipoe;
                                            buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + pubpr + "' pubrr='" + pubrr + "' orden='" + orden + "' valor='" + "" + "' upload='' fecha_inicio='" + fecha_inicio + "' fecha_contestada='" + fecha_contestada + "' tcontestacion='" + tcontestacion + "' ttotal='" + ttotal + "' tpromedio='" + tpromedio + "' vecescargada='" + vecescargada + "'/>");
                                        }

                                    } else if (valor == null) {
                                        // A null value appends nothing for this question.
                                        tipoe = "";
                                    } else if ( (ddtipoe==10 && plantillapreg.equalsIgnoreCase("2")) ) {

                                        // Signature template: the same data-URL handling as in the
                                        // catalogos branch.
                                        buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + pubpr + "' pubrr='" + pubrr + "' orden='" + orden + "' valor='" + ider + "_" + idpuber + "_" + curDate +".jpg"+"' upload='" + valor.replace("data:image/png;base64,", "") + "' fecha_inicio='" + fecha_inicio + "' fecha_contestada='" + fecha_contestada + "' tcontestacion='" + tcontestacion + "' ttotal='" + ttotal + "' tpromedio='" + tpromedio + "' vecescargada='" + vecescargada + "'/>");
                                        tipoe = "";
                                    } else {

                                        // With "|" present only the second part is encoded and
                                        // sent; a value ending in "|" sends empty valor.
                                        if (valor.contains("|")) {
                                            String[] datos = valor.split("\\|");
                                            if (datos.length > 1) {
                                                try {
                                                    datos[1] = URLEncoder.encode(datos[1], "utf-8");
                                                } catch (UnsupportedEncodingException e) {
                                                    lw.writeExceptionLog(tag + " SubirDatos", e);
                                                }
                                                buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + pubpr + "' pubrr='" + pubrr + "' orden='" + orden + "' valor='" + datos[1] + "' upload='' fecha_inicio='" + cuestionarioRespuesta.getFecha_inicio() + "' fecha_contestada='" + cuestionarioRespuesta.getFecha_contestada() + "' tcontestacion='" + cuestionarioRespuesta.getTcontestacion() + "' ttotal='" + cuestionarioRespuesta.getTtotal() + "' tpromedio='" + cuestionarioRespuesta.getTpromedio() + "' vecescargada='" + cuestionarioRespuesta.getVecescargada() + "'/>");
                                            } else {
                                                buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + pubpr + "' pubrr='" + pubrr + "' orden='" + orden + "' valor='" + "" + "' upload='' fecha_inicio='" + cuestionarioRespuesta.getFecha_inicio() + "' fecha_contestada='" + cuestionarioRespuesta.getFecha_contestada() + "' tcontestacion='" + cuestionarioRespuesta.getTcontestacion() + "' ttotal='" + cuestionarioRespuesta.getTtotal() + "' tpromedio='" + cuestionarioRespuesta.getTpromedio() + "' vecescargada='" + cuestionarioRespuesta.getVecescargada() + "'/>");
                                            }
                                        } else {
                                            // Choice, checkbox, groupbutton and autocomplete
                                            // answers without "|" are sent with empty valor.
                                            if (codigoDdtipoe.equalsIgnoreCase("choice") || codigoDdtipoe.equalsIgnoreCase("checkbox") || codigoDdtipoe.equalsIgnoreCase("groupbutton") || codigoDdtipoe.equalsIgnoreCase("autocomplete")) {
                                                valor = "";
                                            } else if (codigoDdtipoe.equalsIgnoreCase("busqueda")) {
                                                // Search answers keep the part after the first ";",
                                                // as in the catalogos branch.
                                                valor = valor.split("\\;")[1];
                                            }

                                            // Audio template: file paths under /files/audio/ are
                                            // read and embedded; other values are sent
                                            // URL-encoded.
                                            if (ddtipoe==10 && plantillapreg.equalsIgnoreCase("4")) {

                                                if (valor.contains("/files/audio/")) {

                                                    String _path_filename=valor.replace("file:/","");
                                                    File file = new File(_path_filename);

                                                    String sendstring = util.getStringFile(file);
                                                    String _nfile = ider + "_" + idpuber + "_" + curDate +".3gp";
                                                    buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + pubpr + "' pubrr='" + pubrr + "' orden='" + orden + "' valor='" + _nfile + "' upload='" + sendstring + "' fecha_inicio='" + fecha_inicio + "' fecha_contestada='" + fecha_contestada + "' tcontestacion='" + tcontestacion + "' ttotal='" + ttotal + "' tpromedio='" + tpromedio + "' vecescargada='" + vecescargada + "' ruta='" + valor + "'/>");

                                                } else {

                                                    try {
                                                        valor = URLEncoder.encode(valor, "utf-8");
                                                    } catch (UnsupportedEncodingException e) {
                                                        lw.writeExceptionLog(tag , e);
                                                    }

                                                    buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + pubpr + "' pubrr='" + pubrr + "' orden='" + orden + "' valor='" + valor + "' upload='' fecha_inicio='" + fecha_inicio + "' fecha_contestada='" + fecha_contestada + "' tcontestacion='" + tcontestacion + "' ttotal='" + ttotal + "' tpromedio='" + tpromedio + "' vecescargada='" + vecescargada + "'/>");
                                                }
                                            } else {

                                                try {
                                                    valor = URLEncoder.encode(valor, "utf-8");
                                                } catch (UnsupportedEncodingException e) {
                                                    lw.writeExceptionLog(tag + " SubirDatos", e);
                                                }

                                                buffer.append("<respuesta pubfr='" + pubfr + "' pubbr='" + pubbr + "' pubpr='" + pubpr + "' pubrr='" + pubrr + "' orden='" + orden + "' valor='" + valor + "' upload='' fecha_inicio='" + cuestionarioRespuesta.getFecha_inicio() + "' fecha_contestada='" + cuestionarioRespuesta.getFecha_contestada() + "' tcontestacion='" + cuestionarioRespuesta.getTcontestacion() + "' ttotal='" + cuestionarioRespuesta.getTtotal() + "' tpromedio='" + cuestionarioRespuesta.getTpromedio() + "' vecescargada='" + cuestionarioRespuesta.getVecescargada() + "'/>");
                                            }
                                        }
                                        // Reset so the next answer starts without this question's
                                        // type code.
                                        tipoe = "";

                                    }

                                } // // fin Pregunta
                            }
                        }//respuestas  hija / fin
                        // The cuestionario and upload elements are closed once all answers are
                        // appended; each request carries exactly one questionnaire.
                        buffer.append("</cuestionario>");
                        buffer.append("</upload>");

                        // A new gateway per questionnaire; it is disconnected in the finally block
                        // whether or not the upload succeeds.
                        Pasarela enviaDatosPasarela = new Pasarela(context);
                        try {
                            InputStream respuesta = null;
                            String respuesta_final = null;
                            try {
                                // Only the first line of the server response is read, and the
                                // reader is closed before the gateway disconnects.
                                respuesta = enviaDatosPasarela.upload(buffer, uriServidor);
                                if (respuesta != null) {
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(respuesta));
                                    try {
                                        respuesta_final = reader.readLine();
                                    } finally {
                                        reader.close();
                                    }
                                }
                            } finally {
                                enviaDatosPasarela.desconectar();
                            }
                            if (respuesta != null) {
                                lw.writeStringLog(tag, "SubirDatos: Resultado: " + respuesta_final);
                                // A reply other than "false" is split on "|" and its second field
                                // taken as the timestamp; for "x|12345" the history row gets
                                // 12345. A reply without "|" throws out of the method.
                                if (respuesta_final != null && !respuesta_final.equalsIgnoreCase("false")) {
                                    String[] exp = respuesta_final.split("\\|");
                                    String tiempo = exp[1]; // marca tiempo
                                    // The history row is updated with the questionnaire's own user
                                    // and the server timestamp, which marks it as sent.
                                    Integer idusr = cuestionarioBD.DevuelveusuarioCuestionario(db,cuestionario.getId());
                                    historicoAccesoBD.updateHistorico(db,cuestionario.getId(),idusr,tiempo);
                                }
                            }
                        } catch (IOException e) {
                            // An IOException closes the handle and returns false, leaving later
                            // questionnaires of this publication unsent.
                            this.lw.writeExceptionLog(tag + " SubirDatos", e);
                            manejadorbd.cerrarBasedatos(db);
                            return false;
                        }

                    }

                }
            }
            // Closes the handle opened before the questionnaire loop.
            manejadorbd.cerrarBasedatos(db);

        }

        // Reached also when no questionnaire qualified or the server rejected them.
        return true;

    }

    /**
     * Maps a file size in bytes to a sample size in 250000-byte steps: 200000 gives 1, 600000
     * gives 600000/250000 = 2 plus 1 = 3, and 5000000 gives 20, capped to 12. BitmapFactory rounds
     * non-power-of-two sample sizes down, so 3 acts as 2 and 12 as 8.
     */
    private int obtenerEscala(long n){
        int resolu = 0;

        // Comprobamos que el archivo es grande
        if (n > 250000) {
            n = (n/250000) ;
            if(n > 12)
            {
                resolu = 12;
            } else {
                resolu = (int) (n + 1);
            }
        }
        else
        {
            resolu = 1;
        }
        return resolu;
    }

}
