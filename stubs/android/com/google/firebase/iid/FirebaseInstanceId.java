// Stand-in for com.google.firebase.iid.FirebaseInstanceId: with no push server reachable here the
// device gets no registration token, so the instance id task completes with a null token.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
			public String getToken() {
				return null;
			}
		});
	}
}
