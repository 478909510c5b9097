/*
 * Reports whether the device has an active network by asking the system connectivity service
 * through the held context.
 */
package plus.sbs.DeshExpressPro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
    private Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network returns null, which counts as offline.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
