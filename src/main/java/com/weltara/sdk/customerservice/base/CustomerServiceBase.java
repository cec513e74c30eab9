/*
 * Abstract base for a customer-service integration: subclasses supply a version string and
 * implement init and show with an Activity and an options map, while the lifecycle hooks default
 * to no-ops.
 */
package com.weltara.sdk.customerservice.base;

import android.app.Activity;

import java.util.HashMap;

public abstract class CustomerServiceBase {
    private boolean mDebug = false;

    public abstract String getSDKVersion();
    public abstract boolean init(Activity activity, HashMap<String, Object> hashMap);
    public abstract boolean show(Activity activity, HashMap<String, Object> hashMap);

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }
}
