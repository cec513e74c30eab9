/*
 * Holds a weak reference to the current activity and uses it to run work on the UI thread, show
 * toasts and post progress notifications. runTaskOnUIThread is the shared dispatcher: ShowToast
 * and UpdateNotification each build a Runnable and send it through it, and each Runnable looks up
 * the current activity when it runs rather than when it is built. UpdateNotification decodes a
 * JSON string into a map with JsonUtil, builds a notification with a progress bar, registers a
 * low-importance channel on Android O and later, and posts it under the given id.
 */
package com.weltara.sdk.tools;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class ActivityUtil {
    /**
     * These three fields are overwritten on every UpdateNotification call and carry no state from
     * one call to the next.
     */
    Notification notify;
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;

    /**
     * Weak, so this singleton does not keep a finished activity alive; once the activity is
     * collected, getCurrentActivity returns null.
     */
    private WeakReference<Activity> sCurrentActivityWeakRef;

    private static ActivityUtil mInstance = new ActivityUtil();

    private ActivityUtil() {
    }

    public static ActivityUtil getInstance() {
        return mInstance;
    }

    public static void runTaskOnUIThread(Runnable run) {
        // Already on the main thread, so the task runs inline and synchronously.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            run.run();
        } else {
            ActivityUtil demoActivity = ActivityUtil.getInstance();
            Activity activity = demoActivity.getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(run);
            } else {
                // With no live activity the task runs on a fresh background thread, not the UI
                // thread, so callers cannot count on UI-thread execution in that case.
                new Thread(run).start();
            }
        }
    }

    public static void vibrate(Activity activity, long milliseconds) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    public Activity getCurrentActivity() {
        // Null when nothing was set or the referenced activity has been collected.
        return sCurrentActivityWeakRef != null && sCurrentActivityWeakRef.get() != null ? sCurrentActivityWeakRef.get() : null;
    }

    public void setCurrentActivity(Activity activity) {
        sCurrentActivityWeakRef = new WeakReference<>(activity);
    }



    public void ShowToast(final String sContent) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // Any Throwable, for example from a null activity, is swallowed, so the toast
                    // can fail to appear without any log.
                    Toast.makeText(ActivityUtil.getInstance().getCurrentActivity(), sContent, Toast.LENGTH_LONG).show();
                } catch (Throwable e) {

                }
            }

        };

        runTaskOnUIThread(runnable);
    }

    public void UpdateNotification(final String ntfJson) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // If no activity is current, a later call on it throws and the catch logs it;
                    // nothing is posted.
                    Activity activity = ActivityUtil.getInstance().getCurrentActivity();
                    JSONObject json = new JSONObject(ntfJson);
                    HashMap<String, Object> ntfInfos = JsonUtil.jsonToHashMap(json);
                    // ntf_id and ntf_progress must be JSON strings holding integers, such as "7";
                    // a JSON number arrives as an Integer and the String cast throws, and a
                    // missing key makes Integer.valueOf throw, both ending in the catch.
                    int notificationId = Integer.valueOf((String) ntfInfos.get("ntf_id"));
                    String sTitle = (String) ntfInfos.get("ntf_title");
                    String sContent = (String) ntfInfos.get("ntf_content");

                    // Channel id and channel name each fall back to the package name when their
                    // key is absent.
                    String channel = ntfInfos.get("ntf_channel_id") == null ? activity.getPackageName() : (String) ntfInfos.get("ntf_channel_id");
                    String channelName = ntfInfos.get("ntf_channel_name") == null ? activity.getPackageName() : (String) ntfInfos.get("ntf_channel_name");
                    String sVibrateEnd = (String) ntfInfos.get("ntf_vibrate_end");
                    int bVibrate = "true".equals(sVibrateEnd) ? 1 : 0; // 1： vibrate; 0: no
                    int nProgress = Integer.valueOf((String) ntfInfos.get("ntf_progress"));

                    // Out-of-range progress is reset rather than clamped: 150 or -5 both become 0.
                    if (nProgress > 100 || nProgress < 0)
                        nProgress = 0;

                    Context context = activity.getApplicationContext();
                    Intent ntfIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                    // The notification id doubles as the request code, so different ids get
                    // separate pending intents. Immutable, as Android 12 requires a mutability flag.
                    PendingIntent pt = PendingIntent.getActivity(context, notificationId, ntfIntent,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                    mNotifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    mBuilder = new NotificationCompat.Builder(activity);
                    // Looks up a drawable named app_icon in the app's own package; getIdentifier
                    // returns 0 when no such resource exists.
                    int ficon = activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName());
                    mBuilder.setContentTitle(sTitle);
                    mBuilder.setContentText(sContent);
                    mBuilder.setSmallIcon(ficon);
                    mBuilder.setContentIntent(pt);

                    mBuilder.setProgress(100, nProgress, false);    // 进度条最大的位，默认进度，不确定进度的标志

                    // From Android O a notification must name a channel; this one has low
                    // importance, with vibration and lights switched off.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_LOW;


                        NotificationChannel notificationChannel = new NotificationChannel(channel, channelName, importance);
                        notificationChannel.enableVibration(false);
                        notificationChannel.enableLights(false);
                        long[] vibrationPatterns = new long[]{0};
                        notificationChannel.setVibrationPattern(vibrationPatterns);
                        mNotifyManager.createNotificationChannel(notificationChannel);

                        mBuilder.setChannelId(channel);

                        notify = mBuilder.build();
                    } else {
                        notify = mBuilder.build();
                    }

                    // Auto-cancel removes the notification when the user taps it.
                    notify.flags |= Notification.FLAG_AUTO_CANCEL;

                    // Vibrates only on completion: progress exactly 100 and ntf_vibrate_end equal
                    // to "true".
                    if (nProgress == 100 && bVibrate != 0) {
                        vibrate(activity, 500);
                    }

                    // Posting again with the same id replaces the shown notification, which is how
                    // repeated calls update the progress bar in place.
                    mNotifyManager.notify(notificationId, notify);

                } catch (Throwable t) {
                    Log.e("Notification", "Notification error = " + t.toString());
                }
            }
        };

        runTaskOnUIThread(runnable);

    }

}
