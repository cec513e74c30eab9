/*
 * Implements HttpConnection with one blocking OkHttp call per connect. connect stores the Call and
 * its Response, which the getters then read. Before connect, the code is 0, headers are null and
 * getInputStream throws. cancel aborts the stored Call, and disconnect closes the Response. doGet
 * is a separate one-shot GET that returns its status and body as JSON.
 */
package network;

import com.bytedance.hades.downloader.impl.DownloadComponentManager;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * An HttpConnection over the downloader's OkHttp client.
 */
public class OkHttpConnection implements HttpConnection {
    /**
     * Volatile because cancel may run on a different thread from the one that sets the Call in
     * connect.
     */
    private volatile Call mCall;
    private volatile Response mResponse;

    private static OkHttpClient client() {
        OkHttpClient client = DownloadComponentManager.getDownloadClient();
        // With no downloader client, each call builds a fresh OkHttpClient that shares no
        // connection pool with others.
        return client != null ? client : new OkHttpClient();
    }

    private static Request request(String url, String method, JSONObject headers, String postData) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // "url" carries the target address, not a header, so it is skipped. header()
                // replaces any earlier value of the same name.
                if (!"url".equals(key)) {
                    builder.header(key, headers.optString(key));
                }
            }
        }
        // An empty or null postData sends no body. Otherwise the string is sent as
        // application/octet-stream.
        RequestBody body = postData == null || postData.isEmpty() ? null
                : RequestBody.create(MediaType.parse("application/octet-stream"), postData);
        // A null or empty method defaults to GET.
        return builder.method(method == null || method.isEmpty() ? "GET" : method, body).build();
    }

    /** The URL travels in the headers JSON under "url", as the engine sends it. */
    @Override
    public void connect(String method, JSONObject headers, String postData) throws IOException {
        // headers must be non-null here, since the URL is read from it.
        mCall = client().newCall(request(headers.optString("url"), method, headers, postData));
        // Blocks until the response headers arrive. If cancel runs meanwhile, execute throws an
        // IOException.
        mResponse = mCall.execute();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (mResponse == null || mResponse.body() == null) {
            throw new IOException("no response body");
        }
        return mResponse.body().byteStream();
    }

    @Override
    public int getResponseCode() {
        return mResponse == null ? 0 : mResponse.code();
    }

    @Override
    public String getResponseHeaderField(String name) {
        return mResponse == null ? null : mResponse.header(name);
    }

    @Override
    public void cancel() {
        if (mCall != null) {
            mCall.cancel();
        }
    }

    @Override
    public void disconnect() {
        if (mResponse != null) {
            // Closing the Response releases its connection. mResponse is kept, so the code and
            // headers stay readable afterwards.
            mResponse.close();
        }
    }

    /** A whole GET: {"code": status, "response": body}. */
    public static JSONObject doGet(String url, JSONObject headers) throws Exception {
        // try-with-resources closes the response after the body is read fully into a string. A
        // non-2xx status is returned in "code" rather than thrown.
        try (Response response = client().newCall(request(url, "GET", headers, null)).execute()) {
            return new JSONObject().put("code", response.code())
                    .put("response", response.body() == null ? "" : response.body().string());
        }
    }
}
