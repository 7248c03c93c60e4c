/*
 * Shows a summary of one scenario before the driver starts it. onCreate takes the vehicle and
 * scenario from the fragment arguments and the route list from the session cache. onCreateView
 * fills the plan name, distance, time, start date, plate and the delivery and pickup counts, all
 * taken from the first route only. Tapping the continue layout opens the routes screen for the
 * same vehicle and scenario. onCreateView relies on the fields that onCreate sets, so it must run
 * after it.
 */
package com.evnetra.drivin.app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.TipoVisita;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DetailScenarioFragment extends Fragment {

    public static final String KEY_ROUTES = "routes";
    public static final String KEY_VEHICLE = "vehicle";
    public static final String KEY_SCENARIO = "scenario";
    public static final String TAG = "fragment_detail_scenario";

    private Vehicle mVehicle;
    private TextView mPlanName;
    private TextView mTextKilometres;
    private TextView mTextEstimatedTime;
    private Scenario mScenario;
    private TextView mTextDate;
    private LinearLayout mContinueLayoutButton;
    private ArrayList<Route> mRouteList;
    private TextView mTextView_location_entrega;
    private TextView mTextView_visit_entrega;
    private TextView mTextView_location_retiro;
    private TextView mTextView_folio_retiro;

    private SimpleDateFormat mDateFormat;

    public DetailScenarioFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The routes come from the session cache, not from the arguments bundle.
        mRouteList = SessionCache.getCache(getActivity()).getRouteList();

        Bundle args = getArguments();
        mVehicle = args.getParcelable(KEY_VEHICLE);
        mScenario = args.getParcelable(KEY_SCENARIO);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_scenario, container, false);
        // With no scenario or an empty route list, the host activity is finished and the bare
        // inflated view is returned, so nothing below runs against an empty list.
        if(mScenario == null || mRouteList.size() == 0){
            getActivity().finish();
            return view;
        }
        // Only the first route is shown
        Route firstRoute = mRouteList.get(0);
        mPlanName = (TextView)view.findViewById(R.id.text_plan_name);
        mPlanName.setText(mScenario.getDescription());
        mTextView_location_entrega = (TextView)view.findViewById(R.id.mTextView_location2);
        mTextView_visit_entrega = (TextView)view.findViewById(R.id.mTextView_visits2);
        mTextView_location_retiro = (TextView)view.findViewById(R.id.mTextView_location4);
        mTextView_folio_retiro = (TextView)view.findViewById(R.id.mTextView_folio2);
        mTextKilometres = (TextView)view.findViewById(R.id.text_kilometres);
        // Divides the route's total distance by 1000 for the kilometres label, so a value of 25000
        // shows as 25.
        mTextKilometres.setText(String.valueOf((firstRoute.getTotal_distance() / 1000)));
        ((TextView)view.findViewById(R.id.lblVehiclePlate)).setText(mVehicle.getLicensePlate());
        ((TextView)view.findViewById(R.id.txt_full_name)).setText(mVehicle.getFullName());
        mTextEstimatedTime = (TextView)view.findViewById(R.id.text_estimated_time);
        // Divides the total time by 60 and appends " Hr", so a value of 120 shows as "2 Hr".
        mTextEstimatedTime.setText(String.valueOf((firstRoute.getTotal_time() / 60)) + " Hr");

        // The 'Z' is matched as literal text, so the timestamp is read in the device's default
        // time zone. Only the day and month are used from the result.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSS'Z'", Locale.US);

        // If parsing fails, dateText keeps "?" and monthText becomes "???", so the label reads "?
        // ???".
        String dateText = "?";
        String monthText;
        try {
            Date mDate = mDateFormat.parse(firstRoute.getStart_time());
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(mDate);
            // For a start time of "2017-03-05T08:00:00.000Z" in an English locale, this gives "5",
            // and the month below gives "MAR", so the label reads "5 MAR".
            dateText = "" + startCal.get(Calendar.DAY_OF_MONTH);
            monthText = startCal.getDisplayName(Calendar.MONTH, Calendar.SHORT,
                    getActivity().getResources().getConfiguration().locale).toUpperCase();
        } catch (ParseException e) {
            monthText = "???";
            e.printStackTrace();
        }

        mTextDate = (TextView) view.findViewById(R.id.text_date);
        mTextDate.setText(dateText + " " + monthText);

        ((TextView)view.findViewById(R.id.text_truck)).
                setText(mVehicle.getLicensePlate());

        // Must run after the four count TextViews above are assigned, because it writes into them.
        findNumbers(firstRoute);

        mContinueLayoutButton = (LinearLayout)view.findViewById(R.id.layout_continue_button);
        mContinueLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continueToRoute();
            }
        });

        return view;
    }

    /**
     * Counts the first route's addresses by the visit type of each address's first order.
     * Addresses with no orders are skipped. Each count is written to both its location label and
     * its visit label. For example, two addresses whose first order is a delivery plus one pickup
     * show 2, 2, 1, 1.
     */
    private void findNumbers (Route firstRoute) {

        ArrayList <Address> addresses = new ArrayList<>();
        addresses.addAll(firstRoute.getAddresses());

        int reparto = 0;
        int retiro = 0;

        for (Address a: addresses) {

            if (a.getOrders().size()> 0) {

                if (TipoVisita.checkIsRetiro(a.getOrders().get(0).getTipo_visita())) {
                    retiro++;
                } else {
                    reparto++;
                }

            }

        }

        mTextView_location_entrega.setText(String.valueOf(reparto));
        mTextView_visit_entrega.setText(String.valueOf(reparto));
        mTextView_location_retiro.setText(String.valueOf(retiro));
        mTextView_folio_retiro.setText(String.valueOf(retiro));

    }

    /**
     * Starts the routes activity with this fragment's vehicle and scenario and leaves the current
     * activity running.
     */
    public void continueToRoute() {
        startActivity(RoutesActivity.getIntent(getActivity(), mVehicle, mScenario));
    }
}
