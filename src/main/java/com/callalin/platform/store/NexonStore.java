package com.callalin.platform.store;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.android.NXPApplicationManager;
import com.callalin.platform.store.billing.RestoreInfo;
import com.callalin.platform.store.billing.RestoreStarter;

import java.util.Set;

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

    /**
     * Finishes the in-app purchases the vendor still holds, then delivers the user's paid stamps
     * (only those of filterProductIds when it is not empty). An empty user id or a server error
     * delivers an empty list. The listener runs on the main thread.
     */
    public static void restore(@NonNull RestoreInfo restoreInfo, @Nullable Set<String> filterProductIds, @NonNull RestoreStarter.Listener listener) {
        RestoreStarter.restore(restoreInfo, filterProductIds, listener);
    }

    /**
     * Finishes the vendor's subscription purchases and delivers those completed for the user;
     * subscriptions already linked on the server stay out.
     */
    public static void restoreSubscriptions(@NonNull RestoreInfo restoreInfo, @Nullable Set<String> filterProductIds, @NonNull RestoreStarter.Listener listener) {
        RestoreStarter.restoreSubscriptions(restoreInfo, filterProductIds, listener);
    }
}
