/*
 * Tests navigation on the WebView screen. An in-domain link pushes a new page with its own WebView
 * onto the tab and back returns to the root. Links outside DOMAIN and tel: leave the app through
 * intents, a _target parameter switches tabs, and back with nothing to return to needs a second
 * press to exit.
 */
package fm.finch.thtclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import fm.finch.agentapp.R;
import fm.finch.model.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTestBase {

    @Test
    public void inDomainLinkOpensOnTheStackAndBackReturns() {
        MainActivity activity = startMain();
        WebView root = page(activity).getViewer();
        loaded(root, DOMAIN + "/feed/all?_view=feed");

        // The _title query value becomes the toolbar title once the page has loaded; the post gets
        // a new WebView, so the root's WebView and URL are still there after back.
        assertTrue(open(root, DOMAIN + "/feed/post/7?_title=Пост"));
        WebView post = page(activity).getViewer();
        assertNotSame(root, post);
        assertEquals(DOMAIN + "/feed/post/7?_title=Пост", lastUrl(post));
        loaded(post, DOMAIN + "/feed/post/7?_title=Пост");
        assertEquals("Пост", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_back).getVisibility());

        // Back returns the very same root WebView object with its URL untouched, hides the back
        // arrow, and the first menu item reports zero links again.
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(root, page(activity).getViewer());
        assertEquals(DOMAIN + "/feed/all?_view=feed", lastUrl(root));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.action_back).getVisibility());
        assertEquals(0, Screen.getSelectTab().getMenu().getItems().get(0).getSizeOfLinks());
    }

    @Test
    public void targetLinkSwitchesTabAndOuterLinksLeaveTheApp() {
        MainActivity activity = startMain();
        WebView root = page(activity).getViewer();

        // A host other than DOMAIN goes out as an ACTION_VIEW intent; the second URL contains
        // DOMAIN only in its query and is still sent out, with nothing added to the first menu
        // item's links.
        open(root, "http://example.org/news");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/news", browser.getDataString());
        open(root, "http://example.org/away?from=" + DOMAIN + "/feed");
        assertEquals("http://example.org/away?from=" + DOMAIN + "/feed", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(0, Screen.getSelectTab().getMenu().getItems().get(0).getSizeOfLinks());

        open(root, "tel:+70000000000");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // The path plays no part here: _target=tv selects the tv tab, which loads its own
        // configured start URL, /tv/shows?_view=tv.
        open(root, DOMAIN + "/any?_target=tv");
        assertEquals("tv", Screen.getSelectTab().getName());
        assertEquals(DOMAIN + "/tv/shows?_view=tv", lastUrl(page(activity).getViewer()));
    }

    @Test
    public void backWithoutStackAsksASecondPress() {
        MainActivity activity = startMain();
        // The first press only shows the toast and keeps the activity; the second press, made
        // right after, finishes it.
        activity.onBackPressed();
        assertEquals("Нажмите кнопку назад повторно для выхода!", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
