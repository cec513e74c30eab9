/*
 * Runs on the main thread, posted by initGPM after the crash service is initialised. It registers
 * the data listener and the Lua stack callback from the held AnalyticsGPM, and drops any failure
 * silently.
 */
package org.cocos2dx.plugin;

import com.bytedance.crash.CrashType;
import com.bytedance.ttgame.module.crash.CrashService;

class CrashDataRunnable implements Runnable {
    final AnalyticsGPM analytics;

    CrashDataRunnable(AnalyticsGPM $analytics) {
        this.analytics = $analytics;
    }

    public void run() {
        try {
            // Registered for every crash type; the listener itself narrows the extra data to ANR.
            CrashService.getInstance().addUserDataWhenCrash(new CrashDataListener(this), CrashType.ALL);
            CrashService.getInstance().setScriptStackCallback(this.analytics.luaCallback);
        } catch (Throwable e) {
        }

    }
}
