package com.zalveto.bash;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether downloads can run now. AudioCacheService hands it the application context when it
 * is created; AudioCacheMap finds the app's storage through that context too.
 */
final class NetworkChecker {
    static Context context;

    private NetworkChecker() {
    }

    /**
     * @return true when a network is connected.
     */
    static boolean isAvailable() {
        NetworkInfo info = getManager().getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * @return true when downloading is allowed now: a network is connected and it is not metered,
     * as Wi-Fi is not.
     */
    static boolean isAllowed() {
        return isAvailable() && !getManager().isActiveNetworkMetered();
    }

    private static ConnectivityManager getManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
