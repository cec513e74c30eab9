/*
 * Key names for settings read through DownloadSetting; the connection's read thread uses
 * THREAD_CORE and THREAD_PRIORITY, where 0 leaves the thread unchanged.
 */
package com.bytedance.hades.downloader.impl.settings;

import androidx.annotation.Keep;

@Keep
public interface DownloadSettingKeys {

    String SETTING_TAG = "setting_tag";

    String NOTIFICATION_CLICK = "notification_click";

    String DATA_COMPLIANCE = "data_compliance";

    String DOWNLOAD_SERVICE = "download_service";

    String SHOW_NOTIFICATION = "show_notification";

    String SHOW_BYTES_THRESHOLD = "show_bytes_threshold";

    String SHOW_TOAST_INTERVAL_SEC = "show_toast_interval_sec";

    String MAX_DOWNLOAD_THREAD_COUNT = "max_download_thread_count";

    String HTTPDNS_STRATEGY = "httpdns_strategy";

    String THREAD_CORE = "thread_core";

    String THREAD_PRIORITY = "thread_priority";

}
