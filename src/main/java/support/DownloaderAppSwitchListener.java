/*
 * Turns app foreground and background switches into the integer status that
 * DownloaderImpl.forwardAppStatus passes to the downloader.
 */
package support;

import com.bytedance.hades.downloader.impl.DownloaderImpl;
import com.bytedance.hades.downloader.impl.util.AppStatusManager;

/**
 * Tells the engine when the app goes to the foreground (1) or the background (0).
 */
public class DownloaderAppSwitchListener implements AppStatusManager.AppSwitchListener {
    private final DownloaderImpl downloader;

    public DownloaderAppSwitchListener(DownloaderImpl downloader) {
        this.downloader = downloader;
    }

    @Override
    public void onAppSwitch(AppStatusManager.AppStatus status) {
        // FOREGROUND maps to 1, and every other status maps to 0.
        DownloaderImpl.forwardAppStatus(downloader, status == AppStatusManager.AppStatus.FOREGROUND ? 1 : 0);
    }
}
