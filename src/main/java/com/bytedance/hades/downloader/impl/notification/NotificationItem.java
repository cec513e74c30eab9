/*
 * Holds the state of one download's notification and renders it as a custom RemoteViews layout
 * posted through DownloadNotificationManager. Listeners either set the byte counts and call
 * refreshStatus, or call refreshProgress, which throttles repaints to one per 500 ms. Both rebuild
 * the whole notification from the current fields and post it under the download id. The layout
 * shows a progress bar and size text while downloading or paused, a resume button only when
 * paused, and a result line on success or failure. Errors while building or posting are caught and
 * printed, so a failed update never reaches the caller.
 */
package com.bytedance.hades.downloader.impl.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.R;
import com.bytedance.hades.downloader.api.data.DownloadStatus;
import com.bytedance.hades.downloader.impl.util.NotificationUtil;
import com.bytedance.hades.downloader.impl.util.ResourceUtil;

@Keep
class NotificationItem {
    private static final String NOTIFICATION_GROUP = "hades";
    private Context mContext;
    private int mId;
    private int mStatus;
    private long mCurBytes;
    private long mTotalBytes;
    private String mTitle;
    /**
     * Time of the last progress repaint in ms. A value of 0 means there has been none yet, so the
     * first refreshProgress always repaints.
     */
    private long mLastTime;
    /**
     * Minimum gap in ms between progress repaints; refreshStatus is not subject to it.
     */
    private int mNotifyDuration;

    public NotificationItem(Context context, int id, String title) {
        mContext = context;
        mId = id;
        mTitle = title;
        mNotifyDuration = 500;
    }

    private Notification createNotification() {
        Notification.Builder builder = NotificationUtil.getNotificationBuilder(mContext, mStatus);
        builder.setWhen(System.currentTimeMillis());

        // Notification groups need API 24. Every download notification joins the same group as a
        // non-summary member.
        if (Build.VERSION.SDK_INT >= 24) {
            builder.setGroup(NOTIFICATION_GROUP);
            builder.setGroupSummary(false);
        }

        builder.setSmallIcon(getSmallIcon());
        // Ongoing by default so a running download cannot be swiped away. The paused, succeeded
        // and failed branches below turn this off.
        builder.setOngoing(true);
        builder.setAutoCancel(true);

        // 通知的结果点击跳转页面
        PendingIntent intent = getClickContentIntent();
        // Tapping the body opens the app; the resume button gets its own intent below.
        builder.setContentIntent(intent);

        RemoteViews remoteViews = createRemoteViews();
        PendingIntent clickBtnIntent = getClickBtnIntent();
        // The button sends mId and the status at build time to NotificationService, which only
        // acts when that status is PAUSED.
        remoteViews.setOnClickPendingIntent(ResourceUtil.getDownloadActionId(), clickBtnIntent);

        remoteViews.setTextViewText(ResourceUtil.getDownloadDescId(), mTitle);

        int downloadProgressId = ResourceUtil.getDownloadProgressId();
        remoteViews.setViewVisibility(downloadProgressId, View.VISIBLE);
        // Percent is computed in long arithmetic before the cast: 300 of 1200 bytes gives
        // 100*300/1200 = 25. A total of 0 or less leaves 0, so there is no division by zero.
        int percent = 0;
        if (mTotalBytes > 0) {
            percent = (int) (100L * mCurBytes / mTotalBytes);
        }
        remoteViews.setProgressBar(downloadProgressId, 100, percent, false);

        int downloadIconId = ResourceUtil.getDownloadIconId();
        int icon = NotificationUtil.getAppIcon(mContext);
        if (icon != 0) {
            remoteViews.setImageViewResource(downloadIconId, icon);
        }

        // With these empty defaults, a status other than the four handled below shows blank texts
        // and, through the action check at the end, no button.
        String size = "";
        String actionText = "";
        String result = "";
        String statusText = "";

        if (mStatus == DownloadStatus.PROGRESS) {
            // 下载
            size = NotificationUtil.bytesToHuman(mCurBytes) + "/"
                    + NotificationUtil.bytesToHuman(mTotalBytes);

            statusText = getString(R.string.download_notification_downloading);
            remoteViews.setViewVisibility(ResourceUtil.getDownloadProgressId(), View.VISIBLE);
            remoteViews.setViewVisibility(ResourceUtil.getDownloadTextId(), View.VISIBLE);
            remoteViews.setViewVisibility(ResourceUtil.getDownloadActionId(), View.GONE);
            remoteViews.setViewVisibility(ResourceUtil.getDownloadResultId(), View.GONE);

        } else if (mStatus == DownloadStatus.PAUSED) {
            // 暂停
            size = NotificationUtil.bytesToHuman(mCurBytes, false) + "/" + NotificationUtil
                    .bytesToHuman(mTotalBytes, false);

            statusText = getString(R.string.download_notification_paused);
            actionText = getString(R.string.download_notification_resume);

            remoteViews.setViewVisibility(ResourceUtil.getDownloadTextId(), View.VISIBLE);
            remoteViews.setViewVisibility(ResourceUtil.getDownloadProgressId(), View.VISIBLE);
            remoteViews.setViewVisibility(ResourceUtil.getDownloadActionId(), View.VISIBLE);
            remoteViews.setViewVisibility(ResourceUtil.getDownloadResultId(), View.GONE);

            // 暂停的时候下载通知可以被清除
            builder.setOngoing(false);

        } else if (mStatus == DownloadStatus.SUCCEED) {
            // 下载完成
            result = getString(R.string.download_notification_complete);
            remoteViews.setViewVisibility(ResourceUtil.getDownloadActionId(), View.GONE);
            remoteViews.setViewVisibility(ResourceUtil.getDownloadProgressId(), View.GONE);
            remoteViews.setViewVisibility(ResourceUtil.getDownloadTextId(), View.GONE);
            remoteViews.setViewVisibility(ResourceUtil.getDownloadResultId(), View.VISIBLE);

            // 下载完成的时候下载通知可以被清除
            builder.setOngoing(false);

        } else if (mStatus == DownloadStatus.FAILED) {
            // 下载失败
            result = getString(R.string.download_notification_failed);
            remoteViews.setViewVisibility(ResourceUtil.getDownloadActionId(), View.GONE);
            remoteViews.setViewVisibility(ResourceUtil.getDownloadProgressId(), View.GONE);
            remoteViews.setViewVisibility(ResourceUtil.getDownloadTextId(), View.GONE);
            remoteViews.setViewVisibility(ResourceUtil.getDownloadResultId(), View.VISIBLE);

            // 下载失败的时候下载通知可以被清除
            builder.setOngoing(false);

        }

        int downloadSizeId = ResourceUtil.getDownloadSizeId();
        remoteViews.setTextViewText(downloadSizeId, size);
        // An unknown total (0 or less) hides the size text but keeps its space, because INVISIBLE
        // still takes room in the layout.
        if (mTotalBytes <= 0) {
            remoteViews.setViewVisibility(downloadSizeId, View.INVISIBLE);
        } else {
            remoteViews.setViewVisibility(downloadSizeId, View.VISIBLE);
        }
        remoteViews.setTextViewText(ResourceUtil.getDownloadStatusId(), statusText);
        remoteViews.setTextViewText(ResourceUtil.getDownloadResultId(), result);

        int downloadActionId = ResourceUtil.getDownloadActionId();
        // Hides the button whenever no action label was set; only the paused branch sets one.
        if (TextUtils.isEmpty(actionText)) {
            remoteViews.setViewVisibility(downloadActionId, View.GONE);
        } else {
            remoteViews.setTextViewText(downloadActionId, actionText);
        }

        Notification notification = builder.build();
        // The custom layout is attached after build() by assigning the contentView field directly.
        notification.contentView = remoteViews;

        return notification;
    }

    /**
     * Inflates the notification layout. When NotificationUtil reports material styling, it paints
     * the root with a resource colour. Any failure there is swallowed and the unpainted layout is
     * used.
     */
    private RemoteViews createRemoteViews() {
        int notificationLayout = ResourceUtil.getNotificationLayout();
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), notificationLayout);

        try {
            if (NotificationUtil.isMaterialNotification(mContext)) {
                int rootId = ResourceUtil.getNotificationRootId();
                int colorId = ResourceUtil.getNotificationColorId();
                remoteViews.setInt(rootId, "setBackgroundColor", mContext.getResources()
                        .getColor(colorId));
            }

        } catch (Throwable th) {
        }

        return remoteViews;
    }

    private PendingIntent getClickBtnIntent() {
        // 在notification点击事件中，出现按钮跳转功能，主要运用到PendingIntent类处理
        Intent intent = new Intent(mContext, NotificationService.class);
        intent.setAction(DownloadConstant.ACTION_CLICK_BTN);
        intent.putExtra(DownloadConstant.EXTRA_ID, mId);
        intent.putExtra(DownloadConstant.EXTRA_STATUS, mStatus);

        // FLAG_UPDATE_CURRENT with request code mId makes each rebuild replace the extras of this
        // download's earlier intent, so the button carries the latest status. FLAG_IMMUTABLE is
        // added from API 23 (M).
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getService(mContext, mId, intent, flags);

        return pendingIntent;
    }

    private PendingIntent getClickContentIntent() {
        // Uses the host app's own launch intent, so a tap on the notification body reopens the
        // app.
        Intent intent =
                mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // Request code mId keeps a separate content intent for each download.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mId, intent, flags);

        return pendingIntent;
    }

    private int getSmallIcon() {
        return android.R.drawable.stat_sys_download_done;
    }

    private String getString(int resId) {
        return mContext.getResources().getString(resId);
    }

    /**
     * Posts through the shared manager under this item's id, passing the current status.
     */
    private void notify(Notification notification) {
        if (notification == null) {
            return;
        }

        DownloadNotificationManager.getInstance().notify(mContext, mId, mStatus, notification);
    }

    public int getId() {
        return mId;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Example: calls at 1000, 1300 and 1600 ms repaint at 1000 and 1600 only, because 1300 is just
     * 300 ms after the last repaint. A skipped call also discards its byte counts.
     */
    public void refreshProgress(long curBytes, long totalBytes) {
        long curTime = System.currentTimeMillis();
        if (mLastTime != 0) {
            long itemDur = curTime - mLastTime;
            if (itemDur < mNotifyDuration) {
                return;
            }
        }
        mLastTime = curTime;

        mCurBytes = curBytes;
        mTotalBytes = totalBytes;
        // 下载中
        mStatus = DownloadStatus.PROGRESS;

        updateNotification();
    }

    /**
     * Repaints at once with whatever byte counts were last set, bypassing the progress throttle.
     */
    public void refreshStatus(int status) {
        mStatus = status;

        updateNotification();
    }

    /**
     * The setters only store values; nothing is shown until refreshStatus or refreshProgress runs.
     */
    public void setCurBytes(long curBytes) {
        mCurBytes = curBytes;
    }

    public void setTotalBytes(long totalBytes) {
        mTotalBytes = totalBytes;
    }

    /**
     * Does nothing without a context.
     */
    public void updateNotification() {
        if (mContext == null) {
            return;
        }

        try {
            Notification notification = createNotification();
            notify(notification);

        } catch (Exception ble) {
            ble.printStackTrace();
        }
    }
}
