// Stand-in for androidx.fragment.app.DialogFragment: the platform android.app.DialogFragment,
// shown through the support FragmentManager's platform manager.
package androidx.fragment.app;

public class DialogFragment extends android.app.DialogFragment {

	public void show(FragmentManager manager, String tag) {
		show(manager.fm, tag);
	}
}
