/*
 * Submits a new password for the current user as an authenticated POST to the change-password
 * endpoint of the active vehicle's organization. The organization id is read once in the
 * constructor. The password is wrapped under a "password" key by this class's own serializer, not
 * the base class's, and the reply is read only for its success flag.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

public class ChangePasswordAPI extends AbstractApi<ChangePasswordAPI.ChangePasswordRequest,
        ChangePasswordAPI.ChangePasswordResponse> {

    private Context mContext;
    private int mOrganization;
    private String mNewPassword;

    public ChangePasswordAPI(Context context, String password) {
        mContext = context;
        mNewPassword = password;
        Vehicle vehicle = SessionCache.getCache(context).getActiveVehicle();
        // Resolved at construction, so a vehicle switched afterwards is not seen; with no active
        // vehicle the URL is built with organization 0.
        mOrganization = vehicle != null ? vehicle.getOrganizationId() : 0;
    }

    /**
     * Uses a fresh ObjectMapper and returns null instead of throwing when Jackson cannot write the
     * object, so buildRequest then passes a null body.
     */
    public String getBody(ChangePasswordRequest apiObj) {
        ObjectMapper objectMapper = new ObjectMapper();
        String response = null;
        try {
            response = objectMapper.writeValueAsString(apiObj);
        }
        catch (JsonProcessingException e) {
            response = null;
        }

        return response;
    }

    @Override
    public Request buildRequest() {
        String url = String.format(API.CHANGE_PASSWORD.getUrl(mContext, false), mOrganization);
        String body = getBody(new ChangePasswordRequest(mNewPassword));

        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.POST, url,
                ChangePasswordResponse.class, body, getListener(), getErrorListener());
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChangePasswordResponse {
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

    /**
     * Serializes to {"password": "..."}.
     */
    public static class ChangePasswordRequest {
        private String mNewPassword;

        public ChangePasswordRequest(String newPassword) {
            mNewPassword = newPassword;
        }

        @JsonProperty("password")
        public String getPassword() {
            return mNewPassword;
        }
    }
}
