/*
 * Updates an existing address on the server with an authenticated PUT to the organization's
 * address endpoint, identified by the address's own id. The DrivinAddress is sent as the value of
 * an "address" key, and the reply is read only for its success flag.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.entities.DrivinAddress;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

public class AddressApi extends AbstractApi<AddressApi.AddressRequest, AddressApi.AddressResponse> {

    private DrivinAddress mDrivinAddress;
    private static final String TAG = "Drivin Network";
    private Context mContext;

    public AddressApi(Context context, DrivinAddress drivinAddress) {
        mContext = context;
        mDrivinAddress = drivinAddress;
    }

    @Override
    public Request buildRequest() {
        // Requires an active vehicle in SessionCache, whose organization id fills the URL
        // template.
        String url = String.format(API.ADDRESS.getUrl(mContext, false),
                SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());


        // With an address id of 7 the URL ends in "/7", so the address must already carry its
        // server-side id.
        url = url + "/" + String.valueOf(mDrivinAddress.getActAddressId()); //NOSONAR
        String body = getBodyAsJson(new AddressRequest(mDrivinAddress));

        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.PUT, url,
                AddressApi.AddressResponse.class, body, getListener(), getErrorListener());
    }

    /**
     * Tells the base class that this call needs authentication.
     */
    @Override
    public boolean isAuthenticated() {
        return true;
    }

    public static class AddressRequest {

        private DrivinAddress mEvents;

        public AddressRequest(DrivinAddress drivinEvents) {
            mEvents = drivinEvents;
        }

        /**
         * Serializes the one address as {"address": {...}}.
         */
        @JsonProperty("address")
        public DrivinAddress getEvents() {
            return mEvents;
        }
    }

    /**
     * Unknown keys in the reply are ignored, so only "success" is read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AddressResponse {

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
