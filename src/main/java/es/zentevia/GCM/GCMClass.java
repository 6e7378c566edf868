package es.zentevia.GCM;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Comprueba que el dispositivo tiene Google Play services, sin los que no llegan las
 * notificaciones (FcmListenerService). La usan Login y UpDown antes de registrar el dispositivo.
 */
public class GCMClass {
	private static final String tag = GCMClass.class.getName();
	private final Context context;

	public GCMClass(Context context) {
		this.context = context;
	}

	/** true si Play services estan disponibles; si no, deja el motivo en el log. */
	public boolean comprobarPlayServices() {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int resultado = api.isGooglePlayServicesAvailable(context);
		if (resultado != ConnectionResult.SUCCESS) {
			Log.w(tag, "Google Play services no disponibles: " + api.getErrorString(resultado));
			return false;
		}
		return true;
	}
}
