/*
 * Task progress state parsed from JSON: id, status, speed and byte counts. Other attributes are
 * fetched by id through DownloaderImpl.getProperty. The url, file name, save path, notification
 * name and notification flag are cached after their first lookup; md5, error code and message are
 * queried on every call.
 */
package com.bytedance.hades.downloader.api.data;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.impl.DownloaderImpl;

import org.json.JSONObject;

@Keep
public class DownloadInfo {

    private int id = 0;
    private String url;
    private String fileName;
    private String savePath;
    private String notificationName;

    private int status;
    private int transientSpeed = 0;
    private long curBytes = 0;
    private long totalBytes = 0;
    private int showNotification = -1;

    /**
     * Returns null when the text does not parse, so callers must check for null before use.
     */
    public static DownloadInfo fromJson(String jsonString) {
        try {
            return fromJson(new JSONObject(jsonString));
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    /**
     * Every lookup uses this object's id and a third argument of 0. If the id was never set, as
     * with a JSON object that has no "id" key, the lookups use id 0.
     */
    private String getProperty(int id, int key) {
        return DownloaderImpl.getInstance().getProperty(id, key, 0);
    }

    public long getCurBytes() {
        return curBytes;
    }

    /**
     * Not cached, so each call queries again. A value that is not an integer, including null,
     * prints a stack trace and gives 0.
     */
    public int getErrCode() {
        try {
            return Integer.parseInt(getProperty(id, 5));
        } catch (Throwable th) {
            th.printStackTrace();
            return 0;
        }
    }

    public String getErrMsg() {
        return getProperty(id, 6);
    }

    /**
     * A cached value is reused only when it is non-empty, so a lookup that returns an empty string
     * is repeated on every call.
     */
    public String getFileName() {
        if (TextUtils.isEmpty(fileName)) {
            fileName = getProperty(id, 3);
        }
        return fileName;
    }

    public int getId() {
        return id;
    }

    public String getMd5() {
        return getProperty(id, 2);
    }

    public String getNotificationName() {
        if (TextUtils.isEmpty(notificationName)) {
            notificationName = getProperty(id, 9);
        }
        return notificationName;
    }

    public String getSavePath() {
        if (TextUtils.isEmpty(savePath)) {
            savePath = getProperty(id, 4);
        }
        return savePath;
    }

    public int getStatus() {
        return status;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public int getTransientSpeed() {
        return transientSpeed;
    }

    public String getUrl() {
        if (TextUtils.isEmpty(url)) {
            url = getProperty(id, 1);
        }
        return url;
    }

    /**
     * -1 means not yet fetched. A successful parse is cached, and only the value 1 counts as true.
     * For example, "0" is cached as 0 and returns false with no further lookups. A failed parse
     * leaves -1, so the next call tries again.
     */
    public boolean isShowNotification() {
        if (showNotification == -1) {
            try {
                showNotification = Integer.parseInt(getProperty(id, 8));
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        return showNotification == 1;
    }

    public void setCurBytes(long curBytes) {
        this.curBytes = curBytes;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setTransientSpeed(int transientSpeed) {
        this.transientSpeed = transientSpeed;
    }

    /**
     * Calling getUrl here can trigger a property lookup when the url has not been fetched yet.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id= ").append(getId());
        sb.append("\n").append("url= ").append(getUrl());
        sb.append("\n").append("status= ").append(getStatus());
        sb.append("\n").append("curBytes= ").append(getCurBytes());
        sb.append("\n").append("totalBytes= ").append(getTotalBytes());
        return sb.toString();
    }

    /**
     * Only the five numeric fields come from the JSON, and a missing key gives 0. The string
     * fields stay null until their getters fetch them.
     */
    public static DownloadInfo fromJson(JSONObject json) {
        if (json != null) {
            DownloadInfo info = new DownloadInfo();
            info.id = json.optInt("id");
            info.status = json.optInt("status");
            info.transientSpeed = json.optInt("transient_speed");
            info.curBytes = json.optLong("cur_bytes");
            info.totalBytes = json.optLong("total_bytes");
            return info;
        } else {
            return null;
        }
    }
}
