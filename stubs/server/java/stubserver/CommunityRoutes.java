// Part of the platform server stand-in (see PlatformServer): the community and board endpoints.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Community and board (new-post count) endpoints, answering from data/community.json:
 * POST /community/home (home of the country's community, or of the last chosen one),
 * POST /community/home/meta (home of the community holding a board or thread),
 * POST /boara/record/new-count (new records of a sender),
 * GET /community/images/NAME-v.png|-h.png (banner images, drawn here) and GET /community/thread/ID.
 * Image and thread paths in the data are relative to the server; replies make them absolute.
 */
public final class CommunityRoutes {

    /** Community server codes the SDK maps (it shifts codes below 100 by COMMUNITY_NOT_AVAILABLE). */
    static final int INVALID_PARAMETER = 1;
    static final int UNKNOWN_SERVICE_CLIENT = 4;
    static final int BOARD_NOT_FOUND = 7;
    static final int THREAD_NOT_FOUND = 8;
    static final int NO_COMMUNITY_FOR_REGION = 14;
    static final int COMMUNITY_MAINTENANCE = 3001;
    static final int COMING_SOON = 33920;

    private static final String BASE_URL = "http://127.0.0.1:" + PlatformServer.DEFAULT_PORT;

    private CommunityRoutes() {
    }

    public static void install(PlatformServer server) {
        server.post("/community/home", body -> home(server.data("community"), body, null));
        server.post("/community/home/meta", body -> home(server.data("community"), body, body));
        server.post("/boara/record/new-count", body -> newRecordNum(server.data("community"), body));
        server.get("/community/images/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/community/images/".length());
            if (!name.matches("[A-Za-z0-9_-]+-[vh]\\.png")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            send(exchange, "image/png", bannerPng(name));
        });
        server.get("/community/thread/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/community/thread/".length());
            String page;
            synchronized (server) {
                JsonObject thread = findThread(server.data("community"), id);
                if (thread == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                page = "<html><body><h1>" + text(thread, "title").replace("<", "&lt;")
                        + "</h1><p>" + text(thread, "writer").replace("<", "&lt;") + "</p></body></html>";
            }
            send(exchange, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * The country's community (or the default one) is the user's home community; a positive
     * lastAccessCommunityId that exists is shown instead. Region choices are all communities when
     * the home community allows changing region, else none. With meta (a board or thread id)
     * the community holding it is shown, with only that board's threads or that thread.
     */
    private static JsonObject home(JsonObject data, JsonObject body, JsonObject meta) {
        String countryCode = text(body, "countryCode");
        if (countryCode.isEmpty()) {
            return error(INVALID_PARAMETER, "countryCode is required", "");
        }
        String serviceClientId = text(body, "serviceClientId");
        if (meta == null && !serviceClientId.isEmpty() && !contains(data.getAsJsonArray("serviceClientIds"), serviceClientId)) {
            return error(UNKNOWN_SERVICE_CLIENT, "unknown service client " + serviceClientId, "");
        }
        JsonObject service = data.getAsJsonObject("service");
        String status = text(service, "status");
        if ("maintenance".equals(status)) {
            return error(COMMUNITY_MAINTENANCE, "community maintenance", service.getAsJsonObject("maintenance").toString());
        }
        if ("comingSoon".equals(status)) {
            return error(COMING_SOON, "community coming soon", "");
        }

        JsonObject homeCommunity = null;
        JsonObject defaultCommunity = null;
        for (JsonElement element : data.getAsJsonArray("communities")) {
            JsonObject community = element.getAsJsonObject();
            if (homeCommunity == null && contains(community.getAsJsonArray("countryCodes"), countryCode)) {
                homeCommunity = community;
            }
            if (community.has("default") && community.get("default").getAsBoolean()) {
                defaultCommunity = community;
            }
        }
        if (homeCommunity == null) {
            homeCommunity = defaultCommunity;
        }
        if (homeCommunity == null) {
            return error(NO_COMMUNITY_FOR_REGION, "no community for " + countryCode, "");
        }

        JsonObject shown = homeCommunity;
        long lastAccessCommunityId = body.has("lastAccessCommunityId") ? body.get("lastAccessCommunityId").getAsLong() : 0;
        JsonObject lastAccess = lastAccessCommunityId > 0 ? findCommunity(data, lastAccessCommunityId) : null;
        if (lastAccess != null) {
            shown = lastAccess;
        }
        JsonArray threadFilter = null;
        if (meta != null) {
            boolean board = "board".equals(text(meta, "type"));
            String id = text(meta, "id");
            shown = null;
            threadFilter = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("communities")) {
                JsonObject community = element.getAsJsonObject();
                for (JsonElement thread : community.getAsJsonObject("home").getAsJsonObject("place3").getAsJsonArray("threads")) {
                    if (id.equals(text(thread.getAsJsonObject(), board ? "boardId" : "threadId"))) {
                        shown = community;
                        threadFilter.add(thread);
                    }
                }
            }
            if (shown == null) {
                return board ? error(BOARD_NOT_FOUND, "no board " + id, "") : error(THREAD_NOT_FOUND, "no thread " + id, "");
            }
        }

        JsonObject reply = error(0, "", "");
        for (String key : new String[]{"communityId", "alias", "languageCode", "userTitle", "countryCodes"}) {
            reply.add(key, shown.get(key));
        }
        JsonObject home = shown.getAsJsonObject("home").deepCopy();
        if (threadFilter != null) {
            home.getAsJsonObject("place3").add("threads", threadFilter.deepCopy());
        }
        absoluteUrls(home);
        reply.add("communityHome", home);
        JsonArray regions = new JsonArray();
        if (homeCommunity.get("regionChange").getAsBoolean()) {
            for (JsonElement element : data.getAsJsonArray("communities")) {
                JsonObject region = element.getAsJsonObject().deepCopy();
                region.remove("home");
                region.remove("default");
                region.remove("regionChange");
                regions.add(region);
            }
        }
        reply.add("regionChangeList", regions);
        return reply;
    }

    /** Board server: counts the sender's records after the last one read. */
    private static JsonObject newRecordNum(JsonObject data, JsonObject body) {
        JsonObject boara = data.getAsJsonObject("boara");
        String senderId = text(body, "senderId");
        if (senderId.isEmpty()) {
            return error(-4, "senderId is required", "");
        }
        if (!text(boara, "apiKey").equals(text(body, "apiKey"))) {
            return error(-3, "invalid api key", "");
        }
        JsonObject sender = boara.getAsJsonObject("senders").getAsJsonObject(senderId);
        if (sender == null) {
            return error(60002, "no sender " + senderId, "");
        }
        JsonArray records = sender.getAsJsonArray("records");
        if (records.size() == 0) {
            return error(60001, "no record for " + senderId, "");
        }
        long readUpTo = sender.get("readUpTo").getAsLong();
        int count = 0;
        for (JsonElement record : records) {
            if (record.getAsLong() > readUpTo) {
                count++;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("newRecordNum", count);
        JsonObject reply = error(0, "", "");
        reply.add("result", result);
        return reply;
    }

    private static void absoluteUrls(JsonObject home) {
        for (String place : new String[]{"place1", "place2"}) {
            if (home.has(place)) {
                for (JsonElement banner : home.getAsJsonObject(place).getAsJsonArray("banners")) {
                    for (String key : new String[]{"verticalImageUrl", "horizontalImageUrl"}) {
                        String path = text(banner.getAsJsonObject(), key);
                        if (path.startsWith("/")) {
                            banner.getAsJsonObject().addProperty(key, BASE_URL + path);
                        }
                    }
                }
            }
        }
        if (home.has("place3")) {
            for (JsonElement thread : home.getAsJsonObject("place3").getAsJsonArray("threads")) {
                thread.getAsJsonObject().addProperty("url", BASE_URL + "/community/thread/" + text(thread.getAsJsonObject(), "threadId"));
            }
        }
    }

    private static JsonObject findCommunity(JsonObject data, long communityId) {
        for (JsonElement element : data.getAsJsonArray("communities")) {
            if (element.getAsJsonObject().get("communityId").getAsLong() == communityId) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject findThread(JsonObject data, String threadId) {
        for (JsonElement element : data.getAsJsonArray("communities")) {
            for (JsonElement thread : element.getAsJsonObject().getAsJsonObject("home").getAsJsonObject("place3").getAsJsonArray("threads")) {
                if (threadId.equals(text(thread.getAsJsonObject(), "threadId"))) {
                    return thread.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /**
     * A banner picture: a colour taken from the name, with a lighter band and a darker block so
     * that banners differ; "-h" images are twice as wide as "-v" ones.
     */
    static byte[] bannerPng(String name) throws IOException {
        int width = name.endsWith("-h.png") ? 660 : 330;
        int height = 146;
        float hue = ((name.substring(0, name.length() - 6).hashCode() * 0x9E3779B9) >>> 16) / 65536f;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor(hue, 0.55f, 0.85f));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.getHSBColor(hue, 0.25f, 0.97f));
        graphics.fillRect(0, height * 2 / 3, width, height / 6);
        graphics.setColor(Color.getHSBColor(hue, 0.7f, 0.45f));
        graphics.fillRect(width / 12, height / 5, width / 4, height / 3);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JsonObject error(int code, String text, String detail) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorCode", code);
        reply.addProperty("errorText", text);
        reply.addProperty("errorDetail", detail);
        return reply;
    }

    private static boolean contains(JsonArray array, String value) {
        if (array == null) {
            return false;
        }
        for (JsonElement element : array) {
            if (value.equals(element.getAsString())) {
                return true;
            }
        }
        return false;
    }

    static String text(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }
}
