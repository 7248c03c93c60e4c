/*
 * Sends a reordered stop list for one route as an authenticated PUT to the VEHICLE_RESULT URL plus
 * "/{routeId}/recalculate". buildRequest walks the addresses in list order and pairs each
 * address's current position with a new index counted along the list. The count restarts at 0 each
 * time an address with position 0 appears. The pairs are sent as an array under "results", and
 * only the success flag of the reply is exposed.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

/**
 * Recalculate Route (PUT).
 */
public class RecalculateApi extends AbstractApi<RecalculateApi.RecalculateRequest, RecalculateApi.RecalculateResponse> {

    private static final String TAG = "Drivin Network";

    private Context                   mContext;
    private int                       mRouteId;
    private ArrayList<Address> mAddresses;

    public RecalculateApi(Context context, ArrayList<Address> addresses, int routeId) {
        mContext = context;
        mAddresses = addresses;
        mRouteId = routeId;
    }

    @Override
    public Request buildRequest() {
        String recalculateUrl = String.format(API.VEHICLE_RESULT.getUrl(mContext, false), SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());
        recalculateUrl += "/" + String.valueOf(mRouteId) + "/recalculate";
        // For positions [0, 3, 1, 0, 2] the loop sends new positions 0, 1, 2, 0, 1, because the
        // second position-0 address resets the counter. If the first address isn't position 0 the
        // count still starts at 0, and an empty list sends an empty results array.
        ArrayList<CustomResult> results = new ArrayList<>();
        int counterNewPosition = 0;
        for(int i = 0; i < mAddresses.size(); i++) {
            Address addressScenario = mAddresses.get(i);
            if(addressScenario.getPosition() == 0) {
                counterNewPosition = 0;
            }
            // The address's VRT value is sent as "vehicle_result_id", so the server can tell which
            // record each position pair belongs to.
            results.add(new CustomResult(addressScenario.getPosition(), counterNewPosition, addressScenario.getVRT()));
            counterNewPosition++;
        }

        RecalculateRequest recalculateRequest = new RecalculateRequest(results.toArray(new CustomResult[results.size()]));
        String body = getBodyAsJson(recalculateRequest);

        return new JacksonAuthenticatedRequest<RecalculateApi.RecalculateResponse>(mContext, Request.Method.PUT, recalculateUrl, RecalculateApi.RecalculateResponse.class, body, getListener(), getErrorListener());
    }

    static public class RecalculateRequest {

        private CustomResult[] mResults;

        public RecalculateRequest(CustomResult[] results) {
            mResults = results;
        }

        @JsonProperty("results")
        public CustomResult[] getResults() {
            return mResults;
        }
    }

    /**
     * One entry per address: the position it had, the index it gets in the submitted order, and
     * its VRT id.
     */
    static public class CustomResult {

        private int mOldPosition;
        private int mNewPosition;
        private int mVRT;

        public CustomResult(int oldPosition, int newPosition, int vrt) {
            mOldPosition = oldPosition;
            mNewPosition = newPosition;
            mVRT = vrt;
        }

        @JsonProperty("old_position")
        public int getOldPosition() {
            return mOldPosition;
        }

        @JsonProperty("new_position")
        public int getNewPosition() {
            return mNewPosition;
        }
        
        @JsonProperty("vehicle_result_id")
        public int getVRT() {
            return mVRT;
        }
    }
    
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RecalculateResponse {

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
