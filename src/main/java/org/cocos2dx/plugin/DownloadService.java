/*
 * Runs a queue of file downloads inside a bound service and can keep a foreground progress
 * notification. A client binds, fills the public fields of the returned DownloadBinder and calls
 * startDownload, which copies the adapter and context into service fields and starts the head of
 * the queue as a DownloadTask. The listener then drives the loop: a success removes the head and
 * starts the next file, and a failure retries the same entry or gives up on it after a limit.
 * Results go to ShareWrapper.onShareResult with codes 0, 1, 7 and 8. The retry counters and the
 * current task are service fields shared by the binder and the listener.
 */
package org.cocos2dx.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.cocos2dx.libAnalyticsCommon.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DownloadService
 * DownloadService为下载远程文件的服务
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadManager";

    /**
     * Copied from the binder's mAdapter in startDownload; every result is reported against it.
     */
    public DownloadManager mAdapterService = null;
    private DownloadTask downloadTask;
    private String downloadUrl;
    /**
     * Reset each time a task starts, so elapsed times in reports cover only the latest attempt of
     * the current file.
     */
    private long startTime;
    /**
     * Count of files finished successfully since startDownload; skipped files are not counted.
     */
    private int downloadTotalNum = 0;
    /**
     * Failures of the current file; reset on success and whenever the queue advances.
     */
    private int nowSingleFileRetryTimes = 0;
    /**
     * Files given up on since startDownload; reaching maxTotalFileRetryTimes stops the whole run.
     */
    private int nowTotalFileRetryTimes = 0;
    private int maxSingleFileRetryTimes = 5;
    private int maxTotalFileRetryTimes = 100;

    /**
     * Timeouts in seconds for the OkHttpClient. Values from initParams replace these and persist
     * into later starts that omit the keys.
     */
    private int connectTime = 30;
    private int readTime = 1800;

    /**
     * Ensures the notification channel is created at most once per service instance.
     */
    private boolean bCreatedChannel = false;

    /**
     * Null until startDownload runs, so getNotificationManager returns null before that.
     */
    public Context mContextService = null;

    private DownloadListener listener = new DownloadListener() {

        @Override
        public void onProgress(int progress, long kbps) {

        }

        @Override
        public void onSuccess(long fileSize, int fileSizeDownloaded) {
            nowSingleFileRetryTimes = 0;  //下载成功后，下载次数清0
            downloadTotalNum++;
            // The success payload is url,fileSize,elapsedMs,fileSizeDownloaded.
            ShareWrapper.onShareResult(mAdapterService, 0,
                    downloadUrl + "," + fileSize + "," + (System.currentTimeMillis() - startTime) + "," + fileSizeDownloaded);

            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Clearing the task before advancing makes isDownloadRunning false until the next task
            // is created.
            downloadTask = null;
            mBinder.downloadNextFile();
        }

        @Override
        public void onFailed(int responseCode) {
            // With the default limit of 5, failures 1 to 4 wait one second and retry the same
            // entry, and the fifth reports code 1 and skips the file.
            nowSingleFileRetryTimes++;
            if (nowSingleFileRetryTimes >= maxSingleFileRetryTimes) {
                ShareWrapper.onShareResult(mAdapterService, 1,
                        downloadUrl + "," + (System.currentTimeMillis() - startTime) + "," + responseCode);
                // Each skipped file counts toward the run limit. At the default of 100, the run
                // reports code 7 and stops, leaving the rest of the queue in place.
                nowTotalFileRetryTimes++;
                if (nowTotalFileRetryTimes >= maxTotalFileRetryTimes) {
                    ShareWrapper.onShareResult(mAdapterService, 7,
                            downloadUrl + "," + (System.currentTimeMillis() - startTime) + "," + responseCode);

                    mBinder.stopDownload();
                    return;
                }

                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                downloadTask = null;
                // downloadNextFile resets the per-file counter and removes the failed entry from
                // the head.
                mBinder.downloadNextFile();
            }
            else {
                // The entry is still at the head of the queue, so the retry downloads the same
                // file.
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // 再循环一次，再下载一次
                mBinder.loopDownload();
            }
        }

        @Override
        public void onPaused(int responseCode) {
            // A paused or canceled task is dropped without advancing the queue, so the current
            // entry stays first for a later loopDownload.
            downloadTask = null;
        }

        @Override
        public void onCanceled(int responseCode) {
            downloadTask = null;

        }
    };

    /**
     * The binding client must set the public fields before calling startDownload; initParams must
     * be non-null and should hold localPath.
     */
    class DownloadBinder extends Binder {

        public Hashtable<String, String> initParams;
        public ArrayList<String> downloadParams = null;

        public DownloadManager mAdapter = null;
        public Context mContext = null;
        public String baseUrl = "";
        public String localPath = "";
        public String notificationTitle = "";
        public OkHttpClient client;


        public void startDownload() {

            downloadTotalNum = 0; // 从这个函数调用，就是新开一个下载

            mAdapterService = mAdapter;
            mContextService = mContext;

            localPath = initParams.get("localPath");
            if (initParams.get("singleFileRetryTimes") != null) {
                // Integer.parseInt throws NumberFormatException on a non-numeric value, which
                // aborts startDownload before the client is built.
                maxSingleFileRetryTimes = Integer.parseInt(initParams.get("singleFileRetryTimes"));
            }

            if (initParams.get("totalFileRetryTimes") != null) {
                maxTotalFileRetryTimes = Integer.parseInt(initParams.get("totalFileRetryTimes"));
            }

            if (initParams.get("connectTime") != null) {
                connectTime = Integer.parseInt(initParams.get("connectTime"));
            }

            if (initParams.get("readTime") != null) {
                readTime = Integer.parseInt(initParams.get("readTime"));
            }

            nowSingleFileRetryTimes = 0;
            nowTotalFileRetryTimes = 0;

            // A new client is built on every start so that changed timeouts take effect.
            client = new OkHttpClient.Builder()
                    .connectTimeout(connectTime, TimeUnit.SECONDS)
                    .readTimeout(readTime, TimeUnit.SECONDS)
                    .build();

            loopDownload();

            return;
        }

        public void setBaseURL(String basePath) {
            baseUrl = basePath;
        }

        /**
         * Starts the head entry without removing it. The URL is baseUrl plus the entry and the
         * target is localPath plus the entry, joined with no separator; for example, "res/" and
         * "a.png" give "res/a.png". A null or empty queue reports code 8 with the number of files
         * downloaded.
         */
        public void loopDownload() {

            if (downloadParams != null && downloadParams.size() > 0) {
                // 取第一个放到这次下载
                startTime = System.currentTimeMillis();
                downloadUrl = downloadParams.get(0);
                downloadTask = new DownloadTask(listener, client);
                downloadTask.execute(baseUrl + downloadUrl, localPath + downloadUrl);
            }
            else {
                ShareWrapper.onShareResult(mAdapterService, 8,
                        "" + downloadTotalNum);
            }
        }

        /**
         * Cancels the running task, then removes the foreground state and cancels every
         * notification this app posted through the manager.
         */
        public void stopDownload() {

            if (downloadTask != null) {
                downloadTask.cancelDownload();
            }
            checkStopForeground(null);
        }

        public boolean isDownloadRunning() {
            // isCanceled is read from the task, so a task that is canceled but not yet cleared by
            // onCanceled already counts as stopped.
            return downloadTask != null && !downloadTask.isCanceled;
        }

        public void downloadNextFile() {
            nowSingleFileRetryTimes = 0;
            if (downloadParams != null && downloadParams.size() > 0) {
                downloadParams.remove(0);
            }

            loopDownload(); // task execute can only called once,so i need new to cancel/pause
        }

        /**
         * Includes the entry currently downloading, because an entry is removed only when the
         * queue advances.
         */
        public int getLeftFileNum() {
            int result = 0;
            if (downloadParams != null && downloadParams.size() > 0) {
                result = downloadParams.size();
            }

            return result;
        }

        /**
         * Remaining entries plus successes, so files skipped after repeated failures drop out of
         * the total; for example, 10 queued with 3 done and 1 skipped gives 6 + 3 = 9.
         */
        public int getTotalFileNum() {
            return getLeftFileNum() + downloadTotalNum;
        }

        /**
         * Drops the queue and resets the counters without canceling a running task.
         */
        public void clearDownloadFile() {
            downloadTotalNum = 0;
            nowSingleFileRetryTimes = 0;
            nowTotalFileRetryTimes = 0;
            downloadParams = null;
        }

        /**
         * Builds a progress notification from string-valued JSON fields, with every number parsed
         * by Integer.parseInt, and posts it under id, which defaults to 1. Calling again with the
         * same id updates that notification. On API 26 and later, the service is also put in the
         * foreground unless start is "0"; any other start value keeps the default true.
         */
        public void checkStartForeground(JSONObject jsonObject) throws JSONException {
            boolean needForeground = true;
            if (jsonObject.has("start")) {
                String start = jsonObject.getString("start");
                int startInt = Integer.parseInt(start);
                if (startInt == 1) {
                    needForeground = true;
                }
                else if (startInt == 0) {
                    needForeground = false;
                }
            }

            int notiId = 1;
            if (jsonObject.has("id")) {
                String id = jsonObject.getString("id");
                notiId = Integer.parseInt(id);
            }

            String channelId = "";
            if (jsonObject.has("notificationChannelId")) {
                channelId = jsonObject.getString("notificationChannelId");
            }

            String channelName = "";
            if (jsonObject.has("notificationChannelName")) {
                channelName = jsonObject.getString("notificationChannelName");
            }

            String title = (notificationTitle == null) ? "" : notificationTitle;
            String description = "";
            if (jsonObject.has("notificationDesc")) {
                description = jsonObject.getString("notificationDesc");
            }

            int max = 100;
            if (jsonObject.has("max")) {
                String maxStr = jsonObject.getString("max");
                max = Integer.parseInt(maxStr);
            }

            int progress = 0;
            if (jsonObject.has("progress")) {
                String progressStr = jsonObject.getString("progress");
                progress = Integer.parseInt(progressStr);
            }

            boolean indeterminate = false;
            if (jsonObject.has("indeterminate")) {
                String indeterminateStr = jsonObject.getString("indeterminate");
                int indeterminateInt = Integer.parseInt(indeterminateStr);
                if (indeterminateInt == 1) {
                    indeterminate = true;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (needForeground) {
                    startForeground(notiId, getNotification(channelId, channelName, title, description, max, progress, indeterminate));
                }
            }
            if (getNotificationManager() != null) {
                getNotificationManager().notify(notiId, getNotification(channelId, channelName, title, description, max, progress, indeterminate));
            }
        }

        public void checkStopForeground(JSONObject jsonObject)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            if (getNotificationManager() != null) {
                getNotificationManager().cancelAll();
            }
        }
    }

    /**
     * On API 26 and later, the notification is built through NotificationCompat with the channel
     * id, and a low-importance channel is created only for the first channelId seen, so a
     * different id passed later is not created here. Older versions use the framework builder,
     * which has no channel.
     */
    private Notification getNotification(String channelId, String channelName, String title, String text, int max, int progress, boolean indeterminate) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!bCreatedChannel && getNotificationManager() != null) {
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);// 用户可以看到的通知渠道的名字.
                getNotificationManager().createNotificationChannel(channel);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                bCreatedChannel = true;
            }
            return new NotificationCompat.Builder(mContextService, channelId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.mipmap.icon) //设置状态栏里面的图标（小图标）
                    .setWhen(System.currentTimeMillis())
                    .setProgress(max, progress, indeterminate)
                    .setOnlyAlertOnce(true)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .build();
        }
        else {

            Notification.Builder builder = new Notification.Builder(mContextService); // 获取构建器
            builder.setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.mipmap.icon) //设置状态栏里面的图标（小图标）
                    .setWhen(System.currentTimeMillis())
                    .setProgress(max, progress,indeterminate)
                    .setOnlyAlertOnce(true)
                    .setOngoing(false)
                    .setAutoCancel(true);
            //获取通知
            return builder.build();
        }
    }

    /**
     * A single binder instance is returned to every client, so all bound clients share one queue
     * and one set of counters.
     */
    private DownloadBinder mBinder = new DownloadBinder();

    //获取通知管理器
    private NotificationManager getNotificationManager() {
        if (mContextService == null) {
            return null;
        }
        return (NotificationManager) mContextService.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
