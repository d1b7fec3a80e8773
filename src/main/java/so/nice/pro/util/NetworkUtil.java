/*
 * Answers connectivity questions from the system's active network record, which both public checks
 * fetch fresh on each call.
 */
package so.nice.pro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no connectivity service the result is null, which both checks read as not
        // connected.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** Whether a network is connected now. */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** Whether the connected network is mobile data. */
    public static boolean isMobileData(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Wi-Fi or any other non-mobile type returns false even when connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
