/*
 * Tests whether a string is a literal IPv4 or IPv6 address, without any name lookup.
 */
package com.zalretra.httpdns.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.regex.Pattern;

public class IPAddressUtils {
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    public static boolean isValidIpv4(String host) {
        return host != null && IPV4.matcher(host).matches();
    }

    /** A literal with colons that parses as an IPv6 address (no name lookup is made). */
    public static boolean isValidIpv6(String host) {
        // This pre-check means getByName only ever parses a literal and never resolves a name.
        if (host == null || !host.contains(":") || !host.matches("^[0-9A-Fa-f:.]+$")) {
            return false;
        }
        try {
            return InetAddress.getByName(host) instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }
}
