package com.vk.sdk;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK SDK (a sign-in service, not rebuilt): the answer to an authorization.
 */
public interface VKCallback<T> {
    void onResult(T res);

    void onError(VKError error);
}
