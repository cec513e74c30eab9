/*
 * Carries the state of a multi-file download. The id, status, byte counts and speed come from JSON
 * or setters. Error details, file counts, notification name and notification flag are looked up on
 * demand through getProperty using the stored id. Those lookups parse text, print and swallow
 * failures, and some cache their result.
 */
package com.bytedance.hades.downloader.api.data;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.impl.DownloaderImpl;

import org.json.JSONObject;

@Keep
public class DownloadMultiInfo {
    /**
     * Defaults to 0, so property lookups made before setId or fromJson ask about download 0.
     */
    private int id = 0;
    private int status;
    private long curBytes = 0;
    private long totalBytes = 0;
    private String notificationName;
    private int downloadedFilesCount = 0;
    private int totalFilesCount = 0;
    private int transientSpeed = 0;
    private int showNotification = -1;

    /**
     * A malformed string is printed and yields null instead of throwing.
     */
    public static DownloadMultiInfo fromJson(String jsonStr) {
        try {
            return fromJson(new JSONObject(jsonStr));
        }catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }


    public static DownloadMultiInfo fromJson(JSONObject jsonObject) {
        if(jsonObject != null) {
            DownloadMultiInfo downloadInfo = new DownloadMultiInfo();
            // Missing keys read as 0; the name, file counts and notification flag are not taken
            // from JSON.
            downloadInfo.id = jsonObject.optInt("id");
            downloadInfo.status = jsonObject.optInt("status");
            downloadInfo.curBytes = jsonObject.optLong("cur_bytes");
            downloadInfo.totalBytes = jsonObject.optLong("total_bytes");
            downloadInfo.transientSpeed = jsonObject.optInt("transient_speed");
            return downloadInfo;
        }
        return null;
    }


    public long getCurBytes() {
        return curBytes;
    }

    /**
     * Queried on every call; on a parse failure the last good count, initially 0, is returned.
     */
    public int getDownloadedFilesCount() {
        try {
            // property key 3: downloaded files count
            downloadedFilesCount = Integer.parseInt(getProperty(id, 3));
        }catch (Throwable e) {
            e.printStackTrace();
        }
        return downloadedFilesCount;
    }

    /**
     * Not cached; a missing or unparsable value yields 0.
     */
    public int getErrCode() {
        try {
            // property key 1: error code
            return Integer.parseInt(getProperty(id, 1));
        }catch (Throwable e){
            e.printStackTrace();
        }
        return 0;
    }

    public String getErrMsg() {
        // property key 2: error message
        return getProperty(id, 2);
    }

    public int getId() {
        return id;
    }

    /**
     * An empty name is not kept, so the lookup repeats until a non-empty one arrives.
     */
    public String getNotificationName() {
        if (TextUtils.isEmpty(notificationName)) {
            // property key 6: notification name
            notificationName = getProperty(id, 6);
        }
        return notificationName;
    }

    /**
     * Forwards to the downloader singleton with a fixed third argument of 1.
     */
    public String getProperty(int downloaderId, int key) {
        return DownloaderImpl.getInstance().getProperty(downloaderId, key, 1);
    }

    public int getStatus() {
        return status;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Zero also means not yet fetched, so a failed parse or a true count of 0 triggers another
     * lookup on the next call.
     */
    public int getTotalFilesCount() {
        if(totalFilesCount == 0) {
            try {
                // property key 4: total files count
                totalFilesCount = Integer.parseInt(getProperty(id, 4));
            }catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return totalFilesCount;
    }

    public int getTransientSpeed() {
        return transientSpeed;
    }

    /**
     * The field starts at -1, meaning not fetched; a failed parse leaves it there for a retry, and
     * only a value of 1 gives true.
     */
    public boolean isShowNotification() {
        if (showNotification == -1) {
            try {
                // property key 5: show notification flag
                showNotification = Integer.parseInt(getProperty(id, 5));
            }catch (Throwable e) {
                e.printStackTrace();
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

    public void setTransientSpeed(int speed) {
        this.transientSpeed = speed;
    }


    /**
     * Shows only plain fields, so it triggers no property lookups.
     */
    @Override
    public String toString() {
        return "id= " + getId() + "\nstatus= " + getStatus() + "\ncurBytes= " + getCurBytes() + "\ntotalBytes= " + getTotalBytes();
    }
}
