package com.callalin.core.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class NXActivityUtil {
    private NXActivityUtil() {
    }

    public static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * True when the activity is null, finishing or destroyed.
     */
    public static boolean isNotRunningActivity(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Runs at once on the main thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }
}
