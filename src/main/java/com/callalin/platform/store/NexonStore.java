package com.callalin.platform.store;

import android.content.Context;

import androidx.annotation.Nullable;

import com.callalin.core.android.NXPApplicationManager;

/**
 * The store's public calls.
 */
public final class NexonStore {

    private NexonStore() {
    }

    /** The app's package name; subscription keys on the store server end with "<package name>:<original id>". */
    @Nullable
    public static String getPackageName() {
        Context context = NXPApplicationManager.getInstance().getApplicationContext();
        return context == null ? null : context.getPackageName();
    }
}
