/*
 * Reports whether the active network can reach the configured backend, returning false when there
 * is no connectivity service, no active network or no internet capability.
 */
package com.renrivio.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/** An HTTPS backend needs a validated network; a plain HTTP backend only needs internet. */
final class NetworkStatus {
    static boolean connected(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null || !capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false;
        return AppConfig.baseUrl(context).startsWith("http://")
                || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
