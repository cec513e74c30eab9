/*
 * Gives the engine a thread-affinity hook that logs the request and reports failure.
 */
package network;

import android.util.Log;

/**
 * Thread placement for the engine's IO threads. Java can't pin a thread to a core; the request is
 * logged and refused.
 */
public class ThreadUtils {
    public static boolean setThreadAffinity(int tid, int core) {
        Log.i("Hades-J", "setThreadAffinity: tid " + tid + ", core " + core + " not supported");
        // Returns false for any tid and core.
        return false;
    }
}
