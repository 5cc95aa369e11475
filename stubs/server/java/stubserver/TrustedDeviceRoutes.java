// Part of the platform server stand-in (see PlatformServer): the trusted-device and InSign endpoints and pages.
package stubserver;

import static stubserver.CommunityRoutes.text;
import static stubserver.CommunityRoutes.error;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Trusted devices and the InSign pages, answering from data/trusted_devices.json (accounts by
 * npsn: npToken, maxDeviceCount, registered device UUIDs, an optional forced "status"):
 * POST /toy/trusted-device/validate (status of the sending device: 1 registered, 2 other devices
 * registered, 3 none registered, 4 no free slot),
 * GET /insign/sso (signs the page session in with np_token, then redirects to redirect_uri),
 * GET /insign/signup/simple (simple sign-up form; /complete hands the credentials to the app),
 * GET /page/trusted-device/mobile/devices[/registration[/complete]|/delete] (settings pages; their
 * results go to the app as safetydevice:// navigations).
 */
public final class TrustedDeviceRoutes {

    static final int REGISTERED = 1;
    static final int NOT_REGISTERED_DEVICE = 2;
    static final int NOT_REGISTERED_ANY_DEVICE = 3;
    static final int CAN_NOT_REGISTER_ANYMORE = 4;
    /** Auth error code of the toy server for a token that does not belong to the npsn. */
    static final int AUTH_NOT_VALID = 2002;
    /** Sign-up refused because the id or password does not meet the rules. */
    static final int INVALID_SIGN_UP_CREDENTIALS = 2107;

    private static final String SESSION_COOKIE = "insign_session";
    private static final String DEVICES_PATH = "/page/trusted-device/mobile/devices";

    private TrustedDeviceRoutes() {
    }

    public static void install(PlatformServer server) {
        server.post("/toy/trusted-device/validate", body -> validate(server.data("trusted_devices"), body));
        server.get("/insign/sso", exchange -> {
            Map<String, String> query = query(exchange);
            String token = query.getOrDefault("np_token", "");
            String target = query.getOrDefault("redirect_uri", "");
            synchronized (server) {
                if (accountByToken(server, token) == null) {
                    html(exchange, 401, "<p>Sign-in failed.</p>");
                    return;
                }
            }
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
            redirect(exchange, target);
        });
        server.get("/insign/signup/simple", exchange -> simpleSignUp(server, exchange));
        server.get(DEVICES_PATH, exchange -> {
            synchronized (server) {
                devicePage(server, exchange);
            }
        });
    }

    private static Object validate(JsonObject data, JsonObject body) {
        JsonObject account = data.getAsJsonObject("accounts").getAsJsonObject(text(body, "npsn"));
        if (account == null || !text(account, "npToken").equals(text(body, "np_token"))) {
            return error(AUTH_NOT_VALID, "The sign-in has expired. Please sign in again.",
                    "npToken does not match npsn " + text(body, "npsn"));
        }
        JsonArray devices = account.getAsJsonArray("devices");
        int status;
        if (account.has("status")) {
            status = account.get("status").getAsInt();
        } else if (devices.contains(body.get("uuid"))) {
            status = REGISTERED;
        } else if (devices.size() >= account.get("maxDeviceCount").getAsInt()) {
            status = CAN_NOT_REGISTER_ANYMORE;
        } else {
            status = devices.size() == 0 ? NOT_REGISTERED_ANY_DEVICE : NOT_REGISTERED_DEVICE;
        }
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        result.addProperty("currentDeviceCount", devices.size());
        result.addProperty("maxDeviceCount", account.get("maxDeviceCount").getAsInt());
        JsonObject reply = error(0, "", "");
        reply.add("result", result);
        return reply;
    }

    private static void devicePage(PlatformServer server, HttpExchange exchange) throws IOException {
        String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        String token = "";
        for (String cookie : cookies.split(";\\s*")) {
            if (cookie.startsWith(SESSION_COOKIE + "=")) {
                token = cookie.substring(SESSION_COOKIE.length() + 1);
            }
        }
        JsonObject account = accountByToken(server, token);
        if (account == null) {
            html(exchange, 401, "<p>Please sign in.</p><a href=\"safetydevice://close\">Close</a>");
            return;
        }
        JsonArray devices = account.getAsJsonArray("devices");
        int max = account.get("maxDeviceCount").getAsInt();
        Map<String, String> query = query(exchange);
        String mid = query.getOrDefault("mid", "");
        switch (exchange.getRequestURI().getPath().substring(DEVICES_PATH.length())) {
            case "":
            case "/":
                StringBuilder list = new StringBuilder("<h1>Trusted devices (" + devices.size() + "/" + max + ")</h1><ul>");
                for (JsonElement device : devices) {
                    String hash = sha256(device.getAsString());
                    list.append("<li>").append(hash, 0, 8).append(hash.equals(mid) ? " (this device)" : "")
                            .append(" <a href=\"").append(DEVICES_PATH).append("/delete?mid=").append(hash)
                            .append("\">Remove</a></li>");
                }
                html(exchange, 200, list + "</ul><a href=\"safetydevice://close\">Close</a>");
                return;
            case "/registration":
                html(exchange, 200, "<h1>Register " + escape(query.getOrDefault("model", "")) + "</h1><p>"
                        + escape(query.getOrDefault("gamename", "")) + " (" + escape(query.getOrDefault("os", "")) + ")</p>"
                        + (devices.size() >= max ? "<p>No more devices can be registered.</p>"
                        : "<a href=\"" + DEVICES_PATH + "/registration/complete?mid=" + encode(mid) + "\">Register</a>")
                        + " <a href=\"safetydevice://close\">Close</a>");
                return;
            case "/registration/complete":
                if (mid.isEmpty() || devices.size() >= max) {
                    html(exchange, 400, "<p>The device cannot be registered.</p><a href=\"safetydevice://close\">Close</a>");
                    return;
                }
                if (!devices.contains(new JsonPrimitive(mid))) {
                    devices.add(mid);
                }
                redirect(exchange, "safetydevice://registration");
                return;
            case "/delete":
                for (int i = 0; i < devices.size(); i++) {
                    String uuid = devices.get(i).getAsString();
                    if (sha256(uuid).equals(mid)) {
                        devices.remove(i);
                        redirect(exchange, "safetydevice://delete?remain=" + devices.size() + "&key=" + encode(uuid));
                        return;
                    }
                }
                html(exchange, 404, "<p>No such device.</p>");
                return;
            default:
                html(exchange, 404, "<p>Not found.</p>");
        }
    }

    /** Form page; its /complete step checks the entries, adds the account and hands them (base64) to the app. */
    private static void simpleSignUp(PlatformServer server, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/insign/signup/simple/complete")) {
            Map<String, String> query = query(exchange);
            String id = query.getOrDefault("id", "");
            String password = query.getOrDefault("password", "");
            if (!id.matches("[^@\\s]+@[^@\\s]+\\.[a-z]+") || password.length() < 8) {
                redirect(exchange, "insign://signup/failure?code=" + INVALID_SIGN_UP_CREDENTIALS
                        + "&message=" + encode("Enter an e-mail address and a password of 8 or more characters."));
                return;
            }
            synchronized (server) {
                AuthRoutes.addAccount(server, id, AuthRoutes.sha512(password));
            }
            Base64.Encoder base64 = Base64.getEncoder();
            redirect(exchange, "insign://signup/complete?id=" + encode(base64.encodeToString(id.getBytes(StandardCharsets.UTF_8)))
                    + "&password=" + encode(base64.encodeToString(password.getBytes(StandardCharsets.UTF_8))));
            return;
        }
        html(exchange, 200, "<h1>Sign up</h1><form action=\"/insign/signup/simple/complete\" method=\"get\">"
                + "<input name=\"id\" type=\"email\" placeholder=\"E-mail\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Sign up</button></form>");
    }

    private static JsonObject accountByToken(PlatformServer server, String token) {
        for (Map.Entry<String, JsonElement> entry : server.data("trusted_devices").getAsJsonObject("accounts").entrySet()) {
            if (!token.isEmpty() && token.equals(text(entry.getValue().getAsJsonObject(), "npToken"))) {
                return entry.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                result.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    static void html(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String sha256(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
