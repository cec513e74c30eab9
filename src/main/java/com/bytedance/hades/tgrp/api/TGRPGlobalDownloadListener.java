/*
 * Callbacks for the downloader as a whole rather than one batch: enqueue, queue drained with
 * results, all resources done, and overall progress.
 */
package com.bytedance.hades.tgrp.api;

import androidx.annotation.Keep;

@Keep
public interface TGRPGlobalDownloadListener {
    void onAddToDownloadQueue(ResInfo[] resInfos);

    void onDownloadQueueEmpty(ResInfo[] successResInfos, ResInfo[] failResInfos, int result, String message);

    void onAllResDownloadSuccess();

    void onProgress(long downloadedBytes, long totalBytes, double speed);
}
