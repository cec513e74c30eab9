/*
 * Supplies the app context, the HTTP-DNS credentials and the preload host list to the resolver.
 */
package com.zalretra.httpdns;

import android.content.Context;

/**
 * What the app hands HttpDns: its context, the HTTP-DNS account and key, and the hosts to preload.
 */
public interface IHttpDnsDepend {
    Context getContext();

    String getHttpdnsAccountID();

    String getHttpdnsSecretKey();

    /**
     * When this returns true, HttpDnsResolveCall signs with getHttpdnsTemporaryKeyTimeStamp
     * instead of the current clock.
     */
    boolean isTemporaryAuthentication();

    long getHttpdnsTemporaryKeyTimeStamp();

    String[] getPreloadDomains();
}
