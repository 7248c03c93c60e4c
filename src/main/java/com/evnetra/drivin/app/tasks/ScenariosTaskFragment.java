/*
 * Fetches the scenarios of a vehicle's organization in a background task held by a retained
 * fragment. After a successful fetch, ScenarioCache drops scenarios that are not in the new list.
 * The result goes to the listener when one is attached. Otherwise only the status is held in
 * mPendingMessage, and setListener replays it once together with the task's vehicle and list. Each
 * task start clears any held status.
 */
package com.evnetra.drivin.app.tasks;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.apis.ScenariosApi;
import com.evnetra.drivin.app.session.ScenarioCache;
import com.evnetra.drivin.app.utils.DrivinErrorManager;
import com.evnetra.drivin.app.utils.DrivinErrorManager.Status;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class maintains the task that fetch the list of scenarios
 * of the organization of a vehicle
 */
public class ScenariosTaskFragment extends Fragment {

    public static final String TAG = "fragment_scenario_task";

    public interface ScenariosTaskFragmentListener {
        void onTaskCompleteScenariosTask(Status status, Vehicle vehicle, ArrayList<Scenario> scenarios);
    }

    private ScenariosTaskFragmentListener mListener;
    private VehicleTask mVehicleTask;

    /**
     * Non-null only while a finished result is waiting for a listener.
     */
    private Status mPendingMessage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }


    /**
     * Attaching a listener while a result is held delivers it immediately and clears it, so it is
     * delivered once. Passing null only detaches, and later results are held.
     */
    public void setListener(ScenariosTaskFragmentListener listener) {
        mListener = listener;
        if (mListener != null && mPendingMessage != null) {
            mListener.onTaskCompleteScenariosTask(mPendingMessage, mVehicleTask.mVehicle, mVehicleTask.mScenarios);
            mPendingMessage = null;
        }
    }

    /**
     * Replaces the task reference, so a later replay reports this task's vehicle and scenarios.
     */
    public void startTask(Context ctx, Vehicle vehicle) {
        mVehicleTask = new VehicleTask(ctx, vehicle);
        mVehicleTask.execute();
    }

    private class VehicleTask extends AsyncTask<Void, Void, Status> {

        private Context mContext;
        private ArrayList<Scenario> mScenarios;
        private Vehicle mVehicle;

        public VehicleTask(Context ctx, Vehicle vehicle) {
            mContext = ctx;
            mVehicle = vehicle;
            mScenarios = new ArrayList<Scenario>();
        }

        @Override
        protected void onPreExecute() {
            mPendingMessage = null;
        }

        @Override
        protected DrivinErrorManager.Status doInBackground(Void... voids) {

            TaskResponse<ScenariosApi.ScenariosResponse> response = ScenariosApi.executeScenarios(mContext, mVehicle.getOrganizationId());

            if (response.getTaskStatus() == DrivinErrorManager.Status.OK) {
                ScenariosApi.ScenariosResponse scenariosResponse = response.getResponse().getBody();

                // The cache is pruned against the fetched list only on OK. After a failure the
                // cache is left as it was and the listener gets an empty list.
                Collections.addAll(mScenarios, scenariosResponse.getScenarios());
                ScenarioCache cache = ScenarioCache.getCache(mContext);
                cache.clearCacheOfScenariosNotInList(mScenarios);
            }

            return response.getTaskStatus();
        }

        @Override
        protected void onPostExecute(DrivinErrorManager.Status status) {

            if (mListener != null) {
                mListener.onTaskCompleteScenariosTask(status, mVehicle, mScenarios);
            } else {
                // Only the status is stored. The vehicle and scenarios are read from mVehicleTask
                // when the result is replayed.
                mPendingMessage = status;
            }
        }
    }
}
