/*
 * Remembers in private preferences whether the app has run before.
 */
package fm.finch.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
	private static final String PREFS = "fm.finch.prefs";
	private static final String FIRST_LAUNCH = "first_launch";

	/** True on the first launch only */
	public static boolean isFirstLaunch(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// An absent key means a first run; the flag is then stored as false, so a second call,
		// even in the same process, returns false.
		boolean first = prefs.getBoolean(FIRST_LAUNCH, true);
		if (first) {
			prefs.edit().putBoolean(FIRST_LAUNCH, false).apply();
		}
		return first;
	}
}
