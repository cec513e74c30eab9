package org.cocos2dx.plugin;

/**
 * Stand-in for plugin-x's ShareWrapper: hands a share plugin's result to the engine (native).
 */
public class ShareWrapper {
    public static void onShareResult(InterfaceShare plugin, int ret, String msg) {
        // Called on the caller's thread with a dot-separated name; plugin-x's ShareWrapper posts
        // this call to the GL thread and uses a slash-separated name.
        nativeOnShareResult(plugin.getClass().getName(), ret, msg);
    }

    private static native void nativeOnShareResult(String className, int ret, String msg);
}
