// Stands in for Firebase Analytics (the members the event-key provider calls): keeps the user id
// and logs each event with its typed parameters to android.util.Log under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Logs e.g. {@code logEvent purchase {currency=JPY (String), value=1.99 (Double)} user=u1}. */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("logEvent ").append(name).append(" {");
        if (params != null) {
            String separator = "";
            for (String key : new TreeSet<>(params.keySet())) {
                Object value = params.get(key);
                text.append(separator).append(key).append('=').append(value)
                        .append(" (").append(value == null ? "null" : value.getClass().getSimpleName()).append(')');
                separator = ", ";
            }
        }
        Log.i(TAG, text.append("} user=").append(userId).toString());
    }

    public void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId " + id);
    }
}
