/*
 * Runs as a foreground Android service that receives fused location fixes, filters them, and
 * stores them in the local database as location, historical and stop records, while periodically
 * asking the sync adapter to upload. Start intents from getIntent carry the account and vehicle;
 * handleCommands reads them, loads the first cached route and its saved legs, and requests
 * high-accuracy updates. Each fix then goes through mLocationCallback, which computes speed, saves
 * a thinned or averaged point, runs outlier and stop detection, checks sync, switches between
 * default and low-power intervals, extends the active route leg and notifies listeners. Bound
 * clients use LocalBinder, and onDestroy saves route points, unregisters receivers and requests an
 * expedited sync.
 */
package com.evnetra.drivin.app.services;

import android.Manifest;
import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncInfo;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinHistoricalData;
import com.evnetra.drivin.app.model.entities.DrivinLocation;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.notifications.NotificationHandler;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.utils.AccountUtils;
import com.evnetra.drivin.app.utils.DrivinErrorManager;
import com.evnetra.drivin.app.utils.DrivinErrorManager.Status;
import com.evnetra.drivin.app.utils.OutliersDetector;
import com.evnetra.drivin.app.utils.Preconditions;
import com.evnetra.drivin.app.utils.StopDetector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Most tracking state lives in instance fields touched from the location callback, the broadcast
 * receivers and the binder. The static fields are shared by every instance and outlive any single
 * one.
 */
public class TrackingService extends Service implements SyncStatusObserver {
    public static final String TAG = "Drivin Tracker";
    /**
     * Holds the last EXTRA_LEVEL from the battery broadcast and is 0 until one arrives. It is
     * written as a string into each saved DrivinLocation.
     */
    public static int mBatteryLevel;
    /**
     * handleCommands recognises ACTION_START and ACTION_ACTIVITY_RECOGNITION; ACTION_BIND only
     * gets logged there.
     */
    private static final String ACTION_START = "action_start";
    private static final String ACTION_BIND = "action_bind";
    private static final String ACTION_ACTIVITY_RECOGNITION = "action_activity_recognition";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_VEHICLE = "vehicle";
    /**
     * Mirrors whether the GPS provider is enabled. It is set in onCreate and refreshed on every
     * provider change broadcast.
     */
    private static boolean mStatus;
    /**
     * Set to elapsedRealtime in onCreate and reset to 0 in onDestroy, so isStarted reports whether
     * a service instance is alive.
     */
    private static long sStartTime;
    /**
     * Guards mListeners so binder add and remove calls cannot change the list while the callback
     * or abortService iterates it.
     */
    private static final Object sLock = new Object();
    /**
     * Stops repeated start intents from reinitialising tracking. handleCommands clears it only
     * when a new start arrives while no sync is running.
     */
    private boolean mServiceStarted;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private List<TrackerListener> mListeners;
    /**
     * Set when location updates are requested; onDestroy removes updates only when it is true.
     */
    private boolean mClientConnected;
    private SensorManager mSensorManager;
    /**
     * Previous fix handled by the callback. It feeds speed, duplicate, historical, outlier and
     * stop checks, and is replaced only after all of them run, outliers included.
     */
    private Location mLastLocation;
    private Location mLastL;
    /**
     * The min values are passed as the request interval and the max values as the fastest interval
     * by createLocationRequest.
     */
    private int mMinGpsInterval;
    private int mMaxGpsInterval;
    private int mMinGpsIntervalLowPower;
    private int mMaxGpsIntervalLowPower;
    /**
     * Milliseconds, compared against differences of elapsedRealtime in performSyncIfNecessary.
     */
    private int mSyncInterval;
    private long mTimeOfLastSync;
    private Account mAccount;
    /**
     * Anchor for historical records. A new record is written only once a fix is farther than
     * historical_min_distance from it.
     */
    private Location mLastHistoricalLocation;
    private Vehicle mVehicle;
    private Database mDatabase;
    private int mSensorInterval;
    /**
     * Comma-joined confidences from the last activity recognition result; null until one arrives,
     * and stored unchanged with each location.
     */
    private String mActivityConfidences;
    private int mActivityRecognitionPollingInterval;
    private PendingIntent mActivityRecognitionPendingIntent;
    /**
     * Toggled by bound clients. When true each processed fix is appended to mCurrentRouteLeg, and
     * the flag is stored with every saved location.
     */
    private boolean mRouteActive;
    private String mDrivingEvents;
    // The user's current route, which may be null.
    @Nullable
    private Route mRoute;
    /**
     * One inner list per tracking start, each a leg of points. Copy-on-write lists let binder
     * clients read while the callback appends.
     */
    private CopyOnWriteArrayList<CopyOnWriteArrayList<RouteCache.SerializableLatLng>> mCurrentRoutePoints;
    private CopyOnWriteArrayList<RouteCache.SerializableLatLng> mCurrentRouteLeg;
    private int mLowSpeedThreshold;
    /**
     * Number of consecutive fixes slower than mLowSpeedThreshold; reset to 0 by any faster fix.
     */
    private int mLowSpeedCounter;
    private int mMaxLowSpeedValues;
    private boolean mLowPowerMode;
    private StopDetector mStopDetector;
    private OutliersDetector mOutliersDetector;
    /**
     * Fixes gathered since the last saved point; averaged when enough time has passed, cleared on
     * a large jump.
     */
    private ArrayList<Location> mActualGeoCenterPoints = new ArrayList<>();
    /**
     * Location of the last saved DrivinLocation. While it is null the next fix is always saved.
     */
    private Location lastLocationToSend;
    private Binder mBinder = new LocalBinder();
    private BroadcastReceiver mProviderChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationManager lm = (LocationManager) getSystemService(
                    Context.LOCATION_SERVICE);

            // The notification is shown while GPS is off and cancelled once it is back on.
            mStatus = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                NotificationHandler.DrivinNotification.GPS_DISABLED.notify(TrackingService.this);
            } else {
                NotificationHandler.DrivinNotification.GPS_DISABLED.cancel(TrackingService.this);
            }
        }
    };

    private BroadcastReceiver mSyncErrorBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing code extra becomes -1. Only ACCOUNT_DELETED and INVALID_CREDENTIALS stop
            // the service; other sync errors are ignored.
            Status errorStatus = DrivinErrorManager.getStatusFromCode(intent.getIntExtra("com.evnetra.drivin.error_code",-1));
            if (errorStatus == Status.ACCOUNT_DELETED || errorStatus == Status.INVALID_CREDENTIALS) {
                abortService(errorStatus);
            }
        }
    };

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering in onCreate delivers
            // the current level at once.
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
    };

    /**
     * Runs on the looper of the thread that requested updates. Each location in a batch is handled
     * separately, so an exception for one fix is reported and the loop moves on to the next.
     */
    LocationCallback mLocationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                try {
                    // Fixes worse than 96 m are skipped. Later locations in the same result are
                    // still processed.
                    if (location.hasAccuracy() && location.getAccuracy() > 96) continue;
                    // The session cache gets the raw position, speed and accuracy before the
                    // duplicate and outlier checks, so those fixes still update it.
                    SessionCache cache = SessionCache.getCache(getBaseContext());
                    cache.setLastLocation(new RouteCache.SerializableLatLng(location.getLatitude(), location.getLongitude(), location.getTime()));
                    // 0 is the fallback used when no speed can be derived, such as a fix with the
                    // same timestamp as the previous one.
                    Double mLastSpeed = getSpeed(location, 0);
                    cache.setmLastSpeed(mLastSpeed);
                    cache.setmLastAccuracy(location.getAccuracy());
                    // Day stamp such as 2024_03_07, stored with historical records.
                    String sdf = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
                    SystemClock.elapsedRealtime();
                    // A known server time (nonzero) is preferred over the device fix time, and
                    // isstartedServerTime records which one was used.
                    long time = SettingsCache.getCache(TrackingService.this).getServerTime();
                    boolean isstartedServerTime = time != 0;
                    if (time == 0) {
                        time = location.getTime();
                    }
                    Integer routeId = mRoute != null ? mRoute.getId() : null;

                    // The organization comes from the session's active vehicle, not from mVehicle
                    // received with the start intent.
                    Integer organizationId = SessionCache.getCache(getApplicationContext()).getActiveVehicle().getOrganizationId();
                    // Saving happens before the duplicate check, so duplicate fixes still reach
                    // the thinning logic in saveDrivinLocationObject.
                    saveDrivinLocationObject(location, routeId, mLastSpeed, time, isstartedServerTime);

                    // Filter duplicate points
                    boolean isDupe = mLastLocation != null
                            && mLastLocation.getLatitude() == location.getLatitude()
                            && mLastLocation.getLongitude() == location.getLongitude()
                            && mLastLocation.getTime() == location.getTime();

                    if(mLastLocation!=null && !isDupe)
                    {
                        // The first time, the anchor is seeded with the previous fix, so the first
                        // historical record needs a fix beyond the threshold from it.
                        if(mLastHistoricalLocation==null){
                            mLastHistoricalLocation=mLastLocation;
                        }
                        if((mLastHistoricalLocation.distanceTo(location)>getResources().getInteger(R.integer.historical_min_distance))){
                            // Without an active scenario the anchor is not advanced, so the
                            // distance keeps growing from the old anchor until a scenario exists.
                            if(SessionCache.getCache(TrackingService.this).getActiveScenario()!=null){
                                mLastHistoricalLocation=location;
                                mDatabase.insert(new DrivinHistoricalData(SessionCache.getCache(TrackingService.this).getActiveScenario().getId(),location.getLatitude(),location.getLongitude(),sdf));
                            }
                        }
                    }

                    if (mLastLocation != null && !isDupe) {
                        // Outlier detection compares the new fix with the previous one. Only
                        // accepted fixes reach the stop detector, which can return several
                        // completed stops at once.
                        if (!mOutliersDetector.isOutlier(mLastLocation, location)) {
                            ArrayList<DrivinStop> stops = mStopDetector.detectNextStop(location, (double) time);

                            if (stops != null) {
                                for (DrivinStop stop : stops) {
                                    stop.setRouteId(routeId);
                                    stop.setOrganizationId(organizationId);
                                    mDatabase.insert(stop);
                                    Log.i(TAG, String.format("Inserted stop [%d] into SQLite database", stop.getStopId()));
                                }
                            }
                        } else {
                            Log.i(TAG, "Outliers detected");
                        }
                    }

                    // Sync, power mode and route leg are updated before mLastLocation is replaced,
                    // since the checks above needed the previous fix.
                    performSyncIfNecessary();
                    adjustPowerSettings(location, mLastSpeed);
                    updateActiveRoute(location);
                    mLastLocation = location;

                    // Publish the event to any listeners
                    synchronized (sLock) {
                        for (TrackerListener listener : mListeners) {
                            listener.onLocationChanged(location);
                        }
                    }

                } catch (Exception e) {
                    // The error report reads mVehicle, which was set by the start intent.
                    e.printStackTrace();
                    Log.i(TAG, "onLocationChanged: " + e.getMessage() + " Localized:" + e.getLocalizedMessage());
                    CustomEvent errorResponseCustomEvent = new CustomEvent("Tracking send point Error v2")
                            .putCustomAttribute("description", "Error saving on database" +
                                    e.getLocalizedMessage())
                            .putCustomAttribute("vehicle_id", String.valueOf(mVehicle.getVehicleId()));
                    Answers.getInstance().logCustom(errorResponseCustomEvent);
                }
            }
        }
    };

    public static long getStartTime() {
        return sStartTime;
    }

    public static boolean isStarted() {
        return sStartTime != 0;
    }

    /**
     * The vehicle is cast to Parcelable so putExtra stores it as a parcel; handleCommands reads
     * both extras back with getParcelableExtra.
     */
    public static Intent getIntent(Context context, Account account, Vehicle vehicle) {
        Intent starterIntent = new Intent(context, TrackingService.class);
        starterIntent.setAction(ACTION_START);
        starterIntent.putExtra(KEY_ACCOUNT, account);
        starterIntent.putExtra(KEY_VEHICLE, (Parcelable) vehicle);

        return starterIntent;
    }

    /**
     * A binding intent carries no account or vehicle, so binding alone does not start tracking.
     */
    public static Intent getBindingIntent(Context context) {
        Intent bindingIntent = new Intent(context, TrackingService.class);

        bindingIntent.setAction(ACTION_BIND);

        return bindingIntent;
    }

    /**
     * Targets this service so that activity recognition results arrive through onStartCommand and
     * handleCommands.
     */
    private static Intent getActivityRecognitionIntent(Context context){
        Intent intent = new Intent(context, TrackingService.class);

        intent.setAction(ACTION_ACTIVITY_RECOGNITION);

        return intent;
    }

    /**
     * Commands are handled on bind as well, so binding with a start intent also starts tracking.
     */
    public IBinder onBind(Intent intent) {
        handleCommands(intent);
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mStatus = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mServiceStarted = false;
        // Set before the precondition check, so isStarted is true even while an abort is under
        // way.
        sStartTime = SystemClock.elapsedRealtime();

        Resources res = getResources();

        // 40 000 ms, so a sync is considered at most once per 40 seconds of elapsed time.
        mSyncInterval = 40 * 1000;
        mMinGpsInterval = res.getInteger(R.integer.gps_min_interval_ms);
        mMaxGpsInterval = res.getInteger(R.integer.gps_max_interval_ms);
        mMinGpsIntervalLowPower = res.getInteger(R.integer.gps_min_interval_ms_low_power);
        mMaxGpsIntervalLowPower = res.getInteger(R.integer.gps_max_interval_ms_low_power);

        mActivityRecognitionPollingInterval = res.getInteger(R.integer.activity_recognition_interval_ms);

        // Intent used to poll for activity updates
        mActivityRecognitionPendingIntent = PendingIntent.getService(this, 0, TrackingService.getActivityRecognitionIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);

        mListeners = new ArrayList<>();
        // Starting the timer at creation means the first sync check can succeed only 40 seconds
        // after the service starts.
        mTimeOfLastSync = SystemClock.elapsedRealtime();
        mDatabase = Database.getDatabase(getApplicationContext());
        mRouteActive = false;
        // Register to receive GPS provider, sync error and battery changes
        registerReceiver(mProviderChangeBroadcastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        registerReceiver(mSyncErrorBroadcastReceiver, new IntentFilter("com.evnetra.drivin.sync_error"));
        registerReceiver(mBatInfoReceiver, new
                IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        mLowSpeedThreshold = getResources().getInteger(R.integer.low_speed_threshold);
        mMaxLowSpeedValues = getResources().getInteger(R.integer.low_speed_points_before_switching_to_low_power);

        mStopDetector = new StopDetector(getApplicationContext());
        mOutliersDetector = new OutliersDetector(getApplicationContext());

        // This service is now a foreground service
        Notification notification = NotificationHandler.DrivinNotification.GPS_SERVICE
                .getNewNotification(this);

        // The service enters the foreground before the preconditions are checked, so the
        // notification shows even when tracking aborts right away.
        startForeground(NotificationHandler.DrivinNotification.GPS_SERVICE.getNotificationId(),
                notification);

        Status status = Preconditions.checkTrackingPreconditions(this);
        if (status != Status.OK) {
            // abortService calls stopSelf, so a failed precondition ends the service soon after
            // creation.
            abortService(status);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommands(intent);
        // With START_STICKY the system may restart the service with a null intent. handleCommands
        // ignores it, and since onCreate resets mServiceStarted, tracking waits for the next start
        // intent.
        return START_STICKY;
    }

    private static boolean isSyncActive(final Account account, final String authority) {
            return isSyncActiveHoneycomb(account, authority);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static boolean isSyncActiveHoneycomb(
            final Account account, final String authority) {
        // A sync counts as active only when both the account and the authority match a running
        // sync.
        for (SyncInfo syncInfo : ContentResolver.getCurrentSyncs()) {
            if (syncInfo.account.equals(account) && syncInfo.authority.equals(authority)) {
                return true;
            }
        }
        return false;
    }

    private void handleCommands(Intent intent) {
        if(intent == null) {
            return;
        }
        String command = intent.getAction();
        Log.i("Drivin Tracker", "Tracking service handleCommands");
        Log.i("Drivin Tracker", command);
        // A repeated start intent resets tracking only when no sync is running for the intent's
        // account. Otherwise it is ignored and the current account and vehicle are kept.
        if(mServiceStarted && command != null){
            if (command.equals(ACTION_START)) {
                boolean isSyncActive = isSyncActive(intent.getParcelableExtra(KEY_ACCOUNT),getString(R.string.drivin_content_authority));
                if(!isSyncActive){
                    Log.i("Drivin Tracker", "Sync service restarted");
                    mServiceStarted = false;
                }else{
                    Log.i("Drivin Tracker", "Sync service already started");
                }
            }
        }
        if (!mServiceStarted && command != null && command.equals(ACTION_START)) {
            Log.i("Drivin Tracker", "setSyncAutomatically");
            // The account is used later for every sync request, including the one in onDestroy.
            mAccount = intent.getParcelableExtra(KEY_ACCOUNT);
            Log.i("Drivin Tracker", mAccount.toString());
            ContentResolver.setSyncAutomatically(mAccount, getString(R.string.drivin_content_authority), true);
            mVehicle = intent.getParcelableExtra(KEY_VEHICLE);
            // Always takes the first route in the session list; the element may be null, and then
            // no saved points are loaded.
            mRoute = SessionCache.getCache(this).getRouteList().get(0);

            // Saved points are loaded only once per service instance; a restart within the same
            // instance keeps the in-memory legs.
            if(mCurrentRoutePoints == null && mRoute != null) {
                mCurrentRoutePoints = RouteCache.getCache(getApplicationContext()).getRoutePoints(mRoute);
            }

            if (mCurrentRoutePoints == null) {
                mCurrentRoutePoints = new CopyOnWriteArrayList<>();
            }

            // Each start opens a new leg, so points from separate sessions are never joined into
            // one line.
            mCurrentRouteLeg = new CopyOnWriteArrayList<>();
            mCurrentRoutePoints.add(mCurrentRouteLeg);

            // If location permission is missing this aborts the service, but mServiceStarted is
            // still set to true on the next line.
            requestLocationUpdates();

            mServiceStarted = true;
        }

        // Check if the command is for processing a result from the activity recognition system
        if (command != null && command.equals(TrackingService.ACTION_ACTIVITY_RECOGNITION)) {
            activityRecognitionUpdate(intent);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        sStartTime = 0;
        mServiceStarted = false;

        // Points are saved under the route loaded at start, so a null route means the legs are not
        // persisted.
        if (mRoute != null) {
            RouteCache.getCache(getApplicationContext()).setRoutePoints(mRoute, mCurrentRoutePoints);
        }

        unregisterReceiver(mProviderChangeBroadcastReceiver);
        unregisterReceiver(mSyncErrorBroadcastReceiver);
        unregisterReceiver(mBatInfoReceiver);

        // Removing updates first stops the callback from running on a service that is being torn
        // down.
        if (mClientConnected && mFusedLocationProviderClient != null) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            mClientConnected = false;
        }

        // A manual, expedited sync on shutdown asks the sync adapter to upload whatever is still
        // stored.
        Log.i(TAG, "Sending sync request");
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL,
                true);
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(mAccount,
                getString(R.string.drivin_content_authority), settingsBundle);
    }

    /**
     * The status picks the notification to show. Listeners are then told under sLock, and stopSelf
     * leads to onDestroy, which saves points and requests a final sync.
     */
    private void abortService(Status errorStatus){
        switch (errorStatus) {
            case ACCOUNT_DELETED:
                NotificationHandler.DrivinNotification.ACCOUNT_DELETED.notify(this);
                break;
            case PERMISSIONS_DENIED:
                NotificationHandler.DrivinNotification.LOCATION_PERMISSIONS_REVOKED.notify(this);
                break;
            case INVALID_CREDENTIALS:
                NotificationHandler.DrivinNotification.INVALID_CREDENTIALS.notify(this);
            default:
                break;
        }

        synchronized (sLock) {
            for (TrackerListener listener : mListeners) {
                listener.onServiceTerminated(errorStatus);
            }
        }

        stopSelf();
    }

    private void activityRecognitionUpdate(Intent intent) {
        // Intents without a recognition result leave the previous confidences unchanged.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            mActivityConfidences = getActivityTypeStringRepresentation(result);
            Log.i(TAG, "Activity confidences: " + mActivityConfidences);
        }
    }

    private String getActivityTypeStringRepresentation(ActivityRecognitionResult result) {
        // Fixed order: vehicle, bicycle, foot, still, running, tilting, unknown. For example
        // 80,0,10,10,0,0,0 is vehicle 80 and still 10.
        String rep = result.getActivityConfidence(DetectedActivity.IN_VEHICLE) + ",";
        rep += result.getActivityConfidence(DetectedActivity.ON_BICYCLE) + ",";
        rep += result.getActivityConfidence(DetectedActivity.ON_FOOT) + ",";
        rep += result.getActivityConfidence(DetectedActivity.STILL) + ",";
        rep += result.getActivityConfidence(DetectedActivity.RUNNING) + ",";
        rep += result.getActivityConfidence(DetectedActivity.TILTING) + ",";
        rep += result.getActivityConfidence(DetectedActivity.UNKNOWN);

        return rep;
    }

    /**
     * The first argument becomes the requested update interval and the second the fastest interval
     * the client accepts.
     */
    private LocationRequest createLocationRequest(long interval, long fastestInterval, int priority) {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(interval);
        mLocationRequest.setFastestInterval(fastestInterval);
        mLocationRequest.setPriority(priority);
        return mLocationRequest;
    }

    /**
     * Called for every processed fix. It first checks that the session account still exists, then
     * throttles sync requests to mSyncInterval.
     */
    private void performSyncIfNecessary() {
        SessionCache cache = SessionCache.getCache(this);

        Account a = cache.getActiveSession();

        if (a != null) {
            // An account removed from the device stops the service with ACCOUNT_DELETED.
            if(!AccountUtils.accountExists(this, a.name)){
                abortService(Status.ACCOUNT_DELETED);
                return;
            }
            long timeElapsed = SystemClock.elapsedRealtime();

            // For example, with the last sync at 100 000 ms and now 150 000 ms, 50 000 exceeds 40
            // 000 and a sync is considered.
            if ((timeElapsed - mTimeOfLastSync) > mSyncInterval) {
                // With force sync set, every elapsed interval sends an expedited manual sync and
                // resets the timer.
                if (SessionCache.getForceSync()) {
                    Bundle settingsBundle = new Bundle();
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    Log.i(TAG, "Sending sync request");
                    ContentResolver.requestSync(mAccount, getString(R.string.drivin_content_authority), settingsBundle);
                    mTimeOfLastSync = timeElapsed;
                } else {
                    ContentResolver.setMasterSyncAutomatically(true);
                    ContentResolver.setSyncAutomatically(mAccount, getString(R.string.drivin_content_authority), true);
                    // Without force sync, a request is sent only when none is running. The timer
                    // is not reset otherwise, so the next fix checks again.
                    if (!ContentResolver.isSyncActive(mAccount, getString(R.string.drivin_content_authority))) {
                        Log.i(TAG, "Sending sync request");
                        ContentResolver.requestSync(mAccount, getString(R.string.drivin_content_authority), Bundle.EMPTY);
                        mTimeOfLastSync = timeElapsed;
                    }
                }
            }
        } else {
            // A missing active session stops tracking with UNKNOWN_ERROR.
            Log.e(TAG, "Active session has been deleted");
            abortService(Status.UNKNOWN_ERROR);
        }
    }

    private void requestLocationUpdates() {
        // Either fine or coarse permission is enough here, but adjustPowerSettings later requires
        // fine permission on every fix.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            abortService(Status.PERMISSIONS_DENIED);
            return;
        }

        mClientConnected = true;

        LocationRequest mLocationRequest = createLocationRequest(mMinGpsInterval,
                mMaxGpsInterval, LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Looper.myLooper ties callbacks to the calling thread's looper; handleCommands runs on
        // the service's main thread.
        mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback, Looper.myLooper());
    }

    /**
     * Thins stored points: the first fix is saved, then a fix is saved when it is over 200 m from
     * the last saved point or enough minutes have passed. In the time case, the saved position is
     * the mean of the fixes gathered since the last save.
     */
    private void saveDrivinLocationObject(Location location, Integer routeId, double mLastSpeed, long locationTime, boolean isstartedServerTime) {
        boolean newPoint = false;
        boolean avaregePoint = false;
        // When the session disables GPS tracking nothing is saved or accumulated, and
        // lastLocationToSend stays unchanged.
        if (!SessionCache.getCache(getBaseContext()).getUseGpsTracker()) {
            return;
        }

        DrivinLocation drivinLocation;
        mActualGeoCenterPoints.add(location);
        if(lastLocationToSend!=null){
            // distanceTo is in meters, so a jump of more than 200 m forces a new point.
            if(location.distanceTo(lastLocationToSend)>200){
                newPoint = true;

            }
            avaregePoint = checkTimeBetweenPoints(location);
        }

        if(lastLocationToSend==null || newPoint || avaregePoint) {
            if(newPoint){
                // After a jump the gathered fixes are discarded, so if both conditions hold the
                // raw fix is saved without averaging.
                mActualGeoCenterPoints.clear();
            }
            if(avaregePoint && mActualGeoCenterPoints.size()>0){
                Location loc = getCenterLocations(mActualGeoCenterPoints);
                // The passed Location is changed in place, so later steps of the callback,
                // listeners and mLastLocation all see the averaged coordinates.
                location.setLatitude(loc.getLatitude());
                location.setLongitude(loc.getLongitude());
                Log.i(TAG, "SAVED location average points: " + mActualGeoCenterPoints.size()
                        + " " + location.getLatitude() + ", " + location.getLongitude());
                mActualGeoCenterPoints.clear();
            }

            Scenario scenario = SessionCache.getCache(this).getActiveScenario();
            // Locations saved without an active scenario carry an empty token.
            String scenarioToken = "";
            if(scenario!=null){
                scenarioToken=scenario.getToken();
            }
            drivinLocation = new DrivinLocation(TrackingService.this,mVehicle.getOrganizationId(),
                    mVehicle.getVehicleId(), routeId, location.getLatitude(),
                    location.getLongitude(), location.getAccuracy(), mLastSpeed, 0.0,
                    location.getBearing(), locationTime, isstartedServerTime, mRouteActive, mActivityConfidences,
                    String.valueOf(mBatteryLevel), mDrivingEvents == null ? "" : mDrivingEvents,scenarioToken);
            mDatabase.insert(drivinLocation);
            // Stores the same object that was saved, so its possibly averaged position becomes the
            // base for the next distance and time checks.
            lastLocationToSend = location;
        }
    }

    /**
     * Arithmetic mean of latitude and longitude. For example (10, 20) and (12, 22) give (11, 21).
     * An empty list would divide by zero, which the caller avoids by checking the size.
     */
    private Location getCenterLocations(ArrayList<Location> list) {
        double counts = 0;
        double sumLat = 0;
        double sumLon = 0;
        for (Location loc:list) {
            sumLat+=loc.getLatitude();
            sumLon+=loc.getLongitude();
            counts++;
        }
        Location location = new Location("");
        location.setLatitude(sumLat/counts);
        location.setLongitude(sumLon/counts);
        return location;
    }

    /**
     * Compares whole minutes since the last saved point with the offline threshold minus 2
     * minutes, using 1 when that is not positive. With no setting the limit is 5 − 2 = 3, so 200 s
     * (3 minutes) returns false and 250 s (4 minutes) returns true.
     */
    private boolean checkTimeBetweenPoints(Location location) {
        AppSettings menuSettings = SessionCache.getCache(this).getMenuSettings();
        long intervalToAvoid=1;
        long differentInMillis = 1;
        try {
            // toMinutes truncates. If the subtraction throws, the difference stays at 1 minute.
            differentInMillis = TimeUnit.MILLISECONDS.toMinutes(location.getTime() - lastLocationToSend.getTime());
        }catch (Exception e){

        }
        final long ONEMINUTE = 1;
        long tresshold = (menuSettings.getmMinutsThreesholdOffline() == null ? ONEMINUTE * 5 : menuSettings.getmMinutsThreesholdOffline()) - (ONEMINUTE * 2);

        return differentInMillis > (tresshold > 0 ? tresshold : intervalToAvoid);
    }

    private void updateActiveRoute(Location location) {
        // Fixes are recorded only while a bound client has marked the route active, and always
        // into the leg opened by the latest start.
        if (mRouteActive) {
            mCurrentRouteLeg.add(new RouteCache.SerializableLatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * Switches to the low-power intervals after mMaxLowSpeedValues consecutive slow fixes, and
     * back to default on the first fast fix. With a limit of 5, the fifth slow fix in a row
     * switches, and any faster fix resets the counter to 0 and restores the default.
     */
    private void adjustPowerSettings(Location location, double speed) {
        if (speed < mLowSpeedThreshold) {
            mLowSpeedCounter++;
        } else {
            mLowSpeedCounter = 0;
        }

        Log.i(TAG, String.format("[%s] Tracker low power data: counter: %d, speed: %.3f",
                (mLowPowerMode ? "LOW POWER" : "DEFAULT MODE"), mLowSpeedCounter, speed));

        // Missing fine location permission stops the service here, even though starting also
        // accepted coarse permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            abortService(Status.PERMISSIONS_DENIED);
            return;
        }

        if (!mLowPowerMode && mLowSpeedCounter >= mMaxLowSpeedValues) {
            Log.i(TAG, "Switching tracker to low power mode");
            mLowPowerMode = true;
            // Updates are removed before the new request so the same callback is not registered
            // under two requests.
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);

            LocationRequest mLocationRequest = createLocationRequest(mMinGpsIntervalLowPower,
                    mMaxGpsIntervalLowPower, LocationRequest.PRIORITY_HIGH_ACCURACY);

            mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                    Looper.myLooper());
        } else if (mLowPowerMode && mLowSpeedCounter < mMaxLowSpeedValues) {
            Log.i(TAG, "Restoring tracker to default mode");
            mLowPowerMode = false;

            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            LocationRequest mLocationRequest = createLocationRequest(mMinGpsInterval,
                    mMaxGpsInterval, LocationRequest.PRIORITY_HIGH_ACCURACY);

            mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                    Looper.myLooper());
        }
    }

    /**
     * Uses distance over time from the previous fix in meters per second. The fix's own speed is
     * used only for the very first fix, and otherwise the passed value is returned.
     */
    private Double getSpeed(Location location, double mLastSpeed) {

        if (mLastLocation != null) {
            double distanceBetween = location.distanceTo(mLastLocation);
            // Time is in fractional seconds. For example, 50 m over 2500 ms gives 2.5 s and
            // 20 m/s, while fixes with the same time give 0 and return the passed-in speed.
            double timeBetween = (location.getTime() - mLastLocation.getTime()) / 1000.0;

            if (timeBetween != 0) {
                mLastSpeed = distanceBetween / timeBetween;
            }
        } else if (location.hasSpeed()) {
            mLastSpeed = location.getSpeed();
        }
        Log.i(TAG, "getSpeed: " + mLastSpeed);
        return mLastSpeed;
    }

    /**
     * Maps a detected activity type to a readable label; any type not listed, UNKNOWN included,
     * yields Unknown.
     */
    private String getActivityTypeString(int type) {
        String detectedActivity = "Unknown";

        if (type == DetectedActivity.IN_VEHICLE) {
            detectedActivity = "Vehicle";
        } else if (type == DetectedActivity.ON_BICYCLE) {
            detectedActivity = "Bicycle";
        } else if (type == DetectedActivity.ON_FOOT) {
            detectedActivity = "Walking";
        } else if (type == DetectedActivity.STILL) {
            detectedActivity = "Still";
        } else if (type == DetectedActivity.RUNNING) {
            detectedActivity = "Running";
        } else if (type == DetectedActivity.TILTING) {
            detectedActivity = "Tilting";
        }

        return detectedActivity;
    }

    @Override
    public void onStatusChanged(int which) {

    }

    /**
     * Returned to in-process clients by onBind; its methods read and write the service's fields
     * directly.
     */
    public class LocalBinder extends Binder {

        /**
         * Adds a listener that listens to events published by the {@link TrackingService}. Note that
         * all callbacks are executed in the runtime service's main thread.
         *
         * @param l The listener to be added.
         */
        public void addListener(TrackerListener l) {
            synchronized (sLock) {
                mListeners.add(l);
            }
        }

        public void removeListener(TrackerListener l) {
            synchronized (sLock) {
                mListeners.remove(l);
            }
        }

        /**
         * Affects only later fixes; points already received are not added to the leg.
         */
        public void setRouteActive(boolean routeActive) {
            mRouteActive = routeActive;
        }

        public boolean isRouteActive() {
            return mRouteActive;
        }

        /**
         * Returns the live list held by the service, which is null until tracking has started
         * once.
         */
        public CopyOnWriteArrayList<CopyOnWriteArrayList<RouteCache.SerializableLatLng>> getActiveRoutePoints() {
            return mCurrentRoutePoints;
        }

        @Nullable
        public RouteCache.SerializableLatLng getPreviousLocation() {
            // The last element is the newest fix, so the one before it is the previous location;
            // legs with fewer than two points have none.
            if (mCurrentRouteLeg.size() <= 1) {
                return null;
            }

            return mCurrentRouteLeg.get(mCurrentRouteLeg.size() - 2);
        }
    }

    /**
     * Callbacks are invoked while sLock is held, so a listener that calls addListener or
     * removeListener from another thread waits until the loop finishes.
     */
    public interface TrackerListener {

        public void onLocationChanged(Location location);

        public void onServiceTerminated(Status errorStatus);
    }

}
