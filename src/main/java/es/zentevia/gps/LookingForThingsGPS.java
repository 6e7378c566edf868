package es.zentevia.gps;

import android.location.Location;

/**
 * Busca la posición del dispositivo cuando la sincronización trae una publicación con buscar=1
 * (UpDown lo arranca y nadie lo para): la primera posición se guarda y se difunde como en
 * MyService, y el servicio se para solo.
 */
public class LookingForThingsGPS extends MyService {

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		stopSelf();
	}
}
