/*
 * Android Service that hands bind, start and destroy callbacks to the IDownloadServiceHandler it
 * gets from DownloadComponentManager. If the downloader is not initialized, it stops itself in
 * both onCreate and onStartCommand. onCreate passes the handler a weak reference to this service.
 * onDestroy notifies the handler first and then drops it. Every start command returns
 * START_NOT_STICKY.
 */
package com.bytedance.hades.downloader.impl.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.bytedance.hades.downloader.impl.DownloadComponentManager;
import com.bytedance.hades.downloader.impl.DownloaderImpl;

import java.lang.ref.WeakReference;

public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Null when onCreate stopped early and after onDestroy, so each callback checks it before use.
     */
    protected IDownloadServiceHandler downloadServiceHandler;

    @Override
    public IBinder onBind(Intent intent) {
        if (downloadServiceHandler != null) {
            return downloadServiceHandler.onBind(intent);
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is registered before the initialization check, so it is set even
        // when the service stops itself.
        DownloadComponentManager.setAppContext(this);
        if (!DownloaderImpl.isInitialized()) {
            Log.w(TAG, "onCreate: Downloader not Initialized, return!");
            stopSelf();
            return;
        }
        downloadServiceHandler = DownloadComponentManager.getDownloadServiceHandler();
        // Gives the handler a way to call startForeground and stopForeground on this service
        // without keeping it reachable.
        downloadServiceHandler.setDownloadService(new WeakReference<>(this));
    }

    @Override
    public void onDestroy() {
        if (downloadServiceHandler != null) {
            downloadServiceHandler.onDestroy();
            downloadServiceHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!DownloaderImpl.isInitialized()) {
            Log.w(TAG, "onStartCommand: Downloader not Initialized, return!");
            stopSelf();
            // START_NOT_STICKY: if the system kills the service, it is not recreated unless a new
            // start request arrives.
            return START_NOT_STICKY;
        }
        if (downloadServiceHandler != null) {
            // The main-thread hook always runs before the handler's onStartCommand.
            downloadServiceHandler.onStartCommandOnMainThread();
            downloadServiceHandler.onStartCommand(intent, flags, startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            Log.i(TAG, "onTaskRemoved, cancelAll notification");
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels every notification posted by the app, not only download ones. Any Throwable
            // is caught so that super.onTaskRemoved still runs.
            notificationManager.cancelAll();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onTaskRemoved(rootIntent);
    }

}
