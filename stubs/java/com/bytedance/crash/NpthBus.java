package com.bytedance.crash;

import android.content.Context;

/**
 * Stand-in for the npth crash SDK (not served): the context npth was initialised with.
 */
public class NpthBus {
    static Context sContext;

    public static Context getApplicationContext() {
        return sContext;
    }
}
