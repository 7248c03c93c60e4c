/*
 * Fills the whole window with a DeliveriesFragment placed in the content view, and getIntent
 * builds the intent that opens this screen.
 */
package com.evnetra.drivin.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evnetra.drivin.app.fragments.DeliveriesFragment;

/**
 * Screen listing the route's deliveries, hosting a DeliveriesFragment.
 */
public class DeliveriesActivity extends AppCompatActivity {

    public static Intent getIntent(Context context) {
        return new Intent(context, DeliveriesActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DeliveriesFragment(), "fragment_deliveries").commit();
        }
    }
}
