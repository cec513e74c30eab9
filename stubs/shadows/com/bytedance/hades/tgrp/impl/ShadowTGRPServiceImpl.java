/*
 * Both natives only log; no service state changes.
 */
package com.bytedance.hades.tgrp.impl;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the TGRP part of libhades (native, absent): the service's natives.
 */
@Implements(TGRPServiceImpl.class)
public class ShadowTGRPServiceImpl {
    @Implementation
    protected void nativeInitTGRPService() {
        Log.i("TgrpEngine", "service ready");
    }

    @Implementation
    protected void nativeSetLogLevel(int logLevel) {
        Log.i("TgrpEngine", "log level " + logLevel);
    }
}
