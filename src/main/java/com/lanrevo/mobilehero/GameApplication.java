/*
 * Application subclass that installs MultiDex when its base context is attached and stores itself
 * in a static field during onCreate, which other code reads through getInstance.
 */
package com.lanrevo.mobilehero;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public class GameApplication extends MultiDexApplication
{
    /**
     * Null until onCreate runs, so callers of getInstance must handle null.
     */
    private static GameApplication sInstance;

    public static GameApplication getInstance()
    {
        return sInstance;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        try
        {
            // A failure is only logged and startup continues.
            MultiDex.install(this);
        }
        catch (Exception e)
        {
            Log.e("gsdk_init", "multidex fail, try BoostMultiDex instead");
        }
    }


    @Override
    @SuppressLint("NewApi")
    public void onCreate()
    {
        super.onCreate();
        sInstance = this;

    }

    @Override
    public Context getApplicationContext()
    {
        // Returns the application object itself rather than a separate context.
        return this;
    }

    public static boolean isInit = false;
}
