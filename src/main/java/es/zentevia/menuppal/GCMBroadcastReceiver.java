/*
 * Answers every broadcast it receives by setting the result code to Activity.RESULT_OK and doing
 * nothing else.
 */
package es.zentevia.menuppal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //need resultCode
        setResultCode(Activity.RESULT_OK);
    }
}
