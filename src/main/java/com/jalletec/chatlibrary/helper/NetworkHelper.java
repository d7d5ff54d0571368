/*
 * Holds at most one instance per process. getInstance builds it lazily and registers its receiver
 * at once, so connectivity changes are relayed from the first call onward. resetInstance
 * unregisters that receiver and clears the slot, so the next getInstance registers a new one.
 * isConnected reads the current state on demand and works apart from the relay.
 */
package com.jalletec.chatlibrary.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Tells whether the device is connected, and broadcasts {@link #ACTION_NETWORK_CONNECTIVITY_CHANGE}
 * locally each time the system reports a connectivity change.
 */
public class NetworkHelper {

    public static final String ACTION_NETWORK_CONNECTIVITY_CHANGE = "com.jalletec.chatlibrary.NETWORK_CONNECTIVITY_CHANGE";

    private static NetworkHelper sInstance;

    private final Context mContext;
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system intent and its extras are dropped, so local listeners only learn that
            // something changed and must call isConnected to find out the new state.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_NETWORK_CONNECTIVITY_CHANGE));
        }
    };

    private NetworkHelper(Context context) {
        // The static instance holds the application context rather than the caller's, so it does
        // not keep an Activity alive; the receiver is registered and later unregistered on this
        // same context.
        mContext = context.getApplicationContext();
        mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Synchronized with resetInstance, so two threads cannot each build and register an instance;
     * once one exists, the context passed to later calls is ignored.
     */
    public static synchronized NetworkHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkHelper(context);
        }
        return sInstance;
    }

    /**
     * Stops listening to the system; the next getInstance starts again.
     */
    public static synchronized void resetInstance() {
        if (sInstance != null) {
            sInstance.mContext.unregisterReceiver(sInstance.mConnectivityReceiver);
            sInstance = null;
        }
    }

    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, as in airplane mode, yields a null NetworkInfo and counts as not
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
