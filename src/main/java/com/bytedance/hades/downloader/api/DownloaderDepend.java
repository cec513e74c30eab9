/*
 * Abstract set of host-supplied dependencies that the downloader reads: an application context, a
 * server region, app and device identifiers and a channel. It also has overridable defaults: an
 * empty settings string, a null native-library path, permission to load it, and event reporting
 * that forwards to EventUtil.
 */
package com.bytedance.hades.downloader.api;

import android.content.Context;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.impl.util.EventUtil;

import org.json.JSONObject;

/**
 * 下载依赖，需要申请的权限有：
 * INTERNET
 * ACCESS_NETWORK_STATE
 * ACCESS_WIFI_STATE
 * WRITE_EXTERNAL_STORAGE (可选)
 * FOREGROUND_SERVICE
 */
@Keep
public abstract class DownloaderDepend {

    /**
     * 注意：请传入ApplicationContext
     */
    public abstract Context getContext();

    public abstract int getServerRegion();

    public abstract String getAppId();

    public abstract String getDeviceId();

    public abstract String getAppChannel();

    public String getDownloadSetting() {
        return "";
    }

    public String getHadesSoPath() {
        return null;
    }

    public boolean canLoadSo() {
        return true;
    }

    public void reportEvent(String event, JSONObject params) {
        EventUtil.reportEvent(event, params);
    }
}
