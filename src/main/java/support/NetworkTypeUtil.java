/*
 * Reads the active network from ConnectivityManager and reduces it to one character code.
 */
package support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network as the engine's char code: '0' none, '1' Wi-Fi, '2' mobile, '3' other.
 */
public class NetworkTypeUtil {
    @SuppressWarnings("deprecation")
    public static char getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network, or one not yet connected, counts as none.
            if (info == null || !info.isConnected()) {
                return '0';
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return '1';
            }
            // Types other than Wi-Fi and mobile, such as Ethernet, give '3'.
            return info.getType() == ConnectivityManager.TYPE_MOBILE ? '2' : '3';
        } catch (Throwable e) {
            // Any failure, such as a SecurityException without network-state permission, is
            // reported as '0'.
            return '0';
        }
    }
}
