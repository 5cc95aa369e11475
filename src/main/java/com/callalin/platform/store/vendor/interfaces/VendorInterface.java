package com.callalin.platform.store.vendor.interfaces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * A store vendor: its products and the in-app purchases it holds. Callbacks run on the main
 * thread; a failed query answers an empty list.
 */
public interface VendorInterface {

    interface ProductsCallback {
        void onResult(@NonNull List<ProductInterface> products);
    }

    interface PurchasesCallback {
        void onResult(@NonNull List<PurchaseInterface> purchases);
    }

    interface CompletionCallback {
        void onResult(boolean success);
    }

    /** Null when the payload carries no stamp id. */
    @Nullable
    String getStampIdFromDeveloperPayload(@Nullable String developerPayload);

    /** True for a purchase not started by the app (it carries no stamp id), such as a redeemed promotion. */
    boolean isPromotionPurchase(@NonNull PurchaseInterface purchase);

    /** In-app products first, then subscriptions. */
    void queryProducts(@NonNull List<String> productIds, @NonNull ProductsCallback callback);

    /** The in-app purchases the vendor still holds (not consumed). */
    void queryPurchases(@NonNull PurchasesCallback callback);

    void consume(@NonNull String consumeToken, @NonNull CompletionCallback callback);

    /** Ends the vendor's connection; the next call connects again. */
    void dispose();
}
