/*
 * Prints, instead of asserting, what the main screen shows after start. It builds MainActivity and
 * polls for up to five seconds until Config has a result, idling the main looper between polls. It
 * then writes the config version or a not-reached note, the toolbar title, each configured tab
 * with the selected one marked, the page titles in the sliding strip, and the URL the first page
 * loaded. It does not extend AppTestBase, so this class neither starts a Backend nor resets any
 * singleton.
 */
package fm.finch.thtclub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import fm.finch.agentapp.R;
import fm.finch.fragments.TabFragment;
import fm.finch.model.Config;
import fm.finch.model.Screen;
import fm.finch.model.Tab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, against the running backend stand-in, and prints
 * what the main screen shows. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen screen = Screen.getInstance(activity);
        long deadline = System.currentTimeMillis() + 5000;
        // The loop ends when the result arrives or after 5 s; a result still missing after that is
        // printed as a note, not raised as a failure.
        while (Config.getInstance(activity, screen).getResult(activity) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("remote config: " + (Config.getInstance(activity, screen).getResult(activity) == null
                ? "not reached, is the backend stand-in running?" : "version " + screen.getConfigVersion()));
        System.out.println("toolbar title: " + ((TextView) activity.findViewById(R.id.title)).getText());
        for (Tab tab : screen.getTabs()) {
            System.out.println("tab: " + tab.getName() + " (" + tab.getTitle() + ")"
                    + (tab == Screen.getSelectTab() ? " [selected]" : ""));
        }
        // This line is printed as fixed text, not read from the config.
        System.out.println("tab: photo");
        TabFragment fragment = (TabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The strip's first child holds one TextView per page title, and the cast fails if a child
        // is some other view.
        ViewGroup strip = (ViewGroup) ((ViewGroup) fragment.getView().findViewById(R.id.sliding_tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            System.out.println("page title: " + ((TextView) strip.getChildAt(i)).getText());
        }
        System.out.println("page loaded: " + shadowOf(fragment.getViewer()).getLastLoadedUrl());
    }
}
