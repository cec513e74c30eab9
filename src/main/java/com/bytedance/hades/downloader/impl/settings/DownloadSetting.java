/*
 * Lazily created singleton that reads typed settings as strings from DownloaderImpl.optSetting.
 * Each call passes the key, the default as a string and a type number: 1 int, 2 long, 3 double, 4
 * string, 5 bool. The numeric getters parse the result and return the default on any failure.
 */
package com.bytedance.hades.downloader.impl.settings;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.impl.DownloaderImpl;

@Keep
public class DownloadSetting {

    /**
     * Volatile so double-checked locking publishes a fully built instance.
     */
    private static volatile DownloadSetting instance;

    private DownloadSetting() {
    }

    public static DownloadSetting getInstance() {
        if (instance == null) {
            synchronized (DownloadSetting.class) {
                if (instance == null) {
                    instance = new DownloadSetting();
                }
            }
        }
        return instance;
    }

    /**
     * Booleans travel as "1" or "0"; any result other than "1" reads as false.
     */
    public boolean optBool(String key, boolean defValue) {
        String ret = DownloaderImpl.getInstance().optSetting(key, defValue ? "1" : "0", 5);

        return "1".equals(ret);
    }

    public double optDouble(String key, double defValue) {
        try {
            String ret = DownloaderImpl.getInstance().optSetting(key, String.valueOf(defValue), 3);
            return Double.parseDouble(ret);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defValue;
    }

    /**
     * Example: a returned "abc" makes parseInt throw, so defValue is returned.
     */
    public int optInt(String key, int defValue) {
        try {
            String ret = DownloaderImpl.getInstance().optSetting(key, String.valueOf(defValue), 1);
            return Integer.parseInt(ret);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defValue;
    }

    public long optLong(String key, long defValue) {
        try {
            String ret = DownloaderImpl.getInstance().optSetting(key, String.valueOf(defValue), 2);
            return Long.parseLong(ret);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defValue;
    }

    public String optString(String key, String defValue) {
        return DownloaderImpl.getInstance().optSetting(key, defValue, 4);
    }
}
