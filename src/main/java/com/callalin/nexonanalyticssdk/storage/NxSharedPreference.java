/*
 * Reads and writes string values in one private preference file of the app.
 */
package com.callalin.nexonanalyticssdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.callalin.nexonanalyticssdk.core.NxLogInfo;

/**
 * The SDK's own preference file.
 */
public class NxSharedPreference {
    private static final String PREFERENCE_NAME = "nxa_preference";
    public static final String VALUE_NOT_EXIST = "isNotExist";

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored mid, or "isNotExist".
     */
    public String getUuidInNxPreference(Context context) {
        // The mid is looked up under the same key the logs use for it.
        return preferences(context).getString(NxLogInfo.KEY_MID, VALUE_NOT_EXIST);
    }

    public void setDataInNxPreference(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background, without reporting
        // failure.
        preferences(context).edit().putString(key, value).apply();
    }
}
