/*
 * Sends a route's list of loads to the server in a POST and reads back a success flag.
 * buildRequest reads the fields set by the constructor and builds the URL from two things in
 * SessionCache: the active vehicle's organization id and the active session's name. It wraps the
 * loads in AddLoadsRequest, turns that into JSON with getBodyAsJson, and passes the result
 * callbacks from getListener and getErrorListener to the request. The reply is mapped onto
 * AddLoadsResponse.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.Load;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class UpdateLoadsApi extends AbstractApi<UpdateLoadsApi.AddLoadsRequest, UpdateLoadsApi.AddLoadsResponse> {

    private int mRouteId;
    private Context mContext;
    private ArrayList<Load> mLoads;

    @Override
    public Request buildRequest() {
        // For route 42 the formatted base URL gets "/42/loads?user=" plus the active session's
        // URL-encoded name appended.
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false),
                SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId())
                + "/" + mRouteId + "/loads?user=" + Uri.encode(SessionCache.getCache(mContext).getActiveSession().name);
        AddLoadsRequest requestBody = new AddLoadsRequest(mLoads);
        String bodyAsJson = getBodyAsJson(requestBody);
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.POST, url, UpdateLoadsApi.AddLoadsResponse.class, bodyAsJson, getListener(), getErrorListener());
    }

    /**
     * The list reference is stored as given, so the loads are serialized as they stand when
     * buildRequest runs, not when the object is built.
     */
    public UpdateLoadsApi(Context context, int routeId, ArrayList<Load> loads) {
        mRouteId = routeId;
        mContext = context;
        mLoads = loads;
    }

    public static class AddLoadsRequest {


        private ArrayList<Load> mLoads;

        public AddLoadsRequest(ArrayList<Load> loads) {
            mLoads = loads;
        }

        /**
         * Jackson writes the list under the JSON key "load", whatever the getter is called.
         */
        @JsonProperty("load")
        public ArrayList<Load> getDeliveries() {
            return mLoads;
        }

    }

    /**
     * Unknown keys in the reply are skipped, so fields other than "success" do not cause a mapping
     * error.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AddLoadsResponse {
        private boolean mSuccess;

        @JsonProperty("success")
        public boolean isSuccess() {
            return mSuccess;
        }

        @JsonProperty("success")
        public void setSuccess(boolean success) {
            this.mSuccess = success;
        }
    }

}
