/*
 * Checks whether the device's current default network carries its traffic over Wi-Fi.
 */
package com.zenmeren.cointeractiveviewer.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public class NetworkUtils {

    /**
     * Whether the active network goes through Wi-Fi (needs ACCESS_NETWORK_STATE).
     */
    public static boolean isConnectedViaWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork needs API level 23. With no active network, both calls give null.
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        // A null capabilities object, which covers having no network at all, counts as not on
        // Wi-Fi.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
