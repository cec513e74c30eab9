/*
 * Callbacks for init: progress by finished and total size, success with base, incremental and
 * diff-patch lists, or failure.
 */
package com.bytedance.hades.tgrp.api;

import androidx.annotation.Keep;

@Keep
public interface TGRPInitListener {
    void onInitSuccess(ResInfo[] resInfos, ResInfo[] incrementalResInfos, ResInfo[] diffPatchResInfos);

    void onInitFail(int result, String message);

    void onInitProgress(long finishedSize, long totalSize);
}
