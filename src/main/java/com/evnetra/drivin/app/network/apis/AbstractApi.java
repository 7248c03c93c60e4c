package com.evnetra.drivin.app.network.apis;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Base of every API call. A subclass builds its Volley request from the listeners kept here.
 *
 * @param <REQ>  the body sent
 * @param <RESP> the body expected in the reply
 */
public abstract class AbstractApi<REQ, RESP> {

    /** Request beans without properties are written as "{}". */
    private static final ObjectMapper sObjectMapper = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private Response.Listener<ApiResponse<RESP>> mListener;
    private Response.ErrorListener mErrorListener;
    private RequestFuture<ApiResponse<RESP>> mFuture;

    public abstract Request buildRequest();

    public boolean isAuthenticated() {
        return false;
    }

    public void setListener(Response.Listener<ApiResponse<RESP>> listener) {
        mListener = listener;
    }

    /**
     * Once a future is set, the request answers the future instead of the listener.
     */
    public Response.Listener<ApiResponse<RESP>> getListener() {
        return mFuture != null ? mFuture : mListener;
    }

    public void setErrorListener(Response.ErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    public Response.ErrorListener getErrorListener() {
        return mFuture != null ? mFuture : mErrorListener;
    }

    /**
     * Used for synchronous calls; must be set before buildRequest.
     */
    public void setFuture(RequestFuture<ApiResponse<RESP>> future) {
        mFuture = future;
    }

    /**
     * Returns null when the object can't be written.
     */
    public String getBodyAsJson(Object object) {
        try {
            return sObjectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }
}
