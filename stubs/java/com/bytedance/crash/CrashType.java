package com.bytedance.crash;

/**
 * Stand-in for the npth crash SDK (not served): the kinds of crash report.
 */
public enum CrashType {
    JAVA, ANR, GAME, ALL
}
