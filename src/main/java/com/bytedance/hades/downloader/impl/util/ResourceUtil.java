/*
 * Gathers the resource ids used by the download notification: its layout, root and child view ids,
 * two colors, the title style, and two framework attribute ids. Other code reaches them through
 * these static getters rather than through R directly.
 */
package com.bytedance.hades.downloader.impl.util;

import com.bytedance.hades.downloader.R;

public class ResourceUtil {

    /**
     * These two framework attributes are read together in NotificationUtil.isMaterialNotification,
     * in the order textColor then textSize.
     */
    public static int getAndroidTextColor() {
        return android.R.attr.textColor;
    }

    public static int getAndroidTextSize() {
        return android.R.attr.textSize;
    }

    /**
     * The view ids come from the library's generated R class, so renaming a resource means
     * changing the matching getter.
     */
    public static int getDownloadActionId() {
        return R.id.download_action;
    }

    public static int getDownloadDescId() {
        return R.id.download_desc;
    }

    public static int getDownloadIconId() {
        return R.id.download_icon;
    }

    public static int getDownloadProgressId() {
        return R.id.download_progress_new;
    }

    public static int getDownloadResultId() {
        return R.id.download_result;
    }

    public static int getDownloadSizeId() {
        return R.id.download_size;
    }

    public static int getDownloadStatusId() {
        return R.id.download_status;
    }

    public static int getDownloadTextId() {
        return R.id.download_text;
    }

    public static int getNotificationColorId() {
        return R.color.download_notification_material_background_color;
    }

    public static int getNotificationLayout() {
        return R.layout.download_notification_layout;
    }

    public static int getNotificationRootId() {
        return R.id.download_root;
    }

    public static int getNotificationTitleColor() {
        return R.color.download_notification_title_color;
    }

    public static int getNotificationTitleStyle() {
        return R.style.download_style_notification_title;
    }
}
