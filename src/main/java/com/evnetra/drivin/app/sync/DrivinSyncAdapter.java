/*
 * Uploads locally stored events, deliveries, stops and GPS locations to the server when Android
 * runs a sync, and deletes local rows once the server accepts them. onPerformSync activates the
 * session for the given account and records the vehicle id that tags every analytics event. It
 * then calls the event, delivery and stop uploaders in that order, and the location uploader only
 * when GPS tracking is enabled. The three per-route uploaders group rows by route id and queue one
 * asynchronous request per route, whose listeners delete rows up to the last id sent. Locations go
 * out page by page with blocking requests, and credential-related failures are broadcast with
 * ACTION_SYNC_ERROR.
 */
package com.evnetra.drivin.app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.amazonaws.regions.Regions;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinDelivery;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.model.entities.DrivinLocation;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.model.provider.DrivinContract;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.AddDeliveryAPI;
import com.evnetra.drivin.app.network.apis.AddEventAPI;
import com.evnetra.drivin.app.network.apis.AddStopAPI;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.TrackingApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Instance state is shared between a sync run and the request listeners it creates: mDatabase and
 * mVehicleId are rewritten on each run and read later by callbacks that may fire after
 * onPerformSync has returned.
 */
public class DrivinSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "Drivin Sync Adapter";

    /**
     * Intent action sent by notifyError; receivers find the error's status code under
     * KEY_ERROR_CODE.
     */
    public static final String ACTION_SYNC_ERROR = "com.evnetra.drivin.sync_error";
    /**
     * Extra key whose value is DrivinErrorManager.Status.getStatusCode() for the reported error.
     */
    public static final String KEY_ERROR_CODE = "com.evnetra.drivin.error_code";

    /*
     * AWS IoT customer specific endpoint
     */
    private static final String CUSTOMER_SPECIFIC_ENDPOINT = "iot-endpoint.example";

    /*
     * Cognito Pool ID
     */
    private static final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";

    /*
     * Region of your Cognito identity pool ID.
     */
    private static final Regions MY_REGION = Regions.US_EAST_1;
    public boolean mConnectedAWS = false;
    private Context mContext;
    private NetworkManager mNetworkManager;
    /**
     * Reassigned at the start of each uploader and read by the delete callbacks, which use
     * whatever instance the field holds when the server response arrives.
     */
    private Database mDatabase;
    /**
     * Set at the start of every sync and attached as the "vehicle_id" attribute of each analytics
     * event; it is an empty string when no vehicle is active.
     */
    private String mVehicleId;
    /**
     * Page size for location uploads, also passed to the location query; read once in the
     * constructor.
     */
    private int mMaxLocationPoints;

    /**
     * Constructor. Obtains the network manager and the maximum number of tracking points per request.
     */
    public DrivinSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mNetworkManager = NetworkManager.getNetworkManager(context);
        // Read from resources only here, so a changed value takes effect only for a newly
        // constructed adapter.
        mMaxLocationPoints = context.getResources().getInteger(R.integer.max_tracking_points_in_one_request);
    }

    /**
     * Called by the Android system in response to a request to run the sync adapter.
     * Uploads pending events, deliveries, stops and, if GPS tracking is enabled, locations.
     *
     * @param account    the account that should be synced
     * @param extras     SyncAdapter-specific parameters
     * @param authority  the authority of the sync request
     * @param provider   a ContentProviderClient that points to the ContentProvider for this
     *                   authority
     * @param syncResult SyncAdapter-specific parameters, used for reporting back the results of the
     *                   sync
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        // The account, extras and authority are not used beyond choosing the session; the provider
        // is passed down only to the location upload.
        Log.i(TAG, "Sync started");

        // Set session active based on given Account
        SessionCache.getCache(mContext).setActiveSession(account);
        // Example: an active vehicle with id 42 gives "42"; with no active vehicle the id becomes
        // "" so analytics attributes are never built from a null vehicle.
        if (SessionCache.getCache(mContext).getActiveVehicle() != null) {
            mVehicleId = String.valueOf(SessionCache.getCache(mContext).getActiveVehicle().getVehicleId());
        } else {
            mVehicleId = "";
        }

        //gather events and send
        tryUploadingEvents(account, provider);

        //gather deliveries and send
        tryUploadingDeliveries(account, provider);

        //gather stops and send
        tryUploadingStops(account, provider);

        //check if GPS tracking is enabled
        if (SessionCache.getCache(mContext).getUseGpsTracker()) {
            //gather vehicle data packet
            tryUploadingData(account, provider);
        } else {
            // With tracking off no locations are sent or deleted; they stay in the database until
            // a sync runs with tracking enabled.
            Answers.getInstance().logCustom(new CustomEvent("Tracking send point Error")
                    .putCustomAttribute("description", "USE GPS TRACKER IS FALSE")
                    .putCustomAttribute("vehicle_id", mVehicleId));
        }
    }

    /**
     * Reads pending stops, groups them by route and queues one AddStopAPI request per route. The
     * method returns before any response arrives; deletion happens later in the success listener.
     */
    private void tryUploadingStops(Account account, ContentProviderClient provider) {
        Log.i(TAG, "Uploading stops");
        try {
            // Fetched again here because the success callbacks read the field, not a local
            // variable.
            mDatabase = Database.getDatabase(mContext);
            // Route id to that route's stops, in the order the cursor returned them.
            HashMap<Integer, ArrayList<DrivinStop>> mapRouteStops = new HashMap<>();

            //Get Stop data
            Cursor cursor = mDatabase.getStops();
            //prepare multiple routes, store stops in each one.
            while (cursor.moveToNext()) {
                // Builds the entity from the cursor's current row.
                DrivinStop stop = DrivinStop.getInstanceFromCursor(mContext, cursor);
                Integer routeId = stop.getRouteId();
                // The first stop of a route creates its list; later stops of the same route are
                // appended in cursor order.
                if (!mapRouteStops.containsKey(routeId)) {
                    mapRouteStops.put(routeId, new ArrayList<DrivinStop>());
                }

                mapRouteStops.get(routeId).add(stop);
            }

            // Closed after all rows are read and before any request is built, so requests hold
            // only entity objects.
            cursor.close();

            try {
                // HashMap iteration has no fixed order, so routes are sent in arbitrary order;
                // each route's request succeeds or fails independently.
                for (Map.Entry<Integer, ArrayList<DrivinStop>> entry : mapRouteStops.entrySet()) {
                    final Integer routeId = entry.getKey();
                    final ArrayList<DrivinStop> stops = entry.getValue();

                    if (stops.size() > 0) {
                        Log.i(TAG, "Sending " + stops.size() + " stops for route " + routeId);

                        // The last stop's id bounds the later delete, which relies on the cursor
                        // returning ids in ascending order. Example: stops 3, 7 and 9 for route 5
                        // give maxId 9, and the delete removes route 5 rows with id up to 9.
                        final int maxId = stops.get(stops.size() - 1).getId();
                        AddStopAPI apiRequest = new AddStopAPI(mContext, stops, routeId);
                        apiRequest.setListener(new Response.Listener<ApiResponse<AddStopAPI.AddStopResponse>>() {
                            @Override
                            public void onResponse(ApiResponse<AddStopAPI.AddStopResponse> response) {
                                // Only HTTP 201 counts as success; any other status, including
                                // 200, leaves the rows in place so they are sent again on the next
                                // sync.
                                if (response.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
                                    Log.i(TAG, "Post successful, status code " + String.valueOf(response.getStatusCode()));
                                    onStopsSuccessfullyUploaded(routeId, maxId);
                                } else {
                                    Log.i(TAG, "Post unsuccessful, status code " + String.valueOf(response.getStatusCode()));
                                    Answers.getInstance().logCustom(new CustomEvent("Stop send point Error")
                                            .putCustomAttribute("description", "Could not upload to database with response code " + response.getStatusCode())
                                            .putCustomAttribute("vehicle_id", mVehicleId));
                                }
                            }
                        });
                        // Rows stay in the table after a network failure, so the same stops are
                        // retried on the next sync.
                        apiRequest.setErrorListener(new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // stop upload errors are ignored
                            }
                        });

                        // Queued asynchronously; the listener may run after onPerformSync has
                        // returned, so the outcome does not appear in the SyncResult.
                        mNetworkManager.executeRequest(apiRequest);
                    }
                }
            } catch (Exception ex) {
                // Catches failures while building or queuing requests; a throw here skips every
                // route not yet queued.
                Log.i(TAG, "Stop upload failure, message: " + ex.getMessage());
                Answers.getInstance().logCustom(new CustomEvent("Stop send point Error")
                        .putCustomAttribute("description", ex.getMessage())
                        .putCustomAttribute("vehicle_id", mVehicleId));
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            // Catches failures while opening the database or reading the cursor, before any
            // request is sent.
            Answers.getInstance().logCustom(new CustomEvent("Stop send point Error")
                    .putCustomAttribute("description", ex.getMessage())
                    .putCustomAttribute("vehicle_id", mVehicleId));
            ex.printStackTrace();
        }
    }

    /**
     * Same grouping and per-route asynchronous upload as tryUploadingStops, but network errors are
     * also reported to analytics.
     */
    private void tryUploadingEvents(Account account, ContentProviderClient provider) {

        Log.i(TAG, "Uploading events");
        try {
            mDatabase = Database.getDatabase(mContext);
            HashMap<Integer, ArrayList<DrivinEvent>> mapRouteEvents = new HashMap<>();
            // All pending events come back from one query; grouping below splits them per route.
            Cursor cursor = mDatabase.getEvents();
            while (cursor.moveToNext()) {
                DrivinEvent event = DrivinEvent.getInstanceFromCursor(mContext, cursor);
                Integer routeId = event.getRouteId();
                // Creates the list for a route the first time one of its events appears.
                if (!mapRouteEvents.containsKey(routeId)) {
                    mapRouteEvents.put(routeId, new ArrayList<DrivinEvent>());
                }

                mapRouteEvents.get(routeId).add(event);
            }

            // Closed once every row has become an entity, before requests are issued.
            cursor.close();

            try {
                for (Map.Entry<Integer, ArrayList<DrivinEvent>> entry : mapRouteEvents.entrySet()) {
                    final Integer routeId = entry.getKey();
                    final ArrayList<DrivinEvent> events = entry.getValue();

                    if (events.size() > 0) {
                        Log.i(TAG, "Sending " + events.size() + " events for route " + routeId);

                        // Example: events 11, 12 and 15 for route 2 give maxId 15, so a 201
                        // response deletes route 2 events with id up to 15 and keeps any row added
                        // later with a higher id.
                        final int maxId = events.get(events.size() - 1).getId();
                        AddEventAPI apiRequest = new AddEventAPI(mContext, events, routeId);
                        apiRequest.setListener(new Response.Listener<ApiResponse<AddEventAPI.AddEventResponse>>() {
                            @Override
                            public void onResponse(ApiResponse<AddEventAPI.AddEventResponse> response) {
                                // A status other than 201 is logged and the events are kept for
                                // the next sync.
                                if (response.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
                                    Log.i(TAG, "Post successful, status code " + String.valueOf(response.getStatusCode()));
                                    onEventsSuccessfullyUploaded(routeId, maxId);
                                } else {
                                    Log.i(TAG, "Post unsuccessful, status code " + String.valueOf(response.getStatusCode()));
                                    Answers.getInstance().logCustom(new CustomEvent("Event send point Error")
                                            .putCustomAttribute("description", "Could not upload to database with response code " + response.getStatusCode())
                                            .putCustomAttribute("vehicle_id", mVehicleId));
                                }
                            }
                        });
                        // Network failures are reported with Volley's message; the events remain
                        // and are retried on the next sync.
                        apiRequest.setErrorListener(new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Answers.getInstance().logCustom(new CustomEvent("Event send point Error")
                                        .putCustomAttribute("description", error.getMessage())
                                        .putCustomAttribute("vehicle_id", mVehicleId));
                            }
                        });

                        // Asynchronous; the loop moves straight on to the next route without
                        // waiting.
                        mNetworkManager.executeRequest(apiRequest);
                    }
                }
            } catch (Exception ex) {
                // A throw while building or queuing requests skips the routes that follow.
                Answers.getInstance().logCustom(new CustomEvent("Event send point Error")
                        .putCustomAttribute("description", ex.getMessage())
                        .putCustomAttribute("vehicle_id", mVehicleId));
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            // Reports failures while reading the events table; nothing has been sent at that
            // point.
            Answers.getInstance().logCustom(new CustomEvent("Event send point Error")
                    .putCustomAttribute("description", ex.getMessage())
                    .putCustomAttribute("vehicle_id", mVehicleId));
            ex.printStackTrace();
        }
    }

    /**
     * Same grouping and per-route asynchronous upload as tryUploadingEvents, for the delivery
     * table.
     */
    private void tryUploadingDeliveries(Account account, ContentProviderClient provider) {
        Log.i(TAG, "Uploading deliveries");
        try {
            mDatabase = Database.getDatabase(mContext);
            HashMap<Integer, ArrayList<DrivinDelivery>> mapRouteDeliveries = new HashMap<>();
            // One query for all pending deliveries; they are split per route below.
            Cursor cursor = mDatabase.getDeliveries();
            while (cursor.moveToNext()) {
                DrivinDelivery delivery = DrivinDelivery.getInstanceFromCursor(mContext, cursor);
                Integer routeId = delivery.getRouteId();
                // The first delivery of a route creates its list.
                if (!mapRouteDeliveries.containsKey(routeId)) {
                    mapRouteDeliveries.put(routeId, new ArrayList<DrivinDelivery>());
                }

                mapRouteDeliveries.get(routeId).add(delivery);
            }

            // Closed before any delivery request is built.
            cursor.close();

            try {
                for (Map.Entry<Integer, ArrayList<DrivinDelivery>> entry : mapRouteDeliveries.entrySet()) {
                    final Integer routeId = entry.getKey();
                    final ArrayList<DrivinDelivery> deliveries = entry.getValue();

                    if (deliveries.size() > 0) {
                        Log.i(TAG, "Sending " + deliveries.size() + " deliveries for route " + routeId);

                        // Example: deliveries 4 and 8 for route 1 give maxId 8, bounding the
                        // delete in onDeliveriesSuccessfullyUploaded.
                        final int maxId = deliveries.get(deliveries.size() - 1).getId();
                        AddDeliveryAPI apiRequest = new AddDeliveryAPI(mContext, deliveries, routeId);
                        apiRequest.setListener(new Response.Listener<ApiResponse<AddDeliveryAPI.AddDeliveryResponse>>() {
                            @Override
                            public void onResponse(ApiResponse<AddDeliveryAPI.AddDeliveryResponse> response) {
                                // Only 201 deletes the deliveries; other statuses keep them for
                                // the next sync.
                                if (response.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
                                    Log.i(TAG, "Delivery post successful, status code " + String.valueOf(response.getStatusCode()));
                                    onDeliveriesSuccessfullyUploaded(routeId, maxId);
                                } else {
                                    Log.i(TAG, "Delivery post unsuccessful, status code " + String.valueOf(response.getStatusCode()));
                                    Answers.getInstance().logCustom(new CustomEvent("Delivery send point Error")
                                            .putCustomAttribute("description", "Could not upload to database with response code " + response.getStatusCode())
                                            .putCustomAttribute("vehicle_id", mVehicleId));
                                }
                            }
                        });
                        // Failed requests are reported and the deliveries stay for a later sync.
                        apiRequest.setErrorListener(new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Answers.getInstance().logCustom(new CustomEvent("Delivery send point Error")
                                        .putCustomAttribute("description", error.getMessage())
                                        .putCustomAttribute("vehicle_id", mVehicleId));
                            }
                        });

                        // Queued asynchronously; the response may arrive after this sync has
                        // finished.
                        mNetworkManager.executeRequest(apiRequest);
                    }
                }
            } catch (Exception ex) {
                // A throw here stops the remaining routes from being queued.
                Answers.getInstance().logCustom(new CustomEvent("Delivery send point Error")
                        .putCustomAttribute("description", ex.getMessage())
                        .putCustomAttribute("vehicle_id", mVehicleId));
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            // Reports failures while opening the database or reading deliveries.
            Answers.getInstance().logCustom(new CustomEvent("Delivery send point Error")
                    .putCustomAttribute("description", ex.getMessage())
                    .putCustomAttribute("vehicle_id", mVehicleId));
            ex.printStackTrace();
        }
    }

    /**
     * Sends the locations stored on the device to the tracking API, page by page.
     */
    private void tryUploadingData(Account account, ContentProviderClient provider) {
        // Unlike the other uploads, this one waits for each request, so pages are sent strictly
        // one after another.
        Log.i(TAG, "Uploading data");
        try {
            mDatabase = Database.getDatabase(mContext);
            ArrayList<ArrayList<DrivinLocation>> locationsPaged = new ArrayList<>();
            ArrayList<DrivinLocation> locationsCurrent = new ArrayList<>();

            // The page size is passed to the query as well as used for splitting below.
            Cursor cursor = mDatabase.getLocations(mMaxLocationPoints);
            if (cursor != null) {
                Log.i(TAG, "Upload locations, number of points: " + cursor.getCount());
            }

            //split into pages of at most mMaxLocationPoints locations
            while (cursor.moveToNext()) {
                DrivinLocation data = DrivinLocation.getInstanceFromCursor(mContext, cursor);
                locationsCurrent.add(data);
                // Example: with a page size of 3 and 7 rows, pages of 3 and 3 are closed here and
                // the last row forms a third page below.
                if (locationsCurrent.size() >= mMaxLocationPoints) {
                    locationsPaged.add(locationsCurrent);
                    locationsCurrent = new ArrayList<>();
                }
            }

            cursor.close();
            // Adds the final, partly filled page; skipped when the row count is an exact multiple
            // of the page size.
            if (locationsCurrent.size() > 0) {
                locationsPaged.add(locationsCurrent);
            }

            //send each page separately, deleting the sent locations after each successful transfer
            for (final ArrayList<DrivinLocation> locations : locationsPaged) {
                if (locations.size() > 0) {
                    Log.i(TAG, "Sending " + locations.size() + " locations");
                    // The page's last id bounds the delete; since deletion removes every id up to
                    // it, rows from earlier pages are covered as well.
                    final int maxId = locations.get(locations.size() - 1).getId();

                    TrackingApi apiRequest = new TrackingApi(mContext, locations);

                    // executeSyncRequest returns a RequestFuture that completes when Volley
                    // delivers the response or the error.
                    RequestFuture<ApiResponse<TrackingApi.TrackingResponse>> requestFuture = mNetworkManager.executeSyncRequest(apiRequest);

                    try {
                        // Blocks the sync thread with no timeout until the request finishes.
                        ApiResponse<TrackingApi.TrackingResponse> response = requestFuture.get();
                        // The status code is not checked here; any response that completes the
                        // future leads to deletion of the page.
                        onDataSuccessfullyUploaded(response.getBody(), provider, maxId, apiRequest);
                    } catch (InterruptedException e) {
                        Answers.getInstance().logCustom(new CustomEvent("Tracking send point Error")
                                .putCustomAttribute("description", e.getMessage())
                                .putCustomAttribute("vehicle_id", mVehicleId));
                        e.printStackTrace();
                        // Passing two nulls logs nothing further and sends no broadcast; returning
                        // leaves the remaining pages in the database for the next sync.
                        onDataUploadError(null, null);
                        return;
                    } catch (ExecutionException e) {
                        // error making tracking request
                        VolleyError error = (VolleyError) e.getCause();
                        Answers.getInstance().logCustom(new CustomEvent("Tracking send point Error")
                                .putCustomAttribute("description", e.getMessage())
                                .putCustomAttribute("vehicle_id", mVehicleId));
                        // The network response can be null when the server was never reached, and
                        // onDataUploadError accepts that; returning stops the remaining pages.
                        onDataUploadError(error.networkResponse, error.getMessage());
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            //failed to send the locations
            Answers.getInstance().logCustom(new CustomEvent("Tracking send point Error")
                    .putCustomAttribute("description", ex.getMessage())
                    .putCustomAttribute("vehicle_id", mVehicleId));
            // Catches failures while reading locations or building requests; pages already sent
            // keep their deletions.
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the route's stops up to maxId after a 201 response. A failure here is only logged, so the same
     * stops may be sent again on the next sync.
     */
    private void onStopsSuccessfullyUploaded(Integer routeId, int maxId) {
        try {
            // Arguments are bound, not concatenated; rows of other routes and rows with higher
            // ids, added after the read, are left untouched.
            int rows = mDatabase.getWritableDatabase().delete(Database.TABLES.STOP, "route_id = ? AND _id <= ?",
                    new String[]{String.valueOf(routeId), String.valueOf(maxId)});
            Log.i(TAG, String.valueOf(rows) + " rows deleted from stops table");
        } catch (Exception ex) {
            Log.i(TAG, "Error deleting rows from stops table");
            Answers.getInstance().logCustom(new CustomEvent("Stop deletion error")
                    .putCustomAttribute("description", ex.getMessage())
                    .putCustomAttribute("vehicle_id", mVehicleId));
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the route's events up to maxId after a 201 response. A failure here is only logged, so the same
     * events may be sent again on the next sync.
     */
    private void onEventsSuccessfullyUploaded(Integer routeId, int maxId) {
        try {
            // Example: routeId 2 and maxId 15 bind as "2" and "15", deleting only route 2 events
            // with id up to 15.
            int rows = mDatabase.getWritableDatabase().delete(Database.TABLES.EVENT, "route_id = ? AND _id <= ?",
                    new String[]{String.valueOf(routeId), String.valueOf(maxId)});
            Log.i(TAG, String.valueOf(rows) + " rows deleted from events table");
        } catch (Exception ex) {
            Log.i(TAG, "Error deleting rows from events table");
            Answers.getInstance().logCustom(new CustomEvent("Event deletion error")
                    .putCustomAttribute("description", ex.getMessage())
                    .putCustomAttribute("vehicle_id", mVehicleId));
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the route's deliveries up to maxId after a 201 response. A failure here is only logged, so the
     * same deliveries may be sent again on the next sync.
     */
    private void onDeliveriesSuccessfullyUploaded(Integer routeId, int maxId) {
        try {
            // Same bounded delete as for stops and events, on the delivery table.
            int rows = mDatabase.getWritableDatabase().delete(Database.TABLES.DELIVERY, "route_id = ? AND _id <= ?",
                    new String[]{String.valueOf(routeId), String.valueOf(maxId)});
            Log.i(TAG, String.valueOf(rows) + " rows deleted from deliveries table");
        } catch (Exception ex) {
            Log.i(TAG, "Error deleting rows from deliveries table");
            Answers.getInstance().logCustom(new CustomEvent("Delivery deletion error")
                    .putCustomAttribute("description", ex.getMessage())
                    .putCustomAttribute("vehicle_id", mVehicleId));
            ex.printStackTrace();
        }
    }

    /**
     * This is where data is deleted once it has been successfully published
     *
     * @param provider the content provider that was used to store the data
     * @param lastLocationId last location id that was sent. Delete all points up to and including this one
     */
    private void onDataSuccessfullyUploaded(TrackingApi.TrackingResponse response,
                                            ContentProviderClient provider,
                                            int lastLocationId,
                                            TrackingApi apiRequest) {
        // Delete local database data that was successfully published.
        try {
            // The id bound is concatenated into the selection, so no selection arguments are
            // passed.
            provider.delete(DrivinContract.LOCATION.getContentUri(mContext),
                    "_id <= " + lastLocationId,
                    null);
            // The acceleration and rotation tables are cleared completely with a null selection,
            // whichever locations this page covered.
            provider.delete(DrivinContract.ACCEL.getContentUri(mContext), null, null);
            provider.delete(DrivinContract.ROTATION.getContentUri(mContext), null, null);
        } catch (RemoteException ex) {
            Answers.getInstance().logCustom(new CustomEvent("possible IoT send point Error")
                    .putCustomAttribute("description", ex.getMessage())
                    .putCustomAttribute("vehicle_id", mVehicleId));
            ex.printStackTrace();
        }

    }

    /**
     * Logs the HTTP status when a response exists, then maps the error message to a broadcast.
     * ACCOUNT_DELETED is checked first, so a message containing both status texts yields only that
     * broadcast; any other message yields none.
     */
    private void onDataUploadError(@Nullable NetworkResponse response, @Nullable String errorString) {
        if (response != null) {
            Answers.getInstance().logCustom(new CustomEvent("Error in sync operation")
                    .putCustomAttribute("description", Integer.valueOf(response.statusCode))
                    .putCustomAttribute("vehicle_id", mVehicleId));
        }

        if (errorString != null) {
            // Matching is by substring, so the status message may appear anywhere in the Volley
            // error text.
            if (errorString.contains(DrivinErrorManager.Status.ACCOUNT_DELETED.getStatusMessage())) {
                notifyError(mContext, DrivinErrorManager.Status.ACCOUNT_DELETED);
            } else if (errorString.contains(DrivinErrorManager.Status.INVALID_CREDENTIALS.getStatusMessage())) {
                notifyError(mContext, DrivinErrorManager.Status.INVALID_CREDENTIALS);
            }
        }
    }

    /**
     * Sends an implicit broadcast with the ACTION_SYNC_ERROR action so any registered receiver can
     * react, for example by ending the session.
     */
    private void notifyError(Context context, DrivinErrorManager.Status errorStatus) {
        Intent intent = new Intent(ACTION_SYNC_ERROR);
        // Receivers read this value with KEY_ERROR_CODE to tell account deletion from invalid
        // credentials.
        intent.putExtra(KEY_ERROR_CODE, errorStatus.getStatusCode());
        context.sendBroadcast(intent);
    }
}
