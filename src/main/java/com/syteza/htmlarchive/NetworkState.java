/*
 * Answers whether any network, or an unmetered one, is connected, through the application context
 * stored by init(Context).
 */
package com.syteza.htmlarchive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Static network checks; init(Context) is called from AudioCacheService.onCreate. */
public final class NetworkState {
    private static Context appContext;

    private NetworkState() {
    }

    public static void init(Context context) {
        // Only the application context is kept, so the static field does not hold on to a
        // shorter-lived context passed in.
        appContext = context.getApplicationContext();
    }

    /** An unmetered connection (Wi-Fi, Ethernet) is active. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /** Any connection is active. */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork() {
        // Before init, every check answers false instead of throwing.
        if (appContext == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
