// Stands in for the Adjust 4.x SDK's static entry points: keeps the started config and session
// state, and logs sessions, events and opened deep links to android.util.Log under the tag "Adjust".
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public final class Adjust {

    private static final String TAG = "Adjust";
    private static AdjustConfig config;
    private static boolean resumed;

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (config != null) {
            Log.w(TAG, "onCreate ignored: already started with " + config.appToken);
            return;
        }
        config = adjustConfig;
        Log.i(TAG, "onCreate appToken=" + config.appToken + " environment=" + config.environment
                + " logLevel=" + config.logLevel);
    }

    public static synchronized void onResume() {
        resumed = true;
        Log.i(TAG, "onResume");
    }

    public static synchronized void onPause() {
        resumed = false;
        Log.i(TAG, "onPause");
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.e(TAG, "trackEvent dropped, not started: " + event);
            return;
        }
        Log.i(TAG, "trackEvent " + event + (resumed ? "" : " (paused session)"));
    }

    public static synchronized void appWillOpenUrl(Uri url, Context context) {
        if (config == null) {
            Log.e(TAG, "appWillOpenUrl dropped, not started: " + url);
            return;
        }
        Log.i(TAG, "appWillOpenUrl " + url);
    }
}
