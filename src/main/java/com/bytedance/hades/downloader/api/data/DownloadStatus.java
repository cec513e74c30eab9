/*
 * Download state codes: running stages count up from 0 to 4, while failed, paused, succeeded and
 * canceled use negative values -1 to -4.
 */
package com.bytedance.hades.downloader.api.data;

import androidx.annotation.Keep;

@Keep
public class DownloadStatus {
    public static final int IDLE = 0;
    public static final int PREPARE = 1;
    public static final int START = 2;
    public static final int CONNECTED = 3;
    public static final int PROGRESS = 4;
    public static final int FAILED = -1;
    public static final int PAUSED = -2;
    public static final int SUCCEED = -3;
    public static final int CANCELED = -4;
}
