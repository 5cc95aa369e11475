package com.callalin.core.session;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current session, kept as JSON in SharedPreferences so it survives a restart.
 */
public class NXToySessionManager {
    private static final String PREFERENCE_NAME = "NXToySession";
    private static final String KEY_SESSION = "session";

    private static class Singleton {
        private static final NXToySessionManager instance = new NXToySessionManager();
    }

    public static NXToySessionManager getInstance() {
        return Singleton.instance;
    }

    private final List<NXPToySessionObserver> observers = new CopyOnWriteArrayList<>();
    private SharedPreferences preferences;
    private NXToySession session;

    private NXToySessionManager() {
    }

    public void initialize(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String json = preferences.getString(KEY_SESSION, null);
        session = json == null ? null : NXJsonUtil.fromObject(json, NXToySession.class);
    }

    /**
     * The current session; logged out, an empty one (npsn 0, no token, no login type).
     */
    @NonNull
    public NXToySession getSession() {
        NXToySession current = session;
        return current != null ? current : new NXToySession();
    }

    /**
     * The session when it belongs to a user (npsn above 0) and has a token; otherwise null.
     */
    @Nullable
    public NXToySession getValidSession() {
        NXToySession current = session;
        if (current == null || current.getNpsn() <= 0 || NXStringUtil.isNull(current.getNptoken())) {
            return null;
        }
        return current;
    }

    public void addToySessionObserver(NXPToySessionObserver observer) {
        observers.add(observer);
    }

    /**
     * Stores the session (null logs out). Observers get onUpdate when the same user's session is
     * renewed, otherwise onChange.
     */
    public void setSession(@Nullable NXToySession newSession) {
        NXToySession old = session;
        session = newSession;
        if (newSession == null) {
            preferences.edit().remove(KEY_SESSION).commit();
        } else {
            preferences.edit().putString(KEY_SESSION, NXJsonUtil.toJsonString(newSession)).commit();
        }
        boolean sameUser = old != null && newSession != null && old.getNpsn() == newSession.getNpsn();
        for (NXPToySessionObserver observer : observers) {
            if (sameUser) {
                observer.onUpdate(newSession);
            } else {
                observer.onChange(newSession);
            }
        }
    }
}
