/*
 * Shared Robolectric setup for the app tests, with helpers that drive the app the way a page
 * would. Before each test it creates a local Backend on port 8089 if none exists, restores the
 * bundled config.json into the Backend's config file, clears the instance singletons of Screen,
 * Config and Gps by reflection, and drops the registered device id. startMain builds MainActivity,
 * and open and loaded feed URLs to the app's WebViewClient. alertAnsweredByTheAppAlone answers
 * alert() through the WebChromeClient. Each helper idles the main looper so that posted work has
 * run before the test asserts.
 */
package fm.finch.thtclub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import android.webkit.JsResult;
import android.webkit.WebView;

import fm.finch.agentapp.R;
import fm.finch.backend.Backend;
import fm.finch.fragments.ContentFragment;
import fm.finch.fragments.TabFragment;
import fm.finch.model.Config;
import fm.finch.model.Screen;
import fm.finch.utils.ServerUtulities;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@org.robolectric.annotation.Config(shadows = RecordingWebView.class)
/** Runs the app against the backend stand-in of stubs/, started once on the port the config names. */
public abstract class AppTestBase {
    protected static Backend backend;
    protected static Path configFile;

    @Before
    public void resetApp() throws Exception {
        // Created only while the static field is still null, so later tests reuse the same Backend
        // and port, and the temp file stays the config path handed to it.
        if (backend == null) {
            configFile = Files.createTempFile("config", ".json");
            backend = new Backend(8089, configFile);
        }
        // Rewritten before every test, so each test starts from the bundled config.json whatever
        // an earlier test left in the file.
        Files.copy(Paths.get("src/main/assets/config.json"), configFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // These singletons cache state from the previous test's activity, and setting each static
        // instance to null makes the next getInstance build a fresh one; each class must have a
        // field named instance or getDeclaredField throws NoSuchFieldException.
        for (Class<?> c : new Class<?>[] { Screen.class, Config.class, Gps.class }) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // No device id is registered at the start; tests that need one call ServerUtulities.getDID
        // and wait for it, or set it by hand.
        ServerUtulities.RegDid = null;
    }

    /** Lets the main looper run until the condition holds, at most ten seconds */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock because the condition may depend on the backend's
        // thread as well as on looper tasks, and idling alone would not wait for network replies.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Runs the queued main-looper tasks, such as callbacks posted back from background
            // requests, before the next check; the 10 ms sleep leaves other threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static final String DOMAIN = "http://localhost:8089";

    protected static MainActivity startMain() {
        // setup takes the activity through create, start and resume, and the idle then runs what
        // it posted during them, such as fragment transactions.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static TabFragment tabFragment(MainActivity activity) {
        return (TabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static ContentFragment page(MainActivity activity) {
        return tabFragment(activity).getFragment();
    }

    /** Plays the page's part: the page opens url, and the app's WebViewClient decides */
    protected static boolean open(WebView webView, String url) {
        // Calls the client that the app installed on this WebView directly, as the WebView would
        // for a navigation; true means the app took the URL itself and the WebView should not load
        // it.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** The page has loaded url */
    protected static void loaded(WebView webView, String url) {
        // Sends both callbacks in the order a real load does, with no favicon; the app's reaction
        // to the finished page is posted, hence the idle.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page calls alert(): true when the app's own dialog alone answers it, and its OK lets the page go on */
    protected static boolean alertAnsweredByTheAppAlone(WebView webView) {
        // Uses an array so the lambda can write to it; JsResult reports its outcome through this
        // callback when it is confirmed or cancelled.
        boolean[] confirmed = { false };
        JsResult result = new JsResult(done -> confirmed[0] = done.getResult());
        boolean handled = shadowOf(webView).getWebChromeClient().onJsAlert(webView, "about:blank", "Готово", result);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both must hold: the client claimed the alert, so the WebView shows no dialog of its own,
        // and pressing OK on the app's dialog confirmed the JsResult; if the app showed no dialog,
        // getLatestDialog gives null and the click throws.
        return handled && confirmed[0];
    }

    protected static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Every URL the app loaded into the WebView, javascript: answers included */
    protected static java.util.List<String> loads(WebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).loaded;
    }
}
