/*
 * Keeps the alive and foreground flags that a download service handler reports, and forwards
 * foreground requests to the DownloadService it holds through a weak reference. The service
 * attaches itself with setDownloadService when it is created and is detached again by onDestroy.
 * startService(Context) first checks the download-service setting. Its first call goes straight to
 * the two-argument startService, which is empty in this class. Later calls, while the service is
 * not alive, are debounced on the main thread so that only one start runs, 10 ms after the last
 * request.
 */
package com.bytedance.hades.downloader.impl.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.impl.DownloadComponentManager;
import com.bytedance.hades.downloader.impl.settings.DownloadSetting;
import com.bytedance.hades.downloader.impl.settings.DownloadSettingKeys;
import com.bytedance.hades.downloader.impl.settings.DownloadSettingValues;

import java.lang.ref.WeakReference;

@Keep
public class AbsDownloadServiceHandler implements IDownloadServiceHandler {

    private static final String TAG = AbsDownloadServiceHandler.class.getSimpleName();

    /**
     * A weak reference, so the handler does not keep the service object reachable. It is null
     * before setDownloadService runs and after onDestroy.
     */
    private WeakReference<DownloadService> downloadService;

    protected volatile boolean isServiceAlive = false;
    /**
     * Set after the first direct start request. From then on, start requests go through the
     * debounced runnable instead.
     */
    protected volatile boolean isInvokeStartService = false;
    protected volatile boolean isServiceForeground;

    /**
     * Bound to the main looper, so the debounced start always runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable debounceStartServiceRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is checked again when the runnable fires, so a service that came alive
            // during the delay is not started a second time.
            if (!isServiceAlive) {
                startService(DownloadComponentManager.getAppContext(), null);
            }
        }
    };

    @Override
    public boolean isServiceAlive() {
        return isServiceAlive;
    }

    @Override
    public boolean isServiceForeground() {
        return isServiceForeground;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new plain Binder that offers nothing beyond the base class.
        return new Binder();
    }

    @Override
    public void onDestroy() {
        // A destroyed service is neither alive nor in the foreground, and it is no longer
        // referenced; setDownloadService attaches the next one.
        isServiceAlive = false;
        isServiceForeground = false;
        downloadService = null;
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {

    }

    @Override
    public void onStartCommandOnMainThread() {

    }

    @Override
    public void setDownloadService(WeakReference<DownloadService> downloadService) {
        this.downloadService = downloadService;
    }

    protected void startService(Context context, ServiceConnection serviceConnection) {
    }

    @Override
    public void startForeground(int notificationId, Notification notification) {
        // Both checks are needed: the reference is null before attach and after onDestroy, and its
        // referent can already be collected.
        if (downloadService != null && downloadService.get() != null) {
            Log.i(TAG, "startForeground " +
                    " id = " + notificationId + ", service = " + downloadService.get() +
                    ",  isServiceAlive = " + isServiceAlive);
            try {
                downloadService.get().startForeground(notificationId, notification);
                // The flag is set only after startForeground returned without an exception, so a
                // failed call leaves it as it was.
                isServiceForeground = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "startForeground: downloadService is null, do nothing!");
        }
    }

    @Override
    public void stopForeground(boolean removeNotification) {
        if (downloadService != null && downloadService.get() != null) {
            Log.i(TAG, "stopForeground  service = " + downloadService.get() +
                    ",  isServiceAlive = " + isServiceAlive);
            try {
                // The flag is cleared before the call, so it reads false even if stopForeground
                // throws.
                isServiceForeground = false;
                downloadService.get().stopForeground(removeNotification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void startService(Context context) {
        // Example: three calls arrive within 10 ms while the service is not alive. The first
        // starts directly. The second posts the runnable. The third removes that post and posts it
        // again, so a single delayed start runs 10 ms after the third call.
        if (!isServiceAlive) {
            int downloadServiceEnableValue = DownloadSetting.getInstance()
                    .optInt(DownloadSettingKeys.DOWNLOAD_SERVICE, DownloadSettingValues.DOWNLOAD_SERVICE);
            // A setting of zero or less disables starting altogether. isInvokeStartService then
            // stays false.
            if (downloadServiceEnableValue <= 0) {
                return;
            }

            if (!isInvokeStartService) {
                if (context == null) {
                    // A null context falls back to the application context registered with
                    // DownloadComponentManager.
                    context = DownloadComponentManager.getAppContext();
                }
                startService(context, null);
                isInvokeStartService = true;
            } else {
                handler.removeCallbacks(debounceStartServiceRunnable);
                handler.postDelayed(debounceStartServiceRunnable, 10);
            }
        }
    }
}
