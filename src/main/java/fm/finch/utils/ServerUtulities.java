package fm.finch.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import fm.finch.model.Screen;
import fm.finch.thtclub.MainActivity;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's session with the backend: the did sent as X-Native header and d_session cookie.
 */
public class ServerUtulities {

	/** device session id, null until the backend gave one */
	public static String RegDid = null;
	/** push registration id: nothing registers for push, so it stays empty */
	public static String mIdPush = "";

	private static AsyncHttpClient client() {
		AsyncHttpClient ach = new AsyncHttpClient();
		ach.addHeader("X-Native", RegDid);
		ach.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		return ach;
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		return Screen.getInstance(MainActivity.mActivity).getDomain() + relativeUrl;
	}

	/** Registers the device with the backend and keeps the did it answers */
	public static void getDID() {
		RequestParams params = new RequestParams("data", getJsonForRegistration());
		client().post(getAbsoluteUrl("/device/register"), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					setDid(response.getString("did"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	public static void setDid(String did) {
		if (Screen.isDebug) {
			Log.d("logs", "did: " + did);
		}
		RegDid = did;
	}

	/** The device's data as JSON text, "" when it can't be built */
	public static String getJsonForRegistration() {
		try {
			Context context = MainActivity.mActivity;
			JSONObject json = new JSONObject();
			json.put("platform", "android");
			json.put("os", Build.VERSION.RELEASE);
			json.put("model", Build.MODEL);
			json.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			json.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			json.put("pushId", mIdPush);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The settings form of a new post; its status is ok for a registered did */
	public static void getSettingsForm(JsonHttpResponseHandler handler) {
		client().post(getAbsoluteUrl("/userpost/create/info"), null, handler);
	}

	/** Tells the backend that the user shared */
	public static void async_post_share() throws UnsupportedEncodingException {
		client().post(getAbsoluteUrl("/device/share"), null, new JsonHttpResponseHandler());
	}
}
