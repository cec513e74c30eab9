/*
 * Keeps a process-wide registry of NotificationItem objects keyed by download id, and forwards
 * posting, cancelling and permission queries to a NotificationHandler. Callers get the single
 * instance, register one item per id, and then post or cancel through it. The manager's own reads
 * and writes of the registry lock on the SparseArray itself. Most methods ignore id 0 or answer it
 * with null. The enabled flag is cached after the first query until flushNotificationEnabled
 * clears it.
 */
package com.bytedance.hades.downloader.impl.notification;

import android.app.Notification;
import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.Keep;

@Keep
public class DownloadNotificationManager {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed manager.
     */
    private static volatile DownloadNotificationManager instance;
    private final NotificationHandler mDownloadNotificationHandler;
    private final SparseArray<NotificationItem> notificationItemArray;
    /**
     * Tri-state cache: null means not yet queried, so the next areNotificationsEnabled call asks
     * the handler.
     */
    private Boolean notificationEnabled;

    private DownloadNotificationManager() {
        notificationItemArray = new SparseArray<>();
        mDownloadNotificationHandler = new NotificationHandler();
        notificationEnabled = null;
    }

    public static DownloadNotificationManager getInstance() {
        if (instance == null) {
            synchronized (DownloadNotificationManager.class) {
                if (instance == null) {
                    instance = new DownloadNotificationManager();
                }
            }
        }
        return instance;
    }

    /**
     * A zero id or a null item is dropped silently, and an existing entry for the same id is
     * replaced.
     */
    public void addNotification(int downloadId, NotificationItem notificationItem) {
        if (downloadId != 0 && notificationItem != null) {
            synchronized (notificationItemArray) {
                notificationItemArray.put(downloadId, notificationItem);
            }
        }

    }

    public boolean areNotificationsEnabled(Context context) {
        // Read into a local once so the null check and the return use the same value even if
        // another thread flushes the field in between.
        Boolean notificationsEnabled = notificationEnabled;
        if (notificationsEnabled == null) {
            notificationsEnabled = mDownloadNotificationHandler.areNotificationsEnabled(context);
            notificationEnabled = notificationsEnabled;
        }

        return notificationsEnabled;
    }

    public void cancel(Context context, int downloadId) {
        if (context != null && downloadId != 0) {
            mDownloadNotificationHandler.cancel(context, downloadId);
        }

    }

    /**
     * Copies the registered ids and empties the registry under the lock, then cancels outside it
     * so the handler call does not hold the lock. An empty registry passes an empty array.
     */
    public void cancelAllNotification(Context context) {
        int[] ids;
        synchronized (notificationItemArray) {
            int size = notificationItemArray.size();
            ids = new int[size];
            for (int i = 0; i < size; i++) {
                int index = notificationItemArray.keyAt(i);
                ids[i] = index;
            }
            notificationItemArray.clear();
        }
        mDownloadNotificationHandler.cancelAll(context, ids);
    }

    /**
     * Drops the registry entry first so a later listener event builds a fresh item, then removes
     * the posted notification.
     */
    public void cancelNotification(Context context, int downloadId) {
        removeNotification(downloadId);
        cancel(context, downloadId);
    }

    /**
     * Clears the cached permission so the next areNotificationsEnabled call queries the handler
     * again.
     */
    public void flushNotificationEnabled() {
        notificationEnabled = null;
    }

    public SparseArray<NotificationItem> getAllNotificationItems() {
        synchronized (notificationItemArray) {
            return notificationItemArray;
        }
    }

    public NotificationItem getNotificationItem(int downloadId) {
        if (downloadId == 0) {
            return null;
        }
        NotificationItem notificationItem;
        synchronized (notificationItemArray) {
            notificationItem = notificationItemArray.get(downloadId);
        }
        return notificationItem;
    }

    /**
     * The handler takes the notification before the status, so the argument order differs from
     * this method's.
     */
    public void notify(Context context, int id, int status, Notification notification) {
        if (context != null && id != 0 && notification != null) {
            mDownloadNotificationHandler.notify(context, id, notification, status);
        }

    }

    /**
     * Returns the removed item, or null when the id is 0 or was never registered.
     */
    public NotificationItem removeNotification(int downloadId) {
        if (downloadId == 0) {
            return null;
        }
        NotificationItem notificationItem = null;
        synchronized (notificationItemArray) {
            notificationItem = notificationItemArray.get(downloadId);
            if (notificationItem != null) {
                notificationItemArray.remove(downloadId);
            }
        }
        return notificationItem;
    }
}
