/*
 * Posts the entered username to the RESET_PASSWORD URL, nested as {"user":{"email":username}}. It
 * uses JacksonRequest rather than the authenticated request class the other calls in this package
 * use. The response type is Void, so no reply fields are mapped.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.network.JacksonRequest;

/**
 * Reset password API call. Executes a POST request with the user's email.
 */
public class ResetPasswordApi extends AbstractApi<ResetPasswordApi.ResetPasswordRequest, Void> {
    
    private Context mContext;
    private String  mUsername;

    public ResetPasswordApi(Context context, String username) {
        mContext = context;
        mUsername = username;
    }

    @Override
    public Request buildRequest() {

        ResetPasswordRequest request = new ResetPasswordRequest(mUsername);
        String body = getBodyAsJson(request);
        String url = API.RESET_PASSWORD.getUrl(mContext, false);
        
        // Passing Void.class means no response fields are mapped.
        return new JacksonRequest<Void>(mContext, Request.Method.POST, url, Void.class, body, getListener(), getErrorListener());
    }

    static public class ResetPasswordRequest {
        
        private User mUser;

        /**
         * The constructor only wraps the username in User; the extra nesting level is what
         * produces the "user" object in the JSON.
         */
        public ResetPasswordRequest(String username) {
            mUser = new User(username);
        }

        @JsonProperty("user")
        public User getUser() {
            return mUser;
        }

        static public class User {

            private String mUsername;

            public User(String username) {
                mUsername = username;
            }

            /**
             * The value given as username is serialized under the "email" key.
             */
            @JsonProperty("email")
            public String getUsername() {
                return mUsername;
            }
        }
    }
}
