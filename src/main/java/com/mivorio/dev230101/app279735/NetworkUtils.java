package com.mivorio.dev230101.app279735;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    /**
     * Hands over the context that isConnected asks; the app does this when it starts.
     */
    public static void init(Context context) {
        // The application context is kept rather than the one passed in, so a finished activity is
        // not held for the life of the process.
        appContext = context.getApplicationContext();
    }

    /**
     * True when the device has a connected network. Before init it has no way to tell and
     * answers false.
     */
    public static boolean isConnected() {
        // Read once into a local, so the null check and the use see the same value.
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
