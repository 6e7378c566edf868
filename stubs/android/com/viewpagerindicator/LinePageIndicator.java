// Stand-in for com.viewpagerindicator.LinePageIndicator: a View drawing one short line per page of
// its ViewPager, centred, the current page's line in the highlight colour.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float lineWidth, gapWidth;
	private ViewPager viewPager;
	private int currentPage;

	public LinePageIndicator(Context context) {
		this(context, null);
	}

	public LinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Style attributes in attrs are ignored; sizes and colours are fixed, where the library
		// reads them from XML.
		float density = context.getResources().getDisplayMetrics().density;
		lineWidth = 12 * density;
		gapWidth = 4 * density;
		paintSelected.setStrokeWidth(2 * density);
		paintSelected.setColor(0xFF33B5E5);
		paintUnselected.setStrokeWidth(2 * density);
		paintUnselected.setColor(0xFFBBBBBB);
	}

	public void setViewPager(ViewPager view) {
		viewPager = view;
		// No adapter check here, whereas the library throws IllegalStateException when the pager
		// has no adapter.
		viewPager.addOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) Math.ceil(paintSelected.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
		if (count == 0)
			return;
		float total = count * lineWidth + (count - 1) * gapWidth;
		float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++, x += lineWidth + gapWidth)
			canvas.drawLine(x, y, x + lineWidth, y, i == currentPage ? paintSelected : paintUnselected);
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
