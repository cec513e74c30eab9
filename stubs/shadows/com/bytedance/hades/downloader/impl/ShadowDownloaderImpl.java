package com.bytedance.hades.downloader.impl;

import com.bytedance.hades.downloader.api.data.DownloadConfig;
import com.bytedance.hades.downloader.api.data.DownloadMultiConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libhades (native, absent): DownloaderImpl's natives, answered by HadesEngine.
 */
@Implements(DownloaderImpl.class)
public class ShadowDownloaderImpl {
    @RealObject
    private DownloaderImpl real;

    private static HadesEngine engine() {
        return HadesEngine.INSTANCE;
    }

    /**
     * Only downloadSetting and the real object reach HadesEngine; the other eleven arguments are
     * ignored in this stub.
     */
    @Implementation
    protected int globalInit(String appId, String appName, String appVersionCode, String appChannelName,
                             String appDeviceId, String documentDir, String cacheDir, String downloadSetting,
                             int serverRegion, String brand, String model, int sdkInt) {
        return engine().globalInit(real, downloadSetting);
    }

    @Implementation
    protected void updateDeviceId(String deviceId) {
        android.util.Log.i("HadesEngine", "device id " + deviceId);
    }

    @Implementation
    protected int create(String downloadConfigJson) {
        return engine().create(downloadConfigJson);
    }

    /**
     * autoResume is ignored in this stub, as it is in downloadMulti.
     */
    @Implementation
    protected int createMulti(String configsJson, boolean showNotification, String notificationName, boolean autoResume) {
        return engine().createMulti(configsJson, showNotification, notificationName);
    }

    @Implementation
    protected String getDownloadInfoJson(int downloadId) {
        return engine().getDownloadInfoJson(downloadId);
    }

    @Implementation
    protected String getDownloadMultiInfoJson(int multiId) {
        return engine().getDownloadMultiInfoJson(multiId);
    }

    @Implementation
    protected int download(String downloadConfigJson) {
        int id = engine().create(downloadConfigJson);
        engine().start(id);
        return id;
    }

    @Implementation
    protected int downloadMulti(String configsJson, boolean showNotification, String notificationName, boolean autoResume) {
        int id = engine().createMulti(configsJson, showNotification, notificationName);
        engine().start(id);
        return id;
    }

    @Implementation
    protected void notifyNetworkChange(char networkType) {
        android.util.Log.i("HadesEngine", "network " + networkType);
    }

    @Implementation
    protected void notifyAppStatusChange(int foregroundOrBackground) {
        android.util.Log.i("HadesEngine", "app foreground " + foregroundOrBackground);
    }

    @Implementation
    protected boolean updateGlobalSetting(String jsonStr) {
        return engine().updateGlobalSetting(jsonStr);
    }

    @Implementation
    protected void start(int downloadId) {
        engine().start(downloadId);
    }

    @Implementation
    protected void cancel(int id, boolean deleteFile) {
        engine().cancel(id, deleteFile);
    }

    @Implementation
    protected void pause(int id) {
        engine().pause(id);
    }

    /**
     * fileName and md5 are ignored in this stub; only url and savePath pick the id.
     */
    @Implementation
    protected int getDownloadId(String url, String savePath, String fileName, String md5) {
        return engine().getDownloadId(url, savePath);
    }

    @Implementation
    protected int getMultiDownloadId(DownloadMultiConfig config) {
        List<String> urls = new ArrayList<>();
        for (DownloadConfig child : config.getConfigList()) {
            urls.add(child.getUrl());
        }
        return engine().getMultiDownloadId(urls);
    }

    @Implementation
    protected boolean isDownloading(int id) {
        return engine().isDownloading(id);
    }

    /**
     * throttleSmoothness and closeInBackground are ignored in this stub.
     */
    @Implementation
    protected void setThrottleNetSpeed(int id, int speed, int throttleSmoothness, boolean closeInBackground) {
        engine().setThrottleNetSpeed(id, speed);
    }

    @Implementation
    protected void setOnlyWifi(int curId, boolean isOnlyWifi) {
        engine().setOnlyWifi(curId, isOnlyWifi);
    }

    @Implementation
    protected String optSetting(String key, String defaultValue, int type) {
        return engine().optSetting(key, defaultValue, type);
    }

    @Implementation
    protected void setLogPriority(int priority) {
    }

    @Implementation
    protected void onEvent(String type, String param) {
        android.util.Log.i("HadesEngine", "event " + type + " " + param);
    }

    @Implementation
    protected String getProperty(int id, int key, int type) {
        return engine().getProperty(id, key, type);
    }

    @Implementation
    protected String getSdkVersion() {
        return "hades-engine-stand-in";
    }

    /**
     * Every command gives null in this stub.
     */
    @Implementation
    protected String invoke(String commandName, String params) {
        return null;
    }
}
