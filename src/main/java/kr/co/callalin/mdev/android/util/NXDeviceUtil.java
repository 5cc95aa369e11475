/*
 * Tells whether the device is online, using ConnectivityManager's active network info.
 */
package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NXDeviceUtil {
    private NXDeviceUtil() {}

    /**
     * True when the device has a connected active network.
     */
    public static boolean isAvailableNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network (null) counts as unavailable. A network that exists but is not yet
        // connected also gives false.
        return info != null && info.isConnected();
    }
}
