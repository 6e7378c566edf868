package es.zentevia.gps;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

/**
 * Localización mientras está abierto un menú con publicaciones con GPS: ListadoProyectos, MenuTab
 * y MenuNivelesVariables lo arrancan y lo paran con intents simples. Cada posición se guarda en
 * las preferencias "configuracion" (latitud, longitud) y se difunde con la acción "Location" y la
 * Location en el extra "location", que recibe Flujo.
 */
public class MyService extends Service implements LocationListener {

	protected static final String tag = MyService.class.getName();
	/** Tiempo mínimo entre dos posiciones, en ms */
	protected static final long INTERVALO = 10000;

	protected LocationManager locationManager;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Un segundo startService no vuelve a pedir las actualizaciones
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			for (String proveedor : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				try {
					if (locationManager.isProviderEnabled(proveedor))
						locationManager.requestLocationUpdates(proveedor, INTERVALO, 0, this);
				} catch (SecurityException | IllegalArgumentException e) {
					Log.d(tag, "Sin localizacion por " + proveedor + ": " + e);
				}
			}
		}
		return START_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		SharedPreferences.Editor editor = getSharedPreferences("configuracion", MODE_PRIVATE).edit();
		editor.putString("latitud", Double.toString(location.getLatitude()));
		editor.putString("longitud", Double.toString(location.getLongitude()));
		editor.commit();
		Intent i = new Intent("Location");
		i.setPackage(getPackageName());
		i.putExtra("location", location);
		sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		if (locationManager != null)
			locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
