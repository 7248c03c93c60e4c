/*
 * Shows a delivery address's orders by hosting an OrdersFragment. Whenever the screen is left or
 * paused, it writes the session's order list back into the active address. The address, vehicle
 * and order list arrive as intent extras and are saved under the same keys, so onCreate reads
 * either source the same way before passing them to the fragment as arguments. Leaving is guarded:
 * while the fragment holds scanned codes, back shows a confirmation dialog instead of finishing.
 */
package com.evnetra.drivin.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.fragments.AddEventFragment;
import com.evnetra.drivin.app.fragments.OrdersFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;

import java.util.ArrayList;

public class OrdenesActivity extends AppCompatActivity {
    private static String TAG ="OrdenesActivity";

    private Address mAddress;
    private OrdersFragment mOrdersFragment;
    private ArrayList<Orden> mOrdenList;
    private Vehicle mVehicle;

    /**
     * These keys must match the ones read in onCreate and saved in onSaveInstanceState; the casts
     * select the Parcelable overload of putExtra.
     */
    public static Intent getIntent(final Context context, final Address address, final ArrayList<Orden> ordenes, final Vehicle vehicle) {
        final Intent intent = new Intent(context, OrdenesActivity.class);
        intent.putExtra("address", (Parcelable) address);
        intent.putParcelableArrayListExtra("ordenes", ordenes);
        intent.putExtra("vehicle", (Parcelable) vehicle);
        return intent;
    }
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed: ");
        // A non-empty code list means scanned orders would be lost, so the user must confirm
        // first; an empty list leaves at once.
        if(mOrdersFragment.getCodeList().size()>0) showDialogMessage();
        else{
            // Copies the cache's order list into the active address, then pushes that address into
            // both the active slot and the address list so other screens see the latest orders.
            SessionCache sessionCache = SessionCache.getCache(this);
            mAddress = sessionCache.getActiveAddress();
            mAddress.setOrders(sessionCache.getOrdenList());
            sessionCache.setActiveAddress(mAddress);
            sessionCache.updateAddressList(mAddress);
            finish();
        }
    }
    private void showDialogMessage() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.sure_to_leave_losing_scannedorders))
                .setTitle(getString(R.string.dialog_title_warning));

        builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SessionCache sessionCache = SessionCache.getCache(OrdenesActivity.this);
                mAddress = sessionCache.getActiveAddress();
                mAddress.setOrders(sessionCache.getOrdenList());
                sessionCache.setActiveAddress(mAddress);
                sessionCache.updateAddressList(mAddress);
                finish();
            }
        });
        // A null listener only dismisses the dialog, which keeps the user on this screen with the
        // scanned codes intact.
        builder.setNegativeButton(getString(R.string.cancel), null);
        final AlertDialog dialog = builder.create();
        dialog.show();

    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause: ");
        // Repeats the back-press sync so the cache stays current when the app is backgrounded;
        // mAddress is reassigned to the cache's address here, so a later onSaveInstanceState
        // stores that address rather than the intent's.
        SessionCache sessionCache = SessionCache.getCache(this);
        mAddress = sessionCache.getActiveAddress();
        mAddress.setOrders(sessionCache.getOrdenList());
        sessionCache.setActiveAddress(mAddress);
        sessionCache.updateAddressList(mAddress);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("address", mAddress);
        outState.putParcelable("vehicle", mVehicle);
        outState.putParcelableArrayList("ordenes", mOrdenList);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordenes);
        // A null bundle means a fresh launch, so data comes from the intent; after recreation it
        // comes from the saved state under the same keys.
        if (savedInstanceState == null) {
            mAddress = getIntent().getParcelableExtra("address");
            mVehicle = getIntent().getParcelableExtra("vehicle");
            mOrdenList = getIntent().getParcelableArrayListExtra("ordenes");
        } else {
            mAddress = savedInstanceState.getParcelable("address");
            mVehicle = savedInstanceState.getParcelable("vehicle");
            mOrdenList = savedInstanceState.getParcelableArrayList("ordenes");
        }

        final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // After recreation the fragment manager restores the fragment under its tag, so it is
        // reused rather than replaced, and only a new fragment gets arguments; the commit runs in
        // both cases, possibly with nothing in it.
        mOrdersFragment = (OrdersFragment) getFragmentManager().findFragmentByTag("fragment_ordenes");
        if (mOrdersFragment == null) {
            mOrdersFragment = new OrdersFragment();
            final Bundle args = new Bundle();
            args.putParcelable("address",mAddress);
            args.putParcelable("vehicle",mVehicle);
            args.putParcelableArrayList("ordenes",mOrdenList);
            mOrdersFragment.setArguments(args);
            fragmentTransaction.replace(R.id.layout, mOrdersFragment, "fragment_ordenes");
        }
        fragmentTransaction.commit();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_orders, menu);
        // The add-event item is shown only when the session's menu settings enable events.
        menu.findItem(R.id.action_add_event).setVisible(SessionCache.getCache(this).getMenuSettings().getEvents());
        return true;
    }

    public void finish_closing(){
        Intent returnIntent = new Intent();
        // Reports RESULT_OK with a result extra of 1 to the launching activity before closing.
        returnIntent.putExtra("result", 1);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {


        if (item.getItemId() == R.id.action_add_event) {
            // Opens the add-event dialog for the address's scenario; super still runs for every
            // item.
            AddEventFragment.newInstance(this, mAddress.getAddressScenarioId()).show(getFragmentManager(), "add event");
        }
        return super.onOptionsItemSelected(item);
    }

    public void logout() {
        SessionManager.logout(this);
    }
}
