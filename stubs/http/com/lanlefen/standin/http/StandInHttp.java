/*
 * Stand-in for the HTTP services the app names (update servers, sign-in and stream-key services,
 * the help site), which can't be reached here: a plain HTTP server on loopback (127.0.0.1, a free
 * port). The NoHttp replacement sends every request to -Dnohttp.host with the original host as the
 * first path segment, so pointApp() sets that property to this server and close() restores it.
 *
 * Routing is a map of "/<original host>/<path>" (no query) to a handler; a service registers its
 * paths (see StandInUpdates). A whole host can be made to fail (an HTTP error status) or to not
 * answer (the connection is held until the server closes). Unknown paths get 404.
 */
package com.lanlefen.standin.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInHttp implements AutoCloseable {

    /** What a handler answers. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        }

        public static Reply json(String body) {
            return new Reply(200, "application/json; charset=utf-8", body);
        }
    }

    /** One request as the service sees it: method, "/<host>/<path>", query (or ""), body. */
    public interface Handler {
        Reply handle(String method, String path, String query, String body) throws IOException;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "http-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Integer> failingHosts = new ConcurrentHashMap<>();
    private final Map<String, Boolean> silentHosts = new ConcurrentHashMap<>();
    private final List<String> asked = new ArrayList<>();
    private final CountDownLatch closed = new CountDownLatch(1);
    private String previousHost;
    private boolean pointed;

    private StandInHttp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static StandInHttp start() throws IOException {
        return new StandInHttp();
    }

    /** "http://127.0.0.1:<port>" */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's NoHttp requests here (-Dnohttp.host); close() restores the old value. */
    public StandInHttp pointApp() {
        if (!pointed) {
            previousHost = System.getProperty("nohttp.host");
            pointed = true;
        }
        System.setProperty("nohttp.host", base());
        return this;
    }

    /** Serves path, "/<original host>/<path>" without the query. */
    public StandInHttp route(String path, Handler handler) {
        routes.put(path, handler);
        return this;
    }

    /** Every request to host gets this HTTP status (0 = answer normally again). */
    public StandInHttp failHost(String host, int status) {
        if (status == 0) {
            failingHosts.remove(host);
        } else {
            failingHosts.put(host, status);
        }
        return this;
    }

    /** Requests to host get no answer until the server closes. */
    public StandInHttp silentHost(String host, boolean silent) {
        if (silent) {
            silentHosts.put(host, true);
        } else {
            silentHosts.remove(host);
        }
        return this;
    }

    /** The paths asked so far, "/<host>/<path>", in order. */
    public List<String> asked() {
        synchronized (asked) {
            return new ArrayList<>(asked);
        }
    }

    @Override
    public void close() {
        closed.countDown();
        server.stop(0);
        executor.shutdownNow();
        if (pointed) {
            if (previousHost == null) {
                System.clearProperty("nohttp.host");
            } else {
                System.setProperty("nohttp.host", previousHost);
            }
            pointed = false;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = read(exchange.getRequestBody());
            HEADERS.set(exchange.getRequestHeaders());
            synchronized (asked) {
                asked.add(path);
            }
            String host = hostOf(path);
            Reply reply;
            if (silentHosts.containsKey(host)) {
                try {
                    closed.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return;
            } else if (failingHosts.containsKey(host)) {
                int status = failingHosts.get(host);
                reply = new Reply(status, "text/plain", "stand-in: " + host + " fails with " + status);
            } else {
                // Routes match on the path alone, so a GET to a token path is handled like a POST.
                // OAuth token endpoints accept only POST.
                Handler handler = routes.get(path);
                reply = handler == null ? new Reply(404, "text/plain", "stand-in: no " + path)
                        : handler.handle(exchange.getRequestMethod(), path, query == null ? "" : query, body);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } finally {
            exchange.close();
        }
    }

    /** The first path segment: the host the app meant. */
    static String hostOf(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        int slash = p.indexOf('/');
        return slash < 0 ? p : p.substring(0, slash);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---- added for the sign-in services: a handler reads the request's headers ----

    private static final ThreadLocal<com.sun.net.httpserver.Headers> HEADERS = new ThreadLocal<>();

    /** A header of the request being handled (on the handler's thread), trimmed; "" if absent. */
    public static String header(String name) {
        com.sun.net.httpserver.Headers headers = HEADERS.get();
        String value = headers == null ? null : headers.getFirst(name);
        return value == null ? "" : value.trim();
    }
}
