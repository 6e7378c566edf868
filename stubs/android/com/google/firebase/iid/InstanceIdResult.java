// Stand-in for com.google.firebase.iid.InstanceIdResult: the result of getInstanceId().
package com.google.firebase.iid;

public interface InstanceIdResult {
	/** The push registration token; null when the device has none. */
	String getToken();
}
