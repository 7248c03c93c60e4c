/*
 * Hosts a GeorefFragment for one address. It takes the address from the launching intent on first
 * creation and from the saved-state bundle after recreation, and onSaveInstanceState stores it
 * again under the same key. The fragment is created and given the address as an argument only when
 * none with its tag already exists.
 */
package com.evnetra.drivin.app.activities;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.fragments.GeorefFragment;
import com.evnetra.drivin.app.model.Address;

public class GeorefActivity extends AppCompatActivity {

    private Address mAddress;

    private GeorefFragment mGeorefFragment;

    public static Intent getIntent(Context context, Address address) {
        Intent intent = new Intent(context, GeorefActivity.class);
        intent.putExtra("address",(Parcelable) address);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_georef);

        // A null bundle marks a first launch; on recreation, the address saved by
        // onSaveInstanceState is used instead of the intent's copy.
        if(savedInstanceState == null){
            mAddress = getIntent().getParcelableExtra("address");
        }else{
            mAddress = savedInstanceState.getParcelable("address");
        }

        // Replace fragment
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        mGeorefFragment = (GeorefFragment) getFragmentManager().findFragmentByTag("fragment_georef");
        if(mGeorefFragment == null) {

            mGeorefFragment = new GeorefFragment();

            Bundle args = new Bundle();
            args.putParcelable("address", mAddress);
            mGeorefFragment.setArguments(args);

            // When the tagged fragment was found, nothing is added and the transaction commits
            // empty.
            transaction.replace(R.id.layout, mGeorefFragment, "fragment_georef");
        }

        transaction.commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("address", mAddress);
    }

}
