/*
 * Runs login on a background thread from a retained fragment. It calls LoginApi and copies the
 * reply into fields on the fragment. Unless the caller asked for login only, it then adds or
 * updates the device account, stores the token and session, and fetches the scenarios of the first
 * role's organization. onActivityCreated must run before startTask, because it loads the timeout
 * that the account creation waits on. onPostExecute hands the status and the collected fields to
 * whichever of the two listeners are set.
 */
package com.evnetra.drivin.app.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.auth.DrivinAuthenticator;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.network.apis.LoginApi;
import com.evnetra.drivin.app.network.apis.LoginApi.LoginResponse;
import com.evnetra.drivin.app.network.apis.ScenariosApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.utils.AccountUtils;
import com.evnetra.drivin.app.utils.DrivinErrorManager;
import com.evnetra.drivin.app.utils.DrivinErrorManager.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * This class manage Task of login and account creation
 */
public class LoginTaskFragment extends Fragment {

    public static final String TAG = "fragment_login_task";
    private String mMessage;
    private String mFullName;
    private String mEmail;
    /**
     * Milliseconds that checkUserAccount waits for a new account to be created; loaded from a
     * resource in onActivityCreated.
     */
    private int mDefaultTimeout;
    private LoginTask mLoginTask;
    /**
     * Filled by parseLoginResponse; its first entry supplies both mUserId and the organization
     * whose scenarios are fetched.
     */
    private ArrayList<LoginResponse.Roles> roles;
    private boolean mRequireChangePassword;

    private int mUserId;

    public interface LoginTaskFragmentListener {

        void onTaskProgress(LoginTaskProgress progress);
        /**
         * Receives the fragment's login fields. After a failed login these still hold whatever an
         * earlier successful run stored, or their defaults.
         */
        void onTaskComplete(Status status, android.accounts.Account account, ArrayList<Scenario> scenarios,
                             String mUserEmail, String mUserName, String message, boolean mRequireChangePassword, int mUserID, ArrayList<LoginResponse.Roles> mRoles);
    }

    public interface AuthTaskFragmentListener {
        /**
         * Gets the username and password as typed plus the server token, which stays null when
         * login did not succeed.
         */
        void onLoginComplete(Status status, String username, String password, String mToken);
    }

    private LoginTaskFragmentListener mLoginTaskFragmentListener;
    private AuthTaskFragmentListener mAuthTaskFragmentListener;

    /**
     * Pairs of string resource ids (title and message) that a listener can resolve through a
     * Context for a progress display.
     */
    public enum LoginTaskProgress {

        CREDENTIALS_BEGIN(R.string.progress_processing, R.string.progress_authenticating),FETCHING_ROUTES(R.string.progress_processing, R.string.progress_fetching_routes);

        private int mTitleId;
        private int mMessageId;

        LoginTaskProgress(int titleId, int messageId) {
            mTitleId = titleId;
            mMessageId = messageId;
        }

        public String getTitle(Context ctx) {
            return ctx.getString(mTitleId);
        }

        public String getMessage(Context ctx) {
            return ctx.getString(mMessageId);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment, and with it the running task, alive across activity recreation. A
        // new activity must set the listener again, since onPostExecute reads the fragment's
        // listener fields.
        setRetainInstance(true);
        mDefaultTimeout = getResources().getInteger(R.integer.default_request_timeout_ms);

    }

    /**
     * Each call builds and runs a new LoginTask using the current activity as context. When
     * mOnlyLogin is true the task stops after the login request, skipping the account update and
     * the scenario fetch.
     */
    public void startTask(String username, String password, boolean mOnlyLogin, String token) {
        mLoginTask = new LoginTask(getActivity(),username, password, mOnlyLogin, token);
        mLoginTask.execute();
    }

    public void setLoginTaskFragmentListener(LoginTaskFragmentListener listener) {
        mLoginTaskFragmentListener = listener;
    }

    public void setAuthTaskFragmentListener(AuthTaskFragmentListener listener) {
        mAuthTaskFragmentListener = listener;
    }

    private class LoginTask extends AsyncTask<Void, LoginTaskProgress, Status> {

        AccountManager mAccountManager;
        private String mToken;
        private Context mContext;
        private String mUsername;
        private String mPassword;
        private ArrayList<Scenario> mScenarios;
        private Account mAccount;
        private boolean mOnlyLogin;

        /**
         * Token passed in by the caller and sent with the login request. mToken is different: it
         * is the auth token returned by the server.
         */
        private  String token;

        public LoginTask(Context ctx, String username, String password, boolean mOnlyLogin, String token) {
            mContext = ctx;
            mUsername = username;
            mPassword = password;
            this.mOnlyLogin = mOnlyLogin;
            this.token= token;
            mScenarios = new ArrayList<Scenario>();
            mAccountManager = AccountManager.get(mContext);
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Steps run in a fixed order: login, then account update, then scenario fetch. The first
         * non-OK status is returned at once, so later steps run only after earlier ones succeed.
         */
        @Override
        protected DrivinErrorManager.Status doInBackground(Void... voids) {

            DrivinErrorManager.Status lStatus = executeLogin();

            if (lStatus != DrivinErrorManager.Status.OK)
                return lStatus;

            if (mOnlyLogin)
                return lStatus;


            /* Passed authorization, update / add the user account */

            lStatus = checkUserAccount();
            if (lStatus != DrivinErrorManager.Status.OK){
                return lStatus;
            }

            // Scenarios are requested for the organization of the first role that
            // parseLoginResponse stored.
            return fetchScenarios(roles.get(0).getOrganization_id());
        }

        @Override
        protected void onProgressUpdate(LoginTaskProgress... values) {

            if (mLoginTaskFragmentListener != null) {
                mLoginTaskFragmentListener.onTaskProgress(values[0]);
            }
        }

        /**
         * Runs on the main thread. Both listeners are called when both are set, the login listener
         * first.
         */
        @Override
        protected void onPostExecute(DrivinErrorManager.Status status) {

            if (mLoginTaskFragmentListener != null) {
                mLoginTaskFragmentListener.onTaskComplete(status, mAccount, mScenarios, mEmail,mFullName, mMessage,mRequireChangePassword, mUserId, roles);
            }
            if (mAuthTaskFragmentListener != null) {
                mAuthTaskFragmentListener.onLoginComplete(status, mUsername, mPassword, mToken);
            }
        }

        /**
         * On OK, the body is parsed into the fragment fields. Otherwise the server's message is
         * kept in mMessage whenever a body came back. Either way, the API's status is returned
         * unchanged.
         */
        private DrivinErrorManager.Status executeLogin() {

            TaskResponse<LoginResponse> response = LoginApi.executeLogin(mContext, mUsername, mPassword, token);

            if (response.getTaskStatus() == DrivinErrorManager.Status.OK) {
                LoginResponse loginResponse = response.getResponse().getBody();
                parseLoginResponse(loginResponse);
            } else if (response != null && response.getResponse() != null && response.getResponse().getBody() != null) {
                LoginResponse loginResponse = response.getResponse().getBody();
                mMessage =loginResponse.getMessage();
            }
            return response.getTaskStatus();
        }

        /**
         * Copies token, email, name, roles, the password-change flag and the user id into the
         * fields that onPostExecute reports. It also stores the server's time in SettingsCache.
         */
        private void parseLoginResponse(LoginResponse loginResponse) {
            mToken = loginResponse.getAuthToken().getToken();
            mEmail = loginResponse.getUser().getEmail();
            mFullName = loginResponse.getUser().getFullName();
            roles = loginResponse.getRoles();
            // The user id is taken from the first role, not from the user object.
            mUserId = loginResponse.getRoles().get(0).getId();
            mRequireChangePassword = loginResponse.getRequireChangePassw();

            SettingsCache.getCache(mContext).setServerTime(loginResponse.getParsedDateTime());
        }

        /**
         * When no account matches the username, addAccount is called with the username and
         * password as extras. It blocks up to mDefaultTimeout, then looks the account up by the
         * name the authenticator returned; a cancel, IO or authenticator error gives
         * ACCOUNT_DELETED. An existing account only gets updateCredentials with the new password.
         * In both cases the server token is set on the account, and the session cache is cleared
         * for the old user before the new token and active session are stored.
         */
        private DrivinErrorManager.Status checkUserAccount() {

            Account account = AccountUtils.getUserAccount(mContext, mUsername);
            Bundle result = null;
            if (account == null) {
                Bundle extras = new Bundle();
                extras.putString("username", mUsername);
                extras.putString("password", mPassword);

                AccountManagerFuture<Bundle> future = mAccountManager.addAccount(DrivinAuthenticator.getAccountType(mContext),
                        "token_default",
                        null,
                        extras,
                        null,
                        null, null);

                try {
                    // Blocking on the future is possible here because this runs inside
                    // doInBackground, off the main thread.
                    result = future.getResult(mDefaultTimeout, TimeUnit.MILLISECONDS);
                    String authAccount = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                    account = AccountUtils.getUserAccount(mContext, authAccount);

                } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                    return DrivinErrorManager.Status.ACCOUNT_DELETED;
                }
            } else {
                Bundle extras = new Bundle();
                extras.putString("password", mPassword);
                // The returned future is not awaited, so the token is set right after this request
                // is issued.
                mAccountManager.updateCredentials(account, "token_default", extras, null, null, null);
            }
            mAccountManager.setAuthToken(account, "token_default", mToken);

            mAccount = account;

            SessionCache cache = SessionCache.getCache(mContext);
            cache.clearOldUserCache(mAccount);
            cache.setTokenDrvin(mToken);
            cache.setActiveSession(account);

            return DrivinErrorManager.Status.OK;
        }

        /**
         * Replaces mScenarios with the scenarios of the given organization. The list is left untouched when
         * the status is not OK.
         */
        private DrivinErrorManager.Status fetchScenarios(int organizationId) {

            TaskResponse<ScenariosApi.ScenariosResponse> response = ScenariosApi.executeScenarios(mContext, organizationId);

            if (response.getTaskStatus() == DrivinErrorManager.Status.OK) {
                ScenariosApi.ScenariosResponse scenariosResponse = response.getResponse().getBody();
                mScenarios.clear();
                Collections.addAll(mScenarios, scenariosResponse.getScenarios());
            }
            return response.getTaskStatus();
        }
    }


}
