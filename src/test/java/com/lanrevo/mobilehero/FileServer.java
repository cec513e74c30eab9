/*
 * Serves byte arrays over HTTP on a loopback port for the downloader tests. Tests fill files, set
 * chunkDelayMs and add paths to failOnce while requests are in flight. Each request runs serve on
 * a pool thread, which answers 404, 503 or the body from an optional start offset.
 */
package com.lanrevo.mobilehero;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The files of a run, served on loopback with byte ranges; unknown paths are 404. A delay per
 * 8 KiB chunk keeps a download running long enough to pause it. A path in failOnce answers 503 once.
 */
public class FileServer {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Volatile so a change from the test thread applies to responses already streaming, at the
     * next chunk.
     */
    public volatile int chunkDelayMs = 0;
    public final java.util.Set<String> failOnce = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public FileServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads the real one back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        // A cached pool lets a slow, delayed response run beside other requests instead of
        // blocking them.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** The URL of a path, by the name "localhost", so the downloader resolves it through HTTP-DNS. */
    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = files.get(exchange.getRequestURI().getPath());
        // Short-circuit: a missing body never touches failOnce; remove is true only on the first
        // request, so the retry gets the file.
        if (body == null || failOnce.remove(exchange.getRequestURI().getPath())) {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 503, -1);
            exchange.close();
            return;
        }
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // For "bytes=1000-" on 100000 bytes, from is 1000, the header is "bytes
            // 1000-99999/100000" and a 206 carries 99000 bytes.
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // 100000 bytes go out as 12 full chunks of 8192 and one of 1696, with the delay after
            // each.
            for (int i = from; i < body.length; i += 8192) {
                out.write(body, i, Math.min(8192, body.length - i));
                out.flush();
                if (chunkDelayMs > 0) {
                    Thread.sleep(chunkDelayMs);
                }
            }
        } catch (InterruptedException | IOException ignored) {
            // the client went away
        }
    }
}
