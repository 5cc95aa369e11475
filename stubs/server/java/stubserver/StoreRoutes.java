// Part of the platform server stand-in (see PlatformServer): the store endpoints.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Store server: stamps and subscription links per user (data/store.json). A stamp is "issued" when
 * the app opens it for a purchase, "paid" once its purchase is verified (or a purchase made
 * outside the app is stamped), and "delivered" once the game has handed it out. Restore lists the
 * user's paid in-app stamps. Paid subscriptions are linked to the stamp's owner under
 * "<store type>:<package>:<original id>" (store type "google", the manifest's StoreType).
 */
public final class StoreRoutes {

    static final int STAMP_NOT_FOUND = 6002;
    static final int PRODUCT_MISMATCH = 6003;
    static final int STAMP_PAID_BY_OTHER_PURCHASE = 6004;

    private StoreRoutes() {
    }

    public static void install(PlatformServer server) {
        server.post("/store/restore", body -> {
            String userId = text(body, "user_id");
            JsonArray restoreStamps = new JsonArray();
            for (JsonElement element : stamps(server)) {
                JsonObject stamp = element.getAsJsonObject();
                if (text(stamp, "user_id").equals(userId) && "paid".equals(text(stamp, "status"))
                        && "inapp".equals(text(stamp, "product_type"))) {
                    JsonObject item = new JsonObject();
                    for (String key : new String[]{"stamp_id", "stamp_token", "product_ids", "quantity", "service_payload", "stamp_payload"}) {
                        if (stamp.has(key)) {
                            item.add(key, stamp.get(key));
                        }
                    }
                    restoreStamps.add(item);
                }
            }
            JsonObject reply = success();
            reply.add("restore_stamps", restoreStamps);
            return reply;
        });

        server.post("/store/subscriptions", body -> {
            String userId = text(body, "user_id");
            JsonArray subscriptions = new JsonArray();
            for (JsonElement element : server.data("store").getAsJsonArray("subscriptions")) {
                if (text(element.getAsJsonObject(), "user_id").equals(userId)) {
                    subscriptions.add(element);
                }
            }
            JsonObject reply = success();
            reply.add("subscriptions", subscriptions);
            return reply;
        });

        server.post("/store/verify", body -> {
            JsonObject stamp = find(server, "stamp_id", text(body, "stamp_id"));
            String purchaseToken = text(body, "consume_token");
            if (stamp == null) {
                return error(STAMP_NOT_FOUND, "no stamp " + text(body, "stamp_id"));
            }
            if (!stamp.getAsJsonArray("product_ids").contains(body.get("product_id"))) {
                return error(PRODUCT_MISMATCH, "the purchase does not match stamp " + text(stamp, "stamp_id"));
            }
            if ("issued".equals(text(stamp, "status"))) {
                stamp.addProperty("status", "paid");
                stamp.addProperty("purchase_token", purchaseToken);
            } else if (!purchaseToken.equals(text(stamp, "purchase_token"))) {
                return error(STAMP_PAID_BY_OTHER_PURCHASE, "stamp " + text(stamp, "stamp_id") + " was paid by another purchase");
            }
            link(server, body, text(stamp, "user_id"));
            return stampReply(stamp);
        });

        server.post("/store/stamp", body -> {
            String purchaseToken = text(body, "consume_token");
            JsonObject stamp = find(server, "purchase_token", purchaseToken);
            if (stamp == null) {
                JsonArray stamps = stamps(server);
                stamp = new JsonObject();
                String stampId = "ST-N" + (stamps.size() + 1);
                stamp.addProperty("stamp_id", stampId);
                stamp.addProperty("stamp_token", "stk-" + stampId);
                stamp.addProperty("user_id", text(body, "user_id"));
                stamp.addProperty("product_type", text(body, "product_type"));
                JsonArray productIds = new JsonArray();
                productIds.add(text(body, "product_id"));
                stamp.add("product_ids", productIds);
                stamp.addProperty("quantity", body.get("quantity").getAsInt());
                stamp.addProperty("status", "paid");
                stamp.addProperty("purchase_token", purchaseToken);
                putBase64(stamp, "service_payload", text(body, "service_payload"));
                putBase64(stamp, "stamp_payload", text(body, "stamp_parameters"));
                stamps.add(stamp);
            }
            link(server, body, text(stamp, "user_id"));
            return stampReply(stamp);
        });
    }

    private static JsonArray stamps(PlatformServer server) {
        return server.data("store").getAsJsonArray("stamps");
    }

    private static JsonObject find(PlatformServer server, String key, String value) {
        for (JsonElement element : stamps(server)) {
            if (value != null && value.equals(text(element.getAsJsonObject(), key))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** A paid subscription is linked to the stamp's owner under its original id. */
    private static void link(PlatformServer server, JsonObject body, String userId) {
        if (!"subscription".equals(text(body, "product_type")) || text(body, "original_id") == null) {
            return;
        }
        String key = "google:" + text(body, "package_name") + ":" + text(body, "original_id");
        JsonArray subscriptions = server.data("store").getAsJsonArray("subscriptions");
        for (JsonElement element : subscriptions) {
            if (key.equals(text(element.getAsJsonObject(), "subscription_key"))) {
                return;
            }
        }
        JsonObject subscription = new JsonObject();
        subscription.addProperty("subscription_key", key);
        subscription.addProperty("user_id", userId);
        subscriptions.add(subscription);
    }

    private static void putBase64(JsonObject stamp, String key, String json) {
        if (json != null) {
            stamp.addProperty(key, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static JsonObject stampReply(JsonObject stamp) {
        JsonObject reply = success();
        reply.addProperty("stamp_id", text(stamp, "stamp_id"));
        reply.addProperty("stamp_token", text(stamp, "stamp_token"));
        reply.addProperty("user_id", text(stamp, "user_id"));
        return reply;
    }

    private static String text(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() || element.getAsString().isEmpty() ? null : element.getAsString();
    }

    private static JsonObject success() {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorCode", 0);
        return reply;
    }

    private static JsonObject error(int code, String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorCode", code);
        reply.addProperty("errorText", text);
        return reply;
    }
}
