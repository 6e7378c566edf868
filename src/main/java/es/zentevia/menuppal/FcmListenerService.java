/*
 * Receives Firebase Cloud Messaging callbacks and turns incoming data into a local notification
 * plus an in-app broadcast. A new registration token is saved under "idgcm" in the "configuracion"
 * preferences. Each received message first increments a string "badge" counter in the same
 * preferences and then goes to sendNotification. That method posts the notification only when the
 * local database has an active user row, or when EnquestSurvey.actualizando is true. In that case
 * it also sends DISPLAY_MESSAGE_ACTION through the LocalBroadcastManager created in onCreate, so
 * onCreate must have run before any message is handled.
 */
package es.zentevia.menuppal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.mensajes.MensajesCodec;

import java.util.List;
import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService {
	public static final String tag = FcmListenerService.class.getName();
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public static final int NOTIFICATION_ID = 1;

	public static final String DISPLAY_MESSAGE_ACTION = "es.zentevia.GCM.DISPLAY_MESSAGE";
	public static final String EXTRA_MESSAGE = "message";
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onNewToken(String registrationId) {
		super.onNewToken(registrationId);
		Log.d(tag, "Refreshed token: " + registrationId);
		SharedPreferences.Editor editor = getSharedPreferences("configuracion", Context.MODE_PRIVATE).edit();
		editor.putString("idgcm", registrationId);
		editor.apply();
	}

	@Override
	public void onMessageReceived(RemoteMessage message){
		String from = message.getFrom();
		Map data = message.getData();

		Log.d(tag, "Message from " + from + " data " + data.toString());
		Log.d(tag, message.toString());

		Log.d(tag, "Notification " + message.getNotification());
		String mensaje = (String) data.get("titulo") + ": " + (String) data.get("mensaje");
		String timestamp = (String) data.get("timestamp");

		// increase badge
		SharedPreferences settings =
				this.getSharedPreferences("configuracion", Context.MODE_PRIVATE);
		// The counter is kept as a string, so it is read, parsed and written back as text; for
		// example, a stored "4" becomes "5". A stored value that is not a number makes parseInt
		// throw.
		String valor = settings.getString("badge", "0");
		int numero = Integer.parseInt(valor);
		numero++;
		String nmensajes = Integer.toString(numero);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("badge",nmensajes);
		// commit writes synchronously, so the new count is persisted before the notification is
		// built.
		editor.commit();

		// A notification payload supplies the title and body in preference to the data keys, but
		// the timestamp always comes from the data map.
		if (message.getNotification() != null) {
			sendNotification(message.getNotification().getTitle(), message.getNotification().getBody(),timestamp);
		}
		else {
			sendNotification((String) data.get("titulo"), (String) data.get("mensaje"),(String) data.get("timestamp"));
		}
	}

	public void sendNotification(String titulo, String mensaje,String timestamp) {
		boolean user = false;
		Log.i(tag,"sendNotification " + mensaje + " " + timestamp);
		// While actualizando is true, the database check is skipped and the user is treated as
		// present.
		if(EnquestSurvey.actualizando==false) {
			ManejadorBd tablas = new ManejadorBd(EnquestSurvey.applicationContext,
					"enquestsurveyandroid",
					null, 1);
			SQLiteDatabase db = tablas.getReadableDatabase();
			// The count comes back as the first string of the result list; for example, "2" sets
			// the user flag to true, while an empty list or "0" leaves it false and nothing is
			// shown.
			List<String> result = tablas.listaResultados(db, null, "select count(id) from usuario where activo = 1;");
			if(result.size() >0 ) {
				if (Integer.parseInt(result.get(0))>0) {
					user = true;
				}
			}
		} else {
			user = true;
		}
		if (user) {
			long timestampLong;
			// Without a timestamp in the message, the current time in milliseconds is used and the
			// opened screen receives that value. A non-numeric timestamp makes parseLong throw.
			if(timestamp == null){
				timestampLong = System.currentTimeMillis();
			}
			else{
				timestampLong = Long.parseLong(timestamp);
			}
			mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			Intent intentAlarm = new Intent(EnquestSurvey.applicationContext,MensajesCodec.class);
			intentAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			Log.i(tag, "generateNotification timestamp:" + Long.toString(timestampLong));
			if(timestamp == null) {
				intentAlarm.putExtra("timestamp", Long.toString(timestampLong));
			}
			else{
				intentAlarm.putExtra("timestamp", timestamp);
			}
			intentAlarm.putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras are
			// replaced by those of the latest message.
			PendingIntent pendingIntent = PendingIntent.getActivity(EnquestSurvey.applicationContext, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
			String CHANNEL_ID = "Default";
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(titulo)
					.setContentText(mensaje)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent);
			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			//NotificationManager objects are obtained with a call to Context.getSystemService(Context.NOTIFICATION_SERVICE).

			// Since android Oreo notification channel is needed.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
						"Default channel",
						NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}
			// The fixed id 0 makes each new notification replace the previous one instead of
			// stacking.
			notificationManager.notify(0 /* ID of notification */, builder.build());
			Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
			// Unlike the notification intent, this carries the raw timestamp, which is null when
			// the message had none.
			intent.putExtra("timestamp",timestamp);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void sendRegistrationIdToBackend(String registrationId) {
		Log.d(tag, "sendRegistrationIdToBackend Enviando RegistrationId " + registrationId);
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, registrationId);
		EnquestSurvey.applicationContext.sendBroadcast(intent);
	}
}
