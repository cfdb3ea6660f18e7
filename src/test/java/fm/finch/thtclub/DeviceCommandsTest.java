package fm.finch.thtclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import fm.finch.agentapp.R;
import fm.finch.backend.Backend;
import fm.finch.model.Screen;
import fm.finch.utils.ServerUtulities;
import fm.finch.utils.ViewerFunction;
import fm.finch.widgets.ObservableWebView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest extends AppTestBase {

    @Test
    public void sessionCommandsRegisterAndReplaceTheDid() {
        MainActivity activity = startMain();
        ObservableWebView web = page(activity).getViewer();
        open(web, "app://giveMeSession?_resolve=ok&_reject=no");
        // Before registration there is no session, so the reject callback runs with the string
        // null.
        assertEquals("javascript:no(\"null\");", lastUrl(web));

        ServerUtulities.getDID();
        waitFor(() -> ServerUtulities.RegDid != null);
        // The registration sent to the backend carries the platform, which the backend keeps in
        // the device's data.
        assertTrue(backend.devices.get(ServerUtulities.RegDid).data.contains("\"platform\":\"android\""));
        open(web, "app://getDid?_resolve=did");
        assertEquals("javascript:did(\"" + ServerUtulities.RegDid + "\");", lastUrl(web));

        // setDid without _did is refused; with _did=d-42 it resolves with the new id and also
        // replaces RegDid.
        open(web, "app://setDid?_resolve=ok&_reject=no");
        assertEquals("javascript:no(\"null\");", lastUrl(web));
        open(web, "app://setDid?_did=d-42&_resolve=ok&_reject=no");
        assertEquals("javascript:ok(\"d-42\");", lastUrl(web));
        assertEquals("d-42", ServerUtulities.RegDid);
    }

    @Test
    public void localDataIsFoundAfterARestart() throws Exception {
        MainActivity activity = startMain();
        open(page(activity).getViewer(), "app://putLocalData?_key=city&_value=Москва&_resolve=put");
        // putLocalData resolves with an empty string rather than with the stored value.
        assertEquals("javascript:put(\"\");", lastUrl(page(activity).getViewer()));

        // Clearing the Screen singleton makes the second startMain read the data again instead of
        // using a cached object, which shows that the data outlives the activity.
        Field instance = Screen.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = startMain();
        open(page(activity).getViewer(), "app://getLocalData?_key=city&_resolve=got");
        assertEquals("javascript:got(\"Москва\");", lastUrl(page(activity).getViewer()));
    }

    @Test
    public void deviceDataIdAndLocationAnswerThePage() throws Exception {
        MainActivity activity = startMain();
        ObservableWebView web = page(activity).getViewer();
        open(web, "app://getData?_resolve=data&_reject=no");
        // getData resolves with a JSON object passed as a string, and only its opening is checked.
        assertTrue(lastUrl(web).startsWith("javascript:data(\"{"));
        // ANDROID_ID is set in the shadowed settings so that getDeviceId has a known value to
        // return.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        open(web, "app://getDeviceId?_resolve=id");
        assertEquals("javascript:id(\"a1b2c3\");", lastUrl(web));
        open(web, "app://isRegisteredForRemoteNotifications?_resolve=push");
        // The answer is the string 0, not a boolean.
        assertEquals("javascript:push(\"0\");", lastUrl(web));

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.62);
        location.setTime(System.currentTimeMillis());
        // The GPS provider is enabled and given a current fix before the command, so
        // getGeolocation finds that location.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
        open(web, "app://getGeolocation?_resolve=geo");
        String answer = lastUrl(web);
        // For javascript:geo("..."); the substring drops the prefix and the final ); and leaves a
        // quoted, escaped JSON string; wrapping it as {"a":...} lets JSONObject unescape it, and
        // the text of a is then parsed as the location object.
        JSONObject json = new JSONObject(new JSONObject("{\"a\":" + answer.substring("javascript:geo(".length(), answer.length() - 2) + "}").getString("a"));
        assertEquals(55.75, json.getDouble("latitude"), 1e-9);
        assertEquals(37.62, json.getDouble("longitude"), 1e-9);
    }

    @Test
    public void messageAndPushReachTheUser() {
        MainActivity activity = startMain();
        ObservableWebView web = page(activity).getViewer();
        // showMessage shows an AlertDialog with the given button titles, and the negative button
        // calls the reject callback with an empty string.
        open(web, "app://showMessage?_title=Вопрос&_message=Продолжить&_resolve_title=Да&_reject_title=Нет&_resolve=yes&_reject=no");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:no(\"\");", lastUrl(web));

        // push posts a system notification under id 0 whose text comes from the text parameter and
        // is read back from the notification extras.
        open(web, "app://push?text=Новый пост");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Новый пост", shadowOf(notifications).getNotification(0).extras.getString("android.text"));
    }

    @Test
    public void smsResultComesBackToThePage() throws Exception {
        MainActivity activity = startMain();
        ObservableWebView web = page(activity).getViewer();
        open(web, "app://sendSMS?_message=код&_resolve=sent&_reject=failed");
        // Without _phone the command is rejected before any message is sent.
        assertEquals("javascript:failed(\"\");", lastUrl(web));

        open(web, "app://sendSMS?_phone=89000000000&_message=код&_resolve=sent&_reject=failed");
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        // The message goes through the default SmsManager, whose shadow records the parameters
        // instead of sending.
        assertEquals("89000000000", sms.getDestinationAddress());
        // Robolectric makes no pending result: the result is handed back as Android would
        activity.onActivityResult(ViewerFunction.PENDING_SMS, MainActivity.RESULT_OK, new Intent().putExtra(
                ViewerFunction.EXTRA_SMS_COMMAND, "app://sendSMS?_phone=89000000000&_message=код&_resolve=sent&_reject=failed"));
        assertEquals("javascript:sent(\"\");", lastUrl(web));
        // A PENDING_SMS result must carry the original command in EXTRA_SMS_COMMAND for the app to
        // know which callback to run; without it nothing new is loaded, so lastUrl keeps the
        // earlier answer.
        activity.onActivityResult(ViewerFunction.PENDING_SMS, MainActivity.RESULT_OK, new Intent());
        assertEquals("a result without its command answers nothing", "javascript:sent(\"\");", lastUrl(web));
    }

    @Test
    public void shareOffersTheCleanAddressAndTheBackendRecordsIt() throws Exception {
        MainActivity activity = startMain();
        ServerUtulities.getDID();
        waitFor(() -> ServerUtulities.RegDid != null);
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new android.content.pm.ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.Share";
        // A share target is registered for text/plain ACTION_SEND so that the chooser has an app
        // to put into EXTRA_INITIAL_INTENTS.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);

        ObservableWebView web = page(activity).getViewer();
        loaded(web, DOMAIN + "/feed/all?_view=feed");
        activity.findViewById(R.id.action_share).performClick();
        Intent toolbarShare = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("http://localhost:8089/feed/all", ((Intent) toolbarShare
                .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getStringExtra(Intent.EXTRA_TEXT));

        // share without _url is rejected.
        open(web, "app://share?_resolve=shared&_reject=no");
        assertEquals("javascript:no(\"\");", lastUrl(web));
        open(web, "app://share?_url=http%3A%2F%2Fapp.localhost%3A8089%2Ffeed%2Fpost%2F7%3F_title%3DX&_resolve=shared");
        assertEquals("javascript:shared(\"\");", lastUrl(web));

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent offered = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("http://localhost:8089/feed/post/7", offered.getStringExtra(Intent.EXTRA_TEXT));
        // The chooser's main EXTRA_INTENT, used for the e-mail body, carries the same address.
        assertEquals("the e-mail body", "http://localhost:8089/feed/post/7",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Backend.Device device = backend.devices.get(ServerUtulities.RegDid);
        // Only the chooser's result makes the app report the share, which the backend counts on
        // the device; the report goes over the network, hence waitFor.
        shadowOf(activity).receiveResult(chooser, MainActivity.RESULT_OK, new Intent());
        waitFor(() -> device.shares == 1);
    }
}
