/*
 * Shows the menu items of the selected tab as swipeable pages, with a sliding tab strip above
 * them. The tab comes from Screen.getSelectTab() when the view is created, and each menu item gets
 * a ContentFragment keyed by its position. The page index is kept in the Tab, so onResume can
 * return to it. Scroll offsets reported through onScroll slide the tab strip up to 150 pixels out
 * of view, and purchase results, reload and back handling are passed to the current page.
 */
package fm.finch.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.anjlab.android.iab.v3.TransactionDetails;

import fm.finch.agentapp.R;
import fm.finch.model.MenuItem;
import fm.finch.model.Screen;
import fm.finch.model.Tab;
import fm.finch.widgets.ObservableViewPager;
import fm.finch.widgets.ObservableWebView;
import fm.finch.widgets.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class TabFragment extends BaseFragment{

    public static final String EXTRA_TAB_ID = "fm.finch.russreporter.tab_id";

    private MyFragmentPagerAdapter mPagerAdapter;
    private Screen mSource;
    private ArrayList<MenuItem> mMenuItems;
    private ObservableViewPager mViewPager;
    private Tab mTab;
    private SlidingTabLayout mSlidingTabLayout;



    /**
     * Registered on both the pager and the tab strip. It records the selected page in mTab, and
     * when the scroll state changes it moves a partly hidden strip back to 0 and resets oldT.
     */
    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            mTab.setSelectedItem(position);

            if (Screen.isDebug){
                Log.d("scrolling", "onPageSelected: "+position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (Screen.isDebug){
                Log.d("scrolling", "onPageScrollStateChanged: "+state);
            }

            if (mSlidingTabLayout.getTranslationY() != 0) {
                mSlidingTabLayout.setTranslationY(0);
                oldT = 0xffffff;
            }
        }
    };



    /*
     * newInstance factory for creating fragment with arguments
     */
    public static TabFragment newInstance(int tabId) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_TAB_ID, tabId);
        TabFragment fragment = new TabFragment();
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
        if (Screen.isDebug) Log.d("logs", "New tab fragment was created");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        View rootView = inflater.inflate(R.layout.fragment_tab, container, false);
        mSource = Screen.getInstance(getActivity());

        mTab = Screen.getSelectTab();

        // mTab and mMenuItems must be set here, because onViewCreated builds the pages from them.
        mMenuItems = mTab.getMenu().getItems();

        return rootView;
    }

    /**
     * Hiding the strip also calls setScrollEnabled(false) on the pager. Either view may still be
     * null before onViewCreated; a null view is skipped.
     */
    public void setSlidingTabVisible(boolean isVisible) {

        if (mSlidingTabLayout != null) {
            mSlidingTabLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (mViewPager != null) {
            mViewPager.setScrollEnabled(isVisible);
        }
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        final FragmentManager fragmentManager = getChildFragmentManager();
        mViewPager = (ObservableViewPager) view.findViewById(R.id.viewpager);
        mPagerAdapter = new MyFragmentPagerAdapter(fragmentManager);
        // Each menu item gets one page, in menu order, and the item titles become the page titles
        // in the strip.
        for (MenuItem item : mMenuItems) {
        	mPagerAdapter.addItem(item.getUrl(), item.getTitle());
        }
        mViewPager.setAdapter(mPagerAdapter);

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setBackgroundResource(R.color.accent_color);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.devider_color));
        mPagerAdapter.notifyDataSetChanged();



        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mTab.setSelectedItem(position);

                if (Screen.isDebug){
                    Log.d("scrolling", "onPageSelected: "+position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (Screen.isDebug){
                    Log.d("scrolling", "onPageScrollStateChanged: "+state);
                }
            }
        });



        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(mOnPageChangeListener);
	}


	@Override
	public void onResume() {
        // Returns to the page saved in mTab by onPageSelected or onDestroyView.
        mViewPager.setCurrentItem(mTab.getSelectedItem());
        super.onResume();
    }

	@Override
	public void onDestroyView() {
        if (Screen.isDebug) Log.d("logs","TabFragment is destryed");
        try{
            // A missing viewer shows up as a NullPointerException, which is ignored so teardown
            // continues.
            getViewer().stopLoading();
        } catch (NullPointerException e){}
        getFragment().setVisibleForUser(false);
        // Stores the current page so that a new view for this tab reopens on it; the value is 0 if
        // the pager was never created.
        mTab.setSelectedItem(mViewPager != null ? mViewPager.getCurrentItem() : 0);
    	super.onDestroyView();
	}


    /**
     * Перезагрузить текущий фрагмент
     */
    public void reload() {
        mPagerAdapter.reload(mViewPager.getCurrentItem());
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // getItem returns the stored fragment for the current page. Only a BaseFragment can take
        // the result, so any other type is skipped through the caught ClassCastException.
        Fragment fragment = mPagerAdapter.getItem(mViewPager.getCurrentItem());
        try {
            BaseFragment fr = (BaseFragment) fragment;
            fr.onProductPurchased(productId, details);
        } catch (ClassCastException e) {
        }
    }

    class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Page fragments by position. instantiateItem swaps in restored ones, so getItem,
         * getViewer and reload act on the fragments actually shown.
         */
        private List<ContentFragment> fragments = new ArrayList<ContentFragment>();
        private List<String> titles = new ArrayList<String>();
        private FragmentManager mFM;
        /**
         * Next position handed to ContentFragment.newInstance: the first item added gets 0, and
         * the third gets 2.
         */
        private int count = 0;

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addItem(String url, String title) {
            ContentFragment myFragment = ContentFragment.newInstance(count);
            count++;
            fragments.add(myFragment);
            titles.add(title);
        }

        public void reload(int item) {
            Fragment fragment = getItem(item);

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // Detaching and re-attaching in one transaction destroys and rebuilds the page's view.
            // commitAllowingStateLoss lets this run even after the state was saved.
            ft.detach(fragment).attach(fragment).commitAllowingStateLoss();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /** After a restore the pager shows the fragments it saved: keep those */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ContentFragment fragment = (ContentFragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Every page is a ContentFragment, since the list holds only that type, so the cast cannot
         * fail.
         */
        public ObservableWebView getViewer(int currentItem) {
            ContentFragment fragment = (ContentFragment) getItem(currentItem);
            return fragment.getViewer();
        }

        public void outOfFullScreen() {
            ContentFragment fragment = (ContentFragment) getItem(mViewPager.getCurrentItem());
            if (fragment != null) {
                fragment.outOfFullScreen();
            }
        }
    }

    public ObservableWebView getViewer() {
        return mPagerAdapter.getViewer(mViewPager.getCurrentItem());
    }

    public ContentFragment getFragment() {
        return (ContentFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());
    }

    public void outOfFullScreen() {
        if (mPagerAdapter != null) {
            mPagerAdapter.outOfFullScreen();
        }
    }

    /**
     * Last scroll position seen by onScroll; it is updated only while the strip is visible.
     */
    private int oldT = 0;
    /**
     * Moves the strip by the change in scroll position t since the last call, keeping its
     * translation between -150 and 0. Example: with the strip at 0, oldT 100 and t 140, newY is
     * -40. Then t 300 gives -40 + 140 - 300 = -200, clamped to -150. Then t 280 gives -150 + 20 =
     * -130.
     */
    public void onScroll(int t) {

        if (mSlidingTabLayout != null && mSlidingTabLayout.getVisibility() == View.VISIBLE) {
            if (t < oldT) {
                //down
                int newY = (int) (mSlidingTabLayout.getTranslationY() + oldT - t);
                if (Screen.isDebug) Log.d("scrolling", "newY: " + newY);
                mSlidingTabLayout.setTranslationY(newY > 0 ? 0 : newY);
                if (mSlidingTabLayout.getTranslationY() >= 0 )
                    mSlidingTabLayout.setTranslationY(0);
            } else if (t > oldT) {
                //up
                int newY = (int) (mSlidingTabLayout.getTranslationY() + oldT - t);
                if (Screen.isDebug) Log.d("scrolling", "newY: " + newY);
                mSlidingTabLayout.setTranslationY(newY < -150 ? -150 : newY);
                if (mSlidingTabLayout.getTranslationY() < -150)
                    mSlidingTabLayout.setTranslationY(-110);
            }
            oldT = t;
        }
    }

    public boolean backPressed() {
        // Answers from the current page's menu item through isBackShow; the positions match
        // because pages were added in menu order.
        return mTab.getMenu().getItems().get(mViewPager.getCurrentItem()).isBackShow();
    }

    public String getUrl() {
        ObservableWebView viewer = getViewer();
        // Returns null rather than throwing when getViewer gives no web view.
        return (viewer == null) ? null : viewer.getUrl();
    }
}
