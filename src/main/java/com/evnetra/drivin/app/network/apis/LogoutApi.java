/*
 * Sends a DELETE with no JSON body (REQ is Void) to the sessions path that LOGIN also uses, and
 * reads the reply's "success" key into LogoutResponse.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;

/**
 * Ends the active session on the server with a DELETE. The user is named by the request headers.
 */
public class LogoutApi extends AbstractApi<Void, LogoutApi.LogoutResponse> {

    private Context mContext;

    public LogoutApi(Context context) {
        mContext = context;
    }

    @Override
    public Request buildRequest() {
        // LOGOUT's path has no "%d", so the URL is used without formatting.
        String url = API.LOGOUT.getUrl(mContext, false);

        // The listeners are read here, so set them, or the future, before building.
        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.DELETE, url,
                LogoutApi.LogoutResponse.class, null, getListener(), getErrorListener());
    }

    /**
     * A reply without "success" reads as false; any other keys are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LogoutResponse {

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
