/*
 * Hosts one fragment container under a toolbar and a tab bar, decides what fills it (splash, a tab
 * page, a new-post editor or a points purchase page), and routes camera, gallery, share, SMS and
 * Google Play billing results back into those fragments. Startup runs onCreate, then checkNetwork,
 * then networkOn, which inflates the main layout, binds the Screen singleton's tabs to the four
 * tab layouts and adds the first fragment; view fields stay null until networkOn runs. Tab changes
 * all go through onClick, which changeTab, postCreatedSuccess and the new-post callbacks also
 * call, and rePaintTabs then highlights the selected tab. While a post uploads, isUploading blocks
 * both tab clicks and the photo tab.
 */
package fm.finch.thtclub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.flurry.android.FlurryAgent;

import fm.finch.agentapp.R;
import fm.finch.fragments.BaseFragment;
import fm.finch.fragments.BuyFragment;
import fm.finch.fragments.ContentFragment;
import fm.finch.fragments.NewPostFragment;
import fm.finch.fragments.SplashFragment;
import fm.finch.fragments.TabFragment;
import fm.finch.model.Menu;
import fm.finch.model.MenuItem;
import fm.finch.model.Screen;
import fm.finch.model.Tab;
import fm.finch.utils.ConnectionDetector;
import fm.finch.utils.PictureUtils;
import fm.finch.utils.PrefUtils;
import fm.finch.utils.ServerUtulities;
import fm.finch.utils.SharePerform;
import fm.finch.utils.ViewerFunction;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements View.OnClickListener, ContentFragment.onChangeTab, BillingProcessor.IBillingHandler {

    /**
     * Passed to the BillingProcessor created in onCreate.
     */
    private static final String LICENSE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    private static final String TAG = "MainActivity";
	/**
	 * Time in milliseconds of the last back press handled by backToQuit; static, so it is shared
	 * by every instance.
	 */
	private static long back_pressed;
	/**
	 * Set to the newest instance in onCreate and networkOn; mOnPhotoClick uses it as the dialog
	 * context.
	 */
	public static Activity mActivity;
	
	/**
	 * Request code for NewPostCameraActivity; onActivityResult matches it to open a
	 * NewPostFragment for the returned file.
	 */
	public static int REQUEST_NEW_POST_CAMERA = 21331;
	
	private ConnectionDetector cd;
	private FragmentTransaction fTrans;
	private TabFragment fr;
	/**
	 * Filled from the camera result extras and passed on to the new NewPostFragment.
	 */
	private boolean isPhoto;
	private TextView mTitle;
	private ImageView mImageProfile;
	private String mFilename;
	private ImageView mImageTv;
	private ImageView mImageBlog;
	private ImageView mImageFeed;
	private ImageView mBackAction;
	private ImageView mShareAction;
	private LinearLayout mTabBlog;
	private LinearLayout mTabFeed;
	private LinearLayout mTabTv;
	private LinearLayout mTabPhoto;
    private LinearLayout mTabProfile;
    private View mAlertMenu;
    private ImageView mImagePhoto;
	
	/**
	 * Tab icons ordered feed, blog, tv, profile; the initializer copies field values that are
	 * still null, so entries hold views only after networkOn stores them at indexes 0 to 3. The
	 * index must line up with images, images_active and tabs_array.
	 */
	private ImageView[] images_array = {
		    mImageFeed,
		    mImageBlog,
		    mImageTv,
		    mImageProfile
		    };
	
	/**
	 * Tab layouts in the same order as images_array; createTabs pairs the i-th Tab with the i-th
	 * layout, so a Tab's id becomes its layout's view id.
	 */
	private LinearLayout[] tabs_array = {
		    mTabFeed,
		    mTabBlog,
		    mTabTv,
		    mTabProfile,
		    };

	private Screen source;
    private FrameLayout mProgressUploading;
    private LinearLayout mTabsPanel;
    private RelativeLayout mToolbar;
    
	/**
	 * Non-null while a draft post exists, so the photo tab reopens it instead of asking for a
	 * source; the deleteNewPost and goToFeed callbacks clear it.
	 */
	private NewPostFragment mNewPostFragment = null;

	/**
	 * Set by startUpload and cleared by postCreatedSuccess; while true, onClick and mOnPhotoClick
	 * do nothing.
	 */
	private boolean isUploading = false;
	/**
	 * True when the selected tab's menu has exactly one item; setBackButton then keeps the toolbar
	 * visible and hides the sliding tabs.
	 */
	private boolean isOneMenuItem = false;
	
	/**
	 * With a draft present it shows the draft again with the toolbar reset and no tab highlighted;
	 * otherwise it offers camera or gallery, each of which returns through onActivityResult with
	 * its own request code.
	 */
	View.OnClickListener mOnPhotoClick = new View.OnClickListener() {
		public void onClick(View view) {
			if (!isUploading) {
				if (mNewPostFragment != null) {
					mToolbar.setVisibility(View.VISIBLE);
					mToolbar.setTranslationY(0);
					setTitle("НОВЫЙ ПОСТ");
			    	mBackAction.setVisibility(View.INVISIBLE);
			    	setShareButton(false);
			    	
			    	rePaintTabs(false);
					// commitAllowingStateLoss avoids the IllegalStateException that commit throws
					// once the activity state has been saved.
					getSupportFragmentManager().beginTransaction().replace(R.id.container, mNewPostFragment).commitAllowingStateLoss();
				} else {
	                // Создаем Dialog, используя наш стиль
	            	final Dialog dialog = new Dialog(mActivity, R.style.CustomDialogTheme);
	                dialog.setContentView(R.layout.alert_select_source);
	                
	            	Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btnCancel);
	                btnCancel.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							dialog.dismiss();
						}
	                });
	                
	            	Button btnCamera = (Button) dialog.getWindow().findViewById(R.id.btnCamera);
	                btnCamera.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// NewPostCameraActivity hands back isPhoto and filename extras, read
							// in the REQUEST_NEW_POST_CAMERA branch of onActivityResult.
							Intent intent = new Intent(getApplicationContext(), NewPostCameraActivity.class);
							startActivityForResult(intent, REQUEST_NEW_POST_CAMERA);
							dialog.dismiss();
						}
	                });
	                
	            	Button btnGallary = (Button) dialog.getWindow().findViewById(R.id.btnGallary);
	                btnGallary.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
					        Intent intentSource = new Intent(Intent.ACTION_GET_CONTENT);
					        intentSource.setType("image/*");

					        // The request code is matched in onActivityResult to start a post from a
					        // gallery image.
					        startActivityForResult(Intent.createChooser(intentSource, "Выберите фотографию"), NewPostFragment.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

							dialog.dismiss();
						}
	                });
	                
	                // Отображаем диалоговое окно
	                dialog.show();
				}
			}
		}
	};



	/**
	 * Inactive icons, indexed like tabs_array; rePaintTabs resets every tab to these.
	 */
	int[] images = {
	        R.drawable.feed,
	        R.drawable.blog,
	        R.drawable.tv,
	        R.drawable.profile
	    };
	
	/**
	 * Active icons; rePaintTabs sets only the selected tab's index to one of these.
	 */
	int[] images_active = {
	        R.drawable.feed_active,
	        R.drawable.blog_active,
	        R.drawable.tv_active,
	        R.drawable.profile_active
	    };
	
	/**
	 * oldT is the scroll top from the previous onScroll call; contentHeight, set in setOldrT, is
	 * true only when the page is taller than the toolbar, and onScroll does nothing until it is.
	 */
	private int oldT = 0;
	private boolean contentHeight = false;
    private BillingProcessor mBillingProcessor;

	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before any setContentView, which checkNetwork and
		// networkOn call later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        mActivity = this;
        // Created before any result can arrive, because onActivityResult calls mBillingProcessor
        // with no null check.
        mBillingProcessor = new BillingProcessor(this, LICENSE_KEY, this);

		// Onboarding opens on top; this activity still finishes its own setup underneath.
		if (PrefUtils.isFirstLaunch(this)) {
			Intent i = new Intent(this, OnboardingActivity.class);
			startActivity(i);
		}
        cd = new ConnectionDetector(getApplicationContext());
        if(Build.VERSION.SDK_INT >= 19) {
            // WebView remote debugging is switched on only when the app is built debuggable; the
            // API 19 gate matches when that method was added.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
		// check Internet connection
		if (checkNetwork(savedInstanceState)) {
			networkOn(savedInstanceState);
		}
		
        
    }
	
	/**
	 * When offline, shows the connection-error layout and returns false; its refresh button checks
	 * again and calls networkOn with the same bundle once a connection exists. Returns true when
	 * online so that onCreate calls networkOn itself.
	 */
	private boolean checkNetwork(final Bundle savedInstanceState) {
        boolean connected = true;
		if (!cd.isConnectingToInternet()) {
			
            setContentView(R.layout.activity_connect_error);
            Button b = (Button) findViewById(R.id.refresh_ntwrk);
            b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (cd.isConnectingToInternet()) {
						
						networkOn(savedInstanceState);
					}
				}
			});
            connected = false;
		}
		return connected;
	}
	
    /**
     * Builds the main screen: binds toolbar and tab views, loads the Screen singleton, sets the
     * session cookie, binds tabs, then adds the first fragment if the container is empty.
     */
    private void networkOn(Bundle savedInstanceState) {
	    setContentView(R.layout.activity_main);
	    
	    mProgressUploading = (FrameLayout) findViewById(R.id.progressUploading);
	
        // Bars
	    mShareAction = (ImageView) findViewById(R.id.action_share);
	    
	    mToolbar = (RelativeLayout) findViewById(R.id.toolbar);
	    
	    mBackAction = (ImageView) findViewById(R.id.action_back);
	    
	    mTitle = (TextView) findViewById(R.id.title);
	    Typeface fontBold = Typeface.createFromAsset(getAssets(), "PT_Sans-Narrow-Web-Bold.ttf");
	    Typeface.createFromAsset(getAssets(), "PT_Sans-Narrow-Web-Regular.ttf");
	    mTitle.setTypeface(fontBold);

        mAlertMenu = LayoutInflater.from(this).inflate(R.layout.alert_select_source, null);

	    // tabs
	    mTabsPanel = (LinearLayout) findViewById(R.id.tabs_panel);
	    // Indexes 0 to 3 must follow the feed, blog, tv, profile order of the icon arrays.
	    tabs_array[0] = (LinearLayout) findViewById(R.id.feed_tab);
	    tabs_array[1] = (LinearLayout) findViewById(R.id.blog_tab);
	    tabs_array[2] = (LinearLayout) findViewById(R.id.tv_tab);
	    tabs_array[3] = (LinearLayout) findViewById(R.id.profile_tab);
	    mTabPhoto = (LinearLayout) findViewById(R.id.photo_tab);
	    mTabPhoto.setOnClickListener(mOnPhotoClick);
	    
		// Images of tabs
	    images_array[3] = (ImageView) findViewById(R.id.profile_image);
	    images_array[2] = (ImageView) findViewById(R.id.tv_image);
	    images_array[1] = (ImageView) findViewById(R.id.blog_image);
	    images_array[0] = (ImageView) findViewById(R.id.feed_image);
	    
		// create source
		source = Screen.getInstance(this);
		source.setSelectTab(source.getFirstTab().getId());
		
		MainActivity.mActivity = this;
		
		// Accepts cookies, drops session cookies, then sets d_session for the source domain from
		// ServerUtulities.RegDid and syncs; a failure anywhere is printed and startup goes on.
		try {
	        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
	        CookieManager cookieManager = CookieManager.getInstance();
	        cookieManager.setAcceptCookie(true);
	        cookieManager.removeSessionCookie();
	        try{
		        cookieManager.setCookie(source.getDomain(), "d_session=" + ServerUtulities.RegDid);
	        } catch (NullPointerException e) {
	        	// no domain or session id yet: skip the cookie
	        }
	        cookieSyncManager.sync();
		}
		catch (Exception e) {
	        e.printStackTrace();
	    }
		
		// Runs before rePaintTabs, which finds the selected tab's layout by the Tab id that
		// createTabs assigns.
		createTabs();
		
		// state is not saved, so a recreated activity finds its container empty
		if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
		    fTrans = getSupportFragmentManager().beginTransaction();
		    // Shows the splash when a splash URL exists, else a TabFragment for the first tab,
		    // kept in fr so onScroll can forward scrolls to it.
		    fTrans.add(R.id.container, source.getSplashUrl() != null ? SplashFragment.newInstance()
		            : (fr = TabFragment.newInstance(source.getFirstTab().getId())));
		    fTrans.commit();
		    
			rePaintTabs(true);
	    }
	}
    
    @Override
    protected void onDestroy() {
        if (mBillingProcessor != null) {
            mBillingProcessor.release();
        }

        super.onDestroy();
    }
    
	/**
	 * Copies the view id of the i-th tab layout into the i-th Tab and makes this activity its
	 * click listener; a null list is only logged and an empty one binds nothing. The list must
	 * hold at most four tabs, the length of tabs_array.
	 */
	void createTabs() {
		ArrayList<Tab> tabs = source.getTabs();

		if (tabs == null) {
			log("Tabs == null");
		} else {
			int countOfTabs;
			
			if (0 != (countOfTabs = tabs.size())) {
			
				for (int i = 0; i < countOfTabs; i++) {
					tabs.get(i).setId(tabs_array[i].getId());
					tabs_array[i].setOnClickListener(this);
				}
			}
		}
	}
	
	protected void onStart() {
		// Each start and stop opens and closes one Flurry session.
		FlurryAgent.onStartSession(getApplicationContext(), "YOUR_FLURRY_API_KEY");
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(getApplicationContext());
		
		super.onStop();
	}
	
	
	/**
	 * clear colors from tabs and color this which is selected
	 */
	private void rePaintTabs(boolean flag) {
		// With flag false every tab stays unhighlighted, which the new-post screens use; with flag
		// true the selected tab also gets a white background and its active icon.
		for (int k = 0; k < tabs_array.length; k++) {
			
			// paint tab and image
			tabs_array[k].setBackgroundResource(R.color.devider_color);
		    // Clearing the drawable first drops the previous icon before the resource is applied.
		    images_array[k].setBackgroundDrawable(null);
		    images_array[k].setBackgroundResource(images[k]);	
		}

		if (flag) {
			// The layout is found by the selected Tab's id, which createTabs set equal to the
			// layout's view id.
			LinearLayout v = (LinearLayout) mTabsPanel.findViewById(Screen.getSelectTab().getId());
		    int sel = source.getSelectedTabNumber();
		    
		    images_array[sel].setBackgroundDrawable(null);
		    images_array[sel].setBackgroundResource(images_active[sel]);
		    
		    v.setBackgroundResource(R.color.white);
		}
	}

	public void log(String s) {
		if (Screen.isDebug) {
			Log.d("MainActivity", s);
		}
	}

	@Override
	public void onLowMemory() {
		source.lowMemory();
		super.onLowMemory();
	}
	
	/**
	 * Shows the upload overlay and blocks tab and photo clicks until postCreatedSuccess.
	 */
	public void startUpload() {
		isUploading = true;
		mProgressUploading.setVisibility(View.VISIBLE);
	}
	
	
	public void postCreatedSuccess() {
		isUploading = false;
		mProgressUploading.setVisibility(View.GONE);

	    // The container holds the NewPostFragment at this point, so onClick replaces it with a
	    // TabFragment for the tab that is already selected.
	    onClick(tabs_array[source.getSelectedTabNumber()]);
	}
	
    /**
     * Billing gets the result first; then gallery and camera codes open a NewPostFragment,
     * REQUEST_SHARE reports a share to the server, and PENDING_SMS returns the SMS outcome to the
     * current page.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (Screen.isDebug){
            Log.d("logs", "onActivityResult" + "(" + requestCode + "," + resultCode + ";");
        }
        if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
		// Gallery path: the content Uri is turned into a file path and an orientation in degrees
		// for the editor.
		if (requestCode == NewPostFragment.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
			Uri img = data.getData();
			String currentPhotoPath = PictureUtils.getImagePath(this, img);

			mNewPostFragment = new NewPostFragment();
			Bundle b = new Bundle();
			b.putBoolean("NewPostCameraFragment.isPhoto", true);
			b.putString("NewPostCameraFragment.filename", currentPhotoPath);
			b.putInt(NewPostFragment.PHOTO_DEGREES, PictureUtils.getOrientation(getApplicationContext(), img));
			mNewPostFragment.setArguments(b);
			// Callbacks let the editor start the upload overlay, drop the draft, return to the
			// tabs, open a purchase page or finish an upload.
			mNewPostFragment.setChangeTabListener(new NewPostFragment.onDeleteNewPost() {
				public void startUploading() {
					startUpload();
				}

				public void deleteNewPost() {
					mNewPostFragment = null;
				}


				@Override
				public void goToFeed() {
					mNewPostFragment = null;
				    onClick(tabs_array[source.getSelectedTabNumber()]);
				}

                @Override
                public void buyBalls(String url, String title) {
                    buyBallsActivity(url);
                    setTitle(title);
                }

                @Override
				public void successUploaded() {
					postCreatedSuccess();
				}
			});
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			
			transaction.replace(R.id.container, mNewPostFragment);
			transaction.commitAllowingStateLoss();
			
			mToolbar.setVisibility(View.VISIBLE);
			mToolbar.setTranslationY(0);
			setTitle("НОВЫЙ ПОСТ");
			mBackAction.setVisibility(View.INVISIBLE);
			setShareButton(false);
			
			rePaintTabs(false);
		}
		
		// Camera path: the file name and photo flag come from the extras NewPostCameraActivity
		// set; no orientation is passed.
		if (requestCode == REQUEST_NEW_POST_CAMERA && resultCode == RESULT_OK) {
			mNewPostFragment = new NewPostFragment();
			Bundle b = new Bundle();
			isPhoto = data.getBooleanExtra("NewPostCameraFragment.isPhoto", false);
			mFilename = data.getStringExtra("NewPostCameraFragment.filename");
			b.putBoolean("NewPostCameraFragment.isPhoto", isPhoto);
			b.putString("NewPostCameraFragment.filename", mFilename);
			mNewPostFragment.setArguments(b);
			mNewPostFragment.setChangeTabListener(new NewPostFragment.onDeleteNewPost() {
				public void startUploading() {
					startUpload();
				}

				public void deleteNewPost() {
					mNewPostFragment = null;
				}


				@Override
				public void goToFeed() {
					mNewPostFragment = null;
				    onClick(tabs_array[source.getSelectedTabNumber()]);
				}

				@Override
				public void successUploaded() {
					postCreatedSuccess();
				}

                @Override
                public void buyBalls(String url, String title) {
                    buyBallsActivity(url);
                    setTitle(title);
                }

            });
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			
			transaction.replace(R.id.container, mNewPostFragment);
			transaction.commitAllowingStateLoss();
			
			mToolbar.setVisibility(View.VISIBLE);
			mToolbar.setTranslationY(0);
			setTitle("НОВЫЙ ПОСТ");
			mBackAction.setVisibility(View.INVISIBLE);
			setShareButton(false);
			
			rePaintTabs(false);
		}

		// Posts the share to the server whatever the result code was.
		if(requestCode == SharePerform.REQUEST_SHARE) {
			
			try {
				ServerUtulities.async_post_share();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
        else if(requestCode == ViewerFunction.PENDING_SMS){
            // The current page's viewer receives the command, flagged as succeeded only when the
            // result is RESULT_OK; with no command nothing is sent.
            String command = data.getStringExtra(ViewerFunction.EXTRA_SMS_COMMAND);

            // Expects a TabFragment in the container; any other fragment makes the cast throw.
            TabFragment currentFrag = (TabFragment) getSupportFragmentManager().findFragmentById(R.id.container);

            boolean isOk = (command != null && resultCode == RESULT_OK);

            if (command != null) {
                currentFrag.getViewer().performJS(Uri.parse(command),"", isOk);
            }
        }
        else {

			super.onActivityResult(requestCode, resultCode, data);

        }

    }



    /**
     * Открытие экрана с покупками баллов
     * @param url - адрес страницы
     */
    private void buyBallsActivity(String url) {
        // Back stack entry lets btnBackClick pop back to the previous page; the back button is
        // shown and enabled for that.
        Log.d("MainActivity", "Покупаем баллы");
        mBackAction.setVisibility(View.VISIBLE);
        mBackAction.setEnabled(true);
        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        fTransaction.replace(R.id.container, BuyFragment.newInstance(url));
        fTransaction.addToBackStack(null);
        fTransaction.commit();
    }

    @Override
    protected void onRestart() {
        if (source != null) {
            // Reloads the configuration whenever the activity comes back from being stopped.
            source.getConfig();
        }
        super.onRestart();
    }

    /**
	 * click on tab
	 */
	public void onClick(View v) {
		// From splash, new-post or purchase screens it replaces the container with a TabFragment
		// for the tapped tab; on a TabFragment it returns early when the tapped tab is already
		// selected, otherwise it removes the old fragment and adds a fresh one. Exceptions are
		// printed, leaving the screen as it was.
		if (!isUploading) {
			mToolbar.setTranslationY(0);
			try {
				fTrans = getSupportFragmentManager().beginTransaction();
				
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
				
				if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof SplashFragment) {
				    source.setSelectTab(v.getId());
				    fr = TabFragment.newInstance(Screen.getSelectTab().getId());
				    fTrans.replace(R.id.container, fr);
				} else if (fragment instanceof NewPostFragment || fragment instanceof BuyFragment){
				    source.setSelectTab(v.getId());
				    fr = TabFragment.newInstance(Screen.getSelectTab().getId());
				    fTrans.replace(R.id.container, fr);
				} else {
					if (v.getId() == Screen.getSelectTab().getId()) {
					    // Do nothing
					    return;
					} else {
					    fr = (TabFragment) getSupportFragmentManager().findFragmentById(R.id.container);
					    source.setSelectTab(v.getId()); // new tab
					    
					    fTrans.remove(fr);
					    fr = new TabFragment();
					    // The new TabFragment gets no arguments; the tab to show is the one just
					    // selected in source.
					    fTrans.add(R.id.container, fr);
					}
				}
				// Computed after the selection changes, so setBackButton sees the menu of the new
				// tab.
				isOneMenuItem = Screen.getSelectTab().getMenu().getSize() == 1;
				
	            fTrans.commitAllowingStateLoss();
				rePaintTabs(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Not calling super means fragment state never goes into the bundle, so networkOn finds an
	 * empty container after recreation.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		// state is intentionally not saved
	}
	
	/**
	 * Finds the tab layout by the Tab id and runs the same path as a tap.
	 */
	public void changeTab(Tab tab) {
		onClick(mTabsPanel.findViewById(tab.getId()));
	}
	
	/**
	 * Reloads the current TabFragment in place; another fragment type in the container makes the
	 * cast throw.
	 */
	public void reload() {
	    fTrans = getSupportFragmentManager().beginTransaction();
	    TabFragment currentFrag = (TabFragment) getSupportFragmentManager().findFragmentById(R.id.container);
	    
	    mToolbar.setTranslationY(0);
	    currentFrag.reload();
	   
	    rePaintTabs(true);
	}
	
	@Override
	public void setBackButton(boolean flag) {
	    fTrans = getSupportFragmentManager().beginTransaction();
	    TabFragment currentFrag = (TabFragment) getSupportFragmentManager().findFragmentById(R.id.container);
	    if (currentFrag != null) {
	        currentFrag.setSlidingTabVisible(flag || isOneMenuItem ? false : true);
	    }
	    mToolbar.setVisibility(flag || isOneMenuItem ? View.VISIBLE : View.GONE);
	    if (Screen.isDebug) {
	    	Log.d("actionbar", "set back btn: " + flag);
	    }
    	mBackAction.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    	
    	mBackAction.setEnabled(flag);
    	
	}

	@Override
	public void setShareButton(boolean flag) {
    	mShareAction.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    	
    	mShareAction.setEnabled(flag);
	}
	
	@Override
	public void setProgerss(boolean flag) {
		if (Screen.isDebug) {
			Log.d("actionbar", "set progress: " + flag);
		}
	}

	
	/**
	 * On a purchase page it pops the back stack and hides the given button, so v must not be null
	 * there. Otherwise the selected tab's WebView goes back in its history, or when it has none
	 * the menu item drops its last URL and the tab reloads.
	 */
	public void btnBackClick(View v) {
		Fragment fr = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fr instanceof BuyFragment)
        {
            getSupportFragmentManager().popBackStack();
            v.setVisibility(View.GONE);
            v.setEnabled(false);
        }else
        {
            Tab t = Screen.getSelectTab();
            WebView viewer = t.getView(this, t.getSelectedItem());

            if (viewer.canGoBack()) {
                viewer.goBack();
            } else {
                Menu m = t.getMenu();

                MenuItem mi = m.getItems().get(t.getSelectedItem());
                mi.popUrl();

                reload();
            }
        }

	}
	
	/**
	 * Shares the current page URL; nothing happens when the container has no fragment or the URL
	 * is null.
	 */
	public void btnShareClick(View v) {
		TabFragment fr = (TabFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		
		String url = null;
		
		if (fr != null)
			url = fr.getUrl();
		
		if (url != null) {
			SharePerform sp = new SharePerform(this, url);
			sp.perform();
		}
	}

	@Override
	public void onBackPressed() {
		Fragment fr = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fr instanceof TabFragment) {
			
	    	if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
	    		if (fr != null)
	    			((TabFragment) fr).outOfFullScreen();
	    	} else {
	    		if (((TabFragment) fr).backPressed() && mBackAction.isEnabled()) {
	    			btnBackClick(null);
	    		} else {
	    			backToQuit();
	    		}
	    	}
		} else if (fr instanceof BuyFragment) {
            btnBackClick(mBackAction);
        }
	}

	/**
	 * Quits only on a second press within 2000 ms: a press at 10000 then one at 11500 gives 12000
	 * > 11500 and quits, while one at 12500 only shows the toast again. The first press ever
	 * always toasts because back_pressed starts at 0.
	 */
	private void backToQuit() {
		if (back_pressed + 2000 > System.currentTimeMillis()) {
			super.onBackPressed();
		} else {
			Toast.makeText(getBaseContext(), "Нажмите кнопку назад повторно для выхода!", Toast.LENGTH_SHORT).show();
		}
		back_pressed = System.currentTimeMillis();
	}

	@Override
	public void setTitle(String string) {
		mTitle.setText(string);
	}

	@Override
	public void onScroll(int left, int top) {
		if (!contentHeight) return;
		
		if (mToolbar.getVisibility() == View.VISIBLE) {
			if (top < oldT) {
				int newY = (int) (mToolbar.getTranslationY() + oldT - top);

				mToolbar.setTranslationY(newY > 0 ? 0 : newY);
				if (mToolbar.getTranslationY() > 0) {
					mToolbar.setTranslationY(0);
				}
			} else if (top > oldT) {
				if (Screen.isDebug) {
					Log.d("MainActivity", "Scrolling: " + top);
				}
				int newY = (int) (mToolbar.getTranslationY() + oldT - top);

				mToolbar.setTranslationY(newY < -150 ? -150 : newY);
				if (mToolbar.getTranslationY() < -150) {
					mToolbar.setTranslationY(-110);
				}
			}
			oldT = top;
		} else {
			// When the toolbar is hidden, the scroll goes to the TabFragment shown, kept by
			// networkOn and onClick. It stays null while the splash page is shown.
			if (fr != null) {
				fr.onScroll(top);
			}
		}
	}

	@Override
	public void setOldrT(int top, int height) {
		oldT = top;
		contentHeight = height > mToolbar.getHeight();
	}

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.d(TAG, "onBillingError");
        BaseFragment currentFrag = (BaseFragment) this.getSupportFragmentManager().findFragmentById(R.id.container);
        currentFrag.onProductPurchased(null, null);
    }

    @Override
    public void onBillingInitialized() {
        Log.d(TAG, "onBillingInitialized");
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.d(TAG, "Продукт " + details.productId + " уже был куплен");
        if (mBillingProcessor.consumePurchase(productId)) {
            BaseFragment currentFrag = (BaseFragment) this.getSupportFragmentManager().findFragmentById(R.id.container);
            currentFrag.onProductPurchased(productId, details);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d(TAG, "onPurchaseHistoryRestored");
    }


    @Override
    public void buyPoints(String productId) {
        mBillingProcessor.purchase(this, productId);
    }
}
