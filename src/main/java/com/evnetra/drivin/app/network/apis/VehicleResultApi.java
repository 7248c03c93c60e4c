/*
 * Starts a route on the server with a PUT to the vehicle-result URL plus "/{routeId}/start". The
 * body carries the route id and the device position at start time. The reply gives a success flag
 * and a server datetime string, which getParsedDateTime turns into epoch millis. buildRequest
 * builds the body from the fields set by the constructor, so those values must be in place before
 * the request is built.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.location.Location;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class VehicleResultApi extends AbstractApi<VehicleResultApi.VehicleResultRequest, VehicleResultApi.VehicleResultResponse> {

    private static final String TAG = "Drivin Network";
    private Context mContext;
    private int mRouteId;
    private Location mLocation;

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public Request buildRequest() {
        // The organization id of the active vehicle fills the placeholder in the base URL. For
        // route 7 the path then ends in "/7/start".
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false),
                SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId())
                + "/" + mRouteId + "/start";
        // The route id appears twice, in the URL path and again in the body.
        VehicleResultRequest requestBody = new VehicleResultRequest(mRouteId, mLocation);
        String bodyAsJson = getBodyAsJson(requestBody);
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.PUT, url, VehicleResultResponse.class, bodyAsJson, getListener(), getErrorListener());
    }

    public VehicleResultApi(Context context, int routeId, Location location) {
        mContext = context;
        mRouteId = routeId;
        mLocation = location;
    }

    public static class VehicleResultRequest {
        private int mRouteId;
        private Coordinates mCoords;

        public VehicleResultRequest(int routeId, Location location) {
            this.mRouteId = routeId;
            // Coordinates is built even when location is null, so the body always has a
            // coordinates object; its lat and lng are just left null.
            this.mCoords = new Coordinates(location);
        }

        @JsonProperty("coordinates")
        public Coordinates getCoordinates() {
            return mCoords;
        }

        /**
         * The route id is sent under the key "vehicle_result", whatever the getter is called.
         */
        @JsonProperty("vehicle_result")
        public int getEvents() {
            return mRouteId;
        }
    }

    public static class Coordinates {
        /**
         * These are boxed Doubles, so a missing position is held as null rather than as a
         * misleading 0.0.
         */
        private Double mLat;
        private Double mLng;

        Coordinates (Location location){
            if(location != null ) {
                this.mLat = location.getLatitude();
                this.mLng = location.getLongitude();
            } else {
                this.mLat = null;
                this.mLng = null;
            }
        }

        @JsonProperty("lat")
        public Double getLat() {
            return mLat;
        }

        @JsonProperty("lng")
        public Double getLng() {
            return mLng;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VehicleResultResponse {
        private boolean mSuccess;
        private String mServerTime;

        @JsonProperty("success")
        public boolean isSuccess() {
            return mSuccess;
        }

        @JsonProperty("success")
        public void setSuccess(boolean success) {
            this.mSuccess = success;
        }

        @JsonProperty("datetime")
        public String getmServerTime() {
            return mServerTime;
        }

        // Returns the server time in epoch millis, or -1 if it cannot be parsed
        public long getParsedDateTime() {
            long time = -1;
            // A reply without "datetime" gives -1 at once and skips parsing.
            if (mServerTime == null) {
                return time;
            }
            try {
                // The pattern expects an RFC 822 offset such as -0300 after the seconds. Locale.US
                // keeps parsing the same whatever the device locale is. A new formatter is made on
                // each call because SimpleDateFormat is not thread-safe.
                time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(mServerTime).getTime();
            } catch (ParseException e) {
                // On a parse failure the stack trace is printed, and time keeps its -1 marker for
                // the caller to check.
                e.printStackTrace();
            }
            return time;
        }

        @JsonProperty("datetime")
        public void setmServerTime(String serverTime) {
            this.mServerTime = serverTime;
        }
    }



}
