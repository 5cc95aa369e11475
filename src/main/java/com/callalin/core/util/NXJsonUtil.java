/*
 * Converts between objects and JSON text with one shared Gson instance, and parses text into a
 * JSON object tree.
 */
package com.callalin.core.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class NXJsonUtil {
    private static final Gson gson = new Gson();

    private NXJsonUtil() {
    }

    public static String toJsonString(Object object) {
        return gson.toJson(object);
    }

    /**
     * Null when the text is not a JSON object.
     */
    public static JsonObject fromJsonString(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            // Valid JSON that is not an object, such as "[1]" or "5", also yields null.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> T fromObject(String json, Class<T> type) {
        // Unlike fromJsonString, malformed input is not caught here.
        return gson.fromJson(json, type);
    }
}
