package fm.finch.thtclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import fm.finch.agentapp.R;
import fm.finch.fragments.ContentFragment;
import fm.finch.fragments.SplashFragment;
import fm.finch.fragments.TabFragment;
import fm.finch.model.Config;
import fm.finch.model.Screen;
import fm.finch.widgets.ObservableWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends AppTestBase {

    private static JSONObject config() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8));
    }

    private static int background(MainActivity activity, int imageId) {
        return shadowOf(((ImageView) activity.findViewById(imageId)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void tabSwitchShowsItsPagesAndMarksItsIcon() {
        MainActivity activity = startMain();
        ObservableWebView feed = page(activity).getViewer();
        activity.findViewById(R.id.blog_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the feed's page is paused with its tab", shadowOf(feed).wasOnPauseCalled());
        assertFalse(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ContentFragment));
        TabFragment blog = tabFragment(activity);
        assertEquals("blog", Screen.getSelectTab().getName());
        assertEquals(DOMAIN + "/blog/list?_view=blog", lastUrl(blog.getViewer()));
        assertEquals(R.drawable.blog_active, background(activity, R.id.blog_image));
        assertEquals(R.drawable.feed, background(activity, R.id.feed_image));

        activity.findViewById(R.id.blog_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(blog, tabFragment(activity));
    }

    @Test
    public void lowMemoryDropsThePagesOfTheTabsNotShown() {
        MainActivity activity = startMain();
        ObservableWebView feed = page(activity).getViewer();
        activity.findViewById(R.id.tv_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ObservableWebView tv = page(activity).getViewer();
        activity.onLowMemory();
        assertSame(tv, Screen.getSelectTab().getView(activity, 0));

        activity.findViewById(R.id.feed_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(feed, page(activity).getViewer());
        assertEquals(DOMAIN + "/feed/all?_view=feed", lastUrl(page(activity).getViewer()));
    }

    @Test
    public void splashPageAnswersAndItsLinksOpenTheTabs() throws Exception {
        JSONObject config = config().put("splash", "/splash");
        Screen.getInstance(RuntimeEnvironment.getApplication()).init(config);
        MainActivity activity = startMain();
        SplashFragment splash = (SplashFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ObservableWebView web = (ObservableWebView) splash.getView().findViewById(R.id.splashWebView);
        assertEquals(DOMAIN + "/splash", lastUrl(web));

        open(web, "app://giveMeSession?_resolve=s&_reject=none");
        assertEquals("javascript:none(\"null\");", lastUrl(web));
        open(web, "app://ready?_resolve=r");
        assertEquals("javascript:r(\"\");", lastUrl(web));

        open(web, "mailto:club@example.org");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TabFragment);
        open(web, DOMAIN + "/go?_target=tv");
        assertEquals("tv", Screen.getSelectTab().getName());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TabFragment);
    }

    @Test
    public void restartFetchesTheConfigAndANewVersionRestartsTheScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Screen screen = Screen.getInstance(activity);
        waitFor(() -> Config.getInstance(activity, screen).getResult(activity) != null);

        controller.pause().stop().restart();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        Files.write(configFile, config().put("configVersion", "2").put("pageTimeout", 5000).toString()
                .getBytes(StandardCharsets.UTF_8));
        controller.stop().restart();
        waitFor(activity::isFinishing);
        assertEquals("2", screen.getConfigVersion());
        assertEquals(5000, screen.getPageTimeout());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
