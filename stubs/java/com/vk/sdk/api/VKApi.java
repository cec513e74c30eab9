package com.vk.sdk.api;

/**
 * Stand-in for the VK SDK (a sign-in service, not rebuilt): the API methods the game calls.
 */
public class VKApi {
    public static Users users() {
        return new Users();
    }

    public static class Users {
        public VKRequest get(VKParameters parameters) {
            return new VKRequest("users.get", parameters);
        }
    }
}
