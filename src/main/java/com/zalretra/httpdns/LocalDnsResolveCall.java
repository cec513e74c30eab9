/*
 * Resolves one host with InetAddress.getAllByName and stores the answer in the manager's local-DNS
 * cache. The answer is split into IPv4 and IPv6 lists and timed from the call's start. A
 * MSG_LOCALDNS_COMPLETED message carrying the host then goes to the handler, whether the lookup
 * worked or not.
 */
package com.zalretra.httpdns;

import android.os.Bundle;
import android.os.Message;

import com.zalretra.httpdns.util.Logger;
import com.zalretra.httpdns.util.WeakHandler;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Resolves one host with the system resolver into the local-DNS cache (kept for the local TTL),
 * then posts its completion.
 */
public class LocalDnsResolveCall implements Callable<Void> {
    /**
     * The value 1 lets the shared handler tell this apart from HttpDnsResolveCall's 3.
     */
    static final int MSG_LOCALDNS_COMPLETED = 1;

    private final String mHost;
    private final HostResolveManager mManager;
    private final WeakHandler mHandler;

    public LocalDnsResolveCall(String host, HostResolveManager manager, WeakHandler handler) {
        mHost = host;
        mManager = manager;
        mHandler = handler;
    }

    @Override
    public Void call() {
        long start = System.currentTimeMillis();
        try {
            List<String> ipv4 = new ArrayList<>();
            List<String> ipv6 = new ArrayList<>();
            // Inet6Address results go to the IPv6 list and all others to the IPv4 list, in
            // resolver order.
            for (InetAddress address : InetAddress.getAllByName(mHost)) {
                (address instanceof Inet6Address ? ipv6 : ipv4).add(address.getHostAddress());
            }
            HttpDns service = HttpDns.getService();
            // The TTL comes from the service's local-DNS setting, because the system resolver
            // reports none. The client-IP field is null since no server reported one.
            mManager.putLocalDnsCache(mHost, new DnsRecord(mHost, ipv4, ipv6, service.getLocalDnsCacheTTL().get(),
                    System.currentTimeMillis() - start, null, service.getCurrentTimeStamps()));
        } catch (Exception e) {
            // A failed lookup is only logged. Nothing is cached, and the completion below is still
            // sent.
            Logger.d("veHttpDns", "localdns for " + mHost + " failed: " + e);
        }
        // Sent in every case, so the handler learns the host finished even when nothing was
        // cached.
        Message msg = Message.obtain();
        msg.what = MSG_LOCALDNS_COMPLETED;
        msg.obj = this;
        Bundle bundle = new Bundle();
        bundle.putString("localdns_completed_host", mHost);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        return null;
    }
}
