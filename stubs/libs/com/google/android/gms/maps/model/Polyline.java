// Stand-in for Google Maps' Polyline (Play services absent): a line kept by its map until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> mMap;
    private final List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        mMap = map;
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
        mWidth = options.mWidth;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }

    public void remove() {
        mMap.remove(this);
    }
}
