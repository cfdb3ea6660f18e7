package fm.finch.thtclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.CookieManager;
import android.widget.TextView;

import fm.finch.agentapp.R;
import fm.finch.fragments.TabFragment;
import fm.finch.model.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsTheConfiguredTabsAndLoadsTheFirstPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("ЛЕНТА", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        TabFragment tab = (TabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = (ViewPager) tab.getView().findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("ВСЕ", pager.getAdapter().getPageTitle(0));
        assertEquals("http://localhost:8089/feed/all?_view=feed", shadowOf(tab.getViewer()).getLastLoadedUrl());
        assertEquals(R.id.feed_tab, Screen.getSelectTab().getId());
        assertTrue(CookieManager.getInstance().getCookie("http://localhost:8089").contains("d_session="));
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
