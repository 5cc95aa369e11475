/*
 * Four static methods forward messages to android.util.Log at debug, info, warning and error
 * level, all under the shared TAG; the class holds no state and cannot be created.
 */
package com.callalin.nexonanalyticssdk.util;

import android.util.Log;

/**
 * The SDK's logcat output, under one tag.
 */
public final class NxLogcat {
    private static final String TAG = "NXA";

    private NxLogcat() {
    }

    public static void d(String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
