package com.appsflyer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK (ad attribution, not rebuilt). start attributes the install from
 * the referrer the SingleInstallBroadcastReceiver kept (utm_source as media_source, utm_campaign
 * as campaign, ...), or as organic when there is none, on the main thread; events are logged.
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();
    private String devKey;
    private AppsFlyerConversionListener listener;
    private String androidId;
    private boolean debugLog;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
        if (debugLog) {
            Log.d(TAG, "init " + devKey + " for " + context.getPackageName());
        }
        return this;
    }

    /**
     * This stub builds attribution from the referrer stored on the device and hands it to the
     * listener locally. The AppsFlyer SDK instead obtains conversion data from its servers.
     */
    public void start(Context context) {
        String referrer = context.getSharedPreferences(SingleInstallBroadcastReceiver.PREFS, Context.MODE_PRIVATE)
                .getString("referrer", null);
        final Map<String, Object> conversion = new HashMap<String, Object>();
        final Map<String, String> attribution = new HashMap<String, String>();
        if (referrer == null) {
            conversion.put("af_status", "Organic");
        } else {
            conversion.put("af_status", "Non-organic");
            Uri query = Uri.parse("?" + referrer);
            String[][] names = {{"utm_source", "media_source"}, {"utm_campaign", "campaign"},
                    {"utm_content", "adgroup"}, {"utm_term", "ad_id"}};
            for (String[] name : names) {
                String value = query.getQueryParameter(name[0]);
                if (value != null) {
                    conversion.put(name[1], value);
                    attribution.put(name[1], value);
                }
            }
        }
        Log.i(TAG, "start " + devKey + " android_id=" + androidId + " " + conversion);
        final AppsFlyerConversionListener target = listener;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onConversionDataSuccess(conversion);
                if (!attribution.isEmpty()) {
                    target.onAppOpenAttribution(attribution);
                }
            }
        });
    }

    /**
     * Sessions and events are only logged in this stub; the SDK sends them to AppsFlyer.
     */
    public void logSession(Context context) {
        Log.i(TAG, "logSession " + devKey);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "logEvent " + eventName + " " + new java.util.TreeMap<String, Object>(eventValues));
    }
}
