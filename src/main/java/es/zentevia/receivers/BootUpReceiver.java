package es.zentevia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Clase para capturar el evento del Reseteo del dispositivo
 */
public class BootUpReceiver extends BroadcastReceiver{
	
	private static final String tag = BootUpReceiver.class.getName();
	
	@Override
    public void onReceive(Context context, Intent intent) {
        Log.d(tag, "BootUpReceiver");
	}
	
 
}
