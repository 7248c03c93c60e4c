/*
 * Flags a location fix as an outlier when its accuracy radius exceeds a threshold, or when the
 * speed implied by the previous fix reaches a velocity threshold. Both thresholds come from
 * integer resources when a Context is given, and otherwise stay at 96 and 55.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.location.Location;

import com.evnetra.drivin.app.R;

public class OutliersDetector {

    private float MAX_ACCEPTED_ACCURACY = 96.0f;
    private double MAX_ACCEPTED_VELOCITY = 55.0f;

    private Context mContext;

    public OutliersDetector(Context c) {
        mContext = c;

        if (mContext != null) {
            MAX_ACCEPTED_ACCURACY = mContext.getResources().getInteger(R.integer.outliers_accuracy_threshold);
            MAX_ACCEPTED_VELOCITY = mContext.getResources().getInteger(R.integer.outliers_velocity_threshold);
        }
    }

    public boolean isOutlier(Location previous, Location current) {

        if (current == null || current.getAccuracy() > MAX_ACCEPTED_ACCURACY) {
            return true;
        }

        if (previous == null) {
            return false;
        }

        double timeElapsed = current.getTime() - previous.getTime();

        timeElapsed /= 1000.0; // milliseconds to seconds

        // The 0.1 s floor avoids dividing by zero or a negative time for equal or reversed
        // timestamps. For example, fixes 10 m apart with identical times read as 100 m/s.
        timeElapsed = timeElapsed < 0.1 ? 0.1 : timeElapsed;

        double velocity = previous.distanceTo(current) / timeElapsed;

        if (velocity >= MAX_ACCEPTED_VELOCITY) {
            return true;
        }

        return false;
    }

}
