/*
 * Process-wide singleton behind TGRPService: init builds it once from a TGRPDepend, initializing
 * the shared Downloader and the native side, and getInstance only returns it. obtain caches
 * downloaders per key in a concurrent map and release drops them. ResInfoImpl looks up MD5 and
 * resource path through that map. A private notification hook turns event codes into calls on
 * per-id NotificationListeners, gated by cached settings and app state. selfInit builds a
 * TGRPDepend from a context and a JSON string.
 */
package com.bytedance.hades.tgrp.impl;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.bytedance.hades.downloader.api.Downloader;
import com.bytedance.hades.downloader.api.data.DownloadStatus;
import com.bytedance.hades.downloader.impl.DownloadComponentManager;
import com.bytedance.hades.downloader.impl.notification.DownloadNotificationManager;
import com.bytedance.hades.downloader.impl.notification.NotificationInfo;
import com.bytedance.hades.downloader.impl.notification.NotificationListener;
import com.bytedance.hades.downloader.impl.settings.DownloadSetting;
import com.bytedance.hades.downloader.impl.settings.DownloadSettingKeys;
import com.bytedance.hades.downloader.impl.settings.DownloadSettingValues;
import com.bytedance.hades.downloader.impl.util.AppStatusManager;
import com.bytedance.hades.tgrp.api.TGRPDepend;
import com.bytedance.hades.tgrp.api.TGRPDownloader;
import com.bytedance.hades.tgrp.api.TGRPService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TGRPServiceImpl extends TGRPService {
    private static final String TAG = "TGRP";
    /**
     * Volatile so that an instance published by init is fully visible to getInstance's
     * unsynchronized first read.
     */
    private static volatile TGRPServiceImpl sInstance = null;

    /**
     * Event codes for the type argument of notifyNotificationFromNative, which acts only on the
     * five DOWNLOAD_RES_* codes. SUCCESS is 3 and FAIL is 4, so match by name, not order.
     */
    protected static final int INIT_SUCCESS = -1;
    protected static final int INIT_FAIL = -2;
    protected static final int DOWNLOAD_RES_START = 1;
    protected static final int DOWNLOAD_RES_PAUSE = 2;
    protected static final int DOWNLOAD_RES_FAIL = 4;
    protected static final int DOWNLOAD_RES_SUCCESS = 3;
    protected static final int DOWNLOAD_RES_PROGRESS = 5;
    protected static final int DOWNLOAD_BATCH_START = 6;
    protected static final int DOWNLOAD_BATCH_PROGRESS = 7;
    protected static final int DOWNLOAD_BATCH_END = 8;
    protected static final int ADD_TO_DOWNLOAD_QUEUE = 9;
    protected static final int DOWNLOAD_PROGRESS = 10;
    protected static final int DOWNLOAD_QUEUE_EMPTY = 11;
    protected static final int ALL_RES_DOWNLOAD_SUCCESS = 12;
    protected static final int RES_CHECK_START = 13;
    protected static final int RES_CHECK_PROGRESS = 14;
    protected static final int RES_CHECK_END = 15;

    /**
     * Notification listener per int id, filled lazily in notifyNotificationFromNative and never
     * emptied in this class, so one listener serves every later event for that id.
     */
    private final HashMap<Integer, NotificationListener> mNotificationListenerMap = new HashMap<>();

    /**
     * Read from DownloadSetting on the first notification and then cached for the instance's life,
     * so later setting changes are not seen. 0 turns notifications off and 2 hides them while the
     * app is in the foreground.
     */
    Integer showNotificationCode = null;
    /**
     * Byte threshold, cached the same way; the default 52428800 is 50 MiB.
     */
    Long threshold = null;

    private final Context mContext;
    /**
     * Concurrent map so the MD5 and res-path lookups need no lock while the synchronized obtain
     * adds entries.
     */
    private final Map<String, TGRPDownloader> mDownloaderMap;
    private DownloadSetting mDownloadSetting;

    private TGRPServiceImpl(TGRPDepend depend) {
        mContext = depend.getContext().getApplicationContext();
        // Downloader.init runs before the native init. A depend that cannot load the .so is only
        // logged, and construction still calls nativeInitTGRPService.
        Downloader.init(depend);
        if (!depend.canLoadSo()) {
            Log.i(TAG, "init, depend can't load so");
        }
        nativeInitTGRPService();
        mDownloaderMap = new ConcurrentHashMap<>();
        mDownloadSetting = DownloadSetting.getInstance();
    }

    /**
     * Never creates the instance: returns the one built by init, or throws IllegalStateException
     * if init has not run.
     */
    public static TGRPServiceImpl getInstance() {
        if (sInstance == null) {
            synchronized (TGRPService.class) {
                if (sInstance == null) {
                    throw new IllegalStateException("init not called!");
                }
            }
        }
        return sInstance;
    }

    public static void init(TGRPDepend depend) {
        // A null depend throws NullPointerException even when already initialized; otherwise the
        // first depend wins and later ones are ignored.
        Objects.requireNonNull(depend);
        if (sInstance == null) {
            synchronized (TGRPServiceImpl.class) {
                if (sInstance == null) {
                    sInstance = new TGRPServiceImpl(depend);
                }
            }
        }
    }


    private void notifyNotificationFromNative(long id, int type, long downloadBytes, long totalBytes) {
        // The cast keeps only the low 32 bits of id, so listeners are keyed by that int.
        int newId = (int) id;
        if (showNotificationCode == null) {
            showNotificationCode = mDownloadSetting.optInt(DownloadSettingKeys.SHOW_NOTIFICATION, DownloadSettingValues.SHOW_NOTIFICATION);
        }
        if (threshold == null) {
            threshold = mDownloadSetting.optLong(DownloadSettingKeys.SHOW_BYTES_THRESHOLD, 52428800L);
        }
        // Shown only if the setting is non-zero and notifications are enabled. The event must also
        // be DOWNLOAD_QUEUE_EMPTY or have totalBytes at least the threshold. The app must not be
        // in the foreground with setting 2. With the default threshold, a 100 MiB total passes and
        // 30 MiB does not.
        boolean showNotification = showNotificationCode != 0 && (type == DOWNLOAD_QUEUE_EMPTY || totalBytes >= threshold) && DownloadNotificationManager.getInstance().areNotificationsEnabled(mContext) && !(AppStatusManager.getInstance().getAppStatus() == AppStatusManager.AppStatus.FOREGROUND && showNotificationCode == 2);
        NotificationListener notificationListener = null;
        if (showNotification) {
            notificationListener = mNotificationListenerMap.get(newId);
            // A new listener needs at least threshold bytes still to go. With 100 MiB total and 20
            // MiB done, 80 MiB remain, so one is created. With 60 MiB done only 40 MiB remain, so
            // only an existing listener is used.
            if (notificationListener == null && totalBytes - downloadBytes >= threshold) {
                notificationListener = new NotificationListener(mContext, newId);
                mNotificationListenerMap.put(newId, notificationListener);
            }
        }
        switch (type) {
            case DOWNLOAD_RES_START:
                // The download service is started on every start event, even when no notification
                // is shown.
                DownloadComponentManager.getDownloadServiceHandler().startService(mContext);
                if (notificationListener != null) {
                    notificationListener.OnStart(new NotificationInfo(downloadBytes, totalBytes, DownloadStatus.START,
                            NotificationInfo.BizType.TGRP));
                }
                break;
            case DOWNLOAD_RES_PAUSE:
                if (notificationListener != null) {
                    notificationListener.OnPause(new NotificationInfo(downloadBytes, totalBytes, DownloadStatus.PAUSED,
                            NotificationInfo.BizType.TGRP));
                }
                break;
            case DOWNLOAD_RES_SUCCESS:
                if (notificationListener != null) {
                    notificationListener.OnSuccess(new NotificationInfo(downloadBytes, totalBytes, DownloadStatus.SUCCEED,
                            NotificationInfo.BizType.TGRP));
                }
                break;
            case DOWNLOAD_RES_FAIL:
                if (notificationListener != null) {
                    notificationListener.OnFail(new NotificationInfo(downloadBytes, totalBytes, DownloadStatus.FAILED,
                            NotificationInfo.BizType.TGRP));
                }
                break;
            case DOWNLOAD_RES_PROGRESS:
                if (notificationListener != null) {
                    notificationListener.OnProgress(new NotificationInfo(downloadBytes, totalBytes, DownloadStatus.PROGRESS,
                            NotificationInfo.BizType.TGRP));
                }
                break;
        }
    }

    /**
     * Initializes the service from a JSON config; calls after the first init have no effect.
     */
    private static void selfInit(Object context, String config) {
        // The cast throws ClassCastException if context is not an Android Context.
        unityInitInstance((Context) context, config);
    }

    private static void unityInitInstance(Context context, String initConfig) {
        try {
            final Context appContext = context.getApplicationContext();

            // Invalid JSON throws JSONException, caught below, so no instance is built and
            // getInstance keeps throwing.
            JSONObject config = new JSONObject(initConfig);

            final String appId = config.optString("appId", "");
            final String appChannel = config.optString("appChannel", "");
            final String deviceId = config.optString("deviceId", "");
            final int serverRegion = config.optInt("serverRegion", 0);
            final String downloadSetting = config.optString("downloadSetting", "");
            // True only for the int 1: a missing key defaults to 1, while {"canLoadSo":0} or any
            // other number gives false.
            final boolean canLoadSo = config.optInt("canLoadSo", 1) == 1;
            final String hadesSoPath = config.optString("hadesSoPath", "");

            init(new TGRPDepend() {
                @Override
                public Context getContext() {
                    return appContext;
                }

                @Override
                public String getAppId() {
                    return appId;
                }

                @Override
                public String getAppChannel() {
                    return appChannel;
                }

                @Override
                public String getDeviceId() {
                    return deviceId;
                }

                @Override
                public int getServerRegion() {
                    return serverRegion;
                }

                @Override
                public String getDownloadSetting() {
                    return downloadSetting;
                }

                @Override
                public boolean canLoadSo() {
                    return canLoadSo;
                }

                @Override
                public String getHadesSoPath() {
                    return hadesSoPath;
                }
            });
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    private native void nativeInitTGRPService();

    private native void nativeSetLogLevel(int logLevel);

    /**
     * Returns "" rather than throwing when no downloader is cached under key, such as after
     * release.
     */
    public String getResInfoMd5(String key, int resIndex) {
        TGRPDownloaderImpl downloader = (TGRPDownloaderImpl) mDownloaderMap.get(key);
        if (downloader != null) {
            return downloader.getResInfoMd5(resIndex);
        }
        return "";
    }

    public String getResInfoResPath(String key, int resIndex) {
        TGRPDownloaderImpl downloader = (TGRPDownloaderImpl) mDownloaderMap.get(key);
        if (downloader != null) {
            return downloader.getResInfoResPath(resIndex);
        }
        return "";
    }

    @Override
    public TGRPDownloader obtain(Context context, String key) {
        return obtain(context, key, "", "");
    }

    @Override
    public void release(TGRPDownloader downloader) {
        // A TGRPDownloader of another class throws ClassCastException here. The map entry goes
        // before the native object is deleted, so a later obtain with the same key builds a new
        // downloader.
        TGRPDownloaderImpl downloaderImpl = (TGRPDownloaderImpl) downloader;
        mDownloaderMap.remove(downloaderImpl.getKey());
        downloaderImpl.deleteNativeTGRPDownloader();
    }

    @Override
    public void setGlobalThrottleSpeed(int limitSpeedKb) {
        // limitSpeedKb is forwarded unchanged, with no unit conversion here.
        Downloader.getInstance().setThrottleNetSpeed(0, limitSpeedKb);
    }

    @Override
    public void setLogLevel(int logLevel) {
        nativeSetLogLevel(logLevel);
    }

    /**
     * Passes tgrpDirPath into the four-argument form's tgrpName slot, which that method uses as
     * the directory, with rootDir empty.
     */
    @Override
    public TGRPDownloader obtain(Context context, String key, String tgrpDirPath) {
        return obtain(context, key, tgrpDirPath, "");
    }

    @Override
    public void setGlobalThrottleSpeed(int minSpeedKb, int maxSpeedKb, boolean throttleEnable) {
        Downloader.getInstance().setThrottleNetSpeed(0, minSpeedKb, maxSpeedKb, throttleEnable);
    }

    @Override
    public synchronized TGRPDownloader obtain(Context context, String key, String tgrpName, String rootDir) {
        // tgrpName is the directory passed on as rDir. A null tgrpName or rootDir throws
        // NullPointerException at isEmpty.
        String rDir = tgrpName;
        TGRPDownloader downloader;
        // A default is chosen only when both are empty: the app's external files dir "tgrp", or a
        // hand-built external-storage path if that dir is unavailable. With tgrpName empty but
        // rootDir set, rDir stays "".
        if (rDir.isEmpty() && rootDir.isEmpty()) {
            File dir = mContext.getExternalFilesDir("tgrp");
            if (dir != null) {
                rDir = dir.getAbsolutePath();
            } else {
                rDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + mContext.getPackageName() + "/files/tgrp";
            }
        }
        // Cached per key: a later obtain with the same key returns the existing downloader and
        // ignores the new context and directories. Synchronized, so concurrent callers of a new
        // key share one downloader.
        downloader = mDownloaderMap.get(key);
        if (downloader == null) {
            downloader = TGRPDownloaderImpl.obtain(context, key, rDir, rootDir);
            mDownloaderMap.put(key, downloader);
        }
        return downloader;
    }
}
