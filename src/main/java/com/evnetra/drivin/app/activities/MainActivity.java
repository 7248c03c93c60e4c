package com.evnetra.drivin.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry activity with no UI of its own: it starts the login screen or rebuilds the previous screen
 * from the session cache, then finishes.
 */
public class MainActivity extends Activity {

    private SessionCache mSessionCache;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate for it to apply.
        setTheme(R.style.AppThemeNoActionBar_ProgressWhiteAccent);
        super.onCreate(savedInstanceState);
        mSessionCache = SessionCache.getCache(getApplicationContext());

        if (mSessionCache.getActiveSession() != null) {

            restoreState();

        } else {

            // No active session, so go to the login activity
            startActivity(LoginActivity.getIntent(this));
        }

        // Finishes in both branches so this activity never stays in the back stack.
        finish();

    }


    /**
     * Restores the activity stack from the cached session
     */
    private void restoreState() {

        List<Intent> intentList = new ArrayList<>();
        Vehicle vehicle = mSessionCache.getActiveVehicle();
        // If the vehicle is not null that means that the user has logged in
        if (vehicle != null) {
            if (mSessionCache.getScenarioList() != null) {

                Scenario scenario = SessionCache.getCache(this).getActiveScenario();
                ArrayList<Route> routeList = SessionCache.getCache(this).getRouteList();
                // A missing route list counts as empty, which leads to the scenario list.
                if (routeList == null) {
                    routeList = new ArrayList<>();
                }
                // If the scenario is not null that means that we have passed by the scenario list activity
                // If the route list size is 0 or the vehicle has no scenarios to do then push the scenario list activity
                if (scenario == null || routeList.size() == 0 || mSessionCache.getScenarioList().size() == 0) {
                    intentList.add(ScenariosActivity.getIntent(this, vehicle));
                } else {
                    intentList.add(RoutesActivity.getIntent(this, vehicle, scenario));
                }

            }
        }

        // Otherwise the user is not logged in, so push the login activity
        if (intentList.size() == 0) {
            intentList.add(LoginActivity.getIntent(this));
        }

        // Only one intent is ever in the list, so exactly one activity starts.
        startActivities(intentList.toArray(new Intent[intentList.size()]));

    }
}
