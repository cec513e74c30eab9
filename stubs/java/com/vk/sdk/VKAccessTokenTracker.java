package com.vk.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the VK SDK (a sign-in service, not rebuilt): told when the current token changes.
 */
public abstract class VKAccessTokenTracker {
    static final List<VKAccessTokenTracker> sTrackers = new ArrayList<VKAccessTokenTracker>();

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        sTrackers.add(this);
    }
}
