/*
 * Login screen variant for adding a new account. It reuses LoginFragment's form and task, but
 * routes the task's completion to its own onLoginComplete through the auth listener. It refuses to
 * start a login when the trimmed username already has an account, and on success hands the name,
 * password and token to the registered LoginListener. The auth listener is attached in
 * onCreateView and detached in onDestroyView, so results are not delivered to a destroyed view.
 */
package com.evnetra.drivin.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.tasks.LoginTaskFragment;
import com.evnetra.drivin.app.utils.AccountUtils;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

public class AuthFragment extends LoginFragment implements LoginTaskFragment.AuthTaskFragmentListener {
    public interface LoginListener {
        public void onLoginSuccess(String username, String password, String token);
    }

    @Override
    protected boolean isAccountCreationProcess() {
        return true;
    }

    private LoginListener mListener;

    public void setListener(LoginListener listener) {
        this.mListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Clears the plain login listener so that only this fragment's onLoginComplete receives
        // the task's result.
        mLoginTaskFragment.setLoginTaskFragmentListener(null);
        mLoginTaskFragment.setAuthTaskFragmentListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLoginTaskFragment.setAuthTaskFragmentListener(null);
    }

    @Override
    protected void startLoginTask(String token) {
        String username = mEditUsername.getText().toString().trim();
        // The duplicate check happens before the task starts, so an existing account never reaches
        // the server request.
        if (AccountUtils.accountExists(getActivity(), username)) {
            Toast.makeText(getActivity(),
                    getString(R.string.auth_account_already_exists),
                    Toast.LENGTH_LONG).show();
        } else {
            super.startLoginTask(token);
        }
    }

    @Override
    public void onLoginComplete(DrivinErrorManager.Status status,
                                String accountName,
                                String accountPassword,
                                String authToken) {
        // The progress dialog is dismissed for every status before branching on the result.
        mProgressDialogFragment.dismissAllowingStateLoss();

        if (status == DrivinErrorManager.Status.OK) {
            if (mListener != null) {
                // With no listener set, a successful result is dropped without any message to the
                // user.
                mListener.onLoginSuccess(accountName, accountPassword, authToken);
            }
        } else {
            Toast.makeText(
                    getActivity(),
                    status.getUserMessage(getActivity()),
                    Toast.LENGTH_LONG).show();
        }
    }

}
