/*
 * Abstract dependency type for the TGRP service, adding nothing to DownloaderDepend.
 */
package com.bytedance.hades.tgrp.api;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.api.DownloaderDepend;

@Keep
public abstract class TGRPDepend extends DownloaderDepend {
}
