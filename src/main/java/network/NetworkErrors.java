/*
 * Maps a network IOException to the download engine's numeric error code by delegating to
 * DownloadUtil.parseIOException.
 */
package network;

import com.bytedance.hades.downloader.impl.util.DownloadUtil;

import java.io.IOException;

/**
 * The engine's error code for a network exception.
 */
public class NetworkErrors {
    public static int getErrorCode(IOException exception) {
        return DownloadUtil.parseIOException(exception);
    }
}
