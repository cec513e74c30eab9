package com.bytedance.crash;

/**
 * Stand-in for the npth crash SDK (not served): the script stack a report carries.
 */
public interface IScriptCallback {
    String getScriptStackWhenCrash();
}
