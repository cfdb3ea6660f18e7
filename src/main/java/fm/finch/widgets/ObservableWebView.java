package fm.finch.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * WebView that reports its scroll and answers the page's app:// commands. A command names its
 * callbacks in _resolve and _reject; performJS calls the one that fits with the data as a JS string.
 */
public class ObservableWebView extends WebView {

	public interface OnScrollChangedCallback {
		public void onScroll(int l, int t);
	}

	private OnScrollChangedCallback mOnScrollChangedCallback;
	private boolean isLoaded = false;
	private boolean isNoready = false;

	public ObservableWebView(Context context) {
		super(context);
	}

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedCallback != null) {
			mOnScrollChangedCallback.onScroll(l, t);
		}
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
		mOnScrollChangedCallback = callback;
	}

	public void performJS(Uri command, String data, boolean resolve) {
		String callback = command.getQueryParameter(resolve ? "_resolve" : "_reject");
		if (callback != null) {
			loadUrl("javascript:" + callback + "("
					+ JSONObject.quote(String.valueOf(data)).replace("%", "\\u0025") + ");");
		}
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

	public boolean isNoready() {
		return isNoready;
	}

	public void setNoready(boolean isNoready) {
		this.isNoready = isNoready;
	}
}
