/*
 * Holds the download module's process-wide shared objects: the application context, a single
 * OkHttpClient, an IO thread pool, a single-thread CPU pool and a service handler. Each one is
 * created lazily on first request under the class lock, and later calls reuse it. The client
 * resolves hosts through an HttpDns service chosen by server region and settings, falls back to
 * the system resolver, and reports every lookup as a "download_http_dns" event. Responses also
 * carry the remote socket address in an added header.
 */
package com.bytedance.hades.downloader.impl;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.bytedance.hades.downloader.api.data.ServerRegion;
import com.bytedance.hades.downloader.impl.service.DefaultDownloadServiceHandler;
import com.bytedance.hades.downloader.impl.service.IDownloadServiceHandler;
import com.bytedance.hades.downloader.impl.settings.DownloadSetting;
import com.bytedance.hades.downloader.impl.settings.DownloadSettingKeys;
import com.bytedance.hades.downloader.impl.settings.DownloadSettingValues;
import com.zalretra.httpdns.DnsResult;
import com.zalretra.httpdns.DnsTaskInfo;
import com.zalretra.httpdns.HttpDns;
import com.zalretra.httpdns.Source;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import util.EventReporter;
import util.HttpDnsDependImpl;
import util.NamedThreadFactory;

import okhttp3.Connection;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members, so all callers share the same instances for the life of the process.
 */
@Keep
public class DownloadComponentManager {

    private static final String TAG = "Hades-J-DownloadComMan";

    /**
     * Stored as the application context, so later callers never get the Context they passed in
     * directly.
     */
    private static volatile Context appContext = null;
    /**
     * Null until createDownloadClient runs. It is written once inside the class lock and read
     * without locking, which relies on volatile.
     */
    private static volatile OkHttpClient sOkHttpClient = null;
    private static volatile ExecutorService ioThreadExecutor = null;
    private static volatile ExecutorService cpuThreadExecutor = null;
    private static volatile IDownloadServiceHandler downloadServiceHandler = null;

    public static synchronized Context getAppContext() {
        return appContext;
    }

    /**
     * Only the first non-null context is kept, and later calls are ignored. A null argument leaves
     * the field unchanged.
     */
    public static synchronized void setAppContext(Context context) {
        if (context == null) {
            return;
        }
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * These patterns use '#' in place of '.', and each is converted with replace('#', '.') before
     * it is handed to HttpDns.
     */
    private static final String HTTPDNS_HOST_CN_BACKUP = "httpdns#backup#example";
    private static final String HTTPDNS_HOST_CN = "httpdns#primary#example";
    private static final String HTTPDNS_HOST_OVERSEA = "203#0#113#10";
    /**
     * Error codes for the DNS event: 0 means HttpDns gave usable addresses, -1 means HttpDns was
     * not attempted because the strategy was 0, -2 means the result was null or had no addresses,
     * and -3 means an exception was thrown.
     */
    private static final int HTTPDNS_CLOUD_CLOSE = -1;
    private static final int HTTPDNS_RESULT_EMPTY = -2;
    private static final int HTTPDNS_RESULT_ERROR = -3;
    /**
     * The CPU pool always runs one thread, so its tasks execute one after another in submission
     * order.
     */
    private static final int fixedCPUPoolSize = 1;

    /**
     * Double-checked creation: only the first call builds the client, and timeouts passed on later
     * calls have no effect. The timeouts are in milliseconds.
     */
    public static void createDownloadClient(int connectionTimeout, int readTimeout) {
        if (sOkHttpClient != null) {
            return;
        }
        synchronized (DownloadComponentManager.class) {
            if (sOkHttpClient != null) {
                return;
            }
            try {
                // In the CN region, the primary domain and one backup domain are set. Other
                // regions set only a primary domain. The "httpdns_domain" setting overrides the
                // primary domain in both cases.
                if (DownloaderImpl.getInstance().depend.getServerRegion() == ServerRegion.CN) {
                    String domain = DownloadSetting.getInstance().optString("httpdns_domain", HTTPDNS_HOST_CN.replace('#', '.'));
                    HttpDns.getService().setHttpDnsDomain(domain);
                    ArrayList<String> backupDnsList = new ArrayList<>();
                    backupDnsList.add(HTTPDNS_HOST_CN_BACKUP.replace('#', '.'));
                    HttpDns.getService().setHttpDnsBackupDomainList(backupDnsList);
                } else {
                    String domain = DownloadSetting.getInstance().optString("httpdns_domain", HTTPDNS_HOST_OVERSEA.replace('#', '.'));
                    HttpDns.getService().setHttpDnsDomain(domain);
                }
                // The dependency is built from appContext as it is at this moment, so the context
                // set before this call is the one HttpDns receives.
                HttpDns.getService().setHttpDnsDepend(new HttpDnsDependImpl(DownloadComponentManager.appContext));
            } catch (Throwable t) {
                // Any HttpDns configuration failure is only logged, and the client is still built
                // with the lookup logic below.
                Log.w(TAG, "HttpDns error, " + t);
            }
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Only HTTP/1.1 is offered, and OkHttp may retry on connection failure and follows
            // redirects itself.
            OkHttpClient client = builder.connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .followRedirects(true)
                    .retryOnConnectionFailure(true)
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .addNetworkInterceptor(new Interceptor() {
                        // Added as a network interceptor, where chain.connection() can give the
                        // connection actually used, including after redirects.
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            // The request runs first because the route's address is only known
                            // once a connection exists.
                            Response response = chain.proceed(chain.request());
                            try {
                                Connection connection = chain.connection();
                                if (connection != null) {
                                    InetSocketAddress address = connection.route().socketAddress();
                                    String hostAddress = address.getAddress().getHostAddress();
                                    int port = address.getPort();

                                    String realIp = hostAddress + ":" + port;
                                    // Adds the header "x-net-info.remoteaddr" with the value host
                                    // address + ":" + port. If reading the route fails, the
                                    // original response is returned unchanged.
                                    return response.newBuilder().header("x-net-info.remoteaddr", realIp).build();
                                }
                            } catch (Throwable ignore) {
                            }

                            return response;
                        }
                    })
                    .dns(new Dns() {
                        // Runs on each OkHttp lookup. It tries HttpDns according to the strategy
                        // and uses the system resolver unless HttpDns produced a complete address
                        // list.
                        @Override
                        public List<InetAddress> lookup(String host) throws UnknownHostException {
                            List<InetAddress> returnList = null;
                            long rtt = 0;
                            long ttl = 0;
                            // Starts as "not attempted", so a strategy of 0 leaves err_code -1 and
                            // source -1 in the report.
                            int httpDnsErrCode = HTTPDNS_CLOUD_CLOSE;
                            int source = -1;
                            String httpDnsErrMsg = "";
                            DnsResult dnsResult = null;
                            try {
                                //httpdns 0不使用httpdns；1:Ipv4优先；2:Ipv6优先；3:双栈；
                                int httpDnsStrategy = DownloaderImpl.getInstance().depend.getServerRegion() == ServerRegion.CN ? 0 : 1;
                                // The default strategy is 0 in the CN region and 1 elsewhere. The
                                // HTTPDNS_STRATEGY setting replaces either default.
                                httpDnsStrategy = DownloadSetting.getInstance().optInt(DownloadSettingKeys.HTTPDNS_STRATEGY, httpDnsStrategy);
                                if (httpDnsStrategy != 0) {
                                    // Blocks the calling OkHttp thread until HttpDns answers.
                                    dnsResult = HttpDns.getService().getHttpDnsResultForHostSyncBlock(host);
                                    // Succeeds when either list has at least one address, even if
                                    // the other list is empty.
                                    if (dnsResult != null && ((!dnsResult.ipv4List.isEmpty()) || (!dnsResult.ipv6List.isEmpty()))) {
                                        source = dnsResult.source.ordinal();
                                        rtt = dnsResult.rtt;
                                        ttl = dnsResult.ttl;
                                        returnList = new ArrayList<>(dnsResult.ipv4List.size() + dnsResult.ipv6List.size());
                                        // Set before the strings are converted. If any getByName
                                        // call throws, the catch resets the code to -3 and the
                                        // system resolver is used instead.
                                        httpDnsErrCode = 0;
                                        // With strategy 2, every IPv6 address comes first,
                                        // followed by every IPv4 address.
                                        if (httpDnsStrategy == 2) {
                                            // Ipv6优先
                                            for (String ipv6 : dnsResult.ipv6List) {
                                                returnList.add(InetAddress.getByName(ipv6));
                                            }
                                            for (String ipv4 : dnsResult.ipv4List) {
                                                returnList.add(InetAddress.getByName(ipv4));
                                            }
                                        } else if (httpDnsStrategy == 3) {
                                            // 双栈
                                            int min = Math.min(dnsResult.ipv6List.size(), dnsResult.ipv4List.size());
                                            // Interleaves the two lists, IPv6 first, then appends
                                            // whatever remains of the longer list. For example,
                                            // IPv6 [a,b,c] and IPv4 [x] give a, x, b, c.
                                            for (int i = 0; i < min; i++) {
                                                returnList.add(InetAddress.getByName(dnsResult.ipv6List.get(i)));
                                                returnList.add(InetAddress.getByName(dnsResult.ipv4List.get(i)));
                                            }
                                            if (dnsResult.ipv6List.size() > min) {
                                                for (int i = min; i < dnsResult.ipv6List.size(); i++) {
                                                    returnList.add(InetAddress.getByName(dnsResult.ipv6List.get(i)));
                                                }
                                            }
                                            if (dnsResult.ipv4List.size() > min) {
                                                for (int i = min; i < dnsResult.ipv4List.size(); i++) {
                                                    returnList.add(InetAddress.getByName(dnsResult.ipv4List.get(i)));
                                                }
                                            }
                                        } else {
                                            // Ipv4优先
                                            for (String ipv4 : dnsResult.ipv4List) {
                                                // Used for strategy 1 and any other nonzero value
                                                // not handled above: IPv4 addresses first, then
                                                // IPv6.
                                                returnList.add(InetAddress.getByName(ipv4));
                                            }
                                            for (String ipv6 : dnsResult.ipv6List) {
                                                returnList.add(InetAddress.getByName(ipv6));
                                            }
                                        }
                                    } else {
                                        // Source, rtt and ttl stay at their initial values, so the
                                        // event shows -1 and 0 for this case.
                                        httpDnsErrCode = HTTPDNS_RESULT_EMPTY;
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                                // Any failure, including a bad address string, is recorded with
                                // its message for the event.
                                httpDnsErrCode = HTTPDNS_RESULT_ERROR;
                                httpDnsErrMsg = e.toString();
                            }

                            try {
                                // Fall back to the system resolver unless httpdns fully succeeded
                                if (httpDnsErrCode != 0) {
                                    // If the system lookup throws UnknownHostException, the
                                    // exception propagates to OkHttp, but the finally block still
                                    // sends the event first.
                                    returnList = Dns.SYSTEM.lookup(host);
                                }
                                return returnList;
                            } finally {
                                // Runs on success and on failure, so each lookup produces exactly
                                // one event.
                                String task_info = "";
                                // Per-attempt details are serialized only when HttpDns failed, or
                                // when the result's source ordinal is at or after
                                // LOCALDNS_REQUEST.
                                if (dnsResult != null && dnsResult.taskInfoList != null && !dnsResult.taskInfoList.isEmpty()
                                        && (httpDnsErrCode != 0 || source >= Source.LOCALDNS_REQUEST.ordinal())) {
                                    try {
                                        JSONArray dnsTaskInfoList = new JSONArray();
                                        for (DnsTaskInfo info : dnsResult.taskInfoList) {
                                            JSONObject eventParams = new JSONObject();
                                            eventParams.put("netError", info.getNetError());
                                            eventParams.put("duration", info.getDuration());
                                            eventParams.put("type", info.getType());
                                            dnsTaskInfoList.put(eventParams);
                                        }
                                        task_info = dnsTaskInfoList.toString();
                                    } catch (JSONException e) {
                                        // ignore
                                    }
                                }


                                // Built from whatever returnList holds when the finally block
                                // runs, as addresses separated by ";", each followed by ";". It is
                                // empty when no list was obtained.
                                StringBuilder sb = new StringBuilder();
                                if (returnList != null) {
                                    for (InetAddress item : returnList) {
                                        sb.append(item.getHostAddress()).append(";");
                                    }
                                }

                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("host_name", host);
                                    jsonObject.put("ip_list", sb.toString());
                                    jsonObject.put("source", source);
                                    jsonObject.put("err_code", httpDnsErrCode);
                                    jsonObject.put("err_msg", httpDnsErrMsg);
                                    jsonObject.put("task_info", task_info);
                                    jsonObject.put("rtt", rtt);
                                    jsonObject.put("ttl", ttl);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Sends host, address list, source, error code and message, task
                                // details, rtt and ttl.
                                EventReporter.onEvent("download_http_dns", jsonObject);
                            }
                        }
                    })
                    .build();

            // Assigned only after the client is fully built, so readers outside the lock never see
            // a partly configured client.
            sOkHttpClient = client;
        }
    }

    /**
     * Returns null until createDownloadClient has been called.
     */
    public static OkHttpClient getDownloadClient() {
        return sOkHttpClient;
    }

    /**
     * Lazily builds the IO pool with core and maximum sizes both taken from
     * MAX_DOWNLOAD_THREAD_COUNT, using the settings default when the key is absent.
     */
    public static ExecutorService getIOThreadExecutor() {
        if (ioThreadExecutor == null) {
            synchronized (DownloadComponentManager.class) {
                if (ioThreadExecutor == null) {
                    final int cores = DownloadSetting.getInstance().optInt(DownloadSettingKeys.MAX_DOWNLOAD_THREAD_COUNT,
                            DownloadSettingValues.MAX_DOWNLOAD_THREAD_COUNT);
                    // The queue is unbounded, so submissions wait in the queue rather than being
                    // rejected, and the thread count never exceeds the core size.
                    ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(cores, cores, 6L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("Hades-IO-J", true));
                    try {
                        // Lets idle core threads exit after 6 seconds. A failure here is only
                        // printed, and the pool is still used.
                        poolExecutor.allowCoreThreadTimeOut(true);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    ioThreadExecutor = poolExecutor;
                }
            }
        }
        return ioThreadExecutor;
    }

    /**
     * The same lazy pattern as the IO pool, with one thread and an 8 second idle timeout.
     */
    public static ExecutorService getCPUThreadExecutor() {
        if (cpuThreadExecutor == null) {
            synchronized (DownloadComponentManager.class) {
                if (cpuThreadExecutor == null) {
                    ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(fixedCPUPoolSize, fixedCPUPoolSize, 8L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("HADES-CPU-J", true));
                    try {
                        poolExecutor.allowCoreThreadTimeOut(true);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    cpuThreadExecutor = poolExecutor;
                }
            }
        }
        return cpuThreadExecutor;
    }

    /**
     * Lazily creates a single DefaultDownloadServiceHandler that all callers share.
     */
    public static IDownloadServiceHandler getDownloadServiceHandler() {
        if (downloadServiceHandler == null) {
            synchronized (DownloadComponentManager.class) {
                if (downloadServiceHandler == null) {
                    downloadServiceHandler = new DefaultDownloadServiceHandler();
                }
            }
        }
        return downloadServiceHandler;
    }

}
