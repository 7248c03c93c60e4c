/*
 * Keeps the driver's session state (account, vehicle, scenario, route, reasons, addresses, orders,
 * deliveries, tracking and stop values) in memory and mirrors most changes to storage so they
 * survive a restart. Small scalars and tokens go to one private SharedPreferences file, while
 * lists and model objects go through the inherited save and load into separate files in the app's
 * files directory. The constructor restores everything synchronously through blockingRestore, and
 * getCache hands out one lazily created shared instance. Setters update the field and persist it,
 * and getters return the field, a few substituting empty defaults. clear wipes fields, preferences
 * and files, and clearOldUserCache triggers it when the incoming account differs from the stored
 * previous user.
 */
package com.evnetra.drivin.app.session;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Order;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.entities.DrivinDelivery;
import com.evnetra.drivin.app.network.apis.LoginApi;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.utils.AccountUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Inherits save and load from AbstractCache; every file-backed field here is written with save and
 * read back with load, both keyed by a File from getCacheFile.
 */
public class SessionCache extends AbstractCache {

    /**
     * Name of the SharedPreferences file opened in MODE_PRIVATE by the constructor; clearSession
     * and clear empty this whole file, not single keys.
     */
    private static final String PREFERENCES = "preferences.pref";

    /**
     * Most PATH_ constants name serialized files under getFilesDir, but the prefix is not a
     * reliable guide: PATH_LAST_SPEED, PATH_LAST_ACCURACY, PATH_TOKEN_DRIVIN and PATH_TOKEN_PUSH
     * are SharedPreferences keys, so check where a constant is read before changing how it is
     * stored.
     */
    private static final String PATH_PREVIOUS_SESSION = "previous_user.cache";
    private static final String PATH_VEHICLES = "vehicles.cache";
    private static final String PATH_SCENARIOS = "scenarios.cache";
    private static final String PATH_ACTIVE_VEHICLE = "active_vehicle.cache";
    private static final String PATH_ACTIVE_SCENARIO = "active_scenario.cache";
    private static final String PATH_REASONS = "reasons.cache";
    private static final String PATH_REASONS_APPROVED = "reasons_approved.cache";
    private static final String PATH_REASONS_AUTHVISIT = "reasons_authvisit.cache";
    private static final String PATH_REASONS_PICKUPREJECTED = "reasons_pickuprejected.cache";
    private static final String PATH_REASONS_PICKUPREJECTED_2 = "reasons_pickuprejected2.cache";
    private static final String PATH_ACTIVE_REASON = "active_reason.cache";
    private static final String PATH_ROUTES = "routes.cache";
    private static final String PATH_ACTIVE_ROUTE = "active_route.cache";
    private static final String PATH_ADDRESSES = "addresses.cache";
    private static final String PATH_ACTIVE_ADDRESS = "active_address.cache";
    private static final String PATH_APP_SETTINGS = "app_settings.cache";
    private static final String PATH_ORDENES = "ordenes.cache";
    private static final String PATH_ACTIVE_ORDEN = "active_orden.cache";
    private static final String PATH_ACTIVE_ORDER = "active_order.cache";
    private static final String PATH_ACTIVE_PRODUCTO = "active_producto.cache";
    private static final String PATH_ACTIVE_TRACKING = "active_tracking.cache";
    private static final String PATH_ORDERS = "orders.cache";
    private static final String PATH_PRODUCTOS = "productos.cache";
    private static final String PATH_EMAIL = "email.cache";
    private static final String PATH_FULL_NAME = "full_name.cache";
    private static final String PATH_LAST_LOCATION = "last_location.cache";
    private static final String PATH_LAST_SPEED = "last_speed";
    private static final String PATH_LAST_ACCURACY = "last_accuracy";
    private static final String PATH_EVENT_TYPES = "event_types.cache";
    private static final String PATH_MAPBOX_API_KEY = "mapbox_api_key.cache";
    private static final String PATH_DELIVERIES = "deliveries.cache";
    private static final String PATH_ROLES = "roles.cache";
    private static final String PATH_ACTIVE_MAP = "active_map.cache";

    /**
     * KEY_ACTIVE_SESSION and KEY_TRACKING_START_TIME are preference keys, whereas
     * KEY_USE_GPS_TRACKER and the KEY_STOP_ constants below name serialized files passed to
     * getCacheFile.
     */
    private static final String KEY_ACTIVE_SESSION = "active_session.cache";
    private static final String KEY_TRACKING_START_TIME = "tracking_start_time.cache";
    private static final String PATH_TOKEN_DRIVIN = "token_drivin";
    private static final String PATH_TOKEN_PUSH = "active_token_push.cache";

    private static final String KEY_USE_GPS_TRACKER = "use_gps_tracker.cache";

    private static final String KEY_KNOWN_STOP_AREA = "known_stop_area.cache";
    private static final String KEY_STOP_TIME = "stop_time.cache";
    private static final String KEY_STOP_AREA = "stop_area.cache";
    private static final String KEY_STOP_ID = "stop_id.cache";
    private ArrayList<Reason> mPickUpReasonList;
    private ArrayList<Reason> mPickUpReasonList2;
    /**
     * Not restored by blockingRestore; getmReasonsAuthVisit reloads this list from its file on
     * every call, so the field only holds the last value read or set.
     */
    private ArrayList<Reason> mReasonsAuthVisit;

    /**
     * Single shared instance created by getCache; it keeps the Context it was built with for as
     * long as the process lives.
     */
    private static SessionCache sSessionCache;
    private Address mActiveAddress;
    private String mActiveEmail;
    private String mActiveFullName;
    private Orden mActiveOrden;
    private Order mActiveOrder;
    private Product mActiveProduct;
    private Reason mActiveReason;
    private Route mActiveRoute;
    private Scenario mActiveScenario;
    private Account mActiveSession;
    private boolean mActiveTracking;
    private Vehicle mActiveVehicle;
    private AppSettings mAppSettings;
    private ArrayList<Address> mAddressList;
    private ArrayList<DrivinDelivery> mDeliveryList;
    private ArrayList<EventType> mEventTypes;
    private Context mContext;
    private RouteCache.SerializableLatLng mLastLocation;
    /**
     * Kept in preferences as text because SharedPreferences has no double type; blockingRestore
     * parses it back with Double.parseDouble.
     */
    private double mLastSpeed;
    private float mLastAccuracy;
    private int mStopTime;
    private int mStopArea;
    private int mKnownStopArea;
    private int mStopId;
    private ArrayList<Reason> mReasonList;
    private ArrayList<Reason> mReasonApprovedList;
    private ArrayList<Order> mOrderList;
    private ArrayList<Orden> mOrdenList;
    private ArrayList<Orden> mOrdenesList;
    private ArrayList<Product> mProductList;
    private ArrayList<Route> mRouteList;
    private ArrayList<Scenario> mScenarioList;
    private ArrayList<Vehicle> mVehicleList;
    private String mPreviousUser;
    private SharedPreferences mSharedPreferences;
    /**
     * This cache's own tracking start time, persisted under KEY_TRACKING_START_TIME; isRouteActive
     * and isAddressActive consult TrackingService.getStartTime instead.
     */
    private long mStartTime;
    /**
     * Only a last-read copy; getTokenDrivin refreshes it from preferences each time, so the stored
     * preference is what counts.
     */
    private String mTokenDrivin;
    private String mTokenPush;
    private String mMapBoxApiKey;

    private boolean mUseGpsTracker;

    /**
     * Static and never persisted, so it starts false in each new process and is shared regardless
     * of which SessionCache instance is in use.
     */
    private static boolean force_sync = false;

    public static void setForceSync(boolean flag) {
        force_sync = flag;
    }

    public static boolean getForceSync() {
        return force_sync;
    }

    private ArrayList<LoginApi.LoginResponse.Roles> roles;

    /**
     * Synchronized so two threads calling at once cannot each build an instance and run
     * blockingRestore twice; later calls ignore their context argument and return the first
     * instance.
     */
    public static synchronized SessionCache getCache(Context context) {
        if (sSessionCache == null) {
            sSessionCache = new SessionCache(context);
        }
        return sSessionCache;
    }

    /**
     * Opening preferences must come before blockingRestore, which reads from mSharedPreferences;
     * all file and preference reads run on the calling thread before the constructor returns.
     */
    public SessionCache(Context context) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        blockingRestore();
    }

    /**
     * All cache files sit directly in the app's private files directory, so the same constant
     * gives the same path for restore, save and delete.
     */
    private File getCacheFile(String name) {
        return new File(mContext.getFilesDir(), name);
    }

    /**
     * Loads every persisted value into its field; file-backed object fields stay null when load
     * yields null, while the primitive fields below get explicit defaults because unboxing null
     * would throw.
     */
    private void blockingRestore() {
        // The stored account name, or null when none was saved, is handed to AccountUtils to look
        // up the matching Account.
        mActiveSession = AccountUtils.getUserAccount(mContext, mSharedPreferences.getString(KEY_ACTIVE_SESSION, null));

        mPreviousUser = (String) load(getCacheFile(PATH_PREVIOUS_SESSION));

        // getLong throws ClassCastException when the key holds a value of another type, so the
        // catch resets both the field and the stored value to 0 to stop the failure recurring on
        // the next start.
        try {
            mStartTime = mSharedPreferences.getLong(KEY_TRACKING_START_TIME, 0);
        } catch (Exception e) {
            mStartTime = 0;
            mSharedPreferences.edit().putLong(KEY_TRACKING_START_TIME, 0).apply();
        }

        // Missing file means GPS tracking is on by default; the second load call reads the same
        // file again to get the Boolean to unbox.
        if(load(getCacheFile(KEY_USE_GPS_TRACKER)) != null){
            mUseGpsTracker = (boolean) load(getCacheFile(KEY_USE_GPS_TRACKER));
        } else {
            mUseGpsTracker = true;
        }

        // Defaults to an empty string here, while clear later sets the field to null, so callers
        // must handle both.
        mTokenPush  = mSharedPreferences.getString(PATH_TOKEN_PUSH, "");

        mVehicleList = (ArrayList<Vehicle>) load(getCacheFile(PATH_VEHICLES));
        mActiveVehicle = (Vehicle) load(getCacheFile(PATH_ACTIVE_VEHICLE));

        mScenarioList = (ArrayList<Scenario>) load(getCacheFile(PATH_SCENARIOS));
        mActiveScenario = (Scenario) load(getCacheFile(PATH_ACTIVE_SCENARIO));

        mRouteList = (ArrayList<Route>) load(getCacheFile(PATH_ROUTES));
        mActiveRoute = (Route) load(getCacheFile(PATH_ACTIVE_ROUTE));
        mLastLocation = (RouteCache.SerializableLatLng) load(getCacheFile(PATH_LAST_LOCATION));
        // The default "0" parses to 0.0 when no speed was ever saved; a saved 12.5 was stored as
        // the text "12.5" and parses back to 12.5.
        mLastSpeed = Double.parseDouble(mSharedPreferences.getString(PATH_LAST_SPEED, "0"));
        mLastAccuracy = mSharedPreferences.getFloat(PATH_LAST_ACCURACY, 0F);
        mReasonList = (ArrayList<Reason>) load(getCacheFile(PATH_REASONS));
        mReasonApprovedList = (ArrayList<Reason>) load(getCacheFile(PATH_REASONS_APPROVED));
        mPickUpReasonList = (ArrayList<Reason>) load(getCacheFile(PATH_REASONS_PICKUPREJECTED));
        mPickUpReasonList2 = (ArrayList<Reason>) load(getCacheFile(PATH_REASONS_PICKUPREJECTED_2));
        mActiveReason = (Reason) load(getCacheFile(PATH_ACTIVE_REASON));

        mAddressList = (ArrayList<Address>) load(getCacheFile(PATH_ADDRESSES));
        mActiveAddress = (Address) load(getCacheFile(PATH_ACTIVE_ADDRESS));

        mOrdenList = (ArrayList<Orden>) load(getCacheFile(PATH_ORDENES));
        mActiveOrden = (Orden) load(getCacheFile(PATH_ACTIVE_ORDEN));

        mOrderList = (ArrayList<Order>) load(getCacheFile(PATH_ORDERS));
        mScenarioList = (ArrayList<Scenario>) load(getCacheFile(PATH_SCENARIOS));

        mActiveEmail = (String) load(getCacheFile(PATH_EMAIL));
        mActiveFullName = (String) load(getCacheFile(PATH_FULL_NAME));

        mEventTypes = (ArrayList<EventType>) load(getCacheFile(PATH_EVENT_TYPES));
        mMapBoxApiKey = (String) load(getCacheFile(PATH_MAPBOX_API_KEY));

        mDeliveryList  = (ArrayList<DrivinDelivery>) load(getCacheFile(PATH_DELIVERIES));

        mAppSettings = (AppSettings) load(getCacheFile(PATH_APP_SETTINGS));

        roles = (ArrayList<LoginApi.LoginResponse.Roles>) load(getCacheFile(PATH_ROLES));

        // Each stop value was saved as a boxed Integer; the null check picks 0 when its file is
        // absent, otherwise the (int) cast unboxes the loaded value.
        if(load(getCacheFile(KEY_STOP_TIME)) != null){
            mStopTime = (int) load(getCacheFile(KEY_STOP_TIME));
        } else {
            mStopTime = 0;
        }
        if(load(getCacheFile(KEY_STOP_AREA)) != null){
            mStopArea = (int) load(getCacheFile(KEY_STOP_AREA));
        } else {
            mStopArea = 0;
        }
        if(load(getCacheFile(KEY_KNOWN_STOP_AREA)) != null){
            mKnownStopArea = (int) load(getCacheFile(KEY_KNOWN_STOP_AREA));
        } else {
            mKnownStopArea = 0;
        }
        if(load(getCacheFile(KEY_STOP_ID)) != null){
            mStopId = (int) load(getCacheFile(KEY_STOP_ID));
        } else {
            mStopId = 0;
        }

        // Without a saved file the field keeps Java's default false.
        if(load(getCacheFile(PATH_ACTIVE_TRACKING)) != null){
            mActiveTracking  = (boolean) load(getCacheFile(PATH_ACTIVE_TRACKING));
        }
    }

    /**
     * Keeps the cache only when a previous user is recorded and its name equals account.name; for
     * example previous "driver1" with account "driver2", or no previous user at all, wipes
     * everything through clear. account must be non-null.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void clearOldUserCache(Account account)
    {
        // Check if we need to scrap the cache. We do this if the previous user is different from
        // the active session.
        boolean pass = mPreviousUser != null && account.name.equals(mPreviousUser);
        if (!pass) { clear(); }
    }

    /**
     * Lighter than clear: only the in-memory session is dropped and the preference file is
     * emptied, so the push token, Drivin token, start time, speed and accuracy are lost from
     * storage while their fields and all cache files stay until restart or clear.
     */
    public void clearSession()
    {
        // set keys null
        mActiveSession = null;

        // clear shared preferences
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // editor.clear removes every key in the preferences file, and apply writes asynchronously,
        // so the change is visible in memory immediately but may reach disk later.
        editor.clear();
        editor.apply();
    }

    /**
     * Full wipe for a change of user: resets fields, empties preferences and deletes the listed
     * cache files, so a later blockingRestore finds the same defaults as a fresh install for those
     * values.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void clear()
    {
        // set keys null
        mActiveSession = null;
        mPreviousUser = null;
        mVehicleList = null;
        mReasonsAuthVisit = null;
        mActiveVehicle = null;
        mRouteList = null;
        mActiveRoute = null;
        mReasonList = null;
        mReasonApprovedList = null;
        mPickUpReasonList = null;
        mPickUpReasonList2 = null;
        mDeliveryList = null;
        mActiveReason = null;
        mLastLocation = null;
        mAppSettings = null;
        mAddressList = null;
        mActiveAddress = null;
        mOrdenList = null;
        mActiveOrden = null;
        mOrderList = null;
        mScenarioList = null;
        mActiveScenario = null;
        mActiveEmail = null;
        mActiveFullName = null;
        mActiveTracking = false;
        mTokenPush = null;
        mEventTypes = null;
        mMapBoxApiKey = null;
        roles = null;

        // These values match the defaults blockingRestore uses when the matching files are missing.
        mUseGpsTracker = true;
        mStartTime = 0;
        mStopArea = 0;
        mKnownStopArea = 0;
        mStopTime = 0;
        mStopId = 0;

        // clear shared preferences
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Removes the active session name, tracking start time, tokens and last speed and accuracy
        // in one step, matching the field resets above.
        editor.clear();
        editor.apply();

        // delete cache files
        getCacheFile(PATH_PREVIOUS_SESSION).delete();
        // File.delete returns false rather than throwing when a file was never written, and the
        // result is ignored, so missing files are harmless here.
        getCacheFile(PATH_VEHICLES).delete();
        getCacheFile(PATH_ACTIVE_VEHICLE).delete();
        getCacheFile(PATH_ROUTES).delete();
        getCacheFile(PATH_ACTIVE_ROUTE).delete();
        getCacheFile(PATH_REASONS).delete();
        getCacheFile(PATH_REASONS_APPROVED).delete();
        getCacheFile(PATH_ACTIVE_REASON).delete();
        getCacheFile(PATH_ADDRESSES).delete();
        getCacheFile(PATH_ACTIVE_ADDRESS).delete();
        getCacheFile(PATH_LAST_LOCATION).delete();
        getCacheFile(PATH_ORDENES).delete();
        getCacheFile(PATH_ACTIVE_ORDEN).delete();
        getCacheFile(PATH_ORDERS).delete();
        getCacheFile(PATH_SCENARIOS).delete();
        getCacheFile(PATH_ACTIVE_TRACKING).delete();
        getCacheFile(KEY_USE_GPS_TRACKER).delete();
        getCacheFile(PATH_EVENT_TYPES).delete();
        getCacheFile(PATH_MAPBOX_API_KEY).delete();
        getCacheFile(PATH_DELIVERIES).delete();
        getCacheFile(PATH_APP_SETTINGS).delete();
        getCacheFile(KEY_STOP_TIME).delete();
        getCacheFile(KEY_STOP_AREA).delete();
        getCacheFile(KEY_STOP_ID).delete();
        getCacheFile(KEY_KNOWN_STOP_AREA).delete();
        getCacheFile(PATH_REASONS_PICKUPREJECTED).delete();
        getCacheFile(PATH_REASONS_PICKUPREJECTED_2).delete();
        getCacheFile(PATH_ACTIVE_SCENARIO).delete();
        getCacheFile(PATH_ROLES).delete();
        getCacheFile(PATH_REASONS_AUTHVISIT).delete();
    }

    /**
     * Creates the list on first use, appends, then rewrites the whole list file; with three
     * deliveries already stored, a fourth call saves a four-element list.
     */
    public void addDelivery(DrivinDelivery drivinDelivery){
        if(mDeliveryList == null){
            mDeliveryList = new ArrayList<>();
        }

        mDeliveryList.add(drivinDelivery);
        save(mDeliveryList, getCacheFile(PATH_DELIVERIES));
    }

    /**
     * Replaces the list and its file wholesale; passing null saves null and the next addDelivery
     * or getDeliveryList starts a new empty list.
     */
    public void setDeliveryList(ArrayList<DrivinDelivery> deliveryList) {
        mDeliveryList = deliveryList;
        save(mDeliveryList, getCacheFile(PATH_DELIVERIES));
    }

    /**
     * Lazily creates and keeps an empty list but does not save it, so nothing reaches disk until
     * addDelivery or setDeliveryList runs.
     */
    public ArrayList<DrivinDelivery> getDeliveryList() {
        if(mDeliveryList == null){
            mDeliveryList = new ArrayList<>();
        }
        return mDeliveryList;
    }

    /**
     * Does nothing when no Orden list is loaded; otherwise replaces every entry whose id matches
     * under == with the given object, so duplicates are all replaced, then saves the whole list
     * through setOrdenList even if nothing matched.
     */
    public void updateOrderList(Orden orden){
        if(mOrdenList != null){
            for(int i = 0; i < mOrdenList.size(); i++){
                if (mOrdenList.get(i).getId() == orden.getId())
                    mOrdenList.set(i,orden);
            }
            setOrdenList(mOrdenList);
        }
    }

    /**
     * Same replace-by-id pass as updateOrderList over the address list, persisted through
     * setAddressList; a null list means no change and no write.
     */
    public void updateAddressList(Address address){
        if(mAddressList != null){
            for(int i = 0; i < mAddressList.size(); i++){
                if (mAddressList.get(i).getId() == address.getId())
                    mAddressList.set(i, address);
            }
            setAddressList(mAddressList);
        }
    }

    /**
     * Stored only in preferences, so clearSession and clear both remove it from storage.
     */
    public void setTokenPush(String token) {
        mTokenPush = token;
        mSharedPreferences.edit().putString(PATH_TOKEN_PUSH, mTokenPush).apply();
    }

    public void setTokenDrvin(String token) {
        mTokenDrivin = token;
        mSharedPreferences.edit().putString(PATH_TOKEN_DRIVIN, mTokenDrivin).apply();
    }

    /**
     * Reads preferences each time rather than trusting the field, returning an empty string when
     * no token was ever stored or after preferences were cleared.
     */
    public String getTokenDrivin() {
        mTokenDrivin = mSharedPreferences.getString(PATH_TOKEN_DRIVIN, "");
        return mTokenDrivin;
    }

    /**
     * Autoboxed to Integer for save, which blockingRestore unboxes back with an (int) cast.
     */
    public void setStopTime(int time){
        mStopTime = time;
        save(mStopTime, getCacheFile(KEY_STOP_TIME));
    }

    public int getStopTime(){
        return mStopTime;
    }

    public void setStopArea(int area){
        mStopArea = area;
        save(mStopArea, getCacheFile(KEY_STOP_AREA));
    }

    public int getStopArea(){
        return mStopArea;
    }

    /**
     * Known stop area persisted under KEY_KNOWN_STOP_AREA and restored to 0 when that file is
     * absent.
     */
    public int getmKnownStopArea() {
        return mKnownStopArea;
    }

    public void setmKnownStopArea(int mKnownStopArea) {
        this.mKnownStopArea = mKnownStopArea;
        save(mKnownStopArea, getCacheFile(KEY_KNOWN_STOP_AREA));
    }

    public void setStopId(int id){
        mStopId = id;
        save(mStopId, getCacheFile(KEY_STOP_ID));
    }

    public int getStopId(){
        return mStopId;
    }

    /**
     * Saved as a Boolean file; without it blockingRestore and clear both fall back to true.
     */
    public void setUseGpsTracker(boolean userGpsTracker){
        mUseGpsTracker = userGpsTracker;
        save(mUseGpsTracker, getCacheFile(KEY_USE_GPS_TRACKER));
    }

    public boolean getUseGpsTracker(){
        return mUseGpsTracker;
    }

    public String getTokenPush() {
        return mTokenPush;
    }

    public RouteCache.SerializableLatLng getLastLocation() {
        return mLastLocation;
    }

    /**
     * Persisted as RouteCache.SerializableLatLng so it can go through save; null is saved as
     * given.
     */
    public void setLastLocation(RouteCache.SerializableLatLng lastLocation) {
        mLastLocation = lastLocation;
        save(mLastLocation, getCacheFile(PATH_LAST_LOCATION));
    }

    public boolean getActiveTracking() { return mActiveTracking; }

    /**
     * Persisted so a restart restores whether tracking was on; clear deletes the file and sets
     * false.
     */
    public void setActiveTracking(boolean active) {
        mActiveTracking = active;
        save(mActiveTracking, getCacheFile(PATH_ACTIVE_TRACKING));
    }

    public String getActiveEmail() {
        return mActiveEmail;
    }

    public String getActiveFullName() {
        return mActiveFullName;
    }

    public void setActiveEmail(String email) {
        mActiveEmail = email;
    }

    public void setActiveFullName(String fullName) {
        mActiveFullName = fullName;
    }


    public String getPreviousUser() {
        return mPreviousUser;
    }

    /**
     * This saved name is what clearOldUserCache compares the incoming account's name against.
     */
    public void setPreviousUser(String account) {
        mPreviousUser = account;
        save(mPreviousUser, getCacheFile(PATH_PREVIOUS_SESSION));
    }

    public Account getActiveSession() {
        return mActiveSession;
    }

    /**
     * apply was added in API level 9, which the GINGERBREAD target annotation matches; only
     * account.name is stored, and blockingRestore turns it back into an Account through
     * AccountUtils, so account must be non-null.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void setActiveSession(Account account)
    {
        mActiveSession = account;
        mSharedPreferences.edit().putString(KEY_ACTIVE_SESSION, account.name).apply();
    }

    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Persisted in preferences under KEY_TRACKING_START_TIME, which blockingRestore reads with
     * getLong and resets to 0 if the stored type does not match.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void setStartTime(long time) {
        mStartTime = time;
        mSharedPreferences.edit().putLong(KEY_TRACKING_START_TIME, time).apply();
    }

    public ArrayList<Vehicle> getVehicleList() {
        return mVehicleList;
    }

    /**
     * Replaces any existing list with a new one-element list holding only this vehicle, then
     * persists it through the list overload.
     */
    public void setVehicleList(Vehicle vehicle){
        ArrayList<Vehicle> vehicleList = new ArrayList<>();
        vehicleList.add(vehicle);
        setVehicleList(vehicleList);
    }

    public void setVehicleList(ArrayList<Vehicle> vehicleList) {
        mVehicleList = vehicleList;
        save(mVehicleList, getCacheFile(PATH_VEHICLES));
    }

    public Vehicle getActiveVehicle() {
        return mActiveVehicle;
    }

    public void setActiveVehicle(Vehicle vehicle) {
        mActiveVehicle = vehicle;
        save(mActiveVehicle, getCacheFile(PATH_ACTIVE_VEHICLE));
    }

    public ArrayList<Reason> getReasonList() {
        return mReasonList;
    }

    public ArrayList<Reason> getReasonApprovedList() {
        return mReasonApprovedList;
    }

    public ArrayList<Reason> getmPickUpReasonList() {
        return mPickUpReasonList;
    }

    public ArrayList<Reason> getmPickUpReasonList2() {
        return mPickUpReasonList2;
    }

    /**
     * Like the Vehicle overload, discards the current reason list and stores a new one containing
     * just this reason.
     */
    public void setReasonList(Reason reason) {
        ArrayList<Reason> reasonList = new ArrayList<>();
        reasonList.add(reason);
        setReasonList(reasonList);
    }

    public void setReasonList(ArrayList<Reason> reasonList) {
        mReasonList = reasonList;
        save(mReasonList, getCacheFile(PATH_REASONS));
    }

    public void setPickupReasonRejectedList(ArrayList<Reason> reasonList){
        mPickUpReasonList = reasonList;
        save(mPickUpReasonList, getCacheFile(PATH_REASONS_PICKUPREJECTED));
    }

    public void setPickupReasonRejectedList2(ArrayList<Reason> reasonList2){
        mPickUpReasonList2 = reasonList2;
        save(mPickUpReasonList2, getCacheFile(PATH_REASONS_PICKUPREJECTED_2));
    }

    public void setReasonApprovedList(ArrayList<Reason> reasonList) {
        mReasonApprovedList = reasonList;
        save(mReasonApprovedList, getCacheFile(PATH_REASONS_APPROVED));
    }

    public Reason getActiveReason() {
        return mActiveReason;
    }

    public void setActiveReason(Reason reason) {
        mActiveReason = reason;
        save(mActiveReason, getCacheFile(PATH_ACTIVE_REASON));
    }

    public void setMenuSettings(AppSettings settings){
        mAppSettings = settings;
        save(mAppSettings, getCacheFile(PATH_APP_SETTINGS));
    }

    /**
     * Returns a fresh AppSettings when none is cached, without storing it, so changes to that
     * default object are not kept.
     */
    public AppSettings getMenuSettings(){
        return mAppSettings == null ? new AppSettings() : mAppSettings;
    }

    public ArrayList<Scenario> getScenarioList() {
        return mScenarioList;
    }

    public void setScenarioList(ArrayList<Scenario> scenarioList) {
        mScenarioList = scenarioList;
        save(mScenarioList, getCacheFile(PATH_SCENARIOS));
    }

    public Scenario getActiveScenario() {
        return mActiveScenario;
    }

    public void setActiveScenario(Scenario scenario) {
        mActiveScenario = scenario;
        save(mActiveScenario, getCacheFile(PATH_ACTIVE_SCENARIO));
    }

    public ArrayList<Route> getRouteList() {
        return mRouteList;
    }

    public void setRouteList(ArrayList<Route> routeList) {
        mRouteList = routeList;
        save(mRouteList, getCacheFile(PATH_ROUTES));
    }

    /**
     * Needs both a cached active route and a nonzero start time from TrackingService; a route
     * restored from disk while tracking has not started reports false.
     */
    public boolean isRouteActive() {
        return mActiveRoute != null && TrackingService.getStartTime() != 0;
    }

    public Route getActiveRoute() {
        return mActiveRoute;
    }

    public void setActiveRoute(Route route) {
        mActiveRoute = route;
        save(mActiveRoute, getCacheFile(PATH_ACTIVE_ROUTE));
    }

    /**
     * Hands back a new empty list when none is cached, unstored, so adding to it does not reach
     * the cache; use setAddressList to keep changes.
     */
    public ArrayList<Address> getAddressList() {
        return mAddressList == null ? new ArrayList<>() : mAddressList;
    }

    public void setAddressList(ArrayList<Address> addressList) {
        mAddressList = addressList;
        save(mAddressList, getCacheFile(PATH_ADDRESSES));
    }

    /**
     * Same rule as isRouteActive: an active address counts only while TrackingService reports a
     * nonzero start time.
     */
    public boolean isAddressActive() {
        return mActiveAddress != null && TrackingService.getStartTime() != 0;
    }

    public Address getActiveAddress() {
        return mActiveAddress;
    }

    public void setActiveAddress(Address address) {
        mActiveAddress = address;
        save(mActiveAddress, getCacheFile(PATH_ACTIVE_ADDRESS));
    }

    public void setActiveOrder(Order order) {
        mActiveOrder = order;
        save(mActiveOrder, getCacheFile(PATH_ACTIVE_ORDER));
    }

    public Orden getActiveOrden() {
        return mActiveOrden;
    }

    public void setActiveOrden(Orden orden) {
        mActiveOrden = orden;
        save(mActiveOrden, getCacheFile(PATH_ACTIVE_ORDEN));
    }

    public void setActiveProducto(Product producto) {
        mActiveProduct = producto;
        save(mActiveProduct, getCacheFile(PATH_ACTIVE_PRODUCTO));
    }

    public ArrayList<Order> getOrderList() {
        return mOrderList;
    }

    public ArrayList<Orden> getOrdenList() {
        return mOrdenList;
    }

    public void setOrderList(ArrayList<Order> ordenList) {
        mOrderList = ordenList;
        save(mOrderList, getCacheFile(PATH_ORDERS));
    }

    public void setProductoList(ArrayList<Product> productoList) {
        mProductList = productoList;
        save(mProductList, getCacheFile(PATH_PRODUCTOS));
    }

    public void setOrdenList(ArrayList<Orden> ordenList) {
        mOrdenList = ordenList;
        save(mOrdenList, getCacheFile(PATH_ORDENES));
    }

    public ArrayList<EventType> getEventTypes() {
        return mEventTypes;
    }

    public void setEventTypes(ArrayList<EventType> eventTypes) {
        mEventTypes = eventTypes;
        save(mEventTypes, getCacheFile(PATH_EVENT_TYPES));
    }

    public String getMapboxApiKey() {
        return mMapBoxApiKey;
    }

    public void setMapboxApiKey(String apiKey) {
        mMapBoxApiKey = apiKey;
        save(mMapBoxApiKey, getCacheFile(PATH_MAPBOX_API_KEY));
    }

    public double getmLastSpeed() {
        return mLastSpeed;
    }

    /**
     * The preference is written before the field; String.valueOf keeps the full double text, e.g.
     * 3.25 stored as "3.25".
     */
    public void setmLastSpeed(Double mLastSpeed) {
        mSharedPreferences.edit().putString(PATH_LAST_SPEED, String.valueOf(mLastSpeed)).apply();
        this.mLastSpeed = mLastSpeed;
    }

    public float getmLastAccuracy() {
        return mLastAccuracy;
    }

    /**
     * Stored with putFloat, the native float type of SharedPreferences, and restored with a 0
     * default.
     */
    public void setmLastAccuracy(float mLastAccuracy) {
        mSharedPreferences.edit().putFloat(PATH_LAST_ACCURACY, mLastAccuracy).apply();
        this.mLastAccuracy = mLastAccuracy;
    }

    /**
     * Callback type with a single no-argument notification method for code that waits on cached
     * data.
     */
    public interface OnCacheLoadedListener {
        void onCacheLoaded();
    }

    public ArrayList<LoginApi.LoginResponse.Roles> getRoles() {
        return roles;
    }

    public void setRoles(ArrayList<LoginApi.LoginResponse.Roles> roles) {
        this.roles = roles;
        save(roles, getCacheFile(PATH_ROLES));
    }

    /**
     * Reloads from disk on each call and returns a new empty list, without storing it, when
     * nothing was saved.
     */
    public ArrayList<Reason> getmReasonsAuthVisit() {
        mReasonsAuthVisit = (ArrayList<Reason>) load(getCacheFile(PATH_REASONS_AUTHVISIT));
        return mReasonsAuthVisit == null ? new ArrayList<>() : mReasonsAuthVisit;
    }

    /**
     * Updates the field and its file together; this file is among those clear deletes.
     */
    public void setmReasonsAuthVisit(ArrayList<Reason> reasons) {
        this.mReasonsAuthVisit = reasons;
        save(reasons, getCacheFile(PATH_REASONS_AUTHVISIT));
    }

}
