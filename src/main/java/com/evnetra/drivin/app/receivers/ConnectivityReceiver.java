/*
 * Turns each connectivity broadcast into one boolean. onReceive asks ConnectivityManager afresh
 * instead of reading the intent's extras, then passes the result to the listener given at
 * construction.
 */
package com.evnetra.drivin.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION; tells the listener whether the device
 * has a connected network.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private ConnectivityReceiverListener mListener;

    public ConnectivityReceiver(ConnectivityReceiverListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network (null) counts as disconnected, and so does a network that exists but
        // is not yet connected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        // The listener may be null, in which case the broadcast is dropped.
        if (mListener != null) {
            mListener.onNetworkConnectionChanged(isConnected);
        }
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
