// Stand-in for androidx.fragment.app.ListFragment: the platform android.app.ListFragment.
package androidx.fragment.app;

public class ListFragment extends android.app.ListFragment {
}
