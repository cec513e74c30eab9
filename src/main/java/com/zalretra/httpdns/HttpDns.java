/*
 * Resolves host names to IP lists through an HTTP-based DNS service and through the system (local)
 * resolver, caching both and serving them from one process-wide instance. The prefer flag decides
 * which source is asked first and which one is the fallback. Lookups come in blocking,
 * non-blocking and callback forms. Resolve tasks run on a shared pool of six threads, while
 * completions, timeouts and cache-maintenance events return as messages on one handler thread.
 * There, handleMsg matches them against the pending jobs kept by HostResolveManager, and callbacks
 * are then posted to the main thread. Every lookup returns null until setHttpDnsDepend has
 * accepted a valid dependency; that call also starts preloading and restores saved fallback IPs.
 */
package com.zalretra.httpdns;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalretra.httpdns.util.HttpDnsAppMonitor;
import com.zalretra.httpdns.util.HttpDnsUtil;
import com.zalretra.httpdns.util.IPAddressUtils;
import com.zalretra.httpdns.util.Logger;
import com.zalretra.httpdns.util.WeakHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements WeakHandler.IHandler so the handler built on the "HTTPDNS-Handler" looper can route
 * its messages to handleMsg on that thread.
 */
public class HttpDns implements WeakHandler.IHandler {
    public final static String MSG_CALLBACK_DNSRESULT_KEY = "callback_dnsresult_key";
    /**
     * SharedPreferences file name and key under which setHttpDnsHardCodeIps stores the fallback IP
     * list as a JSON array string; MSG_LOAD_LOCAL_HARDCODEIPS reads it back.
     */
    public final static String HTTPDNS_HARDCODEIP_SP_NAME = "dispatchersdk_httpdns_hardcodeips";
    public final static String HTTPDNS_HARDCODEIP_SP_KEY = "httpdns_hardcodeips";

    /**
     * Bundle keys that carry a HostResolveJob inside timeout and callback messages, which is why
     * the job must be Serializable.
     */
    private static final String MSG_HTTPDNS_PREFER_TIMEOUT_JOB_KEY = "httpdns_timeout_job_key";
    private static final String MSG_DNS_TIMEOUT_JOB_KEY = "dns_timeout_job_key";
    private static final String MSG_CALLBACK_DNSRESULT_JOB_KEY = "callback_dnsresult_job_key";

    /**
     * These what-codes are checked only when msg.obj is this HttpDns; messages from other senders
     * are told apart by their obj type first. MSG_CALLBACK_DNS_RESULT goes to the main-thread
     * handler, and the others go to mHttpDnsHandler.
     */
    private static final int MSG_HTTPDNS_PREFER_TIMEOUT = 2;
    private static final int MSG_LOCALDNS_REQUEST_TIMEOUT = 3;
    private static final int MSG_HTTPDNS_REQUEST_TIMEOUT = 4;
    private static final int MSG_LOAD_LOCAL_HARDCODEIPS = 5;
    private static final int MSG_ON_NETWORK_CHANGED = 6;
    private static final int MSG_ON_RESUME = 7;
    private static final int MSG_CALLBACK_DNS_RESULT = 1;
    private static final int CORE_POOL_SIZE = 6;

    private static String TAG = "veHttpDns";
    /**
     * Shared by all resolve and IPv6 detection tasks; each submit catches
     * RejectedExecutionException, so a rejected task yields a null future instead of an exception.
     */
    private static ExecutorService mThreadPool = Executors.newFixedThreadPool(CORE_POOL_SIZE);

    /**
     * Static, but assigned in the private constructor, which getService runs at most once.
     */
    private static HandlerThread mHttpDnsHandlerThread;
    private static WeakHandler mHttpDnsHandler;
    private static String mSdkVersion;

    /**
     * Owns the HTTP DNS and local DNS caches, the futures of in-flight requests and the jobs
     * waiting on each host; every lookup path here reads and updates it.
     */
    private final HostResolveManager mHostResolveManager;

    private volatile static HttpDns mInstance = null;

    //All configure items
    private final AtomicBoolean mEnableHttpDns = new AtomicBoolean(true);
    /**
     * True: HTTP DNS is asked first and local DNS is the fallback; false: the reverse. Flipping it
     * affects only requests started afterwards.
     */
    private final AtomicBoolean mIsHttpDnsPrefer = new AtomicBoolean(true);
    private String mHttpDnsDomain = "httpdns.volcengineapi.com";
    /**
     * Replaced as a whole by setHttpDnsBackupDomainList, which stores a copy of the caller's list.
     */
    private volatile List<String> mHttpDnsBackupDomainList;
    private volatile IHttpDnsDepend mHttpDnsDepend;
    /**
     * Fallback server IPs, kept sorted and free of duplicates; the set is safe to change while
     * other threads iterate it.
     */
    private final ConcurrentSkipListSet<String> mHardCodeIps = new ConcurrentSkipListSet<>();
    /**
     * Hosts resolved in one batch by doHttpDnsPreload; that method skips the batch when the set
     * holds zero or more than ten hosts.
     */
    private final ConcurrentSkipListSet<String> mPreResolveHosts = new ConcurrentSkipListSet<>();
    /**
     * Used as the ttl of every local DNS result built by lookupLocalDnsCache, whatever ttl the
     * cached record holds.
     */
    private final AtomicInteger mLocalDnsCacheTTL = new AtomicInteger(30);//30s
    /**
     * In milliseconds, and used three ways: how long a blocking HTTP-DNS-first lookup waits, the
     * delay of the async prefer timeout, and the look-ahead that treats a local record as expiring
     * early.
     */
    private final AtomicInteger mHttpDnsPreferInterval = new AtomicInteger(5000);//5000ms
    /**
     * Only written by setHttpDnsCacheStaleTime and read through its getter.
     */
    private final AtomicInteger mHttpDnsRefreshStaleCacheInterval = new AtomicInteger(60);
    private final AtomicInteger mEnableCompareLocalDnsHttpDns = new AtomicInteger(0);
    /**
     * In seconds; both timeouts are multiplied by 1000 where they are used as delays or waits.
     */
    private final AtomicInteger mHttpDnsTimeout = new AtomicInteger(5);//5s
    private final AtomicInteger mLocalDnsTimeout = new AtomicInteger(5);//5s
    /**
     * Offset added to System.currentTimeMillis(), set by setCurrentTimeStamps; every expiry check
     * goes through getCurrentTimeStamps.
     */
    private final AtomicLong mTimeStampsDiff = new AtomicLong(0);

    private final HttpDnsAppMonitor mHttpDnsAppMonitor = new HttpDnsAppMonitor();
    /**
     * Turned true only after setHttpDnsDepend has accepted a dependency, and never reset, so the
     * dependency can be set just once.
     */
    private boolean mHasSetHttpDnsDepend = false;
    private final AtomicBoolean mEnableNetworkChangedRefresh = new AtomicBoolean(true);
    private final AtomicBoolean mEnableCacheStaleRefresh = new AtomicBoolean(true);
    private final AtomicInteger mHttpDnsRequestTimeout = new AtomicInteger(15);//15s
    private final AtomicBoolean mEnableUseStaleCache = new AtomicBoolean(true);
    private final AtomicBoolean mEnableBatchRefresh = new AtomicBoolean(true);
    private final AtomicBoolean mEnableDebug = new AtomicBoolean(false);


    /**
     * Runs user callbacks on the main looper, so IHttpDnsCallback.onHttpDnsCompleted is always
     * called on the main thread, whichever thread produced the result.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages built by callbackDnsResultInMainthread carry this instance as obj;
            // anything else is ignored.
            if (msg == null || !(msg.obj instanceof HttpDns)) {
                return;
            }
            Bundle bundle = msg.getData();

            DnsResult dnsResult = (DnsResult) bundle.getSerializable(MSG_CALLBACK_DNSRESULT_KEY);
            HostResolveJob hostResolveJob = (HostResolveJob) bundle.getSerializable(MSG_CALLBACK_DNSRESULT_JOB_KEY);
            // The result itself may be null (for example after an HTTP DNS timeout) and is still
            // delivered; only a missing job stops the callback.
            if (hostResolveJob == null) {
                return;
            }
            switch (msg.what) {
                case MSG_CALLBACK_DNS_RESULT:
                    Logger.d(TAG, "callback dns result for host " + hostResolveJob.getHost() + " in thread " + Thread.currentThread().getName());
                    hostResolveJob.mHttpDnsCallback.onHttpDnsCompleted(dnsResult);
                    break;
                default:
                    break;
            }
        }
    };

    private HttpDns() {
        mHttpDnsHandlerThread = new HandlerThread("HTTPDNS-Handler");
        mHttpDnsHandlerThread.start();
        mHttpDnsHandler = new WeakHandler(mHttpDnsHandlerThread.getLooper(), this);
        mHostResolveManager = new HostResolveManager(mHttpDnsHandler);

        mHardCodeIps.add("101.36.166.16");
        mHardCodeIps.add("101.36.166.17");
        mHardCodeIps.add("101.36.166.18");
        mHardCodeIps.add("101.36.166.19");
    }

    /**
     * Packs the job and its result into a Bundle and hands them to the main-thread handler; the
     * callback runs later, after this method returns.
     */
    private void callbackDnsResultInMainthread(HostResolveJob hostResolveJob, DnsResult dnsResult) {
        Message msg = Message.obtain();
        msg.obj = this;
        msg.what = MSG_CALLBACK_DNS_RESULT;
        Bundle bundle = new Bundle();
        bundle.putSerializable(MSG_CALLBACK_DNSRESULT_JOB_KEY, hostResolveJob);
        bundle.putSerializable(MSG_CALLBACK_DNSRESULT_KEY, dnsResult);
        msg.setData(bundle);
        mMainThreadHandler.sendMessage(msg);
    }

    /**
     * Settles a blocking HTTP-DNS-first lookup: it waits at most the prefer interval for the HTTP
     * DNS request, then takes a fresh HTTP DNS record, or else the local cache. A null future
     * means nothing could be submitted, so the local cache is used at once.
     */
    private DnsResult getDnsResultInHttpDnsPreferTime(Future<Void> future, String host, boolean isLocalDnsExpire) {
        try {
            if (future == null) {
                return lookupLocalDnsCache(host, isLocalDnsExpire);
            }
            if (future.isDone()) {
                // allowExpire true here means lookupHttpDnsCache returns only a record that is
                // still within its ttl, tagged HTTPDNS_REQUEST.
                DnsResult dnsResult = lookupHttpDnsCache(host, true);
                if (dnsResult == null) {
                    dnsResult = lookupLocalDnsCache(host, isLocalDnsExpire);
                }
                return dnsResult;
            }

            // Blocks the caller for up to the prefer interval, 5000 ms by default; a
            // TimeoutException lands in the catch below.
            future.get(getService().getHttpDnsPreferInterval().get(), TimeUnit.MILLISECONDS);
            DnsResult dnsResult = lookupHttpDnsCache(host, true);
            if (dnsResult == null) {
                return lookupLocalDnsCache(host, isLocalDnsExpire);
            }
            return dnsResult;
        } catch (Exception e) {
            Logger.d(TAG, "httpdns request failed, fallback to localdns");
            return lookupLocalDnsCache(host, isLocalDnsExpire);
        }
    }

    /**
     * Serves the callback API: a usable cache hit is returned at once; otherwise null is returned,
     * and the result arrives later through the callback when the request completes or its timeout
     * message fires, whichever the manager lets through first.
     */
    private DnsResult getHttpDnsResultForHostAsyncInternal(String host, IHttpDnsCallback iHttpDnsCallback, boolean needCache) {
        if (inValidConfigure(host)) {
            return null;
        }
        if (isHttpDnsPrefer().get()) {
            if (needCache) {
                // allowExpire false accepts a stale record when stale use is enabled, tagged
                // HTTPDNS_STALE_CACHE.
                DnsResult dnsResult = lookupHttpDnsCache(host, false);
                if (dnsResult != null) {
                    return dnsResult;
                }
            }
            // Single-element list used as an out-parameter: submitHttpDnsAndLocalDnsResolve sets
            // index 0 to true when the local record is missing or about to expire.
            List<Boolean> localDnsExpireIndicator = new ArrayList<>();
            localDnsExpireIndicator.add(0, false);
            submitHttpDnsAndLocalDnsResolve(host, localDnsExpireIndicator, false);
            // Read after the submit call, so the job carries the flag that call decided; the flag
            // later picks the source label of a local fallback.
            HostResolveJob hostResolveJob = new HostResolveJob(host, iHttpDnsCallback, localDnsExpireIndicator.get(0));
            mHostResolveManager.addHttpDnsJob(host, hostResolveJob);

            Message timeoutMsg = Message.obtain();
            timeoutMsg.what = MSG_HTTPDNS_PREFER_TIMEOUT;
            timeoutMsg.obj = this;
            Bundle timeoutData = new Bundle();
            timeoutData.putSerializable(MSG_HTTPDNS_PREFER_TIMEOUT_JOB_KEY, hostResolveJob);
            timeoutMsg.setData(timeoutData);
            // After the prefer interval, MSG_HTTPDNS_PREFER_TIMEOUT answers the job from the local
            // cache if HTTP DNS has not completed it by then.
            mHttpDnsHandler.sendMessageDelayed(timeoutMsg, mHttpDnsPreferInterval.get());
        } else {
            if (needCache) {
                DnsResult dnsResult = lookupLocalDnsCache(host, false);
                if (dnsResult != null) {
                    return dnsResult;
                }
            }
            // Avoids a second local lookup for a host already being resolved; the new job simply
            // joins that host's waiting list.
            if (!mHostResolveManager.isLocalDnsResolving(host)) {
                submitLocalDnsResolve(host);
            }
            HostResolveJob hostResolveJob = new HostResolveJob(host, iHttpDnsCallback, true);
            mHostResolveManager.addLocalDnsJob(host, hostResolveJob);

            Message timeoutMsg = Message.obtain();
            timeoutMsg.what = MSG_LOCALDNS_REQUEST_TIMEOUT;
            timeoutMsg.obj = this;
            Bundle timeoutData = new Bundle();
            timeoutData.putSerializable(MSG_DNS_TIMEOUT_JOB_KEY, hostResolveJob);
            timeoutMsg.setData(timeoutData);
            // Local DNS timeout is in seconds: the default 5 becomes a 5000 ms delay. When it
            // fires, the job falls over to HTTP DNS.
            mHttpDnsHandler.sendMessageDelayed(timeoutMsg, (long) mLocalDnsTimeout.get() * 1000);
        }
        // Null here means "wait for the callback", not "no address".
        return null;
    }

    /**
     * Blocking lookup: the calling thread may wait on a future, so it should not be called on the
     * main thread. In local-first mode the worst case is the local timeout plus the HTTP DNS
     * timeout, 5 s + 5 s with the defaults.
     */
    private DnsResult getHttpDnsResultForHostSyncBlockInternal(String host, boolean needCache) {
        Logger.d(TAG, "getHttpDnsResultForHostSyncBlock for " + host);
        if (inValidConfigure(host)) {
            return null;
        }
        if (mIsHttpDnsPrefer.get()) {
            if (needCache) {
                DnsResult dnsResult = lookupHttpDnsCache(host, false);
                if (dnsResult != null) {
                    Logger.d(TAG, "return httpdns cache for " + host);
                    return dnsResult;
                }
            }
            List<Boolean> localDnsExpireIndicator = new ArrayList<>();
            localDnsExpireIndicator.add(0, false);
            // syncRequest true makes submitHttpDnsResolve hand back an in-flight future for this
            // host, so the caller can wait on a request started by someone else.
            Future<Void> future = submitHttpDnsAndLocalDnsResolve(host, localDnsExpireIndicator, true);
            return getDnsResultInHttpDnsPreferTime(future, host, localDnsExpireIndicator.get(0));
        } else {
            if (needCache) {
                DnsResult dnsResult = lookupLocalDnsCache(host, false);
                if (dnsResult != null) {
                    return dnsResult;
                }
            }
            Future<Void> future;
            // Reuses the in-flight local lookup for this host, so concurrent callers share one
            // task.
            if (mHostResolveManager.isLocalDnsResolving(host)) {
                future = mHostResolveManager.getLocalDnsResolvingFuture(host);
            } else {
                future = submitLocalDnsResolve(host);
            }

            // A null future means the pool rejected the task, so the lookup goes straight to HTTP
            // DNS.
            if (future == null) {
                return getHttpDnsResultForLocalDnsPreferRequest(host);
            }
            if (future.isDone()) {
                // allowExpire only chooses the LOCALDNS_REQUEST label here; lookupLocalDnsCache
                // does no expiry check.
                DnsResult dnsResult = lookupLocalDnsCache(host, true);
                if (dnsResult == null) {
                    return getHttpDnsResultForLocalDnsPreferRequest(host);
                }
                return dnsResult;
            } else {
                try {
                    // Waits up to the local DNS timeout converted to milliseconds before falling
                    // back to HTTP DNS.
                    future.get((long) mLocalDnsTimeout.get() * 1000, TimeUnit.MILLISECONDS);
                    DnsResult dnsResult = lookupLocalDnsCache(host, true);
                    if (dnsResult == null) {
                        return getHttpDnsResultForLocalDnsPreferRequest(host);
                    }
                    return dnsResult;
                } catch (ExecutionException | InterruptedException | TimeoutException e) {
                    return getHttpDnsResultForLocalDnsPreferRequest(host);
                }
            }
        }
    }

    /**
     * HTTP DNS fallback for local-first blocking lookups: it joins or starts an HTTP DNS request,
     * waits up to mHttpDnsTimeout seconds, and accepts only a record still within its ttl. It
     * returns null when nothing usable arrives in time.
     */
    private DnsResult getHttpDnsResultForLocalDnsPreferRequest(String host) {
        Future<Void> future;
        if (mHostResolveManager.isHttpDnsResolving(host)) {
            future = mHostResolveManager.getHttpDnsResolvingFuture(host);
        } else {
            List<String> requestHosts = new ArrayList<>();
            requestHosts.add(host);
            future = submitHttpDnsResolve(requestHosts, DnsRecord.CacheStaleReason.CACHE_UNSET, true);
        }

        if (future == null) {
            return null;
        }
        if (future.isDone()) {
            DnsResult dnsResult = lookupHttpDnsCache(host, true);
            if (dnsResult == null) {
                return null;
            }
            return dnsResult;
        } else {
            try {
                future.get((long) mHttpDnsTimeout.get() * 1000, TimeUnit.MILLISECONDS);
                // Expired records yield null because allowExpire is true.
                return lookupHttpDnsCache(host, true);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                return null;
            }
        }
    }


    /**
     * Double-checked locking; mInstance is volatile, so a thread that sees it non-null also sees a
     * fully built instance.
     */
    public static HttpDns getService() {
        if (mInstance == null) {
            synchronized (HttpDns.class) {
                if (mInstance == null) {
                    mInstance = new HttpDns();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns true to reject the request. Rejected are: no dependency set yet, HTTP DNS switched
     * off, a host that fails HttpDnsUtil.isValidHost, or a host that is already an IPv4 or IPv6
     * literal, since such a literal needs no lookup.
     */
    private boolean inValidConfigure(String host) {
        if (!mHasSetHttpDnsDepend) {
            Logger.d(TAG, "you have not set httpdns depend");
            return true;
        }
        if (!mEnableHttpDns.get()) {
            Logger.d(TAG, "httpdns was unabled by tnc");
            return true;
        }
        if (!HttpDnsUtil.isValidHost(host)) {
            Logger.d(TAG, "illegal host");
            return true;
        }
        if (IPAddressUtils.isValidIpv4(host) || IPAddressUtils.isValidIpv6(host)) {
            Logger.d(TAG, "host is ipaddress");
            return true;
        }
        return false;
    }

    /**
     * Builds a result from the HTTP DNS record, with expiry = fetchTime + ttl * 1000. Example:
     * fetch 100000 ms, ttl 60 gives 160000. At 150000 the record is fresh, tagged HTTPDNS_REQUEST
     * if allowExpire is true, else HTTPDNS_CACHE. At 170000 it is rejected when stale use is off;
     * otherwise allowExpire true gives null and false gives HTTPDNS_STALE_CACHE.
     */
    private DnsResult lookupHttpDnsCache(String host, boolean allowExpire) {
        DnsRecord httpDnsCache = mHostResolveManager.getHttpDnsCache(host);
        if (httpDnsCache == null) {
            Logger.d(TAG, "httpdns cache for " + host + " is null");
            return null;
        }
        // Stale check against the adjusted clock; a record whose expiry equals the current time
        // exactly passes here but counts as expired below.
        if (!useStaleCacheEnabled() && httpDnsCache.getFetchTime() + httpDnsCache.getTTL() * 1000L < getService().getCurrentTimeStamps()) {
            Logger.d("can't use stale cache and cache for " + host + " is staled");
            return null;
        }

        DnsResult dnsResult = new DnsResult();
        dnsResult.ipv4List = httpDnsCache.getIpv4List();
        dnsResult.ipv6List = httpDnsCache.getIpv6List();
        dnsResult.ttl = httpDnsCache.getTTL();
        dnsResult.host = host;
        dnsResult.rtt = httpDnsCache.getRtt();
        dnsResult.cip = httpDnsCache.getCip();

        // allowExpire true is used once a request should have refreshed the record, so only a
        // fresh record counts.
        if (allowExpire) {
            if (httpDnsCache.getFetchTime() + httpDnsCache.getTTL() * 1000L > getService().getCurrentTimeStamps()) {
                dnsResult.source = Source.HTTPDNS_REQUEST;
            } else {
                return null;
            }
        } else if (httpDnsCache.getFetchTime() + httpDnsCache.getTTL() * 1000L > getService().getCurrentTimeStamps()) {
            dnsResult.source = Source.HTTPDNS_CACHE;
        }
        else {
            dnsResult.source = Source.HTTPDNS_STALE_CACHE;
        }
        return dnsResult;
    }

    /**
     * Returns any cached local record without checking its age; local expiry is handled by
     * removeLocalDnsStaleCache dropping records. The ttl always comes from mLocalDnsCacheTTL, and
     * allowExpire only switches the label between LOCALDNS_REQUEST and LOCALDNS_CACHE.
     */
    private DnsResult lookupLocalDnsCache(String host, boolean allowExpire) {
        DnsResult dnsResult = new DnsResult();
        DnsRecord localDnsCache = mHostResolveManager.getLocalDnsCache(host);
        if (localDnsCache == null) {
            return null;
        }
        dnsResult.ipv4List = localDnsCache.getIpv4List();
        dnsResult.ipv6List = localDnsCache.getIpv6List();
        dnsResult.ttl = mLocalDnsCacheTTL.get();
        dnsResult.host = host;
        dnsResult.rtt = localDnsCache.getRtt();
        dnsResult.cip = localDnsCache.getCip();

        if (allowExpire) {
            dnsResult.source = Source.LOCALDNS_REQUEST;
        } else {
            dnsResult.source = Source.LOCALDNS_CACHE;
        }
        return dnsResult;
    }

    /**
     * Debug on selects the more verbose of the two Logger levels; called when the flag changes and
     * when the dependency is set.
     */
    private void setLogLevel() {
        if (mEnableDebug.get()) {
            Logger.setLogLevel(3);
        } else {
            Logger.setLogLevel(6);
        }
    }

    /**
     * Starts the work for an HTTP-DNS-first miss: a local lookup when the local record will not
     * outlive the prefer window, and an HTTP DNS request for the host unless one is already
     * running. It returns the HTTP DNS future, which may be shared or null.
     */
    private Future<Void> submitHttpDnsAndLocalDnsResolve(String host, List<Boolean> localDnsExpireIndicator, boolean syncRequest) {
        Future<Void> future;

        DnsRecord localDnsCache = mHostResolveManager.getLocalDnsCache(host);
        //这个都没有命中 这次的requst一定返回的是过期的
        if (localDnsCache == null || localDnsCache.getFetchTime() + localDnsCache.getTTL() * 1000L <= getService().getCurrentTimeStamps() + mHttpDnsPreferInterval.get()) {
            localDnsExpireIndicator.set(0, true);
            if (!mHostResolveManager.isLocalDnsResolving(host)) {
                submitLocalDnsResolve(host);
            }
        }

        // Checked without the lock first, then again under the lock, so that two threads missing
        // together still submit only one request.
        if (mHostResolveManager.isHttpDnsResolving(host)) {
            future = mHostResolveManager.getHttpDnsResolvingFuture(host);
        } else {
            synchronized (this) {
                if (mHostResolveManager.isHttpDnsResolving(host)) {
                    future = mHostResolveManager.getHttpDnsResolvingFuture(host);
                } else {
                    List<String> requestHosts = new ArrayList<>();
                    requestHosts.add(host);
                    future = submitHttpDnsResolve(requestHosts, DnsRecord.CacheStaleReason.CACHE_UNSET, syncRequest);
                }
            }
        }

        return future;
    }

    /**
     * Moves a local-first job onto HTTP DNS and arms MSG_HTTPDNS_REQUEST_TIMEOUT, which sends the
     * job a null result after mHttpDnsTimeout seconds if the request has not completed it by then.
     */
    private void submitHttpDnsTaskForLocalDnsPreferReq(HostResolveJob job) {
        List<String> requestHosts = new ArrayList<>();
        requestHosts.add(job.getHost());
        // If a request for the host is already running, submitHttpDnsResolve drops it and starts
        // nothing; the timeout below is still armed for this job.
        submitHttpDnsResolve(requestHosts, DnsRecord.CacheStaleReason.CACHE_UNSET, false);

        Message timeoutMsg = Message.obtain();
        timeoutMsg.what = MSG_HTTPDNS_REQUEST_TIMEOUT;
        timeoutMsg.obj = this;
        Bundle timeoutData = new Bundle();
        timeoutData.putSerializable(MSG_DNS_TIMEOUT_JOB_KEY, job);
        timeoutMsg.setData(timeoutData);
        mHttpDnsHandler.sendMessageDelayed(timeoutMsg, (long) mHttpDnsTimeout.get() * 1000);
    }

    /**
     * Synchronized on this, like submitHttpDnsResolve, so checking for an in-flight lookup and
     * registering the new future cannot interleave with another submit.
     */
    private synchronized Future<Void> submitLocalDnsResolve(String host) {
        if (mHostResolveManager.isLocalDnsResolving(host)) {
            return mHostResolveManager.getLocalDnsResolvingFuture(host);
        }
        Future<Void> future = null;

        try {
            future = mThreadPool.submit(new LocalDnsResolveCall(host, mHostResolveManager, mHttpDnsHandler));
            // Registered so that later callers join this lookup; LocalDnsResolveCall reports
            // completion through mHttpDnsHandler with MSG_LOCALDNS_COMPLETED.
            mHostResolveManager.addLocalDnsResolvingFuture(host, future);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
        return future;
    }

    /**
     * Queues a host whose HTTP DNS record went stale for the next batch refresh; does nothing
     * while batch refresh is off.
     */
    void addHttpDnsStaleCacheHost(String host) {
        if (!batchRefreshEnabled()) {
            return;
        }
        mHostResolveManager.addHttpDnsStaleCacheHost(host);
    }

    boolean batchRefreshEnabled() {
        return mEnableBatchRefresh.get();
    }

    /**
     * Sends all queued stale hosts in one HTTP DNS request tagged REFRESH_BATCH.
     */
    void batchRefreshHttpDnsStaleCache(List<String> staleCacheHosts) {
        Logger.d(TAG, "batch refresh httpdns result for " + staleCacheHosts);
        submitHttpDnsResolve(staleCacheHosts, DnsRecord.CacheStaleReason.REFRESH_BATCH, false);
    }

    /**
     * Synchronized so that a preload cannot run while setPreloadHosts is clearing and refilling
     * the host set.
     */
    synchronized void doHttpDnsPreload(DnsRecord.CacheStaleReason preloadReason) {
        if (mPreResolveHosts == null || mPreResolveHosts.size() == 0 || mPreResolveHosts.size() > 10) {
            return;
        }
        Iterator<String> iterator = mPreResolveHosts.iterator();
        List<String> httpdnsPreResolveHosts = new ArrayList<>();
        while (iterator.hasNext()) {
            String host = iterator.next();
            // Hosts already in flight are left out, so preloading never duplicates a running
            // request.
            if (!mHostResolveManager.isHttpDnsResolving(host)) {
                httpdnsPreResolveHosts.add(host);
            }
        }

        if (httpdnsPreResolveHosts.size() == 0) {
            return;
        }
        Logger.d(TAG, "httpdns preload for " + httpdnsPreResolveHosts);
        submitHttpDnsResolve(httpdnsPreResolveHosts, preloadReason, false);
    }

    public void enableBatchRefresh(boolean enable) {
        mEnableBatchRefresh.set(enable);
    }

    //network listener
    public void enableNetworkChangedRefresh(boolean enable) {
        mEnableNetworkChangedRefresh.set(enable);
    }

    //lazycache
    public void enableRefreshStaleCache(boolean enable) {
        mEnableCacheStaleRefresh.set(enable);
    }

    /**
     * The adjusted clock: with a server time of 1000500 when the device reads 1000000, the stored
     * offset is 500, and a later device time of 2000000 reports 2000500.
     */
    long getCurrentTimeStamps() {
        return System.currentTimeMillis() + mTimeStampsDiff.get();
    }

    ConcurrentSkipListSet<String> getHardCodeIps() {
        return mHardCodeIps;
    }

    public IHttpDnsDepend getHttpDnsDepend() {
        return mHttpDnsDepend;
    }

    String getHttpDnsDomain() {
        return mHttpDnsDomain;
    }

    WeakHandler getHttpDnsHandler() {
        return mHttpDnsHandler;
    }

    AtomicInteger getHttpDnsPreferInterval() {
        return mHttpDnsPreferInterval;
    }

    AtomicInteger getHttpDnsRefreshStaleCacheInterval() {
        return mHttpDnsRefreshStaleCacheInterval;
    }

    //httpdns request
    public int getHttpDnsRequestTimeout() {
        return mHttpDnsRequestTimeout.get();
    }

    /**
     * Returns a usable cached result right away; otherwise returns null and delivers the answer
     * later through iHttpDnsCallback on the main thread.
     */
    public DnsResult getHttpDnsResultForHostAsync(String host, IHttpDnsCallback iHttpDnsCallback) {
        return getHttpDnsResultForHostAsyncInternal(host, iHttpDnsCallback, true);
    }

    public DnsResult getHttpDnsResultForHostSyncBlock(String host) {
        return getHttpDnsResultForHostSyncBlockInternal(host, true);
    }

    /**
     * Never waits. In HTTP-DNS-first mode it returns the HTTP DNS cache (stale allowed if
     * enabled); on a miss it starts a request and returns whatever local DNS has cached, possibly
     * null. Local-first mode mirrors this with the roles swapped.
     */
    public DnsResult getHttpDnsResultForHostSyncNonBlock(String host) {
        if (inValidConfigure(host)) {
            return null;
        }

        if (isHttpDnsPrefer().get()) {
            DnsResult dnsResult = lookupHttpDnsCache(host, false);
            if (dnsResult != null) {
                return dnsResult;
            }

            if (!mHostResolveManager.isHttpDnsResolving(host)) {
                // Locks this, which submitHttpDnsResolve also takes; the lock is reentrant, so the
                // nested call does not block.
                synchronized (this) {
                    //双重检查
                    if (!mHostResolveManager.isHttpDnsResolving(host)) {
                        List<String> requestHosts = new ArrayList<>();
                        requestHosts.add(host);
                        submitHttpDnsResolve(requestHosts, DnsRecord.CacheStaleReason.CACHE_UNSET, false);
                    }
                }
            }

            return lookupLocalDnsCache(host, false);
        } else {
            DnsResult dnsResult = lookupLocalDnsCache(host, false);
            if (dnsResult != null) {
                return dnsResult;
            }

            if (!mHostResolveManager.isLocalDnsResolving(host)) {
                synchronized (this) {
                    if (!mHostResolveManager.isLocalDnsResolving(host)) {
                        submitLocalDnsResolve(host);
                    }
                }
            }

            return lookupHttpDnsCache(host, false);
        }
    }

    /**
     * Same as the blocking lookup but skips the cache check first, so a request or shared
     * in-flight future is always involved.
     */
    public DnsResult getHttpDnsResultForHostWithoutCache(String host) {
        return getHttpDnsResultForHostSyncBlockInternal(host, false);
    }

    public DnsResult getHttpDnsResultForHostWithoutCacheAsync(String host, IHttpDnsCallback iHttpDnsCallback) {
        return getHttpDnsResultForHostAsyncInternal(host, iHttpDnsCallback, false);
    }

    AtomicInteger getLocalDnsCacheTTL() {
        return mLocalDnsCacheTTL;
    }

    boolean getNetworkChangedRefresh() {
        return mEnableNetworkChangedRefresh.get();
    }

    /**
     * Every message sent through mHttpDnsHandler ends up here on the handler thread, so job
     * bookkeeping in HostResolveManager is changed from this one thread apart from submits. The
     * sender is identified by the type of msg.obj, and then by msg.what.
     */
    @Override
    public void handleMsg(Message msg) {
        if (msg == null) {
            return;
        }

        Bundle bundle = null;
        HostResolveJob hostResolveJob;
        DnsResult dnsResult;
        Object object = msg.obj;
        // Unknown sender types are dropped before any Bundle is read.
        if (!((object instanceof HttpDns) || (object instanceof HttpDnsResolveCall) || (object instanceof LocalDnsResolveCall) || (object instanceof DnsRecord) || (object instanceof HostResolveManager))) {
            return;
        }

        try {
            if (object instanceof HttpDns) {
                switch (msg.what) {
                    case MSG_HTTPDNS_PREFER_TIMEOUT:
                        bundle = msg.getData();
                        hostResolveJob = (HostResolveJob) bundle.getSerializable(MSG_HTTPDNS_PREFER_TIMEOUT_JOB_KEY);
                        if (hostResolveJob == null) {
                            return;
                        }

                        // The manager decides whether this job is still waiting; if the HTTP DNS
                        // completion already answered it, the timeout does nothing.
                        if (!mHostResolveManager.shouldHttpDnsTimeoutCallback(hostResolveJob)) {
                            return;
                        }
                        // Prefer window is over: answer from the local cache, tagged as a request
                        // result if the local record was flagged as expiring when the job was
                        // made.
                        dnsResult = lookupLocalDnsCache(hostResolveJob.getHost(), hostResolveJob.isLocalDnsExpired());
                        callbackDnsResultInMainthread(hostResolveJob, dnsResult);
                        mHostResolveManager.removeHttpDnsJob(hostResolveJob);
                        break;
                    case MSG_HTTPDNS_REQUEST_TIMEOUT:
                        bundle = msg.getData();
                        hostResolveJob = (HostResolveJob) bundle.getSerializable(MSG_DNS_TIMEOUT_JOB_KEY);
                        if (hostResolveJob == null) {
                            return;
                        }

                        if (!mHostResolveManager.shouldHttpDnsTimeoutCallback(hostResolveJob)) {
                            return;
                        }

                        // Local-first job whose HTTP DNS fallback also timed out: the callback
                        // receives null.
                        callbackDnsResultInMainthread(hostResolveJob, null);
                        mHostResolveManager.removeHttpDnsJob(hostResolveJob);
                        break;
                    case MSG_LOCALDNS_REQUEST_TIMEOUT:
                        bundle = msg.getData();
                        hostResolveJob = (HostResolveJob) bundle.getSerializable(MSG_DNS_TIMEOUT_JOB_KEY);
                        if (hostResolveJob == null) {
                            return;
                        }
                        if (!mHostResolveManager.shouldLocalDnsTimeoutCallback(hostResolveJob)) {
                            return;
                        }

                        // Local DNS took too long: a cached HTTP DNS answer, stale or not, is
                        // delivered at once if present.
                        dnsResult = lookupHttpDnsCache(hostResolveJob.getHost(), false);
                        if (dnsResult != null) {
                            callbackDnsResultInMainthread(hostResolveJob, dnsResult);
                        } else {
                            if (!mHostResolveManager.isHttpDnsResolving(hostResolveJob.getHost())) {
                                submitHttpDnsTaskForLocalDnsPreferReq(hostResolveJob);
                            }
                            // Otherwise the job moves to the HTTP DNS waiting list, to be answered
                            // by the completion or by MSG_HTTPDNS_REQUEST_TIMEOUT.
                            mHostResolveManager.addHttpDnsJob(hostResolveJob.getHost(), hostResolveJob);

                        }
                        // Removed from the local list in both branches, so a later local
                        // completion will not answer it again.
                        mHostResolveManager.removeLocalDnsJob(hostResolveJob);
                        break;
                    case MSG_LOAD_LOCAL_HARDCODEIPS:
                        // Saved fallback IPs are added to the defaults rather than replacing them;
                        // an unreadable JSON string is ignored and leaves the set as it was.
                        final String localSpReturnHardCodeIps = mHttpDnsDepend.getContext().getSharedPreferences(HTTPDNS_HARDCODEIP_SP_NAME, Context.MODE_PRIVATE).getString(HTTPDNS_HARDCODEIP_SP_KEY, "");
                        if (!TextUtils.isEmpty(localSpReturnHardCodeIps)) {
                            JSONArray hardCodeIpArray = null;
                            try {
                                hardCodeIpArray = new JSONArray(localSpReturnHardCodeIps);
                                for (int i = 0; i < hardCodeIpArray.length(); ++i) {
                                    String ip = hardCodeIpArray.optString(i);
                                    if (!TextUtils.isEmpty(ip)) {
                                        mHardCodeIps.add(ip);
                                    }
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                        break;
                    case MSG_ON_NETWORK_CHANGED:
                        // Handed to the manager together with the app Context from the dependency.
                        mHostResolveManager.onNetworkChanged(getService().getHttpDnsDepend().getContext());
                        break;
                    case MSG_ON_RESUME:
                        // On resume the IPv6 detection is run again.
                        submitIpv6Detect();
                        break;
                    default:
                        break;
                }
            } else if (object instanceof HttpDnsResolveCall) {
                // Message codes are read per sender type, so each sender's codes are separate from
                // the MSG_ constants above, which apply only when obj is this HttpDns.
                if (msg.what == HttpDnsResolveCall.MSG_HTTPDNS_COMPLETED) {
                    bundle = msg.getData();
                    // One HTTP DNS request can cover several hosts, so each completed host
                    // releases its own waiting jobs.
                    ArrayList<String> completedHosts = bundle.getStringArrayList("httpdns_completed_hosts");
                    if (completedHosts == null) {
                        return;
                    }
                    for (String completedHost : completedHosts) {
                        if (!mHostResolveManager.shouldHttpDnsCallback(completedHost)) {
                            continue;
                        }
                        for (HostResolveJob job : mHostResolveManager.getHttpDnsJobs(completedHost)) {
                            // Only a fresh record is accepted; in HTTP-DNS-first mode a miss falls
                            // back to the local cache using the job's own expiry flag, while in
                            // local-first mode a miss is delivered as null.
                            DnsResult jobResult = lookupHttpDnsCache(completedHost, true);
                            if (getService().isHttpDnsPrefer().get() && jobResult == null) {
                                jobResult = lookupLocalDnsCache(completedHost, job.isLocalDnsExpired());
                            }
                            callbackDnsResultInMainthread(job, jobResult);
                            mHostResolveManager.removeHttpDnsJob(job);
                        }
                    }
                }
            } else if (object instanceof LocalDnsResolveCall) {
                if (msg.what == LocalDnsResolveCall.MSG_LOCALDNS_COMPLETED) {
                    bundle = msg.getData();
                    String completedHost = bundle.getString("localdns_completed_host");
                    // Completion messages without a host, or for a host the manager no longer
                    // expects, are ignored.
                    if (completedHost == null || !mHostResolveManager.shouldLocalDnsCallback(completedHost)) {
                        return;
                    }
                    for (HostResolveJob job : mHostResolveManager.getLocalDnsJobs(completedHost)) {
                        // Order of fallback for each job: local result, then any HTTP DNS cache
                        // entry, then a new HTTP DNS request; in the last case the job is answered
                        // later instead of now.
                        DnsResult localResult = lookupLocalDnsCache(completedHost, true);
                        if (localResult == null) {
                            DnsResult httpResult = lookupHttpDnsCache(completedHost, false);
                            if (httpResult == null) {
                                // Only the first job actually submits a request, since later calls
                                // find it in flight, but each job gets its own timeout.
                                submitHttpDnsTaskForLocalDnsPreferReq(job);
                                mHostResolveManager.addHttpDnsJob(job.getHost(), job);
                            } else {
                                callbackDnsResultInMainthread(job, httpResult);
                            }
                        } else {
                            callbackDnsResultInMainthread(job, localResult);
                        }
                        mHostResolveManager.removeLocalDnsJob(job);
                    }
                }
            } else if (object instanceof DnsRecord) {
                // Cache-maintenance events sent by DnsRecord name the affected host in the Bundle;
                // an empty host is ignored.
                bundle = msg.getData();
                String recordHost = bundle.getString("dnsrecord_host");
                if (TextUtils.isEmpty(recordHost)) {
                    return;
                }
                switch (msg.what) {
                    case DnsRecord.MSG_REFRESH_HTTPDNS:
                        getService().refreshHttpDnsCache(recordHost);
                        break;
                    case DnsRecord.MSG_REMOVE_LOCALDNS:
                        getService().removeLocalDnsStaleCache(recordHost);
                        break;
                    case DnsRecord.MSG_ADD_HTTPDNS_STALE_HOST:
                        getService().addHttpDnsStaleCacheHost(recordHost);
                        break;
                    case DnsRecord.MSG_REMOVE_HTTPDNS:
                        getService().removeHttpDnsCache(recordHost);
                        break;
                    default:
                        break;
                }
            } else if (object instanceof HostResolveManager) {
                // Only the domain failure counter reset comes from the manager.
                if (msg.what == HostResolveManager.MSG_RESET_DOMAIN_FAILED_CNT) {
                    mHostResolveManager.resetHttpDnsDomainFailedCnt();
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    AtomicBoolean isHttpDnsPrefer() {
        return mIsHttpDnsPrefer;
    }

    /**
     * Posts to the handler thread, so the manager's network-change work never runs on the caller's
     * thread.
     */
    public void onNetworkChanged() {
        Message msg = Message.obtain();
        msg.obj = this;
        msg.what = MSG_ON_NETWORK_CHANGED;
        mHttpDnsHandler.sendMessage(msg);
    }

    public void onResume() {
        Message msg = Message.obtain();
        msg.obj = this;
        msg.what = MSG_ON_RESUME;
        mHttpDnsHandler.sendMessage(msg);
    }

    /**
     * Refreshes one stale HTTP DNS record, but only in HTTP-DNS-first mode and only if no request
     * for the host is already running.
     */
    void refreshHttpDnsCache(String host) {
        Logger.d(TAG, "refresh httpdns stale cache for " + host);
        if (HttpDnsUtil.isValidHost(host) && !mHostResolveManager.isHttpDnsResolving(host)) {
            if (mIsHttpDnsPrefer.get()) {
                List<String> requestHosts = new ArrayList<>();
                requestHosts.add(host);
                submitHttpDnsResolve(requestHosts, DnsRecord.CacheStaleReason.CACHE_STALE_EXPIRED, false);
            }
        }
    }

    //httpdns cache
    boolean refreshStaleCacheEnabled() {
        return mEnableCacheStaleRefresh.get();
    }

    void removeHttpDnsCache(String host) {
        if (!HttpDnsUtil.isValidHost(host)) {
            return;
        }
        // A record whose host has a request in flight is left in place; the completing request
        // will replace it.
        if (mHostResolveManager.isHttpDnsResolving(host)) {
            return;
        }
        mHostResolveManager.removeHttpDnsCache(host);
    }

    void removeLocalDnsStaleCache(String host) {
        if (!HttpDnsUtil.isValidHost(host)) {
            return;
        }
        mHostResolveManager.removeLocalDnsCache(host);
    }

    public void setBatchRefreshCount(int count) {
        mHostResolveManager.setBatchRefreshCount(count);
    }

    /**
     * Stores only the offset from the device clock; later clock readings move on from the given
     * time.
     */
    public void setCurrentTimeStamps(long timeStamps) {
        mTimeStampsDiff.set(timeStamps - System.currentTimeMillis());
    }

    //global configure
    public void setEnableDebug(boolean enableDebug) {
        mEnableDebug.set(enableDebug);
        setLogLevel();
    }

    public void setHttpDnsCacheStaleTime(int staleTime) {
        mHttpDnsRefreshStaleCacheInterval.set(staleTime);
    }

    //host config
    public void setHttpDnsDepend(IHttpDnsDepend iHttpDnsDepend) {
        // Only the first successful call has any effect; later calls are logged and ignored.
        if (mHasSetHttpDnsDepend) {
            Logger.d(TAG, "you have set httpdns depend before.");
            return;
        }
        // The dependency is rejected when it is null, lacks a Context, account ID or secret key,
        // or uses temporary authentication with a key timestamp of zero or less. The flag stays
        // false and the call can be repeated.
        if (iHttpDnsDepend == null || iHttpDnsDepend.getContext() == null || TextUtils.isEmpty(iHttpDnsDepend.getHttpdnsAccountID()) || TextUtils.isEmpty(iHttpDnsDepend.getHttpdnsSecretKey())
                || (iHttpDnsDepend.isTemporaryAuthentication() && iHttpDnsDepend.getHttpdnsTemporaryKeyTimeStamp() <= 0)
        ) {
            this.mHttpDnsDepend = null;
            throw new IllegalArgumentException("you must set correct httpdns depend");
        } else {
            this.mHttpDnsDepend = iHttpDnsDepend;
        }
        // Set before the preload and the hard-coded IP load below, because those paths go through
        // inValidConfigure or read mHttpDnsDepend.
        mHasSetHttpDnsDepend = true;

        submitIpv6Detect();
        mHttpDnsAppMonitor.registerAppMonitorListener(mHttpDnsDepend.getContext());
        setLogLevel();

        String[] preloadHosts = mHttpDnsDepend.getPreloadDomains();
        // Preloading runs only for 1 to 10 domains inclusive; any other count skips it.
        if (preloadHosts != null && preloadHosts.length > 0 && preloadHosts.length <= 10) {
            mPreResolveHosts.addAll(Arrays.asList(mHttpDnsDepend.getPreloadDomains()));
            doHttpDnsPreload(DnsRecord.CacheStaleReason.PRELOAD_BATCH);
        } else {
            Logger.d(TAG, "httpdns preload domains's number must less than 10, httpdns preload is skipped.");
        }

        // Reading SharedPreferences is posted to the handler thread instead of being done in the
        // caller.
        Message msg = Message.obtain();
        msg.what = MSG_LOAD_LOCAL_HARDCODEIPS;
        msg.obj = this;
        mHttpDnsHandler.sendMessage(msg);
    }

    List<String> getHttpDnsBackupDomainList() {
        return mHttpDnsBackupDomainList;
    }

    /** Domains asked when the primary one keeps failing. */
    public void setHttpDnsBackupDomainList(List<String> backupDomainList) {
        // A null list clears the backup domains; otherwise later changes to the caller's list are
        // not seen.
        mHttpDnsBackupDomainList = backupDomainList == null ? null : new ArrayList<>(backupDomainList);
    }

    public void setHttpDnsDomain(String httpDnsDomain) {
        if (TextUtils.isEmpty(httpDnsDomain)) {
            return;
        }

        this.mHttpDnsDomain = httpDnsDomain;
    }

    /**
     * Replaces the fallback IPs with the non-empty entries of the array and saves the array for
     * the next start. A null or empty array changes nothing. It needs a dependency already set,
     * since the Context comes from it.
     */
    void setHttpDnsHardCodeIps(JSONArray hardCodeIpArray) {
        if (hardCodeIpArray == null || hardCodeIpArray.length() <= 0) {
            return;
        }
        // Cleared before refilling, so for a moment another thread may see an empty or partial
        // set.
        mHardCodeIps.clear();
        for (int i = 0; i < hardCodeIpArray.length(); i++) {
            String ip = hardCodeIpArray.optString(i);
            if (!TextUtils.isEmpty(ip)) {
                mHardCodeIps.add(ip);
            }
        }

        SharedPreferences sp = mHttpDnsDepend.getContext().getSharedPreferences(HTTPDNS_HARDCODEIP_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(HTTPDNS_HARDCODEIP_SP_KEY, String.valueOf(hardCodeIpArray));
        // apply() writes asynchronously; the in-memory set is already updated.
        editor.apply();
    }

    public void setHttpDnsPrefer(boolean isHttpDnsPrefer) {
        mIsHttpDnsPrefer.set(isHttpDnsPrefer);
    }

    public void setHttpDnsPreferTime(int preferTime) {
        this.mHttpDnsPreferInterval.set(preferTime);
    }

    //httpdns request
    public void setHttpDnsRequestTimeout(int timeout) {
        mHttpDnsRequestTimeout.set(timeout);
    }

    /**
     * Synchronized so that doHttpDnsPreload never iterates a half-filled set; a null list leaves
     * it empty.
     */
    public synchronized void setPreloadHosts(List<String> preloadHosts) {
        mPreResolveHosts.clear();
        if (preloadHosts != null) {
            mPreResolveHosts.addAll(preloadHosts);
        }
    }

    public void setUseStaleCache(boolean enableUseStaleCache) {
        mEnableUseStaleCache.set(enableUseStaleCache);
    }

    /**
     * Starts one HTTP DNS request covering every host in the list not already in flight. The list
     * passed in is modified: hosts in flight are removed from it. Returns the new future, a shared
     * in-flight future for a single-host sync call, or null.
     */
    synchronized Future<Void> submitHttpDnsResolve(List<String> hosts, DnsRecord.CacheStaleReason cacheStaleReason, boolean syncCall) {
        if (hosts == null || hosts.size() == 0) {
            return null;
        }

        Future<Void> future = null;
        // drop hosts that already have a resolve in flight
        for (int i = 0; i < hosts.size(); ++i) {
            if (mHostResolveManager.isHttpDnsResolving(hosts.get(i))) {
                // Only a sync call for exactly one host gets the in-flight future back, so the
                // caller can wait on it.
                if (syncCall && hosts.size() == 1 && i == 0) {
                    future = mHostResolveManager.getHttpDnsResolvingFuture(hosts.get(i));
                }
                // remove by value shifts later elements left, so i is stepped back to check the
                // element that moved into slot i. Example: [a, b, c] with b in flight becomes [a,
                // c], and c is then checked at index 1.
                hosts.remove(hosts.get(i));
                i--;
            }
        }

        // Everything was already in flight: no new request; the result is the shared future or
        // null.
        if (hosts.size() == 0) {
            return future;
        }

        try {
            String requestHostList = HttpDnsUtil.transHostList2String(hosts);
            // All listed hosts travel in one request string and share one future; completion is
            // reported to handleMsg with the list of completed hosts.
            future = mThreadPool.submit(new HttpDnsResolveCall(requestHostList, mSdkVersion, mHostResolveManager, cacheStaleReason, mHttpDnsHandler));
            Iterator<String> iterator = hosts.iterator();
            while (iterator.hasNext()) {
                String host = iterator.next();
                mHostResolveManager.addHttpDnsResolvingFuture(host, future);
                // In HTTP-DNS-first mode a host being refreshed is taken off the stale batch queue
                // so that the next batch does not request it again.
                if (mIsHttpDnsPrefer.get()) {
                    mHostResolveManager.removeHttpDnsStaleCacheHost(host);
                }
            }
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
        return future;
    }

    /**
     * Fire-and-forget; the result of Ipv6DetectCall is not read here, and a rejected task is only
     * printed.
     */
    void submitIpv6Detect() {
        try {
            mThreadPool.submit(new Ipv6DetectCall());
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    boolean useStaleCacheEnabled() {
        return mEnableUseStaleCache.get();
    }
}
