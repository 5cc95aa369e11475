/*
 * Looks up one named meta-data value in the app manifest on every call and offers typed readers
 * over it: text with an empty default, a boolean, and a trimmed list. The named accessors each
 * pass a fixed setting name to one of these readers, so a new setting needs only a new accessor
 * with its name. Nothing is cached; each read asks the package manager again.
 */
package com.callalin.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the SDK settings from the app manifest's &lt;meta-data android:name="com.callalin.toy.NAME"&gt;.
 * aapt stores numeric and boolean values typed, so every value is read with Bundle.get and turned
 * into text. String-array settings are comma-separated.
 */
public final class NXToyApplicationInfoUtil {
    private static final String PREFIX = "com.callalin.toy.";

    private NXToyApplicationInfoUtil() {
    }

    /**
     * The setting com.callalin.toy.{name} as text, or null when it is not set.
     */
    public static String getMetaData(Context context, String name) {
        // No context means no settings, reported the same way as an unset one.
        if (context == null) {
            return null;
        }
        try {
            // metaData is null when the application element has no meta-data entries at all.
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(PREFIX + name);
            // A value stored typed, such as integer 42 or boolean true, becomes "42" or "true".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getString(Context context, String name) {
        // Unset gives "" rather than null, so callers can use the result directly.
        return NXStringUtil.getOrEmpty(getMetaData(context, name));
    }

    public static boolean getBoolean(Context context, String name) {
        // parseBoolean is true only for "true" in any letter case; unset, "yes" or "1" all give
        // false.
        return Boolean.parseBoolean(getMetaData(context, name));
    }

    /**
     * Comma-separated items, trimmed, empty ones dropped; null when not set.
     */
    public static String[] getStringArray(Context context, String name) {
        String value = getMetaData(context, name);
        // Unset stays null, while a value that is set but empty gives an empty array.
        if (value == null) {
            return null;
        }
        List<String> items = new ArrayList<>();
        // " a, ,b " splits into " a", " " and "b ", and yields ["a", "b"].
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items.toArray(new String[0]);
    }

    public static String getGoogleWebClientId(Context context) {
        return getString(context, "GoogleWebClientId");
    }

    public static String getGoogleClientId(Context context) {
        return getString(context, "GoogleClientId");
    }

    public static String getGoogleRedirectUrl(Context context) {
        return getString(context, "GoogleRedirectUrl");
    }

    public static String getGoogleGameAppId(Context context) {
        return getString(context, "GoogleGameAppId");
    }

    public static String getAnalyticsServiceID(Context context) {
        return getString(context, "AnalyticsServiceID");
    }

    public static String getAnalyticsRegionHost(Context context) {
        return getString(context, "AnalyticsRegionHost");
    }

    /**
     * Unlike the text accessors, these list accessors return null when the setting is absent.
     */
    public static String[] getNxLogFieldFilterTypeExclude(Context context) {
        return getStringArray(context, "NxLogFieldFilterTypeExclude");
    }

    public static String[] getNxLogFieldFilterTypeHashing(Context context) {
        return getStringArray(context, "NxLogFieldFilterTypeHashing");
    }

    public static String[] getNxLogFieldFilterTypeMasking(Context context) {
        return getStringArray(context, "NxLogFieldFilterTypeMasking");
    }

    public static String getAmazonApiKey(Context context) {
        return getString(context, "AmazonApiKey");
    }

    public static String getAmazonGameId(Context context) {
        return getString(context, "AmazonGameId");
    }

    public static String getAmazonClientId(Context context) {
        return getString(context, "AmazonClientId");
    }

    public static String getGameID(Context context) {
        return getString(context, "GameID");
    }

    /**
     * Both boolean settings default to false when absent.
     */
    public static boolean canSnsConnectWithGuest(Context context) {
        return getBoolean(context, "SnsConnectWithGuest");
    }

    public static boolean getNexonEventKeysDebugMode(Context context) {
        return getBoolean(context, "NexonEventKeysDebugMode");
    }
}
