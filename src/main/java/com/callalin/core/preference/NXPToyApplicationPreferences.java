/*
 * Saves one application config object to its own SharedPreferences file and rebuilds it on a later
 * run. setApplicationConfig stores the concrete class name beside the Gson JSON;
 * getApplicationConfig loads that class by name, makes a fresh instance through its
 * NXPContextInterface constructor, then lets Gson fill that same instance from the JSON.
 * removeApplicationConfig deletes both keys together.
 */
package com.callalin.core.preference;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.android.NXPContextInterface;
import com.callalin.core.toylog.ToyLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Constructor;

/**
 * Keeps a custom application config across restarts: its class name and its Gson form. The class
 * is rebuilt through its (NXPContextInterface) constructor with NXPApplicationManager as the
 * context holder, since that holder is transient.
 */
public class NXPToyApplicationPreferences {
    private static final String PREFERENCE_NAME = "NXPToyApplicationPreferences";
    private static final String KEY_CONFIG_CLASS = "applicationConfigClass";
    private static final String KEY_CONFIG_JSON = "applicationConfig";

    private static class Singleton {
        private static final NXPToyApplicationPreferences instance = new NXPToyApplicationPreferences();
    }

    public static NXPToyApplicationPreferences getInstance() {
        return Singleton.instance;
    }

    private SharedPreferences preferences;

    private NXPToyApplicationPreferences() {
    }

    /**
     * Must run first: until then preferences is null and the other methods throw
     * NullPointerException.
     */
    public void initialize(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored config, or null when none is stored or its class cannot be rebuilt.
     */
    @Nullable
    public NXPApplicationConfigInterface getApplicationConfig() {
        String className = preferences.getString(KEY_CONFIG_CLASS, null);
        String json = preferences.getString(KEY_CONFIG_JSON, null);
        // Both keys are written together; either one missing counts as nothing stored.
        if (className == null || json == null) {
            return null;
        }
        try {
            Class<? extends NXPApplicationConfigInterface> type =
                    Class.forName(className).asSubclass(NXPApplicationConfigInterface.class);
            Constructor<? extends NXPApplicationConfigInterface> constructor = type.getDeclaredConstructor(NXPContextInterface.class);
            // Allows a private or package-private constructor to be used.
            constructor.setAccessible(true);
            NXPApplicationConfigInterface config = constructor.newInstance(NXPApplicationManager.getInstance());
            // The InstanceCreator hands Gson the prebuilt instance, so only fields present in the
            // JSON are overwritten; transient fields, which Gson skips, keep the values the
            // constructor gave them.
            return new GsonBuilder()
                    .registerTypeAdapter(type, (InstanceCreator<NXPApplicationConfigInterface>) t -> config)
                    .create().fromJson(json, type);
        } catch (ReflectiveOperationException e) {
            ToyLog.e("failed to read the stored application config. " + e);
            return null;
        }
    }

    public void setApplicationConfig(NXPApplicationConfigInterface config) {
        // Gson leaves transient fields out of the JSON; commit writes to disk before returning.
        preferences.edit()
                .putString(KEY_CONFIG_CLASS, config.getClass().getName())
                .putString(KEY_CONFIG_JSON, new Gson().toJson(config))
                .commit();
    }

    public void removeApplicationConfig() {
        preferences.edit().remove(KEY_CONFIG_CLASS).remove(KEY_CONFIG_JSON).commit();
    }
}
