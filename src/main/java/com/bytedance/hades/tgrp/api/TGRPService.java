/*
 * Public entry point: static init and getInstance forward to the TGRPServiceImpl singleton. Its
 * instance methods hand out and release downloaders per name and set global throttle speed and log
 * level.
 */
package com.bytedance.hades.tgrp.api;

import android.content.Context;

import com.bytedance.hades.tgrp.impl.TGRPServiceImpl;

public abstract class TGRPService {
    public static TGRPService getInstance() {
        return TGRPServiceImpl.getInstance();
    }

    /**
     * Must run before getInstance, which throws IllegalStateException until then.
     */
    public static void init(TGRPDepend depend) {
        TGRPServiceImpl.init(depend);
    }

    public abstract TGRPDownloader obtain(Context context, String tgrpName);

    public abstract TGRPDownloader obtain(Context context, String tgrpName, String rootDir);

    public abstract TGRPDownloader obtain(Context context, String tgrpName, String rootDir, String prefix);

    public abstract void release(TGRPDownloader downloader);

    public abstract void setGlobalThrottleSpeed(int limitSpeedKb);

    public abstract void setGlobalThrottleSpeed(int minSpeedKb, int maxSpeedKb, boolean throttleEnable);

    public abstract void setLogLevel(int logLevel);
}
