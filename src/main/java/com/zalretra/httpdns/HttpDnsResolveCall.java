/*
 * Resolves a comma-separated batch of hosts through the HTTP-DNS server and stores one record per
 * answered host in the manager's HTTP-DNS cache. request() chooses the server with domain(), which
 * reads the manager's shared failure count. It then signs the query, reads the JSON body and
 * stores each item. Any exception raises that count, which moves later calls onto the backup
 * domains, and then blocks on each host's pending local resolve. In every case call() ends by
 * posting MSG_HTTPDNS_COMPLETED with the host list.
 */
package com.zalretra.httpdns;

import android.os.Bundle;
import android.os.Message;

import com.zalretra.httpdns.util.HttpDnsUtil;
import com.zalretra.httpdns.util.Logger;
import com.zalretra.httpdns.util.WeakHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Asks the HTTP-DNS server for a batch of hosts: GET http://domain/resolve with the account id,
 * the hosts, a timestamp and sign = md5(hosts-key-timestamp). The answer
 * {"cip":..,"data":[{"host","ips","ipv6","ttl"}]} fills the cache. After two failures of the
 * primary domain the backup domains are asked. When the server can't answer, the hosts' local
 * resolves are awaited, so the fallback has their result. Then the completion is posted.
 */
public class HttpDnsResolveCall implements Callable<Void> {
    private static final String TAG = "veHttpDns";
    /**
     * The value 3 differs from LocalDnsResolveCall's 1, so one handler can tell the two kinds of
     * completion apart by msg.what.
     */
    static final int MSG_HTTPDNS_COMPLETED = 3;

    /**
     * Used unencoded in the signature, URL-encoded as the domain parameter, and split on commas in
     * call().
     */
    private final String mHosts;
    private final HostResolveManager mManager;
    private final DnsRecord.CacheStaleReason mReason;
    private final WeakHandler mHandler;

    /** The sdk version is not sent: the server does not ask for it. */
    public HttpDnsResolveCall(String hosts, String sdkVersion, HostResolveManager manager,
                              DnsRecord.CacheStaleReason reason, WeakHandler handler) {
        mHosts = hosts;
        mManager = manager;
        mReason = reason;
        mHandler = handler;
    }

    /**
     * Counts 0 and 1 use the primary domain. From 2 on, the backups are taken in turn: with two
     * backups, a count of 2 gives the first, 3 the second and 4 the first again. A null or empty
     * backup list means the primary is used at any count.
     */
    private String domain() {
        HttpDns service = HttpDns.getService();
        List<String> backups = service.getHttpDnsBackupDomainList();
        int failed = mManager.getHttpDnsDomainFailedCnt();
        if (failed >= 2 && backups != null && !backups.isEmpty()) {
            return backups.get((failed - 2) % backups.size());
        }
        return service.getHttpDnsDomain();
    }

    private void request() throws Exception {
        HttpDns service = HttpDns.getService();
        IHttpDnsDepend depend = service.getHttpDnsDepend();
        // Seconds since the epoch. Under temporary authentication the depend's timestamp is used
        // instead, so the signature fits the temporary key. The same value goes into the URL.
        long timestamp = depend.isTemporaryAuthentication()
                ? depend.getHttpdnsTemporaryKeyTimeStamp() : System.currentTimeMillis() / 1000;
        // The signed text holds the host list before URL encoding. md5 returns 32 lowercase hex
        // digits.
        String sign = HttpDnsUtil.md5(mHosts + "-" + depend.getHttpdnsSecretKey() + "-" + timestamp);
        // domain() is read at this point, so the failure count at this moment picks the server.
        // The ipv6 flag is whatever the last Ipv6DetectCall stored, and false until one has
        // finished.
        URL url = new URL("http://" + domain() + "/resolve?account_id=" + URLEncoder.encode(depend.getHttpdnsAccountID(), "UTF-8")
                + "&domain=" + URLEncoder.encode(mHosts, "UTF-8") + "&timestamp=" + timestamp + "&sign=" + sign
                + "&ipv6=" + (Ipv6DetectCall.isIpv6Available() ? 1 : 0) + "&reason=" + mReason.name().toLowerCase());
        // rtt runs from before the connection opens until the body is read, so it includes
        // connecting and transfer but not JSON parsing.
        long start = System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The timeout setting is in seconds. Each limit applies on its own: one to connecting, one
        // to each blocking read.
        connection.setConnectTimeout(service.getHttpDnsRequestTimeout() * 1000);
        connection.setReadTimeout(service.getHttpDnsRequestTimeout() * 1000);
        try {
            // getResponseCode sends the request. Any status other than 200 throws into call()'s
            // failure path, which counts against the domain.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("httpdns server answered " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            long rtt = System.currentTimeMillis() - start;
            // A missing "data" array, or an item without "host" or "ttl", throws. Records already
            // stored for earlier items stay in the cache.
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                String host = item.getString("host");
                // Missing "ips" or "ipv6" arrays become empty lists. Every host in the batch gets
                // the same rtt and the response-wide "cip".
                mManager.putHttpDnsCache(host, new DnsRecord(host, strings(item.optJSONArray("ips")),
                        strings(item.optJSONArray("ipv6")), item.getInt("ttl"), rtt, json.optString("cip"),
                        service.getCurrentTimeStamps()));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A null array gives an empty list. Elements go through optString, so numbers become their
     * text.
     */
    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    @Override
    public Void call() {
        // The split happens before the request, so the message lists every requested host,
        // answered or not. Entries are not trimmed: "a.com, b.com" yields " b.com".
        ArrayList<String> hosts = new ArrayList<>(Arrays.asList(mHosts.split(",")));
        try {
            request();
        } catch (Exception e) {
            Logger.d(TAG, "httpdns request for " + mHosts + " failed: " + e);
            mManager.addHttpDnsDomainFailedCnt();
            // Each wait may last up to the request timeout, so n hosts can hold this thread n
            // times that long. Hosts without a pending future are skipped, and failed or timed-out
            // waits are ignored.
            for (String host : hosts) {
                Future<Void> local = mManager.getLocalDnsResolvingFuture(host);
                try {
                    if (local != null) {
                        local.get(HttpDns.getService().getHttpDnsRequestTimeout(), TimeUnit.SECONDS);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // Posted after success and after failure alike, and only once the local waits have
        // finished or timed out.
        Message msg = Message.obtain();
        msg.what = MSG_HTTPDNS_COMPLETED;
        msg.obj = this;
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("httpdns_completed_hosts", hosts);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        return null;
    }
}
