/*
 * Ends the user's session in two stages. logout asks for confirmation in a dialog and, on confirm,
 * sends a logout request through the network manager. Only a response with status 200 leads on to
 * custom_logout; other codes and request errors show a network error toast instead. custom_logout
 * does the local teardown and can be called on its own to sign out without the server call.
 */
package com.evnetra.drivin.app.session;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.LoginActivity;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.LogoutApi;
import com.evnetra.drivin.app.services.TrackingService;

public class SessionManager {

    public static void logout(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.logout_confirm_title));
        builder.setMessage(context.getString(R.string.logout_confirm_message));
        builder.setPositiveButton(context.getString(R.string.menu_logout), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogoutApi api = new LogoutApi(context);
                NetworkManager networkManager = NetworkManager.getNetworkManager(context);
                api.setListener(new Response.Listener<ApiResponse<LogoutApi.LogoutResponse>>() {
                    @Override
                    public void onResponse(ApiResponse<LogoutApi.LogoutResponse> response) {
                        // Any status other than 200 leaves the user signed in locally.
                        if (response.getStatusCode() == 200) {
                            SessionManager.custom_logout(context);
                        } else {
                            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                api.setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
                networkManager.executeRequest(api);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void custom_logout(Context context) {
        SessionCache sessionCache = SessionCache.getCache(context);
        Account account = sessionCache.getActiveSession();

        // The account is read before the session is cleared so it can both build the tracking
        // intent and supply the name kept as the previous user.
        Intent tracking = TrackingService.getIntent(context, account, SessionCache.getCache(context).getActiveVehicle());
        context.stopService(tracking);
        sessionCache.setActiveTracking(false);

        // With no active account, no previous user is recorded, but the rest of the teardown still
        // runs.
        if (account != null) {
            sessionCache.setPreviousUser(account.name);
        }
        sessionCache.clearSession();

        Intent loginIntent = LoginActivity.getIntent(context);
        // NEW_TASK allows starting from a non-Activity context. CLEAR_TASK with CLEAR_TOP removes
        // the existing back stack, so the user cannot navigate back into signed-in screens.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(loginIntent);
    }
}
