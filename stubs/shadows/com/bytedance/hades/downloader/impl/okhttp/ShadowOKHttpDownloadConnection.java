package com.bytedance.hades.downloader.impl.okhttp;

import com.bytedance.hades.downloader.impl.HadesEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libhades (native, absent): OKHttpDownloadConnection's natives, answered by the
 * HadesEngine that connected it.
 */
@Implements(OKHttpDownloadConnection.class)
public class ShadowOKHttpDownloadConnection {
    /**
     * data and size are ignored in this stub; only the JavaBuffer is handed to HadesEngine.
     */
    @Implementation
    protected static long createBuffer(JavaBuffer buffer, byte[] data, int size) {
        return HadesEngine.INSTANCE.createBuffer(buffer);
    }

    @Implementation
    protected void onFailed(long cppConn, int code, String errMsg) {
        HadesEngine.INSTANCE.onFailed(cppConn, code, errMsg);
    }

    @Implementation
    protected void onSucceeded(long cppConn) {
        HadesEngine.INSTANCE.onSucceeded(cppConn);
    }

    @Implementation
    protected JavaBuffer obtainBuffer(long cppConn) {
        return HadesEngine.INSTANCE.obtainBuffer(cppConn);
    }

    @Implementation
    protected JavaBuffer onRead(long cppConn, long nativePtr, int len) {
        return HadesEngine.INSTANCE.onRead(cppConn, nativePtr, len);
    }

    @Implementation
    protected void recycleBuffer(long cppConn, long nativePtr) {
        HadesEngine.INSTANCE.recycleBuffer(cppConn, nativePtr);
    }
}
