/*
 * Scans every network interface and stores in a static flag whether any global IPv6 address
 * exists. HttpDnsResolveCall reads that flag to set its ipv6 query parameter.
 */
package com.zalretra.httpdns;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Detects whether this device has a global IPv6 address, so HTTP-DNS asks for IPv6 answers too.
 */
public class Ipv6DetectCall implements Callable<Void> {
    /**
     * Written by call() on a worker thread and read by other threads, hence volatile. It stays
     * false until the first scan completes.
     */
    private static volatile boolean sIpv6Available;

    static boolean isIpv6Available() {
        return sIpv6Available;
    }

    @Override
    public Void call() throws Exception {
        boolean available = false;
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                // Loopback, link-local and site-local IPv6 addresses do not count, and IPv4
                // addresses never do. The loop visits every address without stopping early.
                available |= address instanceof Inet6Address && !address.isLoopbackAddress()
                        && !address.isLinkLocalAddress() && !address.isSiteLocalAddress();
            }
        }
        // Assigned once, after the whole scan, so readers never see a half-finished result. If
        // enumeration throws, the previous value stays.
        sIpv6Available = available;
        return null;
    }
}
