// Stand-in for androidx.appcompat.app.AlertDialog: its Builder is the platform
// android.app.AlertDialog.Builder, so create() and show() give a platform AlertDialog.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog {

	public static class Builder extends android.app.AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
