/*
 * Validates host strings, joins host lists with commas for HttpDnsResolveCall to split, and
 * produces the hex MD5 used to sign requests.
 */
package com.zalretra.httpdns.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Pattern;

public class HttpDnsUtil {
    /**
     * The first alternative takes strings that start with a letter or digit and continue with
     * letters, digits, hyphens and dots. The second takes any run of hex digits, colons and dots.
     */
    private static final Pattern HOST = Pattern.compile("^[A-Za-z0-9]([A-Za-z0-9-]{0,62}\\.?)*$|^[0-9A-Fa-f:.]+$");

    /** A host name (letters, digits, hyphens and dots, up to 253 characters) or an IP literal. */
    public static boolean isValidHost(String host) {
        return !TextUtils.isEmpty(host) && host.length() <= 253 && HOST.matcher(host).matches();
    }

    /**
     * Joins with commas, the same separator HttpDnsResolveCall splits on.
     */
    public static String transHostList2String(List<String> hosts) {
        return TextUtils.join(",", hosts);
    }

    /**
     * Hashes the UTF-8 bytes. Each digest byte becomes two lowercase hex digits, so byte 0x0a
     * gives "0a" and the result is always 32 characters long.
     */
    public static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
