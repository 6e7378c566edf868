// Stand-in for com.google.firebase.FirebaseApp: the one app instance, made on first call.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

	private static FirebaseApp instance;

	public static synchronized FirebaseApp initializeApp(Context context) {
		if (instance == null)
			instance = new FirebaseApp();
		return instance;
	}
}
