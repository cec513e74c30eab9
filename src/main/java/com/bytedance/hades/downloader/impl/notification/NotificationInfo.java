/*
 * Mutable snapshot of a download's bytes, status and business type, passed to
 * INotificationListener callbacks, with a display name resolved on demand.
 */
package com.bytedance.hades.downloader.impl.notification;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.impl.util.DownloadUtil;

@Keep
public class NotificationInfo {
    public long totalBytes;
    public long curBytes;
    public int status;
    public String fileName;
    public String notificationName;
    public int bizType;

    /**
     * Values for bizType. NotificationListener clears the notification on fail or pause for TGRP
     * and MULTI_DOWNLOAD, but updates it for DOWNLOAD.
     */
    public @interface BizType {
        int DOWNLOAD = 0;
        int TGRP = 1;
        int MULTI_DOWNLOAD = 2;
    }

    public NotificationInfo() {
    }

    /**
     * Falls back to fileName, then to the app name, and caches the choice in notificationName so
     * later calls skip the lookup.
     */
    public String getNotificationName(Context context) {
        if (TextUtils.isEmpty(notificationName)) {
            if (!TextUtils.isEmpty(fileName)) {
                notificationName = fileName;
            } else {
                notificationName = DownloadUtil.getAppName(context);
            }
        }

        return notificationName;
    }

    public NotificationInfo(long curBytes, long totalBytes, int status, int bizType) {
        this.curBytes = curBytes;
        this.totalBytes = totalBytes;
        this.status = status;
        this.bizType = bizType;
    }
}
