package tg;

import android.content.Context;
import android.util.Log;

/**
 * The last step of CrashService.init: says the crash service is ready for this app.
 */
public class a_2 {
    public static void b(Context context) {
        Log.i("CrashService", "crash service ready for " + context.getPackageName());
    }
}
