/*
 * Fetches string values from a ShareDeviceUtils object by method name through reflection, caching
 * the instance in a static field after the first successful lookup. Any failure yields an empty
 * string, logged only when debug is on.
 */
package com.weltara.sdk.deviceutils;

import android.util.Log;

import java.lang.reflect.Method;

public class DeviceUtilsManager {
    private static final String TAG = "DeviceUtilsManager";

    private static boolean mDebug = false;
    private static Object ShareDeviceUtilsObj = null;


    public static void Init() {
    }


    public static String GetValue(String funcName) {
        String result = "";

        try {
            final Class<?> deviceUtilsClassObj = Class.forName("com.weltara.sdk.deviceutils." + "ShareDeviceUtils");

            // The instance comes from a static getInstance if that returns non-null, otherwise
            // from the no-argument constructor.
            if (ShareDeviceUtilsObj == null) {
                Method func00 = deviceUtilsClassObj.getDeclaredMethod("getInstance");
                if (func00 != null) {
                    ShareDeviceUtilsObj = func00.invoke(deviceUtilsClassObj);
                }

                if (ShareDeviceUtilsObj == null) {
                    ShareDeviceUtilsObj = deviceUtilsClassObj.newInstance();
                }
            }

            if (ShareDeviceUtilsObj != null) {
                // getDeclaredMethod finds only a no-argument method declared on that class itself,
                // not inherited ones; a missing name throws and is caught.
                Method func01 = deviceUtilsClassObj.getDeclaredMethod(funcName);
                if (func01 != null) {
                    Object nameObj = func01.invoke(ShareDeviceUtilsObj);
                    if (nameObj != null) {
                        result = nameObj.toString();
                    }
                }
            }

        } catch (Throwable th) {
            if (mDebug) {
                Log.e(TAG, "GetValue, funcName: " + funcName + ", Throwable: " + th.toString());
            }
        }

        if (result == null) {
            if (mDebug) {
                Log.w(TAG, "GetValue, funcName: " + funcName + ", value is null");
            }
        }

        return result;
    }


    public static void setDebug(boolean debug) {
        mDebug = debug;

        // Also passes the flag directly to the ShareDeviceUtils singleton, without going through
        // reflection.
        ShareDeviceUtils.getInstance().setDebug(mDebug);
    }
}
