/*
 * Reports the freshest last-known fix among the enabled location providers as JSON text. The
 * LocationManager is set only when getInstance first builds the instance, so getLocation, though
 * static, needs getInstance to have run.
 */
package fm.finch.thtclub;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import fm.finch.widgets.ObservableWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's location, as the LocationManager last knows it.
 */
public class Gps {
	private static Gps instance = null;
	private static LocationManager mLocationManager;

	private Gps(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static Gps getInstance(Context context) {
		if (instance == null) {
			instance = new Gps(context.getApplicationContext());
		}
		return instance;
	}

	/** The location as JSON text, "" when none is known */
	public static String getLocation(ObservableWebView viewer, Uri command) {
		Location best = null;
		try {
			for (String provider : mLocationManager.getProviders(true)) {
				Location location = mLocationManager.getLastKnownLocation(provider);
				// The newest fix wins by its timestamp, whichever provider gave it.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
			if (best == null) {
				return "";
			}
			JSONObject json = new JSONObject();
			json.put("latitude", best.getLatitude());
			json.put("longitude", best.getLongitude());
			json.put("accuracy", best.getAccuracy());
			return json.toString();
		} catch (SecurityException | JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
}
