/*
 * Hosts one TakePhotoFragment for either an order or an address taken from the launching intent,
 * and copies the intent's extras into the fragment's arguments. onCreate reads the extras,
 * finishes when both the order and the address are missing, and reuses any fragment already
 * registered under the tag "Drivin_Take_Photo". The toolbar offers an add-event dialog whose
 * visibility comes from the cached menu settings. The offline product update callback closes the
 * screen.
 */
package com.evnetra.drivin.app.activities;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.fragments.AddEventFragment;
import com.evnetra.drivin.app.fragments.TakePhotoFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.dao.RemoteProductDao;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;

public class TakePhotoActivity extends AppCompatActivity implements RemoteProductDao.onUpdateComplete {

    private TakePhotoFragment mPhotoFragment;

    private boolean cerrarActivity;

    private Orden mOrden;

    private Address mAddress;

    private boolean podDigital;

    /**
     * Launches the screen for an address only: no "orden" or "cerrarboolean" extra is set, so
     * onCreate reads them as null and false. The cast selects the Parcelable overload of putExtra,
     * which matches the getParcelableExtra call in onCreate.
     */
    public static Intent getIntent(final Context context, final Address address, final boolean pushDigital) {
        Intent intent = new Intent(context, TakePhotoActivity.class);
        intent.putExtra("poddigital", pushDigital);
        intent.putExtra("address", (Parcelable) address);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);

        cerrarActivity = getIntent().getBooleanExtra("cerrarboolean", false);

        mOrden = getIntent().getParcelableExtra("orden");
        mAddress = getIntent().getParcelableExtra("address");
        podDigital = getIntent().getBooleanExtra("poddigital", false);

        if (mOrden == null && mAddress == null) finish();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // After recreation the framework restores the fragment under this tag, so it is reused as
        // it is; only a fresh instance gets arguments and is placed into R.id.layout.
        mPhotoFragment = (TakePhotoFragment) getFragmentManager().findFragmentByTag("Drivin_Take_Photo");
        if (mPhotoFragment == null) {

            mPhotoFragment = new TakePhotoFragment();
            final Bundle arguments = new Bundle();
            // The order wins when both are present, so the fragment receives exactly one of
            // "orden" or "address", plus both boolean flags.
            if (mOrden != null) {
                arguments.putParcelable("orden", mOrden);
            } else {
                arguments.putParcelable("address", mAddress);
            }
            arguments.putBoolean("cerrarboolean", cerrarActivity);
            arguments.putBoolean("poddigital", podDigital);
            mPhotoFragment.setArguments(arguments);

            ft.replace(R.id.layout, mPhotoFragment, "Drivin_Take_Photo");
        }
        // The transaction is empty when the fragment was found. Allowing state loss avoids the
        // IllegalStateException that commit() throws once instance state has been saved.
        ft.commitAllowingStateLoss();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Both branches only finish; the toolbar home button also arrives here through
        // onOptionsItemSelected.
        if (mAddress != null) {
            finish();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_orders, menu);
        // The add-event item is shown only when the cached menu settings enable events.
        menu.findItem(R.id.action_add_event).setVisible(SessionCache.getCache(this).getMenuSettings().getEvents());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_add_event:
                // Only opens when the activity was started with an address.
                if (mAddress != null) {
                    AddEventFragment.newInstance(this, mAddress.getAddressScenarioId()).show(getFragmentManager(), "add event");
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Handled items still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        SessionManager.logout(this);
    }

    @Override
    public void onTaskUpdateProductsOffline() {
        finish();
    }
}
