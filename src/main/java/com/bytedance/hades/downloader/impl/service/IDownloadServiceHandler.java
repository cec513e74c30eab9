/*
 * Contract between DownloadService and the object that does its work. It covers the lifecycle
 * callbacks the service forwards, the weak service reference that foreground control relies on,
 * the alive and foreground status queries, and a startService entry point for callers outside the
 * service.
 */
package com.bytedance.hades.downloader.impl.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Keep;

import java.lang.ref.WeakReference;

@Keep
public interface IDownloadServiceHandler {

    boolean isServiceAlive();

    boolean isServiceForeground();

    IBinder onBind(Intent intent);

    void onDestroy();

    void onStartCommand(Intent intent, int flags, int startId);

    void onStartCommandOnMainThread();

    void setDownloadService(WeakReference<DownloadService> downloadService);

    void startForeground(int notificationId, Notification notification);

    void stopForeground(boolean removeNotification);

    void startService(Context context);

}
