/*
 * Sends one or more route events to the server as a POST to the route endpoint of the active
 * vehicle's organization. A caller either passes a ready list of events, or passes an event type
 * and a duration. In the second case AddEventRequest builds a single event stamped with the
 * current UTC time and the last location cached in SessionCache. buildRequest chooses between the
 * two forms by whether the list is null, serializes the request under an "events" key, and sends
 * it as an authenticated Jackson request whose reply is read only for a success flag.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class AddEventAPI extends AbstractApi<AddEventAPI.AddEventRequest, AddEventAPI.AddEventResponse> {

    /**
     * Stays null when the type-and-duration constructor is used; buildRequest relies on that to
     * pick the single-event request form.
     */
    private ArrayList<DrivinEvent> mDrivinEvents;
    private Context mContext;
    private int mRouteId;
    private int mEventTypeId;
    private int mDuration;

    public AddEventAPI(Context context, ArrayList<DrivinEvent> drivinEvents, int routeId) {
        mDrivinEvents = drivinEvents;
        mContext = context;
        mRouteId = routeId;
    }

    public AddEventAPI(Context context, int eventTypeId, int duration, int routeId) {
        mEventTypeId = eventTypeId;
        mDuration = duration;
        mRouteId = routeId;
        mContext = context;
    }

    @Override
    public Request buildRequest() {
        // The URL template is filled with the active vehicle's organization id, so an active
        // vehicle must be set in SessionCache before this runs.
        String url = String.format(API.VEHICLE_RESULT.getUrl(mContext, false),
                SessionCache.getCache(mContext).getActiveVehicle().getOrganizationId());

        // For route 42 and session name "driver one" this appends "/42/events?user=driver%20one";
        // Uri.encode keeps spaces or symbols in the name from breaking the query.
        url = url + "/" + String.valueOf(mRouteId) + "/events?user=" + Uri.encode(SessionCache.getCache(mContext).getActiveSession().name); //NOSONAR
        String body = getBodyAsJson(mDrivinEvents != null ? new AddEventRequest(mDrivinEvents)
                : new AddEventRequest(mContext, mEventTypeId, mDuration));

        return new JacksonAuthenticatedRequest<>(mContext, Request.Method.POST, url,
                AddEventAPI.AddEventResponse.class, body, getListener(), getErrorListener());
    }

    public static class AddEventRequest {

        private ArrayList<DrivinEvent> mDrivinEvents;
        private DrivinEvent mEvent;
        private String mTimestamp;
        private double mLat;
        private double mLng;

        public AddEventRequest(ArrayList<DrivinEvent> drivinEvents) {
            mDrivinEvents = drivinEvents;
        }

        public AddEventRequest(Context context, int eventTypeId, int duration) {
            mEvent = new DrivinEvent();
            mEvent.setEventType(eventTypeId);

            // The pattern has no zone suffix, so the UTC zone set on the next line is the only
            // thing that fixes what the timestamp means.
            DateFormat sdfUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
            mTimestamp = sdfUtc.format(Calendar.getInstance().getTime());
            mEvent.setTimestamp(mTimestamp);
            mEvent.setDuration(duration);

            RouteCache.SerializableLatLng coordinates = SessionCache.getCache(context).getLastLocation();
            // When no location has been cached yet, the event is sent with coordinates 0.0, 0.0.
            mLat = 0.0;
            mLng = 0.0;
            if(coordinates != null) {
                mLat = coordinates.getLatitude();
                mLng = coordinates.getLongitude();
            }

            mEvent.setLat(mLat);
            mEvent.setLng(mLng);

            mDrivinEvents = new ArrayList<>();
            mDrivinEvents.add(mEvent);
        }

        /**
         * This is the only getter Jackson sees, so the body is just {"events": [...]}; the
         * timestamp and coordinates reach the server through the DrivinEvent itself.
         */
        @JsonProperty("events")
        public ArrayList<DrivinEvent> getEvents() {
            return mDrivinEvents;
        }
    }

    /**
     * Unknown keys in the reply are ignored, so only "success" is read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AddEventResponse {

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
