// Stand-in for androidx.fragment.app.FragmentPagerAdapter: a PagerAdapter whose pages are
// fragments, added to the pager (by its id) through the FragmentManager and kept, detached, when
// they leave the pager.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class FragmentPagerAdapter extends PagerAdapter {

	private final FragmentManager manager;
	private android.app.FragmentTransaction curTransaction;

	public FragmentPagerAdapter(FragmentManager fm) {
		manager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (curTransaction == null)
			curTransaction = manager.fm.beginTransaction();
		// The tag is built from the position itself, whereas FragmentPagerAdapter uses
		// getItemId(position), which a subclass can override to keep fragments apart when items
		// move.
		String name = "android:switcher:" + container.getId() + ":" + position;
		android.app.Fragment fragment = manager.fm.findFragmentByTag(name);
		if (fragment != null)
			curTransaction.attach(fragment);
		else {
			fragment = getItem(position);
			curTransaction.add(container.getId(), fragment, name);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (curTransaction == null)
			curTransaction = manager.fm.beginTransaction();
		curTransaction.detach((android.app.Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (curTransaction != null) {
			curTransaction.commitNowAllowingStateLoss();
			curTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((android.app.Fragment) object).getView() == view;
	}
}
