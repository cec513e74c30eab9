package com.bytedance.hades.downloader.impl.notification;

public class DownloadConstant {
    public final static String ACTION_CLICK_BTN = "com.bytedance.hades.CLICK_BTN";
    /**
     * NotificationService reads these extras by the literal keys "id" and "status", so keep the
     * values equal to them.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_STATUS = "status";
}
