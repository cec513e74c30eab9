/*
 * Connects a native download connection to an HTTP connection. Native code calls connectImpl,
 * which opens the request and then submits LoopAndRead to the IO executor. LoopAndRead fills
 * buffers obtained from native code and passes each one back through onRead until the stream ends,
 * then reports through onSucceeded or onFailed using mCppConn. close sets mClosed, which the read
 * loop checks before each read, and cancels the read task. release calls close and, while the
 * reader is CONNECTED, waits on this object until LoopAndRead's finally block publishes the final
 * mStatus and calls notifyAll.
 */
package com.bytedance.hades.downloader.impl.okhttp;

import android.os.Process;
import android.util.Log;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.api.data.DownloadErrorCode;
import com.bytedance.hades.downloader.impl.DownloadComponentManager;
import com.bytedance.hades.downloader.impl.settings.DownloadSetting;
import com.bytedance.hades.downloader.impl.settings.DownloadSettingKeys;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Future;

import network.HttpConnection;
import network.NetworkErrors;
import network.OkHttpConnection;
import network.StreamUtils;
import network.ThreadUtils;

import org.json.JSONObject;

public class OKHttpDownloadConnection {
    private static final String TAG = "Hades-J-OKCon";

    /**
     * Native peer pointer, fixed at construction and passed to every native callback.
     */
    private final long mCppConn;
    private final HttpConnection mRealConnection;
    /**
     * Written by close and read by the connecting thread and the read thread; it is volatile, so
     * the read loop sees it without taking the lock.
     */
    private volatile boolean mClosed = false;
    private volatile ConnectionStatus mStatus = ConnectionStatus.IDLE;
    /**
     * Handle of the submitted read task; both close and the task itself set it back to null when
     * they finish.
     */
    private Future<?> mFuture = null;

    public OKHttpDownloadConnection(long natPtr) {
        mCppConn = natPtr;
        mRealConnection = new OkHttpConnection();
    }

    public static native long createBuffer(JavaBuffer buffer, byte[] data,
            int size);

    private native void onFailed(long cppConn, int code, String errMsg);

    private native void onSucceeded(long cppConn);

    private native JavaBuffer obtainBuffer(long cppConn);

    private native JavaBuffer onRead(long cppConn, long nativePtr, int len);

    private native void recycleBuffer(long cppConn, long nativePtr);

    /**
     * The locked check pairs with release: if close ran first, this records CANCELED without
     * touching the stream, and otherwise CONNECTED is published before release can look at it.
     */
    private void LoopAndRead() {

        synchronized (this) {
            if (mClosed) {
                mStatus = ConnectionStatus.CANCELED;
                return;
            }
            mStatus = ConnectionStatus.CONNECTED;
        }

        ConnectionStatus newStatus = mStatus;
        InputStream is = null;
        JavaBuffer buffer = null;
        try {
            is = mRealConnection.getInputStream();
            // A null buffer from native code skips the loop and fails with "buffer is null".
            buffer = obtainBuffer(mCppConn);
            int n = 0;
            readLoop:
            while (buffer != null) {
                // Example: with capacity 8192, reads of 5000 and then 3192 bring remain to 0, so
                // the next pass skips the read and delivers len 8192.
                int capacity = buffer.data.length;
                int len = 0;
                int remain = capacity;

                // Fill the buffer until it is full or the stream ends, then hand it to native code.
                while (!mClosed) {
                    // When remain is 0, n keeps its last positive value, so a full buffer is
                    // delivered and the outer loop starts over with the buffer returned by onRead.
                    if (remain > 0) {
                        n = is.read(buffer.data, len, remain);
                        if (n != -1) {
                            len += n;
                            remain = capacity - len;
                            continue;
                        }
                    }

                    // At end of stream a partial buffer, for example len 1200, is delivered before
                    // onSucceeded; if len is 0, nothing is sent.
                    if (len > 0) {
                        // Native code takes the filled buffer and returns the next one to fill; a
                        // null result ends the outer loop.
                        buffer = onRead(mCppConn, buffer.nativePtr, len);
                    }

                    // The buffer that onRead just returned is never filled on this path; the
                    // finally block recycles it.
                    if (n == -1) {
                        newStatus = ConnectionStatus.SUCCEED;
                        onSucceeded(mCppConn);
                        return;
                    }
                    continue readLoop;
                }

                // Reached only when mClosed becomes true partway through filling a buffer; the
                // catch block then records CANCELED.
                throw new Exception("okhttp close when read");
            }

            throw new Exception("buffer is null");

        } catch (Throwable e) {
            // After a close, any exception, including the two thrown above, counts as cancellation
            // and produces no onFailed call.
            if (mClosed) {
                newStatus = ConnectionStatus.CANCELED;
            } else {
                newStatus = ConnectionStatus.FAILED;

                // Exceptions that are not IOExceptions get the fixed code ERROR_UNKNOWN.
                int code = e instanceof IOException ? NetworkErrors.getErrorCode((IOException) e) :
                        DownloadErrorCode.ERROR_UNKNOWN;

                onFailed(mCppConn, code, "LoopAndRead failed, " + e);
            }
        } finally {

            // The stream is closed, the current buffer is returned to native code and the
            // connection is disconnected, all before the final status is published.
            StreamUtils.closeQuietly(is);
            if (buffer != null) {
                recycleBuffer(mCppConn, buffer.nativePtr);
            }
            mRealConnection.disconnect();

            // notifyAll runs only when closed, because release waits only after it has called
            // close.
            synchronized (this) {
                // Force set status here.
                mStatus = newStatus;

                if (mClosed) {
                    notifyAll();
                }
            }
        }
    }

    @Keep
    private void close() {
        if (!mClosed) {
            mClosed = true;

            // Cancelling the underlying connection happens only while CONNECTING; once reading,
            // mClosed plus future.cancel(true) stops the loop instead.
            if (mStatus == ConnectionStatus.CONNECTING) {
                try {
                    mRealConnection.cancel();
                } catch (Throwable ignored) {
                }
            }

            Future<?> future = mFuture;
            if (future != null) {
                mFuture = null;

                try {
                    future.cancel(true);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Returns the HTTP response code once the read task has been submitted; it returns 0 if closed
     * or failed, and failures are reported through onFailed first.
     */
    @Keep
    private int connectImpl(String method, String reqHeadersStr, String postData) {
        try {
            mStatus = ConnectionStatus.CONNECTING;

            // The header string must be a JSON object; a parse error is not an IOException, so it
            // is reported as ERROR_UNKNOWN.
            JSONObject reqHeaders = new JSONObject(reqHeadersStr);

            mRealConnection.connect(method, reqHeaders, postData);

            // A close that lands while connect is blocking is caught here, before a read task is
            // started.
            if (mClosed) {
                Log.i(TAG, "connectImpl: closed1");
                mStatus = ConnectionStatus.CANCELED;
                return 0;
            }

            mStatus = ConnectionStatus.CONNECTING;

            if (mClosed) {
                Log.i(TAG, "connectImpl: closed2");
                mStatus = ConnectionStatus.CANCELED;
                return 0;
            }

            // The THREAD_CORE and THREAD_PRIORITY settings are applied to the executor thread; a
            // value of 0 leaves that property unchanged.
            Future<?> future = DownloadComponentManager.getIOThreadExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    DownloadSetting downloadSettings = DownloadSetting.getInstance();

                    final int threadCore = downloadSettings.optInt(DownloadSettingKeys.THREAD_CORE, 0);
                    if (threadCore != 0) {
                        ThreadUtils.setThreadAffinity(Process.myTid(), threadCore);
                    }
                    final int priority = downloadSettings.optInt(DownloadSettingKeys.THREAD_PRIORITY, 0);
                    if (priority != 0) {
                        Log.i(TAG, "LoopAndRead: setThreadPriority: " + priority);
                        Process.setThreadPriority(priority);
                    }
                    LoopAndRead();
                    mFuture = null;
                }
            });

            mFuture = future;
            // Reading may already have started on the executor by the time the response code is
            // read here.
            return getResponseCode();

        } catch (Throwable e) {
            // A close during connect makes any error silent: the status becomes CANCELED and 0 is
            // returned with no onFailed call.
            if (mClosed) {
                mStatus = ConnectionStatus.CANCELED;
                return 0;
            }

            int code = e instanceof IOException ? NetworkErrors.getErrorCode((IOException) e) :
                    DownloadErrorCode.ERROR_UNKNOWN;

            Log.e(TAG, "connect ex: code = " + code + ", e = " + e);
            onFailed(mCppConn, code, "connectImpl: " + e);
            mStatus = ConnectionStatus.FAILED;
            return 0;
        }
    }

    /**
     * Only the new buffer's nativePtr is returned to the caller, not the Java object.
     */
    @Keep
    private static long createJavaBuffer(int size) {
        return new JavaBuffer(size).nativePtr;
    }

    /**
     * Always returns JSON object text; on failure it is a code plus the exception text, escaped by
     * JSONObject.quote.
     */
    @Keep
    public static String doGet(String url, String reqHeadersStr) {
        try {
            JSONObject reqHeaders = new JSONObject(reqHeadersStr);

            JSONObject resp = OkHttpConnection.doGet(url, reqHeaders);

            return resp.toString();

        } catch (Throwable e) {
            Log.e(TAG, "doGet, e = " + e);
            int code = e instanceof IOException ? NetworkErrors.getErrorCode((IOException) e) :
                    DownloadErrorCode.ERROR_UNKNOWN;

            return "{\"code\":" + code + ", \"response\": " + JSONObject.quote(String.valueOf(e)) + "}";
        }
    }

    @Keep
    private int getResponseCode() {
        return mRealConnection.getResponseCode();
    }

    @Keep
    private String getResponseHeaderFieldImpl(String name) {
        return mRealConnection.getResponseHeaderField(name);
    }

    /**
     * wait releases the lock so LoopAndRead's finally block can enter and notify; an interrupt
     * ends the wait early.
     */
    @Keep
    private void release() {

        synchronized (this) {
            close();

            if (mStatus == ConnectionStatus.CONNECTED) {
                try {
                    Log.d(TAG, "java close wait1");
                    wait();
                    Log.d(TAG, "java close wait2");
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * connectImpl sets CONNECTING, LoopAndRead sets CONNECTED, and each ends in SUCCEED, FAILED or
     * CANCELED.
     */
    public enum ConnectionStatus {
        IDLE,
        CONNECTING,
        CONNECTED,
        FAILED,
        SUCCEED,
        CANCELED,
    }
}
