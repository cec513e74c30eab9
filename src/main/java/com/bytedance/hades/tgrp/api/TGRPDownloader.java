/*
 * Contract for one resource-pack downloader. After init with an InitConfig, callers query
 * resources by path, label or list, group them into int-numbered batches, start, pause and
 * prioritise those batches, and receive events through separately registered init, global, batch,
 * patch and res-check listeners. InitConfig is assembled through its Builder, which collects URLs,
 * hosts, headers and a base resource JSON. Its private constructor replaces every missing value
 * with an empty default. BatchDownloadInfo is a plain byte-count holder returned per batch id.
 */
package com.bytedance.hades.tgrp.api;

import androidx.annotation.Keep;

import org.json.JSONObject;

@Keep
public interface TGRPDownloader {
    /**
     * FIFO is 0 and LIFO is 1, while the three interrupt policies take the single-bit values 2, 4
     * and 8, so any of them can be OR-ed together without overlapping.
     */
    int POLICY_FIFO = 0;
    int POLICY_LIFO = 1;
    int POLICY_LOW_INTERRUPT = 2;
    int POLICY_EQUAL_INTERRUPT = 4;
    int POLICY_FLEX_INTERRUPT = 8;

    void init(InitConfig config);

    boolean isIniting();

    boolean isInited();

    /**
     * The setters and listener register calls declare TGRPDownloader as their return type, in
     * builder style, so they can be written as one chained expression.
     */
    TGRPDownloader setRetryTime(int time);

    TGRPDownloader setMaxParallelCount(int count);

    TGRPDownloader setOnlyWifi(boolean isOnlyWifi);

    TGRPDownloader setThrottleNetSpeed(long speed);

    TGRPDownloader registerInitListener(TGRPInitListener listener);

    TGRPDownloader unregisterInitListener();

    TGRPDownloader registerGlobalDownloadListener(TGRPGlobalDownloadListener listener);

    TGRPDownloader unregisterGlobalDownloadListener();

    TGRPDownloader registerBatchListener(int batchId, TGRPBatchDownloadListener listener);

    TGRPDownloader unregisterBatchListener(int batchId);

    void setPriority(int batchId, int priority);

    void setPriority(int batchId, int priority, int resTaskPriority);

    boolean isResFileCorrect(ResInfo resInfo);

    boolean isResFileCorrect(String resPath);

    boolean isResFileDownloaded(ResInfo resInfo);

    boolean isResFileDownloaded(String resPath);

    boolean deleteRes(ResInfo resInfo);

    boolean deleteRes(String resPath);

    ResInfo getResInfo(String resPath);

    ResInfo[] getResInfoList();

    ResInfo[] getNotDownloadedResInfoList();

    ResInfo[] getDownloadedResInfoList();

    long getAllResDataTotalBytes();

    long getAllResDataDownloadedBytes();

    long getListResDataTotalBytes(ResInfo[] resInfos);

    long getListResDataDownloadedBytes(ResInfo[] resInfos);

    ResInfo[] getResInfoListByLabel(String label);

    long getTotalBytesByLabel(String label);

    long getDownloadedBytesByLabel(String label);

    void setFileSystem(long fileSystemPtr);

    /**
     * Each createBatchBy* method returns an int, the same type the batch-level calls such as
     * startDownload, registerBatchListener and pauseDownload take as batchId. The one-argument
     * overloads leave onlyDownloadUnDownloaded to the implementation.
     */
    int createBatchByAllRes(boolean onlyDownloadUnDownloaded);

    int createBatchByAllRes();

    int createBatchByResList(ResInfo[] resList, boolean onlyDownloadUnDownloaded);

    int createBatchByResList(ResInfo[] resList);

    int createBatchByDirectory(String directory, boolean onlyDownloadUnDownloaded);

    int createBatchByDirectory(String directory);

    int createBatchByLabel(String label, boolean onlyDownloadUnDownloaded);

    int createBatchByLabel(String label);


    void startDownload(int batchId);

    void startDownload(int[] batchIds);

    int getResCount();

    TGRPDownloader registerPatchListener(int batchId, TGRPPatchListener listener);

    TGRPDownloader unregisterPatchListener(int batchId);

    void setBatchPreDownload(int batchId, boolean preDownload);

    void setBatchStage(int batchId, boolean commit);

    void pauseDownload(int batchId);

    void pauseDownload();

    int getDownloadingBatchId();

    int[] getDownloadingBatchSequence();

    int resCheck(int batchId);

    TGRPDownloader registerResCheckListener(int batchId, TGRPResCheckListener listener);

    TGRPDownloader unregisterResCheckListener(int batchId);

    int excludeResFromBatch(int batchId, ResInfo[] resInfos);

    void clearResNotInBatch();

    void clearBatchInfo();

    void clearBatchInfo(int batchId);


    BatchDownloadInfo getBatchDownloadInfo(int batchId);

    /**
     * Deprecated single-call forms that take the batch listener as an argument, instead of
     * creating the batch and registering its listener in separate calls.
     */
    @Deprecated
    int downloadAllRes(TGRPBatchDownloadListener listener, boolean onlyDownloadUnDownloaded);

    @Deprecated
    int downloadAllRes(TGRPBatchDownloadListener listener);

    @Deprecated
    int downloadAllRes();

    @Deprecated
    int downloadResList(ResInfo[] resList, TGRPBatchDownloadListener listener,
            boolean onlyDownloadUnDownloaded);

    @Deprecated
    int downloadResList(ResInfo[] resList, TGRPBatchDownloadListener listener);

    @Deprecated
    int downloadResList(ResInfo[] resList);

    @Deprecated
    int downloadByLabel(String label, TGRPBatchDownloadListener listener,
            boolean onlyDownloadUnDownloaded);

    @Deprecated
    int downloadByLabel(String label, TGRPBatchDownloadListener listener);

    @Deprecated
    int downloadByLabel(String label);

    @Deprecated
    int downloadResInDirectory(String directory, TGRPBatchDownloadListener listener,
            boolean onlyDownloadUnDownloaded);

    @Deprecated
    int downloadResInDirectory(String directory, TGRPBatchDownloadListener listener);

    @Deprecated
    int downloadResInDirectory(String directory);

    /**
     * Settings for init, built only through Builder since the constructor is private; fields are
     * package-private and read through public getters.
     */
    class InitConfig {
        String[] backUpHosts;
        String url;
        String headers;
        JSONObject appBaseResJson;
        String[] incrementalPackUrls;
        String[] diffPatchUrls;

        /**
         * Keeps headers as a JSONObject and the URL from its constructor. Nothing is validated, so
         * a null URL is accepted here and only becomes "" in build.
         */
        public static class Builder {
            String[] backUpHosts;
            String url;
            JSONObject headers;
            JSONObject appBaseResJson;
            String[] incrementalPackUrls;
            String[] diffPatchUrls;

            public Builder(String url) {
                this.url = url;
            }

            public Builder backUpHosts(String[] backUpHosts) {
                this.backUpHosts = backUpHosts;
                return this;
            }


            /**
             * Creates the header object on first use, and a repeated key replaces the earlier
             * value. Any exception from put is printed and swallowed, so that header is dropped
             * and chaining continues.
             */
            public Builder addRequestHeader(String key, String value) {
                if (headers == null) {
                    headers = new JSONObject();
                }

                try {
                    headers.put(key, value);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return this;
            }

            public Builder appBaseResJson(JSONObject appBaseResJson) {
                this.appBaseResJson = appBaseResJson;
                return this;
            }

            public Builder incrementalPackUrls(String[] incrementalPackUrls) {
                this.incrementalPackUrls = incrementalPackUrls;
                return this;
            }

            public Builder diffPatchUrls(String[] diffPatchUrls) {
                this.diffPatchUrls = diffPatchUrls;
                return this;
            }


            public InitConfig build() {
                return new InitConfig(this);
            }
        }


        /**
         * Every missing value becomes an empty default ("", an empty array or an empty
         * JSONObject), so no getter returns null. Arrays and the JSONObject are kept by reference,
         * so later changes by the caller show through.
         */
        private InitConfig(Builder builder) {
            this.url = builder.url == null ? "" : builder.url;
            this.backUpHosts = builder.backUpHosts == null ? new String[0] : builder.backUpHosts;
            this.diffPatchUrls = builder.diffPatchUrls == null ? new String[0] : builder.diffPatchUrls;
            this.incrementalPackUrls = builder.incrementalPackUrls == null ? new String[0] : builder.incrementalPackUrls;
            this.appBaseResJson = builder.appBaseResJson == null ? new JSONObject() : builder.appBaseResJson;
            // Headers are serialized once here: after addRequestHeader("a", "b"), getHeaders
            // returns {"a":"b"}, and with no headers it returns "" rather than "{}".
            this.headers = builder.headers != null ? builder.headers.toString() : "";
        }

        public String getUrl() {
            return this.url;
        }

        public JSONObject getAppBaseResJson() {
            return this.appBaseResJson;
        }

        public String[] getBackUpHosts() {
            return backUpHosts;
        }

        public String[] getIncrementalPackUrls() {
            return incrementalPackUrls;
        }

        public String[] getDiffPatchUrls() {
            return diffPatchUrls;
        }

        public String getHeaders() {
            return headers;
        }

        /** Options beyond the URLs and headers; none are set here. */
        public String getConfig() {
            return "";
        }
    }

    /**
     * Plain holder of two public mutable byte counts for one batch, with no constructor logic or
     * checks.
     */
    @Keep
    class BatchDownloadInfo {
        public long downloadedBytes;
        public long totalBytes;
    }
}
