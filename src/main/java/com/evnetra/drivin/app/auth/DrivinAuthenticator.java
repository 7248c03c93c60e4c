/*
 * Plugs the app's account type into the platform AccountManager: the account is created with the
 * plain password as its stored secret, and token requests are answered by running a fresh login
 * with that secret. The token from a successful login is copied into the session cache and
 * returned to the caller in the result bundle. Failures are split into a missing-password error, a
 * credentials error and a network error, so a caller can tell whether asking again could help.
 */
package com.evnetra.drivin.app.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.network.apis.LoginApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.tasks.TaskResponse;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

/**
 * Keeps the user's password in the account and gets a new token by logging in again with it.
 * It never shows UI: a failure is answered with an error message.
 */
public class DrivinAuthenticator extends AbstractAccountAuthenticator {

    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";

    private Context mContext;

    public static String getAccountType(Context context) {
        // The type comes from a string resource, so it must match the account type declared for
        // this authenticator in the app's XML.
        return context.getString(R.string.account_type);
    }

    public DrivinAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    /**
     * Adds the account with the "username" and "password" of the options.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        // options must carry a non-empty username, because Account throws IllegalArgumentException
        // for an empty or null name.
        Account account = new Account(options.getString(KEY_USERNAME), accountType);
        // addAccountExplicitly returns false when the account already exists; the result bundle
        // names the account either way.
        AccountManager.get(mContext).addAccountExplicitly(account, options.getString(KEY_PASSWORD), null);

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    /**
     * Logs in again with the stored password. Runs on a binder thread, so it may block.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        String password = AccountManager.get(mContext).getPassword(account);
        // A null password means the account holds no stored secret, so it is reported as
        // ACCOUNT_DELETED without trying a login.
        if (password == null) {
            return getError(DrivinErrorManager.Status.ACCOUNT_DELETED);
        }

        TaskResponse<LoginApi.LoginResponse> loginResponse =
                LoginApi.executeLogin(mContext, account.name, password, null);

        switch (loginResponse.getTaskStatus()) {
            case OK:
                String token = loginResponse.getResponse().getBody().getAuthToken().getToken();
                // The token is cached in the session as well, so code reading the session sees the
                // refreshed token without going through AccountManager.
                SessionCache.getCache(mContext).setTokenDrvin(token);

                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, token);
                return result;
            // All three login refusals map to one INVALID_CREDENTIALS error, since trying again
            // with the same stored password would fail again.
            case WRONG_CREDENTIALS:
            case DUPLICATED_LOGIN:
            case CREDENTIALS_INVALID_FORMAT:
                return getError(DrivinErrorManager.Status.INVALID_CREDENTIALS);
            default:
                // The server could not be asked; the caller may try again later.
                Bundle error = new Bundle();
                // ERROR_CODE_NETWORK_ERROR makes AccountManager raise an IOException to the
                // caller, unlike the credential errors.
                error.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
                error.putString(AccountManager.KEY_ERROR_MESSAGE, loginResponse.getTaskStatus().getStatusMessage());
                return error;
        }
    }

    /**
     * AccountManager turns this into an AuthenticatorException carrying the status message.
     */
    private Bundle getError(DrivinErrorManager.Status status) {
        Bundle error = new Bundle();
        error.putInt(AccountManager.KEY_ERROR_CODE, status.getStatusCode());
        error.putString(AccountManager.KEY_ERROR_MESSAGE, status.getStatusMessage());
        return error;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type string serves as its own label.
        return authTokenType;
    }

    /**
     * Sets the "password" of the options as the account's password.
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        // Only the stored password changes; the account name stays, and tokens already issued are
        // not touched here.
        AccountManager.get(mContext).setPassword(account, options.getString(KEY_PASSWORD));

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        return result;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // No feature is ever reported, so a search for accounts that need any feature will not
        // match this account.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
