package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the HTTP-DNS server (can't be had): a loopback HTTP server, started by the host's
 * part of a run. GET /resolve?account_id&domain&timestamp&sign&ipv6 is answered when sign equals
 * md5(domain-key-timestamp) for that account's key, by resolving each host through this machine's
 * resolver, with the server's TTL: {"cip":..,"data":[{"host","ips","ipv6","ttl"}]}; else 403.
 */
public class HttpDnsServer {
    private final HttpServer server;
    private final Map<String, String> accounts;
    public volatile int ttl;
    public volatile int requests;

    public HttpDnsServer(Map<String, String> accounts, int ttl) throws IOException {
        this.accounts = accounts;
        this.ttl = ttl;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/resolve", this::resolve);
        server.start();
    }

    public String domain() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void resolve(HttpExchange exchange) throws IOException {
        requests++;
        int code = 200;
        String body;
        try {
            Map<String, String> query = new HashMap<String, String>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String key = accounts.get(query.get("account_id"));
            String hosts = query.get("domain");
            if (key == null || !md5(hosts + "-" + key + "-" + query.get("timestamp")).equals(query.get("sign"))) {
                code = 403;
                body = "{\"error\":\"bad signature\"}";
            } else {
                JSONArray data = new JSONArray();
                for (String host : hosts.split(",")) {
                    JSONArray ips = new JSONArray();
                    JSONArray ipv6 = new JSONArray();
                    try {
                        for (InetAddress address : InetAddress.getAllByName(host)) {
                            if (!(address instanceof Inet6Address)) {
                                ips.put(address.getHostAddress());
                            } else if ("1".equals(query.get("ipv6"))) {
                                ipv6.put(address.getHostAddress());
                            }
                        }
                    } catch (IOException unknown) {
                        // an unknown host is answered with no addresses
                    }
                    data.put(new JSONObject().put("host", host).put("ips", ips).put("ipv6", ipv6).put("ttl", ttl));
                }
                body = new JSONObject().put("cip", exchange.getRemoteAddress().getAddress().getHostAddress())
                        .put("data", data).toString();
            }
        } catch (Exception e) {
            code = 400;
            body = "{\"error\":\"" + e + "\"}";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
