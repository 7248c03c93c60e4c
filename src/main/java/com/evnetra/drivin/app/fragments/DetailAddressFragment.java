/*
 * Shows the detail screen for one route stop. This covers the stop's KPIs, contact and first-order
 * data, and actions to pick a navigator, contact the client, georeference the stop or continue to
 * its orders. The stop comes from the fragment arguments and is replaced by the session cache's
 * active address when arguments give none and on every resume. Deposit stops show only their
 * address and KPIs, with the contact, order and continue controls hidden. When the orders screen
 * returns RESULT_OK for request code 1, the host activity is finished.
 */
package com.evnetra.drivin.app.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.TipoVisita;
import com.evnetra.drivin.app.activities.GeorefActivity;
import com.evnetra.drivin.app.activities.OrdenesActivity;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;
import java.util.HashMap;

public class DetailAddressFragment extends Fragment {

    public static final String TAG = "fragment_ordenes";

    public final static String KEY_VEHICLE = "vehicle";
    public final static String KEY_ORDERS = "orders";
    public final static String KEY_ROUTE = "route";
    public static final String KEY_ADDRESSES = "addresses";
    public static final String KEY_ORDENES = "ordenes";
    public static final String KEY_ORDER = "order";
    public static final String KEY_ADDRESS = "address";


    private Vehicle mVehicle;

    private ArrayList<Orden> mOrdenList;

    private Address mAddress;
    private TextView textTitleAddres;
    private Button mContinueLayoutButton;



    private TextView mTextViewOfficeName;
    private TextView mTextView_contactName;
    private TextView mTextView_contactPhone;
    private TextView mTextView_TCCname;
    private TextView mTextView_TCC;
    private TextView mTextView_product;
    private TextView mTextView_service;
    private TextView mTextView_ot;
    private TextView mTextView_address2;

    public DetailAddressFragment() {
        // Required empty public constructor
    }




    /**
     * getArguments() must return a bundle here, so the fragment has to be created with arguments.
     * Only the vehicle, order list and address keys are read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mVehicle = args.getParcelable(KEY_VEHICLE);
        mOrdenList = args.getParcelableArrayList(KEY_ORDENES);
        mAddress=args.getParcelable(KEY_ADDRESS);

    }

    /**
     * Runs after onCreateView, so the views already built keep the earlier address. Click handlers
     * read mAddress at click time and therefore use the cached active address.
     */
    @Override
    public void onResume() {
        super.onResume();
        SessionCache sessionCache = SessionCache.getCache(getActivity());
        mAddress = sessionCache.getActiveAddress();

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_address, container, false);
        SessionCache sessionCache;
        // Falls back to the session cache's active address when the arguments carried none.
        if (mAddress==null){
             sessionCache = SessionCache.getCache(getActivity());
            mAddress = sessionCache.getActiveAddress();
        }

        // Each of the four KPI keys must be present, since each value is converted with
        // toString().
        final HashMap kpi  = mAddress.getKPI();
        ((TextView) view.findViewById(R.id.lblETA)).setText(mAddress.getDelivery_time_human());
        ((TextView) view.findViewById(R.id.lblVolume)).setText(kpi.get("Kg").toString().substring(0, kpi.get("Kg").toString().indexOf(".")));
        ((TextView) view.findViewById(R.id.lblOrders)).setText(kpi.get("orders_count").toString());
        ((TextView) view.findViewById(R.id.lblTW)).setText(kpi.get("time_windows").toString());
        ((TextView) view.findViewById(R.id.lblST)).setText(kpi.get("service_time").toString());


        mContinueLayoutButton = (Button) view.findViewById(R.id.layout_continue_button);

        // The georeference row is shown only for a stop whose latitude and longitude are both
        // exactly 0. The branch below may hide it again.
        if(mAddress.getLng()==0 && mAddress.getLat()==0) {
            view.findViewById(R.id.layout_select_gps_navigator).setVisibility(View.GONE);
            view.findViewById(R.id.layout_georef_address).setVisibility(View.VISIBLE);
        }

        // Hides the navigator row in every case, whatever the coordinates.
        view.findViewById(R.id.layout_select_gps_navigator).setVisibility(View.GONE);
        view.findViewById(R.id.layout_select_gps_navigator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectGpsNavigatorFragment dialogFragment = SelectGpsNavigatorFragment.newInstance(mAddress, getActivity());
                dialogFragment.show(getFragmentManager(), "select gps navigator");
            }
        });

        view.findViewById(R.id.layout_select_contact_method).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectContactMethodFragment dialogFragment = SelectContactMethodFragment.newInstance(mAddress.getContactName(), mAddress.getContactPhone(), mAddress.getContactEmail(), getActivity());
                dialogFragment.show(getFragmentManager(), "select contact method");
            }
        });

        view.findViewById(R.id.layout_georef_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent intent = null;

                intent = GeorefActivity.getIntent(getActivity(), mAddress);

                startActivity(intent);
            }
        });

            // The continue action is wired only while tracking is active and the stop is not a
            // deposit. Otherwise both the continue button and the georeference row are hidden.
            if (SessionCache.getCache(getActivity()).getActiveTracking() && !mAddress.isDeposit()) {
                mContinueLayoutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        continueToOrden();
                    }
                });
            }else{
                mContinueLayoutButton.setVisibility(View.GONE);

                view.findViewById(R.id.layout_georef_address).setVisibility(View.GONE);
        }
        // Deposits have no client name or contact, so those sections are hidden.
        if (mAddress.isDeposit()){
            view.findViewById(R.id.address_name_container).setVisibility(View.GONE);
            ((RelativeLayout)view.findViewById(R.id.layout_select_contact_method)).setVisibility(View.GONE);
        }


        // Binds and fills the text rows after the visibility rules above have been applied.
        findViews(view);

        return view;
    }

    private void findViews(View view) {
        mTextViewOfficeName = (TextView)view.findViewById(R.id.mTextViewOfficeName);
        textTitleAddres = (TextView)view.findViewById(R.id.ordernes_text_title_address);
        mTextView_contactName = (TextView)view.findViewById(R.id.mTextView_contactName);
        mTextView_contactPhone = (TextView)view.findViewById(R.id.mTextView_contactPhone);
        mTextView_TCCname = (TextView)view.findViewById(R.id.mTextView_TCCname);
        mTextView_TCC = (TextView)    view.findViewById(R.id.mTextView_TCC);
        mTextView_product = (TextView)        view.findViewById(R.id.mTextView_product);
        mTextView_service = (TextView)        view.findViewById(R.id.mTextView_service);
        mTextView_ot  = (TextView)        view.findViewById(R.id.mTextView_ot);
        mTextView_address2  = (TextView)        view.findViewById(R.id.mTextView_address2);


        // A deposit shows only the address line. Every client and order line is hidden.
        if(mAddress.isDeposit()){
            textTitleAddres.setText(getString(R.string.address)+ ": " + mAddress.getAddress_1());
            mTextViewOfficeName.setVisibility(View.GONE);
            mTextView_address2.setVisibility(View.GONE);
            mTextView_contactName.setVisibility(View.GONE);
            mTextView_contactPhone.setVisibility(View.GONE);
            mTextView_TCCname.setVisibility(View.GONE);
            mTextView_TCC.setVisibility(View.GONE);
            mTextView_product.setVisibility(View.GONE);
            mTextView_service.setVisibility(View.GONE);
            mTextView_ot.setVisibility(View.GONE);
        }else{
            // Each line falls back to the not_specified text when its value is null.
            mTextViewOfficeName.setText(getString(R.string.office_name) + ": " +
                            (mAddress.getAddress_name()!=null? mAddress.getAddress_name() : getString(R.string.not_specified)));
            textTitleAddres.setText(getString(R.string.address) +": "+ mAddress.getAddress_1());
            mTextView_contactName.setText(getString(R.string.address_contact)+": "+
                            (mAddress.getContactName()!=null?mAddress.getContactName() : getString(R.string.not_specified)));
            mTextView_contactPhone.setText(getString(R.string.number)+": "+
                            (mAddress.getContactPhone()!=null?mAddress.getContactPhone():getString(R.string.not_specified)));
            // Business name, product, service and order code all come from the first order of the
            // stop. A non-deposit stop must therefore have at least one order.
            mTextView_TCCname.setText(getString(R.string.business_name)+" "+
                            (((Orden) mAddress.getOrders().get(0)).getmTCCname()!=null?((Orden) mAddress.getOrders().get(0)).getmTCCname():getString(R.string.not_specified)));
            mTextView_TCC.setText("TCC: "+
                            (mAddress.getmTCCcode()!=null? mAddress.getmTCCcode():getString(R.string.not_specified)));
            mTextView_product.setText(getString(R.string.product_cxp)+" "+
                    (((Orden) mAddress.getOrders().get(0)).getCod_producto()!=null? ((Orden) mAddress.getOrders().get(0)).getCod_producto():getString(R.string.not_specified)));
            mTextView_service.setText(getString(R.string.service_cxp)+" "+
                    (((Orden) mAddress.getOrders().get(0)).getmService()!=null?((Orden) mAddress.getOrders().get(0)).getmService():getString(R.string.not_specified)));
            mTextView_ot.setText(getStringByVisitType((Orden) mAddress.getOrders().get(0))+
                    (((Orden) mAddress.getOrders().get(0)).getCode()  !=null? ((Orden) mAddress.getOrders().get(0)).getCode():getString(R.string.not_specified)));
            mTextView_address2.setText(getString(R.string.complement) +
                    (mAddress.getAddress_2()!=null?mAddress.getAddress_2():getString(R.string.not_specified)));
        }


    }

    /**
     * Picks the label placed before the order code. The sheet label is used when checkIsRetiro is
     * true for the order's visit type, and "OT: " otherwise.
     */
    private String getStringByVisitType(Orden orden) {
        return TipoVisita.checkIsRetiro(orden.getTipo_visita())  ?  getString(R.string.sheet)+": " : "OT: ";
    }

    /**
     * Request code 1 is the value onActivityResult checks.
     */
    public void continueToOrden() {
        startActivityForResult(OrdenesActivity.getIntent(getActivity(), mAddress, mOrdenList, mVehicle), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-reads the active address for every result, whatever its request code, so changes made
        // in the orders screen are picked up.
        SessionCache sessionCache = SessionCache.getCache(getActivity());
        mAddress = sessionCache.getActiveAddress();

        if (requestCode == 1) {
            // A successful return from the orders screen closes the host activity as well. Any
            // other result leaves this screen open.
            if (resultCode == getActivity().RESULT_OK) {
                getActivity().finish();
                return;
            }
        }
    }
}
