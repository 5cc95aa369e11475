// Part of the platform server stand-in (see PlatformServer): the event-key endpoints.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Event-key endpoints of the toy server (base /toy), answered from data/eventkeys.json: the
 * service's event keys and marketing tools, and each player's earlier purchases.
 */
public final class EventKeysRoutes {

    private static final int TOYSERVER_AUTH_NOT_VALID = 2002;

    private EventKeysRoutes() {
    }

    public static void install(PlatformServer server) {
        server.post("/toy/eventkeys/info", body -> {
            JsonObject data = server.data("eventkeys");
            if (!data.get("serviceId").equals(body.get("service_id"))) {
                return error("unknown service " + body.get("service_id"));
            }
            JsonObject result = new JsonObject();
            result.add("eventKeys", data.get("eventKeys"));
            result.add("marketingTool", data.get("marketingTool"));
            JsonObject reply = success();
            reply.add("result", result);
            return reply;
        });
        server.post("/toy/eventkeys/purchase-histories", body -> {
            JsonObject data = server.data("eventkeys");
            if (!data.get("serviceId").equals(body.get("service_id"))) {
                return error("unknown service " + body.get("service_id"));
            }
            JsonElement histories = data.getAsJsonObject("purchaseHistories").get(body.get("npsn").getAsString());
            JsonObject reply = success();
            reply.add("histories", histories == null ? new JsonArray() : histories);
            return reply;
        });
    }

    private static JsonObject success() {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorCode", 0);
        reply.addProperty("errorText", "");
        return reply;
    }

    private static JsonObject error(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorCode", TOYSERVER_AUTH_NOT_VALID);
        reply.addProperty("errorText", text);
        return reply;
    }
}
