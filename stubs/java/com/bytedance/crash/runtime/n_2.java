package com.bytedance.crash.runtime;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Stand-in for the npth crash SDK (not served): its default background handler.
 */
public class n_2 {
    private static Handler sHandler;

    public static synchronized Handler getDefaultHandler() {
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("npth-default");
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
        return sHandler;
    }
}
