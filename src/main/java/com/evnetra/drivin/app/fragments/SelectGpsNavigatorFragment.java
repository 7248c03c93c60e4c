/*
 * Shows a dialog with two choices for driving to one address: the Google Maps app, or the
 * coordinates handed to WazeManager. The address and context are set by newInstance. If the
 * address was not set, onCreateView takes the active address from SessionCache. Each click
 * listener reads the address only when tapped.
 */
package com.evnetra.drivin.app.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.WazeManager;

public class SelectGpsNavigatorFragment extends DialogFragment{

    private Address mAddress;
    private Context mContext;

    /**
     * The values are set as plain fields, not as arguments. After the system recreates the
     * fragment they are null, and the fallbacks in onCreateView apply.
     */
    public static SelectGpsNavigatorFragment newInstance(Address mAddress, Context context){
        SelectGpsNavigatorFragment selectGpsNavigatorFragment = new SelectGpsNavigatorFragment();
        selectGpsNavigatorFragment.mAddress = mAddress;
        selectGpsNavigatorFragment.mContext = context;
        return selectGpsNavigatorFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no context from newInstance, the hosting activity is used for the SessionCache
        // lookup below.
        if (mContext == null) mContext = getActivity();

        // This must run before the dialog's content is shown, because a window feature cannot be
        // requested after that.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.select_gps_navigator,container,false);

        if(mAddress == null){
            mAddress = SessionCache.getCache(mContext).getActiveAddress();
            if(mAddress == null) dismissAllowingStateLoss();
        }

        RelativeLayout rl_google = (RelativeLayout) view.findViewById(R.id.layout_navigate_with_google);
        RelativeLayout rl_waze = (RelativeLayout) view.findViewById(R.id.layout_navigate_with_waze);

        rl_google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coordinates are joined as "lat,lng". For example, lat -33.45 and lng -70.66
                // give destination=-33.45,-70.66 with driving mode and direct navigation.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + mAddress.getLat() + "," + mAddress.getLng() + "&travelmode=driving&dir_action=navigate"));
                // Setting the package makes the intent resolve only to the Google Maps app, not a
                // browser or chooser.
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);
            }
        });

        rl_waze.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                LatLng mLatLng = new LatLng(mAddress.getLat(),mAddress.getLng());

                WazeManager wazeManager = new WazeManager(getActivity(), mLatLng);
                wazeManager.openWaze();
            }
        });

        return view;
    }
}
