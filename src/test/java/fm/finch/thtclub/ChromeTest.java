/*
 * Tests how the app reacts to WebView events. Scroll offsets slide the toolbar or the page-title
 * strip depending on the tab. A full-screen custom view forces landscape until back hides it,
 * alert() is answered by the app's own dialog, and a file input receives the Uri picked through a
 * chooser.
 */
package fm.finch.thtclub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;

import fm.finch.agentapp.R;
import fm.finch.widgets.ObservableWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChromeTest extends AppTestBase {

    @Test
    public void toolbarAndPageTitlesSlideWithTheScroll() {
        MainActivity activity = startMain();
        activity.setOldrT(0, 10000);
        page(activity).getViewer().scrollTo(0, 500);
        // The slide is limited: a 500 px scroll moves the title strip only to -150.
        assertEquals("the start screen's page titles", -150f,
                tabFragment(activity).getView().findViewById(R.id.sliding_tabs).getTranslationY(), 0);

        activity.findViewById(R.id.blog_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        activity.setOldrT(0, 10000);
        ObservableWebView blog = page(activity).getViewer();
        blog.scrollTo(0, 100);
        // On the blog tab the toolbar is visible and follows the scroll one to one in both
        // directions: 100 gives -100, and back to 40 gives -40.
        assertEquals(-100f, toolbar.getTranslationY(), 0);
        blog.scrollTo(0, 40);
        assertEquals(-40f, toolbar.getTranslationY(), 0);

        activity.findViewById(R.id.tv_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tv tab hides the toolbar entirely, yet its page titles still slide with the same
        // -150 limit.
        assertEquals(View.GONE, toolbar.getVisibility());
        page(activity).getViewer().scrollTo(0, 500);
        assertEquals(-150f, tabFragment(activity).getView().findViewById(R.id.sliding_tabs).getTranslationY(), 0);
    }

    @Test
    public void fullScreenVideoTurnsLandscapeAndBackLeavesIt() {
        MainActivity activity = startMain();
        WebChromeClient chrome = shadowOf(page(activity).getViewer()).getWebChromeClient();
        int original = activity.getRequestedOrientation();
        boolean[] hidden = { false };
        // The callback records that the app asked to hide the custom view; onBackPressed must call
        // it and restore the orientation read before the view was shown.
        chrome.onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(original, activity.getRequestedOrientation());
    }

    @Test
    public void alertShowsTheAppsDialogAlone() {
        assertTrue(alertAnsweredByTheAppAlone(page(startMain()).getViewer()));
    }

    @Test
    public void fileInputGetsThePickedFile() {
        MainActivity activity = startMain();
        WebChromeClient chrome = shadowOf(page(activity).getViewer()).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        // No params are passed; the app starts an ACTION_CHOOSER for result, and the data Uri of
        // that result reaches the callback as a one-element array.
        chrome.onShowFileChooser(page(activity).getViewer(), picked::add, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // receiveResult matches the started request and delivers the result to onActivityResult
        // with its request code.
        shadowOf(activity).receiveResult(chooser, MainActivity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/images/5")));
        assertArrayEquals(new Uri[] { Uri.parse("content://media/images/5") }, picked.get(0));
    }
}
