package es.zentevia.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView del cuestionario que avisa de su desplazamiento (para mostrar u ocultar la barra
 * inferior) y que pasa los toques a un detector de gestos (swipe entre paginas).
 */
public class ObservableWebView extends WebView {

	private OnScrollChangedCallback onScrollChangedCallback;
	private GestureDetector gestureDetector;

	public ObservableWebView(Context context) {
		super(context);
	}

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedCallback != null)
			onScrollChangedCallback.onScroll(l, t);
	}

	/** El detector ve todos los toques; lo que no consume (un gesto reconocido) sigue a la pagina. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null && gestureDetector.onTouchEvent(event))
			return true;
		return super.onTouchEvent(event);
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
		this.onScrollChangedCallback = onScrollChangedCallback;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	/** Recibe la nueva posicion (x, y) de la pagina tras cada desplazamiento. */
	public interface OnScrollChangedCallback {
		void onScroll(int x, int y);
	}
}
