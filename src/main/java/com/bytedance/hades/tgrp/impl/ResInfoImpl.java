/*
 * Resource record that stores its name key, index, absolute path and length. It looks up MD5 and
 * resource path on every call through the TGRPServiceImpl singleton by name and index, so those
 * follow the currently cached downloader.
 */
package com.bytedance.hades.tgrp.impl;

import com.bytedance.hades.tgrp.api.ResInfo;

public class ResInfoImpl implements ResInfo {
    final String tgrpName;
    public final int index;
    private final String absPath;
    private final long dataLength;

    public ResInfoImpl(String tgrpName, long dataLength, String absPath, int index) {
        this.tgrpName = tgrpName;
        this.dataLength = dataLength;
        this.absPath = absPath;
        this.index = index;
    }

    @Override
    public String getAbsPath() {
        return absPath;
    }


    @Override
    public long getDataLength() {
        return dataLength;
    }

    /**
     * Yields "" once that downloader is released.
     */
    @Override
    public String getMd5() {
        return TGRPServiceImpl.getInstance().getResInfoMd5(tgrpName, index);
    }

    @Override
    public String getResPath() {
        return TGRPServiceImpl.getInstance().getResInfoResPath(tgrpName, index);
    }
}
