package com.pelnenix.bearing.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Tells whether the device has a network connection at the moment.
 */
public class NetworkAvailabilityCheck {

    /**
     * Only static checks; no instances.
     */
    private NetworkAvailabilityCheck() {
    }

    /**
     * Asks the system for the active network. Cheap enough for the main thread; it does not
     * contact any server, so a connection that cannot reach the Hub still counts as online.
     *
     * @return true when a network is connected or connecting
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationDelegate.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may give null; that counts as offline.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null. A connecting network counts as online, so a request made
        // right away can still fail.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
