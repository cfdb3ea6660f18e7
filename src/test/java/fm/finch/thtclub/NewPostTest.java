/*
 * Tests making a new post from the photo tab. A gallery photo or a camera photo or video opens
 * NewPostFragment, which loads a settings form from the Backend once the device is authorized,
 * publishes the text, image and attachment to it, and then returns to the tab. The helpers
 * register a device, pick a generated JPEG through the gallery chooser, and wait for settingLayout
 * to become visible, which marks the form's arrival. Tests then drive the fragment's views and
 * check the Backend's posts and files and the device's points and anonymity time. Further tests
 * cover the authorization popup, a failed upload, and the points purchase page.
 */
package fm.finch.thtclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;

import fm.finch.agentapp.R;
import fm.finch.backend.Backend;
import fm.finch.fragments.BuyFragment;
import fm.finch.fragments.NewPostFragment;
import fm.finch.fragments.TabFragment;
import fm.finch.utils.ServerUtulities;
import fm.finch.widgets.ObservableWebView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class NewPostTest extends AppTestBase {

    /**
     * Starts registration and waits for the backend's answer; the Device returned is the backend's
     * own record, so tests can change its points or anonymity and read them back later.
     */
    private static Backend.Device register() {
        ServerUtulities.getDID();
        waitFor(() -> ServerUtulities.RegDid != null);
        return backend.devices.get(ServerUtulities.RegDid);
    }

    /**
     * Idles first, so pending fragment transactions and posted callbacks have run before the
     * container is read.
     */
    private static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The photo tab's dialog, then the gallery with a picked photo */
    private static NewPostFragment pickFromGallery(MainActivity activity) throws Exception {
        // A real 40x30 JPEG is written to the cache dir so the fragment can decode it into its
        // preview.
        File photo = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity.findViewById(R.id.photo_tab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The gallery button starts a chooser for result, and answering it with the file's Uri
        // makes the activity show NewPostFragment in the container.
        dialog.findViewById(R.id.btnGallary).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return (NewPostFragment) shown(activity);
    }

    private static View view(NewPostFragment post, int id) {
        return post.getView().findViewById(id);
    }

    /** The settings form came from the backend and the device is authorized */
    private static void waitForSettings(NewPostFragment post) {
        waitFor(() -> view(post, R.id.settingLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void galleryPhotoIsPublishedAndTheTabComesBack() throws Exception {
        MainActivity activity = startMain();
        Backend.Device device = register();
        NewPostFragment post = pickFromGallery(activity);
        assertNotNull(((ImageView) view(post, R.id.videoContainer)).getDrawable());
        waitForSettings(post);
        // The form starts at 100 points, and recomend_container toggles a 20-point recommendation:
        // 100 goes to 80 and back to 100, and the third click leaves it on.
        assertEquals("100", ((TextView) view(post, R.id.tvBallCount)).getText().toString());
        view(post, R.id.recomend_container).performClick();
        assertEquals("80", ((TextView) view(post, R.id.tvBallCount)).getText().toString());
        view(post, R.id.recomend_container).performClick();
        assertEquals("100", ((TextView) view(post, R.id.tvBallCount)).getText().toString());
        view(post, R.id.recomend_container).performClick();

        int posts = backend.posts.size();
        ((EditText) view(post, R.id.input_post)).setText("Мой пост");
        view(post, R.id.publish).performClick();
        // Publishing shows progressUploading at once, and it is hidden again when the app is back
        // on the TabFragment.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressUploading).getVisibility());
        waitFor(() -> shown(activity) instanceof TabFragment);
        Backend.Post added = backend.posts.get(posts);
        assertEquals("Мой пост", added.text);
        // The backend stores the image under a key starting with image-, and the post refers to it
        // by that key.
        assertTrue(added.image.startsWith("image-") && backend.files.containsKey(added.image));
        // The recommendation left on above makes the post a favorite and costs 20 of the 100
        // points, leaving 80.
        assertTrue(added.favorite);
        assertEquals(80, device.points);
        assertEquals(View.GONE, activity.findViewById(R.id.progressUploading).getVisibility());
    }

    @Test
    public void anonymityBlockShowsTimeLeftOrTheBuyButton() throws Exception {
        MainActivity activity = startMain();
        Backend.Device device = register();
        NewPostFragment post = pickFromGallery(activity);
        waitForSettings(post);
        // With no anonymity time left, the form shows the buy button, and tapping the anonymity
        // row leaves the toggle off.
        assertEquals(View.VISIBLE, view(post, R.id.btnBuyAnonym).getVisibility());
        assertEquals(View.GONE, view(post, R.id.prolong_anonym).getVisibility());
        view(post, R.id.annonym_container).performClick();
        assertFalse(((android.widget.ToggleButton) view(post, R.id.annonym)).isChecked());

        // Giving the backend's record 2 days and 5 hours changes the next form: a new pick loads
        // the settings again, shows the time left instead of the buy button, and lets the toggle
        // turn on.
        device.anonymityDays = 2;
        device.anonymityHours = 5;
        NewPostFragment second = pickFromGallery(activity);
        waitFor(() -> view(second, R.id.prolong_anonym).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(second, R.id.btnBuyAnonym).getVisibility());
        assertTrue(((TextView) view(second, R.id.tvProlongAnonym)).getText().toString().contains("2"));
        view(second, R.id.annonym_container).performClick();
        assertTrue(((android.widget.ToggleButton) view(second, R.id.annonym)).isChecked());
    }

    @Test
    public void withoutAuthorizationPublishOpensTheAuthorizationPopup() throws Exception {
        MainActivity activity = startMain();
        NewPostFragment post = pickFromGallery(activity);
        // The device is not registered, so publish starts PopupActivity for result on the phone
        // authorization page, and the settings form stays hidden.
        view(post, R.id.publish).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(request.getStringExtra(PopupActivity.EXTRA_URI).contains("_url=" + DOMAIN + "/auth/tel-auth"));
        assertEquals(View.GONE, view(post, R.id.settingLayout).getVisibility());

        Backend.Device device = register();
        // After registration, an OK result from the popup makes the fragment load the settings
        // form.
        shadowOf(activity).receiveResult(request, MainActivity.RESULT_OK, new Intent());
        waitForSettings(post);

        // the form's answer comes after the user has left for a tab
        device.points = 55;
        post.onActivityResult(NewPostFragment.REQUEST_FOR_AUTHORIZE, MainActivity.RESULT_OK, null);
        activity.findViewById(R.id.feed_tab).performClick();
        // Runs the tab switch now, so the TabFragment is in place before the form's reply is
        // handled.
        activity.getSupportFragmentManager().executePendingTransactions();
        // waitFor reads the private mPoints by reflection, so renaming that field breaks this
        // test; the reply must update the fragment while the TabFragment stays shown.
        java.lang.reflect.Field points = NewPostFragment.class.getDeclaredField("mPoints");
        points.setAccessible(true);
        waitFor(() -> {
            try {
                return points.getInt(post) == 55;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(shown(activity) instanceof TabFragment);
    }

    @Test
    public void failedUploadEndsTheUploadAndDropsTheDraft() throws Exception {
        MainActivity activity = startMain();
        register();
        NewPostFragment post = pickFromGallery(activity);
        waitForSettings(post);
        int posts = backend.posts.size();
        // An id for which the backend has no device makes the upload fail; the app still returns
        // to the tab, no post is added, and the photo tab opens its dialog again, so no draft is
        // kept.
        ServerUtulities.RegDid = "unknown";
        view(post, R.id.publish).performClick();
        waitFor(() -> shown(activity) instanceof TabFragment);
        assertEquals(posts, backend.posts.size());
        activity.findViewById(R.id.photo_tab).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cameraVideoIsPlayedAndPublishedWithItsThumbnail() throws Exception {
        MainActivity activity = startMain();
        register();
        activity.findViewById(R.id.photo_tab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric does not start the requested activity, so the camera activity is built by
        // hand from the request intent.
        NewPostCameraActivity camera = Robolectric.buildActivity(NewPostCameraActivity.class, request).setup().get();
        // Two taps on record start and stop a recording, and the activity finishes with isPhoto
        // false and the video's file name.
        camera.findViewById(R.id.btnRecord).performClick();
        camera.findViewById(R.id.btnRecord).performClick();
        assertTrue(camera.isFinishing());
        Intent result = shadowOf(camera).getResultIntent();
        assertFalse(result.getBooleanExtra("NewPostCameraFragment.isPhoto", true));
        String video = result.getStringExtra("NewPostCameraFragment.filename");
        // The test writes content into the returned path and registers a frame at time 100, so a
        // thumbnail can be taken from the file.
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write("recorded video".getBytes("UTF-8"));
        }
        ShadowMediaMetadataRetriever.addFrame(video, 100, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(request, MainActivity.RESULT_OK, result);
        NewPostFragment post = (NewPostFragment) shown(activity);
        assertEquals(View.VISIBLE, view(post, R.id.playButton).getVisibility());

        view(post, R.id.playButton).performClick();
        // Play starts VideoActivity with the file name in videofilename, and that activity's first
        // content child is a VideoView set to the same path.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(video, play.getStringExtra("videofilename"));
        android.widget.VideoView player = (android.widget.VideoView) ((android.view.ViewGroup) Robolectric
                .buildActivity(VideoActivity.class, play).setup().get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(video, shadowOf(player).getVideoPath());

        waitForSettings(post);
        int posts = backend.posts.size();
        view(post, R.id.publish).performClick();
        waitFor(() -> backend.posts.size() > posts);
        Backend.Post added = backend.posts.get(posts);
        assertTrue(added.image.startsWith("image-"));
        // The image is the thumbnail, and the attachment holds the video file's bytes unchanged.
        assertEquals("recorded video", new String(backend.files.get(added.attachment), "UTF-8"));
    }

    @Test
    public void cameraPhotoComesBackAsAPhotoPost() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.photo_tab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        NewPostCameraActivity camera = Robolectric.buildActivity(NewPostCameraActivity.class, request).setup().get();
        // The shutter finishes with isPhoto true and a file that exists; no registration is needed
        // to reach NewPostFragment.
        camera.findViewById(R.id.btnShutter).performClick();
        Intent result = shadowOf(camera).getResultIntent();
        assertTrue(result.getBooleanExtra("NewPostCameraFragment.isPhoto", false));
        assertTrue(new File(result.getStringExtra("NewPostCameraFragment.filename")).exists());
        shadowOf(activity).receiveResult(request, MainActivity.RESULT_OK, result);
        assertTrue(shown(activity) instanceof NewPostFragment);
    }

    @Test
    public void purchaseIsRefusedUnlessPaidAndAPaidOneReachesThePage() throws Exception {
        MainActivity activity = startMain();
        register();
        NewPostFragment post = pickFromGallery(activity);
        waitForSettings(post);
        // btnAddBalls replaces the form with BuyFragment, which loads /payment/points in its own
        // WebView and sets the title and the back arrow.
        view(post, R.id.btnAddBalls).performClick();
        BuyFragment buy = (BuyFragment) shown(activity);
        ObservableWebView web = (ObservableWebView) buy.getView().findViewById(R.id.splashWebView);
        assertEquals(DOMAIN + "/payment/points", lastUrl(web));
        assertEquals("Покупка баллов", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_back).getVisibility());
        assertTrue(alertAnsweredByTheAppAlone(web));

        // Without a paid purchase, buyPoints runs the reject callback.
        open(web, "app://buyPoints?featureId=points_100&_resolve=paid&_reject=refused");
        assertEquals("javascript:refused(\"\");", lastUrl(web));

        BillingProcessor.payNextPurchaseInTest();
        // After payNextPurchaseInTest, the same command resolves with a JSON string holding a
        // receipt and a signature.
        open(web, "app://buyPoints?featureId=points_100&_resolve=paid&_reject=refused");
        String answer = lastUrl(web);
        // The quoted argument is unwrapped as for the location, and the receipt is Base64 decoded
        // with flag 0, Base64.DEFAULT, to find the product id.
        JSONObject receipt = new JSONObject(new JSONObject("{\"a\":" + answer.substring("javascript:paid(".length(), answer.length() - 2) + "}").getString("a"));
        assertTrue(new String(android.util.Base64.decode(receipt.getString("receipt"), 0), "UTF-8").contains("points_100"));
        assertNotNull(receipt.getString("sign"));

        // Back from the purchase page returns to the new-post form, not to the tab.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof NewPostFragment);
    }
}
