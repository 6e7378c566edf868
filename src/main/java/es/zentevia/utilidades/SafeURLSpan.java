package es.zentevia.utilidades;

import android.content.ActivityNotFoundException;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;

/**
 * URLSpan that does not crash when no activity can open the link: the click is only logged.
 */
public class SafeURLSpan extends URLSpan {

	private static final String tag = SafeURLSpan.class.getName();

	public SafeURLSpan(String url) {
		super(url);
	}

	@Override
	public void onClick(View widget) {
		try {
			super.onClick(widget);
		} catch (ActivityNotFoundException e) {
			Log.w(tag, "No activity for " + getURL());
		}
	}

	/**
	 * Converts the HTML into styled text and replaces each of its links with a SafeURLSpan over
	 * the same range.
	 */
	@SuppressWarnings("deprecation")
	public static Spanned parseSafeHtml(String html) {
		Spanned spanned;
		if (Build.VERSION.SDK_INT >= 24) {
			spanned = Html.fromHtml(html, 0);
		} else {
			spanned = Html.fromHtml(html);
		}
		SpannableStringBuilder sb = new SpannableStringBuilder(spanned);
		for (URLSpan span : sb.getSpans(0, sb.length(), URLSpan.class)) {
			int start = sb.getSpanStart(span);
			int end = sb.getSpanEnd(span);
			int flags = sb.getSpanFlags(span);
			sb.removeSpan(span);
			sb.setSpan(new SafeURLSpan(span.getURL()), start, end, flags);
		}
		return sb;
	}
}
