// Stand-in for Google Play services location (com.google.android.gms.location), which runs inside the closed Play services app.
package com.google.android.gms.location;

/**
 * How often and how precisely fixes are wanted. High accuracy asks the GPS provider as well as
 * the network one.
 */
public final class LocationRequest {
    final long intervalMillis;
    final long minUpdateIntervalMillis;
    final long maxUpdateDelayMillis;
    final int priority;

    private LocationRequest(Builder b) {
        intervalMillis = b.intervalMillis;
        minUpdateIntervalMillis = b.minUpdateIntervalMillis;
        maxUpdateDelayMillis = b.maxUpdateDelayMillis;
        priority = b.priority;
    }

    public static final class Builder {
        private final long intervalMillis;
        private long minUpdateIntervalMillis;
        private long maxUpdateDelayMillis;
        /**
         * Defaults to high accuracy here, so a request without setPriority also asks for GPS. The
         * library's builder defaults to balanced power accuracy.
         */
        private int priority = Priority.PRIORITY_HIGH_ACCURACY;

        public Builder(long intervalMillis) {
            this.intervalMillis = intervalMillis;
            this.minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setMaxUpdateDelayMillis(long maxUpdateDelayMillis) {
            this.maxUpdateDelayMillis = maxUpdateDelayMillis;
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
