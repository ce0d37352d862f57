/*
 * Broadcast receiver that forwards every received intent to a ConnectivityListener callback,
 * without looking at the intent's action or extras.
 */
package com.welleren.android.client3.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {

    private final ConnectivityListener listener;

    public ConnectivityReceiver(ConnectivityListener listener){
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener is allowed; broadcasts are then dropped silently instead of throwing.
        if(listener != null) listener.onConnectivityChanged();
    }

    public interface ConnectivityListener {
        void onConnectivityChanged();
    }
}
