/*
 * Robolectric tests that start the app against StubServer, open a route and work through an
 * address's orders by tapping real views, then check the rows on screen, the session cache, the
 * local stop table and what the server recorded. A hand-kept stack of screens in sScreens plays
 * the platform's back stack. go() runs the main looper, builds each activity the app started,
 * answers camera intents with a generated JPEG, and closes finished screens while handing their
 * result to the screen below. startRoute must run first in every test, because it installs the
 * camera and tracking service and seeds the stack with the plan list; every other helper acts on
 * whatever is on top. waitFor spins the looper until a condition holds, since server answers
 * arrive on other threads, and tearDown drains the serial AsyncTask executor so no task runs into
 * the next test.
 */
package com.evnetra.drivin.app.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnetra.drivin.app.Device;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.DrawingActivity;
import com.evnetra.drivin.app.activities.NewScannerActivity;
import com.evnetra.drivin.app.activities.OrdenesActivity;
import com.evnetra.drivin.app.activities.PickupActivity;
import com.evnetra.drivin.app.activities.ProductsActivity;
import com.evnetra.drivin.app.activities.RegisterDataCODActivity;
import com.evnetra.drivin.app.activities.RegistroRetiroActivity;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.activities.SimpleOrderActivity;
import com.evnetra.drivin.app.activities.TakePhotoActivity;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.stub.StubServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The jobs on an address's orders, from the app's start against the stub server: the
 * orders screen, order and pickup status, products, SDD pickup, COD payment and the backpack
 * pickup address.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    // Route 1001 of conductor@drivin.test (stubs/server/seed.json).
    static final String FARMACIA = "Av. Providencia 1234";      // 5002: ENT-7001 with two products
    /**
     * Like FARMACIA above, each of these strings is searched for in tapAddress as the street
     * followed by a newline in a row's texts, so it must equal the street exactly as the route
     * list prints it.
     */
    static final String OFICINA = "Av. Apoquindo 4500";         // 5003: ENT with and without products, ECO, ECP, EPO, RET
    static final String LIBRERIA = "San Diego 850";             // 5004: RET-7003
    static final String TIENDA = "Huérfanos 1160";              // 5005: RML-7004 (backpack)
    static final String BOUTIQUE = "Eliodoro Yáñez 2100";       // 5006: RSD-7005 with two pieces

    /**
     * Empties the screen stack left by the previous test; startRoute then seeds it again with the
     * plan list.
     */
    @Before
    public void setUp() {
        newProcess();
    }

    /**
     * JUnit runs this after a failed test too, so the serial AsyncTask queue is drained whether or
     * not the assertions passed.
     */
    @After
    public void tearDown() {
        settle();
    }

    /**
     * Rejecting the only order at this address with a reason, a comment and a picture, then
     * saving, must close the address on the server with a revisit flag and store one manual stop
     * close to the position given.
     */
    @Test
    public void rejectAllThenSaveClosesTheAddressWithRevisit() {
        RoutesActivity routes = startRoute();
        // The position is at the address, so the stop recorded on closing gets a getDistanceToPod
        // below 50, as the last assertion checks.
        fix(-33.42640, -70.61455);
        Activity orders = orders(routes, FARMACIA);
        assertEquals(list("ENT-7001 Pendiente"), rows(orders));

        // The reject button brings up the reason spinner; choosing a reason is what turns the row
        // to rejected, as the check two lines down shows.
        orders.findViewById(R.id.ordenes_button_reject).performClick();
        chooseText(orders.findViewById(R.id.planets_spinner), "Cliente ausente");
        assertEquals(list("ENT-7001 Rechazado"), rows(orders));
        comment(orders, R.id.layout_comment, "Nadie en el local");
        // This picture is what the has_images_rejected flag checked on the server below depends on
        // in this test.
        picture(orders, R.id.layout_take_picture, R.id.layout_imagen_sobrancia);

        orders.findViewById(R.id.layout_save_ordenes).performClick();
        // Saving returns to the route list while the upload runs on another thread, so the wait
        // polls both the top screen and the server's closed flag.
        waitFor(() -> top() == routes && StubServer.address(5002).path("closed").asBoolean());
        JsonNode address = StubServer.address(5002);
        assertTrue(address.path("revisit").asBoolean());
        assertEquals("Nadie en el local", address.path("comment").asText());
        assertTrue(address.path("has_images_rejected").asBoolean());
        assertTrue(address.path("start_datetime").asLong() > 0);
        // The edit time may equal the start time when both are set in the same moment, hence >=
        // rather than >.
        assertTrue(address.path("edited_timestamp").asLong() >= address.path("start_datetime").asLong());
        JsonNode order = StubServer.order(7001);
        // These are the server's values for the rejected order: status 4, reason 1 and no units
        // delivered on its first item.
        assertEquals(4, order.path("order_status_id").asInt());
        assertEquals(1, order.path("reason_id").asInt());
        assertEquals(0, order.path("items").path(0).path("delivered_units").asInt());

        // stops() reads the app's local database, so this checks what the app stored rather than
        // what it uploaded: one manual stop, for this address on route 1001.
        List<DrivinStop> stops = stops();
        assertEquals(1, stops.size());
        assertTrue(stops.get(0).getManual());
        assertEquals(list(5002), stops.get(0).getAddressScenariosIds());
        assertEquals(Integer.valueOf(1001), stops.get(0).getRouteId());
        assertTrue(stops.get(0).getDistanceToPod() < 50);
    }

    /**
     * One order is marked partial through the scanner and then changed to rejected, while the
     * other rows keep their status and the pickup order gets a different dialog.
     */
    @Test
    public void orderStatusChangesTheTappedOrder() {
        RoutesActivity routes = startRoute();
        Activity orders = orders(routes, OFICINA);

        // The first tap on an order whose code was not scanned opens the scanner rather than the
        // status dialog.
        Activity scanner = tapOrder(orders, "ENT-7007");
        assertTrue(scanner instanceof NewScannerActivity);
        type(scanner, "ENT-7007");
        // Leaving the scanner asks for confirmation in a dialog tagged exit; once it is confirmed,
        // the orders screen is back on top.
        scanner.findViewById(R.id.mButtonExit).performClick();
        positive(dialog(scanner, "exit"));
        assertEquals(orders, top());
        // The status dialog is already open on the orders screen when the scanner closes.
        status(dialog(orders, "change_order_status_dialog"), R.id.txt_partial, "Producto dañado");

        // Only the tapped row changes and the list keeps its order, which the later tests rely on
        // when they read rows by index.
        assertEquals(list("ENT-7002 Pendiente", "ENT-7006 Pendiente", "ENT-7007 Parcial", "ECO-7008 Pendiente",
                "ECP-7009 Pendiente", "EPO-7010 Pendiente", "RET-7011 Pendiente"), rows(orders));
        // cachedOrder reads the session's active address, so this checks the stored order and not
        // only the text on screen.
        Orden partial = cachedOrder(orders, 7007);
        assertEquals(3, partial.getOrder_status_id());
        assertEquals(Integer.valueOf(3), partial.getReason_id());

        // Once a code is scanned, a tap goes straight to the dialog, which shows the tapped order's status.
        tapOrder(orders, "ENT-7007");
        DialogFragment again = dialog(orders, "change_order_status_dialog");
        assertTrue(((RadioButton) again.getDialog().findViewById(R.id.radio_partial)).isChecked());
        status(again, R.id.txt_rejected, "Cliente ausente");
        // Index 2 is ENT-7007's place in the seven-row list above; row 0 is checked to stay
        // pending.
        assertEquals("ENT-7007 Rechazado", rows(orders).get(2));
        assertEquals("ENT-7002 Pendiente", rows(orders).get(0));

        // The pickup order of this address gets the pickup dialog.
        tapOrder(orders, "RET-7011");
        // The pickup dialog's tag differs from the delivery dialog's; dialog() fails the test when
        // no fragment carries the tag.
        assertNotNull(dialog(orders, "change_order_status_dialog_2"));
    }

    /**
     * Accepting the cash-on-delivery order leads through a COD scan and a payment form, and the
     * split amounts must reach the server once the address is left.
     */
    @Test
    public void codPaymentDeliversTheEcoOrder() {
        RoutesActivity routes = startRoute();
        Activity orders = orders(routes, OFICINA);
        // The scanner that tapOrder returns gets the order's own code; the status dialog is then
        // open on the orders screen.
        type(tapOrder(orders, "ECO-7008"), "ECO-7008");
        status(dialog(orders, "change_order_status_dialog"), R.id.txt_accepted, "Entregado al titular");
        // Accepting this order opens a second scanner, titled for the COD document, instead of
        // completing it.
        Activity scanner = top();
        assertEquals(scanner.getString(R.string.scan_ot_cod), ((TextView) scanner.findViewById(R.id.mTextView_title)).getText());
        type(scanner, "410000087");

        Activity cod = top();
        assertTrue(cod instanceof RegisterDataCODActivity);
        // The total shows a thousands comma and two decimals; the 20000 cash and 5990 cheque below
        // add up to 25990 exactly.
        assertEquals("25,990.00", ((TextView) cod.findViewById(R.id.tv_mto_cod)).getText().toString());
        ((EditText) cod.findViewById(R.id.ed_mto_efectivo)).setText("20000");
        ((EditText) cod.findViewById(R.id.ed_mto_cheque)).setText("5990");
        cod.findViewById(R.id.mButton_finish).performClick();
        // Finishing closes the form, and close() delivers its result to the orders screen, which
        // is on top again.
        assertEquals(orders, go());
        assertEquals("ECO-7008 Completo", rows(orders).get(3));

        // The order reaches the server only after backing out to the route, so the wait comes
        // after leave.
        leave(orders, routes);
        JsonNode order = waitForServer(() -> StubServer.order(7008).path("order_status_id").asInt() == 2, 7008);
        assertEquals(10, order.path("reason_id").asInt());
        // The server keeps the cash amount in number_2 and the cheque amount in number_3.
        assertEquals(20000, order.path("number_2").asInt());
        assertEquals(5990, order.path("number_3").asInt());
    }

    /** Amounts with cents that add up to the COD price are accepted. */
    @Test
    public void codPaymentWithCentsThatAddUpDeliversTheOrder() {
        // The Runnable runs after login and before the plan is opened, so the route loads an order
        // whose number_1 is 10.3.
        RoutesActivity routes = startRoute(() -> StubServer.order(7008).put("number_1", 10.3));
        Activity orders = orders(routes, OFICINA);
        type(tapOrder(orders, "ECO-7008"), "ECO-7008");
        status(dialog(orders, "change_order_status_dialog"), R.id.txt_accepted, "Entregado al titular");
        type(top(), "410000087");
        Activity cod = top();
        ((EditText) cod.findViewById(R.id.ed_mto_efectivo)).setText("10.1");
        ((EditText) cod.findViewById(R.id.ed_mto_cheque)).setText("0.2");
        cod.findViewById(R.id.mButton_finish).performClick();
        assertEquals(orders, go());
        assertEquals("ECO-7008 Completo", rows(orders).get(3));
    }

    /**
     * An order that needs both COD and proof of delivery refuses a total one short of the price
     * and keeps the form open, then with the right total goes on to a POD scan and an upload.
     */
    @Test
    public void codPodPaymentMustMatchThenAsksThePodPhoto() {
        RoutesActivity routes = startRoute();
        Activity orders = orders(routes, OFICINA);
        type(tapOrder(orders, "ECP-7009"), "ECP-7009");
        status(dialog(orders, "change_order_status_dialog"), R.id.txt_accepted, "Entregado al titular");
        type(top(), "410000098");
        Activity cod = top();

        ((EditText) cod.findViewById(R.id.ed_mto_efectivo)).setText("10000");
        ((EditText) cod.findViewById(R.id.ed_mto_cheque)).setText("4999");
        cod.findViewById(R.id.mButton_finish).performClick();
        // The mismatch appears in a dialog tagged error_code; confirming it leaves the form on top
        // so the amounts can be changed.
        DialogFragment warning = dialog(cod, "error_code");
        assertTrue(texts(warning.getDialog().getWindow().getDecorView()).contains(cod.getString(R.string.total_not_match_price)));
        positive(warning);
        assertEquals(cod, top());

        ((EditText) cod.findViewById(R.id.ed_mto_cheque)).setText("5000");
        cod.findViewById(R.id.mButton_finish).performClick();
        // The right total leads to a scanner titled for the POD document rather than back to the
        // orders.
        Activity podScanner = go();
        assertEquals(cod.getString(R.string.scan_ot_pod), ((TextView) podScanner.findViewById(R.id.mTextView_title)).getText());
        type(podScanner, "420000091");
        assertEquals(orders, top());
        assertEquals("ECP-7009 Completo", rows(orders).get(4));
        // Completing the POD scan sets the active address's POD image flag and sends a file under
        // this address's poddigital path to StubServer.
        assertTrue(SessionCache.getCache(orders).getActiveAddress().getmHasImagePod());
        Orden paid = cachedOrder(orders, 7009);
        assertEquals(10000, paid.getMto_efectivo(), 0);
        assertEquals(5000, paid.getMto_cheque(), 0);
        assertTrue(StubServer.uploads.keySet().stream().anyMatch(k -> k.contains("/address_scenarios/5003/poddigital")));
    }

    /**
     * An order that needs only proof of delivery goes from acceptance straight to the POD scanner
     * and completes with reason 11, the same id the products test expects for this reason text.
     */
    @Test
    public void podPhotoDeliversTheEpoOrder() {
        RoutesActivity routes = startRoute();
        Activity orders = orders(routes, OFICINA);
        type(tapOrder(orders, "EPO-7010"), "EPO-7010");
        status(dialog(orders, "change_order_status_dialog"), R.id.txt_accepted, "Entregado a conserje");
        Activity scanner = top();
        assertEquals(scanner.getString(R.string.scan_ot_pod), ((TextView) scanner.findViewById(R.id.mTextView_title)).getText());
        type(scanner, "420000102");

        assertEquals(orders, top());
        assertEquals("EPO-7010 Completo", rows(orders).get(5));
        // Row 0 is checked to stay pending, so only the tapped order changed.
        assertEquals("ENT-7002 Pendiente", rows(orders).get(0));
        assertEquals(Integer.valueOf(11), cachedOrder(orders, 7010).getReason_id());
        assertTrue(SessionCache.getCache(orders).getActiveAddress().getmHasImagePod());
    }

    /**
     * Accepting a pickup order opens the pickup registration; rejecting it offers reasons that
     * depend on whether the client was contacted, and the chosen one leads to a signature.
     */
    @Test
    public void pickupStatusOpensTheRegistrationOrAsksTheContactReasons() {
        RoutesActivity routes = startRoute();
        Activity orders = orders(routes, LIBRERIA);
        tapOrder(orders, "RET-7003");
        DialogFragment dialog = dialog(orders, "change_order_status_dialog_2");
        dialog.getDialog().findViewById(R.id.mTextView_accepted).performClick();
        // The registration screen opens on top; backing out of it leaves the same dialog object on
        // the orders screen, so it is reused below.
        dialog.getDialog().findViewById(R.id.btn_accept_change).performClick();
        Activity registration = go();
        assertTrue(registration instanceof RegistroRetiroActivity);
        registration.onBackPressed();
        assertEquals(orders, go());

        dialog.getDialog().findViewById(R.id.mTextView_rejected).performClick();
        // go() after each click lets the dialog's handlers show the rejected options and refill
        // the spinner before they are read.
        go();
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.layout_rejected_options).getVisibility());
        ((RadioButton) dialog.getDialog().findViewById(R.id.radio_no_contact_client)).setChecked(true);
        Spinner reasons = dialog.getDialog().findViewById(R.id.spinner_reasons_single);
        go();
        // Both lists start with a prompt item, so a real reason is never at index 0.
        assertEquals(list("Seleccione un motivo", "Cliente no contactado", "Contacto sin respuesta", "Visita fuera de hora"), items(reasons));
        ((RadioButton) dialog.getDialog().findViewById(R.id.radio_contact_client)).setChecked(true);
        go();
        assertEquals(list("Seleccione un motivo", "Sin carga para retirar", "Local cerrado"), items(reasons));
        chooseText(reasons, "Local cerrado");
        dialog.getDialog().findViewById(R.id.btn_accept_change).performClick();
        // A contacted-client rejection asks for a signature; backing out of it still keeps the
        // chosen status and reason, as the row and reason 21 below show.
        Activity signature = go();
        assertTrue(signature instanceof DrawingActivity);
        signature.onBackPressed();
        go();

        assertEquals(list("RET-7003 Sin retiro de piezas"), rows(orders));
        assertEquals(Integer.valueOf(21), cachedOrder(orders, 7003).getReason_id());
    }

    /**
     * Accepting from the products screen with one reason marks every product fully delivered and
     * gives each product the order's reason.
     */
    @Test
    public void productsAcceptedAllAtOnceWithAReason() {
        RoutesActivity routes = startRoute();
        Activity orders = orders(routes, FARMACIA);
        Activity products = tapOrder(orders, "ENT-7001");
        assertTrue(products instanceof ProductsActivity);
        // Each row reads barcode, name, delivered over total and status, because rowsOf joins a
        // row's texts with spaces.
        assertEquals(list("7801234000011 Paracetamol 500 mg (caja) 0/10 Pendiente", "7801234000028 Jarabe para la tos 0/2 Pendiente"),
                productRows(products));

        products.findViewById(R.id.products_button_accept).performClick();
        chooseText(products.findViewById(R.id.planets_spinner), "Entregado a conserje");
        // The reason choice alone finishes the products screen, so the orders are on top without
        // pressing save.
        assertEquals(orders, top());
        assertEquals(list("ENT-7001 Completo"), rows(orders));
        Orden order = cachedOrder(orders, 7001);
        assertEquals(Integer.valueOf(11), order.getReason_id());
        // 10 and 2 are the totals shown as 0/10 and 0/2 before the accept.
        assertEquals(10, order.getProductos().get(0).getDelivered_units());
        assertEquals(2, order.getProductos().get(1).getDelivered_units());
        assertEquals(Integer.valueOf(11), order.getProductos().get(1).getReasonId());
    }

    /**
     * Both products are set in the detail screen, one partial with a picked count and one partial
     * with its count untouched, and they are saved together.
     */
    @Test
    public void oneProductAtATime() {
        RoutesActivity routes = startRoute();
        Activity orders = orders(routes, FARMACIA);
        Activity products = tapOrder(orders, "ENT-7001");
        ListView list = products.findViewById(android.R.id.list);
        // Building row 0's view and clicking it reaches the row's click handler, which opens the
        // product detail.
        list.getAdapter().getView(0, null, list).performClick();
        Activity detail = go();
        assertEquals("Estado: Pendiente", ((TextView) detail.findViewById(R.id.products_text_title_status)).getText().toString());
        // Its menu is the plan list's: logging out asks first.
        shadowOf(detail).clickMenuItem(R.id.action_logout);
        android.support.v7.app.AlertDialog logout = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cerrar sesión", logout.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        logout.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // pick sets 4 of the 10 units as delivered before the partial status is chosen.
        pick(detail.findViewById(R.id.numberPicker1), 4);
        detail.findViewById(R.id.products_button_partial).performClick();
        chooseText(detail.findViewById(R.id.planets_spinner), "Producto dañado");
        assertEquals("Estado: Rechazado parcial", ((TextView) detail.findViewById(R.id.products_text_title_status)).getText().toString());

        detail.findViewById(R.id.next_product).performClick();
        go();
        assertEquals("Jarabe para la tos", ((TextView) detail.findViewById(R.id.products_text_title)).getText().toString());
        detail.findViewById(R.id.products_button_partial).performClick();
        // The second product's picker is left alone, and the saved row below shows it at 2/2 with
        // a partial status.
        chooseText(detail.findViewById(R.id.planets_spinner), "Cliente ausente");

        // Being static, mAction outlives the screen and the test that set it, so it is set here to
        // make the result the same whatever ran before.
        NewScannerActivity.mAction = NewScannerActivity.ACTION_SCAN_OTCOD;   // as a COD scan earlier in the run leaves it
        detail.findViewById(R.id.button_scanner).performClick();
        Activity scanner = go();
        assertTrue(scanner instanceof NewScannerActivity);
        type(scanner, "7801234000011");
        scanner.onBackPressed();
        go();

        detail.findViewById(R.id.previous_product).performClick();
        go();
        assertEquals("Paracetamol 500 mg (caja)", ((TextView) detail.findViewById(R.id.products_text_title)).getText().toString());
        // Save closes the detail, returns to the products list and posts the toast checked below.
        detail.findViewById(R.id.layout_save_product).performClick();
        assertEquals(products, go());
        assertEquals(detail.getString(R.string.product_save_product), ShadowToast.getTextOfLatestToast());
        assertEquals(list("7801234000011 Paracetamol 500 mg (caja) 4/10 Parcial", "7801234000028 Jarabe para la tos 2/2 Parcial"),
                productRows(products));
        Orden order = cachedOrder(products, 7001);
        // The order as a whole takes status 3, the same status the partial order had in the status
        // dialog test.
        assertEquals(3, order.getOrder_status_id());
        assertEquals(Integer.valueOf(3), order.getProductos().get(0).getReasonId());
        assertEquals(Integer.valueOf(1), order.getProductos().get(1).getReasonId());
    }

    /**
     * The SDD pickup screen counts pieces as they are read, first from the device's reader
     * broadcast and then from the manual scanner, and refuses a code the order lacks.
     */
    @Test
    public void sddPickupMarksScannedPiecesLoaded() {
        RoutesActivity routes = startRoute();
        Activity orders = orders(routes, BOUTIQUE);
        tapOrder(orders, "RSD-7005");
        DialogFragment dialog = dialog(orders, "change_order_status_dialog_2");
        dialog.getDialog().findViewById(R.id.mTextView_accepted).performClick();
        dialog.getDialog().findViewById(R.id.btn_accept_change).performClick();
        Activity pickup = go();
        assertTrue(pickup instanceof PickupActivity);
        assertEquals(list("770000000011 0 Pendiente", "770000000022 0 Pendiente"), pickupRows(pickup));

        // The device's barcode reader reads a piece label.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("action.chilexpress.BARCODE_DATA").putExtra("data", "770000000011"));
        // go() runs the main looper so the broadcast is handled before the next step.
        go();
        pickup.findViewById(R.id.mButton_scan).performClick();
        type(go(), "770000000099");
        // A code missing from the order is reported in a dialog tagged message that quotes the
        // code; confirming it changes no count.
        DialogFragment notFound = dialog(pickup, "message");
        assertTrue(texts(notFound.getDialog().getWindow().getDecorView()).contains("770000000099"));
        positive(notFound);
        pickup.findViewById(R.id.mButton_scan).performClick();
        type(go(), "770000000022");
        // Each piece went from 0 to 1 and to Completo, one read through the broadcast and one
        // through the scanner.
        assertEquals(list("770000000011 1 Completo", "770000000022 1 Completo"), pickupRows(pickup));

        pickup.findViewById(R.id.buttonAccept).performClick();
        assertEquals(orders, go());
        assertEquals(list("RSD-7005 Retiro total de piezas"), rows(orders));

        leave(orders, routes);
        JsonNode order = waitForServer(() -> StubServer.order(7005).path("order_status_id").asInt() == 2, 7005);
        // Every piece on the server must show pickup status 2, one loaded unit and a non-empty
        // edit time.
        for (JsonNode piece : order.path("drivin_pickups")) {
            assertEquals(2, piece.path("pickup_status_id").asInt());
            assertEquals(1, piece.path("loaded_units").asInt());
            assertFalse(piece.path("edited_timestamp").asText().isEmpty());
        }
    }

    /**
     * A backpack address opens a single-order screen where the pickup status can be changed again;
     * the last choice, the comment and a picture reach the server when the address is closed.
     */
    @Test
    public void backpackAddressClosesWithStatusCommentAndPicture() {
        RoutesActivity routes = startRoute();
        fix(-33.4395, -70.6540);   // at the address: closing records a manual stop
        // Tapping this address opens the single-order screen directly, with no address detail in
        // between.
        Activity simple = tapAddress(routes, TIENDA);
        assertTrue(simple instanceof SimpleOrderActivity);

        // A rejection with client contact goes to the signature.
        simple.findViewById(R.id.layout_order_item).performClick();
        DialogFragment dialog = dialog(simple, "change_order_status_dialog_2");
        dialog.getDialog().findViewById(R.id.mTextView_rejected).performClick();
        ((RadioButton) dialog.getDialog().findViewById(R.id.radio_contact_client)).setChecked(true);
        go();
        chooseText(dialog.getDialog().findViewById(R.id.spinner_reasons_single), "Local cerrado");
        dialog.getDialog().findViewById(R.id.btn_accept_change).performClick();
        Activity signature = go();
        assertTrue(signature instanceof DrawingActivity);
        signature.onBackPressed();
        // Backing out of the signature returns to the single-order screen.
        assertEquals(simple, go());

        // The driver changes it to no contact.
        simple.findViewById(R.id.layout_order_item).performClick();
        dialog = dialog(simple, "change_order_status_dialog_2");
        dialog.getDialog().findViewById(R.id.mTextView_rejected).performClick();
        ((RadioButton) dialog.getDialog().findViewById(R.id.radio_no_contact_client)).setChecked(true);
        go();
        chooseText(dialog.getDialog().findViewById(R.id.spinner_reasons_single), "Cliente no contactado");
        dialog.getDialog().findViewById(R.id.btn_accept_change).performClick();
        go();
        // After the second choice the status text shows the no-contact pickup rejection.
        assertEquals(simple.getString(R.string.status_pickup_rejected_cxp), ((TextView) simple.findViewById(R.id.orden_status)).getText().toString());

        comment(simple, R.id.layout_comment, "Local sin atención");
        // Reopening the editor shows the saved text; cancelling leaves it unchanged.
        simple.findViewById(R.id.layout_comment).performClick();
        DialogFragment editor = dialog(simple, "dialog");
        assertEquals("Local sin atención", ((EditText) editor.getDialog().findViewById(R.id.txt_comment)).getText().toString());
        editor.getDialog().findViewById(R.id.layout_cancel).performClick();
        go();
        picture(simple, R.id.layout_picture, R.id.layout_imagen_sobrancia);

        simple.findViewById(R.id.button_close).performClick();
        // As in the first test, the close finishes on another thread, so the wait polls the top
        // screen and the server's closed flag.
        waitFor(() -> top() == routes && StubServer.address(5005).path("closed").asBoolean());
        JsonNode address = StubServer.address(5005);
        // Unlike the rejection at the first address, this close does not ask for a revisit.
        assertFalse(address.path("revisit").asBoolean());
        assertEquals("Local sin atención", address.path("comment").asText());
        assertTrue(address.path("start_datetime").asLong() > 0);
        // These are the server's values after the second, no-contact choice: status 4 and reason
        // 30.
        assertEquals(4, StubServer.order(7004).path("order_status_id").asInt());
        assertEquals(30, StubServer.order(7004).path("reason_id").asInt());
        // The stop recorded at the position given above lists only this address.
        assertEquals(list(5005), stops().get(0).getAddressScenariosIds());
    }

    // ---- the device: screens stacked as Android stacks them ----

    /** A screen on the stack, with the request it was started for (code -1 when not for a result). */
    static final class Screen {
        /**
         * Kept so tests can compare screens with == and read their views.
         */
        final Activity mActivity;
        /**
         * Null only for the plan list that startRoute adds, since Device.login built it outside
         * this stack; every lifecycle call checks for that before using it.
         */
        final ActivityController<? extends Activity> mController;
        /**
         * The target the instrumentation recorded when the screen was started, passed back when
         * its result is delivered.
         */
        final String mTarget;
        final int mRequestCode;

        Screen(Activity activity, ActivityController<? extends Activity> controller, String target, int requestCode) {
            mActivity = activity;
            mController = controller;
            mTarget = target;
            mRequestCode = requestCode;
        }
    }

    /**
     * Index 0 is the bottom screen and the last entry is the one on top; the list is static and
     * shared by all tests, which is why setUp clears it.
     */
    static final ArrayList<Screen> sScreens = new ArrayList<>();

    /** A new test starts with no screens of the last one. */
    static void newProcess() {
        sScreens.clear();
    }

    /**
     * Lets the app's background tasks of this test finish (their answers come through the main
     * looper), so none is left holding the shared task queue when the next test starts.
     */
    static void settle() {
        // The executor AsyncTasks run on by default; its private mActive and mTasks fields are
        // read by reflection to tell whether a task is still running or queued.
        Object executor = AsyncTask.SERIAL_EXECUTOR;
        // Each poll runs go() first so work posted to the main looper is handled while the
        // executor drains.
        Device.waitFor(() -> {
            go();
            return ReflectionHelpers.getField(executor, "mActive") == null
                    && ((java.util.Collection<?>) ReflectionHelpers.getField(executor, "mTasks")).isEmpty();
        });
    }

    /**
     * Fails on an empty stack, so startRoute must have seeded it.
     */
    static Activity top() {
        return sScreens.get(sScreens.size() - 1).mActivity;
    }

    /**
     * Runs the main looper, brings up the screens the app started (extras parcelled, the screen
     * below paused and stopped), answers the camera, and closes the screens that finished (their
     * result delivered to the screen below, which comes back); returns the one on top.
     */
    static Activity go() {
        Application app = RuntimeEnvironment.getApplication();
        // The loop ends at the first pass with nothing to open or close; the 100 passes bound a
        // chain of screens that keep starting others.
        for (int i = 0; i < 100; i++) {
            // Idling first lets click handlers and posted work start activities or finish the top
            // one before the checks below.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Camera intents have an action but no component to build, so they are answered in
            // place rather than pushed.
            if (next != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction())) {
                camera(next);
            } else if (next != null && next.getComponent() != null) {
                open(next);
            } else if (sScreens.size() > 1 && top().isFinishing()) {
                close();
            } else {
                break;
            }
        }
        return top();
    }

    /** Runs the looper, while network answers come on other threads, until the condition holds. */
    static Activity waitFor(BooleanSupplier condition) {
        Device.waitFor(() -> {
            go();
            return condition.getAsBoolean();
        });
        return go();
    }

    static JsonNode waitForServer(BooleanSupplier condition, int orderId) {
        waitFor(condition);
        return StubServer.order(orderId);
    }

    /**
     * Asks Robolectric's instrumentation shadow, by reflection, for the target and request code
     * the app gave when it started this intent; open and camera read both fields from the returned
     * object.
     */
    private static Object request(Intent started) {
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        return ReflectionHelpers.callInstanceMethod(instrumentation, "getTargetAndRequestCodeForIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, started));
    }

    private static void open(Intent started) {
        Object request = request(started);
        Screen below = sScreens.get(sScreens.size() - 1);
        // The screen below is paused before the new one is created and stopped after it, the order
        // Android uses when one activity covers another.
        if (below.mController != null) below.mController.pause();
        try {
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            // The new screen gets a parcelled copy, so extras that cannot be parcelled fail here
            // as they would on a device; setup() takes it through creation to resumed and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, parcelled(started)).setup();
            // The request code is -1 when the app asked for no result, which close() uses to skip
            // delivery.
            sScreens.add(new Screen(controller.get(), controller, ReflectionHelpers.getField(request, "target"),
                    (Integer) ReflectionHelpers.getField(request, "requestCode")));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below.mController != null) below.mController.stop();
    }

    private static void close() {
        // The finished screen leaves the stack first, so below is the new top.
        Screen done = sScreens.remove(sScreens.size() - 1);
        Screen below = sScreens.get(sScreens.size() - 1);
        // The leaving screen is paused, the one below restarted and resumed, and only then is the
        // leaving screen stopped and destroyed, matching Android's order for a finished activity.
        done.mController.pause();
        if (below.mController != null) below.mController.restart();
        // The result is delivered after restart and before resume, as Android delivers
        // onActivityResult before onResume.
        if (done.mRequestCode >= 0) {
            Intent data = shadowOf(done.mActivity).getResultIntent();
            shadowOf(below.mActivity).internalCallDispatchActivityResult(done.mTarget, done.mRequestCode,
                    shadowOf(done.mActivity).getResultCode(), data == null ? null : parcelled(data));
        }
        if (below.mController != null) below.mController.resume();
        done.mController.stop().destroy();
    }

    /** The copy Android makes of an intent and its extras when it crosses to another screen. */
    static Intent parcelled(Intent intent) {
        // Writing the intent into a Parcel and reading it back gives a copy whose Parcelable
        // extras are newly built objects, as they are after crossing to another screen.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Sets the test's class loader so the app's own Parcelable extras can be read from the
        // copy.
        copy.setExtrasClassLoader(OrdersTest.class.getClassLoader());
        return copy;
    }

    /** The camera app: takes a picture into the file the intent names and answers RESULT_OK. */
    private static void camera(Intent capture) {
        Object request = request(capture);
        // The app passes the target file as EXTRA_OUTPUT; getPath() is used because the uri is a
        // file uri.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 640 by 480 dark grey bitmap saved as JPEG at quality 90 gives the app a real image
        // file to read.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The result goes to the top screen without pushing a new one and carries no data, since
        // the picture is already in the file.
        shadowOf(top()).internalCallDispatchActivityResult(ReflectionHelpers.getField(request, "target"),
                (Integer) ReflectionHelpers.getField(request, "requestCode"), Activity.RESULT_OK, null);
    }

    /** The device's media store, as far as a camera intent with a file uri needs it: a scanned file keeps its uri. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * The other operations return empty answers; only call is used.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The device has a camera app and a media store. */
    static void cameraApp() {
        // Registers MediaStoreProvider under the media store authority so the app's content
        // resolver calls reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.camera";
        info.activityInfo.name = "com.android.camera.Camera";
        // With a resolve entry for the capture action, the app finds a camera to start, and go()
        // answers the intent it sends.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    /** Feeds the device a GPS fix. */
    static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        // Timed now, so it is the newest position the shadow location manager holds.
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        go();
    }

    // ---- the user's path ----

    /** Logs in as the driver, picks today's plan, continues to the route and starts it. */
    static RoutesActivity startRoute() {
        return startRoute(() -> { });
    }

    /** The same, with the server's data changed after the login. */
    static RoutesActivity startRoute(Runnable server) {
        Application app = RuntimeEnvironment.getApplication();
        // The camera and media store are set up before login so any screen can take pictures.
        cameraApp();
        // The tracking service is built directly and its binder registered, so the app's
        // bindService gets this instance.
        TrackingService service = Robolectric.setupService(TrackingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(TrackingService.getBindingIntent(app)));
        Activity plans = Device.login("conductor@drivin.test", "drivin123");
        // The server change runs after login and before the plan is tapped, so the route data
        // loaded next already carries it.
        server.run();
        // The stack is rebuilt with the plan list at its base, with no controller since login
        // built it elsewhere.
        sScreens.clear();
        sScreens.add(new Screen(plans, null, null, -1));
        ListView list = plans.findViewById(android.R.id.list);
        // The plan list fills from the network, so its first row is tapped only once rows are
        // there.
        Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity detail = waitFor(() -> top() != plans);
        detail.findViewById(R.id.layout_continue_button).performClick();
        RoutesActivity routes = (RoutesActivity) waitFor(() -> top() != detail);
        routes.findViewById(R.id.mButton_plan).performClick();
        // The route counts as started once the session cache reports tracking active.
        waitFor(() -> SessionCache.getCache(routes).getActiveTracking());
        return routes;
    }

    /** Taps the address row showing this street in the route list, once the list is loaded; returns the screen it opens. */
    static Activity tapAddress(RoutesActivity routes, String address1) {
        RecyclerView rows = ((DragListView) routes.findViewById(R.id.drag_list_view)).getRecyclerView();
        SwipeRefreshLayout refresh = routes.findViewById(R.id.swipe_refresh);
        Device.waitFor(() -> {
            go();
            // More than one item and no refresh running is taken as the address rows having
            // arrived.
            return rows.getAdapter().getItemCount() > 1 && !refresh.isRefreshing();
        });
        // The recycler only creates child views after a measure and layout pass; 1000 by 6000
        // pixels is tall enough for the rows these tests tap.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 6000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The street followed by a newline must appear in the row's texts, so a street that is
            // only the start of a longer line does not match.
            if (texts(rows.getChildAt(i)).contains(address1 + "\n")) {
                rows.getChildAt(i).performClick();
                return waitFor(() -> top() != routes);
            }
        }
        throw new AssertionError("no row " + address1);
    }

    /** From the route to an address's orders: the address detail, then Continue. */
    static Activity orders(RoutesActivity routes, String address1) {
        Activity detail = tapAddress(routes, address1);
        // Continue on the address detail opens the orders screen, which is then checked to be
        // OrdenesActivity.
        detail.findViewById(R.id.layout_continue_button).performClick();
        Activity orders = waitFor(() -> top() != detail);
        assertTrue(orders instanceof OrdenesActivity);
        return orders;
    }

    /** Back from the orders (confirming when codes were scanned) and from the address detail to the route. */
    static void leave(Activity orders, RoutesActivity routes) {
        // Back on the orders screen either leaves it at once or, when codes were scanned, raises a
        // confirmation and leaves the orders on top.
        orders.onBackPressed();
        go();
        if (top() == orders) {
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            go();
        }
        // Then back from the address detail, which must land on the route list.
        top().onBackPressed();
        assertEquals(routes, go());
    }

    /** The order rows as the list shows them: "code status". */
    static List<String> rows(Activity orders) {
        ListView list = orders.findViewById(android.R.id.list);
        Adapter adapter = list.getAdapter();
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Each row view is built fresh from the adapter rather than read from the list's
            // children, so rows off screen are included.
            out.add(((TextView) row.findViewById(R.id.list_item_ordenes_textview)).getText() + " "
                    + ((TextView) row.findViewById(R.id.orden_status)).getText());
        }
        return out;
    }

    static List<String> productRows(Activity products) {
        return rowsOf(products.findViewById(android.R.id.list));
    }

    static List<String> pickupRows(Activity pickup) {
        return rowsOf(pickup.findViewById(R.id.listView));
    }

    private static List<String> rowsOf(ListView list) {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // texts() ends each text with a newline; trimming and turning the newlines into spaces
            // gives one line per row.
            out.add(texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' '));
        }
        return out;
    }

    /** Taps the order row with this code, scrolled into view as a user would. */
    static Activity tapOrder(Activity orders, String code) {
        ListView list = orders.findViewById(android.R.id.list);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // The code must equal the row's code text exactly; a row is built for each position
            // until one matches.
            if (((TextView) row.findViewById(R.id.list_item_ordenes_textview)).getText().toString().equals(code)) {
                row.performClick();
                return go();
            }
        }
        throw new AssertionError("no order " + code);
    }

    /** In the scanner: types a code and presses the search key. */
    static void type(Activity scanner, String code) {
        ((EditText) scanner.findViewById(R.id.mEditText)).setText(code);
        scanner.findViewById(R.id.mButton).performClick();
        go();
    }

    /** The status dialog: the status, then the reason with this text, then Accept. */
    static void status(DialogFragment dialog, int statusText, String reason) {
        // go() after the status click lets the dialog fill the reason spinner for that status
        // before a reason is chosen.
        dialog.getDialog().findViewById(statusText).performClick();
        go();
        chooseText(dialog.getDialog().findViewById(R.id.spinner_reasons_single), reason);
        dialog.getDialog().findViewById(R.id.btn_accept_change).performClick();
        go();
    }

    /** Picks the item with this text in a spinner's list as a user does (one selection event). */
    static void chooseText(Spinner spinner, String text) {
        // go() first so an adapter refilled by posted work is current before its items are read.
        go();
        int position = items(spinner).indexOf(text);
        assertTrue(text + " not in " + items(spinner), position >= 0);
        // With animate false the selection is applied at once, and the listener's single event is
        // handled when the looper runs.
        spinner.setSelection(position, false);
        go();
    }

    static List<String> items(Spinner spinner) {
        ArrayList<String> out = new ArrayList<>();
        // Items are compared through String.valueOf, so each item must print as the label the
        // spinner shows.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) out.add(String.valueOf(spinner.getAdapter().getItem(i)));
        return out;
    }

    /** Turns a number picker to a value, as a user's swipe does. */
    static void pick(NumberPicker picker, int value) {
        // setValueInternal with notify true calls the value-change listener as a swipe does, which
        // NumberPicker.setValue does not.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, value), ReflectionHelpers.ClassParameter.from(boolean.class, true));
        go();
    }

    /** Writes the address comment in its editor. */
    static void comment(Activity host, int commentButton, String text) {
        host.findViewById(commentButton).performClick();
        // The comment editor is a dialog fragment tagged dialog on the host screen.
        DialogFragment editor = dialog(host, "dialog");
        ((EditText) editor.getDialog().findViewById(R.id.txt_comment)).setText(text);
        editor.getDialog().findViewById(R.id.layout_accept).performClick();
        go();
    }

    /** Takes a picture of the given kind through the pictures screen and comes back. */
    static void picture(Activity host, int pictureButton, int kind) {
        host.findViewById(pictureButton).performClick();
        // The pictures screen opens on top; tapping the given kind opens TakePhotoActivity, whose
        // camera request go() answers.
        Activity pictures = go();
        pictures.findViewById(kind).performClick();
        Activity photo = go();
        assertTrue(photo instanceof TakePhotoActivity);
        // Back from the photo screen and then from the pictures screen must return to the host.
        photo.onBackPressed();
        go();
        pictures.onBackPressed();
        assertEquals(host, go());
    }

    static DialogFragment dialog(Activity activity, String tag) {
        go();
        // Looks the tag up in the framework fragment manager, so dialogs held by a support
        // fragment manager are not found here.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, dialog);
        return dialog;
    }

    static void positive(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        go();
    }

    static Orden cachedOrder(Context context, int id) {
        // Searches only the session cache's active address, so it finds orders of the address
        // currently open.
        for (Orden orden : SessionCache.getCache(context).getActiveAddress().getOrders()) {
            if (orden.getId() == id) return orden;
        }
        throw new AssertionError("no order " + id);
    }

    static List<DrivinStop> stops() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<DrivinStop> out = new ArrayList<>();
        // The cursor is closed by try-with-resources; each row becomes a DrivinStop through its
        // own factory.
        try (Cursor cursor = Database.getDatabase(context).getStops()) {
            while (cursor.moveToNext()) out.add(DrivinStop.getInstanceFromCursor(context, cursor));
        }
        return out;
    }

    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        texts(view, sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        // Depth first, each TextView's text followed by a newline, so Button and EditText children
        // count too.
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    @SafeVarargs
    static <T> List<T> list(T... items) {
        // Arrays.asList gives a fixed-size list whose equals compares element by element with any
        // List, as the assertions need.
        return java.util.Arrays.asList(items);
    }
}
