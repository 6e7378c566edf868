// Stand-in for androidx.viewpager.widget.ViewPager: a ViewGroup that shows its PagerAdapter's
// current page full size (the neighbours are kept built, laid out beside it off screen) and moves
// one page on a horizontal swipe.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
		void onPageSelected(int position);
		void onPageScrollStateChanged(int state);
	}

	private PagerAdapter adapter;
	private int current;
	/** Built pages: position to the adapter's object. */
	private final SparseArray<Object> items = new SparseArray<Object>();
	private final List<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();
	private final int touchSlop;
	private float downX, downY;

	public ViewPager(Context context) {
		this(context, null);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(PagerAdapter newAdapter) {
		if (adapter != null) {
			adapter.pager = null;
			adapter.startUpdate(this);
			for (int i = 0; i < items.size(); i++)
				adapter.destroyItem(this, items.keyAt(i), items.valueAt(i));
			adapter.finishUpdate(this);
			items.clear();
		}
		adapter = newAdapter;
		current = 0;
		if (adapter != null) {
			adapter.pager = this;
			populate();
		}
	}

	public PagerAdapter getAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return current;
	}

	/** Clamped to the adapter's pages; listeners hear of a change of page. */
	public void setCurrentItem(int item) {
		if (adapter == null || adapter.getCount() <= 0)
			return;
		item = Math.max(0, Math.min(item, adapter.getCount() - 1));
		boolean changed = item != current;
		current = item;
		populate();
		// onPageSelected is the only callback made here. onPageScrolled and
		// onPageScrollStateChanged, which ViewPager calls while dragging and settling, never fire,
		// and the page moves at once without ViewPager's smooth scroll.
		if (changed)
			for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(listeners))
				l.onPageSelected(item);
	}

	public void addOnPageChangeListener(OnPageChangeListener listener) {
		listeners.add(listener);
	}

	/** Builds the current page and its neighbours, drops the rest. */
	void populate() {
		int count = adapter.getCount();
		if (current >= count)
			current = Math.max(0, count - 1);
		adapter.startUpdate(this);
		for (int i = items.size() - 1; i >= 0; i--) {
			int pos = items.keyAt(i);
			if (pos < current - 1 || pos > current + 1 || pos >= count) {
				adapter.destroyItem(this, pos, items.valueAt(i));
				items.removeAt(i);
			}
		}
		for (int pos = Math.max(0, current - 1); pos <= Math.min(count - 1, current + 1); pos++)
			if (items.indexOfKey(pos) < 0)
				items.put(pos, adapter.instantiateItem(this, pos));
		if (count > 0)
			adapter.setPrimaryItem(this, current, items.get(current));
		adapter.finishUpdate(this);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(0, widthMeasureSpec), h = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(w, h);
		int cw = MeasureSpec.makeMeasureSpec(w - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
		int ch = MeasureSpec.makeMeasureSpec(h - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(cw, ch);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l - getPaddingLeft() - getPaddingRight(), h = b - t - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = getPaddingLeft() + (positionOf(child) - current) * w;
			child.layout(left, getPaddingTop(), left + w, getPaddingTop() + h);
		}
	}

	/** Page of a child view; a child of no known page is put far off screen. */
	private int positionOf(View child) {
		if (adapter != null)
			for (int i = 0; i < items.size(); i++)
				if (adapter.isViewFromObject(child, items.valueAt(i)))
					return items.keyAt(i);
		return current + 2;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = Math.abs(ev.getX() - downX);
			return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The page changes only when the finger lifts, by one step whatever the distance or speed,
		// and nothing follows the finger. ViewPager scrolls the pages under the finger and settles
		// with an animation or a fling.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > touchSlop)
				setCurrentItem(current + (dx < 0 ? 1 : -1));
		}
		return true;
	}
}
