package com.evnetra.drivin.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

/**
 * Opens Waze navigating to a point, or Waze's store page when it isn't installed.
 */
public class WazeManager {

    private Activity mActivity;
    private LatLng mLatLng;

    public WazeManager(Activity activity, LatLng latLng) {
        mActivity = activity;
        mLatLng = latLng;
    }

    public void openWaze() {
        try {
            // The coordinates are joined as Java prints doubles; for example, -33.45 and -70.66
            // give "ll=-33.45,-70.66".
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("waze://?ll=" + mLatLng.latitude + "," + mLatLng.longitude + "&navigate=yes")));
        } catch (ActivityNotFoundException e) {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
        }
    }
}
