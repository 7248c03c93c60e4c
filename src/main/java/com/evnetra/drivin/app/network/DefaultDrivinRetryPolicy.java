package com.evnetra.drivin.app.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.evnetra.drivin.app.auth.DrivinAuthenticator;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Drivin simple Retry policy
 */
public class DefaultDrivinRetryPolicy extends DefaultRetryPolicy {

    private Account mAccount;
    private Context mContext;

    public DefaultDrivinRetryPolicy(Context context, Account account) {
        // The first timeout is 45000 ms, and there is one retry. With a multiplier of 1.0, Volley
        // doubles the timeout to 90000 ms for that retry.
        super(90000 / 2, 1, 1.0f);
        mContext = context;
        mAccount = account;
    }

    /**
     * Prepares for the next retry by applying a backoff to the timeout.
     * @param error The error code of the last attempt.
     */
    @Override
    public void retry(VolleyError error) throws VolleyError {
        // invalidate token if error is auth failure
        if (error.networkResponse != null
                && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Invalidating the rejected token makes the retry's getHeaders ask AccountManager for
            // a new one. The token type must match "token_default" in JacksonAuthenticatedRequest.
            AccountManager am = AccountManager.get(mContext);
            try {
                String token = am.blockingGetAuthToken(mAccount, "token_default", false);
                am.invalidateAuthToken(DrivinAuthenticator.getAccountType(mContext), token);
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                // A failed invalidation is only logged; the retry still goes ahead.
                e.printStackTrace();
            }
        }

        // perform retry
        super.retry(error);
    }
}
