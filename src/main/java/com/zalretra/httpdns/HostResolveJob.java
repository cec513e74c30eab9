/*
 * Pairs a host with its callback and local-DNS expiry flag. Equality is not overridden, so the
 * manager's job lists match a job by identity.
 */
package com.zalretra.httpdns;

import java.io.Serializable;

/**
 * An asynchronous lookup waiting for its answer.
 */
public class HostResolveJob implements Serializable {
    private final String host;
    /**
     * Transient, so a serialized job loses its callback and comes back with null.
     */
    public final transient IHttpDnsCallback mHttpDnsCallback;
    private final boolean localDnsExpired;

    public HostResolveJob(String host, IHttpDnsCallback callback, boolean localDnsExpired) {
        this.host = host;
        this.mHttpDnsCallback = callback;
        this.localDnsExpired = localDnsExpired;
    }

    public String getHost() {
        return host;
    }

    public boolean isLocalDnsExpired() {
        return localDnsExpired;
    }
}
