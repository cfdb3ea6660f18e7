/*
 * Plain holder for a view's name and three flags (refreshable, comment, share). All three flags
 * start false until their setters are called, and the name starts null.
 */
package fm.finch.model;

public class View {
	private String mName;
	private boolean mRefreshable = false;
	private boolean mComent = false;
	private boolean mShare = false;
	
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public boolean isRefreshable() {
		return mRefreshable;
	}
	public void setRefreshable(boolean refreshable) {
		this.mRefreshable = refreshable;
	}
	public boolean isComent() {
		return mComent;
	}
	public void setComent(boolean coment) {
		this.mComent = coment;
	}
	public boolean isShare() {
		return mShare;
	}
	public void setShare(boolean share) {
		this.mShare = share;
	}
	
}
