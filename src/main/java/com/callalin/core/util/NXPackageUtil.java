/*
 * Returns the package name the app runs under as its application ID.
 */
package com.callalin.core.util;

import android.content.Context;

public final class NXPackageUtil {
    private NXPackageUtil() {
    }

    public static String getApplicationId(Context context) {
        return context.getPackageName();
    }
}
