/*
 * Shows six onboarding pages in a swipeable pager with a dot indicator, and closes when the skip
 * image is tapped.
 */
package fm.finch.thtclub;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.viewpagerindicator.CirclePageIndicator;

import fm.finch.agentapp.R;
import fm.finch.fragments.OnBoardingOneFragment;
import fm.finch.fragments.OnBoardingSixFragment;
import fm.finch.fragments.OnBoardingTwoFragment;

import java.util.ArrayList;

public class OnboardingActivity extends FragmentActivity {

	private ViewPager mViewPager;
	private TabAdapter mAdapter;
	private CirclePageIndicator mCirclePageIndicator;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onboarding);
		// The adapter must be set on the pager before the indicator is bound to it below, as the
		// indicator reads the pager's adapter.
		mAdapter = new TabAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.onboardingViewPager);
		mViewPager.setAdapter(mAdapter);
		findViewById(R.id.imageSkip).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.circleIndicator);
		mCirclePageIndicator.setViewPager(mViewPager);
	}

	public class TabAdapter extends FragmentPagerAdapter {

		/**
		 * Page fragments are created once, in the constructor, and getItem hands back these same
		 * instances; list order is page order.
		 */
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		public TabAdapter(FragmentManager fm) {
			super(fm);
			// Pages one, three, four and five share one fragment class and differ only by layout;
			// pages two and six have their own classes.
			fragments.add(OnBoardingOneFragment.newInstance(R.layout.fragment_onboarding_one));
			fragments.add(new OnBoardingTwoFragment());
			fragments.add(OnBoardingOneFragment.newInstance(R.layout.fragment_onboarding_three));
			fragments.add(OnBoardingOneFragment.newInstance(R.layout.fragment_onboarding_four));
			fragments.add(OnBoardingOneFragment.newInstance(R.layout.fragment_onboarding_five));
			fragments.add(new OnBoardingSixFragment());

		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			// Always six, the number of fragments added in the constructor.
			return fragments.size();
		}

	}

}
