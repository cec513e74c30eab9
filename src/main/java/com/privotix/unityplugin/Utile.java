/*
 * Static helpers for crash and ANR reporting: named files in the app's cache dir, stack-trace
 * text, and device, app and memory details. The file, app-name, signature, Play services and
 * ANR-trace helpers catch every Throwable and fall back to null, "" or a code. The memory dumps
 * append their lines to a caller's StringBuilder.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

/**
 * Helpers of the crash and ANR catchers: the report cache files in the app's cache dir and the
 * device, app and memory facts a report carries. The ones a report calls outside a try never
 * throw.
 */
public class Utile {
    private static final String TAG = "Utile";
    /**
     * Process-wide flag; setDebug and isDebug only store and read it.
     */
    private static boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }

    /** The cache file's text, or null when it can't be read; deleted after reading when asked. */
    public static String readFromCacheFile(Context context, String name, boolean delete) {
        try {
            File file = new File(context.getCacheDir(), name);
            if (!file.exists()) {
                return null;
            }
            // The whole file is read at once as UTF-8, so it must fit in memory; a read failure
            // lands in the catch and gives null.
            String content = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            if (delete) {
                // Deletion comes only after a successful read, so a file that can't be read stays
                // on disk; the delete result is not checked.
                file.delete();
            }
            return content;
        } catch (Throwable e) {
            Log.e(TAG, "readFromCacheFile, " + name + ", Throwable: " + e.toString());
            return null;
        }
    }

    public static void saveToCacheFile(Context context, String content, String name) {
        try {
            File dir = context.getCacheDir();
            // mkdirs recreates the cache dir if it was cleared; the stream then replaces any
            // earlier file of that name rather than appending.
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(content.getBytes("UTF-8"));
            }
        } catch (Throwable e) {
            Log.e(TAG, "saveToCacheFile, " + name + ", Throwable: " + e.toString());
        }
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // printStackTrace writes the trace together with its causes, as the runtime would print
        // it.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void toastMakeText(final Context context, final String text) {
        // Posted to the main looper so this can be called from any thread, such as a crashing
        // worker; the toast shows once the main thread runs it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static String getABI() {
        // Comma-joined in the platform's preference order, for example arm64-v8a,armeabi-v7a.
        return String.join(",", Build.SUPPORTED_ABIS);
    }

    public static String getApplicationName(Context context) {
        try {
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /** The digest of the app's first signing certificate as colon-separated hex, or "". */
    @SuppressWarnings("deprecation")
    public static String getSignature(Context context, String algorithm) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            StringBuilder hex = new StringBuilder();
            // Only the first certificate is digested; an unknown algorithm name throws and gives
            // "".
            for (byte b : MessageDigest.getInstance(algorithm).digest(info.signatures[0].toByteArray())) {
                // The colon goes before every byte but the first: bytes 0xAB then 0x01 give AB:01.
                hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public static boolean isAppInForeground(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The first entry named packageName decides, and only IMPORTANCE_FOREGROUND
                // counts, so a visible but not foreground app gives false.
                if (process.processName.equals(packageName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /** Google Play services' ConnectionResult code for this device: missing, disabled or present. */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only the package's presence and enabled flag are checked: enabled gives SUCCESS,
            // disabled gives SERVICE_DISABLED, and absent throws and gives SERVICE_MISSING.
            ApplicationInfo gms = context.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            return gms.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (Throwable e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static String getGoogleApiAvailability(int code) {
        switch (code) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_DISABLED:
                return "SERVICE_DISABLED";
            default:
                // Codes other than the three above are shown with their number, for example
                // UNKNOWN_ERROR_CODE(99).
                return "UNKNOWN_ERROR_CODE(" + code + ")";
        }
    }

    public static void DumpDeviceMemoryInfo(ActivityManager activityManager, StringBuilder sb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        // Figures are in bytes; lowMemory is the system's own verdict against threshold.
        sb.append("\nDevice memory: available ").append(info.availMem).append(", total ").append(info.totalMem)
                .append(", threshold ").append(info.threshold).append(", low memory: ").append(info.lowMemory);
    }

    public static void DumpRuntimeMemoryInfo(ActivityManager activityManager, StringBuilder sb) {
        Runtime runtime = Runtime.getRuntime();
        // maxMemory is the heap limit; total and free are the heap now reserved and its unused
        // part; the memory class is already in MB.
        sb.append("\nRuntime memory: max ").append(runtime.maxMemory()).append(", total ").append(runtime.totalMemory())
                .append(", free ").append(runtime.freeMemory()).append(", memory class: ")
                .append(activityManager.getMemoryClass()).append(" MB");
    }

    public static void DumpProcessMemoryInfo(Context context, ActivityManager activityManager, StringBuilder sb) {
        Debug.MemoryInfo[] infos = activityManager.getProcessMemoryInfo(new int[]{Process.myPid()});
        // The query can return no usable entry for this pid; then nothing is appended.
        if (infos != null && infos.length > 0 && infos[0] != null) {
            sb.append("\nProcess memory: total PSS ").append(infos[0].getTotalPss()).append(" KB, private dirty ")
                    .append(infos[0].getTotalPrivateDirty()).append(" KB");
        }
    }

    /** The system's ANR traces, where this process may read them; else "". */
    public static String getANRTrace() {
        try {
            return new String(Files.readAllBytes(new File("/data/anr/traces.txt").toPath()), "UTF-8");
        } catch (Throwable e) {
            return "";
        }
    }
}
