// Stand-in for Google Play services' ActivityRecognitionResult (Play services absent): read from an intent extra.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Only confidence lookups are offered; the SDK's getMostProbableActivity, getProbableActivities
 * and time getters are absent.
 */
public class ActivityRecognitionResult implements Serializable {

    private static final String EXTRA_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> mActivities;

    public ActivityRecognitionResult(List<DetectedActivity> activities) {
        mActivities = new ArrayList<>(activities);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_RESULT);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
    }

    // 0 for a type that was not detected.
    public int getActivityConfidence(int activityType) {
        for (DetectedActivity activity : mActivities) {
            if (activity.getType() == activityType) {
                return activity.getConfidence();
            }
        }
        return 0;
    }
}
