/*
 * Looks up accounts of the app's authenticator type by exact name, and uses that lookup to check
 * that the session cached as active still has a matching account on the device. Each call queries
 * AccountManager afresh and keeps no state of its own.
 */
package com.evnetra.drivin.app.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.annotation.Nullable;

import com.evnetra.drivin.app.auth.DrivinAuthenticator;
import com.evnetra.drivin.app.session.SessionCache;

public class AccountUtils {

    /**
     * A null name returns null before AccountManager is touched. Otherwise the first account whose
     * name matches exactly is returned, or null if none does.
     */
    @Nullable
    public static Account getUserAccount(Context context, @Nullable String accountName) {
        if (accountName == null) {
            return null;
        }

        Account account = null;

        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(DrivinAuthenticator.getAccountType(context));

        for (Account currentAccount : accounts) {
            if (currentAccount.name.equals(accountName)) {
                account = currentAccount;
                break;
            }
        }

        return account;
    }

    public static boolean accountExists(Context context, @Nullable String accountName) {
        return getUserAccount(context, accountName) != null;
    }

    public static boolean isActiveSessionValid(Context context) {
        SessionCache cache = SessionCache.getCache(context);
        Account activeSession = cache.getActiveSession();
        // False when no session is cached, or when its account is no longer on the device.
        return activeSession != null && accountExists(context, activeSession.name);
    }

}
