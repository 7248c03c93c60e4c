package com.evnetra.drivin.app.utils;

public class FlatEarthDistance {

    /**
     * Returns an approximate distance in meters between two points
     * specified by lat/lon. This estimate works for points close to one
     * another on earth, but does not take into account the curvature of the
     * earth.
     *
     * @param lat1 Latitude of first point
     * @param lon1 Longitude of first point
     * @param lat2 Latitude of second point
     * @param lon2 Longitude of second point
     * @return Approximate distance in meters
     */

    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Both scales are taken at lat1 only, which is close enough when the two points are near
        // each other.
        double latDistance = (lat1 - lat2) * distPerLat(lat1);
        double lngDistance = (lon1 - lon2) * distPerLng(lat1);

        return Math.sqrt(((latDistance) * (latDistance)) + ((lngDistance) * (lngDistance)));
    }

    /**
     * Meters per degree of longitude, as a polynomial in latitude degrees. At latitude 0 it gives
     * about 111302 m, so 0.001° of longitude is about 111 m.
     */
    private static double distPerLng(double lat) {
        return 0.0003121092 * Math.pow(lat, 4)
                + 0.0101182384 * Math.pow(lat, 3)
                - 17.2385140059 * lat * lat
                + 5.5485277537 * lat + 111301.967182595;
    }

    /**
     * Meters per degree of latitude. At latitude 0 it gives about 110579 m.
     */
    private static double distPerLat(double lat) {
        return -0.000000487305676 * Math.pow(lat, 4)
                - 0.0033668574 * Math.pow(lat, 3)
                + 0.4601181791 * lat * lat
                - 1.4558127346 * lat + 110579.25662316;
    }
}
