/*
 * Brings up the application and its launcher Activity once under Robolectric, with Android log
 * output sent to standard out, and logs which application and Activity are running.
 */
package com.lanrevo.mobilehero;

import android.app.Activity;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start under Robolectric (README: mvn -q test -Dtest=Start): brings up the
 * application and the launcher Activity from the manifest and prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Set before the launch so the app's own log calls made during startup are printed too.
        ShadowLog.stream = System.out;
        Activity activity = Host.launch().get();
        Log.i("Start", GameApplication.getInstance().getClass().getName() + " running, "
                + activity.getClass().getName() + " resumed");
    }
}
