/*
 * Callbacks for multi-file download events, each given a DownloadMultiInfo; unlike
 * IDownloadListener it has no prepare callback, only start, progress, success, failure, pause and
 * cancel.
 */
package com.bytedance.hades.downloader.api.listener;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.api.data.DownloadMultiInfo;

@Keep
public interface IDownloadMultiListener {
    void OnMultiCancel(DownloadMultiInfo downloadInfo);
    void OnMultiFail(DownloadMultiInfo downloadInfo);
    void OnMultiPause(DownloadMultiInfo downloadInfo);
    void OnMultiStart(DownloadMultiInfo downloadInfo);
    void OnMultiSuccess(DownloadMultiInfo downloadInfo);
    void OnMultiProgress(DownloadMultiInfo downloadInfo);
}
