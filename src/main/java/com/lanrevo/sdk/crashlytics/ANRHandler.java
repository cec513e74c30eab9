/*
 * Catches ANR broadcasts for the current process and writes a diagnostic report to a cache file.
 * Callers get one shared instance from getInstance. install records the pid, the calling thread
 * and the context, then registers a receiver for the ANR action; uninstall unregisters it. When
 * the receiver fires, handleANR starts a background thread that builds and stores the report
 * through saveANR, sleeps ten seconds, prepends a note if a stored report is found, and then calls
 * the HandleCallback given to setCallback. getANRInfo reads the stored report back.
 */
package com.lanrevo.sdk.crashlytics;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.privotix.unityplugin.Utile;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ANRHandler {
    private static final String TAG = "ANRHandler";
    /**
     * The receiver's IntentFilter matches this action, and onReceive checks it a second time.
     */
    private static final String ACTION_ANR = "android.intent.action.ANR";

    private boolean mDebug = false;
    private HandleCallback mHandleCallback = null;
    /**
     * Makes repeated install or uninstall calls return early, and gates both handleANR and the
     * final callback.
     */
    private boolean mIsInstalled = false;
    /**
     * mPid and mThread are set once by install and appear in the log lines and in the report's
     * "caught by" line.
     */
    private int mPid = 0;
    private Thread mThread = null;

    private MyANRReceiver mMyANRReceiver = null;
    /**
     * Stays null until install runs; install uses it to register the receiver, uninstall uses it
     * to unregister, and saveANR and getANRInfo pass it to Utile.
     */
    private Context mContext = null;

    /**
     * Created lazily in getInstance under the class lock.
     */
    private static ANRHandler mInstance = null;

    /**
     * Locking on the class means two threads making the first call at the same moment still get
     * one shared instance.
     */
    public static ANRHandler getInstance() {
        synchronized(ANRHandler.class){
            if (mInstance == null) {
                mInstance = new ANRHandler();
            }
            return mInstance;
        }
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private ANRHandler() {
        // Empty Constructor
    }

    /**
     * A second call while installed only logs and returns, so the first context, thread and
     * receiver stay in place.
     */
    public void install(Context context) {
        if (mIsInstalled) {
            if (mDebug) {
                Log.w(TAG, "install, pid: " + mPid +
                    ", thread: " + mThread.toString() + ", tid: " + mThread.getId() +
                    ", context: " + mContext + ", is installed");
            }
            return;
        }
        mPid = Process.myPid();
        mThread = Thread.currentThread();
        mContext = context;
        // 我们想要接收特定请求(即 ACTION_ANR)，因此需要创建一个 IntentFilter。
        mMyANRReceiver = new MyANRReceiver();
        // The log call has its own try block, so an exception from a toString call cannot stop
        // handleANR from running.
        mMyANRReceiver.setCallback(new MyANRReceiver.ReceiveCallback() {
            @Override
            public void onNotify(Context context, Intent intent) {
                try {
                    Log.e(TAG, "Error, pid: " + mPid +
                        ", thread: " + mThread.toString() + ", tid: " + mThread.getId() +
                        ", context: " + mContext + ", catch ANR: " + intent.toString());
                } catch (final Throwable t) {}
                handleANR(context, intent);
            }
        });
        // 注册它。
        mContext.registerReceiver(mMyANRReceiver, new IntentFilter(ACTION_ANR));
        // The flag is set only after registerReceiver returns, so if registration throws, a later
        // install call tries again.
        mIsInstalled = true;
        if (mDebug) {
            Log.d(TAG, "install, pid: " + mPid +
                ", thread: " + mThread.toString() + ", tid: " + mThread.getId() +
                ", context: " + mContext);
        }
    }

    // 在后台线程中保存ANR信息，然后通知回调
    private void handleANR(final Context context, final Intent intent) {
        // Broadcasts that arrive after uninstall are dropped here.
        if (mIsInstalled) {
            try {
                // The report building and the ten-second sleep run on a separate thread, so
                // onReceive returns quickly; for a receiver registered this way, onReceive runs on
                // the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the priority cannot be lowered, the failure is only logged and
                            // the work continues at the default priority.
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        } catch (final Throwable t) {
                            if (mDebug) {
                                Log.w(TAG, "handleANR, setThreadPriority Throwable: " + t.toString());
                            }
                        }
                        try {
                            // If saveANR throws, the sleep and the note are skipped through the
                            // outer catch, but the callback at the end still runs.
                            saveANR(context, intent);
                            try {
                                // 休眠 10 秒
                                Thread.sleep(10 * 1000); // milliseconds
                                if (mDebug) {
                                    Log.d(TAG, "handleANR, Thread is still running after Thread.sleep: "+ 10 * 1000 / 1000.0 + " seconds");
                                }
                                // 保存休眠信息
                                String savedAnr = Utile.readFromCacheFile(mContext, "ML-ANR.temp", false);
                                if (savedAnr != null && !savedAnr.isEmpty()) {
                                    String updatedAnr = "handleANR, Thread is still running after Thread.sleep: "+ 10 * 1000 / 1000.0 + " seconds" + "\n" + savedAnr;
                                    Utile.saveToCacheFile(mContext, updatedAnr, "ML-ANR.temp");
                                }
                            } catch (final Throwable t2) {
                                if (mDebug) {
                                    Log.e(TAG, "handleUncaughtException, Thread.sleep Throwable: " + t2.toString());
                                }
                            }
                        } catch (final Throwable t3) {
                            if (mDebug) {
                                Log.e(TAG, "handleANR, saveANR Throwable: " + t3.toString());
                            }
                        }
                        // mIsInstalled is checked again after the sleep, so an uninstall during
                        // those ten seconds suppresses the callback.
                        if (mIsInstalled && mHandleCallback != null) {
                            mHandleCallback.onNotify();
                        }
                    }
                }, "ANRHandler-saveANR").start();
            } catch (final Throwable t) {
                if (mDebug) {
                    Log.e(TAG, "handleANR, saveThread Throwable: " + t.toString());
                }
            }
        }
    }

    public void setDebug(boolean debug) {
        // Only the switch to enabled is logged, and it is logged even if debug was off before.
        if (debug) {
            Log.d(TAG, "setDebug: true, pid: " + Process.myPid() +
                ", thread: " + Thread.currentThread().toString() + ", tid: " + Thread.currentThread().getId());
        }
        mDebug = debug;
    }

    // 设置anr回调函数
    public void setCallback(HandleCallback callback) {
        // Replaces any earlier callback; passing null means no notification is sent.
        mHandleCallback = callback;
    }

    /**
     * Returns an empty string, never null, when the read returns null; isDelete is passed straight
     * through to Utile.readFromCacheFile.
     */
    public String getANRInfo(boolean isDelete) {
        String anrInfo = "";
        String temp = Utile.readFromCacheFile(mContext, "ML-ANR.temp", isDelete);
        if (temp != null) {
            anrInfo = temp;
        }
        if (mDebug) {
            Log.d(TAG, "getANRInfo, is installed: " + mIsInstalled + "\n" + anrInfo);
        }
        return anrInfo;
    }

    /**
     * Builds the report as lines joined by "\n". Sections wrapped in try blocks are simply left
     * out when they fail; if the first one fails, the report starts with a newline. The unwrapped
     * sections are OS version, app name, signature, Play Services and thread info. Exceptions from
     * those sections reach handleANR's catch, and then nothing is saved.
     */
    private void saveANR(Context context, Intent intent) {
        long currentTime = System.currentTimeMillis();
        // elapsedTime holds three measures in turn: basic info since currentTime, trace since
        // startTime, and the total since currentTime.
        long elapsedTime = currentTime;
        StringBuilder sb = new StringBuilder();
        //
        try {
            String deviceInfo = "";
            deviceInfo = "Device model: " + Build.BRAND + ", " + Build.MANUFACTURER + ", " + Build.MODEL + ", " + Build.ID;
            sb.append(deviceInfo);
        } catch (final Throwable t) {}
        //
        try {
            String device = "";
            device = Build.FINGERPRINT;
            device = "Device fingerprint: " + device;
            sb.append("\n");
            sb.append(device);
        } catch (final Throwable t) {}
        //
        try {
            String abi = Utile.getABI();
             String abiInfo = "ABI: " + abi;
            sb.append("\n");
            sb.append(abiInfo);
        } catch (final Throwable t) {}
        //
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        String currentapiVersionName = android.os.Build.VERSION.RELEASE;
        String androidInfo = "Android OS: " + currentapiVersionName + ", API: " + currentapiVersion;
        sb.append("\n");
        sb.append(androidInfo);
        //
        String applicationName = Utile.getApplicationName(mContext);
        if (applicationName != null && !applicationName.isEmpty()) {
            String application = "Application: " + applicationName;
            sb.append("\n");
            sb.append(application);
        }
        //
        try {
            String packageName = mContext.getPackageName();
            String packageinfo = "Package name: " + packageName;
            sb.append("\n");
            sb.append(packageinfo);
            PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, 0);
            String versionName = info.versionName;
            String versionCode = "" + info.versionCode;
            String apkVersion = versionName + "(" + versionCode + ")";
            apkVersion = "Apk version: " + apkVersion;
            sb.append("\n");
            sb.append(apkVersion);
        } catch (final Throwable t) {}
        //
        String signature = Utile.getSignature(mContext, "SHA-1");
        if (signature != null && !signature.isEmpty()) {
            String signaturestr = "Signature: " + signature;
            sb.append("\n");
            sb.append(signaturestr);
        }
        //
        try {
            // The pattern gives date, time to the second, then milliseconds after a colon (S),
            // then the time-zone name (z).
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S z");
            Date date = new Date();
            String dateTime = "Date: " + format.format(date);
            sb.append("\n");
            sb.append(dateTime);
        } catch (final Throwable t) {}
        //
        try {
            boolean isAppInForeground = Utile.isAppInForeground(mContext, mContext.getPackageName());
            // The boolean is written as 1 or 0.
            String appForeground = "App in foreground: " + (isAppInForeground ? 1 : 0);
            sb.append("\n");
            sb.append(appForeground);
        } catch (final Throwable t) {}
        //
        int googleApiAvailability = Utile.isGooglePlayServicesAvailable(mContext);
        // The numeric code is followed by its name in parentheses, as given by
        // Utile.getGoogleApiAvailability.
        String gaaInfo = "Google Play Services availability: " + googleApiAvailability + "(" + Utile.getGoogleApiAvailability(googleApiAvailability) + ")";
        sb.append("\n");
        sb.append(gaaInfo);
        //
        elapsedTime = System.currentTimeMillis() - currentTime;
        String basicInfoElapsedTime = "basic info elapsedTime: " + elapsedTime + " ms";
        sb.append("\n");
        sb.append(basicInfoElapsedTime);
        //
        try {
            ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            Utile.DumpDeviceMemoryInfo(activityManager, sb);
            Utile.DumpRuntimeMemoryInfo(activityManager, sb);
            Utile.DumpProcessMemoryInfo(mContext, activityManager, sb);
        } catch (final Throwable t) {}

        // 获取当前线程信息
        long startTime = System.currentTimeMillis();
        String currentThread = "";
        currentThread = "installed: " + mIsInstalled;
        sb.append("\n");
        sb.append(currentThread);
        currentThread = "caught by pid: " + mPid;
        sb.append("\n");
        sb.append(currentThread);
        if (mThread != null) {
            currentThread = ", thread: " + mThread.toString();
            sb.append(currentThread);
            currentThread = ", tid: " + mThread.getId();
            sb.append(currentThread);
        }
        if (mContext != null) {
            currentThread = ", context: " + mContext.toString();
            sb.append(currentThread);
        }
        // context and intent here are the ones the broadcast delivered; they are not the ones
        // stored at install.
        currentThread = "anr at context: " + context.toString();
        sb.append("\n");
        sb.append(currentThread);
        currentThread = ", intent: " + intent.toString();
        sb.append(currentThread);

        // The trace is fetched here, but it is appended only after the timing lines, so it is
        // always the last entry in the report.
        String anrTrace = Utile.getANRTrace();
        elapsedTime = System.currentTimeMillis() - startTime;
        currentThread = "anr trace info elapsedTime: " + elapsedTime + " ms";
        sb.append("\n");
        sb.append(currentThread);

        elapsedTime = System.currentTimeMillis() - currentTime;
        currentThread = "total elapsedTime: " + elapsedTime + " ms";
        sb.append("\n");
        sb.append(currentThread);
        //
        sb.append("\n");
        sb.append("anrTrace: " + anrTrace);

        String message = sb.toString();
        if (mDebug) {
            Log.e(TAG, "saveANR: \n" + message);
        }

        // 保存到缓存文件
        Utile.saveToCacheFile(mContext, message, "ML-ANR.temp");
    }

    // 卸载ANR捕获
    public void uninstall() {
        if (!mIsInstalled) {
            if (mDebug) {
                Log.w(TAG, "uninstall, pid: " + Process.myPid() +
                    ", thread: " + Thread.currentThread().toString() + ", tid: " + Thread.currentThread().getId() +
                    ", not installed");
            }
            return;
        }
        if (mMyANRReceiver != null) {
            mContext.unregisterReceiver(mMyANRReceiver);
            mMyANRReceiver = null;
        }
        mIsInstalled = false;
        if (mDebug) {
            Log.d(TAG, "uninstall, pid: " + mPid +
                ", thread: " + mThread.toString() + ", tid: " + mThread.getId() +
                ", context: " + mContext);
        }
    }

    // 用于在ANR发生时实际处理数据的回调类和接口
    private static class MyANRReceiver extends BroadcastReceiver {
        private static final String TAG = "MyANRReceiver";
        private ReceiveCallback mReceiveCallback = null;

        /**
         * 在接收到事件时处理事件的接口。
         */
        public interface ReceiveCallback {
            void onNotify(final Context context, final Intent intent);
        }

        public MyANRReceiver() {
            // Empty Constructor
        }
        
        // 接收到 ACTION_ANR 广播时回调

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action makes equals throw; the catch turns that, like any other failure in
            // the callback, into a warning log.
            try {
                String intentActon = intent.getAction();
                if (intentActon.equals(ACTION_ANR)) {
                    if (mReceiveCallback != null) {
                        mReceiveCallback.onNotify(context, intent);
                    }
                }
            } catch (final Throwable t) {
                Log.w(TAG, "onReceive, Throwable: " + t.toString());
            }
        }

        // 设置处理ANR抛出的回调
        public void setCallback(final ReceiveCallback callback) {
            mReceiveCallback = callback;
        }
    }

    /**
     * 在捕获ANR并保存信息后通知的回调接口。
     */
    public interface HandleCallback {
        void onNotify();
    }
}
