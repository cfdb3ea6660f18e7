package fm.finch.thtclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import fm.finch.agentapp.R;
import fm.finch.fragments.ContentFragment;
import fm.finch.model.MenuItem;
import fm.finch.model.Screen;
import fm.finch.model.Tab;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {

    @Test
    public void stackPushAndPopGiveBackEachPageView() {
        Tab tab = Screen.getInstance(RuntimeEnvironment.getApplication()).findTabByName("tv");
        MenuItem item = tab.getMenu().getItems().get(1);
        WebView root = tab.getView(RuntimeEnvironment.getApplication(), 1);
        tab.add(DOMAIN + "/tv/video/1", RuntimeEnvironment.getApplication(), 1);
        WebView first = tab.getView(RuntimeEnvironment.getApplication(), 1);
        tab.add(DOMAIN + "/tv/video/2", RuntimeEnvironment.getApplication(), 1);
        assertNotSame(first, tab.getView(RuntimeEnvironment.getApplication(), 1));

        item.popUrl();
        assertSame(first, tab.getView(RuntimeEnvironment.getApplication(), 1));
        item.popUrl();
        item.popUrl();
        assertSame(root, tab.getView(RuntimeEnvironment.getApplication(), 1));

        tab.add(DOMAIN + "/tv/video/3", RuntimeEnvironment.getApplication(), 1);
        tab.removeStack();
        assertFalse(item.isBackShow());
        assertNotSame(root, tab.getView(RuntimeEnvironment.getApplication(), 1));
    }

    @Test
    public void aStrayPercentSignInAnAddressIsKept() throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8));
        config.getJSONArray("tabs").getJSONObject(0).getJSONArray("menu").getJSONObject(0).put("url", "/feed/all?q=100%");
        Screen screen = Screen.getInstance(RuntimeEnvironment.getApplication());
        screen.init(config);
        assertEquals("/feed/all?q=100%", screen.getFirstTab().getUrl(0));

        MainActivity activity = startMain();
        assertTrue(open(page(activity).getViewer(), DOMAIN + "/feed/search?q=100%"));
        assertEquals(DOMAIN + "/feed/search?q=100%", lastUrl(page(activity).getViewer()));
    }

    @Test
    public void authorizationPagesShowNoBack() {
        assertTrue(ContentFragment.isAuthorizationPage(DOMAIN + "/auth/tel-auth"));
        assertTrue(ContentFragment.isAuthorizationPage(DOMAIN + "/user/mobilecode"));
        assertTrue(ContentFragment.isAuthorizationPage(DOMAIN + "/profile/me"));
        assertFalse(ContentFragment.isAuthorizationPage(DOMAIN + "/profile/transactions"));
        assertFalse(ContentFragment.isAuthorizationPage(DOMAIN + "/feed/all"));

        MainActivity activity = startMain();
        open(page(activity).getViewer(), DOMAIN + "/auth/tel-auth");
        loaded(page(activity).getViewer(), DOMAIN + "/auth/tel-auth");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.action_back).getVisibility());
    }
}
