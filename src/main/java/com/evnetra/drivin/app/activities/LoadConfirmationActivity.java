/*
 * Hosts the load confirmation screen in the activity_routes layout, reusing the fragment tagged
 * "load_confirmation" when the activity is recreated and adding a new one otherwise. It installs
 * the layout's toolbar as the action bar and inflates menu_vehicles, whose add-event item is shown
 * or hidden from the events flag in the cached AppSettings, both when the menu is built and on
 * later resumes. Choosing that item opens AddEventFragment as a dialog, and the back key goes to
 * the fragment first when it is a BackableFragment.
 */
package com.evnetra.drivin.app.activities;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.fragments.AddEventFragment;
import com.evnetra.drivin.app.fragments.BackableFragment;
import com.evnetra.drivin.app.fragments.LoadConfirmationFragment;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;

public class LoadConfirmationActivity extends AppCompatActivity {

    /**
     * Set in onCreate, either to the fragment the manager restored or to a fresh one;
     * onBackPressed consults it.
     */
    private LoadConfirmationFragment mLoadConfirmationFragment;
    /**
     * Null until onCreateOptionsMenu runs, so anything that touches menu items must check it
     * first.
     */
    private Menu mMenu;

    public static Intent getIntent(Context context) {
        Intent startIntent = new Intent(context, LoadConfirmationActivity.class);
        return startIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes);

        // After recreation the fragment manager restores the fragment by itself, so looking it up
        // by tag keeps a second copy from being added.
        mLoadConfirmationFragment = (LoadConfirmationFragment) getFragmentManager().findFragmentByTag("load_confirmation");

        if (mLoadConfirmationFragment == null) {
            mLoadConfirmationFragment = new LoadConfirmationFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.layout, mLoadConfirmationFragment, "load_confirmation");
            fragmentTransaction.commit();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void setMenuVisibility() {


        // Requires mMenu to be set, because the item lookup below goes through it.
        AppSettings menuSettings = SessionCache.getCache(LoadConfirmationActivity.this).getMenuSettings();

        MenuItem mAddEvent = mMenu.findItem(R.id.action_add_event);

        Boolean eventsEnabled = menuSettings.getEvents();

        mAddEvent.setVisible(eventsEnabled);


    }

    @Override
    public void onResume() {
        super.onResume();
        // The first onResume comes before the options menu exists, so this skips it; later resumes
        // reapply settings that may have changed while the screen was hidden.
        if (mMenu != null) {
            setMenuVisibility();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Kept before inflating so setMenuVisibility and onResume can reach the add-event item.
        mMenu = menu;
        inflater.inflate(R.menu.menu_vehicles, mMenu);

        setMenuVisibility();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_add_event) {

            AddEventFragment addEventFragment = AddEventFragment.newInstance(this, 0);
            addEventFragment.show(getFragmentManager(), "add event");

        }

        // The add-event item still falls through to the default handling, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    public void logout() {

        SessionManager.logout(this);

    }

    @Override
    public void onBackPressed() {

        boolean superBackPress = true;

        if (mLoadConfirmationFragment instanceof BackableFragment) {
            // A true result means the fragment consumed the press, so the default back handling is
            // skipped.
            superBackPress = !((BackableFragment) mLoadConfirmationFragment).onBackPressed();
        }

        if (superBackPress) {
            super.onBackPressed();
        }

    }
}
