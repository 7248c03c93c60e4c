/*
 * Extends the Jackson request so that each call carries the active session's account email and
 * auth token. The constructor takes the account from SessionCache, turns off response caching and
 * installs DefaultDrivinRetryPolicy for the same account. getHeaders then blocks on AccountManager
 * for a token and throws AuthFailureError when it cannot get one.
 */
package com.evnetra.drivin.app.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.session.SessionCache;

import java.io.IOException;
import java.util.Map;

public class JacksonAuthenticatedRequest<T> extends JacksonRequest<T> {

    private static final String HEADER_USER_EMAIL = "X-User-Email";
    private static final String HEADER_USER_TOKEN = "Authorization";

    private Account mAccount;

    public JacksonAuthenticatedRequest(Context context, int method, String url,
                                       Class<T> clazz,
                                       String jsonRequest,
                                       Response.Listener<ApiResponse<T>> listener,
                                       Response.ErrorListener errorListener) {
        super(context, method, url, clazz, jsonRequest, listener, errorListener);
        // The account is captured once, at construction, so a session change afterwards does not
        // affect this request.
        mAccount = SessionCache.getCache(context).getActiveSession();

        // set the cache off
        setShouldCache(false);

        // The retry policy gets the same account. On a 401 it invalidates that account's token, so
        // the retried call's getHeaders fetches a fresh one.
        setRetryPolicy(new DefaultDrivinRetryPolicy(mContext, mAccount));
    }

    /**
     * Gets the required headers, blocking until the auth token is available.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        AccountManager am = AccountManager.get(mContext);
        // bundle to suppress UI
        Bundle bundle = new Bundle();
        bundle.putBoolean("no_ui", true);
        // getResult below blocks until the token is available, so this must run off the main
        // thread, as Volley's network dispatcher does.
        AccountManagerFuture<Bundle> accountManagerFuture =
                am.getAuthToken(mAccount, "token_default", bundle, null, null, null);
        Bundle authTokenBundle = null;
        try {
            authTokenBundle = accountManagerFuture.getResult();
            String token = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
            // A null token fails the request instead of sending it without an Authorization
            // header.
            if (token != null) {
                // Adds to the superclass headers rather than replacing them.
                Map<String, String> headers = super.getHeaders();
                headers.put(HEADER_USER_EMAIL, mAccount.name);
                headers.put(HEADER_USER_TOKEN, token);
                return headers;
            } else {
                throw new AuthFailureError();
            }
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            e.printStackTrace();
            // Rethrows each AccountManager failure as AuthFailureError, keeping its message, so
            // Volley treats it as an auth failure for this request.
            throw new AuthFailureError(e.getMessage());
        }

    }
}
