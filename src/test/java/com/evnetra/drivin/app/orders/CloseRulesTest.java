/*
 * Each test starts a route with startRoute, opens one address's orders screen, sets order
 * statuses, pictures and comments, and presses Save (layout_save_ordenes). A missing requirement
 * shows the message_error dialog, checked and dismissed by assertRequiredFields, or a toast, and
 * the active address in SessionCache stays open. Once nothing is missing, the test waits until the
 * routes screen is back in front and StubServer records the address closed, then reads its revisit
 * flag and the order's reason_id. OrdersTest.newProcess runs before every test and
 * OrdersTest.settle after.
 */
package com.evnetra.drivin.app.orders;

import static com.evnetra.drivin.app.orders.OrdersTest.FARMACIA;
import static com.evnetra.drivin.app.orders.OrdersTest.LIBRERIA;
import static com.evnetra.drivin.app.orders.OrdersTest.OFICINA;
import static com.evnetra.drivin.app.orders.OrdersTest.chooseText;
import static com.evnetra.drivin.app.orders.OrdersTest.comment;
import static com.evnetra.drivin.app.orders.OrdersTest.dialog;
import static com.evnetra.drivin.app.orders.OrdersTest.fix;
import static com.evnetra.drivin.app.orders.OrdersTest.go;
import static com.evnetra.drivin.app.orders.OrdersTest.items;
import static com.evnetra.drivin.app.orders.OrdersTest.list;
import static com.evnetra.drivin.app.orders.OrdersTest.orders;
import static com.evnetra.drivin.app.orders.OrdersTest.picture;
import static com.evnetra.drivin.app.orders.OrdersTest.positive;
import static com.evnetra.drivin.app.orders.OrdersTest.rows;
import static com.evnetra.drivin.app.orders.OrdersTest.startRoute;
import static com.evnetra.drivin.app.orders.OrdersTest.stops;
import static com.evnetra.drivin.app.orders.OrdersTest.tapOrder;
import static com.evnetra.drivin.app.orders.OrdersTest.texts;
import static com.evnetra.drivin.app.orders.OrdersTest.top;
import static com.evnetra.drivin.app.orders.OrdersTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.RadioButton;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.DrawingActivity;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.stub.StubServer;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the orders screen checks before it closes an address (OrdersFragment.closeAddress):
 * the first order's status, picture, signature fields, comment and reason, pending orders, the
 * manual stop and the revisit mark.
 */
@RunWith(RobolectricTestRunner.class)
public class CloseRulesTest {

    @Before
    public void setUp() {
        OrdersTest.newProcess();
    }

    @After
    public void tearDown() {
        OrdersTest.settle();
    }

    @Test
    public void rejectedDeliveryNeedsPictureAndCommentAndClosesForRevisit() {
        RoutesActivity routes = startRoute();
        fix(-33.4569, -70.6483);   // at the deposit, far from the address
        Activity orders = orders(routes, FARMACIA);

        orders.findViewById(R.id.layout_save_ordenes).performClick();
        // Save with no status chosen leaves the orders screen in front and opens no message_error
        // dialog.
        assertEquals(orders, go());
        assertNull(orders.getFragmentManager().findFragmentByTag("message_error"));

        orders.findViewById(R.id.ordenes_button_reject).performClick();
        chooseText(orders.findViewById(R.id.planets_spinner), "Dirección incorrecta");
        orders.findViewById(R.id.layout_save_ordenes).performClick();
        // Rejecting with a reason and nothing else fails the required-fields check.
        assertRequiredFields(orders);

        picture(orders, R.id.layout_take_picture, R.id.layout_imagen_sobrancia);
        // A comment of only spaces counts as none, so the check fails again and the address stays
        // open.
        comment(orders, R.id.layout_comment, "   ");
        orders.findViewById(R.id.layout_save_ordenes).performClick();
        assertRequiredFields(orders);
        assertFalse(SessionCache.getCache(orders).getActiveAddress().getClosed());

        comment(orders, R.id.layout_comment, "Número no existe");
        orders.findViewById(R.id.layout_save_ordenes).performClick();
        // Closing brings back the routes screen and marks address 5002 closed at the stub; the
        // wait covers both.
        waitFor(() -> top() == routes && StubServer.address(5002).path("closed").asBoolean());
        assertTrue(StubServer.address(5002).path("revisit").asBoolean());
        // Order 7001 carries reason id 2, the one chosen as Dirección incorrecta, and stops() is
        // still empty.
        assertEquals(2, StubServer.order(7001).path("reason_id").asInt());
        assertTrue(stops().isEmpty());

        // Set for revisit, the address stays open to work on.
        Activity again = orders(routes, FARMACIA);
        assertTrue(again.findViewById(R.id.ordenes_button_accept).isEnabled());
    }

    @Test
    public void acceptedDeliveryNeedsTheSignatureFields() {
        RoutesActivity routes = startRoute();
        fix(-33.42630, -70.61450);
        Activity orders = orders(routes, FARMACIA);
        orders.findViewById(R.id.ordenes_button_accept).performClick();
        chooseText(orders.findViewById(R.id.planets_spinner), "Entregado al titular");
        // Accepting with a reason marks the row Completo and stores reason id 10 on the first
        // order.
        assertEquals(list("ENT-7001 Completo"), rows(orders));
        assertEquals(Integer.valueOf(10), SessionCache.getCache(orders).getOrdenList().get(0).getReason_id());

        picture(orders, R.id.layout_take_picture, R.id.layout_imagen_timbre);
        // The picture sets hasImage on the active address, yet Save still fails the
        // required-fields check.
        assertTrue(SessionCache.getCache(orders).getActiveAddress().getHasImage());
        orders.findViewById(R.id.layout_save_ordenes).performClick();
        assertRequiredFields(orders);
        assertFalse(SessionCache.getCache(orders).getActiveAddress().getClosed());
        assertTrue(stops().isEmpty());
    }

    @Test
    public void anOrderLeftPendingKeepsTheAddressOpen() {
        RoutesActivity routes = startRoute();
        Activity orders = orders(routes, OFICINA);

        // The driver starts to accept the products, changes her mind and rejects them.
        Activity products = tapOrder(orders, "ENT-7002");
        products.findViewById(R.id.products_button_accept).performClick();
        go();
        products.findViewById(R.id.products_button_reject).performClick();
        go();
        // The reject reasons start with the prompt, followed by three reasons.
        assertEquals(list("Seleccione un motivo", "Cliente ausente", "Dirección incorrecta", "Producto dañado"),
                items(products.findViewById(R.id.planets_spinner)));
        chooseText(products.findViewById(R.id.planets_spinner), "Producto dañado");
        // Choosing a reason returns straight to the orders screen, where ENT-7002 shows Rechazado
        // with reason id 3.
        assertEquals(orders, top());
        assertEquals("ENT-7002 Rechazado", rows(orders).get(0));
        assertEquals(Integer.valueOf(3), SessionCache.getCache(orders).getOrdenList().get(0).getReason_id());

        picture(orders, R.id.layout_take_picture, R.id.layout_imagen_sobrancia);
        comment(orders, R.id.layout_comment, "Tóner y resmas mojados");
        orders.findViewById(R.id.layout_save_ordenes).performClick();
        assertEquals(orders, go());
        // Save answers with the cant_close_order toast instead of the required-fields dialog, and
        // the address stays open.
        assertEquals(orders.getString(R.string.cant_close_order), ShadowToast.getTextOfLatestToast());
        assertFalse(SessionCache.getCache(orders).getActiveAddress().getClosed());
    }

    @Test
    public void rejectedPickupRulesDependOnContactAndReason() {
        RoutesActivity routes = startRoute();
        Activity orders = orders(routes, LIBRERIA);

        rejectPickup(orders, R.id.radio_no_contact_client, "Visita fuera de hora");
        orders.findViewById(R.id.layout_save_ordenes).performClick();
        // No contact with Visita fuera de hora and no picture: the error asks for a picture of the
        // visited place, and positive dismisses it.
        DialogFragment message = dialog(orders, "message_error");
        assertTrue(texts(message.getDialog().getWindow().getDecorView()).contains(orders.getString(R.string.take_picture_visitedplace)));
        positive(message);

        picture(orders, R.id.layout_take_picture, R.id.layout_imagen_sobrancia);
        rejectPickup(orders, R.id.radio_no_contact_client, "Contacto sin respuesta");
        orders.findViewById(R.id.layout_save_ordenes).performClick();
        // With the picture taken, the reason Contacto sin respuesta still fails the
        // required-fields check.
        assertRequiredFields(orders);

        rejectPickup(orders, R.id.radio_contact_client, "Local cerrado");
        Activity signature = top();
        // Choosing contact opens DrawingActivity; leaving it with back gives no signature.
        assertTrue(signature instanceof DrawingActivity);
        signature.onBackPressed();
        go();
        comment(orders, R.id.layout_comment, "Atiende solo de tarde");
        orders.findViewById(R.id.layout_save_ordenes).performClick();
        // A comment added after the unsigned signature screen still fails the check.
        assertRequiredFields(orders);

        rejectPickup(orders, R.id.radio_no_contact_client, "Visita fuera de hora");
        orders.findViewById(R.id.layout_save_ordenes).performClick();
        // With the picture and no contact, Visita fuera de hora closes address 5004 without
        // revisit, and order 7003 gets reason id 32.
        waitFor(() -> top() == routes && StubServer.address(5004).path("closed").asBoolean());
        JsonNode address = StubServer.address(5004);
        assertFalse(address.path("revisit").asBoolean());
        assertEquals(32, StubServer.order(7003).path("reason_id").asInt());

        // Closed without revisit, the address opens read-only.
        Activity closed = orders(routes, LIBRERIA);
        // A closed_address message is shown, reject is disabled, and tapping RET-7003 opens no
        // status dialog.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(closed.getString(R.string.closed_address)));
        assertFalse(closed.findViewById(R.id.ordenes_button_reject).isEnabled());
        tapOrder(closed, "RET-7003");
        assertNull(closed.getFragmentManager().findFragmentByTag("change_order_status_dialog_2"));
    }

    /**
     * Opens the status dialog of RET-7003, taps rejected, checks the given contact radio, lets the
     * screen settle with go() before picking the reason, then accepts and settles again.
     */
    private static void rejectPickup(Activity orders, int contact, String reason) {
        tapOrder(orders, "RET-7003");
        DialogFragment dialog = dialog(orders, "change_order_status_dialog_2");
        dialog.getDialog().findViewById(R.id.mTextView_rejected).performClick();
        ((RadioButton) dialog.getDialog().findViewById(contact)).setChecked(true);
        go();
        chooseText(dialog.getDialog().findViewById(R.id.spinner_reasons_single), reason);
        dialog.getDialog().findViewById(R.id.btn_accept_change).performClick();
        go();
    }

    /**
     * Expects the message_error dialog with the required-fields text, dismisses it with its
     * positive button, and checks that the orders screen is still in front.
     */
    private static void assertRequiredFields(Activity orders) {
        DialogFragment error = dialog(orders, "message_error");
        assertTrue(texts(error.getDialog().getWindow().getDecorView())
                .contains(orders.getString(R.string.close_delivery_complete_requiredfields)));
        positive(error);
        assertEquals(orders, top());
    }
}
