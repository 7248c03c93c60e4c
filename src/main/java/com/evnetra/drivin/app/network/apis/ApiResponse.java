package com.evnetra.drivin.app.network.apis;

/**
 * The HTTP status of a reply with its parsed body. The message is set only when the reply is an
 * error whose text was read from the server.
 */
public class ApiResponse<T> {

    private int mStatusCode;
    private T mBody;
    private String mMessage;

    public ApiResponse(int statusCode, T body) {
        this(statusCode, body, null);
    }

    public ApiResponse(int statusCode, T body, String message) {
        mStatusCode = statusCode;
        mBody = body;
        mMessage = message;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public T getBody() {
        return mBody;
    }

    public String getMessage() {
        return mMessage;
    }
}
