package com.vk.sdk;

import java.util.ArrayList;

/**
 * Stand-in for the VK SDK (a sign-in service, not rebuilt): the signed-in account's token; setting
 * the current one tells the trackers.
 */
public class VKAccessToken {
    private static VKAccessToken sCurrent;

    public String accessToken;
    public final String userId;
    public final String firstName;
    public final String lastName;

    VKAccessToken(String accessToken, String userId, String firstName, String lastName) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static VKAccessToken currentToken() {
        return sCurrent;
    }

    static void setCurrent(VKAccessToken token) {
        VKAccessToken old = sCurrent;
        sCurrent = token;
        for (VKAccessTokenTracker tracker : new ArrayList<VKAccessTokenTracker>(VKAccessTokenTracker.sTrackers)) {
            tracker.onVKAccessTokenChanged(old, token);
        }
    }

    /**
     * Always false in this stub; the VK SDK's token reports expired once its expires_in seconds
     * have passed since it was created.
     */
    public boolean isExpired() {
        return false;
    }
}
