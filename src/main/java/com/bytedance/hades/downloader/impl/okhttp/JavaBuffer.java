/*
 * Allocates a byte array and registers it with the native engine, keeping the pointer the engine
 * returns for it.
 */
package com.bytedance.hades.downloader.impl.okhttp;

/**
 * A read buffer shared with the engine, which knows it by nativePtr.
 */
public class JavaBuffer {
    public final byte[] data;
    public final long nativePtr;

    public JavaBuffer(int size) {
        data = new byte[size];
        nativePtr = OKHttpDownloadConnection.createBuffer(this, data, size);
    }
}
