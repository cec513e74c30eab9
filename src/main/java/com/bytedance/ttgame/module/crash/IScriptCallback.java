package com.bytedance.ttgame.module.crash;

import androidx.annotation.Keep;

/**
 * 脚本堆栈回调接口
 */
@Keep
public interface IScriptCallback {

    /**
     * 获取 crash 名称
     */
    String getCrashName();

    /**
     * 获取 crash 原因
     */
    String getCrashReason();

    /**
     * 获取 crash 堆栈
     */
    String getCrashStack();
}
