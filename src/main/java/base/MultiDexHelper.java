package base;

import android.content.Context;

import androidx.multidex.MultiDex;

/**
 * Installs the secondary dex files; a VM with native multidex support needs nothing.
 */
public class MultiDexHelper {
    public static void install(Context context) {
        MultiDex.install(context);
    }
}
