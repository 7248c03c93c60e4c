/*
 * Drives the app's load confirmation, give and receive screens under Robolectric against
 * StubServer, and checks both what the views show and what StubServer.db holds afterwards. Each
 * test reaches its screen through the static helpers: route() logs in and opens the plan,
 * startedRoute() also starts it, and menu() taps a toolbar entry and returns the screen then on
 * top. row, find and texts search view trees by exact text or by view type, so the tests can act
 * on rows by what they display. setUp runs before every test so the tracking service binding
 * behaves as it would on a device. Most UI assertions come after a Device.follow or Device.waitFor
 * call.
 */
package com.evnetra.drivin.app.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetra.drivin.app.Device;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.DetailScenarioActivity;
import com.evnetra.drivin.app.activities.GiveActivity;
import com.evnetra.drivin.app.activities.LoadConfirmationActivity;
import com.evnetra.drivin.app.activities.ReceiveActivity;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.stub.StubServer;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/**
 * Confirm the route's loads, give orders to another driver, receive given orders.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadsGiveReceiveTest {

    /**
     * Must run before any screen binds to TrackingService, or Robolectric would connect the route
     * screen's binding with a null binder.
     */
    @Before
    public void setUp() {
        tracking();
    }

    @Test
    public void confirmLoads() {
        RoutesActivity routes = route();
        // Opened by hand from the menu's intent, to keep its lifecycle for going to the background.
        MenuItem item = ((Toolbar) routes.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_load_confirmation);
        // The load confirmation entry is expected to be visible on the route screen even before
        // the route is started.
        assertTrue(item.isVisible());
        routes.onOptionsItemSelected(item);
        // Takes the intent that the menu handler queued, so this test builds the screen itself
        // rather than going through menu().
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup() drives the new screen through creation to resumed and visible, and the
        // controller is kept for the lifecycle steps further down.
        ActivityController<LoadConfirmationActivity> screen = Robolectric.buildActivity(LoadConfirmationActivity.class, intent).setup();
        Activity loads = screen.get();
        ListView list = loads.findViewById(android.R.id.list);
        // Waits until all three load rows (Cajas, Sobres, Pallet) are drawn, because row() only
        // searches child views that already exist.
        Device.waitFor(() -> list.getChildCount() == 3);

        // Cajas only gets a tick here, and its quantity is left alone. The stub is expected to
        // keep 12 for it at the end.
        row(list, "Cajas").findViewById(R.id.load_check).performClick();
        row(list, "Sobres").findViewById(R.id.txt_load_quantity).performClick();
        // Settles the UI first, then returns the dialog of the fragment under the quantity tag.
        Dialog quantity = quantityDialog(loads);
        ((EditText) quantity.findViewById(R.id.int_quantity)).setText("28");
        // Accepting commits the typed value, and the row text should then read "28".
        quantity.findViewById(R.id.layout_accept).performClick();
        Device.follow();
        assertEquals("28", ((TextView) row(list, "Sobres").findViewById(R.id.txt_load_quantity)).getText().toString());

        // To the background and back, a load still untouched: Android parcels the state the screen saves.
        Bundle state = new Bundle();
        // The calls run in the order Android uses when a screen goes to the background: pause,
        // save, stop. Writing the bundle to a Parcel makes the test fail if the saved state holds
        // anything that cannot be parcelled.
        screen.pause().saveInstanceState(state).stop();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.recycle();
        // The same activity instance comes back without being recreated, so list still refers to
        // its live view.
        screen.restart().start().resume();
        Device.follow();
        // Pallet is changed only after the round trip, which shows the screen still accepts edits
        // after restoring.
        row(list, "Pallet").findViewById(R.id.load_reject).performClick();

        loads.findViewById(R.id.layout_save_load_confirmation).performClick();
        // Saving finishes the screen, and the stub database is read only once that has happened.
        Device.waitFor(loads::isFinishing);
        // Expected stored values: load 1 has status 6 with its quantity kept at 12, load 2 has the
        // edited 28 with status 1, and load 3 has status 7 from the reject.
        assertEquals(6, load(1).path("status_id").asInt());
        assertEquals(12, load(1).path("quantity").asInt());
        assertEquals(28, load(2).path("quantity").asInt());
        assertEquals(1, load(2).path("status_id").asInt());
        assertEquals(7, load(3).path("status_id").asInt());
    }

    @Test
    public void loadRules() {
        // This test goes through menu(), since it needs no hold on the screen's lifecycle.
        Activity loads = menu(route(), R.id.action_load_confirmation);
        ListView list = loads.findViewById(android.R.id.list);
        Device.waitFor(() -> list.getChildCount() == 3);

        // Check then missing leaves the load missing.
        row(list, "Cajas").findViewById(R.id.load_check).performClick();
        row(list, "Cajas").findViewById(R.id.load_reject).performClick();
        Device.follow();
        // icon() compares the resource id each drawable was created from, so it checks the image
        // state without comparing bitmaps.
        assertEquals(R.drawable.icon_check_empty, icon(row(list, "Cajas"), R.id.load_check));
        assertEquals(R.drawable.icon_missing_filled, icon(row(list, "Cajas"), R.id.load_reject));
        // Only editable loads change their quantity, also on rows redrawn after an edit.
        row(list, "Pallet").findViewById(R.id.txt_load_quantity).performClick();
        Device.follow();
        // Device.follow comes first because fragment commits are deferred. An absent fragment
        // under the quantity tag then means the tap on Pallet opened nothing.
        assertNull(((AppCompatActivity) loads).getSupportFragmentManager().findFragmentByTag("fragment_dialog_load_qty"));
        // A quantity of 0 marks the load missing.
        row(list, "Sobres").findViewById(R.id.txt_load_quantity).performClick();
        Dialog quantity = quantityDialog(loads);
        ((EditText) quantity.findViewById(R.id.int_quantity)).setText("0");
        quantity.findViewById(R.id.layout_accept).performClick();
        Device.follow();
        assertEquals("0", ((TextView) row(list, "Sobres").findViewById(R.id.txt_load_quantity)).getText().toString());
        assertEquals(R.drawable.icon_missing_filled, icon(row(list, "Sobres"), R.id.load_reject));

        // Back with changes asks; discarding leaves without sending anything.
        loads.onBackPressed();
        Device.follow();
        // Cast to the support AlertDialog so its buttons can be fetched.
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains(loads.getString(R.string.unsaved_changes_dialog_message)));
        // On this dialog, the negative button is the discard choice.
        ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.follow();
        assertTrue(loads.isFinishing());
        // Load 1 keeps status 1 and load 2 keeps 30, so neither the Cajas marks nor the 0 reached
        // the stub.
        assertEquals(1, load(1).path("status_id").asInt());
        assertEquals(30, load(2).path("quantity").asInt());
    }

    @Test
    public void giveOrders() {
        // Giving starts from a started route, and menu() asserts the give entry is visible there.
        Activity give = menu(startedRoute(), R.id.action_give);
        assertTrue(give instanceof GiveActivity);
        ListView list = give.findViewById(R.id.listView);
        // Waits for both the adapter count of 5 and at least one drawn child, because find and row
        // search drawn views only.
        Device.waitFor(() -> list.getCount() == 5 && list.getChildCount() > 0);
        // No drawn row shows Av. Matta 1200.
        assertNull(find(list, "Av. Matta 1200"));

        row(list, "Av. Providencia 1234").findViewById(R.id.check_image).performClick();
        row(list, "Av. Apoquindo 4500").findViewById(R.id.check_image).performClick();
        ((EditText) give.findViewById(R.id.mEditText_recipient)).setText("22222222-2");
        // Success is detected by the "Exito" fragment on the platform fragment manager, not the
        // support one.
        give.findViewById(R.id.button_confirmar).performClick();
        Device.waitFor(() -> give.getFragmentManager().findFragmentByTag("Exito") != null);
        Device.follow();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(give.getString(R.string.success)));

        // Reads the last give operation the stub stored. The orders are compared as exact JSON
        // text, so their order matters.
        JsonNode op = operations().get(operations().size() - 1);
        assertEquals("conductor@drivin.test", op.path("from").asText());
        assertEquals("22222222-2", op.path("recipient").asText());
        assertEquals("[7001,7002]", op.path("orders").toString());
        // After a successful give, the recipient field is cleared.
        assertEquals("", ((EditText) give.findViewById(R.id.mEditText_recipient)).getText().toString());
    }

    @Test
    public void giveRefusals() {
        Activity give = menu(startedRoute(), R.id.action_give);
        ListView list = give.findViewById(R.id.listView);
        Device.waitFor(() -> list.getCount() == 5 && list.getChildCount() > 0);
        EditText recipient = give.findViewById(R.id.mEditText_recipient);

        // No RUT: the field says so.
        row(list, "Av. Apoquindo 4500").findViewById(R.id.check_image).performClick();
        give.findViewById(R.id.button_confirmar).performClick();
        // This is asserted without Device.follow, so the error has to be set during the click
        // itself.
        assertEquals(give.getString(R.string.must_insert_rut), String.valueOf(recipient.getError()));

        // Nothing ticked: a warning, nothing sent.
        row(list, "Av. Apoquindo 4500").findViewById(R.id.check_image).performClick();
        recipient.setText("22222222-2");
        give.findViewById(R.id.button_confirmar).performClick();
        Device.follow();
        // Once a RUT is entered, the earlier field error is gone.
        assertNull(recipient.getError());
        assertNotNull(give.getFragmentManager().findFragmentByTag("notify"));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(give.getString(R.string.must_select_atleast_order)));

        // A RUT the server doesn't know: its message is shown.
        row(list, "Av. Apoquindo 4500").findViewById(R.id.check_image).performClick();
        recipient.setText("33333333-3");
        give.findViewById(R.id.button_confirmar).performClick();
        Device.waitFor(() -> give.getFragmentManager().findFragmentByTag("error_novalid") != null);
        Device.follow();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("No hay un conductor con RUT 33333333-3"));
        // Only one give operation exists in the stub, so neither of the refused attempts above
        // stored anything.
        assertEquals(1, operations().size());
    }

    @Test
    public void receiveOrders() {
        // Receiving starts from the plans screen right after login, without opening a route.
        Activity plans = Device.login("conductor@drivin.test", "drivin123");
        Activity receive = menu(plans, R.id.action_receive);
        assertTrue(receive instanceof ReceiveActivity);

        receive.findViewById(R.id.mButton_operation).performClick();
        // Waits until the operation picker, an AlertDialog, is the latest dialog shown.
        Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Device.follow();
        Dialog picker = ShadowDialog.getLatestDialog();
        // find by type returns the first ListView in a depth-first walk of the dialog's views.
        ListView operations = (ListView) find(picker.getWindow().getDecorView(), ListView.class);
        assertTrue(texts(operations).contains("María González"));
        shadowOf(operations).performItemClick(0);

        ListView orders = receive.findViewById(R.id.listView);
        // After picking the operation, exactly one order row is expected.
        Device.waitFor(() -> orders.getChildCount() == 1);
        assertTrue(texts(orders).contains("ENT-7102"));
        assertTrue(texts(orders).contains("Av. Irarrázaval 2900"));
        row(orders, "ENT-7102").findViewById(R.id.check_image).performClick();
        receive.findViewById(R.id.button_confirmar).performClick();
        Device.waitFor(() -> receive.getFragmentManager().findFragmentByTag("exito") != null);
        Device.follow();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(receive.getString(R.string.success)));
        // Received rows are removed from the list.
        assertEquals(0, orders.getChildCount());

        // After receiving, order 7102 appears among route 1001's address results and no longer
        // among route 1002's.
        assertNotNull(orderIn(StubServer.route(1001), 7102));
        assertNull(orderIn(StubServer.route(1002), 7102));
    }

    @Test
    public void receiveRules() {
        Activity receive = menu(Device.login("conductor@drivin.test", "drivin123"), R.id.action_receive);

        // Confirming with nothing loaded does nothing; with orders loaded but none ticked, a warning.
        receive.findViewById(R.id.button_confirmar).performClick();
        Device.follow();
        // With no operation loaded, confirming opens no "notify" fragment.
        assertNull(receive.getFragmentManager().findFragmentByTag("notify"));
        receive.findViewById(R.id.mButton_operation).performClick();
        Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Device.follow();
        shadowOf((ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class)).performItemClick(0);
        ListView orders = receive.findViewById(R.id.listView);
        Device.waitFor(() -> orders.getChildCount() == 1);
        receive.findViewById(R.id.button_confirmar).performClick();
        Device.follow();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(receive.getString(R.string.must_select_atleast_order)));
        // The stub's first give operation still lists 7102, so confirming with nothing ticked sent
        // nothing.
        assertEquals("[7102]", StubServer.db.path("give_operations").get(0).path("orders").toString());

        // The receive notice shows its own text.
        Intent notice = new Intent("action.receive").putExtra("action.receive", "Juan Pérez le entregó 2 órdenes");
        // The broadcast uses the same string for the action and the extra key, and the screen is
        // expected to show the extra's text in a dialog.
        LocalBroadcastManager.getInstance(receive).sendBroadcast(notice);
        Device.follow();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Juan Pérez le entregó 2 órdenes"));
    }

    // ---- the way there, shared with ProofTest ----

    /**
     * The device's part for the tracking service: Robolectric connects a binding even to a service
     * that was never started, with a null binder; a device connects TrackingActivity's binding
     * (flags 0) only to a running service.
     */
    static void tracking() {
        Application app = RuntimeEnvironment.getApplication();
        // After this call, bindService to TrackingService returns false, so no connection callback
        // arrives, matching a device where the service is not running.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TrackingService.class));
    }

    /** Logs in as the seed driver and opens today's plan: the route screen, tracking off. */
    static RoutesActivity route() {
        Activity plans = Device.login("conductor@drivin.test", "drivin123");
        ListView list = plans.findViewById(android.R.id.list);
        Device.waitFor(() -> list.getChildCount() > 0);
        // The index of the matching row among the list's children is passed as the click position.
        shadowOf(list).performItemClick(list.indexOfChild(row(list, "Plan Santiago Centro")));
        // Device.follow returns the screen on top, and the wait polls until that screen is the
        // scenario detail.
        Device.waitFor(() -> Device.follow() instanceof DetailScenarioActivity);
        Device.sCurrent.findViewById(R.id.layout_continue_button).performClick();
        return (RoutesActivity) Device.follow();
    }

    /** The route screen after "Comenzar": the route started on the server and tracking on. */
    static RoutesActivity startedRoute() {
        RoutesActivity routes = route();
        routes.findViewById(R.id.mButton_plan).performClick();
        // Polls the session cache until it reports active tracking, which marks the start as done.
        Device.waitFor(() -> SessionCache.getCache(routes).getActiveTracking());
        Device.follow();
        return routes;
    }

    /** Taps a toolbar menu entry the user sees; returns the screen on top afterwards. */
    static Activity menu(Activity activity, int id) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        // The message includes the entry's title, so a failure names the menu item.
        assertTrue(item.getTitle() + " is visible", item.isVisible());
        activity.onOptionsItemSelected(item);
        return Device.follow();
    }

    /** The list row (ListView or RecyclerView child) holding a text. */
    static View row(ViewGroup list, String text) {
        View view = find(list, text);
        // Fails with the searched text if no view shows it.
        assertNotNull("row with " + text, view);
        while (view.getParent() != list) view = (View) view.getParent();
        return view;
    }

    /**
     * Depth-first search for the first TextView (subclasses such as EditText or Button included)
     * whose whole text equals the given text exactly. Returns null if there is none.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The same depth-first search, but matching by type. The starting view itself counts, so
     * calling it on a ListView returns that ListView.
     */
    static View find(View view, Class<? extends View> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible texts under a view, one a line. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // A view that is not VISIBLE returns nothing for its whole subtree. For example, a layout
        // holding a visible "A" and a gone "B" yields "A\n".
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private static int icon(View row, int id) {
        // getCreatedFromResId is the Robolectric shadow's record of the drawable resource the
        // image was loaded from.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Dialog quantityDialog(Activity loads) {
        // Settles the UI so the dialog fragment committed by the tap is attached before it is
        // looked up.
        Device.follow();
        DialogFragment fragment = (DialogFragment) ((AppCompatActivity) loads).getSupportFragmentManager()
                .findFragmentByTag("fragment_dialog_load_qty");
        assertNotNull("quantity dialog", fragment);
        return fragment.getDialog();
    }

    private static JsonNode load(int id) {
        // Scans the stub's loads in order and returns the first with a matching id, or null when
        // there is none.
        for (JsonNode l : StubServer.db.path("loads")) if (l.path("id").asInt() == id) return l;
        return null;
    }

    private static java.util.List<JsonNode> operations() {
        // Copies the stub's array into a list so callers can take its size and last element. Each
        // call reads the database's state at that moment.
        java.util.List<JsonNode> out = new java.util.ArrayList<>();
        StubServer.db.path("give_operations").forEach(out::add);
        return out;
    }

    private static JsonNode orderIn(JsonNode route, int orderId) {
        for (JsonNode a : route.path("addresses"))
            for (JsonNode res : a.path("results")) if (res.path("order").path("id").asInt() == orderId) return res;
        return null;
    }
}
