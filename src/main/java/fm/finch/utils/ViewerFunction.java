/*
 * Dispatches native commands from an ObservableWebView, each sent as a URI whose host names the
 * action and whose query parameters carry the arguments. Each handler does its native work and
 * usually answers through mViewer.performJS(command, result, success), passing back the same URI.
 * State is shared through statics: Screen.localStorage for key/value data and ServerUtulities for
 * the device id and push id. Some paths send no reply at all, such as deviceupdate, missing
 * storage, a missing key or a missing Gps instance. An SMS only reports failure here; its outcome
 * otherwise returns later through the activity with PENDING_SMS.
 */
package fm.finch.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Log;

import fm.finch.agentapp.R;
import fm.finch.model.Screen;
import fm.finch.thtclub.Gps;
import fm.finch.thtclub.MainActivity;
import fm.finch.widgets.ObservableWebView;

public class ViewerFunction {
	public static int PENDING_SMS = 14112;
	public static String EXTRA_SMS_COMMAND = "fm.finch.command";

	private Activity mContext;
	private ObservableWebView mViewer;

	public ViewerFunction(Activity ctx, ObservableWebView viewer) {
		mContext = ctx;
		mViewer = viewer;
	}

	/**
	 * Each host is tested in its own if; since the strings differ, at most one handler runs.
	 * Unknown hosts are ignored with no reply.
	 */
	public void executeJS(final Uri command) {
		if (command.getHost().equals("showMessage")) {
			showMessage(command);
		}
		if (command.getHost().equals("giveMeSession")) {
			giveMeSession(command);
		}
		if (command.getHost().equals("push")) {
			localPush(command);
		}
		if (command.getHost().equals("getData")) {
			deviceData(command);
		}
		if (command.getHost().equals("getDid")) {
			getDid(command);
		}
		if (command.getHost().equals("setDid")) {
			setDid(command);
		}
		if (command.getHost().equals("putLocalData")) {
			putLocalData(command);
		}
		if (command.getHost().equals("getLocalData")) {
			getLocalData(command);
		}
		if (command.getHost().equals("getDeviceId")) {
			getDeviceId(command);
		}
		if (command.getHost().equals("getGeolocation")) {
			getGeolocation(command);
		}
		if (command.getHost().equals("sendSMS")) {
			sendSMS(command);
		}
		if (command.getHost().equals("share")) {
			share(command);
		}
		if (command.getHost().equals("deviceupdate")) {
			deviceUpdate(command);
		}
		if (command.getHost().equals("isRegisteredForRemoteNotifications")) {
			isRegisteredForRemoteNotifications(command);
		}
	}

	/**
	 * Ignores the command and sends no callback to the page.
	 */
	private void deviceUpdate(Uri command) {
		ServerUtulities.getDID();
	}

	/***  sends setDid to djs with did as param **/
	private void setDid(Uri command) {
		// Starts as "" so that if reading the query throws, which Android's Uri does for opaque
		// URIs, the value still counts as missing. The page is then answered with the string
		// "null" and success false.
		String newDid = "";
		try {
			newDid = command.getQueryParameter("_did");
		} catch (Exception e) {
		}
		if (newDid == null || newDid.isEmpty()) {
			mViewer.performJS(command, "null", false);
		} else {
			ServerUtulities.setDid(newDid);
			mViewer.performJS(command, newDid, true);
		}
	}

	/***  sends getDid to djs with did as param **/
	private void getDid(Uri command) {
		mViewer.performJS(command, ServerUtulities.RegDid, true);
	}

	/***  sends getLocalData to djs where get local data by key **/
	private void getLocalData(Uri command) {
		if (Screen.isDebug) Log.d("logs", "=== app:" + command.toString());
		// With no storage, or with no _key parameter, the method returns without replying.
		if (Screen.localStorage != null) {
			String key;
			try {
				key = command.getQueryParameter("_key");
				if (key == null) {
					return;
				}
			} catch (NullPointerException e) {
				if (Screen.isDebug) e.printStackTrace();
				return;
			}
			mViewer.performJS(command, Screen.localStorage.get(key), true);
		}
	}

	/***  sends putLocalData to djs where put key value to local storage **/
	private void putLocalData(Uri command) {
		if (Screen.isDebug) Log.d("logs", "=== app:" + command.toString());
		if (Screen.localStorage != null) {
			String key;
			String value;
			try {
				key = command.getQueryParameter("_key");
				value = command.getQueryParameter("_value");
				// Both _key and _value must be present; otherwise nothing is stored and no reply
				// is sent.
				if (key == null || value == null) {
					return;
				}
			} catch (NullPointerException e) {
				if (Screen.isDebug) e.printStackTrace();
				return;
			}
			Screen.localStorage.put(key, value);
			mViewer.performJS(command, "", true);
		}
	}

	/***  sends getData Info to djs in JSON format **/
	private void deviceData(Uri command) {
		String resolve = ServerUtulities.getJsonForRegistration();
		// Success is tied to the JSON being non-empty.
		mViewer.performJS(command, resolve, !resolve.isEmpty());
	}

	/***  sends share to djs where callback is share was performed or not **/
	private void share(Uri command) {
		String url = null;
		// Opaque URIs such as "app:share" have no query to read, so _url stays null and the reply
		// is a failure.
		if (!command.isOpaque()) {
			url = command.getQueryParameter("_url");
		}

		if (url != null) {
			SharePerform sp = new SharePerform(mContext, url);
			sp.perform();
			// Success is reported as soon as the chooser is started, not after the user actually
			// shares.
			mViewer.performJS(command, "", true);
		} else {
			mViewer.performJS(command, "", false);
		}

	}

	/*** sends isRegisteredForRemoteNotifications to djs with callback if mIdPush is empty or not **/
	private void isRegisteredForRemoteNotifications(Uri uri) {
		if (Screen.isDebug) {
			Log.d("logs", "isRegisteredForRemoteNotifications: " + ServerUtulities.mIdPush);
		}
		// Answers "1" when a push id is held and "0" when it is empty.
		mViewer.performJS(uri, ServerUtulities.mIdPush.isEmpty() ? "0" : "1", true);
	}

	/*** sends sendSMS to djs with callback if SMS was sent or not **/
	private void sendSMS(Uri command) {
		try {
			String reciever = command.getQueryParameter("_phone");
			String message = command.getQueryParameter("_message");
			// The command string rides in the intent, so the send result delivered to this
			// activity under PENDING_SMS carries the original command.
			Intent intent = new Intent(mContext, MainActivity.class).putExtra(EXTRA_SMS_COMMAND, command.toString());
			PendingIntent pi = mContext.createPendingResult(PENDING_SMS, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			SmsManager smsManager = SmsManager.getDefault();
			// Uses the default service center and asks for no delivery report; only the sent
			// status comes back, through pi.
			smsManager.sendTextMessage(reciever, null, message, pi, null);
		} catch (Exception e) {
			mViewer.performJS(command, "", false);
		}
	}

	/*** sends getGeolocation to djs with callback with the location **/
	public void getGeolocation(Uri uri) {
		// When Gps has no instance, no reply is sent.
		if (Gps.getInstance(mContext) != null) {
			mViewer.performJS(uri, Gps.getLocation(mViewer, uri), true);
		}
	}

	/*** sends getDeviceId to djs with callback with the android id string **/
	private void getDeviceId(Uri uri) {
		String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		mViewer.performJS(uri, android_id, true);

	}

	/*** shows a local notification with the given text **/
	private void localPush(Uri uri) {
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, MainActivity.class), 0);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(mContext)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle("THT Club")
						.setStyle(new NotificationCompat.BigTextStyle().bigText(uri.getQueryParameter("text")))
						.setSound(alarmSound)
						.setContentText(uri.getQueryParameter("text"));

		mBuilder.setContentIntent(contentIntent);
		// The fixed id 0 means each new local push replaces the previous one.
		mNotificationManager.notify(0, mBuilder.build());
	}

	/*** sends giveMeSession to djs with callback did as param **/
	private void giveMeSession(Uri command) {
		// Success is true whenever RegDid is non-null.
		mViewer.performJS(command, ServerUtulities.RegDid, ServerUtulities.RegDid != null);
	}

	/*** show dialog with callback **/
	private void showMessage(final Uri uri) {
		String title = uri.getQueryParameter("_title");
		String msg = uri.getQueryParameter("_message");
		String resolve_title = uri.getQueryParameter("_resolve_title");
		String reject_title = uri.getQueryParameter("_reject_title");

		// The dialog cannot be dismissed without a button, so the page always gets a callback:
		// true for the positive button and false for the negative one.
		new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle(title)
				.setCancelable(false)
				.setMessage(msg)
				.setPositiveButton(resolve_title, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mViewer.performJS(uri, "", true);
					}
				})
				.setNegativeButton(reject_title, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mViewer.performJS(uri, "", false);
					}
				})
				.show();
	}
}
