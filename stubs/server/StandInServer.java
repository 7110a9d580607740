package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the two servers the app talks to (the digital-ID backend and the eKYC backend), for runs
 * and tests only. It listens on 127.0.0.1; {@link #start()} sets the system property {@code server.url}
 * that the app's HTTP clients read in place of the base URLs the code names. Each backend's endpoints
 * are registered by its own class in this package and keep their state in memory.
 */
public final class StandInServer {
    public static final String URL_PROPERTY = "server.url";

    private static HttpServer server;

    private StandInServer() {
    }

    /** Starts the server once on a free port of 127.0.0.1 and points {@code server.url} at it. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            DigitalIdEndpoints.register(server);
            EkycEndpoints.register(server);
            Ekyc110Endpoints.register(server);
            server.start();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty(URL_PROPERTY, url);
        return url;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        System.clearProperty(URL_PROPERTY);
    }

    static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
