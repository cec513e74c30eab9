package com.google.android.play.agesignals;

/**
 * Stand-in for Play Age Signals (not served): a check's answer; an unset value is null.
 */
public class AgeSignalsResult {
    private Integer userStatus;
    private Integer ageLower;
    private Integer ageUpper;

    public static Builder builder() {
        return new Builder();
    }

    public Integer userStatus() {
        return userStatus;
    }

    public Integer ageLower() {
        return ageLower;
    }

    public Integer ageUpper() {
        return ageUpper;
    }

    public static class Builder {
        private final AgeSignalsResult result = new AgeSignalsResult();

        public Builder setUserStatus(int userStatus) {
            result.userStatus = userStatus;
            return this;
        }

        public Builder setAgeLower(int ageLower) {
            result.ageLower = ageLower;
            return this;
        }

        public Builder setAgeUpper(int ageUpper) {
            result.ageUpper = ageUpper;
            return this;
        }

        public AgeSignalsResult build() {
            return result;
        }
    }
}
