package com.google.android.play.agesignals;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Age Signals (not served). There is no Play Store here, so its manager answers
 * as such a device does: every check fails with PLAY_STORE_NOT_FOUND.
 */
public class AgeSignalsManagerFactory {
    public static final int PLAY_STORE_NOT_FOUND = -2;

    public static AgeSignalsManager create(Context context) {
        return request -> Tasks.forException(new AgeSignalsException(PLAY_STORE_NOT_FOUND));
    }
}
