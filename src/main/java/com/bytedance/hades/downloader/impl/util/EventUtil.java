/*
 * Writes each event and its JSON parameters as one info line to the Android log.
 */
package com.bytedance.hades.downloader.impl.util;

import android.util.Log;

import org.json.JSONObject;

/**
 * Where the downloader's events end when the depend routes them nowhere else: the log.
 */
public class EventUtil {
    public static void reportEvent(String event, JSONObject params) {
        Log.i("Hades-J-Event", event + " " + params);
    }
}
