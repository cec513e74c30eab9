/*
 * Callbacks a download reports for each lifecycle event, each with a NotificationInfo snapshot;
 * NotificationListener turns them into system notifications.
 */
package com.bytedance.hades.downloader.impl.notification;

import androidx.annotation.Keep;

@Keep
public interface INotificationListener {
    void OnCancel(NotificationInfo notificationInfo);

    void OnFail(NotificationInfo notificationInfo);

    void OnPause(NotificationInfo notificationInfo);

    void OnProgress(NotificationInfo notificationInfo);

    void OnStart(NotificationInfo notificationInfo);

    void OnSuccess(NotificationInfo notificationInfo);
}
