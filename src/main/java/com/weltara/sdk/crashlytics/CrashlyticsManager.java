/*
 * Keeps one registry of crash-reporting providers keyed by type name and fans events out to every
 * registered provider. The string form of init parses JSON into a map and resolves the enum, then
 * hands off to the typed init, which loads the provider class by reflection, gets its instance,
 * copies in the debug flag, calls its init with the stored context and registers it.
 * sendUncaughtException and setUserInfo then loop over the registry, keeping each provider's
 * failures apart. The two static helpers throw test exceptions on a background thread or on the UI
 * thread.
 */
package com.weltara.sdk.crashlytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.weltara.sdk.crashlytics.base.CrashlyticsBase;
import com.weltara.sdk.crashlytics.base.CrashlyticsType;
import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;
import com.weltara.sdk.tools.ActivityUtil;
import com.weltara.sdk.tools.JsonUtil;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class CrashlyticsManager {
    private final String TAG = "CrashlyticsManager";
    private static CrashlyticsManager mInstance = null;

    /**
     * Registered providers keyed by CrashlyticsType.getName(); a type is added only after its init
     * call returns, and its presence here is what blocks a repeat init.
     */
    private Map<String, CrashlyticsBase> mCrashlytics = null;
    private boolean mDebug = false;
    private Context mContext = null;

    private Map<String, String> mConfigs = null;

    public static CrashlyticsManager getInstance() {
        if (mInstance == null) {
            mInstance = new CrashlyticsManager();
        }
        return mInstance;
    }

    /**
     * A failure to load the native MufSDK library is logged whatever the debug flag says; the
     * context comes from the current activity and may be null, in which case init tries again.
     */
    private CrashlyticsManager() {
        try {
            System.loadLibrary("MufSDK");
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary, MufSDK, Throwable: " + e.toString());
        }
        if (mCrashlytics == null) {
            mCrashlytics = new HashMap<>();
        }
        if (mContext == null) {
            mContext = ActivityUtil.getInstance().getCurrentActivity();
        }
    }

    public void init(CrashlyticsType crashlyticsType, HashMap<String, Object> parameters) {
        if (crashlyticsType == null) {
            if (mDebug) {
                Log.e(TAG, "init, crashlyticsType is null");
            }
            return;
        }
        // An empty map is refused as well as null, so a provider is only initialized with at least
        // one setting.
        if (parameters == null || parameters.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "init, parameters is null or empty");
            }
            return;
        }
        try {
            if (mContext == null) {
                mContext = ActivityUtil.getInstance().getCurrentActivity();
            }
            String typeName = crashlyticsType.getName();
            // A type already registered is skipped, so repeated init calls for it never initialize
            // it twice.
            if (mCrashlytics.containsKey(typeName)) {
                if (mDebug) {
                    Log.w(TAG, "init, type: " + typeName + " is inited");
                }
                return;
            }
            String clazzName = crashlyticsType.getClazzName();

            try {
                Object objType = null;

                // The class path is the package plus the type name plus the class name, for
                // example type "x" with class "Y" gives com.weltara.sdk.crashlytics.x.Y.
                Class<?> objClazz = Class.forName("com.weltara.sdk.crashlytics." + typeName + "." + clazzName);
                // getDeclaredMethod throws if the class declares no getInstance, and the catch
                // below logs it; invoke passes the class as receiver, which a static method
                // ignores, and newInstance runs only when getInstance returns null.
                Method getInstance = objClazz.getDeclaredMethod("getInstance");
                if (null != getInstance) {
                    objType = getInstance.invoke(objClazz);
                }
                if (null == objType) {
                    objType = objClazz.newInstance();
                }

                try {
                    // The current mDebug value is copied into the provider only here, so setDebug
                    // must be called before init for the provider to get it.
                    Method setDebug = objClazz.getMethod("setDebug", boolean.class);
                    if (null != setDebug) {
                        setDebug.invoke(objType, mDebug);
                    }
                } catch (Throwable e) {
                    if (mDebug) {
                        Log.e(TAG, "init, setDebug, Throwable: " + e.toString());
                    }
                }

                // init must be declared on the provider class itself with a (Context, HashMap)
                // signature; the instance is registered only if this call and the cast to
                // CrashlyticsBase both succeed.
                Method init = objClazz.getDeclaredMethod("init", Context.class, HashMap.class);
                init.invoke(objType, mContext, parameters);
                mCrashlytics.put(typeName, (CrashlyticsBase) objType);
                if (mDebug) {
                    Log.d(TAG, "init, type: " + typeName + ", count: " + mCrashlytics.size());
                }

            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "init, can not init: " + typeName + ", from: " + clazzName + ", Throwable: " + e.toString());
                }
            }

        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public void init(String crashlyticsType, String parametersJsonStr) {
        if (crashlyticsType == null || crashlyticsType.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "init, crashlyticsType is null or empty");
            }
            return;
        }
        if (parametersJsonStr == null || parametersJsonStr.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "init, parametersJsonStr is null or empty");
            }
            return;
        }
        try {
            // Invalid JSON throws here and nothing is initialized.
            JSONObject jsonObject = new JSONObject(parametersJsonStr);
            HashMap<String, Object> parameters = JsonUtil.jsonToHashMap(jsonObject);
            // The name is lowercased before lookup, so "ABC" and "abc" resolve alike but only to a
            // constant spelled in lowercase; an unknown name makes valueOf throw, which is logged.
            CrashlyticsType type = Enum.valueOf(CrashlyticsType.class, crashlyticsType.toLowerCase());
            init(type, parameters);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public boolean isAvailable(String crashlyticsType) {
        if (crashlyticsType != null && !crashlyticsType.isEmpty()) {
            try {
                crashlyticsType = crashlyticsType.toLowerCase();
                if (mCrashlytics.containsKey(crashlyticsType)) {
                    return true;
                }
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "isAvailable, Throwable: " + e.toString());
                }
            }
        }
        return false;
    }

    public void sendUncaughtException(Thread thread, Throwable throwable) {
        // A null thread is replaced by the calling thread before being passed on.
        if (null == thread) {
            thread = Thread.currentThread();
        }
        if (mCrashlytics != null && mCrashlytics.size() > 0) {
            // Each provider gets the exception in its own try, so one failing provider does not
            // stop the rest from reporting.
            for (CrashlyticsBase crashlytics : mCrashlytics.values()) {
                try {
                    crashlytics.SendUncaughtException(thread, throwable);
                } catch (Throwable e) {
                    if (mDebug) {
                        Log.e(TAG, "sendUncaughtException, Throwable: " + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Also passes the flag to MufCrashlyticsUtil; providers already registered keep the value they
     * were given at init.
     */
    public void setDebug(boolean debug) {
        mDebug = debug;
        MufCrashlyticsUtil.setDebug(debug);
    }

    public void setUserInfo(String userInfoJson) {
        if (userInfoJson == null || userInfoJson.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "setUserinfo, parameters is null or empty");
            }
            return;
        }
        try {
            if (mCrashlytics != null) {
                JSONObject jsonObject = new JSONObject(userInfoJson);
                HashMap<String, Object> hmUserInfo = JsonUtil.jsonToHashMap(jsonObject);

                // The JSON is parsed once and the same map goes to every provider; a provider's
                // own failure is ignored without logging.
                for (CrashlyticsBase base : mCrashlytics.values()) {
                    if (base != null) {
                        try {
                            base.setUserInfo(hmUserInfo);
                        } catch (Throwable e) {

                        }
                    }
                }
            }
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "setUserinfo, Throwable: " + e.toString());
            }
        }
    }

    public interface ReportCallback {
        public void onCallback(String callType, HashMap<String, String> conversionData);
    }


    /**
     * Starts a thread that waits 500 ms and then throws an uncaught RuntimeException stamped with
     * the current GMT time.
     */
    public static void threadThrowable() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Throwable e) {
                }
                long createTime = System.currentTimeMillis();
                Date date = new Date(createTime);
                throw new RuntimeException("Test Thread Exception, " + date.toGMTString());
            }
        }).start();
    }

    public static void MainThreadThrowable() {
        // Same as threadThrowable, but the task is posted to the UI thread, so the 500 ms sleep
        // and the exception both happen there.
        ActivityUtil.getInstance().runTaskOnUIThread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Throwable e) {
                }
                long createTime = System.currentTimeMillis();
                Date date = new Date(createTime);
                throw new RuntimeException("Test MainThread Exception, " + date.toGMTString());
            }
        });
    }
}
