package com.bytedance.crash.runtime;

/**
 * Stand-in for the npth crash SDK (not served): its settings. The upload URLs are kept; this
 * stand-in uploads to files, never to them.
 */
public class ConfigManager {
    private String javaCrashUploadUrl;
    private String launchCrashUrl;
    private String nativeCrashUrl;
    private boolean debugMode;

    public void setJavaCrashUploadUrl(String url) {
        javaCrashUploadUrl = url;
    }

    public void setLaunchCrashUrl(String url) {
        launchCrashUrl = url;
    }

    public void setNativeCrashUrl(String url) {
        nativeCrashUrl = url;
    }

    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }
}
