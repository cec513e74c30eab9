/*
 * Base for crash reporters: it holds a debug flag and a Context set through setters, and leaves
 * init, the version and uncaught-exception sending to subclasses.
 */
package com.weltara.sdk.crashlytics.base;

import android.content.Context;

import java.util.HashMap;

/**
 * Base for crash reporters. Subclasses must supply init, getSDKVersion and SendUncaughtException.
 */
public abstract class CrashlyticsBase {
    private boolean mDebug = false;
    private Context mContext = null;

    public abstract String getSDKVersion();

    public abstract void init(Context context, HashMap<String, Object> parameters);

    public abstract void SendUncaughtException(Thread thread, Throwable throwable);

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Ignores the map by default; a reporter that sends user info overrides this.
     */
    public void setUserInfo(HashMap<String, Object> userInfo) {
    }
}
