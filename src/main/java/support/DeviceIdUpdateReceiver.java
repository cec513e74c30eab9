/*
 * Broadcast receiver bound to one DownloaderImpl. Any broadcast it gets is passed on to that
 * downloader's unregisterDeviceIdReceiver.
 */
package support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bytedance.hades.downloader.impl.DownloaderImpl;

/**
 * Waits for GSDK_deviceInfo_update_notification; the downloader then reads the new device id,
 * hands it to the engine and drops this receiver.
 */
public class DeviceIdUpdateReceiver extends BroadcastReceiver {
    private final DownloaderImpl downloader;

    public DeviceIdUpdateReceiver(DownloaderImpl downloader) {
        this.downloader = downloader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Passes this instance so the downloader can drop the exact receiver it registered. The
        // intent's contents are not read.
        downloader.unregisterDeviceIdReceiver(context, this);
    }
}
