/*
 * Returns Settings.Secure.ANDROID_ID; if the lookup throws, it logs a warning and returns null,
 * and the setting itself may also be null.
 */
package com.weltara.sdk.deviceutils;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Reads the device's ANDROID_ID; null when it can't be read.
 */
public class AndroidIdUtil {
    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            Log.w("AndroidIdUtil", "getAndroidId, Throwable: " + e.toString());
            return null;
        }
    }
}
