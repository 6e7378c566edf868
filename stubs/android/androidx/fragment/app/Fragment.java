// Stand-in for androidx.fragment.app.Fragment: the platform android.app.Fragment, run by the
// activity's platform FragmentManager.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
