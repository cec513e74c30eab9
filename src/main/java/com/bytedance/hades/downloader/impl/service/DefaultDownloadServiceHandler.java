/*
 * Starts DownloadService with a plain start intent. isServiceAlive turns true only when
 * setDownloadService receives a reference whose service is still reachable, and false for null or
 * a cleared one.
 */
package com.bytedance.hades.downloader.impl.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.lang.ref.WeakReference;

/**
 * Starts the keep-alive DownloadService; the service is alive once it has attached itself.
 */
public class DefaultDownloadServiceHandler extends AbsDownloadServiceHandler {
    @Override
    protected void startService(Context context, ServiceConnection serviceConnection) {
        context.startService(new Intent(context, DownloadService.class));
    }

    @Override
    public void setDownloadService(WeakReference<DownloadService> downloadService) {
        super.setDownloadService(downloadService);
        isServiceAlive = downloadService != null && downloadService.get() != null;
    }
}
