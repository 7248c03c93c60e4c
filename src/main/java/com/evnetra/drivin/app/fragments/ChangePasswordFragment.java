/*
 * Screen that changes the user's password. The accept button requires both fields to match and
 * hold at least 8 characters, and only then calls changePassword, which sends the confirmation
 * text through the network manager. A 200 response shows a confirmation, returns RESULT_OK with an
 * extra result of 1 to the calling activity and finishes it. Any other status, or a network error,
 * shows a network error toast instead.
 */
package com.evnetra.drivin.app.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.ProgressDialogFragment;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.ChangePasswordAPI;

public class ChangePasswordFragment extends Fragment {
    public static final String TAG = "fragment_change_password";

    protected EditText mNewPassword;
    protected EditText mNewPasswordConfirm;

    protected ProgressDialogFragment mProgressDialogFragment;
    private NetworkManager mNetworkManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses an existing progress dialog with this tag, otherwise creates one with empty
        // arguments.
        mProgressDialogFragment = (ProgressDialogFragment) getFragmentManager()
                .findFragmentByTag("fragment_dialog_progress");

        if (mProgressDialogFragment == null) {
            mProgressDialogFragment = new ProgressDialogFragment();
            mProgressDialogFragment.setArguments(new Bundle());
        }

        mNetworkManager = NetworkManager.getNetworkManager(getActivity());
    }

    public void changePassword() {

        // Only the confirmation field is sent; it equals the new password field because the click
        // handler checked this before calling.
        ChangePasswordAPI api = new ChangePasswordAPI(
                getActivity(),
                mNewPasswordConfirm.getText().toString()
        );

        api.setListener(new Response.Listener<ApiResponse<ChangePasswordAPI.ChangePasswordResponse>>() {
            @Override
            public void onResponse(ApiResponse<ChangePasswordAPI.ChangePasswordResponse> changePasswordResponse) {

                // Only status 200 counts as success; any other code delivered to this listener is
                // treated as a failure.
                if (changePasswordResponse.getStatusCode() == 200) {

                    // Callbacks can run after the fragment has left its activity, so each path
                    // checks getActivity before touching the UI.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.password_changed), Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent();
                        // The caller receives RESULT_OK plus an integer extra named "result" set
                        // to 1.
                        intent.putExtra("result", 1);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                } else {
                    // An error occurred; notify the user
                    if(getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        api.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error occurred; notify the user
                if(getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
        });

        NetworkManager networkManager = NetworkManager.getNetworkManager(getActivity());
        networkManager.executeRequest(api);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        mNewPassword = (EditText) view.findViewById(R.id.new_password);
        mNewPasswordConfirm = (EditText) view.findViewById(R.id.new_password_confirm);

        LinearLayout button = (LinearLayout) view.findViewById(R.id.layout_login);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must match exactly and hold at least 8 characters. For example,
                // "abcd1234" twice passes, while "abc1234" (7 characters) or two differing texts
                // fail and show the wrong-credentials toast without sending anything.
                if (
                        mNewPassword.getText().toString().equals(mNewPasswordConfirm.getText().toString()) &&
                                mNewPassword.getText().toString().length() >= 8) {
                    changePassword();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.task_alert_wrong_credentials), Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
