/*
 * Tests HttpDns against a local HttpDnsServer that reports its TTL and counts requests. The tests
 * cover a server lookup followed by a cache hit, a stale record that is served and then refreshed
 * after its TTL, a fallback to local DNS when the server is unreachable, and refusal of IP
 * literals and bad host names alongside a batched preload. Setup installs the dependency only
 * while none is set, so that branch runs once per process. The @After method restores the server
 * TTL, lookup domain, clock and stale-cache flag, because the singleton carries them into the next
 * test.
 */
package com.zalretra.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanrevo.mobilehero.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

import standin.HttpDnsServer;

/**
 * HttpDns is a process-wide singleton whose depend is set once, so these run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpDnsTest {
    private HttpDnsServer server;
    private HttpDns dns;

    /**
     * Builds a dependency with Host's account id, the given secret key and preload domains, and no
     * temporary authentication.
     */
    private static IHttpDnsDepend depend(final String key, final String... preload) {
        final Context context = RuntimeEnvironment.getApplication();
        return new IHttpDnsDepend() {
            public Context getContext() {
                return context;
            }

            public String getHttpdnsAccountID() {
                return Host.HTTPDNS_ACCOUNT;
            }

            public String getHttpdnsSecretKey() {
                return key;
            }

            public boolean isTemporaryAuthentication() {
                return false;
            }

            public long getHttpdnsTemporaryKeyTimeStamp() {
                return 0;
            }

            public String[] getPreloadDomains() {
                return preload;
            }
        };
    }

    @Before
    public void start() throws Exception {
        Host.launch();
        server = Host.httpDnsServer();
        dns = HttpDns.getService();
        dns.setHttpDnsDomain(server.domain());
        if (dns.getHttpDnsDepend() == null) {
            // An empty secret key must be rejected with IllegalArgumentException before the real
            // key is installed.
            assertThrows(IllegalArgumentException.class, () -> dns.setHttpDnsDepend(depend("")));
            dns.setHttpDnsDepend(depend(Host.HTTPDNS_KEY, "localhost"));
        }
    }

    @After
    public void restore() {
        server.ttl = 60;
        dns.setHttpDnsDomain(server.domain());
        // setCurrentTimeStamps sets the time HttpDns judges expiry by; the tests move it forward
        // to expire records and put it back here.
        dns.setCurrentTimeStamps(System.currentTimeMillis());
        dns.setUseStaleCache(true);
    }

    @Test
    public void a_resolvesThroughTheServerThenFromTheCache() throws Exception {
        DnsResult first = dns.getHttpDnsResultForHostWithoutCache("localhost");
        assertEquals(Source.HTTPDNS_REQUEST, first.source);
        assertTrue(first.ipv4List.contains("127.0.0.1"));
        assertEquals("127.0.0.1", first.cip);
        assertEquals(60, first.ttl);
        // The blocking lookup now answers from the record stored by the call above.
        assertEquals(Source.HTTPDNS_CACHE, dns.getHttpDnsResultForHostSyncBlock("localhost").source);

        final DnsResult[] answer = new DnsResult[1];
        // The async variant returns null at once and hands the result to the callback. The loop
        // waits up to 60 × 50 ms, idling the main looper in case delivery is posted there.
        assertNull(dns.getHttpDnsResultForHostWithoutCacheAsync("localhost", new IHttpDnsCallback() {
            public void onHttpDnsCompleted(DnsResult dnsResult) {
                answer[0] = dnsResult;
            }
        }));
        for (int i = 0; i < 60 && answer[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Source.HTTPDNS_REQUEST, answer[0].source);
    }

    @Test
    public void b_expiredRecordIsServedStaleAndRefreshedAfterItsTtl() throws Exception {
        // A TTL of 1 s; moving the clock 2000 ms ahead leaves the record 1 s past expiry. Because
        // stale cache is on, the blocking lookup returns it tagged STALE_CACHE instead of waiting
        // for the network.
        server.ttl = 1;
        assertEquals(1, dns.getHttpDnsResultForHostWithoutCache("localhost").ttl);
        int requests = server.requests;
        dns.setCurrentTimeStamps(System.currentTimeMillis() + 2000);
        assertEquals(Source.HTTPDNS_STALE_CACHE, dns.getHttpDnsResultForHostSyncBlock("localhost").source);
        dns.setCurrentTimeStamps(System.currentTimeMillis());
        // Advancing Robolectric's clock by 1500 ms, past the 1 s TTL, must trigger a background
        // refresh; the loop waits up to 3 s for the request count to grow.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        for (int i = 0; i < 60 && server.requests == requests; i++) {
            Thread.sleep(50);
        }
        assertTrue(server.requests > requests);
    }

    @Test
    public void c_serverDownFallsBackToLocalDnsThenItsCache() {
        // Port 1 on loopback refuses connections. Stale cache is off and the clock is an hour
        // ahead, so the cached record cannot be used and the answer must come from local DNS,
        // which may return IPv4 or IPv6 loopback.
        dns.setHttpDnsDomain("127.0.0.1:1");
        dns.setUseStaleCache(false);
        dns.setCurrentTimeStamps(System.currentTimeMillis() + 3600 * 1000L);
        DnsResult local = dns.getHttpDnsResultForHostSyncBlock("localhost");
        assertEquals(Source.LOCALDNS_REQUEST, local.source);
        assertTrue(local.ipv4List.contains("127.0.0.1") || local.ipv6List.contains("0:0:0:0:0:0:0:1"));
        assertEquals(Source.LOCALDNS_CACHE, dns.getHttpDnsResultForHostSyncBlock("localhost").source);
        // Pins the Source enum order, with local DNS results ranked after the stale HTTP DNS
        // cache.
        assertTrue(Source.LOCALDNS_REQUEST.ordinal() > Source.HTTPDNS_STALE_CACHE.ordinal());
    }

    @Test
    public void d_refusesLiteralsAndBadHostsAndPreloadsInOneBatch() throws Exception {
        // IPv4 and IPv6 literals, and names containing a space or "!", are refused with null.
        assertNull(dns.getHttpDnsResultForHostSyncBlock("127.0.0.1"));
        assertNull(dns.getHttpDnsResultForHostSyncBlock("::1"));
        assertNull(dns.getHttpDnsResultForHostSyncBlock("bad host!"));
        int requests = server.requests;
        // Two preload hosts must cost exactly one server request. The non-blocking lookup returns
        // null until an entry exists, which is what the loop waits for; afterwards even
        // nohost.invalid has an HTTPDNS_CACHE entry.
        dns.setPreloadHosts(Arrays.asList("localhost", "nohost.invalid"));
        dns.doHttpDnsPreload(DnsRecord.CacheStaleReason.PRELOAD_BATCH);
        for (int i = 0; i < 60 && dns.getHttpDnsResultForHostSyncNonBlock("nohost.invalid") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(requests + 1, server.requests);
        assertEquals(Source.HTTPDNS_CACHE, dns.getHttpDnsResultForHostSyncNonBlock("nohost.invalid").source);
        assertEquals(Source.HTTPDNS_CACHE, dns.getHttpDnsResultForHostSyncNonBlock("localhost").source);
    }
}
