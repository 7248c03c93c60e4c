/*
 * Tests of CxP pickup registration drive the app through a screen stack of their own. sScreens
 * holds each screen's ActivityController and sForResult says whether it was started for a result.
 * open() pushes, follow() idles and then pushes a screen the app started or pops one that
 * finished, and back() pops and hands the parent its result. Because open() and back() end by
 * calling follow(), a chain of starts or finishes is followed to the end. Input helpers (tap,
 * type, fill, scan, choose, online, fix) and readers (text, rows, dialog) all end in follow() or
 * idle, and await() polls with a deadline while the stub server answers on other threads. Tests
 * then check screen text, StubServer.db and Realm.
 */
package com.evnetra.drivin.app.cxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnetra.drivin.app.Device;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.NewScannerActivity;
import com.evnetra.drivin.app.activities.RegisterDataCODActivity;
import com.evnetra.drivin.app.activities.RegistroRetiroActivity;
import com.evnetra.drivin.app.activities.RegistroRetiroMochila;
import com.evnetra.drivin.app.dialogs.ChangeOrganizationDialog;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.realmObjects.RetiroFinalObject;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.stub.StubServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * CxP pickups: the registration hub and its category screens, the backpack, the unscheduled pickup
 * and the scanner, each as the driver uses it, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class PickupRegistrationTest {

    /** A new process: the app's singletons start empty. */
    /**
     * Lets the app's background tasks end while this test's main looper still runs: a task left
     * waiting for it would hold the process-wide AsyncTask queue for the next test.
     */
    @After
    public void settle() {
        // Scans every live thread's stack on each pass; one frame named doInBackground anywhere
        // keeps the wait going, up to await's deadline.
        await(() -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement e : stack) if (e.getMethodName().equals("doInBackground")) return false;
            }
            return true;
        });
    }

    // ---- the phone: screens kept with their controllers, so leaving one resumes the one below ----

    private static final List<ActivityController<? extends Activity>> sScreens = new ArrayList<>();
    /**
     * Same length and order as sScreens: entry i tells whether screen i was started for a result.
     * open() adds to both and back() removes the same index from both.
     */
    private static final List<Boolean> sForResult = new ArrayList<>();

    /** Starts the app and logs in; returns the plan list. */
    static Activity login(String email, String password) {
        // Both lists are static, so controllers left by an earlier test are dropped here.
        sScreens.clear();
        sForResult.clear();
        Application app = RuntimeEnvironment.getApplication();
        // The binder from the real service's onBind is registered for its component, so the app's
        // bindService gets a working connection.
        TrackingService service = Robolectric.setupService(TrackingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(TrackingService.getBindingIntent(app)));
        Activity login = Device.start();
        ((EditText) login.findViewById(R.id.edit_username)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.layout_login).performClick();
        // Either outcome ends the wait: a started activity or a resumed organization dialog.
        await(() -> shadowOf(app).peekNextStartedActivity() != null || organizations(login) != null);
        if (organizations(login) != null) {
            // a user of several organizations chooses the first (Transportes Norte)
            View dialog = organizations(login).getView();
            ((Spinner) dialog.findViewById(R.id.spinnerOrganizations)).setSelection(1);
            dialog.findViewById(R.id.buttonAccept).performClick();
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
        }
        // The login screen is not in sScreens, so the plan list becomes the bottom of the stack.
        Activity plans = follow();
        ListView list = plans.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return plans;
    }

    /**
     * Only a resumed ChangeOrganizationDialog counts, so one that is attached but no longer
     * resumed is ignored; null when none is found.
     */
    private static ChangeOrganizationDialog organizations(Activity login) {
        for (android.support.v4.app.Fragment f : ((AppCompatActivity) login).getSupportFragmentManager().getFragments()) {
            if (f instanceof ChangeOrganizationDialog && f.isResumed()) return (ChangeOrganizationDialog) f;
        }
        return null;
    }

    /** Logs in and chooses today's plan; returns its summary, with the route's data cached. */
    static Activity plan(String email, String password) {
        Activity plans = login(email, password);
        ListView list = plans.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // peek leaves the intent queued, so follow() can still take it.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return follow();
    }

    /** Brings up the screen an intent names over the current one. */
    static Activity open(Intent intent, boolean forResult) {
        ActivityController<? extends Activity> below = sScreens.isEmpty() ? null : sScreens.get(sScreens.size() - 1);
        if (below != null) below.pause();
        try {
            // The class is found from the intent's explicit component; an implicit intent cannot
            // be opened here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            sScreens.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        sForResult.add(forResult);
        if (below != null) below.stop();
        // Device.sCurrent must track the top, because follow() reads it.
        Device.sCurrent = sScreens.get(sScreens.size() - 1).get();
        return follow();
    }

    /** Runs the main looper; brings up a screen the app started, or leaves the top one if it finished. */
    static Activity follow() {
        shadowOf(Looper.getMainLooper()).idle();
        Activity top = Device.sCurrent;
        // The size check keeps the last screen from being popped; a finishing single screen is
        // returned as it is.
        if (top.isFinishing() && sScreens.size() > 1) return back();
        // This takes the intent off the queue, so one without a component is dropped without being
        // opened.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return top;
        ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
        // filterEquals compares action, data, type, class, package and categories but not extras,
        // which pairs this start with the for-result record.
        boolean isForResult = forResult != null && forResult.intent.filterEquals(next);
        // Taking the record off keeps it from matching a later start.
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
            // The shadow matches the result to the request by the child's intent, the one the
            // parent started for a result.
            shadowOf(below.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
        below.resume();
        top.stop().destroy();
        Device.sCurrent = below.get();
        // The resumed parent may start or finish something on resume, so follow() continues from
        // it.
        return follow();
    }

    /** Runs the main looper until the condition holds while the server answers; the machine may be slow. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + Device.describe(Device.sCurrent) + " dialog: " + dialog(Device.sCurrent));
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * performClick runs the listener even on a disabled view, so the check makes a tap the user
     * could not make fail the test.
     */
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

    /** Types into a field without pressing Enter. */
    static void fill(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        assertTrue("enabled: " + screen.getResources().getResourceEntryName(id), field.isEnabled());
        field.setText(text);
        follow();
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

    /** The message of the newest dialog showing on a screen, null if none shows. */
    static String dialog(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        String message = null;
        for (android.app.Fragment f : screen.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                TextView text = ((DialogFragment) f).getDialog().findViewById(android.R.id.message);
                message = text != null ? text.getText().toString() : f.getTag();
            }
        }
        return message;
    }

    /** Presses the positive button of the dialog with this tag. */
    static Activity confirm(Activity screen, String tag) {
        DialogFragment d = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("dialog " + tag, d);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return follow();
    }

    /** Closes the message dialogs, as the user does with their button. */
    static void dismissDialogs(Activity screen) {
        for (android.app.Fragment f : screen.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() instanceof AlertDialog) ((DialogFragment) f).dismiss();
        }
        follow();
    }

    /** The rows a pickup screen lists: "OT | detail" each. */
    static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.mTextView_ot)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.mTextView_detail1)).getText().toString().trim());
        }
        return rows;
    }

    /** The user picks an entry of a spinner by its text once the spinner has its entries. */
    static void choose(Activity screen, int id, String entry) {
        Spinner spinner = screen.findViewById(id);
        await(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 1);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (entry.equals(spinner.getAdapter().getItem(i))) {
                assertTrue(spinner.isEnabled());
                spinner.setSelection(i);
                follow();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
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
        return open(intent, false);
    }

    /** The pickup hub of an order with its total entered. */
    static Activity hub(Activity plan, String orderCode, String total) {
        Activity hub = pickup(plan, RegistroRetiroActivity.class, orderCode);
        type(hub, R.id.mEditText_mainTotal, total);
        return hub;
    }

    /**
     * Linear scan of the stub's "ots" array; path() gives a missing node when the array is absent,
     * so the loop is empty and null comes back.
     */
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
        // From the route map to the server: the pickup of one labelled piece must upload with its
        // code, type and count.
        Activity detail = plan("conductor@drivin.test", "drivin123");
        Activity routes = tap(detail, R.id.layout_continue_button);
        // A fix must arrive before the plan button is tapped, and tracking must be active before
        // the map opens.
        fix();
        tap(routes, R.id.mButton_plan);
        await(() -> SessionCache.getCache(routes).getActiveTracking());
        tap(routes, R.id.linear_layout_map);
        MapView mapView = routes.findViewById(R.id.mapview);
        GoogleMap[] map = new GoogleMap[1];
        // The callback fills the array; await then waits for a map with a click listener and
        // markers.
        mapView.getMapAsync(m -> map[0] = m);
        await(() -> map[0] != null && map[0].getOnInfoWindowClickListener() != null && !map[0].getMarkers().isEmpty());
        Marker sanDiego = null;
        // The marker is picked by its snippet; if several match, the last wins.
        for (Marker m : map[0].getMarkers()) if ("San Diego 850".equals(m.getSnippet())) sanDiego = m;
        // The listener is called directly, as a tap on the marker's info window would.
        map[0].getOnInfoWindowClickListener().onInfoWindowClick(sanDiego);
        Activity address = follow();
        Activity orders = tap(address, R.id.layout_continue_button);
        ListView list = orders.findViewById(android.R.id.list);
        tap(list.getAdapter().getView(0, null, list));
        // Found by tag, so the accept dialog must be the one added under it.
        DialogFragment change = (DialogFragment) orders.getFragmentManager().findFragmentByTag("change_order_status_dialog_2");
        View dialog = change.getDialog().getWindow().getDecorView();
        tap(dialog.findViewById(R.id.radio_accepted));
        Activity hub = tap(dialog.findViewById(R.id.btn_accept_change));
        assertTrue(hub instanceof RegistroRetiroActivity);

        type(hub, R.id.mEditText_mainTotal, "1");
        Activity labelled = tap(hub, R.id.layout_piezas_etiquetadas);
        // The network is up before the scan, so the OT is checked online and the status reads
        // "ON".
        online();
        scan("000990000001");
        await(() -> text(labelled, R.id.mTextView_totalRegisters).equals("1/1"));
        assertEquals("ON", text(labelled, R.id.mTextView_status_validation));
        back();
        assertEquals("1", text(hub, R.id.mTextView_NumEtiquetada));
        // Save closes the order and returns to the orders list, the same activity as before.
        Activity after = tap(hub, R.id.mButton_save);
        assertEquals(orders, after);
        // Two backs return to the route map, whose upload then reaches the server.
        back();
        Activity map2 = back();
        assertEquals(routes, map2);
        // Waits on StubServer's own record, then checks the address's single pickup.
        await(() -> "picked".equals(serverOt("990000001").path("status").asText()));
        JsonNode pickups = StubServer.address(5004).path("pickups");
        assertEquals(1, pickups.size());
        assertEquals("990000001", pickups.get(0).path("code").asText());
        assertEquals(3, pickups.get(0).path("pickup_type").asInt());
        assertEquals(1, pickups.get(0).path("count").asInt());
    }

    /** A backpack order: its total, two OTs checked online (one typed, one scanned), Save closes it read-only. */
    @Test
    public void backpackPickup() {
        // The backpack count has no "/total" part, unlike the hub's category screens.
        Activity plan = plan("conductor@drivin.test", "drivin123");
        Activity backpack = pickup(plan, RegistroRetiroMochila.class, "RML-7004");
        type(backpack, R.id.mEditText_mainTotal, "2");
        online();
        // One OT is typed and one scanned; both become rows of one piece each.
        type(backpack, R.id.mEditText_ot, "990000023");
        await(() -> text(backpack, R.id.mTextView_totalRegisters).equals("1"));
        scan("000990000034");
        await(() -> text(backpack, R.id.mTextView_totalRegisters).equals("2"));
        assertEquals(Arrays.asList("990000023 | 1", "990000034 | 1"), rows(backpack));
        tap(backpack, R.id.mButton_save);
        assertTrue(backpack.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(backpack).getResultCode());

        // Reopened from the same order, the saved rows and total come back and the screen is
        // read-only.
        Activity again = pickup(plan, RegistroRetiroMochila.class, "RML-7004");
        await(() -> rows(again).size() == 2);
        assertEquals("2", text(again, R.id.mEditText_mainTotal));
        assertFalse(again.findViewById(R.id.mButton_save).isEnabled());
        assertFalse(again.findViewById(R.id.mButton_add).isEnabled());
    }

    /** Unit pieces: product and service from the server's settings, one row per OT checked online. */
    @Test
    public void unitPieces() {
        // The product and service spinners fill from the server; the " EXP" suffix of each row
        // comes from the chosen service.
        Activity hub = hub(plan("conductor@drivin.test", "drivin123"), "RET-7003", "2");
        Activity unit = tap(hub, R.id.layout_pieza_unitaria);
        choose(unit, R.id.mSpinner_product, "Encomienda");
        choose(unit, R.id.mSpinner_service, "Express");
        type(unit, R.id.mEditText_ot, "990000034");
        await(() -> text(unit, R.id.mTextView_totalRegisters).equals("1/2"));
        type(unit, R.id.mEditText_ot, "990000001");
        await(() -> text(unit, R.id.mTextView_totalRegisters).equals("2/2"));
        assertEquals(Arrays.asList("990000034 | 1  EXP", "990000001 | 1  EXP"), rows(unit));
        // Each unit row is one piece, so the piece count field stays disabled.
        assertFalse(unit.findViewById(R.id.mEditText_pieceNumber).isEnabled());
        back();
        assertEquals("2", text(hub, R.id.mTextView_NumUnitaria));
    }

    /** Labelled pieces: the screen opens ready for an OT; a typed count is one row without OT. */
    @Test
    public void labelledPieces() {
        // The OT field is enabled on open; a typed count of 3 makes one row without OT and locks
        // the count.
        Activity hub = hub(plan("conductor@drivin.test", "drivin123"), "RET-7003", "3");
        Activity labelled = tap(hub, R.id.layout_piezas_etiquetadas);
        assertTrue(labelled.findViewById(R.id.mEditText_ot).isEnabled());
        type(labelled, R.id.mEditText_pieceNumber, "3");
        await(() -> text(labelled, R.id.mTextView_totalRegisters).equals("3/3"));
        assertEquals(Arrays.asList("Sin OT | 3"), rows(labelled));
        assertFalse(labelled.findViewById(R.id.mEditText_pieceNumber).isEnabled());
        back();
        assertEquals("3", text(hub, R.id.mTextView_NumEtiquetada));
    }

    /** Grouped pieces with a manifest: one OT (typed with its leading zeros) for a counted group. */
    @Test
    public void manifestWithoutLabels() {
        Activity hub = hub(plan("conductor@drivin.test", "drivin123"), "RET-7003", "5");
        // The grouped option is tapped first; the manifest option follows.
        tap(hub, R.id.layout_piezas_agrupadas);
        Activity manifest = tap(hub, R.id.layout_manifiestoSinEti);
        online();
        // The count is set without Enter and the OT is typed with Enter, which adds the row of 5.
        fill(manifest, R.id.mEditText_pieceNumber, "5");
        type(manifest, R.id.mEditText_ot, "000990000034");
        await(() -> text(manifest, R.id.mTextView_totalRegisters).equals("5/5"));
        assertEquals(Arrays.asList("990000034 | 5"), rows(manifest));
        back();
        assertEquals("5", text(hub, R.id.mTextView_NumAgrupada));
    }

    /**
     * Consolidated pickup of an atacama client: its TCC and business name, product and service preset,
     * one guide per piece, and the OT checked online; Save keeps the guides with the pickup.
     */
    @Test
    public void consolidatedWithGuides() {
        // The second user's login goes through the organization dialog; the order belongs to that
        // organization's route.
        Activity hub = hub(plan("multi@drivin.test", "multi1234"), "RET-7103", "2");
        tap(hub, R.id.layout_piezas_agrupadas);
        Activity consolidated = tap(hub, R.id.layout_consolidado);
        assertEquals("TCC: TCC-312", text(consolidated, R.id.mTextView_TCC));
        assertTrue(text(consolidated, R.id.mTextView_razonSocial).endsWith("Comercial Atacama SpA"));
        Spinner product = consolidated.findViewById(R.id.mSpinner_product);
        Spinner service = consolidated.findViewById(R.id.mSpinner_service);
        await(() -> product.getSelectedItemPosition() > 0 && service.getSelectedItemPosition() > 0);
        assertEquals("Encomienda", product.getSelectedItem());
        assertEquals("DHS Día hábil siguiente", service.getSelectedItem());
        // Product and service come preset from the client and are locked.
        assertFalse(product.isEnabled() || service.isEnabled());

        fill(consolidated, R.id.mEditText_pieceNumber, "2");
        tap(consolidated, R.id.mButton_openGuide);
        DialogFragment guides = (DialogFragment) consolidated.getFragmentManager().findFragmentByTag("add_guide_dialog");
        View dialog = guides.getView();
        // Each guide is typed into the dialog's field and added; the button label then counts
        // them.
        for (String guide : new String[]{"7001234", "7001235"}) {
            ((EditText) dialog.findViewById(R.id.mEditText_guide)).setText(guide);
            tap(dialog.findViewById(R.id.mButton_add));
        }
        tap(dialog.findViewById(R.id.mButton_close));
        assertEquals("Guías (2)", ((TextView) consolidated.findViewById(R.id.mButton_openGuide)).getText().toString());
        online();
        type(consolidated, R.id.mEditText_ot, "990000045");
        // Typing the OT does not add it yet; the Add button does.
        assertEquals("0/2", text(consolidated, R.id.mTextView_totalRegisters));
        tap(consolidated, R.id.mButton_add);
        await(() -> text(consolidated, R.id.mTextView_totalRegisters).equals("2/2"));
        assertEquals(Arrays.asList("990000045 | 2  DHS"), rows(consolidated));
        back();
        assertEquals("2", text(hub, R.id.mTextView_NumAgrupada));
        tap(hub, R.id.mButton_save);
        assertTrue(hub.isFinishing());

        // Reads the saved pickup from Realm on the test thread and closes the instance after.
        Realm realm = Realm.getDefaultInstance();
        RetiroFinalObject closed = realm.where(RetiroFinalObject.class).equalTo("order_id", 7103).findFirst();
        assertTrue(closed.isCloseRegister());
        assertEquals(Arrays.asList("7001234", "7001235"), new ArrayList<>(closed.getRetiroCxpList().get(0).getGuides()));
        realm.close();
    }

    /** Office pickup: a counted sheet checked with the server's sheet status. */
    @Test
    public void officePickup() {
        Activity hub = hub(plan("conductor@drivin.test", "drivin123"), "RET-7003", "4");
        // Office and pickup-point screens sit under the main CxP option, tapped first.
        tap(hub, R.id.layout_retiro_cxp_principal);
        Activity office = tap(hub, R.id.layout_retiro_sucursal);
        online();
        fill(office, R.id.mEditText_pieceNumber, "4");
        type(office, R.id.mEditText_ot, "700000011");
        // The sheet count of 4 is checked against the server's sheet status before the row is
        // added.
        await(() -> text(office, R.id.mTextView_totalRegisters).equals("4/4"));
        assertEquals(Arrays.asList("700000011 | 4"), rows(office));
        back();
        assertEquals("4", text(hub, R.id.mTextView_NumOficina));
    }

    /** Pickup point: a code checked as a pickup-point code (query type 3), one piece each. */
    @Test
    public void pickupPoint() {
        Activity hub = hub(plan("conductor@drivin.test", "drivin123"), "RET-7003", "1");
        tap(hub, R.id.layout_retiro_cxp_principal);
        Activity point = tap(hub, R.id.layout_retiro_pickup);
        online();
        // Each pickup-point code counts one piece, so one code fills 1/1.
        type(point, R.id.mEditText_ot, "500012343");
        await(() -> text(point, R.id.mTextView_totalRegisters).equals("1/1"));
        assertEquals(Arrays.asList("500012343 | 1"), rows(point));
        back();
        assertEquals("1", text(hub, R.id.mTextView_NumOficina));
    }

    /** An unscheduled pickup from the plan list: schema preset, coverage searched, created for the organization. */
    @Test
    public void unscheduledPickupFromThePlanList() {
        // From the plan list's menu: the schema is preset and locked, a hedge is searched, and the
        // server receives one request with the typed fields and the fix's latitude.
        Activity plans = login("conductor@drivin.test", "drivin123");
        fix();
        shadowOf(plans).clickMenuItem(R.id.action_create_cxp);
        Activity create = follow();
        Spinner schemas = create.findViewById(R.id.mSpinnerSchemas);
        await(() -> schemas.getAdapter() != null && schemas.getSelectedItemPosition() > 0);
        assertEquals("ESQUEMA_795_ENEAEXPRESS", schemas.getSelectedItem());
        assertFalse(schemas.isEnabled());
        fill(create, R.id.mEditText_tcc, "TCC-900");
        fill(create, R.id.mEditText_recipient, "Ana Soto");
        fill(create, R.id.mEditText_address1, "Moneda");
        fill(create, R.id.mEditText_number, "975");
        fill(create, R.id.mEditText_address2, "Santiago");
        choose(create, R.id.mSpinner_product, create.getString(R.string.labeled_pieces));
        await(() -> create.findViewById(R.id.layoutSpinnerhedge).isEnabled());
        tap(create, R.id.layoutSpinnerhedge);
        android.support.v4.app.DialogFragment search = (android.support.v4.app.DialogFragment)
                ((android.support.v7.app.AppCompatActivity) create).getSupportFragmentManager().findFragmentByTag("search");
        ((SearchView) search.getView().findViewById(R.id.searchView)).setQuery("Reg", false);
        ListView hedges = search.getView().findViewById(R.id.listView);
        await(() -> hedges.getAdapter().getCount() == 1);
        hedges.performItemClick(hedges.getAdapter().getView(0, null, hedges), 0, 0);
        follow();
        assertEquals("Regiones", text(create, R.id.mTextViewHedge));
        tap(create, R.id.mButton_create);
        await(() -> create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        JsonNode request = StubServer.db.path("unscheduled").path(0).path("request");
        assertEquals(1, request.path("schema_id").asInt());
        assertEquals("TCC-900", request.path("tcc").asText());
        assertEquals(2, request.path("cxp_hedge_id").asInt());
        assertEquals(2, request.path("product_type").asInt());
        assertEquals("Moneda", request.path("address_1").asText());
        assertEquals("975", request.path("number").asText());
        assertEquals("Ana Soto", request.path("recipient").asText());
        assertEquals(-33.4569, request.path("lat").asDouble(), 1e-6);
        // Each poll calls follow(), which pops the finished create screen back to the plan list.
        await(() -> follow() == plans);
    }

    /**
     * The unscheduled pickup from the route's menu: refused while a field is empty, then added to the
     * route, which shows it once the driver is back.
     */
    @Test
    public void unscheduledPickupOnTheRoute() {
        // From the route's menu the schema is hidden, and creating with empty fields shows the
        // required-fields dialog first.
        Activity routes = tap(plan("conductor@drivin.test", "drivin123"), R.id.layout_continue_button);
        fix();
        shadowOf(routes).clickMenuItem(R.id.action_create_cxp);
        Activity create = follow();
        assertEquals(View.GONE, create.findViewById(R.id.layoutSpinnerSchema).getVisibility());
        await(() -> create.findViewById(R.id.layoutSpinnerhedge).isEnabled());
        fill(create, R.id.mEditText_tcc, "TCC-901");
        tap(create, R.id.mButton_create);
        assertEquals(create.getString(R.string.all_fields_required), dialog(create));
        dismissDialogs(create);
        fill(create, R.id.mEditText_recipient, "Luis Mora");
        fill(create, R.id.mEditText_address1, "Agustinas");
        fill(create, R.id.mEditText_number, "1070");
        fill(create, R.id.mEditText_address2, "Santiago");
        choose(create, R.id.mSpinner_product, create.getString(R.string.office_pickup));
        tap(create, R.id.layoutSpinnerhedge);
        android.support.v4.app.DialogFragment search = (android.support.v4.app.DialogFragment)
                ((AppCompatActivity) create).getSupportFragmentManager().findFragmentByTag("search");
        ListView hedges = search.getView().findViewById(R.id.listView);
        hedges.performItemClick(hedges.getAdapter().getView(0, null, hedges), 0, 0);
        follow();
        tap(create, R.id.mButton_create);
        await(() -> follow() == routes);
        // Index 6 of route 1001's addresses is where the new address is expected in StubServer.
        JsonNode added = StubServer.route(1001).path("addresses").path(6);
        assertEquals("Agustinas 1070", added.path("address_1").asText());
        assertEquals("Luis Mora", added.path("name").asText());
        assertEquals("RET", added.path("results").path(0).path("order").path("order_sub_type").asText());
        // The session cache picks up the new address later than the server, so it is awaited.
        await(() -> {
            for (Address a : SessionCache.getCache(routes).getAddressList()) if ("Agustinas 1070".equals(a.getAddress_1())) return true;
            return false;
        });
    }

    /**
     * The scanner as a pickup screen opens it: the hardware reader's long label gives the OT and its
     * service, a typed code comes back as typed; a code already on the list is refused.
     */
    @Test
    public void scanIntoAPickupScreen() {
        // The unit screen is opened only until its service spinner has an adapter, then left. The
        // scanner returns a scanned label as an OT with its service and a typed code as typed, and
        // a repeat is refused without adding a row.
        Activity hub = hub(plan("conductor@drivin.test", "drivin123"), "RET-7003", "2");
        Activity unit = tap(hub, R.id.layout_pieza_unitaria);
        Spinner services = unit.findViewById(R.id.mSpinner_service);
        await(() -> services.getAdapter() != null);
        back();
        Activity labelled = tap(hub, R.id.layout_piezas_etiquetadas);
        online();
        Activity scanner = tap(labelled, R.id.mButton_scan);
        assertTrue(scanner instanceof NewScannerActivity);
        // The scan closes the scanner and follow() lands back on the labelled screen.
        assertEquals(labelled, scan("CXP02ABCDE0009900000019"));
        await(() -> text(labelled, R.id.mTextView_totalRegisters).equals("1/2"));
        Activity again = tap(labelled, R.id.mButton_scan);
        assertEquals(labelled, type(again, R.id.mEditText, "990000023"));
        await(() -> text(labelled, R.id.mTextView_totalRegisters).equals("2/2"));
        assertEquals(Arrays.asList("990000001 | 1  EXP", "990000023 | 1"), rows(labelled));
        Activity twice = tap(labelled, R.id.mButton_scan);
        assertEquals(labelled, type(twice, R.id.mEditText, "990000023"));
        // The refused code shows a dialog and leaves the rows as they were.
        assertEquals(labelled.getString(R.string.ot_already_saved), dialog(labelled));
        assertEquals(Arrays.asList("990000001 | 1  EXP", "990000023 | 1"), rows(labelled));
    }

    /**
     * The scanner's other uses on the route: collecting the route's delivery codes, checking an
     * order's code, its COD code (from the hardware reader) and its POD code; a code not found is
     * told in a dialog that goes away when the screen is left.
     */
    @Test
    public void scannerOnTheRoute() {
        // Each scanner is opened straight from the route screen with a different KEY_ACTION and
        // its own extras.
        Activity routes = tap(plan("conductor@drivin.test", "drivin123"), R.id.layout_continue_button);
        Orden delivery = address(routes, "ENT-7001").getOrders().get(0);
        Address pickup = address(routes, "RET-7003");

        Intent collect = new Intent(routes, NewScannerActivity.class).putExtra("order", (Parcelable) delivery)
                .putExtra("codelist", new ArrayList<String>()).putExtra(NewScannerActivity.KEY_ACTION, 102);
        Activity scanner = open(collect, false);
        // Each new code raises the count; the same code again is refused with a dialog.
        type(scanner, R.id.mEditText, "ENT-7006");
        assertEquals("Total: 1", text(scanner, R.id.mTextView_count));
        type(scanner, R.id.mEditText, "ENT-7006");
        assertEquals(scanner.getString(R.string.code_already_scanned), dialog(scanner));
        dismissDialogs(scanner);
        type(scanner, R.id.mEditText, "RET-7003");
        assertEquals("RET-7003 " + scanner.getString(R.string.did_not_find), dialog(scanner));
        dismissDialogs(scanner);
        // Exit is refused while the typed code was not taken; after a valid code it asks to
        // confirm.
        tap(scanner, R.id.mButtonExit);
        assertEquals(scanner.getString(R.string.did_not_scan_current_code), dialog(scanner));
        dismissDialogs(scanner);
        type(scanner, R.id.mEditText, "ENT-7001");
        tap(scanner, R.id.mButtonExit);
        assertEquals(routes, confirm(scanner, "exit"));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The result lists the taken codes in the order they were entered.
        assertEquals(Arrays.asList("ENT-7006", "ENT-7001"), shadowOf(scanner).getResultIntent().getSerializableExtra("order_code"));

        Intent check = new Intent(routes, NewScannerActivity.class).putExtra("order", (Parcelable) pickup.getOrders().get(0))
                .putExtra("codelist", new ArrayList<String>()).putExtra(NewScannerActivity.KEY_ACTION, 103);
        Activity checker = open(check, false);
        // A matching code finishes the scanner at once with that code as the result.
        assertEquals(routes, type(checker, R.id.mEditText, "RET-7003"));
        assertEquals(Arrays.asList("RET-7003"), shadowOf(checker).getResultIntent().getSerializableExtra("order_code"));

        Intent cod = new Intent(routes, NewScannerActivity.class).putExtra("order", (Parcelable) delivery)
                .putExtra(NewScannerActivity.KEY_ACTION, 101);
        Activity codScanner = open(cod, false);
        assertEquals(codScanner.getString(R.string.scan_ot_cod), text(codScanner, R.id.mTextView_title));
        // A COD code from the hardware reader opens the COD data screen.
        assertTrue(scan("000410000010") instanceof RegisterDataCODActivity);
        back();

        Intent pod = new Intent(routes, NewScannerActivity.class).putExtra("order", (Parcelable) pickup.getOrders().get(0))
                .putExtra("address", (Parcelable) pickup).putExtra(NewScannerActivity.KEY_ACTION, 104);
        Activity podScanner = open(pod, false);
        type(podScanner, R.id.mEditText, "990000001");
        assertEquals("990000001 " + podScanner.getString(R.string.did_not_find), dialog(podScanner));
        // Pausing the top controller is leaving the screen; the not-found dialog must be gone
        // after it.
        sScreens.get(sScreens.size() - 1).pause();
        assertNull(dialog(podScanner));
    }
}
