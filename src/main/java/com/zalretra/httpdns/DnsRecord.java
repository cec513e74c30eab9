/*
 * Immutable snapshot of one host's resolve result plus its fetch time, which HostResolveManager
 * combines with the TTL to decide expiry. notifyAfter schedules the timed messages that later
 * refresh or drop it.
 */
package com.zalretra.httpdns;

import android.os.Bundle;
import android.os.Message;

import com.zalretra.httpdns.util.WeakHandler;

import java.util.List;

/**
 * A cached resolve of one host: addresses, TTL in seconds, round trip, client IP and fetch time in
 * ms. It tells the HttpDns handler when it goes stale (codes 10 refresh, 11 drop local, 12 batch
 * refresh, 13 drop HTTP-DNS).
 */
public class DnsRecord {
    public enum CacheStaleReason {
        CACHE_UNSET, CACHE_STALE_EXPIRED, REFRESH_BATCH, PRELOAD_BATCH, NETWORK_CHANGED
    }

    /**
     * These codes share a handler with HostResolveManager's code 20, so they must stay distinct
     * from it.
     */
    static final int MSG_REFRESH_HTTPDNS = 10;
    static final int MSG_REMOVE_LOCALDNS = 11;
    static final int MSG_ADD_HTTPDNS_STALE_HOST = 12;
    static final int MSG_REMOVE_HTTPDNS = 13;

    private final String host;
    private final List<String> ipv4List;
    private final List<String> ipv6List;
    /**
     * In seconds; callers multiply it by 1000 before adding it to fetchTime, which is in ms.
     */
    private final int ttl;
    private final long rtt;
    private final String cip;
    private final long fetchTime;

    public DnsRecord(String host, List<String> ipv4List, List<String> ipv6List, int ttl, long rtt, String cip, long fetchTime) {
        this.host = host;
        this.ipv4List = ipv4List;
        this.ipv6List = ipv6List;
        this.ttl = ttl;
        this.rtt = rtt;
        this.cip = cip;
        this.fetchTime = fetchTime;
    }

    /**
     * Each message carries this record as its object and its host in the bundle under
     * dnsrecord_host. delayMs counts from the time of the call, not from fetchTime.
     */
    void notifyAfter(WeakHandler handler, int what, long delayMs) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = this;
        Bundle bundle = new Bundle();
        bundle.putString("dnsrecord_host", host);
        msg.setData(bundle);
        handler.sendMessageDelayed(msg, delayMs);
    }

    public List<String> getIpv4List() {
        return ipv4List;
    }

    public List<String> getIpv6List() {
        return ipv6List;
    }

    public int getTTL() {
        return ttl;
    }

    public long getRtt() {
        return rtt;
    }

    public String getCip() {
        return cip;
    }

    public long getFetchTime() {
        return fetchTime;
    }
}
