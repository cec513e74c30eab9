/*
 * Forwards every broadcast it gets, unchanged, to the AnalyticsManager singleton; the receiver
 * keeps no state.
 */
package com.lanrevo.mobilehero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weltara.sdk.analytics.AnalyticsManager;

/**
 * Hands the Play Store's install-referrer broadcast to the analytics providers.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AnalyticsManager.getInstance().onReceive(context, intent);
    }
}
