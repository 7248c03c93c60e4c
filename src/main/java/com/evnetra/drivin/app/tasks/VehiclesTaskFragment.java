/*
 * Fetches the list of vehicles in a background task held by a retained fragment, calling
 * VehiclesApi.fetchVehicles with false. The result goes to the listener when one is attached.
 * Otherwise the status alone is held, and setListener later replays it once with the last task's
 * list. Starting a task clears any held status.
 */
package com.evnetra.drivin.app.tasks;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.apis.VehiclesApi;
import com.evnetra.drivin.app.utils.DrivinErrorManager;
import com.evnetra.drivin.app.utils.DrivinErrorManager.Status;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class maintains the task that fetch the list of vehicles
 */
public class VehiclesTaskFragment extends Fragment {

    public static final String TAG = "fragment_vehicles_task";

    public interface VehiclesTaskFragmentListener {
        void onTaskComplete(Status status, ArrayList<Vehicle> vehicles);
    }

    private VehiclesTaskFragmentListener mListener;
    private VehiclesTask mVehiclesTask;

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
     * Attaching a listener delivers a held result immediately and clears it, so it is delivered
     * once. Passing null only detaches.
     */
    public void setListener(VehiclesTaskFragmentListener listener) {
        mListener = listener;
        if (mListener != null && mPendingMessage != null) {
            mListener.onTaskComplete(mPendingMessage, mVehiclesTask.mVehicles);
            mPendingMessage = null;
        }
    }

    /**
     * Replaces the task reference, so a replay reports the newest task's vehicles.
     */
    public void startTask(Context ctx) {
        mVehiclesTask = new VehiclesTask(ctx);
        mVehiclesTask.execute();
    }

    private class VehiclesTask extends AsyncTask<Void, Void, Status> {

        private Context mContext;
        private ArrayList<Vehicle> mVehicles;

        public VehiclesTask(Context ctx) {
            mContext = ctx;
            mVehicles = new ArrayList<Vehicle>();
        }

        @Override
        protected void onPreExecute() {
            mPendingMessage = null;
        }

        @Override
        protected DrivinErrorManager.Status doInBackground(Void... voids) {

            TaskResponse<VehiclesApi.VehiclesResponse> response = VehiclesApi.fetchVehicles(mContext, false);

            // The list is filled only on OK. For any other status the listener receives an empty
            // list with that status.
            if (response.getTaskStatus() == DrivinErrorManager.Status.OK) {
                VehiclesApi.VehiclesResponse vehiclesResponse = response.getResponse().getBody();

                Collections.addAll(mVehicles, vehiclesResponse.getVehicles());
            }

            return response.getTaskStatus();
        }

        @Override
        protected void onPostExecute(DrivinErrorManager.Status status) {

            if (mListener != null) {
                mListener.onTaskComplete(status, mVehicles);
            } else {
                // Only the status is stored. setListener reads the vehicles from mVehiclesTask
                // when it replays.
                mPendingMessage = status;
            }
        }
    }
}
