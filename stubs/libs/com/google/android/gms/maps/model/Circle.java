// Stand-in for Google Maps' Circle (Play services absent): a circle kept by its map until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> mMap;
    private final LatLng mCenter;
    private final double mRadius;

    public Circle(CircleOptions options, List<Circle> map) {
        mMap = map;
        mCenter = options.mCenter;
        mRadius = options.mRadius;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public void remove() {
        mMap.remove(this);
    }
}
