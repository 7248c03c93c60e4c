/*
 * Builds and caches two Retrofit instances, one in each static field, each on an OkHttp client
 * that logs full bodies and adds headers through an interceptor. For each request, the interceptor
 * reads the app version name and fetches an auth token for the active session account through
 * AccountManager. When phone-state permission is granted it also reads the device id, and it sets
 * five headers before sending. On a 401 it invalidates the cached token, so AccountManager no
 * longer hands that token out. The base URL and timeout count only on the first call to each
 * factory; later calls return the cached instance whatever they pass.
 */
package com.evnetra.drivin.app.Retrofit;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evnetra.drivin.app.auth.DrivinAuthenticator;
import com.evnetra.drivin.app.session.SessionCache;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Holds the default client that getClient returns; it stays null until the first call.
     */
    private static Retrofit retrofit = null;

    private static final String HEADER_USER_EMAIL = "X-User-Email";
    private static final String HEADER_USER_TOKEN = "Authorization";

    private static final String CUSTOM_HEADER_VERSION = "App-Version";
    private static final String CUSTOM_HEADER_DEVICE = "Device-Name";
    private static final String CUSTOM_HEADER_INSTALLATION = "Installation-Id";

    private static String TAG = "retrofit";

    /**
     * Kept apart from retrofit, so the client built by getClientOTstatus keeps its own timeout and
     * does not replace the default one.
     */
    private static Retrofit otStatusRetrofit  = null;

    /**
     * Only the first call's baseUrl, mContext and timeOut are used. If the first call passes 30
     * and a later one passes 10, the later call still gets the 30-second client.
     */
    public static Retrofit getClient(String baseUrl, final Context mContext, int timeOut){

        //Valida si la variable retrofit es nula, se crea la instancia
        if(retrofit == null){

            //agregar interceptor para log
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // This interceptor is added before the header interceptor, so it logs each request as
            // it was before the five headers are set, and logs the response in full.
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            //Creamos instancia de OkHttpClient
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            //antes de enviar la peticion al servidor lo podemos aprovechar para agregar cosas
            builder.addInterceptor(interceptor)
                    .readTimeout(timeOut, TimeUnit.SECONDS)
                    .connectTimeout(timeOut, TimeUnit.SECONDS);

            //esto es opcional para personalizar headers y signarlos antes de llamar al servidor
            builder.addInterceptor(new Interceptor() {
                // Runs once per request on the thread that executes the call. future.getResult and
                // blockingGetAuthToken below both block, so calls through this client must not run
                // on the main thread.
                @Override
                public Response intercept(Chain chain) throws IOException {

                    Request originalRequest = chain.request();
                    String app_version = "";
                    try {
                        // If the lookup fails, the version header is sent as "" and the request
                        // still goes ahead.
                        PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                         app_version = pInfo.versionName;

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }


                    SessionCache cache = SessionCache.getCache(mContext);
                    String auth_token = "";
                    // The active account from SessionCache supplies both the token lookup below
                    // and the value of the email header.
                    Account account = cache.getActiveSession();
                    //captura cuenta valida
                    AccountManager am = AccountManager.get(mContext);

                    //obtiene token cliente
                    Bundle bundle = new Bundle();
                    // The bundle is handed to the authenticator as its options. Because the
                    // activity and callback are null, an authenticator that needs user input
                    // returns an intent rather than a token.
                    bundle.putBoolean("no_ui", true);
                    AccountManagerFuture<Bundle> future = am.getAuthToken(account, "token_default",
                            bundle, null, null, null);
                    try {
                        // getResult waits until the authenticator answers. If any of the three
                        // exceptions is caught, auth_token stays "".
                        auth_token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                        e.printStackTrace();
                    }
                    //obtiene IMEI
                    String imei = "";
                    // Without READ_PHONE_STATE, the installation header is sent as "".
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
                        imei = telephonyManager.getDeviceId();
                    }

                    // header() replaces any value the request already has under the same name.
                    // Copying the method and body keeps the rest of the request unchanged.
                    Request.Builder requestBuilder = originalRequest.newBuilder()
                            .header(CUSTOM_HEADER_VERSION, app_version) //app_version
                            .header(CUSTOM_HEADER_DEVICE, Build.MODEL) //Device-Name
                            .header(CUSTOM_HEADER_INSTALLATION, imei) // imei
                            .header(HEADER_USER_EMAIL, account.name)  // email
                            .header(HEADER_USER_TOKEN, auth_token)  // token
                            .method(originalRequest.method(), originalRequest.body());
                    Request request = requestBuilder.build();

                    Response response = chain.proceed(request);
                    Log.d(TAG, "intercept: "+response.code());

                    // A 401 is not retried; the same response goes back to the caller. Dropping
                    // the cached token means the next request's getAuthToken must get a fresh one
                    // from the authenticator.
                    if (response.code() == 401){
                        try {
                        // notifyAuthFailure is false, so this only reads the currently cached
                        // token, and that exact value is then invalidated under the app's account
                        // type.
                        String token = am.blockingGetAuthToken(account,"token_default",false);
                        am.invalidateAuthToken(DrivinAuthenticator.getAccountType(mContext),token);
                        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                            e.printStackTrace();
                        }

                    }
                    return response;
                }
            });

            // The Gson converter maps JSON bodies to and from the types declared on RetrofitApi.
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(builder.build())
                    .build();
        }

        //Si no es vacia retorna el objeto
        return retrofit;
    }
    /**
     * Builds the same pipeline as getClient but caches it in otStatusRetrofit, so this client can
     * carry a different timeout. Here too, only the first call's arguments count.
     */
    public static Retrofit getClientOTstatus(String baseUrl, final Context mContext, int timeOut){

        //Valida si la variable retrofit es nula, se crea la instancia
        if(otStatusRetrofit == null){

            //agregar interceptor para log
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            //Creamos instancia de OkHttpClient
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            //antes de enviar la peticion al servidor lo podemos aprovechar para agregar cosas
            builder.addInterceptor(interceptor)
                    .readTimeout(timeOut, TimeUnit.SECONDS)
                    .connectTimeout(timeOut, TimeUnit.SECONDS);

            //esto es opcional para personalizar headers y signarlos antes de llamar al servidor
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {

                    Request originalRequest = chain.request();
                    String app_version = "";
                    try {
                        PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                        app_version = pInfo.versionName;

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }


                    SessionCache cache = SessionCache.getCache(mContext);
                    String auth_token = "";
                    Account account = cache.getActiveSession();
                    //captura cuenta valida
                    AccountManager am = AccountManager.get(mContext);

                    //obtiene token cliente
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("no_ui", true);
                    AccountManagerFuture<Bundle> future = am.getAuthToken(account, "token_default",
                            bundle, null, null, null);
                    try {
                        auth_token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                        e.printStackTrace();
                    }
                    //obtiene IMEI
                    String imei = "";
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
                        imei = telephonyManager.getDeviceId();
                    }

                    Request.Builder requestBuilder = originalRequest.newBuilder()
                            .header(CUSTOM_HEADER_VERSION, app_version) //app_version
                            .header(CUSTOM_HEADER_DEVICE, Build.MODEL) //Device-Name
                            .header(CUSTOM_HEADER_INSTALLATION, imei) // imei
                            .header(HEADER_USER_EMAIL, account.name)  // email
                            .header(HEADER_USER_TOKEN, auth_token)  // token
                            .method(originalRequest.method(), originalRequest.body());
                    Request request = requestBuilder.build();

                    Response response = chain.proceed(request);
                    Log.d(TAG, "intercept: "+response.code());

                    // Same handling as the default client: the 401 response is returned as is,
                    // after the token cached for the account is invalidated.
                    if (response.code() == 401){
                        try {
                            String token = am.blockingGetAuthToken(account,"token_default",false);
                            am.invalidateAuthToken(DrivinAuthenticator.getAccountType(mContext),token);
                        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                            e.printStackTrace();
                        }

                    }
                    return response;
                }
            });

            // Once this is set, the interceptor closure keeps the first caller's Context for every
            // later request made through this client.
            otStatusRetrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(builder.build())
                    .build();
        }

        //Si no es vacia retorna el objeto
        return otStatusRetrofit;
    }
}
