/*
 * Posts download notifications and ties the keep-alive service's foreground state to one of them.
 * notify promotes the first running notification (prepare, start or progress) to foreground while
 * the service is alive. It demotes it once that same id reports another status, and cancel drops
 * foreground when the foreground id is cancelled. mForegroundId, guarded by the instance lock, is
 * the only state they share.
 */
package com.bytedance.hades.downloader.impl.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.bytedance.hades.downloader.api.data.DownloadStatus;
import com.bytedance.hades.downloader.impl.DownloadComponentManager;
import com.bytedance.hades.downloader.impl.service.IDownloadServiceHandler;

/**
 * Posts and cancels the download notifications. The keep-alive service is in the foreground while
 * a download notification runs (start or progress) and leaves it when none does.
 */
class NotificationHandler {
    /**
     * Id of the notification the service is foreground with; 0 means none.
     */
    private int mForegroundId = 0;

    public boolean areNotificationsEnabled(Context context) {
        return manager(context).areNotificationsEnabled();
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public synchronized void notify(Context context, int id, Notification notification, int status) {
        IDownloadServiceHandler service = DownloadComponentManager.getDownloadServiceHandler();
        boolean running = status == DownloadStatus.PREPARE || status == DownloadStatus.START
                || status == DownloadStatus.PROGRESS;
        // Only the first running notification is promoted; while the service is already
        // foreground, another download's progress is just posted.
        if (running && service.isServiceAlive() && !service.isServiceForeground()) {
            service.startForeground(id, notification);
            mForegroundId = id;
        } else if (!running && id == mForegroundId && service.isServiceForeground()) {
            // The notification stays shown; the notify below posts its final state under the same
            // id.
            service.stopForeground(false);
            mForegroundId = 0;
        }
        manager(context).notify(id, notification);
    }

    public synchronized void cancel(Context context, int id) {
        if (id == mForegroundId) {
            DownloadComponentManager.getDownloadServiceHandler().stopForeground(true);
            mForegroundId = 0;
        }
        manager(context).cancel(id);
    }

    public void cancelAll(Context context, int[] ids) {
        for (int id : ids) {
            cancel(context, id);
        }
    }
}
