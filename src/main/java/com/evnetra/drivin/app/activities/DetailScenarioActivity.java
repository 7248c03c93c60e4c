/*
 * Shows the details of one scenario by hosting a DetailScenarioFragment built from the scenario
 * and vehicle in the launching intent. While the activity lives, it installs a process-wide
 * uncaught exception handler. That handler clears the active_detalle_scenario flag in shared
 * preferences and then hands the crash to the handler that was installed before it. onDestroy puts
 * that earlier handler back. Pressing back from the task root opens ScenariosActivity for the same
 * vehicle instead of simply closing.
 */
package com.evnetra.drivin.app.activities;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.fragments.AddEventFragment;
import com.evnetra.drivin.app.fragments.DetailScenarioFragment;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionManager;

public class DetailScenarioActivity extends AppCompatActivity {

    private Vehicle mVehicle;

    private Scenario mScenario;

    private DetailScenarioFragment mDetailScenarioFragment;

    /**
     * The default handler that was in place when onCreate ran; onDestroy restores it.
     */
    private Thread.UncaughtExceptionHandler mPreviousHandler;

    /**
     * Kept so onDestroy can tell whether the current default handler is still this one.
     */
    private Thread.UncaughtExceptionHandler mCrashHandler;

    public static Intent getIntent(Context context,Scenario scenario,Vehicle vehicle) {
        Intent intent = new Intent(context, DetailScenarioActivity.class);
        intent.putExtra("scenario",(Parcelable) scenario);
        intent.putExtra("vehicle",(Parcelable) vehicle);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_scenario);


        // Captured before replacement so the crash handler can delegate to it, and the process
        // then ends the way it would without this activity.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        mPreviousHandler = defaultHandler;
        mCrashHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                SharedPreferences mPreferences = getSharedPreferences("OURINFO", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPreferences.edit();

                editor.putBoolean("active_detalle_scenario", false);
                // commit writes synchronously, so the flag is saved before the delegated handler
                // below brings the process down.
                editor.commit();

                defaultHandler.uncaughtException(t, e); //send execution flow to the OS Default Handler, else the app wont crash and will cause ANR
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(mCrashHandler);

        mVehicle = getIntent().getParcelableExtra("vehicle");

        mScenario = getIntent().getParcelableExtra("scenario");

        // The fragment and its transaction are created only when no fragment with this tag exists,
        // so a recreated activity keeps the one the fragment manager restored.
        mDetailScenarioFragment = (DetailScenarioFragment) getFragmentManager().findFragmentByTag("fragment_detail_scenario");

        if(mDetailScenarioFragment == null) {

            mDetailScenarioFragment = new DetailScenarioFragment();

            Bundle args = new Bundle();
            args.putParcelable("vehicle", mVehicle);
            args.putParcelable("scenario",mScenario);
            mDetailScenarioFragment.setArguments(args);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.layout, mDetailScenarioFragment, "fragment_detail_scenario");

            transaction.commit();
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
    }

    @Override
    protected void onDestroy() {
        // Restores the earlier handler only if no other code has replaced ours since, so a handler
        // installed later is not overwritten.
        if (Thread.getDefaultUncaughtExceptionHandler() == mCrashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(mPreviousHandler);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // With other activities below this one, finishing returns to them; as the task root, the
        // scenarios list for the same vehicle is started before finishing.
        if(!isTaskRoot()){
            finish();
        }else {
            startActivity(ScenariosActivity.getIntent(getApplicationContext(), mVehicle));
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.menu_scenarios, menu);

        // The shared scenarios menu is reused here with its receive action hidden.
        MenuItem item = menu.findItem(R.id.action_receive);
        item.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_logout){
            logout();
            return true;
        }else if(id == R.id.action_add_event){
            // Scenario id 0 is passed here, whereas the address and product screens pass the
            // address's scenario id.
            AddEventFragment eventFragment = AddEventFragment.newInstance(DetailScenarioActivity.this,0);
            eventFragment.show(getFragmentManager(),"add event");
        }

        return super.onOptionsItemSelected(item);
    }

    /***************************************************************
     * Opciones del Menu de la actividad
     **************************************************************/

    private void logout() {
        SessionManager.logout(this);
    }

}
