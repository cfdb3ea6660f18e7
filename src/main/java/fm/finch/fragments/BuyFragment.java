package fm.finch.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fm.finch.agentapp.R;
import fm.finch.thtclub.MainActivity;
import fm.finch.utils.ViewerFunction;
import fm.finch.widgets.ObservableWebView;

public class BuyFragment extends BaseFragment {
    private static final String LOG = "BuyFragment";
    private final static String BUNDLE_URL = "url/bundle";
    /**
     * Hides the inherited field of the same name; onAttach sets both, and buyPoints reads this
     * one.
     */
    public ContentFragment.onChangeTab changeTabListener;
    private String mUrl;

    public BuyFragment() {
    }

    public static BuyFragment newInstance(String url) {
    	BuyFragment fragment = new BuyFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mUrl = getArguments().getString(BUNDLE_URL);
        // Keeps this instance, with mUrl and mBuyPointsUri, across configuration changes, so a
        // purchase started before a rotation can still be answered.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_splash, container, false);
        mViewver = (ObservableWebView) v.findViewById(R.id.splashWebView);
        final ViewerFunction viewerFunction = new ViewerFunction(getActivity(), mViewver);
        // The splash layout is reused here, so its progress bar is hidden.
        v.findViewById(R.id.splashProgressBar).setVisibility(View.GONE);
        mViewver.loadUrl(mUrl);
        mViewver.getSettings().setJavaScriptEnabled(true);
        mViewver.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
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
                return true;
            }
        });
        mViewver.getSettings().setDomStorageEnabled(true);

        mViewver.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(LOG, url);
                Uri uri = Uri.parse(url);
                if (url.contains("app://")) {
                    if (uri.getHost().equals("buyPoints")) {
                    	buyPoints(uri);
                    } else {
                        viewerFunction.executeJS(uri);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);
                try{
                    // getQueryParameter returns null when _title is absent; the resulting
                    // NullPointerException is caught and ignored, leaving the title unchanged. An
                    // empty value also leaves it unchanged.
                    String uriTitle = uri.getQueryParameter("_title");
                    if (!uriTitle.equals("")){
                        ((MainActivity) getActivity()).setTitle(uriTitle);
                    }
                } catch (NullPointerException e) {
                }
                super.onPageStarted(view, url, favicon);
            }
        });
        return v;
    }

    private void buyPoints(Uri command) {
        String purchaseId = command.getQueryParameter("featureId");
        // mBuyPointsUri is set only when a purchase was actually requested from the listener.
        if (changeTabListener != null) {
        	changeTabListener.buyPoints(purchaseId);
            mBuyPointsUri = command;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            changeTabListener = (ContentFragment.onChangeTab) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener");
        }
    }
}
