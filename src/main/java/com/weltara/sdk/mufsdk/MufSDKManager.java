/*
 * Bridges an Android app to the native MufSDK library through a lazily created singleton that
 * loads the library and hands each call to a static native method, turning map arguments into JSON
 * strings first. initApp records the activity, passes a writable data path and the app info to
 * native code, then starts a timer that drives native updates on the UI thread. Every native call
 * is wrapped so any Throwable, including a link error after a failed library load, is swallowed
 * and logged only when mDebug is set.
 */
package com.weltara.sdk.mufsdk;

import android.app.Activity;
import android.util.Log;

import com.weltara.sdk.deviceutils.DeviceEnvironment;
import com.weltara.sdk.tools.ActivityUtil;
import com.weltara.sdk.tools.JsonUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MufSDKManager {
    /**
     * Created at most once, by the first initApp call with non-empty app info, so later calls
     * never start a second tick; nothing here cancels it.
     */
    private Timer mNativeUpdateTimer = null;
    private static MufSDKManager mInstance;

    private final static String TAG = "MufSDKManager";

    /**
     * Stays false in this code, so every catch below logs nothing; only the empty-path message in
     * initReadWritePath is logged regardless of this flag.
     */
    private boolean mDebug = false;


    private MufSDKManager() {
        try {
            // A load failure is only logged and the instance is still created; each later native
            // call then throws, and that method's own catch absorbs it.
            System.loadLibrary("MufSDK");
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary, MufSDK, Throwable: " + e.toString());
        }
    }

    public static MufSDKManager getInstance() {
        if (mInstance == null) {
            mInstance = new MufSDKManager();
        }
        return mInstance;
    }

    public void initApp(final Activity activity, HashMap<String, String> appInfos) {
        SetMainThreadLooper();

        ActivityUtil.getInstance().setCurrentActivity(activity);

        // Runs before the appInfos check, so the activity and data path reach native code even
        // when no app info is given.
        initReadWritePath(activity);

        try {
            // Null or empty app info skips both native initialisation and the update timer.
            if (appInfos != null && !appInfos.isEmpty()) {
                String appInfo = JsonUtil.MapToJson(appInfos);
                nativeInitApp(appInfo);

                if (mNativeUpdateTimer == null) {
                    Timer updateTimer = new Timer();
                    // Waits 1000 ms, then fires every 200 ms on the timer's own thread; each tick
                    // is posted to the UI thread so nativeUpdate runs there, passing 0.2 seconds
                    // to match the 200 ms period.
                    updateTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The activity captured here is the one from the first call that
                            // created the timer; later initApp calls with another activity still
                            // post through this one.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MufSDKManager.getInstance().update(0.2f);
                                }
                            });
                        }
                    }, 1000, 200);
                    mNativeUpdateTimer = updateTimer;
                }
            }
        } catch (Throwable e) {
            if (mDebug) Log.e(TAG, "initApp, Throwable: " + e.toString());
        }
    }

    public void onApplicationPause(boolean isPause) {
        try {
            nativeOnApplicationPause(isPause);
        } catch (Throwable e) {
            if (mDebug) Log.e(TAG, "onApplicationPause, Throwable: " + e.toString());
        }
    }

    public void setLogLevel(int nLevel) {
        try {
            nativeSetLogLevel(nLevel);
        } catch (Throwable e) {
            if (mDebug) Log.e(TAG, "setLogLevel, Throwable: " + e.toString());
        }
    }

    public void setUserInfomation(HashMap<String, String> userInfo) {
        try {
            if (userInfo != null && !userInfo.isEmpty()) {
                String userInfomation = JsonUtil.MapToJson(userInfo);
                nativeSetUserInformation(userInfomation);
            }
        } catch (Throwable e) {
            if (mDebug) Log.e(TAG, "setUserInfomation, Throwable: " + e.toString());
        }
    }


    private void update(float deltaTime) {
        try {
            nativeUpdate(deltaTime);
        } catch (Throwable e) {
            if (mDebug) Log.e(TAG, "update, Throwable: " + e.toString());
        }
    }

    private void SetMainThreadLooper() {
    }

    private void initReadWritePath(Activity activity) {
        String rwPath = null;

        try {
            rwPath = DeviceEnvironment.GetPersistentDataPath(activity);
        } catch (Throwable e) {
            if (mDebug) Log.e(TAG, "initReadWritePath, Throwable: " + e.toString());
        }

        // A throw from GetPersistentDataPath leaves rwPath null, so both that and an empty path
        // end here without any native call.
        if (rwPath == null || rwPath.isEmpty()) {
            Log.e(TAG, "initReadWritePath, rwPath is null or empty");
            return;
        }

        try {
            nativeSetReadWritePath(rwPath);
        } catch (Throwable e) {
            if (!mDebug) return;
            Log.e(TAG, "initReadWritePath, nativeSetReadWritePath, Throwable: " + e.toString());
        }
    }

    private static native void nativeInitApp(String appInfo);

    private static native void nativeOnApplicationPause(boolean isPause);

    private static native void nativeSetLogLevel(int nLevel);

    private static native void nativeSetReadWritePath(String rwPath);

    private static native void nativeSetUserInformation(String userInfomation);

    private static native void nativeUpdate(float deltaTime);
}
