/*
 * Builds one equal-width TextView title per page of the attached ViewPager's adapter inside a
 * single horizontal LinearLayout. It keeps their colours and scroll position in step with the
 * pager. setViewPager installs an internal listener on the pager, which recolours the titles and
 * scrolls to the chosen one. That listener then passes every event on to the listener given
 * through setOnPageChangeListener.
 */
package fm.finch.widgets;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of the pager's page titles; the selected one is marked with the indicator colour, and a
 * tap on a title selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final LinearLayout mTabStrip;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
	/**
	 * Colours cycle by title index, so with two colours the title at index 3 uses the second; the
	 * default is white.
	 */
	private int[] mIndicatorColors = { Color.WHITE };

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTabStrip = new LinearLayout(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Can be called before setViewPager: with no titles yet, markSelected's loop doesn't run and
	 * the null pager isn't read.
	 */
	public void setSelectedIndicatorColors(int... colors) {
		mIndicatorColors = colors;
		markSelected();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPagerPageChangeListener = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		// Old titles go first, so calling this again, or with null, leaves no stale entries.
		mTabStrip.removeAllViews();
		mViewPager = viewPager;
		if (viewPager != null) {
			// This takes the pager's single listener slot, so outside code must listen through
			// setOnPageChangeListener.
			viewPager.setOnPageChangeListener(new InternalViewPagerListener());
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		final PagerAdapter adapter = mViewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tabTitle = new TextView(getContext());
			tabTitle.setText(adapter.getPageTitle(i));
			tabTitle.setTextColor(Color.WHITE);
			tabTitle.setGravity(Gravity.CENTER);
			tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			// Padding is in raw pixels, not dp.
			tabTitle.setPadding(24, 0, 24, 0);
			final int position = i;
			tabTitle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 shares the strip's width equally; fillViewport stretches the
			// strip to at least the view's width.
			mTabStrip.addView(tabTitle, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		markSelected();
	}

	private void markSelected() {
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			TextView tabTitle = (TextView) mTabStrip.getChildAt(i);
			boolean selected = i == mViewPager.getCurrentItem();
			// The selected title gets the indicator colour behind black text; the rest are
			// transparent with white text.
			tabTitle.setBackgroundColor(selected ? mIndicatorColors[i % mIndicatorColors.length] : Color.TRANSPARENT);
			tabTitle.setTextColor(selected ? Color.BLACK : Color.WHITE);
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			markSelected();
			View selectedTitle = mTabStrip.getChildAt(position);
			if (selectedTitle != null) {
				// Scrolls so the selected title's left edge sits at the visible start, as far as
				// the scroll range allows.
				smoothScrollTo(selectedTitle.getLeft(), 0);
			}
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}
	}
}
