/*
 * Counts started Activities through application lifecycle callbacks and calls HttpDns onResume on
 * a return to the foreground. The first start after launch does not count as a return.
 */
package com.zalretra.httpdns.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.zalretra.httpdns.HttpDns;

/**
 * Follows the app's Activities: when the app comes back to the foreground, HttpDns.onResume.
 */
public class HttpDnsAppMonitor {
    /**
     * The number of Activities started and not yet stopped.
     */
    private int mStarted = 0;
    /**
     * Set once the count has fallen to zero. No shown code clears it, so every later return
     * triggers onResume.
     */
    private boolean mWentBackground = false;

    /**
     * The context's application context must be an Application, or the cast throws
     * ClassCastException.
     */
    public void registerAppMonitorListener(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityStarted(Activity activity) {
                        // At launch the count goes from 0 to 1 with the flag still false, so
                        // nothing happens. After the last Activity stops and a new one starts, 0
                        // to 1 calls onResume.
                        if (mStarted++ == 0 && mWentBackground) {
                            HttpDns.getService().onResume();
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        // Reaching zero means no Activity is visible, so the app is treated as
                        // backgrounded.
                        if (--mStarted == 0) {
                            mWentBackground = true;
                        }
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
    }
}
