/*
 * Lets the driver set an address's coordinates to the device's last known location. The map shows
 * the address with a marker when it already has coordinates. Tapping the georef layout asks for
 * confirmation, shows a progress dialog and calls process(). process() copies the cached last
 * location onto the address, flags it for update, stores it in the session cache and finishes the
 * activity. Every lifecycle callback is forwarded to the map manager only when the manager exists.
 * The manager's onConnect callback reveals the georef layout.
 */
package com.evnetra.drivin.app.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.ProgressDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.entities.DrivinAddress;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.MapViewManager;

import java.util.ArrayList;

/**
 * Receives onConnect from the map manager it creates, via setListener(this).
 */
public class GeorefFragment extends Fragment implements MapViewManager.MapViewManagerStatus {

    public static final String KEY_ADDRESS = "address";
    public static final String TAG = "fragment_georef";

    private ArrayList<Orden> mOrdenList;
    private MapViewManager mMapViewManager;
    private Address mAddress;
    private Vehicle mVehicle;
    private LinearLayout mGeorefLayout;
    private ProgressDialogFragment mProgressDialogFragment;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh instance takes the address from the arguments; a recreated one takes it from the
        // state saved below.
        if (savedInstanceState == null) {
            mAddress = getArguments().getParcelable(KEY_ADDRESS);
        } else {
            mAddress = savedInstanceState.getParcelable(KEY_ADDRESS);
        }
        if(savedInstanceState != null && mMapViewManager != null){
            mMapViewManager.onResume();
        } else {
            // Clearing the manager makes onCreateView build a new one.
            mMapViewManager = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The manager is built in onCreateView. This and the lifecycle callbacks below skip it
        // if its setup failed.
        if (mMapViewManager != null)
            mMapViewManager.onSaveInstanceState(outState);
        // Saves the address so that onCreate can restore it after recreation.
        outState.putParcelable(KEY_ADDRESS, mAddress);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mMapViewManager != null)
            mMapViewManager.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume, the address is replaced by the session cache's active address. process()
        // therefore edits that object.
        mAddress = SessionCache.getCache(getActivity()).getActiveAddress();
        if (mMapViewManager != null)
            mMapViewManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapViewManager != null)
            mMapViewManager.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMapViewManager != null)
            mMapViewManager.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapViewManager != null)
            mMapViewManager.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_georef, container, false);
        MapView mapView = (MapView)view.findViewById(R.id.mapview);
        // The try covers both the map setup and the labels. On any exception, the view is returned
        // partly filled and the georef layout has no click listener. The labels show the name and
        // then address_1, or address_1 and address_2 when there is no name.
        try{
            mContext = getActivity();
            if (mMapViewManager == null) {
                mMapViewManager = new MapViewManager(getActivity(), mapView, null, Looper.myLooper(),12, false);
                mMapViewManager.onCreate(savedInstanceState);
                mMapViewManager.setListener(this);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reads mAddress when it runs, not when it is built. A zero
                        // latitude or longitude is treated as not georeferenced: for example, lat
                        // 0 with lng -70 adds no marker.
                        if(mAddress.getLat() != 0.0d &&
                                mAddress.getLng() != 0.0d)
                            mMapViewManager.addIndividualMarker(
                                    mAddress, new LatLng(mAddress.getLat(), mAddress.getLng()));
                    }
                };
                mMapViewManager.initializeMapView(savedInstanceState, runnable);
            }
            // The context is assigned before the map manager is set up, so the catch can show
            // the toast and read the vehicle id.
            ((TextView)view.findViewById(R.id.txt_detail_address)).
                    setText(mAddress.getName() != null ? mAddress.getName() : mAddress.getAddress_1());
            ((TextView)view.findViewById(R.id.txt_detail_address_2)).
                    setText(mAddress.getName() == null ? mAddress.getAddress_2() : mAddress.getAddress_1());
            mGeorefLayout = (LinearLayout) view.findViewById(R.id.layout_georef_address);
            mGeorefLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    georef_address();
                }
            });

        } catch (Exception e){
            // Stays null if the context was never set, and is then logged as a null attribute.
            Integer vehicleId = null;
            if(mContext != null){
                Toast.makeText(mContext, mContext.getString(R.string.map_error), Toast.LENGTH_SHORT).show();
                vehicleId = SessionCache.getCache(mContext).getActiveVehicle().getVehicleId();
            }
            Answers.getInstance().logCustom(new CustomEvent("Map error")
                    .putCustomAttribute("description", e.getMessage())
                    .putCustomAttribute("vehicle_id", vehicleId));
        }
        return view;
    }

    /**
     * Reads the last location from the session cache and wraps it in a DrivinAddress together with
     * this address's id. The DrivinAddress's act coordinates are narrowed to float and written
     * onto the address. Both update flags are set. The address is then stored as the active
     * address and in the address list, through the context set in onCreateView. Finally the
     * progress dialog is dismissed, allowing state loss, and the activity is finished.
     */
    public void process() {
        SessionCache cache = SessionCache.getCache(getActivity());
        RouteCache.SerializableLatLng lastLocation = cache.getLastLocation();
        DrivinAddress address = new DrivinAddress(lastLocation.getLatitude(), lastLocation.getLongitude(), mAddress.getId());
        mAddress.setLat((float) address.getActLatitude());
        mAddress.setLng((float) address.getActLongitude());
        mAddress.setShouldUpdateAddress(true);
        mAddress.setShouldUpdate(true);
        SessionCache.getCache(mContext).setActiveAddress(mAddress);
        SessionCache.getCache(mContext).updateAddressList(mAddress);
        if (mProgressDialogFragment != null) {
            mProgressDialogFragment.dismissAllowingStateLoss();
        }
        getActivity().finish();
    }

    public void georef_address() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_georef)
                .setMessage(R.string.dialog_confirm_georef)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Reuses a progress dialog already registered under this tag; otherwise it
                        // creates one with empty arguments. process() then runs right away on the
                        // same thread.
                        mProgressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("fragment_dialog_progress");
                        if (mProgressDialogFragment == null) {
                            mProgressDialogFragment = new ProgressDialogFragment();
                            Bundle arguments = new Bundle();
                            mProgressDialogFragment.setArguments(arguments);
                        }
                        mProgressDialogFragment.show(getActivity(), getString(R.string.progress_processing),
                                getString(R.string.progress_processing));
                        process();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .create()
                .show();
    }

    @Override
    public void onConnect() {
        // The check covers a callback that arrives before the view is built or after a failed
        // setup.
        if (mGeorefLayout != null)
            mGeorefLayout.setVisibility(View.VISIBLE);
    }
}
