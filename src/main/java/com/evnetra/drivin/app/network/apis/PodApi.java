/*
 * Sends a list of pending addresses for one scenario and vehicle to the OFFLINE_POD endpoint of
 * the active vehicle's organization, as an authenticated PUT. buildRequest builds a PodRequest
 * from the values stored by the constructor. It turns that request into JSON with this class's own
 * getBody and passes the result as the request body. PodResponse has no fields, so nothing from
 * the reply body is kept.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

/**
 * Send offline POD (PUT).
 */
public class PodApi extends AbstractApi<PodApi.PodRequest, PodApi.PodResponse> {
    
    private Context                   mContext;
    private ArrayList<Address>        mAddresses;
    private int                       mVehicleId;
    private int                       mScenarioId;

    public PodApi(Context context, ArrayList<Address> addresses, int scenarioId, int vehicleId) {
        mContext = context;
        mAddresses = addresses;
        mScenarioId = scenarioId;
        mVehicleId = vehicleId;
    }
    
    /**
     * Serializes with a new ObjectMapper and writes the whole JSON, every address included, to the
     * info log under "podapi". It returns null when Jackson can't serialize, and buildRequest then
     * passes that null on as the body.
     */
    public String getBody(PodRequest request) {
        ObjectMapper om = new ObjectMapper();
        try {
            String result;
            result = om.writeValueAsString(request);
            Log.i("podapi", result);
            return result;
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    @Override
    public Request buildRequest() {
        PodRequest podRequest = new PodRequest(mAddresses, mScenarioId, mVehicleId);
        // The organization id of the active vehicle fills the format placeholder in the
        // OFFLINE_POD URL.
        String manageUrl = String.format(API.OFFLINE_POD.getUrl(mContext, false), SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());
        return new JacksonAuthenticatedRequest<PodResponse>(mContext, Request.Method.PUT, manageUrl, PodResponse.class, getBody(podRequest), getListener(), getErrorListener());
    }

    static public class PodRequest {

        private ArrayList<Address>        mPendingAddresses;
        private int                   mVehicleId;
        private int                   mScenarioId;

        /**
         * scenarioId comes before vehicleId here, as in the PodApi constructor; both are int, so
         * swapping them would compile but send each id under the other key.
         */
        public PodRequest(ArrayList<Address> addressScenarios, int scenarioId, int vehicleId) {
            mPendingAddresses = addressScenarios;
            mScenarioId = scenarioId;
            mVehicleId = vehicleId;
        }

        /**
         * The list is sent as-is under "addresses"; each Address is written by its own Jackson
         * mapping.
         */
        @JsonProperty("addresses")
        public ArrayList<Address> getAddressScenarios() {
            return mPendingAddresses;
        }

        @JsonProperty("vehicle_id")
        public int getVehicleId() {
            return mVehicleId;
        }

        @JsonProperty("scenario_id")
        public int getScenarioId() {
            return mScenarioId;
        }
    }
    
    /**
     * Has no properties and ignores unknown keys, so any JSON object in the reply parses.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PodResponse {

    }
}
