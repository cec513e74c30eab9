package com.bytedance.crash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;

import com.bytedance.crash.entity.b_2;
import com.bytedance.crash.runtime.ConfigManager;
import com.bytedance.crash.runtime.assembly.d_2;
import com.bytedance.crash.upload.f_2;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the npth crash SDK (not served). Reports are assembled from the registered
 * attach-user-data, the tags, the script stack and the common params (runtime.assembly.d_2) and
 * uploaded by writing them to the app's files dir and the log (upload.f_2). When init asks for it,
 * uncaught Java crashes that pass the crash filter are reported too, and so are ANRs, on the system's
 * ANR broadcast (android.intent.action.ANR), with the main thread's stack.
 */
public class Npth {
    private static final String TAG = "Npth";
    static final List<Object[]> sAttachUserData = new ArrayList<Object[]>();
    static final Map<String, String> sTags = new ConcurrentHashMap<String, String>();
    static ICommonParams sCommonParams;
    static IScriptCallback sScriptCallback;
    static ICrashFilter sCrashFilter;
    private static final ConfigManager sConfigManager = new ConfigManager();

    public static synchronized void init(Context context, ICommonParams params, boolean javaCrash,
                                         boolean nativeCrash, boolean anrCrash) {
        NpthBus.sContext = context;
        sCommonParams = params;
        if (javaCrash) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    if (sCrashFilter == null || sCrashFilter.onJavaCrashFilter(throwable, thread)) {
                        StringWriter stack = new StringWriter();
                        throwable.printStackTrace(new PrintWriter(stack));
                        b_2 report = b_2.wrapGame(NpthBus.sContext, thread.getName(), String.valueOf(throwable), stack.toString());
                        upload(CrashType.JAVA, report);
                    }
                    if (previous != null) {
                        previous.uncaughtException(thread, throwable);
                    }
                }
            });
        }
        if (anrCrash) {
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String stack = Arrays.toString(Looper.getMainLooper().getThread().getStackTrace());
                    b_2 report = b_2.wrapGame(NpthBus.sContext, "ANR", String.valueOf(intent), stack);
                    upload(CrashType.ANR, report);
                }
            }, new IntentFilter("android.intent.action.ANR"));
        }
        // Here nativeCrash only reaches this log line and no native crash handler is set up,
        // unlike the npth SDK, where it turns on native crash capture.
        Log.i(TAG, "init java=" + javaCrash + " native=" + nativeCrash + " anr=" + anrCrash);
    }

    /** Assembles a report of the type and uploads it. */
    private static void upload(CrashType type, b_2 report) {
        f_2.getInstance().uploadGame(d_2.getInstance().assemblyCrash(type, report).getJson());
    }

    public static synchronized void addAttachUserData(AttachUserData data, CrashType type) {
        sAttachUserData.add(new Object[]{data, type});
    }

    public static synchronized List<AttachUserData> getAttachUserData(CrashType type) {
        List<AttachUserData> list = new ArrayList<AttachUserData>();
        for (Object[] entry : sAttachUserData) {
            if (entry[1] == CrashType.ALL || entry[1] == type) {
                list.add((AttachUserData) entry[0]);
            }
        }
        return list;
    }

    public static void addTags(Map<? extends String, ? extends String> tags) {
        sTags.putAll(tags);
    }

    public static void reportGameException(String name, String reason, String stack) {
        b_2 report = b_2.wrapGame(NpthBus.sContext, name, reason, stack);
        upload(CrashType.GAME, report);
    }

    public static void setScriptStackCallback(IScriptCallback callback) {
        sScriptCallback = callback;
    }

    public static void setCrashFilter(ICrashFilter filter) {
        sCrashFilter = filter;
    }

    public static ConfigManager getConfigManager() {
        return sConfigManager;
    }

    public static void registerSdk(int aid, String version) {
        Log.i(TAG, "registerSdk " + aid + " " + version);
    }

    public static Map<String, String> getTags() {
        return sTags;
    }

    public static ICommonParams getCommonParams() {
        return sCommonParams;
    }

    public static IScriptCallback getScriptCallback() {
        return sScriptCallback;
    }
}
