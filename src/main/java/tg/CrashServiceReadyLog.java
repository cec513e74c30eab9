/*
 * Writes one info log naming the package the crash service is ready for.
 */
package tg;

import android.content.Context;
import android.util.Log;

/**
 * The last step of CrashService.init: says the crash service is ready for this app.
 */
public class CrashServiceReadyLog {
    public static void logReady(Context context) {
        Log.i("CrashService", "crash service ready for " + context.getPackageName());
    }
}
