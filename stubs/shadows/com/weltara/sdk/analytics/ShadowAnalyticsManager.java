/*
 * Both natives only record their arguments through ShadowMufSDKManager.record; nothing is sent.
 */
package com.weltara.sdk.analytics;

import com.weltara.sdk.mufsdk.ShadowMufSDKManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libMufSDK's analytics (native, absent): records each event and provider callback.
 */
@Implements(AnalyticsManager.class)
public class ShadowAnalyticsManager {
    @Implementation
    protected static void nativeTrackEvent(String eventName, String parameters) {
        ShadowMufSDKManager.record("nativeTrackEvent " + eventName + " " + parameters);
    }

    @Implementation
    protected static void nativeOnEventCallback(String analyticsType, String callbackName, String parameters) {
        ShadowMufSDKManager.record("nativeOnEventCallback " + analyticsType + " " + callbackName + " " + parameters);
    }
}
