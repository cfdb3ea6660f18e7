/*
 * Tests the main screen's start-up and lifecycle. It checks the configured tabs, the first page
 * load with the session cookie, onboarding on the first launch only, and a recreated activity
 * keeping its tab fragment. It also covers an offline start with a retry button, the six
 * onboarding pages and both ways of closing them, and an analytics session that follows pause and
 * stop.
 */
package fm.finch.thtclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.CirclePageIndicator;

import fm.finch.agentapp.R;
import fm.finch.fragments.OnBoardingOneFragment;
import fm.finch.fragments.OnBoardingSixFragment;
import fm.finch.fragments.OnBoardingTwoFragment;
import fm.finch.model.Screen;
import fm.finch.utils.ServerUtulities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsTheConfiguredTabsAndLoadsTheFirstPage() {
        // A preset device id lets the test check that it reaches the WebView as the d_session
        // cookie for DOMAIN.
        ServerUtulities.RegDid = "d-1";
        MainActivity activity = startMain();

        assertEquals("ЛЕНТА", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        ViewPager pager = (ViewPager) tabFragment(activity).getView().findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // The strip's first child holds the page titles, and index 1 is the second page, matching
        // the adapter count of 2.
        assertEquals("ПОПУЛЯРНОЕ", ((TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) tabFragment(activity)
                .getView().findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals(DOMAIN + "/feed/all?_view=feed", lastUrl(page(activity).getViewer()));
        assertEquals(R.id.feed_tab, Screen.getSelectTab().getId());
        assertEquals("d_session=d-1", CookieManager.getInstance().getCookie(DOMAIN));
        // The first launch starts OnboardingActivity; the second startMain within the same test
        // starts none, so the first-launch mark outlives the activity.
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity = startMain();
        assertNull("onboarding shows on the first launch only", shadowOf(activity).getNextStartedActivity());

        // recreate destroys and rebuilds the activity from its saved state, and the tab fragment
        // must be there again afterwards.
        activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("a recreated screen shows its tab again", tabFragment(activity));
    }

    @Test
    public void offlineStartShowsRetryThatWorksOnceOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The original network info is kept for later; with no active network, setup shows the
        // offline screen, and pressing refresh_ntwrk while still offline builds no tabs_panel.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.refresh_ntwrk).performClick();
        assertNull(activity.findViewById(R.id.tabs_panel));
        // The activity goes to the background and back while still offline, so the retry below is
        // tested after a lifecycle round trip.
        controller.pause().stop().restart().resume();

        shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.findViewById(R.id.refresh_ntwrk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the network is back, the same button builds tabs_panel and loads the feed's first
        // page.
        assertNotNull(activity.findViewById(R.id.tabs_panel));
        assertEquals(DOMAIN + "/feed/all?_view=feed", lastUrl(page(activity).getViewer()));
    }

    @Test
    public void onboardingHasSixPagesAndSkipOrTheLastPageCloseIt() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.onboardingViewPager);
        assertEquals(6, pager.getAdapter().getCount());
        OnboardingActivity.TabAdapter adapter = (OnboardingActivity.TabAdapter) pager.getAdapter();
        assertTrue(adapter.getItem(0) instanceof OnBoardingOneFragment);
        assertTrue(adapter.getItem(1) instanceof OnBoardingTwoFragment);
        assertTrue(onboarding.findViewById(R.id.circleIndicator) instanceof CirclePageIndicator);
        // Moving to the last page and idling lets the pager attach its fragment, so that
        // fragment's btnStart has a view to click.
        pager.setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.getItem(5) instanceof OnBoardingSixFragment);
        adapter.getItem(5).getView().findViewById(R.id.btnStart).performClick();
        assertTrue(onboarding.isFinishing());

        onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // imageSkip closes onboarding from the first page without any paging.
        onboarding.findViewById(R.id.imageSkip).performClick();
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void analyticsSessionFollowsTheScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The analytics session is active after setup and ends once the activity is paused and
        // stopped.
        assertTrue(FlurryAgent.isSessionActive());
        controller.pause().stop();
        assertFalse(FlurryAgent.isSessionActive());
    }
}
