// Stand-in for Google Play services' DetectedActivity (Play services absent): an activity type and its confidence.
package com.google.android.gms.location;

import java.io.Serializable;

public class DetectedActivity implements Serializable {

    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;
    /**
     * WALKING, which is 7 in Play services, is absent here.
     */
    public static final int RUNNING = 8;

    private final int mType;
    private final int mConfidence;

    public DetectedActivity(int type, int confidence) {
        mType = type;
        mConfidence = confidence;
    }

    public int getType() {
        return mType;
    }

    public int getConfidence() {
        return mConfidence;
    }
}
