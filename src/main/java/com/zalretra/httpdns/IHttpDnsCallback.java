/*
 * Callback interface through which an asynchronous lookup delivers its DnsResult.
 */
package com.zalretra.httpdns;

/**
 * Answers an asynchronous lookup on the main thread; the result is null when none could be had.
 */
public interface IHttpDnsCallback {
    void onHttpDnsCompleted(DnsResult dnsResult);
}
