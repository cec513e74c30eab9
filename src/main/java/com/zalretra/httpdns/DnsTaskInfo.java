/*
 * Immutable, serializable record of one resolve attempt, set once in the constructor and read
 * through getters; a list of these travels with a DnsResult.
 */
package com.zalretra.httpdns;

import java.io.Serializable;

/**
 * One resolve attempt behind a result: its network error, duration in ms and type.
 */
public class DnsTaskInfo implements Serializable {
    private final int netError;
    private final long duration;
    private final String type;

    public DnsTaskInfo(int netError, long duration, String type) {
        this.netError = netError;
        this.duration = duration;
        this.type = type;
    }

    public int getNetError() {
        return netError;
    }

    public long getDuration() {
        return duration;
    }

    public String getType() {
        return type;
    }
}
