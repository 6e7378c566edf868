// Stand-in for androidx.fragment.app.FragmentTransaction: wraps a platform
// android.app.FragmentTransaction (fragments here are platform fragments).
package androidx.fragment.app;

public class FragmentTransaction {

	final android.app.FragmentTransaction ft;

	public FragmentTransaction(android.app.FragmentTransaction ft) {
		this.ft = ft;
	}

	/**
	 * Takes platform fragments, where the library's transaction takes androidx Fragment.
	 */
	public FragmentTransaction replace(int containerViewId, android.app.Fragment fragment) {
		ft.replace(containerViewId, fragment);
		return this;
	}

	public FragmentTransaction replace(int containerViewId, android.app.Fragment fragment, String tag) {
		ft.replace(containerViewId, fragment, tag);
		return this;
	}

	public FragmentTransaction addToBackStack(String name) {
		ft.addToBackStack(name);
		return this;
	}

	public int commit() {
		return ft.commit();
	}
}
