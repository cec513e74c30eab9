/*
 * The connection contract the download engine uses. Call connect first; the other methods read its
 * result, and cancel may come from another thread.
 */
package network;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * One HTTP exchange of the download engine: connect, read the body, answer code and headers.
 */
public interface HttpConnection {
    /**
     * OkHttpConnection reads the target URL from the headers JSON under "url".
     */
    void connect(String method, JSONObject headers, String postData) throws IOException;

    InputStream getInputStream() throws IOException;

    int getResponseCode();

    String getResponseHeaderField(String name);

    void cancel();

    void disconnect();
}
