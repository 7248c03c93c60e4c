/*
 * Sends a batch of DrivinLocation tracking events as an authenticated POST to the TRACKING URL.
 * The current device time is added as a query parameter. buildRequest and getBody both copy the
 * stored list into a TrackingRequest, whose events go out as an array under "events". The reply
 * maps only the success flag.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.entities.DrivinLocation;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;

import java.util.ArrayList;

/**
 * Send a batch of driver tracking events (POST).
 */
public class TrackingApi extends AbstractApi<TrackingApi.TrackingRequest, TrackingApi.TrackingResponse> {

    private static final String TAG = "Drivin Network";

    private Context                   mContext;
    private ArrayList<DrivinLocation> mDrivinLocations;

    public TrackingApi(Context context, ArrayList<DrivinLocation> drivinLocations) {
        mContext = context;
        mDrivinLocations = drivinLocations;
    }
    
    /**
     * Builds the same JSON body as buildRequest from the list as it is at the moment of the call,
     * so callers can look at the payload without building a request.
     */
    public String getBody() {
        TrackingRequest trackingRequest = new TrackingRequest(mDrivinLocations.toArray(new DrivinLocation[mDrivinLocations.size()]));
        return getBodyAsJson(trackingRequest);
    }

    @Override
    public Request buildRequest() {
        String trackingUrl = API.TRACKING.getUrl(mContext, false);
        // The device clock in epoch milliseconds is read when buildRequest runs, not when the
        // object is constructed.
        trackingUrl += "?current_time=" + System.currentTimeMillis();
        // toArray copies the list's element references into a new array, so adding to or removing
        // from the list later doesn't change the array in this request.
        TrackingRequest trackingRequest = new TrackingRequest(mDrivinLocations.toArray(new DrivinLocation[mDrivinLocations.size()]));
        String body = getBodyAsJson(trackingRequest);

        return new JacksonAuthenticatedRequest<TrackingApi.TrackingResponse>(mContext, Request.Method.POST, trackingUrl, TrackingResponse.class, body, getListener(), getErrorListener());
    }

    static public class TrackingRequest {

        private DrivinLocation[] mEvents;

        public TrackingRequest(DrivinLocation[] drivinLocations) {
            mEvents = drivinLocations;
        }

        @JsonProperty("events")
        public DrivinLocation[] getEvents() {
            return mEvents;
        }
    }

    /**
     * Unknown reply keys are ignored; only "success" is mapped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TrackingResponse {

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
