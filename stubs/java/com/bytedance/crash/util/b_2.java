package com.bytedance.crash.util;

/**
 * Stand-in for the npth crash SDK (not served): the process name reports are filed under.
 */
public class b_2 {
    private static String sProcessName;

    public static void setCurProcessName(String name) {
        sProcessName = name;
    }
}
