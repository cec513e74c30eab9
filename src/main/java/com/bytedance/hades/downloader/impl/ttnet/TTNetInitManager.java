/*
 * Static hook that takes a Context and a DownloaderDepend; its body is empty, so a call returns at
 * once.
 */
package com.bytedance.hades.downloader.impl.ttnet;

import android.content.Context;

import com.bytedance.hades.downloader.api.DownloaderDepend;

public class TTNetInitManager {

    public static void initTTNet(Context context, DownloaderDepend depend) {
    }
}
