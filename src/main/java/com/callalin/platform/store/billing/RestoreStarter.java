package com.callalin.platform.store.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Set;

/**
 * The public way into Restore, which is package-private. Listeners run on the main thread.
 */
public final class RestoreStarter {
    public interface Listener {
        void onRestored(@NonNull List<Transaction> transactions);
    }

    private RestoreStarter() {
    }

    /**
     * Finishes the in-app purchases the vendor still holds, then delivers the user's paid stamps
     * (only those of filterProductIds when it is not empty). An empty user id or a server error
     * delivers an empty list.
     */
    public static void restore(@NonNull RestoreInfo restoreInfo, @Nullable Set<String> filterProductIds, @NonNull Listener listener) {
        Restore.restore(restoreInfo, filterProductIds, listener::onRestored);
    }

    /**
     * Finishes the vendor's subscription purchases and delivers those completed for the user;
     * subscriptions already linked on the server stay out.
     */
    public static void restoreSubscriptions(@NonNull RestoreInfo restoreInfo, @Nullable Set<String> filterProductIds, @NonNull Listener listener) {
        Restore.restoreSubscriptions(restoreInfo, filterProductIds, listener::onRestored);
    }
}
