// Stand-in for com.google.firebase.messaging.RemoteMessage: a push message built from the extras
// of the message intent: "from", the notification payload ("gcm.notification.title"/"body") and
// the rest as the data map.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final String from;
	private final Map<String, String> data = new HashMap<String, String>();
	private final Notification notification;

	public RemoteMessage(Bundle extras) {
		from = extras.getString("from");
		// Unlike the real class, message_type and collapse_key extras are kept in the data map
		// here.
		for (String key : extras.keySet())
			if (!key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google.")
					&& extras.get(key) instanceof String)
				data.put(key, extras.getString(key));
		String title = extras.getString("gcm.notification.title"), body = extras.getString("gcm.notification.body");
		notification = title == null && body == null ? null : new Notification(title, body);
	}

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return notification;
	}

	@Override
	public String toString() {
		return "RemoteMessage{from=" + from + ", data=" + data + ", notification=" + notification + "}";
	}

	public static class Notification {
		private final String title, body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}

		@Override
		public String toString() {
			return "Notification{title=" + title + ", body=" + body + "}";
		}
	}
}
