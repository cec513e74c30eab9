/*
 * Result codes on top of DownloadErrorCode. 0 is no error and 1 and 2 are pause and interrupt.
 * Negative values in the -507xxx and -508100 range name specific failures.
 */
package com.bytedance.hades.tgrp.api;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.api.data.DownloadErrorCode;

@Keep
public class TGRPErrorCode extends DownloadErrorCode {
    public static final int NO_ERROR = 0;
    public static final int PAUSE = 1;
    public static final int INTERRUPT = 2;
    public static final int TGRP_PATH_IS_EMPTY = -507000;
    public static final int IS_NOT_TGRP_FILE = -507001;
    public static final int VERSION_ERROR = -507002;
    public static final int TGRP_HEADER_ERROR = -507003;
    public static final int FILE_COUNT_ERROR = -507004;
    public static final int TGRP_UN_KNOWN_FLAG_ERROR = -507009;
    public static final int GZIP_ERROR = -508100;
}
