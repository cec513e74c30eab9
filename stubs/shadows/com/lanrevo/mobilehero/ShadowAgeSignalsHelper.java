/*
 * Dispatch only logs and appends each JSON to results.
 */
package com.lanrevo.mobilehero;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's side of AgeSignalsHelper (native, absent): logs and keeps each JSON.
 */
@Implements(AgeSignalsHelper.class)
public class ShadowAgeSignalsHelper {
    public static final List<String> results = new ArrayList<String>();

    @Implementation
    protected static void nativeDispatchAgeSignalsResult(String json) {
        Log.i("Engine", "age signals " + json);
        results.add(json);
    }
}
