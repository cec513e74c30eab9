/*
 * Feeds the HTTP-DNS client from the download settings: credentials only, no temporary
 * authentication and no preload hosts.
 */
package util;

import android.content.Context;

import com.bytedance.hades.downloader.impl.settings.DownloadSetting;
import com.zalretra.httpdns.IHttpDnsDepend;

/**
 * The downloader's HTTP-DNS depend: the account id and key come from the download settings
 * (httpdns_account_id, httpdns_secret_key); without them HttpDns refuses the depend and the system
 * resolver is used.
 */
public class HttpDnsDependImpl implements IHttpDnsDepend {
    private final Context context;

    public HttpDnsDependImpl(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getHttpdnsAccountID() {
        // Read from DownloadSetting on every call, so a changed setting applies to the next
        // request. The secret key below works the same way.
        return DownloadSetting.getInstance().optString("httpdns_account_id", "");
    }

    @Override
    public String getHttpdnsSecretKey() {
        return DownloadSetting.getInstance().optString("httpdns_secret_key", "");
    }

    @Override
    public boolean isTemporaryAuthentication() {
        // Always false, so HttpDnsResolveCall signs with the current clock and never reads the
        // timestamp below.
        return false;
    }

    @Override
    public long getHttpdnsTemporaryKeyTimeStamp() {
        return 0;
    }

    @Override
    public String[] getPreloadDomains() {
        // null means there are no hosts to preload.
        return null;
    }
}
