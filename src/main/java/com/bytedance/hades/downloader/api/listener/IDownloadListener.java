/*
 * Callbacks for seven download events, from prepare and start through progress to success,
 * failure, pause and cancel, each given a DownloadInfo describing the download.
 */
package com.bytedance.hades.downloader.api.listener;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.api.data.DownloadInfo;

@Keep
public interface IDownloadListener {
    void OnCancel(DownloadInfo downloadInfo);
    void OnFail(DownloadInfo downloadInfo);
    void OnPause(DownloadInfo downloadInfo);
    void OnPrepare(DownloadInfo downloadInfo);
    void OnProgress(DownloadInfo downloadInfo);
    void OnStart(DownloadInfo downloadInfo);
    void OnSuccess(DownloadInfo downloadInfo);
}
