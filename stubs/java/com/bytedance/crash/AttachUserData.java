package com.bytedance.crash;

import java.util.Map;

/**
 * Stand-in for the npth crash SDK (not served): extra data a report of a crash type carries.
 */
public interface AttachUserData {
    Map<? extends String, ? extends String> getUserData(CrashType crashType);
}
