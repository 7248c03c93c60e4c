/*
 * Walks the CxP pickup screens through helpers shared with PickupRegistrationTest: plan logs in,
 * pickup or hub opens the hub for a pickup code, tap returns the screen a tile opens, and type,
 * fill, choose and scan enter data that rows, text and dialog read back. Screens stay referenced
 * after back(), so a test returns to the same hub object and sees counters updated by its child
 * screens. Results that arrive later are polled with await, while refusals made on the screen
 * itself are asserted right after typing. On screens that check codes, online() is called once the
 * screen is open.
 */
package com.evnetra.drivin.app.cxp;

import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.await;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.back;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.choose;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.confirm;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.dialog;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.dismissDialogs;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.fill;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.follow;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.hub;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.online;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.pickup;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.plan;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.rows;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.scan;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.tap;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.text;
import static com.evnetra.drivin.app.cxp.PickupRegistrationTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.RegistroRetiroActivity;
import com.evnetra.drivin.app.activities.RetiroConsolidadoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/**
 * The rules the CxP pickup jobs rest on: the hub's totals and scanning threshold, the OT checks of
 * the category screens, what each screen refuses on its own, and the atacama client's limits.
 */
@RunWith(RobolectricTestRunner.class)
public class PickupRulesTest {

    @After
    public void settle() {
        // A fresh PickupRegistrationTest is made only to run its settle, so every test here ends
        // with that same cleanup step.
        new PickupRegistrationTest().settle();
    }

    /**
     * Save needs a total; up to the scanning threshold (5 here) every unit or labelled piece must be
     * scanned; the total must equal the pieces registered; a closed order can't be saved again.
     */
    @Test
    public void hubSavesOnlyWhenTheTotalsAddUp() {
        Activity plan = plan("conductor@drivin.test", "drivin123");
        Activity hub = pickup(plan, RegistroRetiroActivity.class, "RET-7003");
        // The unit-piece tile stays disabled until a total is typed, which is why the first Save,
        // with no total, comes before any piece is entered.
        assertFalse(hub.findViewById(R.id.layout_pieza_unitaria).isEnabled());
        tap(hub, R.id.mButton_save);
        assertEquals(hub.getString(R.string.total_quantity_cannot_empty), dialog(hub));
        dismissDialogs(hub);

        type(hub, R.id.mEditText_mainTotal, "3");
        Activity unit = tap(hub, R.id.layout_pieza_unitaria);
        choose(unit, R.id.mSpinner_product, "Sobre");
        choose(unit, R.id.mSpinner_service, "Express");
        type(unit, R.id.mEditText_pieceNumber, "3");
        // A typed count with no OT becomes a single row rather than one row per piece, so three
        // units show as one row.
        await(() -> rows(unit).equals(Collections.singletonList("Sin OT | 3  EXP")));
        back();
        assertEquals("3", text(hub, R.id.mTextView_NumUnitaria));
        tap(hub, R.id.mButton_save);
        // Total 3 is within the threshold of 5, so three units counted by hand instead of scanned
        // make Save answer must_scan_all.
        assertEquals(hub.getString(R.string.must_scan_all), dialog(hub));
        dismissDialogs(hub);

        Activity again = tap(hub, R.id.layout_pieza_unitaria);
        await(() -> rows(again).size() == 1);
        tap(again, R.id.mButton_deleteAll);
        // confirm answers the dialog tagged delete_all; the rows empty only after that answer.
        confirm(again, "delete_all");
        await(() -> rows(again).isEmpty());
        choose(again, R.id.mSpinner_product, "Sobre");
        choose(again, R.id.mSpinner_service, "Express");
        // Six units is above the threshold of 5, so a typed count passes the scanning rule; the
        // hub total 3 against 6 pieces now gives total_pieces_doesnot_match.
        type(again, R.id.mEditText_pieceNumber, "6");
        await(() -> rows(again).size() == 1);
        back();
        tap(hub, R.id.mButton_save);
        assertEquals(hub.getString(R.string.total_pieces_doesnot_match), dialog(hub));
        dismissDialogs(hub);

        // The edit icon is tapped before the total is retyped as 6, which equals the six
        // registered units, so Save finishes the hub.
        tap(hub, R.id.mImageView_edit);
        type(hub, R.id.mEditText_mainTotal, "6");
        tap(hub, R.id.mButton_save);
        assertTrue(hub.isFinishing());

        // Reopening the same code shows the saved order: total 6, with the total field, edit icon,
        // unit tile and Save all disabled; each failing assertion is labelled with the view's
        // resource entry name.
        Activity closed = pickup(plan, RegistroRetiroActivity.class, "RET-7003");
        assertEquals("6", text(closed, R.id.mEditText_mainTotal));
        for (int id : new int[]{R.id.mEditText_mainTotal, R.id.mImageView_edit, R.id.layout_pieza_unitaria, R.id.mButton_save}) {
            assertFalse(closed.getResources().getResourceEntryName(id), closed.findViewById(id).isEnabled());
        }
    }

    /**
     * An OT is refused with a bad check digit, when the server knows it as already picked, and when
     * it is already registered (leading zeros don't make it new); offline it is kept unchecked; a row
     * can be deleted; an OT typed with a trailing space is taken.
     */
    @Test
    public void otChecks() {
        Activity hub = hub(plan("conductor@drivin.test", "drivin123"), "RET-7003", "9");
        // The grouped-pieces tile is opened first so its manifest entry can be tapped.
        tap(hub, R.id.layout_piezas_agrupadas);
        Activity manifest = tap(hub, R.id.layout_manifiestoSinEti);
        online();
        // The piece count is filled before each OT, since an accepted OT becomes a row carrying
        // that count, as in "990000034 | 2".
        fill(manifest, R.id.mEditText_pieceNumber, "2");
        type(manifest, R.id.mEditText_ot, "990000002");
        assertEquals(manifest.getString(R.string.ot_not_valid), dialog(manifest));
        dismissDialogs(manifest);
        // This OT passes the local check; the refusal naming it comes later, hence await on the
        // dialog text.
        type(manifest, R.id.mEditText_ot, "990000012");
        await(() -> "OT 990000012 ya fue retirada".equals(dialog(manifest)));
        dismissDialogs(manifest);
        type(manifest, R.id.mEditText_ot, "990000034");
        await(() -> rows(manifest).size() == 1);
        fill(manifest, R.id.mEditText_pieceNumber, "2");
        // Three leading zeros in front of the 9-digit 990000034 already listed still match it, and
        // the refusal is immediate, without await.
        type(manifest, R.id.mEditText_ot, "000990000034");
        assertEquals(manifest.getString(R.string.ot_already_saved), dialog(manifest));
        dismissDialogs(manifest);

        // Going offline: Robolectric's ConnectivityManager shadow reports no active network, the
        // connectivity broadcast tells registered receivers, and follow() lets the app handle it
        // before the status label reads OFF.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        follow();
        assertEquals("OFF", text(manifest, R.id.mTextView_status_validation));
        fill(manifest, R.id.mEditText_pieceNumber, "3");
        // Offline, the same 990000012 refused while online is added as a second row with count 3.
        type(manifest, R.id.mEditText_ot, "990000012");
        await(() -> rows(manifest).size() == 2);
        assertEquals(Arrays.asList("990000034 | 2", "990000012 | 3"), rows(manifest));

        ListView list = manifest.findViewById(R.id.listView);
        // The row view for position 0 (990000034) is built straight from the list's adapter and
        // its delete button tapped; the confirmation is the dialog tagged delete_action.
        tap(list.getAdapter().getView(0, null, list).findViewById(R.id.mButton_delete));
        confirm(manifest, "delete_action");
        await(() -> rows(manifest).equals(Collections.singletonList("990000012 | 3")));
        back();
        // Back on the hub, the grouped counter equals the count of the one remaining row, 3.
        assertEquals("3", text(hub, R.id.mTextView_NumAgrupada));

        Activity labelled = tap(hub, R.id.layout_piezas_etiquetadas);
        // The trailing space is not kept in the accepted OT: the row shows 990000001 with count 1,
        // though no count was filled on this screen.
        type(labelled, R.id.mEditText_ot, "990000001 ");
        await(() -> rows(labelled).equals(Collections.singletonList("990000001 | 1")));
    }

    /**
     * What one screen refuses on its own: unit pieces don't mix typed counts with OTs, a pickup-point
     * code has 9 to 12 digits and must be pending at the server, an office sheet must be open.
     */
    @Test
    public void eachScreenRefusesItsOwnMistakes() {
        Activity hub = hub(plan("conductor@drivin.test", "drivin123"), "RET-7003", "9");
        Activity unit = tap(hub, R.id.layout_pieza_unitaria);
        choose(unit, R.id.mSpinner_product, "Sobre");
        choose(unit, R.id.mSpinner_service, "Express");
        type(unit, R.id.mEditText_pieceNumber, "2");
        await(() -> rows(unit).size() == 1);
        // Once a typed count has made a row, the OT field is disabled, so the OT is entered
        // through scan instead.
        assertFalse(unit.findViewById(R.id.mEditText_ot).isEnabled());
        scan("000990000001");
        // A scan after a typed count asks to clear the quantity entered; confirming with
        // delete_all removes the typed row.
        assertEquals(unit.getString(R.string.clean_quantity_entered), dialog(unit));
        confirm(unit, "delete_all");
        await(() -> rows(unit).isEmpty());
        back();

        // The CxP main tile opens the group that holds the pickup-point and office entries.
        tap(hub, R.id.layout_retiro_cxp_principal);
        Activity point = tap(hub, R.id.layout_retiro_pickup);
        online();
        // Eight digits is one short of the 9 to 12 range, refused without waiting.
        type(point, R.id.mEditText_ot, "12345678");
        assertEquals(point.getString(R.string.code_must_9_12_digits), dialog(point));
        dismissDialogs(point);
        // Nine digits passes the length rule; the refusal for this code is awaited.
        type(point, R.id.mEditText_ot, "500012354");
        await(() -> "Código 500012354 ya fue retirada".equals(dialog(point)));
        dismissDialogs(point);
        back();

        Activity office = tap(hub, R.id.layout_retiro_sucursal);
        online();
        fill(office, R.id.mEditText_pieceNumber, "2");
        type(office, R.id.mEditText_ot, "700000022");
        await(() -> "Planilla 700000022 ya fue cerrada".equals(dialog(office)));
        // The closed sheet leaves the list without any row.
        assertTrue(rows(office).isEmpty());
    }

    /**
     * An atacama client with the consolidated setting only allows consolidated pickups; there each
     * piece needs its own guide, never one already taken.
     */
    @Test
    public void atacamaClientOnlyConsolidates() {
        Activity hub = hub(plan("multi@drivin.test", "multi1234"), "RET-7103", "2");
        // Every entry tapped in the loops and the manifest below answers with this same
        // not_allowed text, read once here.
        String notAllowed = hub.getString(R.string.not_allowed);
        for (int id : new int[]{R.id.layout_pieza_unitaria, R.id.layout_piezas_etiquetadas}) {
            tap(hub, id);
            assertEquals(notAllowed, dialog(hub));
            dismissDialogs(hub);
        }
        // The CxP main group is opened to reach pickup and office, then left by its back arrow
        // before the grouped-pieces group is opened for its manifest entry.
        tap(hub, R.id.layout_retiro_cxp_principal);
        for (int id : new int[]{R.id.layout_retiro_pickup, R.id.layout_retiro_sucursal}) {
            tap(hub, id);
            assertEquals(notAllowed, dialog(hub));
            dismissDialogs(hub);
        }
        tap(hub, R.id.mButton_backArrowRetiroOficina);
        tap(hub, R.id.layout_piezas_agrupadas);
        tap(hub, R.id.layout_manifiestoSinEti);
        assertEquals(notAllowed, dialog(hub));
        dismissDialogs(hub);

        Activity consolidated = tap(hub, R.id.layout_consolidado);
        assertTrue(consolidated instanceof RetiroConsolidadoActivity);
        type(consolidated, R.id.mEditText_ot, "990000045");
        // An OT typed before any guide is added is refused with must_scan_guides.
        assertEquals(consolidated.getString(R.string.must_scan_guides), dialog(consolidated));
        dismissDialogs(consolidated);
        fill(consolidated, R.id.mEditText_pieceNumber, "2");
        tap(consolidated, R.id.mButton_openGuide);
        // The guide dialog is found by its tag add_guide_dialog; its view is kept so the same
        // field and buttons serve both additions and the close.
        DialogFragment guides = (DialogFragment) consolidated.getFragmentManager().findFragmentByTag("add_guide_dialog");
        View dialog = guides.getView();
        // The same guide 7001234 is added twice; the first is taken and the second gives
        // code_already_scanned.
        for (int i = 0; i < 2; i++) {
            ((EditText) dialog.findViewById(R.id.mEditText_guide)).setText("7001234");
            tap(dialog.findViewById(R.id.mButton_add));
        }
        assertEquals(consolidated.getString(R.string.code_already_scanned), dialog(consolidated));
        dismissDialogs(consolidated);
        tap(dialog.findViewById(R.id.mButton_close));
        // The dialog holds one guide for a piece count of 2, so adding is refused with
        // quantity_pices_mustbe_same_guides and no row is made.
        tap(consolidated, R.id.mButton_add);
        assertEquals(consolidated.getString(R.string.quantity_pices_mustbe_same_guides), dialog(consolidated));
        assertTrue(rows(consolidated).isEmpty());
    }
}
