/*
 * Finishes a route on the server with a PUT to the vehicle-result URL plus "/{routeId}/finish".
 * VehicleResultFinishRequest builds the JSON body from three parts. The first is the driver's
 * comment under "vehicle_result". The second is coordinates taken from the last location stored in
 * SessionCache. The third is proof-of-delivery data under "pod_data", holding the pending
 * addresses, the scenario id and the vehicle id. The reply gives a success flag and a detail
 * string.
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

public class VehicleResultFinishApi extends AbstractApi<VehicleResultFinishApi.VehicleResultFinishRequest, VehicleResultFinishApi.VehicleResultFinishResponse> {

    private static final String TAG = "Drivin Network";
    private Context mContext;
    private int mRouteId;
    private String mComment;
    private ArrayList<Address> addresses_to_update;
    private int mScenarioId;
    private int vehicleId;

    @Override
    public Request buildRequest() {
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false),
                SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId())
                + "/" + mRouteId + "/finish";
        // The body is built inside buildRequest, so the last location is read from the session
        // cache when the request is built, not when the API object is made.
        VehicleResultFinishRequest requestBody = new VehicleResultFinishRequest(mRouteId, mComment, mContext, addresses_to_update, mScenarioId, vehicleId);
        String bodyAsJson = getBodyAsJson(requestBody);
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.PUT, url, VehicleResultFinishResponse.class, bodyAsJson, getListener(), getErrorListener());
    }

    public VehicleResultFinishApi(Context context, int routeId, String comment, ArrayList<Address> addresses_to_update, int scenarioId, int vehicle_id) {
        mContext = context;
        mRouteId = routeId;
        mComment = comment;
        this.addresses_to_update = addresses_to_update;
        this.mScenarioId = scenarioId;
        this.vehicleId = vehicle_id;
    }

    public static class VehicleResultFinishRequest {
        /**
         * Jackson reads the three annotated getters, and they set the order of the top-level keys:
         * coordinates, vehicle_result and pod_data.
         */
        @JsonProperty("coordinates")
        public Coordinates getCoordinates() {
            return mCoords;
        }

        @JsonProperty("vehicle_result")
        public CustomVehicleResult getVehicleResult() {
            return mVehicleResult;
        }

        @JsonProperty("pod_data")
        public PodData getmPodData() {
            return mPodData;
        }

        private CustomVehicleResult mVehicleResult;
        private Coordinates mCoords;
        /**
         * Set once in the constructor; the other two parts are assigned there too but are not
         * final.
         */
        private final PodData mPodData;


        public VehicleResultFinishRequest(int routeId, String comment, Context context, ArrayList<Address> addresses_to_update, int scenarioId, int vehicleId) {
            this.mVehicleResult = new CustomVehicleResult(routeId, comment);
            // The returned location is used without a null check, so a last location must already
            // be in the session cache before this request is built.
            RouteCache.SerializableLatLng lastLocation = SessionCache.getCache(context).getLastLocation();
            // This Coordinates type takes raw latitude and longitude values, not an android
            // Location like the type of the same name in VehicleResultApi.
            this.mCoords = new Coordinates(lastLocation.getLatitude(), lastLocation.getLongitude());
            mPodData = new PodData(addresses_to_update, scenarioId, vehicleId);
        }
    }

    public static class PodData {
        private ArrayList<Address> mPendingAddresses;
        private int mScenarioId;
        private int mVehicleId;

        public PodData(ArrayList<Address> pendingAddresses, int scenarioId, int vehicleId) {
            this.mPendingAddresses = pendingAddresses;
            this.mScenarioId = scenarioId;
            this.mVehicleId = vehicleId;
        }

        /**
         * The address list is written under "addresses" as the same reference that was passed to
         * the API constructor.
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
     * It has a getter only for the comment, so the route id it holds is not written into this
     * object; the server gets the route id from the URL path.
     */
    public static class CustomVehicleResult {
        private int mRouteId;
        private String mComment;

        public CustomVehicleResult(int routeId, String comment) {
            this.mRouteId = routeId;
            this.mComment = comment;
        }

        @JsonProperty("comment")
        public String getComment() {
            return mComment;
        }
    }

    public static class Coordinates {
        private Double mLat;
        private Double mLng;


        Coordinates(Double lat, Double lng) {
            this.mLat = lat;
            this.mLng = lng;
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
     * Unknown reply keys are ignored, so only "success" and "detail" are mapped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VehicleResultFinishResponse {
        private boolean mSuccess;
        private String detail;


        @JsonProperty("success")
        public boolean isSuccess() {
            return mSuccess;
        }

        @JsonProperty("success")
        public void setSuccess(boolean success) {
            this.mSuccess = success;
        }

        /**
         * The same "detail" key is bound to both setter and getter, so the field maps the same way
         * in and out.
         */
        @JsonProperty("detail")
        public void setDetail(String detail) {
            this.detail = detail;
        }

        @JsonProperty("detail")
        public String getDetail() {
            return detail;
        }
    }
}
