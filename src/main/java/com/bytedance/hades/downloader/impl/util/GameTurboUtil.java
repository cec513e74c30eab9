/*
 * Asks the GameTurbo singleton to mark a thread id as a core or non-core thread, and reports
 * whether the request was passed on.
 */
package com.bytedance.hades.downloader.impl.util;

import android.util.Log;

import com.bytedance.frameworks.gpm.gameturbo.GameTurbo;

public class GameTurboUtil {

    private static final String TAG = "Hades-J";

    /**
     * Returns true only when GameTurbo reports support and the call returns normally. Any
     * Throwable from the lookup or the call is logged as a warning and gives false.
     */
    public static boolean setCoreThreadID(int tid, boolean isCoreThread) {
        try {
            boolean supported = GameTurbo.getInstance().isSupported();
            Log.i(TAG, "setCoreThreadID: " + tid + ", core = " + isCoreThread + ", support = " + supported);
            if (supported) {
                if (isCoreThread) {
                    GameTurbo.getInstance().setCoreThreadID(tid);
                } else {
                    GameTurbo.getInstance().setNonCoreThreadId(tid);
                }
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            Log.w(TAG, "setCoreThreadID: " + tid + ", core = " + isCoreThread + ", e = " + e);
            return false;
        }
    }
}
