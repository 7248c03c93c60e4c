/*
 * Receives the login result from LoginFragment and routes the user to the next screen. The result
 * is stored in fields and written to the instance state, so it survives recreation while
 * ChangePasswordActivity is open. If a new password is needed, that activity runs for a result,
 * and on success the same routing resumes with the stored values. With one role, the active
 * vehicle, scenarios and roles go into SessionCache and ScenariosActivity starts in a cleared
 * task. With any other number of roles, ChangeOrganizationDialog picks one first. Google Play
 * Services availability gates navigation, and location-permission and alert-dialog callbacks are
 * handled here too.
 */
package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.AlertDialogFragment;
import com.evnetra.drivin.app.dialogs.ChangeOrganizationDialog;
import com.evnetra.drivin.app.fragments.LoginFragment;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.apis.LoginApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.DrivinDirectoryManager;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.util.ArrayList;

public class LoginActivity extends AppCompatActivity implements LoginFragment.LoginListener, AlertDialogFragment.AlertDialogListener {

    private static final String TAG = "LoginActivity";
    /**
     * Bundle key for mTempVehicle; the keys below hold the login result fields.
     */
    private static final String KEY_TEMP_VEHICLE = "vehicle";
    /**
     * Hold the login result across recreation while the password change screen is shown.
     */
    private static final String KEY_SCENARIOS = "scenarios";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_FULL_NAME = "full_name";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ROLES = "roles";

    /**
     * Passed to the Play Services error dialog so its outcome can be told apart from other
     * results.
     */
    private static final int PLAY_SERVICES_DIALOG_REQUEST_CODE = 100;
    /**
     * The only request code that onRequestPermissionsResult acts on.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 101;
    /**
     * Dialogs created with this code clear the whole session cache when dismissed.
     */
    private static final int REQUEST_CODE_DIALOG_ACCOUNT_DELETED = 202;

    private LoginFragment mLoginFragment;

    /**
     * Filled by onLoginSuccess and saved in onSaveInstanceState, then read back by
     * onActivityResult to finish routing after a password change.
     */
    private ArrayList<Scenario> mScenarios;
    /**
     * Vehicle remembered when location permission is requested, saved and restored with the
     * instance state.
     */
    private Vehicle mTempVehicle;
    private String mEmail;
    String mFullName;
    private int mUserId;
    private ArrayList<LoginApi.LoginResponse.Roles> roles;


    public static Intent getIntent(Context context) {
        Intent startIntent = new Intent(context, LoginActivity.class);
        return startIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The returned token is not used here.
        FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "onCreate");


        // Restores the login result after recreation; a missing user id comes back as 0 from
        // getInt.
        if (savedInstanceState != null) {
            mTempVehicle = savedInstanceState.getParcelable(KEY_TEMP_VEHICLE);
            mScenarios = savedInstanceState.getParcelableArrayList(KEY_SCENARIOS);
            mEmail = savedInstanceState.getString(KEY_EMAIL);
            mFullName = savedInstanceState.getString(KEY_FULL_NAME);
            mUserId = savedInstanceState.getInt(KEY_USER_ID);
            // Roles were stored with putSerializable, so they come back as Serializable and are
            // cast unchecked.
            roles = (ArrayList<LoginApi.LoginResponse.Roles>) savedInstanceState.getSerializable(KEY_ROLES);
        }

        // The fragment is looked up, not created, so one tagged "fragment_main" must already exist
        // after setContentView; its listener is cleared again in onDestroy.
        mLoginFragment = (LoginFragment) getFragmentManager().findFragmentByTag("fragment_main");
        mLoginFragment.setListener(this);

        // The result is ignored here; the same check is repeated in onLoginSuccess, where it
        // decides whether to navigate.
        checkGooglePlayServices();

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(KEY_TEMP_VEHICLE, mTempVehicle);
        outState.putParcelableArrayList(KEY_SCENARIOS, mScenarios);
        outState.putString(KEY_EMAIL, mEmail);
        outState.putString(KEY_FULL_NAME, mFullName);
        outState.putInt(KEY_USER_ID, mUserId);
        outState.putSerializable(KEY_ROLES, roles);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLoginFragment.setListener(null);
    }

    /**
     * Check if the correct Google Play Services version is installed. Show the error dialog
     * if not.
     *
     * @return true if Google Play Services is available
     */
    private boolean checkGooglePlayServices() {
        final GoogleApiAvailability mGoogleApiAvailability = GoogleApiAvailability.getInstance();
        // Any value other than ConnectionResult.SUCCESS is an error code that is handed to
        // getErrorDialog.
        final int mGooglePlayServicesError = mGoogleApiAvailability.isGooglePlayServicesAvailable(this);
        if (mGooglePlayServicesError != ConnectionResult.SUCCESS) {
            //This pops up a dialog that lets the user download Google Play Services
            Dialog mGPSDialog = mGoogleApiAvailability.getErrorDialog(this, mGooglePlayServicesError, PLAY_SERVICES_DIALOG_REQUEST_CODE);
            if (null != mGPSDialog) {
                mGPSDialog.show();
            }

            return false;
        }

        return true;
    }

    @Override

    public void onLoginSuccess(Account account, ArrayList<Scenario> scenarios, String email, String full_name, boolean needs_new_password, int user_id, ArrayList<LoginApi.LoginResponse.Roles> role_list) {

        // Stored before navigating so onActivityResult and onSaveInstanceState can reuse the
        // values.
        mScenarios = scenarios;
        mEmail = email;
        mFullName = full_name;
        mUserId = user_id;
        roles = role_list;

        // Navigation only continues when Play Services is usable; otherwise the account's old
        // cached data is cleared and the user stays here.
        if (checkGooglePlayServices()) {

            showNextActivity(scenarios, email, full_name, needs_new_password, mUserId, role_list);
        } else {
            SessionCache.getCache(this).clearOldUserCache(account);
        }

        // Request code 1 here belongs to the permission callback, not to the activity result code
        // 1 used for the password change, and onRequestPermissionsResult only acts on
        // REQUEST_CODE_PERMISSIONS.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }


        // Runs after every successful login, whether or not navigation happened, first for the
        // default folder and then for "/.tmp".
        DrivinDirectoryManager.deleteOldPictures();


        DrivinDirectoryManager.deleteOldPictures("/.tmp");

    }

    /**
     * PERMISSIONS_DENIED keeps the vehicle and asks for fine location; GPS_DISABLED shows a
     * warning with request code 0, so dismissing it has no effect; ACCOUNT_DELETED shows a warning
     * whose dismissal clears the cache; any other status does nothing.
     */
    private void handleError(final DrivinErrorManager.Status status, Vehicle vehicle) {

        if (status == DrivinErrorManager.Status.PERMISSIONS_DENIED) {

            mTempVehicle = vehicle;

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_PERMISSIONS);

        } else if (status == DrivinErrorManager.Status.GPS_DISABLED) {

            AlertDialogFragment alertDialogFragment = AlertDialogFragment.getAlertDialog(this, 0, getString(R.string.dialog_title_warning), getString(R.string.dialog_alert_gps_not_enabled_message));
            alertDialogFragment.show(getFragmentManager(), "fragment_dialog_permissions");

        } else if (status == DrivinErrorManager.Status.ACCOUNT_DELETED) {

            AlertDialogFragment alertDialogFragment = AlertDialogFragment.getAlertDialog(this, REQUEST_CODE_DIALOG_ACCOUNT_DELETED, getString(R.string.dialog_title_warning), getString(R.string.dialog_alert_missing_account));
            alertDialogFragment.show(getFragmentManager(), "fragment_dialog_permissions");

        }

    }

    private void showNextActivity(final ArrayList<Scenario> scenarios, final String email, final String full_name, boolean needs_new_password, int user_id, final ArrayList<LoginApi.LoginResponse.Roles> role_list) {


        final SessionCache sessionCache = SessionCache.getCache(this);

        if (needs_new_password) {

            // Code 1 is matched in onActivityResult, which calls back here with needs_new_password
            // false so the role step runs.
            startActivityForResult(ChangePasswordActivity.getIntent(this), 1);

        } else {

            // Exactly one role is used directly. Zero or several go to the dialog; for example,
            // with three roles the chosen role's organization id, chat flag and id fill the
            // vehicle.
            if (role_list.size() == 1) {

                Vehicle vehicle = new Vehicle();


                vehicle.setOrganizationId(role_list.get(0).getOrganization_id());
                vehicle.setHas_chat(role_list.get(0).isChat());
                vehicle.setEmail(email);
                vehicle.setFullName(full_name);
                // The vehicle's user id comes from the role's id, not from the user_id parameter.
                vehicle.setmUserId(role_list.get(0).getId());

                sessionCache.setActiveVehicle(vehicle);
                sessionCache.setScenarioList(scenarios);
                sessionCache.setRoles(role_list);

                // Empty the activity stack so that pressing the back button on the next activity doesn't bring the user back here on the login activity if they are already logged in
                Intent intent = ScenariosActivity.getIntent(this, vehicle, scenarios);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                // The listener captures the final parameters and sessionCache, so the selection
                // uses the same login data; the dialog goes through the support fragment manager.
                ChangeOrganizationDialog.newInstance(role_list, null, new ChangeOrganizationDialog.ChangeOrganizationDialogListener() {

                    @Override
                    public void onDialogPositiveClick(LoginApi.LoginResponse.Roles found_vehicle) {

                        Vehicle vehicle = new Vehicle();


                        vehicle.setOrganizationId(found_vehicle.getOrganization_id());
                        vehicle.setHas_chat(found_vehicle.isChat());
                        vehicle.setEmail(email);
                        vehicle.setFullName(full_name);
                        vehicle.setmUserId(found_vehicle.getId());

                        sessionCache.setActiveVehicle(vehicle);
                        sessionCache.setScenarioList(scenarios);
                        sessionCache.setRoles(role_list);

                        // Empty the activity stack so that pressing the back button on the next activity doesn't bring the user back here on the login activity if they are already logged in
                        Intent intent = ScenariosActivity.getIntent(LoginActivity.this, vehicle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();

                    }

                }).show(getSupportFragmentManager(), "");


            }

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Fine location counts as granted if it is granted at any position; empty arrays from an
        // interrupted request leave the flag false, so the warning is shown.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            boolean permissionsGranted = false;
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = true;
                }
            }

            if (!permissionsGranted) {
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.getAlertDialog(this, 0, getString(R.string.dialog_title_warning), getString(R.string.dialog_alert_gps_permissions_not_granted_message));
                alertDialogFragment.show(getFragmentManager(), "fragment_dialog_permissions");
            }
        }

    }

    @Override
    public void onAlertDialogDismiss(int requestCode) {
        // Dialogs created with request code 0 fall through and do nothing on dismiss.
        if (requestCode == REQUEST_CODE_DIALOG_ACCOUNT_DELETED) {
            SessionCache.getCache(this).clear();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled password change leaves the user on the login screen with the stored result
        // still in place.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            showNextActivity(mScenarios, mEmail, mFullName, false, mUserId, roles);
        }
    }
}
