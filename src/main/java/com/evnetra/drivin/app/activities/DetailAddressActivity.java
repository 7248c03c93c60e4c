/*
 * Shows the details of one delivery address by hosting a DetailAddressFragment built from the
 * address, order list and vehicle in the launching intent. getIntent packs those three values
 * under fixed keys, and onCreate reads them back and copies them into the fragment's arguments.
 * The options menu depends on the tracking state held in SessionCache. The menu actions act on
 * mAddress, which onResume overwrites with the cache's active address after onCreate has set it
 * from the intent.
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
import android.view.MenuInflater;
import android.view.MenuItem;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.fragments.AddEventFragment;
import com.evnetra.drivin.app.fragments.DetailAddressFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;

import java.util.ArrayList;

public class DetailAddressActivity extends AppCompatActivity {

    /**
     * Set first from the intent in onCreate, then replaced in every onResume by SessionCache's
     * active address, so the georef and add-event actions use the cached address rather than the
     * one handed to the fragment.
     */
    private Address mAddress;
    private ArrayList<Orden> mOrdenList;
    private Vehicle mVehicle;

    private DetailAddressFragment mDetailAddressFragment;
    /**
     * Address and vehicle are cast to Parcelable to select the Parcelable overload of putExtra;
     * the key strings must match those read in onCreate.
     */
    public static Intent getIntent(Context context
            , Address address
            , ArrayList<Orden> ordenes
            , Vehicle vehicle) {
        Intent intent = new Intent(context, DetailAddressActivity.class);
        intent.putExtra("address", (Parcelable) address);
        intent.putParcelableArrayListExtra("ordenes", ordenes);
        intent.putExtra("vehicle", (Parcelable) vehicle);

        return intent;
    }

    @Override
    public void onResume(){
        super.onResume();

        SessionCache cache = SessionCache.getCache(this);

        mAddress = cache.getActiveAddress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_address);

        mAddress = getIntent().getParcelableExtra("address");
        mVehicle = getIntent().getParcelableExtra("vehicle");

        mOrdenList = getIntent().getParcelableArrayListExtra("ordenes");

        // Replace fragment
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Looking the fragment up by tag first keeps a fragment restored after recreation from
        // being replaced by a second copy; in that case the transaction below is committed with no
        // operations.
        mDetailAddressFragment = (DetailAddressFragment) getFragmentManager().findFragmentByTag("fragment_ordenes");


        if(mDetailAddressFragment == null){
            mDetailAddressFragment = new DetailAddressFragment();

            Bundle args = new Bundle();
            args.putParcelable("address",mAddress);
            args.putParcelable("vehicle",mVehicle);
            args.putParcelableArrayList("ordenes",mOrdenList);
            mDetailAddressFragment.setArguments(args);

            transaction.replace(R.id.layout,mDetailAddressFragment,"fragment_ordenes");
        }

        transaction.commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();



        // With tracking active, the address menu is shown and the cached menu settings decide
        // whether its georef and add-event items are visible; otherwise the generic scenarios menu
        // is used.
        boolean activeTracking = SessionCache.getCache(this).getActiveTracking();

        if (activeTracking){
            inflater.inflate(R.menu.menu_detail_address, menu);

            AppSettings settings = SessionCache.getCache(this).getMenuSettings();

            MenuItem item = menu.findItem(R.id.action_georef_address);
            item.setVisible(settings.getGeoref());

            item = menu.findItem(R.id.action_add_event);
            item.setVisible(settings.getEvents());

        }else {
            inflater.inflate(R.menu.menu_scenarios, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_georef_address){
            startActivity(GeorefActivity.getIntent(this,mAddress));
        }else if(id == R.id.action_add_event){
            // The dialog is tied to the scenario id of mAddress, which by this point is the cached
            // active address set in onResume.
            AddEventFragment eventFragment = AddEventFragment.newInstance(DetailAddressActivity.this,mAddress.getAddressScenarioId());
            eventFragment.show(getFragmentManager(),"add event");
        }else if(id == R.id.action_logout){
            logout();
        }

        // Handled items are still passed to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /***************************************************************
     * Opciones del Menu de la actividad
     **************************************************************/

    private void logout() {
        SessionManager.logout(this);
    }

}
