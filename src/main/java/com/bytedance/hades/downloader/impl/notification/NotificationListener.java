/*
 * Maps one download's lifecycle callbacks onto its notification. Start and success, and also fail
 * and pause for plain DOWNLOAD tasks, copy the info's bytes and status into the download's
 * NotificationItem and repaint it. Progress takes the throttled path. Cancel, and fail or pause
 * for TGRP or MULTI_DOWNLOAD tasks, remove the item and clear the notification. The item is looked
 * up by download id in the shared manager and created on first use, so every listener for the same
 * id works on one item.
 */
package com.bytedance.hades.downloader.impl.notification;

import android.content.Context;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.api.data.DownloadStatus;

@Keep
public class NotificationListener implements INotificationListener {
    private final Context mContext;
    private final int mId;

    public NotificationListener(Context context, int downloadId) {
        mContext = context;
        mId = downloadId;
    }

    /**
     * The title is fixed when the item is first created; a later info with a different name does
     * not change it.
     */
    private NotificationItem obtainNotificationItem(NotificationInfo notificationInfo) {
        NotificationItem notificationItem =
                DownloadNotificationManager.getInstance().getNotificationItem(mId);
        if (notificationItem == null) {
            notificationItem = new NotificationItem(mContext, mId,
                    notificationInfo.getNotificationName(mContext));
            DownloadNotificationManager.getInstance().addNotification(mId, notificationItem);
        }

        return notificationItem;
    }

    private void updateNotification(NotificationInfo notificationInfo) {
        if (notificationInfo == null) {
            return;
        }

        NotificationItem notificationItem = obtainNotificationItem(notificationInfo);
        notificationItem.setTotalBytes(notificationInfo.totalBytes);
        // 下载完成
        if (notificationInfo.status == DownloadStatus.SUCCEED) {
            notificationItem.setCurBytes(notificationInfo.totalBytes);
        } else {
            notificationItem.setCurBytes(notificationInfo.curBytes);
        }
        notificationItem.refreshStatus(notificationInfo.status);
    }

    private void updateNotificationProgress(NotificationInfo notificationInfo) {
        if (notificationInfo == null) {
            return;
        }

        NotificationItem notificationItem = obtainNotificationItem(notificationInfo);
        // Throttled, and always shown as PROGRESS whatever notificationInfo.status holds.
        notificationItem.refreshProgress(notificationInfo.curBytes, notificationInfo.totalBytes);
    }

    /**
     * Ignores the info and removes both the registry entry and the posted notification.
     */
    @Override
    public void OnCancel(NotificationInfo notificationInfo) {
        DownloadNotificationManager.getInstance().cancelNotification(mContext, mId);
    }

    @Override
    public void OnFail(NotificationInfo notificationInfo) {
        // Only DOWNLOAD keeps a failed notification on screen. A bizType other than the three
        // listed is ignored.
        if (notificationInfo.bizType == NotificationInfo.BizType.DOWNLOAD) {
            updateNotification(notificationInfo);
        } else if (notificationInfo.bizType == NotificationInfo.BizType.MULTI_DOWNLOAD
                || notificationInfo.bizType == NotificationInfo.BizType.TGRP) {
            // 多分片下载失败直接清掉通知就行了
            DownloadNotificationManager.getInstance().cancelNotification(mContext, mId);
        }
    }

    @Override
    public void OnPause(NotificationInfo notificationInfo) {
        // Pause follows the same split as fail: DOWNLOAD shows a paused notification with a resume
        // button, and the other two types are cleared.
        if (notificationInfo.bizType == NotificationInfo.BizType.DOWNLOAD) {
            updateNotification(notificationInfo);
        } else if (notificationInfo.bizType == NotificationInfo.BizType.MULTI_DOWNLOAD
                || notificationInfo.bizType == NotificationInfo.BizType.TGRP) {
            // 多分片下载暂停直接清掉通知栏
            DownloadNotificationManager.getInstance().cancelNotification(mContext, mId);
        }
    }

    @Override
    public void OnProgress(NotificationInfo notificationInfo) {
        updateNotificationProgress(notificationInfo);
    }

    @Override
    public void OnStart(NotificationInfo notificationInfo) {
        updateNotification(notificationInfo);
    }

    @Override
    public void OnSuccess(NotificationInfo notificationInfo) {
        updateNotification(notificationInfo);
    }
}
