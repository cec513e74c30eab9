/*
 * A short-lived started service that receives the notification button's intent and resumes a
 * paused download. Each start checks that the downloader is initialised, handles the intent, and
 * then stops itself. It returns START_NOT_STICKY so the system does not restart it.
 */
package com.bytedance.hades.downloader.impl.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.hades.downloader.api.Downloader;
import com.bytedance.hades.downloader.api.data.DownloadStatus;
import com.bytedance.hades.downloader.impl.DownloadComponentManager;
import com.bytedance.hades.downloader.impl.DownloaderImpl;

public class NotificationService extends Service {
    private static final String TAG = "NotificationService";

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        // Missing extras default to 0. The status is the one captured when the notification was
        // built, not the download's live state.
        int downloadId = intent.getIntExtra(DownloadConstant.EXTRA_ID, 0);
        int status = intent.getIntExtra(DownloadConstant.EXTRA_STATUS, 0);
        if (DownloadConstant.ACTION_CLICK_BTN.equals(action)) {
            // 暂停状态下点击按钮继续下载
            if (status == DownloadStatus.PAUSED) {
                Downloader.getInstance().start(downloadId);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Hands this service to DownloadComponentManager as the application context before the
        // initialisation check.
        DownloadComponentManager.setAppContext(this);

        if (!DownloaderImpl.isInitialized()) {
            Log.w(TAG, "onCreate: Downloader not Initialized, return!");
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (!DownloaderImpl.isInitialized()) {
            Log.w(TAG, "onStartCommand: Downloader not  Initialized, return!");
            stopSelf();

            return START_NOT_STICKY;
        }

        handleIntent(intent);

        stopSelf();

        return START_NOT_STICKY;
    }
}
