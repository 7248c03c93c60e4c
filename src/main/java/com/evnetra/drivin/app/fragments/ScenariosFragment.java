/*
 * Lists the scenarios available to one vehicle and turns a tap on a scenario into the data the
 * hosting screen needs to start it. Scenarios load through a task fragment that onCreate finds or
 * adds by tag. Pulling down or pressing refresh clears the list, starts that task and disables
 * input until onTaskCompleteScenariosTask restores it. A tap first uploads any addresses flagged
 * for update, then checks tracking preconditions, shows a progress dialog and runs a VehicleTask
 * whose result is cached in SessionCache and passed to the ScenariosListener. A scenario blocked
 * by missing permissions is kept in mTempScenario and retried once location access is granted.
 */
package com.evnetra.drivin.app.fragments;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.ScenariosAdapter;
import com.evnetra.drivin.app.dialogs.AlertDialogFragment;
import com.evnetra.drivin.app.dialogs.ProgressDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.PodApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.tasks.ScenariosTaskFragment;
import com.evnetra.drivin.app.tasks.VehicleTask;
import com.evnetra.drivin.app.utils.DrivinDirectoryManager;
import com.evnetra.drivin.app.utils.DrivinErrorManager.Status;
import com.evnetra.drivin.app.utils.Preconditions;

import java.util.ArrayList;

public class ScenariosFragment extends Fragment implements ScenariosTaskFragment.ScenariosTaskFragmentListener, VehicleTask.RoutesTaskFragmentListener {

    public static final String KEY_VEHICLE = "vehicle";
    public static final String KEY_ROUTES = "scenarios";
    public static final String KEY_REFRESHING = "refreshing";
    public static final String TAG = "fragment_scenarios";
    private final static int REQUEST_CODE_PERMISSIONS = 201;
    private static final String KEY_TEMP_ROUTE = "temp_scenario";
    private Vehicle mVehicle;
    private ArrayList<Scenario> mScenarioList;
    private ScenariosListener mListener;
    /**
     * Set through setForceRefresh and consumed by onResume, which reloads the list once and clears
     * the flag.
     */
    private boolean force_refresh = false;
    private Button mButton_refresh;
    private ListView mListview;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ScenariosTaskFragment mScenariosTaskFragment;
    private VehicleTask mVehicleTask;
    private ScenariosAdapter adapter;
    /**
     * Scenario tapped while permissions were missing; kept here and in the saved state so
     * onRequestPermissionsResult can select it again.
     */
    private Scenario mTempScenario;
    private ProgressDialogFragment mProgressDialogFragment;
    private static final int REQUEST_CODE_DIALOG_ACCOUNT_DELETED = 202;
    private TextView mTextView;

    public void setForceRefresh(boolean force_refresh) {
        this.force_refresh = force_refresh;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // On first creation the vehicle and list come from the arguments. After recreation the
        // saved state is used instead, and only then is a pending mTempScenario restored.
        if (savedInstanceState == null) {
            final Bundle arguments = getArguments();
            mVehicle = arguments.getParcelable(KEY_VEHICLE);
            mScenarioList = arguments.getParcelableArrayList(KEY_ROUTES);

        } else {
            mVehicle = savedInstanceState.getParcelable(KEY_VEHICLE);
            mScenarioList = savedInstanceState.getParcelableArrayList(KEY_ROUTES);
            mTempScenario = savedInstanceState.getParcelable(KEY_TEMP_ROUTE);
        }

        // An existing progress dialog is reused by tag so a recreated fragment can still find and
        // dismiss it; a new one gets only an empty argument bundle.
        mProgressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("fragment_dialog_progress");
        if (mProgressDialogFragment == null) {
            mProgressDialogFragment = new ProgressDialogFragment();
            Bundle extras = new Bundle();
            mProgressDialogFragment.setArguments(extras);
        }

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Looking the task fragment up by tag lets recreation reuse the existing one instead of
        // adding a second; the transaction is committed even when it adds nothing.
        mScenariosTaskFragment = (ScenariosTaskFragment) getFragmentManager().findFragmentByTag("fragment_scenario_task");

        if (mScenariosTaskFragment == null) {
            mScenariosTaskFragment = new ScenariosTaskFragment();
            fragmentTransaction.add(mScenariosTaskFragment, "fragment_scenario_task");

        }
        fragmentTransaction.commit();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_scenarios, container, false);

        mListview = (ListView) view.findViewById(android.R.id.list);
        mTextView = (TextView) view.findViewById(R.id.mTextView);
        mButton_refresh = (Button) view.findViewById(R.id.mButton_refresh);


        // mScenarioList must be non-null here, since both the adapter and showMessageNoPlan use it
        // directly.
        adapter = new ScenariosAdapter(getActivity(), mScenarioList);
        showMessageNoPlan(mScenarioList);
        mListview.setAdapter(adapter);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Scenario scenario = (Scenario) adapter.getItem(position);
                updatePOD(scenario);
            }
        });
        // mSwipeRefreshLayout is assigned further down, which works because it is only read once
        // the button is clicked; the click starts the spinner itself, since only a swipe shows it
        // automatically.
        mButton_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwipeRefreshLayout.setRefreshing(true);
                refreshScenarios();
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshScenarios();
            }
        });

        // Re-attached on every view creation and cleared in onDestroyView, so task results only
        // reach the fragment while it has views.
        mScenariosTaskFragment.setListener(this);

        TextView tv = (TextView) view.findViewById(R.id.textView20);
        String msj_vehicle = getString(R.string.routes_available_msj) + " " + mVehicle.getFullName();
        tv.setText(msj_vehicle);

        // Request code 1 is not REQUEST_CODE_PERMISSIONS, so onRequestPermissionsResult takes no
        // action on this answer.
        if (getActivity() != null && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        // Both clean-up calls run each time the view is created.
        DrivinDirectoryManager.deleteOldPictures();
        DrivinDirectoryManager.deleteOldPictures("/.tmp");


        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Shows the no-plan text only for an empty list; the list must not be null.
     */
    private void showMessageNoPlan(ArrayList<Scenario> scenarios) {
        if (scenarios.size() > 0) {
            mTextView.setVisibility(View.GONE);
        } else {
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_VEHICLE, mVehicle);
        outState.putParcelableArrayList(KEY_ROUTES, mScenarioList);
        outState.putParcelable(KEY_TEMP_ROUTE, mTempScenario);
    }

    /**
     * Collects the session addresses flagged for update, with duplicates judged by equals, and
     * uploads them before the scenario opens. With none flagged the scenario opens at once. If the
     * upload fails, only a toast is shown and the scenario is not opened, so the driver must tap
     * again.
     */
    public void updatePOD(final Scenario scenario) {
        ArrayList<Address> addresses = SessionCache.getCache(getActivity()).getAddressList();
        final ArrayList<Address> addresses_updated = new ArrayList<>();
        for (Address address : addresses) {
            if (address.getShouldUpdate() && !addresses_updated.contains(address))
                addresses_updated.add(address);
        }
        if (addresses_updated.size() == 0) {
            onScenarioSelected(scenario);
        } else {
            PodApi api = new PodApi(getActivity(), addresses_updated, scenario.getId(), mVehicle.getVehicleId());
            api.setListener(new Response.Listener<ApiResponse<PodApi.PodResponse>>() {
                @Override
                public void onResponse(ApiResponse<PodApi.PodResponse> response) {
                    // The response can arrive after the fragment has left its activity, when
                    // getActivity() returns null.
                    if (getActivity() != null) {
                        onScenarioSelected(scenario);
                    }
                }
            });

            api.setErrorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.offline_pod_error), Toast.LENGTH_SHORT
                        ).show();

                    }
                }
            });

            NetworkManager.getNetworkManager(getActivity()).executeRequest(api);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Checked here rather than in the setter so the reload happens once the views exist;
        // clearing the flag makes it run once.
        if (force_refresh) {
            refresh();
            force_refresh = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaching both listeners keeps late task results away from views that are gone;
        // mVehicleTask stays null until a scenario has been selected.
        mScenariosTaskFragment.setListener(null);
        if (mVehicleTask != null) {
            mVehicleTask.setListener(null);
        }
    }

    public void refresh() {
        // The spinner is started through post, so it runs from the layout's message queue instead
        // of immediately, while the reload itself starts right away.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
        refreshScenarios();
    }


    private void refreshScenarios() {

        // Input stays disabled until onTaskCompleteScenariosTask re-enables it in every branch,
        // which keeps taps off the cleared list and stops a second load from starting.
        mListview.setEnabled(false);
        mButton_refresh.setEnabled(false);

        adapter.clear();
        mScenariosTaskFragment.startTask(getActivity(), mVehicle);
    }

    public void onScenarioSelected(Scenario scenario) {
        // Only Status.OK proceeds; any other status goes to handleError, which reacts to three
        // statuses and does nothing for the rest.
        Status status = Preconditions.checkTrackingPreconditions(getActivity());

        if (status == Status.OK) {
            // show can throw IllegalStateException once the state has been saved; in that case the
            // dialog is skipped and the task still runs.
            if (!mProgressDialogFragment.isAdded()) {
                try {
                    mProgressDialogFragment.show(getActivity(), getString(R.string.progress_processing), getString(R.string.progress_fetching_routes));
                } catch (IllegalStateException e) {
                    // Do nothing
                }
            }

            // Kept in a field so onDestroyView can detach this fragment from it.
            mVehicleTask = new VehicleTask(getActivity(), mVehicle, scenario, ScenariosFragment.this);
            mVehicleTask.execute();
        } else {
            handleError(status, scenario);
        }

        Log.v("ScenariosFragment....", "onScenarioSelected: ");
    }

    private void handleError(Status status, final Scenario scenario) {
        if (status == Status.PERMISSIONS_DENIED) {
            // The tapped scenario is parked so the permission callback can retry it.
            mTempScenario = scenario;
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.SYSTEM_ALERT_WINDOW
                    },
                    REQUEST_CODE_PERMISSIONS);
        } else if (status == Status.GPS_DISABLED) {
            // Request code 0 marks a plain warning; the account-deleted dialog below uses
            // REQUEST_CODE_DIALOG_ACCOUNT_DELETED instead.
            AlertDialogFragment alertDialogFragment =
                    AlertDialogFragment.getAlertDialog(
                            getActivity(),
                            0,
                            getString(R.string.dialog_title_warning),
                            getString(R.string.dialog_alert_gps_not_enabled_message));

            alertDialogFragment.show(getFragmentManager(), "fragment_dialog_permissions");

        } else if (status == Status.ACCOUNT_DELETED) {
            AlertDialogFragment alertDialogFragment =
                    AlertDialogFragment.getAlertDialog(
                            getActivity(),
                            REQUEST_CODE_DIALOG_ACCOUNT_DELETED,
                            getString(R.string.dialog_title_warning),
                            getString(R.string.dialog_alert_missing_account));

            alertDialogFragment.show(getFragmentManager(), "fragment_dialog_permissions");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the fine-location result decides, and SYSTEM_ALERT_WINDOW is ignored. For
        // permissions {ACCESS_FINE_LOCATION, SYSTEM_ALERT_WINDOW} with results {GRANTED, DENIED},
        // granted becomes true and mTempScenario is selected again, which rechecks every
        // precondition.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            boolean granted = false;
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                    }
                }
            }

            if (granted) {
                onScenarioSelected(mTempScenario);
            } else {
                AlertDialogFragment dialogFragment = AlertDialogFragment.getAlertDialog(
                        getActivity(),
                        0,
                        getString(R.string.dialog_title_warning),
                        getString(R.string.dialog_alert_gps_permissions_not_granted_message));
                dialogFragment.show(getFragmentManager(), "fragment_dialog_permissions");
            }
        }
    }

    public void setListener(ScenariosListener listener) {
        mListener = listener;
    }

    public void setVehicle(Vehicle vehicle) {
        mVehicle = vehicle;
    }

    @Override
    public void onTaskCompleteScenariosTask(Status status, Vehicle vehicle, ArrayList<Scenario> scenarios) {
        // On success the adapter's contents are replaced and the listener learns whether the list
        // came back empty. A failure leaves the already cleared list in place and only shows a
        // toast.
        if (status == Status.OK) {
            showMessageNoPlan(scenarios);
            adapter.clear();
            adapter.addAll(scenarios);
            adapter.notifyDataSetChanged();

            if (mListener != null) {
                mListener.onScenariosRefreshed(scenarios.size() == 0);
            }
        } else if (status == Status.INVALID_CREDENTIALS) {
            Toast.makeText(getActivity(), getString(R.string.expired_session), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }

        // Reached in every branch, so the spinner and input are restored after each load.
        mSwipeRefreshLayout.setRefreshing(false);
        mListview.setEnabled(true);
        mButton_refresh.setEnabled(true);
    }

    @Override
    public void onTaskCompleteRoutesTask(Status status, Vehicle vehicle, Scenario scenario, ArrayList<Route> routes, ArrayList<Reason> reasons, ArrayList<Reason> ghostReasons, ArrayList<Address> address_ambiguos, AppSettings appSettings, String excess_weight_comment, ArrayList<Reason> excess_weight_reasons, ArrayList<Reason> reject_routes, long scenario_updated_at, ArrayList<Reason> delay_reasons) {
        // dismissAllowingStateLoss is used because the result can arrive after the activity has
        // saved its state, when a plain dismiss would throw.
        if (mProgressDialogFragment.isAdded()) {
            mProgressDialogFragment.dismissAllowingStateLoss();
        }
        if (status == Status.OK) {
            // Stored as OrdersMapFragment does; the listener stores the rest.
            if (scenario_updated_at != -1) {
                // Skipped when scenario_updated_at is -1, which leaves the cached server time as
                // it was.
                SettingsCache.getCache(getActivity()).setServerTime(scenario_updated_at);
            }
            // The reason lists are cached before the listener is called, so whatever it opens can
            // already read them.
            SessionCache cache = SessionCache.getCache(getActivity());
            cache.setReasonApprovedList(ghostReasons);
            cache.setPickupReasonRejectedList(excess_weight_reasons);
            cache.setPickupReasonRejectedList2(reject_routes);
            cache.setmReasonsAuthVisit(delay_reasons);
            if (mListener != null) {
                mListener.onScenarioSelected(scenario, routes, reasons, appSettings, vehicle);
            }
        } else {
            // Any non-OK status is shown with its own user message.
            Toast.makeText(getActivity(), status.getUserMessage(getActivity()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing for any request code.
     */
    public void onAlertDialogDismiss(int requestCode) {

    }

    /**
     * Implemented by the host: onScenariosRefreshed follows each successful load, and
     * onScenarioSelected delivers the routes, reasons and settings of the chosen scenario.
     */
    public interface ScenariosListener {
        void onScenariosRefreshed(boolean isEmpty);

        void onScenarioSelected(Scenario scenario, ArrayList<Route> routes, ArrayList<Reason> reasons, AppSettings settings, Vehicle vehicle);
    }
}
