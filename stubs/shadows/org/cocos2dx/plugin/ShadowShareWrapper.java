package org.cocos2dx.plugin;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the engine's side of ShareWrapper (native, absent): logs each result and keeps it,
 * as "plugin class|code|message", for the host to read.
 */
@Implements(ShareWrapper.class)
public class ShadowShareWrapper {
    public static final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected static void nativeOnShareResult(String className, int ret, String msg) {
        Log.i("Engine", "onShareResult " + className + " " + ret + " " + msg);
        results.add(className + "|" + ret + "|" + msg);
    }
}
