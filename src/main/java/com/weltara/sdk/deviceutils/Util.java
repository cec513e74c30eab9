/*
 * Static device readers for the telephony id, ANDROID_ID, memory info, ABIs, Wi-Fi MAC and the
 * Play advertising id; the ones that can fail catch it and return null. The ad-id readers reach
 * AdvertisingIdClient by reflection, so the app builds and runs without that library.
 */
package com.weltara.sdk.deviceutils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;

/**
 * Device readers for ShareDeviceUtils. Each answers null where the platform refuses or lacks the
 * value.
 */
public class Util {
    public static String getDeviceId(Activity activity) {
        try {
            // Needs the phone-state permission; without it the SecurityException is caught and
            // null is returned.
            return ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Throwable e) {
            return null;
        }
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // Lowercase two-digit hex per byte, so a digest always gives 32 characters: byte
                // 0x0a becomes 0a. A null text is caught and gives null.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return AndroidIdUtil.getAndroidId(context);
    }

    public static ActivityManager.MemoryInfo GetMemoryInfo(Activity activity) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    @SuppressWarnings("deprecation")
    public static String getCpuAbi() {
        // The deprecated field holds only the primary ABI; getSupportedAbis lists all of them in
        // order.
        return Build.CPU_ABI;
    }

    public static String getMacAddress(Context context) {
        try {
            return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo().getMacAddress();
        } catch (Throwable e) {
            return null;
        }
    }

    /** Play services' AdvertisingIdClient info, when that library is in the app; else null. */
    static Object getAdvertisingIdInfo(Context context) {
        try {
            // Looked up by name, so there is no compile-time dependency. invoke with a null target
            // calls the static method, and any failure, a missing class included, gives null.
            return Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getPlayAdId(Context context) {
        try {
            Object info = getAdvertisingIdInfo(context);
            return info == null ? null : (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Boolean isPlayTrackingEnabled(Context context) {
        try {
            Object info = getAdvertisingIdInfo(context);
            // Inverts the limit flag, so the result is null, false when tracking is limited, or
            // true.
            return info == null ? null : !(Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
        } catch (Throwable e) {
            return null;
        }
    }
}
