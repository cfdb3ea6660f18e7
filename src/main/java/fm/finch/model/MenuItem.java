/*
 * Holds one menu entry's URL, title, button flags and a stack of visited links used for back
 * navigation inside the entry. addUrl pushes, popUrl drops the top, and isBackShow is true while
 * any link is stacked. getLastUrl reads the top link, or the root web view's URL when the stack is
 * empty; removeLinks clears both.
 */
package fm.finch.model;

import android.content.Context;

import fm.finch.widgets.ObservableWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Stack;

public class MenuItem {
	ObservableWebView mRoot;
	
	String url;
	String title;
	boolean isBackButtonEnable = false;
	boolean isShareButtonEnabled = false;
	
	private Stack<String> links = new Stack<String>();
	
	/**
	 * The context argument is not used.
	 */
	public MenuItem (Context context) {
	}
	
	public boolean isBackShow() {
		return links.size() > 0;
	}
	public void removeLinks(){
		links.clear();
		mRoot = null;
	}
	public boolean isBackButtonEnable() {
		return isBackButtonEnable;
	}
	public void setBackButtonEnable(boolean isBackButtonEnable) {
		this.isBackButtonEnable = isBackButtonEnable;
	}

    public boolean isShareButtonEnabled() {
        return isShareButtonEnabled;
    }

    public void setShareButtonEnabled(boolean isShareButtonEnabled) {
        this.isShareButtonEnabled = isShareButtonEnabled;
    }

    public void setUrl(String url) {
		try {
			// Percent-escapes are decoded as UTF-8, so "a%20b" becomes "a b"; on malformed input
			// the raw string is stored unchanged.
			url = URLDecoder.decode(url,"utf-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		this.url = url;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public int getSizeOfLinks () {
		return links.size();
	}
	
	public String getLastUrl() {
		// The stack's last element is its top, so this peeks without popping.
		return (links.size() > 0) ? links.get(getSizeOfLinks()-1) : mRoot.getUrl();
	}
	
	public void popUrl() {
		// Does nothing on an empty stack, so popping more often than pushing cannot throw.
		if (links.size() != 0) {
			links.pop();
		}
	}
	
	public void addUrl(String url) {
		links.add(url);
	}
}
