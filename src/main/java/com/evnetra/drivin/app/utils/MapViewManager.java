/*
 * Drives a Google MapView for a route screen: it passes the host's lifecycle calls to the map,
 * shows the device position, draws the route's address markers and the driven path, and draws
 * planned directions fetched over HTTP. The host calls onCreate, which connects a GoogleApiClient
 * whose onConnected sets the first position and then disconnects. It then calls initializeMapView,
 * whose getMapAsync leads to onMapReady and initializeMap with the stored callback, and then
 * typically setAddressList, drawMarkers and updateRoutes. While resumed it binds to
 * TrackingService: the binder's stored points are drawn, and each later location arrives through
 * onLocationChanged, which posts a segment and a marker move to the looper given to the
 * constructor. The static last location and lock are shared by every instance, and after onDestroy
 * the mCleanedUp flag makes several drawing methods return early.
 */
package com.evnetra.drivin.app.utils;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonObject;
import com.google.maps.android.ui.IconGenerator;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinHistoricalData;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself as the GoogleApiClient's connection callbacks, the map's ready callback and a
 * TrackingService listener, so all of those callbacks arrive on this object.
 */
public class MapViewManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        TrackingService.TrackerListener,
        LocationListener, OnMapReadyCallback {

    /**
     * Notified at the end of setInitialPositionMyPosition, which runs from both onConnected and
     * initializeMap, so it can fire more than once.
     */
    public interface MapViewManagerStatus {
        void onConnect();
    }

    /**
     * Receives the new traffic state from setTrafficLayer: true when traffic was just turned on,
     * false when it was turned off.
     */
    public interface OnEnableTrafficLayer {
        void onEnable(boolean isOnline);
    }

    /**
     * Receives the Address behind a marker whose info window was tapped; only markers created in
     * drawMarkers resolve to an address.
     */
    public interface InfoWindowClickListener{
        void infoWindowClickAction(Address address);
    }

    private static final String KEY_LAST_LOCATION = "map_view_manager.last_location";
    private static final String KEY_POINTS = "map_view_manager.route_points";

    /**
     * Camera target used by setInitialPositionMyPosition when no position comes from the session
     * cache, the last update or the fused provider.
     */
    private static final double DEFAULT_LAT = -33.4199169;
    private static final double DEFAULT_LNG = -70.5865572;

    /**
     * Padding in pixels around the bounds built by setCameraOnOrders, as newLatLngBounds takes it.
     */
    private static final int PADDING_OVERVIEW = 100;
    private static final int PADDING_CENTER = 100;
    private static final int DEFAULT_ZOOM = 10;

    private static final int DEFAULT_TILT = 45;
    private static final int DEFAULT_BEARING = 0;
    /**
     * Static lock held while polyline points are copied and, on some paths, while the line is
     * added; it is shared by all instances.
     */
    private static final Object sLock = new Object();
    /**
     * Latest location from onLocationChanged; it is static, so getLastLocation and any new
     * instance see it. It is null until the first update.
     */
    private static Location mLastL = null;
    /**
     * Position last computed by setInitialPositionMyPosition, as a Location with only latitude and
     * longitude set.
     */
    public Location mLastLocation;
    private GoogleApiClient mClient;
    private MapView mMapView;
    /**
     * Lines of the stored historical path; drawHistorical swaps in a new list and removes the old
     * lines.
     */
    private List<Polyline> mHistoricalPolylines;
    private Circle mAccuracyCircle;
    private boolean mDrawAccuracy = false;
    private Marker mPositionMarker;
    private TrackingConnection mConnection = new TrackingConnection();
    private TrackingService.LocalBinder mBinder;
    private GoogleMap mGoogleMap;
    /**
     * Callback handed to initializeMapView and run by initializeMap once the map is ready, after
     * the camera move and before the info window listener is set.
     */
    private Runnable mInitializeCallback;
    @Nullable
    private Route mRoute;
    /**
     * Handler on the constructor's looper; location and binder callbacks post their drawing to it,
     * so the drawing runs on that looper.
     */
    private Handler mHandler;
    private BitmapDescriptor mMarkerDescriptor;
    private MapViewManagerStatus mListener;
    private boolean mDrawHistorical = true;
    private Context mContext;
    private LatLng mInitialLatLng;
    private ArrayList<DrivinHistoricalData> mHistoricalEvents;
    private ArrayList<Address> mAddressList;
    private int mCustomZoom;
    private NetworkManager mNetworkManager;
    private InfoWindowClickListener mInfoWindowLister;
    /**
     * Maps each marker made by drawMarkers to its address, so info-window taps and visibility
     * updates can find the address.
     */
    private HashMap<Marker, Address> mAddressHashMap;
    /**
     * Read unboxed by doShowMarker, so it needs a value before markers are built or their
     * visibility is updated.
     */
    private Boolean mShowClosedOrders;

    /**
     * Set after the first directions failure, so the failure toast appears once per instance.
     */
    private Boolean mErrorShown;
    /**
     * Set by fetchRoutes; when true, drawDirectionsRoutes leaves the first point out of the
     * planned line.
     */
    private Boolean mIsRouteStarted;
    /**
     * Route lines from the tracking service, the directions response and drawDirectionsRoutes;
     * clearPolylines removes them.
     */
    private List<Polyline> mPolylines;
    private Timer mTimer;
    private boolean mTimerActive;
    /**
     * Set by onDestroy; it keeps the guarded drawing methods from touching the map after it is
     * destroyed.
     */
    private boolean mCleanedUp;


    public void setListener(MapViewManagerStatus listener) {
        mListener = listener;
    }

    public void setInfoWindowListener(InfoWindowClickListener listener){
        mInfoWindowLister = listener;
    }



    /**
     * Uses no route, the default zoom of 10 and no historical drawing.
     */
    public MapViewManager(Context context, MapView mapView, Looper looper) {
        this(context, mapView, null, looper);
    }

    /**
     * Static, so it returns the latest location received by any instance, or null if none has
     * arrived yet.
     */
    public static Location getLastLocation(){
        return mLastL;
    }
    public MapViewManager(Context context, MapView mapView, @Nullable Route route, Looper looper) {
        this(context, mapView, route, looper, DEFAULT_ZOOM, false);
    }

    /**
     * The GoogleApiClient is only built here and is connected later by onCreate; the
     * NetworkManager is fetched with the application context.
     */
    public MapViewManager(Context context, MapView mapView, @Nullable Route route, Looper looper, int zoom, boolean drawHistorical) {

        mDrawHistorical = drawHistorical;
        mContext = context;
        mMapView = mapView;
        mRoute = route;
        mHandler = new Handler(looper);
        mCustomZoom = zoom;
        mErrorShown = false;
        mIsRouteStarted = false;
        mNetworkManager = NetworkManager.getNetworkManager(mContext.getApplicationContext());
        mPolylines = new ArrayList<>();
        mTimer = new Timer();
        mClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * The map view gets the saved state only when one exists. The client connection completes
     * later, in onConnected or onConnectionFailed.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mMapView.onCreate(savedInstanceState);
        }

        mClient.connect();
    }

    /**
     * Stores the callback that initializeMap will run once getMapAsync reports the map.
     */
    public void initializeMapView(Bundle savedInstanceState, Runnable initialize) {
        mInitializeCallback = initialize;
        initializeMapView(savedInstanceState);
    }

    /**
     * Resets the address list and marker map, then starts the map view and requests the map;
     * onMapReady continues the setup. Without a map view nothing happens, and mAddressList stays
     * as it was.
     */
    public void initializeMapView(Bundle savedInstanceState) {
        if (mMapView != null) {
            mAddressList = new ArrayList<>();
            mAddressHashMap = new HashMap<>();
            mMapView.onCreate(savedInstanceState);
            mMapView.onResume();
            mMapView.getMapAsync(this);
        }
    }

    /**
     * Needs mGoogleMap, so it runs from onMapReady. The camera goes to the known position, or to
     * the default coordinates, at the constructor's zoom with bearing 0 and tilt 45.
     */
    public void initializeMap(Runnable runnable) {

        MapsInitializer.initialize(mContext);
        // Loaded before setInitialPositionMyPosition below, because drawCurrentLocation uses it as
        // the position marker's icon.
        mMarkerDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location);

        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mGoogleMap.setBuildingsEnabled(true);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

        enableTracking();
        // Also draws the position marker when a position is known and notifies the status
        // listener.
        mInitialLatLng = setInitialPositionMyPosition(true);
        CameraPosition position = new CameraPosition.Builder()
                .target(mInitialLatLng)
                .zoom(mCustomZoom)
                .bearing(DEFAULT_BEARING)
                .tilt(DEFAULT_TILT)
                .build();

        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                position
        ));

        // The caller's callback runs after the camera is placed, so it can move the camera again
        // or add shapes.
        if (runnable != null) {
            runnable.run();
        }

        mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                infoWindowClickAction(marker);
            }
        });



        // When enabled, the historical path is drawn here and again on each onResume.
        if (mDrawHistorical) {
            drawHistoricalEvents();
        }
    }

    public void onStart() {
        mMapView.onStart();
    }

    /**
     * Flags 0 bind only to a TrackingService that is already running, without starting it;
     * TrackingConnection then draws its stored points. The last known location is redrawn at once.
     */
    public void onResume() {
        mMapView.onResume();

        Intent bindIntent = TrackingService.getBindingIntent(mContext);
        mContext.bindService(bindIntent, mConnection, 0);

        drawCurrentLocation(mLastL);
        if (mDrawHistorical) {
            drawHistoricalEvents();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Pairs with the bind in onResume; unbindService throws IllegalArgumentException for a
     * connection that is not bound, so onPause must follow an onResume.
     */
    public void onPause() {
        mMapView.onPause();

        mContext.unbindService(mConnection);
    }

    public void onStop() {
        mMapView.onStop();
    }

    /**
     * The timer is cancelled and purged, and mCleanedUp is set before the map view is destroyed,
     * so queued handler runnables that check the flag skip drawing.
     */
    public void onDestroy() {
        mTimer.cancel();
        mTimer.purge();
        mCleanedUp = true;

        mMapView.onDestroy();
    }

    public void onLowMemory() {
    }

    /**
     * Draws the whole list as one line and returns true. With no map, after cleanup or with an
     * empty list it returns false and keeps the old lines. The old lines are removed only after
     * the new one is added, so the old path stays until the new one exists.
     */
    private boolean drawHistorical(List<RouteCache.SerializableLatLng> historicalRoute) {
        if (mCleanedUp || mGoogleMap == null) {
            return false;
        }
        List<Polyline> historicalPolylines = new ArrayList<>();

        PolylineOptions options = new PolylineOptions();
        options.color(ContextCompat.getColor(mContext, R.color.map_route_actual_route));

        options.width(mContext.getResources().getDimension(R.dimen.map_route_width));

        if (!historicalRoute.isEmpty()) {
            synchronized (sLock) {
                for (RouteCache.SerializableLatLng nearPoints : historicalRoute) {
                    options.add(new LatLng(nearPoints.getLatitude(), nearPoints.getLongitude()));
                }
            }
            Polyline line = mGoogleMap.addPolyline(options);
            historicalPolylines.add(line);
        } else {
            return false;
        }

        if (mHistoricalPolylines != null && mHistoricalPolylines.size() > 0) {
            for (Polyline polyline : mHistoricalPolylines) {
                polyline.remove();
            }
            mHistoricalPolylines.clear();
        }
        mHistoricalPolylines = historicalPolylines;
        return true;
    }

    /**
     * Adds one line per call to mPolylines without removing earlier ones, so the segments from
     * onLocationChanged build up until clearPolylines runs; an empty list draws nothing.
     */
    private void drawCurrentRoutes(List<RouteCache.SerializableLatLng> historicalRoute) {
        if (mCleanedUp || mGoogleMap == null) {
            return;
        }
        PolylineOptions options = new PolylineOptions();
        options.color(ContextCompat.getColor(mContext, R.color.map_route_actual_route));

        options.width(mContext.getResources().getDimension(R.dimen.map_route_width));

        if (!historicalRoute.isEmpty()) {
            synchronized (sLock) {
                for (RouteCache.SerializableLatLng nearPoints : historicalRoute) {
                    options.add(new LatLng(nearPoints.getLatitude(), nearPoints.getLongitude()));
                }
            }
            Polyline line = mGoogleMap.addPolyline(options);
            mPolylines.add(line);
        }
    }

    /**
     * Needs at least 2 points, and an index below 2 becomes 0, which draws no delivered part.
     * Example: 5 points, deliveredIndex 3 and a started route give a next-colored line over points
     * 0 to 2 and a planned line over points 1 to 4.
     */
    public void drawDirectionsRoutes(List<LatLng> routes, int deliveredIndex) {
        if (mCleanedUp) {
            return;
        }
        int minimumIndexDelivered = 2;
        if (routes.isEmpty() || routes.size() < minimumIndexDelivered) {
            return;
        }

        if (deliveredIndex < minimumIndexDelivered) {
            deliveredIndex = 0;
        }

        //draw route through the deliveredIndex
        if (deliveredIndex >= minimumIndexDelivered) {
            // The delivered part uses indices 0 to deliveredIndex - 1, so deliveredIndex must not
            // exceed routes.size() or routes.get throws IndexOutOfBoundsException.
            PolylineOptions latestDelivered = new PolylineOptions();
            latestDelivered.color(ContextCompat.getColor(mContext, R.color.route_next_color));

            latestDelivered.width(mContext.getResources().getDimension(R.dimen.map_next_route_width));

            synchronized (sLock) {
                for (int i = 0; i < deliveredIndex; i++) {
                    latestDelivered.add(new LatLng(routes.get(i).latitude, routes.get(i).longitude));
                }
                Polyline latestDeliveredLine = mGoogleMap.addPolyline(latestDelivered);
                mPolylines.add(latestDeliveredLine);
            }
        }


        //draw planned route; the first point is skipped when the route is started
        PolylineOptions nextDelivery = new PolylineOptions();
        nextDelivery.color(ContextCompat.getColor(mContext, R.color.route_planned_new_color));

        nextDelivery.width(mContext.getResources().getDimension(R.dimen.map_route_width));

        // Copied so that the one-time skip below leaves the field unchanged.
        Boolean routeStarted = mIsRouteStarted;

        synchronized (sLock) {
            for (LatLng next : routes) {
                for (int i = deliveredIndex; i < deliveredIndex; i++) {
                    nextDelivery.add(new LatLng(routes.get(i).latitude, routes.get(i).longitude));
                }
                if (routeStarted) {
                    routeStarted = false;
                } else {
                    nextDelivery.add(new LatLng(next.latitude, next.longitude));
                }
            }
            Polyline nextDeliveryLine = mGoogleMap.addPolyline(nextDelivery);
            mPolylines.add(nextDeliveryLine);
        }

    }

    /**
     * Looks, in order, at the session cache, the static last location and then the fused
     * provider's last location, the last only when fine-location permission is granted and the
     * client is connected; it returns null when none gives a position. onConnected disconnects the
     * client, so the fused step only applies while a connection is up.
     */
    public LatLng getLastLatLng() {
        LatLng myPosition = null;
        RouteCache.SerializableLatLng mCachedPosition = SessionCache.getCache(mContext).getLastLocation();
        if (mCachedPosition != null) {
            myPosition = new LatLng(mCachedPosition.getLatitude(), mCachedPosition.getLongitude());
        } else if (mLastL != null) {
            myPosition = new LatLng(mLastL.getLatitude(), mLastL.getLongitude());
        } else {
            enableTracking();
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED && mClient.isConnected()) {
                Location lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mClient);
                if (lastKnownLocation != null) {
                    myPosition = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                }

            }

        }
        return myPosition;
    }

    /**
     * Builds a Location with an empty provider name and only latitude and longitude set; no
     * accuracy is set on it.
     */
    public Location getLastLatLngAsLocation() {
        LatLng latLng = getLastLatLng();
        if (latLng == null) {
            return null;
        }
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Builds bounds from the current position and from addresses that are open, or all addresses
     * once the route is finished, skipping deposits and non-georeferenced ones. The list is walked
     * from its end, and with lastLocation true the walk stops at the first match; for [A closed, B
     * open, C open] the bounds hold the position and C. If nothing was included,
     * LatLngBounds.Builder.build throws IllegalStateException.
     */
    public void setCameraOnOrders(Boolean lastLocation, int padding) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        LatLng myPosition = getLastLatLng();
        if (myPosition != null) {
            builder.include(myPosition);
        }
        for (int i = mAddressList.size() - 1; i >= 0; i--) {
            Address currentOrder = mAddressList.get(i);
            if (!currentOrder.getClosed() || (mRoute != null && mRoute.getIsFinished())) {
                if(!currentOrder.isDeposit() && currentOrder.getIsGeoref()) {
                    builder.include(new LatLng(currentOrder.getLat(),currentOrder.getLng()));
                    if(lastLocation) {
                        break;
                    }
                }
            }
        }
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);

        mGoogleMap.animateCamera(update);
    }

    public void setOverview() {
        setCameraOnOrders(false, PADDING_OVERVIEW);
    }

    public void setCenter() {
        setCameraOnOrders(true, PADDING_CENTER);
    }

    /**
     * Only reports whether fine-location permission is granted, and false after cleanup; it
     * requests nothing.
     */
    public boolean enableTracking() {
        if (mCleanedUp) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;

        } else {
            return false;
        }
    }

    public void setShowClosedOrders(Boolean showClosedOrders){
        mShowClosedOrders = showClosedOrders;
    }

    /**
     * Replaces the address list, keeping the given order. An address with a latitude or longitude
     * of exactly 0 is counted and left out.
     */
    public void setAddressList(List<Address> addressList) {
        //Skip addresses without coordinates
        int filtered = 0;
        mAddressList = new ArrayList<>();
        if(addressList != null){
            for (int i = 0; i < addressList.size(); i++) {
                Address address = addressList.get(i);

                // Example: 3 addresses, one of them at longitude 0, keep 2 and show a toast of "1
                // " followed by the number_orders_not_shown string.
                if(address.getLat() != 0 && address.getLng() != 0){
                    mAddressList.add(address);
                } else {
                    filtered++;
                }
            }
        }
        if (filtered > 0 && mContext != null) {
            Toast.makeText(mContext, Integer.toString(filtered) + " " + mContext.getString(R.string.number_orders_not_shown), Toast.LENGTH_SHORT).show();
        }
        // GoogleMap.clear removes every marker, line and circle on the map, so markers and routes
        // have to be drawn again after this.
        if(mGoogleMap != null){
            mGoogleMap.clear();
        }

    }

    /**
     * Walks the list from its end and adds a marker for each georeferenced address, recording it
     * in mAddressHashMap. Markers already present are not removed, so calling it twice adds a
     * second marker per address.
     */
    public void drawMarkers() {
        if(mAddressList != null && mGoogleMap != null) {

            for (int i = mAddressList.size() - 1; i >= 0; i--) {
                Address currentAddress = mAddressList.get(i);
                if (currentAddress.getIsGeoref()) {
                    Marker currentMarker = addMarker(currentAddress);
                    mAddressHashMap.put(currentMarker, currentAddress);

                }
            }
        }
    }

    /**
     * Removes only the markers recorded by drawMarkers; the position marker and individual markers
     * stay.
     */
    public void deleteMarkers(){
        if(mAddressHashMap.size() > 0){
            for(HashMap.Entry<Marker, Address> entry : mAddressHashMap.entrySet()){
                entry.getKey().remove();
            }
            mAddressHashMap.clear();
        }

    }

    /**
     * Open addresses always show; closed ones show only when mShowClosedOrders is true.
     */
    private Boolean doShowMarker(Address currentAddress){
        return mShowClosedOrders || !currentAddress.getClosed();
    }

    /**
     * Applies doShowMarker to the existing markers after setShowClosedOrders changes, without
     * recreating them.
     */
    public void updateMarkersVisibility(){
        for(HashMap.Entry<Marker, Address> entry : mAddressHashMap.entrySet()){
            Boolean showMarker = doShowMarker(entry.getValue());
            entry.getKey().setVisible(showMarker);
        }
    }

    private Marker addMarker(Address currentAddress) {
        MarkerOptions markerOption = getMarkerForPosition(currentAddress);
        return mGoogleMap.addMarker(markerOption);

    }

    /**
     * Renders the text on a colored bubble with the maps-utils IconGenerator, the iconGenText
     * style and no content padding.
     */
    private Bitmap createIcon(String text, int backgroundColor){
        IconGenerator iconGen = new IconGenerator(mContext);
        iconGen.setColor(backgroundColor);
        iconGen.setTextAppearance(R.style.iconGenText);
        iconGen.setContentPadding(0, 0, 0, 0);

        return iconGen.makeIcon(text);
    }

    /**
     * The title is the original position plus " - name" when a name exists, e.g. "4 - Store", and
     * the snippet is the first address line. Service-type addresses (type compared upper-cased)
     * are labeled with their number and colored by getAddressStatus: 1 route_pending_item, 2
     * map_accepted_icon, 3 map_partial_icon, any other value map_rejected_icon. Every other type
     * gets the deposit color and label.
     */
    private MarkerOptions getMarkerForPosition(Address address) {
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(new LatLng(address.getLat(), address.getLng()));
        String markerTitle = Integer.toString(address.getOriginalPosition()) + (address.getName() == null ? "" : " - " + address.getName());
        markerOption.title(markerTitle);
        markerOption.snippet(address.getAddress_1());

        int markerColor;
        String markerName;
        if(address.getType().toUpperCase().equals(Address.ORDER_TYPE_SERVICE)) {
            // getAddressStatus reads the first order, so a service address needs at least one
            // order.
            int status = getAddressStatus(address.getOrders());
            switch(status) {
                case 1:
                    markerColor = mContext.getResources().getColor(R.color.route_pending_item);
                    break;
                case 2:
                    markerColor = mContext.getResources().getColor(R.color.map_accepted_icon);
                    break;
                case 3:
                    markerColor = mContext.getResources().getColor(R.color.map_partial_icon);
                    break;
                default:
                    markerColor = mContext.getResources().getColor(R.color.map_rejected_icon);
                    break;
            }
            markerName = Integer.toString(address.getOriginalPosition());
        } else {
            markerColor = mContext.getResources().getColor(R.color.map_deposit);
            markerName = mContext.getString(R.string.map_deposit);
        }
        markerOption.icon(BitmapDescriptorFactory.fromBitmap(createIcon(markerName, markerColor)));

        Boolean showMarker = doShowMarker(address);
        markerOption.visible(showMarker);
        return markerOption;
    }

    /**
     * Adds a marker labeled with the address's position, colored route_closed_item and titled with
     * the name, or with the first address line when the name is null. It is not entered in
     * mAddressHashMap, so its info window calls no listener and deleteMarkers leaves it in place.
     */
    public void addIndividualMarker(Address address, LatLng position) {
        if (mCleanedUp) {
            return;
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        markerOptions.title(address.getName() == null ? address.getAddress_1() : address.getName());
        markerOptions.snippet(mContext.getResources().getString(R.string.actual_location));

        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
                createIcon(Integer.toString(address.getPosition()), mContext.getResources().getColor(R.color.route_closed_item))));

        mGoogleMap.addMarker(markerOptions);
    }

    /**
     * Markers with no recorded address, such as the position marker, are ignored, as is a tap when
     * no listener is set.
     */
    public void infoWindowClickAction(Marker marker){
        Address selectedAddress = mAddressHashMap.get(marker);

        if(selectedAddress != null && mInfoWindowLister != null){
            mInfoWindowLister.infoWindowClickAction(selectedAddress);
        }
    }

    /**
     * Removes only the lines in mPolylines; the historical lines are kept separately and stay.
     */
    public void clearPolylines() {
        for (Polyline polyline : mPolylines) {
            polyline.remove();
        }
        mPolylines.clear();
    }

    /**
     * Route lines are requested only while the route exists, is not finished and the map exists.
     */
    public void updateRoutes(){
        // Existing lines are removed first, so a refresh does not stack a new directions line on
        // the old one.
        clearPolylines();

        if (mRoute != null && !mRoute.getIsFinished() && mGoogleMap != null) {
            fetchRoutes(mRoute.getIsStarted());
        }

    }

    /**
     * Replaces the list as given, without the zero-coordinate filter or the map clearing of
     * setAddressList; the caller's list object is kept, so later changes to it show up here.
     */
    public void setActAddressList(ArrayList<Address> addressList) {
        mAddressList = addressList;
    }

    /**
     * Records the started flag, then requests directions through the unclosed, georeferenced
     * addresses in list order; no request is made when the list is null or empty. Example:
     * unclosed A, B and C on a started route with known position P give the points P, B, C; on a
     * route not started they give A, B, C. The query is route_service_url followed by
     * "loc=lat,lng" pairs joined by "&", with no "&" before the first.
     */
    public void fetchRoutes(Boolean isStarted) {
        mIsRouteStarted = isStarted;
        if (mAddressList != null && mAddressList.size() > 0) {
            ArrayList<Address> unclosedAddress = new ArrayList<>();
            for(Address address : mAddressList) {
                if(!address.getClosed() && address.getIsGeoref()) {
                    unclosedAddress.add(address);
                }
            }

            // On a started route with a known position, the first unclosed address is replaced by
            // the current position, which is inserted at index 0 below. Without a known position,
            // nothing is replaced.
            LatLng lastLatLng = isStarted ? getLastLatLng() : null;
            int firstIndex = lastLatLng != null ? 1 : 0;

            ArrayList<LatLng> points = new ArrayList<>();
            Address actualAddress;
            for (int i = firstIndex; i < unclosedAddress.size(); i += 1) {
                actualAddress = unclosedAddress.get(i);
                points.add(new LatLng(actualAddress.getLat(), actualAddress.getLng()));
            }

            if(lastLatLng != null){
                // Inserted after the loop so it lands at index 0, ahead of the addresses.
                points.add(0, lastLatLng);
            }
            String finalParams = mContext.getString(R.string.route_service_url);
            for (int i = 0; i < points.size(); i += 1) {
                LatLng point = points.get(i);
                String link = i == 0 ? "" : "&";
                link += ("loc=" + point.latitude + "," + point.longitude);
                finalParams = finalParams.concat(link);
            }


            // The call runs asynchronously; Retrofit on Android delivers its callbacks on the main
            // thread, and they post nothing to mHandler.
            Call<JsonObject> responseCall = ApiUtils.obtenerCliente(mContext, ApiUtils.DEFAULT_TIME_OUT).directionsOSRM(finalParams);

            responseCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response.isSuccessful()) {
                        onDirectionsFetchSuccess(response, true);
                    } else {
                        onDirectionsFetchError();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    onDirectionsFetchError();
                }
            });
        }
    }

    /**
     * Accepts only a body whose "status" reads "200" and whose "route_geometry" is non-empty; the
     * geometry is decoded with PolylineDecoder into points that are drawn as one 8-pixel line and
     * added to mPolylines. Any other body takes the error path.
     */
    private void onDirectionsFetchSuccess(Response<JsonObject> response, Boolean isNext) {
        if (mContext == null) {
            return;
        }
        JsonObject data = response.body().getAsJsonObject();
        if (data.get("status").getAsString().equals("200") && !data.get("route_geometry").getAsString().equals("")) {
            String geometry = data.get("route_geometry").getAsString();
            List<LatLng> points = new PolylineDecoder().decode(geometry);

            int color = R.color.route_planned_new_color;

            PolylineOptions options = new PolylineOptions();
            options.color(ContextCompat.getColor(mContext, color));
            options.width(8);

            synchronized (sLock) {
                for (LatLng nearPoints : points) {
                    options.add(new LatLng(nearPoints.latitude, nearPoints.longitude));
                }
                Polyline line = mGoogleMap.addPolyline(options);
                mPolylines.add(line);
            }
        } else {
            onDirectionsFetchError();
        }

    }

    /**
     * Shows the failure toast once per instance; mErrorShown is not reset, so later failures stay
     * silent for this manager.
     */
    private void onDirectionsFetchError() {
        if (mContext == null) {
            return;
        }
        if (!mErrorShown) {
            Toast.makeText(mContext, mContext.getString(R.string.task_alert_failure_to_fetch_directions), Toast.LENGTH_LONG).show();
            mErrorShown = true;
        }
    }

    /**
     * Stores the map before initializeMap, which needs it.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mGoogleMap = map;

        initializeMap(mInitializeCallback);
    }

    /**
     * Sets the start position, which draws the marker and notifies the listener, then disconnects
     * the client right away.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        setInitialPositionMyPosition(true);
        mClient.disconnect();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Toggles traffic and reports the new state; before the map exists nothing happens and the
     * callback is not called.
     */
    public void setTrafficLayer(OnEnableTrafficLayer trafficEnableCallback) {
        if (mGoogleMap != null) {
            if (mGoogleMap.isTrafficEnabled()) {
                mGoogleMap.setTrafficEnabled(false);
                trafficEnableCallback.onEnable(false);

            } else {
                trafficEnableCallback.onEnable(true);

                mGoogleMap.setTrafficEnabled(true);
            }
        }
    }

    public boolean getTrafficEnable() {
        if (mGoogleMap != null) {
            return mGoogleMap.isTrafficEnabled();
        }
        return false;
    }

    @Override
    public void onServiceTerminated(DrivinErrorManager.Status field) {

    }

    /**
     * Joins the previous point (the static last location, or the initial camera target before any
     * update) to the new one as a two-point segment, then stores the new location and redraws the
     * position marker. Both drawings are posted to the handler; the marker runnable reads mLastL
     * when it runs, so it may show a newer update.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (mCleanedUp) {
            return;
        }
        RouteCache.SerializableLatLng positionFrom = null;
        if (mLastL != null) {
            positionFrom = new RouteCache.SerializableLatLng(mLastL.getLatitude(), mLastL.getLongitude());
        } else if (mInitialLatLng != null) {
            positionFrom = new RouteCache.SerializableLatLng(mInitialLatLng.latitude, mInitialLatLng.longitude);
        }

        if(positionFrom != null && mMapView != null) {
            RouteCache.SerializableLatLng positionTo = new RouteCache.SerializableLatLng(location.getLatitude(), location.getLongitude());

            final List<RouteCache.SerializableLatLng> points = new ArrayList<>();
            points.add(positionFrom);
            points.add(positionTo);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    drawCurrentRoutes(points);
                }
            });

        }

        // Updated after the segment is built, so positionFrom still holds the previous point.
        mLastL = location;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                drawCurrentLocation(mLastL);
            }
        });
    }


    /**
     * Falls back to getLastLatLngAsLocation when given null, and does nothing without a map or any
     * position. The previous marker and circle are removed before new ones are added, so one of
     * each remains; the icon is the bitmap loaded in initializeMap, centered on the point by the
     * 0.5 anchor.
     */
    public void drawCurrentLocation(Location location) {
        if (mGoogleMap == null) {
            return;
        }
        if (location == null) {
            location = getLastLatLngAsLocation();
        }

        if (location != null) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            float accuracy = location.getAccuracy();

            if (mPositionMarker != null) {
                mPositionMarker.remove();
            }

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .icon(mMarkerDescriptor)
                    .anchor(0.5f, 0.5f);

            mPositionMarker = mGoogleMap.addMarker(markerOptions);

            if (mAccuracyCircle != null) {
                mAccuracyCircle.remove();
            }
            int strokeColor = mContext.getResources().getColor(R.color.map_accepted_icon);
            int shadeColor = mContext.getResources().getColor(R.color.map_accepted_icon);

            // The circle radius is the location's accuracy in meters, and the circle is drawn only
            // when mDrawAccuracy is true.
            if (mDrawAccuracy) {
                CircleOptions circleOptions = new CircleOptions()
                        .center(new LatLng(lat, lng))
                        .radius(accuracy)
                        .fillColor(shadeColor)
                        .strokeColor(strokeColor)
                        .strokeWidth(2);
                mAccuracyCircle = mGoogleMap.addCircle(circleOptions);
            }
        }
    }

    /**
     * Returns 3 if any two consecutive orders differ in status id, and otherwise the shared status
     * id. Examples: [2, 2] gives 2, [1, 2] gives 3 and [1] gives 1. An empty list throws
     * IndexOutOfBoundsException from get(0).
     */
    public int getAddressStatus(ArrayList<Orden> orderList) {
        //3 - orders with differing statuses
        int firstOrderStatus = orderList.get(0).getOrder_status_id();
        int addressStatus = 1;
        for(Orden order : orderList){
            if(order.getOrder_status_id() != firstOrderStatus) {
                addressStatus = 3;
            }
            firstOrderStatus = order.getOrder_status_id();
        }
        if (addressStatus == 3)
            return 3;
        else
            return firstOrderStatus;
    }

    /**
     * Returns the known position or the default coordinates, stores it as mLastLocation, draws the
     * marker when a position is known and notifies the listener; after cleanup it returns null and
     * does nothing.
     */
    public LatLng setInitialPositionMyPosition(Boolean showMarker) {
        if (mCleanedUp) {
            return null;
        }
        LatLng myPosition = getLastLatLng();
        if (myPosition == null) {
            myPosition = new LatLng(DEFAULT_LAT, DEFAULT_LNG);
        }
        mLastLocation = getLastLatLngAsLocation();
        if (mLastLocation != null) {

            drawCurrentLocation(mLastLocation);

        }
        if (mListener != null) {
            mListener.onConnect();
        }
        return myPosition;
    }

    /**
     * Needs an active scenario in the session cache. It reads that scenario's stored points from
     * the database, appends the current position and draws them when at least 2 points result;
     * after a successful draw, the database's old historical rows are deleted.
     */
    public void drawHistoricalEvents() {
        if (SessionCache.getCache(mContext).getActiveScenario() == null) {

            return;
        }

        Database db = Database.getDatabase(mContext);

        if (mHistoricalEvents != null) {
            mHistoricalEvents.clear();
        }
        mHistoricalEvents = new ArrayList<>();
        Cursor historicalData = db.getHistoricalRoute(SessionCache.getCache(mContext).getActiveScenario().getId());
        while (historicalData.moveToNext()) {
            DrivinHistoricalData historicalEvent = DrivinHistoricalData.getInstanceFromCursor(mContext, historicalData);
            mHistoricalEvents.add(historicalEvent);
        }
        historicalData.close();

        ArrayList<RouteCache.SerializableLatLng> historicalPoints = new ArrayList<>();
        RouteCache.SerializableLatLng previousLocation = null;
        for (DrivinHistoricalData currentLocation : mHistoricalEvents) {
            RouteCache.SerializableLatLng serializableLatLng = new RouteCache.SerializableLatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

            // A point is kept only when both its latitude and its longitude differ from the
            // previous row's: after (1, 2), the point (1, 3) is dropped, and the next comparison
            // is made against (1, 3).
            if (previousLocation == null ||
                    (previousLocation.getLatitude() != serializableLatLng.getLatitude()
                            && previousLocation.getLongitude() != serializableLatLng.getLongitude())) {
                historicalPoints.add(serializableLatLng);
            }
            previousLocation = serializableLatLng;

        }
        LatLng actualLocation = getLastLatLng();
        if (actualLocation != null) {
            historicalPoints.add(new RouteCache.SerializableLatLng(actualLocation.latitude, actualLocation.longitude));
        }

        if (historicalPoints.size() > 1) {
            if (drawHistorical(historicalPoints)) {
                db.deleteOldHistorical();
            }

        }


    }

    public void setTimerActive(boolean isActive) {
        mTimerActive = isActive;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Binding callbacks for TrackingService, bound in onResume and unbound in onPause.
     */
    private class TrackingConnection implements ServiceConnection {
        public TrackingConnection() {
            super();
        }

        /**
         * The cast expects the service to return its LocalBinder. Stored route segments are drawn
         * on the handler as one line each, and then this manager is registered for later location
         * updates.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBinder = (TrackingService.LocalBinder) service;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final CopyOnWriteArrayList<CopyOnWriteArrayList<RouteCache.SerializableLatLng>> routePoints =
                            mBinder.getActiveRoutePoints();

                    if (routePoints != null) {
                        for (CopyOnWriteArrayList<RouteCache.SerializableLatLng> nearPoints : routePoints) {
                            drawCurrentRoutes(nearPoints);
                        }
                    }
                }
            });

            mBinder.addListener(MapViewManager.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBinder = null;
        }
    }

}
