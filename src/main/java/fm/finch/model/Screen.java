/*
 * Loads the app's configuration once per process. The constructor parses the bundled config.json,
 * then applies the result Config returns, if any, through the same init. init turns the JSON into
 * Tab objects with their Menu items, View flags, the domain, splash URL, header colour and page
 * timeout. It swaps them in only after every required key has parsed. The selected tab and
 * localStorage are static, so they are reached without an instance but exist only after
 * getInstance first ran.
 */
package fm.finch.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the app's config: the domain, the tabs with their menus and the views. It
 * starts from the config bundled in assets, and asks Config for the remote one.
 */
public class Screen {

	public static boolean isDebug = false;
	/**
	 * Set by the constructor, so it stays null until getInstance has run once.
	 */
	public static LocalStorage localStorage;

	private static Screen instance = null;
	private static Tab mSelectTab;

	private Context mContext;
	private String mConfigVersion;
	private String mDomain;
	private String mSplashUrl;
	private int mHeaderColor;
	private int mPageTimeout;
	private ArrayList<Tab> mTabs = new ArrayList<Tab>();
	private ArrayList<View> mViews = new ArrayList<View>();

	/** Key-value storage of the pages, kept across restarts */
	public static class LocalStorage {
		private SharedPreferences mPrefs;

		LocalStorage(Context context) {
			mPrefs = context.getSharedPreferences("local_storage", Context.MODE_PRIVATE);
		}

		public String get(String key) {
			return mPrefs.getString(key, null);
		}

		public void put(String key, String value) {
			mPrefs.edit().putString(key, value).apply();
		}
	}

	public static Screen getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the singleton doesn't hold on to the activity
			// that first called it.
			instance = new Screen(context.getApplicationContext());
		}
		return instance;
	}

	private Screen(Context context) {
		mContext = context;
		localStorage = new LocalStorage(context);
		try {
			InputStream in = context.getAssets().open("config.json");
			// The \A delimiter makes the scanner's one token the whole stream, so the file is read
			// as a single string.
			init(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject remote = Config.getInstance(context, this).getResult(context);
		if (remote != null) {
			init(remote);
		}
	}

	/**
	 * Everything is built into locals and copied to the fields at the end, so a JSONException from
	 * a missing key leaves the previous config untouched.
	 */
	public void init(JSONObject config) {
		try {
			ArrayList<Tab> tabs = new ArrayList<Tab>();
			ArrayList<View> views = new ArrayList<View>();
			String domain = config.getString("domain");
			if (domain.endsWith("/")) {
				domain = domain.substring(0, domain.length() - 1);
			}
			JSONArray jsonTabs = config.getJSONArray("tabs");
			for (int i = 0; i < jsonTabs.length(); i++) {
				JSONObject jsonTab = jsonTabs.getJSONObject(i);
				Menu menu = new Menu();
				JSONArray jsonMenu = jsonTab.getJSONArray("menu");
				for (int k = 0; k < jsonMenu.length(); k++) {
					MenuItem item = new MenuItem(mContext);
					item.setUrl(jsonMenu.getJSONObject(k).getString("url"));
					item.setTitle(jsonMenu.getJSONObject(k).getString("title"));
					menu.getItems().add(item);
				}
				// The tab id is its index in the config array, and its domain is only the host
				// part of the domain URL.
				tabs.add(new Tab(i, jsonTab.getString("name"), jsonTab.getString("title"),
						Uri.parse(domain).getHost(), menu));
			}
			JSONArray jsonViews = config.optJSONArray("views");
			for (int i = 0; jsonViews != null && i < jsonViews.length(); i++) {
				JSONObject jsonView = jsonViews.getJSONObject(i);
				View view = new View();
				view.setName(jsonView.getString("name"));
				view.setRefreshable(jsonView.optBoolean("refreshable"));
				view.setComent(jsonView.optBoolean("comment"));
				view.setShare(jsonView.optBoolean("share"));
				views.add(view);
			}
			String splash = config.optString("splash", null);
			// Splash URLs starting with http stay as they are; anything else is taken as a path on
			// the domain.
			if (splash != null && !splash.startsWith("http")) {
				splash = domain + splash;
			}
			mConfigVersion = config.getString("configVersion");
			mHeaderColor = Color.parseColor(config.getString("headerColor"));
			mPageTimeout = config.getInt("pageTimeout");
			mDomain = domain;
			mSplashUrl = splash;
			mTabs = tabs;
			mViews = views;
			// Every successful init resets the selection to the first tab.
			mSelectTab = tabs.get(0);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("config", "Ошибка разбора конфига");
		}
	}

	/** Fetches the remote config again; Config restarts MainActivity when its version changed */
	public void getConfig() {
		Config.getInstance(mContext, this).reExecute(mContext);
	}

	public String getConfigVersion() {
		return mConfigVersion;
	}

	public String getDomain() {
		return mDomain;
	}

	public int getHeaderColor() {
		return mHeaderColor;
	}

	public int getPageTimeout() {
		return mPageTimeout;
	}

	public String getSplashUrl() {
		return mSplashUrl;
	}

	public ArrayList<Tab> getTabs() {
		return mTabs;
	}

	public Tab getFirstTab() {
		return mTabs.get(0);
	}

	public Tab findTabByName(String name) {
		for (Tab tab : mTabs) {
			if (tab.getName().equals(name)) {
				return tab;
			}
		}
		return null;
	}

	public Tab getTabById(int id) {
		for (Tab tab : mTabs) {
			if (tab.getId() == id) {
				return tab;
			}
		}
		return null;
	}

	public View findViewByName(String name) {
		for (View view : mViews) {
			if (view.getName().equals(name)) {
				return view;
			}
		}
		return null;
	}

	public static Tab getSelectTab() {
		return mSelectTab;
	}

	public void setSelectTab(int id) {
		mSelectTab = getTabById(id);
	}

	public int getSelectedTabNumber() {
		// -1 when the selection is null or not among the current tabs, as after setSelectTab with
		// an unknown id.
		return mTabs.indexOf(mSelectTab);
	}

	/** Drops the pages of the tabs not shown; they load again when opened */
	public void lowMemory() {
		for (Tab tab : mTabs) {
			if (tab != mSelectTab) {
				tab.removeStack();
			}
		}
	}
}
