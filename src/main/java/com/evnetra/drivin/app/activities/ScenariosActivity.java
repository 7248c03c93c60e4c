/*
 * Hosts the scenario list for one vehicle and passes the fragment's events, menu actions,
 * permission results and dialog dismissals on to it. On first creation the vehicle and scenario
 * list come from the intent extras. After recreation they come from saved state, and they reach
 * the fragment as arguments only when the fragment is first created. The static force_refresh flag
 * is set by whichever getIntent factory was called, handed to the fragment in onCreate, then
 * cleared. Picking a scenario stores the choice and its lists in SessionCache before the detail
 * screen opens.
 */
package com.evnetra.drivin.app.activities;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnetra.drivin.app.Chat.GroupChannelActivity;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.AlertDialogFragment;
import com.evnetra.drivin.app.dialogs.ChangeOrganizationDialog;
import com.evnetra.drivin.app.fragments.ScenariosFragment;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.apis.LoginApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;
import com.evnetra.drivin.app.tasks.ScenariosTaskFragment;

import java.util.ArrayList;

public class ScenariosActivity
        extends AppCompatActivity
        implements ScenariosFragment.ScenariosListener,
AlertDialogFragment.AlertDialogListener {
    private static final int REQUEST_CODE_PERMISSIONS = 201;
    private static final int REQUEST_CODE_DIALOG_ACCOUNT_DELETED = 202;
    /**
     * Public request code for the RetiroNoProgramadoActivity screen started from the menu.
     * onActivityResult refreshes the list only when that screen returns RESULT_OK.
     */
    public static final int REQUEST_CODE_UNSCHEDULED = 300;

    private ScenariosTaskFragment mScenariosTaskFragment;
    private ScenariosFragment mScenariosFragment;

    private Vehicle mVehicle;
    private ArrayList<Scenario> mScenarioList;
    /**
     * Static, so it is shared by every instance. It carries the factory's choice into the next
     * onCreate, which clears it after use.
     */
    private static boolean force_refresh;
    private Menu menu;
    private ImageButton action_chat;
    private RelativeLayout layout_chat;
    private TextView text_group_channel_list_unread_count;

    /**
     * Builds the intent with an empty scenario list and asks for a forced refresh, because the
     * fragment has nothing to show yet.
     */
    public static Intent getIntent(final @NonNull Context context,
                                   final @NonNull Vehicle vehicle) {
        final Intent intent = new Intent(context, ScenariosActivity.class);

        intent.putExtra("vehicle", (Parcelable) vehicle);
        intent.putParcelableArrayListExtra("scenarios", new ArrayList<Scenario>());

        force_refresh = true;

        return intent;
    }

    /**
     * Builds the intent with a list the caller already has, so no forced refresh is requested.
     */
    public static Intent getIntent(final @NonNull Context context,
                                   final @NonNull Vehicle vehicle,
                                   final @NonNull ArrayList<Scenario> scenarios) {
        final Intent intent = new Intent(context, ScenariosActivity.class);

        intent.putExtra("vehicle", (Parcelable) vehicle);
        intent.putParcelableArrayListExtra("scenarios", scenarios);

        force_refresh = false;

        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scenarios);

        // A null bundle means a fresh launch, so the intent extras are used. Otherwise the values
        // come back under the same keys that onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            mVehicle = getIntent().getParcelableExtra("vehicle");
            mScenarioList = getIntent().getParcelableArrayListExtra("scenarios");
        } else {
            mVehicle = savedInstanceState.getParcelable("vehicle");
            mScenarioList = savedInstanceState.getParcelableArrayList("scenarios");
        }

        // The fragment manager keeps the tagged fragment across recreation, so a new one is built
        // and given arguments only when none exists. A restored fragment keeps its earlier
        // arguments.
        mScenariosFragment = (ScenariosFragment) getFragmentManager().findFragmentByTag("fragment_scenarios");
        if (mScenariosFragment == null) {
            mScenariosFragment = new ScenariosFragment();

            Bundle args = new Bundle();
            args.putParcelable("vehicle", mVehicle);
            args.putParcelableArrayList("scenarios", mScenarioList);
            mScenariosFragment.setArguments(args);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.layout, mScenariosFragment, "fragment_scenarios");
            transaction.commit();
        }
        // The listener is attached again on every creation because onDestroy detaches it. The
        // force flag is cleared after being passed, so a later recreation such as a rotation
        // passes false unless a factory ran again in between.
        mScenariosFragment.setListener(this);
        mScenariosFragment.setForceRefresh(force_refresh);
        force_refresh = false;

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        layout_chat = (RelativeLayout) findViewById(R.id.layout_chat);
        action_chat = (ImageButton) findViewById(R.id.action_chat);
        text_group_channel_list_unread_count = (TextView) findViewById(R.id.text_group_channel_list_unread_count);
        // Tapping chat hides and empties the unread badge before GroupChannelActivity opens.
        action_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                text_group_channel_list_unread_count.setVisibility(View.GONE);
                text_group_channel_list_unread_count.setText("");
                Intent intent = new Intent(ScenariosActivity.this, GroupChannelActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the fragment's reference to this activity, since the fragment found by tag can
        // outlive it.
        mScenariosFragment.setListener(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("vehicle", mVehicle);
        outState.putParcelableArrayList("scenarios", mScenarioList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scenarios_new, menu);
        this.menu = menu;
        SessionCache sessionCache = SessionCache.getCache(this);
        // The chat control shows only when both the cached menu settings and the current vehicle
        // allow chat.
        layout_chat.setVisibility((sessionCache.getMenuSettings().isChat() && mVehicle.isHas_chat())?
                View.VISIBLE : View.GONE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout returns true right away. The other handled items, like unknown ones, still fall
        // through to the superclass result.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_logout) {
            logout();
            return true;
        } else if (id == R.id.action_receive) {
            startActivity(new Intent(this, ReceiveActivity.class));
        } else if (id == R.id.action_create_cxp) {
            Intent intent = new Intent(this, RetiroNoProgramadoActivity.class);
            // RetiroNoProgramadoActivity gets a "schema" extra set to true, and the result comes
            // back under REQUEST_CODE_UNSCHEDULED.
            intent.putExtra("schema", true);
            startActivityForResult(intent, REQUEST_CODE_UNSCHEDULED);
        } else if (id == R.id.action_be_available) {
            startActivity(new Intent(this, AvailabilityActivity.class));
        } else if (id == R.id.action_change_org) {
            openChangeOrganizationDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    private void openChangeOrganizationDialog() {
        final SessionCache sessionCache = SessionCache.getCache(this);
        // The dialog opens only when the session holds at least one role. A null or empty role
        // list does nothing.
        if (sessionCache.getRoles() != null &&
                sessionCache.getRoles().size() != 0) {
            ChangeOrganizationDialog.newInstance(
                    sessionCache.getRoles(),
                    null,
                    new ChangeOrganizationDialog.ChangeOrganizationDialogListener() {
                        @Override
                        public void onDialogPositiveClick(LoginApi.LoginResponse.Roles roles) {
                            // On confirm, the cached active vehicle takes the chosen role's
                            // organization id, chat flag and user id. The active scenario is then
                            // cleared, and the fragment switches to that vehicle and reloads.
                            Vehicle vehicle = sessionCache.getActiveVehicle();
                            vehicle.setOrganizationId(roles.getOrganization_id());
                            vehicle.setHas_chat(roles.isChat());
                            vehicle.setmUserId(roles.getId());
                            sessionCache.setActiveVehicle(vehicle);
                            sessionCache.setActiveScenario(null);
                            mScenariosFragment.setVehicle(vehicle);
                            mScenariosFragment.refresh();
                        }
                    })
                    .show(getSupportFragmentManager(), "");
        }

    }

    private void logout() {
        SessionManager.logout(this);
    }

    @Override
    public void onScenarioSelected(Scenario scenario, ArrayList<Route> routes, ArrayList<Reason> reasons, AppSettings menuSettings, Vehicle vehicle) {

        SessionCache sessionCache = SessionCache.getCache(this);

        // The cached address list is reset only when no scenario was active or a different id is
        // chosen. For example, with active id 5, choosing 5 again keeps the addresses, while
        // choosing 7 empties them.
        if (sessionCache.getActiveScenario() == null || scenario.getId() != sessionCache.getActiveScenario().getId()) {
            sessionCache.setAddressList(new ArrayList<>());
        }

        // Every cached value is written before the detail screen starts, so that screen can read
        // the selection from SessionCache.
        sessionCache.setActiveVehicle(vehicle);
        sessionCache.setActiveScenario(scenario);
        sessionCache.setRouteList(routes);
        sessionCache.setReasonList(reasons);
        sessionCache.setMenuSettings(menuSettings);
        startActivity(DetailScenarioActivity.getIntent(this, scenario, vehicle));
    }

    @Override
    public void onScenariosRefreshed(boolean isEmpty) {
        // Do nothing.
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results go straight to the fragment, which handles them without calling the
        // superclass.
        mScenariosFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onAlertDialogDismiss(int requestCode) {
        // Alert dialog dismissals are handled by the fragment, keyed by the dialog's request code.
        mScenariosFragment.onAlertDialogDismiss(requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code or request is ignored apart from the superclass call.
        if(requestCode == REQUEST_CODE_UNSCHEDULED && resultCode == RESULT_OK){
            mScenariosFragment.refresh();
        }
    }
}
