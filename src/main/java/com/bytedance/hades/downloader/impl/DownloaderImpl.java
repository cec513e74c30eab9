/*
 * Sets up and drives a native download engine from Java. A singleton is built once from a
 * DownloaderDepend. It loads the native library, passes app, device and storage details to native
 * globalInit, and registers network, app-switch and device-id receivers. The create and download
 * calls turn configs into JSON, pass them to native methods and store the caller's listeners in
 * shared static maps under the returned id. Native code calls back with status, byte counts and
 * speed; those callbacks update cached info objects, build notification state and post listener
 * and notification callbacks to the main thread, where terminal statuses drop cached entries.
 * Several @Keep methods are callbacks that native code calls to get an HTTP connection, report
 * events or read the network type.
 */
package com.bytedance.hades.downloader.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bytedance.hades.downloader.api.Downloader;
import com.bytedance.hades.downloader.api.DownloaderDepend;
import com.bytedance.hades.downloader.api.data.DownloadConfig;
import com.bytedance.hades.downloader.api.data.DownloadInfo;
import com.bytedance.hades.downloader.api.data.DownloadMultiConfig;
import com.bytedance.hades.downloader.api.data.DownloadMultiInfo;
import com.bytedance.hades.downloader.api.data.DownloadStatus;
import com.bytedance.hades.downloader.api.listener.IDownloadListener;
import com.bytedance.hades.downloader.api.listener.IDownloadMultiListener;
import com.bytedance.hades.downloader.impl.notification.DownloadNotificationManager;
import com.bytedance.hades.downloader.impl.notification.NotificationInfo;
import com.bytedance.hades.downloader.impl.notification.NotificationListener;
import com.bytedance.hades.downloader.impl.okhttp.OKHttpDownloadConnection;
import com.bytedance.hades.downloader.impl.util.AppStatusManager;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import support.CoreThreadUtil;
import support.DeviceIdUpdateReceiver;
import support.DownloaderAppSwitchListener;
import support.NetworkChangeReceiver;
import support.NetworkTypeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose instance must be created through init or unityInitInstance before getInstance is
 * used; most download work goes to the native methods declared near the end of the class.
 */
public class DownloaderImpl extends Downloader {

    private final static String VERSION = "1.16.0.6.lite";
    public Integer cachedId = null;
    public int cachedInt = -1;
    public long cachedLong = -1;
    /**
     * Application context, not the caller's context; it is used for preferences, the notification
     * checks and native callbacks such as getNetworkType.
     */
    public final Context appContext;
    /**
     * Supplies settings at construction and later receives events forwarded by reportEvent.
     */
    public final DownloaderDepend depend;

    /**
     * The maps are static, so they are shared by every instance and thread; native callback
     * threads add entries, and the main-thread dispatch removes them on SUCCEED and CANCELED.
     */
    public static class DownloadRegistry {
        /*
         Maps shared between the native callbacks and the registered listeners:
        listeners: downloadId->downloadListener
        multiListeners: multiId->downloadMultiListener
        taskParents: taskId->multiId
        taskIdSets: multiId->taskIdSet
        notificationInfos: id->notificationInfo
        downloadInfos: downloadId->info
        multiDownloadInfos: multiId->info
        notificationListeners: id->notificationListener
         */
        public static final ConcurrentHashMap<Integer, IDownloadListener> listeners = new ConcurrentHashMap<>();
        public static final ConcurrentHashMap<Integer, IDownloadMultiListener> multiListeners = new ConcurrentHashMap<>();
        public static final ConcurrentHashMap<Integer, Integer> taskParents = new ConcurrentHashMap<>();
        public static final ConcurrentHashMap<Integer, Set<Integer>> taskIdSets = new ConcurrentHashMap<>();
        public static final ConcurrentHashMap<Integer, NotificationInfo> notificationInfos = new ConcurrentHashMap<>();
        public static final ConcurrentHashMap<Integer, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
        public static final ConcurrentHashMap<Integer, DownloadMultiInfo> multiDownloadInfos = new ConcurrentHashMap<>();
        /**
         * Every listener and notification callback is posted through this handler, so callbacks
         * run on the main thread whichever thread native code called from.
         */
        public static final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Entries are created lazily per download or multi id by the dispatch methods and are not
         * removed anywhere in this class.
         */
        public static final HashMap<Integer, NotificationListener> notificationListeners = new HashMap<>();
    }

    /**
     * Volatile so that the double-checked reads in init, isInitialized and getInstance see a fully
     * constructed object.
     */
    public static volatile DownloaderImpl instance = null;

    /**
     * The library must be loaded before initSdk runs, because initSdk calls the native globalInit;
     * when canLoadSo is false nothing is loaded here, yet initSdk is still called.
     */
    public DownloaderImpl(DownloaderDepend depend) {
        this.depend = depend;
        this.appContext = depend.getContext().getApplicationContext();
        // DownloadComponentManager also supplies the service handler and HTTP client that
        // callbacks in this class use later.
        DownloadComponentManager.setAppContext(appContext);
        if (depend.canLoadSo()) {
            // A non-empty explicit path wins and is loaded as an absolute file; otherwise the
            // library is looked up by name in the app's native library directories.
            if (!TextUtils.isEmpty(depend.getHadesSoPath())) {
                System.load(depend.getHadesSoPath());
            } else {
                System.loadLibrary("hades");
            }
        } else {
            Log.i("Hades-J", "init, depend can't load so");
        }
        initSdk(this.appContext, depend.getAppId(), depend.getAppChannel(),
                depend.getDeviceId(), depend.getDownloadSetting(), depend.getServerRegion());
    }

    /**
     * Only the first call builds the instance; later calls, even with a different depend, are
     * silently ignored.
     */
    public static void init(@NonNull DownloaderDepend depend) {
        // getClass throws NullPointerException on a null depend before any lock is taken.
        depend.getClass(); // check null.
        if (instance == null) {
            synchronized (DownloaderImpl.class) {
                if (instance == null) {
                    instance = new DownloaderImpl(depend);
                }
            }
        }
    }

    /**
     * The fast path reads the volatile field; the synchronized re-read only changes the answer
     * while another thread is inside init.
     */
    public static boolean isInitialized() {
        if (instance != null) {
            return true;
        }
        synchronized (DownloaderImpl.class) {
            return instance != null;
        }
    }

    /**
     * Throws IllegalStateException rather than returning null; taking the lock makes the check
     * wait for an init already in progress on another thread.
     */
    public static DownloaderImpl getInstance() {
        if (instance == null) {
            synchronized (DownloaderImpl.class) {
                if (instance == null) {
                    throw new IllegalStateException("init not called!");
                }
            }
        }
        return instance;
    }

    /**
     * Kept from code shrinking so that it can be found by name; it returns the VERSION constant.
     */
    @Keep
    public static String getApiVersion() {
        return VERSION;
    }

    /**
     * Entry point that takes an untyped context and is kept so it can be called by name; the cast
     * throws ClassCastException for anything that is not a Context.
     */
    @Keep
    private static void selfInit(Object context, String unityParams) {
        unityInitInstance((Context) context, unityParams);
    }

    /**
     * Collects the version code, download directory, device and build details and passes them to
     * native globalInit, then registers receivers; errors while reading package info or the
     * external dir are printed and replaced by fallbacks.
     */
    public final void initSdk(@NonNull Context context, String appId, String appChannel, String deviceId,
                         String downloadSetting, int serverRegion
    ) {
        String versionCode = "";
        final String packageName = context.getPackageName();
        try {
            final PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            // If the package lookup throws, versionCode stays the empty string it started as and
            // is passed to globalInit unchanged.
            versionCode = String.valueOf(packageInfo.versionCode);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        File externalFilesDir = null;
        try {
            externalFilesDir = context.getExternalFilesDir("download");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        final String downloadPath;
        // getExternalFilesDir can return null when shared storage is unavailable; the fallback
        // builds the same app-specific layout by hand, as <external
        // root>/Android/data/<package>/files/download.
        if (externalFilesDir != null) {
            downloadPath = externalFilesDir.getPath();
        } else {
            downloadPath =
                    Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/Android/data/" + appContext.getPackageName() + "/files/download";
        }

        final String brand = Build.BRAND;
        final String model = Build.MODEL;
        final int api = Build.VERSION.SDK_INT;

        // An empty id from depend is replaced by the device_id stored in the applog_stats
        // preferences, which may itself be empty.
        if (TextUtils.isEmpty(deviceId)) {
            final SharedPreferences preferences = appContext.getSharedPreferences(
                    "applog_stats", Context.MODE_PRIVATE);
            deviceId = preferences.getString("device_id", "");
        }

        // globalInit gets the package name as app name, the internal files dir as documentDir and
        // the download path as cacheDir; its int result is ignored.
        globalInit(appId, context.getPackageName(), versionCode, appChannel, deviceId,
                context.getFilesDir().getPath(), downloadPath, downloadSetting, serverRegion,
                brand, model, api);

        if (TextUtils.isEmpty(deviceId)) {
            // No device id yet: listen for the local broadcast that announces it
            final IntentFilter intentFilter = new IntentFilter("GSDK_deviceInfo_update_notification");
            DeviceIdUpdateReceiver localBroadcastReceiver = new DeviceIdUpdateReceiver(this);
            LocalBroadcastManager.getInstance(context).registerReceiver(localBroadcastReceiver, intentFilter);
            // Called right after registering: it unregisters only if a device id is already
            // stored, in which case it also pushes that id to native; otherwise the receiver stays
            // registered.
            unregisterDeviceIdReceiver(context, localBroadcastReceiver);
        }

        // Connectivity broadcasts go to NetworkChangeReceiver; the receiver instance is not
        // stored, so nothing in this class unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(new NetworkChangeReceiver(), filter);
        // AppStatusManager is given the context before the app-switch listener, which holds this
        // instance, is attached to it.
        AppStatusManager.getInstance().init(context);
        AppStatusManager.getInstance().registerAppSwitchListener(new DownloaderAppSwitchListener(this));
    }

    /**
     * Reads the stored device id. When one is present it calls updateDeviceId and removes the
     * given receiver from LocalBroadcastManager; when it is empty the method does nothing.
     */
    public final void unregisterDeviceIdReceiver(@NonNull Context context,
                                            BroadcastReceiver localBroadcastReceiver) {
        final SharedPreferences preferences = appContext.getSharedPreferences(
                "applog_stats", Context.MODE_PRIVATE);
        String deviceId = preferences.getString("device_id", "");
        if (!TextUtils.isEmpty(deviceId)) {
            updateDeviceId(deviceId);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(localBroadcastReceiver);
        }
    }

    /**
     * Static bridge to the private native notifyAppStatusChange, so that code outside this class
     * can pass the foreground flag.
     */
    public static void forwardAppStatus(DownloaderImpl impl, int foreground) {
        impl.notifyAppStatusChange(foreground);
    }

    // Called from native code with the latest status of a single download
    @Keep
    private void notifyDownloadStatusFromNative(int downloadId, int status, long curBytes,
                                                int downloadSpeed, long totalBytes) {
        // One DownloadInfo per id is reused and changed in place, so a dispatch already posted may
        // see fields set by a later callback before it runs on the main thread.
        DownloadInfo info =
                DownloadRegistry.downloadInfos.get(downloadId);
        // The first report for an id creates the entry with only id and status set here; fields
        // this method never sets, such as file name and the show-notification flag, keep whatever
        // a new DownloadInfo holds.
        if (info == null) {
            info = new DownloadInfo();
            info.setId(downloadId);
            info.setStatus(status);
            DownloadRegistry.downloadInfos.put(downloadId, info);
        } else {
            info.setStatus(status);
        }
        info.setTransientSpeed(downloadSpeed);
        info.setCurBytes(curBytes);
        info.setTotalBytes(totalBytes);
        dispatchDownloadStatus(downloadId, status, info);
    }

    /**
     * A null config returns -1 without calling native; otherwise the id that native create returns
     * is stored with the config's listener, if there is one, and returned unchanged.
     */
    @Override
    public int create(@NonNull DownloadConfig downloadConfig) {
        if (downloadConfig == null) {
            return -1;
        }

        int id = create(downloadConfig.toJsonStr());
        final IDownloadListener listener = downloadConfig.getDownloadListener();
        if (listener != null) {
            DownloadRegistry.listeners.put(id, listener);
        }
        return id;
    }

    @Override
    public int download(@NonNull DownloadConfig downloadConfig) {
        if (downloadConfig == null) {
            return -1;
        }

        int id = download(downloadConfig.toJsonStr());
        // The listener is stored only after native download returns, so status callbacks
        // dispatched before that point find no listener for this id.
        if (downloadConfig.getDownloadListener() != null) {
            DownloadRegistry.listeners.put(id, downloadConfig.getDownloadListener());
        }
        return id;
    }

    /**
     * Each config is converted with toJson into one JSON array string. An empty list returns -1
     * before native is called, and any exception while building the JSON or in native also returns
     * -1 with no listener stored.
     */
    @Override
    public int downloadMulti(@NonNull DownloadMultiConfig multiDownloadConfig) {
        if (multiDownloadConfig == null) {
            return -1;
        }
        final List<DownloadConfig> downloadConfigs = multiDownloadConfig.getConfigList();
        if (downloadConfigs.isEmpty()) {
            return -1;
        }
        try {
            final JSONArray configsJson = new JSONArray();
            for (int i = 0; i < downloadConfigs.size(); ++i) {
                configsJson.put(downloadConfigs.get(i).toJson());
            }
            // The multi id from native keys both the plain listener, which dispatchDownloadStatus
            // falls back to for child tasks, and the multi listener.
            int id = downloadMulti(configsJson.toString(), multiDownloadConfig.isShowNotification(),
                    multiDownloadConfig.getNotificationName(), multiDownloadConfig.isAutoResume());
            final IDownloadListener listener = multiDownloadConfig.getDownloadListener();
            if (listener != null) {
                DownloadRegistry.listeners.put(id, listener);
            }
            final IDownloadMultiListener multiListener = multiDownloadConfig.getDownloadMultiListener();
            if (multiListener != null) {
                DownloadRegistry.multiListeners.put(id, multiListener);
            }
            return id;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same as downloadMulti but calls native createMulti; the listener keys and -1 returns are the
     * same.
     */
    @Override
    public int create(@NonNull DownloadMultiConfig multiDownloadConfig) {
        if (multiDownloadConfig == null) {
            return -1;
        }
        final List<DownloadConfig> downloadConfigs = multiDownloadConfig.getConfigList();
        if (downloadConfigs.isEmpty()) {
            return -1;
        }
        try {
            final JSONArray configsJson = new JSONArray();
            for (int i = 0; i < downloadConfigs.size(); ++i) {
                configsJson.put(downloadConfigs.get(i).toJson());
            }
            int id = createMulti(configsJson.toString(), multiDownloadConfig.isShowNotification(),
                    multiDownloadConfig.getNotificationName(), multiDownloadConfig.isAutoResume());
            final IDownloadListener listener = multiDownloadConfig.getDownloadListener();
            if (listener != null) {
                DownloadRegistry.listeners.put(id, listener);
            }
            final IDownloadMultiListener multiListener = multiDownloadConfig.getDownloadMultiListener();
            if (multiListener != null) {
                DownloadRegistry.multiListeners.put(id, multiListener);
            }
            return id;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Replaces any listener already held for the id; ConcurrentHashMap throws NullPointerException
     * if the listener is null.
     */
    @Override
    public void registerDownloadListener(int downloadId, IDownloadListener listener) {
        DownloadRegistry.listeners.put(downloadId, listener);
    }

    @Override
    public void unRegisterDownloadListener(int downloadId) {
        DownloadRegistry.listeners.remove(downloadId);
    }

    @Override
    public void registerDownloadMultiListener(int downloadId,
                                              IDownloadMultiListener downloadMultiListener) {
        DownloadRegistry.multiListeners.put(downloadId, downloadMultiListener);
    }

    @Override
    public void unRegisterDownloadMultiListener(int downloadId) {
        DownloadRegistry.multiListeners.remove(downloadId);
    }

    /**
     * Reads a fresh state from native as JSON rather than the cached DownloadInfo in
     * DownloadRegistry that listeners receive.
     */
    @Override
    public DownloadInfo getDownloadInfo(int downloadId) {
        final String downloadInfoJson = getDownloadInfoJson(downloadId);
        return DownloadInfo.fromJson(downloadInfoJson);
    }

    /**
     * Like getDownloadInfo, this asks native for JSON and does not read multiDownloadInfos.
     */
    @Override
    public DownloadMultiInfo getDownloadMultiInfo(int id) {
        final String downloadMultiInfoJson = getDownloadMultiInfoJson(id);
        return DownloadMultiInfo.fromJson(downloadMultiInfoJson);
    }

    @Override
    public void setThrottleNetSpeed(int downloadId, int speed) {
        // Defaults: throttleSmoothness 0 with closeInBackground true.
        setThrottleNetSpeed(downloadId, speed, 0, true);
    }

    /**
     * Runs on the native callback thread. It looks up the listener and notification state there,
     * then posts the callbacks to the main thread, and returns early when there is neither a
     * listener nor a notification to show.
     */
    public final void dispatchDownloadStatus(int downloadId, int status,
                                        @NonNull DownloadInfo info) {
        final ConcurrentHashMap<Integer, IDownloadListener> listeners = DownloadRegistry.listeners;
        IDownloadListener downloadListener = listeners.get(downloadId);
        // The parent is looked up for every task, so a cancel also leaves the parent's task set
        // when the task has a listener of its own.
        Integer multiId = DownloadRegistry.taskParents.get(downloadId);
        // A task inside a multi download falls back to the multi download's listener
        if (downloadListener == null) {
            if (multiId != null) {
                downloadListener = listeners.get(multiId);
            }
        }
        // A notification needs both the system-level check and the per-download flag; for example,
        // flag true but notifications disabled gives no NotificationInfo and, without a listener,
        // no dispatch at all.
        final boolean areNotificationsEnabled = DownloadNotificationManager.getInstance()
                .areNotificationsEnabled(appContext);
        boolean needShowNotification = (areNotificationsEnabled && info.isShowNotification());

        if (downloadListener == null && !needShowNotification) {
            return;
        }

        NotificationInfo notificationInfo = null;
        NotificationListener notificationListener = null;
        if (needShowNotification) {
            final ConcurrentHashMap<Integer, NotificationInfo> notificationInfos =
                    DownloadRegistry.notificationInfos;
            notificationInfo = notificationInfos.get(downloadId);
            // The NotificationInfo is built once per id with file name and notification name;
            // status and byte counts are refreshed on every call, and the entry is dropped on
            // SUCCEED or CANCELED.
            if (notificationInfo == null) {
                notificationInfo = new NotificationInfo();
                notificationInfo.fileName = info.getFileName();
                notificationInfo.bizType = NotificationInfo.BizType.DOWNLOAD;
                notificationInfo.notificationName = info.getNotificationName();
                notificationInfos.put(downloadId, notificationInfo);
            }
            notificationInfo.status = info.getStatus();
            notificationInfo.curBytes = info.getCurBytes();
            notificationInfo.totalBytes = info.getTotalBytes();

            final HashMap<Integer, NotificationListener> downloadNotificationListeners =
                    DownloadRegistry.notificationListeners;
            notificationListener = downloadNotificationListeners.get(downloadId);
            if (notificationListener == null) {
                // Created lazily with the download id and reused on later calls for the same id.
                notificationListener = new NotificationListener(appContext, downloadId);
                downloadNotificationListeners.put(downloadId, notificationListener);
            }
        }

        // Final copies are needed for the lambda; info is captured by reference, not copied, so
        // its fields may change before the post runs.
        final NotificationInfo finalNotificationInfo = notificationInfo;
        final NotificationListener finalDownloadNotificationListener = notificationListener;
        final IDownloadListener finalDownloadListener = downloadListener;
        final Integer finalMultiId = multiId;
        DownloadRegistry.mainHandler.post(() -> dispatchDownloadEvent(status,
                finalDownloadListener, info, finalDownloadNotificationListener,
                finalNotificationInfo, downloadId, finalMultiId));
    }

    /**
     * Main-thread half of the dispatch. For each status it calls the listener and then the
     * notification listener, and on terminal statuses it clears cached state so that a later
     * report for the same id starts fresh.
     */
    private void dispatchDownloadEvent(int status, IDownloadListener listener,
                                       DownloadInfo info,
                                       NotificationListener notificationListener,
                                       NotificationInfo notificationInfo,
                                       int downloadId, Integer multiId) {
        // Any other status, for example CONNECTED, is ignored.
        switch (status) {
            case DownloadStatus.PREPARE:
                if (listener != null) {
                    listener.OnPrepare(info);
                }
                // The download service is started on every PREPARE, even with no listener; PREPARE
                // never reaches the notification listener.
                DownloadComponentManager.getDownloadServiceHandler().startService(appContext);
                break;
            case DownloadStatus.START:
                if (listener != null) {
                    listener.OnStart(info);
                }
                if (notificationListener != null) {
                    notificationListener.OnStart(notificationInfo);
                }
                break;
            case DownloadStatus.PROGRESS:
                if (listener != null) {
                    listener.OnProgress(info);
                }
                if (notificationListener != null) {
                    notificationListener.OnProgress(notificationInfo);
                }
                break;
            case DownloadStatus.FAILED:
                if (listener != null) {
                    listener.OnFail(info);
                }
                if (notificationListener != null) {
                    notificationListener.OnFail(notificationInfo);
                }
                break;
            case DownloadStatus.SUCCEED:
                if (listener != null) {
                    listener.OnSuccess(info);
                }
                if (notificationListener != null) {
                    notificationListener.OnSuccess(notificationInfo);
                }
                // SUCCEED drops the cached infos but leaves the entries in listeners and
                // notificationListeners, and it does not touch the parent's task set.
                DownloadRegistry.downloadInfos.remove(downloadId);
                DownloadRegistry.notificationInfos.remove(downloadId);
                break;
            case DownloadStatus.PAUSED:
                if (listener != null) {
                    listener.OnPause(info);
                }
                if (notificationListener != null) {
                    notificationListener.OnPause(notificationInfo);
                }
                break;
            case DownloadStatus.CANCELED:
                // Example: parent 7 with tasks {3,4}. Canceling 3 leaves {4} and keeps listener 7;
                // canceling 4 empties the set and removes listener 7, while any entry for 7 in
                // multiListeners stays and taskParents keeps both tasks.
                if (multiId != null) {
                    final Set<Integer> taskIdSet = DownloadRegistry.taskIdSets.get(multiId);
                    if(taskIdSet != null) {
                        taskIdSet.remove(downloadId);
                        if(taskIdSet.isEmpty()) {
                            DownloadRegistry.listeners.remove(multiId);
                        }
                    }
                }
                // The task's own listener is removed before OnCancel, but the captured listener
                // still receives the callback.
                DownloadRegistry.listeners.remove(downloadId);
                if (listener != null) {
                    listener.OnCancel(info);
                }
                if (notificationListener != null) {
                    notificationListener.OnCancel(notificationInfo);
                }
                DownloadRegistry.downloadInfos.remove(downloadId);
                DownloadRegistry.notificationInfos.remove(downloadId);
                break;
            default:
                break;
        }
    }

    /**
     * Same two-step pattern as single downloads, but notification state is built whenever system
     * notifications are enabled, with no per-multi flag checked.
     */
    public final void dispatchMultiDownloadStatus(int multiId, int status,
                                            @NonNull DownloadMultiInfo multiDownloadInfo) {
        IDownloadMultiListener multiDownloadListener = DownloadRegistry.multiListeners.get(multiId);
        final DownloadNotificationManager downloadNotificationManager =
                DownloadNotificationManager.getInstance();
        final boolean areNotificationsEnabled = downloadNotificationManager
                .areNotificationsEnabled(appContext);

        if (multiDownloadListener == null && !areNotificationsEnabled) {
            return;
        }

        NotificationInfo notificationInfo = null;
        NotificationListener notificationListener = null;
        if (areNotificationsEnabled) {
            final ConcurrentHashMap<Integer, NotificationInfo> notificationInfos =
                    DownloadRegistry.notificationInfos;
            notificationInfo = notificationInfos.get(multiId);
            if (notificationInfo == null) {
                notificationInfo = new NotificationInfo();
                notificationInfo.bizType = NotificationInfo.BizType.MULTI_DOWNLOAD;
                notificationInfo.notificationName = multiDownloadInfo.getNotificationName();
                notificationInfos.put(multiId, notificationInfo);
            }
            notificationInfo.status = multiDownloadInfo.getStatus();
            notificationInfo.curBytes = multiDownloadInfo.getCurBytes();
            notificationInfo.totalBytes = multiDownloadInfo.getTotalBytes();

            final HashMap<Integer, NotificationListener> downloadNotificationListeners =
                    DownloadRegistry.notificationListeners;
            notificationListener = downloadNotificationListeners.get(multiId);
            if (notificationListener == null) {
                notificationListener = new NotificationListener(appContext, multiId);
                downloadNotificationListeners.put(multiId, notificationListener);
            }
        }

        final NotificationInfo finalNotificationInfo = notificationInfo;
        final NotificationListener finalDownloadNotificationListener = notificationListener;
        final IDownloadMultiListener finalDownloadListener = multiDownloadListener;
        DownloadRegistry.mainHandler.post(() -> dispatchMultiDownloadEvent(status,
                finalDownloadListener, multiDownloadInfo, finalDownloadNotificationListener,
                finalNotificationInfo, multiId));
    }

    /**
     * Unlike single downloads there is no PREPARE case; any status not listed here is ignored.
     */
    private void dispatchMultiDownloadEvent(int status, IDownloadMultiListener listener,
                                            DownloadMultiInfo info,
                                            NotificationListener notificationListener,
                                            NotificationInfo notificationInfo, int multiId) {
        switch (status) {
            case DownloadStatus.SUCCEED:
                if (listener != null) {
                    listener.OnMultiSuccess(info);
                }
                if (notificationListener != null) {
                    notificationListener.OnSuccess(notificationInfo);
                }
                DownloadRegistry.multiDownloadInfos.remove(multiId);
                DownloadRegistry.notificationInfos.remove(multiId);
                break;
            case DownloadStatus.PROGRESS:
                if (listener != null) {
                    listener.OnMultiProgress(info);
                }
                if (notificationListener != null) {
                    notificationListener.OnProgress(notificationInfo);
                }
                break;
            case DownloadStatus.START:
                // For multi downloads the service starts on START, before the callbacks.
                // Single downloads start it on PREPARE.
                DownloadComponentManager.getDownloadServiceHandler().startService(appContext);
                if (listener != null) {
                    listener.OnMultiStart(info);
                }
                if (notificationListener != null) {
                    notificationListener.OnStart(notificationInfo);
                }
                break;
            case DownloadStatus.PAUSED:
                if (listener != null) {
                    listener.OnMultiPause(info);
                }
                if (notificationListener != null) {
                    notificationListener.OnPause(notificationInfo);
                }
                break;
            case DownloadStatus.FAILED:
                if (listener != null) {
                    listener.OnMultiFail(info);
                }
                if (notificationListener != null) {
                    notificationListener.OnFail(notificationInfo);
                }
                break;
            case DownloadStatus.CANCELED:
                // Removes by info.getId(), which notifyMultiDownloadStatusFromNative sets to
                // multiId when it creates the cached info.
                if (info != null) {
                    DownloadRegistry.multiListeners.remove(info.getId());
                }
                if (listener != null) {
                    listener.OnMultiCancel(info);
                }
                if (notificationListener != null) {
                    notificationListener.OnCancel(notificationInfo);
                }
                // Of the multi statuses, only CANCELED removes the multi listener; SUCCEED keeps
                // it registered.
                DownloadRegistry.multiDownloadInfos.remove(multiId);
                DownloadRegistry.notificationInfos.remove(multiId);
                break;
            default:
                break;
        }
    }

    /**
     * Native setup called once from initSdk; the parameter order must match the native
     * implementation it binds to.
     */
    private native int globalInit(String appId, String appName, String appVersionCode, String appChannelName,
                                  String appDeviceId, String documentDir, String cacheDir,
                                  String downloadSetting, int serverRegion,
                                  String brand, String model,
                                  int sdkInt);

    /**
     * Builds a DownloaderDepend from a JSON string and calls init. Missing keys fall back to empty
     * strings, server region 0 and canLoadSo 1; malformed JSON is printed and init is skipped, so
     * a later getInstance throws.
     */
    @Keep
    private static void unityInitInstance(Context context, String params) {
        try {
            final Context appContext = context.getApplicationContext();
            final JSONObject object = new JSONObject(params);
            final String appId = object.optString("appId", "");
            final String appChannel = object.optString("appChannel", "");
            final String deviceId = object.optString("deviceId", "");
            final int serverRegion = object.optInt("serverRegion", 0);
            final String downloadSetting = object.optString("downloadSetting", "");
            // Only an explicit value other than 1 turns loading off; for example {"canLoadSo":0}
            // gives false, and a missing key or 1 gives true.
            final boolean canLoadSo = object.optInt("canLoadSo", 1)
                    == 1;
            final String hadesSoPath = object.optString("hadesSoPath", "");
            init(new DownloaderDepend() {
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
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from unregisterDeviceIdReceiver once a device id is found in preferences.
     */
    private native void updateDeviceId(String deviceId);

    private native int create(String downloadConfigJson);

    private native int createMulti(String downloadMultiConfigJson, boolean showNotification,
                                   String notificationName, boolean autoResume);

    private native String getDownloadInfoJson(int downloadId);

    private native String getDownloadMultiInfoJson(int multiId);

    private native int download(String downloadConfigJson);

    private native int downloadMulti(String downloadMultiConfigJson, boolean showNotification,
                                     String notificationName, boolean autoResume);

    /**
     * Takes the same kind of char network type that getNetworkType returns to native.
     */
    public native void notifyNetworkChange(char networkType);

    /**
     * Reached from outside this class only through forwardAppStatus.
     */
    private native void notifyAppStatusChange(int foregroundOrBackground);

    public native boolean updateGlobalSetting(String jsonStr);

    @Override
    public native void start(int downloadId);

    @Override
    public native void cancel(int id, boolean deleteFile);

    @Override
    public native void pause(int id);

    @Override
    public native int getDownloadId(String url, String savePath, String fileName, String md5);

    @Override
    public native int getMultiDownloadId(DownloadMultiConfig downloadMultiConfig);

    @Override
    public native boolean isDownloading(int id);

    /**
     * Full form of the throttle call; the two-argument override forwards to it with defaults.
     */
    @Override
    public native void setThrottleNetSpeed(int id, int speed,
                                           int throttleSmoothness, boolean closeInBackground);


    @Override
    public native void setOnlyWifi(int curId, boolean isOnlyWifi);

    public native String optSetting(String key, String defaultValue, int type);

    @Override
    public native void setLogPriority(int priority);

    public native void onEvent(String type, String param);

    public native String getProperty(int id, int key, int type);

    @Override
    @Keep
    public native String getSdkVersion();

    @Keep
    private String invokeFromNative(String commandName, String params) {
        return null;
    }

    private native String invoke(String commandName, String params);


    /**
     * Called by native with both timeouts, which are passed unchanged to DownloadComponentManager
     * to build its client.
     */
    @Keep
    private void createOKHttpDownloadClient(int connectionTimeout,
                                            int readTimeout) {
        DownloadComponentManager.createDownloadClient(connectionTimeout, readTimeout);
    }

    /**
     * Returns the connection as Object; the native task address is passed to its constructor
     * unchanged.
     */
    @Keep
    private Object createOKHttpDownloadConnection(long taskAddress) {
        return new OKHttpDownloadConnection(taskAddress);
    }

    /**
     * Parses the JSON string from native and forwards it to depend. A parse error or any throwable
     * from depend is printed and swallowed, so nothing is thrown back into native code.
     */
    @Keep
    private void reportEvent(String tag, String jsonStr) {
        try {
            depend.reportEvent(tag, new JSONObject(jsonStr));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Native code asks for the current network type through this callback.
     */
    @Keep
    private char getNetworkType() {
        return NetworkTypeUtil.getNetworkType(appContext);
    }

    /**
     * Device-wide received byte count from TrafficStats, which can be TrafficStats.UNSUPPORTED on
     * some devices; any throwable yields 0, which looks the same as a real zero.
     */
    @Keep
    private long getTotalRxBytes() {
        try {
            return TrafficStats.getTotalRxBytes();
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Multi-download version of notifyDownloadStatusFromNative, reusing one cached info per multi
     * id in the same way.
     */
    @Keep
    private void notifyMultiDownloadStatusFromNative(int multiId, int status, long curBytes,
                                                     int downloadSpeed, long totalBytes) {
        final ConcurrentHashMap<Integer, DownloadMultiInfo> multiDownloadInfos =
                DownloadRegistry.multiDownloadInfos;
        DownloadMultiInfo info = multiDownloadInfos.get(multiId);
        if (info == null) {
            info = new DownloadMultiInfo();
            info.setId(multiId);
            info.setStatus(status);
            multiDownloadInfos.put(multiId, info);
        } else {
            info.setStatus(status);
        }
        info.setTransientSpeed(downloadSpeed);
        info.setCurBytes(curBytes);
        info.setTotalBytes(totalBytes);
        dispatchMultiDownloadStatus(multiId, status, info);
    }

    /**
     * Splits an underscore-separated id list and skips empty pieces. For example "12_13__14" maps
     * tasks 12, 13 and 14 to multiId; a piece that is not a number makes parseInt throw and leaves
     * the earlier mappings in place.
     */
    @Keep
    private void notifyMultiTaskId(int multiId, String taskIds) {
        final String[] split = taskIds.split("_");
        final HashSet<Integer> taskIdSet = new HashSet<>();
        for (int i = 0; i < split.length; i++) {
            if (!TextUtils.isEmpty(split[i])) {
                final int taskId = Integer.parseInt(split[i]);
                DownloadRegistry.taskParents.put(taskId, multiId);
                taskIdSet.add(taskId);
            }
        }
        // A list with no ids leaves any existing set for the multi id untouched; a non-empty list
        // replaces the old set rather than merging with it.
        if (!taskIdSet.isEmpty()) {
            DownloadRegistry.taskIdSets.put(multiId, taskIdSet);
        }
    }

    /**
     * Passes the calling thread's own tid together with the tid from native to CoreThreadUtil and
     * returns its result.
     */
    @Keep
    private int setCoreThread(int tid) {
        return CoreThreadUtil.setCoreThread(android.os.Process.myTid(), tid);
    }
}
