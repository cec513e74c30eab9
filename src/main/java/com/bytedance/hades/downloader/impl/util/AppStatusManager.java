/*
 * Tracks whether the app is in the foreground by counting started Activities, and notifies
 * listeners on each transition. init seeds the state from the process importance, because
 * Activities started earlier sent no callbacks, and then registers lifecycle callbacks. Only start
 * and stop matter: the count's step from 0 to 1 switches to FOREGROUND and the step from 1 to 0
 * switches to BACKGROUND.
 */
package com.bytedance.hades.downloader.impl.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's Activities: foreground while one is started. Listeners hear each switch.
 */
public class AppStatusManager {
    public enum AppStatus { FOREGROUND, BACKGROUND }

    public interface AppSwitchListener {
        void onAppSwitch(AppStatus status);
    }

    private static final AppStatusManager INSTANCE = new AppStatusManager();
    private final List<AppSwitchListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so readers on any thread see the last switch without taking the lock.
     */
    private volatile AppStatus mStatus = AppStatus.BACKGROUND;
    /**
     * Activities started and not yet stopped; after init only the lifecycle callbacks change it.
     */
    private int mStarted = 0;
    private boolean mInited = false;

    public static AppStatusManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // Later calls return here, so callbacks are registered once and the count is never
        // reseeded.
        if (mInited) {
            return;
        }
        mInited = true;
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(process);
        if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            // an Activity is already started
            mStarted = 1;
            mStatus = AppStatus.FOREGROUND;
        }
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityStarted(Activity activity) {
                        // Example: the count going 0 to 1 switches; a second Activity starting
                        // takes it 1 to 2 with no event.
                        if (mStarted++ == 0) {
                            switchTo(AppStatus.FOREGROUND);
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        // The guard keeps the count from going below 0 when an Activity that
                        // started before init, and was never counted, stops.
                        if (mStarted > 0 && --mStarted == 0) {
                            switchTo(AppStatus.BACKGROUND);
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

    private void switchTo(AppStatus status) {
        mStatus = status;
        for (AppSwitchListener listener : mListeners) {
            listener.onAppSwitch(status);
        }
    }

    /**
     * Listeners hear only later switches, not the current state; getAppStatus gives that.
     */
    public void registerAppSwitchListener(AppSwitchListener listener) {
        mListeners.add(listener);
    }

    public AppStatus getAppStatus() {
        return mStatus;
    }
}
