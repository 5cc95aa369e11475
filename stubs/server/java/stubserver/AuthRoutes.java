// Part of the platform server stand-in (see PlatformServer): the auth and Arena account endpoints.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Arena accounts (data/accounts.json): sign-in checks an account's id and the SHA-512 hex of its
 * password; an account's "state" gives the other answers. Codes for verification, password reset
 * and reactivation are "mailed" by storing them in the account's "code" field. /arena/signup is
 * the web sign-up page the login dialog links to.
 */
public final class AuthRoutes {

    static final int SUCCESS = 0;
    static final int AUTH_BANNED_USER = 2001;
    static final int TOYSERVER_AUTH_NOT_VALID = 2002;
    static final int WITHDRAWAL_PROCESSING_BY_THE_USER = 2003;
    static final int USING_NPSN_USER_NEED_RESOLVE = 2004;
    static final int INACTIVE_ACCOUNT = 2005;
    static final int USING_NPSN_USER = 2006;
    static final int NEED_ARENA_VERIFICATION = 2101;
    static final int INVALID_ID_FORMAT = 2102;
    static final int NOT_AVAILABLE_ID = 2103;
    static final int WRONG_PASSWORD = 2104;
    static final int PASSWORD_RESET_REQUIRED = 2105;
    static final int REACTIVATION_REQUIRED = 2106;
    static final int WRONG_CODE = 2108;

    private static final Pattern ID_FORMAT =
            Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+|[A-Za-z0-9_]{4,20}");
    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthRoutes() {
    }

    public static void install(PlatformServer server) {
        server.post("/toy/auth/sign-in", body -> signIn(server, body));
        server.post("/arena/account/send-code", body -> sendCode(server, body));
        server.post("/arena/account/send-reactivation-email", body -> sendCode(server, body));
        server.post("/arena/account/verify", body -> {
            JsonObject account = find(server, text(body, "email"));
            JsonObject error = checkCode(account, body);
            if (error != null) {
                return error;
            }
            if ("needs_verification".equals(text(account, "state"))) {
                account.addProperty("state", "active");
            }
            return reply(SUCCESS, "verified");
        });
        server.post("/arena/account/reset-password", body -> {
            JsonObject account = find(server, text(body, "email"));
            JsonObject error = checkCode(account, body);
            if (error != null) {
                return error;
            }
            account.addProperty("passwordSha512", text(body, "new_password"));
            // Mode 1 is the reactivation of an account left unused for long.
            if (body.get("mode").getAsInt() == 1 && "reactivation_required".equals(text(account, "state"))) {
                account.addProperty("state", "active");
            }
            return reply(SUCCESS, "password reset");
        });
        server.post("/arena/account/change-password", body -> {
            JsonObject account = find(server, text(body, "id"));
            if (account == null) {
                return reply(NOT_AVAILABLE_ID, "This ID is not registered.");
            }
            if (!text(account, "passwordSha512").equalsIgnoreCase(text(body, "password"))) {
                return reply(WRONG_PASSWORD, "The current password is wrong.");
            }
            account.addProperty("passwordSha512", text(body, "new_password"));
            if ("password_reset_required".equals(text(account, "state"))) {
                account.addProperty("state", "active");
            }
            return reply(SUCCESS, "password changed");
        });
        server.get("/arena/signup", exchange -> {
            byte[] bytes = "<html><body><h1>Create account</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static Object signIn(PlatformServer server, JsonObject body) {
        String id = text(body, "id");
        if (!ID_FORMAT.matcher(id).matches()) {
            return reply(INVALID_ID_FORMAT, "Enter an e-mail address or an ID of 4 to 20 letters and digits.");
        }
        JsonObject account = find(server, id);
        if (account == null) {
            return reply(NOT_AVAILABLE_ID, "This ID is not registered.");
        }
        if (!text(account, "passwordSha512").equalsIgnoreCase(text(body, "password"))) {
            return reply(WRONG_PASSWORD, "The password is wrong.");
        }
        JsonObject result = new JsonObject();
        JsonObject reply;
        switch (text(account, "state")) {
            case "active":
                result.addProperty("npToken", UUID.randomUUID().toString());
                result.add("npSN", account.get("npSN"));
                result.add("memberId", account.get("memberId"));
                result.add("memberType", account.get("memberType"));
                reply = reply(SUCCESS, "success");
                break;
            case "needs_verification":
                issueCode(account);
                return reply(NEED_ARENA_VERIFICATION, "Verify your account with the code sent to " + id + ".");
            case "password_reset_required":
                return reply(PASSWORD_RESET_REQUIRED, "The password must be reset.");
            case "reactivation_required":
                return reply(REACTIVATION_REQUIRED, "The account must be reactivated.");
            case "withdrawing":
                result.add("withdrawExpiresIn", account.get("withdrawExpiresIn"));
                reply = reply(WITHDRAWAL_PROCESSING_BY_THE_USER, "The account is being withdrawn.");
                break;
            case "inactive":
                result.add("npSN", account.get("npSN"));
                result.add("memberId", account.get("memberId"));
                result.add("memberType", account.get("memberType"));
                reply = reply(INACTIVE_ACCOUNT, "The account is inactive.");
                break;
            case "npsn_need_resolve":
                result.add("npSN", account.get("npSN"));
                reply = reply(USING_NPSN_USER_NEED_RESOLVE, "The account's game data must be resolved.");
                break;
            case "using_npsn":
                reply = reply(USING_NPSN_USER, "The account is used by another game account.");
                break;
            case "banned":
                return reply(AUTH_BANNED_USER, "This account is banned.");
            default:
                return reply(TOYSERVER_AUTH_NOT_VALID, "Unknown account state.");
        }
        reply.add("result", result);
        return reply;
    }

    private static Object sendCode(PlatformServer server, JsonObject body) {
        JsonObject account = find(server, text(body, "email"));
        if (account == null) {
            return reply(NOT_AVAILABLE_ID, "This e-mail address is not registered.");
        }
        issueCode(account);
        return reply(SUCCESS, "code sent");
    }

    private static JsonObject checkCode(JsonObject account, JsonObject body) {
        if (account == null) {
            return reply(NOT_AVAILABLE_ID, "This e-mail address is not registered.");
        }
        if (!account.has("code") || !text(account, "code").equals(text(body, "code"))) {
            return reply(WRONG_CODE, "The code is wrong.");
        }
        account.remove("code");
        return null;
    }

    /**
     * Adds an active account (for the simple sign-up page) unless the id is already registered.
     * Callers hold the server's lock, as route handlers do.
     */
    static void addAccount(PlatformServer server, String id, String passwordSha512) {
        if (find(server, id) != null) {
            return;
        }
        JsonArray accounts = server.data("accounts").getAsJsonArray("accounts");
        long npSN = 20001 + accounts.size();
        JsonObject account = new JsonObject();
        account.addProperty("id", id);
        account.addProperty("passwordSha512", passwordSha512);
        account.addProperty("state", "active");
        account.addProperty("npSN", npSN);
        account.addProperty("memberId", "AM" + npSN);
        account.addProperty("memberType", 1);
        accounts.add(account);
    }

    private static JsonObject find(PlatformServer server, String id) {
        for (JsonElement element : server.data("accounts").getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (text(account, "id").equalsIgnoreCase(id)) {
                return account;
            }
        }
        return null;
    }

    private static void issueCode(JsonObject account) {
        account.addProperty("code", String.format("%06d", RANDOM.nextInt(1_000_000)));
    }

    private static JsonObject reply(int errorCode, String errorText) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorCode", errorCode);
        reply.addProperty("errorText", errorText);
        reply.addProperty("errorDetail", errorCode == SUCCESS ? "" : errorText);
        return reply;
    }

    private static String text(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    static String sha512(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
