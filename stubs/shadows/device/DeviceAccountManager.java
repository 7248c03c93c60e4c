// Stand-in for the device's account service where Robolectric's AccountManager falls short: it calls the
// app's authenticator (the service that answers android.accounts.AccountAuthenticator) to add accounts,
// update credentials and issue auth tokens, as Android's system server does. Nothing more.
package device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@Implements(AccountManager.class)
public class DeviceAccountManager extends ShadowAccountManager {

    private interface Call {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
    }

    /** A request to the authenticator, answered through its response binder. */
    private static class Request implements AccountManagerFuture<Bundle> {
        private final CountDownLatch mDone = new CountDownLatch(1);
        private Bundle mResult;
        private String mError;

        Request(Call call) {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
            Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().queryIntentServices(intent, 0).get(0);
            try {
                // the system binds the service on the app's main thread, then calls it from a binder thread
                Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                FutureTask<IBinder> bind = new FutureTask<>(() -> Robolectric.setupService(type).onBind(intent));
                if (Looper.myLooper() == Looper.getMainLooper()) bind.run(); else new Handler(Looper.getMainLooper()).post(bind);
                call.run(IAccountAuthenticator.Stub.asInterface(bind.get()), new IAccountAuthenticatorResponse.Stub() {
                    public void onResult(Bundle value) { mResult = value; mDone.countDown(); }
                    public void onRequestContinued() { }
                    public void onError(int errorCode, String errorMessage) { mError = errorMessage; mDone.countDown(); }
                });
            } catch (ClassNotFoundException | RemoteException | InterruptedException | ExecutionException e) {
                mError = e.toString();
                mDone.countDown();
            }
        }

        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException, OperationCanceledException {
            try {
                if (!mDone.await(timeout, unit)) throw new OperationCanceledException("timed out");
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            if (mError != null) throw new AuthenticatorException(mError);
            if (mResult.containsKey(AccountManager.KEY_ERROR_MESSAGE)) throw new AuthenticatorException(mResult.getString(AccountManager.KEY_ERROR_MESSAGE));
            return mResult;
        }

        public Bundle getResult() throws AuthenticatorException, OperationCanceledException {
            // Waits at most 60 seconds, whereas Android's untimed getResult waits without limit.
            return getResult(60, TimeUnit.SECONDS);
        }

        /**
         * Always false in this stub; Android's future can be cancelled.
         */
        public boolean cancel(boolean mayInterruptIfRunning) { return false; }
        public boolean isCancelled() { return false; }
        public boolean isDone() { return mDone.getCount() == 0; }
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // The activity, callback and handler are ignored here and in the next two methods, unlike
        // Android, which hands the finished future to the callback.
        return new Request((a, r) -> a.addAccount(r, accountType, authTokenType, requiredFeatures, addAccountOptions));
    }

    @Implementation
    protected AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return new Request((a, r) -> a.updateCredentials(r, account, authTokenType, options));
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        String cached = peekAuthToken(account, authTokenType);
        if (cached != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, cached);
            return new Request((a, r) -> r.onResult(result));
        }
        Request request = new Request((a, r) -> a.getAuthToken(r, account, authTokenType, options));
        try {
            // Blocks the calling thread until the authenticator answers, while Android's
            // getAuthToken returns its future at once.
            setAuthToken(account, authTokenType, request.getResult().getString(AccountManager.KEY_AUTHTOKEN));
        } catch (AuthenticatorException | OperationCanceledException e) {
            // the caller reads the error from the future
        }
        return request;
    }

    @Implementation
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        try {
            return getAuthToken(account, authTokenType, new Bundle(), null, null, null).getResult().getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            // Any failure gives null here, unlike Android, which throws it to the caller.
            return null;
        }
    }
}
