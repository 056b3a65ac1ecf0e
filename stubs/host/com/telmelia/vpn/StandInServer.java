/*
 * Stand-in for the app's two servers, which can't be had here: one HTTPS server on
 * 127.0.0.1:443 that routes by Host. api.vpnapp.example is the licence server and always
 * refuses: 403 with a "detail" for a well-formed request, 400 for malformed JSON or a missing
 * field. api.ipify.org answers {"ip": "<the caller's address>"}. stubs/hosts points both names
 * here (-Djdk.net.hosts.file); the key and certificate are the trust store that the build makes
 * (-Djavax.net.ssl.trustStore). The tests and StartApp start it.
 */
package com.telmelia.vpn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the trust-store file as its own key store and serves HTTPS with it; handle picks the
 * answer by Host header, ignoring any port, and by path, always with a JSON body; start does
 * nothing while a server runs, and stop clears it so start can run again.
 */
public final class StandInServer {
    /** The fields each licence request must carry. */
    private static final Map<String, List<String>> REQUIRED = Map.of(
            "/v1/activate", List.of("license_key", "device_id", "public_key"),
            "/v1/config", List.of("device_id", "device_token"),
            "/v1/device/profile", List.of("device_id", "device_token"));
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        int code = 404;
        JSONObject answer = new JSONObject();
        try {
            if (host.equals("api.ipify.org") && path.equals("/")) {
                code = 200;
                // Always JSON, whatever the query string, unlike api.ipify.org itself, which gives
                // the bare address as plain text unless format=json is asked for.
                answer.put("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
            } else if (host.equals("api.vpnapp.example") && REQUIRED.containsKey(path)
                    && exchange.getRequestMethod().equals("POST")) {
                code = 403;
                answer.put("detail", path.equals("/v1/activate")
                        ? "Ключ не найден или больше не действует" : "Устройство не активировано");
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (String field : REQUIRED.get(path)) {
                    if (request.optString(field).isEmpty()) {
                        code = 400;
                        answer.put("detail", "Нет поля " + field);
                    }
                }
            } else {
                answer.put("detail", "Не найдено");
            }
        } catch (JSONException e) {
            code = 400;
            answer = new JSONObject(Map.of("detail", "Неверный JSON"));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
