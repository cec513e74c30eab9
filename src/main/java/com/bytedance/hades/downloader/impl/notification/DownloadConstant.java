/*
 * Intent action and extra keys that the notification button sends and NotificationService reads.
 */
package com.bytedance.hades.downloader.impl.notification;

public class DownloadConstant {
    public final static String ACTION_CLICK_BTN = "com.bytedance.hades.CLICK_BTN";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_STATUS = "status";
}
