/*
 * Resolves a writable directory for persistent data, shows simple alert dialogs on the UI thread,
 * and gets the Application through reflection. GetPersistentDataPath first tries a path remembered
 * in SharedPreferences. It then tries the Activity's external and internal files directories, then
 * the same two from the Application context. It stops at the first usable one and caches it both
 * in a static field and in preferences. GetPersistentAssetsDataPath builds its MufSDK/assets
 * subdirectory on top of that result.
 */
package com.weltara.sdk.deviceutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;

import java.io.File;

public class DeviceEnvironment {

    private static final String TAG = "DeviceEnvironment";

    /**
     * Process-wide cache of the resolved path; empty means not yet resolved, so a failed
     * resolution is retried on the next call.
     */
    private static String mPersistentDataPath = "";


    //依次尝试多个存储路径，确定可用的 PersistentDataPath，并缓存到 SharedPreferences
    public static String GetPersistentDataPath(Activity activity) {
        if (mPersistentDataPath != null && !mPersistentDataPath.isEmpty()) {
            return mPersistentDataPath;
        }

        // Preference key under which a resolved path is remembered across launches in the
        // DeviceSettings file.
        final String SAVE_PERSISTPATH_KEY = "__x__PersistPath_x__KEY__";
        SharedPreferences sharedPreferences = null;

        try {
            sharedPreferences = activity.getSharedPreferences("DeviceSettings", Context.MODE_PRIVATE);
            String persistentFilePath = sharedPreferences.getString(SAVE_PERSISTPATH_KEY, "");
            // A stored path is reused only if a probe file can still be created there; otherwise
            // the search falls through to the directory candidates.
            if (!persistentFilePath.isEmpty()) {
                if (IsPathWriteable(persistentFilePath)) {
                    mPersistentDataPath = persistentFilePath;
                    Log.d(TAG, "GetPersistentDataPath 1: " + mPersistentDataPath);
                    return mPersistentDataPath;
                }
            }
        } catch (Throwable th) {
            Log.e(TAG, "GetPersistentDataPath, Throwable 1: " + th.toString());
        }


        try {
            // getExternalFilesDir can return null when external storage is unavailable; the
            // resulting exception is caught and the next candidate is tried.
            String filePath = activity.getExternalFilesDir("").getAbsolutePath();
            if (!filePath.isEmpty()) {
                if (IsPathWriteable(filePath)) {
                    mPersistentDataPath = filePath;
                    // sharedPreferences is still null if the first step threw before obtaining it,
                    // and the save helper then does nothing.
                    SavePersistentDataPathToSharedPreferences(sharedPreferences, SAVE_PERSISTPATH_KEY, mPersistentDataPath);
                    Log.d(TAG, "GetPersistentDataPath 2: " + mPersistentDataPath);
                    return mPersistentDataPath;
                }
            }
        } catch (Throwable th) {
            Log.e(TAG, "GetPersistentDataPath, Throwable 2: " + th.toString());
        }

        try {
            // Unlike the external directory, internal storage is accepted without a writability
            // probe.
            String filePath = activity.getFilesDir().getAbsolutePath();
            if (filePath != null && !filePath.isEmpty()) {
                mPersistentDataPath = filePath;
                SavePersistentDataPathToSharedPreferences(sharedPreferences, SAVE_PERSISTPATH_KEY, mPersistentDataPath);
                Log.d(TAG, "GetPersistentDataPath 3: " + mPersistentDataPath);
                return mPersistentDataPath;
            }
        } catch (Throwable th) {
            Log.e(TAG, "GetPersistentDataPath, Throwable 3: " + th.toString());
        }

        try {
            // The last two candidates go through the reflected Application, which is null if
            // reflection failed, so the call throws and is logged.
            String filePath = getApplication().getApplicationContext().getExternalFilesDir("").getAbsolutePath();
            if (filePath != null && !filePath.isEmpty()) {
                mPersistentDataPath = filePath;
                SavePersistentDataPathToSharedPreferences(sharedPreferences, SAVE_PERSISTPATH_KEY, mPersistentDataPath);
                Log.d(TAG, "GetPersistentDataPath 4: " + mPersistentDataPath);
                return mPersistentDataPath;
            }
        } catch (Throwable th) {
            Log.e(TAG, "GetPersistentDataPath, Throwable 4: " + th.toString());
        }

        try {
            String filePath = getApplication().getApplicationContext().getFilesDir().getAbsolutePath();
            if (filePath != null && !filePath.isEmpty()) {
                mPersistentDataPath = filePath;
                SavePersistentDataPathToSharedPreferences(sharedPreferences, SAVE_PERSISTPATH_KEY, mPersistentDataPath);
                Log.d(TAG, "GetPersistentDataPath 5: " + mPersistentDataPath);
                return mPersistentDataPath;
            }
        } catch (Throwable th) {
            Log.e(TAG, "GetPersistentDataPath, Throwable 5: " + th.toString());
        }

        // Reached only when every candidate failed; the empty result leaves the cache unset.
        if (mPersistentDataPath == null || mPersistentDataPath.isEmpty()) {
            mPersistentDataPath = "";
            Log.e(TAG, "GetPersistentDataPath is null or empty");
        }

        return mPersistentDataPath;
    }


    //尝试在指定路径上创建一个文件，看是否可写
    private static boolean IsPathWriteable(String persistentFilePath) {
        // Probes writability by creating and then deleting a fixed-name file in the directory. An
        // existing file of that name is deleted first. The result is true unless a step throws,
        // for example when createNewFile hits a directory that does not exist.
        if (persistentFilePath == null || persistentFilePath.isEmpty()) {
            return false;
        }

        boolean bResult = false;

        try {
            File file = new File(persistentFilePath, "____x_y_z____");

            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();
            file.delete();

            bResult = true;
        } catch (Throwable th) {
            Log.e(TAG, "IsPathWriteable, Throwable: " + th.toString());
        }

        return bResult;
    }


    /**
     * Persists the path with a synchronous commit; null or empty preferences, key or value are
     * skipped without any log.
     */
    private static void SavePersistentDataPathToSharedPreferences(SharedPreferences sharedPreferences, String KEY, String value) {
        if (sharedPreferences == null || KEY == null || value == null || KEY.isEmpty() || value.isEmpty()) {
            return;
        }

        try {
            sharedPreferences.edit().putString(KEY, value).commit();

        } catch (Throwable th) {
            Log.e(TAG, "SavePersistentDataPathToSharedPreferences, Throwable: " + th.toString());
        }
    }


    //显示 AlertDialog 弹框
    public static void ShowAlertDialog(final String sTitle, final String sContent) {

        // Posts dialog creation to the UI thread and attaches the dialog to the activity
        // ActivityUtil reports as current. Failures on either thread are only logged. The Confirm
        // button has no action beyond the dialog closing on click.
        try {
            ActivityUtil.runTaskOnUIThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Activity context = ActivityUtil.getInstance().getCurrentActivity();

                        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(sTitle).setMessage(sContent).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    } catch (Throwable th) {
                        Log.e(TAG, "ShowAlertDialog, Throwable 1: " + th.toString());
                    }
                }
            });

        } catch (Throwable th) {
            Log.e(TAG, "ShowAlertDialog, Throwable: " + th.toString());
        }
    }


    private static boolean checkSDCardStatus()
    {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED;
    }


    //获取持久化数据目录下的 MufSDK/assets 路径，不存在则创建
    public static String GetPersistentAssetsDataPath(Activity activity) {
        // Calls GetPersistentDataPath first, so it can trigger the full search; for a resolved
        // path /p the result is /p/MufSDK/assets.
        String path = GetPersistentDataPath(activity);
        String dir = "MufSDK";
        String assetsSegment = "assets";

        String filePath = path + "/" + dir + "/" + assetsSegment;

        try {
            File file = new File(filePath);

            // Missing directories are created, but the path is returned even if mkdirs fails or
            // throws.
            if (!file.exists()) {
                file.mkdirs();
            }

        } catch (Throwable th) {
            Log.e(TAG, "GetPersistentAssetsDataPath, Throwable: " + th.toString());
        }

        return filePath;
    }


    //获取Application
    public static Application getApplication() {
        // Reads the current Application from android.app.ActivityThread via reflection, needing no
        // Context; any failure is logged and null is returned.
        Application application = null;

        try {
            final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            final Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            application = (Application) activityThreadClass.getMethod("getApplication").invoke(activityThread);

        } catch (Throwable e) {
            Log.e(TAG, "getApplication, Throwable: " + e.toString());
        }

        return application;
    }
}
