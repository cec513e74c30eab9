/*
 * Adds extra user data to crash reports once CrashDataRunnable has registered it. Only ANR reports
 * get a "lua_stack" entry; every other crash type gets an empty map.
 */
package org.cocos2dx.plugin;

import com.bytedance.crash.CrashType;
import com.bytedance.ttgame.module.crash.OnCrashAttachUserDataListener;

import java.util.HashMap;
import java.util.Map;

class CrashDataListener implements OnCrashAttachUserDataListener {
    final CrashDataRunnable runnable;

    CrashDataListener(CrashDataRunnable runnable) {
        this.runnable = runnable;
    }

    // Attaches the current Lua stack to ANR reports only
    public Map<String, String> getAttachUserData(CrashType crashType) {
        Map<String, String> data = new HashMap();
        if(crashType == CrashType.ANR)
            data.put("lua_stack", AnalyticsGPM.nativeGetLuaStack() + "");
        return data;
    }
}
