/*
 * Stateless static helpers for the analytics SDK: Gson-based JSON parsing, device identifiers
 * (ANDROID_ID, a local IPv4 address, random UUIDs), quiet closing of Closeables and UTC timestamp
 * formatting. The network and close helpers catch their failures, log them through NxLogcat, and
 * return null or nothing instead of throwing. The two JSON helpers treat bad input differently:
 * fromListJson lets Gson's parse exception reach the caller, while parseToMultiCollection hands
 * the input back.
 */
package com.callalin.nexonanalyticssdk.util;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.Closeable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class NxUtils {

    private NxUtils() {
    }

    public static List<Map<String, Object>> fromListJson(String json) {
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds a List of Maps
        // instead of raw objects.
        return new Gson().fromJson(json, new TypeToken<List<Map<String, Object>>>() { }.getType());
    }

    /**
     * A JSON object or array becomes a Map or List; any other text is returned as it is.
     */
    public static Object parseToMultiCollection(String value) {
        // value must be non-null, because trim() throws on null. The trimmed text only decides the
        // shape; non-JSON input comes back untrimmed, so "  abc " keeps its spaces.
        String text = value.trim();
        if (!text.startsWith("{") && !text.startsWith("[")) {
            return value;
        }
        try {
            Object parsed = new Gson().fromJson(text, Object.class);
            return parsed == null ? value : parsed;
        } catch (JsonParseException e) {
            return value;
        }
    }

    public static String loadMachineId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The first IPv4 address of a non-loopback interface, or null.
     */
    public static String getLocalIpV4Address() {
        try {
            // Interfaces and their addresses are walked in enumeration order, so that order
            // decides which address wins; IPv6 and loopback addresses are skipped.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            NxLogcat.e("getLocalIpV4Address(), " + e);
        }
        return null;
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // A failed close is only logged, so this can run in a finally block without hiding an
            // earlier exception.
            NxLogcat.e("close(), " + e);
        }
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * UTC time, 24 characters: "2026-01-02T03:04:05.678Z".
     */
    public static String convertToTimeString(long timeMillis) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; for
        // example, 0 formats to "1970-01-01T00:00:00.000Z".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMillis));
    }
}
