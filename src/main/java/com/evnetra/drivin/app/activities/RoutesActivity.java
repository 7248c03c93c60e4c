/*
 * Shows the current route of a vehicle and scenario, swapping a routes-list fragment and a map
 * fragment in one container and setting options-menu items from tracking state and cached menu
 * settings. The first element of the shared route list from SessionCache is treated as the active
 * route throughout. It also takes a one-shot location fix at start, can connect to chat, and opens
 * an add-event dialog after a last-location lookup. On back press during tracking it scans local
 * photo folders for pictures the address does not list yet. It offers to upload them to S3,
 * reports completed addresses to the API and then asks for confirmation to end tracking. A
 * positive confirmation clears the tracking flag, marks the route finished and returns to plan
 * selection.
 */
package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.evnetra.drivin.app.Chat.GroupChannelActivity;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.dialogs.AlertDialogFragment;
import com.evnetra.drivin.app.dialogs.ConfirmTrackingDialogFragment;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.fragments.AddEventFragment;
import com.evnetra.drivin.app.fragments.OrdersMapFragment;
import com.evnetra.drivin.app.fragments.RoutesFragment;
import com.evnetra.drivin.app.fragments.SearchByCodeFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;
import com.evnetra.drivin.app.utils.DrivinErrorManager;
import com.evnetra.drivin.app.utils.Preconditions;
import com.evnetra.drivin.app.utils.UtilS3;
import com.pusher.chatkit.AndroidChatkitDependencies;
import com.pusher.chatkit.ChatEvent;
import com.pusher.chatkit.ChatManager;
import com.pusher.chatkit.ChatkitTokenProvider;
import com.pusher.chatkit.CurrentUser;
import com.pusher.util.Result;

import java.io.File;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Tracking service control such as startTrackingService, stopTrackingService and setRouteActive is
 * inherited. This class answers alert dialogs, the map fragment's request to go back to the list,
 * and the routes fragment's list refresh.
 */
public class RoutesActivity extends TrackingActivity implements AlertDialogFragment.AlertDialogListener,
        OrdersMapFragment.BackToOldFragment, RoutesFragment.OnRouteCompleteListener{

    /**
     * Request code for the fine-location request made when the map button finds permissions
     * denied. It is kept apart from codes 1 and 2, which the location helpers use.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 201;
    /**
     * Passed to the account-deleted alert so that its dismissal can be told apart in
     * onAlertDialogDismiss.
     */
    private static final int REQUEST_CODE_DIALOG_ACCOUNT_DELETED = 202;
    /**
     * Positional format taking the scenario id and then the address scenario id. For example, 12
     * and 345 give "pod/scenarios/12/address_scenarios/345/". The same string is the S3 key prefix
     * and the tail of the local picture folder path.
     */
    private String photo_file_format_address = "pod/scenarios/%1$d/address_scenarios/%2$d/";


    /**
     * Shown only when the menu settings allow chat and the vehicle has chat. It stays disabled
     * while a chat connection is pending.
     */
    RelativeLayout layout_chat;
    /**
     * Unread badge. A room update with unread messages above zero shows it, and the chat button
     * click hides and clears it.
     */
    TextView text_group_channel_list_unread_count;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private LocationRequest mLocationRequest;
    /**
     * Kept so that onDestroy can unregister it. It stays null when location permission was missing
     * at request time.
     */
    private LocationCallback mLocationCallback;
    private Vehicle mVehicle;
    /**
     * Null until onCreateOptionsMenu runs, so code that touches menu items before then must check
     * it.
     */
    private Menu mMenu;
    private Scenario mScenario;
    private ProgressDialog progressDialog;

    /**
     * Taken from SessionCache and replaced by OnRefreshedRouteList. Only index 0 is ever read or
     * written here.
     */
    private ArrayList<Route> mRouteList;

    private RoutesFragment mRoutesFragment;

    /**
     * Reused for every switch to the map. Whether it is attached (isAdded) decides the back-press
     * and map-click behaviour.
     */
    private OrdersMapFragment mOrdersMapFragment;

    /**
     * Starts true on every creation and is flipped only by the hide/show closed-orders menu items.
     */
    private Boolean mShowClosedOrders;
    private ImageButton action_chat;

    /**
     * Set only after a successful chat connection.
     */
    CurrentUser mCurrentUser;
    private ChatManager mChatManager;
    private TransferUtility transferUtility;
    /**
     * Each upload loop overwrites this, so it refers only to the most recently queued transfer.
     */
    private TransferObserver uploadObserver;

    /**
     * Creates a new <code>Intent</code> for routes activity which shows the list of addresses
     * @param context
     * @param currentVehicle
     * @param scenario selected scenario
     * @return new intent for starting activity
     */
    public static Intent getIntent(Context context, Vehicle currentVehicle, Scenario scenario) {
        // The keys "vehicle" and "scenarios" must match the ones read in onCreate. The casts
        // select the Parcelable overload of putExtra.
        Intent intent = new Intent(context, RoutesActivity.class);
        intent.putExtra("vehicle", (Parcelable) currentVehicle);
        intent.putExtra("scenarios", (Parcelable) scenario);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes);

        // Both may be null if the intent was built without getIntent. Later calls such as
        // setMenuVisibility read mVehicle without a check.
        mVehicle = getIntent().getParcelableExtra("vehicle");
        mScenario = getIntent().getParcelableExtra("scenarios");
        mRouteList = SessionCache.getCache(this).getRouteList();
        // After a configuration change the fragment manager restores the fragment under this tag.
        // Looking it up first keeps a second routes fragment from being stacked.
        mRoutesFragment = (RoutesFragment) getFragmentManager()
                .findFragmentByTag("fragment_routes");


        // Only on first creation is the fragment added, and it gets the same vehicle and scenario
        // as its arguments.
        if(mRoutesFragment == null) {
            mRoutesFragment = new RoutesFragment();
            Bundle extras = new Bundle();
            extras.putParcelable("vehicle", mVehicle);
            extras.putParcelable("scenarios", mScenario);

            mRoutesFragment.setArguments(extras);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.layout, mRoutesFragment, "fragment_routes");
            fragmentTransaction.commit();
        }

        // Fields start null on a new instance, so a fresh map fragment is built on every creation
        // rather than restored by tag. The listener lets it call resetOldFragment.
        if(mOrdersMapFragment == null) {
            mOrdersMapFragment = new OrdersMapFragment();
            mOrdersMapFragment.setCustomListener(this); // add our listener
        }

        mShowClosedOrders = true;

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Setup layout
        setSupportActionBar(toolbar);
        LinearLayout layout = findViewById(R.id.linear_layout_map);
        layout_chat = findViewById(R.id.layout_chat);
        action_chat = findViewById(R.id.action_chat);
        text_group_channel_list_unread_count = findViewById(R.id.text_group_channel_list_unread_count);
        // Opening the channel list counts the unread badge as seen, so it is hidden and emptied
        // first.
        action_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_group_channel_list_unread_count.setVisibility(View.GONE);
                text_group_channel_list_unread_count.setText("");
                Intent start = new Intent(RoutesActivity.this, GroupChannelActivity.class);
                startActivity(start);
            }
        });

        // The map is opened only when the tracking preconditions report OK. Each other status gets
        // its own remedy: a permission request, a GPS warning or an account-deleted alert.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrivinErrorManager.Status status = Preconditions.checkTrackingPreconditions(getApplicationContext());
                if(status == DrivinErrorManager.Status.OK) {
                    Bundle extras = new Bundle();
                    // The map is not opened when the fragment is already attached or the route
                    // list is empty. In those cases the click does nothing.
                    if(!mOrdersMapFragment.isAdded() && !mOrdersMapFragment.isVisible() && mRouteList.size() > 0) {

                        extras.putParcelable("vehicle", mVehicle);
                        mOrdersMapFragment.setArguments(extras);

                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.layout, mOrdersMapFragment, "fragment_mapview");
                        fragmentTransaction.commit();
                    }
                } else if(status == DrivinErrorManager.Status.PERMISSIONS_DENIED) {
                    // The result arrives in onRequestPermissionsResult with
                    // REQUEST_CODE_PERMISSIONS.
                    ActivityCompat.requestPermissions(
                            RoutesActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_CODE_PERMISSIONS);
                } else if(status == DrivinErrorManager.Status.GPS_DISABLED) {
                    // Request code 0 marks this GPS warning in onAlertDialogDismiss.
                    AlertDialogFragment.getAlertDialog(RoutesActivity.this,
                            0,
                            getString(R.string.dialog_title_warning),
                            getString(R.string.dialog_alert_gps_not_enabled_message))
                            .show(getFragmentManager(), "fragment_dialog_permissions");
                }
                else if(status == DrivinErrorManager.Status.ACCOUNT_DELETED){
                    // Dismissing this alert reaches onAlertDialogDismiss with
                    // REQUEST_CODE_DIALOG_ACCOUNT_DELETED.
                    AlertDialogFragment.getAlertDialog(RoutesActivity.this,
                            REQUEST_CODE_DIALOG_ACCOUNT_DELETED,
                            getString(R.string.dialog_title_warning),
                            getString(R.string.dialog_alert_missing_account))
                            .show(getFragmentManager(), "fragment_dialog_permissions");

                }
            }
        });

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // Asks for 2000 ms updates at high accuracy. The callback in requestLocationUpdates
        // unregisters itself after the first batch, so this only seeds the cached last location.
        mLocationRequest = createLocationRequest(2000, 2000, LocationRequest.PRIORITY_HIGH_ACCURACY);
        requestLocationUpdates();

        // Used by both upload paths. It must exist before any picture dialog is shown.
        transferUtility = new UtilS3(this).getDefaultTransferUtility();
    }

    /**
     * Goes through onBackPressed so that finishing a plan runs the same closed-address check and
     * picture-upload flow as the back key.
     */
    public void finishPlan() {
        onBackPressed();
    }

    /**
     * Requires at least one route, because get(0) throws on an empty list. Setting the flag both
     * on the route and in the cache makes onResume and onCreateOptionsMenu treat tracking as
     * active, and saving the list persists the started flag.
     */
    public void startPlan() {
        // The menu may not be inflated yet. In that case onCreateOptionsMenu sets visibility
        // itself later.
        if(mMenu != null)
            setMenuVisibility(true);

        setRouteActive(true);
        startTrackingService();
        mRouteList.get(0).setIsStarted(true);
        SessionCache.getCache(this).setActiveTracking(true);
        SessionCache.getCache(this).setRouteList(mRouteList);
    }

    public Boolean getShowClosedOrders() {
        return mShowClosedOrders;
    }

    /**
     * The local variable shadows the field of the same name. A new request is built and returned;
     * the field is not touched.
     */
    private LocationRequest createLocationRequest(long interval, long fastestInterval, int priority) {
        final LocationRequest mLocationRequest =  new LocationRequest();

        mLocationRequest.setInterval(interval);
        mLocationRequest.setFastestInterval(fastestInterval);
        mLocationRequest.setPriority(priority);

        return mLocationRequest;
    }

    /**
     * Requests the last location updates to set the last location
     */
    private void requestLocationUpdates() {
        // If neither fine nor coarse location is granted, fine location is requested with code 1
        // and the method returns. onRequestPermissionsResult calls it again once the permission is
        // granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        // The loop keeps going after removeLocationUpdates. If one batch carries several non-null
        // fixes, each overwrites the cache and the last one wins.
        mLocationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        for (Location location:
                                locationResult.getLocations()) {
                            if(location != null) {
                                SessionCache.getCache(RoutesActivity.this)
                                        .setLastLocation(new RouteCache.SerializableLatLng(
                                                location.getLatitude(), location.getLongitude(), location.getTime()));

                                // Removing the callback from inside itself turns the repeating
                                // request into a one-shot fix.
                                mFusedLocationProviderClient.removeLocationUpdates(this);
                            }
                        }
                    }
                };
        // Callbacks are delivered on the calling thread's looper, which is the main thread for the
        // calls made here.
        mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                Looper.myLooper());
    }

    /**
     * Request last location and proceed to create event, if location is returned
     */
    private void requestLastLocation() {
        // Uses request code 2, so that a grant in onRequestPermissionsResult reruns this method
        // instead of requestLocationUpdates.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            return;
        }
        // The fused client may report a null last location when no recent fix exists. In that case
        // nothing is cached and the add-event dialog is not shown.
        mFusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if(location != null)     {
                            SessionCache.getCache(RoutesActivity.this)
                                    .setLastLocation(new RouteCache.SerializableLatLng(
                                            location.getLatitude(), location.getLongitude(), location.getTime()));

                            // The event dialog opens only after the location has been cached, so
                            // it can read the fresh position from SessionCache.
                            AddEventFragment.newInstance(RoutesActivity.this, 0)
                                    .show(getFragmentManager(), "add event");
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                Toast.makeText(RoutesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets menu items visibility
     * @param isTrackingActive
     */
    private void setMenuVisibility(boolean isTrackingActive) {
        AppSettings settings = SessionCache.getCache(this).getMenuSettings();
        // Requires mMenu and mVehicle to be non-null. Tracking-only items appear only when
        // tracking is active and, where a setting exists, that setting also allows them.
        mMenu.findItem(R.id.action_reoptimize).setVisible(isTrackingActive && settings.getOptimize());
        mMenu.findItem(R.id.action_deliveries).setVisible(isTrackingActive && settings.getDeliveries());
        mMenu.findItem(R.id.search_by_order_code).setVisible(isTrackingActive);
        mMenu.findItem(R.id.action_force_tracking).setVisible(isTrackingActive);

        // Editing and events depend only on the settings, not on the tracking state.
        mMenu.findItem(R.id.action_activate_drag).setVisible(settings.getEdit());
        mMenu.findItem(R.id.action_add_event).setVisible(settings.getEvents());
        // Load confirmation is offered only before tracking starts, and then only if the settings
        // allow it.
        if(isTrackingActive) {
            mMenu.findItem(R.id.action_load_confirmation).setVisible(false);
        } else {
            mMenu.findItem(R.id.action_load_confirmation).setVisible(settings.getLoadConfirmation());
        }

        mMenu.findItem(R.id.action_create_cxp).setVisible(isTrackingActive);
        mMenu.findItem(R.id.action_give).setVisible(isTrackingActive);
        mMenu.findItem(R.id.action_receive).setVisible(isTrackingActive);
        // This item is only ever switched on here. A later call with false leaves it as it was.
        if (isTrackingActive)
            mMenu.findItem(R.id.action_hide_closed_orders).setVisible(true);


        // Logout is only hidden here, so after tracking ends it stays hidden until the menu is
        // inflated again.
        if (isTrackingActive)
            mMenu.findItem(R.id.action_logout).setVisible(false);

        // The chat area follows the same condition that onCreateOptionsMenu uses to decide whether
        // to connect.
        if (settings.isChat() && mVehicle.isHas_chat()){
            layout_chat.setVisibility(View.VISIBLE);

        } else {
            layout_chat.setVisibility(View.GONE);
        }
    }

    /**
     * Skipped until the menu exists. After that, each resume with tracking active restarts the
     * tracking service and refreshes item visibility.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mMenu != null) {
            // Tracking counts as active if the cached flag is set or the first route was started.
            boolean isTrackingActive = SessionCache.getCache(this).getActiveTracking()
                    || (mRouteList.size() > 0 && mRouteList.get(0).getIsStarted());

            if(isTrackingActive) {
                startTrackingService();
            }
            setMenuVisibility(isTrackingActive);
        }
    }

    /**
     * Unregisters the location callback in case no fix arrived, and drops the chat connection
     * before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (mLocationCallback != null) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }
        if (mChatManager != null) {
            mChatManager.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Each inflation stores the new menu and recomputes visibility. It may reconnect chat, and
     * connectToChat disconnects any previous manager first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        mMenu = menu;
        inflater.inflate(R.menu.menu_routes, mMenu);

        // get active tracking from device
        boolean isTrackingActive = SessionCache.getCache(this).getActiveTracking()
                || (mRouteList.size() > 0 && mRouteList.get(0).getIsStarted());

        setMenuVisibility(isTrackingActive);

        if(SessionCache.getCache(this).getMenuSettings().isChat() && mVehicle.isHas_chat()){
            connectToChat(String.valueOf(mVehicle.getmUserId()), mVehicle.getFullName());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Paired items such as hide/show closed orders and sort ascending/descending swap
            // visibility so that only one of each pair shows. Every branch then falls through to
            // the superclass result.
            case R.id.action_logout:
                logout();
                break;
            case R.id.action_activate_drag:
                mRoutesFragment.activateDragAndDrop();
                break;
            case R.id.action_hide_closed_orders:
                // The flag is updated before both fragments are told, so getShowClosedOrders
                // already returns the new value during their work.
                mShowClosedOrders = false;
                mRoutesFragment.hideClosedOrders();
                mOrdersMapFragment.hideClosedOrders();
                mMenu.findItem(R.id.action_show_closed_orders).setVisible(true);
                mMenu.findItem(R.id.action_hide_closed_orders).setVisible(false);
                break;
            case R.id.action_show_closed_orders:
                mShowClosedOrders = true;
                mRoutesFragment.showClosedOrders();
                mOrdersMapFragment.showClosedOrders();
                mMenu.findItem(R.id.action_hide_closed_orders).setVisible(true);
                mMenu.findItem(R.id.action_show_closed_orders).setVisible(false);
                break;
            case R.id.action_sort_orders_ascending:
                mRoutesFragment.sortOrdersAscending();
                mMenu.findItem(R.id.action_sort_orders_descending).setVisible(true);
                mMenu.findItem(R.id.action_sort_orders_ascending).setVisible(false);
                break;
            case R.id.action_sort_orders_descending:
                mRoutesFragment.sortOrdersDescending();
                mMenu.findItem(R.id.action_sort_orders_ascending).setVisible(true);
                mMenu.findItem(R.id.action_sort_orders_descending).setVisible(false);
                break;
            case R.id.action_reoptimize:
                mRoutesFragment.optimize();
                break;
            case R.id.action_deliveries:
                startActivity(DeliveriesActivity.getIntent(this));
                break;
            // Reads the first route's addresses. This item is visible only while tracking is
            // active.
            case R.id.search_by_order_code:
                SearchByCodeFragment.newInstance(mRouteList.get(0).getAddresses(), this)
                        .show(getFragmentManager(), "search by order code");
                break;
            case R.id.action_add_event:
                requestLastLocation();
                break;
            case R.id.action_force_tracking:
                startTrackingService();
                break;
            case R.id.action_load_confirmation:
                startActivity(LoadConfirmationActivity.getIntent(this));
                break;
            case R.id.action_create_cxp:
                startActivity(new Intent(this, RetiroNoProgramadoActivity.class));
                break;
            case R.id.action_give:
                startActivity(GiveActivity.getIntent(this, mVehicle, mScenario));
                break;
            case R.id.action_receive:
                startActivity(new Intent(this, ReceiveActivity.class));
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Disables the chat area until the connect callback runs. Any earlier manager is disconnected
     * so that only one connection stays open.
     */
    private void connectToChat(String userId, String vehicleName) {
        layout_chat.setEnabled(false);
        final SessionCache cache = SessionCache.getCache(this);

        // Token URL built from the API host with the organization id and user id as query
        // parameters, for example "<host>/hook/v1/chat/token?ido=7&idu=42".
        String auth_endpoint = getString(R.string.api_web_host)  + "/hook/v1/chat/token?ido=" + cache.getActiveVehicle().getOrganizationId()+"&idu=" + userId;
        Log.i("TAG", "connectToChat: "+auth_endpoint);
        ChatkitTokenProvider tokenProvider = new ChatkitTokenProvider(
                auth_endpoint,
                userId
        );


        // Configure your Chatkit instance
        if (mChatManager != null) {
            mChatManager.disconnect();
        }
        ChatManager chatManager = new ChatManager(
                "v1:us1:YOUR_INSTANCE_ID",
                userId,
                new AndroidChatkitDependencies(tokenProvider)
        );
        mChatManager = chatManager;

        // Handler for chat events. Its UI work is posted with runOnUiThread, and it only shows the
        // badge when a room update reports more than zero unread messages; it never hides it.
        Function1<ChatEvent, Unit> errorHandler = event -> {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (event instanceof ChatEvent.RoomUpdated && ((ChatEvent.RoomUpdated) event).getRoom().getUnreadCount() != null) {
                        if (((ChatEvent.RoomUpdated) event).getRoom().getUnreadCount() > 0) {
                            text_group_channel_list_unread_count.setVisibility(View.VISIBLE);
                        }
                    }

                }
            });

            return null;
        };

        // The result callback runs the view changes on the UI thread and returns Unit to satisfy
        // the Kotlin function type.
        chatManager.connect(errorHandler, result -> {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("Pusher", "connectToChat: CALLBACK RETURNED" );
                    layout_chat.setEnabled(true);
                    // On success the current user is kept. On failure the error reason is shown as
                    // a toast. The chat area is re-enabled in both cases.
                    if (result instanceof Result.Success) {

                        mCurrentUser = (CurrentUser) ((Result.Success) result).getValue();
                        Log.i("Pusher", "connectToChat: " + mCurrentUser.getRooms());
                    }

                    if (result instanceof Result.Failure) {
                        System.out.print(result);
                        Toast.makeText(RoutesActivity.this, ((Result.Failure) result).getError().getReason(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return Unit.INSTANCE;
        });


    }

    /**
     * Call to session manager to finish sesion
     */
    public void logout() {
        // Session teardown and navigation are left entirely to SessionManager.
        SessionManager.logout(this);
    }


    public void goBack() {
        // When the map fragment is showing, back swaps to the routes list instead of leaving the
        // activity.
        if(getFragmentManager().findFragmentByTag("fragment_mapview") == null) {
            // When this activity is the task root, the scenario detail screen is started first so
            // that finishing does not leave the task empty.
            if(!isTaskRoot()) {
                finish();
            } else {
                startActivity(DetailScenarioActivity.getIntent(getApplicationContext(), mScenario, mVehicle));
                finish();
            }
        } else {
            resetOldFragment();
        }
    }

    /**
     * Start plan selection activity
     */
    public void goToPlanSelection() {
        // Finishes this activity after starting plan selection, so back from there does not return
        // here.
        startActivity(ScenariosActivity.getIntent(getApplicationContext(), mVehicle));
        finish();
    }

    /**
     * From {@link ConfirmTrackingDialogFragment} listener class
     * @param positiveAction true if user clicked on positive button, false otherwise
     * @param requestCode
     * @param route
     * @param endRouteError
     */
    @Override
    public void onConfirmTrackingDialogDismiss(boolean positiveAction,
                                               int requestCode,
                                               Route route,
                                               String endRouteError) {

        // REQUEST_CODE_END_TIMER is the one passed in showConfirmtrackingDialog. The tracking flag is cleared
        // and the service stopped before the first route is marked finished and persisted, then
        // navigation happens.
        if(positiveAction && requestCode == REQUEST_CODE_END_TIMER) {
            // stops tracking and returns to plan selection
            SessionCache cache = SessionCache.getCache(this);
            cache.setActiveTracking(false);
            stopTrackingService();
            setRouteActive(false);

            // Assumes a non-empty route list. The finished flag makes the next back press go
            // straight to plan selection.
            mRouteList.get(0).setIsFinished(true);

            cache.setRouteList(mRouteList);

            goToPlanSelection();
        }

        // A negative answer with an error text shows that text in a message dialog. A negative
        // answer without one does nothing.
        if(!positiveAction && requestCode == REQUEST_CODE_END_TIMER && endRouteError != null) {
            MessageDialogFragment.newInstance(
                    "Cerrar ruta",
                    endRouteError, null).show(getFragmentManager(), "error_cierre");
        }
    }

    /**
     * Decision order: a started route with any open non-deposit address blocks leaving, when the
     * setting requires it. After that comes a finished route to plan selection, then an attached
     * map back to the list, then active tracking to the picture check, and otherwise goBack.
     */
    @Override
    public void onBackPressed() {
        boolean allClosed = true;
        if(SessionCache.getCache(this).getMenuSettings().getCheckCloseEndRoute()) {
            // The closed-address check runs only for a started first route. An unstarted route
            // never blocks back.
            if (mRouteList.size() > 0 && mRouteList.get(0).getIsStarted()) {
                for (Address addr:
                        mRouteList.get(0).getAddresses()) {
                    // Deposit addresses are ignored. For example, addresses [closed, open deposit]
                    // keep allClosed true, while [closed, open stop] blocks with a toast.
                    if (!addr.getClosed() && !addr.isDeposit()) {
                        allClosed = false;
                        break;
                    }
                }

                if (!allClosed) {
                    Toast.makeText(this, getString(R.string.all_addresses_not_closed), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        if (mRouteList.size() > 0 && mRouteList.get(0).getIsFinished()) {
            goToPlanSelection();
        } else if(mOrdersMapFragment.isAdded()) {
            resetOldFragment();
        } else if(SessionCache.getCache(this).getActiveTracking()) {
            // The active-tracking flag is taken to mean a first route exists. Its addresses are
            // scanned for pictures that have not been uploaded yet.
            checkAllPicturesUploaded(mRouteList.get(0).getAddresses());
        } else {
            goBack();
        }
    }

    /**
     * Reached when no pictures are pending, or after the user chooses to continue without sending.
     */
    private void showConfirmtrackingDialog() {
        // Its dismissal arrives in onConfirmTrackingDialogDismiss with REQUEST_CODE_END_TIMER.
        ConfirmTrackingDialogFragment.getDialog(
                this,
                REQUEST_CODE_END_TIMER,
                ConfirmTrackingDialogFragment.MODE_CONFIRM_END)
                .show(getFragmentManager(), "dialog_fragment_confirm_tracking");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array means the request was interrupted, so nothing is retried.
        // Other request codes are not handled here.
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocationUpdates();
            }
        } else if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLastLocation();
        }
    }


    /**
     * Gives the superclass the vehicle received in the intent.
     */
    @Override
    protected Vehicle getVehicle() {
        return mVehicle;
    }

    /**
     * Gives the superclass the active route, or null when the list is empty.
     */
    @Nullable
    @Override
    protected Route getRoute() {
        if(mRouteList.size() > 0)
            return mRouteList.get(0);
        return null;
    }



    /**
     * From {@link AlertDialogFragment} listener
     * @param requestCode indicates the dialog fragment showing the alert
     */
    @Override
    public void onAlertDialogDismiss(int requestCode) {
        // The superclass handles the code first, then the routes fragment sees the same request
        // code.
        super.onAlertDialogDismiss(requestCode);
        mRoutesFragment.onAlertDialogDismiss(requestCode);
    }

    @Override
    public boolean isLight() {
        return false;
    }

    @Override
    public void resetOldFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Puts back the same routes fragment instance under its tag. This removes the map
        // fragment, so its isAdded turns false and the tag lookups in onCreate and goBack keep
        // working.
        fragmentTransaction.replace(R.id.layout,  mRoutesFragment, "fragment_routes");
        fragmentTransaction.commit();
    }

    @Override
    public void OnRefreshedRouteList(ArrayList<Route> routeList) {
        Log.i("TAG", "OnRefreshedRouteList: ACTUALIZADA");
        // Only the reference is replaced; this method does not write the list back to
        // SessionCache.
        this.mRouteList  = routeList;

    }

    /**
     * CUSTOM AWS
     * class used to bundle local image paths with their address scenario and upload state.
     */
    private class ImageAWSDrivin {
        private String filePath;
        private int idAddressScenario;
        /**
         * Starts as WAITING. Only handleCompletedAction moves it to COMPLETED or FAILED, and
         * uploads queued from the neutral button never change it.
         */
        private TransferState transferState = TransferState.WAITING;
        /**
         * Transfer id from the observer. Listener callbacks use it to find their record.
         */
        private int AwsUploadId;

        public ImageAWSDrivin(String filePath, int id){

            this.filePath = filePath;
            this.idAddressScenario = id;

        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public int getIdAddressScenario() {
            return idAddressScenario;
        }

        public void setIdAddressScenario(int idAddressScenario) {
            this.idAddressScenario = idAddressScenario;
        }

        public int getAwsUploadId() {
            return AwsUploadId;
        }

        public void setAwsUploadId(int awsUploadId) {
            AwsUploadId = awsUploadId;
        }

        public TransferState getTransferState() {
            return transferState;
        }

        public void setTransferState(TransferState transferState) {
            this.transferState = transferState;
        }
    }


    /**
     * Collects every local picture whose file name is not among the address's image names,
     * together with its address scenario id. For example, ".../picture_1.jpg" is skipped when the
     * images list holds "picture_1.jpg". Any result opens the send dialog; an empty result goes
     * straight to the end confirmation.
     */
    private void checkAllPicturesUploaded(ArrayList<Address> addresses){
        boolean exists = false;
        ArrayList<ImageAWSDrivin> images_to_aws = new ArrayList<>();
        for (Address address: addresses) {
            for (String path: retrieveList(address)) {
                // Reset for each local path, so one match never carries over to the next file.
                exists = false;
                for (String path_image: address.getImages()) {
                    String name_file_uploaded = new File(path).getName();
                    Log.i("TAG", "checkAllPicturesUploaded: name "+name_file_uploaded);
                    // Compares bare file names, so the remote list must hold names, not paths.
                    if (name_file_uploaded.equals(path_image)){
                        exists = true;
                        break;
                    }
                }

                if (!exists){
                    images_to_aws.add(new ImageAWSDrivin(path, address.getAddressScenarioId()));
                }
            }
        }


        if(images_to_aws.size() > 0){
            showSendPicturesDialog(images_to_aws);
        } else {
            showConfirmtrackingDialog();
        }

    }

    /**
     * Accept uploads with progress tracking. Continue queues the uploads without listeners and
     * moves on to the end confirmation at once. Cancel only closes the dialog, and the user stays
     * on this screen.
     */
    private void showSendPicturesDialog(ArrayList<ImageAWSDrivin> images_to_upload ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.unsaved_changes_dialog_title));
        // The message template gets the number of pending pictures.
        builder.setMessage(String.format(getString(R.string.unsent_images_detected),images_to_upload.size()));

        builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendImagesToAWS(images_to_upload);

            }
        });

        builder.setNeutralButton(getString(R.string.continue_without_sending), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The library's TransferService is started before the uploads are queued.
                startService(new Intent(RoutesActivity.this, TransferService.class));

                for (int i = 0; i<images_to_upload.size(); i++) {
                    ImageAWSDrivin imageToUpload = images_to_upload.get(i);
                    File file_to_upload = new File(imageToUpload.getFilePath());
                    String filename = file_to_upload.getName();
                    // Key is the per-address prefix plus the file name. For example, scenario 12,
                    // address 345 and picture_1.jpg give
                    // "pod/scenarios/12/address_scenarios/345/picture_1.jpg".
                    String key = getImagesPath(imageToUpload.getIdAddressScenario()) + filename;
                    uploadObserver = transferUtility.upload(
                            getString(R.string.s3_bucket),
                            key,
                            file_to_upload);

                }
                // Shown right after queuing, without waiting for any upload to finish.
                showConfirmtrackingDialog();

            }
        });

        builder.setNegativeButton(getString(R.string.cancel), null);


        AlertDialog alert = builder.create();
        alert.show();
    }









    /**
     * Shows a non-cancelable progress dialog, then queues one upload per picture and records each
     * transfer id so that listener callbacks can find their record. The dialog is closed only
     * after the API check that follows.
     */
    private void sendImagesToAWS(ArrayList<ImageAWSDrivin> images_to_upload){
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.uploading_pictures));
        // The progress template takes the total, the completed count and the error count, starting
        // at total, 0, 0.
        progressDialog.setMessage(String.format(getString(R.string.total_complete_error), images_to_upload.size(), 0, 0));
        progressDialog.setCancelable(false);
        progressDialog.show();



        for (int i = 0; i<images_to_upload.size(); i++) {
            ImageAWSDrivin imageToUpload = images_to_upload.get(i);
            File file_to_upload = new File(imageToUpload.getFilePath());
            String filename = file_to_upload.getName();
            String key = getImagesPath(imageToUpload.getIdAddressScenario()) + filename;
            uploadObserver = transferUtility.upload(
                    getString(R.string.s3_bucket),
                    key,
                    file_to_upload);
            // The id must be stored before the listener is attached so that the first state
            // callback can already match it.
            imageToUpload.setAwsUploadId(uploadObserver.getId());


            // Attach a listener to get state updates
            uploadObserver.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED moves the count forward here. Errors arrive through onError.
                    if (state == TransferState.COMPLETED) {
                        // Handle a completed upload.
                        handleCompletedAction(id, images_to_upload, false);

                    } else if (state == TransferState.WAITING_FOR_NETWORK) {
                        // TODO handle networkerror
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Only logged. For example, 512 of 2048 bytes gives 25.0 and then 25.
                    float percentDone = ((float) bytesCurrent / (float) bytesTotal) * 100;
                    int percentDone2 = (int) percentDone;

                    Log.i("TAG", "ID: " + id + " bytesCurrent: " + bytesCurrent
                            + " bytesTotal: " + bytesTotal + " percentDone: %" + percentDone2);
                }

                // A failed transfer counts as finished, so one failure cannot stall the final API
                // call.
                @Override
                public void onError(int id, Exception ex) {
                    // Handle errors
                    handleCompletedAction(id, images_to_upload, true);
                    Log.i("TAG", "onError: "+ex.getLocalizedMessage());

                }

            });

        }
    }

    /**
     * Marks the record with this transfer id, then recounts every record from scratch, so a
     * repeated callback for the same id is not counted twice. For example, with 3 pictures, 1
     * completed and 1 failed, the message reads 3, 1, 1; when the third completes, 2 + 1 equals 3
     * and the check is scheduled.
     */
    private void handleCompletedAction(int id, ArrayList<ImageAWSDrivin> imagesToUpload, boolean isError) {
        int completeCount = 0;
        int errorCount = 0;
        int totalCount = imagesToUpload.size();

        for (ImageAWSDrivin imageToUpload: imagesToUpload) {
            if(imageToUpload.getAwsUploadId() == id){
                if(isError){
                    imageToUpload.setTransferState(TransferState.FAILED);
                } else {
                    imageToUpload.setTransferState(TransferState.COMPLETED);
                }
            }
            if (imageToUpload.getTransferState() == TransferState.COMPLETED){
                completeCount++;
            }
            if (imageToUpload.getTransferState() == TransferState.FAILED){
                errorCount++;
            }
        }
        // progressDialog was created in sendImagesToAWS before any upload was queued.
        progressDialog.setMessage(String.format(getString(R.string.total_complete_error), totalCount, completeCount, errorCount));


        // Reached once every record is in a final state. A single one-second tick then delays the
        // API call by about a second.
        if (completeCount + errorCount == totalCount){
            new CountDownTimer(1000, 1000) {
                @Override
                public void onFinish() {
                    makeApiCallCheckImage(imagesToUpload);
                }
                @Override
                public void onTick(long millisUntilFinished) {

                }
            }.start();
        }

    }

    /**
     * Skips dismissal once the activity is destroyed, because a dialog whose window is gone cannot
     * be dismissed.
     */
    private void dismissDialog(){
        if (isDestroyed()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Sends the distinct address scenario ids that got at least one completed upload. For example,
     * completed records for addresses 5, 5 and 9 send [5, 9]. If none completed, the dialog is
     * closed and the list refreshed without any request.
     */
    private void makeApiCallCheckImage(ArrayList<ImageAWSDrivin> images_to_aws){
        SessionCache cache = SessionCache.getCache(this);

        // Route and organization ids come from the cache, not from the fields of this activity.
        int routeId = cache.getRouteList().get(0).getId();
        int vehicleId = cache.getActiveVehicle().getOrganizationId();
        ArrayList<Integer> address_id_list = new ArrayList<>();
        for(ImageAWSDrivin imageAWSDrivin: images_to_aws){
            if (imageAWSDrivin.getTransferState() == TransferState.COMPLETED && !address_id_list.contains(imageAWSDrivin.getIdAddressScenario())){
                address_id_list.add(imageAWSDrivin.getIdAddressScenario());
            }
        }

        if (address_id_list.size() == 0){
            dismissDialog();
            mRoutesFragment.refresh();

            return;
        }

        // Gson writes this body as {"address_scenario_id":[5,9]}.
        RequestBodyImage data = new RequestBodyImage(address_id_list);

        ApiUtils.obtenerCliente(this, ApiUtils.DEFAULT_TIME_OUT).check_images(vehicleId, routeId, data).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Success and failure both close the progress dialog and refresh the routes list.
                dismissDialog();
                mRoutesFragment.refresh();

                if (response.isSuccessful()){
                    JsonObject body = response.body().getAsJsonObject();
                    boolean success = body.get("success").getAsBoolean();

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissDialog();
                mRoutesFragment.refresh();
                t.printStackTrace();
                Log.e("TAG", "onFailure: "+t.getLocalizedMessage());
            }
        });
    }




    /**
     * Looks in the accepted, rejected and poddigital folders of the address. A missing folder
     * lists as null and is skipped. A file is kept when its name starts with "picture", "rejected"
     * or "poddigital" and contains ".jpg", and absolute paths are returned.
     */
    public ArrayList<String> retrieveList(Address addr){
        ArrayList<String> pictures = new ArrayList<>();
        ArrayList<String> filters = new ArrayList<>();
        filters.add("accepted");
        filters.add("rejected");
        filters.add("poddigital");
        for (String filter: filters) {
            File file = getLocalImagesDir(addr.getAddressScenarioId(), filter);
            Log.d("Files", "Path: "+file.getAbsolutePath() );
            // listFiles returns null when the folder does not exist, which the null check below
            // relies on.
            File[] directoryListing = file.listFiles();
            if (directoryListing != null) {
                Log.d("Files", "Size: "+ directoryListing.length );
                for (int i = 0; i < directoryListing.length; i++) {
                    String name = directoryListing[i].getName();
                    // matches needs the whole name to fit, so the prefix must come first:
                    // "picture_3.jpg" is kept and "thumb_picture.jpg" is not. contains accepts
                    // ".jpg" anywhere in the name.
                    if (name.matches("(picture|rejected|poddigital).*") && name.contains(".jpg")) {
                        pictures.add(directoryListing[i].getAbsolutePath());
                        Log.d("Files", "Pics: "+ directoryListing[i].getAbsolutePath());
                    }
                    Log.d("Files", "FileName:" + directoryListing[i].getName() );
                }
            }
        }
        return pictures;
    }

    /**
     * Get local directory with report images
     * @param addressScenarioId
     * @param filter image category subfolder
     * @return local directory for the address scenario images
     */
    private File getLocalImagesDir(int addressScenarioId, String filter) {
        // For example, deploy date D, filter accepted, scenario 12 and address 345 give
        // "/.drivin/D/accepted/pod/scenarios/12/address_scenarios/345/" under the public Pictures
        // folder.
        String subfolder = "/.drivin/" +  getDateDir() + "/" + filter + "/" + getImagesPath(addressScenarioId);
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + subfolder);
    }

    /**
     * The deploy date of the active scenario is used as stored, as one folder name.
     */
    private String getDateDir() {
        return SessionCache.getCache(this).getActiveScenario().getDeploy_date();
    }

    /**
     * The scenario id comes from the cached active scenario, not from mScenario. Local paths and
     * S3 keys both follow that scenario.
     */
    private String getImagesPath(int addressScenarioId){
        int scenarioId = SessionCache.getCache(this).getActiveScenario().getId();
        return String.format(photo_file_format_address, scenarioId, addressScenarioId);
    }

    public class RequestBodyImage{
        /**
         * The serialized name sets the JSON key expected by the check-images request.
         */
        @SerializedName(value="address_scenario_id")
        ArrayList<Integer> stringArrayList;
        public RequestBodyImage(ArrayList<Integer> array){
            this.stringArrayList = array;
        }
    }

}
