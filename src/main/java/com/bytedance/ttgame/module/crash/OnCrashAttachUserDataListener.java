/*
 * Supplies extra string pairs per crash type. CrashService.addUserDataWhenCrash forwards each
 * request to it.
 */
package com.bytedance.ttgame.module.crash;

import androidx.annotation.Keep;

import com.bytedance.crash.CrashType;

import java.util.Map;

@Keep
public interface OnCrashAttachUserDataListener {
    Map<String, String> getAttachUserData(CrashType crashType);
}
