/*
 * Fetches the loads of one route with an authenticated GET on the same route endpoint that
 * AddEventAPI posts events to. The call is scoped by the active vehicle's organization and tagged
 * with the session user's name. The reply's "load" array is mapped onto Load objects alongside a
 * success flag.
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

public class LoadsApi extends AbstractApi<LoadsApi.LoadsRequest, LoadsApi.LoadsResponse> {

    private Context mContext;
    private int mRouteId;

    public LoadsApi(Context context, int routeId) {
        mRouteId = routeId;
        mContext = context;
    }

    @Override
    public Request buildRequest() {
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false),
                SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());

        // For route 42 this ends in "/42/loads?user=" followed by the encoded session name, so
        // both an active vehicle and an active session must exist.
        url = url + "/" + String.valueOf(mRouteId) + "/loads?user=" + Uri.encode(SessionCache.getCache(mContext).getActiveSession().name); //NOSONAR
        String body = getBodyAsJson(new LoadsRequest(mContext));

        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.GET, url,
            LoadsApi.LoadsResponse.class, body, getListener(), getErrorListener());
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LoadsResponse {
        private Load[] mLoads;
        private boolean mSuccess;

        /**
         * The server key is the singular "load" although it holds an array; mLoads stays null when
         * the key is missing.
         */
        @JsonProperty("load")
        public void setLoads(Load[] loads) {
            mLoads = loads;
        }

        @JsonProperty("load")
        public Load[] getLoads() {
            return mLoads;
        }

        @JsonProperty("success")
        public boolean isSuccess() {
            return mSuccess;
        }

        @JsonProperty("success")
        public void setSuccess(boolean success) {
            mSuccess = success;
        }
    }

    /**
     * Has no properties, so the GET carries no request fields.
     */
    public static class LoadsRequest {

        public LoadsRequest(Context context) {
        }
    }
}
