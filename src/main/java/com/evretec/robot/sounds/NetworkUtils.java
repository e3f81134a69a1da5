/*
 * Queries the system ConnectivityManager through the application instance, so callers need no
 * Context.
 */
package com.evretec.robot.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the app's own context.
 */
final class NetworkUtils {

    private NetworkUtils() {
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) AndromoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isNetworkAvailable() {
        ConnectivityManager manager = getConnectivityManager();
        // A missing service and a missing active network both read as unavailable.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /**
     * Media is downloaded in the background only on a connected network that is not metered.
     */
    static boolean isDownloadAllowed() {
        // The metered check runs only when a connected network exists, because && stops at the
        // first false.
        return isNetworkAvailable() && !getConnectivityManager().isActiveNetworkMetered();
    }
}
