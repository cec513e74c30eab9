/*
 * Holds the settings of one download and serialises them to JSON for the downloader. A Builder
 * collects the values, starting from defaults, and build() copies them into a new DownloadConfig;
 * toJson and toJsonStr then emit them under snake_case keys. After build, only onlyWifi and
 * throttleOnlyForeground can still change, through the two setters. The header map is turned into
 * a fixed string at build time, so headers added to the same builder later reach only configs
 * built afterwards.
 */
package com.bytedance.hades.downloader.api.data;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.api.listener.IDownloadListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class DownloadConfig {
    String url;
    String md5;
    String fileName;
    String savePath;
    String downloadSetting;
    boolean onlyWifi;
    boolean overWrite;
    int retryCount;
    int backupHostRetryCount;
    int throttleNetSpeed;
    int throttleSmoothness;
    long startOffset;
    long endOffset;
    List<String> backupHosts;
    IDownloadListener downloadListener;
    boolean showNotification;
    String notificationName;
    long expectFileLength;
    boolean throttleOnlyForeground;
    /**
     * JSON text of the builder's header object, or null when no header was ever added.
     */
    String headers;
    boolean autoResume;

    /**
     * Fields are copied one by one from the builder, but backupHosts and downloadListener keep the
     * very objects the builder holds, so editing the list passed to setBackupHosts after build
     * also changes this config.
     */
    private DownloadConfig(Builder builder) {
        url = builder.url;
        md5 = builder.md5;
        fileName = builder.fileName;
        savePath = builder.savePath;
        downloadSetting = builder.downloadSetting;
        onlyWifi = builder.onlyWifi;
        overWrite = builder.overWrite;
        retryCount = builder.retryCount;
        backupHosts = builder.backupHosts;
        backupHostRetryCount = builder.backupHostRetryCount;
        throttleNetSpeed = builder.throttleNetSpeed;
        throttleSmoothness = builder.throttleSmoothness;
        startOffset = builder.startOffset;
        endOffset = builder.endOffset;
        downloadListener = builder.downloadListener;
        showNotification = builder.showNotification;
        notificationName = builder.notificationName;
        expectFileLength = builder.expectFileLength;
        throttleOnlyForeground = builder.throttleOnlyForeground;
        // The header object is frozen into text here. For example, addRequestHeader("Range",
        // "bytes=0-99") gives the string {"Range":"bytes=0-99"}.
        if (builder.headers != null) {
            headers = builder.headers.toString();
        }
        autoResume = builder.autoResume;
    }

    /**
     * Builds a new object on each call. Strings that are null are left out, because JSONObject.put
     * with a null value removes the key, so a config with no md5 has no "md5" entry.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("url", url);
            result.put("md5", md5);
            result.put("file_name", fileName);
            result.put("save_path", savePath);
            result.put("download_setting", downloadSetting);
            result.put("only_wifi", onlyWifi);
            result.put("over_write", overWrite);
            result.put("retry_count", retryCount);
            // Backup hosts and their retry count are written only when there is at least one host.
            // With ["h1","h2"] and the default count, the output gets backup_hosts ["h1","h2"] and
            // backup_host_retry_count 1; an empty or null list drops both keys, even if
            // setBackupHostRetryCount was called.
            if (backupHosts != null && backupHosts.size() > 0) {
                JSONArray hosts = new JSONArray();
                for (int i = 0; i < backupHosts.size(); i++) {
                    hosts.put(i, backupHosts.get(i));
                }
                result.put("backup_hosts", hosts);
                result.put("backup_host_retry_count", backupHostRetryCount);
            }
            result.put("throttle_net_speed", throttleNetSpeed);
            result.put("throttle_smoothness", throttleSmoothness);
            result.put("start_offset", startOffset);
            result.put("end_offset", endOffset);
            result.put("show_notification", showNotification);
            result.put("notification_name", notificationName);
            result.put("expect_file_length", expectFileLength);
            result.put("throttle_only_foreground", throttleOnlyForeground);
            // Headers go out as a string containing JSON, not as a nested object, so a reader has
            // to parse that value a second time.
            result.put("headers", headers);
            result.put("auto_resume", autoResume);
        } catch (Exception e) {}
        return result;
    }

    /**
     * Because toJson rebuilds on every call, the string reflects any setOnlyWifi or
     * setThrottleOnlyForeground change made after build.
     */
    public String toJsonStr() {
        return toJson().toString();
    }

    public IDownloadListener getDownloadListener() {
        return downloadListener;
    }

    public long getExpectFileLength() {
        return expectFileLength;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMd5() {
        return md5;
    }

    public String getNotificationName() {
        return notificationName;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getUrl() {
        return url;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public boolean isThrottleOnlyForeground() {
        return throttleOnlyForeground;
    }

    /**
     * One of only two setters on the built config; the new value shows up in the next toJson
     * output.
     */
    public void setOnlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
    }

    public void setThrottleOnlyForeground(boolean throttleOnlyForeground) {
        this.throttleOnlyForeground = throttleOnlyForeground;
    }

    @Keep
    public static class Builder {

        /**
         * Package-private so that the private DownloadConfig constructor can read each value
         * directly.
         */
        String url;
        String md5;
        String fileName;
        String savePath;
        String downloadSetting;
        boolean onlyWifi = false;
        boolean overWrite = false;
        /**
         * Defaults that reach the JSON unchanged unless set: 3 retries, 1 backup-host retry, and 0
         * for speed, smoothness, offsets and expected length.
         */
        int retryCount = 3;
        int backupHostRetryCount = 1;
        int throttleNetSpeed = 0;
        int throttleSmoothness = 0;
        long startOffset = 0;
        long endOffset = 0;
        List<String> backupHosts;
        IDownloadListener downloadListener = null;
        boolean showNotification = false;
        String notificationName;
        long expectFileLength = 0;
        boolean throttleOnlyForeground = false;
        JSONObject headers;
        boolean autoResume = false;

        /**
         * @param url 完整的http url
         */
        public Builder(String url) {
            this.url = url;
        }

        /**
         * Creates the header object on first use. Adding the same key twice keeps the last value.
         * If put throws, for example on a null key, the stack trace is printed and the builder is
         * returned without that header.
         */
        public Builder addRequestHeader(String key, String value) {
            if (headers == null) {
                headers = new JSONObject();
            }
            try {
                headers.put(key, value);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return this;
        }

        /**
         * 创建DownloadConfig
         */
        public DownloadConfig build() {
            // Each call makes a new config from the builder's current state, so one builder can
            // produce several configs. Those configs share the same backup-host list and listener
            // objects.
            return new DownloadConfig(this);
        }

        /**
         * 是否在下载失败时自动续传, default is false
         */
        public Builder setAutoResume(boolean autoResume) {
            this.autoResume = autoResume;
            return this;
        }

        /**
         * 备份host次级重试次 default 1
         */
        public Builder setBackupHostRetryCount(int backupHostRetryCount) {
            this.backupHostRetryCount = backupHostRetryCount;
            return this;
        }

        /**
         * 备份host
         */
        public Builder setBackupHosts(List<String> backupHosts) {
            this.backupHosts = backupHosts;
            return this;
        }

        /**
         * 下载状态回调
         */
        public Builder setDownloadListener(IDownloadListener downloadListener) {
            this.downloadListener = downloadListener;
            return this;
        }

        /**
         * 单独设置网络类型等信息json
         */
        public Builder setDownloadSetting(String downloadSetting) {
            this.downloadSetting = downloadSetting;
            return this;
        }

        /**
         * 设置断点终点
         */
        public Builder setEndOffset(long endOffset) {
            this.endOffset = endOffset;
            return this;
        }

        /**
         * 期望文件大小
         */
        public Builder setExpectFileLength(long expectFileLength) {
            this.expectFileLength = expectFileLength;
            return this;
        }

        /**
         * 文件名, 用于生成最终保存的文件（savePath + File.separator + name）
         */
        public Builder setFileName(String name) {
            this.fileName = name;
            return this;
        }

        /**
         * 校验文件MD5，当前版本需提供原md5值，以下载校验时自动计算文件md5
         */
        public Builder setMd5(String md5) {
            this.md5 = md5;
            return this;
        }

        /**
         * 设置enable notification时有效，不设置，默认使用applicationName
         */
        public Builder setNotificationName(String notificationName) {
            this.notificationName = notificationName;
            return this;
        }

        /**
         * 是否仅在wifi环境下进行下载, default is false
         */
        public Builder setOnlyWifi(boolean onlyWifi) {
            this.onlyWifi = onlyWifi;
            return this;
        }

        /**
         * 是否覆盖存在的文件或者临时文件, default is false
         */
        public Builder setOverWrite(boolean overWrite) {
            this.overWrite = overWrite;
            return this;
        }

        /**
         * 重试次数 default 3
         */
        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        /**
         * 文件目录
         */
        public Builder setSavePath(String savePath) {
            this.savePath = savePath;
            return this;
        }

        /**
         * 是否显示下载通知, default is false
         */
        public Builder setShowNotification(boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }

        /**
         * 设置断点起点
         */
        public Builder setStartOffset(long startOffset) {
            this.startOffset = startOffset;
            return this;
        }

        /**
         * 限制下载网速 default is 0
         */
        public Builder setThrottleNetSpeed(int throttleNetSpeed) {
            this.throttleNetSpeed = throttleNetSpeed;
            return this;
        }

        /**
         * 流控策略是否只限制前台，default is false
         */
        public Builder setThrottleOnlyForeground(boolean onlyForeground) {
            this.throttleOnlyForeground = onlyForeground;
            return this;
        }

        /**
         * 流控平滑系数，default is 0
         */
        public Builder setThrottleSmoothness(int throttleSmoothness) {
            this.throttleSmoothness = throttleSmoothness;
            return this;
        }
    }
}
