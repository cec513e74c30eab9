package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the AppsFlyer SDK (ad attribution, not rebuilt): keeps the install referrer of the
 * INSTALL_REFERRER broadcast for the attribution that start reports.
 */
public class SingleInstallBroadcastReceiver extends BroadcastReceiver {
    static final String PREFS = "appsflyer-data";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
        }
    }
}
