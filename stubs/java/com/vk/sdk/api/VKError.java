package com.vk.sdk.api;

/**
 * Stand-in for the VK SDK (a sign-in service, not rebuilt): a failed authorization or request.
 */
public class VKError {
    public static final int VK_CANCELED = -102;
    public static final int VK_API_ERROR = -101;

    public final int errorCode;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }
}
