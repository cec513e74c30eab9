/*
 * Logging facade over android.util.Log that drops messages whose priority is below a static
 * threshold. The single-argument methods log under a fixed tag, the two-argument forms take a tag,
 * and the three-argument forms add a Throwable. setLogLevel changes the threshold shared by every
 * call.
 */
package com.zalretra.httpdns.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "veHttpDns";

    /**
     * Compared against Log priority constants, so a message is written only when mLevel is at or
     * below its priority. The default 4 equals Log.INFO: i, w and e pass while d and v are
     * dropped, and setLogLevel(Log.VERBOSE) lets all through.
     */
    static int mLevel = 4;



    public static void d(String msg) {
        d(TAG,msg);
    }
    public static void e(String msg){
        e(TAG,msg);
    }
    public static void i(String msg){
        i(TAG,msg);
    }
    public static void v(String msg){
        v(TAG,msg);
    }
    public static void w(String msg){
        w(TAG,msg);
    }

    /**
     * True when d calls would be written under the current threshold.
     */
    public static boolean debug() {
        return mLevel <= Log.DEBUG;
    }

    public static void setLogLevel(int level) {
        mLevel = level;
    }

    public static int getLogLevel() {
        return mLevel;
    }

    public static void d(String tag, String msg) {
        // The two-argument forms skip null messages.
        if (msg != null && mLevel <= Log.DEBUG)
            Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (msg != null && mLevel <= Log.ERROR)
            Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (msg != null && mLevel <= Log.INFO)
            Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (msg != null && mLevel <= Log.VERBOSE)
            Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (msg != null && mLevel <= Log.WARN)
            Log.w(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        // The Throwable forms log when either the message or the throwable is non-null.
        if ((msg != null || tr != null) && mLevel <= Log.DEBUG)
            Log.d(tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if ((msg != null || tr != null) && mLevel <= Log.ERROR)
            Log.e(tag, msg, tr);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if ((msg != null || tr != null) && mLevel <= Log.INFO)
            Log.i(tag, msg, tr);
    }

    public static void v(String tag, String msg, Throwable tr) {
        if ((msg != null || tr != null) && mLevel <= Log.VERBOSE)
            Log.v(tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if ((msg != null || tr != null) && mLevel <= Log.WARN)
            Log.w(tag, msg, tr);
    }


}
