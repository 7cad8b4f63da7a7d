/*
 * Reports, through a single static check, whether the device currently has a network connection.
 */
package quameza.pdvs_.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class Connection {

    public static boolean Check(Context ctx){
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;

        // From API 23 only Wi-Fi or cellular transport on the active network counts, so any other
        // transport or no active network gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connManager.getActiveNetwork();
            NetworkCapabilities ncm = connManager.getNetworkCapabilities(network);
            if (ncm != null) {
                if (ncm.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    connected = true;
                } else if (ncm.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    connected = true;
                }
            }
        } else {

            // Older versions accept any active network that is connected or still connecting.
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
            if(isConnected){
                connected = true;
            }
        }
        return connected;
    }
}
