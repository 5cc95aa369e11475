package com.callalin.platform.store.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Set;

/**
 * The public way into Restore, which is package-private; NexonStore calls it.
 */
public final class RestoreStarter {
    public interface Listener {
        void onRestored(@NonNull List<Transaction> transactions);
    }

    private RestoreStarter() {
    }

    public static void restore(@NonNull RestoreInfo restoreInfo, @Nullable Set<String> filterProductIds, @NonNull Listener listener) {
        Restore.restore(restoreInfo, filterProductIds, listener::onRestored);
    }

    public static void restoreSubscriptions(@NonNull RestoreInfo restoreInfo, @Nullable Set<String> filterProductIds, @NonNull Listener listener) {
        Restore.restoreSubscriptions(restoreInfo, filterProductIds, listener::onRestored);
    }
}
