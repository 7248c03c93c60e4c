/*
 * Shows a map for one vehicle through a MapViewManager. onCreate reads the vehicle from the
 * arguments on first creation, or from the saved state on recreation. onViewCreated builds the
 * manager with the application context and its timer switched on, then initializes the map. Every
 * later lifecycle callback, including low memory, forwards to the manager without a null check.
 * These callbacks therefore rely on onViewCreated having run first.
 */
package com.evnetra.drivin.app.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.utils.MapViewManager;

public class LightTrackingFragment extends Fragment{

    public static final String KEY_VEHICLE = "vehicle";
    public static final String TAG = "light_tracking_fragment";

    private Vehicle mVehicle;
    private GoogleMap mGoogleMap;
    private MapView mMapView;
    /**
     * Neither this field nor mGoogleMap nor MAP_TAG is read anywhere in this class.
     */
    private static final Object sLock = new Object();
    private Context mContext;
    private View mView;
    private MapViewManager mMapViewManager;
    private static final String MAP_TAG = "light_tracking_map";

    public LightTrackingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState == null){
            Bundle args = getArguments();
            mVehicle = args.getParcelable(KEY_VEHICLE);

        }else{
            mVehicle = savedInstanceState.getParcelable(KEY_VEHICLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_light_tracking, container, false);
        mContext = getActivity();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMapView = (MapView)view.findViewById(R.id.mapview);
        // Passes the application context rather than the activity, unlike GeorefFragment, which
        // passes the activity.
        mMapViewManager = new MapViewManager(getActivity().getApplicationContext(), mMapView, Looper.myLooper());
        mMapViewManager.onCreate(savedInstanceState);
        // The timer is switched on before initializeMapView is called.
        mMapViewManager.setTimerActive(true);
        mMapViewManager.initializeMapView(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapViewManager.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapViewManager.onResume();
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapViewManager.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapViewManager.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapViewManager.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapViewManager.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapViewManager.onLowMemory();
    }
}
