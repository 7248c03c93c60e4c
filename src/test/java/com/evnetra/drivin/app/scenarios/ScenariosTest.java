/*
 * Robolectric scenario tests that log in through Device and check the plan list and what opens
 * from it. They cover reloading the rows as StubServer's routes change, opening a plan's summary
 * and what it leaves in SessionCache and on the server, the location-permission and GPS checks
 * before a plan opens, switching organization, and toggling availability. Several helpers idle the
 * main looper before reading views, so the assertions see work the screens have posted. Some tests
 * change StubServer's data in place and read it back afterwards to check what the app sent.
 */
package com.evnetra.drivin.app.scenarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.evnetra.drivin.app.Device;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.AvailabilityActivity;
import com.evnetra.drivin.app.activities.DetailScenarioActivity;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.activities.ScenariosActivity;
import com.evnetra.drivin.app.dialogs.ChangeOrganizationDialog;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.stub.StubServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The plan list and what hangs off it: reloading it, picking a plan (its summary), changing
 * organization and being available.
 */
@RunWith(RobolectricTestRunner.class)
public class ScenariosTest {

    private Application mApp;

    @Before
    public void freshDeviceWithGpsOn() {
        mApp = RuntimeEnvironment.getApplication();
        // GPS is switched on before every test so a plan tap is not stopped by the GPS-off alert;
        // a test that needs GPS off switches it off itself.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void planListShowsTheUsersPlansAndReloads() throws Exception {
        // Login is expected to land on the plan list, and the two rows must come back in exactly
        // this order.
        Activity screen = Device.login("conductor@drivin.test", "drivin123");
        assertTrue(screen instanceof ScenariosActivity);
        assertEquals("[Plan Santiago Centro, Plan Santiago Oriente]", rows(screen));

        // Yesterday's route is taken off the driver on the server: the refresh button shows it.
        ObjectNode yesterday = removeRoute(1003);
        // removeRoute takes the route out of StubServer.db's routes array in place and returns it,
        // so it can be appended again below; the row only disappears if this button fetches the
        // list again.
        screen.findViewById(R.id.mButton_refresh).performClick();
        // waitFor keeps calling rows, which idles the main looper each time, until the list reads
        // exactly one plan.
        Device.waitFor(() -> rows(screen).equals("[Plan Santiago Centro]"));

        // It comes back: a swipe down the list shows it again.
        ((ArrayNode) StubServer.db.get("routes")).add(yesterday);
        // The swipe is used instead of the button so the layout's refresh listener is checked as a
        // second way to reload.
        swipeDown(screen.findViewById(R.id.swipe_refresh));
        Device.waitFor(() -> rows(screen).equals("[Plan Santiago Centro, Plan Santiago Oriente]"));
    }

    @Test
    public void pickAPlanShowsItsSummaryAndContinuesToTheRoute() {
        Activity list = Device.login("conductor@drivin.test", "drivin123");
        // An hour passes on the device after login.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));

        // pick returns whatever screen is current after the tap, so the instanceof check is what
        // proves the summary opened.
        Activity detail = pick(list, 0);
        assertTrue(detail instanceof DetailScenarioActivity);
        assertEquals("Plan Santiago Centro", text(detail, R.id.text_plan_name));
        assertEquals("23", text(detail, R.id.text_kilometres));
        assertEquals("1 Hr", text(detail, R.id.text_estimated_time));
        // Only the shape is checked, because the day and month change with the date the test runs:
        // digits, one space, then a word with no spaces, as in "7 may".
        assertTrue(text(detail, R.id.text_date).matches("\\d+ \\S+"));
        assertEquals("ABCD12", text(detail, R.id.lblVehiclePlate));
        assertEquals("Juan Pérez", text(detail, R.id.txt_full_name));
        assertEquals("2", text(detail, R.id.mTextView_location2));
        assertEquals("3", text(detail, R.id.mTextView_location4));

        // What VehicleTask brought is in the session for the later screens.
        SessionCache cache = SessionCache.getCache(mApp);
        // ids renders each reason list as in "[10, 11]", so both the contents and the order of the
        // cached lists are checked.
        assertEquals(1001, cache.getRouteList().get(0).getId());
        assertEquals("[10, 11]", ids(cache.getReasonApprovedList()));
        assertEquals("[20, 21]", ids(cache.getmPickUpReasonList()));
        assertEquals("[30, 31, 32]", ids(cache.getmPickUpReasonList2()));
        assertEquals("[40, 41]", ids(cache.getmReasonsAuthVisit()));
        // The server's clock, not the one kept from login an hour ago.
        assertTrue(Math.abs(SettingsCache.getCache(mApp).getServerTime() - System.currentTimeMillis()) < 60000);

        // Back on the list with an address worked offline: the plan is picked again, and the
        // address goes to the server first.
        // Opened from the list, the summary is not its task's root (Robolectric makes each one a root).
        shadowOf(detail).setIsTaskRoot(false);
        detail.onBackPressed();
        // The back press has to finish the summary screen and return to the list before the plan
        // is picked again.
        assertTrue(detail.isFinishing());
        // The second address of the first cached route gets a comment and is flagged for update,
        // then becomes the only entry of the cache's address list, which sets up the state the
        // next pick is expected to upload.
        Address worked = cache.getRouteList().get(0).getAddresses().get(1);
        worked.SetComment("Recibe conserje");
        worked.setShouldUpdate(true);
        ArrayList<Address> addresses = new ArrayList<>();
        addresses.add(worked);
        cache.setAddressList(addresses);
        // pick waits until a new screen is current, so the upload this test expects must already
        // have reached StubServer, and address 5002 can be read without waiting.
        detail = pick(list, 0);
        assertTrue(detail instanceof DetailScenarioActivity);
        assertEquals("Recibe conserje", StubServer.address(5002).path("comment").asText());

        detail.findViewById(R.id.layout_continue_button).performClick();
        // peekNextStartedActivity reads the next recorded start without removing it from the
        // queue.
        Intent next = shadowOf(mApp).peekNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aPlanPickedWithoutLocationPermissionOrGpsOpensNothing() {
        Activity list = Device.login("conductor@drivin.test", "drivin123");
        ListView rows = list.findViewById(android.R.id.list);

        // No location permission: it is asked for; refused, the code's message shows.
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // performItemClick on the laid-out child runs the list's item listener as a real tap
        // would.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        // answerPermission replays the refusal into onRequestPermissionsResult with the request
        // code just recorded, then idles so the alert gets built.
        answerPermission(list, PackageManager.PERMISSION_DENIED);
        assertEquals(mApp.getString(R.string.dialog_alert_gps_permissions_not_granted_message), latestAlert());
        // opened drains the queue of started activities, so "[]" means no app screen has started
        // so far.
        assertEquals("[]", opened());

        // GPS off: the code's alert, and nothing opens.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted now, so only the GPS state can block this second row.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Idle first so the alert posted by the click exists before latestAlert reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.dialog_alert_gps_not_enabled_message), latestAlert());
        assertEquals("[]", opened());
        // A tap stopped by the GPS check must not leave an active scenario in the session.
        assertNull(SessionCache.getCache(mApp).getActiveScenario());

        // GPS back on, the permission asked again and granted: the plan waiting for it opens.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The permission is denied again so the tap asks for it instead of opening at once; it is
        // granted before the answer, so any check made while handling the result also sees it as
        // granted.
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answerPermission(list, PackageManager.PERMISSION_GRANTED);
        // Row 0, tapped while the request was pending, opens once the grant comes back, with no
        // second tap.
        Device.waitFor(() -> Device.follow() instanceof DetailScenarioActivity);
        assertEquals("Plan Santiago Centro", text(Device.sCurrent, R.id.text_plan_name));
    }

    @Test
    public void changeOrganizationFromThePlanListReloadsItForTheOtherOrganization() {
        Activity login = Device.start();
        ((EditText) login.findViewById(R.id.edit_username)).setText("multi@drivin.test");
        ((EditText) login.findViewById(R.id.edit_password)).setText("multi1234");
        // This account belongs to more than one organization, so after login the organization
        // dialog is awaited instead of the list.
        login.findViewById(R.id.layout_login).performClick();
        Device.waitFor(() -> dialog(login) != null);
        choose(login, "Transportes Norte");
        // Device.follow is polled until it moves off the login screen; sCurrent is then the chosen
        // organization's plan list.
        Device.waitFor(() -> Device.follow() != login);
        Activity screen = Device.sCurrent;
        Device.waitFor(() -> rows(screen).equals("[Plan Santiago Centro]"));

        shadowOf(screen).clickMenuItem(R.id.action_change_org);
        // Idle so the dialog fragment gets added; choose finds it through dialog, which returns
        // null before that and would make choose throw.
        shadowOf(Looper.getMainLooper()).idle();
        choose(screen, "Logística Costa");
        Device.waitFor(() -> rows(screen).equals("[Plan Valparaíso]"));

        // Switching organization must also swap the session's active vehicle, not only the rows of
        // the list.
        Vehicle vehicle = SessionCache.getCache(mApp).getActiveVehicle();
        assertEquals(2, vehicle.getOrganizationId());
        assertEquals(201, vehicle.getmUserId());
        assertFalse(vehicle.isHas_chat());

        // The plan of the new organization opens with its route.
        Activity detail = pick(screen, 0);
        assertEquals("Plan Valparaíso", text(detail, R.id.text_plan_name));
        assertEquals("IJKL56", text(detail, R.id.lblVehiclePlate));
    }

    @Test
    public void beAvailableForASameDaySchemaSendsTheAvailabilityAndThePosition() {
        Activity list = Device.login("conductor@drivin.test", "drivin123");
        shadowOf(list).clickMenuItem(R.id.action_be_available);
        Activity screen = Device.follow();
        assertTrue(screen instanceof AvailabilityActivity);
        Switch available = screen.findViewById(R.id.mSwitch_available);
        // The switch starts disabled, so it is only tapped once isEnabled turns true.
        Device.waitFor(available::isEnabled);
        Spinner schemas = screen.findViewById(R.id.mSpinnerSchemas);
        // This driver is offered exactly one schema, and it is already selected.
        assertEquals(1, schemas.getCount());
        assertEquals("Same day mañana", schemas.getSelectedItem());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.4372);
        fix.setLongitude(-70.6506);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // The fix is fed before the tap so the screen has a position to send; the test below
        // leaves it out and expects nothing sent.
        locationManager().simulateLocation(fix);

        available.performClick();
        // One track point on StubServer shows the tap's round trip has ended, so the status, the
        // spinner and the first availability record can then be checked together.
        Device.waitFor(() -> StubServer.trackPoints.size() == 1);
        assertEquals("Disponible en Same day mañana", text(screen, R.id.mTextView_status));
        // The schema spinner stays locked while the driver is available and is unlocked again
        // after the second tap turns availability off.
        assertFalse(schemas.isEnabled());
        // The first availability record carries schema id 2, the on flag and the latitude inside
        // body; the track point carries organization 1 and the same longitude.
        ObjectNode sent = StubServer.availability.get(0);
        assertEquals(2, sent.path("schema_id").asInt());
        assertTrue(sent.path("available").asBoolean());
        assertEquals(-33.4372, sent.path("body").path("lat").asDouble(), 1e-6);
        JsonNode point = StubServer.trackPoints.get(0);
        assertEquals(1, point.path("organization_id").asInt());
        assertEquals(-70.6506, point.path("lng").asDouble(), 1e-6);

        available.performClick();
        Device.waitFor(() -> text(screen, R.id.mTextView_status).equals("No disponible"));
        assertFalse(StubServer.availability.get(1).path("available").asBoolean());
        assertTrue(schemas.isEnabled());

        // The phone's identity can no longer be read: being available still reaches the server.
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // The third tap is made with READ_PHONE_STATE refused; a third record on StubServer shows
        // the availability was still sent.
        available.performClick();
        Device.waitFor(() -> StubServer.availability.size() == 3);
        assertTrue(StubServer.availability.get(2).path("available").asBoolean());
    }

    @Test
    public void beAvailableWithoutAPositionSendsNothing() {
        Activity list = Device.login("conductor@drivin.test", "drivin123");
        shadowOf(list).clickMenuItem(R.id.action_be_available);
        Activity screen = Device.follow();
        Switch available = screen.findViewById(R.id.mSwitch_available);
        Device.waitFor(available::isEnabled);

        // No fix was simulated here, so the screen has no position when the switch is tapped.
        available.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No es posible obtener información del gps", latestAlert());
        // After the alert the switch is back off, and StubServer has received no availability
        // record.
        assertFalse(available.isChecked());
        assertTrue(StubServer.availability.isEmpty());
    }

    // ---- helpers ----

    private org.robolectric.shadows.ShadowLocationManager locationManager() {
        // Shadow of the application's LocationManager, used to switch providers on and off and to
        // feed fixes.
        return shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Row texts of the plan list, joined by ArrayList.toString into a string such as "[Plan
     * Santiago Centro]".
     */
    private static String rows(Activity screen) {
        ListView list = screen.findViewById(android.R.id.list);
        ArrayList<String> out = new ArrayList<>();
        // Idles first so any adapter update posted by a reload is laid out; only children that
        // exist as views are read, so an empty list gives "[]".
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        return out.toString();
    }

    /** Taps a row of the plan list and returns the screen that opens. */
    private static Activity pick(Activity list, int position) {
        // The screen that is current before the tap, so the wait below can tell when a different
        // one has replaced it.
        Activity before = Device.sCurrent;
        ListView rows = list.findViewById(android.R.id.list);
        // The position is also passed as the row id, and the view is the laid-out child at that
        // position.
        rows.performItemClick(rows.getChildAt(position), position, position);
        Device.waitFor(() -> Device.follow() != before);
        return Device.sCurrent;
    }

    /** The app's screens started since the last look (the permission controller's is not one). */
    private String opened() {
        ArrayList<String> out = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so each call sees only the starts
        // since the previous call; intents without a component are skipped.
        for (Intent i; (i = shadowOf(mApp).getNextStartedActivity()) != null; )
            if (i.getComponent() != null) out.add(i.getComponent().getShortClassName());
        return out.toString();
    }

    /**
     * The cast fails if the view under this id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String ids(ArrayList<Reason> reasons) {
        ArrayList<Integer> out = new ArrayList<>();
        for (Reason r : reasons) out.add(r.getId());
        return out.toString();
    }

    private static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Message of the most recently shown alert dialog, or null when no alert has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static void answerPermission(Activity activity, int result) {
        // One result per requested permission, all with the same value, answered with the last
        // request's code so the activity handles it as its own.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
        // Idle so whatever the activity posts in response, such as an alert or a screen start,
        // gets run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ObjectNode removeRoute(int id) {
        // Iterator.remove takes the node out of the ArrayNode itself, so StubServer no longer
        // holds the route; the node is returned so it can be added back.
        for (Iterator<JsonNode> it = StubServer.db.get("routes").iterator(); it.hasNext(); ) {
            JsonNode r = it.next();
            if (r.path("id").asInt() == id) {
                it.remove();
                return (ObjectNode) r;
            }
        }
        throw new IllegalArgumentException("no route " + id);
    }

    /**
     * A swipe down the list: the spinner shows and, once its animation ends, the layout calls its
     * listener (Robolectric draws no frames, so the animation never ends by itself).
     */
    private static void swipeDown(SwipeRefreshLayout layout) throws Exception {
        layout.setRefreshing(true);
        // The listener is private in SwipeRefreshLayout, so it is read by reflection; if the field
        // does not exist, getDeclaredField throws NoSuchFieldException and the test fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * The first ChangeOrganizationDialog among the support fragments, or null until one has been
     * added.
     */
    private static ChangeOrganizationDialog dialog(Activity activity) {
        for (Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments())
            if (f instanceof ChangeOrganizationDialog) return (ChangeOrganizationDialog) f;
        return null;
    }

    /** Picks the organization by its name in the dialog's spinner and accepts. */
    private static void choose(Activity activity, String organization) {
        View view = dialog(activity).getView();
        Spinner spinner = view.findViewById(R.id.spinnerOrganizations);
        // Each matching entry is selected in turn, so with duplicate names the last one wins; with
        // no match the previous selection stays and accept is tapped anyway.
        for (int i = 0; i < spinner.getCount(); i++)
            if (organization.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        view.findViewById(R.id.buttonAccept).performClick();
    }
}
