/*
 * Adapts the AppsFlyer SDK to the AnalyticsBase contract through one shared instance. init reads
 * an Enabled switch and an app id from the parameter map, passes the Android ID, then registers a
 * conversion listener and starts the SDK; nothing is tracked if init returns early. The listener
 * turns each SDK callback into a JSON string for mAnalyticsListener and caches selected app-open
 * attribution fields, which GetReportData later reads. trackEvent renames revenue and currency for
 * AppsFlyer and logs events with the context that init stored.
 */
package com.weltara.sdk.analytics.appsflyer;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.SingleInstallBroadcastReceiver;
import com.weltara.sdk.analytics.base.AnalyticsBase;
import com.weltara.sdk.analytics.base.AnalyticsType;
import com.weltara.sdk.analytics.base.IAnalyticsListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShareAppsflyer extends AnalyticsBase {
    private final String TAG = "ShareAppsflyer";

    private static ShareAppsflyer mInstance = null;
    /**
     * Attribution fields cached from the latest onAppOpenAttribution call, under the keys network,
     * campaign, adgroup and creative; it stays null until the first such callback.
     */
    private HashMap<String, String> mapReportData = null;

    /**
     * Creates the instance lazily; the second null check inside the lock stops two threads that
     * both saw null from each building one.
     */
    public static ShareAppsflyer getInstance() {
        if (mInstance == null) {
            synchronized (ShareAppsflyer.class) {
                if (mInstance == null) {
                    mInstance = new ShareAppsflyer();
                }
            }
        }
        return mInstance;
    }

    private ShareAppsflyer() {
    }

    @Override
    public String getSDKVersion() {
        return "";
    }

    @Override
    public void setListener(IAnalyticsListener listener) {
        super.setListener(listener);
    }

    /**
     * Returns an empty string when nothing is cached yet or the key is absent; for example
     * GetReportData("creative") returns the ad_id from the last app-open attribution.
     */
    public String GetReportData(String param) {
        if (mapReportData != null && !mapReportData.isEmpty() && mapReportData.containsKey(param)) {
            return mapReportData.get(param);
        }
        return "";
    }

    @Override
    public void init(final Context context, HashMap<String, Object> parameters) {
        if (parameters == null) {
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null");
            }
            return;
        }
        // The context is stored before the Enabled check, so getContext is set even when tracking
        // is disabled.
        setContext(context);

        try {
            // Only the exact strings "0" and "false" stop init; "False", "no" or a missing key let
            // it go on, and a null value throws inside this try and is ignored, so init also goes
            // on.
            if (parameters.containsKey("Enabled")) {
                String enabledStr = parameters.get("Enabled").toString();
                if (enabledStr.equals("0") || enabledStr.equals("false")) {
                    if (isDebug()) {
                        Log.w(TAG, "init, Enabled: " + enabledStr);
                    }
                    return;
                }
            }
        } catch (Throwable e) {

        }
        try {
            String ulid = "";
            // app_id wins over AppId when both are present; a null value makes toString throw, the
            // outer catch logs it, and the SDK is never started.
            if (parameters.containsKey("app_id")) {
                Object val = parameters.get("app_id");
                ulid = val.toString();
            } else if (parameters.containsKey("AppId")) {
                Object val = parameters.get("AppId");
                ulid = val.toString();
            }

            if (ulid == null || ulid.isEmpty()) {
                if (isDebug()) {
                    Log.e(TAG, "init, appId is null or empty");
                }
                return;
            }

            // Callbacks call mAnalyticsListener directly, so setListener must be called before the
            // SDK can deliver any of them.
            AppsFlyerConversionListener afAttributionListener = new AppsFlyerConversionListener() {
                @Override
                public void onAppOpenAttribution(Map<String, String> data) {
                    try {
                        JSONObject jsonObj = new JSONObject();
                        // Each key is copied in its own try, so one value that JSONObject rejects
                        // is logged and skipped without losing the rest.
                        for (String key : data.keySet()) {
                            try {
                                String val = data.get(key);
                                jsonObj.put(key, val);
                            } catch (Throwable e) {
                                if (isDebug()) {
                                    Log.e(TAG, "onAppOpenAttribution, key: " + key + ", Throwable: " + e.toString());
                                }
                            }
                        }
                        // Only keys present in this callback are overwritten, so values from an
                        // earlier attribution stay when the new data lacks them; media_source is
                        // stored as network and ad_id as creative.
                        if (null == mapReportData) {
                            mapReportData = new HashMap<>();
                        }
                        if (data.containsKey("media_source")) {
                            mapReportData.put("network", data.get("media_source"));
                        }
                        if (data.containsKey("campaign")) {
                            mapReportData.put("campaign", data.get("campaign"));
                        }
                        if (data.containsKey("adgroup")) {
                            mapReportData.put("adgroup", data.get("adgroup"));
                        }
                        if (data.containsKey("ad_id")) {
                            mapReportData.put("creative", data.get("ad_id"));
                        }
                        mAnalyticsListener.onAttributionChanged(AnalyticsType.appsflyer, jsonObj.toString());

                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.e(TAG, "onAppOpenAttribution, Throwable: " + e.toString());
                        }
                    }
                }

                @Override
                public void onAttributionFailure(String paramString) {
                    if (isDebug()) {
                        Log.d(TAG, "onAttributionFailure, paramString :" + paramString);
                    }
                }

                @Override
                public void onConversionDataFail(String errorAttributingUser) {
                    // The failure text is wrapped as a single message field, so "timeout" becomes
                    // {"message":"timeout"}.
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("message", errorAttributingUser);
                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.e(TAG, "onConversionDataFail, Throwable: " + e.toString());
                        }
                    }
                    mAnalyticsListener.onSessionTrackingFailed(AnalyticsType.appsflyer,
                            jsonObj.toString());
                }

                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    JSONObject jsonObj = new JSONObject();

                    // Values keep their original types in the JSON, so numbers and booleans from
                    // the SDK are not turned into strings.
                    for (String key : conversionData.keySet()) {
                        try {
                            Object val = conversionData.get(key);
                            jsonObj.put(key, val);
                        } catch (Throwable e) {
                            if (isDebug()) {
                                Log.e(TAG, "onConversionDataSuccess, Throwable: " + e.toString());
                            }
                        }
                    }
                    mAnalyticsListener.onSessionTrackingSucceeded(AnalyticsType.appsflyer,
                            jsonObj.toString());
                }
            };

            try {
                // A failure reading or passing the Android ID is only logged; init still goes on
                // to start the SDK.
                String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                AppsFlyerLib.getInstance().setAndroidIdData(android_id);
            } catch (Throwable e) {
                if (isDebug()) {
                    Log.e(TAG, "init, setAndroidIdData, Throwable: " + e.toString());
                }
            }

            AppsFlyerLib.getInstance().setDebugLog(isDebug());

            // init registers the app id and listener before start begins tracking; the application
            // context is passed rather than the caller's context.
            AppsFlyerLib.getInstance().init(ulid, afAttributionListener, context.getApplicationContext());
            AppsFlyerLib.getInstance().start(context.getApplicationContext());
            AppsFlyerLib.getInstance().logSession(context.getApplicationContext());

        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
        }
    }

    @Override
    public void trackEvent(String eventToken, HashMap<String, Object> parameters) {
        // Events without a name are dropped before any parameters are built.
        if (eventToken == null || eventToken.isEmpty()) {
            if (isDebug()) {
                Log.e(TAG, "trackEvent, eventToken is null or empty");
            }
            return;
        }

        Map<String, Object> eventValue = new java.util.HashMap<String, Object>();
        // revenue and currency move under the AppsFlyer parameter names and are removed from the
        // caller's map, which this call changes; other keys are copied as they are. For example
        // {revenue:"1.5", currency:"USD", level:3} sends REVENUE 1.5, CURRENCY "USD" and level 3,
        // leaving only level in parameters.
        if (parameters != null && !parameters.isEmpty()) {
            // A null or non-numeric revenue is logged and left out; the event is still sent.
            if (parameters.containsKey("revenue")) {
                try {
                    double revenue = Double.valueOf(parameters.get("revenue").toString());
                    eventValue.put(AFInAppEventParameterName.REVENUE, revenue);
                } catch (Throwable e) {
                    if (isDebug()) {
                        Log.e(TAG, "trackEvent, revenue, Throwable: " + e.toString());
                    }
                }
                parameters.remove("revenue");
            }
            if (parameters.containsKey("currency")) {
                String Currency = parameters.get("currency").toString();
                eventValue.put(AFInAppEventParameterName.CURRENCY, Currency);
                parameters.remove("currency");
            }
            for (String key : parameters.keySet()) {
                Object val = parameters.get(key);
                eventValue.put(key, val);
            }
        }

        try {
            // getContext returns the context stored by init, so an event logged before init passes
            // a null context.
            AppsFlyerLib.getInstance().logEvent(getContext(), eventToken, eventValue);
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "trackEvent, Throwable: " + e.toString());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Each broadcast goes to a new SingleInstallBroadcastReceiver; anything it throws is
            // printed and not rethrown.
            new SingleInstallBroadcastReceiver().onReceive(context, intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
