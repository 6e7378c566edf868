// Stand-in for com.google.firebase.messaging.FirebaseMessaging: there is no push server here, so a
// topic subscription is only logged.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {

	private static final FirebaseMessaging instance = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public void subscribeToTopic(String topic) {
		Log.d("FirebaseMessaging", "subscribeToTopic " + topic);
	}
}
