package com.callalin.core.toylog;

import android.content.pm.PackageManager;
import android.util.Log;

import com.callalin.core.toylog.constant.NXToyIntegrationTestCode;

/**
 * SDK logging to logcat under the tag "ToyLog". d/dd/v only log once the logcat logger is set up.
 */
public final class ToyLog {
    private static final String TAG = "ToyLog";
    private static volatile boolean debugEnabled = false;

    private ToyLog() {
    }

    /**
     * Turns on debug output; called from the Application's attach step.
     */
    public static void setupLogcatLogger(PackageManager packageManager) {
        debugEnabled = packageManager != null;
    }

    public static void d(String msg) {
        if (debugEnabled) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    /**
     * Detailed debug output, prefixed with the calling method.
     */
    public static void dd(String msg) {
        if (debugEnabled) {
            Log.d(TAG, caller() + " " + msg);
        }
    }

    public static void v(String msg) {
        if (debugEnabled) {
            Log.v(TAG, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String msg, String key, Object value) {
        Log.i(TAG, msg + " " + key + ":" + value);
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /**
     * Integration-check line: "[code] message".
     */
    public static void it(NXToyIntegrationTestCode code, String msg) {
        Log.i(TAG, "[" + code + "] " + msg);
    }

    private static String caller() {
        StackTraceElement element = new Throwable().getStackTrace()[2];
        String className = element.getClassName();
        return "[" + className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName() + "]";
    }
}
