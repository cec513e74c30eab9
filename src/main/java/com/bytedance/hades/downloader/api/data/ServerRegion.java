package com.bytedance.hades.downloader.api.data;

import androidx.annotation.Keep;

/**
 * 服务器地域类型
 */
@Keep
public class ServerRegion {

    /**
     * 中国
     */
    public static final int CN = 0;
    /**
     * 弗吉尼亚
     */
    public static final int VA = 1;
    /**
     * 新加坡
     */
    public static final int SG = 2;
    /**
     * 美国
     */
    public static final int US = 3;

}
