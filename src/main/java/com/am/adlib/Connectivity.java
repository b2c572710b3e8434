package com.am.adlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device, read from ConnectivityManager's active network.
 */
public class Connectivity
{
    /**
     * Returns null when no network is active, so callers must check it as isConnected does.
     */
    public static NetworkInfo getNetworkInfo(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context)
    {
        NetworkInfo info = getNetworkInfo(context);
        // A null info means no active network, which counts as offline.
        return info != null && info.isConnected();
    }
}
