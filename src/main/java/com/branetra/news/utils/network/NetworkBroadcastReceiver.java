/*
 * Template receiver for connectivity broadcasts. A subclass decides through condition() whether to
 * react, and loadContent() runs only when the intent carries network info reporting a connected
 * network.
 */
package com.branetra.news.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // condition() is checked first, so a subclass that returns false never has its intent
        // read.
        if (condition() && intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {
            NetworkInfo networkInfo = intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.isConnected()) {
                loadContent();
            }
        }
    }

    protected abstract boolean condition();
    protected abstract void loadContent();
}
