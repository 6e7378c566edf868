// Stand-in for androidx.viewpager.widget.PagerAdapter: supplies the pages of a ViewPager.
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

	/** The pager showing this adapter, told of data changes. */
	ViewPager pager;

	public abstract int getCount();

	public abstract boolean isViewFromObject(View view, Object object);

	public Object instantiateItem(ViewGroup container, int position) {
		throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		throw new UnsupportedOperationException("Required method destroyItem was not overridden");
	}

	public void startUpdate(ViewGroup container) {
	}

	public void setPrimaryItem(ViewGroup container, int position, Object object) {
	}

	public void finishUpdate(ViewGroup container) {
	}

	public CharSequence getPageTitle(int position) {
		return null;
	}

	/**
	 * Pages already built are kept, and only those now out of range are dropped. ViewPager would
	 * ask getItemPosition and rebuild pages reported as moved or gone.
	 */
	public void notifyDataSetChanged() {
		if (pager != null)
			pager.populate();
	}
}
