package com.callalin.core.android;

import android.content.Context;

/**
 * Gives the SDK the application and base contexts without holding an Activity.
 */
public interface NXPContextInterface {
    Context getApplicationContext();

    Context getBaseContext();
}
