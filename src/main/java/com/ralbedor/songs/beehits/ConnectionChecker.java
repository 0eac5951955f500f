/*
 * Answers whether the device is online, using a statically held context. It reports false until
 * init has run, and also when no ConnectivityManager or no active network is found.
 */
package com.ralbedor.songs.beehits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up. {@link #init} gives it the application context.
 */
public class ConnectionChecker {
    private static Context context;

    static void init(Context context) {
        // Keeps the application context, not the caller's, so this static field does not hold on
        // to a screen.
        ConnectionChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
