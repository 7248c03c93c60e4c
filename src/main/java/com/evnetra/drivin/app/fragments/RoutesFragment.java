/*
 * Keeps the vehicle and scenario from its arguments and the first route from SessionCache, and
 * draws the cached address list filtered by closed state and optionally reversed. Starting a
 * route, recalculating after a drag and optimizing each end by calling refresh on success. refresh
 * uploads addresses flagged for update and then runs VehicleTask, whose callback rewrites the
 * shared SessionCache and redraws the list and plan button. The host activity is cast to
 * RoutesActivity and to OnRouteCompleteListener, so it must be both. Every network callback
 * returns early when the fragment is no longer attached.
 */
package com.evnetra.drivin.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.TipoVisita;
import com.evnetra.drivin.app.activities.DetailAddressActivity;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.activities.SimpleOrderActivity;
import com.evnetra.drivin.app.adapters.AddressesAdapter;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.OptimizeApi;
import com.evnetra.drivin.app.network.apis.PodApi;
import com.evnetra.drivin.app.network.apis.RecalculateApi;
import com.evnetra.drivin.app.network.apis.VehicleResultApi;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.tasks.VehicleTask;
import com.evnetra.drivin.app.utils.DrivinErrorManager;
import com.evnetra.drivin.app.utils.MySwipeRefreshLayout;
import com.woxthebox.draglistview.DragListView;


import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Address list of the first cached route. Starts and finishes the plan, reorders addresses by drag
 * and drop or by the server's optimizer, and opens an address the same way the map does.
 */
public class RoutesFragment extends Fragment implements AddressesAdapter.AddressesSelectedListener,
        VehicleTask.RoutesTaskFragmentListener {

    /**
     * Argument keys; onCreate reads the vehicle and scenario as parcelables under these names.
     */
    public static final String KEY_VEHICLE = "vehicle";
    public static final String KEY_SCENARIO = "scenarios";

    private Vehicle mVehicle;
    private Scenario mScenario;
    /**
     * The first route of the cached list, replaced with the new first route after each successful
     * reload.
     */
    private Route mRoute;
    /**
     * The starting value is replaced in onCreateView by the host activity's setting.
     */
    private boolean mShowClosedOrders = true;
    /**
     * Reverses only the displayed order; recalculate undoes the reversal before sending.
     */
    private boolean mDescending;
    /**
     * Reapplied in onCreateView, so a recreated view keeps the current drag mode.
     */
    private boolean mDragMode;

    private Button mButton_plan;
    private DragListView mDragListView;
    private MySwipeRefreshLayout mSwipeRefreshLayout;
    private AddressesAdapter mAdapter;
    private VehicleTask mVehicleTask;

    /**
     * Called after every successful reload; the host activity must implement it.
     */
    public interface OnRouteCompleteListener {
        void OnRefreshedRouteList(ArrayList<Route> routeList);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVehicle = getArguments().getParcelable(KEY_VEHICLE);
        mScenario = getArguments().getParcelable(KEY_SCENARIO);

        SessionCache cache = SessionCache.getCache(getActivity());
        // The cached route list must hold at least one route here, since get(0) throws on an empty
        // list.
        mRoute = cache.getRouteList().get(0);
        // A newly picked scenario has no cached addresses yet; the route's own list fills them.
        if (cache.getAddressList().size() == 0) {
            cache.setAddressList(Address.setAvailable(mRoute.getAddresses(), null));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_routes, container, false);

        // The host must be a RoutesActivity for this cast and the plan actions to work.
        mShowClosedOrders = ((RoutesActivity) getActivity()).getShowClosedOrders();

        mButton_plan = (Button) v.findViewById(R.id.mButton_plan);
        mButton_plan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button has three states: during tracking it finishes the plan, for a started
                // route it resumes locally without a server call, and otherwise it asks the server
                // to start the route first.
                if (SessionCache.getCache(getActivity()).getActiveTracking()) {
                    ((RoutesActivity) getActivity()).finishPlan();
                } else if (mRoute.getIsStarted()) {
                    ((RoutesActivity) getActivity()).startPlan();
                    updatePlanButton();
                } else {
                    startRoute();
                }
            }
        });

        // The adapter starts empty; showAddresses fills it from the cache.
        mAdapter = new AddressesAdapter(new ArrayList<Address>(), R.layout.list_item_route, R.id.img_drag_address,
                false, getActivity(), SessionCache.getCache(getActivity()).getMenuSettings());
        mAdapter.setListener(this);

        mSwipeRefreshLayout = (MySwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        mDragListView = (DragListView) v.findViewById(R.id.drag_list_view);
        mDragListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mDragListView.setAdapter(mAdapter, false);
        mDragListView.setCanDragHorizontally(false);
        mAdapter.setDragMode(mDragMode);
        mDragListView.setDragEnabled(mDragMode);
        // Deposits and closed addresses keep their places.
        mDragListView.setDragListCallback(new DragListView.DragListCallback() {
            @Override
            public boolean canDragItemAtPosition(int position) {
                // Positions index the adapter's current list, which may be filtered and reversed.
                return isMovable(position);
            }

            @Override
            public boolean canDropItemAtPosition(int position) {
                return isMovable(position);
            }
        });
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
                // Pull-to-refresh is off during a drag, so moving a row down cannot start a
                // reload.
                mSwipeRefreshLayout.setEnabled(false);
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                mSwipeRefreshLayout.setEnabled(true);
                // A drop at the starting position sends nothing to the server.
                if (fromPosition != toPosition) {
                    recalculate();
                }
            }
        });

        mSwipeRefreshLayout.setScrollingView(mDragListView.getRecyclerView());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        showAddresses();
        updatePlanButton();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Like the map, every resume sends pending POD and reloads the route.
        refresh();
    }

    @Override
    public void onDestroyView() {
        // The task can finish after the view is gone; dropping the listener keeps its result from
        // arriving here.
        if (mVehicleTask != null)
            mVehicleTask.setListener(null);
        super.onDestroyView();
    }

    private boolean isMovable(int position) {
        return isMovable(mAdapter.getItemList().get(position));
    }

    private boolean isMovable(Address address) {
        // Deposits and closed addresses stay fixed; every other address may be dragged or dropped
        // on.
        return !address.isDeposit() && !address.getClosed();
    }

    private boolean isShown(Address address) {
        // Closed addresses are filtered out only when the host has hidden them.
        return mShowClosedOrders || !address.getClosed();
    }

    private void showAddresses() {
        // The menu reaches this fragment also while the map replaces it.
        if (mAdapter == null || getActivity() == null)
            return;
        ArrayList<Address> addresses = new ArrayList<>();
        for (Address address : SessionCache.getCache(getActivity()).getAddressList()) {
            if (isShown(address))
                addresses.add(address);
        }
        // The cache stays in route order; reversing a copy affects only what is shown.
        if (mDescending)
            Collections.reverse(addresses);
        mAdapter.setItemList(addresses);
    }

    private void updatePlanButton() {
        if (SessionCache.getCache(getActivity()).getActiveTracking()) {
            mButton_plan.setText(R.string.finish);
        } else {
            mButton_plan.setText(mRoute.getIsStarted() ? R.string.dialog_resume : R.string.dialog_begin);
        }
        // A finished route hides the button, although its text is still updated.
        mButton_plan.setVisibility(mRoute.getIsFinished() ? View.GONE : View.VISIBLE);
    }

    /**
     * Marks the route started on the server, with the last known location, then starts the plan.
     */
    private void startRoute() {
        // Stays disabled until the response or error arrives, which blocks a second start request;
        // both listeners re-enable it.
        mButton_plan.setEnabled(false);
        Location location = null;
        RouteCache.SerializableLatLng lastLocation = SessionCache.getCache(getActivity()).getLastLocation();
        // With no cached position, the request carries a null location.
        if (lastLocation != null) {
            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lastLocation.getLatitude());
            location.setLongitude(lastLocation.getLongitude());
        }

        VehicleResultApi api = new VehicleResultApi(getActivity(), mRoute.getId(), location);
        api.setListener(new Response.Listener<ApiResponse<VehicleResultApi.VehicleResultResponse>>() {
            @Override
            public void onResponse(ApiResponse<VehicleResultApi.VehicleResultResponse> response) {
                if (getActivity() == null)
                    return;
                mButton_plan.setEnabled(true);
                VehicleResultApi.VehicleResultResponse body = response.getBody();
                if (body != null && body.isSuccess()) {
                    long serverTime = body.getParsedDateTime();
                    // -1 means no server time was parsed, and the stored time is then kept.
                    if (serverTime != -1)
                        SettingsCache.getCache(getActivity()).setServerTime(serverTime);
                    ((RoutesActivity) getActivity()).startPlan();
                    updatePlanButton();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.not_allowed), Toast.LENGTH_SHORT).show();
                    // Reloading after a refusal brings the route flags, and so the button, back in
                    // line with the server.
                    refresh();
                }
            }
        });
        api.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null)
                    return;
                mButton_plan.setEnabled(true);
                Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
        });
        NetworkManager.getNetworkManager(getActivity()).executeRequest(api);
    }

    /**
     * Sends pending proof-of-delivery data, then reloads the routes through VehicleTask. The reload
     * is skipped when the upload fails, so local changes are not overwritten.
     */
    public void refresh() {
        if (getActivity() == null)
            return;
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(true);

        ArrayList<Address> pending = new ArrayList<>();
        for (Address address : SessionCache.getCache(getActivity()).getAddressList()) {
            // Only addresses flagged for update are sent, and an address already collected is not
            // added again.
            if (address.getShouldUpdate() && !pending.contains(address)) {
                // For a pickup address, the pickup rows are rebuilt from its first order before
                // the upload.
                if (address.getOrders().size() > 0 && TipoVisita.checkIsRetiro(address.getOrders().get(0).getTipo_visita())) {
                    address.setRetiroCxpList(OrdersMapFragment.getModelList(address.getOrders().get(0)));
                }
                pending.add(address);
            }
        }

        // With nothing to upload, the reload starts at once.
        if (pending.size() == 0) {
            fetchRoutes();
            return;
        }

        PodApi api = new PodApi(getActivity(), pending, mScenario.getId(), mVehicle.getVehicleId());
        api.setListener(new Response.Listener<ApiResponse<PodApi.PodResponse>>() {
            @Override
            public void onResponse(ApiResponse<PodApi.PodResponse> response) {
                // Any upload response, successful body or not, leads to the reload.
                if (getActivity() != null)
                    fetchRoutes();
            }
        });
        api.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null)
                    return;
                mSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getActivity(), getString(R.string.offline_pod_error), Toast.LENGTH_SHORT).show();
            }
        });
        NetworkManager.getNetworkManager(getActivity()).executeRequest(api);
    }

    private void fetchRoutes() {
        // A new task is created per reload, and the field keeps the latest one for onDestroyView.
        mVehicleTask = new VehicleTask(getActivity(), mVehicle, mScenario, this);
        mVehicleTask.execute();
    }

    @Override
    public void onTaskCompleteRoutesTask(DrivinErrorManager.Status result, Vehicle vehicle, Scenario scenario,
                                         ArrayList<Route> routeList,
                                         ArrayList<Reason> reasonList,
                                         ArrayList<Reason> reasonApprovedList,
                                         ArrayList<Address> addressList, AppSettings menuSettings,
                                         String message,
                                         ArrayList<Reason> reasonRejectedListOtherThanPickup,
                                         ArrayList<Reason> reasonRejectedListForPickup,
                                         long serverTime,
                                         ArrayList<Reason> reasonsAuthVisit) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        // The spinner stops for both success and failure.
        mSwipeRefreshLayout.setRefreshing(false);

        if (result == DrivinErrorManager.Status.OK) {
            // On success every cached list is replaced together, so screens reading SessionCache
            // see one consistent reload.
            ArrayList<Address> chkList = Address.setAvailable(addressList, null);

            if (serverTime != -1) {
                SettingsCache.getCache(activity).setServerTime(serverTime);
            }

            SessionCache cache = SessionCache.getCache(activity);
            cache.setRouteList(routeList);
            cache.setAddressList(chkList);
            cache.setReasonList(reasonList);
            cache.setReasonApprovedList(reasonApprovedList);
            cache.setPickupReasonRejectedList(reasonRejectedListOtherThanPickup);
            cache.setPickupReasonRejectedList2(reasonRejectedListForPickup);
            cache.setMenuSettings(menuSettings);
            cache.setmReasonsAuthVisit(reasonsAuthVisit);

            // Requires a non-empty route list; later start, drag and optimize requests use this
            // route's id and flags.
            mRoute = routeList.get(0);
            ((OnRouteCompleteListener) activity).OnRefreshedRouteList(routeList);

            // The new menu settings reach the adapter before the rows are redrawn.
            mAdapter.setAppSettings(menuSettings);
            showAddresses();
            updatePlanButton();
        } else {
            // On failure the cache and the displayed list stay as they were.
            Toast.makeText(activity, result.getUserMessage(activity), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the new order after a drag. The movable rows take the places movable addresses held in
     * the whole list, so deposits, closed addresses (shown or hidden) and the sort direction keep
     * their places.
     */
    private void recalculate() {
        // The displayed movable rows, in their new order, are mapped back onto the movable slots
        // of the full cached list. For example, a cache of [D, A, B closed, C] with closed
        // addresses hidden shows [D, A, C]; dragging C above A gives moved [C, A]. Slots 1 and 3
        // are movable, so the result is [D, C, B, A]. Hiding removes only closed addresses, which
        // are never movable, so moved has one entry per movable slot.
        ArrayList<Address> moved = new ArrayList<>();
        for (Address address : mAdapter.getItemList()) {
            if (isMovable(address))
                moved.add(address);
        }
        if (mDescending)
            Collections.reverse(moved);
        // A copy is edited, so the cache changes only through the reload that follows a success.
        ArrayList<Address> addresses = new ArrayList<>(SessionCache.getCache(getActivity()).getAddressList());
        int next = 0;
        for (int i = 0; i < addresses.size(); i++) {
            if (isMovable(addresses.get(i)))
                addresses.set(i, moved.get(next++));
        }

        mSwipeRefreshLayout.setRefreshing(true);
        RecalculateApi api = new RecalculateApi(getActivity(), addresses, mRoute.getId());
        api.setListener(new Response.Listener<ApiResponse<RecalculateApi.RecalculateResponse>>() {
            @Override
            public void onResponse(ApiResponse<RecalculateApi.RecalculateResponse> response) {
                if (getActivity() == null)
                    return;
                if (response.getBody() != null && response.getBody().isSuccess()) {
                    // On success the reload brings the server's order into the cache and the list.
                    refresh();
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), getString(R.string.not_allowed), Toast.LENGTH_SHORT).show();
                    // Redrawing from the unchanged cache puts the dragged row back where it was.
                    showAddresses();
                }
            }
        });
        api.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null)
                    return;
                mSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                // Same rollback as a refused request: the screen returns to the cached order.
                showAddresses();
            }
        });
        NetworkManager.getNetworkManager(getActivity()).executeRequest(api);
    }

    /**
     * Asks the server to reorder the route itself, sending only the route id; only success
     * triggers a reload.
     */
    public void optimize() {
        if (getActivity() == null)
            return;
        mSwipeRefreshLayout.setRefreshing(true);
        OptimizeApi api = new OptimizeApi(getActivity(), mRoute.getId());
        api.setListener(new Response.Listener<ApiResponse<OptimizeApi.OptimizeResponse>>() {
            @Override
            public void onResponse(ApiResponse<OptimizeApi.OptimizeResponse> response) {
                if (getActivity() == null)
                    return;
                if (response.getBody() != null && response.getBody().isSuccess()) {
                    refresh();
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), getString(R.string.not_allowed), Toast.LENGTH_SHORT).show();
                }
            }
        });
        api.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null)
                    return;
                mSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
        });
        NetworkManager.getNetworkManager(getActivity()).executeRequest(api);
    }

    /**
     * Turns the move handles on or off.
     */
    public void activateDragAndDrop() {
        // Toggles the mode; notifyDataSetChanged redraws the rows so the handles appear or
        // disappear.
        mDragMode = !mDragMode;
        mAdapter.setDragMode(mDragMode);
        mDragListView.setDragEnabled(mDragMode);
        mAdapter.notifyDataSetChanged();
    }

    public void hideClosedOrders() {
        mShowClosedOrders = false;
        // These four switches only redraw from the cache and make no server call.
        showAddresses();
    }

    public void showClosedOrders() {
        mShowClosedOrders = true;
        showAddresses();
    }

    public void sortOrdersAscending() {
        mDescending = false;
        showAddresses();
    }

    public void sortOrdersDescending() {
        mDescending = true;
        showAddresses();
    }

    public void onAlertDialogDismiss(int requestCode) {

    }

    @Override
    public void onAddressSelected(Address selected) {
        if (selected == null)
            return;
        // This reads the cached menu settings, so the rules follow the latest reload.
        SessionCache cache = SessionCache.getCache(getActivity());
        AppSettings settings = cache.getMenuSettings();

        // With forced sequence an address that is neither available nor closed does not open; where
        // the settings allow it, the driver may ask for the visit to be authorized instead.
        if (settings.isForce_sequence() && !selected.isIs_available() && !selected.getClosed()) {
            // Available or closed addresses skip this block and open normally.
            if (!settings.isAuthorize_visit()) {
                Toast.makeText(getActivity(), getString(R.string.not_allowed), Toast.LENGTH_SHORT).show();
            } else if (selected.isHas_pending_authorize()) {
                Toast.makeText(getActivity(), getString(R.string.status_pending), Toast.LENGTH_SHORT).show();
            } else {
                chooseAuthorizationReason(selected);
            }
            return;
        }

        // The active address and its orders go into the session cache as well as into the intent.
        cache.setActiveAddress(selected);
        ArrayList<Orden> ordenList = selected.getOrders();
        cache.setOrdenList(ordenList);
        Intent intent;
        // A non-deposit address whose first order passes TipoVisita.isRetiroMochila opens the
        // simple order screen; every other address opens the detail screen.
        if (!selected.isDeposit() && (ordenList != null && ordenList.size() > 0)
                && TipoVisita.isRetiroMochila(ordenList.get(0).getTipo_visita())) {
            intent = SimpleOrderActivity.getIntent(getActivity(), selected, ordenList, cache.getActiveVehicle());
        } else {
            intent = DetailAddressActivity.getIntent(getActivity(), selected, ordenList, cache.getActiveVehicle());
        }
        startActivity(intent);
    }

    @Override
    public void onLongPressed() {

    }

    private void chooseAuthorizationReason(final Address address) {
        final ArrayList<Reason> reasons = SessionCache.getCache(getActivity()).getmReasonsAuthVisit();
        // The items follow the order of the reasons, so the clicked index `which` maps back to the
        // same Reason.
        String[] items = new String[reasons.size()];
        for (int i = 0; i < reasons.size(); i++) {
            items[i] = reasons.get(i).getDescription();
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_reason)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestAuthorization(address, reasons.get(which));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void requestAuthorization(final Address address, Reason reason) {
        final SessionCache cache = SessionCache.getCache(getActivity());
        JsonObject body = new JsonObject();
        // The request body carries only the chosen reason's id.
        body.addProperty("reason_id", reason.getId());

        ApiUtils.obtenerCliente(getActivity(), ApiUtils.DEFAULT_TIME_OUT)
                .authVisit(cache.getActiveVehicle().getOrganizationId(), address.getAddressScenarioId(), body)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                        if (getActivity() == null)
                            return;
                        // Success needs both an HTTP success and a true "success" field in the
                        // body.
                        if (response.isSuccessful() && response.body().get("success").getAsBoolean()) {
                            // The flag makes the next tap show the pending message instead of
                            // asking again, until a reload replaces it.
                            address.setHas_pending_authorize(true);
                            cache.updateAddressList(address);
                            Toast.makeText(getActivity(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.not_allowed), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A network failure changes nothing locally; only the toast is shown.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
