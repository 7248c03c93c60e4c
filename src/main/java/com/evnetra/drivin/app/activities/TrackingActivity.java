/*
 * Base class for route-tracking screens that keep a connection to TrackingService while in the
 * foreground and let subclasses start or stop that service. onResume binds with flag 0, so it does
 * not create the service, and then checks the tracking preconditions; any status other than OK or
 * GPS_DISABLED shows a termination dialog. onPause removes the listener and unbinds. Route-active
 * state is read and written only through the binder stored on connection, so both calls do nothing
 * while disconnected. Subclasses supply the vehicle, route and light flag, and may override the
 * abort and connection hooks.
 */
package com.evnetra.drivin.app.activities;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.AlertDialogFragment;
import com.evnetra.drivin.app.dialogs.ConfirmTrackingDialogFragment;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.services.SyncService;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.DrivinErrorManager;
import com.evnetra.drivin.app.utils.Preconditions;

public abstract class TrackingActivity extends AppCompatActivity
        implements
            TrackingService.TrackerListener,
            AlertDialogFragment.AlertDialogListener,
            ConfirmTrackingDialogFragment.ConfirmTrackingDialogListener {

    public static final int REQUEST_CODE_START_TIMER = 300;
    /**
     * onConfirmTrackingDialogDismiss acts only on this code; START_TIMER gets no handling in this
     * class.
     */
    public static final int REQUEST_CODE_END_TIMER = 301;
    private static final int REQUEST_CODE_DIALOG_TRACKING_TERMINATED = 203;

    /**
     * Set by TrackingConnection when the service connects and cleared on disconnect; null before
     * the first connection.
     */
    private TrackingService.LocalBinder mBinder;
    /**
     * True between bindService and unbindService, so each bind is undone once; unbindService
     * throws IllegalArgumentException for a connection that is not bound.
     */
    private boolean bound = false;
    private TrackingConnection mConnection = new TrackingConnection();

    /**
     * Declared final and empty, so no tracking screen reacts to individual location updates.
     */
    @Override
    public final void onLocationChanged(final Location location) {
        // No op implementation.
    }

    @Override
    public void onBackPressed() {
        // No op: super is not invoked so the back button stays disabled.
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent trackingIntent = TrackingService.getBindingIntent(this);
        if (!bound) {
            // Flag 0 omits BIND_AUTO_CREATE: the connection completes only if the service is
            // already running, so resuming never starts tracking by itself.
            bindService(trackingIntent, mConnection, 0);
            bound = true;
        }

        // Now check if the tracking preconditions are okay.
        final DrivinErrorManager.Status status = Preconditions.checkTrackingPreconditions(this);
        // A disabled GPS is tolerated here; every other failing precondition ends in the
        // termination dialog.
        if (status != DrivinErrorManager.Status.OK && status != DrivinErrorManager.Status.GPS_DISABLED) {
            final String errorMessage = status.getUserMessage(this);
            showTerminationDialog(errorMessage);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mBinder != null) {
            // Stops service callbacks to a paused screen; mBinder is kept, and the listener is
            // added again when the next bind connects.
            mBinder.removeListener(this);
        }
        if (bound) {
            unbindService(mConnection);
            bound = false;
        }
    }

    protected void showTerminationDialog(final String errorMessage) {
        AlertDialogFragment alertDialogFragment =
                AlertDialogFragment.getAlertDialog(
                        this,
                        REQUEST_CODE_DIALOG_TRACKING_TERMINATED,
                        getString(R.string.dialog_title_warning),
                        errorMessage);
        alertDialogFragment.show(getFragmentManager(), "fragment_dialog_permissions");
    }

    protected void startTrackingService() {
        Account activeSession = SessionCache.getCache(this).getActiveSession();

        // Without an active session nothing is started, and any running tracking service is
        // stopped.
        if(activeSession == null){
            stopTrackingService();
            return;
        }

        Intent trackingIntent =
            TrackingService.getIntent(
                    this,
                    activeSession,
                    getVehicle());
        // Starting the service first keeps it alive independently of the binding, so the flag-0
        // bind that follows can connect.
        startService(trackingIntent);

        if (!bound) {
            bindService(trackingIntent, mConnection, 0);
            bound = true;
        }

        // Logs the static flags of SyncService for diagnostics only.
        Log.i("sync activity onCreate",String.valueOf(SyncService.called_oncreate));
        Log.i("sync activity started",String.valueOf(SyncService.is_started));
    }

    protected void stopTrackingService() {
        Intent trackingIntent =
                TrackingService.getIntent(
                        this,
                        SessionCache.getCache(this).getActiveSession(),
                        getVehicle());
        stopService(trackingIntent);

        if (bound) {
            unbindService(mConnection);
            bound = false;
        }

        // Clears the cached active route after the service is stopped.
        SessionCache.getCache(this).setActiveRoute(null);
    }

    protected boolean isRouteActive() {
        // Reports false while no binder is connected.
        return mBinder != null && mBinder.isRouteActive();
    }

    protected void setRouteActive(boolean routeActive) {
        if (mBinder != null) {
            mBinder.setRouteActive(routeActive);
        }
    }

    @Override
    public void onAlertDialogDismiss(int requestCode) {
        // Only the termination dialog leads here: the subclass hook runs first, then the login
        // screen opens. NEW_TASK together with CLEAR_TASK removes this task's activities from the
        // stack.
        if (requestCode == REQUEST_CODE_DIALOG_TRACKING_TERMINATED) {
            onTrackingAborted();
            Intent intent = LoginActivity.getIntent(TrackingActivity.this);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onConfirmTrackingDialogDismiss(boolean result, int requestCode, Route route, String reason) {
        // Tracking stops only when the user confirms the end-timer dialog; a cancel or other
        // request codes leave it running.
        if (result && requestCode == REQUEST_CODE_END_TIMER) {
            stopTrackingService();
            finish();
        }
    }

    @Override
    public void onServiceTerminated(DrivinErrorManager.Status reason) {
        // The reason is not used; the user always sees the same message, and dismissing it leads
        // to login.
        showTerminationDialog(getString(R.string.dialog_tracking_service_disabled));
    }

    protected abstract Vehicle getVehicle();

    @Nullable
    protected abstract Route getRoute();

    /**
     * Empty hook, run before the login screen is opened on termination.
     */
    protected void onTrackingAborted() {
    }

    /**
     * Light screens mark the route active as soon as the service connects.
     */
    public abstract boolean isLight();

    /**
     * Empty hook, called after the listener is registered and the route-active flag is set.
     */
    protected void onServiceConnected(TrackingService.LocalBinder binder) {
    }

    private class TrackingConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the in-process binder that TrackingService returns.
            mBinder = (TrackingService.LocalBinder) service;
            mBinder.addListener(TrackingActivity.this);
            // Light screens, and a screen whose plan is tracking, mark the route active as soon as
            // the service is connected.
            if (isLight() || SessionCache.getCache(TrackingActivity.this).getActiveTracking()) {
                setRouteActive(true);
            }
            // Qualified with TrackingActivity.this because the inner method has the same name, and
            // an unqualified call would recurse into the ServiceConnection method.
            TrackingActivity.this.onServiceConnected(mBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; the bound flag stays set until onPause or
            // stopTrackingService unbinds.
            mBinder = null;
        }
    }
}
