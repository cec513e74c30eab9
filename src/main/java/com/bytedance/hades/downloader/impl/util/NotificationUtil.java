/*
 * Helpers for download notifications. They format byte counts as readable sizes, look up the app
 * icon, choose a Notification.Builder by SDK level and download status, and check whether the
 * library's title color matches the color in the notification title style. On API 26 and above,
 * the two notification channels are created on first use and cached in static fields.
 */
package com.bytedance.hades.downloader.impl.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;

import com.bytedance.hades.downloader.api.data.DownloadStatus;

import java.text.DecimalFormat;

public class NotificationUtil {

    /**
     * Both channel ids share one display name. The strong channel is high importance with
     * vibration; the default channel has no sound and no badge.
     */
    private static final String STRONG_CHANNEL_ID = "id_download_strong";
    private static final String DEFAULT_CHANNEL_ID = "id_download_default";
    private static final String DEFAULT_CHANNEL_NAME = "channel_download";

    @TargetApi(26)
    private static NotificationChannel mNotificationChannel;

    @TargetApi(26)
    private static NotificationChannel mStrongNotificationChannel;

    /**
     * Binary units, each 1024 times the one before. TB is 2^40, which fits easily in a long.
     */
    private static final long KB = 1024L;
    private static final long MB = 1024 * KB;
    private static final long GB = 1024 * MB;
    private static final long TB = 1024 * GB;

    /**
     * Keeps up to two fraction digits by default.
     */
    public static String bytesToHuman(long size) {
        return bytesToHuman(size, true);
    }

    private static String format(long size, long divider, String unitName, boolean supportFraction) {
        double result = size;
        // For plain bytes the divider is 1, so the size passes through unchanged.
        if (divider > 1) {
            result = (double) size / (double) divider;
        }
        // GB and TB always keep two decimals, even without supportFraction. Example: 1536 bytes is
        // 1.5 KB. With fractions this gives "1.5 KB"; without, "#" rounds half-even to "2 KB".
        // "#.##" drops trailing zeros, so 2048 gives "2 KB". The decimal separator follows the
        // default locale.
        if (supportFraction || "GB".equals(unitName) || "TB".equals(unitName)) {
            return new DecimalFormat("#.##").format(result) + " " + unitName;
        } else {
            return new DecimalFormat("#").format(result) + " " + unitName;
        }
    }

    /**
     * Returns 0, which is never a valid resource id, for a null context, a missing PackageManager
     * or any failed lookup.
     */
    public static int getAppIcon(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo;
            String packageName = context.getPackageName();
            if (pm != null) {
                applicationInfo = pm.getApplicationInfo(packageName, 0);
            } else {
                applicationInfo = null;
            }
            if (applicationInfo != null) {
                return applicationInfo.icon;
            }
        } catch (Throwable e) {
        }
        return 0;
    }

    /**
     * SUCCEED and FAILED get DEFAULT_ALL sound and vibration below API 26, and the high-importance
     * channel on 26 and above.
     */
    @SuppressWarnings("deprecation")
    public static Notification.Builder getNotificationBuilder(Context context, int downloadStatus) {

        Notification.Builder notificationBuilder;

        // Below API 26 there are no channels, so the alert behavior is set on the builder itself.
        if (Build.VERSION.SDK_INT < 26) {
            notificationBuilder = new Notification.Builder(context);
            if (downloadStatus == DownloadStatus.SUCCEED || downloadStatus == DownloadStatus.FAILED) {
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            }
        } else {
            String channelId;

            // SUCCEED and FAILED go to the high-importance channel
            if (downloadStatus == DownloadStatus.SUCCEED || downloadStatus == DownloadStatus.FAILED) {
                channelId = getStrongNotificationChannelId(context);
            } else {
                channelId = getNotificationChannelId(context);
            }

            // If the channel-id constructor is missing, this falls back to the constructor without
            // a channel.
            try {
                notificationBuilder = new Notification.Builder(context, channelId);
            } catch (NoSuchMethodError error) {
                notificationBuilder = new Notification.Builder(context);
            }
        }

        return notificationBuilder;
    }

    @TargetApi(26)
    private static String getNotificationChannelId(Context context) {
        try {
            if (mNotificationChannel == null) {
                // A null sound keeps frequent progress updates on this channel silent. Once a
                // channel is registered, the system keeps its settings, so later changes to these
                // values do not reach existing installs.
                mNotificationChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationChannel.setSound(null, null);
                mNotificationChannel.setShowBadge(false);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mNotificationChannel);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return DEFAULT_CHANNEL_ID;
    }

    @TargetApi(26)
    private static String getStrongNotificationChannelId(Context context) {
        try {
            if (mStrongNotificationChannel == null) {
                mStrongNotificationChannel = new NotificationChannel(STRONG_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mStrongNotificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(mStrongNotificationChannel);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return STRONG_CHANNEL_ID;
    }

    /**
     * Returns true when the library's title color resource equals the text color of its
     * notification title style. A null context or any failure gives false.
     */
    public static boolean isMaterialNotification(Context context) {
        if (context == null) {
            return false;
        }
        TypedArray typedArray = null;
        try {
            int notificationTitleColor = ResourceUtil.getNotificationTitleColor();
            int downloadTitleColor = context.getResources().getColor(notificationTitleColor);

            // Index 0 of the returned array is textColor, the only value read. textSize at index 1
            // is requested but not used.
            int[] syleables = {ResourceUtil.getAndroidTextColor(), ResourceUtil.getAndroidTextSize()};
            typedArray = context.obtainStyledAttributes(ResourceUtil.getNotificationTitleStyle(), syleables);
            // A style without a text color yields 0, so it matches only a title color that is also
            // 0.
            int currentTitleColor = typedArray.getColor(0, 0);
            if (downloadTitleColor == currentTitleColor) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable throwable) {
            return false;
        } finally {
            try {
                if (typedArray != null) {
                    // Recycled in finally on every path, including the early returns inside try.
                    typedArray.recycle();
                }
            } catch (Throwable e) {}
        }
    }

    /**
     * Scans the units from largest to smallest and formats with the first divider that is not
     * greater than the size. Example: 5,000,000 is below GB but at least MB, so it becomes 4.77 MB
     * with fractions and 5 MB without.
     */
    public static String bytesToHuman(long size, boolean supportFraction) {
        long[] dividers = new long[]{TB, GB, MB, KB, 1};
        String[] units = new String[]{"TB", "GB", "MB", "KB", "B"};
        // Zero and negative sizes give "0 B". Any size of 1 or more reaches divider 1, so result
        // is always set.
        if (size < 1) {
            return "0 " + units[units.length - 1];
        }
        String result = null;
        for (int i = 0; i < dividers.length; i++) {
            final long divider = dividers[i];
            if (size >= divider) {
                result = format(size, divider, units[i], supportFraction);
                break;
            }
        }
        return result;
    }
}
