/*
 * Queries ConnectivityManager for the active network. isConnected is false when there is no active
 * network. isWifiConnected also requires that network's type to be Wi-Fi.
 */
package com.dalvibex.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network
 */
class NetworkUtils {
    static NetworkInfo getActiveNetworkInfo(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    static boolean isConnected(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected(Context context)
    {
        // The && means the second lookup runs only after isConnected has seen a non-null active
        // network.
        return isConnected(context) && getActiveNetworkInfo(context).getType() == ConnectivityManager.TYPE_WIFI;
    }
}
