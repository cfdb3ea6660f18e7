package fm.finch.model;

import java.util.ArrayList;

/**
 * The pages of a tab, in the order of the tab's sliding titles.
 */
public class Menu {
	private ArrayList<MenuItem> mItems = new ArrayList<MenuItem>();

	public ArrayList<MenuItem> getItems() {
		return mItems;
	}

	public int getSize() {
		return mItems.size();
	}
}
