package fm.finch.thtclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import fm.finch.agentapp.R;
import fm.finch.model.Screen;
import fm.finch.widgets.ObservableWebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PopupTest extends AppTestBase {

    /** Runs the activity the page asked for and hands its result back to MainActivity */
    private static <T extends Activity> T started(MainActivity main, Class<T> type) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void handBack(MainActivity main, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        assertTrue(finished.isFinishing());
        shadowOf(main).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void popupShowsItsPageAndExitAnswersTheParent() {
        MainActivity main = startMain();
        ObservableWebView web = page(main).getViewer();
        open(web, "app://openPopUp?_url=/popup/rules&_title=Правила&_reject=closed");
        PopupActivity popup = started(main, PopupActivity.class);
        ObservableWebView popupWeb = (ObservableWebView) popup.findViewById(R.id.popup_view);
        assertEquals(DOMAIN + "/popup/rules", lastUrl(popupWeb));
        assertEquals("Правила", ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());

        assertFalse(open(popupWeb, "mailto:club@example.org"));
        open(popupWeb, "app://resolveToMyParent?_data=%22ок%22%0A100%25");
        popup.findViewById(R.id.popup_exit).performClick();
        handBack(main, popup);
        List<String> answers = loads(web);
        assertTrue(answers.contains("javascript:closed(\"\");"));
        assertTrue(answers.contains("javascript:getDataFromPopUp(\"\\\"ок\\\"\\n100\\u0025\");"));
        assertEquals("javascript:closePopUp();", lastUrl(web));
    }

    @Test
    public void popupLinkToAnotherTabSwitchesTheMainTabAndClosePopUpClosesIt() {
        MainActivity main = startMain();
        open(page(main).getViewer(), "app://openPopUp?_url=/popup/rules&_title=Правила");
        PopupActivity popup = started(main, PopupActivity.class);
        open((ObservableWebView) popup.findViewById(R.id.popup_view), DOMAIN + "/tv/shows?_target=tv");
        handBack(main, popup);
        assertEquals("tv", Screen.getSelectTab().getName());

        open(page(main).getViewer(), "app://openPopUp?_url=/popup/rules&_title=Правила");
        popup = started(main, PopupActivity.class);
        open(page(main).getViewer(), "app://closePopUp");
        assertTrue(popup.isFinishing());
    }

    @Test
    public void popupGoToUrlOpensThePageInAnotherTabOrThisOne() {
        MainActivity main = startMain();
        // without a _target the page opens in this tab
        for (String video : new String[] { "/tv/video/12", "/tv/video/14" }) {
            open(page(main).getViewer(), "app://openPopUp?_url=/popup/rules&_title=Правила");
            PopupActivity popup = started(main, PopupActivity.class);
            open((ObservableWebView) popup.findViewById(R.id.popup_view), "app://goToUrl?_url=" + video
                    + (video.endsWith("12") ? "&_target=tv" : ""));
            handBack(main, popup);
            assertEquals("tv", Screen.getSelectTab().getName());
            assertTrue(lastUrl(page(main).getViewer()).startsWith(DOMAIN + video + "?"));
        }
    }

    @Test
    public void inputPublishReturnsTheTextAndExitRejects() {
        MainActivity main = startMain();
        ObservableWebView web = page(main).getViewer();
        open(web, "app://showPost?_resolve=posted&_reject=cancelled");
        InputActivity input = started(main, InputActivity.class);
        ((EditText) input.findViewById(R.id.input_text)).setText("Мой текст");
        input.findViewById(R.id.inputPublish).performClick();
        handBack(main, input);
        assertTrue(loads(web).contains("javascript:posted(\"Введенный текст: Мой текст\");"));

        open(web, "app://showPost?_resolve=posted&_reject=cancelled");
        input = started(main, InputActivity.class);
        input.findViewById(R.id.inputExit).performClick();
        handBack(main, input);
        assertTrue(loads(web).contains("javascript:cancelled(\"\");"));
    }
}
