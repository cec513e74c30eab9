package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cocos2d-x plugin-x framework's PluginWrapper (the engine's Java side, not
 * served anywhere): keeps the Activity, creates plugins by class name as the engine does when a
 * script loads one, runs work on the main thread, answers permission calls through the Activity
 * and hands the Activity's events on to the loaded plugins that have those methods.
 */
public class PluginWrapper {
    private static final String TAG = "PluginWrapper";
    private static Activity sActivity;
    private static final List<Object> sPlugins = new ArrayList<Object>();

    public static void init(Activity activity) {
        sActivity = activity;
        sPlugins.clear();
    }

    public static Context getContext() {
        return sActivity;
    }

    public static Object initPlugin(String className) {
        try {
            // The name is looked up exactly as given; plugin-x's PluginWrapper first turns slashes
            // in the name into dots.
            Object plugin = Class.forName(className).getConstructor(Context.class).newInstance(sActivity);
            sPlugins.add(plugin);
            return plugin;
        } catch (Exception e) {
            Log.e(TAG, "initPlugin " + className + " failed", e);
            return null;
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        sActivity.runOnUiThread(runnable);
    }

    public static boolean checkPermission(String permission) {
        return sActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canRequestPermissions(String permission) {
        return !checkPermission(permission);
    }

    public static void requestUserPermissions(List<String> permissions, int requestCode) {
        sActivity.requestPermissions(permissions.toArray(new String[0]), requestCode);
    }

    public static void onPause() {
        handOn("onPause", new Class<?>[0]);
    }

    public static void onResume() {
        handOn("onResume", new Class<?>[0]);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        handOn("onActivityResult", new Class<?>[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        handOn("onRequestPermissionsResult", new Class<?>[]{int.class, String[].class, int[].class},
                requestCode, permissions, grantResults);
    }

    private static void handOn(String name, Class<?>[] types, Object... args) {
        for (Object plugin : new ArrayList<Object>(sPlugins)) {
            Method method;
            try {
                method = plugin.getClass().getMethod(name, types);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                method.invoke(plugin, args);
            } catch (Exception e) {
                Log.e(TAG, name + " failed in " + plugin.getClass().getName(), e);
            }
        }
    }
}
