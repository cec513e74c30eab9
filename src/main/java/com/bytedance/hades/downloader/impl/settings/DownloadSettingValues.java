/*
 * Integer constants named after four of the keys in DownloadSettingKeys.
 */
package com.bytedance.hades.downloader.impl.settings;

import androidx.annotation.Keep;

@Keep
public interface DownloadSettingValues {

    int SHOW_NOTIFICATION = 2;

    int DOWNLOAD_SERVICE = 2;

    int SHOW_TOAST_INTERVAL_SEC = 120;

    int MAX_DOWNLOAD_THREAD_COUNT = 4;

}
