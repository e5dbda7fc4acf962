/*
 * Checks through the application's context and the system connectivity service whether a network
 * is connected right now.
 */
package com.cydevia.lagusetiaband;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtil {
    private ConnectivityUtil() {
    }

    /**
     * True when the device has a connected network.
     */
    static boolean isConnected() {
        Context context = AndromoApplication.getAppContext();
        // A missing context or service leaves info null, so the method answers false instead of
        // throwing.
        ConnectivityManager cm = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
