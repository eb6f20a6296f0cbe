/*
 * Both checks ask the system ConnectivityManager for the active network, fetched anew through the
 * application instance on each call. No active network, or one that is not connected, gives false.
 * The wifi check also requires the active network's type to be wifi, so a device that is online
 * over mobile data reports false there.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltafen.pmx_client.PMXApplication;

/**
 * Answers whether the device is online and whether it is on wifi.
 */
public final class NetworkHelper {

    private NetworkHelper() {
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isConnectedToWifi() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) PMXApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }
}
