package stubserver;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Shared files of the stand-in: GET /static/<file> serves data/static/<file> (web pages and the
 * banner images replies link to).
 */
public final class ToyRoutes {

    private static final Path STATIC_DIR =
            Paths.get(System.getProperty("stubserver.data", "stubs/server/data"), "static").toAbsolutePath().normalize();

    private ToyRoutes() {
    }

    public static void install(PlatformServer server) {
        server.get("/static/", exchange -> {
            Path file = STATIC_DIR.resolve(exchange.getRequestURI().getPath().substring("/static/".length())).normalize();
            if (!file.startsWith(STATIC_DIR) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
                    : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}
