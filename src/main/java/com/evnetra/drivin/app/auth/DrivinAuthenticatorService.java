/*
 * Creates the authenticator once in onCreate and returns its binder from each onBind, so every
 * client bound to this service talks to that one instance.
 */
package com.evnetra.drivin.app.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the DrivinAuthenticator to AccountManager.
 */
public class DrivinAuthenticatorService extends Service {

    private DrivinAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new DrivinAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
