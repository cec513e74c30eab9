package org.cocos2dx.plugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's Lua state (native, absent): answers AnalyticsGPM.nativeGetLuaStack
 * with the current Lua traceback, which the host sets as the engine's scripts would run.
 */
@Implements(AnalyticsGPM.class)
public class ShadowAnalyticsGPM {
    public static String luaStack = "stack traceback:\n\t[C]: in ?";

    @Implementation
    protected static String nativeGetLuaStack() {
        return luaStack;
    }
}
