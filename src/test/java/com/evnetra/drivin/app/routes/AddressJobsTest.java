/*
 * Exercises the per-address jobs reached from a route's list under Robolectric: the address detail
 * and its contact intents, georeferencing, search by order code or scan, events and extra
 * deliveries, and what the detail offers before and after the route starts. startedRoute(),
 * tapRow() and text() drive and read the UI. What the app sends is checked in StubServer and in
 * the local Database. Events and deliveries are first stored on the device and only pushed once
 * syncAsTheSystem() runs the sync adapter the way the system would, after which their rows are
 * gone. offline() stops and restarts the stub server to test the cached event types.
 */
package com.evnetra.drivin.app.routes;

import static com.evnetra.drivin.app.routes.RouteJobsTest.openRoute;
import static com.evnetra.drivin.app.routes.RouteJobsTest.planButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnetra.drivin.app.Device;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.DeliveriesActivity;
import com.evnetra.drivin.app.activities.DetailAddressActivity;
import com.evnetra.drivin.app.activities.GeorefActivity;
import com.evnetra.drivin.app.activities.NewScannerActivity;
import com.evnetra.drivin.app.activities.OrdenesActivity;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.services.SyncService;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.stub.StubServer;
import com.sun.net.httpserver.HttpServer;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

/**
 * The address jobs (detail, georeference, search by code, events, deliveries), from
 * the route screen of a started route.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
// The same sandbox as RouteJobsTest (its map test reads marker colours).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddressJobsTest {

    /**
     * The instance is kept for its cleanup method; the route helpers used here are the static ones
     * imported from RouteJobsTest.
     */
    private final RouteJobsTest mRouteJobs = new RouteJobsTest();

    @After
    public void drainBackgroundTasks() throws InterruptedException {
        // Delegates to RouteJobsTest's cleanup after every test.
        mRouteJobs.drainBackgroundTasks();
    }

    /** The route screen with the route started (tracking on). */
    static RoutesActivity startedRoute() {
        RoutesActivity routes = openRoute();
        // The plan button starts the route; its label turning to Finalizar marks that it has
        // started.
        planButton(routes).performClick();
        Device.waitFor(() -> planButton(routes).getText().toString().equals("Finalizar"));
        // Pops the service launched with the start from the shadow's queue, so later reads of
        // started services don't meet it first.
        shadowOf(routes).getNextStartedService();
        return routes;
    }

    /** Taps the address row and returns the screen it opens. */
    static Activity tapRow(RoutesActivity routes, int row) {
        // row indexes the laid-out children of the drag list's RecyclerView, not adapter
        // positions.
        RecyclerView recycler = ((DragListView) routes.findViewById(R.id.drag_list_view)).getRecyclerView();
        recycler.getChildAt(row).performClick();
        return Device.follow();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void addressDetail() {
        RoutesActivity routes = startedRoute();
        Activity detail = tapRow(routes, 1);
        assertTrue(detail instanceof DetailAddressActivity);
        // Second row's detail: ETA, volume, one order, time window and service time.
        assertEquals("09:40", text(detail, R.id.lblETA));
        assertEquals("12", text(detail, R.id.lblVolume));
        assertEquals("1", text(detail, R.id.lblOrders));
        assertEquals("09:00 - 12:00", text(detail, R.id.lblTW));
        assertEquals("10", text(detail, R.id.lblST));

        detail.findViewById(R.id.layout_select_contact_method).performClick();
        Device.follow();
        DialogFragment contact = (DialogFragment) detail.getFragmentManager().findFragmentByTag("select contact method");
        contact.getDialog().findViewById(R.id.layout_contact_phone).performClick();
        // Each contact tap starts one activity, read in order from the shadow's queue.
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Scheme and scheme-specific part are joined back to compare as one string.
        assertEquals("tel:+56998765432", dial.getScheme() + ":" + dial.getData().getSchemeSpecificPart());
        contact.getDialog().findViewById(R.id.layout_contact_with_email).performClick();
        // The e-mail start wraps the SENDTO intent in EXTRA_INTENT, so the inner intent is the one
        // checked.
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:rosa@farmacia.test", mail.getScheme() + ":" + mail.getData().getSchemeSpecificPart());
        contact.getDialog().findViewById(R.id.layout_contact_with_SMS).performClick();
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals("sms:+56998765432", sms.getScheme() + ":" + sms.getData().getSchemeSpecificPart());

        detail.findViewById(R.id.layout_continue_button).performClick();
        Intent orders = shadowOf(detail).getNextStartedActivity();
        assertEquals(OrdenesActivity.class.getName(), orders.getComponent().getClassName());
    }

    @Test
    public void georeferenceTheAddress() {
        RoutesActivity routes = startedRoute();
        Activity detail = tapRow(routes, 1);
        shadowOf(detail).clickMenuItem(R.id.action_georef_address);
        Activity georef = Device.follow();
        assertTrue(georef instanceof GeorefActivity);
        georef.findViewById(R.id.layout_georef_address).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the georeference closes the georef screen.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.follow();
        assertTrue(georef.isFinishing());

        // Back on the route, the list sends what changed: the server gets the driver's position
        // (the fix openRoute gave) as the address's.
        detail.finish();
        RouteJobsTest.comeBackTo(routes);
        // The latitude check is |lat + 33.4570| below 1e-4, polled until the server has it.
        Device.waitFor(() -> Math.abs(StubServer.address(5002).path("lat").asDouble() + 33.4570) < 1e-4);
        assertEquals(-70.6480, StubServer.address(5002).path("lng").asDouble(), 1e-4);
        assertTrue(StubServer.address(5002).path("is_georef").asBoolean());
        // Then the list reloads the route.
        Device.waitFor(() -> !((SwipeRefreshLayout) routes.findViewById(R.id.swipe_refresh)).isRefreshing());
    }

    @Test
    public void searchByCode() {
        RoutesActivity routes = startedRoute();
        shadowOf(routes).clickMenuItem(R.id.search_by_order_code);
        Device.follow();
        DialogFragment search = (DialogFragment) routes.getFragmentManager().findFragmentByTag("search by order code");
        ((EditText) search.getDialog().findViewById(R.id.txt_order_code)).setText("RET-7003");
        search.getDialog().findViewById(R.id.layout_search_order_by_code).performClick();
        // Typing RET-7003 opens the orders screen with the matching Address parceled under the
        // extra "address".
        Intent typed = shadowOf(routes).getNextStartedActivity();
        assertEquals(OrdenesActivity.class.getName(), typed.getComponent().getClassName());
        assertEquals("San Diego 850", ((Address) typed.getParcelableExtra("address")).getAddress_1());

        // The camera reads the code of the second order of Av. Apoquindo 4500.
        search.getDialog().findViewById(R.id.layout_scan_barcode).performClick();
        Intent camera = shadowOf(routes).getNextStartedActivity();
        assertEquals(NewScannerActivity.class.getName(), camera.getComponent().getClassName());
        // The scanner's result carries the read code under the otot extra.
        shadowOf(routes).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("otot", "ENT-7006"));
        Intent scanned = shadowOf(routes).getNextStartedActivity();
        assertEquals(OrdenesActivity.class.getName(), scanned.getComponent().getClassName());
        assertEquals("Av. Apoquindo 4500", ((Address) scanned.getParcelableExtra("address")).getAddress_1());

        ((EditText) search.getDialog().findViewById(R.id.txt_order_code)).setText("ENT-9999");
        search.getDialog().findViewById(R.id.layout_search_order_by_code).performClick();
        // An unknown code only shows a toast; no screen is started.
        assertEquals("Orden no encontrada", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(routes).getNextStartedActivity());
    }

    /** The system's sync manager runs the app's sync adapter once, as it does when a sync is due. */
    static void syncAsTheSystem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creating the service and binding it with the sync adapter action yields the adapter's
        // binder interface.
        IBinder binder = Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter"));
        CountDownLatch finished = new CountDownLatch(1);
        // The sync adapter answers the system only.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // startSync gets the content authority, the active session as the account and empty
        // extras; onFinished releases the latch.
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, app.getString(R.string.drivin_content_authority), SessionCache.getCache(app).getActiveSession(), new Bundle());
        // The calling uid goes back to the test process right after the call, so later binder
        // calls are not taken as the system's.
        ShadowBinder.setCallingUid(Process.myUid());
        Device.waitFor(() -> finished.getCount() == 0);
    }

    static int rows(Cursor cursor) {
        // The count is read before the cursor is closed; callers pass a fresh cursor each time,
        // which this consumes.
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void addAnEvent() throws Exception {
        RoutesActivity routes = startedRoute();
        shadowOf(routes).clickMenuItem(R.id.action_add_event);
        Device.follow();
        DialogFragment event = (DialogFragment) routes.getFragmentManager().findFragmentByTag("add event");
        Spinner types = event.getDialog().findViewById(R.id.event_types_dropdown);
        // The spinner gets its adapter only once the event types are loaded.
        Device.waitFor(() -> types.getAdapter() != null);
        // Four types; position 2 is Carga de combustible.
        assertEquals(4, types.getAdapter().getCount());
        assertEquals("Carga de combustible", types.getAdapter().getItem(2));
        types.setSelection(2);
        ((EditText) event.getDialog().findViewById(R.id.int_duration)).setText("15");
        event.getDialog().findViewById(R.id.layout_accept).performClick();
        assertEquals("Evento registrado", ShadowToast.getTextOfLatestToast());
        Database database = Database.getDatabase(routes);
        // The event is stored on the device first: one row, nothing sent yet.
        assertEquals(1, rows(database.getEvents()));

        syncAsTheSystem();
        Device.waitFor(() -> StubServer.events.size() == 1);
        // The server receives type id 2, a 15-minute duration and route 1001.
        assertEquals(2, StubServer.events.get(0).path("event_type_id").asInt());
        assertEquals(15, StubServer.events.get(0).path("duration").asInt());
        assertEquals(1001, StubServer.events.get(0).path("route_id").asInt());
        // Taken by the server (201): the row leaves the device.
        Device.waitFor(() -> rows(database.getEvents()) == 0);
    }

    @Test
    public void deliveries() throws Exception {
        RoutesActivity routes = startedRoute();
        shadowOf(routes).clickMenuItem(R.id.action_deliveries);
        Activity list = Device.follow();
        assertTrue(list instanceof DeliveriesActivity);
        // With no deliveries yet, the list's refresh layout is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.swipe_refresh).getVisibility());

        list.findViewById(R.id.layout_add_delivery).performClick();
        Device.follow();
        DialogFragment add = (DialogFragment) list.getFragmentManager().findFragmentByTag("dialog_add_delivery");
        ((EditText) add.getDialog().findViewById(R.id.txt_address_1)).setText("Lastarria 90");
        ((EditText) add.getDialog().findViewById(R.id.txt_address_name)).setText("Café Lastarria");
        ((EditText) add.getDialog().findViewById(R.id.txt_description)).setText("Dos cajas");
        add.getDialog().findViewById(R.id.layout_add_delivery).performClick();
        Device.follow();
        assertEquals("Entrega creada", ShadowToast.getTextOfLatestToast());
        ListView shown = list.findViewById(R.id.list_deliveries);
        // The first delivery makes the refresh layout visible, and the list shows its first
        // address line.
        assertEquals(View.VISIBLE, list.findViewById(R.id.swipe_refresh).getVisibility());
        assertEquals("Lastarria 90", shown.getAdapter().getItem(0));
        assertEquals(1, rows(Database.getDatabase(list).getDeliveries()));

        syncAsTheSystem();
        Device.waitFor(() -> StubServer.deliveries.size() == 1);
        assertEquals("Café Lastarria", StubServer.deliveries.get(0).path("client_name").asText());
        assertEquals(1001, StubServer.deliveries.get(0).path("route_id").asInt());
        // Once the server has the delivery, its local row is removed.
        Device.waitFor(() -> rows(Database.getDatabase(list).getDeliveries()) == 0);
    }

    @Test
    public void theDetailOffersOrdersOnlyWhileTrackingAndGeoreferenceWhereThereIsNoPlace() {
        // Before the route opens, the stub server clears address 5004's position: lat and lng 0
        // and is_georef false.
        RoutesActivity routes = openRoute(() -> StubServer.address(5004).put("lat", 0).put("lng", 0).put("is_georef", false));
        Activity before = tapRow(routes, 1);
        // Not yet started: neither continue nor georeference is offered.
        assertEquals(View.GONE, before.findViewById(R.id.layout_continue_button).getVisibility());
        assertEquals(View.GONE, before.findViewById(R.id.layout_georef_address).getVisibility());
        // Its menu then is the plan list's: logging out asks first.
        shadowOf(before).clickMenuItem(R.id.action_logout);
        // This dialog is the support AlertDialog, unlike the platform one in the georef
        // confirmation; the negative button backs out of it.
        android.support.v7.app.AlertDialog logout = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cerrar sesión", logout.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        logout.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        before.finish();

        // The same route is now started, and the detail is reopened for each row.
        planButton(routes).performClick();
        Device.waitFor(() -> planButton(routes).getText().toString().equals("Finalizar"));
        Activity placed = tapRow(routes, 1);
        assertEquals(View.VISIBLE, placed.findViewById(R.id.layout_continue_button).getVisibility());
        // Row 1 has a place, so only continue is offered.
        assertEquals(View.GONE, placed.findViewById(R.id.layout_georef_address).getVisibility());
        placed.finish();
        // Row 3's address has no place, so georeference is offered and opens GeorefActivity.
        Activity unplaced = tapRow(routes, 3);
        assertEquals("Dirección: San Diego 850", text(unplaced, R.id.ordernes_text_title_address));
        assertEquals(View.VISIBLE, unplaced.findViewById(R.id.layout_georef_address).getVisibility());
        unplaced.findViewById(R.id.layout_georef_address).performClick();
        assertEquals(GeorefActivity.class.getName(), shadowOf(unplaced).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the add-event dialog from the route menu and waits for its event types; null if it closed at once. */
    static Spinner eventTypes(RoutesActivity routes) {
        shadowOf(routes).clickMenuItem(R.id.action_add_event);
        Device.follow();
        DialogFragment event = (DialogFragment) routes.getFragmentManager().findFragmentByTag("add event");
        // Offline, a refused connection may close the dialog before it is looked up.
        if (event == null) return null;
        Spinner types = event.getDialog().findViewById(R.id.event_types_dropdown);
        // Returns once the types arrive or the dialog has been removed, whichever comes first; the
        // spinner is returned either way.
        Device.waitFor(() -> types.getAdapter() != null || !event.isAdded());
        return types;
    }

    /** The device loses its connection: the server can't be reached until it is back. */
    static void offline(boolean off) throws Exception {
        // The server field is private and static, so it is read through reflection with a null
        // target.
        Field server = StubServer.class.getDeclaredField("sServer");
        server.setAccessible(true);
        if (off) {
            ((HttpServer) server.get(null)).stop(0);
            server.set(null, null);
        } else {
            StubServer.start();
        }
    }

    @Test
    public void eventTypesComeFromTheCacheWhenOffline() throws Exception {
        RoutesActivity routes = startedRoute();
        // The finally block brings the server back even when an assertion fails, so later tests
        // can reach it.
        try {
            // Offline with nothing kept: no type can be chosen, the dialog closes.
            offline(true);
            // The result may be null here and is ignored; the test waits for the dialog to be gone
            // instead.
            eventTypes(routes);
            Device.waitFor(() -> routes.getFragmentManager().findFragmentByTag("add event") == null);
            assertEquals("No se pudieron obtener los tipos de evento", ShadowToast.getTextOfLatestToast());

            offline(false);
            // Back online, the four types load from the server again.
            assertEquals(4, eventTypes(routes).getAdapter().getCount());
            DialogFragment event = (DialogFragment) routes.getFragmentManager().findFragmentByTag("add event");
            // A type must be chosen.
            event.getDialog().findViewById(R.id.layout_accept).performClick();
            assertEquals("Seleccione un tipo de evento", ShadowToast.getTextOfLatestToast());
            // Cancel closes the dialog so the next eventTypes call opens a new one.
            event.getDialog().findViewById(R.id.layout_cancel).performClick();
            Device.follow();

            // Offline again: the types the server gave last time.
            offline(true);
            Spinner cached = eventTypes(routes);
            assertEquals(4, cached.getAdapter().getCount());
            // The cached list holds the same four types; position 3 is Congestión.
            assertEquals("Congestión", cached.getAdapter().getItem(3));
            // Without a duration the event is kept with 0 minutes, after a warning.
            cached.setSelection(3);
            DialogFragment again = (DialogFragment) routes.getFragmentManager().findFragmentByTag("add event");
            again.getDialog().findViewById(R.id.layout_accept).performClick();
            // After the warning, the event row exists locally with duration 0.
            Cursor events = Database.getDatabase(routes).getEvents();
            assertTrue(events.moveToFirst());
            assertEquals(0, events.getInt(events.getColumnIndexOrThrow("duration")));
            events.close();
        } finally {
            offline(false);
        }
    }
}
