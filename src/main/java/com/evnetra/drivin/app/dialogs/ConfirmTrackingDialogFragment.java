/*
 * Full-screen dialog that confirms starting or finishing the current route, which is the first
 * entry of the session's route list. The mode taken from the arguments picks the layout and, in
 * start mode, the wording. Confirming always sends a vehicle-result-finish request, whatever the
 * mode. Each exit path sets mConfirm and mMessage before dismissing, and onDismiss passes them,
 * with the request code and route, to the host activity if it implements
 * ConfirmTrackingDialogListener.
 */
package com.evnetra.drivin.app.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.VehicleResultFinishApi;
import com.evnetra.drivin.app.realmObjects.RetiroCxp;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;

import io.realm.Realm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class ConfirmTrackingDialogFragment extends DialogFragment {

    /**
     * Argument keys that getDialog writes and onCreate reads back.
     */
    private static final String KEY_REQUEST_CODE = "request_code";
    private static final String KEY_MODE = "mode";
    private static final String KEY_ROUTE = "route";
    private static final String KEY_ROUTE_ACTIVE = "route_active";

    public static final String TAG = "dialog_fragment_confirm_tracking";

    /**
     * Passed back unchanged in onDismiss so the host can tell which request opened the dialog.
     */
    private int mRequestCode;

    /**
     * MODE_CONFIRM_START selects the start layout and warning text; any other value gets the stop
     * layout.
     */
    public static final int MODE_CONFIRM_START = 1;
    public static final int MODE_CONFIRM_END = 2;

    /**
     * Source-only marker for ints meant to hold a mode value; it is discarded at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackingDialogMode {}

    @TrackingDialogMode
    private int mMode;

    private EditText mComment;

    private Button mButtonConfirm;
    private View mButtonCancel;

    @Nullable
    private Route mRoute;

    /**
     * Result reported by onDismiss: whether the action was confirmed, and a message that is null
     * on cancel.
     */
    private boolean mConfirm;
    private String mMessage;

    private Location mlocation;

    private View mProgressBar;

    /**
     * Mode and request code go into the arguments bundle, so they survive the framework
     * re-creating the fragment.
     */
    public static ConfirmTrackingDialogFragment getDialog(Context context, int requestCode, @TrackingDialogMode int mode) {

        Bundle args = new Bundle();
        args.putInt(KEY_REQUEST_CODE, requestCode);
        args.putInt(KEY_MODE, mode);

        ConfirmTrackingDialogFragment fragment = new ConfirmTrackingDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mRequestCode = args.getInt(KEY_REQUEST_CODE);
        mMode = args.getInt(KEY_MODE);
        // The route list must be non-empty here, since get(0) throws on an empty list.
        mRoute = SessionCache.getCache(getActivity()).getRouteList().get(0);

        // A frameless style, together with the MATCH_PARENT layout set in onStart, makes the
        // dialog fill the screen.
        setStyle(STYLE_NO_FRAME, R.style.DrivinDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = mMode == MODE_CONFIRM_START ? inflater.inflate(R.layout.dialog_start_tracking, container, false):
                inflater.inflate(R.layout.dialog_stop_tracking, container, false);

        TextView txtRoute = (TextView) v.findViewById(R.id.txt_route);
        // The route field is nullable, so a missing route shows an empty description instead of
        // failing.
        if (mRoute == null) {
            txtRoute.setText("");
        } else {
            txtRoute.setText(mRoute.getDescription());
        }


        mComment = (EditText) v.findViewById(R.id.txt_vehicle_result_comment);
        mProgressBar = v.findViewById(R.id.mProgressBar);

        mButtonConfirm = (Button) v.findViewById(R.id.btn_confirm);
        mButtonConfirm.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        mButtonCancel = v.findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        // In start mode, RouteCache decides between resume and begin wording, depending on whether
        // this route has already been started.
        if (mMode == MODE_CONFIRM_START) {
            TextView warning = (TextView) v.findViewById(R.id.txt_warning);
            if (RouteCache.getCache(getActivity().getApplicationContext()).isRouteStarted(mRoute)) {
                warning.setText(R.string.dialog_confirm_resume_tracking);
                mButtonConfirm.setText(R.string.dialog_resume);
            } else {
                warning.setText(R.string.dialog_confirm_start_tracking);
                mButtonConfirm.setText(R.string.dialog_begin);
            }
        }

        return v;
    }
    @Override
    public void onStart() {
        super.onStart();

        // Set in onStart because the dialog window exists by then.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    private void onConfirm() {

        // With an empty route list, no request is sent and the else branch reports the dialog as
        // confirmed.
        if (SessionCache.getCache(getActivity()).getRouteList().size() > 0) {
            // Disables both buttons so a second tap cannot send a duplicate request while this one
            // is in flight.
            showProgress();

            SessionCache cache = SessionCache.getCache(getActivity());

            String comment = mComment.getText().toString();
            Scenario scenario = cache.getActiveScenario();
            Vehicle vehicle = cache.getActiveVehicle();
            ArrayList<Address> address = cache.getAddressList();


            // The request carries the first route's id, the typed comment, the cached address list
            // and the active scenario and vehicle ids.
            VehicleResultFinishApi api = new VehicleResultFinishApi(getActivity(), SessionCache.getCache(getActivity()).getRouteList().get(0).getId(), comment, address, scenario.getId(), vehicle.getVehicleId());
            api.setListener(new Response.Listener<ApiResponse<VehicleResultFinishApi.VehicleResultFinishResponse>>() {
                @Override
                public void onResponse(ApiResponse<VehicleResultFinishApi.VehicleResultFinishResponse> response) {
                    // The response can arrive after the fragment is detached, and then there is no
                    // activity to report to.
                    if (getActivity() == null) {
                        return;
                    }
                    // Only a 200 response is acted on in this listener.
                    if (response.getStatusCode() == 200) {
                        VehicleResultFinishApi.VehicleResultFinishResponse body = response.getBody();
                        if (body.isSuccess()) {

                            mConfirm = true;
                            mMessage = "Success";
                            // On success, every RetiroCxp record is deleted in one transaction,
                            // and the Realm instance is closed in finally even if the transaction
                            // throws.
                            Realm realm = null;
                            try {
                                realm = Realm.getDefaultInstance();
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        realm.where(RetiroCxp.class).findAll().deleteAllFromRealm();
                                    }
                                });
                            }finally {
                                if (realm != null) {
                                    realm.close();
                                }
                            }

                            dismissAllowingStateLoss();
                        } else {
                            mConfirm = false;
                            // The server's detail text becomes the message reported to the host.
                            mMessage = body.getDetail();
                            dismissAllowingStateLoss();
                        }
                    }
                }
            });
            api.setErrorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // endProgress re-enables only the confirm button; cancel stays disabled.
                    endProgress();
                    // Checked before the activity guard; an auth failure logs the session out and
                    // reports the expired-session text, and any other error reports the
                    // network-error text.
                    boolean authFailure = error instanceof AuthFailureError;
                    if (getActivity() == null) {
                        return;
                    }

                    if (authFailure) {
                        SessionManager.custom_logout(getActivity());
                        mMessage = getString(R.string.expired_session);
                    }

                    mConfirm = false;
                    if (!authFailure) {
                        mMessage = getString(R.string.network_error);
                    }
                    dismissAllowingStateLoss();
                }
            });
            NetworkManager.getNetworkManager(getActivity()).executeRequest(api);
        } else {
            // Reported as confirmed, and an analytics event records the active vehicle id.
            mConfirm = true;
            dismissAllowingStateLoss();
            Answers.getInstance().logCustom(new CustomEvent("Empty route list on finish")
            .putCustomAttribute("vehicle_id", SessionCache.getCache(getActivity()).getActiveVehicle().getVehicleId()));
        }
    }

    private void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
        mButtonConfirm.setEnabled(false);
        mButtonConfirm.setClickable(false);

        mButtonCancel.setEnabled(false);
        mButtonCancel.setClickable(false);
    }

    private void endProgress() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mButtonConfirm.setEnabled(true);
        mButtonConfirm.setClickable(true);

        mButtonCancel.setEnabled(false);
        mButtonCancel.setClickable(false);
    }

    /**
     * Cancel reports not confirmed with a null message, using plain dismiss rather than the
     * state-loss variant.
     */
    private void onCancel() {
        mConfirm = false;
        mMessage = null;
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // Not reported while the activity is changing configurations, so a dismissal caused by
        // rotation is not delivered as a result.
        if (activity instanceof ConfirmTrackingDialogListener && !activity.isChangingConfigurations()) {
            ConfirmTrackingDialogListener listener = (ConfirmTrackingDialogListener) activity;
            listener.onConfirmTrackingDialogDismiss(mConfirm, mRequestCode, mRoute, mMessage);
        }
    }

    public interface ConfirmTrackingDialogListener{
        void onConfirmTrackingDialogDismiss(boolean confirm, int request_code, @Nullable Route route, String message);
    }
}
