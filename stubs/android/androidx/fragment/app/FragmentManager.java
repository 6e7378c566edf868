// Stand-in for androidx.fragment.app.FragmentManager: wraps the activity's platform
// android.app.FragmentManager.
package androidx.fragment.app;

public class FragmentManager {

	final android.app.FragmentManager fm;

	public FragmentManager(android.app.FragmentManager fm) {
		this.fm = fm;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(fm.beginTransaction());
	}

	/**
	 * Returns a platform fragment, not an androidx Fragment.
	 */
	public android.app.Fragment findFragmentByTag(String tag) {
		return fm.findFragmentByTag(tag);
	}
}
