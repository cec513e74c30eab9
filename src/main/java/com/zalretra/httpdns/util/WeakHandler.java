/*
 * Runs messages on the given Looper and forwards them to an IHandler held weakly, so a pending
 * message does not keep that IHandler alive.
 */
package com.zalretra.httpdns.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler that passes its messages to an IHandler it holds weakly.
 */
public class WeakHandler extends Handler {
    public interface IHandler {
        void handleMsg(Message msg);
    }

    /**
     * Once the IHandler is collected, messages are dropped silently. Callers must keep their own
     * strong reference to it.
     */
    private final WeakReference<IHandler> mHandler;

    public WeakHandler(Looper looper, IHandler handler) {
        super(looper);
        mHandler = new WeakReference<>(handler);
    }

    @Override
    public void handleMessage(Message msg) {
        IHandler handler = mHandler.get();
        if (handler != null) {
            handler.handleMsg(msg);
        }
    }
}
