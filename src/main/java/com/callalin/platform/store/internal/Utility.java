/*
 * Null-tolerant emptiness checks for strings and collections, plus two decoders that turn base64
 * text and JSON text into values. On bad input the decoders log through ToyLog and return null
 * instead of throwing. Because each decoder accepts null, they chain:
 * toJSONObject(base64DecodeStr(x)) yields null at whichever step fails.
 */
package com.callalin.platform.store.internal;

import android.util.Base64;

import androidx.annotation.Nullable;

import com.callalin.core.toylog.ToyLog;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small null-safe helpers of the store package.
 */
public final class Utility {

    private Utility() {
    }

    public static boolean isNullOrEmpty(@Nullable String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(@Nullable Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(@Nullable String value) {
        return !isNullOrEmpty(value);
    }

    /** Null for null, empty or invalid base64 input. */
    @Nullable
    public static String base64DecodeStr(@Nullable String encoded) {
        if (isNullOrEmpty(encoded)) {
            return null;
        }
        try {
            // The decoded bytes are read as UTF-8, so invalid byte sequences become replacement
            // characters rather than an error.
            return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            ToyLog.e("base64DecodeStr failed: " + e.getMessage());
            return null;
        }
    }

    /** Null for null, empty or non-object input. */
    @Nullable
    public static JSONObject toJSONObject(@Nullable String json) {
        if (isNullOrEmpty(json)) {
            return null;
        }
        try {
            // An array or bare value such as "[1]" makes JSONObject throw, so it also returns
            // null.
            return new JSONObject(json);
        } catch (JSONException e) {
            ToyLog.e("toJSONObject failed: " + e.getMessage());
            return null;
        }
    }
}
