// Stand-in for the Google Fit API's data delete request (play-services-fitness, not served):
// a time interval and whether all the app's sessions in it go.
package com.google.android.gms.fitness.request;

import java.util.concurrent.TimeUnit;

/**
 * The builder's build() checks nothing here, while the library's builder throws when no valid
 * interval is set or nothing is marked for deletion; only sessions can be marked here.
 */
public class DataDeleteRequest {
    private final long startMillis, endMillis;
    private final boolean allSessions;

    private DataDeleteRequest(Builder builder) {
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
        allSessions = builder.allSessions;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public boolean deleteAllSessions() {
        return allSessions;
    }

    public static class Builder {
        private long startMillis, endMillis;
        private boolean allSessions;

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            startMillis = unit.toMillis(startTime);
            endMillis = unit.toMillis(endTime);
            return this;
        }

        public Builder deleteAllSessions() {
            allSessions = true;
            return this;
        }

        public DataDeleteRequest build() {
            return new DataDeleteRequest(this);
        }
    }
}
