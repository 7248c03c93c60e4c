package com.evnetra.drivin.app.routes;

import static com.evnetra.drivin.app.routes.RouteJobsTest.openRoute;
import static com.evnetra.drivin.app.routes.RouteJobsTest.planButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evnetra.drivin.app.Device;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.DetailAddressActivity;
import com.evnetra.drivin.app.activities.GeorefActivity;
import com.evnetra.drivin.app.activities.OrdenesActivity;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.stub.StubServer;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The address jobs of issue 11 (detail, georeference, search by code, events, deliveries), from
 * the route screen of a started route.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class AddressJobsTest {

    private final RouteJobsTest mDevice = new RouteJobsTest();

    @Before
    public void freshProcess() throws Exception {
        mDevice.freshProcess();
    }

    @After
    public void drainBackgroundTasks() {
        mDevice.drainBackgroundTasks();
    }

    /** The route screen with the route started (tracking on). */
    static RoutesActivity startedRoute() {
        RoutesActivity routes = openRoute();
        planButton(routes).performClick();
        Device.waitFor(() -> planButton(routes).getText().toString().equals("Finalizar"));
        shadowOf(routes).getNextStartedService();
        return routes;
    }

    /** Taps the address row and returns the screen it opens. */
    static Activity tapRow(RoutesActivity routes, int row) {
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
        assertEquals("09:40", text(detail, R.id.lblETA));
        assertEquals("12", text(detail, R.id.lblVolume));
        assertEquals("1", text(detail, R.id.lblOrders));
        assertEquals("09:00 - 12:00", text(detail, R.id.lblTW));
        assertEquals("10", text(detail, R.id.lblST));

        detail.findViewById(R.id.layout_select_contact_method).performClick();
        Device.follow();
        DialogFragment contact = (DialogFragment) detail.getFragmentManager().findFragmentByTag("select contact method");
        contact.getDialog().findViewById(R.id.layout_contact_phone).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+56998765432", dial.getScheme() + ":" + dial.getData().getSchemeSpecificPart());
        contact.getDialog().findViewById(R.id.layout_contact_with_email).performClick();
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
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.follow();
        assertTrue(georef.isFinishing());

        // Back on the route, the list sends what changed: the server gets the driver's position
        // (the fix openRoute gave) as the address's.
        detail.finish();
        RouteJobsTest.comeBackTo(routes);
        Device.waitFor(() -> Math.abs(StubServer.address(5002).path("lat").asDouble() + 33.4570) < 1e-4);
        assertEquals(-70.6480, StubServer.address(5002).path("lng").asDouble(), 1e-4);
        assertTrue(StubServer.address(5002).path("is_georef").asBoolean());
    }
}
