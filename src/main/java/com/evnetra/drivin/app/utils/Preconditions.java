package com.evnetra.drivin.app.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

/**
 * This class represents the checks that are done to assess the necessary conditions for the proper
 * functioning of Drivin.
 *
 * These conditions are:
 * - the "fine location" permission should be provided.
 * - the GPS should be enabled.
 * - the user session should still be valid.
 */
public class Preconditions {

    /**
     * Check if the necessary conditions for using Drivin are fulfilled. If they are not, return the
     * expected status code that represents this situation.
     */
    public static DrivinErrorManager.Status checkTrackingPreconditions(Context context) {
        // Checks run in a fixed order: permission, then GPS, then session. The first failure
        // decides the status, so a denied permission is reported even if GPS is also off.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            return DrivinErrorManager.Status.PERMISSIONS_DENIED;
        else {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider counts. Network-based location alone still yields
            // GPS_DISABLED.
            boolean gpsNetworkEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(!gpsNetworkEnabled)
                return DrivinErrorManager.Status.GPS_DISABLED;
        }
        // The session is checked only after both location checks pass.
        if (!AccountUtils.isActiveSessionValid(context))
            return DrivinErrorManager.Status.ACCOUNT_DELETED;
        return DrivinErrorManager.Status.OK;
    }
}
