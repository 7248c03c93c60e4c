package com.evnetra.drivin.app.tracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.evnetra.drivin.app.Device;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.DeliveriesActivity;
import com.evnetra.drivin.app.activities.LoginActivity;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.routes.RouteJobsTest;
import com.evnetra.drivin.app.services.SyncService;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracking while a plan runs, the background upload and the notifications, from login through the
 * route screen's "start plan", with GPS fixes fed through Android's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private static final String USER = "conductor@drivin.test";
    // Farmacia Central (address scenario 5002) and Bodega Central (the deposit) of route 1001
    private static final double[] FARMACIA = {-33.4263, -70.6145};
    private static final double[] BODEGA = {-33.4569, -70.6483};

    private Application mApp;
    private ServiceController<TrackingService> mTracking;
    private final Set<ServiceConnection> mConnected = new HashSet<>();
    // the wall time at which the device's clock started; fixes carry wall time as a receiver gives it
    private long mBootTime;

    private final RouteJobsTest mRouteJobs = new RouteJobsTest();

    @After
    public void drainBackgroundTasks() throws InterruptedException {
        mRouteJobs.drainBackgroundTasks();
    }

    @Before
    public void freshProcess() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mBootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // a binding without BIND_AUTO_CREATE waits until the service runs; system() connects it then
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, TrackingService.class));
    }

    @Test
    public void startedPlanIsTrackedIntoLocationsHistoryAndStops() {
        startPlan();
        Notification foreground = notification(202);
        assertEquals("Seguimiento GPS", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Registrando la ubicación de la ruta", foreground.extras.getString(Notification.EXTRA_TEXT));

        driveTo(FARMACIA);
        stayAt(FARMACIA, 6);

        assertTrue(count("location") >= 2);
        assertEquals("route 1001, active", count("location"), count("location WHERE route_id = 1001 AND active = 1"));
        assertTrue(count("historical WHERE scenario_id = 1") >= 1);
        assertEquals(1, count("stop WHERE typestop = 'planned' AND address_scenario_id = '5002' AND route_id = 1001"));
        ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(account(), authority());
        assertTrue(sync.syncAutomatically);
        assertTrue(sync.syncRequests >= 1);

        // the driver switches the GPS off, then on again
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        system();
        assertEquals("El GPS está desactivado. Actívelo para continuar el seguimiento.",
                notification(203).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        system();
        assertNull(shadowOf(notificationManager()).getNotification(203));
    }

    @Test
    public void syncSendsEventsDeliveriesStopsAndPointsThenDeletesThem() {
        Activity routes = startPlan();
        driveTo(FARMACIA);
        stayAt(FARMACIA, 6);
        // an event from the route screen's menu
        shadowOf(routes).clickMenuItem(R.id.action_add_event);
        DialogFragment event = (DialogFragment) dialog(routes, "add event");
        Spinner types = event.getView().findViewById(R.id.event_types_dropdown);
        Device.waitFor(() -> types.getAdapter() != null && types.getAdapter().getCount() > 1);
        types.setSelection(2);
        ((EditText) event.getView().findViewById(R.id.int_duration)).setText("15");
        event.getView().findViewById(R.id.layout_accept).performClick();
        // a delivery from the deliveries screen
        shadowOf(routes).clickMenuItem(R.id.action_deliveries);
        Activity deliveries = Device.follow();
        assertTrue(deliveries instanceof DeliveriesActivity);
        deliveries.findViewById(R.id.layout_add_delivery).performClick();
        DialogFragment delivery = (DialogFragment) dialog(deliveries, "dialog_add_delivery");
        ((EditText) delivery.getView().findViewById(R.id.txt_address_1)).setText("Av. Providencia 1240");
        ((EditText) delivery.getView().findViewById(R.id.txt_address_name)).setText("Farmacia Central");
        ((EditText) delivery.getView().findViewById(R.id.txt_description)).setText("Caja extra");
        delivery.getView().findViewById(R.id.layout_add_delivery).performClick();
        int points = count("location");
        assertEquals(1, count("event"));
        assertEquals(1, count("delivery"));

        sync();
        Device.waitFor(() -> count("event") + count("delivery") + count("stop") + count("location") == 0);

        assertEquals(1, StubServer.events.size());
        assertEquals(2, StubServer.events.get(0).path("event_type_id").asInt());
        assertEquals(15, StubServer.events.get(0).path("duration").asInt());
        assertEquals(1001, StubServer.events.get(0).path("route_id").asInt());
        assertEquals(1, StubServer.deliveries.size());
        assertEquals("Av. Providencia 1240", StubServer.deliveries.get(0).path("address").asText());
        assertEquals(1, StubServer.stops.size());
        assertEquals(5002, StubServer.stops.get(0).path("address_scenario_ids").get(0).asInt());
        assertEquals(points, StubServer.trackPoints.size());
    }

    /** A sync deletes the events of the route the server accepted and keeps those of a route it refused. */
    @Test
    public void syncKeepsTheEventsOfARouteWhosePostFailed() {
        startPlan();
        int org = SessionCache.getCache(mApp).getActiveVehicle().getOrganizationId();
        // an event left from a route the server no longer knows, then one of this route
        Database.getDatabase(mApp).insert(new DrivinEvent(org, 9999, 2, "2024-05-06T10:00:00", 15, FARMACIA[0], FARMACIA[1], 5002));
        Database.getDatabase(mApp).insert(new DrivinEvent(org, 1001, 2, "2024-05-06T10:05:00", 15, FARMACIA[0], FARMACIA[1], 5002));

        sync();
        Device.waitFor(() -> StubServer.events.size() == 1 && count("event WHERE route_id = 1001") == 0);

        assertEquals(1001, StubServer.events.get(0).path("route_id").asInt());
        assertEquals(1, count("event WHERE route_id = 9999"));
    }

    @Test
    public void rejectedTokenStopsTrackingKeepsTheRowsAndLeadsToLogin() {
        Activity routes = startPlan();
        driveTo(FARMACIA);
        stayAt(FARMACIA, 6);
        int points = count("location");
        // the password was changed elsewhere and the server revoked the session
        StubServer.user(USER).put("password", "otra-clave");
        StubServer.tokens.clear();

        sync();
        Device.waitFor(() -> {
            system();
            return mTracking == null;
        });

        assertEquals("No autorizado. Ingrese nuevamente.", notification(205).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(points, count("location"));
        assertEquals(1, count("stop"));
        assertTrue(StubServer.trackPoints.isEmpty());
        assertTrue(StubServer.stops.isEmpty());
        dismiss(routes, "El servicio de seguimiento se detuvo");
        assertTrue(Device.follow() instanceof LoginActivity);
    }

    @Test
    public void stopsAreClassifiedAtTheWarehouseAndShortOnesAreDropped() {
        startPlan();
        // a short halt on the way, then a long one at the deposit
        driveTo(new double[]{-33.4500, -70.6400});
        stayAt(new double[]{-33.4500, -70.6400}, 1);
        driveTo(BODEGA);
        stayAt(BODEGA, 6);
        driveTo(new double[]{-33.4480, -70.6400});

        // the halt on the way left no stop; the one at the deposit ended as a warehouse stop
        assertEquals(1, count("stop"));
        assertEquals(1, count("stop WHERE typestop = 'warehouse' AND is_final_stop = 1 AND address_scenario_id = ''"));
    }

    @Test
    public void pointsAreInactiveWhileThePlanIsNotStarted() {
        Activity routes = openRoute();
        // the service started as the route screen starts it, while the plan is not started
        routes.startService(TrackingService.getIntent(routes, account(), SessionCache.getCache(mApp).getActiveVehicle()));
        system();
        driveTo(FARMACIA);
        stayAt(FARMACIA, 1);

        assertTrue(count("location") >= 2);
        assertEquals(0, count("location WHERE active = 1"));
    }

    @Test
    public void deletedAccountStopsTrackingAndLeadsToLogin() {
        Activity routes = startPlan();
        driveTo(FARMACIA);
        // the driver removes the account in the device's settings
        AccountManager.get(mApp).removeAccountExplicitly(account());
        fix(FARMACIA, 30);
        system();

        assertNull(mTracking);
        assertEquals("La cuenta fue eliminada. El seguimiento se detuvo.",
                notification(204).extras.getString(Notification.EXTRA_TEXT));
        dismiss(routes, "El servicio de seguimiento se detuvo");
        assertTrue(Device.follow() instanceof LoginActivity);
    }

    @Test
    public void revokedLocationPermissionStopsTrackingWithItsNotification() {
        startPlan();
        driveTo(FARMACIA);
        // the driver takes the location permission back in the device's settings
        shadowOf(mApp).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        fix(FARMACIA, 30);

        assertNull(mTracking);
        assertEquals("Se revocaron los permisos de ubicación. El seguimiento se detuvo.", notification(206).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aSyncSendsOnePageOfPointsAndTheRestNextTime() {
        startPlan();
        // 110 fixes, each more than 200 m from the one before, so each is stored
        for (int i = 1; i <= 110; i++) fix(new double[]{-33.40 - 0.003 * i, -70.60}, 30);
        int points = count("location");
        assertEquals(110, points);

        sync();
        assertEquals(100, StubServer.trackPoints.size());
        assertEquals(points - 100, count("location"));
        sync();
        assertEquals(points, StubServer.trackPoints.size());
        assertEquals(0, count("location"));
    }

    /** Logs in, opens today's plan and continues to its route screen. */
    private Activity openRoute() {
        Activity plans = Device.login(USER, "drivin123");
        ListView list = plans.findViewById(android.R.id.list);
        Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Device.waitFor(() -> Device.follow() != plans);
        Activity detail = Device.sCurrent;
        detail.findViewById(R.id.layout_continue_button).performClick();
        Device.waitFor(() -> Device.follow() != detail);
        return Device.sCurrent;
    }

    /** The route screen's "start plan": the route starts on the server and tracking begins. */
    private Activity startPlan() {
        Activity routes = openRoute();
        routes.findViewById(R.id.mButton_plan).performClick();
        Device.waitFor(() -> {
            system();
            return mTracking != null;
        });
        return routes;
    }

    /**
     * The system's part for TrackingService, which Robolectric only records: a start creates the
     * service and delivers the command, bindings waiting for it are connected; stopService or
     * stopSelf destroys it.
     */
    private void system() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(mApp);
        for (Intent start; (start = app.getNextStartedService()) != null; ) {
            if (!TrackingService.class.getName().equals(start.getComponent().getClassName())) continue;
            if (mTracking == null) mTracking = Robolectric.buildService(TrackingService.class, start).create();
            mTracking.get().onStartCommand(start, 0, 1);
        }
        if (mTracking == null) return;
        if (app.getNextStoppedService() != null || shadowOf(mTracking.get()).isStoppedBySelf()) {
            mTracking.destroy();
            mTracking = null;
            mConnected.clear();
            return;
        }
        List<ServiceConnection> bound = app.getBoundServiceConnections();
        mConnected.retainAll(bound);
        for (ServiceConnection c : new ArrayList<>(bound)) {
            if (mConnected.add(c)) {
                IBinder binder = mTracking.get().onBind(TrackingService.getBindingIntent(mApp));
                c.onServiceConnected(new ComponentName(mApp, TrackingService.class), binder);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix at a place some seconds after the last one, as the device's receiver gives it. */
    private void fix(double[] place, int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(place[0]);
        location.setLongitude(place[1]);
        location.setAccuracy(10);
        location.setTime(mBootTime + SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        system();
    }

    /** Driving at about 40 km/h: a fix every 30 s along the straight line to the place. */
    private void driveTo(double[] place) {
        Location last = locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last == null) {
            fix(new double[]{place[0] - 0.004, place[1] - 0.004}, 0);
            last = locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        Location to = new Location("");
        to.setLatitude(place[0]);
        to.setLongitude(place[1]);
        int steps = Math.max(1, (int) Math.ceil(last.distanceTo(to) / 330));
        for (int i = 1; i <= steps; i++) {
            fix(new double[]{last.getLatitude() + (place[0] - last.getLatitude()) * i / steps,
                    last.getLongitude() + (place[1] - last.getLongitude()) * i / steps}, 30);
        }
    }

    /** Standing at a place, a fix every 30 s for some minutes. */
    private void stayAt(double[] place, int minutes) {
        for (int i = 0; i < minutes * 2; i++) fix(place, 30);
    }

    /** The sync the system runs for the account: SyncService's adapter through its binder. */
    private void sync() {
        AtomicReference<SyncResult> done = new AtomicReference<>();
        IBinder binder = Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        try {
            // the sync manager calls in as the system
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                public void sendHeartbeat() { }
                public void onFinished(SyncResult result) { done.set(result); }
            }, authority(), account(), new Bundle());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            ShadowBinder.reset();
        }
        Device.waitFor(() -> done.get() != null);
    }

    /** Waits for the dialog fragment under a tag. */
    private android.app.Fragment dialog(Activity activity, String tag) {
        Device.waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Reads the warning the screen shows and taps its OK. */
    private void dismiss(Activity activity, String message) {
        AlertDialog alert = (AlertDialog) ((DialogFragment) dialog(activity, "fragment_dialog_permissions")).getDialog();
        assertEquals(message, shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String tableAndWhere) {
        try (Cursor c = Database.getDatabase(mApp).getReadableDatabase().rawQuery("SELECT * FROM " + tableAndWhere, null)) {
            return c.getCount();
        }
    }

    private Notification notification(int id) {
        Notification n = shadowOf(notificationManager()).getNotification(id);
        assertNotNull("notification " + id, n);
        return n;
    }

    private Account account() {
        return SessionCache.getCache(mApp).getActiveSession();
    }

    private String authority() {
        return mApp.getString(R.string.drivin_content_authority);
    }

    private LocationManager locationManager() {
        return (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
