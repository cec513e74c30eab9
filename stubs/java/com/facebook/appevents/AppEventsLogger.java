package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Facebook's AppEventsLogger (an ad service, not rebuilt): logs the app's activation.
 */
public class AppEventsLogger {
    /**
     * Both methods here only write a log line; Facebook's AppEventsLogger records activation and
     * deactivation as app events for Facebook.
     */
    public static void activateApp(Context context) {
        Log.i("AppEventsLogger", "activateApp " + context.getPackageName());
    }

    public static void deactivateApp(Context context) {
        Log.i("AppEventsLogger", "deactivateApp " + context.getPackageName());
    }
}
