/*
 * Groups several DownloadConfig entries into one multi-download request. The group carries shared
 * settings for notification display and name, auto-resume, and both a single-task listener and a
 * multi-task listener. A Builder takes the list in its constructor, optional setters adjust the
 * shared settings, and build() copies the values into the config. The built object exposes only
 * getters, so its settings stay as built. The list itself is held by reference and can still
 * change.
 */
package com.bytedance.hades.downloader.api.data;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.api.listener.IDownloadListener;
import com.bytedance.hades.downloader.api.listener.IDownloadMultiListener;

import java.util.List;

@Keep
public class DownloadMultiConfig {
    boolean showNotification;
    String notificationName;
    /**
     * Same list object that was passed to the Builder constructor, with no copy made. Later
     * changes to that list show up here, and a null list is kept as null.
     */
    List<DownloadConfig> configList;
    IDownloadListener downloadListener;
    IDownloadMultiListener downloadMultiListener;
    boolean autoResume;

    /**
     * Each field is copied from the builder as it stands when build() is called. Calling build()
     * again after more setter calls yields a separate config with the newer values.
     */
    private DownloadMultiConfig(Builder builder) {
        showNotification = builder.showNotification;
        notificationName = builder.notificationName;
        configList = builder.configList;
        downloadListener = builder.downloadListener;
        downloadMultiListener = builder.downloadMultiListener;
        autoResume = builder.autoResume;
    }

    public List<DownloadConfig> getConfigList() {
        return configList;
    }

    public IDownloadListener getDownloadListener() {
        return downloadListener;
    }

    public IDownloadMultiListener getDownloadMultiListener() {
        return downloadMultiListener;
    }

    public String getNotificationName() {
        return notificationName;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    /**
     * Defaults: no notification, no auto-resume, null listeners and null notification name, unless
     * their setters are called.
     */
    @Keep
    public static class Builder {

        List<DownloadConfig> configList;
        boolean showNotification = false;
        String notificationName;
        IDownloadListener downloadListener;
        IDownloadMultiListener downloadMultiListener;
        boolean autoResume = false;

        /**
         * The list of configs is the one required input. Everything else is optional.
         */
        public Builder(List<DownloadConfig> configList) {
            this.configList = configList;
        }

        /**
         * 创建DownloadMultiConfig
         */
        public DownloadMultiConfig build() {
            return new DownloadMultiConfig(this);
        }

        /**
         * 是否在下载失败时自动续传, default is false
         */
        public Builder setAutoResume(boolean autoResume) {
            this.autoResume = autoResume;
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
         * 并行下载状态回调
         */
        public Builder setDownloadMultiListener(IDownloadMultiListener downloadMultiListener) {
            this.downloadMultiListener = downloadMultiListener;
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
         * 是否显示下载通知, default is false
         */
        public Builder setShowNotification(boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }
    }
}
