// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics: writes its logs and recorded
// exceptions to android.util.Log (there is no crash server here).
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	private boolean collectionEnabled = true;
	private String userId = "";

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}

	public void setUserId(String identifier) {
		userId = identifier;
	}

	public void log(String message) {
		// Dropped while collection is off; the real library still keeps them on the device.
		if (collectionEnabled)
			Log.i(TAG, "[" + userId + "] " + message);
	}

	public void recordException(Throwable throwable) {
		if (collectionEnabled)
			Log.w(TAG, "[" + userId + "] non-fatal exception", throwable);
	}
}
