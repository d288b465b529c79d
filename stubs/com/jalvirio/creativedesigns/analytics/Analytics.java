/*
 * Stand-in for the analytics service, which can't be had here: screens and events are recorded
 * in the log.
 */
package com.jalvirio.creativedesigns.analytics;

import android.content.Context;
import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";

    public static void trackScreen(Context context, String screen) {
        Log.i(TAG, "screen: " + screen);
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }
}
