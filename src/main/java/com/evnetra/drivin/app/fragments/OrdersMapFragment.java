/*
 * Shows the first cached route on a map through MapViewManager, draws its addresses as markers,
 * and opens an order screen when a marker's info window is tapped. On every resume and on each
 * local refresh broadcast, updatePOD collects the addresses flagged for update, attaches pickup
 * items read from Realm, posts them with PodApi and then reloads the routes through VehicleTask.
 * That task's callback rewrites SessionCache and redraws the markers. Lifecycle callbacks are
 * forwarded to the MapViewManager, which onStart and later callbacks dereference, so it must
 * already be built in onCreateView. The host activity must be a RoutesActivity, and the timer flag
 * survives recreation through the saved-state bundle.
 */
package com.evnetra.drivin.app.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.MapView;
import com.evnetra.drivin.app.CxpObjectToSend;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.TipoVisita;
import com.evnetra.drivin.app.activities.DetailAddressActivity;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.activities.SimpleOrderActivity;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.PodApi;
import com.evnetra.drivin.app.realmObjects.RetiroCxp;
import com.evnetra.drivin.app.realmObjects.RetiroFinalObject;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.tasks.VehicleTask;
import com.evnetra.drivin.app.utils.DrivinErrorManager;
import com.evnetra.drivin.app.utils.MapViewManager;

import io.realm.Realm;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives two kinds of callbacks: marker info-window taps from MapViewManager, and route reload
 * results from VehicleTask.
 */
public class OrdersMapFragment extends Fragment implements Serializable,
        MapViewManager.InfoWindowClickListener,
        VehicleTask.RoutesTaskFragmentListener {

    /**
     * Bundle key under which mTimerActive is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_TIMER_ACTIVE = "timer_active";
    /**
     * Used both as the broadcast action the receiver listens for and as the key of an optional
     * string extra that is shown as a toast.
     */
    private static final String ACTION_REFRESH = "action.refresh";

    public static final String TAG = "fragment_mapview";
    public static final String MAP_TAG = "fragment_inner_map";
    public static final String MAP_TITLE_TAG = "BACK";
    private MapViewManager mMapViewManager;
    private Route mRoute;
    private Boolean mShowClosedOrders;
    private Boolean mHideClosedOrders;
    private List<Address> mAddressList;
    /**
     * Index of the last closed address, found by a backward scan in onCreateView; it stays 0 when
     * no address is closed.
     */
    private int mIdxClosed;
    private boolean mTimerActive;

    private NetworkManager mNetworkManager;
    /**
     * Holds the latest reload task so that onDestroyView can clear its listener.
     */
    private VehicleTask vehicleTask;
    /**
     * Called by the back control; setCustomListener must be called before that control is tapped.
     */
    private OrdersMapFragment.BackToOldFragment mCustomListener;

    public interface MapviewListener {
        void onOrderSelectedListener(Address address, int position);
    }

    public interface BackToOldFragment{
        void resetOldFragment();
    }

    public void setCustomListener(OrdersMapFragment.BackToOldFragment listener){
        this.mCustomListener = listener;
    }

    public void onServiceConnected(TrackingService.LocalBinder localBinder) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
        * Obtención de ruta
        **/

        mRoute = SessionCache.getCache(getActivity()).getRouteList().get(0);

        // The shown route is always element 0 of the cached route list, so the list must be
        // non-empty when the fragment is created.
        mAddressList = mRoute.getAddresses();

        // The cast requires the hosting activity to be a RoutesActivity.
        mShowClosedOrders = ((RoutesActivity) getActivity()).getShowClosedOrders();

        mNetworkManager = NetworkManager.getNetworkManager(getActivity().getApplicationContext());

        // Only the timer flag is restored here; the map state itself is restored by
        // MapViewManager.onCreate from the same bundle in onCreateView.
        if (savedInstanceState != null) {
            mTimerActive = savedInstanceState.getBoolean(KEY_TIMER_ACTIVE);
            if (mMapViewManager != null)
                mMapViewManager.onResume();

        } else
            mMapViewManager = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_orders_map, container, false);

        MapView mapView = (MapView) v.findViewById(R.id.mapview);

        // The manager is built once per inflated view. The timer flag is applied before the
        // map initializes so the first draw already uses it.
        if (mMapViewManager != null) {
            mMapViewManager.onDestroy();
            mMapViewManager = null;
        }
        if (mMapViewManager == null) {
            // Looper.myLooper() is the looper of the thread running onCreateView, which is the
            // main thread for fragment callbacks.
            mMapViewManager = new MapViewManager(getActivity().getApplicationContext(), mapView, mRoute, Looper.myLooper(), 13, true);
            mMapViewManager.onCreate(savedInstanceState);
            mMapViewManager.setInfoWindowListener(this);
            mMapViewManager.setTimerActive(mTimerActive);

            // Runs once the map is ready. The address list and the closed-order flag are set
            // before drawMarkers so the first markers already honour the visibility setting.
            // fetchRoutes receives whether the route has started.
            Runnable initTask = new Runnable() {
                @Override
                public void run() {
                    mMapViewManager.setAddressList(mAddressList);
                    mMapViewManager.setShowClosedOrders(mShowClosedOrders);
                    mMapViewManager.drawMarkers();
                    mMapViewManager.fetchRoutes(mRoute.getIsStarted());
                    mMapViewManager.drawHistoricalEvents();
                    mMapViewManager.drawCurrentLocation(null);
                }
            };

            mMapViewManager.initializeMapView(savedInstanceState, initTask);
        }


        /*Buscando el último pedido cerrado*/
        mIdxClosed = 0;
        // Scans from the end, so the first match is the highest index. Example: closed flags
        // [true, false, true, false] give mIdxClosed = 2.
        for (int i = mAddressList.size() - 1; i >= 0; i--) {
            if (mAddressList.get(i).getClosed()) {
                mIdxClosed = i;
                break;
            }
        }

        LinearLayout back_to_routes = (LinearLayout) v.findViewById(R.id.back_to_routes);
        back_to_routes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCustomListener.resetOldFragment();
            }
        });


        ImageView centerGPS = (ImageView) v.findViewById(R.id.set_center);
        centerGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMapViewManager.setCenter();
            }
        });

        ImageView centerOverview = (ImageView) v.findViewById(R.id.set_overview);
        centerOverview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapViewManager.setOverview();
            }
        });

        /**
         * ACTION BUTTON FOR TURN ON - OFF TRAFFIC LAYER
         */
        FloatingActionButton mFloatingActionButton = (FloatingActionButton) v.findViewById(R.id.mFloatingActionButton);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manager switches the traffic layer and reports the new state; the button
                // tint follows it, with one colour when the layer is on and another when it is
                // off.
                mMapViewManager.setTrafficLayer(new MapViewManager.OnEnableTrafficLayer() {
                    @Override
                    public void onEnable(boolean status) {
                        if (status) {
                            mFloatingActionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.button_background_color)));
                        } else {
                            mFloatingActionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_chilexpress)));
                        }
                    }
                });
            }
        });

        return v;
    }

    @Override
    public void onTaskCompleteRoutesTask(DrivinErrorManager.Status result, Vehicle vehicle, Scenario scenario,
                             final ArrayList<Route> routeList,
                             ArrayList<Reason> reasonList,
                             ArrayList<Reason> reasonApprovedList,
                             ArrayList<Address> addressList, AppSettings menuSettings,
                             String trayectos_varios,
                             ArrayList<Reason> reasonRejectedListOtherThanPickup,
                             ArrayList<Reason> reasonRejectedListForPickup,
                             long serverTime,
                             ArrayList<Reason> other_responses_reason){

        Activity activity = this.getActivity();

        Log.e(TAG,"onTaskCompleteRoutesTask: MAPFRAGMENT");

        // Only a successful reload touches the caches and the map; any other status just shows the
        // status message as a toast.
        if (result == DrivinErrorManager.Status.OK) {

            // chkList is the availability-marked list; that same list is cached and handed to the
            // map, so both see the same availability flags.
            final ArrayList<Address> chkList = Address.setAvailable(addressList,null);

            // Set server time
            if (serverTime != -1) {
                SettingsCache.getCache(activity)
                        .setServerTime(serverTime);
            }

            // Save in session cache
            SessionCache.getCache(activity).setRouteList(routeList);
            SessionCache.getCache(activity).setAddressList(chkList);
            SessionCache.getCache(activity).setReasonList(reasonList);
            SessionCache.getCache(activity).setReasonApprovedList(reasonApprovedList);
            SessionCache.getCache(activity).setPickupReasonRejectedList(reasonRejectedListOtherThanPickup);
            SessionCache.getCache(activity).setPickupReasonRejectedList2(reasonRejectedListForPickup);
            SessionCache.getCache(activity).setMenuSettings(menuSettings);


            // Old markers are deleted before new ones are drawn, so a reload replaces the markers
            // instead of adding a second set.
            mMapViewManager.setActAddressList(chkList);

            mMapViewManager.updateRoutes();
            mMapViewManager.deleteMarkers();
            mMapViewManager.drawMarkers();

        } else {
            Toast.makeText(getActivity(), result.getUserMessage(getActivity()),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends proof-of-delivery data for pending addresses, then reloads routes. If the cached
     * scenario, vehicle or address list is missing, it does nothing.
     */
    public void updatePOD(){
        final Context context = this.getActivity();
        final SessionCache cache = SessionCache.getCache(context);

        final Scenario mScenario = cache.getActiveScenario();
        final Vehicle mVehicle = cache.getActiveVehicle();
        ArrayList<Address> allAddresses = cache.getAddressList();
        ArrayList<Address> filteredAddresses = new ArrayList<>();

        if (mScenario != null && mVehicle != null && allAddresses != null) {

            for (Address address : allAddresses) {
                if(address.getShouldUpdate()){
                    // contains relies on Address equality, so an address that appears twice in the
                    // cache is sent only once.
                    if (!filteredAddresses.contains(address)) {

                        if (address.getOrders().size() > 0 ) {
                            // Only when the first order is a pickup type are saved pickup items
                            // loaded from Realm and attached to the address before sending.
                            if (TipoVisita.checkIsRetiro(address.getOrders().get(0).getTipo_visita())) {
                                ArrayList<CxpObjectToSend> cxpList = getModelList(address.getOrders().get(0));
                                address.setRetiroCxpList(cxpList);
                            }
                        }

                        filteredAddresses.add(address);
                    }
                }
            }

            // With nothing pending, no POD request is made and the routes are reloaded straight
            // away.
            if(filteredAddresses.size() == 0){
                vehicleTask = new VehicleTask(context, mVehicle, mScenario, this);
                vehicleTask.execute();
                return;
            }

            // The request carries only the filtered addresses, identified by the active scenario
            // and vehicle ids.
            PodApi api = new PodApi(context, filteredAddresses, mScenario.getId(), mVehicle.getVehicleId());
            api.setListener(new Response.Listener<ApiResponse<PodApi.PodResponse>>() {
                @Override
                public void onResponse(ApiResponse<PodApi.PodResponse> response) {
                    // The routes are reloaded only after a non-null response, and only while the
                    // fragment is still attached. On error the failure is only logged and no
                    // reload happens.
                    if(response != null && getActivity() != null){
                        vehicleTask = new VehicleTask(context, mVehicle, mScenario, OrdersMapFragment.this);
                        vehicleTask.execute();
                        Log.i(TAG, "onResponse: " + response.getStatusCode());
                    }
                }
            });
            api.setErrorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(error != null){
                        Log.e(TAG, "onErrorResponse: " + error.getLocalizedMessage());
                    }
                }
            });

            // The request is sent through the manager obtained from the current activity; the
            // response and error listeners above handle the result.
            NetworkManager.getNetworkManager(getActivity()).executeRequest(api);
        }
    }

    /**
     * Looks up the RetiroFinalObject whose order_id equals the order's id and converts its
     * RetiroCxp items into CxpObjectToSend objects. It returns an empty list when no record exists
     * or the record has no items.
     */
    public static ArrayList<CxpObjectToSend> getModelList(Orden orden) {
        Realm mRealm = null;
        List<RetiroCxp> itemModelsFromRealm = new ArrayList<>();
        try {
            mRealm = Realm.getDefaultInstance();
            RetiroFinalObject retiroFinalObject = mRealm.where(RetiroFinalObject.class).equalTo("order_id", orden.getId()).findFirst();

            if (retiroFinalObject != null) {
                List<RetiroCxp> itemsFromRealm = retiroFinalObject.getRetiroCxpList();
                // The items are copied out of Realm because the Realm instance is closed in the
                // finally block before they are read below.
                List<RetiroCxp> unmanaged = mRealm.copyFromRealm(itemsFromRealm);
                itemModelsFromRealm.addAll(unmanaged);
            }
        } finally {
            // The null check covers the case where getDefaultInstance threw before an instance was
            // assigned.
            if (mRealm != null) {
                mRealm.close();
            }
        }

        ArrayList<CxpObjectToSend> cxpItems = new ArrayList<>();

        if(itemModelsFromRealm.size() > 0){
            for (RetiroCxp item :itemModelsFromRealm) {
                // Fields map one to one from RetiroCxp, except the eleventh constructor argument,
                // which is always passed as null.
                CxpObjectToSend cxp = new CxpObjectToSend(item.getType_(),
                        item.getOrder_id(),
                        item.getProducto(),
                        item.getCobertura(),
                        item.getShort_cobertura(),
                        item.getServicio(),
                        item.getShort_servicio(),
                        item.getCalle(),
                        item.getNumero(),
                        item.getComplemento(),
                        null,
                        item.getOt(),
                        item.getCount(),
                        item.getGuides());

                cxpItems.add(cxp);
            }
        }
        return cxpItems;
    }

    @Override
    public void infoWindowClickAction(Address selected) {
        if (selected != null) {
            SessionCache cache = SessionCache.getCache(getActivity());
            Vehicle mVehicle = cache.getActiveVehicle();

            AppSettings mSettings = cache.getMenuSettings();

            // When the settings force sequence, an open address that is not yet available is
            // refused with a toast. Closed addresses can still be opened.
            if(mSettings.isForce_sequence() && !selected.isIs_available() && !selected.getClosed()){
                Toast.makeText(getActivity(), getString(R.string.not_allowed), Toast.LENGTH_SHORT).show();
                return;
            }

            // A non-deposit address whose first order is of the isRetiroMochila type opens
            // SimpleOrderActivity; every other address opens DetailAddressActivity. Both paths
            // first store the active address and its orders in SessionCache.
            if (!selected.isDeposit() && (selected.getOrders() != null && selected.getOrders().size() > 0)
                    &&  TipoVisita.isRetiroMochila(selected.getOrders().get(0).getTipo_visita()) ) {
                cache.setActiveAddress(selected);
                ArrayList<Orden> ordenList = selected.getOrders();
                cache.setOrdenList(ordenList);

                Intent intent = SimpleOrderActivity.getIntent(getActivity(), selected, ordenList, mVehicle);
                startActivity(intent);
            }else {
                cache.setActiveAddress(selected);
                ArrayList<Orden> ordenList = selected.getOrders();
                cache.setOrdenList(ordenList);

                Intent intent = DetailAddressActivity.getIntent(getActivity(), selected, ordenList, mVehicle);
                startActivity(intent);
            }
        }
    }


    /**
     * The flag is always stored. Marker visibility is updated at once only when the map manager
     * exists; otherwise the flag is applied later by onResume from the activity.
     */
    public void hideClosedOrders() {
        mShowClosedOrders = false;
        if (mMapViewManager != null) {
            mMapViewManager.setShowClosedOrders(mShowClosedOrders);
            mMapViewManager.updateMarkersVisibility();
        }
    }

    public void showClosedOrders() {
        mShowClosedOrders = true;
        if (mMapViewManager != null) {
            mMapViewManager.setShowClosedOrders(mShowClosedOrders);
            mMapViewManager.updateMarkersVisibility();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requires mMapViewManager to exist, which holds once onCreateView has run.
        mMapViewManager.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapViewManager.onResume();
        // The POD update starts first and finishes asynchronously. Its reload redraws the markers
        // again when done, after the redraw from the current cache below.
        updatePOD();

        // Both values are re-read because they may have changed while the fragment was paused: the
        // flag in the activity and the address list in SessionCache.
        mShowClosedOrders = ((RoutesActivity) getActivity()).getShowClosedOrders();

        mAddressList = SessionCache.getCache(getActivity()).getAddressList();
        mMapViewManager.setAddressList(mAddressList);

        mMapViewManager.updateRoutes();
        mMapViewManager.drawMarkers();
        mMapViewManager.drawHistoricalEvents();
        mMapViewManager.drawCurrentLocation(null);

        // Registered here and unregistered in onPause, so refresh broadcasts are handled only
        // while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_REFRESH));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapViewManager.onSaveInstanceState(outState);
        outState.putBoolean(KEY_TIMER_ACTIVE, mTimerActive);
    }

    /**
     * Refresh requests arrive as local broadcasts from elsewhere in the app. Each one may show its
     * message and then runs a full POD update and reload.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                switch (action) {
                    case ACTION_REFRESH:
                        // A message under the same key as the action is shown before updating.
                        if (intent.getStringExtra(ACTION_REFRESH) != null) {
                            Toast.makeText(context, intent.getStringExtra(ACTION_REFRESH), Toast.LENGTH_SHORT).show();
                        }
                        updatePOD();
                        break;
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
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
    public void onDetach() {
        super.onDetach();
        try {
            // Uses reflection to set the platform Fragment's private mChildFragmentManager field
            // to null after detach. If the field is missing or cannot be written, the failure is
            // rethrown as a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * The flag is kept in the fragment so that onCreateView and the saved state can apply it even
     * if no map manager exists yet.
     */
    public void setTimerActive(boolean timerActive) {
        mTimerActive = timerActive;

        if (mMapViewManager != null)
            mMapViewManager.setTimerActive(timerActive);
    }

    @Override
    public void onDestroyView() {
        // Clearing the listener stops a reload that finishes after the view is destroyed from
        // calling onTaskCompleteRoutesTask on this fragment.
        VehicleTask vTask = vehicleTask;
        if(vTask != null)
            vTask.setListener(null);
        super.onDestroyView();
    }
}
