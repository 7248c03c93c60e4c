/*
 * Shows the login form and starts a login with the entered username, password and the device's
 * Firebase instance token. The work itself runs in a separate task fragment, which reports
 * progress and completion back here through its listener interface. A shared progress dialog shows
 * those steps and also marks a login as under way. On success the result is passed to the
 * LoginListener set by the host; on failure a toast shows the error message. The form also sends
 * password-reset requests for the entered username.
 */
package com.evnetra.drivin.app.fragments;

import android.Manifest;
import android.accounts.Account;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.ProgressDialogFragment;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.LoginApi;
import com.evnetra.drivin.app.network.apis.ResetPasswordApi;
import com.evnetra.drivin.app.tasks.LoginTaskFragment;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.util.ArrayList;

/**
 * Receives progress and completion from the login task fragment, and forwards a successful login
 * to mListener.
 */
public class LoginFragment extends Fragment implements LoginTaskFragment.LoginTaskFragmentListener {
    public static final String TAG = "fragment_main";

    // UI references.
    protected EditText mEditUsername;
    protected EditText mEditPassword;

    private NetworkManager mNetworkManager;
    /**
     * Progress dialog, also looked up by tag in onCreate. While it is added, startLoginTask treats
     * a login as already running.
     */
    protected ProgressDialogFragment mProgressDialogFragment;

    private boolean mTaskCancelled;

    /**
     * Task fragment that performs the login. It is looked up by its tag before a new one is added,
     * so after recreation the existing task is reused rather than a second one being added.
     */
    protected LoginTaskFragment mLoginTaskFragment;


    /**
     * Host callback for a successful login. If no listener is set, a successful login produces no
     * visible result.
     */
    private LoginListener mListener;

    public LoginFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgressDialogFragment = (ProgressDialogFragment)getFragmentManager().findFragmentByTag(
                "fragment_dialog_progress");

        if (mProgressDialogFragment == null) {
            mProgressDialogFragment = new ProgressDialogFragment();
            mProgressDialogFragment.setArguments(new Bundle());
        }

        mLoginTaskFragment = (LoginTaskFragment)getFragmentManager().findFragmentByTag("fragment_login_task");

        if (mLoginTaskFragment == null) {
            mLoginTaskFragment = new LoginTaskFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(mLoginTaskFragment, "fragment_login_task");
            fragmentTransaction.commit();
        }

        // Network manager shared by the password-reset requests sent from this form.
        mNetworkManager = NetworkManager.getNetworkManager(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_2, container, false);

        mEditUsername = (EditText)view.findViewById(R.id.edit_username);
        mEditPassword = (EditText)view.findViewById(R.id.edit_password);

        Button buttonLogin = (Button)view.findViewById(R.id.layout_login);

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches the instance token first. The login starts only in the completion
                // callback, and only if a token came back.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                // The token can arrive after the fragment has left its activity,
                                // in which case nothing is done.
                                if (getActivity() == null) {
                                    return;
                                }
                                // A failed task that carries an exception shows that exception's
                                // message and does not start the login.
                                if (!task.isSuccessful() && task.getException() != null) {
                                    Log.e(TAG, "onComplete: " + task.getException().getLocalizedMessage());
                                    Toast.makeText(getActivity(), task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                                    return;
                                }

                                // Get new Instance ID token
                                String token = task.getResult().getToken();

                                startLoginTask(token);
                            }
                        });
            }
        });

        // The listener is attached here and cleared in onDestroyView, so task progress and results
        // reach this fragment only while its view exists.
        mLoginTaskFragment.setLoginTaskFragmentListener(this);

        TextView textResetPassword = (TextView)view.findViewById(R.id.txt_reset_password);
        textResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed username field serves as the reset email. An empty value shows a
                // hint instead of sending a request.
                String email = mEditUsername.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    Toast.makeText(getActivity(), getString(R.string.login_password_reset_no_username),
                            Toast.LENGTH_LONG).show();
                } else {
                    ResetPasswordApi api = new ResetPasswordApi(getActivity(), email);

                    api.setListener(new Response.Listener<ApiResponse<Void>>() {
                        @Override
                        public void onResponse(ApiResponse<Void> response) {
                            onResetPasswordSuccess();
                        }
                    });

                    api.setErrorListener(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onResetPasswordError(error);
                        }
                    });

                    mNetworkManager.executeRequest(api);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mLoginTaskFragment.setLoginTaskFragmentListener(null);
    }

    protected void startLoginTask(String deviceToken) {
        // Without the phone-state permission, this method only requests it, with request code 1,
        // and returns. The login is not started on this call.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    1);

            return;
        }

        String username = mEditUsername.getText().toString().trim();
        // The password is not trimmed, so leading and trailing spaces are kept.
        String password = mEditPassword.getText().toString();

        // A login is already in progress while its dialog is showing.
        if (mProgressDialogFragment.isAdded()) {
            return;
        }

        // The dialog's title and message are written into its arguments before it is shown, and
        // take their text from the task's first progress step.
        Bundle args = mProgressDialogFragment.getArguments();
        args.putString("title",
                LoginTaskFragment.LoginTaskProgress.CREDENTIALS_BEGIN.getTitle(getActivity()));
        args.putString("message",
                LoginTaskFragment.LoginTaskProgress.CREDENTIALS_BEGIN.getMessage(getActivity()));

        mProgressDialogFragment.show(getFragmentManager(), "fragment_dialog_progress");
        // Added at once, so a second tap whose token arrives next finds the dialog added.
        getFragmentManager().executePendingTransactions();

        // The account-creation flag comes from isAccountCreationProcess, which subclasses can
        // override.
        mLoginTaskFragment.startTask(username, password, isAccountCreationProcess(), deviceToken);
    }

    private void onResetPasswordSuccess() {
        if (getActivity() == null) {
            return;
        }

        Toast.makeText(getActivity(), getString(R.string.login_password_reset_success), Toast.LENGTH_LONG).show();
    }

    private void onResetPasswordError(VolleyError error) {
        if (getActivity() == null) {
            return;
        }

        // Only errors without a network response show the network-error text. Any error that has
        // an HTTP response shows the same success text as a successful reply.
        if (error.networkResponse == null) {
            Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.login_password_reset_success), Toast.LENGTH_LONG).show();
        }
    }

    public void setListener(LoginListener listener) {
        mListener = listener;
    }

    @Override
    public void onTaskProgress(LoginTaskFragment.LoginTaskProgress progress) {
        // Each progress step replaces the text of the dialog that is already showing.
        mProgressDialogFragment.setMessage(progress.getMessage(getActivity()));
    }

    @Override
    public void onTaskComplete(DrivinErrorManager.Status status, Account account,
                               ArrayList<Scenario> scenarios, String sessionToken, String userId, String errorMessage,
                               boolean newSessionCreated, int clientUserId, ArrayList<LoginApi.LoginResponse.Roles> roleList) {
        // The dialog is dismissed first, whatever the outcome, which also lets a later tap start a
        // new login.
        mProgressDialogFragment.dismissAllowingStateLoss();

        if (status == DrivinErrorManager.Status.OK) {
            if (mListener != null) {
                mListener.onLoginSuccess(account, scenarios, sessionToken, userId, newSessionCreated, clientUserId, roleList);
            }
        } else {
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always false here. The value is passed to the login task as its account-creation flag.
     */
    protected boolean isAccountCreationProcess() {
        return false;
    }

    /**
     * Implemented by the host to receive the account, scenarios, session token, user ids and roles
     * after a successful login.
     */
    public interface LoginListener {
        public void onLoginSuccess(Account account, ArrayList<Scenario> scenarios, String sessionToken,
                                   String userId, boolean newSessionCreated, int clientUserId,
                                   ArrayList<LoginApi.LoginResponse.Roles> roleList);
    }
}
