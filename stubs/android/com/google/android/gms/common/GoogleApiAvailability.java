// Stand-in for com.google.android.gms.common.GoogleApiAvailability: this host acts as a device with
// Play services present and up to date.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** No store here to install or update Play services from. */
	public boolean isUserResolvableError(int errorCode) {
		return false;
	}

	public String getErrorString(int errorCode) {
		return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
	}

	/** A dialog telling the error; requestCode would come back from a resolution, none here. */
	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage(getErrorString(errorCode))
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
