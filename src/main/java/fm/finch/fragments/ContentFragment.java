/*
 * Shows one web page of the selected tab's menu inside a pull-to-refresh layout and links that
 * page to the native screen around it. When the fragment becomes visible, VisibleForUser chooses a
 * URL from the menu item's link stack or the tab's URLs and loads it. MyWebViewClient then hides
 * the page and blocks touches until the page either finishes loading or sends the "ready" command.
 * Links with the "app" scheme are handled as commands by executeJS. Those commands can open
 * popups, input screens, the comment bar, purchases or other tabs. Each of those opens a flow that
 * later reports back to the page through performJS with the stored command URI, and most of those
 * reports arrive in onActivityResult.
 */
package fm.finch.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.loopj.android.http.JsonHttpResponseHandler;

import fm.finch.agentapp.R;
import fm.finch.dialogs.RefreshDialog;
import fm.finch.model.MenuItem;
import fm.finch.model.Screen;
import fm.finch.model.Tab;
import fm.finch.thtclub.InputActivity;
import fm.finch.thtclub.PopupActivity;
import fm.finch.utils.ConnectionDetector;
import fm.finch.utils.ServerUtulities;
import fm.finch.utils.SharePerform;
import fm.finch.utils.ViewerFunction;
import fm.finch.widgets.CustomEditText;
import fm.finch.widgets.CustomSwipeRefresh;
import fm.finch.widgets.ObservableWebView;
import fm.finch.widgets.VideoEnabledWebChromeClient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one pager item (mPagerItem) of the tab that is selected when its view is
 * built. Its flags (isReady, isVisibleForUser, isViewCreated) decide when loading and action-bar
 * updates may run.
 */
@SuppressLint("ClickableViewAccessibility")
public class ContentFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Request code for the file chooser that returns a Uri array; onActivityResult tells it apart
	 * from FILECHOOSER_RESULTCODE, which is used by the single-Uri callbacks.
	 */
	public static final int INPUT_FILE_REQUEST_CODE = 1825;
	private String mCameraPhotoPath;

	/**
	 * Argument key that holds the pager item index; newInstance writes it and onCreate reads it.
	 */
	public static final String EXTRA_PAGER_ITEM = "fm.finch.russreporter.pagerItem";
	/**
	 * Request codes for InputActivity and PopupActivity. Results for both go to the last branch of
	 * onActivityResult, after initView has run.
	 */
	public static final int ACTIVITY_INPUT = 444;
	public static final int ACTIVITY_POPUP = 2245;

	private Tab tab;

	private LinearLayout mPublichComment;

	/**
	 * Created in onCreateView and used only to post and cancel mTimeoutRunnable, so it stays null
	 * until a view exists.
	 */
	Handler handler;

	/**
	 * Callbacks through which a page asks its host to change progress, scroll state, tabs,
	 * action-bar buttons and title, or to start a reload or a purchase.
	 */
	public interface onChangeTab {
		public void setProgerss(boolean load);

		public void onScroll(int l, int t);

		public void changeTab(Tab t);

		public void setShareButton(boolean isVisible);

		public void setTitle(String mTitle);

		public void setBackButton(boolean b);

		public void reload();

		public void buyPoints(String featureId);

		/**
		 * Receives the current vertical scroll offset and the scroll range that remains, as
		 * computed in setViews.
		 */
		public void setOldrT(int StartPoint,
				int Size);
	}

	private static final String TAG = "ContentFragment";

	private ViewerFunction mViewerFunction;

	protected FrameLayout mFullscreenContainer;
	private LinearLayout mInputLayout;
	private LinearLayout mTabsLayout;
	private CustomEditText mInputComment;
	private CheckBox mAnnonymChecker;
	InputMethodManager imm;

	private CustomSwipeRefresh swipeLayout;

	/**
	 * Holds the last showComment or showCommentBtn command so that hideCommentInput can answer it
	 * once the comment bar closes.
	 */
	private Uri mCommentCommand;

	private Screen src;

	/**
	 * URL scheme that shouldOverrideUrlLoading routes to executeJS instead of loading it; for
	 * example, an app URI with host ready marks the page loaded.
	 */
	public static final String APP = "app";
	/**
	 * Delay in milliseconds before mTimeoutRunnable warns about a slow load, taken from the Screen
	 * settings in onCreate.
	 */
	private int TIMEOUT;

	/**
	 * Becomes true on the ready command or onPageFinished and false at each page start; the
	 * timeout warning fires only while it is false.
	 */
	private boolean isReady = false;

	private MenuItem mMenuItem;

	private int mPagerItem;
	/**
	 * The display density cast to int, so any fraction is dropped: 2.75 becomes 2 and 1.5 becomes
	 * 1.
	 */
	private int density;
	private Uri mCommonUri;

	private FragmentManager mFm;

	RefreshDialog dialog;

	private RefreshDialog connectionErrorDialog;

	/**
	 * View id of the button that opens the comment bar; aq.id(mShowInput) shows or hides it.
	 */
	private final int mShowInput = R.id.btnShowInput;

	/**
	 * The showPost command that is waiting for the InputActivity result; onActivityResult answers
	 * it.
	 */
	private Uri mPostCommand;

	private String mTitle;

	private boolean mRefreshable = false;

	private boolean isViewCreated = false;

	private boolean isDelete = false;

	private boolean isAutorize;

	private boolean isDisplayUpButton = false;
	private boolean isDisplayShareAction = false;
	private boolean isVisibleForUser = false;

	/**
	 * Anonymity periods from the settings request; the anonymity checkbox is offered only if
	 * either one is non-zero.
	 */
	private int mAnonDays = 0;

	private int mAnonHours = 0;


	/**
	 * Returns false, so touches reach the web view as usual; it replaces mToucherSetOff once the
	 * page is usable.
	 */
	View.OnTouchListener mToucherSetOn = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	// Consumes all touches so the page can't be used while it is loading
	View.OnTouchListener mToucherSetOff = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	/**
	 * State of a full-screen custom view, saved in onShowCustomView so that onHideCustomView can
	 * restore the window.
	 */
	private View mCustomView;
	private int mOriginalSystemUiVisibility;
	private int mOriginalOrientation;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private VideoEnabledWebChromeClient mWebChromeClient;

	private AQuery aq;

	/**
	 * Stores the pager index in the arguments so it survives re-creation of the fragment.
	 */
	public static ContentFragment newInstance(int pagerItem) {
		ContentFragment f = new ContentFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_PAGER_ITEM, pagerItem);
		f.setArguments(args);
		return f;
	}

	/**
	 * Logs lifecycle steps only when Screen.isDebug is set.
	 */
	private void LifeCicleLog(String mesasage) {
		if (Screen.isDebug)
			Log.d("lifecicle", mesasage);
	}

	/**
	 * Reads the pager index and page timeout and caches the Screen singleton that all later steps
	 * use.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LifeCicleLog("OnCreate");
		mPagerItem = getArguments().getInt(EXTRA_PAGER_ITEM);
		this.src = Screen.getInstance(getActivity());
		// Density 3.0 gives 3 and 2.625 gives 2; setViews multiplies content height by this value.
		density = (int) getResources().getDisplayMetrics().density;
		mFm = getFragmentManager();
		TIMEOUT = src.getPageTimeout();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		LifeCicleLog("OnResume");
		super.onResume();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "InflateParams" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LifeCicleLog("OnCreateView");

		// Loads the comment settings in the background. Only a status of "ok" fills the anonymity
		// periods, so they stay 0 if the request fails, has not finished yet or is refused.
		ServerUtulities.getSettingsForm(new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// Any status other than "ok", in any letter case, leaves the anonymity periods
					// unchanged.
					isAutorize = response.getString("status").equalsIgnoreCase("ok");
					if (!isAutorize) {
						return;
					}

					mAnonHours = response.getJSONObject("anonymity").getInt("hours");

					mAnonDays = response.getJSONObject("anonymity").getInt("days");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("logs", "Ошибка парсинга ответа");
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
		// The fragment object can outlive its view, so these flags are reset each time a new view
		// is built.
		isDisplayUpButton = false;
		isDisplayShareAction = false;		
		isDelete = false;
		isReady = false;

		View v = inflater.inflate(R.layout.fragment_content, null);
		handler = new Handler();
		tab = src.getSelectTab();
		// Takes this page's menu item by pager index; the index must be below the size of the item
		// list.
		mMenuItem = tab.getMenu().getItems().get(mPagerItem);
		aq = new AQuery(getActivity(), v);

		// The comment bar, tab panel and their controls belong to the activity, so every page
		// fragment works with the same views.
		mInputLayout = (LinearLayout) getActivity().findViewById(
				R.id.inputLayout);
		mAnnonymChecker = (CheckBox) getActivity().findViewById(
				R.id.annonym_check);
		mInputComment = (CustomEditText) getActivity()
				.findViewById(R.id.input);
		mPublichComment = (LinearLayout) getActivity()
				.findViewById(R.id.btnPublishComment);
		mTabsLayout = (LinearLayout) getActivity().findViewById(
				R.id.tabs_panel);
		swipeLayout = (CustomSwipeRefresh) v.findViewById(R.id.forweb);
		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		
		aq.id(mShowInput).clicked(this);
		// The web view comes from the tab for this pager item, so it can still have a parent from
		// an earlier layout; the check further down handles that case.
		mViewver = tab.getView(getActivity(), mPagerItem);
		mViewver.setBackgroundColor(this.src.getHeaderColor());
		// Pull-to-refresh stays off until setViews finds a refreshable view for the loaded URL.
		swipeLayout.setEnabled(false);
		swipeLayout.setOnRefreshListener(this);
		// Stops the refresh spinner 110 pixels from the top without scaling it.
		swipeLayout.setProgressViewEndTarget(false, 110);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		// While the finger moves, the title shows the pull hint; on release it goes back to
		// mTitle. Returning false lets the refresh layout still handle the gesture.
		swipeLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_UP:
					setTitle(mTitle);
					break;
				case MotionEvent.ACTION_MOVE:

					setTitle(getResources().getString(R.string.pull_to_refresh_info));
				}
				return false;
			}
		});
		mViewver.getSettings().setJavaScriptEnabled(true);
		mViewver.getSettings().setDomStorageEnabled(true);
		
			// Clicks on the page go to onClick's default branch, which closes an open comment bar.
			mViewver.setOnClickListener(this);

		mViewver.setLongClickable(false);
			mViewver.setWebViewClient(new MyWebViewClient());
			
			 View nonVideoLayout = getActivity().findViewById(R.id.nonVideoLayout);
		        ViewGroup videoLayout = (ViewGroup)getActivity().findViewById(R.id.videoLayout);
		        // Video is shown full screen by placing the custom view on the window's decor view
		        // over the whole activity.
		        mWebChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, null, mViewver)
		        {
		        	
					@Override
					public void onShowCustomView(View view, CustomViewCallback callback) {
						 // A second request while a custom view is already shown closes the
						 // current one instead of stacking another.
						 if (mCustomView != null) {
				                onHideCustomView();
				                return;
				            }

				            mCustomView = view;
				            // Saves system UI flags and orientation before they are changed, so
				            // onHideCustomView can restore them exactly.
				            mOriginalSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
				            mOriginalOrientation = getActivity().getRequestedOrientation();
				            mCustomViewCallback = callback;

				            FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();
				            decor.addView(mCustomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				                    ViewGroup.LayoutParams.MATCH_PARENT));

				            // Immersive full screen with navigation hidden, forced to landscape
				            // for playback.
				            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
				                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
				            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					@Override
					public void onHideCustomView() {
						// Reverses onShowCustomView: removes the view, restores the saved UI flags
						// and orientation, and tells WebView the view is gone.
						FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();
				            decor.removeView(mCustomView);
				            mCustomView = null;

				            getActivity().getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
				            getActivity().setRequestedOrientation(mOriginalOrientation);

				            // Needs the callback saved in onShowCustomView; the field is cleared
				            // afterwards so the callback is not called twice.
				            mCustomViewCallback.onCustomViewHidden();
				            mCustomViewCallback = null;
					}
					
					// Shows JavaScript alerts as a native dialog. The dialog cannot be cancelled,
					// so OK is the only way out and result.confirm always runs to let the script
					// go on.
					@Override
					public boolean onJsAlert(WebView view, String url,
							String message, final JsResult result) {
						new AlertDialog.Builder(getActivity())
					    .setTitle("Сообщение")
					    .setMessage(message)
					    .setCancelable(false)
					    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					      @Override
					      public void onClick(DialogInterface dialog, int which) {
					        dialog.dismiss();
					        result.confirm();
					      }
					    })
					    .create()
					    .show();
						
						// Returning true tells WebView the alert was handled, so it does not show
						// its own dialog.
						return true;
					}
					
					
					
		            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		                Log.d("logs", "OpenFile chooser is try to open");
		                // Double check that we don't have any existing callbacks
		                if (mFilePathCallback != null) {
		                    mFilePathCallback.onReceiveValue(null);
		                }
		                // The new callback is answered in onActivityResult under
		                // INPUT_FILE_REQUEST_CODE.
		                mFilePathCallback = filePathCallback;

		                //Open a file chooser
		                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		                contentSelectionIntent.setType("image/*");

		                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Выбор фотографии");

		                // Returning true tells WebView the app will deliver the chosen files
		                // through the saved callback.
		                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
		                return true;
		            }

		            // These openFileChooser overloads carry no @Override. They keep a single-Uri
		            // callback and ask for a result under FILECHOOSER_RESULTCODE.
		            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

		                mUploadMessage = uploadMsg;
		                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		                i.addCategory(Intent.CATEGORY_OPENABLE);
		                i.setType("image/*");
		                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

		            }


		            // Unlike the other overloads, this one accepts any MIME type.
		            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
		                mUploadMessage = uploadMsg;
		                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		                i.addCategory(Intent.CATEGORY_OPENABLE);
		                i.setType("*/*");
		                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
		            }

		            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		                mUploadMessage = uploadMsg;
		                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		                i.addCategory(Intent.CATEGORY_OPENABLE);
		                i.setType("image/*");
		                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

		            }
		           
		        };
		        // Switches the window between full screen with the screen kept on in landscape and
		        // normal portrait with the action bar shown. If the activity or action bar is
		        // missing, the exception is printed.
		        mWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
		        {
		            @Override
		            public void toggledFullscreen(boolean fullscreen)
		            {
		                // OR-ing sets the full-screen and keep-screen-on bits; the else branch
		                // removes the same bits by AND-ing with their complement.
		                if (fullscreen)
		                {
		                    try {

		                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		                        getActivity().getActionBar().hide();
		                    } catch (NullPointerException e){
		                        e.printStackTrace();
		                    }
		                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
		                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		                    getActivity().getWindow().setAttributes(attrs);

		                    // Low-profile mode dims the system bars; the version check keeps this
		                    // call to API 14 and later.
		                    if (Build.VERSION.SDK_INT >= 14)
		                    {
		                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		                    }
		                }
		                else
		                {
		                    // If this throws, the method returns before any window flags are
		                    // cleared.
		                    try {
		                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		                        getActivity().getActionBar().show();
		                    } catch (NullPointerException e){
		                        e.printStackTrace();
		                        return;
		                    }
		                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
		                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		                    getActivity().getWindow().setAttributes(attrs);

		                    if (Build.VERSION.SDK_INT >= 14)
		                    {
		                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		                    }
		                }
		            }});
			// Allows file URLs inside the web view.
			mViewver.getSettings().setAllowFileAccess(true);
		mViewver.setWebChromeClient(mWebChromeClient);

		// Passes each scroll offset to the host listener, if one is set.
		mViewver
				.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
					@Override
					public void onScroll(int l, int t) {
						if (changeTabListener != null) {
							changeTabListener.onScroll(l, t);
						}
					}
				});
		// A view can have only one parent, so the web view is detached from any earlier layout
		// before it goes into this fragment's refresh layout.
		if (mViewver.getParent() != null) {
			((ViewGroup) mViewver.getParent()).removeView(mViewver);

		}
		swipeLayout.setBackgroundColor(this.src.getHeaderColor());
		// After the detach the parent is normally null and the web view is added here; otherwise
		// the refresh layout reference is switched to the current parent.
		if (mViewver.getParent() == null)
			swipeLayout.addView(mViewver, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		else
			swipeLayout = (CustomSwipeRefresh) mViewver.getParent();

		// ViewerFunction handles app commands alongside executeJS; shouldOverrideUrlLoading calls
		// both.
		mViewerFunction = new ViewerFunction(getActivity(),mViewver);
		isViewCreated = true;
		// If setUserVisibleHint ran before the view existed, the deferred work for becoming
		// visible runs here.
		if (isVisibleForUser)
			VisibleForUser();
		return v;
	}

	/**
	 * Every title change goes through the host listener, so that listener must be set before this
	 * is called.
	 */
	private void setTitle(String title) {
		Log.d(TAG, "Устанавливаем тайтл: " + title);
		changeTabListener.setTitle(title);
	}

	/**
	 * Resets the back and share buttons and the title for this page. If the page is already
	 * loaded, the page state is restored instead of being loaded again.
	 */
	private void VisibleForUser() {
		if (isVisibleForUser) {
			isDisplayUpButton = false;
			changeTabListener.setBackButton(isDisplayUpButton);
			changeTabListener.setShareButton(false);
			setTitle(tab.getTitle());
			if (mMenuItem.isBackShow()) {
				isDisplayUpButton = true;
				changeTabListener.setBackButton(isDisplayUpButton);
			}
			// An already-loaded page only needs its views reapplied, touches re-enabled and
			// initView called on the page.
			if (mViewver.getUrl() != null && mViewver.isLoaded()) {

				setViews(Uri.parse(mViewver.getUrl()));
				mViewver.setOnTouchListener(mToucherSetOn);
				mViewver.loadUrl("javascript:initView();");
				isReady = true;
			}

			// A loaded URL with ?_title=News gives the title News; without that parameter the
			// tab's current title is used.
			String msg = mViewver.getUrl();

			if (msg != null && mViewver.isLoaded()) {

				if (Uri.parse(msg).getQueryParameter("_title") != null) {
					mTitle = Uri.parse(msg).getQueryParameter("_title");
					setTitle(mTitle);
				} else {
					 	
					mTitle = tab.getCurrentTitle();
					setTitle(mTitle);
				}

			} else {
				// Nothing has been loaded yet, so a URL is picked and loading starts.
				chooseLoad();
			}
		}
	}

	/**
	 * Clears every child of the web view's parent, not only the web view.
	 */
	public void removeWeber() {
		if (mViewver.getParent() != null) {
			((ViewGroup) mViewver.getParent()).removeAllViews();
		}
	}

	public ObservableWebView getViewer() {
		return mViewver;
	}

	/**
	 * Calls WebView.onResume through reflection; any failure is only printed.
	 */
	private void onResumeForVideo(){
		try {
			Method activityMethod = Class.forName("android.webkit.WebView").getMethod("onResume");
			activityMethod.invoke(mViewver);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reloads the page if a noready command marked it, then clears the mark so it reloads only
	 * once.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LifeCicleLog("onViewCreated");
		onResumeForVideo();
		if (mViewver.isNoready()) {
			mViewver.reload();
			mViewver.setNoready(false);
		}
		super.onViewCreated(view, savedInstanceState);
	}

	public void reload() {
		mViewver.reload();
	}

	/**
	 * The last pushed link comes first, then the tab's second URL for this item, then its base
	 * URL. Only the pushed-link case sets the back button.
	 */
	private void chooseLoad() {

		
			if (mMenuItem.getSizeOfLinks() > 0) {
				String url = mMenuItem.getLastUrl();
				loadPage(url, true);
				
				isDisplayUpButton = true;
				// Authorization pages hide the back button even when links are stacked.
				if (isAuthorizationPage(url))
				isDisplayUpButton = false;
				changeTabListener.setBackButton(isDisplayUpButton);
			} else if (tab.getSecondUrl(mPagerItem) != null) {
				loadPage(tab.getSecondUrl(mPagerItem), false);
				mTitle = tab.getCurrentTitle();
				setTitle(mTitle);
			} else {
				loadPage(tab.getUrl(mPagerItem), false);
				mTitle = tab.getTitle();
				setTitle(mTitle);
			}
		
	}

	/**
	 * A URL counts as an authorization page by substring match. For example, /profile/transactions
	 * gives false because of the first test, while /profile/edit or /auth/tel-auth gives true.
	 */
	public static boolean isAuthorizationPage(String url) {

		// A URL needs both substrings to take this exception; profile alone falls through to the
		// next test.
		if (url.contains("profile") && url.contains("transactions"))
			return false;
		else if (url.contains("mobilecode")
				|| url.contains("enter-nickname") || url.contains("profile")
				|| url.contains("/auth/tel-auth")
				|| url.contains("/auth/after-signin"))
			return true;
		else
			return false;

	}

	
	/**
	 * Any result comes back to onActivityResult with ACTIVITY_INPUT and answers mPostCommand.
	 */
	private void showInputWin() {
		Intent intent = new Intent(getActivity(), InputActivity.class);
		startActivityForResult(intent, ACTIVITY_INPUT);
	}

	/**
	 * Hands the whole command URI to the popup; its result arrives under ACTIVITY_POPUP.
	 */
	private void startPopup(Uri uri) {
		Intent popup = new Intent(getActivity(), PopupActivity.class);
		popup.putExtra(PopupActivity.EXTRA_URI, uri.toString());
		startActivityForResult(popup, ACTIVITY_POPUP);
	}

	/**
	 * Compares the host of the command with each known name. Each if is independent, but the names
	 * differ, so at most one block runs for a given command.
	 */
	public void executeJS(Uri command) {

		if (command.getHost().equals("deviceupdate")) {
			Log.d(TAG, "deviceupdate");
			ServerUtulities.getDID();
			// Refreshes the device id and empties this tab's link stack, so back navigation is no
			// longer offered.
			src.getSelectTab().removeStack();
			if (changeTabListener != null)
				changeTabListener.setBackButton(false);
		}

		if (command.getHost().equals("buyPoints")) {
			buyPoints(command);

		}

		if (command.getHost().equals("openPopUp")) {
			startPopup(command);
		}
		// Marks the web view so that onViewCreated reloads it the next time the view is built.
		if (command.getHost().equals("noready")) {
			mViewver.setNoready(true);
			mViewver.performJS(command, "", true);
		}
		if (command.getHost().equals("goToUrl")) {
			goToUrl(command);
		}
		if (command.getHost().equals("resolveToMyParent")) {
			resolveToMyParent(command);

		}

		// PopupActivity.mActivity is a static reference; the exception is ignored when no popup is
		// open.
		if (command.getHost().equals("closePopUp")) {
			try {
				PopupActivity.mActivity.finish();
			} catch (NullPointerException e) {
			}
		}

		// Ends a pull-to-refresh started in onRefresh: restores touches, stops the spinner and
		// puts back the normal title.
		if (command.getHost().equals("refreshDone")) {
				mViewver.setOnTouchListener(mToucherSetOn);
				swipeLayout.setRefreshing(false);
				// Refresh is re-enabled only if onRefresh turned the layout on, so pages that
				// never became refreshable stay off.
				if (swipeLayout.isOn())
					swipeLayout.setEnabled(true);
				
			setTitle(mTitle);
		}

		// Opens the native input screen and keeps the command so that the typed text can answer
		// it.
		if (command.getHost().equals("showPost")) {
			mPostCommand = command;
			showInputWin();
		}

		// Shows the comment button and keeps the command that hideCommentInput will answer.
		if (command.getHost().equals("showCommentBtn")) {
			mCommentCommand = command;
			aq.id(mShowInput).visible();
		}
		if (command.getHost().equals("hideCommentBtn")) {
			aq.id(mShowInput).invisible();
		}
		if (command.getHost().equals("showComment")) {
			mCommentCommand = command;
			showCommentInput();
		}

		if (command.getHost().equals("popupResolve")) {
			mViewver.performJS(command, "popup", true);
		}
		// Same end-of-loading steps as onPageFinished, and it also cancels the slow-load warning.
		if (command.getHost().equals("ready")) {
			mViewver.setLoaded(true);
			mViewver.performJS(command, "", true);
			// Cancelling the pending runnable stops the timeout toast once the page has reported
			// ready.
			if (handler != null)
				handler.removeCallbacks(mTimeoutRunnable);

			mViewver.setOnTouchListener(mToucherSetOn);
			changeTabListener.setProgerss(false);

			if (mViewver.getVisibility() == View.INVISIBLE) {
				mViewver.setVisibility(View.VISIBLE);
				aq.id(R.id.load_status).invisible();
			}
			isReady = true;

			// The exception is ignored when no refresh dialog was ever created.
			try {
				dialog.dismiss();
			} catch (NullPointerException e) {
			}

		}

	}

	/**
	 * Keeps the command only when a host listener exists; onProductPurchased later answers it with
	 * the purchase data.
	 */
	private void buyPoints(Uri command) {
		String productId = command.getQueryParameter("featureId");
			if (changeTabListener != null) {
			changeTabListener.buyPoints(productId);
			mBuyPointsUri = command;
		}
	}

	/**
	 * Opens a URL built from the command's parameters in the tab named by _target, or in this tab
	 * when there is no target.
	 */
	public void goToUrl(Uri uri) {
		mViewver.performJS(uri, "", true);
		String target;

		// Query lookups can throw on URIs they cannot parse, so failures and a missing value both
		// fall back to this tab's name.
		try {
			target = uri.getQueryParameter("_target");
		} catch (Exception e) {
			target = tab.getName();
		}
		if (target == null)
			target = tab.getName();
		// An external target hands the command URI itself to ACTION_VIEW.
		if (target.equals("external")) {
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else {
			String url = null, title = null, view = null;
			try {
				url = uri.getQueryParameter("_url");
			} catch (Exception e) {
			}
			try {
				title = uri.getQueryParameter("_title");
			} catch (Exception e) {
			}
			try {
				view = uri.getQueryParameter("_view");
			} catch (Exception e) {
			}

			if (url != null) {
				Tab t = src.findTabByName(target);
				if (t != null) {
					String newUrl = src.getDomain();
					newUrl = newUrl.concat(url);
					if (title != null)
						newUrl = newUrl.concat("?_title=").concat(title);
					if (view != null)
						newUrl = newUrl.concat(title != null ? "&_view=" : "?_view=").concat(view);
					// Decoding runs after concatenation, so percent escapes in the parameters turn
					// into literal characters of the new URL.
					try {
						newUrl = URLDecoder.decode(newUrl, "utf-8");
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						e.printStackTrace();
					}

					// this page's item, when the target tab has one
					int item = mPagerItem < t.getMenu().getSize() ? mPagerItem : 0;
					// The target tab's stack is emptied before it is opened. A URL that contains
					// the tab's base URL for the item only selects item 0; any other URL is pushed
					// as the new page.
					t.removeStack();
					if (newUrl.contains(t.getUrl(item))) {
						t.setSelectedItem(0);
					} else {
						t.addUrl(newUrl, item);
					}

					showTab(t);

				}
			}
		}
	}

	/** Opens tab t; this tab, which changeTab leaves as it is, is reloaded */
	private void showTab(Tab t) {
		if (t.getId() == tab.getId()) {
			changeTabListener.reload();
		} else {
			changeTabListener.changeTab(t);
		}
	}

	/**
	 * Shows the command's _data parameter as a short toast and ignores failures.
	 */
	private void resolveToMyParent(Uri command) {
		try {
			Toast.makeText(getActivity(), command.getQueryParameter("_data"),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}

	}

	/**
	 * Cancels pending callbacks, so the timeout toast cannot fire after state has been saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
			
			removeHandler();
	}

	public void logi(String msg) {
		Log.d("twice", msg);
	}

	/**
	 * A null token removes every callback and message on the handler.
	 */
	private void removeHandler() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Request code for the single-Uri callbacks of the openFileChooser overloads.
	 */
	private final static int FILECHOOSER_RESULTCODE = 11332;

	

	private ValueCallback<Uri[]> mFilePathCallback;

    private ValueCallback<Uri> mUploadMessage;
    


	/**
	 * Three branches: the single-Uri chooser, the Uri-array chooser, and all other results. The
	 * last branch first calls initView on the page and then handles the input and popup results.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == FILECHOOSER_RESULTCODE) {
	            if (null == this.mUploadMessage) {
	                return;
	            }

	            // A cancelled pick or empty data delivers null, so the page's chooser request
	            // still gets an answer.
	            Uri result = data != null && resultCode == Activity.RESULT_OK ? data.getData() : null;

	            mUploadMessage.onReceiveValue(result);
	            mUploadMessage = null;

	        }
	        else if (requestCode == INPUT_FILE_REQUEST_CODE) {
	        	Uri[] results = null;
	        	// Check that the response is a good one
	        	if (resultCode == Activity.RESULT_OK) {
	        	    // With no data, the saved camera photo path is used if it is set; otherwise
	        	    // results stays null.
	        	    if (data == null) {
	        	        // If there is not data, then we may have taken a photo
	        	        if (mCameraPhotoPath != null) {
	        	            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
	        	        }
	        	    } else {
	        	        String dataString = data.getDataString();
	        	        if (dataString != null) {
	        	            results = new Uri[]{Uri.parse(dataString)};
	        	        }
	        	    }
	        	}

	        	// The callback is cleared after use so that the next onShowFileChooser starts
	        	// fresh.
	        	mFilePathCallback.onReceiveValue(results);
	        	mFilePathCallback = null;

	        }
	       
	        else {

	        mViewver.loadUrl("javascript:initView();");

		if (requestCode == ACTIVITY_INPUT) {

			// OK sends the typed text with a prefix as a resolved answer; cancel sends an empty,
			// rejected answer.
			if (resultCode == Activity.RESULT_OK) {
				mViewver.performJS(mPostCommand,
						"Введенный текст: "
								+ data.getStringExtra(InputActivity.EXTRA_CALLBACK),true);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				mViewver.performJS(mPostCommand, "",false);
			}

		}
	
		if (requestCode == ACTIVITY_POPUP) {
			if (resultCode == Activity.RESULT_CANCELED) {
				// A cancelled popup opens the tab whose id it returned, defaulting to the selected
				// tab.
				Tab t = src.getTabById(data.getIntExtra(
						PopupActivity.EXTRA_TAB_ID, src.getSelectTab().getId()));
				showTab(t);
			}
			if (resultCode == Activity.RESULT_OK) {
				String url = data.getStringExtra(PopupActivity.EXTRA_URI);
				String commandToParent = data
						.getStringExtra(PopupActivity.EXTRA_COMMAND_TO_PARENT);
				if (url != null) {
					Uri uri = Uri.parse(url);
					mViewver.performJS(uri, "",false);
				}
				if (commandToParent != null) {
					// String.valueOf turns a missing _data into the text "null" before it is
					// quoted.
					String _data = Uri.parse(commandToParent).getQueryParameter(
							"_data");
					mViewver.loadUrl("javascript:getDataFromPopUp("
							+ JSONObject.quote(String.valueOf(_data)).replace("%", "\\u0025")
							+ ");");
				}
			}
			// Runs after every popup result, whether it was cancelled or OK.
			mViewver.loadUrl("javascript:closePopUp();");
		}
	        }
	}


	/**
	 * Calls WebView.onPause through reflection, which pauses the page when the view goes away;
	 * failures are only printed.
	 */
	private void onDestroyForVideo(){
		try {
			Method activityMethod = Class.forName("android.webkit.WebView").getMethod("onPause");
			activityMethod.invoke(mViewver);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Pauses the page, turns JavaScript off and cancels pending callbacks before the view is
	 * destroyed.
	 */
	@Override
	public void onDestroyView() {
		LifeCicleLog("OnDestroyView for " + mViewver.getUrl());
		onDestroyForVideo();
		mViewver.getSettings().setJavaScriptEnabled(false);
		// When isDelete is set, the page's URL is also removed from the tab's items.
		if (isDelete)
			tab.removeItemByUrl(mViewver.getUrl());
		removeHandler();
		super.onDestroyView();
	}

	/**
	 * ViewPager calls this as pages switch; it may come before onCreateView, so the isViewCreated
	 * check defers VisibleForUser until the view exists.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		
		// Only a change from visible to hidden clears the progress indicator.
		if (isVisibleForUser	&& !isVisibleToUser) {
			
			if (Screen.isDebug)
				Log.d("logs", "Page item " + mPagerItem + " go out");
			
			cleanActionBar();
		}

		
			isVisibleForUser = isVisibleToUser;
			if (Screen.isDebug)
				Log.d("logs", "Page item " + mPagerItem + " is "
					+ isVisibleForUser);
			if (isVisibleForUser && isViewCreated) {
				VisibleForUser();
			}
		super.setUserVisibleHint(isVisibleToUser);
	}
	/**
	 * Turns off the host's progress indicator.
	 */
	private void cleanActionBar() {
			changeTabListener.setProgerss(false);
	}

	public boolean isVisibleForUser() {
		return isVisibleForUser;
	}

	public void setVisibleForUser(boolean isVisibleForUser) {
		this.isVisibleForUser = isVisibleForUser;
	}

	/**
	 * Reports the scroll state and applies the refresh and share options of the page's _view, but
	 * only while the page is visible.
	 */
	private void setViews(Uri uri) {

		if (isVisibleForUser) {

			// For example, content height 1000 × density 2 − measured height 800 reports 1200 as
			// the remaining scroll range.
			oldT = mViewver.getScrollY();

			if (Screen.isDebug)
				Log.d(TAG,
						"Content height: "
								+ mViewver.getContentHeight()
								* density
								+ " MeasuredHeight: "
								+ mViewver.getMeasuredHeight());

			if (changeTabListener != null)
					changeTabListener.setOldrT(oldT, (
						mViewver.getContentHeight() * density)
						- mViewver.getMeasuredHeight());

			if (Screen.isDebug) {
				Log.d("selecttab", "Select tab id: "
						+ src.getSelectTab().getId() + " \n"
						+ " Tab id in fragmetn: " + tab.getId());
			}

			// Skips callbacks for a URL that is no longer loaded. If getUrl returns null, the
			// exception is swallowed and the method goes on.
			try {
				if (!mViewver.getUrl().equals(uri.toString()))
					return;
			} catch (NullPointerException e) {
			}

			if (Screen.isDebug)
				Log.d("logs", "setViews: " + uri.toString());

			try {
				// getQueryParameter throws UnsupportedOperationException on non-hierarchical URIs,
				// which is caught below.
				if (uri.getQueryParameter("_view") != null) {
					fm.finch.model.View v = src.findViewByName(uri
							.getQueryParameter("_view"));

					if (v != null) {
						if (v.isRefreshable()) {

							swipeLayout.setEnabled(true);
						}
						if (v.isShare()) {
							isDisplayShareAction = true;
							changeTabListener.setShareButton(true);
						}
					}
				}
			} catch (UnsupportedOperationException | NullPointerException e) {
			}
		}

	}

	private int oldT;

	void log(String msg) {
		if (msg != null) {
			if (Screen.isDebug)
			Log.d("logs", msg);
		}
	}

	/**
	 * Dispatches on view id. Any other view, including the web view itself, closes an open comment
	 * bar with an empty, rejected answer.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnShowInput: {
			showCommentInput();
			break;
		}
		case R.id.btnPublishComment: {
			hideCommentInput(true, mInputComment.getText().toString());
			break;
		}
		default: {

			if (mInputLayout.getVisibility() == View.VISIBLE) {
				hideCommentInput(false, "");
			}
			break;
		}
		}
	}

	/**
	 * Replaces the tab panel with the comment bar, clears the field and forces the keyboard open.
	 */
	private void showCommentInput() {
		// The activity's one comment bar answers the page that opens it
		mPublichComment.setOnClickListener(this);
		// When the keyboard is dismissed while the bar is open (the tab panel is gone), the bar
		// closes with a rejected answer.
		mInputComment.setHideHardInput(new CustomEditText.OnHideHardInput() {
			
			@Override
			public void onHide() {
				if (mTabsLayout.getVisibility() == View.GONE)
					hideCommentInput(false, "");
			}
		});
		mTabsLayout.setVisibility(View.GONE);
		aq.id(mShowInput).invisible();
		mInputLayout.setVisibility(View.VISIBLE);
		// Before the settings request succeeds both periods are 0, so the anonymity option stays
		// hidden.
		if (mAnonDays != 0 || mAnonHours != 0) {
			mAnnonymChecker.setVisibility(View.VISIBLE);
		} else {
			mAnnonymChecker.setVisibility(View.GONE);
		}
		mInputComment.setText("");
		// Adjust-resize keeps the bar above the keyboard; hideCommentInput switches back to
		// adjust-pan.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mInputComment.requestFocus();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		mInputComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
	}

	/**
	 * Answers mCommentCommand with the text and the anonymity flag, then restores the tab panel
	 * and hides the keyboard.
	 */
	private void hideCommentInput(boolean isResolve, String t) {
		// Text hi with the box unchecked gives {"inputText":"hi","anonymity":"false"}; the flag is
		// sent as a string, not a boolean.
		String params = "{\"inputText\":" + JSONObject.quote(t) + ",\"anonymity\":\""
				+ mAnnonymChecker.isChecked() + "\"}";
		Log.d("content", params);
		mViewver.performJS(mCommentCommand, 
				params,
				isResolve
				);

		mAnnonymChecker.setChecked(false);
		mTabsLayout.setVisibility(View.VISIBLE);
		mInputLayout.setVisibility(View.GONE);
		imm.hideSoftInputFromWindow(mInputComment.getWindowToken(), 0);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	/**
	 * Shares the current page URL through SharePerform.
	 */
	private void onShareClick() {
		SharePerform sp = new SharePerform(getActivity(), mViewver.getUrl());
		sp.perform();
	}

	/**
	 * Pushes the stored title again after a configuration change.
	 */
	public void changeTitleAfterChangeConfig() {
		setTitle(mTitle);
	}

	// Warns the user when the page takes longer than the timeout to become ready
	Runnable mTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			// Warns only if this page is still visible and has not reported ready.
			if (isVisibleForUser && !isReady) {
				Toast.makeText(
						getActivity(),
						"Загрузка занимает больше времени, чем обычно. Подождите пожалуйста еще, или вернитесь позже",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Opens external URLs in another app and loads domain URLs in the web view.
	 */
	private void loadPage(String url, boolean isInner) {
		boolean isOuter = false;

		// URLs under the domain stay inside; any other URL containing http goes outside.
		if (url.startsWith(src.getDomain() + "/")) {
			isOuter = false;

		} else if (url.contains("http")) {
			isOuter = true;
		}

		else if (url.contains("www.")) {
			isOuter = true;
			url = "http://" + url;
		} else {
			isOuter = false;
		}

		if (isOuter) {
			Uri uri = Uri.parse(url);
			Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
			startActivity(viewIntent);
		} else {

			if (mViewver != null) {
				// The domain is prefixed when it appears nowhere in the URL.
				if (!url.contains(src.getDomain()))
					url = src.getDomain() + url;
				mViewver.loadUrl(url);
			}

		}
	}

	/**
	 * Builds a JPEG file in the public Pictures directory, named after the current time.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
		// createTempFile adds generated characters between the prefix and the .jpg suffix, so
		// names do not collide.
		File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
		return imageFile;
	}

	/**
	 * Drives the loading UI and sends every navigation through executeJS, the tab stack or
	 * external apps.
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Only the first load hides the page behind the loading status and restarts the
			// slow-load timer; pages already loaded change without a blank screen.
			if (!mViewver.isLoaded()) {
				mViewver.setVisibility(View.INVISIBLE);
				aq.id(R.id.load_status).visible();
				changeTabListener.setProgerss(true);
				removeHandler();
				// Pending callbacks are removed first, so only one timeout runnable is ever
				// queued.
				handler.postDelayed(mTimeoutRunnable, TIMEOUT);

			}
			// The comment button is hidden on every page start; the new page may show it again
			// with showCommentBtn.
			aq.id(mShowInput).invisible();
			ConnectionDetector cd = new ConnectionDetector(getActivity());
			if (Screen.isDebug)
				logi("Start page: " + url);
			// When there is no connection, a non-cancelable dialog is shown and loading stops.
			if (!cd.isConnectingToInternet()) {

				connectionErrorDialog = RefreshDialog
						.newInstance("Ошибка интернет соединения");
				connectionErrorDialog.setCancelable(false);
				connectionErrorDialog.show(getChildFragmentManager(),
						"network_error");

				mViewver.stopLoading();

			} else {
				// Refresh stays off until setViews finds a refreshable view for the new page.
				if (isVisibleForUser)
					swipeLayout.setEnabled(false);

					// Touches are blocked until onPageFinished or the ready command restores them.
					mViewver.setOnTouchListener(mToucherSetOff);

				Uri uri = Uri.parse(url);
				mCommonUri = uri;
				if (uri.getQueryParameter("_title") != null) {
					mTitle = uri.getQueryParameter("_title");
					setTitle(mTitle);
				}
				// Page start resets readiness, so the timeout toast can fire for this load.
				isReady = false;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (Screen.isDebug)
				logi("Should overrideUrl: " + url);
			// Any URL containing tel: opens the dialer; a toast is shown if no app can handle it.
			if (url.indexOf("tel:") > -1) {
				try {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri
							.parse(url)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(),
							"Невозможно совершить звонок", Toast.LENGTH_SHORT)
							.show();
				}
			} else {

				String mainUrl = mViewver.getUrl();

				// A link to the current URL reloads the page instead of pushing a duplicate.
				if (url.equals(mainUrl)) {
					mViewver.reload();
				} else {

					try {
						// Decoding fails on malformed escapes, and then the raw URL is kept.
						url = URLDecoder.decode(url, "utf-8");
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						e.printStackTrace();
					}
					ConnectionDetector cd = new ConnectionDetector(getActivity());
					if (!cd.isConnectingToInternet()) {

						connectionErrorDialog = RefreshDialog
								.newInstance("Ошибка интернет соединения");
						connectionErrorDialog.setCancelable(false);
						connectionErrorDialog.show(getFragmentManager(),
								"network_error");

						mViewver.stopLoading();

					} else {

						// Navigating away closes an open comment bar and rejects its pending
						// command.
						if (mInputLayout.getVisibility() == View.VISIBLE) {
							hideCommentInput(false, "");
						}

						Uri uri = Uri.parse(url);
						
						try {
							// A tab_active parameter makes the method return false, so WebView
							// loads the URL itself.
							if (uri.getQueryParameter("tab_active") != null) {
								return false;
							}
						} catch (UnsupportedOperationException e) {
						}

						// App-scheme links are commands: both executeJS here and ViewerFunction
						// get the URI, and nothing is loaded.
						if (uri.getScheme().equals(APP)) {
							if (Screen.isDebug)
								Log.d("callback", uri.toString() + " for "
										+ mViewver.getUrl());
							executeJS(uri);
							mViewerFunction.executeJS(uri);
						} else {
							try {
								// A link whose _target names a known tab opens that tab and
								// empties its stack.
								if (uri.getQueryParameter("_target") != null) {
									Tab t = src.findTabByName(uri
											.getQueryParameter("_target"));

									if (t != null) {
										showTab(t);
										t.removeStack();
										return true;
									}
								}
							} catch (UnsupportedOperationException e) {
							}

							// Off-domain links go to loadPage. Domain links are pushed onto the
							// tab's stack for this item and the host reloads, so navigation uses
							// the tab's stack rather than WebView history.
							if (!url.startsWith(src.getDomain() + "/")) {
								loadPage(url, false);
							} else {
								tab.add(url, getActivity(),mPagerItem);
								changeTabListener.reload();
							}
						}
					}
				}

			}

			// True tells WebView not to load the URL itself in every branch above except the
			// tab_active case.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Mirrors the ready command: marks the page usable, restores touches and ends the
			// progress display.
			isReady = true;

			mViewver.setOnTouchListener(mToucherSetOn);
			changeTabListener.setProgerss(false);
			if (mViewver.getVisibility() == View.INVISIBLE) {
				mViewver.setVisibility(View.VISIBLE);
				aq.id(R.id.load_status).invisible();
			}
			if (Screen.isDebug)
				logi("Page Finish: " + url);
			// Title and back button are updated only for the visible page, so hidden pages in the
			// pager do not change the shared action bar.
			if (isVisibleForUser) {
				Uri uri = Uri.parse(url);
				
				
				setViews(uri);
				// The title changes only for pages on the tab's own host; _title is used if
				// present, otherwise the tab title.
				if (tab.getDomain().equals(uri.getHost())) {
					if (uri.getQueryParameter("_title") != null) {
						mTitle = uri.getQueryParameter("_title");
						setTitle(mTitle);
					} else {
						setTitle(tab.getTitle());
					}
				}
				// Authorization pages never show back. Other pages show it when the menu item has
				// stacked links.
				if (isAuthorizationPage(url)) {
					isDisplayUpButton = false;
					changeTabListener.setBackButton(isDisplayUpButton);
				} else {
					if (mMenuItem.getSizeOfLinks() != 0 && isVisibleForUser) {
							isDisplayUpButton = true;
						changeTabListener.setBackButton(isDisplayUpButton);

					}
				}

			}
			
		}
	}


	/**
	 * Lets the host leave full-screen video through the chrome client's back handling.
	 */
	public void outOfFullScreen() {
		if (mWebChromeClient != null)
			mWebChromeClient.onBackPressed();
	}

	/**
	 * Success needs both a product id and details; then the purchase response data answers the
	 * stored buyPoints command as resolved.
	 */
	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		if (productId != null && details != null) {
			Log.d(TAG, "Совершена покупка: " + productId);

			if (mBuyPointsUri != null) {
				
				try {
					details.purchaseInfo.responseData.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				String base64 = details.purchaseInfo.responseData;

				mViewver.performJS(mBuyPointsUri, base64, true);
			}
			
		} else {
			// A failed purchase rejects the stored command with an empty payload.
			Log.d(TAG, "Совершена покупка? Нет!!! Неудачно(");
			if (mBuyPointsUri != null) {
				mViewver.performJS(mBuyPointsUri, "", false);
			}
		}
	}

	/**
	 * Starts a page-driven refresh: blocks touches and refresh gestures, then calls
	 * onPullToRefresh on the page. The refreshDone command in executeJS reverses these steps.
	 */
	@Override
	public void onRefresh() {

		// Marks the layout as on, so that refreshDone knows to re-enable pull-to-refresh.
		swipeLayout.setOn(true);
		setTitle(getResources().getString(R.string.refreshing_info));
		mViewver.setOnTouchListener(mToucherSetOff);
		swipeLayout.setEnabled(false);
		mViewver.loadUrl("javascript:onPullToRefresh()");
	}

}
