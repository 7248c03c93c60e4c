/*
 * Fetches the routes for a vehicle and scenario in the background. On OK it collects the routes,
 * the reason lists, the first route's addresses, the menu settings and the server time. It also
 * copies the route's plate and vehicle id into the Vehicle object and writes the GPS and stop
 * settings to SessionCache. Finally, RouteCache drops routes that are not in the new list. A
 * message is chosen for every outcome. The listener gets all of it when the task completes; with
 * no listener, the status is held and setListener replays it once.
 */
package com.evnetra.drivin.app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.apis.RoutesApi;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * This class handles the task that fetch the routes
 */
public class VehicleTask extends AsyncTask<Void, Void, DrivinErrorManager.Status> {

    public static final String TAG = "fragment_route_task";

    public interface RoutesTaskFragmentListener {
        void onTaskCompleteRoutesTask(DrivinErrorManager.Status status, Vehicle vehicle, Scenario scenario, ArrayList<Route> routes, ArrayList<Reason> reasons, ArrayList<Reason> reasonsApproved, ArrayList<Address> addressList, AppSettings settings, String message, ArrayList<Reason> recollectionReasons, ArrayList<Reason> deliverReasons,long serverTime, ArrayList<Reason> mReasonsAuthVisit);
    }

    /**
     * Created empty in the constructor, so after a failed fetch the listener receives empty lists
     * and a default AppSettings.
     */
    private ArrayList<Route> mRoutes;
    private ArrayList<Address> mAddresses;
    private ArrayList<Reason> mReasons;
    private ArrayList<Reason> mReasonsApproved;

    private ArrayList<Reason> mReasonsAuthVisit;
    private ArrayList<Reason> mReasonPickUpRejected;
    private ArrayList<Reason> mReasonPickUpRejected2;
    private RoutesTaskFragmentListener mListener;

    private AppSettings mAppSettings;
    private long mServerTime;
    private Context mContext;

    private Vehicle mVehicle;
    private Scenario mScenario;

    /**
     * Non-null only while a finished result is waiting for a listener; cleared in onPreExecute and
     * after a replay.
     */
    private DrivinErrorManager.Status mPendingMessage;

    private String mMessage;

    public VehicleTask(Context ctx, Vehicle vehicle, Scenario scenario, RoutesTaskFragmentListener listener) {
        mContext = ctx;
        mVehicle = vehicle;
        mScenario = scenario;
        mListener = listener;
        mRoutes = new ArrayList<Route>();
        mAddresses = new ArrayList<Address>();
        mReasons = new ArrayList<Reason>();
        mReasonsApproved =new ArrayList<Reason>();
        mAppSettings = new AppSettings();
        mReasonsAuthVisit = new ArrayList<Reason>();
        mReasonPickUpRejected = new ArrayList<Reason>();
        mReasonPickUpRejected2 = new ArrayList<Reason>();


    }

    /**
     * Replays a held result once, then clears it. The replay passes the held mMessage.
     */
    public void setListener(RoutesTaskFragmentListener listener) {
        mListener = listener;
        if (mListener != null && mPendingMessage != null) {
            mListener.onTaskCompleteRoutesTask(mPendingMessage, mVehicle, mScenario, mRoutes, mReasons,mReasonsApproved,  mAddresses, mAppSettings, mMessage, mReasonPickUpRejected,mReasonPickUpRejected2,mServerTime,mReasonsAuthVisit);

            mPendingMessage = null;
        }
    }

    @Override
    protected void onPreExecute() {
        // Drops any held result, so a replay never mixes an old status with new data.
        mPendingMessage = null;
    }

    @Override
    protected DrivinErrorManager.Status doInBackground(Void... voids) {

         TaskResponse<RoutesApi.RoutesResponse> response = RoutesApi.executeRoutes(mContext, mVehicle, mScenario);
        if (response.getTaskStatus() == DrivinErrorManager.Status.OK) {
            RoutesApi.RoutesResponse routesResponse = response.getResponse().getBody();

            Collections.addAll(mRoutes, routesResponse.getRoute());
            HashMap<String, Boolean> map = new HashMap<String, Boolean>();

            map.put("IS_LITE_TRACKING", mRoutes.size() == 0);
            // The passed-in Vehicle is changed in place, so the caller's instance gets the plate
            // and id from the route.
            mVehicle.setLicensePlate(routesResponse.getRoute().getVehicle_code());
            mVehicle.setVehicleId(routesResponse.getRoute().getVehicle_id());

            mReasonPickUpRejected = routesResponse.getmReasonsPickUpRejected();
            mReasonPickUpRejected2 = routesResponse.getmReasonsPickUpRejected2();
            mReasons = routesResponse.getReasons();
            mReasonsApproved = routesResponse.getReasonsApproved();
            mReasonsAuthVisit = routesResponse.getmReasonsAuthVisit();

            // Addresses are taken from the first route in mRoutes.
            mAddresses =mRoutes.get(0).getAddresses();
            mAppSettings = routesResponse.getMenuSettings();
            mServerTime = routesResponse.getParsedDateTime();


            SessionCache cache = SessionCache.getCache(mContext);
            cache.setUseGpsTracker(routesResponse.getUseGpsTracker());
            cache.setStopArea(routesResponse.getStopArea());
            cache.setStopTime(routesResponse.getStopTime());
            cache.setmKnownStopArea(routesResponse.getmKnownStopArea());

            // A zero offline threshold from the server leaves the menu settings' own value in
            // place. Any other value overrides it, e.g. 30 sets the threshold to 30.
            if(routesResponse.getmMinutsOffline()!= 0){
                mAppSettings.setmMinutsThreesholdOffline(routesResponse.getmMinutsOffline());
            }
            RouteCache.getCache(mContext).clearCacheOfRoutesNotInList(mRoutes);
        }

        // The server message is used whenever the response carries one, even on OK. Without one,
        // the message text of UNKNOWN_ERROR is used.
        if (response.getResponse() != null && response.getResponse().getMessage() != null) {
            mMessage = response.getResponse().getMessage();
        } else {
            mMessage = DrivinErrorManager.Status.UNKNOWN_ERROR.getStatusMessage();
        }

        return response.getTaskStatus();
    }

    @Override
    protected void onPostExecute(DrivinErrorManager.Status status) {

        if (mListener != null) {
            mListener.onTaskCompleteRoutesTask(status, mVehicle, mScenario, mRoutes, mReasons,mReasonsApproved,mAddresses, mAppSettings, mMessage,mReasonPickUpRejected,mReasonPickUpRejected2,mServerTime,mReasonsAuthVisit);
        } else {
            // Only the status is held; the data stays in this task's fields until setListener
            // replays it.
            mPendingMessage = status;
        }
    }
}
