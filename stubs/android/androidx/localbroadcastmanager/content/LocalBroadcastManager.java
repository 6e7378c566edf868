// Stand-in for androidx.localbroadcastmanager.content.LocalBroadcastManager: delivers intents to
// the receivers registered in this process whose filters match, on the main looper.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {

	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<BroadcastReceiver, List<IntentFilter>> receivers =
			new LinkedHashMap<BroadcastReceiver, List<IntentFilter>>();

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.appContext != app)
			instance = new LocalBroadcastManager(app);
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		List<IntentFilter> filters = receivers.get(receiver);
		if (filters == null)
			receivers.put(receiver, filters = new ArrayList<IntentFilter>());
		filters.add(filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		receivers.remove(receiver);
	}

	/** True when some receiver matched; they get the intent later, on the main thread. */
	public synchronized boolean sendBroadcast(final Intent intent) {
		String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
		final List<BroadcastReceiver> targets = new ArrayList<BroadcastReceiver>();
		for (Map.Entry<BroadcastReceiver, List<IntentFilter>> e : receivers.entrySet())
			for (IntentFilter f : e.getValue())
				if (f.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
						intent.getCategories(), "LocalBroadcastManager") >= 0) {
					targets.add(e.getKey());
					// A receiver goes in once even if several of its filters match, whereas
					// LocalBroadcastManager keeps one record per registration and delivers once
					// per matching filter.
					break;
				}
		if (targets.isEmpty())
			return false;
		handler.post(new Runnable() {
			public void run() {
				for (BroadcastReceiver r : targets) {
					boolean registered;
					synchronized (LocalBroadcastManager.this) {
						registered = receivers.containsKey(r);
					}
					if (registered)
						r.onReceive(appContext, intent);
				}
			}
		});
		return true;
	}
}
