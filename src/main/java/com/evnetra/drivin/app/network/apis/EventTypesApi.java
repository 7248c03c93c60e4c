/*
 * Fetches the event types defined for the active vehicle's organization with an authenticated GET.
 * The request object carries no data. The reply's "event_types" array is mapped onto EventType
 * objects together with a success flag, and any other keys are ignored.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.SessionCache;

public class EventTypesApi extends AbstractApi<EventTypesApi.EventTypesRequest, EventTypesApi.EventTypesResponse> {

    private Context mContext;

    public EventTypesApi(Context context) {
        mContext = context;
    }

    @Override
    public Request buildRequest() {
        // Needs an active vehicle in SessionCache to supply the organization id for the URL.
        String url = String.format(API.EVENT_TYPES.getUrl(mContext, false),
                SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());

        String body = getBodyAsJson(new EventTypesRequest(mContext));

        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.GET, url,
            EventTypesApi.EventTypesResponse.class, body, getListener(), getErrorListener());
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EventTypesResponse {
        private EventType[] mEventTypes;
        private boolean mSuccess;

        /**
         * Jackson fills this from the "event_types" array; the field stays null when the key is
         * absent from the reply.
         */
        @JsonProperty("event_types")
        public void setEventTypes(EventType[] eventTypes) {
            mEventTypes = eventTypes;
        }

        @JsonProperty("event_types")
        public EventType[] getEventTypes() {
            return mEventTypes;
        }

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
     * Has no properties, so it adds no fields to the request.
     */
    public static class EventTypesRequest {

        public EventTypesRequest(Context context) {
        }
    }
}
