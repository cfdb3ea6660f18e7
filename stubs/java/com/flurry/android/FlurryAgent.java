/*
 * Stand-in for the Flurry analytics SDK, which no package registry serves. Analytics is not
 * rebuilt here: the stand-in only keeps the session open or closed.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    private static boolean sessionActive = false;

    public static void onStartSession(Context context, String apiKey) {
        sessionActive = true;
    }

    public static void onEndSession(Context context) {
        sessionActive = false;
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }
}
