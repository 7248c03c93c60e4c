/*
 * Decodes an encoded polyline string into LatLng points. The one-argument decode divides by 1e6
 * rather than the 1e5 of DEFAULT_PRECISION.
 */
package com.evnetra.drivin.app.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineDecoder {

    private static final double DEFAULT_PRECISION = 1e+5;
    private static final double OSRM_PRECISION = 1e+6;

    public List<LatLng> decode(final String encodedPath) {
        return decode(encodedPath, OSRM_PRECISION);
    }

    public List<LatLng> decode(final String encodedPath, double precision) {
        int len = encodedPath.length();

        final List<LatLng> path = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;

        // Each pass reads two values, latitude then longitude, each a delta added to a running
        // total, so every point depends on all those before it. A string ending mid-pair throws
        // StringIndexOutOfBoundsException.
        while (index < len) {
            int result = 0;
            int shift = 0;
            int b;
            // Each character minus 63 carries 5 data bits, and the 0x20 bit means more chunks
            // follow. Chunks are OR-ed in at shifts 0, 5, 10 and so on until one below 32 ends the
            // value.
            do {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit holds the sign: odd results become the bitwise NOT of the halved value.
            // So 3 decodes to -2 and 4 decodes to 2.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;

            do {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            double finalLat = (lat);
            double finalLng = lng;

            // The integer totals are scaled by precision, so a total of 38500000 with 1e6 gives
            // 38.5 degrees.
            LatLng p =  new LatLng(finalLat / precision, finalLng / precision);
            path.add(p);
        }
        return path;
    }
}
