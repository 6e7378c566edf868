// Stand-in for androidx.core.app.ActivityCompat: hands on to the platform Activity.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

	public static boolean invalidateOptionsMenu(Activity activity) {
		activity.invalidateOptionsMenu();
		return true;
	}
}
