package com.bytedance.crash.upload;

/**
 * Stand-in for the npth crash SDK (not served): the app's own uploader, handed each report.
 */
public interface CrashUploadHandler {
    void upload(String report);

    static void set(CrashUploadHandler handler) {
        f_2.sHandler = handler;
    }
}
