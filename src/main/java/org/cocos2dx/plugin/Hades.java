/*
 * Wraps a TGRP resource downloader as a share-style plugin and reports every outcome through
 * ShareWrapper.onShareResult with this object as the source. doHadesInit stores the JSON config
 * and starts a background task that sets up TGRPService, obtains the downloader and registers an
 * init listener that sets bInitOK. Download calls create a batch in the background, either of all
 * resources or of a comma-separated file list, then attach the shared batch listener and start the
 * batch. A list batch's id is recorded under a caller key that getValue reads back. Results use
 * code 0 for per-file progress, 4 for init success or batch start, and 5 for init failure or batch
 * end.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bytedance.hades.tgrp.api.ResInfo;
import com.bytedance.hades.tgrp.api.TGRPBatchDownloadListener;
import com.bytedance.hades.tgrp.api.TGRPDepend;
import com.bytedance.hades.tgrp.api.TGRPDownloader;
import com.bytedance.hades.tgrp.api.TGRPInitListener;
import com.bytedance.hades.tgrp.api.TGRPService;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class Hades implements InterfaceShare {

    protected Context mContext;
    /**
     * Always this instance after construction; it is passed to ShareWrapper so the receiver knows
     * which plugin sent each result.
     */
    protected Hades mAdapter;

    /**
     * Null until the init task has obtained it, so any download or speed call made before then
     * throws inside its try block and does nothing.
     */
    protected TGRPDownloader tgrpDownloader;
    protected MyInitTask myInitTask;
    protected MyDownLoadAllTask myDownLoadAllTask;
    protected MyDownLoadListTask myDownLoadListTask;

    private JSONObject m_initJsonObject;
    private String AppId;
    private String AppChannel;
    private String DeviceId;
    private String tgrp_url;
    private String tgrp_path;
    private String tgrp_appId;
    private String tgrp_channel;
    private String tgrp_deviceId;
    private String tgrp_backUpHosts;
    private int MaxParallelCount;
    private boolean OnlyWifi;
    private int ThrottleNetSpeed;
    private int RetryTime;
    /**
     * Holds the id of the batch created most recently by either download task, including the
     * failure values -1 and -2.
     */
    private int mBatchId;
    private ArrayList<String>  mDownloadFileList;
    private boolean bInitOK;
    /**
     * Maps a caller's batch key to the batch id as text; a Hashtable is used because background
     * tasks write it while other threads read it.
     */
    private Hashtable<String, String> mDictinaryData;
    private boolean mIsSequence;
    private boolean mIsDebug;
    private static final String TAG = "Hades";


    /**
     * Defaults are 5 parallel downloads, any network, no throttle and 3 retries; they reach the
     * downloader only through setDownLoadSpeed.
     */
    public Hades(Context context) {
        mAdapter = null;
        mContext = null;
        myInitTask = null;
        myDownLoadAllTask = null;
        myDownLoadListTask = null;

        AppId = "";
        AppChannel = "";
        DeviceId = "";
        tgrp_url = "";
        tgrp_path = "";
        tgrp_appId = "";
        tgrp_channel = "";
        tgrp_deviceId = "";
        tgrp_backUpHosts = "";

        MaxParallelCount = 5;
        OnlyWifi = false;
        ThrottleNetSpeed = 0;
        RetryTime = 3;

        bInitOK = false;

        mDictinaryData = new Hashtable<String, String>();

        mContext = context;
        mAdapter = this;
    }

    public void clearCache() {
        if (mDictinaryData != null) {
            mDictinaryData.clear();
        }
    }

    public void disposeHadesService() {
        // The downloader is released once it was obtained, even when init failed. The batch-id
        // cache is cleared in every case.
        if (tgrpDownloader != null) {
            TGRPService.getInstance().release(tgrpDownloader);
        }
        clearCache();
    }

    /*
    call java function to start HadesDownload thread
    */
    public void doHadesDownLoadAll() {
        // Returns at once; the batch id is not handed back, and progress arrives through
        // mDownloadListener.
        try {
            myDownLoadAllTask = new MyDownLoadAllTask();
            myDownLoadAllTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    call java function to start HadesDownload thread
    */
    public void doHadesDownLoadList(JSONObject params) {
        try {
            // Param1 holds comma-separated file names, Param2 the caller's batch key and Param3
            // the priority; a missing key throws here, and no task is started.
            String fileNames = params.getString("Param1");
            String batchIdKey = params.getString("Param2");
            int priority = params.getInt("Param3");

            // For example "a.png,b.png" gives two entries, while an empty string gives one empty
            // name, which later finds no ResInfo.
            String[] downloadFileList = fileNames.split(",");

            // The list is replaced on every call; each background task keeps the list that was
            // current when it was created.
            mDownloadFileList = new ArrayList<String>();
            for (int i = 0; i < downloadFileList.length; ++i) {
                mDownloadFileList.add(downloadFileList[i]);
            }

            // The task must be created after the list is replaced, because its field initializer
            // captures mDownloadFileList at construction.
            myDownLoadListTask = new MyDownLoadListTask();
            Log.d(TAG, batchIdKey);
            Log.d(TAG, String.valueOf(priority));
            // Key and priority travel to the background thread as the execute argument instead of
            // through shared fields.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("batchIdKey", batchIdKey);
            jsonObject.put("priority", priority);
            myDownLoadListTask.execute(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    call java function to start Hades thread
    */
    public void doHadesInit(JSONObject params) {
        try {
            // The config is kept in a field and read by the background task, not passed to
            // execute.
            m_initJsonObject = params;
            myInitTask = new MyInitTask();
            myInitTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" until the list task has created its batch, because the map is filled in the
     * background; afterwards it may return "-1" or "-2" as well as a real id.
     */
    public String getValue(String batchIdKey) {
        if (mDictinaryData != null && mDictinaryData.containsKey(batchIdKey)) {
            return mDictinaryData.get(batchIdKey);
        }
        return "";
    }

    public boolean isbInitOK() {
        return bInitOK;
    }

    public void pauseHadesDownload(int batchId) {
        // Pause, resume and unregister do nothing until init has succeeded.
        if (bInitOK) {
            tgrpDownloader.pauseDownload(batchId);
        }
    }

    public void resumeHadesDownload(int batchId) {
        if (bInitOK) {
            // Resuming reuses startDownload on the same batch id.
            tgrpDownloader.startDownload(batchId);
        }
    }

    @Override
    public void setDebugMode(boolean debug) {
        // The flag is stored as mIsSequence, which list batches pass to createBatchByResList.
        mIsSequence = debug;
    }

    public boolean setDownLoadSpeed(JSONObject params) {
        try {
            // Values are read as strings and parsed as doubles before truncation, so "3.0" gives 3
            // and "2.9" gives 2; a non-numeric value throws and skips the rest.
            if (params.has("MaxParallelCount")) {
                MaxParallelCount = (int) Double.parseDouble(params.getString("MaxParallelCount"));
            }
            if (params.has("OnlyWifi")) {
                // Only "true", in any letter case, enables Wi-Fi-only; every other string gives
                // false.
                OnlyWifi = Boolean.parseBoolean(params.getString("OnlyWifi"));
            }
            if (params.has("ThrottleNetSpeed")) {
                ThrottleNetSpeed = (int) Double.parseDouble(params.getString("ThrottleNetSpeed"));
            }
            if (params.has("RetryTime")) {
                RetryTime = (int) Double.parseDouble(params.getString("RetryTime"));
            }
            Log.d(TAG, "MaxParallelCount = " + MaxParallelCount + " OnlyWifi = " + OnlyWifi + " ThrottleNetSpeed = " + ThrottleNetSpeed + " RetryTime = " + RetryTime);

            // The fields keep their new values even when this throws before init, but nothing else
            // applies them, so the call must be repeated after init to take effect.
            tgrpDownloader.setMaxParallelCount(MaxParallelCount)
                    .setOnlyWifi(OnlyWifi)
                    .setThrottleNetSpeed(ThrottleNetSpeed)
                    .setRetryTime(RetryTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This always returns true, even when a value could not be read or applied, for example
        // before init or for a non-numeric value.
        return true;
    }

    public void unregisterBatchListener(int batchId) {
        if (bInitOK) {
            tgrpDownloader.unregisterBatchListener(batchId);
        }
    }

    @Override
    public void share(Hashtable<String, String> info) {
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {

    }

    @Override
    public String getPluginVersion() {
        return null;
    }

    @Override
    public String getSDKVersion() {
        return null;
    }

    /**
     * Reads the stored config, initializes the service and downloader, and signals success or
     * failure through the listener or the already-initialized path.
     */
    private class MyInitTask extends AsyncTask<JSONObject, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(JSONObject... params) {
            try {
                // Each key is required; a missing one throws, the catch only logs, and no result
                // code is sent, so bInitOK stays false.
                tgrp_url = m_initJsonObject.getString("tgrp_url");
                tgrp_path = m_initJsonObject.getString("tgrp_path");
                tgrp_appId = m_initJsonObject.getString("tgrp_appId");
                tgrp_channel = m_initJsonObject.getString("tgrp_channel");
                tgrp_deviceId = m_initJsonObject.getString("tgrp_deviceId");
                tgrp_backUpHosts = m_initJsonObject.getString("tgrp_backUpHosts");

                Log.e(TAG, "init tgrp_url : " + tgrp_url);
                Log.e(TAG, "init tgrp_path : " + tgrp_path);

                // The service draws device, app and channel values from the config fields; the
                // download setting is empty and the server region is 0.
                TGRPService.init(new TGRPDepend() {

                    public String getDeviceId() {
                        return tgrp_deviceId;
                    }

                    public String getAppId() {
                        return tgrp_appId;
                    }

                    public String getAppChannel() {
                        return tgrp_channel;
                    }

                    public Context getContext() {
                        return mContext;
                    }

                    @Override
                    public String getDownloadSetting() {
                        return "";
                    }

                    @Override
                    public int getServerRegion() {
                        return 0;
                    }
                });

                TGRPService.getInstance().setLogLevel(0);
                // 获取downloader对象
                tgrpDownloader = TGRPService.getInstance().obtain(mContext, "mla", tgrp_path, "cache");

                // 注册downloader初始化完成回调
                tgrpDownloader.registerInitListener(new TGRPInitListener() {
                    @Override
                    public void onInitProgress(long finishedSize, long totalSize) {

                    }

                    @Override
                    public void onInitSuccess(ResInfo[] successes, ResInfo[] downloadings, ResInfo[] errorInfos) {
                        Log.d(TAG, "onInitSuccess");
                        // The flag is set before the success message is sent, so a handler reacting
                        // to code 4 at once already sees isbInitOK() return true.
                        bInitOK = true;
                        ShareWrapper.onShareResult(mAdapter, 4, "onInitSuccess");

                    }

                    @Override
                    public void onInitFail(int errorCode, String errorMsg) {
                        Log.e(TAG, "onInitFail: " + errorCode + " " + errorMsg);
                        ShareWrapper.onShareResult(mAdapter, 5, errorMsg);
                        bInitOK = false;
                    }
                });

                // Backup hosts come from one comma-separated string, while the diff-patch and
                // incremental-pack lists are always empty.
                String[] backUpHosts = tgrp_backUpHosts.split(",");
                String[] diffPatchUrls = new String[0];
                String[] incrementalPackUrls = new String[0];

                // When the downloader is already initialized, success is reported here directly
                // and init is not called again. The listener is registered before init so that its
                // callbacks are not missed.
                if (tgrpDownloader.isInited()) {
                    bInitOK = true;
                    ShareWrapper.onShareResult(mAdapter, 4, "onInitSuccess");
                } else {
                    tgrpDownloader.init(new TGRPDownloader.InitConfig.Builder(tgrp_url)
                            .backUpHosts(backUpHosts)
                            .diffPatchUrls(diffPatchUrls)
                            .incrementalPackUrls(incrementalPackUrls)
                            .build());
                }

            } catch (Throwable t) {
                t.printStackTrace();
                Log.e(TAG, t.getMessage());
            }
            return null;
        }
    }


    /**
     * Builds one batch from every resource the downloader knows and starts it.
     */
    private class MyDownLoadAllTask extends AsyncTask<JSONObject, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(JSONObject... params) {
            // -9999 is returned when batch creation throws, for example before init.
            int batchId = -9999;
            try {
                batchId = tgrpDownloader.createBatchByAllRes();
                mBatchId = batchId;
                // -1 and -2 are only logged: no listener is attached and nothing starts.
                if (batchId == -1) {
                    Log.d(TAG, "batchId = -1");
                } else if (batchId == -2) {
                    Log.d(TAG, "batchId = -2");
                } else {
                    //create success, start download
                    Log.d(TAG, "startdownload");

                    // 只有还有未下载的字节时才开始下载
                    tgrpDownloader.registerBatchListener(batchId, mDownloadListener);
                    // The download starts only when bytes remain, so with total 2048 and
                    // downloaded 2048 the listener is attached but startDownload is skipped.
                    TGRPDownloader.BatchDownloadInfo batchDownloadInfo = tgrpDownloader.getBatchDownloadInfo(mBatchId);
                    if(batchDownloadInfo.totalBytes > batchDownloadInfo.downloadedBytes) {
                        tgrpDownloader.startDownload(batchId);
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                Log.e(TAG, throwable.getMessage());
            }
            return String.valueOf(batchId);
        }
    }

    private class MyDownLoadListTask extends AsyncTask<JSONObject, Void, String> {
        /**
         * Captured when the task is constructed, so a later doHadesDownLoadList call cannot change
         * the files this task uses.
         */
        private final ArrayList<String> mFileList = mDownloadFileList;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(JSONObject... params) {
            int batchId = -9999;
            try {
                JSONObject jsonObject = params[0];
                String batchIdKey = jsonObject.getString("batchIdKey");
                Log.d("batchIdKey", batchIdKey);
                int priority = jsonObject.getInt("priority");
                ArrayList<ResInfo> resInfoList = new ArrayList<>();
                // Names with no ResInfo are dropped silently; if none match, the batch is
                // requested with an empty array.
                for (int i = 0; i < mFileList.size(); ++i) {
                    ResInfo resInfo = tgrpDownloader.getResInfo(mFileList.get(i));
                    if (resInfo != null) {
                        resInfoList.add(resInfo);
                    }
                }
                ResInfo[] resInfos = new ResInfo[resInfoList.size()];
                batchId = tgrpDownloader.createBatchByResList(resInfoList.toArray(resInfos), mIsSequence);
                // The id is stored before its value is checked, so a failed creation is recorded
                // as "-1" or "-2" under the key.
                mDictinaryData.put(batchIdKey, String.valueOf(batchId));
                mBatchId = batchId;
                if (batchId == -1) {
                    Log.d(TAG, "batchId = -1");
                } else if (batchId == -2) {
                    Log.d(TAG, "batchId = -2");
                } else {
                    //create success, start download
                    Log.d(TAG, "startdownload");
                    tgrpDownloader.registerBatchListener(batchId, mDownloadListener);
                    tgrpDownloader.setPriority(batchId, priority, 4);
                    // Unlike the all-resources task, this starts the batch without checking the
                    // remaining bytes.
                    tgrpDownloader.startDownload(batchId);

                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                Log.e(TAG, throwable.getMessage());
            }
            return String.valueOf(batchId);
        }
    }

    // 注册下载状态状态回调
    private TGRPBatchDownloadListener mDownloadListener = new TGRPBatchDownloadListener() {
        @Override
        public void onBatchStart(int batchId, long cacheDownloadedBytes, long totalSize, ResInfo[] successInfos, ResInfo[] errorInfos) {
            // Sends code 4 as "batchId|cachedBytes|totalSize", for example "7|0|2048".
            Log.i(TAG, "onBatchStart: = " + batchId + " " + cacheDownloadedBytes + " " + totalSize);
            String resultStr = "" + batchId + "|" + cacheDownloadedBytes + "|" + totalSize;
            ShareWrapper.onShareResult(mAdapter, 4, resultStr);
        }

        @Override
        public void onBatchProgress(int batchId, long finishedSize, long totalSize, double downloadSpeed, ResInfo[] finishedList) {
            // One code-0 message is sent per resource finished in this callback, and an empty list
            // sends nothing. Each message has the form
            // "batchId|path|md5|finishedSize|totalSize|speed", for example
            // "7|a.png|<md5>|1024|2048|512.0".
            for (int j = 0, size = finishedList.length; j < size; j++) {
                ResInfo info = finishedList[j];
                // The constructor argument is only an initial capacity hint and does not limit the
                // text length.
                StringBuilder pSb = new StringBuilder(finishedList.length + 1).append(batchId).
                        append("|").append(info.getResPath()).append("|").
                        append(info.getMd5()).append("|").append(finishedSize).
                        append("|").append(totalSize).append("|").
                        append(downloadSpeed);
                ShareWrapper.onShareResult(mAdapter, 0, pSb.toString());
            }
        }

        @Override
        public void onBatchEnd(int batchId, ResInfo[] finishedList, ResInfo[] errorList, int errorCode, String errorMsg) {
            Log.i(TAG, "notifyBatchDownload: download_batch_end, batchID: " + batchId + ", status: " + errorCode);
            // Only the batch id is sent with code 5; errorCode and errorMsg are logged, so a
            // receiver cannot tell a clean finish from a failure by this message.
            ShareWrapper.onShareResult(mAdapter, 5, "" + batchId);
        }
    };
}
