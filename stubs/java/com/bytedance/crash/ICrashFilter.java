package com.bytedance.crash;

/**
 * Stand-in for the npth crash SDK (not served): decides whether a crash is reported.
 */
public interface ICrashFilter {
    boolean onJavaCrashFilter(Throwable throwable, Thread thread);

    boolean onNativeCrashFilter(String info, String detail);
}
