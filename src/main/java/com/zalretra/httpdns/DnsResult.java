/*
 * Serializable carrier for one lookup's answer; every field is public and set directly by whoever
 * builds it.
 */
package com.zalretra.httpdns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A lookup's answer: the addresses, TTL in seconds, round trip in ms, the client IP the server saw
 * and the source.
 */
public class DnsResult implements Serializable {
    public String host;
    /**
     * Lists start empty, so a result with no addresses has empty lists, not null.
     */
    public List<String> ipv4List = new ArrayList<>();
    public List<String> ipv6List = new ArrayList<>();
    public long ttl;
    public long rtt;
    public String cip;
    public Source source;
    public List<DnsTaskInfo> taskInfoList;
}
