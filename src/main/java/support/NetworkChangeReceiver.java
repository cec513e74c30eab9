/*
 * On each broadcast, passes the current network type code to the initialized downloader.
 */
package support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bytedance.hades.downloader.impl.DownloaderImpl;

/**
 * Tells the engine the new network type on CONNECTIVITY_CHANGE.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before the downloader is initialized are dropped, not queued.
        if (DownloaderImpl.isInitialized()) {
            DownloaderImpl.getInstance().notifyNetworkChange(NetworkTypeUtil.getNetworkType(context));
        }
    }
}
