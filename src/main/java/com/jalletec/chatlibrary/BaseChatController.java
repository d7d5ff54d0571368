/*
 * Base for chat controllers that keeps a context and lets subclasses follow network connectivity.
 * startNetworkConnectivityListener registers one local broadcast receiver; on the NetworkHelper
 * connectivity action it reads the current state from NetworkHelper and passes it to the abstract
 * onNetworkConnectivityChange. stopNetworkConnectivityListener unregisters it, and both methods
 * check the receiver field, so repeated calls do nothing.
 */
package com.jalletec.chatlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalletec.chatlibrary.helper.NetworkHelper;

/**
 * Abstract class from which the other controller will inherit.
 */
public abstract class BaseChatController {

    private Context mContext;

    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Non-null exactly while a receiver is registered with mLocalBroadcastManager.
     */
    private BroadcastReceiver mBroadcastReceiver;


    public BaseChatController(Context context) {
        mContext = context;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);

    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Start a local broadcast manager to listen connectivity change broadcast messages.
     */
    protected void startNetworkConnectivityListener() {
        // A second start while registered is ignored, so no duplicate receiver ever gets
        // registered.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (NetworkHelper.ACTION_NETWORK_CONNECTIVITY_CHANGE.equals(intent.getAction())) {
                        // The state is read fresh from NetworkHelper rather than from the intent's
                        // extras.
                        boolean connected = NetworkHelper.getInstance(mContext).isConnected();
                        onNetworkConnectivityChange(connected);
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(NetworkHelper.ACTION_NETWORK_CONNECTIVITY_CHANGE);
            mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    protected void stopNetworkConnectivityListener() {
        if (mBroadcastReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
            // Cleared so that a later start registers a new receiver.
            mBroadcastReceiver = null;
        }

    }

    /**
     * Check if the connectivity is available.
     */
    protected boolean isNetworkConnectivityAvailable() {
        return NetworkHelper.getInstance(mContext).isConnected();
    }


    abstract protected void onNetworkConnectivityChange(boolean connected);

}
