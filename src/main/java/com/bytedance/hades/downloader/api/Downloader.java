package com.bytedance.hades.downloader.api;

import com.bytedance.hades.downloader.api.data.DownloadConfig;
import com.bytedance.hades.downloader.api.data.DownloadInfo;
import com.bytedance.hades.downloader.api.data.DownloadMultiConfig;
import com.bytedance.hades.downloader.api.data.DownloadMultiInfo;
import com.bytedance.hades.downloader.api.listener.IDownloadListener;
import com.bytedance.hades.downloader.api.listener.IDownloadMultiListener;
import com.bytedance.hades.downloader.impl.DownloaderImpl;

/**
 * Public entry point. The static methods forward to DownloaderImpl, so callers get an instance
 * only from there.
 */
public abstract class Downloader {

    /**
     * This returns DownloaderImpl's instance. This class holds no state of its own.
     */
    public static Downloader getInstance() {
        return DownloaderImpl.getInstance();
    }

    /**
     * Passes the host dependency straight through to DownloaderImpl.
     */
    public static void init(DownloaderDepend depend) {
        DownloaderImpl.init(depend);
    }

    /**
     * 创建单个下载任务
     * @param downloadConfig 下载任务配置
     * @return 任务id，可用来下载、暂停、取消任务
     */
    public abstract int create(DownloadConfig downloadConfig);

    /**
     * 创建多个下载任务
     * @param downloadConfig 下载任务配置
     * @return 任务id，可用来下载、暂停、取消任务
     */
    public abstract int create(DownloadMultiConfig downloadConfig);

    /**
     * 开始下载任务，可以一步完成任务的创建及启动
     * @param downloadConfig 下载任务配置
     * @return 任务id，可用来下载、暂停、取消任务
     */
    public abstract int download(DownloadConfig downloadConfig);

    /**
     * 开始多个下载任务，可以一步完成任务的创建及启动
     * @param downloadConfig 下载任务配置
     * @return 任务id，可用来下载、暂停、取消任务
     */
    public abstract int downloadMulti(DownloadMultiConfig downloadConfig);

    /**
     * Returns the id for the single task described by these four values. The same values are set
     * through DownloadConfig.Builder.
     */
    public abstract int getDownloadId(String url, String savePath, String fileName, String md5);

    /**
     * Counterpart of getDownloadId for a task built from a DownloadMultiConfig.
     */
    public abstract int getMultiDownloadId(DownloadMultiConfig downloadMultiConfig);

    /**
     * Takes the id returned by create, download or downloadMulti.
     */
    public abstract boolean isDownloading(int id);

    /**
     * 将任务加入下载队列，按顺序下载
     * @param id 任务id，可用来下载、暂停、取消任务
     */
    public abstract void start(int id);

    /**
     * 暂停下载的任务，处于等待队列中的任务会被删除
     * @param id 任务id，可用来下载、暂停、取消任务
     */
    public abstract void pause(int id);

    /**
     * 取消下载的任务
     * @param id 任务id，可用来下载、暂停、取消任务
     * @param deleteFile true，删除临时文件和目标文件，false，只删除临时文件
     */
    public abstract void cancel(int id, boolean deleteFile);

    /**
     * 监听有序串行下载任务的状态
     * @param id 任务id，可用来下载、暂停、取消任务
     * @param listener 下载任务回调监听
     */
    public abstract void registerDownloadListener(int id, IDownloadListener listener);

    /**
     * 取消有序串行下载任务的监听
     * @param id 任务id，可用来下载、暂停、取消任务
     */
    public abstract void unRegisterDownloadListener(int id);

    /**
     * 监听并行下载任务的状态
     * @param id 任务id，可用来下载、暂停、取消任务
     * @param listener 并行下载任务回调监听
     */
    public abstract void registerDownloadMultiListener(int id, IDownloadMultiListener listener);

    /**
     * 取消并行下载任务的监听
     * @param id 任务id，可用来下载、暂停、取消任务
     */
    public abstract void unRegisterDownloadMultiListener(int id);

    /**
     * 获取任务当前下载信息
     * @param id 任务id，可用来下载、暂停、取消任务
     * @return 任务信息
     */
    public abstract DownloadInfo getDownloadInfo(int id);

    /**
     * 获取并行下载任务当前下载信息
     * @param id 任务id，可用来下载、暂停、取消任务
     * @return 任务信息
     */
    public abstract DownloadMultiInfo getDownloadMultiInfo(int id);

    /**
     * 设置流量模式下是否下载
     * @param onlyWifi 是否仅Wi-Fi环境下下载
     * @param id 任务id，可用来下载、暂停、取消任务
     */
    public abstract void setOnlyWifi(int id, boolean onlyWifi);

    /**
     * 设置网速限制，0表示不限制
     * @param id 任务id，可用来下载、暂停、取消任务
     * @param speed 网速限制
     */
    public abstract void setThrottleNetSpeed(int id, int speed);

    /**
     * Overload of the two-argument form. It adds a smoothness value and a background flag to the
     * speed limit.
     */
    public abstract void setThrottleNetSpeed(int id, int speed, int throttleSmoothness,
                                             boolean closeInBackground);
    /**
     * 设置Log输出级别
     * @param priority 输出级别
     */
    public abstract void setLogPriority(int priority) ;

    public abstract String getSdkVersion();
}
