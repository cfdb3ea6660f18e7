package fm.finch.thtclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fm.finch.agentapp.R;
import fm.finch.backend.Backend;
import fm.finch.fragments.ContentFragment;
import fm.finch.model.Screen;
import fm.finch.utils.ServerUtulities;
import fm.finch.widgets.ObservableWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest extends AppTestBase {

    @Test
    public void readyNoreadyPopupResolveBuyPointsAndDeviceupdate() {
        MainActivity activity = startMain();
        ObservableWebView web = page(activity).getViewer();
        open(web, "app://noready?_resolve=nr");
        assertTrue(web.isNoready());
        assertEquals("javascript:nr(\"\");", lastUrl(web));
        open(web, "app://ready?_resolve=r");
        assertTrue(web.isLoaded());
        assertEquals("javascript:r(\"\");", lastUrl(web));
        open(web, "app://popupResolve?_resolve=p&_reject=x");
        assertEquals("javascript:p(\"popup\");", lastUrl(web));
        open(web, "app://buyPoints?featureId=points_100&_resolve=paid&_reject=refused");
        assertEquals("javascript:refused(\"\");", lastUrl(web));
        open(web, "app://deviceupdate");
        waitFor(() -> ServerUtulities.RegDid != null);
    }

    @Test
    public void pullToRefreshEndsWithRefreshDone() {
        MainActivity activity = startMain();
        ContentFragment page = page(activity);
        TextView title = (TextView) activity.findViewById(R.id.title);
        page.onRefresh();
        assertEquals("Обновление…", title.getText().toString());
        assertEquals("javascript:onPullToRefresh()", lastUrl(page.getViewer()));
        open(page.getViewer(), "app://refreshDone");
        assertEquals("ЛЕНТА", title.getText().toString());
    }

    @Test
    public void commentBarPublishesTheTextWithTheAnonymityBox() {
        MainActivity activity = startMain();
        ServerUtulities.getDID();
        waitFor(() -> ServerUtulities.RegDid != null);
        Backend.Device device = backend.devices.get(ServerUtulities.RegDid);
        device.anonymityHours = 5;

        activity.reload();
        shadowOf(Looper.getMainLooper()).idle();
        ObservableWebView reloaded = page(activity).getViewer();
        open(reloaded, "app://showCommentBtn?_resolve=c");
        assertEquals(View.VISIBLE, page(activity).getView().findViewById(R.id.btnShowInput).getVisibility());
        open(reloaded, "app://hideCommentBtn");
        assertEquals(View.INVISIBLE, page(activity).getView().findViewById(R.id.btnShowInput).getVisibility());

        View anonymity = activity.findViewById(R.id.annonym_check);
        waitFor(() -> {
            open(reloaded, "app://showComment?_resolve=c&_reject=n");
            return anonymity.getVisibility() == View.VISIBLE;
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inputLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tabs_panel).getVisibility());
        ((EditText) activity.findViewById(R.id.input)).setText("Привет \"клуб\" 100%");
        anonymity.performClick();
        activity.findViewById(R.id.btnPublishComment).performClick();
        assertEquals("javascript:c(\"{\\\"inputText\\\":\\\"Привет \\\\\\\"клуб\\\\\\\" 100\\u0025\\\",\\\"anonymity\\\":\\\"true\\\"}\");",
                lastUrl(reloaded));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs_panel).getVisibility());
    }

    @Test
    public void goToUrlShowsThePageInTheTargetTab() {
        MainActivity activity = startMain();
        ObservableWebView web = page(activity).getViewer();
        open(web, "app://goToUrl?_target=blog&_url=/blog/post/5&_title=Запись&_resolve=g");
        assertEquals("javascript:g(\"\");", loads(web).get(loads(web).size() - 1));
        assertEquals("blog", Screen.getSelectTab().getName());
        assertEquals(DOMAIN + "/blog/post/5?_title=Запись", lastUrl(page(activity).getViewer()));
    }

    /** The user slides the shown tab's pager to its page item */
    private static void slideTo(MainActivity activity, int item) {
        ((ViewPager) tabFragment(activity).getView().findViewById(R.id.viewpager)).setCurrentItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCommentBarAnswersThePageThatOpenedIt() {
        MainActivity activity = startMain();
        for (int item = 1; item >= 0; item--) {
            slideTo(activity, item);
            ObservableWebView web = page(activity).getViewer();
            open(web, "app://showComment?_resolve=fc&_reject=fn");
            ((EditText) activity.findViewById(R.id.input)).setText("Текст");
            activity.findViewById(R.id.btnPublishComment).performClick();
            assertEquals("javascript:fc(\"{\\\"inputText\\\":\\\"Текст\\\",\\\"anonymity\\\":\\\"false\\\"}\");", lastUrl(web));

            open(web, "app://showComment?_resolve=fc&_reject=fn");
            activity.findViewById(R.id.input).onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(lastUrl(web).startsWith("javascript:fn("));
        }
    }

    @Test
    public void goToUrlTakesAPageTheTargetHasAndFallsBackToThisTab() {
        MainActivity activity = startMain();
        slideTo(activity, 1);
        open(page(activity).getViewer(), "app://goToUrl?_target=blog&_url=/blog/post/6&_resolve=g");
        assertEquals("blog", Screen.getSelectTab().getName());
        assertEquals(DOMAIN + "/blog/post/6", lastUrl(page(activity).getViewer()));

        open(page(activity).getViewer(), "app://goToUrl?_url=/blog/post/7&_resolve=g");
        assertEquals("blog", Screen.getSelectTab().getName());
        assertEquals(DOMAIN + "/blog/post/7", lastUrl(page(activity).getViewer()));
    }

    @Test
    public void theSecondUrlShowsOnceOnTheItemItWasGiven() {
        MainActivity activity = startMain();
        open(page(activity).getViewer(), "app://goToUrl?_target=tv&_url=/tv/video/12&_title=Выпуск");
        assertEquals(DOMAIN + "/tv/video/12?_title=Выпуск", lastUrl(page(activity).getViewer()));
        slideTo(activity, 1);
        assertEquals(DOMAIN + "/tv/video?_view=tv", lastUrl(page(activity).getViewer()));

        open(page(activity).getViewer(), "app://goToUrl?_target=blog&_url=/blog/post/5");
        open(page(activity).getViewer(), "app://goToUrl?_target=blog&_url=%2Fblog%2Flist%3F_view%3Dblog");
        assertEquals(DOMAIN + "/blog/list?_view=blog", lastUrl(page(activity).getViewer()));
    }

    @Test
    public void resolveToMyParentShowsTheData() {
        MainActivity activity = startMain();
        ObservableWebView web = page(activity).getViewer();
        open(web, "app://resolveToMyParent?_data=готово");
        assertEquals("готово", ShadowToast.getTextOfLatestToast());
    }
}
