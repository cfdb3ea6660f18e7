/*
 * Shows a web page in a popup with its own title bar and reports back to the opening activity
 * through finish. The intent's EXTRA_URI carries the page address in its _url parameter and the
 * title in _title. Links with the app scheme are treated as commands: they are run through
 * ViewerFunction and executeJS, and may switch to a named tab or close the popup. finish returns
 * either the original URI plus any command for the parent, or the id of the tab to switch to.
 */
package fm.finch.thtclub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import fm.finch.agentapp.R;
import fm.finch.fragments.ContentFragment;
import fm.finch.model.Screen;
import fm.finch.model.Tab;
import fm.finch.utils.ViewerFunction;
import fm.finch.widgets.ObservableWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("SetJavaScriptEnabled") public class PopupActivity extends Activity implements View.OnClickListener {
	
	public static final String APP = "app";
	public static final String EXTRA_URI = "fm.finch.tnt-club.pupup_uri";
	public static final String EXTRA_TAB_ID = "fm.finch.tnt-club.tab_id";
	public static final String EXTRA_COMMAND_TO_PARENT = "fm.finch.tnt-club.pupup_resolve_to_parent";
	/**
	 * Static reference to the current popup, set in onCreate and cleared in onDestroy only if it
	 * still points at that instance, so a newer popup's reference survives an older one's
	 * destruction.
	 */
	public static Activity mActivity;
	private Uri commandToParent = null;
	private Uri mUri;
	private String mUrl;
	private String mTitle;
	/**
	 * When true, finish reports a tab switch through mTabId instead of the normal result.
	 */
	boolean isTabChanged = false;
	private Screen mSource;
	private AQuery mAq;
	private ObservableWebView mViewer;
	private ViewerFunction mViewerFunction;
	private ImageView mBackButton;
	private boolean isAuthorize = false;
	private int mTabId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_popup);
		mBackButton = (ImageView) findViewById(R.id.action_back);
		mBackButton.setOnClickListener(this);

		mActivity = this;
		mSource = Screen.getInstance(this);
		mAq = new AQuery(this);

		RelativeLayout header = (RelativeLayout) findViewById(R.id.popup_header);
		header.setBackgroundResource(R.color.accent_color);

		mAq.id(R.id.popup_exit).clicked(this, "onExitClick");

		mViewer = (ObservableWebView) findViewById(R.id.popup_view);
		mViewerFunction = new ViewerFunction(this, mViewer);

		mUri = Uri.parse(getIntent().getStringExtra(EXTRA_URI));
		// Any URI containing "authorize" marks an authorization popup, whose back button is hidden
		// while an authorization page loads.
		if(mUri.toString().contains("authorize"))
		{
			isAuthorize = true;
		}
		mUrl = mUri.getQueryParameter("_url");
		// A _url without an http or https scheme is a path on the app's domain; for example
		// "/news" becomes the domain followed by "/news".
		String urlScheme = Uri.parse(mUrl).getScheme();
		if (!("http".equalsIgnoreCase(urlScheme) || "https".equalsIgnoreCase(urlScheme))) {
			mUrl = new StringBuilder(mSource.getDomain()).append(mUrl).toString();
		}
		mTitle = mUri.getQueryParameter("_title");

		WebSettings mSettings = mViewer.getSettings();
		mSettings.setJavaScriptEnabled(true);
		mSettings.setDomStorageEnabled(true);
		mViewer.setBackgroundColor(mSource.getHeaderColor());

		mViewer.loadUrl(mUrl);

		mAq.id(R.id.popup_title).text(mTitle);
		Typeface fontBold = Typeface.createFromAsset(getAssets(), "PT_Sans-Narrow-Web-Bold.ttf");
		TextView title = (TextView) findViewById(R.id.popup_title);
		TextView textExit = (TextView) findViewById(R.id.popup_exit);
		title.setTypeface(fontBold);
		textExit.setTypeface(fontBold);
		mViewer.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mAq.id(R.id.progressPopup).visible();
				if(isAuthorize)
				{
					if(ContentFragment.isAuthorizationPage(url))
					{
						mBackButton.setVisibility(View.INVISIBLE);
					}
					else
					{
						mBackButton.setVisibility(View.VISIBLE);
					}
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mAq.id(R.id.progressPopup).invisible();
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				if (Screen.isDebug) {
					Log.d("popup", "Override url: " + url);
				}
				// Returning true keeps the WebView from loading app links itself.
				if (uri.getScheme().equals(APP)) {
					mViewerFunction.executeJS(uri);
					if (uri.getHost().equals("resolveToMyParent")) {
						commandToParent = uri;
					}
					if (uri.getHost().equals("closePopUp")) {
						commandToParent = uri;
						// The popup closes two seconds later, from the worker thread, after the
						// command is also run by executeJS below; the worker is shut down at once
						// but still runs the already scheduled task.
						ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
						Runnable task = new Runnable() {
							public void run() {
								finish();
							}
						};
						worker.schedule(task, 2, TimeUnit.SECONDS);
						worker.shutdown();
					}
					executeJS(uri);
					return true;
				} else if (uri.isHierarchical() && uri.getQueryParameter("_target") != null) {
					
					// A _target naming a known tab switches to that tab with its stack cleared;
					// otherwise false lets the WebView load the link.
					Tab t = mSource.findTabByName(uri.getQueryParameter("_target"));
					if(t != null) {
						
						isTabChanged = true;
						mTabId = t.getId();
						t.removeStack();
						finish();
						return true;
						
					}
					
				}
				return false;
			}
		});
		super.onCreate(savedInstanceState);
	}

	public void executeJS(Uri command) {
		// For goToUrl, _target falls back to the selected tab's name when missing or unreadable.
		// Example: url "/a", target "news", title "Hi" gives the domain plus
		// "/a?_target=news&_title=Hi", which is URL-decoded and opened in that tab.
		if (command.getHost().equals("goToUrl")) {
			String target;
			try {
				target = command.getQueryParameter("_target");
			} catch (Exception e) {
				target = Screen.getSelectTab().getName();
			}
			if (target == null)
				target = Screen.getSelectTab().getName();
			String url = null;
			try {
				url = command.getQueryParameter("_url");
			} catch (Exception e) {
			}
			String title = null;
			try {
				title = command.getQueryParameter("_title");
			} catch (Exception e) {
			}
			String view = null;
			try {
				view = command.getQueryParameter("_view");
			} catch (Exception e) {
			}
			if (url != null) {
				Tab t = mSource.findTabByName(target);
				if (t != null) {
					String newUrl = mSource.getDomain();
					newUrl = newUrl.concat(url).concat("?_target=").concat(target);
					if (title != null) {
						newUrl = newUrl.concat("&_title=").concat(title);
					}
					if (view != null) {
						newUrl = newUrl.concat("&_view=").concat(view);
					}
					try {
						// If decoding fails, the undecoded address is kept.
						newUrl = URLDecoder.decode(newUrl, "utf-8");
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						e.printStackTrace();
					}
					t.removeStack();
					t.addUrl(newUrl, t.getSelectedItem());
					isTabChanged = true;
					mTabId = t.getId();
					finish();
				}
			}
		}
		if(command.getHost().equals("ready")) {
			mViewer.performJS(command,"",true);
		}
	}

	@Override
	public void finish() 
	{
		// RESULT_CANCELED with EXTRA_TAB_ID tells the caller to switch tabs; RESULT_OK carries the
		// original URI and, if set, the command for the parent.
		if(!isTabChanged)
		{
			Intent data = new Intent();

			if (mUri != null) {
				data.putExtra(EXTRA_URI, mUri.toString());
			}

			if (commandToParent != null) {
				data.putExtra(EXTRA_COMMAND_TO_PARENT, commandToParent.toString());
			}

			setResult(RESULT_OK, data);
			super.finish();
		}
		else
		{
			Intent data = new Intent();
			data.putExtra(PopupActivity.EXTRA_TAB_ID,mTabId);
			setResult(RESULT_CANCELED,data);
			super.finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (mActivity == this) {
			mActivity = null;
		}
		super.onDestroy();
	}

	public void onExitClick(View button) {
		finish();
	}

	@Override
	public void onClick(View v) {
		// The back button steps back in the page's history and does nothing when there is none.
		if(mViewer.canGoBack())
		{
			mViewer.goBack();
		}
		
	}
}
