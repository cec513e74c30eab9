/*
 * Gives analytics adapters shared state, a debug flag, a context and a listener, through setters
 * and getters, and leaves init, trackEvent, getSDKVersion and onReceive to each subclass.
 * setUserInfo, resume, pause and destroy do nothing unless overridden, so callers can invoke them
 * on any adapter.
 */
package com.weltara.sdk.analytics.base;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public abstract class AnalyticsBase {

    private boolean mDebug = false;
    private Context mContext = null;
    /**
     * Public so subclasses and their anonymous callbacks read it directly; null until setListener
     * is called.
     */
    public IAnalyticsListener mAnalyticsListener = null;

    public abstract void init(Context context, HashMap<String, Object> parameters);

    public abstract String getSDKVersion();

    public abstract void trackEvent(String eventToken, HashMap<String, Object> parameters);

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setUserInfo(HashMap<String, Object> userInfo) {

    }

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    public Context getContext() {
        return mContext;
    }

    public void setListener(IAnalyticsListener listener) {
        mAnalyticsListener = listener;
    }

    public void resume() {

    }

    public void pause() {

    }

    public void destroy() {

    }

    public abstract void onReceive(Context context, Intent intent);
}
