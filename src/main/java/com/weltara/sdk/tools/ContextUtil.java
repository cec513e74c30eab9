/*
 * Static helpers that return the application, its context and external storage paths and states.
 * Each one catches any Throwable, logs it and returns a neutral value (null, an empty string or
 * false) instead of throwing.
 */
package com.weltara.sdk.tools;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class ContextUtil {
    public static Application getApplication() {
        Application app = null;
        try {
            // Reaches ActivityThread through reflection, so no Context argument is needed; the
            // result is null if the class or its methods cannot be found or invoked.
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Object activityThread = cls.getMethod("currentActivityThread").invoke(null);
            Application application = (Application) cls.getMethod("getApplication").invoke(activityThread);
            app = application;
        } catch (Throwable e) {
            Log.e("ContextUtil", "getApplication, Throwable: " + e.toString());
        }

        return app;
    }

    public static Context getApplicationContext() {
        Context context = null;

        try {
            // When getApplication returned null this call throws, and the catch turns that into a
            // null result.
            context = getApplication().getApplicationContext();
        } catch (Throwable e) {
            Log.e("ContextUtil", "getApplicationContext, Throwable: " + e.toString());
        }

        return context;
    }

    public static String getExternalStoragePath() {
        // Starts empty, so a failed lookup returns "" rather than null.
        String sPath = "";
        try {
            File fileExter = Environment.getExternalStorageDirectory();
            sPath = fileExter.getAbsolutePath();
        } catch (Throwable e) {
            Log.e("ContextUtil", "isExternalStorageAvailable, Throwable: " + e.toString());
        }
        return sPath;
    }

    public static String getDownloadCachePath() {
        String sPath = "";
        try {
            File fileExter = Environment.getDownloadCacheDirectory();
            sPath = fileExter.getAbsolutePath();
        } catch (Throwable e) {
            Log.e("ContextUtil", "isExternalStorageAvailable, Throwable: " + e.toString());
        }
        return sPath;
    }

    public static boolean isExternalStorageAvailable() {
        boolean isAble = false;

        try {
            // Both checks read the same single state string, so this and isExternalStorageReadOnly
            // are never both true; read-only storage gives false here, and unmounted storage gives
            // false in both.
            isAble = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        } catch (Throwable e) {
            Log.e("ContextUtil", "isExternalStorageAvailable, Throwable: " + e.toString());
        }

        return isAble;
    }

    public static boolean isExternalStorageReadOnly() {
        boolean isReadOnly = false;

        try {
            isReadOnly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
        } catch (Throwable e) {
            Log.e("ContextUtil", "isExternalStorageReadOnly, Throwable: " + e.toString());
        }

        return isReadOnly;
    }


}
