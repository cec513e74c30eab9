/*
 * Callbacks for checking a batch: start, per-resource progress by index and bytes, and an end
 * splitting resources into ok and bad.
 */
package com.bytedance.hades.tgrp.api;

public interface TGRPResCheckListener {
    void onResCheckStart(int batchId);

    void onResCheckEnd(int batchId, ResInfo[] okResInfos, ResInfo[] badResInfos);

    void onResCheckProgress(int batchId, int currentCheckResIndex, int totalResCount, long checkedBytes, long totalBytes);
}
