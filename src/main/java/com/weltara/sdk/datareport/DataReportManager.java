/*
 * Forwards custom events and SDK API-call events to a native library as a name plus a JSON string
 * built from a string map. One lazily created instance loads the library when it is constructed.
 * Both send paths reject an empty name, turn a null JSON result into an empty string, and swallow
 * native failures, logging them only in debug mode.
 */
package com.weltara.sdk.datareport;

import android.text.TextUtils;
import android.util.Log;

import com.weltara.sdk.tools.JsonUtil;

import java.util.HashMap;

public class DataReportManager {
    
    private static final String TAG = "DataReportManager";

    private static DataReportManager mInstance = null;

    private boolean mDebug = false;

    /**
     * A failed library load is only logged, so the instance still exists and later native calls
     * fail inside the catch blocks of send and sendSDK.
     */
    private DataReportManager() {
        try {
            System.loadLibrary("MufSDK");
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary, MufSDK, Throwable: " + e.toString());
        }
    }

    public static DataReportManager getInstance() {
        // The first call creates the instance and so triggers the library load.
        if (mInstance == null) {
            mInstance = new DataReportManager();
        }

        return mInstance;
    }

    private native static void nativeSend(String eventName, String eventData);
    private native static void nativeSendSDK(String eventName, String eventData);

    //向服务器发送自定义事件
    public void send(String eventName, HashMap<String, String> hashMap) {
        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "send, eventName is null or empty");
            return;
        }

        String eventData = JsonUtil.MapToJson(hashMap);
        if (eventData == null) {
            eventData = "";
        }

        try {
            nativeSend(eventName, eventData);

        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "send, Throwable: " + e.toString());
            }
        }
    }

    //向服务器发送SDK API调用事件
    public void sendSDK(String apiName, HashMap<String, String> hashMap) {
        if (TextUtils.isEmpty(apiName)) {
            Log.e(TAG, "sendSDK, eventName is null or empty");
            return;
        }

        String apiData = JsonUtil.MapToJson(hashMap);
        if (apiData == null) {
            apiData = "";
        }

        try {
            nativeSendSDK(apiName, apiData);

        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "sendSDK, Throwable: " + e.toString());
            }
        }
    }

    //设置调试模式
    public void setDebug(boolean debug) {
        mDebug = debug;
    }
}
