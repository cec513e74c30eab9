/*
 * Sends crash and ANR reports to a reporting service that is found at run time by reflection, so
 * the class still loads when that service is absent. init stores the context and uploads any crash
 * or ANR report left in a cache file by an earlier run. Unless the "Enabled" parameter is "0",
 * init then installs the exception and ANR handlers. Their callbacks upload the same cache files
 * again later. Uploads run on a short-lived background thread that reads the file and then hands
 * the send back to the Activity's UI thread.
 */
package com.weltara.sdk.crashlytics.muf;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.lanrevo.sdk.crashlytics.ANRHandler;
import com.lanrevo.sdk.crashlytics.ExceptionHandler;
import com.weltara.sdk.crashlytics.base.CrashlyticsBase;
import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;
import com.weltara.sdk.tools.JsonUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

public class ShareCrashlyticsMuf extends CrashlyticsBase {

    final private String TAG = "ShareCrashlyticsMuf";

    /**
     * Lazily created single instance; getInstance is the only way to obtain one because the
     * constructor is private.
     */
    static private ShareCrashlyticsMuf mInstance = null;

    private ShareCrashlyticsMuf() {
    }

    /**
     * Forwards one event to DataReportManager.send(String, HashMap) through reflection. If the
     * class, its instance or the send method cannot be obtained, the event is dropped without
     * retry. Only the lookup failure is logged, and only in debug mode.
     */
    private void MUFSend(String event, HashMap<String, String> eventDesc) {

        // A null or empty event name sends nothing and performs no reflection.
        if (null != event && !event.isEmpty()) {

            if (isDebug())
            {
                try{Log.d(TAG, "MUFSend, eventName: " + event + ", eventDesc: " + JsonUtil.MapToJson(eventDesc));}catch (Throwable ignored){}
            }

            Class clazz;
            Object obj = null;
            try {

                clazz = Class.forName("com.weltara.sdk.datareport.DataReportManager");
                Method methodGetInstance = clazz.getDeclaredMethod("getInstance");
                // getInstance is invoked as a static method, so the clazz argument passed as
                // receiver is ignored.
                if (methodGetInstance != null) {
                    obj = methodGetInstance.invoke(clazz);
                }
                // If getInstance returns null, a fresh instance is created through the no-argument
                // constructor instead.
                if (obj == null) {
                    obj = clazz.newInstance();
                }

            } catch (Throwable e){
                if (isDebug())
                {
                    Log.e(TAG, "MUFSend, Throwable" + e.toString());
                }
                return;
            }

            // Any failure from the send call itself, including an exception thrown inside send, is
            // swallowed without logging.
            try {
                Method send = clazz.getDeclaredMethod("send", String.class, HashMap.class);
                if (send != null) {
                    send.invoke(obj, event, eventDesc);
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, so later calls
     * return without synchronizing.
     */
    static public ShareCrashlyticsMuf getInstance() {

        if (mInstance == null) {
            synchronized (ShareCrashlyticsMuf.class) {
                if (mInstance == null) {
                    mInstance = new ShareCrashlyticsMuf();
                }
            }
        }
        return mInstance;
    }

    @Override
    public String getSDKVersion() {

        return "";
    }

    /**
     * Uploads the ANR report cached in "ML-ANR.temp", tagged with where the upload was triggered
     * ("init" or "onNotify"). The work runs on a new background thread so the file read stays off
     * the caller's thread.
     */
    private void sendLocalSavedANRs(final String sourceType) {
        try {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable setThreadPriority_e) {
                        if (isDebug()) {
                            Log.w(TAG, "sendLocalSavedANRs, setThreadPriority Throwable: " + setThreadPriority_e.toString());
                        }
                    }
                    try {
                        // Waits half a second before reading; an interrupted or failed sleep only
                        // logs and the upload continues.
                        Thread.sleep(500);
                    }catch (Throwable Sleep_e){
                        if (isDebug()) {
                            Log.w(TAG, "sendLocalSavedANRs, sleep Throwable: " + Sleep_e.toString());
                        }
                    }

                    try {
                        String infoStr = MufCrashlyticsUtil.readFromCacheFile(getContext(), "ML-ANR.temp", true);

                        // No cached file content means there is nothing to report, so the thread
                        // ends without sending.
                        if (null == infoStr || infoStr.isEmpty()){
                            return;
                        }

                        if (isDebug()) {
                            Log.d(TAG, "sendLocalSavedANRs, sourceType: " + sourceType);
                        }

                        final HashMap<String, String> eventDescMap = new HashMap<String, String>();
                        eventDescMap.put("sourceType", sourceType);
                        eventDescMap.put("fileInfo", infoStr);
                        // "rank" lists the other keys in order, here sourceType first and then
                        // fileInfo.
                        eventDescMap.put("rank", "sourceType,fileInfo");

                        // getContext() must be an Activity; otherwise the cast throws and the
                        // upload is only logged in debug mode.
                        Activity activity = (Activity)getContext();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // MUFSend runs on the UI thread, so the reflective send call never
                                // happens on this background thread.
                                MUFSend("ANRInfo", eventDescMap);
                            }
                        });

                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.e(TAG, "sendLocalSavedANRs, run Throwable" + e.toString());
                        }
                    }

                }
            });

            t.start();
        } catch ( Throwable Thread_e) {
            if (isDebug()) {
                Log.e(TAG, "sendLocalSavedANRs, Throwable" + Thread_e.toString());
            }
        }
    }

    /**
     * Same flow as sendLocalSavedANRs, but it reads "ML-UncaughtException.temp" and sends the
     * "CrashInfo" event.
     */
    private void sendLocalSavedExceptions(final String sourceType) {
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable setThreadPriority_e) {
                        if (isDebug()) {
                            Log.w(TAG, "sendLocalSavedExceptions, setThreadPriority Throwable: " + setThreadPriority_e.toString());
                        }
                    }
                    try {
                        Thread.sleep(500);
                    }catch (Throwable Sleep_e){
                        if (isDebug()) {
                            Log.w(TAG, "sendLocalSavedExceptions, sleep Throwable: " + Sleep_e.toString());
                        }
                    }
                    try {
                        String infoStr = MufCrashlyticsUtil.readFromCacheFile(getContext(), "ML-UncaughtException.temp", true);
                        if (null == infoStr || infoStr.isEmpty()){
                            return;
                        }

                        if (isDebug()) {
                            Log.d(TAG, "sendLocalSavedExceptions, sourceType: " + sourceType);
                        }

                        final HashMap<String, String> eventDescMap = new HashMap<String, String>();
                        eventDescMap.put("sourceType", sourceType);
                        eventDescMap.put("fileInfo", infoStr);
                        eventDescMap.put("rank", "sourceType,fileInfo");

                        Activity activity = (Activity)getContext();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MUFSend("CrashInfo", eventDescMap);
                            }
                        });
                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.e(TAG, "sendLocalSavedExceptions, run Throwable" + e.toString());
                        }
                    }
                }
            });

            t.start();
        } catch ( Throwable Thread_e) {
            if (isDebug()) {
                Log.e(TAG, "sendLocalSavedExceptions, Throwable" + Thread_e.toString());
            }
        }
    }

    /**
     * Unlike the cached-file uploads, this builds the report from the live thread and throwable
     * and sends it immediately on the calling thread.
     */
    @Override
    public void SendUncaughtException(Thread t, Throwable e){
        if (isDebug()) {
            Log.w(TAG, "SendUncaughtException, Throwable: " + e.toString());
        }
        try {
            final HashMap<String,String> eventDescMap = new HashMap<String,String>();
            // A null thread still produces a report, with empty "thread" and "tid" values.
            eventDescMap.put("thread", t == null ? "" : t.toString());
            eventDescMap.put("tid", t == null ? "" : String.valueOf(t.getId()));
            eventDescMap.put("stackTrace", MufCrashlyticsUtil.getStackTrace(e));
            eventDescMap.put("rank", "thread,tid,stackTrace");
            MUFSend("CrashInfo", eventDescMap);

        }catch (Throwable ee) {
            if (isDebug()) {
                Log.e(TAG, "SendUncaughtException, Throwable" + ee.toString());
            }
        }
    }

    @Override
    public void init(Context context, HashMap<String, Object> parameters) {

        // With null parameters nothing happens at all: the context is not stored and no cached
        // reports are sent.
        if (parameters == null){
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null");
            }
            return;
        }

        setContext(context);

        // Cached reports are uploaded before the Enabled check, so they go out even when the
        // handlers are switched off.
        sendLocalSavedExceptions("init");
        sendLocalSavedANRs("init");

        try {

            if (parameters.containsKey("Enabled")){
                // Only the exact string "0" disables the handlers; a missing key or any other
                // value installs them.
                if (parameters.get("Enabled").toString().equals("0")){
                    return;
                }
            }

            // The debug flag is copied into each handler before installing, so later setDebug
            // calls do not reach them.
            ExceptionHandler.getInstance().setDebug(isDebug());
            ExceptionHandler.getInstance().setCallback(new ExceptionHandler.HandleCallback() {
                @Override
                public void onNotify() {
                    //send the file info
                    if ( isDebug() ) {
                        Log.w(TAG, "init, ExceptionHandler, onNotify, try to upload...");
                    }

                    // The handler's notification triggers another upload of the cached exception
                    // file.
                    sendLocalSavedExceptions("onNotify");
                }
            });
            ExceptionHandler.getInstance().install(context);

            ANRHandler.getInstance().setDebug(isDebug());
            ANRHandler.getInstance().setCallback(new ANRHandler.HandleCallback() {
                @Override
                public void onNotify() {
                    //send the file info
                    if ( isDebug() ) {
                        Log.w(TAG, "init, ANRHandler, onNotify, try to upload...");
                    }

                    // Likewise, an ANR notification re-reads and uploads the cached ANR file.
                    sendLocalSavedANRs("onNotify");
                }
            });
            ANRHandler.getInstance().install(context);

        }
        catch ( Throwable e)
        {
            if (isDebug()) {
                Log.e(TAG, "init, Throwable" + e.toString());
            }
        }
    }

    @Override
    public void setDebug(boolean debug) {
        // Delegates unchanged to CrashlyticsBase; isDebug() in this class reads the value stored
        // there.
        super.setDebug(debug);
    }

}
