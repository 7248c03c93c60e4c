/*
 * Lets the driver find an order by code, typed or scanned, among a given list of addresses and
 * open that address's orders. The search button walks every order of every address, stores the
 * matching address and its orders in SessionCache and starts the orders activity; a null list just
 * closes the dialog. Codes arrive from the camera scanner activity through onActivityResult, or
 * from a broadcast receiver registered between onResume and onPause, and both paths fill the field
 * and click search. The instance is retained, so the addresses and context passed to newInstance
 * survive recreation.
 */
package com.evnetra.drivin.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evnetra.drivin.app.CxpBarCode.DataEditing;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.NewScannerActivity;
import com.evnetra.drivin.app.activities.OrdenesActivity;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class SearchByCodeFragment extends DialogFragment implements DataEditing.OnfinishScannerListener {

    private EditText mTextCode;
    private ArrayList<Address> mAddresses;
    private Context mContext;
    /**
     * Same value as the extra read from the camera scanner's result.
     */
    public static final String KEY_OT = "otot";
    /**
     * Matches the request code used when opening the orders activity, so an order_code extra it
     * returns fills the field.
     */
    private int mRequestCode = 1;
    private View scan_button;
    private DataEditing dataEditing;

    /**
     * Values go into fields, not arguments; they survive recreation only because onCreate retains
     * the instance.
     */
    public static SearchByCodeFragment newInstance(ArrayList<Address> addresses, Context context) {
        SearchByCodeFragment fragment = new SearchByCodeFragment();
        fragment.mAddresses = addresses;
        fragment.mContext = context;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.search_by_order_code, container, false);
        mTextCode = (EditText) view.findViewById(R.id.txt_order_code);
        LinearLayout scan_barcode_button = (LinearLayout) view.findViewById(R.id.layout_scan_barcode);
        scan_barcode_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera and storage must both be granted; otherwise both are requested and the
                // user has to tap again after answering.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(mContext, NewScannerActivity.class);
                    intent.putExtra(NewScannerActivity.KEY_ACTION, NewScannerActivity.ACTION_SCAN_SIMPLE);
                    startActivityForResult(intent, 200);
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        });
        scan_button = view.findViewById(R.id.layout_search_order_by_code);
        scan_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Addresses and orders are walked in list order, and the first exact,
                // case-sensitive code match wins. With forced sequence, the first address reached
                // that is neither available nor closed stops the search. For addresses A
                // (available, order X) and B (unavailable, open, order Y), code X opens A, but
                // code Y or any code not in A shows the not-allowed toast.
                if (mAddresses != null) {
                    for (Address address : mAddresses) {
                        if (address.getOrders() != null) {
                            for (Orden orden : address.getOrders()) {
                                if (SessionCache.getCache(mContext).getMenuSettings().isForce_sequence()) {
                                    if (!address.isIs_available() && !address.getClosed()) {
                                        Toast.makeText(mContext, getString(R.string.not_allowed), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                                if (orden.getCode().equals(mTextCode.getText().toString())) {
                                    SessionCache cache = SessionCache.getCache(mContext);
                                    cache.setActiveAddress(address);
                                    cache.setOrdenList(address.getOrders());
                                    Intent intent = OrdenesActivity.getIntent(getActivity(), address, address.getOrders(), cache.getActiveVehicle());
                                    startActivityForResult(intent, 1);
                                    return;
                                }
                            }
                        }
                    }
                    // Reached only when no order matched and no sequence block applied.
                    Toast.makeText(mContext, R.string.order_not_found, Toast.LENGTH_SHORT).show();
                } else
                    dismiss();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == mRequestCode) {
            if (data != null) {
                mTextCode.setText(data.getStringExtra("order_code"));
            }
        }

        // A successful scan fills the field and clicks search at once, so a scanned code follows
        // the same rules as a typed one.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                mTextCode.setText(data.getStringExtra("otot"));
                scan_button.performClick();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        registerScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterScanner();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("TAG", "onStop: se detuvo emdk motorola");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The receiver is created once and registered on each resume, and onPause unregisters it so
     * the calls stay paired. Any failure is only printed.
     */
    private void registerScanner() {
        try {
            if (dataEditing == null)
                dataEditing = new DataEditing(this, true);
            mContext.registerReceiver(dataEditing, new IntentFilter("action.chilexpress.BARCODE_DATA"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void unregisterScanner() {
        try {
            if (dataEditing != null) {
                mContext.unregisterReceiver(dataEditing);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Callback from the broadcast scanner; like the camera path, it fills the field and starts the
     * search.
     */
    @Override
    public void finishScanner(String barcodeValue, String label) {
        mTextCode.setText(barcodeValue);
        scan_button.performClick();
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog the dismiss message is cleared before the view goes, so tearing
        // the view down on recreation does not dismiss the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
