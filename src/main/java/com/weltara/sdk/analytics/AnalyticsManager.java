/*
 * A singleton that hosts a set of analytics providers and manages them through one interface. Each
 * provider is located by reflection from its AnalyticsType, configured and initialized, then
 * stored in a map keyed by type name. Later lifecycle calls, user info and events go to every
 * registered provider, or to the one matching a type string. Results reported by providers come
 * back through one shared listener. That listener passes them to the registered Java listeners and
 * then, if native listening is on, to the loaded native library.
 */
package com.weltara.sdk.analytics;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.weltara.sdk.analytics.base.AnalyticsBase;
import com.weltara.sdk.analytics.base.AnalyticsType;
import com.weltara.sdk.analytics.base.IAnalyticsListener;
import com.weltara.sdk.tools.ContextUtil;
import com.weltara.sdk.tools.JsonUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 统计管理器
 */
public class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";
    /**
     * Created on the first getInstance call and never replaced.
     */
    private static AnalyticsManager mInstance = null;
    /**
     * Read at each log site, and passed to providers only when they are initialized. Changing it
     * later does not change the debug flag of providers already set up.
     */
    private boolean mDebug = false;
    private Context mContext = null;
    private IAnalyticsListener mAnalyticsListener = null;
    /**
     * Registered providers, keyed by AnalyticsType.getName(). An entry is added only after a
     * provider's init succeeded. No code here removes entries.
     */
    private Map<String, AnalyticsBase> mAnalytics = null;
    /**
     * Stays null until the first addListener call, so each dispatch loop checks for null first.
     */
    private List<IAnalyticsListener> mAnalyticsListeners = null;
    /**
     * Builds the single callback object that every provider receives through setListener. It is
     * built once and shared by all providers. Every callback works the same way. An empty or null
     * payload becomes "{}". Each Java listener then runs in its own try block, so one that throws
     * does not stop the rest. Finally the event goes to the native side.
     */
    private void initListener() {
        if (mAnalyticsListener == null) {
            mAnalyticsListener = new IAnalyticsListener() {
                @Override
                public void onAttributionChanged(AnalyticsType type, String parameters) {
                    // Turning an empty value into "{}" means listeners and native code always get
                    // a JSON object string. For example, null becomes "{}".
                    if (parameters == null || parameters.isEmpty()) {
                        parameters = "{}";
                    }

                    if (mAnalyticsListeners != null) {
                        for (int i = 0; i < mAnalyticsListeners.size(); i++) {
                            try {
                                mAnalyticsListeners.get(i).onAttributionChanged(type, parameters);
                            } catch (Throwable e) {
                                if (mDebug) {
                                    Log.e(TAG, "onAttributionChanged, Throwable: " + e.toString());
                                }
                            }
                        }
                    }

                    // Runs after all Java listeners have been called. This call is the only route
                    // from these callbacks into the native library.
                    nativeOnEvent(type.getName(), "onAttributionChanged", parameters);
                }

                @Override
                public void onEventTrackingFailed(AnalyticsType type, String error) {
                    if (error == null || error.isEmpty()) {
                        error = "{}";
                    }

                    if (mAnalyticsListeners != null) {
                        for (int i = 0; i < mAnalyticsListeners.size(); i++) {
                            try {
                                mAnalyticsListeners.get(i).onEventTrackingFailed(type, error);
                            } catch (Throwable e) {
                                if (mDebug) {
                                    Log.e(TAG, "onEventTrackingFailed, Throwable: " + e.toString());
                                }
                            }
                        }
                    }

                    nativeOnEvent(type.getName(), "onEventTrackingFailed", error);
                }

                @Override
                public void onEventTrackingSucceeded(AnalyticsType type, String parameters) {
                    if (parameters == null || parameters.isEmpty()) {
                        parameters = "{}";
                    }

                    if (mAnalyticsListeners != null) {
                        for (int i = 0; i < mAnalyticsListeners.size(); i++) {
                            try {
                                mAnalyticsListeners.get(i).onEventTrackingSucceeded(type, parameters);
                            } catch (Throwable e) {
                                if (mDebug) {
                                    Log.e(TAG, "onEventTrackingSucceeded, Throwable: " + e.toString());
                                }
                            }
                        }
                    }

                    nativeOnEvent(type.getName(), "onEventTrackingSucceeded", parameters);
                }

                @Override
                public void onSessionTrackingFailed(AnalyticsType type, String error) {
                    if (error == null || error.isEmpty()) {
                        error = "{}";
                    }

                    if (mAnalyticsListeners != null) {
                        for (int i = 0; i < mAnalyticsListeners.size(); i++) {
                            try {
                                mAnalyticsListeners.get(i).onSessionTrackingFailed(type, error);
                            } catch (Throwable e) {
                                if (mDebug) {
                                    Log.e(TAG, "onSessionTrackingFailed, Throwable: " + e.toString());
                                }
                            }
                        }
                    }

                    nativeOnEvent(type.getName(), "onSessionTrackingFailed", error);
                }

                @Override
                public void onSessionTrackingSucceeded(AnalyticsType type, String parameters) {
                    if (parameters == null || parameters.isEmpty()) {
                        parameters = "{}";
                    }

                    if (mAnalyticsListeners != null) {
                        for (int i = 0; i < mAnalyticsListeners.size(); i++) {
                            try {
                                mAnalyticsListeners.get(i).onSessionTrackingSucceeded(type, parameters);
                            } catch (Throwable e) {
                                if (mDebug) {
                                    Log.e(TAG, "onSessionTrackingSucceeded, Throwable: " + e.toString());
                                }
                            }
                        }
                    }

                    nativeOnEvent(type.getName(), "onSessionTrackingSucceeded", parameters);
                }
            };
        }
    }

    /**
     * Off by default, so native forwarding only starts after setNativeListen(true).
     */
    private boolean mIsNativeListen = false;
    /**
     * Forwards one provider callback to native code. It returns without doing anything while
     * native listening is off, or when the type or callback name is empty. A payload is not
     * required: an empty one is sent as "{}". Any Throwable from the native call is caught,
     * including the error thrown when the library did not load.
     */
    private void nativeOnEvent(String analyticsType, String callbackName, String parameters) {
        if (mDebug) {
            Log.d(TAG, "nativeOnEvent, mIsNativeListen :" + mIsNativeListen + ", analyticsType: " + analyticsType + ", callbackName: " + callbackName + ", parameters: " + parameters);
        }

        if (!mIsNativeListen) {
            return;
        }
        if (analyticsType == null || analyticsType.isEmpty()) {
            return;
        }

        if (callbackName == null || callbackName.isEmpty()) {
            return;
        }

        if (parameters == null || parameters.isEmpty()) {
            parameters = "{}";
        }

        try {
            nativeOnEventCallback(analyticsType, callbackName, parameters);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "nativeOnEvent, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Bound to the native library loaded in the constructor. If that load failed, calls end in an
     * error that the callers catch.
     */
    private static native void nativeOnEventCallback(String analyticsType, String callbackName, String parameters);

    /**
     * A failed library load is logged even when debug is off, and construction still finishes.
     * Only the native paths are affected.
     */
    private AnalyticsManager() {
        // 加载libMufSDK.so
        try {
            System.loadLibrary("MufSDK");
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary, MufSDK, Throwable: " + e.toString());
        }

        // The map must exist before any init, isAvailable or trackEvent call, since those use it
        // without a null check.
        if (mAnalytics == null) {
            mAnalytics = new HashMap<>();
        }
    }

    /**
     * Not synchronized. The first call creates the instance, and that loads the native library.
     */
    public static AnalyticsManager getInstance() {
        if (mInstance == null) {
            mInstance = new AnalyticsManager();
        }

        return mInstance;
    }


    /**
     * Sends an event name and a JSON string straight to native code, without going through any
     * Java provider.
     */
    private static native void nativeTrackEvent(String eventName, String parameters);

    /**
     * Sends an event to a single registered provider. The type string is lowercased before the
     * lookup. For example, "Foo" looks up the key "foo", so it only finds providers whose
     * getName() is lowercase. An unknown type does nothing and logs nothing. The data may be null
     * when the caller's JSON could not be parsed.
     */
    private void trackEvent(String analyticsType, String eventToken, HashMap<String, Object> data) {
        if (analyticsType == null || analyticsType.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, analyticsType is null or empty");
            }

            return;
        }

        if (eventToken == null || eventToken.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, eventToken is null or empty");
            }
            return;
        }

        try {
            analyticsType = analyticsType.toLowerCase();
            AnalyticsBase analytics = mAnalytics.get(analyticsType);
            if (analytics != null) {
                analytics.trackEvent(eventToken, data);
            }
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Listeners are compared with equals, so adding the same listener twice leaves one entry. A
     * null listener is ignored.
     */
    public void addListener(IAnalyticsListener analyticListener) {
        if (analyticListener == null) {
            return;
        }

        if (mAnalyticsListeners == null) {
            mAnalyticsListeners = new ArrayList<>();
        } else if (mAnalyticsListeners.contains(analyticListener)) {
            return;
        }

        try {
            mAnalyticsListeners.add(analyticListener);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "addListener, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Calls destroy on every registered provider, but leaves the map unchanged. Afterwards
     * isAvailable still returns true, and init for the same type still returns early.
     */
    public void destroy() {
        if (mAnalytics != null) {
            AnalyticsBase analytics;
            for (Map.Entry<String, AnalyticsBase> entry : mAnalytics.entrySet()) {
                analytics = entry.getValue();
                if (analytics != null) {
                    analytics.destroy();
                }
            }
        }
    }

    /**
     * Registers a provider for a type. The steps are: find its class; get an instance from its
     * static getInstance, or from the no-argument constructor if that returns null; pass the debug
     * flag; attach the shared listener; call its own init(Context, HashMap). The provider is
     * stored only if every required step works. Any failure leaves the type unregistered and is
     * logged only in debug mode.
     */
    public void init(AnalyticsType analyticsType, HashMap<String, Object> parameters) {
        if (analyticsType == null) {
            if (mDebug) {
                Log.e(TAG, "init, analyticsType is null");
            }

            return;
        }

        if (parameters == null || parameters.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "init, parameters is null or empty");
            }

            return;
        }

        // The application context is fetched once and reused for every provider.
        if (mContext == null) {
            mContext = ContextUtil.getApplicationContext();
        }

        String type = analyticsType.getName();
        // A type that is already registered is not initialized again. Repeat calls only log a
        // warning.
        if (mAnalytics.containsKey(type)) {
            if (mDebug) {
                Log.w(TAG, "init, type: " + type + " is inited");
            }
            return;
        }

        String clazzName = analyticsType.getClazzName();
        try {
            // The provider must live at com.weltara.sdk.analytics.<name>.<clazzName>. If it is not
            // there, the outer catch skips registration.
            Class<?> analytics = Class.forName("com.weltara.sdk.analytics." + type + "." + clazzName);
            // getDeclaredMethod throws if the class does not declare getInstance itself. The outer
            // catch then skips registration.
            Method getInstance = analytics.getDeclaredMethod("getInstance");
            Object object = null;
            if (getInstance != null) {
                object = getInstance.invoke(analytics);
            }

            if (object == null) {
                object = analytics.newInstance();
            }

            try {
                // setDebug is optional. Because getMethod also finds public inherited methods,
                // providers can take it from their base class. If it fails, this is logged and
                // init continues.
                Method setDebug = analytics.getMethod("setDebug", boolean.class);
                if (setDebug != null) {
                    setDebug.invoke(object, mDebug);
                }

            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "init, setDebug, Throwable: " + e.toString());
                }
            }

            try {
                // initListener runs before the shared listener is passed on, so it is never null
                // here.
                Method setListener = analytics.getMethod("setListener", IAnalyticsListener.class);
                if (setListener != null) {
                    initListener();
                    setListener.invoke(object, mAnalyticsListener);
                }
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "init, setListener, Throwable: " + e.toString());
                }
            }

            // Unlike setDebug and setListener, init must be declared on the provider class itself.
            // A method it only inherits is not found here, and the provider is not registered.
            Method init = analytics.getDeclaredMethod("init", Context.class, HashMap.class);
            init.invoke(object, mContext, parameters);

            // This cast fails for objects that are not AnalyticsBase, and the outer catch then
            // leaves the type unregistered.
            mAnalytics.put(type, (AnalyticsBase) object);
        } catch (Throwable ex) {
            if (mDebug) {
                Log.e(TAG, "init, can not init: " + type + ", from: " + clazzName + ", Throwable: " + ex.toString());
            }
        }
    }

    /**
     * Accepts the parameters as JSON text. The type string is lowercased and matched to an
     * AnalyticsType constant by its declared name. An unknown name makes valueOf throw, and so
     * does malformed JSON. Both are caught and logged in debug mode, and nothing is registered.
     */
    public void init(String analyticsType, String parametersJsonStr) {
        if (analyticsType == null || analyticsType.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "init, analyticsType is null or empty");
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
            HashMap<String, Object> parameters = JsonUtil.jsonToHashMap(new JSONObject(parametersJsonStr));
            AnalyticsType type = Enum.valueOf(AnalyticsType.class, analyticsType.toLowerCase());
            init(type, parameters);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Returns true only for types registered by a successful init, and only if the lowercased
     * string equals the stored key.
     */
    public boolean isAvailable(String analyticsType) {
        boolean isAvailabled = false;
        if (analyticsType != null && !analyticsType.isEmpty()) {
            analyticsType = analyticsType.toLowerCase();
            if (mAnalytics.containsKey(analyticsType)) {
                isAvailabled = true;
            }
        }

        return isAvailabled;
    }

    /**
     * true pauses all providers and false resumes them.
     */
    public void onApplicationPause(boolean paused) {
        if (paused) {
            pause();
        } else {
            resume();
        }
    }

    /**
     * Only destroys the providers. The listeners and the native listening flag stay as they are.
     */
    public void onApplicationQuit() {
        destroy();
    }

    /**
     * Passes a broadcast to every provider type that has a class and a public onReceive. It goes
     * through all AnalyticsType values, not just registered ones, so a type that was never
     * initialized can still be reached. That type may be created through getInstance or its
     * constructor. A failure for one type is logged and the loop moves on to the next.
     */
    public void onReceive(Context context, Intent intent) {
        for (AnalyticsType analyticsType : AnalyticsType.values()) {
            String type = analyticsType.getName();
            String clazzName = analyticsType.getClazzName();
            try {
                Class<?> analytics = Class.forName("com.weltara.sdk.analytics." + type + "." + clazzName);
                Method getInstance = analytics.getDeclaredMethod("getInstance");
                Object object = null;
                if (getInstance != null) {
                    object = getInstance.invoke(analytics);
                }

                if (object == null) {
                    object = analytics.newInstance();
                }

                try {
                    Method onReceive = analytics.getMethod("onReceive", Context.class, Intent.class);
                    if (onReceive != null) {
                        onReceive.invoke(object, context, intent);
                    }
                } catch (Throwable e) {
                    if (mDebug) {
                        Log.e(TAG, "onReceive, Throwable: " + e.toString());
                    }
                }
            } catch (Throwable ex) {
                if (mDebug) {
                    Log.e(TAG, "onReceive, Throwable: " + ex.toString());
                }
            }
        }
    }

    /**
     * Called in map iteration order, which HashMap does not define. Null values are skipped.
     */
    public void pause() {
        if (mAnalytics != null) {
            AnalyticsBase analytics;
            for (Map.Entry<String, AnalyticsBase> entry : mAnalytics.entrySet()) {
                analytics = entry.getValue();
                if (analytics != null) {
                    analytics.pause();
                }
            }
        }
    }

    /**
     * Removes one entry equal to the listener. Nothing happens if no listener was ever added.
     */
    public void removeListener(IAnalyticsListener analyticListener) {
        if (analyticListener == null) {
            return;
        }
        if (mAnalyticsListeners == null) {
            return;
        }

        try {
            mAnalyticsListeners.remove(analyticListener);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "removeListener, Throwable: " + e.toString());
            }
        }
    }

    public void resume() {
        if (mAnalytics != null) {
            AnalyticsBase analytics;
            for (Map.Entry<String, AnalyticsBase> entry : mAnalytics.entrySet()) {
                analytics = entry.getValue();
                if (analytics != null) {
                    analytics.resume();
                }
            }
        }
    }

    /**
     * Also decides whether most failures here are logged at all. The constructor log and the
     * eventName checks in trackEvent are logged either way.
     */
    public void setDebug(boolean isDebug) {
        mDebug = isDebug;
    }

    /**
     * Controls whether provider callbacks reach native code. Java listeners are called either way.
     */
    public void setNativeListen(boolean isListen) {
        if (mDebug) {
            Log.d(TAG, "setNativeListen, isListen: " + isListen);
        }

        mIsNativeListen = isListen;
    }

    /**
     * Parses the JSON once and gives the same map to every registered provider. Malformed JSON
     * stops the whole call before any provider sees it.
     */
    public void setUserInfo(String info) {
        if (info == null || info.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "setUserinfo, parameters is null or empty");
            }

            return;
        }

        if (mAnalytics != null) {
            try {
                HashMap<String, Object> data = JsonUtil.jsonToHashMap(new JSONObject(info));

                AnalyticsBase analytics;
                for (Map.Entry<String, AnalyticsBase> entry : mAnalytics.entrySet()) {
                    analytics = entry.getValue();
                    if (analytics != null) {
                        // An error from one provider is ignored silently, so the other providers
                        // still get the user info.
                        try {
                            analytics.setUserInfo(data);
                        } catch (Throwable e) {

                        }
                    }
                }
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "setUserinfo, Throwable: " + e.toString());
                }
            }
        }
    }

    /**
     * Forwards to the two-argument overload with a null value, which becomes "{}".
     */
    public void trackEvent(String eventName) {
        if (eventName == null || eventName.isEmpty()) {
            Log.e(TAG, "trackEvent 1, eventName is null or empty");
            return;
        }

        trackEvent(eventName, null);
    }

    /**
     * Goes only to native code, not to registered providers. An empty or null value is sent as
     * "{}". A missing eventName is logged whatever the debug setting.
     */
    public void trackEvent(String eventName, String eventValue) {
        if (eventName == null || eventName.isEmpty()) {
            Log.e(TAG, "trackEvent 2, eventName is null or empty");
            return;
        }

        if (eventValue == null || eventValue.isEmpty()) {
            eventValue = "{}";
        }

        try {
            nativeTrackEvent(eventName, eventValue);
        } catch(Throwable e) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, nativeTrackEvent, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Routes an event to the one provider named by analyticsType. An empty value becomes "{}" and
     * is parsed into an empty map. If the JSON is malformed, the event is still tracked, but with
     * null data.
     */
    public void trackEvent(String analyticsType, String eventToken, String eventValue) {
        if (analyticsType == null || analyticsType.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, analyticsType is null or empty");
            }

            return;
        }

        if (eventToken == null || eventToken.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, eventToken is null or empty");
            }
            return;
        }

        if (eventValue == null || eventValue.isEmpty()) {
            eventValue = "{}";
        }

        HashMap<String, Object> data = null;
        try {
            data = JsonUtil.jsonToHashMap(new JSONObject(eventValue));
        }
        catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, Throwable: " + e.toString());
            }
        }

        try {
            trackEvent(analyticsType, eventToken, data);
        }
        catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, Throwable: " + e.toString());
            }
        }
    }
}
