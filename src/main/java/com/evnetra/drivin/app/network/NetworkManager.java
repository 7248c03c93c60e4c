package com.evnetra.drivin.app.network;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.WorkerThread;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.network.apis.AbstractApi;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.session.SessionManager;
import com.evnetra.drivin.app.tasks.TaskResponse;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Process-wide holder of two independent Volley queues, each with its own dispatcher threads. Work
 * on the secondary queue does not wait behind primary traffic.
 */
public class NetworkManager {
    //==================================================================================
    //
    //                                  PRIVATE VARIABLES
    //
    //==================================================================================

    /** The singleton instance. */
    private static NetworkManager sNetworkManager = null;

    /** The context that we are running into. */
    private Context mContext;

    /** The common place to use Volley. */
    private RequestQueue mRequestQueue;

    private RequestQueue mSecondaryQueue;

    /** Tag for logging. */
    private static final String TAG = "Drivin Network";

    //==================================================================================
    //
    //                                  PUBLIC CONSTANTS
    //
    //==================================================================================
    @IntDef({PRIMARY_REQUEST_QUEUE, SECONDARY_REQUEST_QUEUE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestQueueIdentifier{}
    public static final int PRIMARY_REQUEST_QUEUE = 0;
    public static final int SECONDARY_REQUEST_QUEUE = 1;

    //==================================================================================
    //
    //                                  PUBLIC METHODS
    //
    //==================================================================================

    /* Returns the singleton object of the Network Manager, creating it if needed. */
    public static synchronized NetworkManager getNetworkManager(Context context){
        // The context from the first call is kept for the life of the singleton. Contexts passed
        // in later calls are ignored.
        if (sNetworkManager == null){
            sNetworkManager = new NetworkManager(context);
        }

        return sNetworkManager;
    }

    // Starts the network queue
    public void active_queue(){
        // Volley.newRequestQueue already starts each queue, and RequestQueue.start stops the
        // dispatchers before starting them again.
        mRequestQueue.start();
        mSecondaryQueue.start();
    }

    //Constructor
    private NetworkManager(Context context){
        mContext = context;
        mRequestQueue = Volley.newRequestQueue(mContext);
        mSecondaryQueue = Volley.newRequestQueue(mContext);
    }

    /**
     * Execute a request using the provided api.
     * This adds the request to the primary request queue
     *
     * @param api
     */
    public void executeRequest(AbstractApi api){
        executeRequest(api, PRIMARY_REQUEST_QUEUE);
    }

    /**
     * Execute a request using the provided api.
     * This adds the request to the choosen queue
     *
     * @param api
     */
    public void executeRequest(AbstractApi api, @RequestQueueIdentifier int queueId){
        // Any value other than PRIMARY_REQUEST_QUEUE goes to the secondary queue.
        if(queueId == PRIMARY_REQUEST_QUEUE) {
            mRequestQueue.add(api.buildRequest());
        } else {
            mSecondaryQueue.add(api.buildRequest());
        }
    }

    /**
     * Execute a request using the provided api and waits synchronously
     * for the response of the network call.
     * This adds the request to the primary request queue
     *
     * Should be executed on background threads
     *
     * @param api
     * @param <T>
     * @return
     */
    @WorkerThread
    public <T> RequestFuture<ApiResponse<T>> executeSyncRequest(AbstractApi<?, T> api) {
        return executeSyncRequest(api, PRIMARY_REQUEST_QUEUE);
    }

    /**
     * Execute a request using the provided api and waits synchronously
     * for the response of the network call.
     * This adds the request to the chosen request queue
     *
     * Should be executed on background threads
     *
     * @param api
     * @param <T>
     * @return
     */
    @WorkerThread
    public <T> RequestFuture<ApiResponse<T>> executeSyncRequest(AbstractApi<?, T> api, @RequestQueueIdentifier int queueId){
        RequestFuture<ApiResponse<T>> future = RequestFuture.newFuture();
        // setFuture runs before buildRequest, so the future is already in place when the request
        // is built.
        api.setFuture(future);


        if(queueId == PRIMARY_REQUEST_QUEUE) {
            mRequestQueue.add(api.buildRequest());
        } else {
            mSecondaryQueue.add(api.buildRequest());
        }

        // Returns immediately; the caller blocks on get().
        return future;
    }

    /**
     * Make a synchronous request using a provided API.
     *
     * Should be executed on background threads
     *
     * @param api
     * @param <T>
     * @return
     */
    @WorkerThread
    public <T> TaskResponse<T> fetch(AbstractApi<?, T> api){

        // Make a synchronous request
        RequestFuture<ApiResponse<T>> request = executeSyncRequest(api);

        // wait for the response
        try {
            // If the request uses DefaultDrivinRetryPolicy, this 30 s wait ends before its 45 s
            // first timeout. Volley may still be running the request when NETWORK_ERROR is
            // returned.
            ApiResponse<T> response = request.get(30, TimeUnit.SECONDS);
            return new TaskResponse<>(DrivinErrorManager.Status.OK, response);
        } catch (InterruptedException | TimeoutException e) {
            // Request was interrupted or timed out
            e.printStackTrace();
        } catch (ExecutionException e) {

            // Volley will reach here if the server returns an error
            e.printStackTrace();
            // RequestFuture wraps the VolleyError passed to onErrorResponse in the
            // ExecutionException.
            VolleyError ve = (VolleyError) e.getCause();

            // NetworkError and its subclasses carry no usable body, so they map straight to
            // CONNECTION_ERROR.
            if (ve instanceof NetworkError) {
                return new TaskResponse<>(DrivinErrorManager.Status.CONNECTION_ERROR, null);
            } else if (ve.getMessage() == null) {
                NetworkResponse networkResponse = ve.networkResponse;
                if (networkResponse == null) {
                    return new TaskResponse<>(DrivinErrorManager.Status.NETWORK_ERROR, null);
                }

                // read the error message from the response body
                String body = new String(networkResponse.data);

                try{
                    Gson gson = new Gson();
                    // An empty body gives null here. Malformed or non-object JSON throws and lands
                    // in the UNKNOWN_ERROR branch below. A non-string "message" value makes the
                    // assignment throw ClassCastException, which is caught the same way.
                    HashMap<String, String> requestMessage = gson.fromJson(body, new HashMap<String, String>().getClass());
                    String toastMsg = DrivinErrorManager.Status.UNKNOWN_ERROR.getStatusMessage();

                    if(requestMessage != null) {
                        // If the body has no "message" key, toastMsg becomes null.
                        toastMsg = requestMessage.get("message");
                    }

                    ApiResponse<T> errorResponse = new ApiResponse<>(networkResponse.statusCode, null, toastMsg);

                    return new TaskResponse<>(DrivinErrorManager.Status.NETWORK_ERROR, errorResponse);
                } catch (Exception o){
                    String errorMsg = mContext.getString(R.string.unknown_error);
                    ApiResponse<T> errorResponse = new ApiResponse<>(networkResponse.statusCode, null, errorMsg);

                    Answers.getInstance().logCustom(new CustomEvent("JSON parse error in network manager"));
                    return new TaskResponse<>(DrivinErrorManager.Status.UNKNOWN_ERROR, errorResponse);
                }
            } else if (ve.getMessage().contains(DrivinErrorManager.Status.ACCOUNT_DELETED.getStatusMessage())) {
                return new TaskResponse<>(DrivinErrorManager.Status.ACCOUNT_DELETED, null);
            }  else if (ve.getMessage().contains(DrivinErrorManager.Status.INVALID_CREDENTIALS.getStatusMessage())) {
                // Account is removed or the token is invalid. log out.
                SessionManager.custom_logout(mContext);

                return new TaskResponse<>(DrivinErrorManager.Status.INVALID_CREDENTIALS, null);
            } else if (ve.getMessage().contains(DrivinErrorManager.Status.WRONG_CREDENTIALS.getStatusMessage())) {
                return new TaskResponse<>(DrivinErrorManager.Status.WRONG_CREDENTIALS, null);
            }
        }

        // Interrupts, timeouts and VolleyError messages that match no known status all end here,
        // with no response attached.
        return new TaskResponse<>(DrivinErrorManager.Status.NETWORK_ERROR, null);
    }


}
