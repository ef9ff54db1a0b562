package net.mivorio.dev127586.app689033;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device can reach the network and its external storage. The screens' background
 * tasks ask it without a context, so it keeps the application context given to init.
 */
public final class NetworkState {
    private static Context appContext;

    public static void init(Context context) {
        // Only the application context is kept, so the static field never holds a screen.
        appContext = context.getApplicationContext();
    }

    public static boolean isStorageReady() {
        return StorageUtils.isWritable();
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        // Before init, there is no connection to report.
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity manager and no active network both count as disconnected.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
