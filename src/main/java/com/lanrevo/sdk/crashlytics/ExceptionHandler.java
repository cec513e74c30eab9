/*
 * Captures uncaught exceptions in the app process, writes a device and crash report to a cache
 * file, and later returns that report as a string. The singleton's constructor replaces the
 * thread-default handler and keeps the previous one for chaining. Install also starts a nested
 * Looper.loop on the main thread, so exceptions thrown from main-thread messages are caught
 * without ending that thread. Both paths lead to handleUncaughtException, which saves the report
 * on a background thread and then either notifies the callback or forwards the exception to the
 * previous handler. The flags mIsInstalled and mIsReportEnabled decide which of these happens.
 */
package com.lanrevo.sdk.crashlytics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privotix.unityplugin.Utile;

import java.text.SimpleDateFormat;
import java.util.Date;

final public class ExceptionHandler {

    private static final String TAG = "ExceptionHandler";
    private static ExceptionHandler mInstance;

    /**
     * Gates the verbose logging and the toast shown in handleUncaughtException.
     */
    private boolean mDebug = false;

    public interface HandleCallback {
        void onNotify();
    }

    /**
     * The handler that was the default before the constructor replaced it;
     * defaultHandleUncaughtException forwards to it, and it is null if none was set.
     */
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler = null;

    private HandleCallback mHandleCallback = null;
    /**
     * Set to true by getUncaughtException and never reset in this class; while it is true,
     * exceptions are still saved after uninstall.
     */
    private boolean mIsReportEnabled = false;
    /**
     * True between install and uninstall; the save thread reads it again at the end to choose
     * between notifying the callback and forwarding the exception.
     */
    private boolean mIsInstalled = false;

    /**
     * Pid, calling thread and context are recorded by install and stay zero or null until then;
     * the report and the cache-file helpers use mContext.
     */
    private int mPid = 0;
    private Thread mThread = null;
    private Context mContext = null;

    /**
     * Creates the single instance lazily, checking again inside the class lock so that two racing
     * first calls don't both construct it.
     */
    public static ExceptionHandler getInstance() {
        if (mInstance == null) { // Single Checked
            synchronized (ExceptionHandler.class) {
                if (mInstance == null) { // Double Checked
                    mInstance = new ExceptionHandler();
                }
            }
        }
        return mInstance;
    }

    private ExceptionHandler() {
        if (mInstance == null) {
            // Read before the replacement below so the earlier handler can still be chained;
            // reading it afterwards would return this class's own handler.
            mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

            // Setup the first uncaught exception handler
            Thread.UncaughtExceptionHandler firstUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

                public void uncaughtException(Thread thread, Throwable ex) {
                    try {
                        // Before install, mThread is null, so building this message throws; the
                        // surrounding try keeps that from stopping the handling below.
                        Log.e(TAG, "Error, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext
                                + ", catch thread: " + thread.toString());
                    } catch (Throwable e) {
                        // do nothing
                    }

                    handleUncaughtException(thread, ex);
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(firstUncaughtExceptionHandler);
        }
    }

    public void install(Context context) {
        // Repeated calls return here without posting another loop.
        if (mIsInstalled) {
            if(mDebug) {
                Log.w(TAG, "install, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext + ", is installed");
            }
            return;
        }

        mPid = android.os.Process.myPid();
        mThread = Thread.currentThread();
        mContext = context;

        // Keep the main looper running inside our own loop so that any throwable escaping
        // a message is caught here; an UninstallException ends the loop.
        Handler handler = new Handler(Looper.getMainLooper());
        // The Runnable runs on the main thread, so the Looper.loop() inside it nests a second
        // dispatch loop on the main looper; an exception escaping any message unwinds only to the
        // catch below instead of ending the thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The loop is restarted after each handled exception so that later messages keep
                // being dispatched.
                while (true) {
                    try {
                        Looper.loop();
                    } catch (Throwable e) {
                        try {
                            // Thrown by the Runnable that uninstall posts; returning lets run
                            // finish, so control goes back to the outer dispatch that called it.
                            if (e instanceof UninstallException) {
                                if(mDebug) {
                                    Log.w(TAG, "Warning, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext + ", get UninstallException");
                                }

                                return;
                            }
                        } catch (Throwable throwable) {
                            try {
                                Log.e(TAG, "Error, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext + ", throwable instanceof UninstallException Throwable: " + throwable.toString());
                            } catch (Throwable e2) {
                                // do nothing
                            }
                        }

                        try {
                            Log.e(TAG, "Error, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext + ", catch main looper thread: " +
                                    Looper.getMainLooper().getThread().toString() + ", tid: " + Looper.getMainLooper().getThread().getId());
                        } catch (Throwable e2) {
                            // do nothing
                        }
                        // The main looper's thread is reported as the failing thread because the
                        // exception came out of a main-thread message.
                        handleUncaughtException(Looper.getMainLooper().getThread(), e);
                    }
                }
            }
        });

        // Both this Runnable and the one uninstall posts go to the main-thread queue, so a later
        // uninstall's Runnable is dispatched inside this nested loop.
        mIsInstalled = true;
		
        if(mDebug) {
            Log.d(TAG, "install, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext + ", default uncaught exception handler: " +
                    mDefaultUncaughtExceptionHandler);
        }
    }

    public void uninstall() {
        if (!mIsInstalled) {
            if(mDebug) {
                Log.w(TAG, "uninstall, pid: " + android.os.Process.myPid() + ", thread: " + Thread.currentThread().toString() + ", tid: " +
                        Thread.currentThread().getId() + ", not installed");
            }
            return;
        }

        // Cleared before the throw is posted, so any exception handled in between already takes
        // the not-installed path.
        mIsInstalled = false;

        if(mDebug) {
            Log.d(TAG, "uninstall, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext);
        }

        // The exception escapes the nested Looper.loop() and is caught in install's Runnable,
        // which ends that loop.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                throw new UninstallException("UninstallException");
            }
        });
    }

    public void setDebug(boolean debug) {
        if (debug) {
            Log.d(TAG, "setDebug: " + debug + ", pid: " + android.os.Process.myPid() + ", thread: " + Thread.currentThread().toString() + ", tid: " +
                    Thread.currentThread().getId());
        }

        mDebug = debug;
    }

    /**
     * Enables reporting, so later exceptions are saved even after uninstall, and then reads the
     * report written by saveException, optionally deleting the cache file. It returns an empty
     * string instead of null. mContext is set only by install.
     */
    public String getUncaughtException(boolean deleteFileAfterRead) {
        String uncaughtException = "";
        mIsReportEnabled = true;
        uncaughtException = Utile.readFromCacheFile(mContext, "ML-UncaughtException.temp", deleteFileAfterRead);
        if(uncaughtException == null) {
            uncaughtException = "";
        }

        if(Utile.isDebug()) {
            Utile.LogDebug(TAG, "getUncaughtException, is report enabled: " + mIsReportEnabled + ", is installed: " + mIsInstalled+ "\n" + uncaughtException);
        }

        return uncaughtException;
    }

    public void setCallback(HandleCallback callback) {
        mHandleCallback = callback;
    }

    private void handleUncaughtException(final Thread thread, final Throwable throwable) {
        // With neither flag set, the exception skips saving and goes straight to the previous
        // handler.
        if(!mIsInstalled && !mIsReportEnabled) {
            defaultHandleUncaughtException(thread, throwable);
            return;
        }

        if(mDebug) {
            try {
                String threadInfo = "Catch Exception, thread: " + thread.toString() + ", stackTrace: " + Utile.getStackTrace(throwable);
                Utile.toastMakeText(mContext, threadInfo);
            } catch (Throwable e) {
                // do nothing
            }
        }

        // If the thread cannot be created, nothing is saved and the exception goes to the previous
        // handler.
        try {
            // Saving runs on its own thread, so this method returns as soon as that thread has
            // started.
            Thread saveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failure to lower the priority is only logged, so saving still goes
                        // ahead.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable e) {
                        if(mDebug) {
                            Log.w(TAG, "handleUncaughtException, setThreadPriority Throwable: " + e.toString());
                        }
                        // do nothing
                    }

                    try {
                        ExceptionHandler.this.saveException(thread, throwable);
                        try {
                            // Waits 10 000 ms after saving; if the process is still alive by then,
                            // the saved report is rewritten with a note in front saying so.
                            long sleepMs = 10 * 1000;
                            Thread.sleep(sleepMs);
                            if (mDebug) {
                                Log.d(TAG, "handleUncaughtException, Thread is still running after Thread.sleep: " + ((double) sleepMs / 1000) + " seconds");
                            }
                            String exception = Utile.readFromCacheFile(mContext, "ML-UncaughtException.temp", false);
                            if(exception != null && !exception.isEmpty()) {
                                exception = "handleUncaughtException, Thread is still running after Thread.sleep: " + ((double) sleepMs / 1000) + " seconds\n" + exception;
                                Utile.saveToCacheFile(mContext, exception, "ML-UncaughtException.temp");
                            }
                        } catch (Throwable throwable) {
                            if (mDebug) {
                                Log.e(TAG, "handleUncaughtException, Thread.sleep Throwable: " + throwable.toString());
                            }
                        }
                    } catch (Throwable throwable) {
                        if(mDebug) {
                            Log.e(TAG, "handleUncaughtException, saveException Throwable: " + throwable.toString());
                        }
                    } finally {
                        // Runs whether saving succeeded or failed: while installed, only the
                        // callback is told and the exception isn't forwarded; once uninstalled,
                        // the exception goes to the previous handler.
                        if(mIsInstalled) {
                            if(mHandleCallback != null) {
                                mHandleCallback.onNotify();
                            }
                        } else {
                            defaultHandleUncaughtException(thread, throwable);
                        }
                    }
                }
            }, TAG + "-saveException");
            saveThread.start();
        } catch (Throwable e) {
            if(mDebug) {
                Log.e(TAG, "handleUncaughtException, saveThread Throwable: " + e.toString());
            }
            defaultHandleUncaughtException(thread, throwable);
        }
    }

    /**
     * Builds a plain-text report with one labelled line per item and writes it to the same cache
     * file that getUncaughtException reads. Most sections sit in their own try, so one failing
     * lookup drops only that line.
     */
    private void saveException(Thread thread, Throwable ex) {
        // Both values start as timestamps and are turned into durations by subtraction further
        // down.
        long total_elapsedTime = System.currentTimeMillis();
        long elapsedTime = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();

        try {
            sb.append("Device model: ");
            sb.append(android.os.Build.BRAND);
            sb.append(", ");
            sb.append(android.os.Build.MANUFACTURER);
            sb.append(", ");
            sb.append(android.os.Build.MODEL);
            sb.append(", ");
            sb.append(android.os.Build.ID);
        } catch (Throwable throwable) {
            // do nothing
        }

        try {
            sb.append("\n");
            sb.append("Device fingerprint: ");
            sb.append(android.os.Build.FINGERPRINT);
        } catch (Throwable throwable) {
            // do nothing
        }

        try {
            sb.append("\n");
            sb.append("ABI: ");
            sb.append(Utile.getABI());
        } catch (Throwable throwable) {
            // do nothing
        }

        sb.append("\n");
        sb.append("Android OS: ");
        sb.append(android.os.Build.VERSION.RELEASE);
        sb.append(", API: ");
        sb.append(android.os.Build.VERSION.SDK_INT);

        // Unlike the guarded sections, this step, the signature step and the availability step
        // catch nothing, so a throwable from any of them ends saveException before the file is
        // written.
        String value = Utile.getApplicationName(mContext);
        if(value != null && !value.isEmpty()) {
            sb.append("\n");
            sb.append("Application: ");
            sb.append(value);
        }

        try {
            value = mContext.getPackageName();
            sb.append("\n");
            sb.append("Package name: ");
            sb.append(value);

            PackageInfo pi = mContext.getPackageManager().getPackageInfo(value, 0);
            // Formatted as name(code), for example 1.2(12).
            value = pi.versionName + "(" + pi.versionCode + ")";
            sb.append("\n");
            sb.append("Apk version: ");
            sb.append(value);
        } catch (Throwable throwable) {
            // do nothing
        }

        value = Utile.getSignature(mContext, "SHA-1");
        if(value != null && !value.isEmpty()) {
            sb.append("\n");
            sb.append("Signature: ");
            sb.append(value);
        }

        try {
            // In this pattern, S is the milliseconds and z the time-zone name.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S z");
            Date now = new Date();
            sb.append("\n");
            sb.append("Date: ");
            sb.append(dateFormat.format(now));
        } catch (Throwable throwable) {
            // do nothing
        }

        try {
            sb.append("\n");
            sb.append("App in foreground: ");
            // Written as 1 when in the foreground, otherwise 0.
            sb.append(Utile.isAppInForeground(mContext, mContext.getPackageName()) ? "1" : "0");
        } catch (Throwable throwable) {
            // do nothing
        }

        int succeed = Utile.isGooglePlayServicesAvailable(mContext);
        sb.append("\n");
        sb.append("Google Play Services availability: ");
        sb.append(succeed);
        sb.append("(");
        sb.append(Utile.getGoogleApiAvailability(succeed));
        sb.append(")");

        // For example, if the start was 1 000 and this line runs at 1 030, the basic info took 30
        // ms.
        elapsedTime = System.currentTimeMillis() - elapsedTime;
        sb.append("\n");
        sb.append("basic info elapsedTime: ");
        sb.append(elapsedTime);
        sb.append(" ms");

        try {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            Utile.DumpDeviceMemoryInfo(activityManager, sb);
            Utile.DumpRuntimeMemoryInfo(activityManager, sb);
            Utile.DumpProcessMemoryInfo(mContext, activityManager, sb);
        } catch (Throwable throwable) {
            // do nothing
        }

        // The timer restarts here, so the memory dumps above count only toward the total and not
        // toward either section's time.
        elapsedTime = System.currentTimeMillis();
        sb.append("\n");
        sb.append("installed: ");
        sb.append(mIsInstalled);
        sb.append(", report enabled: ");
        sb.append(mIsReportEnabled);
        sb.append("\n");
        sb.append("caught by pid: ");
        sb.append(mPid);
        if(mThread != null) {
            sb.append(", thread: ");
            sb.append(mThread.toString());
            sb.append(", tid: ");
            sb.append(mThread.getId());
        }
        if(mContext != null) {
            sb.append(", context: ");
            sb.append(mContext.toString());
        }
        if(mDefaultUncaughtExceptionHandler != null) {
            sb.append(", thread default uncaught exception handler: ");
            sb.append(mDefaultUncaughtExceptionHandler.toString());
        }

        sb.append("\n");
        sb.append("exception at thread: ");
        sb.append(thread.toString());
        sb.append(", tid: ");
        sb.append(thread.getId());
        // Computed inside the timed section but appended last, so the long trace ends the report.
        String stackTrace = Utile.getStackTrace(ex);

        elapsedTime = System.currentTimeMillis() - elapsedTime;
        sb.append("\n");
        sb.append("stack trace info elapsedTime: ");
        sb.append(elapsedTime);
        sb.append(" ms");

        total_elapsedTime = System.currentTimeMillis() - total_elapsedTime;
        sb.append("\n");
        sb.append("total elapsedTime: ");
        sb.append(total_elapsedTime);
        sb.append(" ms");
        sb.append("\n");
        sb.append("stackTrace: ");
        sb.append(stackTrace);

        String msg = sb.toString();
        if(mDebug) {
            Log.e(TAG, "saveException: " + "\n" + msg);
        }

        Utile.saveToCacheFile(mContext, msg, "ML-UncaughtException.temp");
    }

    /**
     * Forwards to the handler saved by the constructor; if there is none, nothing further happens
     * to the exception.
     */
    private void defaultHandleUncaughtException(Thread thread, Throwable throwable) {
        if(mDebug) {
            Log.d(TAG, "defaultHandleUncaughtException, is report enabled: " + mIsReportEnabled + ", is installed: " + mIsInstalled + ", pid: " + android.os.Process.myPid() + ", thread: " +
                    thread.toString() + ", tid: " + thread.getId() + ", stackTrace: " + Utile.getStackTrace(throwable));
        }

        try {
            if (mDefaultUncaughtExceptionHandler != null) {
                try {
                    // The match ignores case on the simple class name, so a class named
                    // KillAppHandler becomes killapphandler and is skipped. An anonymous class has
                    // an empty simple name and is forwarded.
                    String simpleName = mDefaultUncaughtExceptionHandler.getClass().getSimpleName();

                    // Don't pass the exception on to a handler that would kill the application
                    if (simpleName != null && simpleName.toLowerCase().contains("killapp")) {
                        Log.w(TAG, "handleUncaughtException, the default uncaught exception handler is trying to kill the application, now stop it");
                        return;
                    }
                } catch (Throwable throwable1) {
                    if(mDebug) {
                        Log.e(TAG, "handleUncaughtException, getSimpleName, Throwable: " + throwable1.toString());
                    }
                }

                // Any throwable from the previous handler itself is caught below and logged only
                // in debug mode.
                mDefaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
            }
        } catch (Throwable throwable2) {
            if(mDebug) {
                Log.e(TAG, "handleUncaughtException, Throwable: " + throwable2.toString());
            }
        }
    }

}
