/*
 * Looks up the app's display label through the package manager.
 */
package com.callalin.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class NXApplicationUtil {
    private NXApplicationUtil() {
    }

    /**
     * The application's label, e.g. the manifest's android:label.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // getApplicationLabel returns a CharSequence, which may be styled text; String.valueOf
        // flattens it to a plain String.
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }
}
