/*
 * Fetches the route list for one organization and scenario as an authenticated GET, filtered by
 * the active session's user name in the query string. executeRoutes takes the organization id from
 * a Vehicle and the scenario id from a Scenario, then hands the call to NetworkManager.fetch. The
 * reply is mapped into RoutesResponse, which holds the route and several reason lists. It also
 * holds GPS and stop-detection thresholds, app settings, an offline alert value and the server's
 * clock as a string. getParsedDateTime turns that string into epoch milliseconds.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.JacksonAuthenticatedRequest;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.tasks.TaskResponse;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Routes API call. Executes a GET request for the route list of an organization and scenario.
 */
public class RoutesApi extends AbstractApi<Void, RoutesApi.RoutesResponse> {

    private Context mContext;
    private int     mOrganizationId;
    private int     mScenarioId;
    
    /**
     * Creates a new instance of RoutesApi and executes the request synchronously. This methods executes
     * the request synchronously, so it should be kept confined to a Task, so that it doesn't run on an UI thread.
     * The vehicle defines the organization and the scenario defines which routes need to be fetched.
     * @param context
     * @param vehicle
     * @param scenario
     * @return
     */
    public static TaskResponse<RoutesResponse> executeRoutes(Context context, Vehicle vehicle, Scenario scenario) {
        // A null vehicle or scenario throws before any request is made, because their ids are read
        // here.
        RoutesApi api = new RoutesApi(context, vehicle.getOrganizationId(), scenario.getId());
        return NetworkManager.getNetworkManager(context).fetch(api);
    }

    public RoutesApi(Context context, int organizationId, int scenarioId) {
        mContext = context;
        mOrganizationId = organizationId;
        mScenarioId = scenarioId;
    }

    /**
     * Serializes with a new ObjectMapper, logs the JSON under "tag", and returns null when
     * serialization fails; buildRequest below sends no body and does not call it.
     */
    public String getBody(RoutesRequest request) {
		ObjectMapper om = new ObjectMapper();
		try {
			String result;
			result = om.writeValueAsString(request);
			Log.i("tag", result);
			return result;
		} catch (JsonProcessingException e) {
			return null;
		}
	}

	@Override
	public boolean isAuthenticated() {
		return true;
	}

    @Override
    public Request buildRequest() {
        // Uri.encode percent-encodes the session name, so a name like "ana maria" goes out as
        // "user=ana%20maria". The active session must exist, or reading its name throws.
        String url = API.ROUTE_LIST.getUrl(mContext, mOrganizationId, mScenarioId) + "?user=" + Uri.encode(SessionCache.getCache(mContext).getActiveSession().name);
		// The body is null because this GET carries everything in the URL.
		return new JacksonAuthenticatedRequest<RoutesResponse>(mContext, Request.Method.GET, url, RoutesResponse.class, null, getListener(), getErrorListener());
	}

    static public class RoutesRequest {

		private Route mEvents;

		public RoutesRequest(Route routes) {
			mEvents = routes;
		}

		@JsonProperty("route")
		public Route getEvents() {
			return mEvents;
		}
	}

    /**
     * Unknown keys are ignored, so the server can add fields without breaking parsing of the route
     * list.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RoutesResponse {

        private String mServerTime;
        private ArrayList<Reason> mReasons;
        private ArrayList<Reason> mReasonsPickUpRejected;
        private ArrayList<Reason> mReasonsPickUpRejected2;
        private ArrayList<Reason> mReasonsApproved;
        private ArrayList<Reason> mReasonsAuthVisit;
        private Route          mRoute;
        private AppSettings        mAppSettings;
        /**
         * These initial values hold when the reply omits the key, because Jackson only calls a
         * setter for keys that are present: tracking stays on and the stop thresholds stay 0.
         */
        private boolean            mUseGPSTracker = true;
        private int                mStopTime = 0;
        private int                mStopArea = 0;
        /**
         * This field has no initializer, so a reply without "offline_alert" leaves it at 0.
         */
        private int                mMinutsOffline;
        private int                mKnownStopArea = 0;

        @JsonProperty("reasons_pickup_rejected")
        public ArrayList<Reason> getmReasonsPickUpRejected() {
            return mReasonsPickUpRejected;
        }

        @JsonProperty("reasons_pickup_rejected")
        public void setmReasonsPickUpRejected(ArrayList<Reason> reasons) {
            mReasonsPickUpRejected = reasons;
        }

        @JsonProperty("reasons_pickup_rejected_2")
        public ArrayList<Reason> getmReasonsPickUpRejected2() {
            return mReasonsPickUpRejected2;
        }

        @JsonProperty("reasons_pickup_rejected_2")
        public void setmReasonsPickUpRejected2(ArrayList<Reason> reasons) {
            mReasonsPickUpRejected2 = reasons;
        }

        @JsonProperty("reasons")
        public ArrayList<Reason> getReasons() {
            return mReasons;
        }

        @JsonProperty("reasons")
        public void setReasons(ArrayList<Reason> reasons) {
            mReasons = reasons;
        }

        @JsonProperty("track")
        public boolean getUseGpsTracker() {
            return mUseGPSTracker;
        }

        @JsonProperty("track")
        public void setUseGpsTracker(boolean useGPSTracker) {
            mUseGPSTracker = useGPSTracker;
        }

        @JsonProperty("stop_time")
        public int getStopTime() {
            return mStopTime;
        }

        @JsonProperty("stop_time")
        public void setStopTime(int stopTime) {
            mStopTime = stopTime;
        }

        @JsonProperty("stop_area")
        public int getStopArea() {
            return mStopArea;
        }

        @JsonProperty("stop_area")
        public void setStopArea(int stopArea) {
            mStopArea = stopArea;
        }

        @JsonProperty("reasons_approved")
        public ArrayList<Reason> getReasonsApproved() {
            return mReasonsApproved;
        }

        @JsonProperty("reasons_approved")
        public void setReasonsApproved(ArrayList<Reason> mReasonsApproved) {
            this.mReasonsApproved = mReasonsApproved;
        }

        @JsonProperty("route")
        public Route getRoute() {
            return mRoute;
        }

        @JsonProperty("route")
        public void setRoute(Route route) {
            mRoute = route;
        }

        @JsonProperty("app_settings")
        public AppSettings getMenuSettings() {
            return mAppSettings;
        }

        @JsonProperty("app_settings")
        public void setMenuSettings(AppSettings carouselSettings) {
            mAppSettings = carouselSettings;
        }

        @JsonProperty("offline_alert")
        public int getmMinutsOffline() {
            return mMinutsOffline;
        }

        @JsonProperty("offline_alert")
        public void setmMinutsOffline(int mMinutsOffline) {
            this.mMinutsOffline = mMinutsOffline;
        }

        @JsonProperty("stop_known_area")
        public int getmKnownStopArea() {
            return mKnownStopArea;
        }

        @JsonProperty("stop_known_area")
        public void setmKnownStopArea(int mKnownStopArea) {
            this.mKnownStopArea = mKnownStopArea;
        }

        @JsonProperty("datetime")
        public String getmServerTime() {
            return mServerTime;
        }

        @JsonProperty("datetime")
        public void setmServerTime(String mServerTime) {
            this.mServerTime = mServerTime;
        }

        @JsonIgnore
        public long getParsedDateTime() {
            try {
                // The pattern expects a numeric zone offset after the seconds, such as "+0000".
                // Locale.US keeps parsing the same whatever the device locale is. A new formatter
                // is made on each call because SimpleDateFormat instances are not thread-safe.
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                return sdf.parse(mServerTime).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1L;
        }

        @JsonProperty("reasons_authorization_visit")
        public ArrayList<Reason> getmReasonsAuthVisit() {
            return mReasonsAuthVisit;
        }

        @JsonProperty("reasons_authorization_visit")
        public void setmReasonsAuthVisit(ArrayList<Reason> mReasonsAuthVisit) {
            this.mReasonsAuthVisit = mReasonsAuthVisit;
        }
    }
}
