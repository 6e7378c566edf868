// Stand-in for az.plainpie.PieView: a View drawing a ring chart of its percentage (0 to 100),
// filled clockwise from the top, with an inner text in the middle.
package az.plainpie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PieView extends View {

	private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private float mPercentage;
	private String innerText = "";

	public PieView(Context context) {
		this(context, null);
	}

	public PieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		backPaint.setColor(0xFFDDDDDD);
		piePaint.setColor(0xFF3F51B5);
		innerPaint.setColor(0xFFFFFFFF);
		textPaint.setColor(0xFF333333);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setmPercentage(float percentage) {
		mPercentage = percentage;
		invalidate();
	}

	public void setInnerText(String text) {
		innerText = text == null ? "" : text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float radius = Math.min(w, h) / 2, cx = getPaddingLeft() + w / 2, cy = getPaddingTop() + h / 2;
		if (radius <= 0)
			return;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawOval(oval, backPaint);
		canvas.drawArc(oval, -90, 3.6f * Math.max(0, Math.min(100, mPercentage)), true, piePaint);
		canvas.drawCircle(cx, cy, radius * 0.75f, innerPaint);
		textPaint.setTextSize(radius * 0.4f);
		canvas.drawText(innerText, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
	}
}
