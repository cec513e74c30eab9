package com.bytedance.crash.util;

import android.util.Log;

/**
 * Stand-in for the npth crash SDK (not served): logs its own errors.
 */
public class y_2 {
    public static void e(Throwable throwable) {
        Log.e("Npth", "error", throwable);
    }
}
