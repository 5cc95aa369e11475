// Part of the platform server stand-in (see PlatformServer): the Eve endpoints and pages.
package stubserver;

import static stubserver.CommunityRoutes.error;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Eve placements, answering from data/eve.json (placements by id, red-dotted placement ids by
 * character): POST /push/eve/red-dots (red dots of the asked placements for a character),
 * GET /eve/eve/ui/placements/ID/index.html (the placement page; it reads its NXPEveInfo from the
 * app and talks back through eve:// navigations) and GET .../ID/seen?characterID= (clears the
 * character's red dot, then tells the app).
 */
public final class EveRoutes {

    /** The SDK's code for eve info it cannot use. */
    static final int INVALID_EVE_INFO = 4001;
    private static final String PLACEMENTS_PATH = "/eve/eve/ui/placements/";

    private EveRoutes() {
    }

    public static void install(PlatformServer server) {
        server.post("/push/eve/red-dots", body -> redDots(server.data("eve"), body));
        server.get(PLACEMENTS_PATH, exchange -> {
            synchronized (server) {
                placementPage(server.data("eve"), exchange);
            }
        });
    }

    private static Object redDots(JsonObject data, JsonObject body) {
        JsonElement characterID = body.get("characterID");
        JsonElement placementIDs = body.get("placementIDs");
        if (characterID == null || characterID.getAsString().isEmpty() || placementIDs == null
                || !placementIDs.isJsonArray() || placementIDs.getAsJsonArray().isEmpty()) {
            return error(INVALID_EVE_INFO, "characterID and placementIDs are required", "");
        }
        JsonArray marked = data.getAsJsonObject("redDots").getAsJsonArray(characterID.getAsString());
        JsonArray redDots = new JsonArray();
        for (JsonElement placementID : placementIDs.getAsJsonArray()) {
            JsonObject redDot = new JsonObject();
            redDot.add("placementID", placementID);
            redDot.addProperty("redDot", marked != null && marked.contains(placementID));
            redDots.add(redDot);
        }
        JsonObject result = new JsonObject();
        result.add("characterID", characterID);
        result.add("redDots", redDots);
        JsonObject reply = error(0, "", "");
        reply.add("result", result);
        return reply;
    }

    private static void placementPage(JsonObject data, HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(PLACEMENTS_PATH.length()).split("/");
        JsonObject placement = parts.length == 2 ? data.getAsJsonObject("placements").getAsJsonObject(parts[0]) : null;
        if (placement == null) {
            TrustedDeviceRoutes.html(exchange, 404, "<p>No such placement.</p>");
            return;
        }
        if (parts[1].equals("seen")) {
            Map<String, String> query = TrustedDeviceRoutes.query(exchange);
            JsonArray marked = data.getAsJsonObject("redDots").getAsJsonArray(query.getOrDefault("characterID", ""));
            if (marked != null) {
                marked.remove(new JsonPrimitive(parts[0]));
            }
            TrustedDeviceRoutes.redirect(exchange, "eve://reddot?redDot=false");
            return;
        }
        if (!parts[1].equals("index.html")) {
            TrustedDeviceRoutes.html(exchange, 404, "<p>Not found.</p>");
            return;
        }
        TrustedDeviceRoutes.html(exchange, 200, "<h1>" + TrustedDeviceRoutes.escape(placement.get("title").getAsString())
                + "</h1><p id=\"who\"></p><a href=\"eve://donotshowtoday\">Do not show today</a> <a href=\"eve://close\">Close</a>"
                + "<script>var info = window.NXPEve ? JSON.parse(NXPEve.getEveInfo()) : {};"
                + "document.getElementById('who').textContent = info.characterID || '';"
                + "if (info.characterID) location.href = 'seen?characterID=' + encodeURIComponent(info.characterID);</script>");
    }
}
