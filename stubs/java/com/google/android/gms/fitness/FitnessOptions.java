// Stand-in for the Google Fit API's options (play-services-fitness, not served): the access an
// app asks for. The stand-in's clients check none of it.
package com.google.android.gms.fitness;

public class FitnessOptions {
    public static final int ACCESS_WRITE = 1;

    private FitnessOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder accessSleepSessions(int access) {
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions();
        }
    }
}
