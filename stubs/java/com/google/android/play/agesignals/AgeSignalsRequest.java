package com.google.android.play.agesignals;

/**
 * Stand-in for Play Age Signals (not served): a check's request, which has no options here.
 */
public class AgeSignalsRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public AgeSignalsRequest build() {
            return new AgeSignalsRequest();
        }
    }
}
