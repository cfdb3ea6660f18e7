/*
 * A ViewPager whose swiping can be switched off at runtime through isScrollEnabled. Both touch
 * hooks consult the flag.
 */
package fm.finch.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ObservableViewPager extends ViewPager { 
    private boolean isScrollEnabled = true;
       
    public boolean isScrollEnabled() {
		return isScrollEnabled;
	}

	public void setScrollEnabled(boolean isScrollEnabled) {
		this.isScrollEnabled = isScrollEnabled;
	}
    
    public ObservableViewPager(Context context) {
         super(context);
    }
    public ObservableViewPager(Context context, AttributeSet attrs) {
         super(context, attrs);

    }
    
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
         // While disabled, the pager neither consumes touches here nor intercepts them below, so
         // swipes never move the pages and touches stay with its children.
         return this.isScrollEnabled ? super.onTouchEvent(event) : false;
    }
    
   @Override 
   public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.isScrollEnabled ? super.onInterceptTouchEvent(event) : false;
   }
}
