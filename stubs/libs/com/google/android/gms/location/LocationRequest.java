// Stand-in for Google Play services' LocationRequest (Play services absent).
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval;
    private long mFastestInterval;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    // Fixes come from the GPS provider only, so every request is high accuracy.
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    public long getFastestInterval() {
        return mFastestInterval;
    }
}
