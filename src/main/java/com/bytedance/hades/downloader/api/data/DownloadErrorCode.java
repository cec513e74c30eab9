/*
 * Negative int codes that describe why a download failed. The middle three digits give the group:
 * 501 for local storage, 502 for input checks, 503 for network and 504 for HTTP. Each group ends
 * in 999 for its unknown case.
 */
package com.bytedance.hades.downloader.api.data;

import androidx.annotation.Keep;

@Keep
public class DownloadErrorCode {

    //-5xxxxx 为 download 模块错误码
    public static final int ERROR_UNKNOWN = -509999;

    //-502xxx 为 外部输入参数错误码
    public static final int ERROR_URL_INVALID = -502000;

    public static final int ERROR_MD5_INVALID = -502100;

    public static final int ERROR_UNKNOWN_CHECK = -502999;

    //-501xxx 为 本地读写错误码
    public static final int ERROR_NO_STORAGE_PERMISSION = -501000;

    public static final int ERROR_INSUFFICIENT_SPACE = -501001;

    public static final int ERROR_SAVE_PATH_CREATE_FAILED = -501100;

    public static final int ERROR_TEMP_FILE_NOT_EXIST = -501101;

    public static final int ERROR_TEMP_TO_TARGET_FAILED = -501102;

    public static final int ERROR_UNKNOWN_LOCAL_IO = -501999;

    //-503xxx 为 网络错误码
    public static final int ERROR_ONLY_WIFI = -503001;

    public static final int ERROR_NETWORK_NOT_AVAILABLE = -503000;

    public static final int ERROR_CONNECT_TIME_OUT = -503200;

    public static final int ERROR_READ_TIME_OUT = -503201;

    public static final int ERROR_UNKNOWN_HOST = -503210;

    public static final int ERROR_UNKNOWN_NETWORK = -503999;

    public static final int ERROR_HTTPS_DATA = -503100;

    //-504xxx 为 http 错误码
    public static final int ERROR_HTTP_200  = -504200;

    public static final int ERROR_HTTP_416  = -504416;

    public static final int ERROR_HTTP_401  = -504401;

    public static final int ERROR_HTTP_403  = -504403;

    public static final int ERROR_HTTP_404  = -504404;

    public static final int ERROR_HTTP_500  = -504500;

    public static final int ERROR_HTTP_501  = -504501;

    /**
     * Used for HTTP statuses that have no constant of their own above.
     */
    public static final int ERROR_UNKNOWN_HTTP  = -504999;


}
