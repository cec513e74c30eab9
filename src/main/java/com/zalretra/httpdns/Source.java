/*
 * Labels where a DnsResult came from: an HTTP-DNS request, its cache or stale cache, or the system
 * resolver.
 */
package com.zalretra.httpdns;

/**
 * Where a DnsResult came from. The local-DNS sources come after the HTTP-DNS ones: callers compare
 * ordinals.
 */
public enum Source {
    HTTPDNS_REQUEST,
    HTTPDNS_CACHE,
    HTTPDNS_STALE_CACHE,
    LOCALDNS_REQUEST,
    LOCALDNS_CACHE
}
