/*
 * Builds an authenticated PUT that asks the server to optimize one route in the active vehicle's
 * organization, sending the device's last cached location with it. The constructor reads that
 * location from SessionCache once, so the coordinates are the ones cached at construction time,
 * not when buildRequest runs. buildRequest builds the URL, wraps lat/lng in OptimizeRequest as the
 * JSON body, and maps the reply to OptimizeResponse, which keeps only the success flag.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

/**
 * Start route optimization (PUT), sending the last known location.
 */
public class OptimizeApi extends AbstractApi<OptimizeApi.OptimizeRequest, OptimizeApi.OptimizeResponse> {

    private static final String TAG = "Drivin Network";

    private Context                   mContext;
    private int                       mRouteId;
    private ArrayList<Address>        mAddresses;
    /**
     * The coordinates are boxed Doubles so they can stay null when no location is cached; the body
     * then carries null lat and lng.
     */
    private Double                    mLat;
    private Double                    mLng;

    public OptimizeApi(Context context, int routeId) {
        mContext = context;
        mRouteId = routeId;

        RouteCache.SerializableLatLng location = SessionCache.getCache(mContext).getLastLocation();
        if (location != null) {
            mLat = location.getLatitude();
            mLng = location.getLongitude();
        }
    }

    @Override
    public Request buildRequest() {
        // The OPTIMIZE URL has a format placeholder filled with the organization id of the active
        // vehicle, so an active vehicle must be set before building.
        String optimizeUrl = String.format(API.OPTIMIZE.getUrl(mContext, false), SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());
        // With a routeId of 42, this appends "/42/optimize" to the formatted organization URL.
        optimizeUrl += "/" + String.valueOf(mRouteId) + "/optimize";

        OptimizeRequest optimizeRequest = new OptimizeRequest(mLat, mLng);
        String body = getBodyAsJson(optimizeRequest);

        return new JacksonAuthenticatedRequest<OptimizeApi.OptimizeResponse>(mContext, Request.Method.PUT, optimizeUrl, OptimizeApi.OptimizeResponse.class, body, getListener(), getErrorListener());
    }

    static public class OptimizeRequest {

        private Double mLat;
        private Double mLng;

        public OptimizeRequest(Double lat, Double lng) {
            mLat = lat;
            mLng = lng;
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
    
    /**
     * Unknown keys in the reply are ignored, so extra server fields don't break parsing; only
     * "success" is mapped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OptimizeResponse {

        private boolean mSuccess;

        @JsonProperty("success")
        public boolean isSuccess() {
            return mSuccess;
        }

        @JsonProperty("success")
        public void setSuccess(boolean success) {
            mSuccess = success;
        }
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }
}
