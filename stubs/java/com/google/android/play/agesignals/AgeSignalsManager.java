package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play Age Signals (not served): the manager that answers an age-signals check.
 */
public interface AgeSignalsManager {
    Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request);
}
