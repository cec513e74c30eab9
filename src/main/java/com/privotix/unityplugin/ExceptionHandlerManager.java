/*
 * Static entry points, named in the C# style, that forward install, uninstall, debug toggling and
 * reading of the stored uncaught-exception text to ExceptionHandler.getInstance(). SetCallback
 * keeps a game object name and a method name in static fields and registers a HandleCallback that
 * reads them when notified. GetStackInfo and Raise work on their own and do not touch
 * ExceptionHandler.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.util.Log;

import com.lanrevo.sdk.crashlytics.ExceptionHandler;

public final class ExceptionHandlerManager {
    private static final String TAG = "ExceptionHandlerManager";
    private static boolean mDebug = false;
    // C#
    private static String mGameObjectName = "";
    private static String mGameObjectMethodName = "";

    /**
     * The frames are joined with no separator, and they include the getStackTrace call and this
     * method's own frame.
     */
    public static String GetStackInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            stringBuilder.append(stackTraceElement.toString());
        }
        return stringBuilder.toString();
    }

    // 发生未捕获的异常时获取信息
    public static String GetUncaughtException(boolean delete) {
        // The delete flag is passed through unchanged.
        return ExceptionHandler.getInstance().getUncaughtException(delete);
    }

    public static void Install(Context context) {
        ExceptionHandler.getInstance().install(context);
    }

    /**
     * Always throws a NullPointerException with the message "java-oops" on the caller's thread.
     */
    public static void Raise() {
        throw new NullPointerException("java-oops");
    }

    public static void SetCallback(String gameObjectName, String methodName) {
        if (gameObjectName != null) {
            mGameObjectName = gameObjectName;
        }
        if (methodName != null) {
            mGameObjectMethodName = methodName;
        }
        if (mDebug) {
            Log.d(TAG, "SetCallback, gameObjectName: " + mGameObjectName + ", methodName: " +
                mGameObjectMethodName);
        }
        // Each call registers a new callback. The callback reads the static names when it is
        // notified, so a later SetCallback changes what it sees.
        ExceptionHandler.getInstance().setCallback(new ExceptionHandler.HandleCallback() {
            @Override
            public void onNotify() {
                if (mDebug) {
                    Log.d(TAG, "onNotify, UnitySendMessage, gameObjectName: " + mGameObjectName +
                        ", methodName: " +mGameObjectMethodName);
                }
                try {
                    if (mGameObjectName == null || mGameObjectName.isEmpty()) {
                        // 游戏主类名为空，不需要回调消息
                    } else {
                        if (mGameObjectMethodName == null || mGameObjectMethodName.isEmpty()) {
                            // 游戏主类回调方法名为空，不需要回调消息
                        } else {
                            // 不发送回调消息
                        }
                    }
                } catch (final Throwable t) {
                    if (mDebug) {
                        Log.e(TAG, "onNotify, UnitySendMessage Throwable: " + t.toString());
                    }
                }
            }
        });
    }

    /**
     * Sets this class's flag and the ExceptionHandler's debug flag to the same value.
     */
    public static void SetDebug(boolean enable) {
        mDebug = enable;
        ExceptionHandler.getInstance().setDebug(enable);
    }

    public static void Uninstall() {
        ExceptionHandler.getInstance().uninstall();
    }
}
