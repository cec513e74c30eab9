/*
 * Receives the device and developer config strings as an update.
 */
package com.bytedance.ttgame.module.crash;

import androidx.annotation.Keep;

/**
 * 获取设备配置完成回调接口
 */
@Keep
public interface OnDeviceConfigReadyListener {
    void onUpdate(String deviceConfig, String developerConfig);
}
