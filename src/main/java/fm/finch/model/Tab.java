package fm.finch.model;

import android.content.Context;

import fm.finch.widgets.ObservableWebView;

import java.util.ArrayList;

/**
 * A bottom tab: its menu items, and for each item the WebViews of the pages opened on its stack.
 * The root page of an item lives in MenuItem.mRoot, each link of the item's stack has a WebView of
 * its own here, so that going back shows the previous page as it was.
 */
public class Tab {
	private int mId;
	private String mName;
	private String mTitle;
	private String mDomain;
	private Menu mMenu;
	private int mSelectedItem = 0;
	private String mSecondUrl;
	private int mSecondItem;
	private ArrayList<ArrayList<ObservableWebView>> mPages = new ArrayList<ArrayList<ObservableWebView>>();

	public Tab(int id, String name, String title, String domain, Menu menu) {
		mId = id;
		mName = name;
		mTitle = title;
		mDomain = domain;
		mMenu = menu;
		for (int i = 0; i < menu.getSize(); i++) {
			mPages.add(new ArrayList<ObservableWebView>());
		}
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getCurrentTitle() {
		return mMenu.getItems().get(mSelectedItem).getTitle();
	}

	public String getDomain() {
		return mDomain;
	}

	public Menu getMenu() {
		return mMenu;
	}

	public int getSelectedItem() {
		return mSelectedItem;
	}

	public void setSelectedItem(int selectedItem) {
		mSelectedItem = selectedItem;
	}

	public String getUrl(int i) {
		return mMenu.getItems().get(i).getUrl();
	}

	/** The page goToUrl asked item i to show instead of its root, until removeStack */
	public String getSecondUrl(int i) {
		return i == mSecondItem ? mSecondUrl : null;
	}

	/** The page to show in item i instead of its root */
	public void addUrl(String url, int i) {
		mSecondUrl = url;
		mSecondItem = i;
		mSelectedItem = i;
	}

	/** Opens a link on item i's stack, in a WebView of its own */
	public void add(String url, Context context, int i) {
		pages(i).add(new ObservableWebView(context));
		mMenu.getItems().get(i).addUrl(url);
	}

	/** The WebView of the top of item i's stack */
	public ObservableWebView getView(Context context, int i) {
		MenuItem item = mMenu.getItems().get(i);
		ArrayList<ObservableWebView> pages = pages(i);
		if (!pages.isEmpty()) {
			return pages.get(pages.size() - 1);
		}
		if (item.mRoot == null) {
			item.mRoot = new ObservableWebView(context);
		}
		return item.mRoot;
	}

	public void removeStack() {
		mSecondUrl = null;
		for (int i = 0; i < mMenu.getSize(); i++) {
			mMenu.getItems().get(i).removeLinks();
			mPages.get(i).clear();
		}
	}

	public void removeItemByUrl(String url) {
		for (int i = 0; i < mMenu.getSize(); i++) {
			MenuItem item = mMenu.getItems().get(i);
			if (item.getSizeOfLinks() > 0 && item.getLastUrl().equals(url)) {
				item.popUrl();
				pages(i);
			}
		}
	}

	/** Item i's WebViews, cut to the links left after MenuItem.popUrl */
	private ArrayList<ObservableWebView> pages(int i) {
		ArrayList<ObservableWebView> pages = mPages.get(i);
		int links = mMenu.getItems().get(i).getSizeOfLinks();
		while (pages.size() > links) {
			pages.remove(pages.size() - 1);
		}
		return pages;
	}
}
