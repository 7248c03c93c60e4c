/*
 * Fetches the list of vehicles with a bodiless GET to the vehicles URL. fetchVehicles is the entry
 * point. It creates the API object, records the caller's cache preference and hands the object to
 * NetworkManager.fetch, returning that call's TaskResponse as it is. The reply's "vehicles" array
 * is mapped onto VehiclesResponse.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.tasks.TaskResponse;

public class VehiclesApi extends AbstractApi<Void, VehiclesApi.VehiclesResponse> {

    private Context mContext;
    private boolean mUseLocalCache;

    /**
     * NetworkManager is looked up from the given context, and the same context is also kept by the
     * API for building the URL and request.
     */
    public static TaskResponse<VehiclesResponse> fetchVehicles(Context context, boolean useLocalCache) {
        VehiclesApi api = new VehiclesApi(context);
        api.setUseLocalCache(useLocalCache);
        TaskResponse<VehiclesResponse> vehiclesResponse = NetworkManager.getNetworkManager(context).fetch(api);
        return vehiclesResponse;
    }

    @Override
    public Request buildRequest() {
        String url = API.VEHICLES.getUrl(mContext, false);
        // The body is null because a GET sends no payload.
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.GET, url, VehiclesResponse.class, null, getListener(), getErrorListener());
    }

    public void setUseLocalCache(boolean mUseLocalCache) {
        this.mUseLocalCache = mUseLocalCache;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    public VehiclesApi(Context context) {
        mContext = context;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VehiclesResponse {
        /**
         * If the reply has no "vehicles" key, Jackson never calls the setter, so this stays null
         * rather than becoming an empty array.
         */
        private Vehicle[] mVehicles;
        @JsonProperty("vehicles")
        public Vehicle[] getVehicles() {
            return mVehicles;
        }

        @JsonProperty("vehicles")
        public void setVehicles(Vehicle[] vehicles) {
            this.mVehicles = vehicles;
        }
    }

}
