package com.evnetra.drivin.app.cxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetra.drivin.app.Device;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.RegistroRetiroActivity;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.stub.StubServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * CxP pickups: the registration hub and its category screens, the backpack, the unscheduled pickup
 * and the scanner, each as the driver uses it, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class PickupRegistrationTest {

    // ---- the phone: screens kept with their controllers, so leaving one resumes the one below ----

    private static final List<ActivityController<? extends Activity>> sScreens = new ArrayList<>();
    private static final List<Boolean> sForResult = new ArrayList<>();

    /** Logs in, chooses today's plan and returns its summary screen; the route's data is then cached. */
    static Activity plan(String email, String password) {
        sScreens.clear();
        sForResult.clear();
        Application app = RuntimeEnvironment.getApplication();
        TrackingService service = Robolectric.setupService(TrackingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(TrackingService.getBindingIntent(app)));
        Activity plans = Device.login(email, password);
        ListView list = plans.findViewById(android.R.id.list);
        Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Device.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return follow();
    }

    /** Brings up the screen an intent names over the current one. */
    static Activity open(Intent intent, boolean forResult) {
        ActivityController<? extends Activity> below = sScreens.isEmpty() ? null : sScreens.get(sScreens.size() - 1);
        if (below != null) below.pause();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            sScreens.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        sForResult.add(forResult);
        if (below != null) below.stop();
        Device.sCurrent = sScreens.get(sScreens.size() - 1).get();
        return follow();
    }

    /** Runs the main looper; brings up a screen the app started, or leaves the top one if it finished. */
    static Activity follow() {
        shadowOf(Looper.getMainLooper()).idle();
        Activity top = Device.sCurrent;
        if (top.isFinishing() && sScreens.size() > 1) return back();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return top;
        ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
        boolean isForResult = forResult != null && forResult.intent.filterEquals(next);
        if (isForResult) shadowOf(top).getNextStartedActivityForResult();
        return open(next, isForResult);
    }

    /** Leaves the top screen (finished by the app, or the back key) and resumes the one below with its result. */
    static Activity back() {
        int i = sScreens.size() - 1;
        ActivityController<? extends Activity> top = sScreens.remove(i);
        boolean forResult = sForResult.remove(i);
        Activity child = top.get();
        if (!child.isFinishing()) child.finish();
        top.pause();
        ActivityController<? extends Activity> below = sScreens.get(i - 1);
        below.restart();
        if (forResult) {
            shadowOf(below.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
        below.resume();
        top.stop().destroy();
        Device.sCurrent = below.get();
        return follow();
    }

    static Activity tap(View view) {
        assertTrue("enabled: " + view, view.isEnabled());
        view.performClick();
        return follow();
    }

    static Activity tap(Activity screen, int id) {
        return tap(screen.findViewById(id));
    }

    /** Types into a field and presses Enter, as the soft keyboard does. */
    static Activity type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        assertTrue("enabled: " + screen.getResources().getResourceEntryName(id), field.isEnabled());
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        return follow();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The hardware scanner reading a code. */
    static Activity scan(String code) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("action.chilexpress.BARCODE_DATA").putExtra("data", code));
        return follow();
    }

    /** The system telling the registered screens the network is up. */
    static void online() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        follow();
    }

    /** A GPS fix at the deposit, as the device's receiver gives it. */
    static void fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-33.4569);
        location.setLongitude(-70.6483);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        follow();
    }

    /** The message dialog on top of a screen, null if none shows. */
    static String dialog(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        for (String tag : new String[]{"notify", "Error_total", "Error_30", "consolidado_error", "sheet_duplicated", "delete_all",
                "offline", "error_empty", "error_novalid", "scan_results", "guide_warning"}) {
            DialogFragment d = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
            if (d != null && d.getDialog() != null && d.getDialog().isShowing()) {
                TextView message = d.getDialog().findViewById(android.R.id.message);
                return tag + ": " + (message != null ? message.getText() : Device.describe(screen));
            }
        }
        return null;
    }

    /** Presses the positive button of the dialog with this tag. */
    static Activity confirm(Activity screen, String tag) {
        DialogFragment d = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("dialog " + tag, d);
        ((android.app.AlertDialog) d.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        return follow();
    }

    /** Closes whatever message dialog shows. */
    static void dismissDialogs(Activity screen) {
        for (android.app.Fragment f : screen.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) ((DialogFragment) f).dismiss();
        }
        follow();
    }

    /** The address of the cached route (as the plan loaded it) whose first order has this code. */
    static Address address(Activity screen, String orderCode) {
        for (Address a : SessionCache.getCache(screen).getRouteList().get(0).getAddresses()) {
            if (a.getOrders().size() > 0 && orderCode.equals(a.getOrders().get(0).getCode())) return a;
        }
        throw new AssertionError("no order " + orderCode);
    }

    /** Opens a pickup screen with the extras ChangeStateOrderFragment2 gives it. */
    static Activity pickup(Activity screen, Class<? extends Activity> type, String orderCode) {
        Address a = address(screen, orderCode);
        Intent intent = new Intent(screen, type);
        intent.putExtra("order", (Parcelable) a.getOrders().get(0));
        intent.putExtra("address", (Parcelable) a);
        return open(intent, true);
    }

    static JsonNode serverOt(String ot) {
        for (JsonNode n : StubServer.db.path("ots")) if (n.path("ot").asText().equals(ot)) return n;
        return null;
    }

    // ---- jobs ----

    /**
     * From the route map to a pickup address, its order and the accept dialog; the hub takes a total,
     * the labelled screen reads one OT from the scanner (checked online), Save closes the order and
     * the map's next upload carries the pickup to the server.
     */
    @Test
    public void registerPickupFromTheRouteMap() {
        Activity detail = plan("conductor@drivin.test", "drivin123");
        Activity routes = tap(detail, R.id.layout_continue_button);
        fix();
        tap(routes, R.id.mButton_plan);
        Device.waitFor(() -> SessionCache.getCache(routes).getActiveTracking());
        tap(routes, R.id.linear_layout_map);
        MapView mapView = routes.findViewById(R.id.mapview);
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        Device.waitFor(() -> map[0] != null && map[0].getOnInfoWindowClickListener() != null && !map[0].getMarkers().isEmpty());
        Marker sanDiego = null;
        for (Marker m : map[0].getMarkers()) if ("San Diego 850".equals(m.getSnippet())) sanDiego = m;
        map[0].getOnInfoWindowClickListener().onInfoWindowClick(sanDiego);
        Activity address = follow();
        Activity orders = tap(address, R.id.layout_continue_button);
        ListView list = orders.findViewById(android.R.id.list);
        tap(list.getAdapter().getView(0, null, list));
        DialogFragment change = (DialogFragment) orders.getFragmentManager().findFragmentByTag("change_order_status_dialog_2");
        View dialog = change.getDialog().getWindow().getDecorView();
        tap(dialog.findViewById(R.id.radio_accepted));
        Activity hub = tap(dialog.findViewById(R.id.btn_accept_change));
        assertTrue(hub instanceof RegistroRetiroActivity);

        type(hub, R.id.mEditText_mainTotal, "1");
        Activity labelled = tap(hub, R.id.layout_piezas_etiquetadas);
        online();
        scan("000990000001");
        Device.waitFor(() -> text(labelled, R.id.mTextView_totalRegisters).equals("1/1"));
        assertEquals("ON", text(labelled, R.id.mTextView_status_validation));
        back();
        assertEquals("1", text(hub, R.id.mTextView_NumEtiquetada));
        Activity after = tap(hub, R.id.mButton_save);
        assertEquals(orders, after);
        back();
        Activity map2 = back();
        assertEquals(routes, map2);
        Device.waitFor(() -> "picked".equals(serverOt("990000001").path("status").asText()));
        JsonNode pickups = StubServer.address(5004).path("pickups");
        assertEquals(1, pickups.size());
        assertEquals("990000001", pickups.get(0).path("code").asText());
        assertEquals(3, pickups.get(0).path("pickup_type").asInt());
        assertEquals(1, pickups.get(0).path("count").asInt());
    }
}
