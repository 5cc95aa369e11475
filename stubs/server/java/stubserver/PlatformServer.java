// Stands in for the platform's servers (toy/auth, community, event keys, store, trusted device,
// eve, log collector): one local HTTP server answering from stubs/server/data and what it is sent.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlatformServer {

    public static final int DEFAULT_PORT = 18480;
    private static final long BIND_WAIT_MILLIS = 180000;
    private static final Path DATA_DIR = Paths.get("stubs/server/data");

    public interface Handler {
        Object handle(JsonObject body);
    }

    private final Gson gson = new Gson();
    private final HttpServer httpServer;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Handler> postHandlers = new HashMap<>();
    /** Longest prefix first when looked up (reverse order of a sorted map). */
    private final TreeMap<String, HttpHandler> getHandlers = new TreeMap<>();
    private final Map<String, JsonObject> dataFiles = new HashMap<>();
    private final Map<String, List<JsonElement>> receivedBodies = new HashMap<>();

    private PlatformServer(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::dispatch);
        httpServer.setExecutor(executor);
    }

    /**
     * Binds 127.0.0.1:port; while another process holds the port (parallel test runs on one
     * machine), waits for it up to BIND_WAIT_MILLIS.
     */
    public static PlatformServer start(int port) {
        PlatformServer server = null;
        long deadline = System.currentTimeMillis() + BIND_WAIT_MILLIS;
        while (server == null) {
            try {
                server = new PlatformServer(port);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new UncheckedIOException("cannot bind 127.0.0.1:" + port, e);
                }
                sleep(50);
            } catch (IOException e) {
                throw new UncheckedIOException("cannot bind 127.0.0.1:" + port, e);
            }
        }
        AnalyticsRoutes.install(server);
        EventKeysRoutes.install(server);
        StoreRoutes.install(server);
        CommunityRoutes.install(server);
        EveRoutes.install(server);
        TrustedDeviceRoutes.install(server);
        AuthRoutes.install(server);
        server.httpServer.start();
        return server;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    public synchronized void post(String path, Handler handler) {
        postHandlers.put(path, handler);
    }

    public synchronized void get(String pathPrefix, HttpHandler handler) {
        getHandlers.put(pathPrefix, handler);
    }

    public synchronized JsonObject data(String name) {
        return dataFiles.computeIfAbsent(name, key -> {
            try {
                String text = new String(Files.readAllBytes(DATA_DIR.resolve(key + ".json")), StandardCharsets.UTF_8);
                return JsonParser.parseString(text).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException("missing data file " + key, e);
            }
        });
    }

    public synchronized List<JsonElement> received(String path) {
        return new ArrayList<>(receivedBodies.getOrDefault(path, new ArrayList<>()));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Handler handler;
            HttpHandler rawHandler = null;
            synchronized (this) {
                handler = "POST".equals(exchange.getRequestMethod()) ? postHandlers.get(path) : null;
                if (handler == null) {
                    for (Map.Entry<String, HttpHandler> entry : getHandlers.descendingMap().entrySet()) {
                        if (path.startsWith(entry.getKey())) {
                            rawHandler = entry.getValue();
                            break;
                        }
                    }
                }
            }
            if (handler != null) {
                answer(exchange, path, handler);
            } else if (rawHandler != null) {
                rawHandler.handle(exchange);
            } else {
                reply(exchange, 404, "text/plain", "no route for " + path);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String path, Handler handler) throws IOException {
        String text;
        try (InputStream in = exchange.getRequestBody()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Log batches come as a JSON array: kept as sent, handed to the handler as an empty object.
        JsonElement element = JsonParser.parseString(text);
        JsonObject body = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        Object reply;
        synchronized (this) {
            receivedBodies.computeIfAbsent(path, key -> new ArrayList<>()).add(element);
            reply = handler.handle(body);
        }
        reply(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
