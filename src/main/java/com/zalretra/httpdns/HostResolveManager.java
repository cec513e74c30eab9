/*
 * Holds the shared resolver state for HttpDns behind this object's lock: waiting jobs per host,
 * futures of resolves in flight, both caches, the batch of stale hosts and the domain failure
 * count. Caching a record schedules its stale and removal messages on the shared handler, which
 * later calls the remove and stale-host methods. The batch-refresh and network-change calls to the
 * HttpDns service run after the lock is released.
 */
package com.zalretra.httpdns;

import android.content.Context;
import android.os.Message;

import com.zalretra.httpdns.util.WeakHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * The state behind HttpDns: jobs waiting per host, resolves in flight, the HTTP-DNS and local-DNS
 * caches, hosts whose HTTP-DNS record went stale, and the HTTP-DNS domain's failure count. Job
 * lists are handed out as snapshots.
 */
public class HostResolveManager {
    static final int MSG_RESET_DOMAIN_FAILED_CNT = 20;
    /**
     * Five minutes after the first failure, the failure count is reset.
     */
    private static final long DOMAIN_FAILED_RESET_MS = 5 * 60 * 1000;

    private final WeakHandler mHandler;
    private final Map<String, List<HostResolveJob>> mHttpDnsJobs = new HashMap<>();
    private final Map<String, List<HostResolveJob>> mLocalDnsJobs = new HashMap<>();
    private final Map<String, Future<Void>> mHttpDnsResolving = new HashMap<>();
    private final Map<String, Future<Void>> mLocalDnsResolving = new HashMap<>();
    private final Map<String, DnsRecord> mHttpDnsCache = new HashMap<>();
    private final Map<String, DnsRecord> mLocalDnsCache = new HashMap<>();
    private final List<String> mHttpDnsStaleHosts = new ArrayList<>();
    /**
     * Stale hosts gathered before a batch refresh; the default of 1 refreshes each host as soon as
     * it goes stale.
     */
    private int mBatchRefreshCount = 1;
    private int mHttpDnsDomainFailedCnt = 0;

    public HostResolveManager(WeakHandler handler) {
        mHandler = handler;
    }

    private static void add(Map<String, List<HostResolveJob>> jobs, String host, HostResolveJob job) {
        List<HostResolveJob> list = jobs.get(host);
        if (list == null) {
            list = new ArrayList<>();
            jobs.put(host, list);
        }
        list.add(job);
    }

    private static void remove(Map<String, List<HostResolveJob>> jobs, HostResolveJob job) {
        List<HostResolveJob> list = jobs.get(job.getHost());
        // An emptied list is removed with its key, so containsKey in shouldHttpDnsCallback is true
        // only while a job waits. A job that isn't listed changes nothing.
        if (list != null && list.remove(job) && list.isEmpty()) {
            jobs.remove(job.getHost());
        }
    }

    private static boolean has(Map<String, List<HostResolveJob>> jobs, HostResolveJob job) {
        List<HostResolveJob> list = jobs.get(job.getHost());
        return list != null && list.contains(job);
    }

    private static List<HostResolveJob> snapshot(Map<String, List<HostResolveJob>> jobs, String host) {
        List<HostResolveJob> list = jobs.get(host);
        // A copy, so callers can iterate and run callbacks outside the lock while other threads
        // add or remove jobs.
        return list == null ? new ArrayList<HostResolveJob>() : new ArrayList<>(list);
    }

    private static boolean resolving(Map<String, Future<Void>> futures, String host) {
        Future<Void> future = futures.get(host);
        // A finished future stays in the map until replaced, but counts as not resolving.
        return future != null && !future.isDone();
    }

    public synchronized void addHttpDnsJob(String host, HostResolveJob job) {
        add(mHttpDnsJobs, host, job);
    }

    public synchronized void removeHttpDnsJob(HostResolveJob job) {
        remove(mHttpDnsJobs, job);
    }

    public synchronized List<HostResolveJob> getHttpDnsJobs(String host) {
        return snapshot(mHttpDnsJobs, host);
    }

    public synchronized void addLocalDnsJob(String host, HostResolveJob job) {
        add(mLocalDnsJobs, host, job);
    }

    public synchronized void removeLocalDnsJob(HostResolveJob job) {
        remove(mLocalDnsJobs, job);
    }

    public synchronized List<HostResolveJob> getLocalDnsJobs(String host) {
        return snapshot(mLocalDnsJobs, host);
    }

    /** A job is answered by its resolve or by its timeout, whichever comes first. */
    public synchronized boolean shouldHttpDnsTimeoutCallback(HostResolveJob job) {
        return has(mHttpDnsJobs, job);
    }

    public synchronized boolean shouldLocalDnsTimeoutCallback(HostResolveJob job) {
        return has(mLocalDnsJobs, job);
    }

    public synchronized boolean shouldHttpDnsCallback(String host) {
        return mHttpDnsJobs.containsKey(host);
    }

    public synchronized boolean shouldLocalDnsCallback(String host) {
        return mLocalDnsJobs.containsKey(host);
    }

    public synchronized boolean isHttpDnsResolving(String host) {
        return resolving(mHttpDnsResolving, host);
    }

    public synchronized Future<Void> getHttpDnsResolvingFuture(String host) {
        return mHttpDnsResolving.get(host);
    }

    public synchronized void addHttpDnsResolvingFuture(String host, Future<Void> future) {
        mHttpDnsResolving.put(host, future);
    }

    public synchronized boolean isLocalDnsResolving(String host) {
        return resolving(mLocalDnsResolving, host);
    }

    public synchronized Future<Void> getLocalDnsResolvingFuture(String host) {
        return mLocalDnsResolving.get(host);
    }

    public synchronized void addLocalDnsResolvingFuture(String host, Future<Void> future) {
        mLocalDnsResolving.put(host, future);
    }

    public synchronized DnsRecord getHttpDnsCache(String host) {
        return mHttpDnsCache.get(host);
    }

    public synchronized DnsRecord getLocalDnsCache(String host) {
        return mLocalDnsCache.get(host);
    }

    /**
     * Caches the record; when its TTL runs out it goes stale (refreshed, alone or in a batch, when
     * stale refresh is on), and after the stale interval it is dropped.
     */
    public synchronized void putHttpDnsCache(String host, DnsRecord record) {
        mHttpDnsCache.put(host, record);
        HttpDns service = HttpDns.getService();
        // Example: a TTL of 60 s and a 30 s stale interval give a stale message at 60000 ms and
        // removal at 90000 ms after this call.
        long ttlMs = record.getTTL() * 1000L;
        if (service.refreshStaleCacheEnabled()) {
            // With batch refresh on, the stale host joins a batch (code 12); otherwise it is
            // refreshed alone (code 10). With stale refresh off, only the removal below is
            // scheduled.
            record.notifyAfter(mHandler, service.batchRefreshEnabled()
                    ? DnsRecord.MSG_ADD_HTTPDNS_STALE_HOST : DnsRecord.MSG_REFRESH_HTTPDNS, ttlMs);
        }
        // Scheduled for every record, so a record is dropped even if no refresh replaces it; the
        // interval is multiplied by 1000 like the TTL.
        record.notifyAfter(mHandler, DnsRecord.MSG_REMOVE_HTTPDNS,
                ttlMs + service.getHttpDnsRefreshStaleCacheInterval().get() * 1000L);
    }

    public synchronized void putLocalDnsCache(String host, DnsRecord record) {
        mLocalDnsCache.put(host, record);
        // Local records get no stale period and no refresh; they are dropped when the TTL runs
        // out.
        record.notifyAfter(mHandler, DnsRecord.MSG_REMOVE_LOCALDNS, record.getTTL() * 1000L);
    }

    private static boolean expired(DnsRecord record, long extraMs) {
        // Measured from fetch time: a record fetched at 1000000 ms with a TTL of 60 s and 30000 ms
        // extra expires once the clock reaches 1090000.
        return record.getFetchTime() + record.getTTL() * 1000L + extraMs <= HttpDns.getService().getCurrentTimeStamps();
    }

    /** Drops the record only once it is past its stale interval, not a fresher one. */
    public synchronized void removeHttpDnsCache(String host) {
        DnsRecord record = mHttpDnsCache.get(host);
        // A queued removal for a replaced record meets the newer fetch time here and leaves the
        // new record cached.
        if (record != null && expired(record, HttpDns.getService().getHttpDnsRefreshStaleCacheInterval().get() * 1000L)) {
            mHttpDnsCache.remove(host);
        }
    }

    public synchronized void removeLocalDnsCache(String host) {
        DnsRecord record = mLocalDnsCache.get(host);
        if (record != null && expired(record, 0)) {
            mLocalDnsCache.remove(host);
        }
    }

    /** Collects stale hosts and refreshes them together once the batch is full. */
    public void addHttpDnsStaleCacheHost(String host) {
        List<String> batch = null;
        synchronized (this) {
            // A host already waiting is not added twice, so it counts once toward the batch size.
            if (!mHttpDnsStaleHosts.contains(host)) {
                mHttpDnsStaleHosts.add(host);
            }
            // Example: with a count of 3, hosts a, b, a, c leave the list at [a], [a, b], [a, b],
            // then [a, b, c]; that list is sent and cleared.
            if (mHttpDnsStaleHosts.size() >= mBatchRefreshCount) {
                batch = new ArrayList<>(mHttpDnsStaleHosts);
                mHttpDnsStaleHosts.clear();
            }
        }
        if (batch != null) {
            // Called after the lock is released, so this manager's lock is not held while the
            // service runs the refresh.
            HttpDns.getService().batchRefreshHttpDnsStaleCache(batch);
        }
    }

    public synchronized void removeHttpDnsStaleCacheHost(String host) {
        mHttpDnsStaleHosts.remove(host);
    }

    public synchronized void setBatchRefreshCount(int count) {
        // Values below 1 are stored as 1, the smallest batch.
        mBatchRefreshCount = Math.max(1, count);
    }

    /** A new network invalidates the local answers and the HTTP-DNS ones are asked for again. */
    public void onNetworkChanged(Context context) {
        List<String> hosts;
        synchronized (this) {
            // Local answers belong to the old network and are dropped at once; the failure count
            // starts again from 0.
            mLocalDnsCache.clear();
            mHttpDnsDomainFailedCnt = 0;
            // Host names are copied under the lock and the resolve is submitted after it, so the
            // service call doesn't hold this lock.
            hosts = new ArrayList<>(mHttpDnsCache.keySet());
        }
        // HTTP-DNS records stay cached; they are re-resolved only when network-change refresh is
        // on and at least one host is cached.
        if (HttpDns.getService().getNetworkChangedRefresh() && !hosts.isEmpty()) {
            HttpDns.getService().submitHttpDnsResolve(hosts, DnsRecord.CacheStaleReason.NETWORK_CHANGED, false);
        }
    }

    public synchronized int getHttpDnsDomainFailedCnt() {
        return mHttpDnsDomainFailedCnt;
    }

    /** The first failure arms a reset, so the primary domain is tried again later. */
    public synchronized void addHttpDnsDomainFailedCnt() {
        // Only the step from 0 arms the timer; later failures raise the count without extending
        // it. A reset by network change leaves an already queued reset in place, and that reset
        // still fires.
        if (mHttpDnsDomainFailedCnt++ == 0) {
            Message msg = Message.obtain();
            msg.what = MSG_RESET_DOMAIN_FAILED_CNT;
            msg.obj = this;
            mHandler.sendMessageDelayed(msg, DOMAIN_FAILED_RESET_MS);
        }
    }

    public synchronized void resetHttpDnsDomainFailedCnt() {
        mHttpDnsDomainFailedCnt = 0;
    }
}
