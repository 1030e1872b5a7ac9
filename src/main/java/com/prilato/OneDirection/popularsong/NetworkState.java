/*
 * Gives static checks of the active network. Each call asks ConnectivityManager for the active
 * NetworkInfo again, so a result describes the moment of the call. All of them need context to be
 * set first.
 */
package com.prilato.OneDirection.popularsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection, as the system's ConnectivityManager reports it.
 */
public class NetworkState
{
    /**
     * Application context for the ConnectivityManager; AudioCacheService sets it in onCreate, and
     * the screens ask only while bound to that service.
     */
    static Context context;

    public static boolean hasInternetAccess()
    {
        NetworkInfo info = getActiveNetworkInfo();
        // No active network gives null and counts as offline, as does a network that exists but is
        // not yet connected.
        return info != null && info.isConnected();
    }

    public static boolean isWifi()
    {
        NetworkInfo info = getActiveNetworkInfo();
        // A network has one type, so isWifi and isCellular are never both true; other types, such
        // as ethernet, make both false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isCellular()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo getActiveNetworkInfo()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }
}
