/*
 * Swaps layouts when a page's video goes full screen: onShowCustomView hides nonVideoLayout and
 * puts the player view into videoLayout, and onHideCustomView undoes it. An optional
 * ToggledFullscreenCallback hears each switch, and onBackPressed is the route out for the host's
 * back key.
 */
package fm.finch.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient that shows a page's full-screen video in videoLayout in place of nonVideoLayout.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	public interface ToggledFullscreenCallback {
		public void toggledFullscreen(boolean fullscreen);
	}

	private View mNonVideoLayout;
	private ViewGroup mVideoLayout;
	private View mLoadingView;
	private View mVideoView;
	private CustomViewCallback mVideoViewCallback;
	private ToggledFullscreenCallback mToggledFullscreenCallback;

	public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, WebView webView) {
		mNonVideoLayout = nonVideoLayout;
		mVideoLayout = videoLayout;
		mLoadingView = loadingView;
	}

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		mToggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		mVideoView = view;
		mVideoViewCallback = callback;
		// INVISIBLE keeps the page's layout in place for the return.
		mNonVideoLayout.setVisibility(View.INVISIBLE);
		mVideoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mVideoLayout.setVisibility(View.VISIBLE);
		if (mToggledFullscreenCallback != null) {
			mToggledFullscreenCallback.toggledFullscreen(true);
		}
	}

	@Override
	public void onHideCustomView() {
		// With no video shown, back or a repeated hide does nothing.
		if (mVideoView == null) {
			return;
		}
		mVideoLayout.setVisibility(View.GONE);
		mVideoLayout.removeView(mVideoView);
		mNonVideoLayout.setVisibility(View.VISIBLE);
		mVideoView = null;
		// WebView must be told the custom view is gone so it leaves its full-screen state.
		mVideoViewCallback.onCustomViewHidden();
		if (mToggledFullscreenCallback != null) {
			mToggledFullscreenCallback.toggledFullscreen(false);
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		// WebView shows this view while a full-screen video is loading.
		return mLoadingView;
	}

	/** Leaves full screen */
	public void onBackPressed() {
		onHideCustomView();
	}
}
