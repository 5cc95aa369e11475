package com.callalin.core.locale;

import androidx.annotation.StringRes;

/**
 * Reads a string resource in the SDK's current locale.
 */
public interface NXPStringResourceReader {
    String getString(@StringRes int resId);
}
