/*
 * Receives one batch's patching callbacks: start, progress as patched counts and bytes out of
 * totals, then end.
 */
package com.bytedance.hades.tgrp.api;

import androidx.annotation.Keep;

/**
 * Callbacks of a batch's patching, registered by batch id through registerPatchListener.
 */
@Keep
public interface TGRPPatchListener {
    void onPatchStart(int batchId);

    void onPatchProgress(int batchId, int patchedCount, int totalCount, long patchedBytes, long totalBytes);

    void onPatchEnd(int batchId);
}
