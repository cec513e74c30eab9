package com.weltara.sdk.mufsdk;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for libMufSDK (native, absent), the SDK core: keeps and logs each call it gets, as
 * "nativeName arg...", so a run can read what the SDK was given; update ticks are counted. The
 * DataReportManager and AnalyticsManager shadows record here too.
 */
@Implements(MufSDKManager.class)
public class ShadowMufSDKManager {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public static final AtomicInteger updates = new AtomicInteger();

    public static void record(String call) {
        Log.i("MufSDK", call);
        calls.add(call);
    }

    @Implementation
    protected static void nativeInitApp(String appInfo) {
        record("nativeInitApp " + appInfo);
    }

    @Implementation
    protected static void nativeOnApplicationPause(boolean isPause) {
        record("nativeOnApplicationPause " + isPause);
    }

    @Implementation
    protected static void nativeSetLogLevel(int nLevel) {
        record("nativeSetLogLevel " + nLevel);
    }

    @Implementation
    protected static void nativeSetReadWritePath(String rwPath) {
        record("nativeSetReadWritePath " + rwPath);
    }

    @Implementation
    protected static void nativeSetUserInformation(String userInfomation) {
        record("nativeSetUserInformation " + userInfomation);
    }

    @Implementation
    protected static void nativeUpdate(float deltaTime) {
        updates.incrementAndGet();
    }
}
