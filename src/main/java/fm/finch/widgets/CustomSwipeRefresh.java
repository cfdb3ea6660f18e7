/*
 * A SwipeRefreshLayout whose sizes are given in dp. setProgressViewEndTarget converts its end
 * value, and setProgressBarHeightInDp writes the converted height into private fields of the base
 * class by reflection.
 */
package fm.finch.widgets;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.TypedValue;

import java.lang.reflect.Field;

public class CustomSwipeRefresh extends SwipeRefreshLayout {
	/**
	 * A plain flag for callers; this class only stores it and never reads it.
	 */
	private boolean isOn = false;
	public boolean isOn() {
		return isOn;
	}

	public void setOn(boolean isOn) {
		this.isOn = isOn;
	}

	public CustomSwipeRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setProgressViewEndTarget(boolean scale, int end) {
		// end is treated as dp and converted to pixels, e.g. 64 at density 2.0 gives 128.
		int mProgressBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, end, getResources().getDisplayMetrics());
		super.setProgressViewEndTarget(scale, mProgressBarHeight);
	}

	public void setProgressBarHeightInDp(int dp) {
		int mProgressBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

		try {
			// Reflection depends on the support library's private field names; if a lookup fails,
			// the error is only printed and that setting is skipped.
			Field field = SwipeRefreshLayout.class.getDeclaredField("mProgressBarHeight");
			field.setAccessible(true);
			field.setInt(this, mProgressBarHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Field field = SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
			field.setAccessible(true);
			// The pull distance that triggers a refresh is set equal to the bar height.
			field.setFloat(this, (float) mProgressBarHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
