/*
 * Describes one resource by absolute path, data length, MD5 string and resource path.
 */
package com.bytedance.hades.tgrp.api;

import androidx.annotation.Keep;

@Keep
public interface ResInfo {
    public String getAbsPath();

    public long getDataLength();

    public String getMd5();

    public String getResPath();
}
