/*
 * Shows the license plate of the Vehicle passed in the fragment's arguments under KEY_VEHICLE. The
 * arguments must be set before onCreate, because onCreate reads the vehicle from them and
 * onCreateView uses it to fill the truck text view.
 */
package com.evnetra.drivin.app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Vehicle;

public class LugarDetalleFragment extends Fragment {
    public static final String TAG = "fragment_lugar_detalle";

    public static final String KEY_VEHICLE = "vehicle";

    private Vehicle mVehicle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing arguments bundle throws here, and a missing vehicle makes onCreateView throw.
        mVehicle = getArguments().getParcelable(KEY_VEHICLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lugar_detalle, container, false);

        TextView textVehicle = (TextView)view.findViewById(R.id.txt_truck);
        textVehicle.setText(mVehicle.getLicensePlate());

        return view;
    }

}
