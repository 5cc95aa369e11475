/*
 * Offers null, empty and blank checks, an email check, base64 text decoding and query-string
 * parsing. Parsing splits the text into pairs and URL-decodes each key and value through the
 * private decode helper.
 */
package com.callalin.core.util;

import android.util.Patterns;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String checks. isNull/isNotNull treat the empty string as null.
 */
public final class NXStringUtil {
    private NXStringUtil() {
    }

    public static boolean isNull(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotNull(String value) {
        return !isNull(value);
    }

    /**
     * Behaves exactly like isNull.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isNullOrEmpty(value);
    }

    public static boolean isNullOrBlank(String value) {
        // trim drops every character up to the space code, so " \t " counts as blank.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isNullOrBlank(value);
    }

    public static boolean isValidEmail(String value) {
        // The blank check runs first, so the pattern never sees null.
        return isNotBlank(value) && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    /**
     * Decodes base64 into a UTF-8 string.
     */
    public static String base64DecodeStr(String value) {
        return new String(NXByteUtil.base64Decode(value), StandardCharsets.UTF_8);
    }

    /**
     * "a=1&b=x%20y" (an optional leading '?' is skipped) to an ordered map of decoded values.
     */
    public static Map<String, String> parseQueryString(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (isNullOrEmpty(query)) {
            return result;
        }
        String body = query.startsWith("?") ? query.substring(1) : query;
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int index = pair.indexOf('=');
            // A pair without '=' becomes a key with an empty value; indexOf takes the first '=',
            // so "a=b=c" maps a to "b=c".
            String key = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            // A repeated key keeps its first position in the map but takes the later value.
            result.put(decode(key), decode(value));
        }
        return result;
    }

    public static String getOrEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
