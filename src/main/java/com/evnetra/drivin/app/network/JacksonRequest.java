package com.evnetra.drivin.app.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a JSON body and parses the reply into clazz with Jackson. HTTP errors reach the error
 * listener as Volley gives them, with their networkResponse, so the server's "message" can be
 * read from it.
 */
public class JacksonRequest<T> extends Request<ApiResponse<T>> {

    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private static final ObjectMapper sObjectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    protected Context mContext;
    private Class<T> mClazz;
    private String mJsonBody;
    private Response.Listener<ApiResponse<T>> mListener;

    public JacksonRequest(Context context, int method, String url,
                          Class<T> clazz,
                          String jsonBody,
                          Response.Listener<ApiResponse<T>> listener,
                          Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mContext = context;
        mClazz = clazz;
        mJsonBody = jsonBody;
        mListener = listener;
    }

    /**
     * A new map on each call, so subclasses can add their headers to it.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return new HashMap<>();
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return mJsonBody == null ? null : mJsonBody.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * An empty reply, or a Void one, gives a null body.
     */
    @Override
    protected Response<ApiResponse<T>> parseNetworkResponse(NetworkResponse response) {
        try {
            T body = null;
            if (mClazz != Void.class && response.data != null && response.data.length > 0) {
                body = sObjectMapper.readValue(response.data, mClazz);
            }
            return Response.success(new ApiResponse<>(response.statusCode, body, null),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(ApiResponse<T> response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
