/*
 * Builds the POST that uploads deliveries: the deliveries are wrapped in AddDeliveryRequest and
 * written to JSON by getBodyAsJson. The JSON goes into a JacksonAuthenticatedRequest with the
 * listeners or future held by AbstractApi. The reply's JSON is read into AddDeliveryResponse.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.entities.DrivinDelivery;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

/**
 * Posts a batch of deliveries for one route of the active vehicle's organization. The response
 * only carries a success flag.
 */
public class AddDeliveryAPI extends AbstractApi<AddDeliveryAPI.AddDeliveryRequest, AddDeliveryAPI.AddDeliveryResponse> {

    private ArrayList<DrivinDelivery> mDrivinDeliveries;
    private Context mContext;
    private Integer mRouteId;

    public AddDeliveryAPI(Context context, ArrayList<DrivinDelivery> drivinDeliveries, Integer routeId) {
        mDrivinDeliveries = drivinDeliveries;
        mContext = context;
        mRouteId = routeId;
    }

    @Override
    public Request buildRequest() {
        // The VEHICLE_RESULT path has one "%d", which gets the active vehicle's organization id;
        // for example, 7 gives "/api/mobile/v2/organizations/7/vehicle_results". Both the active
        // vehicle and the active session are dereferenced, so they must be set before this is
        // called.
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false),
                SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());

        // For example, route 12 gives ".../12/deliveries?user=<name>".
        url = url + "/" + String.valueOf(mRouteId) + "/deliveries?user=" + Uri.encode(SessionCache.getCache(mContext).getActiveSession().name); //NOSONAR
        // getBodyAsJson returns null if Jackson cannot write the deliveries, and that null is
        // passed on as the body.
        String body = getBodyAsJson(new AddDeliveryRequest(mDrivinDeliveries));

        // The listeners are read once, at this point, so they must be set before buildRequest.
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.POST, url,
                AddDeliveryAPI.AddDeliveryResponse.class, body, getListener(), getErrorListener());
    }

    public static class AddDeliveryRequest {

        private ArrayList<DrivinDelivery> mDrivinDeliveries;

        public AddDeliveryRequest(ArrayList<DrivinDelivery> drivinDeliveries) {
            mDrivinDeliveries = drivinDeliveries;
        }

        /**
         * The list is written under the key "deliveries", giving a body of {"deliveries":[...]}; a
         * null list is written as null.
         */
        @JsonProperty("deliveries")
        public ArrayList<DrivinDelivery> getDeliveries() {
            return mDrivinDeliveries;
        }
    }

    /**
     * Any other keys in the reply are skipped, and a reply without "success" leaves it false.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AddDeliveryResponse {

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
