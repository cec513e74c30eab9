package com.weltara.sdk.datareport;

import com.weltara.sdk.mufsdk.ShadowMufSDKManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libMufSDK's data report (native, absent): records each event it is sent.
 */
@Implements(DataReportManager.class)
public class ShadowDataReportManager {
    @Implementation
    protected static void nativeSend(String eventName, String eventData) {
        ShadowMufSDKManager.record("nativeSend " + eventName + " " + eventData);
    }

    @Implementation
    protected static void nativeSendSDK(String eventName, String eventData) {
        ShadowMufSDKManager.record("nativeSendSDK " + eventName + " " + eventData);
    }
}
