package ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class AdUtils {

    /**
     * An ad can be requested only while the device has a connected network.
     */
    public static boolean canLoad(Context context) {
        // Any failure, such as a missing connectivity service, counts as offline, so no ad is
        // requested.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception ex) {
            return false;
        }
    }
}
