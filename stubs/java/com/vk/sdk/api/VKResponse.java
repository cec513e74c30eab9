package com.vk.sdk.api;

import org.json.JSONObject;

/**
 * Stand-in for the VK SDK (a sign-in service, not rebuilt): a request's answer.
 */
public class VKResponse {
    public JSONObject json;
}
