package fm.finch.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import fm.finch.agentapp.R;
import fm.finch.model.Screen;
import fm.finch.model.Tab;
import fm.finch.utils.ServerUtulities;
import fm.finch.widgets.ObservableWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SplashFragment extends Fragment {

    private Screen mSource;
    ProgressBar mPB;
    ContentFragment.onChangeTab changeTabListener;

    public static SplashFragment newInstance() {
        SplashFragment fragment = new SplashFragment();
        return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mSource = Screen.getInstance(getActivity());
        setRetainInstance(true);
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

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_splash, null);
        final ObservableWebView webView = (ObservableWebView) rootView.findViewById(R.id.splashWebView);
        mPB = (ProgressBar)rootView.findViewById(R.id.splashProgressBar);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(mSource.getHeaderColor());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                mPB.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // The whole URL is decoded before parsing, so an encoded %26 inside a value
                    // becomes a real & and splits the query there. On a decoding error the URL is
                    // used as given.
                    url = URLDecoder.decode(url,"utf-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                Uri uri = Uri.parse(url);

                if (Screen.isDebug){
                    Log.d("splash", "Override splash url: "+url);
                }

                // A _target naming a known tab wins over every other rule; an unknown name falls
                // through to the checks below.
                if (uri.isHierarchical() && uri.getQueryParameter("_target") != null ){
                    if (Screen.isDebug){
                        Log.d("splash", "Uri not null");
                    }
                    Tab onTab = mSource.findTabByName(uri.getQueryParameter("_target"));
                    if (onTab != null) {
                        changeTabListener.changeTab(onTab);
                        return true;
                    }
                }

                // Anything that is not an app: link, such as an http link, sends the user to the
                // first tab. Returning true in every case means the WebView itself never leaves
                // the splash page.
                if (uri.getScheme().equals("app")) {
                    executeJS(uri);
                } else {
                    changeTabListener.changeTab(mSource.getFirstTab());
                }
                return true;
            }

            private void executeJS(Uri uri) {
                if (uri.getHost().equals("giveMeSession")) {
                   giveMeSession(uri);
                }
                if (uri.getHost().equals("ready")){
                    // Replies to the ready command with empty data and success true, then hides
                    // the progress bar in case onPageFinished has not run yet.
                    webView.performJS(uri,"",true);
                    mPB.setVisibility(View.GONE);
                }
            }

            private void giveMeSession(Uri uri) {
                // The success flag is true only when ServerUtulities.RegDid is non-null; its value
                // is sent as the data.
                webView.performJS(uri, ServerUtulities.RegDid, (ServerUtulities.RegDid != null));
            }
        });
        webView.loadUrl(mSource.getSplashUrl());
        return rootView;
    }
}
