/*
 * Chooses a cached Retrofit client from the timeout value and creates the RetrofitApi proxy on it,
 * with the base URL read from the api_host string resource.
 */
package com.evnetra.drivin.app.Retrofit;

import android.content.Context;

import com.evnetra.drivin.app.R;

public class ApiUtils {

    public static final int OTSTATUS_TIME_OUT  = 2;
    public static final int DEFAULT_TIME_OUT = 30;
    private ApiUtils() { }
    //Crea el objeto cliente para hacer la llamada
    public static RetrofitApi obtenerCliente(Context context, int timeout_value){
        String url_base = context.getString(R.string.api_host);
        RetrofitApi EspecificClient;

        // Only the value 2 selects the status client. Any other value, such as 30 or 10, gets the
        // default client, whose timeout is whatever the first getClient call set.
        if(timeout_value == OTSTATUS_TIME_OUT){
            EspecificClient = ApiClient.getClientOTstatus(url_base, context,timeout_value).create(RetrofitApi.class);
        }else{
            EspecificClient = ApiClient.getClient(url_base, context,timeout_value).create(RetrofitApi.class);
        }
        return EspecificClient;
    }
}
