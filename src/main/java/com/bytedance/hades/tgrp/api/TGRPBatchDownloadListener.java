/*
 * Callbacks for one batch, keyed by its id: a start report with all and failed resources, repeated
 * progress with bytes and average speed, and an end with success and fail lists.
 */
package com.bytedance.hades.tgrp.api;

import androidx.annotation.Keep;

@Keep
public interface TGRPBatchDownloadListener {
    void onBatchEnd(int batchId, ResInfo[] successResInfos, ResInfo[] failResInfos, int result,
            String message);

    void onBatchProgress(int batchId, long downloadedBytes, long totalBytes, double averageSpeed,
            ResInfo[] downloadingResInfos);

    /**
     * @param resInfos total res
     * @param failResInfos failed res
     */
    void onBatchStart(int batchId, long downloadedBytes, long totalBytes, ResInfo[] resInfos,
            ResInfo[] failResInfos);
}
