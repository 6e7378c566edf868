package es.zentevia.utilidades;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import es.zentevia.enquestaudit.R;
import es.zentevia.recuperacion.LogWriting;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Utilidades {

	/**
	 * The fully qualified class name is used as the log tag.
	 */
	protected static final String tag = Utilidades.class.getName();

    /**
     * Convierte una entrada al tipo stream al tipo "String".
     *
     * @param is
     * @return
     * @throws IOException
     */
    public String convertinputStreamToString(InputStream is)
            throws IOException {
        String result = "";
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                // Each line gets "\n" added, including the last one, so "a\r\nb" becomes "a\nb\n".
                // A read error is logged and passed on to the caller. A null stream gives "",
                // and the stream is not closed here.
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                Log.d("convertinputStreamToStr", e.toString());
                throw e;
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * There are 36 symbols: 26 uppercase letters and 10 digits.
     */
    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "0123456789";

    /**
     * Obtiene una cadena alfanumérica aleatoria con el número de caracteres pasados como parámetro.
     *
     * @param count
     * @return String
     */
    public String randomAlphaNumeric(int count) {
        StringBuilder builder = new StringBuilder();
        while (count-- != 0) {
            // Math.random() is in [0,1), so the index is always 0..35. A count of 0 returns an
            // empty string.
            int character = (int) (Math.random() * ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }

    /**
     * Obtiene un número entero aleatorio desde minValor hasta maxValor.
     * @param minValor
     * @param maxValor
     * @return
     */
    public int getRandom(int minValor, int maxValor) {
        Random rand = new Random();
        // Both ends are included. For example, getRandom(1, 6) draws nextInt(6), which is 0..5,
        // then adds 1. maxValor < minValor makes the bound 0 or less, and nextInt throws
        // IllegalArgumentException.
        return rand.nextInt((maxValor - minValor) + 1) + minValor;
    }

    /**
     * Obtiene una lista de números random no repetido desde minValor hasta maxValor. El tamaño de la lista es maxLista.
     * @param minValor
     * @param maxValor
     * @param maxLista
     * @return
     */
    public ArrayList<Integer> getDistintosRandoms(int minValor, int maxValor, int maxLista) {
        ArrayList<Integer> numeros = new ArrayList<Integer>();
        // When maxValor < maxLista, or minValor..maxValor holds fewer than maxLista distinct
        // values, the result is null, not an empty list.
        if (maxValor < maxLista || (long) maxValor - minValor + 1 < maxLista){
            return null;
        }
        while (numeros.size() < maxLista) {
            int numTmp = getRandom(minValor, maxValor);
            if (!numeros.contains(numTmp)) {
                numeros.add(numTmp);
            }
        }

        return numeros;
    }

    /**
     * Obtiene una lista de números random desde minValor hasta maxValor que no estén en listaEx.
     * El tamaño de la lista es maxLista.
     * @param minValor
     * @param maxValor
     * @param maxLista
     * @param listaEx
     * @return
     */
    public ArrayList<Integer> getDistintosRandomsEx(int minValor, int maxValor, int maxLista, List<Integer> listaEx) {
        ArrayList<Integer> numeros = new ArrayList<Integer>();
        int libres = 0;
        for (int n = minValor; n <= maxValor; n++)
            if (!listaEx.contains(n)) libres++;
        // listaEx must not be null. The result is null when the range holds fewer than maxLista
        // values outside listaEx.
        if (maxValor < maxLista || libres < maxLista){
            return null;
        }
        while (numeros.size() < maxLista) {
            int numTmp = getRandom(minValor, maxValor);
            if (!listaEx.contains(numTmp) && !numeros.contains(numTmp)) {
                numeros.add(numTmp);
            }
        }

        return numeros;
    }

    /**
     * Comprueba si una cadena es numérica
     * @param str
     * @return
     */
    public boolean isNumeric(String str)
    {
        try
        {
            // This accepts anything Double.parseDouble accepts, such as "1e3", " 12 ", "NaN",
            // "Infinity" or "12d". A null input is caught as NullPointerException and returns
            // false.
            double d = Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        catch(NullPointerException npe){
        	return false;
        }
        return true;
    }

    /**
     * Comprueba si el dispositivo pasado como parámetro dispone de camara.
     * @param context
     * @return
     */
    public boolean isCameraAvailable(Context context) {
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Comprueba si existe alguna red disponible. Sin especificar el tipo de red.
     * @param context
     * @return
     */
    public boolean isNetworkAvailable(Context context) {
        // Requiere permiso: ACCESS_NETWORK_STATE
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getAllNetworks exists from API 21. Older versions use getAllNetworkInfo below.
        if (Build.VERSION.SDK_INT >= 21) {
            Network[] netArray = cm.getAllNetworks();
            // The first network in the CONNECTED state is enough. The kind of network is not
            // checked.
            for (Network red : netArray) {
                NetworkInfo ni = cm.getNetworkInfo(red);
                if (ni != null && ni.getState().equals(NetworkInfo.State.CONNECTED))
                {
                    return  true;
                }
            }
        }
        else if (cm != null) {
            NetworkInfo anInfo[] = cm.getAllNetworkInfo();
            if (anInfo != null) {
                for (int i = 0; i < anInfo.length; i++) {
                    if (anInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Comprueba si la red actual es rápida.
     * @param context
     * @return
     */
    public boolean isConnectedFast(Context context) {
        // Requiere permiso: ACCESS_NETWORK_STATE
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // The result is true only when there is an active network, it is connected, and its type
        // and subtype count as fast.
        return (info != null && info.isConnected() && isConnectionFast(
                info.getType(), info.getSubtype()));
    }

    /** Current IDEN network type */
    public static final int NETWORK_TYPE_IDEN = 0x0000000b;
    /** Current EVDO_B network type */
    public static final int NETWORK_TYPE_EVDO_B = 0x0000000c;
    /** Current LTE network type */
    public static final int NETWORK_TYPE_LTE = 0x0000000d;
    /** Current EHRPD network type */
    public static final int NETWORK_TYPE_EHRPD = 0x0000000e;
    /** Current HSPAP network type */
    public static final int NETWORK_TYPE_HSPAP = 0x0000000f;

    /**
     * Comprueba si la rede actual es rápida.
     * @param type
     * @param subType
     * @return
     */
    public boolean isConnectionFast(int type, int subType) {
        // Wi-Fi counts as fast whatever the subtype. Types other than Wi-Fi or mobile are always
        // slow.
        if (type == ConnectivityManager.TYPE_WIFI) {
            System.out.println("CONNECTED VIA WIFI");
            return true;

        }else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    System.out.println("NETWORK_TYPE_GPRS");
                    return false; // ~ 100 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    System.out.println("NETWORK_TYPE_EDGE");
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    System.out.println("NETWORK_TYPE_CDMA");
                    return false; // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    System.out.println("NETWORK_TYPE_1xRTT");
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    System.out.println("NETWORK_TYPE_EVDO_0");
                    return true; // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    System.out.println("NETWORK_TYPE_EVDO_A");
                    return true; // ~ 600-1400 kbps
                case NETWORK_TYPE_EVDO_B:
                    System.out.println("NETWORK_TYPE_EVDO_B");
                    return true; // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    System.out.println("NETWORK_TYPE_UMTS");
                    return true; // ~ 400-7000 kbps
                case NETWORK_TYPE_IDEN:
                    System.out.println("NETWORK_TYPE_IDEN");
                    return false; // ~25 kbps
                case NETWORK_TYPE_EHRPD:
                    System.out.println("NETWORK_TYPE_EHRPD");
                    return true; // ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    System.out.println("NETWORK_TYPE_HSDPA");
                    return true; // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    System.out.println("NETWORK_TYPE_HSPA");
                    return true; // ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    System.out.println("NETWORK_TYPE_HSUPA");
                    return true; // ~ 1-23 Mbps
                case NETWORK_TYPE_HSPAP:
                    System.out.println("NETWORK_TYPE_HSPAP");
                    return true; // ~ 10-20 Mbps
                case NETWORK_TYPE_LTE:
                    System.out.println("NETWORK_TYPE_LTE");
                    return true; // ~ 10+ Mbps
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                // Unknown subtypes, and any not listed, count as slow.
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Obtiene la fecha y hora actual en una cadena.
     * @return
     */
    public String getCurrentTimestamp() {
        Date dateNow = new Date();
        // The result is milliseconds since the epoch as a decimal string, not a formatted date.
        return Long.toString(dateNow.getTime());
    }

    /**
     * Genera un ID único para el dispositivo. Para Android con API 29 o superior, devuelve el ANDROID_ID.
     * @param ctx
     * @param sFecha
     * @return
     */
    public String generarIdUnico(Context ctx, String sFecha) {

            String codigo = new String();
            // From API 29 the ANDROID_ID is returned as it is, so sFecha is ignored and the result
            // is not a 32-character hex string.
            if (Build.VERSION.SDK_INT >= 29) {
                codigo = Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

            } else {
                // / generamos el id unico
                TelephonyManager tm = (TelephonyManager) ctx
                        .getSystemService(Context.TELEPHONY_SERVICE);

                String tmDevice = "", androidId = "";

                // getDeviceId needs the READ_PHONE_STATE permission. A null result becomes the
                // text "null".
                tmDevice = "" + tm.getDeviceId();
                androidId = ""
                        + android.provider.Settings.Secure.getString(
                        ctx.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);

                WifiManager wifiMan = (WifiManager) ctx
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                String macAddress = wifiInf.getMacAddress();

                // The order of the parts and the sFecha value both feed the hash, so changing
                // either one gives a different ID for the same device. A null part enters the
                // string as the text "null".
                String devIDShort = tmDevice + androidId + macAddress + sFecha;

                MessageDigest m = null;
                try {
                    m = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                m.update(devIDShort.getBytes(), 0, devIDShort.length());
                byte p_md5Data[] = m.digest();

                String m_szUniqueID = new String();
                for (int i = 0; i < p_md5Data.length; i++) {
                    // Masking with 0xFF turns the signed byte into 0..255 before formatting. For
                    // example, byte -1 becomes 255 and prints "ff", and byte 10 prints "a", which
                    // gets a leading "0". The 16 MD5 bytes always give exactly 32 hex characters.
                    int b = (0xFF & p_md5Data[i]);
                    // if it is a single digit, make sure it have 0 in
                    // front (proper padding)
                    if (b <= 0xF)
                        m_szUniqueID += "0";
                    // add number to string
                    m_szUniqueID += Integer.toHexString(b);
                } // hex string to uppercase
                m_szUniqueID = m_szUniqueID.toUpperCase();

                codigo = m_szUniqueID;
        }

        return codigo;
    }

    /**
     * Genera un ID único para el dispositivo a partir de sus identificadores.
     * @param ctx
     * @return
     */
    public String generarIdUnico(Context ctx) {

        // / generamos el id unico
        TelephonyManager tm = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);

        String tmDevice = "", androidId = "";


        if (Build.VERSION.SDK_INT < 29) {
            tmDevice = "" + tm.getDeviceId();
        }
        androidId = ""
                + android.provider.Settings.Secure.getString(
                ctx.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        WifiManager wifiMan = (WifiManager) ctx
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddress = wifiInf.getMacAddress();

        // Unlike the two-argument overload, there is no date part here, so the same device always
        // hashes the same inputs.
        String devIDShort = tmDevice + androidId + macAddress;

        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m.update(devIDShort.getBytes(), 0, devIDShort.length());
        byte p_md5Data[] = m.digest();

        String m_szUniqueID = new String();
        for (int i = 0; i < p_md5Data.length; i++) {
            // Masking to 0..255 and padding with zero keep the hex output at two characters per
            // byte, for 32 characters in total.
            int b = (0xFF & p_md5Data[i]);
            // if it is a single digit, make sure it have 0 in front (proper
            // padding)
            if (b <= 0xF)
                m_szUniqueID += "0";
            // add number to string
            m_szUniqueID += Integer.toHexString(b);
        } // hex string to uppercase
        m_szUniqueID = m_szUniqueID.toUpperCase();

        return m_szUniqueID;
    }

    /**
     * Obtiene los datos del dispositivo.
     * @return
     */
    public String getDeviceInfo(){
        // The output looks like "Android:<SDK>-<MODEL> (<PRODUCT>)".
        String os = "Android:"+ Build.VERSION.SDK_INT;
        os += "-"+ Build.MODEL +  " (" + Build.PRODUCT+")";
        return os;
    }

    /**
     * Function to convert milliseconds time to Timer Format
     * Hours:Minutes:Seconds
     * */
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        // The remainder below one hour fits in an int before the cast. For example, 3,725,000 ms
        // gives hours 1, minutes 2 and seconds 5, which prints "1:2:05". Minutes are never
        // zero-padded, and hours appear only when they are above 0.
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Function to get Progress percentage
     * @param currentDuration
     * @param totalDuration
     * */
    public int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage = (double) 0;

        // Both durations are cut to whole seconds before dividing. For example, 1,999 ms of 10,000
        // ms gives 1 s / 10 s = 10. When the total is under 1000 ms, totalSeconds is 0 and the
        // result is 0.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);
        if (totalSeconds == 0) {
            return 0;
        }

        // calculating percentage
        percentage =(((double)currentSeconds)/totalSeconds)*100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to change progress to timer
     * @param progress -
     * @param totalDuration
     * returns current duration in milliseconds
     * */
    public int progressToTimer(int progress, int totalDuration) {
        // The total is cut to whole seconds first. For example, progress 50 with 125,500 ms gives
        // 125 s, then 62.5, then 62, and the method returns 62,000 ms.
        totalDuration = totalDuration / 1000;
        int currentDuration = 0;
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    /**
     * Descarga un fichero desde una URL.
     * @param ctx
     * @param downloadUrl
     * @param fileName
     * @param tipo: video, image, audio, css, xml
     */
    public String DownloadFromUrl(Context ctx, String downloadUrl, String fileName, String tipo) {
        String rutaFichero = "";
        InputStream inBis = null;
        FileOutputStream fos = null;
        try {
            String NOMEDIA = ".nomedia";
            Log.d(tag, "DownloadFromUrl " + downloadUrl + " "+ fileName);

            String state = Environment.getExternalStorageState();
            boolean mExternalStorageWriteable = false;
            boolean mExternalStorageAvailable = false;

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other
                // states, but all we
                // need to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }


            URL url = new URL(downloadUrl);
            long startTime = System.currentTimeMillis();


            URLConnection conn = url.openConnection();
            // The connect limit is 10 s, and the read limit is 30 s for each read, not for the
            // whole download. Either one ends in the SocketTimeoutException catch.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);

            // input stream to read file
            inBis = conn.getInputStream();

            File path;
            //Check if the directory exists
            if (mExternalStorageAvailable && mExternalStorageWriteable ) {
                LogWriting logger = new LogWriting(ctx);
                path = logger.getExternalStorage(ctx);
            } else {
                ContextWrapper cw = new ContextWrapper(ctx);
                path = cw.getDir("media", Context.MODE_PRIVATE);
            }
            if (path != null){
                // If tipo is not one of the five listed values, the destination stays "". The
                // FileOutputStream below then fails with FileNotFoundException and the method
                // returns "".
                String ficheroDestino = "";
                //Create a new media file name
                if (tipo.equalsIgnoreCase("video"))
                    ficheroDestino = path.getAbsolutePath() + "/" +fileName +".mp4";
                else if (tipo.equalsIgnoreCase("image")){
                    // The extension is everything from the last "." of the URL, dot included, so
                    // any query string ends up in the file name. A URL with no "." makes
                    // substring(-1) throw StringIndexOutOfBoundsException, which neither catch
                    // below handles.
                    String tipoFich = downloadUrl.substring(downloadUrl.lastIndexOf("."));
                    ficheroDestino = path.getAbsolutePath() + "/" +fileName + tipoFich;
                }else if (tipo.equalsIgnoreCase("audio"))
                    ficheroDestino = path.getAbsolutePath() + "/" +fileName + ".mp3";
                else if (tipo.equalsIgnoreCase("css"))
                    ficheroDestino = path.getAbsolutePath() + "/" +fileName + ".css";
                else if (tipo.equalsIgnoreCase("xml"))
                    ficheroDestino = path.getAbsolutePath() + "/" +fileName + ".xml";

                rutaFichero = ficheroDestino;

                fos = new FileOutputStream(ficheroDestino);// salida a fichero externo
                // (memoria interna CON cw
                // .getDir("media", Context.MODE_PRIVATE);)

                byte[] buffer = new byte[8192];
                int bufferLength = 0; // used to store a temporary size of the buffer

                // now, read through the input buffer and write the contents
                Log.d(tag, "Antes de escribir");

                while ((bufferLength = inBis.read(buffer)) != -1) {
                    // add the data in the buffer to the file in the file output stream (the file on the sd card
                    fos.write(buffer, 0, bufferLength);
                }
                Log.d(tag, "Despues de escribir");

                fos.flush();
                // close the output stream when done
                fos.close();
                //cerramos el flujo de entrada
                inBis.close();
                File ficheroNoMedia = new File(path.getAbsolutePath() + "/" + NOMEDIA);
                try {
                    ficheroNoMedia.createNewFile();
                } catch (IOException e) {
                    Log.e(tag, NOMEDIA + ": " + e);
                }

            }

            return rutaFichero;

        } catch (SocketTimeoutException e) {
            Log.e("DownloadFromUrl", "SocketTimeoutException: "+ e);
            return "";
        } catch (IOException e) {
            Log.e("DownloadFromUrl", "Error: "+ e);
            return "";
        } finally {
            cerrar(fos);
            cerrar(inBis);
        }

    }

    /**
     * Descarga un fichero desde un inputStream.
     * @param ctx
     * @param inBis
     * @param fileName
     * @param tipo extensión del fichero
     */
    public String DownloadFromInputStream(Context ctx, InputStream inBis, String fileName, String tipo) {
        String rutaFichero = "";
        FileOutputStream fos = null;
        try {
            String NOMEDIA = ".nomedia";

            String state = Environment.getExternalStorageState();
            boolean mExternalStorageWriteable = false;
            boolean mExternalStorageAvailable = false;

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other
                // states, but all we
                // need to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }

            File path;
            //Check if the directory exists
            if (mExternalStorageAvailable && mExternalStorageWriteable ) {
                LogWriting logger = new LogWriting(ctx);
                path = logger.getExternalStorage(ctx);
            } else {
                ContextWrapper cw = new ContextWrapper(ctx);
                path = cw.getDir("media", Context.MODE_PRIVATE);
            }
            if (path != null){
                // tipo is appended after a dot, so callers pass "mp4", not ".mp4". The caller
                // keeps ownership of inBis, which is not closed here.
                String ficheroDestino = path.getAbsolutePath() + "/" +fileName + "." + tipo;

                rutaFichero = ficheroDestino;

                fos = new FileOutputStream(ficheroDestino);// salida a fichero externo
                // (memoria interna CON cw
                // .getDir("media", Context.MODE_PRIVATE);)

                byte[] buffer = new byte[5*1024];
                int bufferLength = 0; // used to store a temporary size of the buffer

                // now, read through the input buffer and write the contents
                Log.d(tag, "Antes de escribir");

                while ((bufferLength = inBis.read(buffer)) != -1) {
                    // add the data in the buffer to the file in the file output stream (the file on the sd card
                    fos.write(buffer, 0, bufferLength);
                }
                Log.d(tag, "Despues de escribir");

                fos.flush();
                // close the output stream when done
                fos.close();

                File ficheroNoMedia = new File(path.getAbsolutePath() + "/" + NOMEDIA);
                try {
                    ficheroNoMedia.createNewFile();
                } catch (IOException e) {
                    Log.e(tag, NOMEDIA + ": " + e);
                }

            }

            return rutaFichero;

        } catch (SocketTimeoutException e) {
            Log.e("DownloadFromUrl", "SocketTimeoutException: "+ e);
            return "";
        } catch (IOException e) {
            Log.e("DownloadFromUrl", "Error: "+ e);
            return "";
        } finally {
            cerrar(fos);
        }

    }

    public String removeFile(Context ctx, String fileName, String tipo) {
        String rutaFichero = "";
        try {
            Log.d(tag, "removeFile "+ fileName + " "+ tipo);

            String state = Environment.getExternalStorageState();
            boolean mExternalStorageWriteable = false;
            boolean mExternalStorageAvailable = false;

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other
                // states, but all we
                // need to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }

            File path;
            //Check if the directory exists
            if (mExternalStorageAvailable && mExternalStorageWriteable ) {
                LogWriting logger = new LogWriting(ctx);
                path = logger.getExternalStorage(ctx);
            } else {
                ContextWrapper cw = new ContextWrapper(ctx);
                path = cw.getDir("media", Context.MODE_PRIVATE);
            }
            if (path != null){
                // To find a file, the name and directory must be built the same way as in
                // DownloadFromInputStream. The path is returned even when the delete fails, and ""
                // is returned only on an exception.
                String ficheroDestino = path.getAbsolutePath() + "/" +fileName + "." + tipo;
                rutaFichero = ficheroDestino;
                File file = new File(ficheroDestino);
                boolean deleted = file.delete();
                if (deleted == true){
                    Log.d(tag, fileName +"."+ tipo + " borrado.");

                }else{
                    Log.d(tag, fileName +"."+ tipo + " NO ha podido ser borrado.");
                }
            }

            return rutaFichero;

        } catch (Exception e) {
            Log.e("removeFile", "Error: "+ e);
            return "";
        }

    }


    /**
     * Comprueba si el dispositivo tiene instalado GooglePlayServices.
     * @param ctx
     * @return
     */
    public boolean checkGooglePlayServices(Context ctx){
        boolean googlePlayServices = true;

        GoogleApiAvailability play = GoogleApiAvailability.getInstance();
        int googlePlayServicesCheck = play.isGooglePlayServicesAvailable(ctx);

        if (googlePlayServicesCheck != ConnectionResult.SUCCESS) {

            Log.e(tag, play.getErrorString(googlePlayServicesCheck));

            // Ofrece al usuario un diálogo para resolver el problema
            googlePlayServices = false;
            // The cast needs ctx to be an Activity whenever Play services is not available, or it
            // throws ClassCastException. The dialog uses request code 1.
            Dialog dialogo = play.getErrorDialog((Activity) ctx, googlePlayServicesCheck, 1);
            if (dialogo != null) {
                dialogo.show();
            }
        } else {
            // Google Play services was found and is up-to-date.
            Log.i(tag, play.getErrorString(googlePlayServicesCheck));
        }
        return googlePlayServices;
    }

    /**
     * Obtiene el idioma actual del dispositivo.
     * @return
     */
    public String getIdioma() {
        // This returns only the language code, such as "es", with no region.
        return Locale.getDefault().getLanguage();
    }

    /**
     * Elimnina las etiquetas HTML de la cadena pasada como parámetro.
     * @param html
     * @return
     */
    public String stripHtml(String html) {
        if (Build.VERSION.SDK_INT >= 24) {
            // The flags overload exists only from API 24. A flag value of 0 is the legacy mode,
            // which matches the older one-argument call.
            return Html.fromHtml(html, 0).toString();
        } else {
            return Html.fromHtml(html).toString();
        }
    }


    /**
     * Obtiene un fichero como una cadena codificada en base 64.
     * @param file
     * @return
     */
    public String getStringFile (File file){

        byte[] by = new byte[10240];
        InputStream in = null;

        try {
            in = new FileInputStream(file.getAbsolutePath());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Base64OutputStream b64os = new Base64OutputStream(baos, Base64.DEFAULT);

            int n;
            while((n = in.read(by)) != -1){

                b64os.write(by, 0, n);
            }

            // Closing the Base64 stream flushes the last padding block, so toString must come
            // after it. Base64.DEFAULT inserts line breaks into the output, and the whole file is
            // held in memory.
            b64os.close();

            return baos.toString();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            cerrar(in);
        }

        return "";
    }

    private static void cerrar(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.e(tag, "Error: " + e);
            }
        }
    }


    /**
     * Cambia el tipo de fuente del título de la barra de herramientas.
     * @param toolbar
     * @param activity
     * @param font
     */
    public static void changeToolbarFont(Toolbar toolbar, Activity activity, String font){
        for(int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if(view instanceof TextView) {
                TextView tv = (TextView) view;
                // Only the first TextView with the toolbar_title id gets the font, because the
                // loop stops there.
                if(tv.getId() == R.id.toolbar_title) {
                    applyFont(tv, activity, font);
                    break;
                }
            }
        }
    }

    /**
     * Aplica la fuente "font" a la Vista TextView.
     * @param tv
     * @param activity
     * @param font
     */
    public static void applyFont(TextView tv, Activity activity, String font) {
        // font is a path inside the assets folder. createFromAsset throws a RuntimeException if
        // the asset does not exist.
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), font));
    }

    /**
     * Obtiene una cadena del Valors.xml usando el código recibido en el idioma dado.
     * @param context
     * @param ID
     * @param codLenguaje
     * @return
     */
    public static String getStringByLocal(Context context, int ID, String codLenguaje) {
        // createConfigurationContext exists only from API 17, which is why the older path is
        // needed.
        if (Build.VERSION.SDK_INT >= 17) {
            return getStringByLocalPlus17(context, ID, codLenguaje);
        } else {
            return getStringByLocalBefore17(context, ID, codLenguaje);
        }
    }

    /**
     * Obtiene una cadena del Valors.xml usando el código recibido en el idioma dado para las versiones de Android 17 o posteriores.
     * @param context
     * @param ID
     * @param codLenguaje
     * @return
     */
    private static String getStringByLocalPlus17(Context context, int ID, String codLenguaje) {
        // The configuration is copied, so the caller's context keeps its own locale.
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(new Locale(codLenguaje));
        context = context.createConfigurationContext(conf);
        return context.getResources().getString(ID);
    }

    /**
     * Obtiene una cadena del Valors.xml usando el código recibido en el idioma dado para las versiones de Android anteriores a la 17.
     * @param context
     * @param ID
     * @param codLenguaje
     * @return
     */
    private static String getStringByLocalBefore17(Context context, int ID, String codLenguaje) {
        Resources currentResources = context.getResources();
        AssetManager assets = currentResources.getAssets();
        DisplayMetrics metrics = currentResources.getDisplayMetrics();
        Configuration config = new Configuration(currentResources.getConfiguration());
        Locale locale = new Locale(codLenguaje);
        // Locale.setDefault changes the default for the whole process, so the previous default
        // is restored once the string is read.
        Locale previo = Locale.getDefault();
        Locale.setDefault(locale);
        config.locale = locale;
        Resources resources = new Resources(assets, metrics, config);
        String resultado = resources.getString(ID);
        Locale.setDefault(previo);
        new Resources(assets, metrics, currentResources.getConfiguration());
        return resultado;
    }


    /**
     * Recupera el nombre o alias del módulo desde el código html.
     * @param htmlText
     * @return String
     */
    public static String parseHtmlText(String htmlText){
        String parseHtml = "";
        String patternCode = "id=&quot;code&quot;";
        //Verificamos que este el patron en el text
        if(htmlText.contains(patternCode)){
            parseHtml = Html.fromHtml(htmlText).toString();
        }else{
            parseHtml = htmlText;
        }

        return parseHtml;
    }

    /**
     * Obtiene el materi_string de un recuso string con un nombre.
     * @param context
     * @param resource
     * @return
     */
    public static String getStringResourceByName(Context context, String resource) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        int resId = context.getResources().getIdentifier(resource, "string", packageName);
        return context.getString(resId);
    }

}
