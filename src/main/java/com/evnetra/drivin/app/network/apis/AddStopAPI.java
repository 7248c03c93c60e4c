/*
 * Builds the POST that uploads stops: the list is wrapped in AddStopRequest and turned into JSON
 * by getBodyAsJson. It is sent in a JacksonAuthenticatedRequest answering the listeners or future
 * stored in AbstractApi. The reply's JSON fills an AddStopResponse.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

/**
 * Posts a batch of stops for one route of the active vehicle's organization. The response
 * only carries a success flag.
 */
public class AddStopAPI extends AbstractApi<AddStopAPI.AddStopRequest, AddStopAPI.AddStopResponse> {

    private ArrayList<DrivinStop> mDrivinStops;
    private Context mContext;
    private Integer mRouteId;

    public AddStopAPI(Context context, ArrayList<DrivinStop> drivinStops, Integer routeId) {
        mDrivinStops = drivinStops;
        mContext = context;
        mRouteId = routeId;
    }

    @Override
    public Request buildRequest() {
        // The organization id of the active vehicle fills the single "%d"; for example, id 7 gives
        // ".../organizations/7/vehicle_results". This throws if no vehicle is active.
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false),
                SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());

        // For example, route 12 gives ".../12/stops?user=<name>".
        url = url + "/" + String.valueOf(mRouteId) + "/stops?user=" + Uri.encode(SessionCache.getCache(mContext).getActiveSession().name); //NOSONAR
        // If serialization fails, this is null and is handed on as the body.
        String body = getBodyAsJson(new AddStopRequest(mDrivinStops));

        // The listener and error listener are taken here, so any change made after buildRequest
        // does not reach this request.
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.POST, url,
                AddStopAPI.AddStopResponse.class, body, getListener(), getErrorListener());
    }

    public static class AddStopRequest {

        private ArrayList<DrivinStop> mDrivinStops;

        public AddStopRequest(ArrayList<DrivinStop> drivinStops) {
            mDrivinStops = drivinStops;
        }

        /**
         * The stops are written under the key "stops".
         */
        @JsonProperty("stops")
        public ArrayList<DrivinStop> getStops() {
            return mDrivinStops;
        }
    }

    /**
     * Unknown keys are ignored, and "success" stays false when the reply lacks it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AddStopResponse {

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
}
