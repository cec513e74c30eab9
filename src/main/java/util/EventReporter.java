/*
 * Passes a named event and its params to the initialized downloader's depend.
 */
package util;

import com.bytedance.hades.downloader.impl.DownloaderImpl;

import org.json.JSONObject;

/**
 * Hands the downloader's own events to the depend, as the engine's events go.
 */
public class EventReporter {
    public static void onEvent(String event, JSONObject params) {
        // Events sent before the downloader is initialized are dropped.
        if (DownloaderImpl.isInitialized()) {
            DownloaderImpl.getInstance().depend.reportEvent(event, params);
        }
    }
}
